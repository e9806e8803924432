/*
 * Persists the ConfigStore values in the private "VPhoneConfig" SharedPreferences file, writing
 * each change with a synchronous commit.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

public class VPhoneConfigStore implements ConfigStore{

    private final SharedPreferences prefs;

    public VPhoneConfigStore(Context context) {
        prefs = context.getSharedPreferences("VPhoneConfig", Context.MODE_PRIVATE);
    }
    @Override
    public String getEncoding() {
        // Encoding is a free string defaulting to "Latin-1"; nothing here checks that it names a
        // real charset.
        return prefs.getString("ENCODE", "Latin-1");
    }

    @Override
    public void setHomeView(String url) {
        prefs.edit().putString("HOME_VIEW",url ).commit();
    }

    @Override
    public void setEncoding(String value) {
        prefs.edit().putString("ENCODE", value).commit();
    }

    @Override
    public void clear() {
        prefs.edit().clear().commit();
    }

    @Override
    public boolean isJavaScriptEnabled() {
        // JavaScript is on unless false was stored, and clear() brings back that default.
        return prefs.getBoolean("JS", true);
    }

    @Override
    public void setJavaScriptEnabled(boolean status) {
        prefs.edit().putBoolean("JS", status).commit();
    }

    @Override
    public String getHomeView() {
        // Empty string when no home view is stored.
        return prefs.getString("HOME_VIEW", "");
    }



}
