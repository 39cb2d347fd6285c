/*
 * Stand-in for the browser helper's LauncherActivity, with only the members that the app calls or
 * overrides. A trusted web activity needs a browser that this host lacks, so launchTwa opens the
 * launching URL with ACTION_VIEW and finishes.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {

    private static final String METADATA_DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldLaunchImmediately()) launchTwa();
    }

    protected boolean shouldLaunchImmediately() {
        return true;
    }

    protected Uri getLaunchingUrl() {
        Uri data = getIntent().getData();
        if (data != null) return data;
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(
                    getComponentName(), PackageManager.GET_META_DATA);
            Object url = info.metaData == null ? null : info.metaData.get(METADATA_DEFAULT_URL);
            // A meta-data value given as @string/... arrives as its resource id.
            if (url instanceof Integer) url = getString((Integer) url);
            return url == null ? null : Uri.parse(url.toString());
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    protected void launchTwa() {
        Uri url = getLaunchingUrl();
        if (url != null) startActivity(new Intent(Intent.ACTION_VIEW, url));
        finish();
    }
}
