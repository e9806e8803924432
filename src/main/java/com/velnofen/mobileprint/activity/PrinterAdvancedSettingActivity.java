/*
 * Shows the printer's advanced print options as a grid of rows, one row per option, each backed by
 * a string in the "pref" SharedPreferences. The layout choice is different: it is held in memory
 * and handed back to the calling screen. Each row's starting position comes from getInitPosition,
 * which also writes a default into the preferences when none is stored yet. Touching a row opens a
 * single-choice dialog; OK stores the choice, applies the coupling between input source and PDF
 * paper type, then rebuilds every row from the preferences. The back key finishes with a result
 * saying whether the layout changed.
 */
package com.velnofen.mobileprint.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.GridView;

import com.velnofen.mobileprint.CustomPrinterAdvancedAdapter;
import com.velnofen.mobileprint.OnSpinnerTouchListener;
import com.velnofen.mobileprint.PrinterAdvanceSpinnerData;
import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrinterAdvancedSettingActivity extends BaseActivity implements OnSpinnerTouchListener {
    private static final String TAG = "PrinterAdvancedSettingActivity";

    /**
     * Layout position as it was when the screen first loaded it; -1 means it has not yet been read
     * from preferences or saved state. On back it is compared with mLayoutArray to decide whether
     * the caller must reload.
     */
    private int mBeforeLayoutArray = -1;
    /**
     * Layout position currently chosen on this screen, -1 until getInitPosition fills it. This
     * screen never writes it to preferences; it only returns it in the result.
     */
    private int mLayoutArray = -1;
    // ダイアログで選択中の項目位置
    private int mArrayItemNum;

    // CustomPrinterAdvancedAdapter型のmCustomPrinterSettingAdapterを定義
    private CustomPrinterAdvancedAdapter mCustomPrinterSettingAdapter;

    /**
     * Must be set before createSpinnerDatas runs, because getInitPosition reads default positions
     * through it.
     */
    private Resources mResources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_advanced_setting);

        mResources = getResources();

        // Both layout fields are restored before the rows are built so that getInitPosition can
        // skip the preference read. This lets a layout that was chosen but not yet returned
        // survive recreation.
        if (savedInstanceState != null) {
            mBeforeLayoutArray = savedInstanceState.getInt("mBeforeLayoutArray");
            mLayoutArray = savedInstanceState.getInt("mLayoutArray");
        }

        // PDFプレビューの場合
        boolean isPDFPreview = false;
        // In PDF preview mode the layout and data type rows are left out, both here and whenever
        // the list is rebuilt after a choice.
        if (getIntent() != null && getIntent().getExtras() != null) {
            isPDFPreview = getIntent().getExtras().getBoolean("isPDFPreview", false);
        }

        // スピナーデータリスト作成
        List<PrinterAdvanceSpinnerData> datas = createSpinnerDatas(isPDFPreview);

        // CustomPrinterSettingAdapterクラスから呼び出し、インスタンス生成
        mCustomPrinterSettingAdapter = new CustomPrinterAdvancedAdapter(this,
                R.layout.listview_custom_printer_advanced_setting, datas, this, isPDFPreview);

        // GridViewにアダプターからビュー設定
        GridView mGridVew = findViewById(R.id.customSetting);
        mGridVew.setAdapter(mCustomPrinterSettingAdapter);

        //端末判定
        if (Utility.isTablet(this)) {
            // Tablets show the rows in two columns and other devices in one.
            mGridVew.setNumColumns(2);
        } else {
            mGridVew.setNumColumns(1);
        }
    }

    /**
     * SharedPreferencesを取得。
     *
     * @return 取得したSharedPreferences
     */
    protected SharedPreferences getSharedPreference() {
        // Every setting on this screen reads and writes this one private file, so any code that
        // opens "pref" sees the same values.
        return this.getSharedPreferences("pref", MODE_PRIVATE);
    }

    // スピナーデータリスト作成
    private List<PrinterAdvanceSpinnerData> createSpinnerDatas(boolean isPDFPreview) {
        // Row order here is display order. Each call reads the current preference values again,
        // which is how onOkClicked refreshes rows after one choice has changed another.
        List<PrinterAdvanceSpinnerData> datas = new ArrayList<>();
        // 1.レイアウト
        if (!isPDFPreview) {
            datas.add(createPrinterAdvanceSpinnerData("layout_array"));
        }
        // 2.用紙トレイ
        datas.add(createPrinterAdvanceSpinnerData("InputSource"));
        // 3.用紙厚さ
        datas.add(createPrinterAdvanceSpinnerData("PaperThickness"));
        // 4.解像度
        datas.add(createPrinterAdvanceSpinnerData("Resolution"));
        // 5.トナーセーブ
        datas.add(createPrinterAdvanceSpinnerData("TonerSave"));
        // 6.転送タイムアウト
        datas.add(createPrinterAdvanceSpinnerData("PrintTimeout"));
        // 7.データタイプ
        if (!isPDFPreview) {
            datas.add(createPrinterAdvanceSpinnerData("DataType"));
        }
        // 8.PDFダイレクトの際に使用される用紙タイプ
        datas.add(createPrinterAdvanceSpinnerData("DataTypePDFSelectPaperType"));
        return datas;
    }

    private PrinterAdvanceSpinnerData createPrinterAdvanceSpinnerData(String prefKey) {
        String label;
        int arrayId, savedArrayId;
        // Each key maps to a label, the array shown in the dialog and a parallel array of values
        // to store. The stored value is the element of the second array at the chosen index.
        // Layout and data type use one array for both, and an unknown key yields a null label and
        // zero ids.
        if ("layout_array".equals(prefKey)) {
            label = getString(R.string.layout_type);
            arrayId = R.array.layout_type_array;
            savedArrayId = R.array.layout_type_array;
        } else if ("InputSource".equals(prefKey)) {
            label = getString(R.string.input_source);
            arrayId = R.array.setting_input_source;
            savedArrayId = R.array.saved_list_setting_input_source;
        } else if ("PaperThickness".equals(prefKey)) {
            label = getString(R.string.paper_thick);
            arrayId = R.array.setting_peper_thickness;
            savedArrayId = R.array.saved_list_setting_peper_thickness;
        } else if ("Resolution".equals(prefKey)) {
            label = getString(R.string.resolution);
            arrayId = R.array.setting_resolution;
            savedArrayId = R.array.saved_list_setting_resolution;
        } else if ("TonerSave".equals(prefKey)) {
            label = getString(R.string.toner_save);
            arrayId = R.array.setting_toner_save;
            savedArrayId = R.array.saved_list_setting_toner_save;
        } else if ("PrintTimeout".equals(prefKey)) {
            label = getString(R.string.print_timeout);
            arrayId = R.array.setting_print_timeout;
            savedArrayId = R.array.saved_list_setting_print_timeout;
        } else if ("DataType".equals(prefKey)) {
            label = getString(R.string.data_type);
            arrayId = R.array.setting_print_data_type;
            savedArrayId = arrayId;
        } else if ("DataTypePDFSelectPaperType".equals(prefKey)) {
            label = getString(R.string.data_type_pdf_paper_select_type);
            arrayId = R.array.setting_print_data_type_pdf_paper_select_type;
            savedArrayId = R.array.saved_list_setting_print_data_type_pdf_paper_select_type;
        } else {
            label = null;
            arrayId = 0;
            savedArrayId = 0;
        }
        return new PrinterAdvanceSpinnerData(this, label, prefKey, getInitPosition(prefKey), arrayId, savedArrayId);

    }


    @Override
    public void onSpinnerTouch(PrinterAdvanceSpinnerData data) {
        // The layout row opens at the in-memory selection, because this screen never updates a
        // preference entry for that choice.
        if ("layout_array".equals(data.getPrefKey())) {
            mArrayItemNum = mLayoutArray;
        } else {
            mArrayItemNum = data.getSpinnerSelectedPosition();
        }
        // The dialog's item listener overwrites mArrayItemNum on each tap, and the OK listener
        // reads it. Cancel stores nothing, and the next touch resets the field.
        AlertDialog alertDialog = createSingleChoiceDialog(
                // タイトル
                data.getLabel(),
                // リスト設定
                data.getDisplayList(),
                // ItemNum
                mArrayItemNum, (dialog, which) -> onOkClicked(data)
        );
        alertDialog.show();
    }

    protected void onOkClicked(PrinterAdvanceSpinnerData data) {
        data.setSpinnerSelectedPosition(mArrayItemNum);
        String prefKey = data.getPrefKey();

        if (prefKey.equals("layout_array")) {
            mLayoutArray = mArrayItemNum;
        } else {
            // Only the string at the chosen index of the saved list goes into preferences, not the
            // display text. commit writes synchronously, so the coupling checks below read the new
            // value.
            String saveItem = data.getSavedList()[mArrayItemNum];
            getSharedPreference().edit().putString(prefKey, saveItem).commit();
            if (prefKey.equals("DataTypePDFSelectPaperType")) {
                onPdfSelectPaperTypeChanged();
            } else if (prefKey.equals("InputSource")) {
                onInputSourceChanged();
            }
        }
        // The whole list is rebuilt so that a value changed by the coupling rules also shows on
        // its own row.
        mCustomPrinterSettingAdapter.clear();
        mCustomPrinterSettingAdapter.addAll(createSpinnerDatas(mCustomPrinterSettingAdapter.isPDFPreview()));
        mCustomPrinterSettingAdapter.notifyDataSetChanged();
    }

    //DataTypePDFSelectPaperTypeでOK選択
    protected void onPdfSelectPaperTypeChanged() {
        Resources res = getResources();
        String initValueOfPdf
                = res.getStringArray(R.array.saved_list_setting_print_data_type_pdf_paper_select_type)[res.getInteger(R.integer.init_data_type_pdf_paper_select_type)];
        SharedPreferences pref = getSharedPreference();
        String valueOfPdf = pref.getString("DataTypePDFSelectPaperType", initValueOfPdf);
        // Runs after a new PDF paper type was stored, and changes input source only when the PDF
        // paper type is now non-default and input source is still at its default. For example,
        // choosing a non-default PDF type while input source is at its default sets input source
        // to saved entry 2 and shows a toast naming the input source label.
        if (valueOfPdf.equals(initValueOfPdf)) {
            // すでにデフォルトの場合は変更しない
            return;
        }

        String[] inputList = res.getStringArray(R.array.saved_list_setting_input_source);
        String initValueOfInput = inputList[res.getInteger(R.integer.init_input_source)];
        String valueOfInput = pref.getString("InputSource", initValueOfInput);
        if (!valueOfInput.equals(initValueOfInput)) {
            // デフォルト以外の場合は変更しない
            return;
        }

        String label = getString(R.string.input_source);
        notifyMessage(getString(R.string.toast_change_value, label));
        pref.edit().putString("InputSource", inputList[2]).commit();
    }

    //InputSourceでOK選択
    protected void onInputSourceChanged() {
        Resources res = getResources();
        String[] inputList = res.getStringArray(R.array.saved_list_setting_input_source);
        String initValueOfInput = inputList[res.getInteger(R.integer.init_input_source)];
        SharedPreferences pref = getSharedPreference();
        String valueOfInput = pref.getString("InputSource", initValueOfInput);
        // Mirror of the PDF rule: when input source has just been set to its default while the PDF
        // paper type is non-default, the PDF paper type is reset to its default and a toast names
        // that setting.
        if (!valueOfInput.equals(initValueOfInput)) {
            // デフォルト以外の場合は変更しない
            return;
        }

        String initValueOfPdf
                = res.getStringArray(R.array.saved_list_setting_print_data_type_pdf_paper_select_type)[res.getInteger(R.integer.init_data_type_pdf_paper_select_type)];
        String valueOfPdf = pref.getString("DataTypePDFSelectPaperType", initValueOfPdf);
        if (valueOfPdf.equals(initValueOfPdf)) {
            // すでにデフォルトの場合は変更しない
            return;
        }

        String label = getString(R.string.data_type_pdf_paper_select_type);
        notifyMessage(getString(R.string.toast_change_value, label));
        pref.edit().putString("DataTypePDFSelectPaperType", initValueOfPdf).commit();
    }


    // ダイアログを作成
    private AlertDialog createSingleChoiceDialog(String title, String[] items, int checkedItem, DialogInterface.OnClickListener okListener) {
        return new AlertDialog.Builder(this)
                .setTitle(title)     // タイトル設定
                .setSingleChoiceItems(items, checkedItem, (di, id) -> mArrayItemNum = id)
                .setNegativeButton(getResources().getText(android.R.string.cancel), null)
                .setPositiveButton(android.R.string.ok, okListener) //Okボタン設定
                .create();
    }

    /**
     * 初回設定値をPreferenceから取得。
     *
     * @param prefKey key
     * @return 取得した設定値
     */
    private int getInitPosition(String prefKey) {
        SharedPreferences mSharedPreferences = getSharedPreference();
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();

        // On the first load (mBeforeLayoutArray is -1) the stored int is used. If none exists, the
        // default layout is stored and used instead, and both fields then hold the same value.
        if (prefKey.equals("layout_array")) {
            int init = mResources.getInteger(R.integer.init_layout_type);

            if (mBeforeLayoutArray == -1) {
                mBeforeLayoutArray = mSharedPreferences.getInt("layout_array", -1);
                if (mBeforeLayoutArray != -1) {
                    mLayoutArray = mBeforeLayoutArray;
                } else {
                    mBeforeLayoutArray = init;
                    mLayoutArray = init;
                    mEditor.putInt("layout_array", mLayoutArray);
                    mEditor.commit();
                }
                return mLayoutArray;
            } else if (mLayoutArray == -1) {
                mLayoutArray = mBeforeLayoutArray;
                return mLayoutArray;
            }
            return mLayoutArray;
        }

        // Other keys are stored as strings, and an empty string marks a key that is not set yet.
        String defStringValue = "";

        String str = mSharedPreferences.getString(prefKey, defStringValue);

        // The data type list and its default are the fallback for a key with no case below.
        String[] valueList = getResources().getStringArray(R.array.setting_print_data_type);

        int init = mResources.getInteger(R.integer.init_data_type);

        switch (prefKey) {
            case "PrintTimeout": {
                init = mResources.getInteger(R.integer.init_timeout);
                valueList = getResources().getStringArray(R.array.saved_list_setting_print_timeout);
                break;
            }

            case "DataType": {
                init = mResources.getInteger(R.integer.init_data_type);
                valueList = getResources().getStringArray(R.array.setting_print_data_type);
                break;
            }
            case "PaperThickness": {
                // 用紙厚さの場合
                init = mResources.getInteger(R.integer.init_peper_thickness);
                valueList = getResources().getStringArray(R.array.saved_list_setting_peper_thickness);
                break;
            }

            case "Resolution": {
                valueList = getResources().getStringArray(R.array.saved_list_setting_resolution);
                List<String> items = Arrays.asList(valueList);
                String defValue = getString(R.string.preference_value_resolution_default);
                // The default position is that of the default string in the saved list.
                init = items.indexOf(defValue);
                break;
            }

            case "TonerSave": {
                // トナーセーブの場合
                valueList = getResources().getStringArray(R.array.saved_list_setting_toner_save);
                List<String> items = Arrays.asList(valueList);
                String defValue = getString(R.string.preference_value_toner_save_default);
                // Toner save finds its default position the same way, by the index of its default
                // string in the saved list.
                init = items.indexOf(defValue);
                break;
            }

            case "DataTypePDFSelectPaperType": {
                init = mResources.getInteger(R.integer.init_data_type_pdf_paper_select_type);
                valueList = getResources().getStringArray(R.array.saved_list_setting_print_data_type_pdf_paper_select_type);
                break;
            }

            case "InputSource": {
                init = mResources.getInteger(R.integer.init_input_source);
                valueList = getResources().getStringArray(R.array.saved_list_setting_input_source);
                break;
            }


        }

        // The first visit to a key stores the saved-list value at its default position. For
        // example, with default position 1 the element at index 1 is written and 1 is returned.
        if ("".equals(str)) {
            String initStr = valueList[init];
            mEditor.putString(prefKey, initStr);
            mEditor.commit();
            return init;
        }

        // Otherwise the position is the index of the first element equal to the stored string.
        int cnt = 0;
        for (String value : valueList) {
            if (str.equals(value)) {
                return cnt;
            }
            cnt++;
        }
        // A stored value that is not in the list yields the default position.
        return init;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Both layout fields are kept so that a recreated screen still knows the opening layout
        // and the current choice.
        savedInstanceState.putInt("mBeforeLayoutArray", mBeforeLayoutArray);
        savedInstanceState.putInt("mLayoutArray", mLayoutArray);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate has already built the rows from the same bundle, so it only
        // reapplies the saved fields; the rows on screen are not rebuilt.
        mBeforeLayoutArray = savedInstanceState.getInt("mBeforeLayoutArray");
        mLayoutArray = savedInstanceState.getInt("mLayoutArray");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            //Backボタン処理
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                Intent data = new Intent();
                // For example, opening with layout 0 and leaving with 1 gives reload true and
                // arrayItemNum 1, while choosing 1 and then 0 again gives reload false. Back is
                // consumed here, so the default back handling does not run.
                if (mBeforeLayoutArray != mLayoutArray) {
                    data.putExtra("reload", true);
                    data.putExtra("arrayItemNum", mLayoutArray);
                } else {
                    data.putExtra("reload", false);
                }
                setResult(RESULT_OK, data);
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
