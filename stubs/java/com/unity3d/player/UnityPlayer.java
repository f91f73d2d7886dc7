// Stand-in for the Unity player (a host): the current activity and UnitySendMessage, which logs
// each message and keeps it for the host side to read. No engine is run.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent, oldest first, as {gameObject, method, arg}. */
    public static final List<String[]> sentMessages = new ArrayList<>();

    public static synchronized void UnitySendMessage(String gameObject, String method, String arg) {
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + arg + ")");
        sentMessages.add(new String[] {gameObject, method, arg});
    }
}
