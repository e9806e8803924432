/*
 * Shows the cut-function help screen by inflating its layout and then filling two TextViews with
 * string resources rendered as HTML.
 */
package com.velnofen.mobileprint.help;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.velnofen.mobileprint.R;

/**
 * Help screen for cut fuction
 */
public class HelpImageCutActivity extends Activity
	{
		private String mHtml;
		private CharSequence mCharSequence;
		private TextView mTextView;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_help_image_cut);

			// This lookup must come after setContentView, or findViewById finds no view.
			mTextView = (TextView) findViewById(R.id.textView0);
			mHtml = getString(R.string.help_image_cut0);
			mCharSequence = Html.fromHtml(mHtml);
			mTextView.setText(mCharSequence);
			
			// The three fields are reused for the second view, so only the last view and text stay
			// referenced.
			mTextView = (TextView) findViewById(R.id.textView4_2);
			mHtml = getString(R.string.help_image_cut4);
			mCharSequence = Html.fromHtml(mHtml);
			mTextView.setText(mCharSequence);

		}

	}
