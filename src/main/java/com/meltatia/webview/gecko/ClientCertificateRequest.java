/*
 * Pairs a host string with a callback that accepts a String reply.
 */
package com.meltatia.webview.gecko;

public class ClientCertificateRequest {
    public String host;
    public Consumer<String> selectCallback;
    public ClientCertificateRequest() {
    }
}
