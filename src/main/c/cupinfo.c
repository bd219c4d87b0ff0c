/* The cupinfo JNI library: tells CupInfoHelper which ABI this process runs as. */
#include <jni.h>

#if defined(__aarch64__)
#define CUP_ARCH_ID "arm64-v8a"
#elif defined(__arm__)
#define CUP_ARCH_ID "armeabi-v7a"
#elif defined(__x86_64__)
#define CUP_ARCH_ID "x86_64"
#elif defined(__i386__)
#define CUP_ARCH_ID "x86"
#else
#error "unknown CPU architecture"
#endif

JNIEXPORT jstring JNICALL
Java_com_telvetro_cupinfohelper_CupInfoHelper_getCupArchId_1FromJNI(JNIEnv *env, jclass cls) {
    (void) cls;
    return (*env)->NewStringUTF(env, CUP_ARCH_ID);
}
