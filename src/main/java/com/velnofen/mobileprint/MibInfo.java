/*
 * Builds the arrays of SNMP object identifier strings that a caller queries on a printer:
 * identification and duplex, status, toner, drum, belt, fuser, waste toner and featured white or
 * clear supplies. A method that takes a model description first classifies it with
 * getPrinterModelType, which matches it exactly against the two model lists in PrinterInfo, and
 * then picks each OID with a private getter keyed by that int. Only the status and toner getters
 * and createSerchOids branch on the type. The FX757 and FN298 types share one set of OIDs and
 * every other description gets the other set. Each create method returns a new array, and its
 * element order is the layout that the public index constants describe.
 */
package com.velnofen.mobileprint;

/**
 * SNMPのMIBの定義
 *
 */
public class MibInfo {
	// 基本情報
	public static final String MIB_SYSDISC = "1.3.6.1.2.1.1.1.0";
	/**
	 * The same for every model; createSerchOids and createCheckColorPrinterOids both include it.
	 */
	public static final String MIB_PRINTER_NAME = "1.3.6.1.2.1.1.5.0";
	/**
	 * Used for every model; getMibPrinterType returns it whatever description it is given.
	 */
	public static final String MIB_PRINTER_TYPE = "1.3.6.1.4.1.2001.1.1.1.1.11.1.10.70.0";
	/**
	 * Included by createOKISysDescrOid only when isDuplex is true, and by both branches of
	 * createSerchOids.
	 */
	public static final String MIB_DUPLEX = "1.3.6.1.4.1.2001.1.1.1.1.11.3.4.10.2.0";
    /**
     * 機種判定：FX757・FN298
     */
    private static final int PRINTER_MODEL_TYPE_FX757 = 101;
    /**
     * These type codes are private and are only compared with each other inside this class, so
     * they just need to be distinct.
     */
    private static final int PRINTER_MODEL_TYPE_FN298 = 102;
    /**
     * 機種判定：その他機種
     */
    private static final int PRINTER_MODEL_TYPE_OTHER = 100;
    /**
     * PCL有効
     */
    private static final String MIB_PCL_SUPPORT = "1.3.6.1.4.1.2001.1.1.1.1.1.3500.1.2.1";
    /**
     * 環境設定
     */
    private static final String MIB_FEATURED_ENABLED =  "1.3.6.1.4.1.2001.1.1.1.1.11.4.1.2.2.2.0";
    // プリンターステイタス
    private static final String MIB_STATUS = "1.3.6.1.4.1.2001.1.1.1.1.2.30.0";
    /**
     * Chosen by getMibStatus for both the FX757 and FN298 types; MIB_STATUS serves every other
     * model.
     */
    private static final String FX757_MIB_STATUS = "1.3.6.1.2.1.25.3.5.1.1.1";
    // トナー
    private static final String MIB_TONER_BLACK = "1.3.6.1.4.1.2001.1.1.1.1.100.3.1.1.3.1";
    /**
     * Each FX757_ toner OID is used for both the FX757 and FN298 types, and the matching
     * MIB_TONER_ OID is used for every other description.
     */
    private static final String      FX757_MIB_TONER_BLACK = "1.3.6.1.2.1.43.11.1.1.9.1.1";
    private static final String MIB_TONER_CYAN = "1.3.6.1.4.1.2001.1.1.1.1.100.3.1.1.3.2";
    private static final String      FX757_MIB_TONER_CYAN = "1.3.6.1.2.1.43.11.1.1.9.1.2";
    private static final String MIB_TONER_MAGENTA = "1.3.6.1.4.1.2001.1.1.1.1.100.3.1.1.3.3";
    private static final String      FX757_MIB_TONER_MAGENTA = "1.3.6.1.2.1.43.11.1.1.9.1.3";
    private static final String MIB_TONER_YELLOW = "1.3.6.1.4.1.2001.1.1.1.1.100.3.1.1.3.4";
    private static final String      FX757_MIB_TONER_YELLOW = "1.3.6.1.2.1.43.11.1.1.9.1.4";
	/**
	 * Each drum OID is returned for every model type. Each colour has a level OID and a max-level
	 * OID, so a caller can relate the two values.
	 */
	private static final String MIB_DRUM_BLACK = "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.3.1";
	private static final String MIB_DRUM_BLACK_MAX_LEBEL = "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.4.1";
	private static final String MIB_DRUM_CYAN = "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.3.2";
	private static final String MIB_DRUM_CYAN_MAX_LEBEL = "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.4.2";
	private static final String MIB_DRUM_MAGENTA = "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.3.3";
	private static final String MIB_DRUM_MAGENTA_MAX_LEBEL = "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.4.3";
	private static final String MIB_DRUM_YELLOW = "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.3.4";
	private static final String MIB_DRUM_YELLOW_MAX_LEBEL = "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.4.4";
	private static final String MIB_DRUM_FEATURED_WHITE = "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.3.5";
	private static final String MIB_DRUM_FEATURED_WHITE_MAX_LEBEL = "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.4.5";
	private static final String MIB_DRUM_FEATURED_CLEAR = "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.3.6";
	private static final String MIB_DRUM_FEATURED_CLEAR_MAX_LEBEL = "1.3.6.1.4.1.2001.1.1.1.1.100.4.1.1.4.6";
    /**
     * Featured white and clear toner follow the same two-way split by model type as the CMYK
     * toners.
     */
    private static final String MIB_TONER_FEATURED_WHITE = "1.3.6.1.4.1.2001.1.1.1.1.100.3.1.1.3.5";
    private static final String       FX757_MIB_TONER_FEATURED_WHITE = "1.3.6.1.2.1.43.11.1.1.9.1.5";
    private static final String MIB_TONER_FEATURED_CLEAR = "1.3.6.1.4.1.2001.1.1.1.1.100.3.1.1.3.6";
    private static final String       FX757_MIB_TONER_FEATURED_CLEAR = "1.3.6.1.2.1.43.11.1.1.9.1.6";
    /**
     * 廃トナー
     */
    private static final String MIB_TONER_WASTE_ENABLED = "1.3.6.1.4.1.2001.1.1.1.1.100.8.1.1.2.1";
    /**
     * Indexes into the array from createWasteTonerOids: 0 holds the current level and 1 holds the
     * max level.
     */
    public static final int TONER_WASTE_CULLENT = 0;
    public static final int TONER_WASTE_MAX = 1;
    private static final String MIB_TONER_WASTE = "1.3.6.1.4.1.2001.1.1.1.1.100.8.1.1.3.1";
    private static final String MIB_TONER_WASTE_MAX_LEBEL = "1.3.6.1.4.1.2001.1.1.1.1.100.8.1.1.4.1";

    /**
     * 定着ベルト
     */
    public static final int FUSER_CULLENT = 6;
    /**
     * Indexes into createColorOids. Four toners fill 0 to 3 and the belt fills 4 and 5, so the
     * fuser level is at 6 and its max at 7.
     */
    public static final int FUSER_MAX = 7;
    private static final String MIB_FUSER = "1.3.6.1.4.1.2001.1.1.1.1.100.6.1.1.3.1";
    private static final String MIB_FUSER_MAX_LEBEL = "1.3.6.1.4.1.2001.1.1.1.1.100.6.1.1.4.1";
    /**
     * ベルト
     */
    public static final int BELT_CULLENT = 4;
    /**
     * Indexes into createColorOids: the belt level sits at 4, right after the four toners, and its
     * max level at 5.
     */
    public static final int BELT_MAX = 5;
    private static final String MIB_BELT = "1.3.6.1.4.1.2001.1.1.1.1.100.5.1.1.3.1";
    private static final String MIB_BELT_MAX_LEBEL = "1.3.6.1.4.1.2001.1.1.1.1.100.5.1.1.4.1";
	// トナーカラー番号
	public static final int TONER_BLACK = 0;
	/**
	 * These colour numbers match the positions of black, cyan, magenta and yellow in
	 * createColorOids; black is also index 0 of createMonoOids.
	 */
	public static final int TONER_CYAN = 1;
	public static final int TONER_MAGENTA = 2;
	public static final int TONER_YELLOW = 3;
    /**
     * フィーチャードトナーカラー番号
     */
    public static final int TONER_FEATURED = 0;

    /**
     * OKIマシンチェック用
     */
    public static String[] createOKISysDescrOid(boolean isDuplex){
        // Never returns null, since both branches assign a new array. With isDuplex true the
        // result is {MIB_SYSDISC, MIB_DUPLEX}; otherwise it is {MIB_SYSDISC} only.
        String[] oids = null;
        if(isDuplex == true){
            // OKI機のチェック用
            String[] id = {
                    MibInfo.MIB_SYSDISC,
                    MibInfo.MIB_DUPLEX,
                    };
            oids = id;
        }else{
            // OKI機のチェック用
            String[] id = {
                    MibInfo.MIB_SYSDISC,
                    };
            oids = id;
        }
        return oids;
    }


    /**
     * フルカラー機用
     */
	public static String[] createColorOids(String inModelDescription){
	    // Only the four toner entries depend on the model type; the belt and fuser OIDs are the
	    // same for every model.
	    int printType = getPrinterModelType(inModelDescription);

		String[] oids = {
				// トナー
				MibInfo.getMibTonerBlack(printType),
				MibInfo.getMibTonerCyan(printType),
				MibInfo.getMibTonerMagenta(printType),
				MibInfo.getMibTonerYellow(printType),
				// Belt
				MibInfo.getMibBelt(printType),
				MibInfo.getMibBeltMaxLebel(printType),
				// Fuser
				MibInfo.getMibFuser(printType),
				MibInfo.getMibFuserMaxLebel(printType),
        };
		return oids;
	}
	
    /**
     * フルカラー機用
     */
	public static String[] createColorDrumOids(String inModelDescription){
	    int printType = getPrinterModelType(inModelDescription);

		// The order is black level, black max, then the cyan, magenta and yellow levels, then
		// their three maxima. The colour pairs are not interleaved, so a caller that reads by
		// position depends on this exact order.
		String[] oids = {
				// ドラム
				MibInfo.getMibDrumBlack(printType),
				MibInfo.getMibDrumBlackMaxLebel(printType),
				MibInfo.getMibDrumCyan(printType),
				MibInfo.getMibDrumMagenta(printType),
				MibInfo.getMibDrumYellow(printType),
				MibInfo.getMibDrumCyanMaxLebel(printType),
				MibInfo.getMibDrumMagentaMaxLebel(printType),
				MibInfo.getMibDrumYellowMaxLebel(printType),
        };
		return oids;
	}

	/**
	 * A single-element array, so the black toner OID is at index 0, matching TONER_BLACK.
	 */
	public static String[] createMonoOids(String inModelDescription){
	    int printType = getPrinterModelType(inModelDescription);
		String[] oids = {
				// トナー
				MibInfo.getMibTonerBlack(printType),
        };
		return oids;
	}

    /**
     * Current level at 0 and max level at 1; both OIDs are the same whatever the model type.
     */
    public static String[] createMonoDrumOids(String inModelDescription){
        int printType = getPrinterModelType(inModelDescription);
        String[] oids = {
                // ドラム
                MibInfo.getMibDrumBlack(printType),
                MibInfo.getMibDrumBlackMaxLebel(printType),
                };
        return oids;
    }

    /**
     * The layout differs by model type. For FX757 or FN298 the result has three entries with
     * MIB_DUPLEX at index 2. For any other description the PCL OID takes index 2 and duplex moves
     * to 3. A caller must not assume a fixed duplex position.
     */
    public static String[] createSerchOids(String inModelDescription){
        String[] oids = null;

        int printType = getPrinterModelType(inModelDescription);
        if(printType == PRINTER_MODEL_TYPE_FX757 || printType == PRINTER_MODEL_TYPE_FN298){
            String[] id = {
                    MibInfo.MIB_PRINTER_NAME,
                    MibInfo.MIB_PRINTER_TYPE,
                    MibInfo.MIB_DUPLEX,
                    };
            oids = id;
        }else{
            // OKI機のチェック用
            String[] id = {
                    MibInfo.MIB_PRINTER_NAME,
                    MibInfo.MIB_PRINTER_TYPE,
                    MibInfo.getMibPCLSupport(printType),
                    MibInfo.MIB_DUPLEX,
                    };
            oids = id;
        }

        return oids;
    }
    
	/**
	 * The layout is printer type, status and name; only the status OID at index 1 varies with the
	 * model type.
	 */
	public static String[] createCheckColorPrinterOids(String inModelDescription){
        int printType = getPrinterModelType(inModelDescription);
        
	    String[] oids = {
                MibInfo.MIB_PRINTER_TYPE,
                // プリンターの状態
                MibInfo.getMibStatus(printType),
                MibInfo.MIB_PRINTER_NAME,
        };
		return oids;
	}

    /**
     * Takes no description, because the waste toner OIDs are the same for every model.
     */
    public static String[] createWasteTonerEnabledOids(){
        String[] oids = {
                MibInfo.MIB_TONER_WASTE_ENABLED,
        };
        return oids;
    }

    /**
     * Layout matches TONER_WASTE_CULLENT (0) and TONER_WASTE_MAX (1).
     */
    public static String[] createWasteTonerOids(){
        String[] oids = {
                MibInfo.MIB_TONER_WASTE,
                MibInfo.MIB_TONER_WASTE_MAX_LEBEL,
                };
        return oids;
    }

    /**
     * A single-element array holding the featured-feature setting OID, independent of the model.
     */
    public static String[] createFeaturedEnabledOids(){
        String[] oids = {
                MibInfo.MIB_FEATURED_ENABLED,
        };
        return oids;
    }

    /**
     * A single entry at index 0, matching TONER_FEATURED. FX757 and FN298 descriptions get
     * FX757_MIB_TONER_FEATURED_WHITE.
     */
    public static String[] createFeaturedWhiteTonerOids(String inModelDescription){
        int printType = getPrinterModelType(inModelDescription);
        String[] oids = {
                MibInfo.getMibTonerFeaturedWhite(printType),
                };
        return oids;
    }

    /**
     * Current level then max level; the drum getters ignore the computed type, so every
     * description gets the same pair.
     */
    public static String[] createFeaturedWhiteDrumOids(String inModelDescription){
        int printType = getPrinterModelType(inModelDescription);
        String[] oids = {
                MibInfo.getMibDrumWhite(printType),
                MibInfo.getMibDrumWhiteMaxLebel(printType),
                };
        return oids;
    }

    /**
     * A single entry at index 0, split by model type like the white toner.
     */
    public static String[] createFeaturedClearTonerOids(String inModelDescription){
        int printType = getPrinterModelType(inModelDescription);
        String[] oids = {
                MibInfo.getMibTonerFeaturedClear(printType),
                };
        return oids;
    }
    /**
     * Level then max level for the clear drum, the same for every model.
     */
    public static String[] createFeaturedClearDrumOids(String inModelDescription){
        int printType = getPrinterModelType(inModelDescription);
        String[] oids = {
                MibInfo.getMibDrumClear(printType),
                MibInfo.getMibDrumClearMaxLebel(printType),
                };
        return oids;
    }

    /*
     * 機種判定
     */
    private static int getPrinterModelType(String inModelDescription) {
        
        // The FX757 list is checked first, so a description found in both lists is classified as
        // FX757. A description matching neither list, including one absent from both, falls
        // through to PRINTER_MODEL_TYPE_OTHER.
        if(isFx757Type(inModelDescription)){
            return PRINTER_MODEL_TYPE_FX757;
        }else if(isFn298Type(inModelDescription)){
            return PRINTER_MODEL_TYPE_FN298;
        }else{
            return PRINTER_MODEL_TYPE_OTHER;
        }
    }

    /*
     * 機種判定_FN298
     */
    private static boolean isFn298Type(String inModelDescription) {
        boolean result = false;
        // Each entry is compared with String.equals, which is exact and case-sensitive, and the
        // loop stops at the first hit. A description that differs only by case or trailing spaces
        // counts as not FN298.
        for(String descr : PrinterInfo.MODEL_FN298_TYPES){
            if(descr.equals(inModelDescription)){
                result = true;
                break;
            }
        }
        return result;
    }
    /*
     * 機種判定_FX757
     */
    private static boolean isFx757Type(String inModelDescription) {
        boolean result = false;
        // The same exact-match scan as isFn298Type, over the FX757 list.
        for(String descr : PrinterInfo.MODEL_FX757_TYPES){
            if(descr.equals(inModelDescription)){
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * プリンターの状態
     */
    public static String getMibStatus(String inModelDescription) {
        // Each public getter keyed by a description classifies it and delegates to the private int
        // overload. Only status and the toner getters give different results per model.
        int printType = getPrinterModelType(inModelDescription);
        return getMibStatus(printType);
    }
    /**
     * PCL有効
     */
    public static String getMibPCLSupport(String inModelDescription) {
        // The int overload ignores the model type, so every description gets MIB_PCL_SUPPORT.
        int printType = getPrinterModelType(inModelDescription);
        return getMibPCLSupport(printType);
    }

    /**
     * ドラム
     */
    public static String getMibDrumBlack(String inModelDescription) {
        // Drum lookups classify the description but always return the same OID, since the int
        // overloads ignore the type.
        int printType = getPrinterModelType(inModelDescription);
        return getMibDrumBlack(printType);
    }

    public static String getMibDrumBlackMaxLebel(String inModelDescription) {
        int printType = getPrinterModelType(inModelDescription);
        return getMibDrumBlackMaxLebel(printType);
    }

    public static String getMibDrumCyan(String inModelDescription) {
        int printType = getPrinterModelType(inModelDescription);
        return getMibDrumCyan(printType);
    }

    public static String getMibDrumCyanMaxLebel(String inModelDescription) {
        int printType = getPrinterModelType(inModelDescription);
        return getMibDrumCyanMaxLebel(printType);
    }

    public static String getMibDrumMagenta(String inModelDescription) {
        int printType = getPrinterModelType(inModelDescription);
        return getMibDrumMagenta(printType);
    }

    public static String getMibDrumMagentaMaxLebel(String inModelDescription) {
        int printType = getPrinterModelType(inModelDescription);
        return getMibDrumMagentaMaxLebel(printType);
    }

    public static String getMibDrumYellow(String inModelDescription) {
        int printType = getPrinterModelType(inModelDescription);
        return getMibDrumYellow(printType);
    }

    public static String getMibDrumYellowMaxLebel(String inModelDescription) {
        int printType = getPrinterModelType(inModelDescription);
        return getMibDrumYellowMaxLebel(printType);
    }


    /**
     * Returns MIB_DRUM_FEATURED_WHITE for any description.
     */
    public static String getMibDrumWhite(String inModelDescription) {
        int printType = getPrinterModelType(inModelDescription);
        return getMibDrumWhite(printType);
    }
    public static String getMibDrumWhiteMaxLebel(String inModelDescription) {
        int printType = getPrinterModelType(inModelDescription);
        return getMibDrumWhiteMaxLebel(printType);
    }
    /**
     * Returns MIB_DRUM_FEATURED_CLEAR for any description.
     */
    public static String getMibDrumClear(String inModelDescription) {
        int printType = getPrinterModelType(inModelDescription);
        return getMibDrumClear(printType);
    }
    public static String getMibDrumClearMaxLebel(String inModelDescription) {
        int printType = getPrinterModelType(inModelDescription);
        return getMibDrumClearMaxLebel(printType);
    }



    /**
     * ベルト
     */
    private static String getMibBelt(int printType) {
        // Belt and fuser getters return one fixed OID whatever printType is passed.
        return MIB_BELT;
    }
    private static String getMibBeltMaxLebel(int printType) {
        return MIB_BELT_MAX_LEBEL;
    }
    
    /**
     * ドラム
     */
    private static String getMibDrumBlack(int printType) {
        // Every drum getter below returns its constant for every printType value.
        return MIB_DRUM_BLACK;
    }
    private static String getMibDrumBlackMaxLebel(int printType) {
        return MIB_DRUM_BLACK_MAX_LEBEL;
    }
    private static String getMibDrumClear(int printType) {
        return MIB_DRUM_FEATURED_CLEAR;
    }
    private static String getMibDrumClearMaxLebel(int printType) {
        return MIB_DRUM_FEATURED_CLEAR_MAX_LEBEL;
    }
    private static String getMibDrumCyan(int printType) {
        return MIB_DRUM_CYAN;
    }
    private static String getMibDrumCyanMaxLebel(int printType) {
        return MIB_DRUM_CYAN_MAX_LEBEL;
    }
    private static String getMibDrumMagenta(int printType) {
        return MIB_DRUM_MAGENTA;
    }
    private static String getMibDrumMagentaMaxLebel(int printType) {
        return MIB_DRUM_MAGENTA_MAX_LEBEL;
    }
    private static String getMibDrumWhite(int printType) {
        return MIB_DRUM_FEATURED_WHITE;
    }
    private static String getMibDrumWhiteMaxLebel(int printType) {
        return MIB_DRUM_FEATURED_WHITE_MAX_LEBEL;
    }
    private static String getMibDrumYellow(int printType) {
        return MIB_DRUM_YELLOW;
    }
    private static String getMibDrumYellowMaxLebel(int printType) {
        return MIB_DRUM_YELLOW_MAX_LEBEL;
    }
    
    /**
     * 定着ベルト
     */
    private static String getMibFuser(int printType) {
        return MIB_FUSER;
    }
    private static String getMibFuserMaxLebel(int printType) {
        return MIB_FUSER_MAX_LEBEL;
    }
    
    /**
     * The same OID for every printType; createSerchOids only calls this for types other than FX757
     * and FN298.
     */
    private static String getMibPCLSupport(int printType) {
        return MIB_PCL_SUPPORT;
    }
    
    /**
     * The argument is not used and no classification runs; MIB_PRINTER_TYPE comes back for any
     * input, null included.
     */
    public static String getMibPrinterType(String inModelDescription) {
        return MibInfo.MIB_PRINTER_TYPE;
    }
    /**
     * プリンターの状態
     */
    private static String getMibStatus(int printType) {
        // The initial empty string is always overwritten by one of the two branches, so the result
        // is never empty. For example, type 102 (FN298) yields FX757_MIB_STATUS and type 100
        // yields MIB_STATUS.
        String result = "";
        if(printType == PRINTER_MODEL_TYPE_FX757 || printType == PRINTER_MODEL_TYPE_FN298){
            result = FX757_MIB_STATUS;
        }else{
            result = MIB_STATUS;
        }
        return result;
    }

    /**
     * トナー
     */
    private static String getMibTonerBlack(int printType) {
        // Each toner getter uses the same test: type 101 or 102 selects the FX757_ OID and any
        // other value, such as 100, selects the MIB_TONER_ OID. For example, an FN298 description
        // yields FX757_MIB_TONER_BLACK.
        String result = "";
        if(printType == PRINTER_MODEL_TYPE_FX757 || printType == PRINTER_MODEL_TYPE_FN298){
            result = FX757_MIB_TONER_BLACK;
        }else{
            result = MIB_TONER_BLACK;
        }
        return result;
    }
    private static String getMibTonerCyan(int printType) {
        String result = "";
        if(printType == PRINTER_MODEL_TYPE_FX757 || printType == PRINTER_MODEL_TYPE_FN298){
            result = FX757_MIB_TONER_CYAN;
        }else{
            result = MIB_TONER_CYAN;
        }
        return result;
    }
    /**
     * Clear toner follows the same split; the initial empty string never survives.
     */
    private static String getMibTonerFeaturedClear(int printType) {
        String result = "";
        if(printType == PRINTER_MODEL_TYPE_FX757 || printType == PRINTER_MODEL_TYPE_FN298){
            result = FX757_MIB_TONER_FEATURED_CLEAR;
        }else{
            result = MIB_TONER_FEATURED_CLEAR;
        }
        return result;
    }
    /**
     * White toner uses the same two-way split.
     */
    private static String getMibTonerFeaturedWhite(int printType) {
        String result = "";
        if(printType == PRINTER_MODEL_TYPE_FX757 || printType == PRINTER_MODEL_TYPE_FN298){
            result = FX757_MIB_TONER_FEATURED_WHITE;
        }else{
            result = MIB_TONER_FEATURED_WHITE;
        }
        return result;
    }
    /**
     * Magenta uses the same two-way split.
     */
    private static String getMibTonerMagenta(int printType) {
        String result = "";
        if(printType == PRINTER_MODEL_TYPE_FX757 || printType == PRINTER_MODEL_TYPE_FN298){
            result = FX757_MIB_TONER_MAGENTA;
        }else{
            result = MIB_TONER_MAGENTA;
        }
        return result;
    }
    /**
     * Yellow uses the same two-way split, the last of the toner getters.
     */
    private static String getMibTonerYellow(int printType) {
        String result = "";
        if(printType == PRINTER_MODEL_TYPE_FX757 || printType == PRINTER_MODEL_TYPE_FN298){
            result = FX757_MIB_TONER_YELLOW;
        }else{
            result = MIB_TONER_YELLOW;
        }
        return result;
    }

}
