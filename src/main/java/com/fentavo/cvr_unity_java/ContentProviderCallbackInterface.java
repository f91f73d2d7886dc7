package com.fentavo.cvr_unity_java;

/**
 * Callback interface for async content provider operations.
 */
public interface ContentProviderCallbackInterface {
    /**
     * Gets the cached file's absolute path, or null on failure. It runs on the worker thread.
     */
    void onFileRetrieved(String cachedPath);
}
