// Stand-in for the FentaVo client's property provider (a host, not in this project), authority
// com.fentavo.client.PropertyContentProvider. A query on /device returns one row holding the
// device values the host side puts in device; a column never put is absent, one put as null is NULL.
package com.fentavo.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class PropertyContentProvider extends ContentProvider {
    public final Map<String, Object> device = new LinkedHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!"/device".equals(uri.getPath())) {
            return null;
        }
        synchronized (device) {
            MatrixCursor cursor = new MatrixCursor(device.keySet().toArray(new String[0]));
            cursor.addRow(device.values().toArray());
            return cursor;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
