/*
 * Passes the resolved runtime to the stored consumer when the runtime future completes, then
 * returns null so nothing further is chained.
 */
package com.meltatia.webview.gecko;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;

class RuntimeConsumerListener implements GeckoResult.OnValueListener<GeckoRuntime, Object>
{
    private final Consumer consumer;

    RuntimeConsumerListener(Consumer consumer)
    {
        this.consumer = consumer;
    }

    @Override
    public GeckoResult onValue(GeckoRuntime runtime)
    {
        this.consumer.accept(runtime);
        return null;
    }
}
