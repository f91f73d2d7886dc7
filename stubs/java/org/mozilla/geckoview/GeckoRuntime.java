// Stand-in for GeckoView (a host, not served by the registries): a runtime that keeps the
// context and settings it was created with. No browser engine is started.
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {
    private final Context context;
    private final GeckoRuntimeSettings settings;
    private final WebExtensionController webExtensionController = new WebExtensionController();
    private final StorageController storageController = new StorageController();

    private GeckoRuntime(Context context, GeckoRuntimeSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        return new GeckoRuntime(context, settings);
    }

    public Context getContext() {
        return context;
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
