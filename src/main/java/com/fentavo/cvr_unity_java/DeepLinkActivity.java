/*
 * Short-lived activity that receives a deep-link intent and stores it with
 * AndroidIntent.setLatestIntent, so Unity can read it or be called back with it. It then launches
 * the app's launcher activity and finishes at once. The launcher class is looked up at run time
 * from the package's launch intent rather than named in code.
 */
package com.fentavo.cvr_unity_java;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

public class DeepLinkActivity extends Activity
{
    private static final String TAG = "CVR DeepLinkActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        AndroidIntent.setLatestIntent(getIntent());

        startActivity(new Intent(this, getMainActivityClass()));

        finish();
    }

    private Class<?> getMainActivityClass()
    {
        String packageName = getPackageName();
        PackageManager packageManager = getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        try{
            return Class.forName(launchIntent.getComponent().getClassName());
        }
        catch (Exception e)
        {
            Log.e(TAG, "Unable to find Main Activity Class");
            return null;
        }
    }
}
