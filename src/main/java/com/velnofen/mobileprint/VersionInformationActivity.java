/*
 * Shows the installed app's version name and a button that opens LicenseActivity.
 */
package com.velnofen.mobileprint;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class VersionInformationActivity  extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version_information);
		
		// バージョン情報の表示
		TextView verTextView = (TextView)findViewById(R.id.appVerTextView);
		// If the version lookup fails, the text reads just "Version ".
		verTextView.setText("Version " + getVersionName());
		
		// ライセンス情報のボタン
		Button licenseBtn = (Button)findViewById(R.id.licenseButton);
		// Each tap starts a new LicenseActivity on top of this screen.
		licenseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	startActivity(new Intent(VersionInformationActivity.this, LicenseActivity.class));
            }
        });
		
	}
	/**
	 * Reads versionName for this package from the package manager; NameNotFoundException is
	 * swallowed, leaving the empty string.
	 */
	private String getVersionName() {
		String versionString = "";
		try {
			// バージョンを取得
			versionString = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionString;
	}

}
