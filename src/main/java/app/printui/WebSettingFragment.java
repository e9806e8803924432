/*
 * Edits web browser settings through a temporary SharedPreferences file named tmp.setting.web:
 * onCreatePreferences seeds it from a ConfigStore, and onSharedPreferenceChanged copies the home
 * page, encoding and JavaScript values back to a fresh store. The home preference opens a chooser
 * that takes either the URL passed in the activity intent or typed text, and both paths end in
 * saveHome. Its write to the temp file reaches the store through the change listener. The listener
 * is active only between onResume and onPause, and onDestroy empties the temp file.
 */
package app.printui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.velnofen.mobileprint.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import settings.ConfigStore;
import settings.VPhoneConfigStore;

public class WebSettingFragment extends SettingsBaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    // ----------------------------------------
    // Public
    // ----------------------------------------
    public static WebSettingFragment newInstance()
    {
        Bundle bundle = new Bundle();
        WebSettingFragment fragment = new WebSettingFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    // ----------------------------------------
    // Private
    // ----------------------------------------
    private String defaultHomeUrl()
    {
        // Formats the default-home text with the default URL as its argument; it serves as the
        // summary while no home is set.
        return getString(R.string.web_home_default, getString(R.string.web_home_default_url));
    }

    private static void applyHomeView(ConfigStore settings, SharedPreferences sharedPreferences, String key)
    {
        // An absent key stores an empty home page.
        settings.setHomeView(sharedPreferences.getString(key, ""));
    }

    private static void applyEncoding(ConfigStore settings, SharedPreferences sharedPreferences, String key)
    {
        // Falls back to Latin-1 when the key is absent.
        settings.setEncoding(sharedPreferences.getString(key, "Latin-1"));
    }

    private static void applyJavaScript(ConfigStore settings, SharedPreferences sharedPreferences, String key)
    {
        // Falls back to JavaScript enabled when the key is absent.
        settings.setJavaScriptEnabled(sharedPreferences.getBoolean(key, true));
    }

    // ----------------------------------------
    // State (Fragment)
    // ----------------------------------------
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clearing the temp file does not reach the ConfigStore, because onPause has already
        // unregistered the listener.
        getPreferenceManager().getSharedPreferences()
                .edit()
                .clear()
                .commit();
    }

    // ----------------------------------------
    // Event (Preference click)
    // ----------------------------------------
    protected boolean onCacheClicked(Preference preference)
    {
        Activity activity = getActivity();
        // The only signal to the starting activity is RESULT_OK; nothing else is changed here.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
        return true;
    }

    // ----------------------------------------
    // Home Preference
    // ----------------------------------------
    // エディットの値のチェック
    protected void checkHomeInput(String input)
    {
        int resourceId;
        // Example: "" gives the invalid-value toast, text equal to the store's home gives the
        // did_create toast, and any other text goes to saveHome, which shows its own success
        // toast.
        if ("".equals(input)) {
            // 未入力
            resourceId = R.string.toast_invalid_value;
        }
        else {
            ConfigStore settings = createSettings();
            String home = settings.getHomeView();
            if (!home.equals(input)) {
                // トップページに登録
                saveHome(input);
                return;
            }
            else {
                // 同じ
                resourceId = R.string.did_create;
            }
        }
        showToast(getString(resourceId));
    }

    // ----------------------------------------
    // Dialog for HomeURL
    // ----------------------------------------
    protected void onHomeOptionSelected(DialogInterface dialog, int which)
    {
        ConfigStore settings = createSettings();
        // which is the index into the labels built by onHomeClicked: 0 is the current page and 1
        // the typed form.
        switch (which) {
            case 0: {
                // A null URL means the activity was started without a url extra.
                String home = currentUrlFromIntent();
                if (home == null) {
                    showToast(getString(R.string.toast_invalid_value));
                }
                else if (!settings.getHomeView().equals(home)) {
                    // xxxを登録しますか?
                    showConfirmHomeDialog(home);
                }
                else {
                    // 同じ
                    showToast(getString(R.string.did_create));
                }
                break;
            }
            case 1:
                // フォームダイアログ表示
                showFormUrlDialog();
                break;
            default:
                break;
        }
    }

    protected void saveHome(String home)
    {
        PreferenceManager preferenceManager = getPreferenceManager();
        SharedPreferences sharedPreferences = preferenceManager.getSharedPreferences();
        // Written to the temp file, not the store: the registered change listener sees pref_home
        // change, and applyHomeView copies it into the ConfigStore; SharedPreferences notifies
        // only when the value actually differs.
        sharedPreferences.edit()
                .putString("pref_home", home)
                .commit();
        showToast(getString(R.string.success_home));

        // サマリの更新
        Preference homePreference = homePreference();
        // Setting a provider again makes the preference redraw its summary, which now reads the
        // new pref_home.
        homePreference.setSummaryProvider(new HomeSummaryProvider(defaultHomeUrl()));
    }

    // ----------------------------------------
    // Event Preference click (for HomeURL)
    // ----------------------------------------
    protected boolean onHomeClicked(Preference preference)
    {
        String[] labels = new String[2];
        labels[0] = getString(R.string.settings_nowpage);
        labels[1] = getString(R.string.settings_form);

        // Tapping a list item calls onHomeOptionSelected with its index and closes the chooser.
        new AlertDialog.Builder(getContext())
                    .setTitle(R.string.settings_home)
                    .setItems(labels, this::onHomeOptionSelected)
                    .setNegativeButton(R.string.dialog_Close, null)
                    .create()
                    .show();
        return true;
    }

    // ----------------------------------------
    // Protected
    // ----------------------------------------
    // xxxを登録しますか?
    protected void showConfirmHomeDialog(String home)
    {
        // The message shows the URL above the confirm text; OK saves it with no further check.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.settings_home)
                .setMessage(home + "\n" + getResources().getText(R.string.confirm_create))
                .setPositiveButton(
                        android.R.string.ok,
                        (dialog, which) -> {
                            confirmHomeUrl(home, dialog, which);
                        }
                )
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    protected void showFormUrlDialog()
    {
        // ダイアログ用レイアウトインフレーション
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_update, null);
        final EditText editUrl = dialogView.findViewById(R.id.edit_url);
        // 入力初期値
        ConfigStore settings = createSettings();
        String home = settings.getHomeView();
        // Prefilled with the store's current home, so pressing OK unchanged gives the did_create
        // toast from checkHomeInput.
        editUrl.setText(home);

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.settings_form)
                .setView(dialogView)
                .setPositiveButton(
                        android.R.string.ok,
                        (dialog, which) -> {
                            confirmFormUrl(editUrl, dialog, which);
                        }
                )
                .setNegativeButton(getText(android.R.string.cancel), null)
                .create()
                .show();
    }

    // xxxを登録しますか?
    private void confirmHomeUrl(String home, DialogInterface dialog, int which)
    {
        saveHome(home);
    }

    private void confirmFormUrl(EditText editUrl, DialogInterface dialog, int which)
    {
        // Typed text goes through checkHomeInput, while the current-page path saves directly once
        // confirmed.
        checkHomeInput(editUrl.getText().toString());
    }

    // ----------------------------------------
    // State (preferenceFragmentCompat)
    // ----------------------------------------
    @Override
    public void onPause()
    {
        super.onPause();
        PreferenceManager preferenceManager = getPreferenceManager();
        SharedPreferences prefs = preferenceManager.getSharedPreferences();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        PreferenceManager preferenceManager = getPreferenceManager();
        SharedPreferences prefs = preferenceManager.getSharedPreferences();
        // Registered here so edits made while the screen is visible, including those from
        // saveHome, reach the store; seeding in onCreatePreferences happens earlier and is not
        // echoed back.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    // ----------------------------------------
    // Callback
    // ----------------------------------------
    // onCreatePreferences
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        //プリファレンス用テンポラリSharedPreferencesセット
        PreferenceManager preferenceManager = getPreferenceManager();
        // Must be set before writeSettings and the XML inflation so both use the temp file instead
        // of the default preferences.
        preferenceManager.setSharedPreferencesName("tmp.setting.web");

        // PreferenceManagerにデフォルトのおまじない
        ConfigStore settings = createSettings();
        // Seeded first so the inflated preferences show the store's values rather than their XML
        // defaults.
        writeSettings(settings);

        setPreferencesFromResource(R.xml.preference_web, rootKey);

        Preference preference;
        // settings home
        preference = homePreference();
        preference.setOnPreferenceClickListener(this::onHomeClicked);
        // The summary shows the stored home, or the default text while pref_home is empty.
        preference.setSummaryProvider(new HomeSummaryProvider(defaultHomeUrl()));

        // delete_cache
        preference = findPreference("pref_cache");
        preference.setOnPreferenceClickListener(this::onCacheClicked);
    }

    // onSharedPreferenceChanged
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // A fresh store is built on each change; only the runnable matching the key uses it.
        ConfigStore settings = createSettings();
        Map<String, Runnable> runnables = new HashMap<>();
        // Each handler reads the value under the changed key. Keys other than these three are
        // ignored.
        runnables.put("pref_home", () -> { applyHomeView(settings, sharedPreferences, key); });
        runnables.put("pref_encode", () -> { applyEncoding(settings, sharedPreferences, key); });
        runnables.put("pref_js", () -> { applyJavaScript(settings, sharedPreferences, key); });

        //値を変えたものだけ設定に反映
        Optional<Runnable> handler =  Optional.ofNullable(runnables.getOrDefault(key, null));
        // Keys other than the three above find no runnable, and nothing happens.
        handler.ifPresent(Runnable::run);
    }

    // ----------------------------------------
    // Sub Class
    // ----------------------------------------
    protected static class HomeSummaryProvider implements Preference.SummaryProvider<PreferenceScreen>
    {
        private final String summary;

        public HomeSummaryProvider(String summary)
        {
            this.summary = summary;
        }

        @Override
        public CharSequence provideSummary(PreferenceScreen screen)
        {
            SharedPreferences prefs = screen.getSharedPreferences();
            // Read on each redraw from the screen's SharedPreferences, so the summary always
            // reflects the current pref_home.
            String home = prefs.getString("pref_home", "");
            if ("".equals(home)) {
                // 表示用テキストを返す
                return summary;
            }

            return home;
        }
    }

    // ----------------------------------------
    // Inner
    // ----------------------------------------
    protected Preference homePreference()
    {
        return findPreference("pref_home");
    }

    protected String currentUrlFromIntent()
    {
        Intent intent = getActivity().getIntent();
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }

        // Also returns null when extras exist but hold no url entry.
        return extras.getString("url");
    }

    protected ConfigStore createSettings()
    {
        // Separate from the base class createSettings(Context) overload; this screen works on a
        // VPhoneConfigStore.
        return new VPhoneConfigStore(getContext());
    }

    protected void writeSettings(ConfigStore settings)
    {
        PreferenceManager preferenceManager = getPreferenceManager();
        SharedPreferences sharedPreferences = preferenceManager.getSharedPreferences();
        // commit writes synchronously; pref_js is stored as a boolean, which is why
        // applyJavaScript reads it with getBoolean.
        sharedPreferences.edit()
                .putString("pref_home", settings.getHomeView())
                .putString("pref_encode", settings.getEncoding())
                .putBoolean("pref_js", settings.isJavaScriptEnabled())
                .commit();

    }
}
