// Stand-in for GeckoView (a host, not served by the registries): session settings that keep what
// is set, for reading back.
package org.mozilla.geckoview;

public class GeckoSessionSettings {
    public static final int USER_AGENT_MODE_MOBILE = 0;
    public static final int USER_AGENT_MODE_DESKTOP = 1;

    private boolean usePrivateMode;
    private int userAgentMode = USER_AGENT_MODE_MOBILE;
    private String userAgentOverride;
    private boolean suspendMediaWhenInactive;

    public static class Builder {
        private final GeckoSessionSettings settings = new GeckoSessionSettings();

        public Builder usePrivateMode(boolean enabled) {
            settings.usePrivateMode = enabled;
            return this;
        }

        public Builder userAgentMode(int mode) {
            settings.userAgentMode = mode;
            return this;
        }

        public Builder userAgentOverride(String userAgent) {
            settings.userAgentOverride = userAgent;
            return this;
        }

        public Builder suspendMediaWhenInactive(boolean enabled) {
            settings.suspendMediaWhenInactive = enabled;
            return this;
        }

        public GeckoSessionSettings build() {
            return settings;
        }
    }

    public boolean getUsePrivateMode() {
        return usePrivateMode;
    }

    public int getUserAgentMode() {
        return userAgentMode;
    }

    public void setUserAgentMode(int mode) {
        userAgentMode = mode;
    }

    public String getUserAgentOverride() {
        return userAgentOverride;
    }

    public void setUserAgentOverride(String userAgent) {
        userAgentOverride = userAgent;
    }

    public boolean getSuspendMediaWhenInactive() {
        return suspendMediaWhenInactive;
    }
}
