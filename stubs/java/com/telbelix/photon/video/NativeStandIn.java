// Host side of the photon-native-video stand-in (stubs/native/photon-native-video.c): what the
// engine and the window system would see of the native library, and the window sizes they set.
package com.telbelix.photon.video;

import android.view.Surface;

public final class NativeStandIn {
    static {
        System.loadLibrary("photon-native-video");
    }

    private NativeStandIn() {
    }

    /** How many NativeCallback objects the render loop calls each frame. */
    public static native int registeredCallbacks();

    public static native int lastStreamId();

    public static native boolean streamOpen(int streamId);

    /** Frames a stream took, or -1 for a stream never opened. */
    public static native long streamFrames(int streamId);

    /** Draws a live drawer made, or -1 for a released or unknown handle. */
    public static native long drawerDraws(long handle);

    public static native long drawerLastTimestamp(long handle);

    /** The size of the window behind a surface, as the window system knows it. */
    public static native void setWindowSize(Surface surface, int width, int height);
}
