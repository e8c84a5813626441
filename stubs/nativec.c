/* Stand-in for the native library "nativec" behind com.gartevo.NativeCJni (hardware, audio chip
 * and GStreamer video pipeline of the intercom devices). A phone has none of them: the hardware
 * type is UNKNOWN and the video and audio-chip calls do nothing. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL Java_com_gartevo_NativeCJni_nativeInitc(JNIEnv *env, jclass cls, jobject context)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_gartevo_NativeCJni_systemIP_1networkStatusCallback(JNIEnv *env, jclass cls, jboolean changed)
{
    printf("nativec stand-in: network %s\n", changed ? "changed" : "unchanged");
    fflush(stdout);
}

JNIEXPORT jint JNICALL Java_com_gartevo_NativeCJni_hardware_1get_1type(JNIEnv *env, jclass cls)
{
    return 0; /* HardwareType.UNKNOWN: a phone */
}

JNIEXPORT jboolean JNICALL Java_com_gartevo_NativeCJni_gstreamerClassInit(JNIEnv *env, jclass cls)
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_gartevo_NativeCJni_gstreamerPipelineInit(JNIEnv *env, jclass cls, jobject owner, jstring pipeline)
{
    const char *text = (*env)->GetStringUTFChars(env, pipeline, NULL);
    printf("nativec stand-in: pipeline %s (not played)\n", text);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, pipeline, text);
}

JNIEXPORT void JNICALL Java_com_gartevo_NativeCJni_gstreamerSurfaceInit(JNIEnv *env, jclass cls, jobject owner, jobject surface)
{
}

JNIEXPORT void JNICALL Java_com_gartevo_NativeCJni_gstreamerSurfaceFinalize(JNIEnv *env, jclass cls, jobject owner)
{
}

JNIEXPORT void JNICALL Java_com_gartevo_NativeCJni_gstreamerPipelineFinalize(JNIEnv *env, jclass cls, jobject owner)
{
}

JNIEXPORT jint JNICALL Java_com_gartevo_NativeCJni_audioFM1288_1sleep(JNIEnv *env, jclass cls, jboolean sleep)
{
    return 0;
}
