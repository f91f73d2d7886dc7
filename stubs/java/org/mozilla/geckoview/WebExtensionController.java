// Stand-in for GeckoView (a host, not served by the registries): installs built-in extensions by
// keeping their id and location. Built-in extensions ship with the app, so only resource:// URIs
// are accepted.
package org.mozilla.geckoview;

import java.util.LinkedHashMap;
import java.util.Map;

public class WebExtensionController {
    private final Map<String, WebExtension> installed = new LinkedHashMap<>();

    public GeckoResult<WebExtension> installBuiltIn(String uri) {
        String trimmed = uri == null ? "" : uri.replaceAll("/+$", "");
        return ensureBuiltIn(uri, trimmed.substring(trimmed.lastIndexOf('/') + 1));
    }

    public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        if (uri == null || !uri.startsWith("resource://")) {
            return GeckoResult.fromException(new IllegalArgumentException("Built-in extensions must be resource:// URIs: " + uri));
        }
        if (id == null || id.isEmpty()) {
            return GeckoResult.fromException(new IllegalArgumentException("Missing extension id for " + uri));
        }
        WebExtension extension = installed.get(id);
        if (extension == null || !extension.location.equals(uri)) {
            extension = new WebExtension(id, uri);
            installed.put(id, extension);
        }
        return GeckoResult.fromValue(extension);
    }
}
