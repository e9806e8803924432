/*
 * Shows the print-job account help screen by filling one TextView with the settings help string,
 * passed with the key "setting" through an InsertImageInCharacterString helper.
 */
package com.velnofen.mobileprint.help;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.velnofen.mobileprint.R;

public class HelpPrintJobAccountActivity extends Activity
	{
		private String mHtml;
		private CharSequence mCharSequence;
		private TextView mTextView;
		private InsertImageInCharacterString mInsertImageInCharacterString;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_help_printjob_account);

			// The helper is built with this activity before any text is passed to it.
			mInsertImageInCharacterString = new InsertImageInCharacterString(this);

			mTextView = (TextView) findViewById(R.id.textView1_2);
			mHtml = getString(R.string.help_settings);
			// Html.fromHtml is not called here, and the CharSequence the helper returns is shown
			// as it is.
			mCharSequence = mInsertImageInCharacterString.insertImageInCharacterString(mHtml, "setting");
			mTextView.setText(mCharSequence);

		}
	}
