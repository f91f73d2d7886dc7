// Stand-in for GeckoView (a host, not served by the registries): only what GeckoWebView uses.
package org.mozilla.geckoview;

public class MediaSession {
    private boolean active;
    private boolean muted;

    public interface Delegate {
        default void onActivated(GeckoSession session, MediaSession mediaSession) {
        }

        default void onDeactivated(GeckoSession session, MediaSession mediaSession) {
        }

        default void onPause(GeckoSession session, MediaSession mediaSession) {
        }

        default void onFullscreen(GeckoSession session, MediaSession mediaSession, boolean enabled, ElementMetadata meta) {
        }
    }

    public static class ElementMetadata {
        public final long width;
        public final long height;

        public ElementMetadata(long width, long height) {
            this.width = width;
            this.height = height;
        }
    }

    public boolean isActive() {
        return active;
    }

    public void muteAudio(boolean mute) {
        muted = mute;
    }
}
