package com.fentavo.cvr_unity_java;

import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads device properties from the FentaVo client's provider as JSON. OrganizationInfo is always
 * present, using a default when the provider gives none.
 */
public class CVRProperties
{
    /**
     * Organisation id used when the provider supplies no complete organisation info.
     */
    private static final int FENTAVO_UNENROLLED_DEVICES = 18579;

    // Round-trip format used when creating the default ConnectInfo, in UTC as its 'Z' says; its
    // seven fraction digits are the milliseconds followed by four zeros.
    private static final SimpleDateFormat ROUND_TRIP_FORMAT =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'0000Z'", Locale.US);
    static { ROUND_TRIP_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC")); }

    public static String getFentaVoProperties()
    {
        Gson gson = new Gson();

        Properties properties = new Properties();
        ConnectInfo defaultInfo = new ConnectInfo();
        defaultInfo.Id = FENTAVO_UNENROLLED_DEVICES;
        // The default timestamp is the current time, so it differs on every call.
        defaultInfo.LastModified = ROUND_TRIP_FORMAT.format(new Date());
        properties.OrganizationInfo = defaultInfo;

        Cursor cursor = null;
        try {
            cursor = UnityPlayer.currentActivity.getApplicationContext().getContentResolver().query(
                    Uri.parse("content://com.fentavo.client.PropertyContentProvider/device"), null, null, null, null);

            // With no cursor or no row, only the default OrganizationInfo is set, and the other
            // fields stay null, 0 or false.
            if (cursor != null && cursor.moveToFirst()) {
                properties.Id = GetStringColumn(cursor, "id");
                properties.DeviceSecret = GetStringColumn(cursor, "devicesecret");
                properties.DisplayName = GetStringColumn(cursor, "name");
                properties.DeviceJWT = GetStringColumn(cursor, "devicejwt");

                String channelStr = GetStringColumn(cursor, "channel");
                // The channel is sent as the enum ordinal, e.g. "Beta" becomes 2. Unknown or null
                // channel text throws, which is caught below, and every later field keeps its
                // default.
                properties.Channel = ClientChannel.valueOf(channelStr).ordinal();

                Integer tiltToSpin = GetIntColumn(cursor, "tilttospin");
                // Any non-zero value counts as enabled, and a missing value counts as disabled.
                properties.TiltToSpin = (tiltToSpin != null && tiltToSpin != 0);

                properties.LastModified = GetStringColumn(cursor, "lastmodified");

                // use the organisation info only when both its id and last-modified are provided
                Integer orgId = GetIntColumn(cursor, "organizationid");
                if (orgId != null) {
                    String orgLastMod = GetStringColumn(cursor, "organizationlastmodified");
                    if (orgLastMod != null && !orgLastMod.isEmpty()) {
                        ConnectInfo info = new ConnectInfo();
                        info.Id = orgId;
                        info.LastModified = orgLastMod;
                        properties.OrganizationInfo = info;
                    }
                }
            }
        }
        catch(Exception e) {
            Log.w("Unity", "FentaVo content provider threw exception: " + e.getMessage());
        }
        finally {
            // Closed whether it had a row or not, and after a throw as well.
            if (cursor != null)
                cursor.close();
        }

        return gson.toJson(properties);
    }

    /**
     * A missing column and an SQL NULL both give null.
     */
    private static String GetStringColumn(Cursor cursor, String columnName) {
        int idx = cursor.getColumnIndex(columnName);
        return (idx >= 0 && !cursor.isNull(idx)) ? cursor.getString(idx) : null;
    }

    /**
     * Returns null rather than 0, so callers can tell an absent value from a zero.
     */
    private static Integer GetIntColumn(Cursor cursor, String columnName) {
        int idx = cursor.getColumnIndex(columnName);
        return (idx >= 0 && !cursor.isNull(idx)) ? cursor.getInt(idx) : null;
    }
}
