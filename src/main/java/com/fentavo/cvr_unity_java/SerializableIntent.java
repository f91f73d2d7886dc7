/*
 * Copies the parts of an Android Intent that Gson can write into plain public fields: action,
 * package, MIME type, flags, categories, component, data URI and simple extras. AndroidIntent
 * builds one from each intent and hands it to Gson, so these field names become the JSON keys that
 * Unity sees. Any part the intent lacks stays null, and a null intent leaves every field null and
 * mFlags at 0.
 */
package com.fentavo.cvr_unity_java;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SerializableIntent implements Serializable
{
    private static final String TAG = "SerializableIntent";
    public String mAction;
    public String mPackage;
    public String mType;
    public int mFlags;
    public String[] mCategories;
    public SerializableComponent mComponent;
    public SerializableData mData;
    public SerializableExtra[] mExtras;

    public SerializableIntent(Intent intent)
    {
        if(intent == null)
            return;

        this.mAction = intent.getAction();

        Set<String> categories = intent.getCategories();
        if(categories != null)
            this.mCategories = categories.toArray(new String[0]);

        ComponentName componentName = intent.getComponent();
        if(componentName != null)
        {
            SerializableComponent c = new SerializableComponent();
            c.mClass = componentName.getClassName();
            c.mPackage = componentName.getPackageName();
            this.mComponent = c;
        }

        Uri uri = intent.getData();
        if(uri != null)
        {
            SerializableData d = new SerializableData();
            d.uriString = uri.toString();
            this.mData = d;
        }

        // Flags are copied as the raw bit mask.
        this.mFlags = intent.getFlags();
        this.mPackage = intent.getPackage();
        this.mType = intent.getType();
        this.mExtras = serializeExtras(intent);
    }

    // Only extras with simple values (or null) are kept, as strings.
    private SerializableExtra[] serializeExtras(Intent intent)
    {
        try {
            Bundle bundle = intent.getExtras();

            // An intent without extras gives null, while one whose extras are all skipped gives an
            // empty array.
            if(bundle == null)
                return null;

            List<SerializableExtra> extras = new ArrayList<>();

            for(String k : bundle.keySet())
            {
                // Values of other types, such as arrays, Bundles or Parcelables, are skipped
                // silently. Kept values become strings, for example Integer 5 becomes "5" and
                // Boolean true becomes "true", so their original type is not recorded.
                Object v = bundle.get(k);

                if(v instanceof String
                        || v instanceof Integer
                        || v instanceof Long
                        || v instanceof Boolean
                        || v instanceof Float
                        || v instanceof Double
                        || v == null)
                {
                    SerializableExtra e = new SerializableExtra();
                    e.mKey = k;
                    e.mValue = v == null ? null : String.valueOf(v);
                    extras.add(e);
                }
            }

            return extras.toArray(new SerializableExtra[0]);
        }
        catch (Exception e)
        {
            // Any failure while reading the bundle drops all extras but keeps the other fields
            // already copied.
            Log.e(TAG, "Could not read intent extras", e);
            return null;
        }
    }

    public class SerializableExtra implements Serializable
    {
        public String mKey;
        public String mValue;
    }

    public class SerializableData implements Serializable
    {
        public String uriString;
    }

    public class SerializableComponent implements Serializable
    {
        public String mClass;
        public String mPackage;
    }
}
