/*
 * Defines a contract for reading and writing scan settings; ScanPreferences backs it with a
 * SharedPreferences file, each getter paired with a setter.
 */
package settings;

public interface ScanSettingsStore {

    void setRegionXOffset(float offset);

    int getBitmapWidth();

    void setResolution(String resolution);

    int getBrightness();

    void setContrast(int contrast);

    void setColor(int color);

    void setBrightness(int progress);

    int getColor();

    float getRegionWidth();

    void setRegionHeight(float height);

    void setRangeResult(String result);

    int getContrast();

    /**
     * ScanPreferences empties its whole file here, so every getter falls back to its default.
     */
    void clear();

    String getModelName();

    void setPushScan(boolean pushScan);

    void setPaperSize(int paperSize);

    boolean isPushScan();

    int getBitmapHeight();

    float getRegionXOffset();

    void setRegionYOffset(float y);

    void setBitmapHeight(int bmsizeH);

    String getResolution();

    void setFileFormat(String scan_format);

    float getRegionYOffset();

    int getInputSource();

    /**
     * ScanPreferences answers true when the input source is 0, including when none was stored.
     */
    boolean isDefaultInputSource();

    float getRegionHeight();

    String getRangeResult();

    void setBitmapWidth(int bmsizeW);

    int getRangeMode();

    void setInputSource(int input_source);

    int getPaperSize();

    void setModelName(String device);

    String getFileFormat();

    void setRangeMode(int rangeMode);

    void setRegionWidth(float width);
}
