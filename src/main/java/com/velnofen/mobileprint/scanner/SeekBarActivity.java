/*
 * Lets the user set the scan brightness and contrast, each from -100 to 100, with two seek bars
 * whose progress of 0 to 200 is offset by 100. The labels show the value, or the no-adjustment
 * text when it is 0. All the wiring happens in onResume: it reads the current values from
 * settings, places the bars, adds listeners that update the fields and labels as the bars move,
 * and binds the three buttons. Only the OK button writes to settings; Init moves both bars back to
 * the midpoint, and Cancel closes the screen without saving.
 */
package com.velnofen.mobileprint.scanner;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.activity.BaseActivity;
import com.velnofen.mobileprint.help.HelpTopActivity;

import settings.ScanPreferences;
import settings.ScanSettingsStore;

/**
 * 明るさ・コントラスト設定画面
 */
public class SeekBarActivity extends BaseActivity {

    /** タグ */
    private final String tag = "SeekBarActivity";
    /** 明るさ */
    private int brightness;

    /** コントラスト */
    private int contrast;

    /** 保存先 */
    private ScanSettingsStore settings;

    /** ラベルView */
    private TextView brightnessLabel;

    /** ラベルView */
    private TextView contrastLabel;

    /** 明るさセットSeekBar */
    private SeekBar brightnessBar;

    /** コントラストセットSeekBar */
    private SeekBar contrastBar;

    /** 初期化ボタン */
    private Button initButton;

    /** キャンセルボタン */
    private Button cancelButton;

    /** OKボタン */
    private Button okButton;

    /**
     * 初期化ボタン動作
     */
    private void onInitClick (View view)
    {
        // Progress 100 is a value of 0; a change in progress runs the listeners, which update the
        // labels, and nothing is saved until OK.
        brightness = 0;
        contrast = 0;
        brightnessBar.setProgress (100);
        contrastBar.setProgress (100);
    }

    /**
     * キャンセルボタン動作
     */
    private void onCancelClick (View view)
    {
        // Closes the screen without writing the bar positions to settings.
        finish ();
    }

    /**
     * OKボタン動作
     */
    private void onOkClick (View view)
    {
        // Progressの0～200を-100～100の設定値に変換する
        brightness = brightnessBar.getProgress () - 100;
        // e.g. progress 130 is stored as 30, and progress 0 as -100.
        contrast = contrastBar.getProgress () - 100;
        settings.setBrightness (brightness);
        settings.setContrast (contrast);
        finish ();
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        // Only the layout is loaded here; the views, listeners and setting values are set up in
        // onResume.
        super.onCreate (savedInstanceState);

        // レイアウトを読み込む
        setContentView (R.layout.scanner_seekbar);
        Log.i (tag, "onCreate実行");
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        // メニューインフレータの取得
        MenuInflater mi = getMenuInflater ();

        // 定義済みのメニューから作成する
        mi.inflate (R.menu.main_menu, menu);
        // Help item with id 2, which onOptionsItemSelected opens.
        menu.add (0, 2, 0, getResources ().getString (R.string.help));
        return super.onCreateOptionsMenu (menu);
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        return super.onKeyDown (keyCode, event);
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // 選択されたアイテムを判定する
        switch (item.getItemId ())
        {
            case 2:
                // Opens the help screen for the item added in onCreateOptionsMenu.
                Intent newIntent = new Intent (this, HelpTopActivity.class);
                startActivity (newIntent);
                break;
            default:
                // 何もしない
                break;
        }
        return super.onOptionsItemSelected (item);
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause ()
    {
        super.onPause ();
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume ()
    {
        Log.i (tag, "onResume実行");
        super.onResume ();

        // 設定のインスタンスを用意する
        settings = new ScanPreferences (SeekBarActivity.this);

        // 設定値の読み込み
        brightness = settings.getBrightness ();
        // The label is written here from the stored value so that it is correct before any
        // listener runs.
        brightnessLabel = (TextView) findViewById (R.id.TextView01);
        if (brightness == 0)
        {
            brightnessLabel.setText (getString (R.string.custom_Setting_Brightness) + ":" + getString (R.string.no_adjustment));
        }
        else
        {
            brightnessLabel.setText (getString (R.string.custom_Setting_Brightness) + ":" + brightness);
        }
        brightnessBar = (SeekBar) findViewById (R.id.SeekBar01);
        // With the max at 200 and an offset of 100, the bar covers -100 to 100; SeekBar clamps
        // progress to 0 to 200, so a stored 150 would show as progress 200.
        brightnessBar.setMax (200);
        brightnessBar.setProgress (brightness + 100);
        brightnessBar.setOnSeekBarChangeListener (new OnSeekBarChangeListener () {
            @Override
            public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
            {
                // Reads the bar itself, which holds the same value as progress.
                brightness = brightnessBar.getProgress () - 100;

                if (brightness == 0)
                {
                    brightnessLabel.setText (getString (R.string.custom_Setting_Brightness) + ":" + getString (R.string.no_adjustment));
                }
                else
                {
                    brightnessLabel.setText (getString (R.string.custom_Setting_Brightness) + ":" + brightness);
                }
            }

            @Override
            public void onStartTrackingTouch (SeekBar arg0)
            {

            }

            @Override
            public void onStopTrackingTouch (SeekBar seekBar)
            {
            }
        });
        // 設定値の読み込み
        contrast = settings.getContrast ();
        contrastLabel = (TextView) findViewById (R.id.TextView02);
        if (contrast == 0)
        {
            contrastLabel.setText (getString (R.string.custom_Setting_Contrast) + ":" + getString (R.string.no_adjustment));
        }
        else
        {
            contrastLabel.setText (getString (R.string.custom_Setting_Contrast) + ":" + contrast);
        }

        contrastBar = (SeekBar) findViewById (R.id.SeekBar02);
        contrastBar.setMax (200);
        contrastBar.setProgress (contrast + 100);
        contrastBar.setOnSeekBarChangeListener (new OnSeekBarChangeListener () {
            @Override
            public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
            {
                // Same offset and label rule as the brightness listener.
                contrast = contrastBar.getProgress () - 100;

                if (contrast == 0)
                {
                    contrastLabel.setText (getString (R.string.custom_Setting_Contrast) + ":" + getString (R.string.no_adjustment));
                }
                else
                {
                    contrastLabel.setText (getString (R.string.custom_Setting_Contrast) + ":" + contrast);
                }
            }

            @Override
            public void onStartTrackingTouch (SeekBar arg0)
            {

            }

            @Override
            public void onStopTrackingTouch (SeekBar seekBar)
            {
            }
        });

        // 各種ボタンの処理を追加
        initButton = (Button) findViewById (R.id.Initialization);
        // The buttons are bound again on each resume; setOnClickListener replaces the earlier
        // listener.
        initButton.setOnClickListener ((view) -> {
            onInitClick (view);
        });

        cancelButton = (Button) findViewById (R.id.Cancel);
        cancelButton.setOnClickListener ((view) -> {
            onCancelClick (view);
        });
        //OKボタンのリスナ
        okButton = (Button) findViewById (R.id.OK);
        okButton.setOnClickListener ((view) -> {
            onOkClick (view);
        });

    }

}
