/*
 * Once the runtime is ready, asks its extension controller to make sure the extension at the
 * stored URI and ID is installed as built-in, then reports the outcome. On success the
 * WebExtension goes to onLoaded; on failure a message with the exception text goes to onError, and
 * both outcomes are logged. The outer onValue returns null right after starting the request, so a
 * result chained on it does not wait for the install.
 */
package com.meltatia.webview.gecko;

import android.util.Log;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.WebExtension;

class EnsureBuiltInExtensionListener implements GeckoResult.OnValueListener<GeckoRuntime, Object>
{
    private final String extensionId;
    private final String extensionUri;
    private final Consumer onError;
    private final Consumer onLoaded;

    /**
     * The constructor takes the URI before the ID, and callers must pass them in that order.
     */
    EnsureBuiltInExtensionListener(String extensionUri, String extensionId, Consumer onLoaded, Consumer onError)
    {
        this.extensionUri = extensionUri;
        this.extensionId = extensionId;
        this.onLoaded = onLoaded;
        this.onError = onError;
    }

    @Override
    public GeckoResult onValue(GeckoRuntime runtime)
    {
        // The two listeners run only when the ensureBuiltIn future settles, which may be long
        // after the outer onValue has returned.
        runtime.getWebExtensionController().ensureBuiltIn(this.extensionUri, this.extensionId).then
        (
            new GeckoResult.OnValueListener<WebExtension, Object>()
            {
                @Override
                public GeckoResult onValue(WebExtension extension)
                {
                    Log.v("3D WebView", String.format("WebExtensionController.ensureBuiltIn() completed successfully for extension with ID %s", EnsureBuiltInExtensionListener.this.extensionId));
                    EnsureBuiltInExtensionListener.this.onLoaded.accept(extension);
                    return null;
                }
            },
            new GeckoResult.OnExceptionListener<Object>()
            {
                @Override
                public GeckoResult onException(Throwable exception)
                {
                    Log.e("3D WebView", "WebExtensionController.ensureBuiltIn() failed with exception: ", exception);
                    // The message is a fixed prefix followed by the exception's toString(), which
                    // normally holds its class name and message.
                    EnsureBuiltInExtensionListener.this.onError.accept("Gecko's WebExtensionController.ensureBuiltIn() API returned the following exception: " + exception);
                    return null;
                }
            }
        );
        return null;
    }
}
