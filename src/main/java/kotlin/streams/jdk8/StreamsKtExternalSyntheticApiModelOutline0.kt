/*
 * Static one-line helpers that forward each call to a platform or library API: registering a
 * broadcast receiver with flags, getting an activity's splash screen, reading a cache by class,
 * building file-system exceptions, and setting a window's display-cutout mode. They keep no state,
 * so they can be called in any order.
 */
package kotlin.streams.jdk8

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.view.WindowManager
import android.window.SplashScreen
import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException
import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`
import org.appcelerator.titanium.TiApplication
import org.appcelerator.titanium.TiRootActivity

object `StreamsKt$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(tiApplication: TiApplication, broadcastReceiver: BroadcastReceiver?, intentFilter: IntentFilter?, i: Int): Intent? {
        // The int is passed through as the registerReceiver flags; the result is a matching sticky
        // intent, or null if there is none.
        return tiApplication.registerReceiver(broadcastReceiver, intentFilter, i)
    }

    @JvmStatic
    fun m(tiRootActivity: TiRootActivity): SplashScreen {
        return tiRootActivity.getSplashScreen()
    }

    @JvmStatic
    fun m(classValueCtorCacheCache1: `ClassValueCtorCache$cache$1`, cls: Class<*>): Any? {
        return classValueCtorCacheCache1.get(cls)
    }

    @JvmStatic
    fun m(str: String?, str2: String?, str3: String?): FileSystemException {
        // The three strings are the file, the other file and the reason, in that order; any may be
        // null.
        return FileSystemException(str, str2, str3)
    }

    @JvmStatic
    fun newNoSuchFileException(str: String?, str2: String?, str3: String?): NoSuchFileException {
        return NoSuchFileException(str, str2, str3)
    }

    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun m(layoutParams: WindowManager.LayoutParams, i: Int) {
        // The int is stored into layoutInDisplayCutoutMode without any range check.
        layoutParams.layoutInDisplayCutoutMode = i
    }

    @JvmStatic
    fun `m$1`() {
    }
}
