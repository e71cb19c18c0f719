/*
 * Splash screen that shows for a moment and then hands off to the main activity. onCreate starts
 * an AsyncTask whose background step only logs. Its onPostExecute, on the main thread, resolves
 * the main activity by probing class names, starts it and finishes the splash.
 */
package com.talvario.drivewell.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.talvario.drivewell.service.CLog;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new LoadSharedPreferencesTask(this).execute();
    }

    private ComponentName getMainActivity() {
        String pkg = getPackageName();
        String basePkg = pkg;
        // Strips the three characters ".qa", so "com.x.qa" becomes "com.x". The component's
        // package stays the installed one, and only the class lookup uses the base name.
        if (pkg.endsWith(".qa")) {
            basePkg = pkg.substring(0, pkg.length() - 3);
        }

        if (!"".equals("")) {
            basePkg = "";
        }

        // Candidates are tried in order: base + ".DwApp", base + ".app.DwApp", then the two fixed
        // names. The last one is returned without a check.
        ComponentName userSpecified;
        userSpecified = new ComponentName(pkg, basePkg + ".DwApp");
        if (classExists(userSpecified.getClassName())) {
            return userSpecified;
        }
        if (classExists(basePkg + ".app.DwApp")) {
            return new ComponentName(pkg, basePkg + ".app.DwApp");
        }
        userSpecified = new ComponentName(this, "com.talvario.drivewell.DwApp");
        if (classExists(userSpecified.getClassName())) {
            return userSpecified;
        }
       return new ComponentName(this, "com.talvario.drivewell.app.DwApp");
    }

    private void launchMainActivity() {
        Intent intent = new Intent();
        intent.setComponent(getMainActivity());
        startActivity(intent);
        // finish() takes the splash off the back stack, so Back from the main activity does not
        // come back here.
        finish();
    }

    private boolean classExists(String className) {
        try {
            // Class.forName tells whether the class is present in this app's class loader.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private class LoadSharedPreferencesTask extends AsyncTask<Void, Void, Void> {
        final Context context;

        LoadSharedPreferencesTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            CLog.d(TAG, "Splash background task");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            launchMainActivity();
        }
    }
}
