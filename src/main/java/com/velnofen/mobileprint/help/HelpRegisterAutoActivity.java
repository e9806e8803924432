package com.velnofen.mobileprint.help;

import android.os.Bundle;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.activity.BaseActivity;
import helper.HelpItemBinder;

/**
 * Help page for automatic registration.
 */
public class HelpRegisterAutoActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_register_auto);
        HelpItemBinder binder = new HelpItemBinder(this);
        // Must follow setContentView, because textView1_2 is looked up in this layout.
        binder.bind(R.id.textView1_2, R.string.help_settings, R.drawable.main_header);
    }
}
