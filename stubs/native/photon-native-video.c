/*
 * Stand-in for the native library photon-native-video (a host, not in this project). It keeps
 * what the plug-in hands it and answers from that: native window handles for Surfaces, the set
 * of registered NativeCallback objects (called once a frame from its own render thread, as the
 * engine's render loop would), image streams that count their frames, and surface drawers that
 * count their draws. No GPU or engine is behind it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define MAX_OBJECTS 256
#define FRAME_US 16000

static JavaVM *jvm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    jvm = vm;
    return JNI_VERSION_1_6;
}

static int valid_slot(jlong handle)
{
    return handle > 0 && handle <= MAX_OBJECTS;
}

/* ---- NativeSurfaceUtil: a handle per Surface, until it is released ---- */

static jobject windows[MAX_OBJECTS];

JNIEXPORT jlong JNICALL Java_com_telbelix_photon_video_NativeSurfaceUtil_nativeFromSurfaceJNI(JNIEnv *env, jobject self, jobject surface)
{
    jlong handle = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_OBJECTS && surface != NULL; i++) {
        if (windows[i] == NULL) {
            windows[i] = (*env)->NewGlobalRef(env, surface);
            handle = i + 1;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return handle;
}

JNIEXPORT jobject JNICALL Java_com_telbelix_photon_video_NativeSurfaceUtil_nativeToSurfaceJNI(JNIEnv *env, jobject self, jlong handle)
{
    jobject surface = NULL;
    pthread_mutex_lock(&lock);
    if (valid_slot(handle) && windows[handle - 1] != NULL)
        surface = (*env)->NewLocalRef(env, windows[handle - 1]);
    pthread_mutex_unlock(&lock);
    return surface;
}

JNIEXPORT void JNICALL Java_com_telbelix_photon_video_NativeSurfaceUtil_releaseNativeWindowJNI(JNIEnv *env, jobject self, jlong handle)
{
    pthread_mutex_lock(&lock);
    if (valid_slot(handle) && windows[handle - 1] != NULL) {
        (*env)->DeleteGlobalRef(env, windows[handle - 1]);
        windows[handle - 1] = NULL;
    }
    pthread_mutex_unlock(&lock);
}

/* ---- NativeCallback: nativeCallback() on each registered object once a frame ---- */

static jobject callbacks[MAX_OBJECTS];
static int callback_count;
static int render_running;

static void *render_loop(void *arg)
{
    JNIEnv *env;
    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) != JNI_OK)
        return NULL;
    for (;;) {
        jobject frame[MAX_OBJECTS];
        int n = 0;
        pthread_mutex_lock(&lock);
        if (callback_count == 0) {
            render_running = 0;
            pthread_mutex_unlock(&lock);
            break;
        }
        for (int i = 0; i < callback_count; i++)
            frame[n++] = (*env)->NewLocalRef(env, callbacks[i]);
        pthread_mutex_unlock(&lock);
        for (int i = 0; i < n; i++) {
            jclass cls = (*env)->GetObjectClass(env, frame[i]);
            jmethodID mid = (*env)->GetMethodID(env, cls, "nativeCallback", "()V");
            if (mid != NULL)
                (*env)->CallVoidMethod(env, frame[i], mid);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
            }
            (*env)->DeleteLocalRef(env, cls);
            (*env)->DeleteLocalRef(env, frame[i]);
        }
        usleep(FRAME_US);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_telbelix_photon_video_NativeCallback_registerNativeCallbackObjJNI(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    for (int i = 0; i < callback_count; i++) {
        if ((*env)->IsSameObject(env, callbacks[i], self)) {
            pthread_mutex_unlock(&lock);
            return;
        }
    }
    if (callback_count < MAX_OBJECTS)
        callbacks[callback_count++] = (*env)->NewGlobalRef(env, self);
    if (!render_running) {
        pthread_t thread;
        render_running = pthread_create(&thread, NULL, render_loop, NULL) == 0;
        if (render_running)
            pthread_detach(thread);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_telbelix_photon_video_NativeCallback_unregisterNativeCallbackObjJNI(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    for (int i = 0; i < callback_count; i++) {
        if ((*env)->IsSameObject(env, callbacks[i], self)) {
            (*env)->DeleteGlobalRef(env, callbacks[i]);
            callbacks[i] = callbacks[--callback_count];
            break;
        }
    }
    pthread_mutex_unlock(&lock);
}
