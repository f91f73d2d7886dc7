// Stand-in for GeckoView (a host, not served by the registries): a session that keeps its
// settings, whether it is open, and what it last loaded. No page is fetched or rendered.
package org.mozilla.geckoview;

import android.content.Context;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.List;
import java.util.Map;

/**
 * Keeps a session's settings, its runtime while open, and the last Loader it was given, so callers
 * can check what would have loaded. Navigation, focus, state restore, text input and delegate
 * setters do nothing, so no page event or delegate callback ever comes from this session, unlike
 * GeckoView.
 */
public class GeckoSession {
    public static final int HEADER_FILTER_UNRESTRICTED_UNSAFE = 1;
    public static final int FINDER_FIND_BACKWARDS = 1;

    private final GeckoSessionSettings settings;
    private GeckoRuntime runtime;
    private Loader lastLoad;
    private GeckoDisplay display;
    private final PanZoomController panZoomController = new PanZoomController();
    private final SessionTextInput textInput = new SessionTextInput();
    private final SessionFinder finder = new SessionFinder();
    private final WebExtension.SessionController webExtensionController = new WebExtension.SessionController();

    public GeckoSession(GeckoSessionSettings settings) {
        this.settings = settings;
    }

    public GeckoSessionSettings getSettings() {
        return settings;
    }

    public void open(GeckoRuntime runtime) {
        if (this.runtime != null) {
            throw new IllegalStateException("Session is open");
        }
        this.runtime = runtime;
    }

    public boolean isOpen() {
        return runtime != null;
    }

    public GeckoRuntime getRuntime() {
        return runtime;
    }

    public void close() {
        runtime = null;
    }

    public void load(Loader loader) {
        lastLoad = loader;
    }

    public Loader getLastLoad() {
        return lastLoad;
    }

    /**
     * Each of goBack, goForward, reload and stop is empty here, whereas GeckoView acts on the
     * session's page and history.
     */
    public void goBack() {
    }

    public void goForward() {
    }

    public void reload() {
    }

    public void stop() {
    }

    /**
     * The state is ignored, so restoring leaves the session as it was, unlike GeckoView, which
     * restores the saved page history.
     */
    public void restoreState(SessionState state) {
    }

    public void setFocused(boolean focused) {
    }

    public void setActive(boolean active) {
    }

    /**
     * A second call replaces the held display with a new one, whereas GeckoView throws while a
     * display is already acquired.
     */
    public GeckoDisplay acquireDisplay() {
        display = new GeckoDisplay();
        return display;
    }

    public void releaseDisplay(GeckoDisplay display) {
        if (this.display == display) {
            this.display = null;
        }
    }

    public PanZoomController getPanZoomController() {
        return panZoomController;
    }

    public SessionTextInput getTextInput() {
        return textInput;
    }

    public SessionFinder getFinder() {
        return finder;
    }

    public WebExtension.SessionController getWebExtensionController() {
        return webExtensionController;
    }

    /**
     * Every delegate setter drops its argument, so none of these delegates is ever called, unlike
     * GeckoView, which keeps and calls it.
     */
    public void setContentDelegate(ContentDelegate delegate) {
    }

    public void setMediaSessionDelegate(MediaSession.Delegate delegate) {
    }

    public void setPermissionDelegate(PermissionDelegate delegate) {
    }

    public void setPromptDelegate(PromptDelegate delegate) {
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
    }

    public void setProgressDelegate(ProgressDelegate delegate) {
    }

    /** What to load: a URI, or data with its MIME type, and extra headers; data is kept. */
    public static class Loader {
        public String data;
        public String mimeType;

        /**
         * The URI is dropped, unlike GeckoView, which loads it; after a URI-only load,
         * getLastLoad() returns a Loader whose data and mimeType are still null.
         */
        public Loader uri(String uri) {
            return this;
        }

        public Loader data(String data, String mimeType) {
            this.data = data;
            this.mimeType = mimeType;
            return this;
        }

        public Loader additionalHeaders(Map<String, String> headers) {
            return this;
        }

        public Loader headerFilter(int filter) {
            return this;
        }
    }

    public static class SessionState {
        private final String state;

        private SessionState(String state) {
            this.state = state;
        }

        /**
         * Any non-null string is wrapped as is, whereas GeckoView parses it as saved JSON state
         * and gives null when parsing fails.
         */
        public static SessionState fromString(String state) {
            return state == null ? null : new SessionState(state);
        }

        @Override
        public String toString() {
            return state;
        }
    }

    public static class SessionTextInput {
        public void setView(View view) {
        }

        public void setDelegate(TextInputDelegate delegate) {
        }

        public InputConnection onCreateInputConnection(EditorInfo info) {
            return null;
        }

        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return false;
        }

        public boolean onKeyUp(int keyCode, KeyEvent event) {
            return false;
        }
    }

    public static class FinderResult {
        public int total;
        public int current;
    }

    public static class SessionFinder {
        /**
         * Always gives a result with total 0 and current 0, whatever the text or flags, since no
         * page is searched, unlike GeckoView.
         */
        public GeckoResult<FinderResult> find(String text, int flags) {
            return GeckoResult.fromValue(new FinderResult());
        }

        public void clear() {
        }
    }

    public interface ContentDelegate {
        default void onCrash(GeckoSession session) {
        }

        default void onKill(GeckoSession session) {
        }

        default void onTitleChange(GeckoSession session, String title) {
        }

        default void onExternalResponse(GeckoSession session, WebResponse response) {
        }

        default void onCloseRequest(GeckoSession session) {
        }
    }

    public interface NavigationDelegate {
        class LoadRequest {
            public final String uri;

            public LoadRequest(String uri) {
                this.uri = uri;
            }
        }

        default void onCanGoBack(GeckoSession session, boolean canGoBack) {
        }

        default void onCanGoForward(GeckoSession session, boolean canGoForward) {
        }

        default void onLocationChange(GeckoSession session, String url, List<PermissionDelegate.ContentPermission> perms, Boolean hasUserGesture) {
        }

        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }

        default GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) {
            return null;
        }

        default GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) {
            return null;
        }
    }

    public interface ProgressDelegate {
        default void onPageStart(GeckoSession session, String url) {
        }

        default void onPageStop(GeckoSession session, boolean success) {
        }

        default void onProgressChange(GeckoSession session, int progress) {
        }

        default void onSessionStateChange(GeckoSession session, SessionState sessionState) {
        }
    }

    public interface TextInputDelegate {
        int RESTART_REASON_FOCUS = 0;

        default void restartInput(GeckoSession session, int reason) {
        }
    }

    public interface PermissionDelegate {
        int PERMISSION_GEOLOCATION = 0;
        int PERMISSION_AUTOPLAY_INAUDIBLE = 4;
        int PERMISSION_AUTOPLAY_AUDIBLE = 5;
        int PERMISSION_MEDIA_KEY_SYSTEM_ACCESS = 6;
        int PERMISSION_XR = 9;

        class ContentPermission {
            public static final int VALUE_ALLOW = 1;
            public static final int VALUE_DENY = 2;

            public final int permission;

            public ContentPermission(int permission) {
                this.permission = permission;
            }
        }

        interface Callback {
            void grant();

            void reject();
        }

        class MediaSource {
        }

        interface MediaCallback {
            void grant(MediaSource video, MediaSource audio);

            void reject();
        }

        default void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback) {
            callback.reject();
        }

        default GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission perm) {
            return GeckoResult.fromValue(ContentPermission.VALUE_DENY);
        }

        default void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video, MediaSource[] audio, MediaCallback callback) {
            callback.reject();
        }
    }

    public interface PromptDelegate {
        class PromptResponse {
        }

        class BasePrompt {
            public final String title;
            private boolean complete;

            protected BasePrompt(String title) {
                this.title = title;
            }

            public boolean isComplete() {
                return complete;
            }

            /**
             * Each confirm method ignores its arguments and returns an empty PromptResponse that
             * only marks the prompt complete, whereas GeckoView's response carries the chosen
             * value back to the page.
             */
            public PromptResponse dismiss() {
                return respond();
            }

            protected PromptResponse respond() {
                complete = true;
                return new PromptResponse();
            }
        }

        class AlertPrompt extends BasePrompt {
            public final String message;

            public AlertPrompt(String title, String message) {
                super(title);
                this.message = message;
            }
        }

        class BeforeUnloadPrompt extends BasePrompt {
            public BeforeUnloadPrompt() {
                super(null);
            }

            public PromptResponse confirm(AllowOrDeny allowOrDeny) {
                return respond();
            }
        }

        class ButtonPrompt extends BasePrompt {
            public static class Type {
                public static final int POSITIVE = 0;
                public static final int NEGATIVE = 2;
            }

            public final String message;

            public ButtonPrompt(String title, String message) {
                super(title);
                this.message = message;
            }

            public PromptResponse confirm(int selection) {
                return respond();
            }
        }

        class FilePrompt extends BasePrompt {
            public static class Type {
                public static final int MULTIPLE = 2;
            }

            public final int type;
            public final String[] mimeTypes;

            public FilePrompt(String title, int type, String[] mimeTypes) {
                super(title);
                this.type = type;
                this.mimeTypes = mimeTypes;
            }

            public PromptResponse confirm(Context context, Uri[] uris) {
                return respond();
            }
        }

        class PopupPrompt extends BasePrompt {
            public final String targetUri;

            public PopupPrompt(String targetUri) {
                super(null);
                this.targetUri = targetUri;
            }

            public PromptResponse confirm(AllowOrDeny allowOrDeny) {
                return respond();
            }
        }

        class AuthPrompt extends BasePrompt {
            public static class AuthOptions {
                public static class Flags {
                    public static final int PROXY = 2;
                }

                public final String uri;
                public final int flags;

                public AuthOptions(String uri, int flags) {
                    this.uri = uri;
                    this.flags = flags;
                }
            }

            public final AuthOptions authOptions;

            public AuthPrompt(String title, AuthOptions authOptions) {
                super(title);
                this.authOptions = authOptions;
            }

            public PromptResponse confirm(String username, String password) {
                return respond();
            }
        }

        class CertificateRequest extends BasePrompt {
            public final String host;

            public CertificateRequest(String host) {
                super(null);
                this.host = host;
            }

            public PromptResponse confirm(String alias) {
                return respond();
            }
        }

        default GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session, AlertPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onBeforeUnloadPrompt(GeckoSession session, BeforeUnloadPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onButtonPrompt(GeckoSession session, ButtonPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onFilePrompt(GeckoSession session, FilePrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onPopupPrompt(GeckoSession session, PopupPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onAuthPrompt(GeckoSession session, AuthPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onRequestCertificate(GeckoSession session, CertificateRequest request) {
            return null;
        }
    }
}
