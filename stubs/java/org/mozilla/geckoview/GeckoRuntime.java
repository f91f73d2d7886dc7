// Stand-in for GeckoView (a host, not served by the registries): a runtime that keeps the
// settings it was created with. No browser engine is started.
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {
    private final GeckoRuntimeSettings settings;
    private final WebExtensionController webExtensionController = new WebExtensionController();
    private final StorageController storageController = new StorageController();

    private GeckoRuntime(GeckoRuntimeSettings settings) {
        this.settings = settings;
    }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        return new GeckoRuntime(settings);
    }

    public GeckoRuntimeSettings getSettings() {
        return settings;
    }

    public WebExtensionController getWebExtensionController() {
        return webExtensionController;
    }

    public StorageController getStorageController() {
        return storageController;
    }
}
