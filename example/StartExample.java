import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import app.dalverel.client.InsightsService;
import app.dalverel.client.Service;

import com.fentavo.cvr_unity_java.AndroidIntent;
import com.fentavo.cvr_unity_java.DeepLinkActivity;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("standalonelabsvive://lab?session=42"));
        link.setClassName(RuntimeEnvironment.getApplication(), DeepLinkActivity.class.getName());
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        link.putExtra("user", "ada").putExtra("level", 3).putExtra("guided", true);
        DeepLinkActivity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, link).create().get();
        Robolectric.buildActivity(UnityPlayerActivity.class, shadowOf(deepLink).getNextStartedActivity()).setup();
        System.out.println("AndroidIntent.getIntentData(): " + AndroidIntent.getIntentData());

        insights(RuntimeEnvironment.getApplication());
    }

    /** The insights client, with the insights service app installed beside this one. */
    static void insights(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = "app.dalverel.client";
        shadowOf(app.getPackageManager()).installPackage(info);
        InsightsService insightsApp = Robolectric.buildService(InsightsService.class).create().get();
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
