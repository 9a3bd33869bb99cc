/* Stands in for the JNI glue that Titanium's module build generates: it gives the native half of
   TiModuleBootstrap.nativeBootstrap, which has no bindings to register here, and does nothing more. */
#include <jni.h>

JNIEXPORT void JNICALL Java_co_beltezo_sentry_TiModuleBootstrap_nativeBootstrap(JNIEnv *env, jobject self) {
}
