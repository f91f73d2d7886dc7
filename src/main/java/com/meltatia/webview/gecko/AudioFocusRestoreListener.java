/*
 * Loads a tiny inline page into the given hidden session. The page's script plays a 10 Hz sine
 * tone through a gain of 0.001, which keeps that session producing audio at a near-silent level.
 */
package com.meltatia.webview.gecko;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;

class AudioFocusRestoreListener implements GeckoResult.OnValueListener<GeckoSession, Object>
{
    @Override
    public GeckoResult onValue(GeckoSession hiddenSession)
    {
        String html = "<body><script>";
        html += "const context = new AudioContext();";
        html += "const oscillator = context.createOscillator();";
        html += "oscillator.type = 'sine';";
        html += "oscillator.frequency.setValueAtTime(10, context.currentTime);";
        html += "const volume = context.createGain();";
        html += "oscillator.connect(volume);";
        html += "volume.connect(context.destination);";
        html += "volume.gain.value = 0.001;";
        html += "oscillator.start();";
        html += "window.context = context;";
        html += "</script></body>";
        hiddenSession.load(new GeckoSession.Loader().data(html, "text/html"));
        // Returning null completes the chained result with no value as soon as the load has been
        // requested, without waiting for the page.
        return null;
    }
}
