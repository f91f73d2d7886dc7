/*
 * Tests Sdk, which binds to the device-management app's service, wraps it for safe queries and
 * retries binds that fail. A real ExternalSdkService supplies the binder and per-query values. The
 * tests advance the main looper's clock to run delayed retries, and count the connections the
 * shadow application records as unbound to see each attempt. The callback records the safe service
 * on connect and a string on disconnect, so the order and count of events show what Sdk reported.
 * The last test forces calls across a Parcel through the proxy.
 */
package app.eldalia.sdk.external;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.UserManager;

import app.eldalia.client.ExternalSdkService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    static final ComponentName DEVICE_APP = new ComponentName("app.eldalia.client", "app.eldalia.client.ExternalSdkService");
    /**
     * Each name is both the host's values key and, prefixed with get, an ISdkServiceSafe method.
     */
    static final String[] QUERIES = {"DeviceId", "DeviceSerial", "DeviceTitle", "OrgId", "OrgTitle", "OrgSlug",
        "MacAddressFixed", "MacAddressRandom", "IsAuthenticated", "AccessToken", "RefreshToken", "ExpiresDateUtc",
        "IsInitialized", "Fingerprint"};

    Application app;
    ShadowApplication shadowApp;
    ExternalSdkService host;
    Sdk sdk = new Sdk();
    List<Object> events = new ArrayList<>();
    IConnectionCallback callback = new IConnectionCallback() {
        public void onConnected(ISdkServiceSafe service) {
            events.add(service);
        }

        public void onDisconnected(boolean dead) {
            events.add(dead ? "dead" : "disconnected");
        }
    };

    @Before
    public void installDeviceApp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        host = Robolectric.buildService(ExternalSdkService.class).create().get();
        for (String query : QUERIES) {
            // Each query's expected answer is its name in lower case plus "-value", for example
            // "deviceid-value".
            host.values.put(query, query.toLowerCase() + "-value");
        }
        // DeviceTags is the one array-valued query, so it is checked apart from QUERIES.
        host.values.put("DeviceTags", new String[] {"lab", "headset"});
        shadowApp.setComponentNameAndServiceForBindService(DEVICE_APP, host.onBind(new Intent()));
    }

    /**
     * Moves the main looper's clock forward and runs whatever falls due; idleFor(0) runs only what
     * is already due.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Every query of the safe service gives the device app's value as an ok Result. */
    static void assertAnswers(ISdkServiceSafe service) throws Exception {
        for (String query : QUERIES) {
            // Looks each getter up by name and invokes it through reflection.
            Result<?> result = (Result<?>) ISdkServiceSafe.class.getMethod("get" + query).invoke(service);
            assertTrue(query, result.isOk());
            assertEquals(query.toLowerCase() + "-value", result.getValue());
        }
        assertArrayEquals(new String[] {"lab", "headset"}, service.getDeviceTags().getValue());
    }

    @Test
    public void connectHandsTheQueriesToUnity() throws Exception {
        sdk.connect(app, callback);
        idleFor(0);
        assertEquals(1, events.size());
        assertAnswers((ISdkServiceSafe) events.get(0));
        // A connection that succeeds clears retrying.
        assertFalse(sdk.retrying);
        // A second connect while connected throws instead of binding twice.
        try {
            sdk.connect(app, callback);
            fail();
        } catch (Sdk.SdkException expected) {
            assertEquals("SDK is already connected.", expected.getMessage());
        }
    }

    @Test
    public void aQueryThatThrowsIsAnErrorResult() throws Exception {
        // A missing key makes the host throw. A null value is returned as a value.
        host.values.remove("OrgSlug");
        host.values.put("OrgTitle", null);
        sdk.connect(app, callback);
        idleFor(0);
        ISdkServiceSafe service = (ISdkServiceSafe) events.get(0);
        Result<String> slug = service.getOrgSlug();
        assertTrue(slug.isError());
        // The error text is the exception's toString, class name included, and the value is null.
        assertEquals("java.lang.IllegalStateException: OrgSlug is not known to the device-management app", slug.getError());
        assertNull(slug.getValue());
        assertTrue(service.getOrgTitle().isOk());
        // A null from the host is an ok Result holding null, not an error.
        assertNull(service.getOrgTitle().getValue());
    }

    @Test
    public void aRefusedBindRetriesOn1_2_4_5_5SecondsUntilItConnects() throws Exception {
        shadowApp.setThrowInBindService(new SecurityException("not allowed"));
        sdk.connect(app, callback);
        // Retry delays double from one second and stop growing at five: attempts fall at 1, 3, 7,
        // 12 and 17 seconds.
        long[] waits = {1000, 2000, 4000, 5000, 5000};
        for (int i = 0; i < waits.length; i++) {
            // One millisecond short of each delay, nothing new is unbound; exactly at it, one more
            // connection is. So each retry fires on time and not before.
            idleFor(waits[i] - 1);
            assertEquals(i, shadowApp.getUnboundServiceConnections().size());
            idleFor(1);
            assertEquals(i + 1, shadowApp.getUnboundServiceConnections().size());
        }
        assertTrue(events.isEmpty());

        shadowApp.setThrowInBindService(null);
        // Binding is allowed again, so the sixth attempt, five seconds later, connects.
        idleFor(5000);
        assertEquals(6, shadowApp.getUnboundServiceConnections().size());
        assertEquals(1, events.size());
        assertFalse(sdk.retrying);
        // After success no further attempts are scheduled, even a minute on.
        idleFor(60_000);
        assertEquals(6, shadowApp.getUnboundServiceConnections().size());
    }

    @Test
    public void anUnbindableServiceOrALockedUserStartsRetries() throws Exception {
        Sdk locked = new Sdk();
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(false);
        locked.connect(app, callback);
        // retrying is already set when connect returns, before any looper time passes.
        assertTrue(locked.retrying);
        // The retry that is already due connects without any clock advance, even though the user
        // is still locked.
        idleFor(0);
        assertFalse(locked.retrying);
        assertEquals(1, events.size());
        locked.disconnect();
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(true);

        // An unbindable component makes bind fail, so connect falls back to retrying.
        shadowApp.declareComponentUnbindable(DEVICE_APP);
        sdk.connect(app, callback);
        assertTrue(sdk.retrying);
        idleFor(1000);
        assertEquals(2, shadowApp.getUnboundServiceConnections().size());
        assertEquals(1, events.size());
        sdk.disconnect();
        // After disconnect, ten seconds add only the disconnect's own unbind; no retry runs.
        idleFor(10_000);
        assertEquals(3, shadowApp.getUnboundServiceConnections().size());
    }

    @Test
    public void disconnectsAndDeadBindings() throws Exception {
        sdk.connect(app, callback);
        idleFor(0);
        SdkServiceConnection first = sdk.connection;
        // An ordinary disconnect is reported with dead false and starts no retry.
        first.onServiceDisconnected(DEVICE_APP);
        assertEquals("disconnected", events.get(1));
        assertFalse(sdk.retrying);

        // A dead binding is reported with dead true and starts a retry.
        first.onBindingDied(DEVICE_APP);
        assertEquals("dead", events.get(2));
        assertTrue(sdk.retrying);
        // One second later the dead connection is unbound and a new one connects, raising the
        // events to four.
        idleFor(1000);
        assertTrue(shadowApp.getUnboundServiceConnections().contains(first));
        assertEquals(4, events.size());
        assertAnswers((ISdkServiceSafe) events.get(3));

        // The replaced connection's callbacks are ignored.
        first.onServiceConnected(DEVICE_APP, host.onBind(new Intent()));
        // The stale connection's callbacks change neither events nor retrying.
        first.onServiceDisconnected(DEVICE_APP);
        first.onBindingDied(DEVICE_APP);
        assertEquals(4, events.size());
        assertFalse(sdk.retrying);
    }

    @Test
    public void disconnectUnbindsAndClears() throws Exception {
        sdk.connect(app, callback);
        idleFor(0);
        SdkServiceConnection connection = sdk.connection;
        sdk.disconnect();
        // disconnect unbinds exactly the one connection, and the next line shows it clears context
        // and callback as well.
        assertEquals(List.of(connection), shadowApp.getUnboundServiceConnections());
        assertNull(sdk.connection);
        assertNull(sdk.context);
        assertNull(sdk.callback);
        // A second disconnect does nothing more.
        sdk.disconnect();
        assertEquals(1, shadowApp.getUnboundServiceConnections().size());
        // A callback from the cleared connection is ignored.
        connection.onServiceDisconnected(DEVICE_APP);
        assertEquals(1, events.size());

        // A disconnect during retries ends them, so a later connect retries anew and connects.
        shadowApp.setThrowInBindService(new SecurityException("not allowed"));
        // A disconnect during retries cancels the pending retry. The later connect starts its own
        // retries, which connect once binding is allowed.
        sdk.connect(app, callback);
        sdk.disconnect();
        idleFor(1000);
        sdk.connect(app, callback);
        shadowApp.setThrowInBindService(null);
        idleFor(1000);
        assertEquals(2, events.size());
    }

    /** Binder calls that cross a Parcel: the proxy's codes and reply order meet the stub's. */
    @Test
    public void proxyAndStubAgreeAcrossAParcel() throws Exception {
        // A plain Binder forwarding each transact to the host. It has no local interface attached,
        // so asInterface must wrap it in the proxy.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return host.binder.transact(code, data, reply, flags);
            }
        };
        // A foreign binder is wrapped in SdkServiceProxy, while the host's own binder comes back
        // as itself.
        assertTrue(ISdkService.Stub.asInterface(remote) instanceof SdkServiceProxy);
        assertSame(host.binder, ISdkService.Stub.asInterface(host.binder));
        shadowApp.setComponentNameAndServiceForBindService(DEVICE_APP, remote);
        sdk.connect(app, callback);
        idleFor(0);
        ISdkServiceSafe service = (ISdkServiceSafe) events.get(0);
        assertTrue(((SdkServiceAdapter) service).service instanceof SdkServiceProxy);
        assertAnswers(service);

        host.values.put("DeviceTags", null);
        // A null array survives the Parcel as null.
        assertNull(service.getDeviceTags().getValue());
        host.values.remove("Fingerprint");
        // A missing key is still an error after crossing the Parcel.
        assertTrue(service.getFingerprint().isError());
    }
}
