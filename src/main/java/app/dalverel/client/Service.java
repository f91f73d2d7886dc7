/*
 * Wraps a connection to the service class app.dalverel.client.InsightsService, reached through the
 * IArborInsightsClient binder interface, and exposes its remote calls as local methods that catch
 * and log exceptions. bind() checks that the package is installed and calls bindService. The
 * ServiceConnection then turns the binder into the proxy, registers a log callback whose messages
 * gather in a bounded local buffer, and tells the Listener. Most other methods share one shape:
 * with no proxy they return a fallback, otherwise they forward the call, and on any exception they
 * log through MJPLOG and return that same fallback.
 */
package app.dalverel.client;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

import intf.xrdi.arborinsightsclient.IArborInsightsCallback;
import intf.xrdi.arborinsightsclient.IArborInsightsClient;

/**
 * One instance owns one binding: every bindService and unbindService call passes the same
 * serviceConnection object, so bind, unbind and the connection callbacks all read and write this
 * instance's fields.
 */
public class  Service
{
    /**
     * Connection notifications, called only from the ServiceConnection callbacks below and skipped
     * entirely when no listener was stored by bind.
     */
    public interface Listener
    {
        /**
         * Runs after the proxy field has been set, even when asInterface gave null or callback
         * registration failed, and before isBound turns true.
         */
        void onConnected();
        /**
         * Runs after the proxy has been cleared, so any forwarding call made from here already
         * takes its fallback path.
         */
        void onDisconnected();
    }

    /**
     * Supplies getPackageManager, bindService, unbindService, startService, stopService and
     * getSystemService for the life of this object.
     */
    private Context context;
    /**
     * Remote proxy: null before the first connection and after a disconnect, and the forwarding
     * methods check it before each remote call.
     */
    private IArborInsightsClient service;
    /**
     * True from onServiceConnected until onServiceDisconnected or a successful unbind(); it tracks
     * the live connection, while bindRequested tracks the registration.
     */
    private boolean isBound = false;
    /**
     * True from a bindService call until a successful unbind(), connected or not.
     */
    private boolean bindRequested = false;
    /**
     * Last listener handed to bind(); bindService() reuses it, and the connection callbacks read
     * whatever value it holds when they fire.
     */
    private Service.Listener listener;

    /**
     * Newest service log lines, capped at 1000 characters and guarded by synchronizing on the
     * builder itself, because the callback and the getters can run on different threads.
     */
    private StringBuilder logBuffer = new StringBuilder();
    /**
     * Created once in the constructor and registered with each new proxy, so after a reconnect the
     * same callback object is registered again.
     */
    private IArborInsightsCallback logCallback;

    /**
     * Android calls these after a successful bindService and again whenever the service's process
     * goes away or comes back; the binding stays registered until unbindService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName className, IBinder binder)
                {
                    MJPLOG.LogString("onServiceConnected()");

                    try
                    {
                        // asInterface wraps the raw binder as the proxy and returns null for a
                        // null binder, a case the check below only logs.
                        service = IArborInsightsClient.Stub.asInterface(binder);
                        if (service == null)
                            MJPLOG.LogString("[MILESTONE]onServiceConnected(): created service but it is null but nothing blew.");

                    }
                    catch(Exception ex)
                    {
                        MJPLOG.LogString("[MILESTONE]onServiceConnected() blew up on service = IArborInsightsClient.Stub.asInterface(binder); with exception: ", ex);
                    }

                    // Registration sits in its own try so that a failing registerCallback still
                    // lets the listener call and the isBound update run.
                    try
                    {
                        if(service != null && logCallback != null)
                        {
                            service.registerCallback(logCallback);
                        }
                    }
                    catch(Exception ex)
                    {
                        MJPLOG.LogString("[MILESTONE]Kablooey:  Failed to register callback", ex);
                    }

                    // isBound is set only after the listener returns, so isServiceBound() or
                    // serviceIsFullyInitialized() called from inside onConnected still report
                    // false.
                    if(listener != null)
                        listener.onConnected();
                    // Set even when the proxy is null, which is why serviceIsFullyInitialized()
                    // checks the proxy as well as this flag.
                    isBound = true;
                }

                @Override
                public void onServiceDisconnected(ComponentName className)
                {
                    MJPLOG.LogString("onServiceDisconnected");
                    // Clearing the proxy sends every forwarding method down its fallback path
                    // until onServiceConnected runs again.
                    service = null;
                    if(listener != null)
                        listener.onDisconnected();
                    // The binding stays registered after a disconnect, so a later unbind() still
                    // calls unbindService.
                    isBound = false;
                }
            };

    public Service(Context con)
    {
        context = con;

        // The stub lives as long as this object; onEvent may be called on a thread other than the
        // one reading the logs, which is why the buffer work below is locked.
        logCallback = new IArborInsightsCallback.Stub()
        {
            @Override
            public void onEvent(int level, String message)
            {
                // Also log locally
                MJPLOG.LogString("Service Log [" + level + "]: " + message);

                // Appending and trimming happen under one lock, so getServiceLogs and
                // clearServiceLogs never see the buffer between the two steps.
                synchronized(logBuffer)
                {
                    logBuffer.append("[").append(level).append("] ").append(message).append("\n");

                    // Keep buffer size reasonable (last 1000 characters)
                    if(logBuffer.length() > 1000)
                    {
                        // Keeps exactly the last 1000 characters: with 1040 characters after an
                        // append, keepFrom is 40 and delete(0, 40) drops the oldest 40. The cut
                        // ignores line breaks, so the first remaining line may be partial.
                        int keepFrom = logBuffer.length() - 1000;
                        logBuffer.delete(0, keepFrom);
                    }
                }
            }
        };
    }

    /**
     * Shared body of both bind overloads; it returns bindService's own result, or false when the
     * package lookup fails or anything in the bind throws.
     */
    private boolean bindGuts(Service.Listener listener, String appid)
    {
        // The listener is replaced before any check, so even a failed bind leaves it stored for
        // later connection callbacks and for bindService().
        this.listener = listener;
        String targetClassName = "app.dalverel.client.InsightsService";
        Intent intent = new Intent();
        // An explicit component intent: both package and class are fixed, so the bind never
        // depends on matching by action.
        intent.setClassName("app.dalverel.client", targetClassName);

        try
        {
            // Check if package is installed
            try
            {
                PackageManager pm = context.getPackageManager();
                // getPackageInfo throws when the package is absent; the inner catch then returns
                // false before bindService, leaving bindRequested as it was.
                pm.getPackageInfo("app.dalverel.client", 0);
                MJPLOG.LogString("Service package is installed");
            }
            catch(Exception ex)
            {
                MJPLOG.LogString("Service package NOT installed - install insights-service-app APK first", ex);
                return false;
            }

            // BIND_AUTO_CREATE creates the service if it is not running; the call returns at once,
            // and the proxy arrives later through onServiceConnected.
            boolean bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // Set even when bindService returned false, so unbind() will still hand the connection
            // to unbindService; it stays unset only when bindService throws.
            bindRequested = true;
            return bound;
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("[MILESTONE]Kablooey:  Failed to bind service", ex);
            return false;
        }
    }

    /**
     * Both overloads go through bindGuts, so listener handling, the package check and the flag
     * updates are identical for them.
     */
    public boolean bind(Service.Listener listener)
    {
        return bindGuts(listener, null);
    }

    public boolean bind(Service.Listener listener, String appid)
    {
        return bindGuts(listener, appid);
    }

    /**
     * Releases the binding registered by bindGuts. On success both flags clear; the proxy field is
     * not touched here, and Android does not call onServiceDisconnected for an explicit unbind.
     */
    public void unbind()
    {
        // A bind that has not connected yet, or whose service died, is unbound as well.
        if (bindRequested)
        {
            MJPLOG.LogString("About to attempt unbind service");
            try
            {
                // If unbindService throws, for example because the connection is not registered,
                // both flags stay set and a later unbind() tries again.
                context.unbindService(serviceConnection);
                isBound = false;
                // Cleared only after unbindService returns, so a throw above leaves the
                // registration recorded.
                bindRequested = false;
            }
            catch(Exception ex)
            {
                MJPLOG.LogString("Kablooey:  Failed to unbind service", ex);
            }
        }
    }

    /**
     * Starts the component with an explicit intent carrying both an action and the same class as
     * the bind intent, so the service can run apart from any binding.
     */
    public void startService()
    {
        try
        {
            Intent intent = new Intent("app.dalverel.client.IArborInsightsClient").setClassName("app.dalverel.client", "app.dalverel.client.InsightsService");
            context.startService(intent);
            MJPLOG.LogString("[MILESTONE]About to attempt stopService");
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  Failed to start service", ex);
        }
    }

    /**
     * Asks the system to stop the same component; while a BIND_AUTO_CREATE binding from this
     * object is still registered, the service keeps running until unbind().
     */
    public void stopService()
    {
        MJPLOG.LogString("About to attempt stopService");
        try
        {
            Intent intent = new Intent("app.dalverel.client.IArborInsightsClient").setClassName("app.dalverel.client", "app.dalverel.client.InsightsService");
            context.stopService(intent);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  Failed to stop service", ex);
        }
    }

    /**
     * Rebinds with the listener stored by the last bind call; before any bind that listener is
     * null, so connection events reach no one.
     */
    public boolean bindService()
    {
        return bind(listener);
    }

    /**
     * Alias for unbind() with the same flag handling and logging.
     */
    public void unbindService()
    {
        unbind();
    }

    /**
     * Unlike the other forwarders this ignores any remote result: it returns 1 once the call
     * completes, and 0 when there is no proxy or the call throws.
     */
    public int basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString)
    {
        try
        {
            if (service != null)
                service.basicTypes(anInt, aLong, aBoolean, aFloat, aDouble, aString);
            else
                return 0;
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  basicTypes blew.", ex);
            return 0;
        }
        return 1;
    }

    /**
     * Three outcomes: the remote string, a fixed diagnostic text when there is no proxy, or an
     * empty string after an exception, so callers can tell a missing connection from a failed
     * call.
     */
    public String whatTimeIsIt()
    {
        try
        {
            if (service != null)
                return service.whatTimeIsIt();
            else
                return "whatTimeIsIt():  The service object is null in Service.java";
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  Failed to get time", ex);
        }
        return "";
    }

    /**
     * Needs both a proxy and isBound before asking the service; each of the three failures, a
     * thrown remote call included, yields false.
     */
    public boolean serviceIsFullyInitialized()
    {
        try
        {
            if (service == null)
            {
                MJPLOG.LogString("serviceIsFullyInitialized() returning false: service is null");
                return false;
            }
            // isBound can lag the proxy, since it turns true only after onConnected returns, so
            // the proxy check alone is not enough.
            if(!isBound)
            {
                MJPLOG.LogString("serviceIsFullyInitialized() returning false: not bound");
                return false;
            }

            return service.serviceIsFullyInitialized();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("serviceIsFullyInitialized() exception: ", ex);
        }
        return false;
    }

    // Java-friendly getters for service state
    public boolean isServiceBound()
    {
        // Reads the local flag only; it reflects the connection callbacks and unbind(), not a
        // query to the system.
        return isBound;
    }

    public boolean isServiceAvailable()
    {
        // Checks only the proxy field, independent of isBound and bindRequested.
        return service != null;
    }

    // Get all captured service logs
    public String getServiceLogs()
    {
        synchronized(logBuffer)
        {
            // toString builds a new String under the lock, so later appends by the callback do not
            // change the returned text.
            return logBuffer.toString();
        }
    }

    // Clear service logs buffer
    public void clearServiceLogs()
    {
        synchronized(logBuffer)
        {
            // setLength(0) empties the builder in place; the callback keeps appending to the same
            // builder afterward.
            logBuffer.setLength(0);
        }
    }

    public boolean isServiceRunning()
    {
        try
        {
            // Any exception from this lookup or the scan below is caught and reported as not
            // running.
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE places no cap on the list length.
            for (ActivityManager.RunningServiceInfo runningService : manager.getRunningServices(Integer.MAX_VALUE))
            {
                // Compares only the class name of each running service, not its package; on recent
                // Android versions getRunningServices lists only the caller's own services.
                if ("app.dalverel.client.InsightsService".equals(runningService.service.getClassName()))
                {
                    MJPLOG.LogString("Service is running");
                    return true;
                }
            }
            MJPLOG.LogString("Service is NOT running");
            return false;
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Failed to check if service is running", ex);
            return false;
        }
    }

    /**
     * Returns an empty string when there is no proxy and when the call throws, so an empty result
     * looks the same as an empty reply from the service.
     */
    public String authRequest(String clientUrl, String clientToken)
    {
        try
        {
            if (service == null)
            {
                return "";
            }

            // Both parameters become empty strings when null, so the service always receives
            // non-null values here.
            if (clientUrl == null)
                clientUrl = "";
            if (clientToken == null)
                clientToken = "";

            return service.authRequest(clientUrl, clientToken);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  authRequest() blew.", ex);
        }
        return "";
    }

    /**
     * A missing proxy or a thrown call reads as false, the same as a service answer of false.
     */
    public boolean getLastAuthRejected()
    {
        try
        {
            if (service != null)
                return service.getLastAuthRejected();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  getLastAuthRejected() blew.", ex);
        }
        return false;
    }

    /**
     * Returns the service's code, or 0 without a proxy or after an exception; all five arguments
     * pass through unchanged, nulls included.
     */
    public int authenticate( String orgID, String appID, String userID, String deviceID, int partner)
    {
        try
        {
            if (service != null)
               return service.authenticate( orgID, appID, userID, deviceID, partner);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  authenticate() blew.", ex);
        }
        return 0;
    }

    /**
     * Forwards with no arguments; the fallback 0 cannot be told apart from a service result of 0.
     */
    public int finalAuthenticate()
    {
        try
        {
            if (service != null)
                return service.finalAuthenticate();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  finalAuthenticate() blew.", ex);
        }
        return 0;
    }

    /**
     * Both tokens are turned into empty strings when null, but only once a proxy exists; without
     * one it returns 0 and the tokens are not sent.
     */
    public int setAuthFromHandoff(String orgToken, String appToken)
    {
        try
        {
            if (service != null)
            {
                if (orgToken == null)
                    orgToken = "";
                if (appToken == null)
                    appToken = "";

                return service.setAuthFromHandoff(orgToken, appToken);
            }
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  setAuthFromHandoff() blew.", ex);
        }
        return 0;
    }

    /**
     * Passes ssoToken as given, null included, unlike setAuthFromHandoff, which replaces nulls.
     */
    public int reAuthenticate(String ssoToken)
    {
        try
        {
            if (service != null)
                return service.reAuthenticate(ssoToken);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  reAuthenticate() blew.", ex);
        }
        return 0;
    }

    /**
     * The service's own result passes through; 0 covers both a missing proxy and a thrown call.
     */
    public int forceSendUnsent()
    {
        try
        {
            if (service != null)
                return service.forceSendUnsent();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  forceSendUnsent() blew.", ex);
        }
        return 0;
    }

    /**
     * Drops the remote result and always returns 0, whether the call ran, there was no proxy or it
     * threw.
     */
    public int captureTimeStamp()
    {
        try
        {
            if (service != null)
                service.captureTimeStamp();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  captureTimeStamp() blew.", ex);
        }
        return 0;
    }

    /**
     * Same return rule as captureTimeStamp: always 0, so the value carries no information.
     */
    public int unCaptureTimeStamp()
    {
        try
        {
            if (service != null)
                service.unCaptureTimeStamp();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  unCaptureTimeStamp() blew.", ex);
        }
        return 0;
    }

    /**
     * The logging forwarders come in plain and Blocking pairs, each calling the remote method of
     * the same name and returning its result, or 0 without a proxy or on exception.
     */
    public int logDebug(String category, String msg)
    {
        try
        {
            if (service != null)
                return service.logDebug(category, msg);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  logDebug() blew.", ex);
        }
        return 0;
    }

    /**
     * This wrapper adds no waiting of its own; it differs from logDebug only in the remote method
     * it calls.
     */
    public int logDebugBlocking(String category, String msg)
    {
        try
        {
            if (service != null)
                return service.logDebugBlocking(category, msg);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  logDebugBlocking() blew.", ex);
        }
        return 0;
    }

    /**
     * Category and message pass through unchanged, nulls included; nothing is normalized in these
     * log forwarders.
     */
    public int logInfo(String category, String msg)
    {
        try
        {
            if (service != null)
                return service.logInfo(category, msg);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  logInfo() blew.", ex);
        }
        return 0;
    }

    /**
     * Same wrapper as logInfo apart from the remote method; a 0 return may mean the call never
     * left this process.
     */
    public int logInfoBlocking(String category, String msg)
    {
        try
        {
            if (service != null)
                return service.logInfoBlocking(category, msg);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  logInfoBlocking() blew.", ex);
        }
        return 0;
    }

    /**
     * When there is no proxy the warning is neither sent nor written to the local log; only the
     * returned 0 shows it.
     */
    public int logWarn(String category, String msg)
    {
        try
        {
            if (service != null)
                return service.logWarn(category, msg);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  logWarn() blew.", ex);
        }
        return 0;
    }

    /**
     * Differs from logWarn only in the remote method it calls; the fallback is the same 0.
     */
    public int logWarnBlocking(String category, String msg)
    {
        try
        {
            if (service != null)
                return service.logWarnBlocking(category, msg);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  logWarnBlocking() blew.", ex);
        }
        return 0;
    }

    /**
     * On an exception only the failure note goes to MJPLOG; the error message being sent is not
     * copied into the local log.
     */
    public int logError(String category, String msg)
    {
        try
        {
            if (service != null)
                return service.logError(category, msg);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  logError() blew.", ex);
        }
        return 0;
    }

    /**
     * Same handling as logError, with the remote Blocking variant.
     */
    public int logErrorBlocking(String category, String msg)
    {
        try
        {
            if (service != null)
                return service.logErrorBlocking(category, msg);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  logErrorBlocking() blew.", ex);
        }
        return 0;
    }

    /**
     * A critical message sent while disconnected is dropped silently apart from the 0 return, just
     * like the lower levels.
     */
    public int logCritical(String category, String msg)
    {
        try
        {
            if (service != null)
                return service.logCritical(category, msg);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  logCritical() blew.", ex);
        }
        return 0;
    }

    /**
     * Blocking counterpart of logCritical with identical fallback and exception handling.
     */
    public int logCriticalBlocking(String category, String msg)
    {
        try
        {
            if (service != null)
                return service.logCriticalBlocking(category, msg);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  logCriticalBlocking() blew.", ex);
        }
        return 0;
    }

    /**
     * Event forwarders follow the same plain and Blocking pairing as the log methods, with
     * category and message passed as given.
     */
    public int event(String category, String message)
    {
        try
        {
            if (service != null)
                return service.event(category, message);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  event() blew.", ex);
        }
        return 0;
    }

    /**
     * Returns the remote result of the Blocking variant, or 0 when disconnected or after an
     * exception.
     */
    public int eventBlocking(String category, String message)
    {
        try
        {
            if (service != null)
                return service.eventBlocking(category, message);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  eventBlocking() blew.", ex);
        }
        return 0;
    }

    /**
     * Assessment, objective, interaction and level events each have a Start and a Complete form;
     * every Complete form except eventLevelComplete also carries an int score.
     */
    public int eventAssessmentStart(String assessmentStartName, String typeIdentifier)
    {
        try
        {
            if (service != null)
                return service.eventAssessmentStart(assessmentStartName, typeIdentifier);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  eventAssessmentStart() blew.", ex);
        }
        return 0;
    }

    /**
     * score is forwarded as an int with no range check here; typeIdentifier and the names pass
     * through as given.
     */
    public int eventAssessmentComplete(String assessmentName, String assessmentCompleteName, int score, String typeIdentifier)
    {
        try
        {
            if (service != null)
                return service.eventAssessmentComplete(assessmentName, assessmentCompleteName, score, typeIdentifier);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  eventAssessmentComplete() blew.", ex);
        }
        return 0;
    }

    /**
     * Both names are forwarded unchanged; 0 is returned when the proxy is missing or the call
     * throws.
     */
    public int eventObjectiveStart(String assessmentName, String objectiveName)
    {
        try
        {
            if (service != null)
                return service.eventObjectiveStart(assessmentName, objectiveName);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  eventObjectiveStart() blew.", ex);
        }
        return 0;
    }

    /**
     * Same argument shape as eventAssessmentComplete, with objectiveName in place of
     * assessmentCompleteName.
     */
    public int eventObjectiveComplete(String assessmentName, String objectiveName, int score, String typeIdentifier)
    {
        try
        {
            if (service != null)
                return service.eventObjectiveComplete(assessmentName, objectiveName, score, typeIdentifier);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  eventObjectiveComplete() blew.", ex);
        }
        return 0;
    }

    /**
     * Forwards the assessment and interaction names unchanged, with the usual 0 fallback.
     */
    public int eventInteractionStart(String assessmentName, String interactionName)
    {
        try
        {
            if (service != null)
                return service.eventInteractionStart(assessmentName, interactionName);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  eventInteractionStart() blew.", ex);
        }
        return 0;
    }

    /**
     * The only event here with an interactionType argument; all five values go through unchecked.
     */
    public int eventInteractionComplete(String assessmentName, String interactionName, String interactionType, int score, String typeIdentifier)
    {
        try
        {
            if (service != null)
                return service.eventInteractionComplete(assessmentName, interactionName, interactionType, score, typeIdentifier);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  eventInteractionComplete() blew.", ex);
        }
        return 0;
    }

    /**
     * Level start takes just the assessment and level names, forwarded as given.
     */
    public int eventLevelStart(String assessmentName, String levelName)
    {
        try
        {
            if (service != null)
                return service.eventLevelStart(assessmentName, levelName);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  eventLevelStart() blew.", ex);
        }
        return 0;
    }

    /**
     * Carries a typeIdentifier but no score, unlike the other Complete events.
     */
    public int eventLevelComplete(String assessmentName, String levelName, String typeIdentifier)
    {
        try
        {
            if (service != null)
                return service.eventLevelComplete(assessmentName, levelName, typeIdentifier);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  eventLevelComplete() blew.", ex);
        }
        return 0;
    }

    /**
     * prompt, pastMessages and llmProvider pass through as given; the int result comes from the
     * service, or 0 when disconnected or on exception.
     */
    public int addAIProxy(String prompt, String pastMessages, String llmProvider)
    {
        try
        {
            if (service != null)
                return service.addAIProxy( prompt,  pastMessages,  llmProvider);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  addAIProxy() blew.", ex);
        }
        return 0;
    }

    /**
     * Same arguments and fallback as addAIProxy, calling the remote Blocking variant instead.
     */
    public int addAIProxyBlocking(String prompt, String pastMessages, String llmProvider)
    {
        try
        {
            if (service != null)
                return service.addAIProxyBlocking( prompt,  pastMessages,  llmProvider);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  addAIProxyBlocking() blew.", ex);
        }
        return 0;
    }

    /**
     * name and data go to the service unchanged, with no null handling here.
     */
    public int addTelemetryEntry(String name, String data)
    {
        try
        {
            if (service != null)
                return service.addTelemetryEntry( name,  data);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  addTelemetryEntry() blew.", ex);
        }
        return 0;
    }

    /**
     * Blocking counterpart of addTelemetryEntry with the same 0 fallback.
     */
    public int addTelemetryEntryBlocking(String name, String data)
    {
        try
        {
            if (service != null)
                return service.addTelemetryEntryBlocking( name,  data);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  addTelemetryEntryBlocking() blew.", ex);
        }
        return 0;
    }


    // get & set
    public String get_ApiToken()
    {
        // Getters in this section return an empty string without a proxy or on exception, so an
        // empty value may also mean the connection is down.
        try
        {
            if (service != null)
                return service.get_ApiToken();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_ApiToken() blew.", ex);
        }
        return "";
    }

    /**
     * Returns 0 whatever happens; the new value is forwarded as given, null included.
     */
    public int set_ApiToken(String newApiToken)
    {
        try
        {
            if (service != null)
                service.set_ApiToken(newApiToken);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_ApiToken() blew.", ex);
        }
        return 0;
    }

    /**
     * Same empty-string fallback as the other getters.
     */
    public String get_ApiSecret()
    {
        try
        {
            if (service != null)
                return service.get_ApiSecret();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_ApiSecret() blew.", ex);
        }
        return "";
    }

    /**
     * Like set_ApiToken, the constant 0 return does not show whether the value reached the
     * service.
     */
    public int set_ApiSecret(String newApiSecret)
    {
        try
        {
            if (service != null)
                service.set_ApiSecret(newApiSecret);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_ApiSecret() blew.", ex);
        }
        return 0;
    }

    /**
     * An empty result can mean no token is set or that the service could not be reached.
     */
    public String get_AppToken()
    {
        try
        {
            if (service != null)
                return service.get_AppToken();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_AppToken() blew.", ex);
        }
        return "";
    }

    /**
     * Returns nothing, unlike most setters here, which return a constant 0.
     */
    public void set_AppToken(String newAppToken)
    {
        try
        {
            if (service != null)
                service.set_AppToken(newAppToken);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_AppToken() blew.", ex);
        }
    }

    /**
     * Forwards with the same empty-string fallback as the other token getters.
     */
    public String get_OrgToken()
    {
        try
        {
            if (service != null)
                return service.get_OrgToken();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_OrgToken() blew.", ex);
        }
        return "";
    }

    /**
     * Also returns void; the value is forwarded unchanged, null included.
     */
    public void set_OrgToken(String newOrgToken)
    {
        try
        {
            if (service != null)
                service.set_OrgToken(newOrgToken);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_OrgToken() blew.", ex);
        }
    }

    /**
     * Private, so only code inside this class can call it; same empty-string fallback as the
     * public getters.
     */
    private String get_SSOAccessToken()
    {
        try
        {
            if (service != null)
                return service.get_SSOAccessToken();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_SSOAccessToken() blew.", ex);
        }
        return "";
    }

    /**
     * Forwards the token as given; failures show up only in the local log.
     */
    public void set_SSOAccessToken(String newSSOAccessToken)
    {
        try
        {
            if (service != null)
                service.set_SSOAccessToken(newSSOAccessToken);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_SSOAccessToken() blew.", ex);
        }
    }

    /**
     * Empty string when disconnected or on exception.
     */
    public String get_AppID()
    {
        try
        {
            if (service != null)
                return service.get_AppID();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_AppID() blew.", ex);
        }
        return "";
    }

    /**
     * Replaces a null newAppID with an empty string, but only once a proxy exists; the return is 0
     * in every case.
     */
    public int set_AppID(String newAppID)
    {
        try
        {
            if (service != null)
            {
                // Ensure non-null for string parameters
                if (newAppID == null)
                    newAppID = "";

                service.set_AppID(newAppID);
            }
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_AppID() blew.", ex);
        }
        return 0;
    }

    /**
     * Same fallback rules as get_AppID.
     */
    public String get_OrgID()
    {
        try
        {
            if (service != null)
                return service.get_OrgID();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_OrgID() blew.", ex);
        }
        return "";
    }

    /**
     * Nulls become empty strings before the remote call, as in set_AppID.
     */
    public int set_OrgID(String newOrgID)
    {
        try
        {
            if (service != null)
            {
                // Ensure non-null for string parameters
                if (newOrgID == null)
                    newOrgID = "";

                service.set_OrgID(newOrgID);
            }
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_OrgID() blew.", ex);
        }
        return 0;
    }

    // Authorization members

    public String get_AuthSecret()
    {
        // Empty string when there is no proxy or the call throws.
        try
        {
            if (service != null)
                return service.get_AuthSecret();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_AuthSecret() blew.", ex);
        }
        return "";
    }

    /**
     * A null secret is sent as an empty string; the return is always 0.
     */
    public int set_AuthSecret(String newSecret)
    {
        try
        {
            if (service != null)
            {
                // Ensure non-null for string parameters
                if (newSecret == null)
                    newSecret = "";

                service.set_AuthSecret(newSecret);
            }
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_AuthSecret() blew.", ex);
        }
        return 0;
    }

    /**
     * Empty string when disconnected, the same as an unset build type would look.
     */
    public String get_BuildType()
    {
        try
        {
            if (service != null)
                return service.get_BuildType();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_BuildType() blew.", ex);
        }
        return "";
    }

    /**
     * Returns void but still turns a null value into an empty string before forwarding.
     */
    public void set_BuildType(String newValue)
    {
        try
        {
            if (service != null)
            {
                // Ensure non-null for string parameters
                if (newValue == null)
                    newValue = "";

                service.set_BuildType(newValue);
            }
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_BuildType() blew.", ex);
        }
    }

    /**
     * Same empty-string fallback as the other identity getters.
     */
    public String get_DeviceID()
    {
        try
        {
            if (service != null)
                return service.get_DeviceID();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_DeviceID() blew.", ex);
        }
        return "";
    }

    /**
     * Unlike set_AppID, a null value is forwarded as null.
     */
    public int set_DeviceID(String newValue)
    {
        try
        {
            if (service != null)
                service.set_DeviceID(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_DeviceID() blew.", ex);
        }
        return 0;
    }

    /**
     * Forwards to get_UserID; an empty string also covers a missing proxy.
     */
    public String get_UserID()
    {
        try
        {
            if (service != null)
                return service.get_UserID();
        }
        catch (Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_UserID() blew.", ex);
        }
        return "";
    }

    /**
     * Forwards the value unchanged, nulls included, and returns 0 in every case.
     */
    public int set_UserID(String newValue)
    {
        try
        {
            if (service != null)
                service.set_UserID(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_UserID() blew.", ex);
        }
        return 0;
    }

    /**
     * The int literal 0 widens to a long fallback, so 0 means either no proxy, a thrown call or a
     * stored value of 0.
     */
    public long get_TokenExpiration()
    {
        try
        {
            if (service != null)
                return service.get_TokenExpiration();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_TokenExpiration() blew.", ex);
        }
        return 0;
    }

    /**
     * The long is forwarded without validation.
     */
    public int set_TokenExpiration(long newValue)
    {
        try
        {
            if (service != null)
                service.set_TokenExpiration(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_TokenExpiration() blew.", ex);
        }
        return 0;
    }

    /**
     * false when disconnected, so without a connection a caller cannot learn that expiry is near.
     */
    public boolean tokenExpirationImminent()
    {
        try
        {
            if (service != null)
                return service.tokenExpirationImminent();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  tokenExpirationImminent() blew.", ex);
        }
        return false;
    }

    /**
     * Fallback 0 cannot be told apart from a service value of 0.
     */
    public int get_Partner()
    {
        try
        {
            if (service != null)
                return service.get_Partner();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_Partner() blew.", ex);
        }
        return 0;
    }
    /**
     * Forwards any int, with no range check here.
     */
    public int set_Partner(int newValue)
    {
        try
        {
            if (service != null)
                service.set_Partner(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_Partner() blew.", ex);
        }
        return 0;
    }

    // Environmental members
    public String get_OsVersion()
    {
        // Empty string when there is no proxy or the call throws.
        try
        {
            if (service != null)
                return service.get_OsVersion();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_OsVersion() blew.", ex);
        }
        return "";
    }

    /**
     * Forwarded unchanged, null included; returns 0 regardless.
     */
    public int set_OsVersion(String newValue)
    {
        try
        {
            if (service != null)
                service.set_OsVersion(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_OsVersion() blew.", ex);
        }
        return 0;
    }

    /**
     * Same empty-string fallback as the other environment getters.
     */
    public String get_IpAddress()
    {
        try
        {
            if (service != null)
                return service.get_IpAddress();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_IpAddress() blew.", ex);
        }
        return "";
    }

    /**
     * Forwarded as given; the wrapper does not check the format of the value.
     */
    public int set_IpAddress(String newValue)
    {
        try
        {
            if (service != null)
                service.set_IpAddress(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_IpAddress() blew.", ex);
        }
        return 0;
    }

    /**
     * Empty string when disconnected or after an exception.
     */
    public String get_XrdmVersion()
    {
        try
        {
            if (service != null)
                return service.get_XrdmVersion();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_XrdmVersion() blew.", ex);
        }
        return "";
    }

    /**
     * Returns 0 in every case, success or failure.
     */
    public int set_XrdmVersion(String newValue)
    {
        try
        {
            if (service != null)
                service.set_XrdmVersion(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_XrdmVersion() blew.", ex);
        }
        return 0;
    }

    /**
     * Same empty-string fallback.
     */
    public String get_AppVersion()
    {
        try
        {
            if (service != null)
                return service.get_AppVersion();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_AppVersion() blew.", ex);
        }
        return "";
    }

    /**
     * Forwards the value unchanged and returns 0.
     */
    public int set_AppVersion(String newValue)
    {
        try
        {
            if (service != null)
                service.set_AppVersion(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_AppVersion() blew.", ex);
        }
        return 0;
    }


    /**
     * Empty string covers both a missing proxy and a thrown call.
     */
    public String get_UnityVersion()
    {
        try
        {
            if (service != null)
                return service.get_UnityVersion();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_UnityVersion() blew.", ex);
        }
        return "";
    }

    /**
     * Returns 0 regardless of outcome.
     */
    public int set_UnityVersion(String newValue)
    {
        try
        {
            if (service != null)
                service.set_UnityVersion(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_UnityVersion() blew.", ex);
        }
        return 0;
    }

    /**
     * Same empty-string fallback as the surrounding getters.
     */
    public String get_AbxrLibType()
    {
        try
        {
            if (service != null)
                return service.get_AbxrLibType();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_AbxrLibType() blew.", ex);
        }
        return "";
    }

    /**
     * Forwarded as given, null included.
     */
    public int set_AbxrLibType(String newValue)
    {
        try
        {
            if (service != null)
                service.set_AbxrLibType(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_AbxrLibType() blew.", ex);
        }
        return 0;
    }

    /**
     * Empty string when the proxy is missing or the call throws.
     */
    public String get_AbxrLibVersion()
    {
        try
        {
            if (service != null)
                return service.get_AbxrLibVersion();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_AbxrLibVersion() blew.", ex);
        }
        return "";
    }

    /**
     * Returns 0 whether or not the value reached the service.
     */
    public int set_AbxrLibVersion(String newValue)
    {
        try
        {
            if (service != null)
                service.set_AbxrLibVersion(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_AbxrLibVersion() blew.", ex);
        }
        return 0;
    }

    /**
     * Same fallback rules as the other environment getters.
     */
    public String get_DeviceModel()
    {
        try
        {
            if (service != null)
                return service.get_DeviceModel();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_DeviceModel() blew.", ex);
        }
        return "";
    }

    /**
     * Forwards unchanged and returns a constant 0.
     */
    public int set_DeviceModel(String newValue)
    {
        try
        {
            if (service != null)
                service.set_DeviceModel(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_DeviceModel() blew.", ex);
        }
        return 0;
    }

    /**
     * Forwards the value unchanged, null included, and returns 0 in every case.
     */
    public int set_BuildFingerprint(String newValue)
    {
        try
        {
            if (service != null)
                service.set_BuildFingerprint(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_BuildFingerprint() blew.", ex);
        }
        return 0;
    }

    /**
     * Calls the remote get_UserId, a method distinct from get_UserID above; this wrapper does not
     * relate the two.
     */
    public String get_UserId()
    {
        try
        {
            if (service != null)
                return service.get_UserId();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_UserId() blew.", ex);
        }
        return "";
    }

    /**
     * Calls the remote set_UserId, not set_UserID; returns 0 regardless.
     */
    public int set_UserId(String newValue)
    {
        try
        {
            if (service != null)
                service.set_UserId(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_UserId() blew.", ex);
        }
        return 0;
    }

    /**
     * Empty string when disconnected or on exception.
     */
    public String get_Tags()
    {
        try
        {
            if (service != null)
                return service.get_Tags();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_Tags() blew.", ex);
        }
        return "";
    }

    /**
     * The tag string is forwarded as given; no parsing happens here.
     */
    public int set_Tags(String newValue)
    {
        try
        {
            if (service != null)
                service.set_Tags(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_Tags() blew.", ex);
        }
        return 0;
    }

    /**
     * Same empty-string fallback.
     */
    public String get_GeoLocation()
    {
        try
        {
            if (service != null)
                return service.get_GeoLocation();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_GeoLocation() blew.", ex);
        }
        return "";
    }

    /**
     * Forwarded unchanged with the constant 0 return.
     */
    public int set_GeoLocation(String newValue)
    {
        try
        {
            if (service != null)
                service.set_GeoLocation(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_GeoLocation() blew.", ex);
        }
        return 0;
    }

    /**
     * Empty string covers a missing proxy and a thrown call alike.
     */
    public String get_SessionAuthMechanism()
    {
        try
        {
            if (service != null)
                return service.get_SessionAuthMechanism();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_SessionAuthMechanism() blew.", ex);
        }
        return "";
    }

    /**
     * Returns 0 whatever the outcome.
     */
    public int set_SessionAuthMechanism(String newValue)
    {
        try
        {
            if (service != null)
                service.set_SessionAuthMechanism(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_SessionAuthMechanism() blew.", ex);
        }
        return 0;
    }

    // Local storage getters and setters
    public String storageGetDefaultEntryAsString()
    {
        // Empty string when there is no proxy or the call throws, the same as an empty stored
        // entry.
        try
        {
            if (service != null)
            {
                return service.storageGetDefaultEntryAsString();
            }
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  storageGetDefaultEntryAsString() blew.", ex);
        }
        return "";
    }

    /**
     * key and scope become empty strings when null, but only once a proxy exists.
     */
    public String storageGetEntryAsString(String key, String scope)
    {
        try
        {
            if (service != null)
            {
                // Ensure non-null for string parameters
                if (key == null)
                    key = "";
                if (scope == null)
                    scope = "";

                return service.storageGetEntryAsString(key, scope);
            }
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  storageGetEntryAsString() blew.", ex);
        }
        return "";
    }

    /**
     * value and scope go through unnormalized, unlike storageGetEntryAsString; the service's
     * result, or 0, is returned.
     */
    public int storageSetDefaultEntryFromString(String value, boolean compressed, String scope, boolean scope_admin_required)
    {
        try
        {
            if (service != null)
                return service.storageSetDefaultEntryFromString(value, compressed, scope, scope_admin_required);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  storageSetDefaultEntryFromString() blew.", ex);
        }
        return 0;
    }

    /**
     * key, value and scope are passed as given, nulls included, along with both flags.
     */
    public int storageSetEntryFromString(String key, String value, boolean compressed, String scope, boolean scope_admin_required)
    {
        try
        {
            if (service != null)
                return service.storageSetEntryFromString(key, value, compressed, scope, scope_admin_required);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  storageSetEntryFromString() blew.", ex);
        }
        return 0;
    }

    /**
     * Returns the service's result, or 0 when disconnected or on exception.
     */
    public int storageRemoveDefaultEntry()
    {
        try
        {
            if (service != null)
                return service.storageRemoveDefaultEntry();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  storageRemoveDefaultEntry() blew.", ex);
        }
        return 0;
    }

    /**
     * key is forwarded unchanged, null included.
     */
    public int storageRemoveEntry(String key)
    {
        try
        {
            if (service != null)
                return service.storageRemoveEntry(key);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  storageRemoveEntry() blew.", ex);
        }
        return 0;
    }

    /**
     * The allBut flag passes straight to the service, which decides its effect.
     */
    public int storageRemoveMultipleEntries(boolean allBut)
    {
        try
        {
            if (service != null)
                return service.storageRemoveMultipleEntries(allBut);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  storageRemoveMultipleEntries() blew.", ex);
        }
        return 0;
    }

    /**
     * Empty string when the proxy is missing or the call throws.
     */
    public String get_RestUrl()
    {
        try
        {
            if (service != null)
                return service.get_RestUrl();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_RestUrl() blew.", ex);
        }
        return "";
    }

    /**
     * The URL is forwarded as given, without validation here.
     */
    public int set_RestUrl(String newValue)
    {
        try
        {
            if (service != null)
                service.set_RestUrl(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_RestUrl() blew.", ex);
        }
        return 0;
    }

    /**
     * Fallback 0 cannot be told apart from a configured count of 0.
     */
    public int get_SendRetriesOnFailure()
    {
        try
        {
            if (service != null)
                return service.get_SendRetriesOnFailure();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_SendRetriesOnFailure() blew.", ex);
        }
        return 0;
    }

    /**
     * No range check here, so negative counts are forwarded too.
     */
    public int set_SendRetriesOnFailure(int newValue)
    {
        try
        {
            if (service != null)
                service.set_SendRetriesOnFailure(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_SendRetriesOnFailure() blew.", ex);
        }
        return 0;
    }

    /**
     * The int literal 0 widens to 0.0 as the fallback.
     */
    public double get_SendRetryInterval()
    {
        try
        {
            if (service != null)
                return service.get_SendRetryInterval();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_SendRetryInterval() blew.", ex);
        }
        return 0;
    }

    /**
     * Any double, NaN and negatives included, is forwarded unchanged.
     */
    public int set_SendRetryInterval(double newValue)
    {
        try
        {
            if (service != null)
                service.set_SendRetryInterval(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_SendRetryInterval() blew.", ex);
        }
        return 0;
    }

    /**
     * 0.0 when disconnected or on exception.
     */
    public double get_SendNextBatchWait()
    {
        try
        {
            if (service != null)
                return service.get_SendNextBatchWait();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_SendNextBatchWait() blew.", ex);
        }
        return 0;
    }

    /**
     * Forwards the double unchanged and returns 0.
     */
    public int set_SendNextBatchWait(double newValue)
    {
        try
        {
            if (service != null)
                service.set_SendNextBatchWait(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_SendNextBatchWait() blew.", ex);
        }
        return 0;
    }

    /**
     * Same 0.0 fallback as the other timing getters.
     */
    public double get_StragglerTimeout()
    {
        try
        {
            if (service != null)
                return service.get_StragglerTimeout();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_StragglerTimeout() blew.", ex);
        }
        return 0;
    }

    /**
     * No validation here; the returned 0 signals nothing.
     */
    public int set_StragglerTimeout(double newValue)
    {
        try
        {
            if (service != null)
                service.set_StragglerTimeout(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_StragglerTimeout() blew.", ex);
        }
        return 0;
    }

    /**
     * 0.0 means no proxy, a thrown call or a stored value of 0.
     */
    public double get_PositionCapturePeriodicity()
    {
        try
        {
            if (service != null)
                return service.get_PositionCapturePeriodicity();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_PositionCapturePeriodicity() blew.", ex);
        }
        return 0;
    }

    /**
     * Forwarded unchanged; the return is always 0.
     */
    public int set_PositionCapturePeriodicity(double newValue)
    {
        try
        {
            if (service != null)
                service.set_PositionCapturePeriodicity(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_PositionCapturePeriodicity() blew.", ex);
        }
        return 0;
    }

    /**
     * Same 0.0 fallback rules.
     */
    public double get_FrameRateCapturePeriodicity()
    {
        try
        {
            if (service != null)
                return service.get_FrameRateCapturePeriodicity();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_FrameRateCapturePeriodicity() blew.", ex);
        }
        return 0;
    }

    /**
     * Any double is passed through as given.
     */
    public int set_FrameRateCapturePeriodicity(double newValue)
    {
        try
        {
            if (service != null)
                service.set_FrameRateCapturePeriodicity(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_FrameRateCapturePeriodicity() blew.", ex);
        }
        return 0;
    }

    /**
     * 0.0 when the proxy is missing or the call throws.
     */
    public double get_TelemetryCapturePeriodicity()
    {
        try
        {
            if (service != null)
                return service.get_TelemetryCapturePeriodicity();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_TelemetryCapturePeriodicity() blew.", ex);
        }
        return 0;
    }

    /**
     * Forwards unchanged with the constant 0 return.
     */
    public int set_TelemetryCapturePeriodicity(double newValue)
    {
        try
        {
            if (service != null)
                service.set_TelemetryCapturePeriodicity(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_TelemetryCapturePeriodicity() blew.", ex);
        }
        return 0;
    }

    /**
     * Fallback 0 looks the same as a configured value of 0.
     */
    public int get_DataItemsPerSendAttempt()
    {
        try
        {
            if (service != null)
                return service.get_DataItemsPerSendAttempt();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_DataItemsPerSendAttempt() blew.", ex);
        }
        return 0;
    }

    /**
     * Forwards any int, zero and negatives included.
     */
    public int set_DataItemsPerSendAttempt(int newValue)
    {
        try
        {
            if (service != null)
                service.set_DataItemsPerSendAttempt(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_DataItemsPerSendAttempt() blew.", ex);
        }
        return 0;
    }

    /**
     * Same int fallback of 0.
     */
    public int get_StorageEntriesPerSendAttempt()
    {
        try
        {
            if (service != null)
                return service.get_StorageEntriesPerSendAttempt();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_StorageEntriesPerSendAttempt() blew.", ex);
        }
        return 0;
    }

    /**
     * No range check here; returns 0 regardless.
     */
    public int set_StorageEntriesPerSendAttempt(int newValue)
    {
        try
        {
            if (service != null)
                service.set_StorageEntriesPerSendAttempt(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_StorageEntriesPerSendAttempt() blew.", ex);
        }
        return 0;
    }

    /**
     * 0.0 when disconnected or on exception.
     */
    public double get_PruneSentItemsOlderThan()
    {
        try
        {
            if (service != null)
                return service.get_PruneSentItemsOlderThan();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_PruneSentItemsOlderThan() blew.", ex);
        }
        return 0;
    }

    /**
     * Forwards the double unchanged.
     */
    public int set_PruneSentItemsOlderThan(double newValue)
    {
        try
        {
            if (service != null)
                service.set_PruneSentItemsOlderThan(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_PruneSentItemsOlderThan() blew.", ex);
        }
        return 0;
    }

    /**
     * Fallback 0 cannot be told apart from a limit of 0.
     */
    public int get_MaximumCachedItems()
    {
        try
        {
            if (service != null)
                return service.get_MaximumCachedItems();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_MaximumCachedItems() blew.", ex);
        }
        return 0;
    }

    /**
     * Any int is forwarded without checks.
     */
    public int set_MaximumCachedItems(int newValue)
    {
        try
        {
            if (service != null)
                service.set_MaximumCachedItems(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_MaximumCachedItems() blew.", ex);
        }
        return 0;
    }

    /**
     * false when disconnected, the same as a service answer of false.
     */
    public boolean get_RetainLocalAfterSent()
    {
        try
        {
            if (service != null)
                return service.get_RetainLocalAfterSent();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_RetainLocalAfterSent() blew.", ex);
        }
        return false;
    }

    /**
     * Forwards the flag and returns 0 in every case.
     */
    public int set_RetainLocalAfterSent(boolean newValue)
    {
        try
        {
            if (service != null)
                service.set_RetainLocalAfterSent(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_RetainLocalAfterSent() blew.", ex);
        }
        return 0;
    }

    /**
     * false covers a missing proxy, a thrown call and a stored false alike.
     */
    public boolean get_ReAuthenticateBeforeTokenExpires()
    {
        try
        {
            if (service != null)
                return service.get_ReAuthenticateBeforeTokenExpires();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_ReAUthenticateBeforeTokenExpires() blew.", ex);
        }
        return false;
    }

    /**
     * Returns 0 whether or not the flag reached the service.
     */
    public int set_ReAuthenticateBeforeTokenExpires(boolean newValue)
    {
        try
        {
            if (service != null)
                service.set_ReAuthenticateBeforeTokenExpires(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_ReAuthenticateBeforeTokenExpires() blew.", ex);
        }
        return 0;
    }

    /**
     * Fallback 0 cannot be told apart from a stored value of 0.
     */
    public int get_Persistence()
    {
        try
        {
            if (service != null)
                return service.get_Persistence();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_UseDatabase() blew.", ex);
        }
        return 0;
    }

    /**
     * Forwards the int unchanged and returns 0.
     */
    public int set_Persistence(int newValue)
    {
        try
        {
            if (service != null)
                service.set_Persistence(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_UseDatabase() blew.", ex);
        }
        return 0;
    }

    // AppConfig methods
    public String get_AppConfigAuthMechanism()
    {
        // Empty string when the proxy is missing or the call throws.
        try
        {
            if (service != null)
                return service.get_AppConfigAuthMechanism();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_AppConfigAuthMechanism() blew.", ex);
        }
        return "";
    }

    /**
     * Forwarded as given, null included; returns 0 regardless.
     */
    public int set_AppConfigAuthMechanism(String newValue)
    {
        try
        {
            if (service != null)
                service.set_AppConfigAuthMechanism(newValue);
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  set_AppConfigAuthMechanism() blew.", ex);
        }
        return 0;
    }

    /**
     * Empty string covers no proxy, a thrown call and an empty configuration alike.
     */
    public String get_AppConfig()
    {
        try
        {
            if (service != null)
                return service.get_AppConfig();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  get_AppConfig() blew.", ex);
        }
        return "";
    }

    /**
     * false covers a missing proxy, a thrown call and a service answer of false alike.
     */
    public boolean readConfig()
    {
        try
        {
            if (service != null)
                return service.readConfig();
        }
        catch(Exception ex)
        {
            MJPLOG.LogString("Kablooey:  readConfig() blew.", ex);
        }
        return false;
    }
}
