package app.printui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.velnofen.mobileprint.R;

import app.print2.TextChangeWatcher;
import app.print2.UserAuth;

/**
 * Edits the user authentication settings kept in the "userAuth_preference" file. The preference
 * fields are looked up again on every resume.
 */
public class UserAuthSettingFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

    private EditTextPreference userNamePreference;
    private EditTextPreference passwordPreference;
    private EditTextPreference userIdPreference;
    private ListPreference authMethodPreference;
    private ListPreference authTypePreference;
    private UserAuth userAuthSettings;

    @Override
    public void onPause() {
        Log.d("UserAuthSettingFragment", "onPause");
        super.onPause();

        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        // The listener is removed before saving, so a write made by save does not refresh
        // summaries of a paused screen.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

        // Save the settings from the UI to SharedPreferences
        userAuthSettings = buildUserAuthSettings();
        // Settings that fail isValid are not saved, and the values already stored stay as they
        // were.
        if (userAuthSettings.isValid()) {
            userAuthSettings.save(sharedPreferences);
        }
    }

    /**
     * Called when the Fragment is visible to the user.
     * <p>
     * Load the user authentication settings from SharedPreferences and set up the preferences.
     * <p>
     * Also register an OnSharedPreferenceChangeListener to listen for changes
     */
    @Override
    public void onResume() {
        Log.d("UserAuthSettingFragment", "onResume");
        super.onResume();

        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        userAuthSettings = new UserAuth(sharedPreferences);
        // Registered here and removed in onPause, so summaries refresh only while the fragment is
        // resumed.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // Each key must exist in preference_user_auth_setting. A missing key gives null, and the
        // next line then throws.
        userNamePreference = findPreference("UserAuthSettingFragment.userName");
        userNamePreference.setOnPreferenceChangeListener(this::onUserNamePreferenceChange);
        userNamePreference.setOnBindEditTextListener(this::setupUsernameField);

        passwordPreference = findPreference("UserAuthSettingFragment.password");
        passwordPreference.setOnPreferenceChangeListener(this::onPasswordPreferenceChange);
        passwordPreference.setOnBindEditTextListener(this::setupPasswordField);

        userIdPreference = findPreference("UserAuthSettingFragment.userId");
        userIdPreference.setOnPreferenceChangeListener(this::onUserIdPreferenceChange);
        userIdPreference.setOnBindEditTextListener(this::setupPinField);

        authMethodPreference = findPreference("UserAuthSettingFragment.authMethod");
        // Method and type share onPreferenceChange, which checks the two values against each
        // other.
        authMethodPreference.setOnPreferenceChangeListener(this);

        authTypePreference = findPreference("UserAuthSettingFragment.authType");
        authTypePreference.setOnPreferenceChangeListener(this);

        // This needs all five preference fields assigned above, because updatePreferenceSummaries
        // dereferences each one.
        updatePreferenceSummaries();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run before setPreferencesFromResource so the preferences read and write
        // "userAuth_preference" and not the default file.
        getPreferenceManager().setSharedPreferencesName("userAuth_preference");
        setPreferencesFromResource(R.xml.preference_user_auth_setting, rootKey);
    }

    /* OnSharedPreferenceChangeListener */

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d("UserAuthSettingFragment", "onSharedPreferenceChanged");
        // A change to any key refreshes every summary.
        updatePreferenceSummaries();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Log.d("UserAuthSettingFragment", "onPreferenceChange");

        boolean result = false;

        // The new value is checked against the other preference's current value, because a
        // preference only takes its new value after this returns true.
        if (preference == authMethodPreference) {
            result = UserAuth.isCompatible(newValue.toString(), authTypePreference.getValue());
        } else if (preference == authTypePreference) {
            result = UserAuth.isCompatible(authMethodPreference.getValue(), newValue.toString());
        }

        if (result) {
            return true;
        }

        // Reached for an incompatible pair and for any other preference using this listener.
        // Returning false keeps the old value.
        showToast(R.string.user_authentication_error_notification_method_type);

        return false;
    }

    public void showToast(int id) {
        // Toast notification for validation failure
        Toast.makeText(getActivity(), id, Toast.LENGTH_LONG).show();
    }

    /**
     * Validates a new user name before the preference is changed.
     *
     * @param preference The preference object
     * @param value      The new value entered by the user
     * @return true if the input was ok
     */
    protected boolean onUserNamePreferenceChange(final Preference preference, final Object value) {
        if (UserAuth.isValidUserName(value.toString())) {
            return true;
        }
        showInvalidValueToast();
        return false;
    }

    public void showInvalidValueToast() {
        showToast(R.string.toast_invalid_value);
    }

    /**
     * Shows an error on the user name field while the entered value is invalid.
     *
     * @param editText The field being edited by the user
     */
    private void setupUsernameField(final EditText editText) {
        editText.addTextChangedListener(new TextChangeWatcher((value) -> validateUsername(editText, value)));
    }

    private void validateUsername(final EditText field, final String value) {
        // A null error clears the field's error marker once the value becomes valid.
        field.setError(UserAuth.isValidUserName(value) ?
                null : 
                getString(R.string.user_authentication_error_notification_username));
    }

    /**
     * Update UI summaries to reflect their preference values
     */
    protected void updatePreferenceSummaries() {

        Log.d("UserAuthSettingFragment", "update");

        // Update summaries to reflect new values
        userNamePreference.setSummary(userNamePreference.getText());
        userIdPreference.setSummary(userIdPreference.getText());
        authMethodPreference.setSummary(authMethodPreference.getEntry());
        authTypePreference.setSummary(authTypePreference.getEntry());
        // The summary shows only asterisks, one per password character.
        passwordPreference.setSummary(maskPassword(passwordPreference.getText()));

        // Show the password or the user id preference depending on the current method
        UserAuth.Method method;
        try {
            // valueOf throws for a null or unknown name, and both cases fall back to PIN.
            method = UserAuth.Method.valueOf(authMethodPreference.getValue());
        } catch (Exception e) {
            method = UserAuth.Method.PIN;
        }

        // True for every method other than PIN.
        boolean maskPassword = (UserAuth.Method.PIN != method);

        // The password is shown for non-PIN methods, the user id for PIN
        passwordPreference.setVisible(maskPassword);
        userIdPreference.setVisible(!maskPassword);
    }

    /**
     * @return a representation of the password of the specified length, using asterisk characters
     */
    protected String maskPassword(final String password) {
        // A new char array is all '\0', and each one is replaced by '*'. For example, "abc" gives
        // "***", and null or "" gives "".
        return (null == password || 0 == password.length()) ? "" : (new String(new char[password.length()])).replace("\0", "*");
    }


    /**
     * Validates a new password before the preference is changed.
     *
     * @param preference The preference object
     * @param value      The new value entered by the user
     * @return true if the input was ok
     */
    private boolean onPasswordPreferenceChange(final Preference preference, final Object value) {
        if (UserAuth.isValidPassword(value.toString())) {
            return true;
        }
        showInvalidValueToast();
        return false;
    }

    /**
     * Makes the password field a masked text field and shows an error while the entered value
     * is invalid.
     *
     * @param editText The field being edited by the user
     */
    private void setupPasswordField(final EditText editText) {
        // The password variation hides the typed characters.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.addTextChangedListener(new TextChangeWatcher((value) -> validatePassword(editText, value)));
    }

    private void validatePassword(final EditText field, final String value) {
        field.setError(UserAuth.isValidPassword(value) ?
                null : 
                getString(R.string.user_authentication_error_notification_password));
    }

    /**
     * Validates a new user id before the preference is changed.
     *
     * @param preference The preference object
     * @param value      The new value entered by the user
     * @return true if the input was ok
     */
    private boolean onUserIdPreferenceChange(final Preference preference, final Object value) {
        if (UserAuth.isValidUserId(value.toString())) {
            return true;
        }
        showInvalidValueToast();
        return false;
    }

    /**
     * Makes the user id field a numeric field and shows an error while the entered value is
     * invalid.
     *
     * @param editText The field being edited by the user
     */
    private void setupPinField(final EditText editText) {
        // Only numeric input is offered for the user id.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.addTextChangedListener(new TextChangeWatcher((value) -> validatePin(editText, value)));
    }

    private void validatePin(final EditText field, final String value) {
        field.setError(UserAuth.isValidUserId(value) ?
                null : 
                getString(R.string.user_authentication_error_notification_pin));
    }

    /* Private Functions */

    /**
     * @return a UserAuth object built from the current UI values
     */
    private UserAuth buildUserAuthSettings() {
        // Built from the values currently in the UI, not from the stored preferences.
        UserAuth settings = new UserAuth();

        // The cast requires "UserAuthSettingFragment.isEnabled" to be a CheckBoxPreference in the
        // XML.
        settings.setEnabled(((CheckBoxPreference) findPreference("UserAuthSettingFragment.isEnabled")).isChecked());
        settings.setUserName(userNamePreference.getText());
        settings.setUserId(userIdPreference.getText());
        settings.setPassword(passwordPreference.getText());
        settings.setMethod(authMethodPreference.getValue());
        settings.setType(authTypePreference.getValue());

        return settings;
    }

    /**
     * @return true if the settings currently entered in the UI are valid
     */
    public boolean isAuthenticationEnabled() {
        // Reports whether the current UI values pass isValid. Stored settings are not read.
        return buildUserAuthSettings().isValid();
    }
}
