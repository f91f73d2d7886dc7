package com.telbelix.photon.video

/**
 * Open so subclasses can override nativeCallback, which native code calls on every registered
 * object once a rendered frame.
 */
open class NativeCallback {
    companion object {
        init {
            System.loadLibrary("photon-native-video")
        }
    }

    open fun nativeCallback(){}

    external fun registerNativeCallbackObjJNI()
    external fun unregisterNativeCallbackObjJNI()
}
