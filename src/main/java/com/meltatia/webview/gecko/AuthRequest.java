package com.meltatia.webview.gecko;

/**
 * Plain holder: every field starts null or false until assigned.
 */
public class AuthRequest {
    public String host;
    public boolean isProxy;
    public BiConsumer<String, String> credentialsCallback;
    public Runnable cancelCallback;
    public AuthRequest() {
    }
}
