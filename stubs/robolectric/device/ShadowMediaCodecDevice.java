// Stand-in for the device's codec input surfaces (a device), set for every Robolectric sandbox in
// robolectric.properties: Robolectric's own MediaCodec shadow, whose createInputSurface gives
// nothing, plus a real Surface tied to its codec. Each buffer swapped into an EGL window surface
// made on it (ShadowEGL14Device) is held, in order, until the codec has a free input buffer, and
// then reaches it on the main looper as one input buffer with the presentation time set for it. No
// pixels are drawn, so the buffer only says which frame it is and its time. Releasing the codec or
// the surface ends the tie.
package device;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(MediaCodec.class)
public class ShadowMediaCodecDevice extends ShadowMediaCodec {
    static final Map<Surface, ShadowMediaCodecDevice> inputSurfaces = new ConcurrentHashMap<>();
    /** Frames swapped onto the input surface and not yet taken: frame number and time in µs. */
    private final Queue<long[]> held = new ConcurrentLinkedQueue<>();
    @RealObject private MediaCodec codec;

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(0));
        inputSurfaces.put(surface, this);
        return surface;
    }

    @Implementation
    protected void native_release() {
        inputSurfaces.values().remove(this);
        held.clear();
    }

    /** A buffer swapped onto a window: when the window is a live input surface, its codec takes it. */
    static void swapped(Object window, long frame, long presentationTimeNs) {
        ShadowMediaCodecDevice device = inputSurfaces.get(window);
        if (device == null) {
            return;
        }
        if (!((Surface) window).isValid()) {
            inputSurfaces.remove(window);
            return;
        }
        device.held.add(new long[] {frame, presentationTimeNs / 1000});
        new Handler(Looper.getMainLooper()).post(device::feed);
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        feed();
    }

    private void feed() {
        List<Integer> free = ReflectionHelpers.getField(this, "inputBuffersPendingQueuing");
        long[] frame;
        while (!free.isEmpty() && (frame = held.poll()) != null) {
            int index = free.get(0);
            byte[] frameSays = ("frame " + frame[0] + " at " + frame[1] + " us").getBytes(StandardCharsets.UTF_8);
            codec.getInputBuffer(index).put(frameSays);
            codec.queueInputBuffer(index, 0, frameSays.length, frame[1], 0);
        }
    }
}
