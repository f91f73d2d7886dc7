/*
 * Drives the app's Java and Kotlin plug-ins end to end under Robolectric and prints each result
 * rather than asserting it. One test builds a deep-link intent and lets DeepLinkActivity start
 * UnityPlayerActivity. It then calls the helper steps in a fixed order: content providers, the
 * insights binding, the device-management SDK, Gecko web view settings, camera enumeration and
 * capture, and the video encoder. Each step stages its own counterpart (installed packages, served
 * binders, shadow codecs or cameras) and idles the main looper so that posted callbacks run before
 * results are read. Only the camera step takes the activity.
 */
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.view.Surface;
import android.net.Uri;
import android.os.Looper;

import app.dalverel.client.InsightsService;
import app.dalverel.client.Service;
import app.eldalia.client.ExternalSdkService;
import app.eldalia.sdk.external.IConnectionCallback;
import app.eldalia.sdk.external.ISdkServiceSafe;
import app.eldalia.sdk.external.Result;
import app.eldalia.sdk.external.Sdk;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import com.avnfs.AvnfsContentProvider;
import com.fentavo.client.PropertyContentProvider;
import com.fentavo.cvr_unity_java.AndroidIntent;
import com.fentavo.cvr_unity_java.AvnfsUploadHelper;
import com.fentavo.cvr_unity_java.CVRProperties;
import com.fentavo.cvr_unity_java.ContentProviderHelper;
import com.google.gson.JsonParser;
import com.meltatia.webview.gecko.GeckoWebView;
import com.telbelix.photon.video.Camera;
import com.telbelix.photon.video.CameraTexture;
import com.telbelix.photon.video.Encoder;
import com.telbelix.photon.video.SurfaceDrawer;
import com.fentavo.cvr_unity_java.DeepLinkActivity;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays Unity's part under Robolectric. Android opens the app through a deep link,
 * the launcher comes up, and Unity's scripts call the plug-ins and print what they read back.
 * Run with: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        // An ACTION_VIEW intent whose URI query carries a session parameter; the BROWSABLE
        // category added below marks it as coming from a link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("standalonelabsvive://lab?session=42"));
        // Names DeepLinkActivity as the target component, matching the class that buildActivity
        // creates below.
        link.setClassName(RuntimeEnvironment.getApplication(), DeepLinkActivity.class.getName());
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        // Extras of three types (String, int and boolean), so the printed AndroidIntent data shows
        // how each kind is carried over.
        link.putExtra("user", "ada").putExtra("level", 3).putExtra("guided", true);
        // Only create() is driven. The next line relies on DeepLinkActivity having started an
        // activity by the time onCreate returns.
        DeepLinkActivity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, link).create().get();
        // Takes the intent DeepLinkActivity passed to startActivity and builds the Unity activity
        // from it. setup() runs create, start, postCreate, resume and visible, so the activity is
        // fully up before any plug-in call. If nothing was started, the intent handed over is
        // null.
        UnityPlayerActivity unity = Robolectric.buildActivity(UnityPlayerActivity.class, shadowOf(deepLink).getNextStartedActivity()).setup().get();
        // Reads back, through the static AndroidIntent accessor, what the launch reached the
        // plug-in with.
        System.out.println("AndroidIntent.getIntentData(): " + AndroidIntent.getIntentData());

        // Steps run one after another on the test thread. Only camera takes the activity, because
        // it needs an activity's system services and application.
        fentaVo();
        insights(RuntimeEnvironment.getApplication());
        deviceManagement(RuntimeEnvironment.getApplication());
        webView();
        camera(unity);
        encode();
    }

    /** Photon video: an H.264 encoder on the headset's codec, which here passes frames through. */
    static void encode() throws Exception {
        // Registers a fake video/avc encoder with Robolectric, with 1024-byte input and output
        // buffers. The lambda copies each input buffer to the output unchanged, so the
        // DataCallback sees what was drawn in.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        Encoder encoder = new Encoder();
        // Synchronized because the loop below polls the list's size while the encoder's callback
        // adds to it, possibly from another thread.
        java.util.List<String> pushed = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        // The callback turns each output buffer's bytes into a String and keeps the flags. The int
        // returned by start is printed, not checked.
        int started = encoder.start("VideoH264", 1280, 720, 4_000_000, 30, 60,
            (buf, flags) -> pushed.add("Encoder: DataCallback got \"" + new String(buf.getBuffer()) + "\" flags " + flags));
        System.out.println("Encoder: start -> " + started);
        // Unity's part: draws frames into the encoder's input surface through a SurfaceDrawer.
        Surface input = encoder.getSurface();
        SurfaceDrawer drawer = new SurfaceDrawer(input);
        // Draws until three callbacks have arrived, with no frame limit or timeout. Each frame's
        // timestamp advances by 33,333 µs, about a thirtieth of a second, giving 0, 33,333, 66,666
        // and so on.
        for (long timeUs = 0; pushed.size() < 3; ) {
            drawer.drawTexture(1, timeUs);
            timeUs += 33_333;
            // Idling runs callbacks posted to the main looper, and the sleep gives the codec time
            // between frames.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(33);
        }
        drawer.release();
        // Only the first three are printed, since more may have arrived before the loop's size
        // check saw the count.
        pushed.subList(0, 3).forEach(System.out::println);
        // Starts again on the same Encoder with an empty callback. The next line reports whether
        // the Surface fetched before the restart is still valid.
        encoder.start("VideoH264", 1280, 720, 4_000_000, 30, 60, (buf, flags) -> { });
        System.out.println("Encoder: restarted, first input surface valid " + input.isValid());
    }

    /** Photon video: the headset's cameras, one opened with a preview and a GL texture. */
    static void camera(UnityPlayerActivity activity) throws Exception {
        // Grants CAMERA on the application, since Android refuses to open a camera without it.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // Registers cameras "0" and "1", facing back and front. Each has a 3840 x 2160 active
        // array and three PRIVATE output sizes.
        int[] facings = {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT};
        for (int i = 0; i < facings.length; i++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facings[i]);
            shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 3840, 2160));
            shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(1920, 1080))
                .addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720))
                .addOutputSize(ImageFormat.PRIVATE, new Size(640, 480)).build());
            shadowOf(activity.getSystemService(CameraManager.class)).addCamera(String.valueOf(i), characteristics);
        }
        // Enumerates through Camera's companion and prints the facing it reports for each id.
        for (String id : Camera.Companion.getDevices(activity)) {
            System.out.println("Camera " + id + ": facing " + Camera.Companion.getDeviceFacing(activity, id));
        }

        // Counted down by the CameraTexture callback; the wait loop below checks it.
        java.util.concurrent.CountDownLatch ready = new java.util.concurrent.CountDownLatch(1);
        // The values 1200 and 700 match none of the registered widths or heights, so the printed
        // chosen size shows which one the class settles on.
        CameraTexture camera = new CameraTexture(activity, "", 1200, 700, 30, c -> ready.countDown());
        camera.start();
        // Adds an output Surface built over a fresh SurfaceTexture on texture name 0.
        camera.addSurface(activity, new Surface(new SurfaceTexture(0)));
        // Polls with no time limit until the callback has fired and getStarted reports true. Each
        // round idles the main looper so that camera callbacks posted there are delivered.
        while (ready.getCount() > 0 || !camera.getStarted()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("Camera: chosen size " + camera.getVideoSize() + ", texture " + camera.getPreview() + ", capture started " + camera.getStarted());
        // Releases the camera before the encoder step runs.
        camera.close();
    }

    /** The Gecko web view: its static settings, then a view, which its trial check refuses. */
    static void webView() {
        System.loadLibrary("meltatia-webview-gecko");
        // Static settings are applied before the runtime is fetched, so the locales and
        // remote-debugging flag printed in the callback reflect them.
        GeckoWebView.setPreferences(Map.of("media.autoplay.default", "0"));
        GeckoWebView.setLocales(new String[] {"en-US"});
        GeckoWebView.setRemoteDebuggingEnabled(true);
        // The runtime arrives typed as Object and is cast back before its settings are read.
        GeckoWebView.getGeckoRuntime(runtimeObject -> {
            GeckoRuntimeSettings settings = ((GeckoRuntime) runtimeObject).getSettings();
            System.out.println("Gecko runtime: config " + settings.getConfigFilePath() + ", density " + settings.getDisplayDensityOverride()
                + ", locales " + Arrays.toString(settings.getLocales()) + ", remote debugging " + settings.getRemoteDebuggingEnabled()
                + ", about:config " + settings.getAboutConfigEnabled());
        });
        // The exception is caught and only its message printed, so the remaining steps still run.
        try {
            new GeckoWebView("WebViewPrefab", 1, 1280, 720, false, false, null, null);
            System.out.println("GeckoWebView: created");
        } catch (Exception e) {
            System.out.println("GeckoWebView: " + e.getMessage());
        }
    }

    /** The device-management SDK, with the device-management app answering for this headset. */
    static void deviceManagement(Application app) throws Exception {
        // Builds the device-management service and fills its values map with what each SDK query
        // should report, keyed by query name. DeviceTags is the one String[] value.
        ExternalSdkService deviceApp = Robolectric.buildService(ExternalSdkService.class).create().get();
        deviceApp.values.put("DeviceId", "dev-0042");
        deviceApp.values.put("DeviceSerial", "SN-77A1");
        deviceApp.values.put("DeviceTitle", "Lab headset 7");
        deviceApp.values.put("DeviceTags", new String[] {"lab", "headset"});
        deviceApp.values.put("OrgId", "org-1");
        deviceApp.values.put("OrgTitle", "Norva Labs");
        deviceApp.values.put("OrgSlug", "norva-labs");
        deviceApp.values.put("IsAuthenticated", "true");
        deviceApp.values.put("AccessToken", "access-abc");
        deviceApp.values.put("ExpiresDateUtc", "2027-01-01T00:00:00Z");
        deviceApp.values.put("IsInitialized", "true");
        deviceApp.values.put("MacAddressFixed", "02:00:00:00:00:07");
        deviceApp.values.put("MacAddressRandom", "06:1a:2b:3c:4d:5e");
        deviceApp.values.put("RefreshToken", "refresh-def");
        deviceApp.values.put("Fingerprint", "lab/headset/7.0");
        // From here on, any bindService call for this component receives this service's binder, as
        // if the other app were installed and running.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName("app.eldalia.client", "app.eldalia.client.ExternalSdkService"), deviceApp.onBind(new Intent()));

        new Sdk().connect(app, new IConnectionCallback() {
            public void onConnected(ISdkServiceSafe service) {
                // Calls every method that ISdkServiceSafe exposes, through reflection and with no
                // arguments. getMethods on an interface lists none of Object's methods. String[]
                // values are formatted with Arrays.toString because an array's own toString shows
                // only its type and hash.
                for (Method query : ISdkServiceSafe.class.getMethods()) {
                    try {
                        Result<?> result = (Result<?>) query.invoke(service);
                        Object value = result.getValue() instanceof String[] ? Arrays.toString((String[]) result.getValue()) : result.getValue();
                        System.out.println("Device SDK: " + query.getName() + " -> " + (result.isOk() ? "ok " + value : "error " + result.getError()));
                    } catch (ReflectiveOperationException e) {
                        // Rethrown unchecked because onConnected declares no checked exceptions.
                        throw new IllegalStateException(e);
                    }
                }
            }

            public void onDisconnected(boolean dead) {
                System.out.println("Device SDK: onDisconnected dead=" + dead);
            }
        });
        // Idling delivers the connection posted to the main looper, so onConnected and all the
        // queries run before this step returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The FentaVo plug-in, with the FentaVo client's and AVNFS's providers installed. */
    static void fentaVo() {
        // Installs the property provider under the authority named. The entries put into its
        // device map mix String and int values.
        PropertyContentProvider client = Robolectric.setupContentProvider(
            PropertyContentProvider.class, "com.fentavo.client.PropertyContentProvider");
        client.device.put("id", "dev-0042");
        client.device.put("name", "Lab headset 7");
        client.device.put("devicejwt", "jwt-0042");
        client.device.put("channel", "Beta");
        client.device.put("tilttospin", 1);
        client.device.put("organizationid", 7);
        client.device.put("organizationlastmodified", "2026-12-01T08:00:00.0000000Z");
        System.out.println("CVRProperties.getFentaVoProperties(): " + CVRProperties.getFentaVoProperties());

        // The second provider receives the upload. The JSON answer's AvnfsUrl field is what the
        // last call reads the file back by.
        Robolectric.setupContentProvider(AvnfsContentProvider.class, "avnfs.com");
        String upload = AvnfsUploadHelper.uploadByteArray("lab results".getBytes(), "text/plain", "results.txt", "jwt-0042");
        System.out.println("AvnfsUploadHelper.uploadByteArray(): " + upload);
        String url = JsonParser.parseString(upload).getAsJsonObject().get("AvnfsUrl").getAsString();
        System.out.println("ContentProviderHelper.getFileFromContentProvider(): " + ContentProviderHelper.getFileFromContentProvider(url));
    }

    /** The insights client, with the insights service app installed beside this one. */
    static void insights(Application app) {
        // Marks the insights package as installed; without it Service.bind returns false, as the
        // Service tests show.
        PackageInfo info = new PackageInfo();
        info.packageName = "app.dalverel.client";
        shadowOf(app.getPackageManager()).installPackage(info);
        InsightsService insightsApp = Robolectric.buildService(InsightsService.class).create().get();
        // Serves this InsightsService's binder to bindService for that component.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName("app.dalverel.client", "app.dalverel.client.InsightsService"), insightsApp.onBind(new Intent()));

        Service service = new Service(app);
        service.bind(new Service.Listener() {
            public void onConnected() {
                System.out.println("Insights: onConnected");
            }

            public void onDisconnected() {
                System.out.println("Insights: onDisconnected");
            }
        });
        // Delivers the connection so onConnected prints before the bound and initialized flags are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Insights: bound=" + service.isServiceBound() + " initialized=" + service.serviceIsFullyInitialized());
        System.out.println("Insights: authenticate -> " + service.authenticate("org-1", "app-1", "ada", "headset-7", 0)
            + ", token expires " + service.get_TokenExpiration());
        System.out.println("Insights: logInfo -> " + service.logInfo("lab", "started"));
        service.set_AppVersion("1.4.2");
        System.out.println("Insights: get_AppVersion -> " + service.get_AppVersion());
        System.out.print("Insights: service logs\n" + service.getServiceLogs());
    }
}
