package com.meltatia.webview.gecko;

/**
 * Two-argument callback that Unity's side implements and GeckoWebView calls.
 */
public interface BiConsumer<T, U> {
    void accept(T first, U second);
}
