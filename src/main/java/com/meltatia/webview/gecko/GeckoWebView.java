/*
 * Wraps one GeckoView session as an offscreen browser for Unity. Its pixels are drawn either into
 * a SurfaceTexture over an external texture id, or into an ImageReader whose hardware buffers are
 * turned into native images. Page events are reported to a named Unity object through
 * UnitySendMessage. A single lazily created runtime future is shared by all instances, and most
 * static settings only take effect if they are set before that future first exists. Input from
 * Unity is scaled to physical pixels and dispatched as MotionEvents or key events on the UI
 * thread. JavaScript is sent through a WebExtension port and is queued until the top-level page
 * connects.
 */
package com.meltatia.webview.gecko;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoDisplay;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoVRManager;
import org.mozilla.geckoview.MediaSession;
import org.mozilla.geckoview.PanZoomController;
import org.mozilla.geckoview.ScreenLength;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebRequestError;
import org.mozilla.geckoview.WebResponse;

public class GeckoWebView implements GeckoSession.ContentDelegate, GeckoSession.NavigationDelegate, GeckoSession.ProgressDelegate, GeckoSession.PromptDelegate, GeckoSession.TextInputDelegate, ImageReader.OnImageAvailableListener, MediaSession.Delegate, SurfaceTexture.OnFrameAvailableListener, WebExtension.MessageDelegate, WebExtension.PortDelegate
{
    static
    {
        // Logs a banner once when the class is loaded; its last part comes from the native gtifvs
        // call made through decodeString.
        Log.i("3D WebView", String.format("Using Example 3D WebView for Android with Gecko Engine %s %s", "v4.15.2", decodeString("6342b0fc-0034-4424-a882-13df9bd2c13e")));
    }

    /**
     * Off by default, so recoverAudioFocus returns without effect until
     * setAudioFocusRecoveryEnabled(true) is called.
     */
    private static boolean audioFocusRecoveryEnabled = false;
    /**
     * Matches the quoted form filename="report.pdf" in a Content-Disposition header; the lazy
     * group stops at the first closing quote.
     */
    private static Pattern contentDispositionPattern = Pattern.compile("filename=\"(.+?)\"");
    /**
     * Matches the extended form filename*=UTF-8''name, whose captured text is still
     * percent-encoded and is decoded in onExternalResponse.
     */
    private static Pattern encodedFilenamePattern = Pattern.compile("filename\\*=UTF\\-8''(.+)");
    private static boolean autoplayEnabled;
    /**
     * createSession copies this mode into every new session, and globallySetUserAgent(boolean)
     * replaces it.
     */
    private static int userAgentMode = 0;
    /**
     * Stays null unless globallySetUserAgent(String) has run; the boolean overload resets it to
     * null.
     */
    private static String globalUserAgent;
    private static boolean cameraAndMicrophoneEnabled;
    private static boolean drmEnabled;
    private static boolean geolocationEnabled;
    private static boolean ignoreCertificateErrors;
    /**
     * Applied to the settings when the runtime is created, or pushed to the live runtime by
     * setLocales once the runtime exists.
     */
    private static String[] locales;
    /**
     * Holds absolute paths that copyAsset wrote during this process. convertAssetUrl recopies a
     * file whose path is not listed here even when the file exists, so files left over from an
     * earlier process are rewritten once.
     */
    private static Set<String> cachedAssetPaths = new HashSet<String>();
    /**
     * Multiplies view sizes into surface pixels and is also the runtime's display density
     * override; setPixelDensity rejects changes once the runtime future exists.
     */
    private static float pixelDensity = 1.0f;
    private static boolean xrEnabled;
    /**
     * Extra prefs that writeConfigFile merges over its defaults and then sets back to null.
     */
    private static Map preferences;
    /**
     * Collects runtime settings before the runtime is built. The setters that can also reach a
     * live runtime apply their change both here and through runtimeResult.
     */
    private static GeckoRuntimeSettings.Builder runtimeSettingsBuilder = new GeckoRuntimeSettings.Builder();
    /**
     * Null until getOrCreateRuntime first runs. setPixelDensity, setXRContext and setPreferences
     * treat a non-null value to mean that startup settings can no longer change.
     */
    private static GeckoResult runtimeResult;
    /**
     * The hidden session used only for audio focus recovery; getOrCreateSession creates it once.
     */
    private static GeckoSession sharedSession;
    /**
     * Set when the built-in extension install in getOrCreateRuntime succeeds, and left null if
     * that install fails.
     */
    static WebExtension webExtension;
    /**
     * When false, sessions created afterwards by createSession use private mode.
     */
    private static boolean storageEnabled = true;

    private boolean audioMuted;
    private boolean backNavigationAvailable;
    private boolean consoleMessageEventsEnabled;
    private boolean downloadsEnabled;
    private boolean focusedInputFieldEventsEnabled;
    private boolean forwardNavigationAvailable;
    /**
     * The time of the last ACTION_DOWN sent by sendPointerEvent. Later mouse events reuse it as
     * their down time, so moves and ups belong to the same gesture as the press.
     */
    private long lastPointerDownTime;

    /**
     * updateSurfaceBinding skips work while this is null, but destroy, captureScreenshot and
     * getRawTextureData call it directly, so it must be set before they run.
     */
    GeckoDisplay display;
    /**
     * The surface Gecko draws into: either fallbackSurface or a custom surface passed to
     * setSurface.
     */
    private Surface activeSurface;
    private Consumer authRequestedHandler;
    private BiConsumer popupHandler;
    /**
     * Active touches in the order they started. A touch's index in this list is its pointer index
     * in the MotionEvents that sendTouchEvent builds.
     */
    private ArrayList<TouchState> activeTouches = new ArrayList<>();
    private BiConsumer scriptAlertHandler;
    static ArrayList<GeckoWebView> instances = new ArrayList<>();
    private BiConsumer scriptConfirmHandler;
    private Consumer clientCertificateRequestedHandler;
    private Consumer fileSelectionHandler;
    private Surface fallbackSurface;
    private ImageReader imageReader;
    /**
     * Turns characters that have no entry in keyCodeMap into key events for a virtual keyboard
     * layout.
     */
    private KeyCharacterMap keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
    private MediaSession.ElementMetadata fullscreenMetadata;
    /**
     * Filled by executeJavaScript while messagePort is null, and replayed in order by onConnect
     * when a top-level port arrives.
     */
    private ArrayList<String[]> pendingJavaScript = new ArrayList<>(); // consists of arrays with [javascript, resultCallbackId]
    /**
     * Incremented on the frame-available callback thread and drained by updateTexture; being
     * atomic lets the two threads share it without a lock.
     */
    private AtomicInteger pendingFrameCount = new AtomicInteger(0);
    /**
     * When false, updateTexture returns early. Frames keep being counted meanwhile and are
     * consumed once rendering is enabled again.
     */
    private AtomicBoolean renderingEnabled = new AtomicBoolean(true);
    private boolean textureUpdatePending;
    /**
     * The button mask of the last mouse press. Hover moves from movePointer also carry it.
     */
    private int pointerButtonState = MotionEvent.BUTTON_PRIMARY;
    private boolean imageReaderMode;
    /**
     * When true, native alert and confirm dialogs are not shown; a warning is logged and the
     * prompt is dismissed.
     */
    private boolean xrActive;
    private boolean nativeDialogsEnabled = true;
    GeckoSession session;
    private GeckoSession.SessionState sessionState;
    private int textureName;
    /**
     * The last URL reported to Unity; notifyUrlChanged uses it to drop repeated reports.
     */
    private String lastUrl = "";
    /**
     * Becomes true at the first onPageStop. Until then, location changes, load start and load
     * finish are not reported, and captures return empty arrays.
     */
    private boolean pageLoaded;
    /**
     * True between a reported page start and page stop; onProgressChange only reports progress
     * while it is set.
     */
    private boolean pageLoading;
    private PopupMode popupMode = PopupMode.LOAD_IN_ORIGINAL_WEBVIEW;
    private MediaSession mediaSession;
    private WebExtension.Port messagePort;
    /**
     * Scales the surface size and pointer coordinates; zoomIn lowers it and zoomOut raises it.
     */
    private float zoomFactor = 1f;
    private int viewWidth;
    private int viewHeight;
    /**
     * Set when a reported load starts and cleared when it stops.
     */
    private String currentPageUrl;
    private String unityObjectName;
    private SurfaceTexture surfaceTexture;

    /**
     * Sets up the render target on the calling thread, then, on the UI thread, adopts the given
     * session or creates one. It registers this object as the session's delegates and chains
     * SessionInitListener onto the runtime future. It throws before assigning any field when the
     * native check made through isTrialExpired returns true. The session field stays null until
     * the posted block runs.
     */
    public GeckoWebView(String unityObjectName, int textureName, int width, int height, boolean imageReaderMode, boolean xrEnabled, BiConsumer<String, Object> popupHandler, GeckoSession session) throws Exception
    {
        if (GeckoWebView.isTrialExpired("6342b0fc-0034-4424-a882-13df9bd2c13e"))
        {
            throw new Exception("Your trial of 3D WebView for Android with Gecko Engine has expired. Please purchase a license to continue using it.");
        }
        this.unityObjectName = unityObjectName;
        this.imageReaderMode = imageReaderMode;
        this.xrActive = xrEnabled;
        this.viewWidth = width;
        this.viewHeight = height;
        this.popupHandler = popupHandler;
        // Both branches size the buffer from the view size times pixelDensity and zoomFactor; for
        // example, 800x600 at density 2 and zoom 1 gives a 1600x1200 buffer.
        if (imageReaderMode)
        {
            this.setupImageReader(this.computeSurfaceWidth(), this.computeSurfaceHeight());
        }
        else
        {
            this.initSurfaceTexture(textureName, this.computeSurfaceWidth(), this.computeSurfaceHeight());
        }
        // A provided session is reused rather than replaced, and this flag is passed on to
        // SessionInitListener so it can tell the two cases apart.
        final boolean sessionWasProvided = session != null;
        GeckoWebView.runOnUiThread(() ->
        {
            this.session = sessionWasProvided ? session : this.createSession(null);
            this.session.setContentDelegate(this);
            this.session.setMediaSessionDelegate(this);
            this.session.setPermissionDelegate(new GeckoPermissionHandler());
            this.session.setPromptDelegate(this);
            this.session.setNavigationDelegate(this);
            this.session.setProgressDelegate(this);
            // The text input needs an Android View to attach to, so a new View built from the
            // application context is supplied.
            this.session.getTextInput().setView(new View(GeckoWebView.getActivityContext()));
            this.session.getTextInput().setDelegate(this);
            GeckoWebView.getOrCreateRuntime().then(new SessionInitListener(this, sessionWasProvided));
        });
    }


    /**
     * Posts to the UI thread and clears all stored data once the runtime future resolves; the call
     * creates the runtime if none exists yet.
     */
    public static void clearAllData()
    {
        GeckoWebView.runOnUiThread(() ->
        {
            GeckoWebView.getOrCreateRuntime().then(new ClearDataListener());
        });
    }


    /**
     * Logs the request, then on the UI thread chains EnsureBuiltInExtensionListener onto the
     * runtime future, which creates the runtime if needed.
     */
    public static void ensureBuiltInExtension(String extensionUri, String extensionId, Consumer<Object> onLoaded, Consumer<String> onError)
    {
        Log.i("3D WebView", String.format("EnsureBuiltInExtension() called with URI: %s, ID: %s", extensionUri, extensionId));
        GeckoWebView.runOnUiThread(() ->
        {
            GeckoWebView.getOrCreateRuntime().then(new EnsureBuiltInExtensionListener(extensionUri, extensionId, onLoaded, onError));
        });
    }


    /**
     * Hands the runtime to the consumer after the built-in extension install has finished. Because
     * getOrCreateRuntime resolves to the runtime on both outcomes, this happens whether the
     * install succeeded or failed.
     */
    public static void getGeckoRuntime(Consumer<Object> consumer)
    {
        GeckoWebView.runOnUiThread(() ->
        {
            GeckoWebView.getOrCreateRuntime().then(new RuntimeConsumerListener(consumer));
        });
    }


    /**
     * Switches the mode for every tracked instance and for all later sessions, and drops any
     * global override string so the mode's own agent applies. Unlike most calls here, it runs on
     * the calling thread.
     */
    public static void globallySetUserAgent(boolean shouldUseMobileUserAgent)
    {
        userAgentMode = shouldUseMobileUserAgent ? GeckoSessionSettings.USER_AGENT_MODE_MOBILE : GeckoSessionSettings.USER_AGENT_MODE_DESKTOP;
        globalUserAgent = null;
        for (GeckoWebView webView : GeckoWebView.instances)
        {
            webView.session.getSettings().setUserAgentMode(userAgentMode);
            webView.session.getSettings().setUserAgentOverride(null);
        }
    }


    private static native boolean iet(String key);


    private static native String gtifvs(String key);


    /**
     * With shouldUseScript the hover move is sent to (0, 0) instead of (x, y). Either way the move
     * carries the button mask from the last mouse press.
     */
    public void movePointer(int x, int y, boolean shouldUseScript)
    {
        if (shouldUseScript)
        {
            x = y = 0;
        }
        this.sendPointerEvent(MotionEvent.ACTION_HOVER_MOVE, x, y, this.pointerButtonState);
    }


    /**
     * Calls updateTexImage once for each frame that arrived since the last call, all under the
     * texture's lock, which applySurfaceSize and setRenderingEnabled also take. For example, three
     * onFrameAvailable calls between two renders give three updates. It returns early while
     * rendering is off or in ImageReader mode, where surfaceTexture is null.
     */
    private void updateTexture()
    {
        if (this.surfaceTexture == null || !this.renderingEnabled.get())
        {
            return;
        }
        // getAndSet(0) reads and resets in one step, so a frame that arrives during the loop is
        // counted for the next call instead of being lost.
        int frames = this.pendingFrameCount.getAndSet(0);
        if (frames > 0)
        {
            synchronized (this.surfaceTexture)
            {
                for (int i = 0; i < frames; i++)
                {
                    this.surfaceTexture.updateTexImage();
                }
            }
        }
    }


    private void logPopupBlocked(String popupType, String eventName)
    {
        Log.w("3D WebView", String.format("The web page tried to show a dialog popup using the JavaScript window.%s() API, but 3D WebView is unable to show those native popups when XR is enabled. If you want to display these popups in your application, you can use the AndroidGeckoWebView.%s event to achieve that.", popupType, eventName));
    }


    /**
     * Turns the bit mask 1 = Shift, 2 = Ctrl, 4 = Alt, 8 = Meta into Android meta flags; for
     * example, modifiers 3 gives Shift and Ctrl. Down time and event time are both now, and the
     * repeat count is 0.
     */
    private KeyEvent createKeyEvent(int action, int keyCode, int modifiers)
    {
        int metaState = 0;
        if ((modifiers & 0x1) > 0) metaState |= KeyEvent.META_SHIFT_ON;
        if ((modifiers & 0x2) > 0) metaState |= KeyEvent.META_CTRL_ON;
        if ((modifiers & 0x4) > 0) metaState |= KeyEvent.META_ALT_ON;
        if ((modifiers & 0x8) > 0) metaState |= KeyEvent.META_META_ON;
        long now = SystemClock.uptimeMillis();
        return new KeyEvent(now, now, action, keyCode, 0, metaState);
    }


    /**
     * Named keys such as Enter are looked up in keyCodeMap. Any other string is run through the
     * virtual keyboard map and the first generated event's key code is used. Strings the map
     * cannot produce give KEYCODE_UNKNOWN.
     */
    private int keyCodeFor(String key)
    {
        if (GeckoWebView.keyCodeMap.containsKey(key))
        {
            return GeckoWebView.keyCodeMap.get(key);
        }
        KeyEvent[] events = this.keyCharacterMap.getEvents(key.toCharArray());
        if (events != null && events.length != 0)
        {
            return events[0].getKeyCode();
        }
        return KeyEvent.KEYCODE_UNKNOWN;
    }

    /**
     * Maps 0, 1 and 2 to the primary, secondary and tertiary buttons; any other value is logged
     * and treated as primary.
     */
    private int mapMouseButton(int button)
    {
        switch (button)
        {
            case 0:
                return MotionEvent.BUTTON_PRIMARY;
            case 1:
                return MotionEvent.BUTTON_SECONDARY;
            case 2:
                return MotionEvent.BUTTON_TERTIARY;
        }
        Log.w("3D WebView", "Unrecognized mouse button: " + button);
        return MotionEvent.BUTTON_PRIMARY;
    }


    /**
     * Compares the fullscreen element's size with the view size. If either ratio is at least 1,
     * the larger ratio is used; otherwise the smaller one is. For example, a 1920x1080 element in
     * a 960x600 view gives 2.0 and 1.8, so 2.0; a 640x360 element gives 0.667 and 0.6, so 0.6. It
     * is only called while fullscreenMetadata is set.
     */
    private float computeDensityScale()
    {
        float widthScale = (float)this.fullscreenMetadata.width / this.viewWidth;
        float heightScale = (float)this.fullscreenMetadata.height / this.viewHeight;
        return Math.max(widthScale, heightScale) >= 1 ? Math.max(widthScale, heightScale) : Math.min(widthScale, heightScale);
    }


    /**
     * Scales input coordinates by the same factor as the surface, so a point lands on the same
     * spot of the page; for example, 100 at density 2 and zoom 1.1 becomes 220.
     */
    private int toPhysicalPixels(int pixels)
    {
        return this.fullscreenMetadata != null ? (int)(pixels * this.computeDensityScale()) : (int)(pixels * GeckoWebView.pixelDensity * this.zoomFactor);
    }


    /**
     * Passes the current active surface and size to the display, and does nothing until display is
     * set. Every caller in this file posts it to the UI thread.
     */
    final void updateSurfaceBinding()
    {
        if (this.display != null)
        {
            GeckoDisplay.SurfaceInfo surfaceInfo = new GeckoDisplay.SurfaceInfo.Builder(this.activeSurface)
                    .size(this.computeSurfaceWidth(), this.computeSurfaceHeight()).build();
            this.display.surfaceChanged(surfaceInfo);
        }
    }

    /**
     * Uses the same formula as toPhysicalPixels, applied to the view height; for example, 600 at
     * density 1.5 and zoom 1 gives 900.
     */
    private int computeSurfaceHeight()
    {
        if (this.fullscreenMetadata != null)
        {
            return (int)(this.viewHeight * this.computeDensityScale());
        }
        return (int)(this.viewHeight * GeckoWebView.pixelDensity * this.zoomFactor);
    }

    /**
     * The width counterpart of computeSurfaceHeight; for example, 800 at density 1.5 and zoom 1
     * gives 1200.
     */
    private int computeSurfaceWidth()
    {
        if (this.fullscreenMetadata != null)
        {
            return (int)(this.viewWidth * this.computeDensityScale());
        }
        return (int)(this.viewWidth * GeckoWebView.pixelDensity * this.zoomFactor);
    }

    /**
     * Recomputes the buffer size and applies it to the render target. An ImageReader's size is
     * fixed when it is created, so in that mode a new reader is built; otherwise the
     * SurfaceTexture's default buffer is resized under its lock. The display is then rebound on
     * the UI thread so Gecko draws at the new size. resize, zoomIn, zoomOut and onFullscreen all
     * end here.
     */
    private void applySurfaceSize()
    {
        int nextWidth = this.computeSurfaceWidth();
        int nextHeight = this.computeSurfaceHeight();
        if (this.imageReaderMode)
        {
            // A new reader brings a new surface, and setupImageReader makes that surface both the
            // active and the fallback surface.
            this.setupImageReader(nextWidth, nextHeight);
        }
        else
        {
            synchronized (this.surfaceTexture)
            {
                this.surfaceTexture.setDefaultBufferSize(nextWidth, nextHeight);
            }
        }
        GeckoWebView.runOnUiThread(() ->
        {
            this.updateSurfaceBinding();
        });
    }


    private void sendPointerEvent(int action, int x, int y, int buttons)
    {
        this.sendPointerEvent(action, x, y, buttons, 0, 0);
    }

    /**
     * Builds a one-pointer mouse MotionEvent on the UI thread. Hover and scroll events go to
     * onMotionEvent; down, up and other actions go to onTouchEvent. The event time is now, and the
     * down time is that of the last press.
     */
    private void sendPointerEvent(int action, int x, int y, int buttons, int deltaX, int deltaY)
    {
        GeckoWebView.runOnUiThread(() ->
        {
            if (action == MotionEvent.ACTION_DOWN)
            {
                this.lastPointerDownTime = SystemClock.uptimeMillis();
            }
            MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
            props.id = 1;
            props.toolType = MotionEvent.TOOL_TYPE_MOUSE;
            MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
            coords.x = this.toPhysicalPixels(x);
            coords.y = this.toPhysicalPixels(y);
            // Scroll deltas are scaled like coordinates and then negated; for example, deltaY 10
            // at density 2 becomes AXIS_VSCROLL -20.
            if (action == MotionEvent.ACTION_SCROLL)
            {
                coords.setAxisValue(MotionEvent.AXIS_HSCROLL, -1 * this.toPhysicalPixels(deltaX));
                coords.setAxisValue(MotionEvent.AXIS_VSCROLL, -1 * this.toPhysicalPixels(deltaY));
            }
            // The arguments after the coords are metaState 0, the button mask, zero x and y
            // precision, device id 0, no edge flags, the mouse source and no flags.
            MotionEvent motionEvent = MotionEvent.obtain(this.lastPointerDownTime,
                    SystemClock.uptimeMillis(),
                    action,
                    1,
                    new MotionEvent.PointerProperties[]{ props },
                    new MotionEvent.PointerCoords[]{ coords },
                    0,
                    buttons,
                    0,
                    0,
                    0,
                    0,
                    InputDevice.SOURCE_MOUSE,
                    0);
            if (action == MotionEvent.ACTION_HOVER_MOVE || action == MotionEvent.ACTION_SCROLL)
            {
                this.session.getPanZoomController().onMotionEvent(motionEvent);
            }
            else
            {
                this.session.getPanZoomController().onTouchEvent(motionEvent);
            }
        });
    }


    /**
     * Returns whatever the native gtifvs call gives for the key.
     */
    private static String decodeString(String str)
    {
        return GeckoWebView.gtifvs(str);
    }


    /**
     * Returns the application context of Unity's current activity, not the activity itself; native
     * dialogs use currentActivity directly instead.
     */
    private static Context getActivityContext()
    {
        return UnityPlayer.currentActivity.getApplicationContext();
    }


    /**
     * Posts to Unity's current activity; Activity.runOnUiThread runs the runnable at once when it
     * is already on the UI thread.
     */
    private static void runOnUiThread(Runnable runnable)
    {
        UnityPlayer.currentActivity.runOnUiThread(runnable);
    }


    /**
     * Creates the runtime at most once per process. It writes the prefs file, sets the config
     * path, density override and about:config access, applies any locales, creates the runtime and
     * installs the built-in extension. The returned future resolves to the runtime after the
     * install, even when the install throws, so chained listeners get a runtime either way.
     * Builder changes made after the first call reach the runtime only through the setters that
     * also update live settings.
     */
    private static GeckoResult getOrCreateRuntime()
    {
        if (GeckoWebView.runtimeResult == null)
        {
            String configFilePath = GeckoWebView.writeConfigFile();
            GeckoWebView.runtimeSettingsBuilder.configFilePath(configFilePath);
            GeckoWebView.runtimeSettingsBuilder.displayDensityOverride(pixelDensity);
            GeckoWebView.runtimeSettingsBuilder.aboutConfigEnabled(true);
            GeckoRuntimeSettings settings = GeckoWebView.runtimeSettingsBuilder.build();
            if (GeckoWebView.locales != null)
            {
                // Locales are set on the built settings object rather than the builder, and only
                // when setLocales stored some before creation.
                settings.setLocales(GeckoWebView.locales);
            }
            GeckoRuntime runtime = GeckoRuntime.create(GeckoWebView.getActivityContext(), settings);
            GeckoWebView.runtimeResult = runtime.getWebExtensionController().installBuiltIn("resource://android/assets/meltatia-webview-gecko-extension/").then
            (
                (extension) ->
                {
                    // This static reference is the only place the install result is kept; the
                    // future itself carries the runtime onward.
                    webExtension = extension;
                    return GeckoResult.fromValue(runtime);
                },
                (exception) ->
                {
                    Log.e("3D WebView", "An exception occurred while calling installBuiltIn() for 3D WebView's built-in WebExtension.", exception);
                    return GeckoResult.fromValue(runtime);
                }
            );
        }
        return runtimeResult;
    }

    
    /**
     * Native code receives the HardwareBuffer and returns a handle, which onImageAvailable passes
     * to Unity as an unsigned decimal string.
     */
    private native long createVulkanImage(Object bufferHardware);


    /**
     * Wraps the given external texture id in a SurfaceTexture of the initial size. This object
     * receives its frame callbacks, and a Surface over it becomes both the active and the fallback
     * surface.
     */
    private void initSurfaceTexture(int externalTextureId, int width, int height)
    {
        this.textureName = externalTextureId;
        this.surfaceTexture = new SurfaceTexture(this.textureName);
        this.surfaceTexture.setOnFrameAvailableListener(this);
        this.surfaceTexture.setDefaultBufferSize(width, height);
        this.activeSurface = new Surface(this.surfaceTexture);
        this.fallbackSurface = this.activeSurface;
    }


    /**
     * Detaches the listener from any previous reader and closes it. It then creates a
     * PRIVATE-format reader that holds at most one image, with GPU sampling usage, and delivers
     * callbacks on the main looper. With a limit of one image, each image must be closed before
     * the next can be acquired; onImageAvailable closes it right after creating the native image.
     */
    private void setupImageReader(int width, int height)
    {
        if (this.imageReader != null)
        {
            this.imageReader.setOnImageAvailableListener(null, null);
            this.imageReader.close();
        }
        this.imageReader = ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
        Handler handler = new Handler(Looper.getMainLooper());
        this.imageReader.setOnImageAvailableListener(this, handler);
        this.activeSurface = this.imageReader.getSurface();
        this.fallbackSurface = this.activeSurface;
    }


    // Only called on image reader mode.
    @Override
    public void onImageAvailable(ImageReader reader)
    {
        // acquireNextImage may return null when no new image is queued, and that case is skipped.
        Image image = reader.acquireNextImage();
        if (image == null)
        {
            return;
        }
        try
        {
            HardwareBuffer hardwareBuffer = image.getHardwareBuffer();
            // The native image is created from the buffer before the Image and the buffer are
            // closed. Only then is the handle sent to Unity's HandleTextureChanged.
            long textureHandle = this.createVulkanImage(hardwareBuffer);
            image.close();
            hardwareBuffer.close();
            this.sendUnityMessage("HandleTextureChanged", Long.toUnsignedString(textureHandle));
        }
        catch (IllegalStateException e)
        {
            Log.e("3D WebView", "An exception occurred in onImageAvailable()", e);
        }
    }


    /**
     * Only counts the frame. The updateTexImage call is deferred to render(), so it runs on
     * whichever thread calls render.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture texture)
    {
        try
        {
            this.pendingFrameCount.incrementAndGet();
        }
        catch (Exception e)
        {
            Log.e("3D WebView", "An unexpected exception occurred in onFrameAvailable", e);
        }
    }


    /**
     * Does nothing in ImageReader mode, where frames reach Unity through onImageAvailable instead.
     */
    public void render()
    {
        if (this.imageReaderMode) return;
        this.updateTexture();
    }


    /**
     * Calls the named method on this view's Unity object with one string argument; every event
     * report in this class goes through here.
     */
    final void sendUnityMessage(String methodName, String arg)
    {
        UnityPlayer.UnitySendMessage(this.unityObjectName, methodName, arg);
    }


    /**
     * Returns at once unless recovery is enabled. Otherwise it restores focus now and again from a
     * Timer thread 1 ms later. Both calls post to the UI thread, so the second restore is queued
     * behind the first.
     */
    private static void recoverAudioFocus(String reason)
    {
        if (!audioFocusRecoveryEnabled)
        {
            return;
        }
        Log.d("3D WebView", "Audio focus recovery triggered for reason: " + reason);
        GeckoWebView.restoreAudioFocus();
        // Run restoreAudioFocus() again shortly afterwards.
        Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                GeckoWebView.restoreAudioFocus();
            }
        }, 1);
    }


    /**
     * On the UI thread, gets or creates the hidden session and has AudioFocusRestoreListener load
     * the near-silent tone page into it.
     */
    public static void restoreAudioFocus()
    {
        GeckoWebView.runOnUiThread(() ->
        {
            GeckoWebView.getOrCreateSession().then(new AudioFocusRestoreListener());
        });
    }


    public static void setAudioFocusRecoveryEnabled(boolean enabled)
    {
        GeckoWebView.audioFocusRecoveryEnabled = enabled;
    }


    // ContentDelegate callbacks


    @Override
    public void onCrash(GeckoSession session)
    {
        // Both termination callbacks report HandleTerminated, telling them apart by the argument
        // CRASHED or KILLED.
        Log.e("3D WebView", "GeckoSession.ContentDelegate.onCrash() was called, which indicates that the browser crashed.");
        this.sendUnityMessage("HandleTerminated", "CRASHED");
    }


    @Override
    public void onKill(GeckoSession session)
    {
        Log.e("3D WebView", "GeckoSession.ContentDelegate.onKill() was called, which indicates the browser process was killed.");
        this.sendUnityMessage("HandleTerminated", "KILLED");
    }


    @Override
    public void onTitleChange(GeckoSession session, String title)
    {
        this.sendUnityMessage("HandleTitleChanged", title);
    }


    /**
     * Saves a response that Gecko hands off instead of displaying, and reports it to Unity twice.
     * The first report is in progress (Progress 0, Type 0); the second is complete (Progress 1,
     * Type 1) once a background thread has written the body. Nothing happens unless downloads are
     * enabled for this view. The filename comes from Content-Disposition, then from the URL path's
     * last segment, then from a download-<nanoTime> fallback.
     */
    @Override
    public void onExternalResponse(GeckoSession session, WebResponse response)
    {
        if (!this.downloadsEnabled)
        {
            return;
        }

        String contentType = response.headers.get("content-type");
        String url = response.uri;

        String filename = null;
        String contentDisposition = response.headers.get("content-disposition");
        if (contentDisposition != null)
        {
            // The quoted form wins when both forms appear, because the encoded pattern is only
            // tried after the quoted one finds nothing.
            Matcher contentDispositionMatcher = GeckoWebView.contentDispositionPattern.matcher(contentDisposition);
            if (contentDispositionMatcher.find())
            {
                filename = contentDispositionMatcher.group(1);
            }
            else
            {
                Matcher encodedFilenameMatcher = GeckoWebView.encodedFilenamePattern.matcher(contentDisposition);
                if (encodedFilenameMatcher.find())
                {
                    String encodedFilename = encodedFilenameMatcher.group(1);
                    try
                    {
                        // For example, na%C3%AFve.txt decodes to naïve.txt. URLDecoder also turns
                        // + into a space.
                        filename = URLDecoder.decode(encodedFilename, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        filename = null;
                    }
                }
            }
        }
        // data: and blob: URLs skip path parsing and go straight to the generated name when no
        // header gave one.
        if (filename == null && !url.startsWith("data:") && !url.startsWith("blob:"))
        {
            try
            {
                URL parsedUrl = new URL(url);
                String filePath = parsedUrl.getPath();
                if (filePath != null && filePath.length() > 0)
                {
                    String[] urlFilenameParts = filePath.split("/");
                    // For a path such as /files/report.pdf the split gives "", files, report.pdf,
                    // and the last part is used.
                    filename = urlFilenameParts.length == 1 ? filePath : urlFilenameParts[urlFilenameParts.length - 1];
                }
            }
            catch (MalformedURLException e)
            {
                Log.e("3D WebView", "MalformedURLException while preparing a download", e);
            }
        }
        filename = GeckoWebView.toDownloadFilename(filename);
        final String downloadFilename = filename == null ? "download-" + System.nanoTime() : filename;
        String downloadDirectory = GeckoWebView.getActivityContext().getCacheDir().getAbsolutePath() + "/Meltatia.WebView/downloads";
        String path = downloadDirectory + "/" + downloadFilename;
        // If the file already exists, then insert a suffix like " (1)" before the
        // first period of the filename (or append it if there is no period) until
        // the path is unique.
        int nextFileSuffix = 0;
        // For report.tar.gz, when report.tar.gz and report (1).tar.gz both exist, the loop settles
        // on report (2).tar.gz. Each attempt rebuilds the name from the original, so suffixes
        // never pile up.
        while (new File(path).exists())
        {
            nextFileSuffix++;
            String filenameSuffix = String.format(" (%d)", nextFileSuffix);
            int firstPeriod = downloadFilename.indexOf(".");
            path = downloadDirectory + "/" + (firstPeriod == -1
                ? downloadFilename + filenameSuffix
                : downloadFilename.substring(0, firstPeriod) + filenameSuffix + downloadFilename.substring(firstPeriod));
        }
        try
        {
            // The same Id is sent in both progress messages for this download, and FilePath is the
            // final, de-duplicated path.
            final JSONObject downloadInfo = new JSONObject();
            downloadInfo.put("ContentType", contentType);
            downloadInfo.put("FilePath", path);
            downloadInfo.put("Id", UUID.randomUUID().toString());
            downloadInfo.put("Progress", 0);
            downloadInfo.put("Type", 0); // 0 = in progress, 1 = complete
            downloadInfo.put("Url", url);
            this.sendUnityMessage("HandleDownloadProgressChanged", downloadInfo.toString());
            final String pathFinal = path;
            // The body stream is read on its own thread, and writeStreamToFile closes it whether
            // or not the write succeeds.
            Thread downloadThread = new Thread(() ->
            {
                try
                {
                    this.writeStreamToFile(response.body, pathFinal);
                }
                catch (IOException e)
                {
                    Log.e("3D WebView", "An IOException occurred while processing a download", e);
                    // A failed download is not reported as complete.
                    return;
                }
                try
                {
                    downloadInfo.put("Progress", 1);
                    downloadInfo.put("Type", 1); // 0 = in progress, 1 = complete
                    this.sendUnityMessage("HandleDownloadProgressChanged", downloadInfo.toString());
                }
                catch (JSONException e)
                {
                    Log.e("3D WebView", "A JSONException occurred while processing a download", e);
                }
            });
            downloadThread.start();
        }
        catch (JSONException e)
        {
            Log.e("3D WebView", "A JSONException occurred while processing a download", e);
        }
    }


    @Override
    public void onCloseRequest(GeckoSession session)
    {
        this.sendUnityMessage("HandleCloseRequested", "");
    }


    /**
     * Keeps the latest state for getSessionState; it stays null until Gecko reports one.
     */
    @Override
    public void onSessionStateChange(GeckoSession session, GeckoSession.SessionState sessionState)
    {
        this.sessionState = sessionState;
    }


    // NavigationDelegate callbacks


    @Override
    public void onCanGoBack(GeckoSession session, boolean canGoBack)
    {
        this.backNavigationAvailable = canGoBack;
    }


    @Override
    public void onCanGoForward(GeckoSession session, boolean canGoForward)
    {
        this.forwardNavigationAvailable = canGoForward;
    }


    /**
     * Suppresses URL reports until the first page load has finished. onLoadRequest and onLoadError
     * report URLs regardless of this.
     */
    public void onLocationChange(GeckoSession session, String url)
    {
        if (this.pageLoaded)
        {
            this.notifyUrlChanged(url);
        }
    }


    /**
     * The delegate's four-argument callback ignores the permissions and gesture flag and forwards
     * to the two-argument handler.
     */
    @Override
    public void onLocationChange(GeckoSession session, String url, List<GeckoSession.PermissionDelegate.ContentPermission> permissions, Boolean hasUserGesture)
    {
        this.onLocationChange(session, url);
    }


    @Override
    public GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request)
    {
        String uri = request.uri;
        for (String protocol : GeckoWebView.allowedProtocols)
        {
            if (uri.startsWith(protocol + ":"))
            {
                return GeckoResult.fromValue(AllowOrDeny.ALLOW);
            }
        }
        this.notifyUrlChanged(uri);
        this.notifyLoadFailed("ERROR_UNKNOWN_PROTOCOL", uri);
        return GeckoResult.fromValue(AllowOrDeny.DENY);
    }


    /**
     * Handles a page opening a new window according to popupMode. The first mode loads the URL
     * here and returns null, so Gecko opens no session. The second creates a session with this
     * session's settings, hands it and the URL to popupHandler, and returns it for Gecko to load
     * into. The third only notifies popupHandler, passing a null session.
     */
    @Override
    public GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri)
    {
        switch (this.popupMode)
        {
            case LOAD_IN_ORIGINAL_WEBVIEW:
                this.loadUrl(uri);
                return null;
            case LOAD_IN_NEW_WEBVIEW:
            {
                GeckoSession newSession = this.createSession(this.session.getSettings());
                this.popupHandler.accept(uri, newSession);
                return GeckoResult.fromValue(newSession);
            }
            case NOTIFY_WITHOUT_LOADING:
                this.popupHandler.accept(uri, null);
                return null;
            default:
                Log.e("3D WebView", String.format("Unrecognized popup mode: %s", this.popupMode));
                return null;
        }
    }


    // ProgressDelegate callbacks


    @Override
    public void onPageStart(GeckoSession session, String url)
    {
        if (!this.pageLoaded)
        {
            // No load events are sent until the initial page load has finished.
            return;
        }
        this.currentPageUrl = url;
        this.pageLoading = true;
        this.sendUnityMessage("HandleLoadStarted", "");
    }


    /**
     * The success flag is not used. A failed load still sends HandleLoadFinished, and failures are
     * reported separately by onLoadError.
     */
    @Override
    public void onPageStop(GeckoSession session, boolean success)
    {
        if (!this.pageLoaded)
        {
            this.pageLoaded = true;
            // No HandleLoadFinished event is sent for the initial page load.
            return;
        }
        this.currentPageUrl = null;
        this.pageLoading = false;
        this.sendUnityMessage("HandleLoadFinished", "");
    }


    @Override
    public void onProgressChange(GeckoSession session, int progress)
    {
        if (!this.pageLoading)
        {
            // Only report progress while a page is loading.
            return;
        }
        // Progress arrives as 0 to 100 and is sent as a fraction; for example, 45 becomes "0.45".
        this.sendUnityMessage("HandleLoadProgressUpdate", String.valueOf(progress / 100.0));
    }


    private void emitMessage(String message)
    {
        this.sendUnityMessage("HandleMessageEmitted", message);
    }


    /**
     * Writes the HTML to a cache file named by its MD5 and loads that file URL, so identical HTML
     * reuses the same file. getBytes() uses the platform default charset, which is UTF-8 on
     * Android.
     */
    public void loadHtml(String html)
    {
        String url = this.writeBytesToCacheUrl(html.getBytes());
        this.loadUrl(url);
    }


    private String convertAssetUrl(String url)
    {
        boolean isAssetUrl = url.startsWith("file:///android_asset/");
        boolean isAssetJarUrl = (url.startsWith("file:") || url.startsWith("jar:")) && url.contains("!/assets/");
        if (!isAssetUrl && !isAssetJarUrl)
        {
            return url;
        }
        try
        {
            String truncatedUrl;
            String queryParams = "";
            // Split the URL into truncatedUrl and queryParams, so
            // queryParams can be ignored when identifying and extracting
            // the asset data.
            if (url.contains("?"))
            {
                truncatedUrl = url.substring(0, url.indexOf("?"));
                queryParams = url.substring(url.indexOf("?"));
            }
            else if (url.contains("#"))
            {
                truncatedUrl = url.substring(0, url.indexOf("#"));
                queryParams = url.substring(url.indexOf("#"));
            }
            else
            {
                truncatedUrl = url;
            }
            // In the jar form, 9 is the length of !/assets/, so a URL ending in
            // app.apk!/assets/web/index.html gives web/index.html.
            String assetPath = isAssetUrl ? truncatedUrl.replace("file:///android_asset/", "") : truncatedUrl.substring(truncatedUrl.indexOf("!/assets/") + 9);
            Context context = GeckoWebView.getActivityContext();
            // Throws if the asset doesn't exist.
            context.getAssets().open(assetPath).close();
            String[] assetPathSegments = assetPath.split("/");
            String assetFileName = assetPathSegments[assetPathSegments.length - 1];
            // Removes the file name and its slash: web/ui/index.html gives web/ui, and a top-level
            // index.html gives an empty string because of the max(0, ...) clamp.
            String assetFileDirectory = assetPath.substring(0, Math.max(0, assetPath.length() - (assetFileName.length() + 1)));
            String outputDirectory = GeckoWebView.joinPath(context.getCacheDir().getAbsolutePath(), "Meltatia.WebView/LoadUrl");
            if (assetFileDirectory.length() != 0)
            {
                outputDirectory = GeckoWebView.joinPath(outputDirectory, assetFileDirectory);
            }
            String outputPath = GeckoWebView.joinPath(outputDirectory, assetFileName);
            File outputFile = new File(outputPath);
            // Check if the asset was previously saved to the file system.
            boolean wasPreviouslyCopied = GeckoWebView.cachedAssetPaths.contains(outputPath);
            // Copies when the output file is missing or was not written during this process. After
            // that, later loads reuse the file until the process restarts.
            boolean shouldCopyAssets = !outputFile.exists() || !wasPreviouslyCopied;
            if (shouldCopyAssets)
            {
                this.copyAssetDirectory(assetFileDirectory, outputDirectory);
            }
            // The query or fragment that was split off earlier is added back onto the file URL.
            return "file://" + outputPath + queryParams;
        }
        catch (IOException e)
        {
            // Something unexpected occurred while trying to copy over the asset,
            // so fall back to using a resource URL.
            Log.e("3D WebView", "An exception occurred while converting an asset URL to an internal storage URL: " + e);
            return url.replace("file:///android_asset/", "resource://android/assets/");
        }
    }


    /**
     * Recursively mirrors an asset directory into outputDirectory. An entry that lists children is
     * treated as a directory and recursed into; any other entry is copied as a file. An empty
     * assetDirectory means the asset root, so child names get no leading slash.
     */
    private void copyAssetDirectory(String assetDirectory, String outputDirectory) throws IOException
    {
        AssetManager assetManager = GeckoWebView.getActivityContext().getAssets();
        for (String assetName : assetManager.list(assetDirectory))
        {
            String assetPath = assetDirectory.length() == 0 ? assetName : assetDirectory + "/" + assetName;
            if (assetManager.list(assetPath).length > 0)
            {
                this.copyAssetDirectory(assetPath, outputDirectory + "/" + assetName);
            }
            else
            {
                this.copyAsset(assetPath, outputDirectory, assetName);
            }
        }
    }


    /**
     * Returns quietly when the asset cannot be opened (FileNotFoundException). Otherwise it
     * creates the parent directories, streams the asset in 1 KB chunks, and records the absolute
     * output path in cachedAssetPaths so convertAssetUrl treats it as current.
     */
    private void copyAsset(String assetPath, String outputDirectory, String fileName) throws IOException
    {
        InputStream inputStream;
        try
        {
            inputStream = GeckoWebView.getActivityContext().getAssets().open(assetPath);
        }
        catch (FileNotFoundException e)
        {
            return;
        }
        File outputFile = new File(outputDirectory, fileName);
        File parentDirectory = outputFile.getParentFile();
        if (parentDirectory != null)
        {
            parentDirectory.mkdirs();
        }
        FileOutputStream outputStream = new FileOutputStream(outputFile);
        byte[] buffer = new byte[1024];
        int read;
        while ((read = inputStream.read(buffer)) != -1)
        {
            outputStream.write(buffer, 0, read);
        }
        inputStream.close();
        outputStream.flush();
        outputStream.close();
        GeckoWebView.cachedAssetPaths.add(outputFile.getAbsolutePath());
    }


    /**
     * Keeps only the last path component and rejects names that are empty, . or ..; for example,
     * ../../x.txt becomes x.txt, and a null input stays null.
     */
    private static String toDownloadFilename(String filename)
    {
        if (filename == null)
        {
            return null;
        }
        String name = new File(filename).getName();
        if (name.isEmpty() || name.equals(".") || name.equals(".."))
        {
            return null;
        }
        return name;
    }


    /**
     * Joins the paths through File, which supplies the separator; for example, /data/cache and a/b
     * give /data/cache/a/b.
     */
    private static String joinPath(String basePath, String childPath)
    {
        File baseFile = new File(basePath);
        return new File(baseFile, childPath).getPath();
    }


    /**
     * Creates parent directories and copies the stream in 4 KB chunks. The input is closed in
     * finally and the output through try-with-resources, so both are closed if a read or write
     * throws; the IOException still reaches the caller.
     */
    private void writeStreamToFile(InputStream inputStream, String path) throws IOException
    {
        try
        {
            File file = new File(path);
            File parentDirectory = file.getParentFile();
            if (parentDirectory != null)
            {
                parentDirectory.mkdirs();
            }
            try (OutputStream outputStream = new FileOutputStream(file))
            {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = inputStream.read(buffer)) != -1)
                {
                    outputStream.write(buffer, 0, read);
                }
                outputStream.flush();
            }
        }
        finally
        {
            inputStream.close();
        }
    }


    /**
     * The file name is the MD5 hex of the bytes, so a file is only written when none with that
     * name exists yet. Returns about:blank if creating or writing the file fails.
     */
    private String writeBytesToCacheUrl(byte[] htmlBytes)
    {
        try
        {
            File cacheDirectory = new File(GeckoWebView.getActivityContext().getCacheDir().getAbsolutePath() + "/Meltatia.WebView/LoadUrl");
            if (!cacheDirectory.exists())
            {
                cacheDirectory.mkdirs();
            }
            String htmlFilename = this.md5Hex(htmlBytes);
            File htmlFile = new File(cacheDirectory, htmlFilename);
            if (!htmlFile.exists())
            {
                htmlFile.createNewFile();
                FileOutputStream writer = new FileOutputStream(htmlFile);
                writer.write(htmlBytes);
                writer.flush();
                writer.close();
            }
            return "file://" + htmlFile.getAbsolutePath();
        }
        catch (IOException e)
        {
            Log.e("3D WebView", "An exception occurred while converting bytes to an internal storage URL: " + e);
            return "about:blank";
        }
    }


    /**
     * Only changes the builder, so it takes effect only when called before getOrCreateRuntime
     * first runs.
     */
    public static void setDebugLoggingEnabled(boolean enabled)
    {
        GeckoWebView.runtimeSettingsBuilder.debugLogging(enabled);
    }


    /**
     * Writes each digest byte as two lowercase hex digits. Masking with 0xFF makes a byte of -1
     * become ff rather than ffffffff, and padding turns 0x0a into 0a, so the 16-byte digest gives
     * 32 characters.
     */
    private String md5Hex(byte[] bytes)
    {
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(bytes);
            byte[] digest = messageDigest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : digest)
            {
                String hexCode = Integer.toHexString(aMessageDigest & 0xFF);
                while (hexCode.length() < 2)
                {
                    hexCode = "0" + hexCode;
                }
                hexString.append(hexCode);
            }
            return hexString.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            Log.e("3D WebView", "MD5 hash failed, so falling back to using the bytes hash code");
            return Integer.toString(bytes.hashCode());
        }
    }


    public void loadUrl(String url)
    {
        this.loadUrl(url, null);
    }


    /**
     * An Accept-Language header is detected case-insensitively and only logged; it is still sent.
     * Asset conversion, including any file copying, happens inside the UI-thread block. When
     * headers are given, they are sent with HEADER_FILTER_UNRESTRICTED_UNSAFE, so Gecko's default
     * header filtering does not drop them.
     */
    public void loadUrl(String url, Map<String, String> headers)
    {
        if (headers != null)
        {
            for (String key : headers.keySet()) {
                if (key.toLowerCase().equals("accept-language"))
                {
                    Log.e("3D WebView", "An Accept-Language header was passed to LoadUrl(url, headers), but in order to set the Accept-Language header for Gecko, the AndroidGeckoWebView.SetLocales() method must be used instead: https://docs.example/webview/AndroidGeckoWebView#SetLocales");
                }
            }
        }
        GeckoWebView.runOnUiThread(() ->
        {
            GeckoSession.Loader loader = new GeckoSession.Loader().uri(this.convertAssetUrl(url));
            if (headers != null)
            {
                loader.additionalHeaders(headers).headerFilter(GeckoSession.HEADER_FILTER_UNRESTRICTED_UNSAFE);
            }
            this.session.load(loader);
        });
    }


    /**
     * Stores the new view size in logical units and rebuilds the buffer from it through
     * applySurfaceSize.
     */
    public void resize(int width, int height)
    {
        this.viewWidth = width;
        this.viewHeight = height;
        this.applySurfaceSize();
    }


    /**
     * Scrolls the page by deltas converted to physical pixels, with no pointer position. The
     * four-argument overload sends a mouse scroll event at (x, y) instead.
     */
    public void scroll(int deltaX, int deltaY)
    {
        GeckoWebView.runOnUiThread(() ->
        {
            int x = this.toPhysicalPixels(deltaX);
            int y = this.toPhysicalPixels(deltaY);
            this.session.getPanZoomController().scrollBy(ScreenLength.fromPixels(x), ScreenLength.fromPixels(y), PanZoomController.SCROLL_BEHAVIOR_AUTO);
        });
    }


    public void scroll(int deltaX, int deltaY, int x, int y)
    {
        this.sendPointerEvent(MotionEvent.ACTION_SCROLL, x, y, 0, deltaX, deltaY);
    }


    public void keyDown(String key, int modifiers)
    {
        this.sendKeyInput(key, true, false, modifiers);
    }


    public void keyUp(String key, int modifiers)
    {
        this.sendKeyInput(key, false, true, modifiers);
    }


    /**
     * In script mode, x and y are scaled by zoomFactor only, not by pixelDensity; for example,
     * (100, 50) at zoom 1.2 becomes (120, 60). Otherwise a mouse down and up are sent at the
     * physical position, followed by a hover move to (0, 0). All three use one MotionEvent whose
     * action and location are changed between sends.
     */
    public void click(int x, int y, boolean shouldUseScript)
    {
        if (shouldUseScript)
        {
            this.executeJavaScript(String.format("_meltatiaInternal?.pointerInputManager.click(%d, %d);", (int)(x * this.zoomFactor), (int)(y * this.zoomFactor)), null);
        }
        else
        {
            GeckoWebView.runOnUiThread(() ->
            {
                int physicalX = this.toPhysicalPixels(x);
                int physicalY = this.toPhysicalPixels(y);
                MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, physicalX, physicalY, 0);
                this.session.getPanZoomController().onMouseEvent(motionEvent);
                motionEvent.setAction(MotionEvent.ACTION_UP);
                this.session.getPanZoomController().onMouseEvent(motionEvent);
                motionEvent.setAction(MotionEvent.ACTION_HOVER_MOVE);
                motionEvent.setLocation(0, 0);
                this.session.getPanZoomController().onMotionEvent(motionEvent);
            });
        }
    }


    /**
     * Stylus input and button 1 always go through the page script, as does script mode. Other
     * releases are sent as a mouse up with an empty button mask.
     */
    public void pointerUp(int x, int y, int button, int pointerType, boolean shouldUseScript)
    {
        if (shouldUseScript || pointerType == MotionEvent.TOOL_TYPE_STYLUS || button == 1)
        {
            this.executeJavaScript(String.format("_meltatiaInternal?.pointerInputManager.pointerUp(%d, %d, %d, %d);", (int)(x * this.zoomFactor), (int)(y * this.zoomFactor), button, pointerType), null);
        }
        else
        {
            this.sendPointerEvent(MotionEvent.ACTION_UP, x, y, 0);
        }
    }


    /**
     * Outside the script path, the mapped button is stored in pointerButtonState before the press
     * is sent, so later hover moves from movePointer carry the held button.
     */
    public void pointerDown(int x, int y, int button, int pointerType, boolean shouldUseScript)
    {
        if (shouldUseScript || pointerType == MotionEvent.TOOL_TYPE_STYLUS || button == 1)
        {
            this.executeJavaScript(String.format("_meltatiaInternal?.pointerInputManager.pointerDown(%d, %d, %d, %d);", (int)(x * this.zoomFactor), (int)(y * this.zoomFactor), button, pointerType), null);
        }
        else
        {
            this.pointerButtonState = this.mapMouseButton(button);
            this.sendPointerEvent(MotionEvent.ACTION_DOWN, x, y, this.pointerButtonState);
        }
    }


    /**
     * Unlike stopLoad, these navigation calls run on the calling thread rather than being posted.
     */
    public void goBack()
    {
        this.session.goBack();
    }


    public void goForward()
    {
        this.session.goForward();
    }


    public void reload()
    {
        this.session.reload();
    }


    public void stopLoad()
    {
        GeckoWebView.runOnUiThread(() -> this.session.stop());
    }


    /**
     * Returns the serialized form of the last state reported by onSessionStateChange, or null
     * before any report. restoreSessionState accepts that string back and ignores null.
     */
    public String getSessionState()
    {
        if (this.sessionState == null)
        {
            return null;
        }
        return this.sessionState.toString();
    }


    public void restoreSessionState(String input)
    {
        if (input == null)
        {
            return;
        }
        GeckoSession.SessionState state = GeckoSession.SessionState.fromString(input);
        this.session.restoreState(state);
    }


    public boolean canGoBack()
    {
        return this.backNavigationAvailable;
    }


    public boolean canGoForward()
    {
        return this.forwardNavigationAvailable;
    }


    public GeckoSession getGeckoSession()
    {
        return this.getNativeWebView();
    }


    /**
     * Logs each call and returns the live session object itself; getGeckoSession goes through here
     * too.
     */
    public GeckoSession getNativeWebView()
    {
        Log.i("3D WebView", "Application called AndroidGeckoWebView.GetNativeWebView().");
        return this.session;
    }


    /**
     * Disabling only makes updateTexture return early, and frames keep being counted. Enabling
     * performs a pending texture update if one is flagged, and rebinds the display surface on the
     * UI thread.
     */
    public void setRenderingEnabled(boolean enabled)
    {
        this.renderingEnabled.set(enabled);
        if (enabled)
        {
            if (this.textureUpdatePending)
            {
                this.textureUpdatePending = false;
                synchronized (this.surfaceTexture)
                {
                    this.surfaceTexture.updateTexImage();
                }
            }
            GeckoWebView.runOnUiThread(() -> this.updateSurfaceBinding());
        }
    }


    /**
     * Checks for null because the session is only assigned once the constructor's posted block has
     * run.
     */
    public void setFocused(boolean focused)
    {
        if (this.session != null)
        {
            this.session.setFocused(focused);
        }
    }


    public void setFocusedInputFieldEventsEnabled(boolean enabled)
    {
        this.focusedInputFieldEventsEnabled = enabled;
    }


    /**
     * Sends both a press and a release with no modifiers.
     */
    public void sendKey(String key)
    {
        this.sendKeyInput(key, true, true, 0);
    }


    /**
     * Asks the text input for an InputConnection. With a connection, named keys and any modifier
     * mask above 1 (anything beyond Shift alone) go out as key events. Plain text is committed on
     * key down only, so keyUp for plain text does nothing. Without a connection, events go
     * straight to the text input's onKeyDown and onKeyUp, using KEYCODE_UNKNOWN for text the key
     * map cannot produce.
     */
    private void sendKeyInput(String key, boolean shouldDispatchKeyDown, boolean shouldDispatchKeyUp, int modifiers)
    {
        GeckoWebView.runOnUiThread(() ->
        {
            EditorInfo editorInfo = new EditorInfo();
            InputConnection inputConnection = this.session.getTextInput().onCreateInputConnection(editorInfo);
            boolean isNamedKey = GeckoWebView.keyCodeMap.containsKey(key);
            int keyCode = this.keyCodeFor(key);
            if (inputConnection != null)
            {
                if (isNamedKey || modifiers > 1)
                {
                    // Named keys and keys with modifiers other than Shift are sent
                    // as key events; other text is committed directly.
                    if (shouldDispatchKeyDown)
                    {
                        inputConnection.sendKeyEvent(this.createKeyEvent(KeyEvent.ACTION_DOWN, keyCode, modifiers));
                    }
                    if (shouldDispatchKeyUp)
                    {
                        inputConnection.sendKeyEvent(this.createKeyEvent(KeyEvent.ACTION_UP, keyCode, modifiers));
                    }
                }
                else if (shouldDispatchKeyDown)
                {
                    inputConnection.commitText(key, 1);
                }
            }
            else
            {
                if (shouldDispatchKeyDown)
                {
                    this.session.getTextInput().onKeyDown(keyCode, this.createKeyEvent(KeyEvent.ACTION_DOWN, keyCode, modifiers));
                }
                if (shouldDispatchKeyUp)
                {
                    this.session.getTextInput().onKeyUp(keyCode, this.createKeyEvent(KeyEvent.ACTION_UP, keyCode, modifiers));
                }
            }
        });
    }


    // The modifier value 2 is Control.

    public void cut()
    {
        // keyDown and keyUp each post their own UI-thread task, so the press is dispatched before
        // the release.
        this.keyDown("x", 2);
        this.keyUp("x", 2);
    }


    public void copy()
    {
        this.keyDown("c", 2);
        this.keyUp("c", 2);
    }


    public void paste()
    {
        this.keyDown("v", 2);
        this.keyUp("v", 2);
    }


    public void selectAll()
    {
        this.keyDown("a", 2);
        this.keyUp("a", 2);
    }


    public void setDownloadsEnabled(boolean enabled)
    {
        this.downloadsEnabled = enabled;
    }


    public void setNativeJavaScriptDialogsEnabled(boolean enabled)
    {
        this.nativeDialogsEnabled = enabled;
    }


    public void setAuthRequestedHandler(Consumer<AuthRequest> handler)
    {
        this.authRequestedHandler = handler;
    }


    /**
     * Keeps multi-touch state across calls. A START for a new id adds a TouchState, and its list
     * index becomes its pointer index. Every event carries all active pointers, and END or CANCEL
     * removes the touch after the event is built. A START for an id already active, or any other
     * type for an unknown id, is logged and ignored.
     */
    public void sendTouchEvent(int id, int type, int x, int y, float radiusX, float radiusY, float rotationAngle, float pressure)
    {
        // type indexes TouchEventType in declaration order, so 0 is END and 1 is START; values
        // outside 0 to 3 throw here.
        TouchEventType touchEventType = GeckoWebView.touchEventTypes[type];
        GeckoWebView.TouchState matchingTouchState = this.activeTouches.stream().filter(ts -> ts.pointerProperties.id == id).findAny().orElse(null);
        if (matchingTouchState != null && touchEventType == TouchEventType.START)
        {
            Log.w("3D WebView", String.format("IWithTouch.SendTouchEvent() was called with TouchEventType.Start for touch ID %d, but that touch has already started. So, it will be ignored.", id));
            return;
        }
        if (matchingTouchState == null)
        {
            if (touchEventType != TouchEventType.START)
            {
                Log.w("3D WebView", String.format("IWithTouch.SendTouchEvent() was called with type %s for touch ID %d, but that touch has not yet started. So, it will be ignored.", touchEventType.toString(), id));
                return;
            }
            matchingTouchState = new TouchState();
        }
        int action;
        if (matchingTouchState.pointerProperties == null)
        {
            matchingTouchState.timestamp = SystemClock.uptimeMillis();
            matchingTouchState.pointerProperties = new MotionEvent.PointerProperties();
            matchingTouchState.pointerProperties.id = id;
            matchingTouchState.pointerProperties.toolType = MotionEvent.TOOL_TYPE_FINGER;
            matchingTouchState.pointerCoords = new MotionEvent.PointerCoords();
            this.activeTouches.add(matchingTouchState);
        }
        matchingTouchState.pointerCoords.x = this.toPhysicalPixels(x);
        matchingTouchState.pointerCoords.y = this.toPhysicalPixels(y);
        // Default to 1 when no pressure or size is given.
        matchingTouchState.pointerCoords.pressure = pressure > 0 ? pressure : 1;
        matchingTouchState.pointerCoords.size = radiusX > 0 ? radiusX : 1;
        int index = this.activeTouches.indexOf(matchingTouchState);
        switch (touchEventType)
        {
            case START:
                // The only active touch sends ACTION_DOWN. Later touches send ACTION_POINTER_DOWN
                // with the pointer index shifted into bits 8 and up; for example, a second finger
                // at index 1 gives 5 + (1 << 8) = 261.
                action = this.activeTouches.size() == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN + (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                break;
            case END:
                // The ending touch is still in the list, so ACTION_UP is sent only when it is the
                // last one. Otherwise ACTION_POINTER_UP (6) is sent plus its shifted index.
                action = this.activeTouches.size() == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP + (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                break;
            case MOVE:
                action = MotionEvent.ACTION_MOVE;
                break;
            case CANCEL:
                action = MotionEvent.ACTION_CANCEL;
                break;
            default:
                Log.e("3D WebView", "Unrecognized TouchEventType: " + type);
                return;
        }
        MotionEvent.PointerProperties[] pointerPropertiesArr = this.activeTouches.stream().map(ts -> ts.pointerProperties).toArray(MotionEvent.PointerProperties[]::new);
        MotionEvent.PointerCoords[] pointerCoordsArr = this.activeTouches.stream().map(ts -> ts.pointerCoords).toArray(MotionEvent.PointerCoords[]::new);
        // The down time comes from the first active touch.
        MotionEvent motionEvent = MotionEvent.obtain(this.activeTouches.get(0).timestamp, SystemClock.uptimeMillis(), action, this.activeTouches.size(), pointerPropertiesArr, pointerCoordsArr,
            0, 0, 1, 1, 0, 0,
            InputDevice.SOURCE_TOUCHSCREEN, 0);
        // The event is built on the calling thread and only dispatched on the UI thread. The
        // ending touch is removed after the pointer arrays were captured, so its final position is
        // still included.
        GeckoWebView.runOnUiThread(() ->
        {
            this.session.getPanZoomController().onTouchEvent(motionEvent);
        });
        if (touchEventType == TouchEventType.END || touchEventType == TouchEventType.CANCEL)
        {
            this.activeTouches.remove(matchingTouchState);
        }
    }


    /**
     * Stores the flag so that onActivated can apply it to a media session that becomes active
     * later. It is applied now only when a media session is already active.
     */
    public void setAudioMuted(boolean muted)
    {
        this.audioMuted = muted;
        if (this.mediaSession != null && this.mediaSession.isActive())
        {
            // The mediaSession.muteAudio() call can throw, so catch its exceptions.
            try
            {
                this.mediaSession.muteAudio(this.audioMuted);
            }
            catch (Exception e)
            {
                Log.w("3D WebView", "An exception occurred while calling muteAudio(). This sometimes occurs due to a bug in GeckoView. Exception: " + e);
            }
        }
    }


    public void setFileSelectionHandler(Consumer<FileSelectionRequest> handler)
    {
        this.fileSelectionHandler = handler;
    }


    /**
     * The index follows PopupMode's declaration order: 0 loads in this view, 1 opens a new view, 2
     * only notifies. Other values throw.
     */
    public void setPopupMode(int popupModeIndex)
    {
        this.popupMode = PopupMode.values()[popupModeIndex];
    }


    public static void setAutoplayEnabled(boolean enabled)
    {
        GeckoWebView.autoplayEnabled = enabled;
    }


    public static void setDrmEnabled(boolean enabled)
    {
        GeckoWebView.drmEnabled = enabled;
    }


    public static void setGeolocationEnabled(boolean enabled)
    {
        GeckoWebView.geolocationEnabled = enabled;
    }


    public static void setIgnoreCertificateErrors(boolean ignore)
    {
        GeckoWebView.ignoreCertificateErrors = ignore;
    }


    /**
     * Returns an error message instead of throwing, and null on success. A change is accepted only
     * for positive values and only before the runtime future exists.
     */
    public static String setPixelDensity(float density)
    {
        if (GeckoWebView.runtimeResult != null)
        {
            return "The pixel density cannot be changed because the Gecko runtime has already been started. To avoid this issue, please call SetPixelDensity() from within Awake().";
        }
        if (density <= 0)
        {
            return "Invalid pixel density: " + density;
        }
        GeckoWebView.pixelDensity = density;
        return null;
    }


    /**
     * Only changes this session's mode; any override string set earlier stays in place.
     */
    public void setUserAgent(boolean shouldUseMobileUserAgent)
    {
        this.session.getSettings().setUserAgentMode(shouldUseMobileUserAgent ? GeckoSessionSettings.USER_AGENT_MODE_MOBILE : GeckoSessionSettings.USER_AGENT_MODE_DESKTOP);
    }


    public void setClientCertificateRequestedHandler(Consumer<ClientCertificateRequest> handler) {
        this.clientCertificateRequestedHandler = handler;
    }


    public static void setCameraAndMicrophoneEnabled(boolean enabled) {
        GeckoWebView.cameraAndMicrophoneEnabled = enabled;
    }


    /**
     * Stores the string for sessions created later and applies it to each tracked instance on the
     * calling thread, leaving their mode as it is.
     */
    public static void globallySetUserAgent(String userAgent)
    {
        globalUserAgent = userAgent;
        for (GeckoWebView webView : GeckoWebView.instances)
        {
            webView.session.getSettings().setUserAgentOverride(userAgent);
        }
    }


    public void setUserAgent(String userAgent)
    {
        this.session.getSettings().setUserAgentOverride(userAgent);
    }


    /**
     * Works only before the runtime exists. Then it enables XR permission grants, passes the
     * pointer to GeckoVRManager and returns true; afterwards it changes nothing and returns false.
     */
    public static boolean setXRContext(long ptr)
    {
        if (GeckoWebView.runtimeResult == null)
        {
            GeckoWebView.xrEnabled = true;
            GeckoVRManager.setExternalContext(ptr);
            return true;
        }
        return false;
    }


    /**
     * Accepted only before the runtime exists, because writeConfigFile reads these prefs just
     * once, while the runtime is being created.
     */
    public static boolean setPreferences(Map<String, String> prefs)
    {
        if (GeckoWebView.runtimeResult == null)
        {
            GeckoWebView.preferences = prefs;
            return true;
        }
        return false;
    }


    /**
     * Sets the value on the builder for a runtime not yet built, and also on the live runtime's
     * settings once the future resolves, if the future already exists.
     */
    public static void setEnterpriseRootsEnabled(boolean enabled)
    {
        GeckoWebView.runtimeSettingsBuilder.enterpriseRootsEnabled(enabled);
        if (GeckoWebView.runtimeResult != null)
        {
            GeckoWebView.runtimeResult.then(new GeckoResult.OnValueListener<GeckoRuntime, Object>()
            {
                @Override
                public GeckoResult onValue(GeckoRuntime runtime)
                {
                    runtime.getSettings().setEnterpriseRootsEnabled(enabled);
                    return null;
                }
            });
        }
    }


    /**
     * Before the runtime exists, the locales wait in a static field for getOrCreateRuntime.
     * Afterwards they are applied once the runtime future resolves.
     */
    public static void setLocales(String[] locales)
    {
        if (GeckoWebView.runtimeResult == null)
        {
            GeckoWebView.locales = locales;
            return;
        }
        GeckoWebView.runtimeResult.then(new GeckoResult.OnValueListener<GeckoRuntime, Object>()
        {
            @Override
            public GeckoResult onValue(GeckoRuntime runtime)
            {
                runtime.getSettings().setLocales(locales);
                return null;
            }
        });
    }


    /**
     * Drops null URLs and repeats of the last reported URL, so a load error following a denied
     * request for the same URI reports the URL once.
     */
    private void notifyUrlChanged(String url)
    {
        if (url == null || url.equals(this.lastUrl))
        {
            return;
        }
        this.lastUrl = url;
        this.sendUnityMessage("HandleUrlChanged", url);
    }


    private void notifyLoadFailed(String errorCode, String url)
    {
        this.sendUnityMessage("HandleLoadFailed", String.format("%s,%s", errorCode, url));
    }


    // Returns the hidden session that's used for restoring the audio focus.
    private static GeckoResult getOrCreateSession()
    {
        // Creates the hidden session once, with media suspended while inactive, and opens it on
        // the runtime when the runtime future resolves. Later calls get it wrapped in an already
        // completed result.
        if (GeckoWebView.sharedSession != null)
        {
            return GeckoResult.fromValue(GeckoWebView.sharedSession);
        }
        GeckoSessionSettings.Builder settingsBuilder = new GeckoSessionSettings.Builder();
        settingsBuilder.suspendMediaWhenInactive(true);
        GeckoWebView.sharedSession = new GeckoSession(settingsBuilder.build());
        return GeckoWebView.getOrCreateRuntime().then(runtime ->
        {
            GeckoWebView.sharedSession.open((GeckoRuntime)runtime);
            return GeckoResult.fromValue(GeckoWebView.sharedSession);
        });
    }


    /**
     * Like setEnterpriseRootsEnabled, updates the builder and, when the runtime future exists, the
     * live settings once it resolves.
     */
    public static void setRemoteDebuggingEnabled(boolean enabled)
    {
        GeckoWebView.runtimeSettingsBuilder.remoteDebuggingEnabled(enabled);
        if (GeckoWebView.runtimeResult != null)
        {
            GeckoWebView.runtimeResult.then(new GeckoResult.OnValueListener<GeckoRuntime, Object>()
            {
                @Override
                public GeckoResult onValue(GeckoRuntime runtime)
                {
                    runtime.getSettings().setRemoteDebuggingEnabled(enabled);
                    return null;
                }
            });
        }
    }


    /**
     * Affects only sessions created afterwards, which use private mode when storage is disabled;
     * disabling also clears all stored data right away.
     */
    public static void setStorageEnabled(boolean enabled)
    {
        GeckoWebView.storageEnabled = enabled;
        if (!enabled)
        {
            clearAllData();
        }
    }


    /**
     * With null settings, builds defaults from the static storage and user agent state. Otherwise
     * it uses the given settings as they are, which onNewSession does to copy the opener's
     * settings. Every session created here gets a pan-zoom scroll factor of 1.
     */
    private GeckoSession createSession(GeckoSessionSettings settings)
    {
        if (settings == null)
        {
            GeckoSessionSettings.Builder builder = new GeckoSessionSettings.Builder();
            // Specify private mode if storage is disabled.
            builder.usePrivateMode(!GeckoWebView.storageEnabled);
            // Have the session inherit the user agent applied to other sessions.
            builder.userAgentMode(GeckoWebView.userAgentMode);
            builder.userAgentOverride(GeckoWebView.globalUserAgent);
            builder.suspendMediaWhenInactive(true);
            settings = builder.build();
        }
        GeckoSession session = new GeckoSession(settings);
        session.getPanZoomController().setScrollFactor(1);
        return session;
    }


    /**
     * Before the first page load finishes, or when capture fails, the callback receives an empty
     * array. Otherwise it receives the display's pixels encoded as PNG, and the bitmap is recycled
     * afterwards.
     */
    public void captureScreenshot(Consumer<ByteArrayResult> callback)
    {
        GeckoWebView.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!pageLoaded)
                {
                    callback.accept(new ByteArrayResult(new byte[]{}));
                    return;
                }
                display.capturePixels().then
                (
                    new GeckoResult.OnValueListener<Bitmap, Object>()
                    {
                        @Override
                        public GeckoResult<Object> onValue(Bitmap bitmap)
                        {
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                            byte[] pngBytes = outputStream.toByteArray();
                            callback.accept(new ByteArrayResult(pngBytes));
                            bitmap.recycle();
                            return null;
                        }
                    },
                    new GeckoResult.OnExceptionListener<Object>()
                    {
                        @Override
                        public GeckoResult<Object> onException(Throwable exception)
                        {
                            Log.e("3D WebView", "An exception occurred while calling GeckoDisplay.capturePixels: " + exception);
                            callback.accept(new ByteArrayResult(new byte[]{}));
                            return null;
                        }
                    }
                );
            }
        });
    }


    /**
     * Returns raw pixels flipped top to bottom, so the first row of the result is the capture's
     * last row. The buffer is sized for 4 bytes per pixel, so a 1280x720 capture gives 3,686,400
     * bytes. An empty array is returned under the same conditions as captureScreenshot.
     */
    public void getRawTextureData(Consumer<ByteArrayResult> callback)
    {
        GeckoWebView.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

                if (!pageLoaded)
                {
                    callback.accept(new ByteArrayResult(new byte[]{}));
                    return;
                }
                display.capturePixels().then
                (
                    new GeckoResult.OnValueListener<Bitmap, Object>()
                    {
                        @Override
                        public GeckoResult<Object> onValue(Bitmap bitmap)
                        {
                            // Flip the bitmap vertically before copying its pixels.
                            Matrix flipMatrix = new Matrix();
                            // Scaling y by -1 around the bitmap's centre mirrors it vertically
                            // while keeping it in the same bounds.
                            flipMatrix.postScale(1, -1, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                            Bitmap flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), flipMatrix, false);
                            ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getWidth() * flippedBitmap.getHeight() * 4);
                            flippedBitmap.copyPixelsToBuffer(byteBuffer);
                            callback.accept(new ByteArrayResult(byteBuffer.array()));
                            return null;
                        }
                    },
                    new GeckoResult.OnExceptionListener<Object>()
                    {
                        @Override
                        public GeckoResult<Object> onException(Throwable exception)
                        {
                            Log.e("3D WebView", "An exception occurred while calling GeckoDisplay.capturePixels: " + exception);
                            callback.accept(new ByteArrayResult(new byte[]{}));
                            return null;
                        }
                    }
                );
            }
        });
    }


    /**
     * Lowers zoomFactor by 0.1, never below 0.1, and rebuilds the surface. For example, 1.0
     * becomes 0.9, so a 1000-pixel-wide view at density 1 gets a buffer of about 900 pixels.
     */
    public void zoomIn()
    {
        this.zoomFactor = Math.max(this.zoomFactor - 0.1f, 0.1f);
        this.applySurfaceSize();
    }


    /**
     * Raises zoomFactor by 0.1 with no upper limit; for example, 1.0 becomes 1.1 and a
     * 1000-pixel-wide view at density 1 gets a buffer of about 1100 pixels.
     */
    public void zoomOut()
    {
        this.zoomFactor = this.zoomFactor + 0.10f;
        this.applySurfaceSize();
    }


    /**
     * Writes a YAML file holding a prefs: key and one indented key: value line per pref, such as "
     * media.hls.enabled: false". It starts from four fixed defaults that the stored preferences
     * can override. Values are written unquoted as given, in HashMap order, and the previous file
     * is overwritten. Returns null if writing fails, and that null is then passed to
     * configFilePath.
     */
    private static String writeConfigFile()
    {
        Map configMap = new HashMap() {{
            put("media.hls.enabled", "false");
            put("security.webauth.webauthn", "false");
            put("media.cubeb.sandbox", "false");
            put("browser.navigation.requireUserInteraction", "false");
        }};
        if (GeckoWebView.preferences != null)
        {
            configMap.putAll(preferences);
            // The preferences are only written once.
            GeckoWebView.preferences = null;
        }
        List<String> prefLines = new ArrayList<>();
        for (Object entryObj : configMap.entrySet())
        {
            Map.Entry entry = (Map.Entry)entryObj;
            String line = String.format("  %s: %s", entry.getKey(), entry.getValue());
            prefLines.add(line);
        }
        StringBuilder configFile = new StringBuilder("prefs:");
        for (String line : prefLines)
        {
            configFile.append("\n" + line);
        }
        String outputPath = GeckoWebView.getActivityContext().getFilesDir().getPath() + File.separator + "meltatia-gecko-config.yaml";
        try
        {
            try (FileOutputStream writer = new FileOutputStream(outputPath))
            {
                writer.write(configFile.toString().getBytes());
            }
            return outputPath;
        }
        catch (IOException e)
        {
            Log.e("3D WebView", "An error occurred while trying to write to the Gecko user preference file: " + e);
            return null;
        }
    }



    public void clearFindMatches()
    {
        this.session.getFinder().clear();
    }


    /**
     * Reports the callback id, the total matches and the zero-based current match; for example,
     * the 2nd of 5 matches gives id,5,1. On failure it sends id,0,0.
     */
    public void find(String text, boolean forward, String callbackId)
    {
        this.session.getFinder().find(text, forward ? 0 : GeckoSession.FINDER_FIND_BACKWARDS).then((result) ->
        {
            String message = String.format("%s,%d,%d", callbackId, result.total, result.current - 1);
            this.sendUnityMessage("HandleFindResult", message);
            return null;
        }, (exception) ->
        {
            Log.e("3D WebView", "An exception occurred while calling SessionFinder.find: " + exception);
            this.sendUnityMessage("HandleFindResult", callbackId + ",0,0");
            return null;
        });
    }


    /**
     * Sends the script to the page over the extension port as a JSON message, adding the callback
     * id only when one is given. When there is no top-level port, either before it connects or
     * after it disconnects, the call is queued instead.
     */
    public void executeJavaScript(String js, String resultCallbackId)
    {
        if (this.messagePort == null)
        {
            this.pendingJavaScript.add(new String[]{js, resultCallbackId});
            return;
        }
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "meltatia.executeJavaScript");
            jsonObject.put("javaScript", js);
            if (resultCallbackId != null)
            {
                jsonObject.put("resultCallbackId", resultCallbackId);
            }
            this.messagePort.postMessage(jsonObject);
        }
        catch (JSONException e)
        {
            Log.e("3D WebView", "A JSONException occurred.", e);
        }
    }


    /**
     * The stored flag is also checked when the page's agent reports it is ready. That way a page
     * loaded later starts with console events off unless they were enabled.
     */
    public void setConsoleMessageEventsEnabled(boolean enabled)
    {
        this.consoleMessageEventsEnabled = enabled;
        this.executeJavaScript("window._meltatiaConsoleEnabled = " + enabled + ";", null);
    }


    /**
     * Updates the builder and, when the runtime future exists, the live settings once it resolves.
     */
    public static void setConsoleOutputEnabled(boolean enabled)
    {
        GeckoWebView.runtimeSettingsBuilder.consoleOutput(enabled);
        if (GeckoWebView.runtimeResult != null)
        {
            GeckoWebView.runtimeResult.then(new GeckoResult.OnValueListener<GeckoRuntime, Object>()
            {
                @Override
                public GeckoResult onValue(GeckoRuntime runtime)
                {
                    runtime.getSettings().setConsoleOutputEnabled(enabled);
                    return null;
                }
            });
        }
    }


    /**
     * Iterates over a copy, so the instance list can change during the loop without affecting it.
     */
    public static void pauseAll()
    {
        for (GeckoWebView webView : new ArrayList<>(GeckoWebView.instances))
        {
            webView.pause();
        }
    }


    /**
     * Stops consuming frames before deactivating the session; resume reverses that order.
     */
    public void pause()
    {
        this.setRenderingEnabled(false);
        this.session.setActive(false);
    }


    public static void resumeAll()
    {
        for (GeckoWebView webView : new ArrayList<>(GeckoWebView.instances))
        {
            webView.resume();
        }
    }


    public void resume()
    {
        this.session.setActive(true);
        this.setRenderingEnabled(true);
    }


    /**
     * Removes this view from the instance list at once. Then, on the UI thread, it deactivates and
     * stops the session, tells the display its surface is gone, releases the display, closes the
     * session, and triggers audio focus recovery when that is enabled.
     */
    public void destroy()
    {
        GeckoWebView.instances.remove(this);
        GeckoWebView.runOnUiThread(() ->
        {
            this.session.setActive(false);
            this.session.stop();
            this.display.surfaceDestroyed();
            this.session.releaseDisplay(this.display);
            this.session.close();
            GeckoWebView.recoverAudioFocus("GeckoSession closed");
        });
    }


    /**
     * Passing null goes back to the surface created at construction or by the last ImageReader
     * rebuild. Either way the display is rebound on the UI thread.
     */
    public void setSurface(Surface surface)
    {
        if (surface == null)
        {
            Log.i("3D WebView", "The application called AndroidGeckoWebView.SetSurface(null) to revert to the original surface.");
            this.activeSurface = this.fallbackSurface;
        }
        else
        {
            Log.i("3D WebView", "The application called AndroidGeckoWebView.SetSurface() to set a custom surface.");
            this.activeSurface = surface;
        }
        GeckoWebView.runOnUiThread(() ->
        {
            this.updateSurfaceBinding();
        });
    }


    public void setScriptAlertHandler(BiConsumer<String, Consumer<Boolean>> handler)
    {
        this.scriptAlertHandler = handler;
    }


    public void setScriptConfirmHandler(BiConsumer<String, Consumer<Boolean>> handler)
    {
        this.scriptConfirmHandler = handler;
    }


    /**
     * Handles the alert in this order. An application handler comes first, and any reply from it
     * dismisses the alert. Next, disabled native dialogs and XR mode each dismiss it immediately.
     * Otherwise an OK-only native dialog is shown, and closing it completes the result through
     * createDismissibleDialog.
     */
    @Override
    public GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session, AlertPrompt prompt)
    {
        GeckoResult result = new GeckoResult<PromptResponse>();
        if (this.scriptAlertHandler != null)
        {
            this.scriptAlertHandler.accept(prompt.message, new Consumer() {
                @Override
                public void accept(Object ignored)
                {
                    result.complete(prompt.dismiss());
                }
            });
            return result;
        }
        if (!this.nativeDialogsEnabled)
        {
            result.complete(prompt.dismiss());
            return result;
        }
        if (this.xrActive)
        {
            this.logPopupBlocked("alert", "ScriptAlerted");
            result.complete(prompt.dismiss());
            return result;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UnityPlayer.currentActivity)
            .setTitle(prompt.title)
            .setMessage(prompt.message)
            .setPositiveButton(android.R.string.ok, null);
        AlertDialog alertDialog = this.createDismissibleDialog(alertDialogBuilder, prompt, result);
        alertDialog.show();
        return result;
    }


    /**
     * Always allows leaving the page, without asking.
     */
    @Override
    public GeckoResult<PromptResponse> onBeforeUnloadPrompt(GeckoSession session, BeforeUnloadPrompt prompt)
    {
        GeckoResult result = new GeckoResult<PromptResponse>();
        result.complete(prompt.confirm(AllowOrDeny.ALLOW));
        return result;
    }


    /**
     * A handler reply of true confirms with the positive button, and false dismisses. In the
     * native dialog, OK maps to positive, Cancel to negative, and any other way of closing it
     * dismisses.
     */
    @Override
    public GeckoResult<PromptResponse> onButtonPrompt(GeckoSession session, ButtonPrompt prompt)
    {
        GeckoResult result = new GeckoResult<PromptResponse>();
        if (this.scriptConfirmHandler != null)
        {
            this.scriptConfirmHandler.accept(prompt.message, new Consumer() {
                @Override
                public void accept(Object confirmed)
                {
                    if ((boolean)confirmed)
                    {
                        result.complete(prompt.confirm(ButtonPrompt.Type.POSITIVE));
                    }
                    else
                    {
                        result.complete(prompt.dismiss());
                    }
                }
            });
            return result;
        }
        if (!this.nativeDialogsEnabled)
        {
            result.complete(prompt.dismiss());
            return result;
        }
        if (this.xrActive)
        {
            this.logPopupBlocked("confirm", "ScriptConfirmRequested");
            result.complete(prompt.dismiss());
            return result;
        }
        AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(UnityPlayer.currentActivity)
            .setTitle(prompt.title)
            .setMessage(prompt.message);
        DialogInterface.OnClickListener confirmClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    result.complete(prompt.confirm(ButtonPrompt.Type.POSITIVE));
                }
                else if (which == DialogInterface.BUTTON_NEGATIVE)
                {

                    result.complete(prompt.confirm(ButtonPrompt.Type.NEGATIVE));
                }
                else
                {
                    result.complete(prompt.dismiss());
                }
            }
        };
        confirmDialogBuilder.setPositiveButton(android.R.string.ok, confirmClickListener);
        confirmDialogBuilder.setNegativeButton(android.R.string.cancel, confirmClickListener);
        AlertDialog alertDialog = this.createDismissibleDialog(confirmDialogBuilder, prompt, result);
        alertDialog.show();
        return result;
    }


    /**
     * Without a handler, the prompt is dismissed. Otherwise the request carries the accepted MIME
     * types and whether several files may be chosen. The continue callback turns each path into a
     * file Uri, and cancel dismisses the prompt.
     */
    @Override
    public GeckoResult<PromptResponse> onFilePrompt(GeckoSession session, FilePrompt prompt)
    {
        if (this.fileSelectionHandler == null)
        {
            return GeckoResult.fromValue(prompt.dismiss());
        }
        GeckoResult result = new GeckoResult<PromptResponse>();
        FileSelectionRequest request = new FileSelectionRequest();
        request.acceptFilters = prompt.mimeTypes;
        request.multipleAllowed = prompt.type == FilePrompt.Type.MULTIPLE;
        request.continueCallback = new Consumer() {
            @Override
            public void accept(Object pathsObj)
            {
                String[] paths = (String[])pathsObj;
                Uri[] uris = new Uri[paths.length];
                for (int i = 0; i < paths.length; i++) {
                    String path = paths[i];
                    uris[i] = Uri.fromFile(new File(path));
                }
                result.complete(prompt.confirm(GeckoWebView.getActivityContext(), uris));
            }
        };
        request.cancelCallback = () -> result.complete(prompt.dismiss());
        this.fileSelectionHandler.accept(request);
        return result;
    }


    /**
     * Completes the result with a dismissal only if nothing has completed the prompt yet. Closing
     * with back or an outside touch then still answers Gecko, and a button that already answered
     * is not answered twice.
     */
    private AlertDialog createDismissibleDialog(AlertDialog.Builder builder, BasePrompt prompt, GeckoResult result)
    {
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                if (!prompt.isComplete())
                {
                    result.complete(prompt.dismiss());
                }
            }
        });
        return dialog;
    }


    @Override
    public GeckoResult<PromptResponse> onPopupPrompt(GeckoSession session, PopupPrompt prompt)
    {
        // Allows popups that page script opened without a user gesture, logging only the target
        // URI.
        Log.i("3D WebView", "PromptDelegate.onPopupPrompt() indicated that JavaScript opened a popup that wasn't in response to a user interaction: " + prompt.targetUri);
        return GeckoResult.fromValue(prompt.confirm(AllowOrDeny.ALLOW));
    }


    @Override
    public GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error)
    {
        // With ignoreCertificateErrors set, a bad-certificate error is answered with an inline
        // page whose script adds a certificate exception and reloads. All other errors are logged
        // and reported to Unity as a URL change followed by a load failure.
        if (error.code == WebRequestError.ERROR_SECURITY_BAD_CERT && GeckoWebView.ignoreCertificateErrors)
        {
                return GeckoResult.fromValue("data:text/html,<script>document.addCertException(true);location.reload()</script>");
        }
        String errorCode = this.errorCodeName(error);
        Log.w("3D WebView", String.format("Page load failed with error code: %s, url: %s", errorCode, uri));
        this.notifyUrlChanged(uri);
        this.notifyLoadFailed(errorCode, uri);
        return null;
    }


    /**
     * Maps each WebRequestError code to its constant's name; unlisted codes are logged and
     * reported as ERROR_UNKNOWN.
     */
    private String errorCodeName(WebRequestError error)
    {
        switch (error.code)
        {
            case WebRequestError.ERROR_UNKNOWN:
                return "ERROR_UNKNOWN";
            case WebRequestError.ERROR_CONTENT_CRASHED:
                return "ERROR_CONTENT_CRASHED";
            case WebRequestError.ERROR_OFFLINE:
                return "ERROR_OFFLINE";
            case WebRequestError.ERROR_MALFORMED_URI:
                return "ERROR_MALFORMED_URI";
            case WebRequestError.ERROR_UNKNOWN_PROTOCOL:
                return "ERROR_UNKNOWN_PROTOCOL";
            case WebRequestError.ERROR_FILE_NOT_FOUND:
                return "ERROR_FILE_NOT_FOUND";
            case WebRequestError.ERROR_FILE_ACCESS_DENIED:
                return "ERROR_FILE_ACCESS_DENIED";
            case WebRequestError.ERROR_PROXY_CONNECTION_REFUSED:
                return "ERROR_PROXY_CONNECTION_REFUSED";
            case WebRequestError.ERROR_UNKNOWN_PROXY_HOST:
                return "ERROR_UNKNOWN_PROXY_HOST";
            case WebRequestError.ERROR_SAFEBROWSING_MALWARE_URI:
                return "ERROR_SAFEBROWSING_MALWARE_URI";
            case WebRequestError.ERROR_SAFEBROWSING_PHISHING_URI:
                return "ERROR_SAFEBROWSING_PHISHING_URI";
            case WebRequestError.ERROR_SAFEBROWSING_UNWANTED_URI:
                return "ERROR_SAFEBROWSING_UNWANTED_URI";
            case WebRequestError.ERROR_SAFEBROWSING_HARMFUL_URI:
                return "ERROR_SAFEBROWSING_HARMFUL_URI";
            case WebRequestError.ERROR_HTTPS_ONLY:
                return "ERROR_HTTPS_ONLY";
            case WebRequestError.ERROR_UNSAFE_CONTENT_TYPE:
                return "ERROR_UNSAFE_CONTENT_TYPE";
            case WebRequestError.ERROR_REDIRECT_LOOP:
                return "ERROR_REDIRECT_LOOP";
            case WebRequestError.ERROR_PORT_BLOCKED:
                return "ERROR_PORT_BLOCKED";
            case WebRequestError.ERROR_DATA_URI_TOO_LONG:
                return "ERROR_DATA_URI_TOO_LONG";
            case WebRequestError.ERROR_INVALID_CONTENT_ENCODING:
                return "ERROR_INVALID_CONTENT_ENCODING";
            case WebRequestError.ERROR_CONNECTION_REFUSED:
                return "ERROR_CONNECTION_REFUSED";
            case WebRequestError.ERROR_NET_INTERRUPT:
                return "ERROR_NET_INTERRUPT";
            case WebRequestError.ERROR_NET_TIMEOUT:
                return "ERROR_NET_TIMEOUT";
            case WebRequestError.ERROR_NET_RESET:
                return "ERROR_NET_RESET";
            case WebRequestError.ERROR_SECURITY_SSL:
                return "ERROR_SECURITY_SSL";
            case WebRequestError.ERROR_SECURITY_BAD_CERT:
                return "ERROR_SECURITY_BAD_CERT";
            case WebRequestError.ERROR_UNKNOWN_HOST:
                return "ERROR_UNKNOWN_HOST";
            case WebRequestError.ERROR_CORRUPTED_CONTENT:
                return "ERROR_CORRUPTED_CONTENT";
            case WebRequestError.ERROR_UNKNOWN_SOCKET_TYPE:
                return "ERROR_UNKNOWN_SOCKET_TYPE";
            default:
                Log.e("3D WebView", "Unrecognized WebRequestError code: " + error.code);
                return "ERROR_UNKNOWN";
        }
    }


    /**
     * Without a handler, the prompt is dismissed. Otherwise the host is taken from the prompt's
     * URI, or is empty when there is none, and isProxy tests the PROXY flag bit. Credentials
     * confirm the prompt and cancel dismisses it.
     */
    @Override
    public GeckoResult<PromptResponse> onAuthPrompt(GeckoSession session, AuthPrompt prompt)
    {
        if (this.authRequestedHandler == null)
        {
            Log.i("3D WebView", "The server requested a authentication, which the application didn't handle. The application can handle authentication using the IWithAuth interface: https://docs.example/webview/IWithAuth");
            return GeckoResult.fromValue(prompt.dismiss());
        }
        GeckoResult result = new GeckoResult<PromptResponse>();
        AuthRequest request = new AuthRequest();
        request.host = prompt.authOptions.uri == null ? "" : Uri.parse(prompt.authOptions.uri).getHost();
        request.isProxy = (prompt.authOptions.flags & AuthPrompt.AuthOptions.Flags.PROXY) > 0;
        request.credentialsCallback = new BiConsumer<String, String>() {
            @Override
            public void accept(String username, String password)
            {
                result.complete(prompt.confirm(username, password));
            }
        };
        request.cancelCallback = () -> result.complete(prompt.dismiss());
        this.authRequestedHandler.accept(request);
        return result;
    }


    /**
     * Without a handler, the prompt is confirmed with a null alias. With a handler, the request
     * offers only selectCallback, so the result completes only when that callback is called.
     */
    @Override
    public GeckoResult<PromptResponse> onRequestCertificate(GeckoSession session, CertificateRequest certificateRequest)
    {
        if (this.clientCertificateRequestedHandler == null)
        {
            Log.i("3D WebView", "The server requested a client certificate for authentication, which the application didn't handle. The application can handle client certificate authentication using the AndroidGeckoWebView.ClientCertificateRequested event: https://docs.example/webview/AndroidGeckoWebView#ClientCertificateRequested");
            return GeckoResult.fromValue(certificateRequest.confirm(null));
        }
        GeckoResult result = new GeckoResult<PromptResponse>();
        ClientCertificateRequest request = new ClientCertificateRequest();
        request.host = certificateRequest.host;
        request.selectCallback = new Consumer<String>() {
            @Override
            public void accept(String alias)
            {
                result.complete(certificateRequest.confirm(alias));
            }
        };
        this.clientCertificateRequestedHandler.accept(request);
        return result;
    }


    // MediaSession callbacks


    @Override
    public void onActivated(GeckoSession session, MediaSession mediaSession)
    {
        this.mediaSession = mediaSession;
        if (mediaSession.isActive() && this.audioMuted)
        {
            // The mediaSession.muteAudio() call can throw, so catch its exceptions.
            try
            {
                mediaSession.muteAudio(this.audioMuted);
            }
            catch (Exception e)
            {
                Log.w("3D WebView", "An exception occurred while calling muteAudio(). This sometimes occurs due to a bug in GeckoView. Exception: " + e);
            }
        }
    }


    @Override
    public void onDeactivated(GeckoSession session, MediaSession mediaSession)
    {
        // Clears the field only when the deactivated session is the one being tracked, so a stale
        // callback does not drop a newer session.
        if (this.mediaSession == mediaSession)
        {
            this.mediaSession = null;
        }
        // Restore the audio focus when the media session is deactivated.
        GeckoWebView.recoverAudioFocus("MediaSession deactivated");
    }


    @Override
    public void onPause(GeckoSession session, MediaSession mediaSession)
    {
        // Restore the audio focus when the media session is paused.
        GeckoWebView.recoverAudioFocus("MediaSession paused");
    }


    @Override
    public void onFullscreen(GeckoSession session, MediaSession mediaSession, boolean enabled, MediaSession.ElementMetadata elementMetadata)
    {
        this.fullscreenMetadata = enabled ? elementMetadata : null;
        this.applySurfaceSize();
    }


    // End of MediaSession.Delegate callbacks


    // TextInputDelegate callbacks

    @Override
    public void restartInput(GeckoSession session, int reason)
    {
        // Reports TEXT when input restarts because of focus, and NONE for any other reason.
        String inputMode = reason == GeckoSession.TextInputDelegate.RESTART_REASON_FOCUS ? "TEXT" : "NONE";
        this.sendUnityMessage("HandleFocusedInputFieldChanged", inputMode);
    }


    // End of TextInputDelegate callbacks


    // WebExtension.MessageDelegate callbacks

    @Override
    public void onConnect(WebExtension.Port port)
    {
        // Every port gets this object as its delegate, but only a port from a top-level sender
        // becomes messagePort. The queue is copied and cleared before the replay, so
        // executeJavaScript, now seeing a port, sends each script instead of queueing it again.
        port.setDelegate(this);
        if (port.sender.isTopLevel())
        {
            this.messagePort = port;
            if (this.pendingJavaScript.size() > 0)
            {
                ArrayList<String[]> pendingJavaScriptClone = new ArrayList<>(this.pendingJavaScript);
                this.pendingJavaScript.clear();
                for (String[] pendingJS : pendingJavaScriptClone)
                {
                    this.executeJavaScript(pendingJS[0], pendingJS[1]);
                }
            }
        }
    }


    @Override
    public void onDisconnect(WebExtension.Port port)
    {
        if (port == this.messagePort)
        {
            this.messagePort = null;
        }
    }


    // End WebExtension.MessageDelegate callbacks


    // WebExtension.PortDelegate callbacks

    @Override
    public void onPortMessage(Object messageObj, WebExtension.Port port)
    {
        // On the ready message, the disabled console flag is sent again if console events are off.
        // Messages containing the transparency marker are dropped, and everything else goes to
        // Unity as HandleMessageEmitted.
        String message = messageObj.toString();
        if (message.equals("meltatia.webview.gecko.browserAgentReady"))
        {
            if (!this.consoleMessageEventsEnabled)
            {
                // Console message events stay disabled until they're enabled on demand.
                this.executeJavaScript("window._meltatiaConsoleEnabled = false;", null);
            }
        }
        else if (message.contains("meltatia.webview.pageTransparencyDetermined"))
        {
            // The page transparency message is ignored.
        }
        else
        {
            this.emitMessage(message);
        }
    }

    /**
     * Answers permission requests from static flags. Android permissions are granted only when
     * geolocation is enabled and every requested permission is coarse or fine location. Content
     * permissions depend on their matching flag, except inaudible autoplay, which is always
     * allowed. Camera and microphone requests grant the first offered source of each kind when
     * enabled.
     */
    private class GeckoPermissionHandler implements GeckoSession.PermissionDelegate
    {

        @Override
        public void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback)
        {
            if (permissions == null || !GeckoWebView.geolocationEnabled)
            {
                callback.reject();
                return;
            }
            List<String> validPermissions = Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            for (String requestedPermission : permissions)
            {
                if (!validPermissions.contains(requestedPermission))
                {
                    callback.reject();
                    return;
                }
            }
            callback.grant();
        }


        @Override
        public GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission contentPermission)
        {
            // && binds tighter than ||, so each permission type is paired only with its own flag.
            boolean shouldAllow = contentPermission.permission == GeckoSession.PermissionDelegate.PERMISSION_AUTOPLAY_INAUDIBLE ||
                contentPermission.permission == GeckoSession.PermissionDelegate.PERMISSION_AUTOPLAY_AUDIBLE && GeckoWebView.autoplayEnabled ||
                contentPermission.permission == GeckoSession.PermissionDelegate.PERMISSION_GEOLOCATION && GeckoWebView.geolocationEnabled ||
                contentPermission.permission == GeckoSession.PermissionDelegate.PERMISSION_MEDIA_KEY_SYSTEM_ACCESS && GeckoWebView.drmEnabled ||
                contentPermission.permission == GeckoSession.PermissionDelegate.PERMISSION_XR && GeckoWebView.xrEnabled;
            return GeckoResult.fromValue(shouldAllow ? GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW : GeckoSession.PermissionDelegate.ContentPermission.VALUE_DENY);
        }


        @Override
        public void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video, MediaSource[] audio, MediaCallback callback)
        {
            if (GeckoWebView.cameraAndMicrophoneEnabled)
            {
                // A null array means no source of that kind was requested, and null is passed for
                // it.
                callback.grant(video == null ? null : video[0], audio == null ? null : audio[0]);
            }
            else
            {
                callback.reject();
            }
        }
    }

    /**
     * The declaration order is the index that setPopupMode receives.
     */
    private enum PopupMode
    {
        LOAD_IN_ORIGINAL_WEBVIEW,
        LOAD_IN_NEW_WEBVIEW,
        NOTIFY_WITHOUT_LOADING,
    }

    /**
     * The declaration order is the int type that sendTouchEvent receives, so END is 0 and START is
     * 1.
     */
    private enum TouchEventType
    {
        END,
        START,
        MOVE,
        CANCEL,
    }

    /**
     * Key names such as ArrowDown, Backspace or F5 map to Android key codes here; names not listed
     * are mapped character by character in keyCodeFor.
     */
    private static final HashMap<String, Integer> keyCodeMap = new HashMap<String, Integer>() {{
        // Modifier keys
        this.put("Alt", KeyEvent.KEYCODE_ALT_LEFT);
        this.put("CapsLock", KeyEvent.KEYCODE_CAPS_LOCK);
        this.put("Control", KeyEvent.KEYCODE_CTRL_LEFT);
        this.put("Fn", KeyEvent.KEYCODE_FUNCTION);
        this.put("Meta", KeyEvent.KEYCODE_META_LEFT);
        this.put("NumLock", KeyEvent.KEYCODE_NUM_LOCK);
        this.put("ScrollLock", KeyEvent.KEYCODE_SCROLL_LOCK);
        this.put("Shift", KeyEvent.KEYCODE_SHIFT_LEFT);
        this.put("Symbol", KeyEvent.KEYCODE_SYM);
        // Whitespace keys
        this.put("Enter", KeyEvent.KEYCODE_ENTER);
        this.put("Tab", KeyEvent.KEYCODE_TAB);
        // Navigation keys
        this.put("ArrowDown", KeyEvent.KEYCODE_DPAD_DOWN);
        this.put("ArrowLeft", KeyEvent.KEYCODE_DPAD_LEFT);
        this.put("ArrowRight", KeyEvent.KEYCODE_DPAD_RIGHT);
        this.put("ArrowUp", KeyEvent.KEYCODE_DPAD_UP);
        this.put("End", KeyEvent.KEYCODE_MOVE_END);
        this.put("Home", KeyEvent.KEYCODE_MOVE_HOME);
        this.put("PageDown", KeyEvent.KEYCODE_PAGE_DOWN);
        this.put("PageUp", KeyEvent.KEYCODE_PAGE_UP);
        // Editing keys
        this.put("Backspace", KeyEvent.KEYCODE_DEL);
        this.put("Clear", KeyEvent.KEYCODE_CLEAR);
        this.put("Delete", KeyEvent.KEYCODE_FORWARD_DEL);
        this.put("Insert", KeyEvent.KEYCODE_INSERT);
        // Ui keys
        this.put("Accept", KeyEvent.KEYCODE_DPAD_CENTER);
        this.put("ContextMenu", KeyEvent.KEYCODE_MENU);
        this.put("Escape", KeyEvent.KEYCODE_ESCAPE);
        this.put("Help", KeyEvent.KEYCODE_HELP);
        this.put("Pause", KeyEvent.KEYCODE_BREAK);
        this.put("Select", KeyEvent.KEYCODE_BUTTON_SELECT);
        this.put("ZoomIn", KeyEvent.KEYCODE_ZOOM_IN);
        this.put("ZoomOut", KeyEvent.KEYCODE_ZOOM_OUT);
        // Device keys
        this.put("BrightnessDown", KeyEvent.KEYCODE_BRIGHTNESS_DOWN);
        this.put("BrightnessUp", KeyEvent.KEYCODE_BRIGHTNESS_UP);
        this.put("Eject", KeyEvent.KEYCODE_MEDIA_EJECT);
        this.put("Power", KeyEvent.KEYCODE_POWER);
        this.put("PrintScreen", KeyEvent.KEYCODE_SYSRQ);
        this.put("Standby", KeyEvent.KEYCODE_SLEEP);
        this.put("WakeUp", KeyEvent.KEYCODE_WAKEUP);
        // IME and composition keys
        this.put("Convert", KeyEvent.KEYCODE_HENKAN);
        this.put("GroupNext", KeyEvent.KEYCODE_LANGUAGE_SWITCH);
        this.put("ModeChange", KeyEvent.KEYCODE_SWITCH_CHARSET);
        this.put("NonConvert", KeyEvent.KEYCODE_MUHENKAN);
        // Function keys
        this.put("F1", KeyEvent.KEYCODE_F1);
        this.put("F2", KeyEvent.KEYCODE_F2);
        this.put("F3", KeyEvent.KEYCODE_F3);
        this.put("F4", KeyEvent.KEYCODE_F4);
        this.put("F5", KeyEvent.KEYCODE_F5);
        this.put("F6", KeyEvent.KEYCODE_F6);
        this.put("F7", KeyEvent.KEYCODE_F7);
        this.put("F8", KeyEvent.KEYCODE_F8);
        this.put("F9", KeyEvent.KEYCODE_F9);
        this.put("F10", KeyEvent.KEYCODE_F10);
        this.put("F11", KeyEvent.KEYCODE_F11);
        this.put("F12", KeyEvent.KEYCODE_F12);
        // Multimedia keys
        this.put("Call", KeyEvent.KEYCODE_CALL);
        this.put("Camera", KeyEvent.KEYCODE_CAMERA);
        this.put("CameraFocus", KeyEvent.KEYCODE_FOCUS);
        this.put("EndCall", KeyEvent.KEYCODE_ENDCALL);
        this.put("GoBack", KeyEvent.KEYCODE_BACK);
        this.put("GoHome", KeyEvent.KEYCODE_HOME);
        this.put("HeadsetHook", KeyEvent.KEYCODE_HEADSETHOOK);
        this.put("Notification", KeyEvent.KEYCODE_NOTIFICATION);
        this.put("VoiceDial", KeyEvent.KEYCODE_VOICE_ASSIST);
        this.put("ChannelDown", KeyEvent.KEYCODE_CHANNEL_DOWN);
        this.put("ChannelUp", KeyEvent.KEYCODE_CHANNEL_UP);
        this.put("MediaFastForward", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        this.put("MediaPause", KeyEvent.KEYCODE_MEDIA_PAUSE);
        this.put("MediaPlay", KeyEvent.KEYCODE_MEDIA_PLAY);
        this.put("MediaPlayPause", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        this.put("MediaRecord", KeyEvent.KEYCODE_MEDIA_RECORD);
        this.put("MediaRewind", KeyEvent.KEYCODE_MEDIA_REWIND);
        this.put("MediaStop", KeyEvent.KEYCODE_MEDIA_STOP);
        this.put("MediaTrackNext", KeyEvent.KEYCODE_MEDIA_NEXT);
        this.put("MediaTrackPrevious", KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        this.put("AudioVolumeDown", KeyEvent.KEYCODE_VOLUME_DOWN);
        this.put("AudioVolumeMute", KeyEvent.KEYCODE_VOLUME_MUTE);
        this.put("AudioVolumeUp", KeyEvent.KEYCODE_VOLUME_UP);
        this.put("MicrophoneVolumeMute", KeyEvent.KEYCODE_MUTE);
        // Numpad keys
        this.put("Decimal", KeyEvent.KEYCODE_NUMPAD_DOT);
        this.put("Multiply", KeyEvent.KEYCODE_NUMPAD_MULTIPLY);
        this.put("Add", KeyEvent.KEYCODE_NUMPAD_ADD);
        this.put("Clear", KeyEvent.KEYCODE_CLEAR);
        this.put("Divide", KeyEvent.KEYCODE_NUMPAD_DIVIDE);
        this.put("Subtract", KeyEvent.KEYCODE_NUMPAD_SUBTRACT);
        this.put("Separator", KeyEvent.KEYCODE_NUMPAD_COMMA);
    }};

    private static final List<String> allowedProtocols = Arrays.asList("http", "https", "file", "about", "jar", "moz-extension");

    /**
     * Returns the native iet result for the key; the constructor throws when it is true.
     */
    private static boolean isTrialExpired(String licenseKey)
    {
        return GeckoWebView.iet(licenseKey);
    }

    /**
     * Cached once so sendTouchEvent can index the enum without building a new values array on each
     * call.
     */
    private static final TouchEventType[] touchEventTypes = TouchEventType.values();

    /**
     * Per-touch state. A null pointerProperties marks a newly created state that has not yet been
     * added to activeTouches, and timestamp is when the touch started.
     */
    private class TouchState
    {
        MotionEvent.PointerCoords pointerCoords;

        MotionEvent.PointerProperties pointerProperties;

        long timestamp;
    }

}
