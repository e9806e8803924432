package com.velnofen.mobileprint.scanner.xml.soap;

/**
 * CreateScanJobメソッドで必要なデータを受け取るクラス<br>
 * 本クラスでは、SOAPのBody部分であるsca:ScanTicket要素で利用する<br>
 * 本クラスは以下のフォーマットにおけるあらかじめ決まっているsca:ScanTicket要素内の構成は、<br>
 * 基本的に固定値で登録を行っており、可変はない要素のセットのみ行う<br>
 * <pre>
 * &lt;soapenv:Envelope xmlns:soapenv="http://www.w3.org/2003/05/soap-envelope" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:wsa="http://schemas.xmlsoap.org/ws/2004/08/addressing" xmlns:sca="http://schemas.microsoft.com/windows/2006/08/wdp/scan"&gt;
 * &lt;soapenv:Header&gt;
 * &lt;/soapenv:Header&gt;
 * &lt;soapenv:Body&gt;
 *   &lt;sca:CreateScanJobRequest&gt;
 *     &lt;sca:ScanIdentifier&gt;Printer01&lt;/sca:ScanIdentifier&gt;
 *     &lt;sca:DestinationToken&gt;00000001&lt;/sca:DestinationToken&gt;
 *     &lt;sca:ScanTicket&gt;
 * ------------------------------------------------------------------
 *       To do
 * ------------------------------------------------------------------
 *     &lt;/sca:ScanTicket&gt;
 *   &lt;/sca:CreateScanJobRequest&gt;
 * &lt;/soapenv:Body&gt;
 * &lt;/soapenv:Envelope&gt;
 * </pre>
 */
public class CreateScanJobData {

    /** 出力形式 */
    private String scaFormat;

    /** プラテンの基点からのX軸(横軸)の相対位置(1/1000mm) */
    private String scanRegionXOffset;
    /** プラテンの基点からのY軸(縦軸)の相対位置(1/1000mm) */
    private String scanRegionYOffset;
    /** プラテンスキャン領域のX軸の幅(1/1000mm) */
    private String scanRegionWidth;
    /** プラテンスキャン領域のY軸の幅(1/1000mm) */
    private String scanRegionHeight;

    /** 入力ソース */
    private String inputSource;
    /** カラー探査 */
    private String color;
    /** X,Y解像度(dpi) */
    private String resolution;
    /** 輝度 */
    private String brightness;
    /** コントラスト */
    private String contrast;

    /** 宛先ID */
    private String scanIdentifier;
    /** 登録時の返却値を保存 */
    private String destinationToken;

    /**
     * 出力形式を設定する
     *
     * @param scaFormat 出力形式
     */
    public void setScaFormat(String scaFormat) {
        // Every value here is a string that CreateScanJob writes verbatim as XML text. No
        // validation, default or unit conversion is done in this class.
        this.scaFormat = scaFormat;
    }

    /**
     * プラテンの基点からのX軸(横軸)の相対位置を設定する
     *
     * @param scanRegionXOffset プラテンの基点からのX軸(横軸)の相対位置
     */
    public void setScanRegionXOffset(String scanRegionXOffset) {
        this.scanRegionXOffset = scanRegionXOffset;
    }

    /**
     * プラテンの基点からのY軸(縦軸)の相対位置を設定する
     *
     * @param scanRegionYOffset プラテンの基点からのY軸(縦軸)の相対位置
     */
    public void setScanRegionYOffset(String scanRegionYOffset) {
        this.scanRegionYOffset = scanRegionYOffset;
    }

    /**
     * プラテン スキャン領域のX軸の幅を設定する
     *
     * @param scanRegionWidth スキャン領域のX軸の幅
     */
    public void setScanRegionWidth(String scanRegionWidth) {
        // CreateScanJob uses this value twice: for InputMediaSize Width and for ScanRegionWidth.
        // For example, "21000" means 210 mm.
        this.scanRegionWidth = scanRegionWidth;
    }

    /**
     * プラテン スキャン領域のY軸の幅を設定する
     *
     * @param scanRegionHeight スキャン領域のY軸の幅
     */
    public void setScanRegionHeight(String scanRegionHeight) {
        // Also used twice, for InputMediaSize Height and ScanRegionHeight. For example, "29700"
        // means 297 mm.
        this.scanRegionHeight = scanRegionHeight;
    }

    /**
     * 入力ソースを設定する
     *
     * @param inputSource 入力ソース
     */
    public void setInputSource(String inputSource) {
        // Must be non-null before a CreateScanJob is built. Only an exact "Platen" sets
        // ImagesToTransfer to 1.
        this.inputSource = inputSource;
    }

    /**
     * カラー探査を設定する
     *
     * @param color カラー探査
     */
    public void setColor(String color) {
        this.color = color;
    }

    /**
     * X,Y解像度を設定する
     *
     * @param resolution X,Y解像度
     */
    public void setResolution(String resolution) {
        // One value covers both the X and Y resolution elements.
        this.resolution = resolution;
    }

    /**
     * 輝度を設定する
     *
     * @param brightness 輝度
     */
    public void setBrightness(String brightness) {
        this.brightness = brightness;
    }

    /**
     * コントラストを設定する
     *
     * @param contrast コントラスト
     */
    public void setContrast(String contrast) {
        this.contrast = contrast;
    }

    /**
     * 宛先IDを設定する
     *
     * @param scanIdentifier 宛先ID
     */
    public void setScanIdentifier(String scanIdentifier) {
        // Only an empty string makes CreateScanJob leave out both ScanIdentifier and
        // DestinationToken. Any other value, including the initial null, is written.
        this.scanIdentifier = scanIdentifier;
    }

    /**
     * destinationTokenを設定する
     *
     * @param destinationToken destinationToken
     */
    public void setDestinationToken(String destinationToken) {
        // Ignored when the scan identifier is an empty string, because the two elements are
        // written only as a pair.
        this.destinationToken = destinationToken;
    }


    /**
     * 出力形式を取得する
     *
     * @return 出力形式
     */
    public String getScaFormat() {
        return this.scaFormat;
    }

    /**
     * プラテンの基点からのX軸(横軸)の相対位置を取得する
     *
     * @return プラテンの基点からのX軸(横軸)の相対位置
     */
    public String getScanRegionXOffset() {
        return this.scanRegionXOffset;
    }

    /**
     * プラテンの基点からのY軸(縦軸)の相対位置を取得する
     *
     * @return プラテンの基点からのY軸(縦軸)の相対位置
     */
    public String getScanRegionYOffset() {
        return this.scanRegionYOffset;
    }

    /**
     * プラテン スキャン領域のX軸の幅を取得する
     *
     * @return スキャン領域のX軸の幅
     */
    public String getScanRegionWidth() {
        return this.scanRegionWidth;
    }

    /**
     * プラテン スキャン領域のY軸の幅を取得する
     *
     * @return スキャン領域のY軸の幅
     */
    public String getScanRegionHeight() {
        return this.scanRegionHeight;
    }

    /**
     * 入力ソースを取得する
     *
     * @return 入力ソース
     */
    public String getInputSource() {
        return this.inputSource;
    }

    /**
     * カラー探査を取得する
     *
     * @return カラー探査
     */
    public String getColor() {
        return this.color;
    }

    /**
     * X,Y解像度を取得する
     *
     * @return X,Y解像度
     */
    public String getResolution() {
        return this.resolution;
    }

    /**
     * 輝度を取得する
     *
     * @return 輝度
     */
    public String getBrightness() {
        return this.brightness;
    }

    /**
     * コントラストを取得する
     *
     * @return コントラスト
     */
    public String getContrast() {
        return this.contrast;
    }

    /**
     * 宛先IDを取得する
     *
     * @return 宛先ID
     */
    public String getScanIdentifier() {
        return this.scanIdentifier;
    }

    /**
     * destinationTokenを取得する
     *
     * @return destinationToken
     */
    public String getDestinationToken() {
        return this.destinationToken;
    }

}
