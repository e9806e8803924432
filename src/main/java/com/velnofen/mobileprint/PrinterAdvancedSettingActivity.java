/*
 * Presents the printer's advanced print options as a grid of rows, each opening a single-choice
 * dialog when touched. createSpinnerDatas builds the rows, and getInitPosition gives each row its
 * starting position. Touches arrive through onSpinnerTouch, and the dialog's OK button writes the
 * choice back to the row. Every option except the layout is stored at once as a string in the
 * "pref" preferences. The layout choice is kept in mLayoutArray and handed to the caller as a
 * result when Back is pressed; mBeforeLayoutArray and mLayoutArray survive rotation through the
 * instance-state bundle.
 */
package com.velnofen.mobileprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

public class PrinterAdvancedSettingActivity extends Activity implements CustomListener.OnSpinnerTouchListener {
	private static final String TAG = "PrinterAdvancedSettingActivity";
	/**
	 * Adapter over the rows; it is notified after each OK so the grid redraws the new selection.
	 */
	private CustomPrinterAdvancedAdapter mCustomPrinterSettingAdapter;
	private SharedPreferences			 mPref;
	private Resources 					 mResources;
	/**
	 * Index checked in the open dialog: set before the dialog is shown, changed by each item tap
	 * and read by the OK button.
	 */
	private int mArrayItemNum;
	/**
	 * Layout index when the screen was first set up, -1 until getInitPosition fills it; on Back it
	 * is compared with mLayoutArray to decide whether the caller must reload.
	 */
	private int mBeforeLayoutArray = -1;
	private int mLayoutArray = -1;

	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_printer_advanced_setting);
		
		mResources = getResources();	
		mPref = getSharedPreferences("pref", MODE_PRIVATE);
		
		// These must be restored before createSpinnerDatas runs, because getInitPosition skips
		// reading the layout from preferences once mBeforeLayoutArray is no longer -1. A rotated
		// screen therefore keeps the layout chosen before rotation, which is never written to
		// preferences.
		if(savedInstanceState != null) {
			mBeforeLayoutArray = savedInstanceState.getInt("mBeforeLayoutArray");
			mLayoutArray = savedInstanceState.getInt("mLayoutArray");
		}
		
		// In PDF preview the layout and DataType rows are left out, and the adapter is told so.
		boolean isPDFPreview = false;
		if (getIntent() != null && getIntent().getExtras() != null) {
			isPDFPreview = getIntent().getExtras().getBoolean("isPDFPreview", false);
		}
		// リストにデータを設定
		List<PrinterAdvanceSpinnerData> spinnerDatas = createSpinnerDatas(isPDFPreview);
		//　リストアダプタを生成
		mCustomPrinterSettingAdapter = new CustomPrinterAdvancedAdapter(this, R.layout.listview_custom_printer_advanced_setting, spinnerDatas, this, isPDFPreview);
		GridView customSettingView = (GridView)findViewById(R.id.customSetting);		

		customSettingView.setAdapter(mCustomPrinterSettingAdapter);
		// Tablets show the rows in two columns, other devices in one.
		if (Utility.isTablet(this)) {
			customSettingView.setNumColumns(2);
		} else {
			customSettingView.setNumColumns(1);
		}
	}
	
	/**
	 * Builds the rows in display order: eight rows normally, six when isPDF is true because
	 * layout_array and DataType are skipped.
	 */
	private List<PrinterAdvanceSpinnerData> createSpinnerDatas(boolean isPDF) {
		List<PrinterAdvanceSpinnerData> spinnerDatas = new ArrayList<PrinterAdvanceSpinnerData>();
		if (!isPDF) {
			spinnerDatas.add(createPrinterAdvanceSpinnerData("layout_array"));
		}
		spinnerDatas.add(createPrinterAdvanceSpinnerData("InputSource"));
		spinnerDatas.add(createPrinterAdvanceSpinnerData("PaperThickness"));
		spinnerDatas.add(createPrinterAdvanceSpinnerData("Resolution"));
    	spinnerDatas.add(createPrinterAdvanceSpinnerData("TonerSave"));
    	spinnerDatas.add(createPrinterAdvanceSpinnerData("PrintTimeout"));
    	if (!isPDF) {
    		spinnerDatas.add(createPrinterAdvanceSpinnerData("DataType"));
    	}
    	spinnerDatas.add(createPrinterAdvanceSpinnerData("DataTypePDFSelectPaperType"));
    	
    	return spinnerDatas;
	}
	/**
	 * Maps a preference key to its label, the array shown in the dialog and the array of stored
	 * values; for layout_array and DataType both arrays are the same resource. An unknown key
	 * leaves the label null and both ids 0.
	 */
	private PrinterAdvanceSpinnerData createPrinterAdvanceSpinnerData(String key) {
		String label = null;
		int displayListArrayId = 0;
		int savedListArrayId = 0;
		if ("layout_array".equals(key)) {
			label = getString(R.string.layout_type);
			displayListArrayId = R.array.layout_type_array;
			savedListArrayId = R.array.layout_type_array;
		} else if ("InputSource".equals(key)) {
			label = getString(R.string.input_source);
			displayListArrayId = R.array.setting_input_source;
			savedListArrayId = R.array.saved_list_setting_input_source;
		} else if ("PaperThickness".equals(key)) {
			label = getString(R.string.paper_thick);
			displayListArrayId = R.array.setting_peper_thickness;
			savedListArrayId = R.array.saved_list_setting_peper_thickness;
		} else if ("Resolution".equals(key)) {
			label = getString(R.string.resolution);
			displayListArrayId = R.array.setting_resolution;
			savedListArrayId = R.array.saved_list_setting_resolution;
		} else if ("TonerSave".equals(key)) {
			label = getString(R.string.toner_save);
			displayListArrayId = R.array.setting_toner_save;
			savedListArrayId = R.array.saved_list_setting_toner_save;
		} else if ("PrintTimeout".equals(key)) {
			label = getString(R.string.print_timeout);
			displayListArrayId = R.array.setting_print_timeout;
			savedListArrayId = R.array.saved_list_setting_print_timeout;
		} else if ("DataType".equals(key)) {
			label = getString(R.string.data_type);
			displayListArrayId = R.array.setting_print_data_type;
			savedListArrayId = R.array.setting_print_data_type;			
		} else if ("DataTypePDFSelectPaperType".equals(key)) {
			label = getString(R.string.data_type_pdf_paper_select_type);
			displayListArrayId = R.array.setting_print_data_type_pdf_paper_select_type;
			savedListArrayId = R.array.saved_list_setting_print_data_type_pdf_paper_select_type;			
		}
		// The starting position comes from preferences or the saved layout state, so mPref,
		// mResources and the restored layout fields must be set before this runs.
		PrinterAdvanceSpinnerData data = new PrinterAdvanceSpinnerData(this, label, key, getInitPosition(key), displayListArrayId, savedListArrayId);
		
		return data;
	}
    /**
     * Called by the adapter when a row is touched; opens a dialog preselected at the row's current
     * position. The layout row takes its position from mLayoutArray instead, so the dialog
     * reflects the in-memory layout choice.
     */
    public void onSpinnerTouch(final PrinterAdvanceSpinnerData item) {
    	String title = item.getLabel();
    	String prefKey = item.getPrefKey();
    	String[] displayList = item.getDisplayList();
    	if ("layout_array".equals(prefKey)) {
    		mArrayItemNum = mLayoutArray;
    	} else {
    		mArrayItemNum = item.getSpinnerSelectedPosition();
    	}
		AlertDialog alertDialog = createSingleChoiceDialog(title, displayList, mArrayItemNum, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// On OK the row adopts the last tapped index; Cancel changes neither the row nor
				// preferences.
				item.setSpinnerSelectedPosition(mArrayItemNum);
				mCustomPrinterSettingAdapter.notifyDataSetChanged();
				if(item.getPrefKey().equals("layout_array")){
					mLayoutArray=mArrayItemNum;
				}else{
					SharedPreferences.Editor editor = mPref.edit();
					String[] savedList = item.getSavedList();
					// The stored value is the saved-list entry at the chosen index, not the
					// displayed text; for example, choosing index 1 stores savedList[1].
					editor.putString(item.getPrefKey(), savedList[mArrayItemNum]);
					editor.commit();					
				}
			}
		});
		
		alertDialog.show();		
	}
	
    /**
     * Item taps only update mArrayItemNum; the supplied listener runs on OK, and Cancel just
     * closes the dialog.
     */
    private AlertDialog createSingleChoiceDialog(String title, String[] items, int checkedItem, DialogInterface.OnClickListener okClickListener) {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(title)				
				.setSingleChoiceItems(items, checkedItem,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mArrayItemNum = which;
							}
						})
				.setNegativeButton(getResources().getText(R.string.dialog_Cancel), null)
				.setPositiveButton(getResources().getText(R.string.dialog_OK),
						okClickListener).create();
		return alertDialog;
	}
	
	/**
	 * Returns the index a row should start at. For layout_array it reads the int stored under that
	 * key only while mBeforeLayoutArray is -1, writing the resource default when nothing is
	 * stored. For other keys it looks up the stored string in the key's saved list.
	 */
	private int getInitPosition(String key){
		SharedPreferences.Editor	editor = mPref.edit();
		int initNum;
		int arrayNum;
		
		if(key.equals("layout_array")){
			initNum = mResources.getInteger(R.integer.init_layout_type);
			if(mBeforeLayoutArray == -1){
				mBeforeLayoutArray = mPref.getInt("layout_array", -1);
				if(mBeforeLayoutArray != -1){
					mLayoutArray = mBeforeLayoutArray;
					arrayNum = mLayoutArray;
				}else{
					mBeforeLayoutArray = initNum;
					mLayoutArray = mBeforeLayoutArray;
					editor.putInt("layout_array", mLayoutArray);
					editor.commit();
					arrayNum = mLayoutArray;
				}
			}else{
				if(mLayoutArray == -1){
					mLayoutArray = mBeforeLayoutArray;
					arrayNum = mLayoutArray;
				}else{
					arrayNum = mLayoutArray;
				}
			}
		}else{
			String savedItem = mPref.getString(key, "");
			String[] savedList;
			if(key.equals("InputSource")){
				initNum = mResources.getInteger(R.integer.init_input_source);
				savedList = getResources().getStringArray(R.array.saved_list_setting_input_source);
			}else if(key.equals("PaperThickness")){
				initNum = mResources.getInteger(R.integer.init_peper_thickness);
				savedList = getResources().getStringArray(R.array.saved_list_setting_peper_thickness);
			}else if(key.equals("Resolution")){
				initNum = mResources.getInteger(R.integer.init_resolution);
				savedList = getResources().getStringArray(R.array.saved_list_setting_resolution);
			}else if(key.equals("TonerSave")){
				initNum = mResources.getInteger(R.integer.init_toner_save);
				savedList = getResources().getStringArray(R.array.saved_list_setting_toner_save);
			}else if(key.equals("PrintTimeout")){
				initNum = mResources.getInteger(R.integer.init_timeout);
				savedList = getResources().getStringArray(R.array.saved_list_setting_print_timeout);
			}else if (key.equals("DataTypePDFSelectPaperType")) {
				initNum = mResources.getInteger(R.integer.init_data_type_pdf_paper_select_type);
				savedList = getResources().getStringArray(R.array.saved_list_setting_print_data_type_pdf_paper_select_type);
			} else {
				initNum = mResources.getInteger(R.integer.init_data_type);
				savedList = getResources().getStringArray(R.array.setting_print_data_type);
			}
					
			// Example: stored "B" with saved list {"A","B","C"} returns 1. A stored value that
			// matches no entry returns the default index without rewriting preferences.
			if(!"".equals(savedItem)){
				int cnt = 0;
				for(String item: savedList){
					if(savedItem.equals(item)){
						arrayNum = cnt;
						return arrayNum;
					}
					cnt++;
				}
				arrayNum = initNum;
				return arrayNum;
			}else{
				// An empty or absent value stores the default entry, so the next read matches it.
				editor.putString(key, savedList[initNum]);
				editor.commit();					
				arrayNum = initNum;
			}
		}
		return arrayNum;
	}
	
	// 回転時のパラメーター保存
	protected void onSaveInstanceState(Bundle outState) { 
		// Saves the layout state so a rotation does not reset it to the stored preference.
		super.onSaveInstanceState(outState);
		outState.putInt("mBeforeLayoutArray", mBeforeLayoutArray);
		outState.putInt("mLayoutArray", mLayoutArray);
	} 
	// 回転時のパラメーター復旧
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mBeforeLayoutArray = savedInstanceState.getInt("mBeforeLayoutArray");
		mLayoutArray = savedInstanceState.getInt("mLayoutArray");
	}
	
	// 戻るボタンの処理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean r = true;
		// Back returns RESULT_OK every time. reload is true, with arrayItemNum, only when the
		// layout differs from its starting value: started at 0 and chose 2 gives reload true and
		// arrayItemNum 2, while choosing 0 again gives reload false.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			if( mBeforeLayoutArray != mLayoutArray ) {
				intent.putExtra("reload", true);
				intent.putExtra("arrayItemNum", mLayoutArray);
			} else {
				intent.putExtra("reload", false);
			}
			// 呼び出し元に戻り値をセットして戻る
			setResult(RESULT_OK, intent);
			// Activityを終わる
			finish();
		} else {
			r = super.onKeyDown(keyCode, event);
		}
		return r;
	}
}
