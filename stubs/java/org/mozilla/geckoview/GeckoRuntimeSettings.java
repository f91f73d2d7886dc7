// Stand-in for GeckoView (a host, not served by the registries): runtime settings that keep
// what is set, for reading back.
package org.mozilla.geckoview;

/**
 * Settings are only stored for reading back, and the setters change nothing else. Before a builder
 * or setter call, each field holds the Java default: null, false or 0.
 */
public class GeckoRuntimeSettings {
    private String configFilePath;
    private float displayDensityOverride;
    private boolean aboutConfigEnabled;
    private boolean debugLogging;
    private boolean remoteDebuggingEnabled;
    private boolean consoleOutput;
    private boolean enterpriseRootsEnabled;
    private String[] locales;

    public static class Builder {
        private final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();

        public Builder configFilePath(String path) {
            settings.configFilePath = path;
            return this;
        }

        public Builder displayDensityOverride(float density) {
            settings.displayDensityOverride = density;
            return this;
        }

        public Builder aboutConfigEnabled(boolean enabled) {
            settings.aboutConfigEnabled = enabled;
            return this;
        }

        public Builder debugLogging(boolean enabled) {
            settings.debugLogging = enabled;
            return this;
        }

        public Builder remoteDebuggingEnabled(boolean enabled) {
            settings.remoteDebuggingEnabled = enabled;
            return this;
        }

        public Builder consoleOutput(boolean enabled) {
            settings.consoleOutput = enabled;
            return this;
        }

        public Builder enterpriseRootsEnabled(boolean enabled) {
            settings.enterpriseRootsEnabled = enabled;
            return this;
        }

        /** A copy, so later builder calls leave built settings alone. */
        public GeckoRuntimeSettings build() {
            GeckoRuntimeSettings copy = new GeckoRuntimeSettings();
            copy.configFilePath = settings.configFilePath;
            copy.displayDensityOverride = settings.displayDensityOverride;
            copy.aboutConfigEnabled = settings.aboutConfigEnabled;
            copy.debugLogging = settings.debugLogging;
            copy.remoteDebuggingEnabled = settings.remoteDebuggingEnabled;
            copy.consoleOutput = settings.consoleOutput;
            copy.enterpriseRootsEnabled = settings.enterpriseRootsEnabled;
            copy.locales = settings.locales;
            return copy;
        }
    }

    public String getConfigFilePath() {
        return configFilePath;
    }

    /**
     * If displayDensityOverride was never set, this gives 0.0 rather than null. GeckoView gives
     * null when no override is set.
     */
    public Float getDisplayDensityOverride() {
        return displayDensityOverride;
    }

    public boolean getAboutConfigEnabled() {
        return aboutConfigEnabled;
    }

    public boolean getDebugLogging() {
        return debugLogging;
    }

    public boolean getRemoteDebuggingEnabled() {
        return remoteDebuggingEnabled;
    }

    public GeckoRuntimeSettings setRemoteDebuggingEnabled(boolean enabled) {
        remoteDebuggingEnabled = enabled;
        return this;
    }

    public boolean getConsoleOutputEnabled() {
        return consoleOutput;
    }

    public GeckoRuntimeSettings setConsoleOutputEnabled(boolean enabled) {
        consoleOutput = enabled;
        return this;
    }

    public boolean getEnterpriseRootsEnabled() {
        return enterpriseRootsEnabled;
    }

    public GeckoRuntimeSettings setEnterpriseRootsEnabled(boolean enabled) {
        enterpriseRootsEnabled = enabled;
        return this;
    }

    public String[] getLocales() {
        return locales;
    }

    public void setLocales(String[] locales) {
        this.locales = locales;
    }
}
