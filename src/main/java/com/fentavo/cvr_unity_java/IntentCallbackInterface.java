/*
 * Receives an intent as the JSON string produced by AndroidIntent.
 */
package com.fentavo.cvr_unity_java;

public interface IntentCallbackInterface
{
    void onIntentReceived(String jsonIntent);
}
