// Stand-in for GeckoView (a host, not served by the registries): session settings that keep the
// one setting read back, whether media is suspended while inactive.
package org.mozilla.geckoview;

public class GeckoSessionSettings {
    public static final int USER_AGENT_MODE_MOBILE = 0;
    public static final int USER_AGENT_MODE_DESKTOP = 1;

    private boolean suspendMediaWhenInactive;

    public static class Builder {
        private final GeckoSessionSettings settings = new GeckoSessionSettings();

        public Builder usePrivateMode(boolean enabled) {
            return this;
        }

        public Builder userAgentMode(int mode) {
            return this;
        }

        public Builder userAgentOverride(String userAgent) {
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

    public void setUserAgentMode(int mode) {
    }

    public void setUserAgentOverride(String userAgent) {
    }

    public boolean getSuspendMediaWhenInactive() {
        return suspendMediaWhenInactive;
    }
}
