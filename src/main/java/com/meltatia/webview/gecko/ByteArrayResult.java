package com.meltatia.webview.gecko;

/**
 * Plain holder for the bytes handed to a Consumer.
 */
public class ByteArrayResult {
    public byte[] bytes;
    public ByteArrayResult(byte[] bytes) {
        this.bytes = bytes;
    }
}
