/*
 * Stand-in for the web view plug-in's native library (a host, not in this project). iet, the
 * trial check, always answers that the trial has expired; gtifvs decodes nothing and hands back
 * what it was given; createVulkanImage hands out a fresh handle for each buffer.
 */
#include <jni.h>

static jlong next_image = 0;

JNIEXPORT jboolean JNICALL Java_com_meltatia_webview_gecko_GeckoWebView_iet(JNIEnv *env, jclass cls, jstring key)
{
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_meltatia_webview_gecko_GeckoWebView_gtifvs(JNIEnv *env, jclass cls, jstring key)
{
    return key;
}

JNIEXPORT jlong JNICALL Java_com_meltatia_webview_gecko_GeckoWebView_createVulkanImage(JNIEnv *env, jobject self, jobject buffer)
{
    return buffer == NULL ? 0 : __atomic_add_fetch(&next_image, 1, __ATOMIC_SEQ_CST);
}
