package com.meltatia.webview.gecko;

/**
 * One-argument callback that Unity's side implements and GeckoWebView calls.
 */
public interface Consumer<T> {
    void accept(T value);
}
