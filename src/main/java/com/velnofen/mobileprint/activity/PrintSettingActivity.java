/*
 * Hosts the print-settings fragment and returns both the settings at entry and the settings at
 * exit to the caller. onCreate takes an old-settings snapshot, or restores it after recreation,
 * and onSaveInstanceState keeps it. On back, SettingsIntent packs that snapshot and a fresh read
 * from CommonSettingsStore into a result intent. Settings is a Serializable value copied from a
 * SettingsStore, so it fits in bundles and intent extras.
 */
package com.velnofen.mobileprint.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import java.io.Serializable;

import app.printui.PrintSettingFragment;

import settings.CommonSettingsStore;
import settings.SettingsStore;

public class PrintSettingActivity extends PrinterConnectionActivity{
  private Settings oldSettings;

  @Override
  public void onBackPressed() {
    // The result is set before super.onBackPressed finishes the activity, so the caller receives
    // both the current and the old settings.
    SettingsIntent settingsIntent = new SettingsIntent(new Intent());
    settingsIntent.setCurrent(new Settings(new CommonSettingsStore(this)));
    settingsIntent.setOld(oldSettings);

    this.setResult(Activity.RESULT_OK, settingsIntent.getIntent());
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.d("PrintSettingActivity", "onCreate");
    super.onCreate(savedInstanceState);
    FragmentManager fragmentManager = getSupportFragmentManager();
    PrintSettingFragment fragment = PrintSettingFragment.newInstance(getIntent().getExtras());
    fragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit();

    // Snapshot taken in onCreate, kept across recreation; on back it is compared with a fresh read.
    if (savedInstanceState != null && savedInstanceState.getSerializable("KEY_OLD_SETTINGS") != null) {
      oldSettings = (Settings) savedInstanceState.getSerializable("KEY_OLD_SETTINGS");
    } else {
      oldSettings = new Settings(new CommonSettingsStore(this));
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Keeps the snapshot so that recreation doesn't replace it with settings already edited on
    // this screen.
    outState.putSerializable("KEY_OLD_SETTINGS", oldSettings);
  }

  /**
   * Wraps an intent and stores the two Settings under the KEY_CURRENT and KEY_OLD extras; the
   * getters cast them back and return null when an extra is absent.
   */
  public static class SettingsIntent{
    private final Intent intent;

    public Settings getCurrent(){
      return (Settings)intent.getSerializableExtra("KEY_CURRENT");
    }

    public Intent getIntent(){
      return intent;
    }

    public Settings getOld(){
      return (Settings)intent.getSerializableExtra("KEY_OLD");
    }

    public void setCurrent(Settings settings) {
      intent.putExtra("KEY_CURRENT", settings);
    }

    public void setOld(Settings settings) {
      intent.putExtra("KEY_OLD", settings);
    }

    public SettingsIntent(Intent intent){
      this.intent = intent;
    }
  }

  /**
   * Serializable so it can travel in intent extras and the saved-state bundle.
   */
  public static class Settings implements Serializable{
    private final int copies;
    private final int quality;
    private final String paperSize;
    private final String printerName;

    public String getPaperSize(){
      return this.paperSize;
    }

    public int getCopies(){
      return this.copies;
    }

    public int getQuality(){
      return this.quality;
    }

    public String getPrinterName(){
      return this.printerName;
    }

    public Settings (SettingsStore settingsStore){
      // Each value is copied from the store once here, so later store changes don't affect this
      // object.
      this.copies = settingsStore.getLayout();
      this.quality = settingsStore.getPaperSize();
      this.paperSize = settingsStore.getFontSize();
      this.printerName = settingsStore.getMargin();
    }
  }
}
