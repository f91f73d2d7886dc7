/*
 * Writes debug log lines under one fixed tag and prefix. Each extra argument's String.valueOf text
 * is appended after a single space, so LogString("a", 1, null) logs "a 1 null".
 */
package app.dalverel.client;

import android.util.Log;

class MJPLOG
{
    private static final String LOG_TAG = "ArborInsightsClient";
    private static final String PREFIX = "[AbxrLib][ArborInsightsClient][Java]: ";

    static void LogString(final String message, final Object... objects)
    {
        String msg = message;
        for (Object obj : objects)
        {
            if (!msg.isEmpty())
                msg += ' ';

            msg += String.valueOf(obj);
        }

        Log.d(LOG_TAG,PREFIX + msg);
    }
}
