/*
 * A settings screen for print user authentication, stored in its own shared-preferences file. Each
 * time the screen resumes, it attaches validators to the name, password and PIN fields: text
 * watchers flag bad input as the user types, and change listeners reject an invalid value with a
 * toast. The method/type lists are checked as a pair. A shared-preference listener refreshes the
 * summaries and toggles the password and PIN fields while the screen is visible. On pause the
 * current values are gathered into a UserAuth, which is written back only if it is valid;
 * canFinish applies the same check for the host.
 */
package com.velnofen.mobileprint.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.widget.Toast;

import com.velnofen.mobileprint.R;
import app.print2.TextChangeWatcher;
import com.velnofen.mobileprint.model.UserAuth;

public class UserAuthSettingFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

    private static final String TAG = "UserAuthSettingFragment";

    public static final String PREFERENCE_USER_NAME = "UserAuthSettingFragment.userName";
    public static final String PREFERENCE_USER_ID = "UserAuthSettingFragment.userId"; // PIN
    public static final String PREFERENCE_PASSWORD = "UserAuthSettingFragment.password";
    public static final String PREFERENCE_IS_ENABLED = "UserAuthSettingFragment.isEnabled";

    public static final String PREFERENCE_AUTH_METHOD = "UserAuthSettingFragment.authMethod";
    public static final String PREFERENCE_AUTH_TYPE = "UserAuthSettingFragment.authType";


    private EditTextPreference namePreference;
    private EditTextPreference passwordPreference;
    private EditTextPreference userIdPreference;
    private ListPreference authMethodPreference;
    private ListPreference authTypePreference;

    private UserAuth userAuth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before addPreferencesFromResource so the preferences bind to this named file
        // instead of the default one.
        getPreferenceManager().setSharedPreferencesName("userAuth_preference");

        // Read from the preference file
        addPreferencesFromResource(R.xml.preference_user_auth_setting);
        Log.d(TAG , "onCreate");
    }

    @Override
    public void onResume() {
        Log.d(TAG , "onResume");
        super.onResume();

        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        userAuth = new UserAuth(sp);

		// Registered in onResume and removed in onPause, so summaries refresh only while the
		// screen is visible.
		sp.registerOnSharedPreferenceChangeListener(this);

        // UserName
        namePreference = (EditTextPreference)findPreference(PREFERENCE_USER_NAME);
        // Returning false discards the new value, so an invalid name is never saved; the toast
        // explains why.
        namePreference.setOnPreferenceChangeListener((preference, newValue) -> {
            if (UserAuth.isNameValid(newValue.toString())) {
                return true;
            }

            showInvalidSettingError();
            return false;
        });
        // Shows an inline error on the dialog's text field while the user types, before the value
        // is submitted.
        namePreference.getEditText().addTextChangedListener(new TextChangeWatcher(text -> {
            String error = UserAuth.isNameValid(text) ? null : getString(R.string.user_authentication_error_notification_username);
            namePreference.getEditText().setError(error);
        }));

        // Password
        passwordPreference = (EditTextPreference)findPreference(PREFERENCE_PASSWORD);
        passwordPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            if (UserAuth.isPasswordValid(newValue.toString())) {
                return true;
            }

            showInvalidSettingError();
            return false;
        });
        passwordPreference.getEditText().addTextChangedListener(new TextChangeWatcher(text -> {
            String error = UserAuth.isPasswordValid(text) ? null : getString(R.string.user_authentication_error_notification_password);
            passwordPreference.getEditText().setError(error);
        }));

        // PIN
        userIdPreference = (EditTextPreference) findPreference(PREFERENCE_USER_ID);
        userIdPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            if (UserAuth.isUserIdValid(newValue.toString())) {
                return true;
            }

            showInvalidSettingError();
            return false;
        });
        userIdPreference.getEditText().addTextChangedListener(new TextChangeWatcher(text -> {
            String error = UserAuth.isUserIdValid(text) ? null : getString(R.string.user_authentication_error_notification_pin);
            userIdPreference.getEditText().setError(error);
        }));

        // AUTH METHOD
        authMethodPreference = (ListPreference) findPreference(PREFERENCE_AUTH_METHOD);
        // The method and type lists share this fragment's onPreferenceChange, which validates the
        // pair together.
        authMethodPreference.setOnPreferenceChangeListener(this);

        // AUTH TYPE
        authTypePreference = (ListPreference) findPreference(PREFERENCE_AUTH_TYPE);
        authTypePreference.setOnPreferenceChangeListener(this);

		// Called after every preference field is assigned, because update dereferences all of
		// them.
		update();
    }

	@Override
    public void onPause() {
        Log.d(TAG , "onPause");
		super.onPause();

        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        sp.unregisterOnSharedPreferenceChangeListener(this);

        // Rebuilt from the current preference values; invalid settings are not written back,
        // leaving the file as the individual editors saved it.
        userAuth = createUserAuth();
        if (userAuth.isValid()) {
            userAuth.applyToSharedPreference(sp);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG , "onSharedPreferenceChanged");
        update();
    }

	private void update() {
        Log.d(TAG , "update");
		namePreference.setSummary(namePreference.getText());
		userIdPreference.setSummary(userIdPreference.getText());

        authMethodPreference.setSummary(authMethodPreference.getEntry());
		authTypePreference.setSummary(authTypePreference.getEntry());

        // Only a mask is shown, so the password never appears as the summary.
        passwordPreference.setSummary(createPasswordSummary(passwordPreference.getText()));

        UserAuth.Method authMethod;
        try {
            // A missing or unrecognised method value falls back to PIN.
            authMethod = UserAuth.Method.valueOf(authMethodPreference.getValue());
        } catch (Exception e) {
            authMethod = UserAuth.Method.PIN;
        }

        // Password and PIN are mutually exclusive: PIN mode enables only the user-ID field, and
        // any other method enables only the password.
        boolean isPasswordVisible = (authMethod != UserAuth.Method.PIN);

        passwordPreference.setEnabled(isPasswordVisible);
        userIdPreference.setEnabled(!isPasswordVisible);
	}

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Log.d(TAG , "onPreferenceChange");
        if (preference == authMethodPreference ) {
            // The proposed value is checked against the other list's current value; for example, a
            // new method is paired with the stored type. A failed check shows a toast and rejects
            // the change.
            if (UserAuth.isAuthPearValid(newValue.toString() , authTypePreference.getValue() ) ) {
                return true;
            }
        } else if (preference == authTypePreference ) {
            if (UserAuth.isAuthPearValid(authMethodPreference.getValue() , newValue.toString()) ) {
                return true;
            }
        }
        Toast.makeText(getActivity(), R.string.user_authentication_error_notification_method_type, Toast.LENGTH_LONG).show();
        return false;
    }

    private String createPasswordSummary(String base) {
        if (base == null || base.length() == 0) {
            return "";
        }

        // A new char array is all '\0', so replacing those gives one '*' per character; "abc"
        // becomes "***".
        char[] chars = new char[base.length()];
        return new String(chars).replace("\0", "*");
    }

    public void showInvalidSettingError() {
        String message = getString(R.string.toast_invalid_value);
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Uses the same validity check as onPause, so the host can block leaving while the settings
     * would not be saved.
     */
    public boolean canFinish() {
        UserAuth userAuth = createUserAuth();
        return userAuth.isValid();
    }

    private UserAuth createUserAuth() {
        UserAuth userAuth = new UserAuth();

        CheckBoxPreference enablePreference = (CheckBoxPreference) findPreference(PREFERENCE_IS_ENABLED);

        userAuth.setEnabled(enablePreference.isChecked());
        userAuth.setUserName(namePreference.getText());
        userAuth.setUserId(userIdPreference.getText());
        userAuth.setPassword(passwordPreference.getText());
        userAuth.setMethod(authMethodPreference.getValue());
        userAuth.setType(authTypePreference.getValue());

        return userAuth;
    }
}
