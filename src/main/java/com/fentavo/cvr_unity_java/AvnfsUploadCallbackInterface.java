package com.fentavo.cvr_unity_java;

/**
 * Callback interface for async AVNFS upload operations.
 */
public interface AvnfsUploadCallbackInterface {
    /**
     * Receives the JSON result on the upload worker thread, not on the caller's thread.
     */
    void onUploadComplete(String resultJson);
}
