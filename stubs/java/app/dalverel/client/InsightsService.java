// Stand-in for the insights service app (a host, not in this project): the Service behind
// app.dalverel.client / app.dalverel.client.InsightsService. It keeps every property, storage
// entry and auth value it is given and queues logs, events, telemetry and AI requests as unsent
// items, reporting each to the registered callbacks. The analytics backend and its sign-in are
// not rebuilt: tokens are made here and unsent items are handed to nobody.
package app.dalverel.client;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import intf.xrdi.arborinsightsclient.IArborInsightsCallback;
import intf.xrdi.arborinsightsclient.IArborInsightsClient;

public class InsightsService extends android.app.Service {
    /** Lifetime of a token made by the auth calls, in seconds. */
    public static final long TOKEN_LIFETIME_SECONDS = 3600;
    /** A token this close to its expiry, in seconds, counts as expiring imminently. */
    public static final long IMMINENT_SECONDS = 300;
    /** Storage key of the default entry. */
    public static final String DEFAULT_ENTRY = "state";

    private final Map<String, Object> properties = new HashMap<>();
    /** Storage entries by scope, then key. */
    private final Map<String, Map<String, String>> storage = new HashMap<>();
    private final List<String> unsent = new ArrayList<>();
    private final List<IArborInsightsCallback> callbacks = new ArrayList<>();
    private boolean created;
    private boolean lastAuthRejected;
    private long capturedTimeStamp;
    private String appConfig = "";

    private final IArborInsightsClient.Stub binder = new IArborInsightsClient.Stub() {
        @Override public int basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) {
            return queue(1, "basicTypes", anInt, aLong, aBoolean, aFloat, aDouble, aString);
        }
        @Override public String whatTimeIsIt() { return iso(System.currentTimeMillis()); }
        @Override public boolean serviceIsFullyInitialized() { return created; }
        @Override public void registerCallback(IArborInsightsCallback callback) {
            synchronized (callbacks) {
                if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
            }
        }

        @Override public String authRequest(String clientUrl, String clientToken) {
            if (clientUrl.isEmpty()) return "";
            return json("url", clientUrl, "token", clientToken, "orgId", text("OrgID"), "appId", text("AppID"));
        }
        @Override public boolean getLastAuthRejected() { return lastAuthRejected; }
        @Override public int authenticate(String orgID, String appID, String userID, String deviceID, int partner) {
            put("OrgID", orgID);
            put("AppID", appID);
            put("UserID", userID);
            put("DeviceID", deviceID);
            put("Partner", partner);
            return issueToken(!empty(orgID) && !empty(appID));
        }
        @Override public int finalAuthenticate() { return issueToken(!text("ApiToken").isEmpty()); }
        @Override public int setAuthFromHandoff(String orgToken, String appToken) {
            put("OrgToken", orgToken);
            put("AppToken", appToken);
            return issueToken(!orgToken.isEmpty() && !appToken.isEmpty());
        }
        @Override public int reAuthenticate(String ssoToken) {
            put("SSOAccessToken", ssoToken);
            return issueToken(!empty(ssoToken) && !text("ApiToken").isEmpty());
        }
        @Override public long get_TokenExpiration() { return longNumber("TokenExpiration"); }
        @Override public void set_TokenExpiration(long value) { put("TokenExpiration", value); }
        @Override public boolean tokenExpirationImminent() {
            long expiry = longNumber("TokenExpiration");
            return expiry != 0 && expiry - System.currentTimeMillis() / 1000 < IMMINENT_SECONDS;
        }

        @Override public int forceSendUnsent() {
            synchronized (unsent) {
                int sent = unsent.size();
                unsent.clear();
                return sent;
            }
        }
        @Override public int captureTimeStamp() {
            capturedTimeStamp = System.currentTimeMillis();
            return 1;
        }
        @Override public int unCaptureTimeStamp() {
            int had = capturedTimeStamp != 0 ? 1 : 0;
            capturedTimeStamp = 0;
            return had;
        }

        @Override public int logDebug(String category, String msg) { return queue(0, "logDebug", category, msg); }
        @Override public int logDebugBlocking(String category, String msg) { return queue(0, "logDebugBlocking", category, msg); }
        @Override public int logInfo(String category, String msg) { return queue(1, "logInfo", category, msg); }
        @Override public int logInfoBlocking(String category, String msg) { return queue(1, "logInfoBlocking", category, msg); }
        @Override public int logWarn(String category, String msg) { return queue(2, "logWarn", category, msg); }
        @Override public int logWarnBlocking(String category, String msg) { return queue(2, "logWarnBlocking", category, msg); }
        @Override public int logError(String category, String msg) { return queue(3, "logError", category, msg); }
        @Override public int logErrorBlocking(String category, String msg) { return queue(3, "logErrorBlocking", category, msg); }
        @Override public int logCritical(String category, String msg) { return queue(4, "logCritical", category, msg); }
        @Override public int logCriticalBlocking(String category, String msg) { return queue(4, "logCriticalBlocking", category, msg); }
        @Override public int event(String category, String message) { return queue(1, "event", category, message); }
        @Override public int eventBlocking(String category, String message) { return queue(1, "eventBlocking", category, message); }
        @Override public int eventAssessmentStart(String assessmentStartName, String typeIdentifier) {
            return queue(1, "eventAssessmentStart", assessmentStartName, typeIdentifier);
        }
        @Override public int eventAssessmentComplete(String assessmentName, String assessmentCompleteName, int score, String typeIdentifier) {
            return queue(1, "eventAssessmentComplete", assessmentName, assessmentCompleteName, score, typeIdentifier);
        }
        @Override public int eventObjectiveStart(String assessmentName, String objectiveName) {
            return queue(1, "eventObjectiveStart", assessmentName, objectiveName);
        }
        @Override public int eventObjectiveComplete(String assessmentName, String objectiveName, int score, String typeIdentifier) {
            return queue(1, "eventObjectiveComplete", assessmentName, objectiveName, score, typeIdentifier);
        }
        @Override public int eventInteractionStart(String assessmentName, String interactionName) {
            return queue(1, "eventInteractionStart", assessmentName, interactionName);
        }
        @Override public int eventInteractionComplete(String assessmentName, String interactionName, String interactionType, int score, String typeIdentifier) {
            return queue(1, "eventInteractionComplete", assessmentName, interactionName, interactionType, score, typeIdentifier);
        }
        @Override public int eventLevelStart(String assessmentName, String levelName) {
            return queue(1, "eventLevelStart", assessmentName, levelName);
        }
        @Override public int eventLevelComplete(String assessmentName, String levelName, String typeIdentifier) {
            return queue(1, "eventLevelComplete", assessmentName, levelName, typeIdentifier);
        }
        @Override public int addAIProxy(String prompt, String pastMessages, String llmProvider) {
            return queue(1, "addAIProxy", prompt, pastMessages, llmProvider);
        }
        @Override public int addAIProxyBlocking(String prompt, String pastMessages, String llmProvider) {
            return queue(1, "addAIProxyBlocking", prompt, pastMessages, llmProvider);
        }
        @Override public int addTelemetryEntry(String name, String data) { return queue(1, "addTelemetryEntry", name, data); }
        @Override public int addTelemetryEntryBlocking(String name, String data) { return queue(1, "addTelemetryEntryBlocking", name, data); }

        @Override public String storageGetDefaultEntryAsString() { return storageGetEntryAsString(DEFAULT_ENTRY, ""); }
        @Override public String storageGetEntryAsString(String key, String scope) {
            synchronized (storage) {
                for (Map.Entry<String, Map<String, String>> entries : storage.entrySet()) {
                    if ((scope.isEmpty() || scope.equals(entries.getKey())) && entries.getValue().containsKey(key)) {
                        return entries.getValue().get(key);
                    }
                }
            }
            return "";
        }
        @Override public int storageSetDefaultEntryFromString(String value, boolean compressed, String scope, boolean scope_admin_required) {
            return storageSetEntryFromString(DEFAULT_ENTRY, value, compressed, scope, scope_admin_required);
        }
        @Override public int storageSetEntryFromString(String key, String value, boolean compressed, String scope, boolean scope_admin_required) {
            if (empty(key) || value == null) return 0;
            synchronized (storage) {
                storage.computeIfAbsent(scope == null ? "" : scope, s -> new HashMap<>()).put(key, value);
            }
            return 1;
        }
        @Override public int storageRemoveDefaultEntry() { return storageRemoveEntry(DEFAULT_ENTRY); }
        @Override public int storageRemoveEntry(String key) {
            int removed = 0;
            synchronized (storage) {
                for (Map<String, String> entries : storage.values()) {
                    if (entries.remove(key) != null) removed++;
                }
            }
            return removed;
        }
        /** allBut keeps the default entry and removes every other; otherwise all go. */
        @Override public int storageRemoveMultipleEntries(boolean allBut) {
            int removed = 0;
            synchronized (storage) {
                for (Map<String, String> entries : storage.values()) {
                    for (Iterator<String> keys = entries.keySet().iterator(); keys.hasNext(); ) {
                        String key = keys.next();
                        if (allBut && DEFAULT_ENTRY.equals(key)) continue;
                        keys.remove();
                        removed++;
                    }
                }
            }
            return removed;
        }

        /** The config is read from the values held here; it needs a REST URL to talk to. */
        @Override public boolean readConfig() {
            if (text("RestUrl").isEmpty()) return false;
            appConfig = json("restUrl", text("RestUrl"), "authMechanism", text("AppConfigAuthMechanism"),
                "sendRetriesOnFailure", number("SendRetriesOnFailure"), "sendRetryInterval", decimal("SendRetryInterval"),
                "dataItemsPerSendAttempt", number("DataItemsPerSendAttempt"), "maximumCachedItems", number("MaximumCachedItems"));
            return true;
        }
        @Override public String get_AppConfig() { return appConfig; }

        @Override public String get_ApiToken() { return text("ApiToken"); }
        @Override public void set_ApiToken(String value) { put("ApiToken", value); }
        @Override public String get_ApiSecret() { return text("ApiSecret"); }
        @Override public void set_ApiSecret(String value) { put("ApiSecret", value); }
        @Override public String get_AppToken() { return text("AppToken"); }
        @Override public void set_AppToken(String value) { put("AppToken", value); }
        @Override public String get_OrgToken() { return text("OrgToken"); }
        @Override public void set_OrgToken(String value) { put("OrgToken", value); }
        @Override public String get_SSOAccessToken() { return text("SSOAccessToken"); }
        @Override public void set_SSOAccessToken(String value) { put("SSOAccessToken", value); }
        @Override public String get_AppID() { return text("AppID"); }
        @Override public void set_AppID(String value) { put("AppID", value); }
        @Override public String get_OrgID() { return text("OrgID"); }
        @Override public void set_OrgID(String value) { put("OrgID", value); }
        @Override public String get_AuthSecret() { return text("AuthSecret"); }
        @Override public void set_AuthSecret(String value) { put("AuthSecret", value); }
        @Override public String get_BuildType() { return text("BuildType"); }
        @Override public void set_BuildType(String value) { put("BuildType", value); }
        @Override public String get_DeviceID() { return text("DeviceID"); }
        @Override public void set_DeviceID(String value) { put("DeviceID", value); }
        @Override public String get_UserID() { return text("UserID"); }
        @Override public void set_UserID(String value) { put("UserID", value); }
        @Override public int get_Partner() { return number("Partner"); }
        @Override public void set_Partner(int value) { put("Partner", value); }
        @Override public String get_OsVersion() { return text("OsVersion"); }
        @Override public void set_OsVersion(String value) { put("OsVersion", value); }
        @Override public String get_IpAddress() { return text("IpAddress"); }
        @Override public void set_IpAddress(String value) { put("IpAddress", value); }
        @Override public String get_XrdmVersion() { return text("XrdmVersion"); }
        @Override public void set_XrdmVersion(String value) { put("XrdmVersion", value); }
        @Override public String get_AppVersion() { return text("AppVersion"); }
        @Override public void set_AppVersion(String value) { put("AppVersion", value); }
        @Override public String get_UnityVersion() { return text("UnityVersion"); }
        @Override public void set_UnityVersion(String value) { put("UnityVersion", value); }
        @Override public String get_AbxrLibType() { return text("AbxrLibType"); }
        @Override public void set_AbxrLibType(String value) { put("AbxrLibType", value); }
        @Override public String get_AbxrLibVersion() { return text("AbxrLibVersion"); }
        @Override public void set_AbxrLibVersion(String value) { put("AbxrLibVersion", value); }
        @Override public String get_DeviceModel() { return text("DeviceModel"); }
        @Override public void set_DeviceModel(String value) { put("DeviceModel", value); }
        @Override public void set_BuildFingerprint(String value) { put("BuildFingerprint", value); }
        @Override public String get_UserId() { return text("UserId"); }
        @Override public void set_UserId(String value) { put("UserId", value); }
        @Override public String get_Tags() { return text("Tags"); }
        @Override public void set_Tags(String value) { put("Tags", value); }
        @Override public String get_GeoLocation() { return text("GeoLocation"); }
        @Override public void set_GeoLocation(String value) { put("GeoLocation", value); }
        @Override public String get_SessionAuthMechanism() { return text("SessionAuthMechanism"); }
        @Override public void set_SessionAuthMechanism(String value) { put("SessionAuthMechanism", value); }
        @Override public String get_RestUrl() { return text("RestUrl"); }
        @Override public void set_RestUrl(String value) { put("RestUrl", value); }
        @Override public int get_SendRetriesOnFailure() { return number("SendRetriesOnFailure"); }
        @Override public void set_SendRetriesOnFailure(int value) { put("SendRetriesOnFailure", value); }
        @Override public double get_SendRetryInterval() { return decimal("SendRetryInterval"); }
        @Override public void set_SendRetryInterval(double value) { put("SendRetryInterval", value); }
        @Override public double get_SendNextBatchWait() { return decimal("SendNextBatchWait"); }
        @Override public void set_SendNextBatchWait(double value) { put("SendNextBatchWait", value); }
        @Override public double get_StragglerTimeout() { return decimal("StragglerTimeout"); }
        @Override public void set_StragglerTimeout(double value) { put("StragglerTimeout", value); }
        @Override public double get_PositionCapturePeriodicity() { return decimal("PositionCapturePeriodicity"); }
        @Override public void set_PositionCapturePeriodicity(double value) { put("PositionCapturePeriodicity", value); }
        @Override public double get_FrameRateCapturePeriodicity() { return decimal("FrameRateCapturePeriodicity"); }
        @Override public void set_FrameRateCapturePeriodicity(double value) { put("FrameRateCapturePeriodicity", value); }
        @Override public double get_TelemetryCapturePeriodicity() { return decimal("TelemetryCapturePeriodicity"); }
        @Override public void set_TelemetryCapturePeriodicity(double value) { put("TelemetryCapturePeriodicity", value); }
        @Override public int get_DataItemsPerSendAttempt() { return number("DataItemsPerSendAttempt"); }
        @Override public void set_DataItemsPerSendAttempt(int value) { put("DataItemsPerSendAttempt", value); }
        @Override public int get_StorageEntriesPerSendAttempt() { return number("StorageEntriesPerSendAttempt"); }
        @Override public void set_StorageEntriesPerSendAttempt(int value) { put("StorageEntriesPerSendAttempt", value); }
        @Override public double get_PruneSentItemsOlderThan() { return decimal("PruneSentItemsOlderThan"); }
        @Override public void set_PruneSentItemsOlderThan(double value) { put("PruneSentItemsOlderThan", value); }
        @Override public int get_MaximumCachedItems() { return number("MaximumCachedItems"); }
        @Override public void set_MaximumCachedItems(int value) { put("MaximumCachedItems", value); }
        @Override public boolean get_RetainLocalAfterSent() { return flag("RetainLocalAfterSent"); }
        @Override public void set_RetainLocalAfterSent(boolean value) { put("RetainLocalAfterSent", value); }
        @Override public boolean get_ReAuthenticateBeforeTokenExpires() { return flag("ReAuthenticateBeforeTokenExpires"); }
        @Override public void set_ReAuthenticateBeforeTokenExpires(boolean value) { put("ReAuthenticateBeforeTokenExpires", value); }
        @Override public int get_Persistence() { return number("Persistence"); }
        @Override public void set_Persistence(int value) { put("Persistence", value); }
        @Override public String get_AppConfigAuthMechanism() { return text("AppConfigAuthMechanism"); }
        @Override public void set_AppConfigAuthMechanism(String value) { put("AppConfigAuthMechanism", value); }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        created = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private int issueToken(boolean accepted) {
        lastAuthRejected = !accepted;
        if (!accepted) return 0;
        put("ApiToken", UUID.randomUUID().toString());
        put("TokenExpiration", System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SECONDS);
        return 1;
    }

    /** Queues one unsent item and reports it; returns how many items are now unsent. */
    private int queue(int level, String call, Object... args) {
        StringBuilder text = new StringBuilder(call).append('(');
        for (int i = 0; i < args.length; i++) text.append(i == 0 ? "" : ", ").append(args[i]);
        String item = text.append(')').toString();
        int count;
        synchronized (unsent) {
            unsent.add(item);
            count = unsent.size();
        }
        List<IArborInsightsCallback> listeners;
        synchronized (callbacks) {
            listeners = new ArrayList<>(callbacks);
        }
        for (IArborInsightsCallback callback : listeners) {
            try {
                callback.onEvent(level, item);
            } catch (RemoteException e) {
                synchronized (callbacks) {
                    callbacks.remove(callback);
                }
            }
        }
        return count;
    }

    private synchronized void put(String name, Object value) {
        properties.put(name, value);
    }

    private synchronized Object get(String name, Object fallback) {
        Object value = properties.get(name);
        return value == null ? fallback : value;
    }

    private String text(String name) { return (String) get(name, ""); }
    private int number(String name) { return (Integer) get(name, 0); }
    private long longNumber(String name) { return (Long) get(name, 0L); }
    private double decimal(String name) { return (Double) get(name, 0.0); }
    private boolean flag(String name) { return (Boolean) get(name, false); }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }
}
