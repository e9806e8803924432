/*
 * Persists scan settings in the private "pref_scan" SharedPreferences file, one key per value.
 * Each setter writes its own key in a separate transaction. Each getter returns the stored value
 * or a fixed default, mostly 0 or 0f, so a fresh install reads zero for region, bitmap size and
 * image adjustments. Setters use synchronous commit() except setPushScan, which uses apply().
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Locale;

public class ScanPreferences implements ScanSettingsStore {

    private final SharedPreferences prefs;

    public ScanPreferences(Context context) {
        prefs = context.getSharedPreferences("pref_scan", Context.MODE_PRIVATE);
    }

    @Override
    public void setRegionXOffset(float value) {
        // commit() blocks the calling thread until the write finishes; its success flag is
        // ignored.
        prefs.edit().putFloat("RegionXOffset", value).commit();
    }

    @Override
    public int getBitmapWidth() {
        // Returns 0 when no bitmap size was saved, so callers cannot tell zero from missing.
        return prefs.getInt("bmsize_w", 0);
    }

    @Override
    public void setResolution(String resolution){
        prefs.edit().putString("Resolution", resolution).commit();
    }

    @Override
    public int getBrightness() {
        return prefs.getInt("Brightness", 0);
    }

    @Override
    public void setContrast(int contrast) {
        prefs.edit().putInt("Contrast", contrast).commit();
    }

    @Override
    public void setColor(int color) {
        prefs.edit().putInt("Color", color).commit();
    }

    @Override
    public void setBrightness(int brightness) {
        prefs.edit().putInt("Brightness", brightness).commit();

    }

    @Override
    public int getColor() {
        return prefs.getInt("Color", 0);
    }

    @Override
    public float getRegionWidth() {
        return prefs.getFloat("RegionWidth", 0);
    }

    @Override
    public void setRegionHeight(float height) {
        prefs.edit().putFloat("RegionHeight", height).commit();
    }

    @Override
    public void setRangeResult(String result) {
        prefs.edit().putString("RangeResult", result).commit();
    }

    @Override
    public int getContrast() {
        return prefs.getInt("Contrast", 0);
    }

    @Override
    public void clear() {
        // Removes every key in "pref_scan", so all getters fall back to their defaults, including
        // the locale-based paper size.
        prefs.edit().clear().commit();
    }

    @Override
    public String getModelName() {
        // Without a stored name, the device's own Build.MODEL is returned.
        return prefs.getString("ModelName", Build.MODEL);
    }

    @Override
    public void setPaperSize(int paperSize) {
        prefs.edit().putInt("PaperSize", paperSize).commit();
    }

    @Override
    public void setPushScan(boolean pushScan) {
        // apply() updates memory at once and writes to disk later, so an immediate read sees the
        // value, but a process death before the write can lose it.
        prefs.edit().putBoolean("PushScan", pushScan).apply();
    }

    @Override
    public boolean isPushScan() {
        return prefs.getBoolean("PushScan", false);
    }

    @Override
    public int getBitmapHeight() {
        return prefs.getInt("bmsize_h", 0);
    }

    @Override
    public float getRegionXOffset() {
        return prefs.getFloat("RegionXOffset", 0);
    }

    @Override
    public void setRegionYOffset(float y) {
        prefs.edit().putFloat("RegionYOffset", y).commit();
    }

    @Override
    public void setBitmapHeight(int bmsizeH){
        prefs.edit().putInt("bmsize_h", bmsizeH).commit();
    }

    @Override
    public String getResolution(){
        // Defaults to "200dpi" when unset.
        return prefs.getString("Resolution", "200dpi");
    }
    @Override
    public void setFileFormat(String scan_format) {
        prefs.edit().putString("file_format", scan_format).commit();
    }

    @Override
    public float getRegionYOffset() {
        return prefs.getFloat("RegionYOffset", 0);
    }

    @Override
    public int getInputSource() {
        return prefs.getInt("InputSource", 0);
    }
    @Override
    public boolean isDefaultInputSource() {
        // Also true when nothing was stored, since getInputSource then returns 0.
        return getInputSource() == 0;
    }

    @Override
    public float getRegionHeight() {
        return prefs.getFloat("RegionHeight", 0);
    }

    @Override
    public String getRangeResult() {
        // Defaults to "OK" when unset.
        return prefs.getString("RangeResult", "OK");
    }

    @Override
    public void setBitmapWidth(int bmsizeW){
        prefs.edit().putInt("bmsize_w", bmsizeW).commit();
    }

    @Override
    public int getRangeMode() {
        return prefs.getInt("RangeMode", 0);
    }

    @Override
    public void setInputSource(int input_source) {
        prefs.edit().putInt("InputSource", input_source).commit();
    }

    @Override
    public int getPaperSize(){

        // The default depends on the locale at call time. Locale.JAPAN is ja_JP and equals() needs
        // an exact match, so ja_JP gives 2 while plain ja or en_US gives 0.
        int defaultPaperSize = 0;
        if ( Locale.getDefault().equals(Locale.JAPAN) ) {
            defaultPaperSize = 2;
        } else {
            defaultPaperSize = 0;
        }

        // A stored value wins regardless of locale.
        return prefs.getInt("PaperSize", defaultPaperSize);
    }

    @Override
    public void setModelName(String device) {
        prefs.edit().putString("ModelName", device).commit();
    }

    @Override
    public String getFileFormat(){
        // Defaults to "JPEG" when no format was saved.
        return prefs.getString("file_format", "JPEG");
    }

    @Override
    public void setRangeMode(int rangeMode){
        prefs.edit().putInt("RangeMode", rangeMode).commit();
    }

    @Override
    public void setRegionWidth(float width) {
        prefs.edit().putFloat("RegionWidth", width).commit();
    }
}
