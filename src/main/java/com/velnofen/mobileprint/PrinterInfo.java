/*
 * Holds the status of one printer at a fixed IP address: its name and model taken from SNMP text,
 * a color flag, status text and consumable levels. Toner levels are stored and returned as given.
 * Drum, belt, fuser, waste toner and featured drum are kept as current and max counters, and their
 * getters turn these into a remaining percentage clamped at 0. A value of -1 in both counters of a
 * drum, the waste toner or the featured drum means not reported, and its getter then returns -1.
 * The model, set only through setPrinterSysDescrWithSNMP, decides isFx757Type and isFn298Type by
 * exact match against the two model lists.
 */
package com.velnofen.mobileprint;

import java.io.Serializable;

public class PrinterInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * isFx757Type matches these entries by exact, case-sensitive equality against the text that
	 * checkModelWithSNMP extracts, so a new model must be spelled exactly as the printer reports
	 * it.
	 */
	public static final String MODEL_FX757_TYPES[] = { "MC760", "MC770",
		"MC780", "ES7460 MFP", "ES7470 MFP", "ES7480 MFP", "MPS3537mc", "MPS4242mc" };
	/**
	 * isFn298Type checks against this list with the same exact, case-sensitive match.
	 */
	public static final String MODEL_FN298_TYPES[] = { "MB760", "MB770",
		"ES7170 MFP", "MPS5502mb" };

	/**
	 * The stored featured color is kept exactly as passed to setFeaturedColor and is not checked
	 * against these constants here.
	 */
	public static final String FEATURED_TONER_COLOR_WHITE = "WHITE";
	public static final String FEATURED_TONER_COLOR_CLEAR = "CLEAR";

	private final String mIpAddress;
	private String mPrinterName;
	private String mModel;

	/**
	 * Toner values are returned unchanged by their getters and are not converted to percentages
	 * the way the drum counters are.
	 */
	private int mTonerBlack = 0;
	private int mTonerCyan = 0;
	private int mTonerMagenta = 0;
	private int mTonerYellow = 0;

	/**
	 * These are used counts. getDrum* combines each one with the matching max below to get a
	 * remaining percentage.
	 */
	private int mDrumBlackCurrent = 0;
	private int mDrumCyanCurrent = 0;
	private int mDrumMagentaCurrent = 0;
	private int mDrumYellowCurrent = 0;

	private int mDrumBlackMax = 0;
	private int mDrumCyanMax = 0;
	private int mDrumMagentaMax = 0;
	private int mDrumYellowMax = 0;

	/**
	 * Belt and fuser default to 0 and have no -1 check, so getBelt and getFuser return 0, not -1,
	 * when nothing was set.
	 */
	private int mBeltCurrent = 0;
	private int mBeltMax = 0;

	private int mFuserCurrent = 0;
	private int mFuserMax = 0;

	private boolean mIsColorPrinter = false;
	private String mPrinterStatus = "";
	
	//for toner waste and featured toner color
	private int mWasteTonerCurrent = -1;
	/**
	 * At -1, the matching getter returns -1 only while both current and max are still -1. A null
	 * featured color means none was set.
	 */
	private int mWasteTonerMax = -1;
	private String mFeaturedTonerColor = null;
	private int mFeaturedToner = -1;
	private int mFeaturedDrumCurrent = -1;
	private int mFeaturedDrumMax = -1;

	/**
	 * Only the IP address is fixed at construction. Every other field starts at its default and is
	 * filled later through the setters.
	 */
	public PrinterInfo(String ipAddress) {
		mIpAddress = ipAddress;
	}

	/**
	 * Returns the text after "Attached to", cut before "Rev." if present, with at most one leading
	 * and one trailing space removed. Example: "... Attached to MC780 Rev.1" gives " MC780 ", then
	 * "MC780". Returns null if the marker is absent; nothing after the marker gives "".
	 */
	private String checkModelWithSNMP(String sysDescr) {

		if (sysDescr.contains("Attached to")) {
			// 11 is the length of "Attached to", so the substring starts right after the first
			// occurrence of the marker.
			int indexAttached = 11 + sysDescr.indexOf("Attached to");
			String sysModel = sysDescr.substring(indexAttached);
			if (sysModel.contains("Rev.")) {
				// The cut uses the first "Rev." and keeps everything before it, including the
				// space that the next step trims.
				sysModel = sysModel.substring(0, sysModel.indexOf("Rev."));
			}
			if (sysModel.startsWith(" ")) {
				sysModel = sysModel.substring(1);
			}
			if (sysModel.endsWith(" ")) {
				sysModel = sysModel.substring(0, sysModel.length() - 1);
			}
			return sysModel;
		}
		return null;
	}

	/**
	 * A description without the marker sets the model to null, and both isFx757Type and
	 * isFn298Type then return false. A null sysDescr throws NullPointerException at contains.
	 */
	public void setPrinterSysDescrWithSNMP(String sysDescr) {
		setPrinterModel(checkModelWithSNMP(sysDescr));
	}

	public String getIpAddress() {
		return mIpAddress;
	}

	public String getPrinterStatus() {
		return mPrinterStatus;
	}

	public void setPrinterStatus(String status) {
		mPrinterStatus = status;
	}

	public boolean isColorPrinter() {
		return mIsColorPrinter;
	}

	public void setColorPrinter(boolean colorPr) {
		mIsColorPrinter = colorPr;
	}

	public void setPrinterNameWithSNMP(String sysName) {
		mPrinterName = sysName;
	}

	public String getPrinterName() {
		return mPrinterName;
	}

	public String getPrinterModel() {
		return mModel;
	}

	/**
	 * Private, so the model can change only by parsing a system description.
	 */
	private void setPrinterModel(String sModel) {
		mModel = sModel;
	}

	public int getTonerBlack() {
		return mTonerBlack;
	}

	public void setTonerBlack(int mTonerBlack) {
		this.mTonerBlack = mTonerBlack;
	}

	public int getTonerCyan() {
		return mTonerCyan;
	}

	public void setTonerCyan(int mTonerCyan) {
		this.mTonerCyan = mTonerCyan;
	}

	public int getTonerMagenta() {
		return mTonerMagenta;
	}

	public void setTonerMagenta(int mTonerMagenta) {
		this.mTonerMagenta = mTonerMagenta;
	}

	public int getTonerYellow() {
		return mTonerYellow;
	}

	public void setTonerYellow(int mTonerYellow) {
		this.mTonerYellow = mTonerYellow;
	}

	public void setDrumBlackCurrent(int mDrumBlackCurrent) {
		this.mDrumBlackCurrent = mDrumBlackCurrent;
	}

	public void setDrumCyanCurrent(int mDrumCyanCurrent) {
		this.mDrumCyanCurrent = mDrumCyanCurrent;
	}

	public void setDrumMagentaCurrent(int mDrumMagentaCurrent) {
		this.mDrumMagentaCurrent = mDrumMagentaCurrent;
	}

	public void setDrumYellowCurrent(int mDrumYellowCurrent) {
		this.mDrumYellowCurrent = mDrumYellowCurrent;
	}

	public void setDrumBlackMax(int mDrumBlackMax) {
		this.mDrumBlackMax = mDrumBlackMax;
	}

	public void setDrumCyanMax(int mDrumCyanMax) {
		this.mDrumCyanMax = mDrumCyanMax;
	}

	public void setDrumMagentaMax(int mDrumMagentaMax) {
		this.mDrumMagentaMax = mDrumMagentaMax;
	}

	public void setDrumYellowMax(int mDrumYellowMax) {
		this.mDrumYellowMax = mDrumYellowMax;
	}

	public void setBeltCurrent(int mBeltCurrent) {
		this.mBeltCurrent = mBeltCurrent;
	}

	public void setBeltMax(int mBeltMax) {
		this.mBeltMax = mBeltMax;
	}

	public void setFuserCurrent(int mFuserCurrent) {
		this.mFuserCurrent = mFuserCurrent;
	}

	public void setFuserMax(int mFuserMax) {
		this.mFuserMax = mFuserMax;
	}

	public void setWasteTonerCurrent(int mWasteTonerCurrent) {
		this.mWasteTonerCurrent = mWasteTonerCurrent;
	}

	public void setWasteTonerMax(int mWasteTonerMax) {
		this.mWasteTonerMax = mWasteTonerMax;
	}
	
	public String getFeaturedColor() {
		return mFeaturedTonerColor;
	}
	
	public void setFeaturedColor(String mFeaturedColor) {
		this.mFeaturedTonerColor = mFeaturedColor;
	}

	public int getFeaturedToner() {
		return mFeaturedToner;
	}
	
	public void setFeaturedToner(int mFeaturedTonerCurrent) {
		this.mFeaturedToner = mFeaturedTonerCurrent;
	}
	
	public void setFeaturedDrumCurrent(int mFeaturedDrumCurrent) {
		this.mFeaturedDrumCurrent = mFeaturedDrumCurrent;
	}

	public void setFeaturedDrumMax(int mFeaturedDrumMax) {
		this.mFeaturedDrumMax = mFeaturedDrumMax;
	}

	/**
	 * Gives the remaining percent as 100 minus the rounded used share. For current 3000 and max
	 * 20000: 3000*100/20000 = 15.0, rounded 15, result 85. For current 1 and max 3: 33.33 rounds
	 * to 33, result 67. The double cast happens before the multiply, which avoids int overflow and
	 * truncation. A used count above max clamps to 0. A max of 0 or below, unless both values are
	 * -1, gives 0 without dividing.
	 */
	public int getDrumBlack() {

		if (mDrumBlackMax == -1 && mDrumBlackCurrent == -1) {
			return -1;
		}

		int rest = 0;
		if (mDrumBlackMax > 0) {
			rest = 100 - (int) Math.round((double) mDrumBlackCurrent * 100
					/ mDrumBlackMax);
		}

		return (rest >= 0 ? rest : 0);
	}

	/**
	 * Same calculation and -1 rule as getDrumBlack, applied to the cyan counters.
	 */
	public int getDrumCyan() {

		if (mDrumCyanMax == -1 && mDrumCyanCurrent == -1) {
			return -1;
		}

		int rest = 0;
		if (mDrumCyanMax > 0) {
			rest = 100 - (int) Math.round((double) mDrumCyanCurrent * 100
					/ mDrumCyanMax);
		}

		return (rest >= 0 ? rest : 0);
	}

	/**
	 * Same calculation and -1 rule as getDrumBlack, applied to the magenta counters.
	 */
	public int getDrumMagenta() {

		if (mDrumMagentaMax == -1 && mDrumMagentaCurrent == -1) {
			return -1;
		}

		int rest = 0;
		if (mDrumMagentaMax > 0) {
			rest = 100 - (int) Math.round((double) mDrumMagentaCurrent * 100
					/ mDrumMagentaMax);
		}

		return (rest >= 0 ? rest : 0);
	}

	/**
	 * Same calculation and -1 rule as getDrumBlack, applied to the yellow counters.
	 */
	public int getDrumYellow() {

		if (mDrumYellowMax == -1 && mDrumYellowCurrent == -1) {
			return -1;
		}

		int rest = 0;
		if (mDrumYellowMax > 0) {
			rest = 100 - (int) Math.round((double) mDrumYellowCurrent * 100
					/ mDrumYellowMax);
		}

		return (rest >= 0 ? rest : 0);
	}

	/**
	 * Same percentage as the drums but without the -1 case. For example, current 60000 and max
	 * 200000 is 30 used, so the result is 70.
	 */
	public int getBelt() {

		int rest = 0;
		if (mBeltMax > 0) {
			rest = 100 - (int) Math
					.round((double) mBeltCurrent * 100 / mBeltMax);
		}

		return (rest >= 0 ? rest : 0);
	}

	/**
	 * Same as getBelt. A current equal to max, such as 150000 of 150000, gives 0.
	 */
	public int getFuser() {

		int rest = 0;
		if (mFuserMax > 0) {
			rest = 100 - (int) Math.round((double) mFuserCurrent * 100
					/ mFuserMax);
		}

		return (rest >= 0 ? rest : 0);
	}

	/**
	 * Uses the drum formula with the -1 rule. For example, current 500 and max 2000 rounds to 25
	 * used, so the result is 75.
	 */
	public int getWasteToner() {
		if (mWasteTonerMax == -1 && mWasteTonerCurrent == -1) {
			return -1;
		}
		
		int rest = 0;
		if (mWasteTonerMax > 0) {
			rest = 100 - (int) Math.round((double) mWasteTonerCurrent * 100
					/ mWasteTonerMax);
		}
		
		return (rest >= 0 ? rest : 0);
	}
	
	/**
	 * Uses the drum formula with the -1 rule for the featured color's drum counters.
	 */
	public int getFeaturedDrum() {
		
		if (mFeaturedDrumMax == -1 && mFeaturedDrumCurrent == -1) {
			return -1;
		}
		
		int rest = 0;
		if (mFeaturedDrumMax > 0) {
			rest = 100 - (int) Math.round((double) mFeaturedDrumCurrent * 100
					/ mFeaturedDrumMax);
		}
		
		return (rest >= 0 ? rest : 0);
	}
	
	/**
	 * equals is called on the list entry, so a null model matches nothing and returns false
	 * instead of throwing.
	 */
	public boolean isFn298Type() {

		boolean flagWhiteToner = false;
		for (String model : PrinterInfo.MODEL_FN298_TYPES) {
			if (model.equals(mModel)) {
				flagWhiteToner = true;
				break;
			}
		}
		return flagWhiteToner;
	}

	/**
	 * Exact match of the model against MODEL_FX757_TYPES, with the same null handling as
	 * isFn298Type.
	 */
	public boolean isFx757Type() {

		boolean flagWhiteToner = false;
		for (String model : PrinterInfo.MODEL_FX757_TYPES) {
			if (model.equals(mModel)) {
				flagWhiteToner = true;
				break;
			}
		}
		return flagWhiteToner;
	}
	
}
