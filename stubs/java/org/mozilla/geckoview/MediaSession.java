// Stand-in for GeckoView (a host, not served by the registries): only what GeckoWebView uses.
package org.mozilla.geckoview;

public class MediaSession {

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

    /** No media plays here, so no media session is ever active. */
    public boolean isActive() {
        return false;
    }

    public void muteAudio(boolean mute) {
    }
}
