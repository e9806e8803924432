/*
 * Shows a read-only list of printer details. A base section is built from the selected printer's
 * stored entry and the launching intent, then a supplies section from the PrinterInfo passed as a
 * serialized extra. In landscape, when the layout provides a second list, the supplies go into
 * that right-hand list; otherwise both sections share one list. Each row carries a label, a value
 * and a kind number: 1 for section headings with an empty value, 2 for base rows and 3 for supply
 * rows.
 */
package com.velnofen.mobileprint;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class PrinterInfoActivity extends Activity {
	private SharedPreferences mPrinterPref;
	private Intent mIntent;
	/**
	 * Read from the printer_type extra, defaulting to true; decides whether colour toner, drum,
	 * belt and fuser rows are shown.
	 */
	private boolean mIsColorPrinter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_printer_info);
		
		mIntent = getIntent();
		mIsColorPrinter = mIntent.getBooleanExtra("printer_type", true);
		mPrinterPref = getSharedPreferences("prefPrinterKey", MODE_PRIVATE);
		
		List<CustomPrinterInfoData> printerInfoList = new ArrayList<CustomPrinterInfoData>();		
		CustomPrinterInfoAdapter customPrinterInfoAdapter = new CustomPrinterInfoAdapter(this, R.layout.listview_custom_printer_info, printerInfoList);
		ListView customPrinterInfoList = (ListView)findViewById(R.id.printerInfoListView);
		customPrinterInfoList.setAdapter(customPrinterInfoAdapter);
		
		addPrinterBaseInfo(printerInfoList);
		
		PrinterInfo printerinfo = (PrinterInfo)mIntent.getSerializableExtra("printerInfo");

		Configuration config = getResources().getConfiguration();
		// The right-hand list exists only in some layouts, so it is checked for null before use.
		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
			ListView customPrinterInfoListRight = (ListView)findViewById(R.id.printerInfoListView_right);
			if(customPrinterInfoListRight != null){
				List<CustomPrinterInfoData> printerInfoListRight = new ArrayList<CustomPrinterInfoData>();		
				CustomPrinterInfoAdapter customPrinterInfoAdapterRight = new CustomPrinterInfoAdapter(this, R.layout.listview_custom_printer_info, printerInfoListRight);
				customPrinterInfoListRight.setAdapter(customPrinterInfoAdapterRight);
			
				addPrinterSuppliesInfo(printerInfoListRight, printerinfo);
			}else{
				addPrinterSuppliesInfo(printerInfoList, printerinfo);
			}
		}else{
			addPrinterSuppliesInfo(printerInfoList, printerinfo);
		}		
	}
	
	private void addPrinterBaseInfo(List<CustomPrinterInfoData> printerInfoList){
		// The selected entry is stored under "Printer" plus the SELECT_PRINTER index, for example
		// "Printer0" when no index is stored; a missing entry reads as empty.
		String printer = mPrinterPref.getString("Printer" + mPrinterPref.getInt("SELECT_PRINTER", 0), "");
		int index = printer.indexOf("\n");
		String name;
		// A non-empty printer_name extra takes precedence over the name parsed from the stored
		// entry.
		if(mIntent.getStringExtra("printer_name") != null && !mIntent.getStringExtra("printer_name").equals("")){
			name = mIntent.getStringExtra("printer_name");
		}else{
			// Takes the text before the newline minus its last character: for "abcd\nxyz" index is
			// 4 and name is "abc". With no newline index is -1 and the name is empty.
			name = printer.substring(0, Math.max(index - 1, 0));
		}
		CustomPrinterInfoData mBase = new CustomPrinterInfoData(getString(R.string.printer_info_base), "", 1);
		printerInfoList.add(mBase);
		CustomPrinterInfoData mName = new CustomPrinterInfoData(getString(R.string.printer_info_name), name, 2);
		printerInfoList.add(mName);
		// Takes everything after the first newline, "xyz" in the example above; with no newline
		// index + 1 is 0 and the whole entry is used.
		String address = printer.substring(index + 1);
		CustomPrinterInfoData mAddress = new CustomPrinterInfoData(getString(R.string.printer_info_address), address, 2);
		printerInfoList.add(mAddress);
		String status;
		// Only the exact string "TRUE" counts as online; any other value shows offline.
		if(mIntent.getStringExtra("printer_status").equals("TRUE")){
			status = getString(R.string.printer_info_online);
		}else{
			status = getString(R.string.printer_info_offline);
		}
		CustomPrinterInfoData mStatus = new CustomPrinterInfoData(getString(R.string.printer_info_printer_status), status, 2);
		printerInfoList.add(mStatus);
		String s;
		if(mIsColorPrinter){
			s = getString(R.string.printer_info_color);
		}else{
			s = getString(R.string.printer_info_mono);
		}
		CustomPrinterInfoData mType = new CustomPrinterInfoData(getString(R.string.printer_info_printer_type), s, 2);
		printerInfoList.add(mType);
	}

	/**
	 * Adds the supplies heading, then one row per reported level, each value followed by the
	 * printer_info_scale string. Black toner always appears; cyan, magenta and yellow toner appear
	 * only on colour printers. Drums, waste toner and the featured toner and drum use -1 for "not
	 * reported" and are skipped in that case.
	 */
	private void addPrinterSuppliesInfo(List<CustomPrinterInfoData> printerInfoList, PrinterInfo printerinfo){
		CustomPrinterInfoData mSupplies = new CustomPrinterInfoData(getString(R.string.printer_info_supplies), "", 1);
		printerInfoList.add(mSupplies);
		
		String tonerBlack = printerinfo.getTonerBlack() + getString(R.string.printer_info_scale);
		CustomPrinterInfoData mBlack = new CustomPrinterInfoData(getString(R.string.printer_info_toner_black), tonerBlack, 3);
		printerInfoList.add(mBlack);
						
		if(mIsColorPrinter){
			String tonerCyan = printerinfo.getTonerCyan() + getString(R.string.printer_info_scale);
			CustomPrinterInfoData mCyan = new CustomPrinterInfoData(getString(R.string.printer_info_toner_cyan), tonerCyan, 3);
			printerInfoList.add(mCyan);

			String tonerMagenta = printerinfo.getTonerMagenta() + getString(R.string.printer_info_scale);
			CustomPrinterInfoData mMagenta = new CustomPrinterInfoData(getString(R.string.printer_info_toner_magenta), tonerMagenta, 3);
			printerInfoList.add(mMagenta);
			
			String tonerYellow = printerinfo.getTonerYellow() + getString(R.string.printer_info_scale);
			CustomPrinterInfoData mYellow = new CustomPrinterInfoData(getString(R.string.printer_info_toner_yellow), tonerYellow, 3);
			printerInfoList.add(mYellow);		
		}
		
		String featuredColor = printerinfo.getFeaturedColor();
		// A featured row needs both a colour and a level, and only WHITE and CLEAR have labels;
		// any other colour adds nothing.
		if(featuredColor != null && printerinfo.getFeaturedToner() != -1 ){
			String featuredToner = printerinfo.getFeaturedToner() + getString(R.string.printer_info_scale);
			int listLabelStingId = -1;
			if("WHITE".equals(featuredColor)){
				listLabelStingId = R.string.printer_info_toner_white;
			}else if("CLEAR".equals(featuredColor)){
				listLabelStingId = R.string.printer_info_toner_clear;
			}
			if(listLabelStingId != -1){
				CustomPrinterInfoData mFeaturedToner = new CustomPrinterInfoData(getString(listLabelStingId), featuredToner, 3);
				printerInfoList.add(mFeaturedToner);
			}
		}
		if(printerinfo.getDrumBlack() != -1){
			String drumBlack = printerinfo.getDrumBlack() + getString(R.string.printer_info_scale);
			CustomPrinterInfoData mBlackDrum = new CustomPrinterInfoData(getString(R.string.printer_info_drum_black), drumBlack, 3);
			printerInfoList.add(mBlackDrum);
		}
		if(mIsColorPrinter){
			if(printerinfo.getDrumCyan() != -1){
				String drumCyan = printerinfo.getDrumCyan() + getString(R.string.printer_info_scale);
				CustomPrinterInfoData mCyanDrum = new CustomPrinterInfoData(getString(R.string.printer_info_drum_cyan), drumCyan, 3);
				printerInfoList.add(mCyanDrum);
			}
			if(printerinfo.getDrumMagenta() != -1){
				String drumMagenta = printerinfo.getDrumMagenta() + getString(R.string.printer_info_scale);
				CustomPrinterInfoData mMagentaDrum = new CustomPrinterInfoData(getString(R.string.printer_info_drum_magenta), drumMagenta, 3);
				printerInfoList.add(mMagentaDrum);
			}
			if(printerinfo.getDrumYellow() != -1){
				String drumYellow = printerinfo.getDrumYellow() + getString(R.string.printer_info_scale);
				CustomPrinterInfoData mYellowDrum = new CustomPrinterInfoData(getString(R.string.printer_info_drum_yellow), drumYellow, 3);
				printerInfoList.add(mYellowDrum);
			}
		}
		if(featuredColor != null && printerinfo.getFeaturedDrum() != -1 ){
			String featuredDrum = printerinfo.getFeaturedDrum() + getString(R.string.printer_info_scale);
			int listLabelStingId = -1;
			if("WHITE".equals(featuredColor)){
				listLabelStingId = R.string.printer_info_drum_white;
			}else if("CLEAR".equals(featuredColor)){
				listLabelStingId = R.string.printer_info_drum_clear;
			}
			if(listLabelStingId != -1){
				CustomPrinterInfoData mFeaturedDrum = new CustomPrinterInfoData(getString(listLabelStingId), featuredDrum, 3);
				printerInfoList.add(mFeaturedDrum);
			}
		}
		if(printerinfo.getWasteToner() != -1){
			String wasteToner = printerinfo.getWasteToner() + getString(R.string.printer_info_scale);
			CustomPrinterInfoData mWasteToner = new CustomPrinterInfoData(getString(R.string.printer_info_toner_waste), wasteToner, 3);
			printerInfoList.add(mWasteToner);
		}
		// Belt and fuser rows depend only on the printer type, not on a -1 value.
		if(mIsColorPrinter){
			String belt = printerinfo.getBelt() + getString(R.string.printer_info_scale);
			CustomPrinterInfoData mBelt = new CustomPrinterInfoData(getString(R.string.printer_info_belt), belt, 3);
			printerInfoList.add(mBelt);
			String fuser = printerinfo.getFuser() + getString(R.string.printer_info_scale);
			CustomPrinterInfoData mFuser = new CustomPrinterInfoData(getString(R.string.printer_info_fuser), fuser, 3);
			printerInfoList.add(mFuser);
		}
	}
}
