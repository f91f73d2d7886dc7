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

/* ---- ImageReaderView: streams that take their frames ---- */

struct stream {
    int open;
    jlong frames;
};
static struct stream streams[MAX_OBJECTS];
static int last_stream;

JNIEXPORT jint JNICALL Java_com_telbelix_photon_video_ImageReaderView_nativeNewStreamJNI(JNIEnv *env, jobject self, jlong runtime, jint w, jint h)
{
    jint id = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_OBJECTS; i++) {
        if (!streams[i].open) {
            streams[i] = (struct stream) {1, 0};
            id = last_stream = i + 1;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return id;
}

JNIEXPORT void JNICALL Java_com_telbelix_photon_video_ImageReaderView_nativeOnFrameJNI(JNIEnv *env, jobject self, jint id, jobject buffer, jlong timestamp)
{
    pthread_mutex_lock(&lock);
    if (valid_slot(id) && streams[id - 1].open && buffer != NULL) {
        streams[id - 1].frames++;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_telbelix_photon_video_ImageReaderView_nativeRemoveStreamJNI(JNIEnv *env, jobject self, jint id)
{
    pthread_mutex_lock(&lock);
    if (valid_slot(id))
        streams[id - 1].open = 0;
    pthread_mutex_unlock(&lock);
}

/* ---- VulkanSurfaceDrawer: a drawer per valid surface, sized as the host's window ---- */

struct window_size {
    jobject surface;
    int width, height;
};
static struct window_size sizes[MAX_OBJECTS];

struct drawer {
    jobject surface;
    int width, height;
    jlong draws;
    jlong last_timestamp;
    char error[160];
};
static struct drawer drawers[MAX_OBJECTS];
static char create_error[160];

static int surface_is_valid(JNIEnv *env, jobject surface)
{
    jclass cls = (*env)->GetObjectClass(env, surface);
    jmethodID mid = (*env)->GetMethodID(env, cls, "isValid", "()Z");
    jboolean valid = mid != NULL && (*env)->CallBooleanMethod(env, surface, mid);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        valid = JNI_FALSE;
    }
    (*env)->DeleteLocalRef(env, cls);
    return valid;
}

JNIEXPORT jlong JNICALL Java_com_telbelix_photon_video_VulkanSurfaceDrawer_nativeCreate(JNIEnv *env, jobject self, jobject surface)
{
    if (surface == NULL || !surface_is_valid(env, surface)) {
        pthread_mutex_lock(&lock);
        snprintf(create_error, sizeof create_error, "%s", surface == NULL ? "No surface" : "Surface is not valid");
        pthread_mutex_unlock(&lock);
        return 0;
    }
    jlong handle = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_OBJECTS; i++) {
        if (drawers[i].surface == NULL) {
            memset(&drawers[i], 0, sizeof drawers[i]);
            drawers[i].surface = (*env)->NewGlobalRef(env, surface);
            for (int j = 0; j < MAX_OBJECTS; j++) {
                if (sizes[j].surface != NULL && (*env)->IsSameObject(env, sizes[j].surface, surface)) {
                    drawers[i].width = sizes[j].width;
                    drawers[i].height = sizes[j].height;
                }
            }
            handle = i + 1;
            break;
        }
    }
    if (handle == 0)
        snprintf(create_error, sizeof create_error, "Too many drawers");
    pthread_mutex_unlock(&lock);
    return handle;
}

static struct drawer *live_drawer(jlong handle)
{
    return valid_slot(handle) && drawers[handle - 1].surface != NULL ? &drawers[handle - 1] : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_telbelix_photon_video_VulkanSurfaceDrawer_nativeDrawTexture(JNIEnv *env, jobject self, jlong handle, jlong texture, jlong timestamp)
{
    jboolean drawn = JNI_FALSE;
    pthread_mutex_lock(&lock);
    struct drawer *d = live_drawer(handle);
    if (d == NULL) {
        snprintf(create_error, sizeof create_error, "No drawer %lld", (long long) handle);
    } else if (texture == 0) {
        snprintf(d->error, sizeof d->error, "No texture to draw");
    } else if (!surface_is_valid(env, d->surface)) {
        snprintf(d->error, sizeof d->error, "Surface lost");
    } else {
        d->draws++;
        d->last_timestamp = timestamp;
        drawn = JNI_TRUE;
    }
    pthread_mutex_unlock(&lock);
    return drawn;
}

JNIEXPORT jstring JNICALL Java_com_telbelix_photon_video_VulkanSurfaceDrawer_nativeGetError(JNIEnv *env, jobject self, jlong handle)
{
    char error[160];
    pthread_mutex_lock(&lock);
    struct drawer *d = live_drawer(handle);
    snprintf(error, sizeof error, "%s", d == NULL ? create_error : d->error);
    pthread_mutex_unlock(&lock);
    return error[0] ? (*env)->NewStringUTF(env, error) : NULL;
}

static jint drawer_size(jlong handle, int height)
{
    pthread_mutex_lock(&lock);
    struct drawer *d = live_drawer(handle);
    jint size = d == NULL ? 0 : height ? d->height : d->width;
    pthread_mutex_unlock(&lock);
    return size;
}

JNIEXPORT jint JNICALL Java_com_telbelix_photon_video_VulkanSurfaceDrawer_nativeGetWidth(JNIEnv *env, jobject self, jlong handle)
{
    return drawer_size(handle, 0);
}

JNIEXPORT jint JNICALL Java_com_telbelix_photon_video_VulkanSurfaceDrawer_nativeGetHeight(JNIEnv *env, jobject self, jlong handle)
{
    return drawer_size(handle, 1);
}

JNIEXPORT void JNICALL Java_com_telbelix_photon_video_VulkanSurfaceDrawer_nativeRelease(JNIEnv *env, jobject self, jlong handle)
{
    pthread_mutex_lock(&lock);
    struct drawer *d = live_drawer(handle);
    if (d != NULL) {
        (*env)->DeleteGlobalRef(env, d->surface);
        d->surface = NULL;
    }
    pthread_mutex_unlock(&lock);
}

/* ---- NativeStandIn: what the host side (the engine, the window system) sees and sets ---- */

JNIEXPORT jint JNICALL Java_com_telbelix_photon_video_NativeStandIn_registeredCallbacks(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    jint n = callback_count;
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT jint JNICALL Java_com_telbelix_photon_video_NativeStandIn_lastStreamId(JNIEnv *env, jclass cls)
{
    return last_stream;
}

JNIEXPORT jboolean JNICALL Java_com_telbelix_photon_video_NativeStandIn_streamOpen(JNIEnv *env, jclass cls, jint id)
{
    return valid_slot(id) && streams[id - 1].open;
}

JNIEXPORT jlong JNICALL Java_com_telbelix_photon_video_NativeStandIn_streamFrames(JNIEnv *env, jclass cls, jint id)
{
    return valid_slot(id) ? streams[id - 1].frames : -1;
}

JNIEXPORT jlong JNICALL Java_com_telbelix_photon_video_NativeStandIn_drawerDraws(JNIEnv *env, jclass cls, jlong handle)
{
    pthread_mutex_lock(&lock);
    struct drawer *d = live_drawer(handle);
    jlong draws = d == NULL ? -1 : d->draws;
    pthread_mutex_unlock(&lock);
    return draws;
}

JNIEXPORT jlong JNICALL Java_com_telbelix_photon_video_NativeStandIn_drawerLastTimestamp(JNIEnv *env, jclass cls, jlong handle)
{
    pthread_mutex_lock(&lock);
    struct drawer *d = live_drawer(handle);
    jlong timestamp = d == NULL ? -1 : d->last_timestamp;
    pthread_mutex_unlock(&lock);
    return timestamp;
}

JNIEXPORT void JNICALL Java_com_telbelix_photon_video_NativeStandIn_setWindowSize(JNIEnv *env, jclass cls, jobject surface, jint w, jint h)
{
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_OBJECTS; i++) {
        if (sizes[i].surface == NULL || (*env)->IsSameObject(env, sizes[i].surface, surface)) {
            if (sizes[i].surface == NULL)
                sizes[i].surface = (*env)->NewGlobalRef(env, surface);
            sizes[i].width = w;
            sizes[i].height = h;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
}
