/*
 * Uploads bytes, or the content behind a URI, to the AVNFS content provider through
 * ContentResolver.call and turns the reply Bundle into JSON built from AvnfsUploadResult. Each
 * synchronous method builds a params Bundle, calls the provider with the method name upload_array
 * or upload_stream, and passes the reply to parseResultBundle. Any exception becomes error JSON
 * instead of propagating. Each async variant runs the same call on a new thread and delivers the
 * JSON through the callback on that worker thread, not on Unity's main thread.
 */
package com.fentavo.cvr_unity_java;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

/**
 * Upload helper for Unity apps.
 *
 * Communicates with the AVNFS ContentProvider. All public methods return a
 * JSON-serialised AvnfsUploadResult.
 *
 * The synchronous methods perform blocking IPC; call them from a background
 * thread, or use the async variants.
 */
public class AvnfsUploadHelper {
    private static final String TAG = "UnityAvnfsUploadHelper";
    private static final Uri AVNFS_PROVIDER_URI = Uri.parse("content://avnfs.com");

    public static String uploadByteArray(byte[] data, String contentType, String fileName, String jwt) {
        try {
            ContentResolver resolver = UnityPlayer.currentActivity
                .getApplicationContext()
                .getContentResolver();

            Bundle params = new Bundle();
            params.putByteArray("data", data);
            params.putString("type", contentType);
            params.putString("jwt", jwt);
            // A null or empty name leaves the "name" key out of the Bundle entirely rather than
            // sending an empty string.
            if (fileName != null && !fileName.isEmpty()) {
                params.putString("name", fileName);
            }

            Bundle result = resolver.call(AVNFS_PROVIDER_URI, "upload_array", null, params);
            return parseResultBundle(result);
        } catch (Exception ex) {
            Log.e(TAG, "Error uploading byte array to AVNFS: " + ex.getMessage(), ex);
            return errorResult("Exception during upload: " + ex.getMessage());
        }
    }

    public static String uploadFromUri(String uriString, String contentType, String fileName, String jwt) {
        try {
            ContentResolver resolver = UnityPlayer.currentActivity
                .getApplicationContext()
                .getContentResolver();

            Bundle params = new Bundle();
            params.putString("type", contentType);
            params.putString("jwt", jwt);
            if (fileName != null && !fileName.isEmpty()) {
                params.putString("name", fileName);
            }

            // The source URI travels as the call's arg string rather than inside the Bundle, and
            // no "data" bytes are sent.
            Bundle result = resolver.call(AVNFS_PROVIDER_URI, "upload_stream", uriString, params);
            return parseResultBundle(result);
        } catch (Exception ex) {
            Log.e(TAG, "Error uploading from URI to AVNFS: " + ex.getMessage(), ex);
            return errorResult("Exception during upload: " + ex.getMessage());
        }
    }

    public static void uploadByteArrayAsync(final byte[] data, final String contentType,
                                            final String fileName, final String jwt,
                                            final AvnfsUploadCallbackInterface callback) {
        Thread thread = new Thread(() -> {
            try {
                String result = uploadByteArray(data, contentType, fileName, jwt);
                callback.onUploadComplete(result);
            } catch (Exception ex) {
                Log.e(TAG, "Async byte array upload error: " + ex.getMessage(), ex);
                // errorResult leaves Success false, so the callback still receives parseable JSON
                // on this path.
                callback.onUploadComplete(errorResult(ex.getMessage()));
            }
        }, "AvnfsUpload-AsyncWorker");
        thread.start();
    }

    public static void uploadFromUriAsync(final String uriString, final String contentType,
                                          final String fileName, final String jwt,
                                          final AvnfsUploadCallbackInterface callback) {
        Thread thread = new Thread(() -> {
            try {
                String result = uploadFromUri(uriString, contentType, fileName, jwt);
                callback.onUploadComplete(result);
            } catch (Exception ex) {
                Log.e(TAG, "Async URI upload error: " + ex.getMessage(), ex);
                callback.onUploadComplete(errorResult(ex.getMessage()));
            }
        }, "AvnfsUpload-AsyncWorker");
        thread.start();
    }

    /**
     * Missing keys fall back to false or null. For example, a reply holding only "error" yields
     * Success false, AlreadyExisted false and AvnfsUrl null. A null reply is reported as the
     * client not being installed.
     */
    private static String parseResultBundle(Bundle bundle) {
        Gson gson = new Gson();
        AvnfsUploadResult result = new AvnfsUploadResult();

        if (bundle == null) {
            result.Error = "ContentProvider returned null. Is the FentaVo client installed?";
            Log.e(TAG, result.Error);
            return gson.toJson(result);
        }

        result.Success = bundle.getBoolean("success", false);
        result.AvnfsUrl = bundle.getString("avnfs_url");
        result.AlreadyExisted = bundle.getBoolean("already_existed", false);
        result.Error = bundle.getString("error");

        if (!result.Success) {
            Log.e(TAG, "Upload failed: " + result.Error);
        }

        return gson.toJson(result);
    }

    /**
     * Only Error is set. Success and AlreadyExisted stay at Java's default of false and AvnfsUrl
     * stays null, which matches the shape parseResultBundle produces.
     */
    private static String errorResult(String message) {
        Gson gson = new Gson();
        AvnfsUploadResult result = new AvnfsUploadResult();
        result.Error = message;
        return gson.toJson(result);
    }
}
