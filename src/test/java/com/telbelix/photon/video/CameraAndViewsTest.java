/*
 * Tests the video plug-in's camera classes and view plumbing under Robolectric: Camera,
 * CameraSurfaceView, CameraTexture, TextureView, SurfaceView, View, ViewManager and
 * NativeSurfaceUtil. Cameras are declared through the shadow CameraManager with fixed
 * characteristics, and a shadow camera service can be told to treat an id as unreachable. Work on
 * camera, native or drawer threads is waited for with await, which idles the main looper between
 * polls. Private state is read by reflection through field and flag, and frames are posted into
 * SurfaceTextures through the framework's private native-event entry point.
 */
package com.telbelix.photon.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.unity3d.player.UnityPlayerActivity;

import device.ShadowCameraServiceDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CameraAndViewsTest {
    /**
     * The launched UnityPlayerActivity; every camera and view in these tests is built against it.
     */
    Activity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The camera permission is granted up front, so opening a camera is not refused for lack
        // of it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The unreachable set is static, so ids marked in one test are cleared before the next.
        ShadowCameraServiceDevice.unreachable.clear();
    }

    /** The device's cameras, as Android reports them. */
    void addCamera(String id, Integer facing, Size... sizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        // A null facing leaves LENS_FACING unset, which getDeviceFacing reports as -1.
        if (facing != null) {
            shadow.set(CameraCharacteristics.LENS_FACING, facing);
        }
        // Every camera gets a 4000x3000 active array, which getSensorSize reports.
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            // Sizes are offered for the PRIVATE format in the order given; the size choice in the
            // next tests picks among them.
            map.addOutputSize(ImageFormat.PRIVATE, size);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        // Walks from the object's class up through its superclasses until one of them declares the
        // name.
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }

    /** A boolean field, read from inside a wait. */
    static boolean flag(Object owner, String name) {
        try {
            // BooleanSupplier cannot throw checked exceptions, so reflection failures are rethrown
            // as AssertionError.
            return (Boolean) field(owner, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for a native, camera or drawer thread, idling the main looper meanwhile. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times at 10 ms each, about three seconds, running main-looper tasks
        // every round so callbacks posted there can fire; the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A producer (the engine or the camera) posts a frame into the texture. */
    static void postFrame(SurfaceTexture texture) throws Exception {
        // postEventFromNative is the private static entry through which a frame-available event
        // reaches the texture; the tests idle the main looper afterwards so the event is
        // delivered.
        Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
        post.setAccessible(true);
        post.invoke(null, new WeakReference<>(texture));
    }

    static Surface windowSurface() {
        // A Surface over a fresh SurfaceTexture, valid until it is released.
        return new Surface(new SurfaceTexture(0));
    }

    @Test
    public void devicesAndTheirFacing() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, new Size(640, 480));
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, new Size(640, 480));
        addCamera("2", null, new Size(640, 480));
        // Ids come back in the order the cameras were added.
        assertArrayEquals(new String[] {"0", "1", "2"}, Camera.Companion.getDevices(activity));
        assertEquals(CameraCharacteristics.LENS_FACING_BACK, Camera.Companion.getDeviceFacing(activity, "0"));
        assertEquals(CameraCharacteristics.LENS_FACING_FRONT, Camera.Companion.getDeviceFacing(activity, "1"));
        assertEquals(-1, Camera.Companion.getDeviceFacing(activity, "2"));
    }

    @Test
    public void theSizeNearestTheExpectedWidthOnTheSecondCamera() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, new Size(1280, 720));
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, new Size(1920, 1080), new Size(1200, 900), new Size(1360, 768), new Size(640, 480));
        // An empty id selects camera 1 here. Expecting 1280x720, it picks 1200x900: 1200 and 1360
        // are both 80 from 1280, 1920 is 640 away, and the tie goes to 1200.
        Camera camera = new Camera(activity, "", 1280, 720, 30);
        assertEquals("1", field(camera, "cameraId"));
        assertEquals(new Size(1200, 900), camera.getVideoSize());
        assertEquals(new Size(4000, 3000), camera.getSensorSize());
        assertEquals(4, camera.getVideoSizes().length);
        // Expecting width 1330 on camera 1, 1360 is 30 away against 130 for 1200, so 1360x768 is
        // chosen.
        assertEquals(new Size(1360, 768), new Camera(activity, "1", 1330, 720, 30).getVideoSize());
        // Camera 0 offers only 1280x720, so that size is chosen however far it is from 100.
        assertEquals(new Size(1280, 720), new Camera(activity, "0", 100, 100, 30).getVideoSize());
    }

    @Test
    public void aCameraThatCannotBeReachedStillFinishesAt0x0() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, new Size(1280, 720));
        ShadowCameraServiceDevice.unreachable.add("0");
        // Construction does not throw for an unreachable camera; it keeps the chosen id and
        // reports size 0x0 with no sizes.
        Camera camera = new Camera(activity, "", 1280, 720, 30);
        assertEquals(new Size(0, 0), camera.getVideoSize());
        assertEquals(0, camera.getVideoSizes().length);
        assertEquals("0", field(camera, "cameraId"));

        // Opening it fails the same way; once it can be reached again, it opens.
        assertThrows(CameraAccessException.class, camera::start);
        ShadowCameraServiceDevice.unreachable.clear();
        camera.start();
        // The open result arrives through the main looper, so cameraDevice is set only after
        // idling it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(field(camera, "cameraDevice"));
    }

    @Test
    public void captureStartsWithTwoSurfacesAndCloseReleasesAll() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, new Size(1280, 720));
        CameraSurfaceView camera = new CameraSurfaceView(activity, "0", 1280, 720, 30);
        camera.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(field(camera, "cameraDevice"));

        Surface first = windowSurface();
        // The preview's first surface alone does not start capture.
        camera.getPreview().getOnAvailable().invoke(first, 1280, 720);
        assertFalse(camera.getStarted());
        Object texture = new Object();
        // A second surface, keyed by its texture object, makes two and starts capture.
        camera.addSurface(texture, windowSurface());
        assertTrue(camera.getStarted());
        // The session is configured on the camera's thread, which then sets the repeating request.
        CaptureRequest.Builder request = (CaptureRequest.Builder) field(camera, "captureRequestBuilder");
        await(() -> request.get(CaptureRequest.SENSOR_FRAME_DURATION) != null);
        // The frame duration follows from the 30 fps rate, in nanoseconds: 1,000,000,000 / 30 =
        // 33,333,333.
        assertEquals(Long.valueOf(1000000000L / 30), request.get(CaptureRequest.SENSOR_FRAME_DURATION));
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_MODE_AUTO), request.get(CaptureRequest.CONTROL_MODE));
        assertNotNull(field(camera, "cameraCaptureSession"));

        Surface second = windowSurface();
        camera.getPreview().getOnAvailable().invoke(second, 1280, 720);
        // A new preview surface replaces the first, which is released, and the surfaces map holds
        // it under the camera object itself.
        assertFalse(first.isValid());
        Map<?, ?> surfaces = (Map<?, ?>) field(camera, "surfaces");
        assertSame(second, surfaces.get(camera));

        camera.close();
        // close releases the surface and drops the session and device at once.
        assertFalse(second.isValid());
        assertNull(field(camera, "cameraCaptureSession"));
        assertNull(field(camera, "cameraDevice"));
        shadowOf(Looper.getMainLooper()).idle();
        // The open/close semaphore gets its single permit back only after the main looper runs the
        // close callback.
        assertEquals(1, ((Semaphore) field(camera, "cameraOpenCloseLock")).availablePermits());
    }

    @Test
    public void cameraTextureIsMadeOnTheFirstNativeCallback() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, new Size(640, 480));
        // Count of registered native callbacks before the camera exists; construction must add one
        // and close must take it away again.
        int before = NativeStandIn.registeredCallbacks();
        List<Camera> ready = new ArrayList<>();
        CameraTexture camera = new CameraTexture(activity, "0", 640, 480, 30, ready::add);
        assertEquals(before + 1, NativeStandIn.registeredCallbacks());
        // The ready callback comes from another thread on the first native callback, so it is
        // awaited rather than checked at once.
        await(() -> !ready.isEmpty());
        assertSame(camera, ready.get(0));
        // Here getPreview is a texture id, nonzero once the texture is made, and that texture's
        // surface is the single entry in surfaces.
        assertNotEquals(0, camera.getPreview());
        assertEquals(1, ((Map<?, ?>) field(camera, "surfaces")).size());

        postFrame((SurfaceTexture) field(camera, "surfaceTexture"));
        shadowOf(Looper.getMainLooper()).idle();
        // Waiting for the flag to read false again shows that the posted frame was latched by the
        // native callback.
        await(() -> !flag(camera, "newFrameAvailable"));
        camera.close();
        assertEquals(before, NativeStandIn.registeredCallbacks());
        assertNull(field(camera, "surfaceTexture"));
        // Closing does not run the ready callback a second time.
        assertEquals(1, ready.size());
    }

    @Test
    public void textureViewLatchesFramesOnTheNativeCallback() throws Exception {
        int before = NativeStandIn.registeredCallbacks();
        TextureView view = new TextureView(320, 240);
        // A TextureView makes its texture id and a valid surface on construction, with no camera
        // involved.
        assertNotEquals(0, view.getTexID());
        assertTrue(view.getSurface().isValid());
        postFrame(view.getSurfaceTexture());
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> !flag(view, "newFrameAvailable"));
        view.close();
        assertNull(view.getSurfaceTexture());
        assertEquals(before, NativeStandIn.registeredCallbacks());
    }

    /**
     * The window system gives the view a surface of the given size: its callbacks, which the
     * SurfaceView shadow holds, get a holder with a real surface (the shadow's own has none).
     */
    static Surface surfaceChanged(android.view.SurfaceView view, int width, int height) {
        Surface surface = windowSurface();
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
            new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            // Each callback the shadow holds is told of the new size, as the window system would
            // do.
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        }
        return surface;
    }

    @Test
    public void viewsArePlacedInTheActivitysWindow() {
        ViewManager manager = new ViewManager(activity);
        List<String> ready = new ArrayList<>();
        // The ready callback receives the Surface once the SurfaceView's surface changes.
        SurfaceView surfaceView = new SurfaceView(activity, surface -> ready.add("ready " + surface));
        View view = surfaceView.getView();
        List<String> available = new ArrayList<>();
        // A View over a plain Android SurfaceView whose availability callback records the size and
        // validity; as a Kotlin function it must return Unit.
        View other = new View(new android.view.SurfaceView(activity), (surface, w, h) -> {
            available.add(w + "x" + h + (surface.isValid() ? "" : " invalid"));
            return kotlin.Unit.INSTANCE;
        });

        // Setting bounds for a view that has not been added creates the inserter layout as the
        // decor view's last child, but places nothing in it.
        manager.setViewBounds(view, 10, 20, 300, 200, 0);
        AbsoluteLayout inserter = manager.getViewInserter();
        assertSame(inserter, ((ViewGroup) activity.getWindow().getDecorView()).getChildAt(((ViewGroup) activity.getWindow().getDecorView()).getChildCount() - 1));
        assertEquals(0, inserter.getChildCount());

        manager.addView(view);
        manager.addView(other);
        manager.setViewBounds(view, 10, 20, 300, 200, 0);
        // Zero-width bounds keep other out of the layout, so only view is inside.
        manager.setViewBounds(other, 0, 0, 0, 100, 0);
        assertEquals(1, inserter.getChildCount());
        assertSame(view.getSurface(), inserter.getChildAt(0));
        // Moving an attached view updates its AbsoluteLayout params in place rather than adding it
        // a second time.
        manager.setViewBounds(view, 30, 40, 320, 240, 0);
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.getSurface().getLayoutParams();
        assertEquals(List.of(30, 40, 320, 240), List.of(params.x, params.y, params.width, params.height));
        assertEquals(1, inserter.getChildCount());

        Surface surface = surfaceChanged(view.getSurface(), 320, 240);
        assertEquals(List.of("ready " + surface), ready);

        // With a nonzero size, other is placed in the layout, and its callback sees a valid 64x64
        // surface.
        manager.setViewBounds(other, 0, 0, 64, 64, 1);
        surfaceChanged(other.getSurface(), 64, 64);
        assertEquals(List.of("64x64"), available);

        // Removing view leaves only other in the layout; later bounds for the removed view do not
        // put it back.
        manager.removeView(view);
        assertEquals(1, inserter.getChildCount());
        assertSame(other.getSurface(), inserter.getChildAt(0));
        manager.setViewBounds(view, 10, 20, 300, 200, 0);
        assertEquals(1, inserter.getChildCount());

        // Added again, the view's surface changes reach it once.
        manager.addView(view);
        manager.setViewBounds(view, 10, 20, 300, 200, 0);
        Surface again = surfaceChanged(view.getSurface(), 300, 200);
        assertEquals(List.of("ready " + surface, "ready " + again), ready);
        surfaceView.close();
    }

    @Test
    public void nativeSurfaceHandles() {
        NativeSurfaceUtil util = new NativeSurfaceUtil();
        Surface surface = windowSurface();
        // A nonzero handle is returned for the surface and maps back to the same Surface object.
        long handle = util.nativeFromSurface(surface);
        assertNotEquals(0, handle);
        assertSame(surface, util.nativeToSurface(handle));
        // Another surface gets a different handle.
        assertNotEquals(handle, util.nativeFromSurface(windowSurface()));
        util.releaseNativeWindow(handle);
        // After releaseNativeWindow the handle no longer resolves to a surface.
        assertNull(util.nativeToSurface(handle));
    }
}
