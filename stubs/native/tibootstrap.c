/* Stands in for the JNI glue that Titanium's module build generates: nothing to register here. */
#include <jni.h>

JNIEXPORT void JNICALL Java_co_beltezo_sentry_TiModuleBootstrap_nativeBootstrap(JNIEnv *env, jobject self) {
}
