// Stand-in for the AVNFS provider (a host, not in this project), authority avnfs.com. Its
// network store is not rebuilt: uploads are kept here, named by their SHA-256, and served back
// under content://avnfs.com/files/<sha256> (query with DISPLAY_NAME and SIZE, and openFile).
package com.avnfs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Upload failures do not throw here; call returns a Bundle with success false and the exception's
 * message under error. Identical bytes give the same SHA-256 hex key, so a second upload reports
 * already_existed true and keeps the first upload's type and name. The query, getType and openFile
 * methods find an upload by the last path segment of the URI. An unknown key gives null from query
 * and getType, and FileNotFoundException from openFile. The openFile method writes the bytes to a
 * cache temp file, opens it read-only and then deletes the file.
 */
public class AvnfsContentProvider extends ContentProvider {
    public static final String FILES = "content://avnfs.com/files/";

    /** What was uploaded: its bytes, type and the name it was given (null when none). */
    public static class Stored {
        public final byte[] data;
        public final String type;
        public final String name;

        Stored(byte[] data, String type, String name) {
            this.data = data;
            this.type = type;
            this.name = name;
        }
    }

    public final Map<String, Stored> stored = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        try {
            byte[] data;
            if ("upload_array".equals(method)) {
                data = extras.getByteArray("data");
            } else if ("upload_stream".equals(method)) {
                data = read(arg);
            } else {
                throw new IllegalArgumentException("Unknown method " + method);
            }
            if (data == null) {
                throw new IllegalArgumentException("No data");
            }
            if (isEmpty(extras.getString("jwt"))) {
                throw new SecurityException("Missing jwt");
            }
            if (isEmpty(extras.getString("type"))) {
                throw new IllegalArgumentException("Missing content type");
            }
            String hash = sha256(data);
            synchronized (stored) {
                result.putBoolean("already_existed", stored.containsKey(hash));
                if (!stored.containsKey(hash)) {
                    stored.put(hash, new Stored(data, extras.getString("type"), extras.getString("name")));
                }
            }
            result.putBoolean("success", true);
            result.putString("avnfs_url", FILES + hash);
        } catch (Exception e) {
            result.putBoolean("success", false);
            result.putString("error", e.getMessage());
        }
        return result;
    }

    private byte[] read(String source) throws IOException {
        if (isEmpty(source)) {
            throw new IllegalArgumentException("No source URI");
        }
        try (InputStream in = getContext().getContentResolver().openInputStream(Uri.parse(source))) {
            if (in == null) {
                throw new FileNotFoundException("Cannot open " + source);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private Stored find(Uri uri) {
        synchronized (stored) {
            return stored.get(uri.getLastPathSegment());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Stored file = find(uri);
        if (file == null) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[] {file.name, file.data.length});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Stored file = find(uri);
        if (file == null) {
            throw new FileNotFoundException("Not stored: " + uri);
        }
        try {
            File copy = File.createTempFile("avnfs", null, getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(copy)) {
                out.write(file.data);
            }
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
            copy.delete();
            return descriptor;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        Stored file = find(uri);
        return file == null ? null : file.type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("use call()");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("use call()");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("use call()");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String sha256(byte[] data) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
