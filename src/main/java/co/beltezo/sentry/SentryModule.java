package co.beltezo.sentry;

import android.os.Handler;
import android.os.Looper;
import android.system.OsConstants;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.SentryException;

import java.util.Collections;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.titanium.TiApplication;

@Kroll.module
public class SentryModule extends KrollModule {

  /** Arranque del reporte al inicio de la app. */
  @Kroll.onAppCreate
  public static void onAppCreate(TiApplication app) {
    SentryBoot.start(app);
  }

  // true si el reporte de cierres quedó encendido.
  @Kroll.method
  public boolean isEnabled() {
    return Sentry.isEnabled();
  }

  // Entrega al SDK un error JS, con message y stack purgados.
  @Kroll.method
  public void captureJsError(KrollDict err) {
    // Does nothing when the SDK is off or err is null. A missing message or stack becomes an empty
    // string.
    if (!Sentry.isEnabled() || err == null) return;
    SentryException ex = new SentryException();
    ex.setType("JSError");
    ex.setValue(Scrubber.clean(err.optString("message", "")));
    SentryEvent ev = new SentryEvent();
    ev.setLevel(SentryLevel.ERROR);
    ev.setExceptions(Collections.singletonList(ex));
    ev.setExtra("js_stack", Scrubber.clean(err.optString("stack", "")));
    ev.setTag("origin", "js");
    Sentry.captureEvent(ev);
  }

  // Marca en la línea de tiempo, sólo para las categorías propias de JS.
  @Kroll.method
  public void breadcrumb(String category, String message) {
    // Categories that are not OWN are ignored without error. The beforeBreadcrumb filter still
    // runs on the breadcrumbs that pass.
    if (Sentry.isEnabled() && BreadcrumbPolicy.isOwn(category)) {
      Breadcrumb b = new Breadcrumb();
      b.setCategory(category);
      b.setMessage(Scrubber.clean(message));
      b.setLevel(SentryLevel.INFO);
      Sentry.addBreadcrumb(b);
    }
  }

  // Fija un tag de la allowlist; un valor vacío lo quita.
  @Kroll.method
  public void setTag(String key, String value) {
    if (!Sentry.isEnabled()) return;
    // Null means the key is not allowed or the value is null, so nothing changes.
    String v = TagPolicy.value(key, value);
    if (v == null) return;
    if (v.isEmpty()) Sentry.removeTag(key);
    else Sentry.setTag(key, v);
  }

  // Disparadores para validar el pipeline.
  // "native" envía SIGSEGV al propio proceso; cualquier otro valor lanza
  // una excepción Java en el hilo principal.
  @Kroll.method
  public void crashTest(String kind) {
    if ("native".equals(kind)) {
      android.os.Process.sendSignal(android.os.Process.myPid(), OsConstants.SIGSEGV);
      return;
    }
    // Throwing from a posted task means the exception is not on the caller's stack, so it goes
    // uncaught and the app crashes.
    new Handler(Looper.getMainLooper()).post(() -> {
      throw new RuntimeException("Prueba de reporte de cierres");
    });
  }
}
