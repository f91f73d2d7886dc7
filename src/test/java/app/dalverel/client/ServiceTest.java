/*
 * Tests the Service client against a real InsightsService built by Robolectric. Before each test,
 * that service's binder is served for the insights component and its package is marked installed.
 * Tests bind through a helper that idles the main looper so the connection arrives. They then
 * check return values, stored state, the service's log text and the shadow's lists of bound and
 * unbound connections. The listener records flags at the moment of each callback, which shows the
 * order in which Service updates them. One test makes every call without binding, to confirm the
 * defaults.
 */
package app.dalverel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * The component used for binding, starting, stopping and the running check.
     */
    static final ComponentName INSIGHTS = new ComponentName("app.dalverel.client", "app.dalverel.client.InsightsService");

    Application app;
    InsightsService host;
    List<String> events = new ArrayList<>();
    Service.Listener listener;
    Service service;

    /** What Android and the other app do: the package is installed and its binder is served. */
    @Before
    public void installInsightsApp() {
        app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = INSIGHTS.getPackageName();
        // Marks the package as installed; the last test deletes it to make bind fail.
        shadowOf(app.getPackageManager()).installPackage(info);
        host = Robolectric.buildService(InsightsService.class).create().get();
        // Every bindService for INSIGHTS now receives the host's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(INSIGHTS, host.onBind(new Intent()));
        service = new Service(app);
        // Records the flags as they stand inside each callback, not after it returns.
        listener = new Service.Listener() {
            public void onConnected() {
                events.add("connected bound=" + service.isServiceBound() + " ready=" + service.serviceIsFullyInitialized());
            }

            public void onDisconnected() {
                events.add("disconnected bound=" + service.isServiceBound() + " available=" + service.isServiceAvailable());
            }
        };
    }

    void bind() {
        assertTrue(service.bind(listener));
        // The connection is posted to the main looper, so without idling the listener would never
        // run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bindConnectsAndTellsTheListener() {
        assertFalse(service.isServiceBound());
        assertFalse(service.isServiceAvailable());
        assertFalse(service.serviceIsFullyInitialized());
        bind();
        // onConnected sees bound=false and ready=false, so it fires before Service marks itself
        // bound. Afterwards all three flags read true.
        assertEquals(List.of("connected bound=false ready=false"), events);
        assertTrue(service.isServiceBound());
        assertTrue(service.isServiceAvailable());
        assertTrue(service.serviceIsFullyInitialized());
        // whatTimeIsIt returns an ISO-style UTC timestamp, for example 2024-05-01T12:00:00Z.
        assertTrue(service.whatTimeIsIt().matches("\\d{4}-\\d\\d-\\d\\dT.*Z"));
        // basicTypes answers 1 while bound and 0 without the service, as the last test shows.
        assertEquals(1, service.basicTypes(1, 2L, true, 3f, 4.0, "five"));
    }

    @Test
    public void unbindAndDisconnect() {
        bind();
        // Captures the one ServiceConnection, to follow it through unbind and rebind.
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        service.unbind();
        assertFalse(service.isServiceBound());
        // Unbinding clears bound but leaves available true; only a disconnect clears available.
        assertTrue(service.isServiceAvailable());
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));

        // bindService rebinds without taking a listener; the listener from the earlier bind still
        // receives the disconnect.
        assertTrue(service.bindService());
        shadowOf(Looper.getMainLooper()).idle();
        connection.onServiceDisconnected(INSIGHTS);
        // The listener sees bound=true and available=false, so Service clears available before
        // calling it and clears bound only afterwards.
        assertEquals("disconnected bound=true available=false", events.get(events.size() - 1));
        assertFalse(service.isServiceBound());
        // After a disconnect, getters fall back to an empty string.
        assertEquals("", service.get_OrgID());
        service.unbind();
        // unbind after a disconnect still hands the same connection to unbindService.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));

        assertTrue(service.bind(listener));
        // A fresh bind leaves the unbound list empty. The next unbind adds the same object again,
        // so Service reuses one connection.
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
        service.unbind();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
    }

    @Test
    public void aNullAmongTheLoggedObjectsIsWrittenAsNull() {
        MJPLOG.LogString("value", "a", null);
        // A null argument is written as the word null in the logged line, not skipped and not
        // thrown on.
        assertTrue(ShadowLog.getLogsForTag("ArborInsightsClient").get(0).msg.endsWith("value a null"));
    }

    @Test
    public void startAndStopNameTheServiceExplicitly() {
        service.startService();
        // Both calls use an explicit component, so the intents name INSIGHTS directly.
        assertEquals(INSIGHTS, shadowOf(app).getNextStartedService().getComponent());
        service.stopService();
        assertEquals(INSIGHTS, shadowOf(app).getNextStoppedService().getComponent());

        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // isServiceRunning reads ActivityManager's running services, so it turns true only once
        // INSIGHTS appears in that list.
        assertFalse(service.isServiceRunning());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = INSIGHTS;
        shadowOf(manager).setServices(Collections.singletonList(running));
        assertTrue(service.isServiceRunning());
    }

    @Test
    public void authenticationKeepsWhatItWasGiven() throws Exception {
        bind();
        // An empty app id is refused: authenticate returns 0 and sets the rejected flag.
        // finalAuthenticate then repeats that last result.
        assertEquals(0, service.authenticate("org", "", "user", "device", 2));
        assertTrue(service.getLastAuthRejected());
        assertEquals(0, service.finalAuthenticate());

        assertEquals(1, service.authenticate("org", "app", "user", "device", 2));
        assertFalse(service.getLastAuthRejected());
        assertEquals(1, service.finalAuthenticate());
        // A successful authenticate keeps each argument as given, including the int.
        assertEquals("org", service.get_OrgID());
        assertEquals("app", service.get_AppID());
        assertEquals("user", service.get_UserID());
        assertEquals("device", service.get_DeviceID());
        assertEquals(2, service.get_Partner());
        String token = service.get_ApiToken();
        assertFalse(token.isEmpty());
        long now = System.currentTimeMillis() / 1000;
        // A fresh token expires more than 3000 seconds from now.
        assertTrue(service.get_TokenExpiration() > now + 3000);
        assertFalse(service.tokenExpirationImminent());
        service.set_TokenExpiration(now + 60);
        // Sixty seconds left counts as imminent, so the imminent window lies between 60 seconds
        // and the fresh token's lifetime.
        assertTrue(service.tokenExpirationImminent());

        assertEquals(1, service.reAuthenticate("sso"));
        // reAuthenticate issues a new token with a renewed expiry.
        assertNotEquals(token, service.get_ApiToken());
        assertFalse(service.tokenExpirationImminent());

        // A null org token is refused with 0, and the rejected flag is set again.
        assertEquals(0, service.setAuthFromHandoff(null, "appToken"));
        assertTrue(service.getLastAuthRejected());
        assertEquals(1, service.setAuthFromHandoff("orgToken", "appToken"));
        assertEquals("orgToken", service.get_OrgToken());
        assertEquals("appToken", service.get_AppToken());

        JSONObject request = new JSONObject(service.authRequest("https://auth.invalid/token", null));
        assertEquals("https://auth.invalid/token", request.getString("url"));
        // A null token comes back as an empty string in the JSON, and appId is taken from the
        // earlier authenticate.
        assertEquals("", request.getString("token"));
        assertEquals("app", request.getString("appId"));
        // With a null url there is no request, only an empty string.
        assertEquals("", service.authRequest(null, "t"));
    }

    @Test
    public void logsEventsAndTelemetryAreQueuedAndReported() {
        bind();
        // Each queued call returns the running count of unsent entries. Logs, events, the AI proxy
        // call and telemetry all share one counter, from 1 up to 11.
        assertEquals(1, service.logDebug("cat", "d"));
        assertEquals(2, service.logInfo("cat", "i"));
        assertEquals(3, service.logWarn("cat", "w"));
        assertEquals(4, service.logError("cat", "e"));
        assertEquals(5, service.logCritical("cat", "c"));
        assertEquals(6, service.logCriticalBlocking("cat", "cb"));
        assertEquals(7, service.logDebugBlocking("cat", "db"));
        assertEquals(8, service.eventAssessmentComplete("quiz", "done", 90, "t"));
        assertEquals(9, service.eventInteractionComplete("quiz", "q1", "select", 1, "t"));
        assertEquals(10, service.addAIProxy("prompt", "[]", "llm"));
        assertEquals(11, service.addTelemetryEntryBlocking("fps", "72"));
        // The timestamp calls do not join the queue and return 0.
        assertEquals(0, service.captureTimeStamp());
        assertEquals(0, service.unCaptureTimeStamp());
        String logs = service.getServiceLogs();
        // Each log line reads as a bracketed number, the method name and its arguments in
        // parentheses.
        assertTrue(logs.startsWith("[0] logDebug(cat, d)\n[1] logInfo(cat, i)\n[2] logWarn(cat, w)\n[3] logError(cat, e)\n[4] logCritical(cat, c)\n"));
        assertTrue(logs.contains("[1] eventAssessmentComplete(quiz, done, 90, t)\n"));
        assertTrue(logs.endsWith("[1] addTelemetryEntryBlocking(fps, 72)\n"));
        // Flushing returns the 11 queued entries and empties the queue. A second flush returns 0,
        // and the next event starts again at 1.
        assertEquals(11, service.forceSendUnsent());
        assertEquals(0, service.forceSendUnsent());
        assertEquals(1, service.event("cat", "again"));
    }

    @Test
    public void serviceLogsKeepTheLast1000Characters() {
        bind();
        // Each entry, "[1] logInfo(c, " plus 300 x's plus ")\n", is 317 characters, so five make
        // 1585.
        String message = "x".repeat(300);
        for (int i = 0; i < 5; i++) {
            service.logInfo("c", message);
        }
        String logs = service.getServiceLogs();
        // Only the newest 1000 characters remain: three whole entries (951 characters) plus the
        // last 49 of the second.
        assertEquals(1000, logs.length());
        assertTrue(logs.endsWith("[1] logInfo(c, " + message + ")\n"));
        service.clearServiceLogs();
        assertEquals("", service.getServiceLogs());
    }

    /** Every get_ with a set_ beside it gives back what was set. */
    @Test
    public void propertiesRoundTrip() throws Exception {
        bind();
        int checked = 0;
        for (Method getter : Service.class.getMethods()) {
            // get_AppConfig is skipped because readConfig builds it and no matching setter exists.
            if (!getter.getName().startsWith("get_") || getter.getName().equals("get_AppConfig")) continue;
            Class<?> type = getter.getReturnType();
            // getMethod throws NoSuchMethodException when a getter has no set_ of the same type,
            // which fails the test.
            Method setter = Service.class.getMethod("set_" + getter.getName().substring(4), type);
            // Picks a value by return type; any type not listed gets Boolean true.
            Object value = type == String.class ? "v-" + getter.getName() : type == int.class ? 7
                : type == long.class ? 9L : type == double.class ? 2.5 : (Object) true;
            setter.invoke(service, value);
            assertEquals(getter.getName(), value, getter.invoke(service));
            checked++;
        }
        // Pins the count of get_/set_ pairs, so adding or removing one changes this number.
        assertEquals(40, checked);
    }

    @Test
    public void storageKeepsEntriesPerKeyAndScope() {
        bind();
        // The default entry is stored separately from keyed ones.
        assertEquals(1, service.storageSetDefaultEntryFromString("default", false, "user", false));
        assertEquals(1, service.storageSetEntryFromString("a", "1", false, "user", false));
        assertEquals(1, service.storageSetEntryFromString("b", "2", true, "device", true));
        assertEquals("default", service.storageGetDefaultEntryAsString());
        assertEquals("1", service.storageGetEntryAsString("a", "user"));
        // Entries are kept per scope: "a" stored under user is absent under device.
        assertEquals("", service.storageGetEntryAsString("a", "device"));
        // A null scope still finds "b", which was stored under device.
        assertEquals("2", service.storageGetEntryAsString("b", null));
        assertEquals(1, service.storageRemoveEntry("a"));
        // Removing an absent key returns 0.
        assertEquals(0, service.storageRemoveEntry("a"));
        // With true, one entry is removed and the default survives.
        assertEquals(1, service.storageRemoveMultipleEntries(true));
        assertEquals("default", service.storageGetDefaultEntryAsString());
        service.storageSetEntryFromString("c", "3", false, "user", false);
        // With false, two go: "c" and the default entry.
        assertEquals(2, service.storageRemoveMultipleEntries(false));
        assertEquals("", service.storageGetDefaultEntryAsString());
        // The default entry is already gone, so removing it again returns 0.
        assertEquals(0, service.storageRemoveDefaultEntry());
    }

    @Test
    public void appConfigIsReadFromTheHeldValues() throws Exception {
        bind();
        // With nothing set, readConfig fails and get_AppConfig is empty.
        assertFalse(service.readConfig());
        assertEquals("", service.get_AppConfig());
        service.set_RestUrl("https://insights.invalid/");
        service.set_AppConfigAuthMechanism("sso");
        service.set_SendRetriesOnFailure(3);
        assertTrue(service.readConfig());
        // get_AppConfig is JSON built from the held values, under the keys restUrl, authMechanism
        // and sendRetriesOnFailure.
        JSONObject config = new JSONObject(service.get_AppConfig());
        assertEquals("https://insights.invalid/", config.getString("restUrl"));
        assertEquals("sso", config.getString("authMechanism"));
        assertEquals(3, config.getInt("sendRetriesOnFailure"));
        assertEquals("sso", service.get_AppConfigAuthMechanism());
    }

    @Test
    public void withoutTheServiceEveryCallGivesItsDefault() {
        // Unbound, every call gives its type's default (0, an empty string or false) instead of
        // throwing.
        assertEquals(0, service.logInfo("c", "m"));
        assertEquals("", service.get_ApiToken());
        assertEquals(0, service.get_TokenExpiration());
        assertFalse(service.readConfig());
        assertEquals(0, service.basicTypes(1, 2L, true, 3f, 4.0, "five"));
        // whatTimeIsIt is the exception: it returns an explanatory message.
        assertEquals("whatTimeIsIt():  The service object is null in Service.java", service.whatTimeIsIt());

        shadowOf(app.getPackageManager()).deletePackage(INSIGHTS.getPackageName());
        // With the package deleted, bind returns false and no listener callback arrives.
        assertFalse(service.bind(listener));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
        assertFalse(service.isServiceAvailable());
    }
}
