/*
 * Exercises GeckoWebView's static setup against GeckoView under Robolectric, with the plug-in's
 * native library loaded and the Unity activity up. GeckoWebView keeps its runtime, shared session,
 * pending preferences, locales, pixel density, XR flag and runtime settings builder in static
 * fields. Setters called before the runtime exists are stored and built into it; after it starts,
 * some go to the running runtime's settings and others are refused. Each test resets those fields
 * by reflection and gets the runtime through getGeckoRuntime.
 */
package com.meltatia.webview.gecko;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoVRManager;
import org.mozilla.geckoview.StorageController;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GeckoWebViewTest {
    /** Unity's side: the plug-in's native library is loaded and the player's activity is up. */
    @Before
    public void startAsUnityDoes() throws Exception {
        System.loadLibrary("meltatia-webview-gecko");
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Messages sent to Unity are collected in this static list; clearing it lets a test assert
        // that nothing was sent.
        UnityPlayer.sentMessages.clear();
        // A fresh app start: GeckoWebView's static state as the class first has it.
        set("runtimeResult", null);
        set("sharedSession", null);
        set("preferences", null);
        set("locales", null);
        set("pixelDensity", 1.0f);
        set("xrEnabled", false);
        set("runtimeSettingsBuilder", new GeckoRuntimeSettings.Builder());
    }

    /**
     * Passing null as the target works because each field named here is static.
     */
    static void set(String name, Object value) throws Exception {
        Field field = GeckoWebView.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object get(String name) throws Exception {
        Field field = GeckoWebView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static GeckoRuntime runtime() {
        List<Object> runtimes = new ArrayList<>();
        GeckoWebView.getGeckoRuntime(runtimes::add);
        // The size check requires getGeckoRuntime to have run its callback exactly once before
        // returning, both when it builds the runtime and when the runtime already exists.
        assertEquals(1, runtimes.size());
        return (GeckoRuntime) runtimes.get(0);
    }

    @Test
    public void creatingAWebViewStopsAtTheTrialCheck() throws Exception {
        try {
            // The constructor must throw before it builds a runtime, messages Unity or registers
            // an instance, as the three checks after the catch require.
            new GeckoWebView("WebView", 5, 640, 480, false, false, (url, session) -> fail(), null);
            fail("the trial check let a web view through");
        } catch (Exception expected) {
            assertEquals("Your trial of 3D WebView for Android with Gecko Engine has expired. Please purchase a license to continue using it.", expected.getMessage());
        }
        assertNull(get("runtimeResult"));
        assertTrue(UnityPlayer.sentMessages.isEmpty());
        assertTrue(GeckoWebView.instances.isEmpty());
    }

    @Test
    public void settingsBeforeTheRuntimeStartsAreBuiltIntoIt() throws Exception {
        // Zero and negative densities are refused with a message naming the value; a valid density
        // returns null.
        assertEquals("Invalid pixel density: 0.0", GeckoWebView.setPixelDensity(0));
        assertEquals("Invalid pixel density: -1.0", GeckoWebView.setPixelDensity(-1));
        assertNull(GeckoWebView.setPixelDensity(2.5f));
        assertTrue(GeckoWebView.setPreferences(Map.of("layout.css.devPixelsPerPx", "2")));
        // The XR context is passed straight to GeckoVRManager, and the call returns true because
        // the runtime is not running yet.
        assertTrue(GeckoWebView.setXRContext(77L));
        assertEquals(77L, GeckoVRManager.getExternalContext());
        GeckoWebView.setLocales(new String[] {"de-DE", "en-US"});
        GeckoWebView.setDebugLoggingEnabled(true);
        GeckoWebView.setRemoteDebuggingEnabled(true);
        GeckoWebView.setConsoleOutputEnabled(true);
        GeckoWebView.setEnterpriseRootsEnabled(true);

        // The first runtime() builds the runtime, and every value set above must show up in its
        // settings.
        GeckoRuntimeSettings settings = runtime().getSettings();
        assertEquals(2.5f, settings.getDisplayDensityOverride(), 0);
        assertTrue(settings.getAboutConfigEnabled());
        assertArrayEquals(new String[] {"de-DE", "en-US"}, settings.getLocales());
        assertTrue(settings.getDebugLogging());
        assertTrue(settings.getRemoteDebuggingEnabled());
        assertTrue(settings.getConsoleOutputEnabled());
        assertTrue(settings.getEnterpriseRootsEnabled());
    }

    @Test
    public void afterTheRuntimeStartsSettingsGoToTheRunningRuntime() {
        GeckoRuntimeSettings settings = runtime().getSettings();
        // Built with nothing set, the runtime has a density of 1.0 and no locales.
        assertEquals(1.0f, settings.getDisplayDensityOverride(), 0);
        assertNull(settings.getLocales());

        // After start, a density change is refused with this message, and setPreferences and
        // setXRContext return false. Locales, remote debugging, console output and enterprise
        // roots are instead applied to the running runtime's settings.
        assertEquals("The pixel density cannot be changed because the Gecko runtime has already been started. To avoid this issue, please call SetPixelDensity() from within Awake().",
            GeckoWebView.setPixelDensity(2));
        assertFalse(GeckoWebView.setPreferences(Map.of("a", "b")));
        assertFalse(GeckoWebView.setXRContext(5L));
        GeckoWebView.setLocales(new String[] {"fr-FR"});
        GeckoWebView.setRemoteDebuggingEnabled(true);
        GeckoWebView.setConsoleOutputEnabled(true);
        GeckoWebView.setEnterpriseRootsEnabled(true);
        assertArrayEquals(new String[] {"fr-FR"}, settings.getLocales());
        assertTrue(settings.getRemoteDebuggingEnabled());
        assertTrue(settings.getConsoleOutputEnabled());
        assertTrue(settings.getEnterpriseRootsEnabled());
        // The refused density leaves the running runtime's override at 1.0.
        assertEquals(1.0f, runtime().getSettings().getDisplayDensityOverride(), 0);
    }

    @Test
    public void theRuntimeIsBuiltOnceWithItsConfigFile() throws Exception {
        GeckoWebView.setPreferences(Map.of("media.autoplay.default", "0"));
        GeckoRuntime runtime = runtime();
        // A second runtime() returns the same object, so the runtime is built only once.
        assertSame(runtime, runtime());
        File config = new File(runtime.getSettings().getConfigFilePath());
        // The config file is written into the activity's files directory.
        assertEquals(new File(UnityPlayer.currentActivity.getFilesDir(), "meltatia-gecko-config.yaml"), config);
        List<String> lines = Files.readAllLines(config.toPath());
        assertEquals("prefs:", lines.get(0));
        assertTrue(lines.contains("  media.hls.enabled: false"));
        assertTrue(lines.contains("  security.webauth.webauthn: false"));
        assertTrue(lines.contains("  media.cubeb.sandbox: false"));
        assertTrue(lines.contains("  browser.navigation.requireUserInteraction: false"));
        assertTrue(lines.contains("  media.autoplay.default: 0"));
        // Six lines: the prefs: header, four preferences the plug-in writes on its own and the one
        // set in this test, each as a two-space-indented key: value.
        assertEquals(6, lines.size());
        // Pending preferences are cleared once they are written into the config.
        assertNull(get("preferences"));
    }

    @Test
    public void ensureBuiltInExtensionReportsLoadedOrError() {
        List<Object> loaded = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        GeckoWebView.ensureBuiltInExtension("resource://android/assets/lab-extension/", "lab@norvatec", loaded::add, errors::add);
        assertEquals(1, loaded.size());
        WebExtension extension = (WebExtension) loaded.get(0);
        assertEquals("lab@norvatec", extension.id);
        assertEquals("resource://android/assets/lab-extension/", extension.location);
        assertTrue(errors.isEmpty());

        // An https location makes GeckoView throw IllegalArgumentException; only the error
        // callback runs, with the exception's text after a fixed prefix.
        GeckoWebView.ensureBuiltInExtension("https://example.invalid/extension.xpi", "web@norvatec", loaded::add, errors::add);
        assertEquals(1, loaded.size());
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith("Gecko's WebExtensionController.ensureBuiltIn() API returned the following exception: java.lang.IllegalArgumentException"));
        // Neither call replaces the plug-in's own webExtension, which keeps its id.
        assertEquals("meltatia-webview-gecko-extension", GeckoWebView.webExtension.id);
    }

    @Test
    public void storageAndAudioFocus() throws Exception {
        // Turning storage off before the runtime exists makes building the runtime clear all
        // stored data once.
        GeckoWebView.setStorageEnabled(false);
        GeckoRuntime runtime = runtime();
        assertEquals(List.of(StorageController.ClearFlags.ALL), runtime.getStorageController().clearedFlags);

        // restoreAudioFocus opens a hidden shared session on the runtime, with media suspended
        // when inactive. The session loads an inline HTML page that creates an AudioContext.
        GeckoWebView.restoreAudioFocus();
        GeckoSession hidden = (GeckoSession) get("sharedSession");
        assertTrue(hidden.isOpen());
        assertSame(runtime, hidden.getRuntime());
        assertTrue(hidden.getSettings().getSuspendMediaWhenInactive());
        assertEquals("text/html", hidden.getLastLoad().mimeType);
        assertTrue(hidden.getLastLoad().data.contains("new AudioContext()"));
        // A second call reuses the open session instead of making a new one.
        GeckoWebView.restoreAudioFocus();
        assertSame(hidden, get("sharedSession"));

        GeckoWebView.setStorageEnabled(true);
        // Turning storage back on does not clear anything again; the list still holds its single
        // entry.
        assertEquals(1, runtime.getStorageController().clearedFlags.size());
    }
}
