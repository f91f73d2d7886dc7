/*
 * Finishes a GeckoWebView's setup once the GeckoRuntime result arrives. It opens the view's
 * session on the runtime only when no session was supplied. It then makes the view the message
 * delegate for the shared web extension, acquires a display, rebinds the surface, adds the view to
 * the static instances list and tells Unity that initialization finished.
 */
package com.meltatia.webview.gecko;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;

class SessionInitListener implements GeckoResult.OnValueListener<GeckoRuntime, Object>
{
    private final boolean sessionWasProvided;
    private final GeckoWebView webView;

    SessionInitListener(GeckoWebView webView, boolean sessionWasProvided)
    {
        this.webView = webView;
        this.sessionWasProvided = sessionWasProvided;
    }

    @Override
    public GeckoResult onValue(GeckoRuntime runtime)
    {
        if (!sessionWasProvided)
        {
            this.webView.session.open(runtime);
        }
        this.webView.session.getWebExtensionController().setMessageDelegate(GeckoWebView.webExtension, this.webView, "meltatia.browserAgent");
        this.webView.display = this.webView.session.acquireDisplay();
        this.webView.updateSurfaceBinding();
        GeckoWebView.instances.add(this.webView);
        this.webView.sendUnityMessage("HandleInitFinished", "");
        return null;
    }
}
