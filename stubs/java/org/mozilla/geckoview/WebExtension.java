// Stand-in for GeckoView (a host, not served by the registries): an extension's id and location,
// and the message types GeckoWebView uses. No extension code runs.
package org.mozilla.geckoview;

import org.json.JSONObject;

public class WebExtension {
    public final String id;
    public final String location;

    WebExtension(String id, String location) {
        this.id = id;
        this.location = location;
    }

    public interface MessageDelegate {
        default void onConnect(Port port) {
        }
    }

    public interface PortDelegate {
        default void onPortMessage(Object message, Port port) {
        }

        default void onDisconnect(Port port) {
        }
    }

    public static class MessageSender {
        private final boolean topLevel;

        public MessageSender(boolean topLevel) {
            this.topLevel = topLevel;
        }

        public boolean isTopLevel() {
            return topLevel;
        }
    }

    public static class Port {
        public final MessageSender sender;

        public Port(MessageSender sender) {
            this.sender = sender;
        }

        public void setDelegate(PortDelegate delegate) {
        }

        /** No extension runs here to receive it. */
        public void postMessage(JSONObject message) {
        }
    }

    /** A session's view of the extensions; no extension runs to send it messages. */
    public static class SessionController {
        public void setMessageDelegate(WebExtension extension, MessageDelegate delegate, String nativeApp) {
        }
    }
}
