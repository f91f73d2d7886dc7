/*
 * Runs the video package's Encoder, Decoder, SurfaceDrawer, VulkanSurfaceDrawer and
 * ImageReaderView under Robolectric, with MediaCodec shadows installed before each test. The
 * shadow codecs copy every input byte to their output and record each configure call, and the
 * three shared lists below let tests check what reached the codec and in what order. Work that
 * finishes on other threads is waited on with await from CameraAndViewsTest, and private state is
 * read through its field and flag helpers.
 */
package com.telbelix.photon.video;

import static com.telbelix.photon.video.CameraAndViewsTest.await;
import static com.telbelix.photon.video.CameraAndViewsTest.field;
import static com.telbelix.photon.video.CameraAndViewsTest.flag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import device.ShadowEGL14Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CodecsAndDrawersTest {
    /**
     * Formats passed to onConfigured, in call order, so configured.get(0) is the first codec any
     * test configured. All three lists are synchronized because codec and drawer work completes
     * away from the test thread.
     */
    final List<MediaFormat> configured = Collections.synchronizedList(new ArrayList<>());
    final List<Surface> outputSurfaces = Collections.synchronizedList(new ArrayList<>());
    /**
     * Copies of every input buffer the pass-through codec consumed. The decoder test turns them
     * back into strings to check which frames reached the codec and in which order.
     */
    final List<byte[]> processed = Collections.synchronizedList(new ArrayList<>());

    /** The device's codecs: one encoder and one decoder per MIME type, passing input through. */
    @Before
    public void installCodecs() {
        // Robolectric's CodecConfig takes the input and output buffer sizes, here 4096 bytes each,
        // and the Codec hooks used by every shadow codec registered below.
        ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(4096, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // Copies the remaining bytes before the list keeps them, so the recorded array
                // does not depend on what later happens to the codec's buffer.
                byte[] bytes = new byte[in.remaining()];
                in.get(bytes);
                processed.add(bytes);
                out.put(bytes);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                configured.add(format);
                outputSurfaces.add(surface);
            }
        });
        // Each value is a pair whose first element is a MIME string. For each one, the loop
        // registers an encoder, a decoder, and a codec-list entry advertising surface input at
        // 1920x1080, so a codec-list query for that MIME finds an encoder taking
        // COLOR_FormatSurface.
        for (kotlin.Pair<String, ?> type : EncoderKt.getMimeTypes().values()) {
            ShadowMediaCodec.addEncoder(type.getFirst(), config);
            ShadowMediaCodec.addDecoder(type.getFirst(), config);
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("lab.encoder." + type.getFirst()).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat(type.getFirst(), 1920, 1080)).setIsEncoder(true)
                    .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        }
    }

    @Test
    public void encoderPushesWhatIsDrawnIntoItsInputSurface() throws Exception {
        Encoder encoder = new Encoder();
        // A "VideoMPEG2" start returns 1 and configures nothing, which is why configured.get(0)
        // below is the H.264 format. Its callback fails the test if it is ever called.
        assertEquals(1, encoder.start("VideoMPEG2", 640, 480, 2_000_000, 30, 60, (buf, flags) -> fail()));
        List<String> pushed = Collections.synchronizedList(new ArrayList<>());
        // Each pushed buffer is recorded as its bytes as text, then "/" and the flags, so one
        // assertion covers both content and flags.
        Encoder.DataCallback callback = (buf, flags) -> pushed.add(new String(buf.getBuffer()) + "/" + flags);
        assertEquals(0, encoder.start("VideoH264", 640, 480, 2_000_000, 30, 60, callback));
        MediaFormat format = configured.get(0);
        assertEquals("video/avc", format.getString(MediaFormat.KEY_MIME));
        assertEquals(2_000_000, format.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(30, format.getInteger(MediaFormat.KEY_FRAME_RATE));
        // The sixth start argument over the frame rate gives the interval in seconds: 60 / 30 =
        // 2.0 here, and 15 / 15 = 1.0 for VP9 below.
        assertEquals(2.0f, format.getFloat(MediaFormat.KEY_I_FRAME_INTERVAL), 0);
        assertEquals(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, format.getInteger(MediaFormat.KEY_COLOR_FORMAT));

        // Unity's part: a drawer on the encoder's input surface draws three frames.
        Surface firstSurface = encoder.getSurface();
        // Waits for the drawer's private ready flag so its worker is set up before the three
        // frames are queued.
        SurfaceDrawer drawer = new SurfaceDrawer(firstSurface);
        await(() -> flag(drawer, "ready"));
        for (long time : new long[] {0, 33_333, 66_666}) {
            // Texture id 7 at presentation times in microseconds. Each draw leads to one pushed
            // buffer with flags 0.
            drawer.drawTexture(7, time);
        }
        await(() -> pushed.size() == 3);
        assertEquals(List.of("frame 1 at 0 us/0", "frame 2 at 33333 us/0", "frame 3 at 66666 us/0"), pushed);
        drawer.release();

        // Restarting a running encoder invalidates the previous input surface and creates a new
        // one. The VP9 format is therefore the second configure call.
        assertEquals(0, encoder.start("VideoVP9", 320, 240, 500_000, 15, 15, callback));
        assertFalse(firstSurface.isValid());
        Surface secondSurface = encoder.getSurface();
        assertTrue(secondSurface.isValid());
        assertEquals("video/x-vnd.on2.vp9", configured.get(1).getString(MediaFormat.KEY_MIME));
        assertEquals(1.0f, configured.get(1).getFloat(MediaFormat.KEY_I_FRAME_INTERVAL), 0);
        // close releases the current input surface and leaves getSurface returning null.
        encoder.close();
        assertFalse(secondSurface.isValid());
        assertNull(encoder.getSurface());
    }

    @Test
    public void decoderKeepsTheConfigFrameAndWaitsForAKeyframe() throws Exception {
        Decoder decoder = new Decoder();
        // This start returns 1, yet decode still keeps config frames, which carry flag 1 in this
        // test. The 30-byte frame sizes configFrame at 30. The 20-byte frame then fits into that
        // array, so the length stays 30 while configFrameLen becomes 20. The flag-0 "delta" leaves
        // both unchanged.
        assertEquals(1, decoder.start("VideoMPEG2", 640, 480));
        decoder.decode(new byte[30], 0, 30, 1);
        byte[] config = "config-20-bytes-long".getBytes();
        decoder.decode(config, 0, 20, 1);
        decoder.decode("delta".getBytes(), 0, 5, 0);
        assertEquals(30, ((byte[]) field(decoder, "configFrame")).length);
        assertEquals(20, field(decoder, "configFrameLen"));

        // The H.265 start returns 0 but configures nothing until a surface is set. A null surface
        // is ignored, and setting the same surface twice configures only once.
        assertEquals(0, decoder.start("VideoH265", 640, 480));
        assertTrue(configured.isEmpty());
        decoder.setSurface(null);
        Surface surface = new Surface(new SurfaceTexture(0));
        decoder.setSurface(surface);
        decoder.setSurface(surface);
        assertEquals(1, configured.size());
        assertSame(surface, outputSurfaces.get(0));
        assertEquals("video/hevc", configured.get(0).getString(MediaFormat.KEY_MIME));
        // Before the codec offers an input buffer, the config frame is kept.
        decoder.decode("xkey-0".getBytes(), 1, 5, 2);
        // Runs everything queued on the main looper before the next decode, so each frame is
        // handled in turn.
        shadowOf(Looper.getMainLooper()).idle();

        decoder.decode("delta-1".getBytes(), 0, 7, 0);
        shadowOf(Looper.getMainLooper()).idle();
        decoder.decode("xkey-1".getBytes(), 1, 5, 2);
        shadowOf(Looper.getMainLooper()).idle();
        decoder.decode("delta-2".getBytes(), 0, 7, 0);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> order = new ArrayList<>();
        for (byte[] input : processed) {
            order.add(new String(input));
        }
        assertEquals(List.of("config-20-bytes-long", "key-1", "delta-2"), order);

        // close releases the surface that was handed to setSurface and clears the codec field.
        decoder.close();
        assertFalse(surface.isValid());
        assertNull(field(decoder, "codec"));
    }

    @Test
    public void surfaceDrawerDrawsOnItsWorkerWithThePresentationTime() throws Exception {
        // Baseline count of live EGL objects. A ready drawer adds two, and release must bring the
        // count back to this value.
        int before = ShadowEGL14Device.liveObjects();
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceDrawer drawer = new SurfaceDrawer(surface);
        await(() -> flag(drawer, "ready"));
        assertEquals(before + 2, ShadowEGL14Device.liveObjects());
        drawer.drawTexture(7, 33_000);
        await(() -> ShadowEGL14Device.swaps(surface) == 1);
        // The 33_000 microseconds passed to drawTexture arrive as 33_000_000 nanoseconds.
        assertEquals(33_000_000L, ShadowEGL14Device.presentationTime(surface));
        assertNull(drawer.getError());

        drawer.release();
        assertEquals(before, ShadowEGL14Device.liveObjects());
        assertNull(field(drawer, "workerThread"));
        // After release, draws are dropped. There is nothing to await, so the fixed sleep gives a
        // stray draw time to show up as a second swap.
        drawer.drawTexture(7, 66_000);
        Thread.sleep(50);
        assertEquals(1, ShadowEGL14Device.swaps(surface));

        // A surface released before use makes EGL surface creation fail. The drawer reports that
        // through getError, never swaps, and can still be released.
        Surface gone = new Surface(new SurfaceTexture(0));
        gone.release();
        SurfaceDrawer never = new SurfaceDrawer(gone);
        await(() -> never.getError() != null);
        assertEquals("Failed to create EGL surface", never.getError());
        never.drawTexture(7, 1);
        Thread.sleep(50);
        assertEquals(0, ShadowEGL14Device.swaps(gone));
        never.release();
    }

    @Test
    public void vulkanDrawerDrawsWhileItsSurfaceLives() {
        Surface surface = new Surface(new SurfaceTexture(0));
        // Sets the window size the drawer reads back as its width and height.
        NativeStandIn.setWindowSize(surface, 800, 600);
        VulkanSurfaceDrawer drawer = new VulkanSurfaceDrawer(surface);
        assertTrue(drawer.isReady());
        assertEquals(800, drawer.getWidth());
        assertEquals(600, drawer.getHeight());
        long handle = drawer.getNativeHandle();
        // Microseconds become nanoseconds here too: 16_667 becomes 16_667_000. The later draw with
        // texture 0 is refused and is not counted.
        assertTrue(drawer.drawTexture(0x1234, 16_667));
        assertEquals(1, NativeStandIn.drawerDraws(handle));
        assertEquals(16_667_000L, NativeStandIn.drawerLastTimestamp(handle));
        assertFalse(drawer.drawTexture(0, 16_667));
        assertEquals("No texture to draw", drawer.getError());
        // Once the surface is released, isSurfaceValid is false and draws are refused, so the
        // count stays at 1.
        surface.release();
        assertFalse(drawer.isSurfaceValid());
        assertFalse(drawer.drawTexture(0x1234, 33_333));
        assertEquals("Surface is no longer valid", drawer.getError());
        assertEquals(1, NativeStandIn.drawerDraws(handle));

        // A second release is allowed. Afterwards NativeStandIn reports -1 for the old handle,
        // width reads 0, and draws fail with the not-initialized error.
        drawer.release();
        drawer.release();
        assertFalse(drawer.isReady());
        assertEquals(-1, NativeStandIn.drawerDraws(handle));
        assertEquals(0, drawer.getWidth());
        assertFalse(drawer.drawTexture(0x1234, 50_000));
        assertEquals("VulkanSurfaceDrawer not initialized", drawer.getError());

        // Building a drawer on the already-released surface leaves it not ready, with its own
        // error text.
        VulkanSurfaceDrawer invalid = new VulkanSurfaceDrawer(surface);
        assertFalse(invalid.isReady());
        assertEquals("Surface is not valid", invalid.getError());
    }

    @Test
    public void imageReaderViewFeedsItsNativeStream() throws Exception {
        // The constructor opens a NativeStandIn stream with no frames. The frame count only rises
        // after something is posted into the reader's surface, and close closes the stream and
        // clears the handler thread.
        ImageReaderView view = new ImageReaderView(99L, 64, 64);
        int stream = NativeStandIn.lastStreamId();
        assertTrue(NativeStandIn.streamOpen(stream));
        assertEquals(0, NativeStandIn.streamFrames(stream));
        assertNotNull(view.getSurface());
        // The device's part: a producer posts a frame into the reader's surface.
        Surface surface = view.getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        await(() -> NativeStandIn.streamFrames(stream) == 1);
        view.close();
        assertFalse(NativeStandIn.streamOpen(stream));
        assertNull(field(view, "handlerThread"));
    }
}
