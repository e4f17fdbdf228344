/*
 * nativelib.c - stand-in for the missing native library "nativelib".
 *
 * com.priravio.Splash loads it with System.loadLibrary("nativelib") in its static block, but no
 * Java class declares a native method implemented by it, so the only thing the stand-in has to
 * do is load: it exports JNI_OnLoad and nothing else.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)vm;
    (void)reserved;
    return JNI_VERSION_1_6;
}
