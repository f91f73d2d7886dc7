/*
 * Copies the content behind a content URI into a subdirectory of the app cache and returns the
 * copy's absolute path, or null on any failure. getFileFromContentProvider first asks the provider
 * for a display name through queryDisplayName, reduces it to a bare file name, then streams the
 * data in 8 KiB chunks. The async variant runs it on a new thread and passes the path to the
 * callback. clearCache deletes entries in that same subdirectory and reports how many were
 * removed.
 */
package com.fentavo.cvr_unity_java;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Content Provider Helper for Unity apps.
 *
 * Retrieves files via ContentProvider URIs and streams them to the local
 * app cache. Returns the absolute path to the cached file.
 *
 * The synchronous method blocks; call it from a background thread, or use
 * the async variant.
 */
public class ContentProviderHelper {
    private static final String TAG = "UnityContentProviderHelper";
    private static final int BUFFER_SIZE = 8 * 1024;
    private static final String CACHE_SUBDIR = "content_provider_cache";

    public static String getFileFromContentProvider(String uriString) {
        try {
            Context context = UnityPlayer.currentActivity.getApplicationContext();

            Uri uri = Uri.parse(uriString);
            ContentResolver resolver = context.getContentResolver();

            // A display name such as "docs/report.pdf" is reduced to "report.pdf" before use.
            String fileName = queryDisplayName(resolver, uri);
            if (fileName != null) {
                // keep only the last path segment so the file stays inside the cache directory
                fileName = new File(fileName).getName();
            }
            // A missing or empty name falls back to "content_" plus the URI's hash code, so the
            // same URI string maps to the same cache file and a later fetch overwrites it.
            if (fileName == null || fileName.isEmpty()) {
                fileName = "content_" + uri.hashCode();
            }

            File cacheDir = new File(context.getCacheDir(), CACHE_SUBDIR);
            // The result of mkdirs is not checked; if the directory cannot be made, the
            // FileOutputStream below throws and the method returns null.
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            File outputFile = new File(cacheDir, fileName);

            // Both streams close automatically, including on the early null return and on a read
            // or write error.
            try (InputStream inputStream = resolver.openInputStream(uri);
                 OutputStream outputStream = new FileOutputStream(outputFile)) {

                if (inputStream == null) {
                    Log.e(TAG, "Failed to open InputStream for URI: " + uriString);
                    return null;
                }

                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead;
                // read returns -1 only at end of stream. Writing only bytesRead bytes, rather than
                // the whole buffer, keeps the last partial chunk from carrying stale bytes.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.flush();
            }

            Log.i(TAG, "File cached at: " + outputFile.getAbsolutePath());
            return outputFile.getAbsolutePath();

        } catch (Exception e) {
            Log.e(TAG, "Error retrieving file from ContentProvider: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Asynchronous version — safe to call from Unity's main thread.
     */
    public static void getFileFromContentProviderAsync(final String uriString,
                                                       final ContentProviderCallbackInterface callback) {
        Thread thread = new Thread(() -> {
            try {
                String result = getFileFromContentProvider(uriString);
                callback.onFileRetrieved(result);
            } catch (Exception e) {
                Log.e(TAG, "Async retrieval error: " + e.getMessage(), e);
                callback.onFileRetrieved(null);
            }
        }, "ContentProviderHelper-AsyncWorker");
        thread.start();
    }

    /**
     * Returns the number of entries actually deleted, or 0 when the directory is absent or an
     * error occurs. File.delete fails on non-empty subdirectories, so those are not counted.
     */
    public static int clearCache() {
        try {
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            File cacheDir = new File(context.getCacheDir(), CACHE_SUBDIR);
            if (!cacheDir.exists()) return 0;

            int count = 0;
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.delete()) count++;
                }
            }
            Log.i(TAG, "Cleared " + count + " cached files");
            return count;
        } catch (Exception e) {
            Log.e(TAG, "Error clearing cache: " + e.getMessage(), e);
            return 0;
        }
    }

    /**
     * A failed query or a missing DISPLAY_NAME column yields null, which the caller treats the
     * same as having no name.
     */
    private static String queryDisplayName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not query display name: " + e.getMessage());
        }
        return null;
    }
}
