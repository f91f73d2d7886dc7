import android.content.Intent;
import android.net.Uri;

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
    }
}
