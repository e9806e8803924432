/*
 * Shows the image-correction help screen by inflating its layout and filling one TextView with a
 * string resource rendered as HTML.
 */
package com.velnofen.mobileprint.help;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.velnofen.mobileprint.R;

public class HelpImageCorrectionActivity extends Activity
	{
		private String mHtml;
		private CharSequence mCharSequence;
		private TextView mTextView;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_help_image_correction);

			mTextView = (TextView) findViewById(R.id.textView0);
			mHtml = getString(R.string.help_image_correction0_1);
			// Html.fromHtml turns the markup into styled spans, so the tags do not show as literal
			// text.
			mCharSequence = Html.fromHtml(mHtml);
			mTextView.setText(mCharSequence);
		}
	}
