/*
 * Drives the deep-link path under Robolectric: DeepLinkActivity receives an ACTION_VIEW intent,
 * finishes at once and starts UnityPlayerActivity. AndroidIntent then exposes the triggering
 * intent to Unity as JSON, through getIntentData and an optional callback. AndroidIntent keeps the
 * latest intent and the callback in static fields, so each test clears both first. The tests cover
 * three cases: a callback set before the link arrives, one set afterwards that gets the stored
 * JSON replayed, and a plain launcher start with no deep link.
 */
package com.fentavo.cvr_unity_java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    @Before
    public void forgetEarlierLinks() {
        // Both fields are static and keep their values across tests; without clearing them, a link
        // or callback left by an earlier test would show up in the next.
        AndroidIntent.latestIntent = null;
        AndroidIntent.intentCallback = null;
    }

    /** Opens the app the way Android does for a deep link, then lets the launcher come up. */
    static Intent openDeepLink(Intent link) {
        DeepLinkActivity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, link).create().get();
        // create() alone must be enough: by the end of onCreate the activity is already finishing,
        // having handed the link on.
        assertTrue(deepLink.isFinishing());
        Intent launch = shadowOf(deepLink).getNextStartedActivity();
        // The intent the deep-link activity started is the launcher's intent; setup() runs the
        // launcher through its full start, so it becomes Unity's current activity.
        Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup();
        return launch;
    }

    @Test
    public void deepLinkReachesUnityAsJson() {
        List<String> received = new ArrayList<>();
        // Registered before any link exists, so the callback must fire exactly once, when the link
        // arrives.
        AndroidIntent.setIntentCallback(received::add);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("standalonelabsvive://lab?id=7"));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        link.setClassName(RuntimeEnvironment.getApplication(), DeepLinkActivity.class.getName());
        // One extra of each scalar type plus an int array; the assertions below require each
        // scalar to arrive as a string (5 becomes "5", 1.5f becomes "1.5") and the array to be
        // left out.
        link.putExtra("s", "text").putExtra("i", 5).putExtra("l", 6L).putExtra("b", true)
            .putExtra("f", 1.5f).putExtra("d", 2.5).putExtra("skipped", new int[] {1});

        Intent launch = openDeepLink(link);

        assertEquals(UnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
        // The launcher must be running with exactly the intent that DeepLinkActivity forwarded.
        assertEquals(UnityPlayer.currentActivity.getIntent(), launch);
        String json = AndroidIntent.getIntentData();
        assertEquals(1, received.size());
        assertEquals(json, received.get(0));
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        assertEquals(Intent.ACTION_VIEW, o.get("mAction").getAsString());
        assertEquals("standalonelabsvive://lab?id=7", o.getAsJsonObject("mData").get("uriString").getAsString());
        assertEquals(Intent.CATEGORY_BROWSABLE, o.getAsJsonArray("mCategories").get(0).getAsString());
        // The JSON mirrors Intent's own field names, and mComponent names DeepLinkActivity, so it
        // describes the original link rather than the forwarded launch intent.
        assertEquals(DeepLinkActivity.class.getName(), o.getAsJsonObject("mComponent").get("mClass").getAsString());
        JsonObject extras = new JsonObject();
        // mExtras is an array of mKey/mValue pairs; folding it into one object keyed by mKey lets
        // each extra be looked up by name.
        o.getAsJsonArray("mExtras").forEach(e -> extras.add(e.getAsJsonObject().get("mKey").getAsString(), e.getAsJsonObject().get("mValue")));
        assertEquals("text", extras.get("s").getAsString());
        assertEquals("5", extras.get("i").getAsString());
        assertEquals("6", extras.get("l").getAsString());
        assertEquals("true", extras.get("b").getAsString());
        assertEquals("1.5", extras.get("f").getAsString());
        assertEquals("2.5", extras.get("d").getAsString());
        assertNull(extras.get("skipped"));
    }

    @Test
    public void aLateCallbackGetsTheDeepLinkReplayed() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("standalonelabsvive://late"));
        link.setClassName(RuntimeEnvironment.getApplication(), DeepLinkActivity.class.getName());
        openDeepLink(link);
        List<String> received = new ArrayList<>();
        AndroidIntent.setIntentCallback(received::add);
        // Setting the callback after the link arrived delivers the stored JSON at once, exactly
        // one time.
        assertEquals(List.of(AndroidIntent.getIntentData()), received);
        assertTrue(received.get(0).contains("standalonelabsvive://late"));
    }

    @Test
    public void beforeAnyDeepLinkUnityReadsTheLaunchersIntent() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup();
        JsonObject o = JsonParser.parseString(AndroidIntent.getIntentData()).getAsJsonObject();
        assertEquals(Intent.ACTION_MAIN, o.get("mAction").getAsString());
        assertEquals(Intent.CATEGORY_LAUNCHER, o.getAsJsonArray("mCategories").get(0).getAsString());
        // A launcher start with no deep link still yields JSON, with ACTION_MAIN and
        // CATEGORY_LAUNCHER; mExtras and mData are absent, not JSON null.
        assertNull(o.get("mExtras"));
        assertNull(o.get("mData"));
    }
}
