/*
 * Shows the installed app's version name in a text view and opens the license screen when the
 * license button is pressed.
 */
package com.velnofen.mobileprint.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnofen.mobileprint.R;

public class VersionInformationActivity extends BaseActivity {
    /**
     * Reads the version name of this app's own package. If the lookup throws
     * NameNotFoundException, the label shows only the "Version " prefix.
     */
    private String getAppVersion() {
        String version = "";
        try {
            PackageInfo packageInfo =
                getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The version stays empty.
        }

        return version;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.version_information);

        TextView txtview = (TextView)findViewById(R.id.appVerTextView);
        txtview.setText("Version " + getAppVersion());

        Button license = (Button)findViewById(R.id.licenseButton);
        license.setOnClickListener(this::onLicenseClick);
    }

    private void onLicenseClick(View v) {
        startActivity(new Intent(this, LicenseActivity.class));
    }
}
