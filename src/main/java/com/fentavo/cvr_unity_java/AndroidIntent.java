/*
 * Keeps the most recent deep-link intent and hands it to Unity as JSON, either on request or
 * through a registered callback. setLatestIntent and setIntentCallback may be called in either
 * order: whichever comes second triggers delivery, so an intent that arrives before a callback is
 * registered is still delivered. getIntentData falls back to the current activity's own intent
 * when none was stored.
 */
package com.fentavo.cvr_unity_java;

import android.content.Intent;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

public class AndroidIntent
{
    static IntentCallbackInterface intentCallback;
    static Intent latestIntent;

    public static String getIntentData()
    {
        Intent intent = latestIntent != null ? latestIntent : UnityPlayer.currentActivity.getIntent();
        return serialize(intent);
    }

    public static void setIntentCallback(IntentCallbackInterface callback)
    {
        intentCallback = callback;
        if(latestIntent != null)
            invokeCallback(latestIntent);
    }

    public static void setLatestIntent(Intent intent)
    {
        latestIntent = intent;
        invokeCallback(latestIntent);
    }

    public static void invokeCallback(Intent intent)
    {
        if(intentCallback != null && intent != null) {
            intentCallback.onIntentReceived(serialize(intent));
        }
    }

    static String serialize(Intent intent)
    {
        return new Gson().toJson(new SerializableIntent(intent));
    }
}
