/*
 * Supplies the shared helpers for the preference screens: looking up preferences by string
 * resource id, long toasts, and a settings-store factory that subclasses call. PreferenceReader
 * and its nested PreferenceEditor wrap a SharedPreferences and turn resource ids into key strings
 * through a Context, so callers never handle raw keys. The editor collects puts until commit is
 * called.
 */
package app.printui;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.velnofen.mobileprint.R;

import snmp.AuthConfig;
import settings.CommonSettingsStore;
import settings.SettingsStore;

/**
 * SettingsBaseFragment
 * 設定画面用Fragment
 */
public abstract class SettingsBaseFragment extends PreferenceFragmentCompat
{
    // ----------------------------------------
    // Public
    // ----------------------------------------
    public <T extends Preference> T findPreferenceByRes(int resId)
    {
        // The generic return means a wrong target type fails with ClassCastException at the
        // caller; a key absent from the screen yields null.
        String key = getString(resId);
        return findPreference(key);
    }

    public void showToast(String text)
    {
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
    }

    public void showToast(int resId)
    {
        Toast.makeText(getContext(), resId, Toast.LENGTH_LONG).show();
    }

    // ----------------------------------------
    // Protected
    // ----------------------------------------
    protected SettingsStore createSettings(Context context)
    {
        // Overridable factory; PrintSettingFragment builds a fresh store with it for each seeding
        // and for each change.
        return new CommonSettingsStore(context);
    }

    // ----------------------------------------
    // Sub Class
    // ----------------------------------------
    protected static class PreferenceReader
    {
        private final Context context;
        private final SharedPreferences prefs;

        public PreferenceReader(Context context, SharedPreferences prefs)
        {
            this.context = context;
            this.prefs = prefs;
        }

        public String getString(int resId, String defaultValue)
        {
            // Returns defaultValue when the key is absent.
            return prefs.getString(context.getString(resId), defaultValue);
        }

        public boolean getBool(int resId, boolean defaultValue)
        {
            return prefs.getBoolean(context.getString(resId), defaultValue);
        }

        public PreferenceEditor createEditor()
        {
            // Each call starts a new editor, and nothing is written until its commit.
            return new PreferenceEditor(context, prefs.edit());
        }

        protected static class PreferenceEditor
        {
            private final Context context;
            private final SharedPreferences.Editor editor;

            public PreferenceEditor(Context context, SharedPreferences.Editor editor)
            {
                this.context = context;
                this.editor = editor;
            }

            public PreferenceEditor putString(int resId, String value)
            {
                editor.putString(context.getString(resId), value);
                // Returns itself so puts can be chained before commit.
                return this;
            }

            public PreferenceEditor putBoolean(int resId, boolean value)
            {
                editor.putBoolean(context.getString(resId), value);
                return this;
            }

            public boolean commit()
            {
                // Synchronous write that returns false when the write fails.
                return editor.commit();
            }
        }

        public AuthConfig readSubnet()
        {
            // Missing keys give a disabled config with an empty address and mask.
            boolean enabled = getBool(R.string.preference_key_subnet_enabled, false);
            String address = getString(R.string.preference_key_subnet_address, "");
            String mask = getString(R.string.preference_key_subnet_mask, "");
            return new AuthConfig(enabled, address, mask);
        }

    }

}
