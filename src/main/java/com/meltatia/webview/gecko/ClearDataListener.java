/*
 * Once the shared runtime future resolves, wipes every kind of stored data through the runtime's
 * storage controller, then completes the chain with null.
 */
package com.meltatia.webview.gecko;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.StorageController;

class ClearDataListener implements GeckoResult.OnValueListener<GeckoRuntime, Object>
{
    @Override
    public GeckoResult onValue(GeckoRuntime runtime)
    {
        runtime.getStorageController().clearData(StorageController.ClearFlags.ALL);
        return null;
    }
}
