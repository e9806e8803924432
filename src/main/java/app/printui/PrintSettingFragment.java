/*
 * Shows the print settings screen by copying a SettingsStore into a private SharedPreferences file
 * named print.setting_tmp. It then inflates the preference XML over that file and writes each
 * edited value back to a fresh SettingsStore through a key-to-setter table. setupPreferences runs
 * from onCreatePreferences and must name the file before writeSettings seeds it, so the inflated
 * preferences read the seeded values. The change listener is registered in onResume and removed in
 * onPause, and onDestroy wipes the temporary file. Optional Bundle arguments carry printer
 * capabilities and a document type, which decide which preferences are enabled.
 */
package app.printui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.velnofen.mobileprint.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import app.print2.DocumentType;
import app.print2.FileType;
import app.print2.PrinterCapabilities;
import settings.SettingsStore;

/**
 * app.printui.PrintSettingFragment
 * 印刷設定画面のFragment。
 */
public class PrintSettingFragment extends SettingsBaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Source of the printer capabilities and document type that setupPreferences uses to enable or
     * disable preferences; the two getters are only called after hasArgs has returned true.
     */
    interface PrintArgs
    {
        boolean hasArgs();
        PrinterCapabilities getDeviceOption();
        DocumentType getInputType();
    }

    /**
     * Reads both values from the fragment's argument Bundle under KEY_DEVICE_OPTION and
     * KEY_INPUT_TYPE; the getters dereference the bundle directly, so they rely on hasArgs having
     * returned true first.
     */
    protected static class BundlePrintArgs implements PrintArgs
    {
        private final Bundle bundle;

        public BundlePrintArgs(Bundle bundle)
        {
            this.bundle = bundle;
        }

        @Override
        public PrinterCapabilities getDeviceOption()
        {
            return (PrinterCapabilities) bundle.getSerializable("KEY_DEVICE_OPTION");
        }

        @Override
        public DocumentType getInputType()
        {
            return (DocumentType) bundle.getSerializable("KEY_INPUT_TYPE");
        }

        @Override
        public boolean hasArgs()
        {
            // False when the fragment was created without arguments; setupPreferences then skips
            // the capability rules and every preference keeps the enabled state given in the XML.
            return (bundle != null);
        }
    }

    // ----------------------------------------
    // Public
    //  over View
    //  static PrintSettingFragment newInstance(Bundle arguments)
    //  void onDestroy()
    //  void onPause()
    //  void onResume()
    //  void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    //  void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    // ----------------------------------------
    public static PrintSettingFragment newInstance(Bundle arguments)
    {
        PrintSettingFragment fragment = new PrintSettingFragment();
        // The arguments may be null; BundlePrintArgs.hasArgs then reports false and no capability
        // rules are applied.
        fragment.setArguments(arguments);
        return fragment;
    }


    // ----------------------------------------
    // State (Lifecycle)
    // ----------------------------------------
    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        // Empties the temporary print.setting_tmp file so the next screen starts again from the
        // SettingsStore; commit writes it synchronously.
        getPreferenceManager().getSharedPreferences()
                .edit()
                .clear()
                .commit();
    }



    // ----------------------------------------
    // State (PreferenceFragmentCompat)
    // ----------------------------------------
    @Override
    public void onPause()
    {
        Log.d(TAG, "onPause");
        super.onPause();
        PreferenceManager preferenceManager = getPreferenceManager();
        SharedPreferences prefs = preferenceManager.getSharedPreferences();
        // Removed here so later writes, including the clear in onDestroy, which runs after
        // onPause, are not pushed into the settings store.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume()
    {
        Log.d(TAG, "onResume");
        super.onResume();
        PreferenceManager preferenceManager = getPreferenceManager();
        SharedPreferences prefs = preferenceManager.getSharedPreferences();
        // Listens only while resumed; writeSettings runs in onCreatePreferences before this
        // registration, so seeding the file dispatches nothing back to the store.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        Log.d(TAG, "onCreatePreferences");
        setupPreferences(rootKey);
    }

    // 変更された値を設定に反映する
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Log.d(TAG, "onSharedPreferenceChanged ");

        // 設定に反映
        Context context = getContext();
        // A new SettingsStore is built for each change, and the lambdas below capture it and write
        // straight to it.
        SettingsStore settings = createSettings(context);
        // Maps each preference key string to the store setter for it; paper size and layout go
        // through Integer.parseInt, while the rest pass the string unchanged.
        Map<String, Consumer<String>> dispatchTables = new HashMap<>();
        dispatchTables.put(getString(R.string.preference_key_print_paper_size), (String s) -> { applyPaperSize(settings, s); });
        dispatchTables.put(getString(R.string.preference_key_print_duplex), settings::setDuplex);
        dispatchTables.put(getString(R.string.preference_key_print_color), (String s) -> { settings.setColor(s); });
        dispatchTables.put(getString(R.string.preference_key_print_copies), (String s) -> { settings.setCopy(s); });
        dispatchTables.put(getString(R.string.preference_key_print_layout_type), (String s) -> { applyLayoutType(settings, s); });
        dispatchTables.put(getString(R.string.preference_key_print_input_source), (String s) -> { settings.setInputSource(s); });
        dispatchTables.put(getString(R.string.preference_key_print_thickness), (String s) -> { settings.setPaperThickness(s); });
        dispatchTables.put(getString(R.string.preference_key_print_toner_save), (String s) -> { settings.setTonerSave(s); });
        dispatchTables.put(getString(R.string.preference_key_print_timeout), (String s) -> { settings.setPrintTimeout(s); });
        dispatchTables.put(getString(R.string.preference_key_print_fit_to), (String s) -> { settings.setDataTypePdfSelectPaperType(s); });
        dispatchTables.put(getString(R.string.preference_key_print_font_size), (String s) -> { settings.setFontSize(s); });
        dispatchTables.put(getString(R.string.preference_key_print_text_margin), (String s) -> { settings.setMargin(s); });

        // Every preference here is read as a string, which matches writeSettings storing each key
        // with putString.
        String value = sharedPreferences.getString(key, null);
        // Keys missing from the table, such as the resolution key that writeSettings seeds, match
        // nothing and the change is dropped.
        Optional<Consumer<String>> matchingSetter = Optional.ofNullable(dispatchTables.getOrDefault(key, null));
        matchingSetter.ifPresent((Consumer<String> setter) -> { dispatchValue(value, setter); });
    }

    private static void dispatchValue(String value, Consumer<String> setter)
    {
        setter.accept(value);
    }

    /**
     * The list value is numeric text, for example "4" becomes setPaperSize(4); non-numeric or null
     * text makes parseInt throw NumberFormatException.
     */
    private static void applyPaperSize(SettingsStore settings, String value)
    {
        settings.setPaperSize(Integer.parseInt(value));
    }

    private static void applyLayoutType(SettingsStore settings, String value)
    {
        // Same parsing as paper size: the layout list stores its entries as numeric text.
        settings.setLayout(Integer.parseInt(value));
    }

    // ----------------------------------------
    // Protected
    // setupPreferences
    // writeSettings
    // ----------------------------------------
    protected PrintArgs createArgs(Bundle arguments)
    {
        // Overridable hook for the argument source; the default simply wraps the Bundle, which may
        // be null.
        return new BundlePrintArgs(arguments);
    }

    protected void setupPreferences(String rootKey)
    {
        //プリファレンス用テンポラリSharedPreferencesセット
        getPreferenceManager().setSharedPreferencesName("print.setting_tmp");

        // PreferenceManagerにデフォルトのおまじない
        Context context = getContext();
        SettingsStore settings = createSettings(context);
        // Seeding happens before setPreferencesFromResource, so each preference finds a stored
        // value and shows it instead of its XML default; the temp file name set above must already
        // be in place, because writeSettings reads getPreferenceManager().getSharedPreferences().
        writeSettings(settings);

        // 設定Xmlを読み込み
        setPreferencesFromResource(R.xml.preference_print_setting, rootKey);

        {
            // EDITTEXTの表示を数値のみに変更
            Preference pref = findPreferenceByRes(R.string.preference_key_print_copies);
            // The copies preference is expected to be an EditTextPreference; any other type makes
            // this cast throw ClassCastException.
            EditTextPreference editTextPreference = (EditTextPreference) pref;

            // validateCopies can veto the new value; when it returns false the stored count stays
            // unchanged and no change event reaches onSharedPreferenceChanged.
            pref.setOnPreferenceChangeListener(this::validateCopies);
            // Applied each time the edit dialog binds its EditText, giving a number-only keyboard,
            // while validateCopies still checks the range.
            editTextPreference.setOnBindEditTextListener(PrintSettingFragment::setNumericInput);
        }

        {
            // 給紙元と用紙合わせの値の整合をとる
            Preference pref = findPreferenceByRes(R.string.preference_key_print_input_source);
            // The input-source preference gets onFitToChanged, which may reset fit-to, and the
            // fit-to preference gets onInputSourceChanged, which may switch the input source, so a
            // change on either side keeps the pair consistent.
            pref.setOnPreferenceChangeListener(this::onFitToChanged);

            pref = findPreferenceByRes(R.string.preference_key_print_fit_to);
            pref.setOnPreferenceChangeListener(this::onInputSourceChanged);
        }

        // 選択可否カスタマイズ
        PrintArgs args = createArgs(getArguments());
        // Without arguments no capability rules apply here.
        if (args.hasArgs()) {
            PrinterCapabilities deviceOption = args.getDeviceOption();
            DocumentType documentType = args.getInputType();

            Map<Integer, Boolean> enableDecides = new HashMap<>();
            {
                // Each flag below is passed to setEnabled for its preference. Layout is off for PDF_IMAGE.
                // Color needs device support and a non-TXT_IMAGE document. Duplex follows device
                // support. Fit-to needs a PDF page language. Paper size is off only when the
                // document is PDF_IMAGE and the page language is PDF. Font size and margin apply
                // only to TXT_IMAGE.
                boolean isTxtImage = (documentType == DocumentType.TXT_IMAGE);
                boolean isPdfImage = (documentType == DocumentType.PDF_IMAGE);
                // isPdfInput reflects the printer's page description language, not the document
                // being printed.
                boolean isPdfInput = (deviceOption.getPdl() == FileType.PDF);

                enableDecides.put(R.string.preference_key_print_layout_type, !isPdfImage);
                enableDecides.put(R.string.preference_key_print_color, (deviceOption.getCanColorPrint() && !isTxtImage));
                enableDecides.put(R.string.preference_key_print_duplex, deviceOption.getCanDuplexPrint());
                enableDecides.put(R.string.preference_key_print_fit_to, isPdfInput);
                // Example: a PDF_IMAGE document on a PDF printer gives (false || false) = false,
                // while the same document on a non-PDF printer leaves paper size enabled.
                enableDecides.put(R.string.preference_key_print_paper_size, (!isPdfImage || !isPdfInput));


                enableDecides.put(R.string.preference_key_print_font_size, isTxtImage);
                enableDecides.put(R.string.preference_key_print_text_margin, isTxtImage);
            }

            // findPreferenceByRes returns null for a key absent from the XML, so every key in this
            // map has to exist in preference_print_setting.
            for (Map.Entry<Integer, Boolean> entry : enableDecides.entrySet()) {
                Preference pref = findPreferenceByRes(entry.getKey());
                pref.setEnabled(entry.getValue());
            }
        }
    }

    protected String fitToDefault()
    {
        // Picks the entry value at the index held in an integer resource, so the default follows
        // the resource arrays; an index beyond the array throws ArrayIndexOutOfBoundsException.
        return getResources().getStringArray(R.array.entry_values_fit_to)[getResources().getInteger(R.integer.init_data_type_pdf_paper_select_type)];
    }

    protected String inputSourceDefault()
    {
        // Same lookup pattern as fitToDefault, using the input-source values and the initial
        // input-source index.
        return getResources().getStringArray(R.array.entry_values_print_input_source)[getResources().getInteger(R.integer.init_input_source)];
    }

    protected String secondaryInputSource()
    {
        // The value the input source is switched to when fit-to leaves its default while the input
        // source sits on its default.
        return getResources().getStringArray(R.array.entry_values_print_input_source)[getResources().getInteger(R.integer.index_secondary_input_source)];
    }

    protected void writeSettings(SettingsStore settings)
    {
        PreferenceManager preferenceManager = getPreferenceManager();
        SharedPreferences sharedPreferences = preferenceManager.getSharedPreferences();

        // Maps each preference key resource to its current store value as a string; integer values
        // go through String.valueOf so every entry can be written with putString.
        Map<Integer, String> preferenceToSettings = new HashMap<>();
        preferenceToSettings.put(R.string.preference_key_print_paper_size, String.valueOf(settings.getPaperSize()));
        preferenceToSettings.put(R.string.preference_key_print_duplex, settings.getDuplex());
        preferenceToSettings.put(R.string.preference_key_print_color, settings.getColor());
        preferenceToSettings.put(R.string.preference_key_print_copies, settings.getCopy());
        preferenceToSettings.put(R.string.preference_key_print_layout_type, String.valueOf(settings.getLayout()));
        preferenceToSettings.put(R.string.preference_key_print_input_source, settings.getInputSource());
        preferenceToSettings.put(R.string.preference_key_print_thickness, settings.getPaperThickness());
        // Resolution is always seeded with a fixed default string instead of a store value.
        preferenceToSettings.put(R.string.preference_key_print_resolution, getString(R.string.preference_value_resolution_default));
        preferenceToSettings.put(R.string.preference_key_print_toner_save, settings.getTonerSaveValue());
        preferenceToSettings.put(R.string.preference_key_print_timeout, settings.getPrintTimeout());
        preferenceToSettings.put(R.string.preference_key_print_fit_to, settings.getDataTypePdfSelectPaperType());

        preferenceToSettings.put(R.string.preference_key_print_font_size, settings.getFontSize());
        preferenceToSettings.put(R.string.preference_key_print_text_margin, settings.getMargin());

        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (Map.Entry<Integer, String> entry : preferenceToSettings.entrySet()) {
            String key = getString(entry.getKey());
            editor.putString(key, entry.getValue());
        }
        // commit writes synchronously, so the values are in place before the XML is inflated in
        // setupPreferences.
        editor.commit();
    }

    private static void setNumericInput(EditText editText)
    {
        // TYPE_CLASS_NUMBER without flags allows digits only, so signs and decimal points cannot
        // be typed.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    protected boolean validateCopies(Preference p, Object value)
    {
        boolean consumed = false;
        try {
            // Example: "3" is accepted, while "0" and "1000" fall outside 1 to 999 and "abc" fails
            // in parseInt; the caught exception leaves consumed false.
            int copies = Integer.parseInt(value.toString());
            if (copies > 0 && copies < 1000) {
                consumed = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return consumed;
    }


    // 用紙合わせが初期値以外に変わり、給紙元が初期値のときは給紙元を切り替える
    boolean onInputSourceChanged(Preference p, Object value)
    {
        // Attached to the fit-to preference, so value is the fit-to value about to be stored, and
        // pref.getValue() reads the current input source.
        ListPreference pref = findPreferenceByRes(R.string.preference_key_print_input_source);
        String fitTo = pref.getValue();

        // Example: with the input source at its default and fit-to moving to any non-default
        // entry, the input source switches to secondaryInputSource and a toast names it.
        boolean isDefault1 = fitTo.equals(inputSourceDefault());
        boolean isInitial2 = fitToDefault().equals(value);

        if (isDefault1 && !isInitial2) {
            pref.setValue(secondaryInputSource());

            String title = getString(R.string.input_source);
            String text = getString(R.string.toast_change_value, title);
            showToast(text);
        }
        // Always true, so the fit-to change itself is never refused.
        return true;
    }

    // 給紙元が初期値に変わり、用紙合わせが初期値でないときは用紙合わせを初期値に戻す
    boolean onFitToChanged(Preference p, Object value)
    {
        // Attached to the input-source preference, so value is the new input source and pref is
        // the fit-to list.
        ListPreference pref = findPreferenceByRes(R.string.preference_key_print_fit_to);

        boolean isDefault1 = inputSourceDefault().equals(value);
        boolean isInitial2 = pref.getValue().equals(fitToDefault());

        // Example: the input source moving back to its default while fit-to is off its default
        // resets fit-to to its default.
        if (isDefault1 && !isInitial2) {
            pref.setValue(fitToDefault());

            // The toast is shown only when pref.isEnabled() is true.
            if (pref.isEnabled()) {
                String title = getString(R.string.data_type_pdf_paper_select_type);
                String text = getString(R.string.toast_change_value, title);
                showToast(text);
            }
        }
        // Always true, so the input-source change always goes through.
        return true;
    }

    // ----------------------------------------
    // Const
    // ----------------------------------------
    private static final String TAG = PrintSettingFragment.class.getSimpleName();
}
