/*
 * Shows a non-cancelable alert saying the device's AP mode is disabled, with Details and Close
 * buttons. newInstance packs the language, region and model name into the fragment arguments. When
 * Details is pressed, the same three values are read back and passed to the hosting activity,
 * which must implement Listener to receive them. Close only dismisses the alert.
 */
package app.printui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.velnofen.mobileprint.R;

public class ApModeDisabledDialog extends DialogFragment {
    private ApModeDisabledDialog.Listener listener;

    private void onDetailsClicked(DialogInterface dialog, int which) {
        notifyListener();
    }

    public static ApModeDisabledDialog newInstance(
            int language,
            int region,
            String modelName) {
        ApModeDisabledDialog dialog = new ApModeDisabledDialog();

        Bundle bundle = new Bundle();

        // The fragment framework keeps its arguments, so these values survive the dialog being
        // recreated. The model name is stored under the key keyword, which notifyListener reads
        // back.
        bundle.putInt("language", language);
        bundle.putInt("region", region);
        bundle.putString("keyword", modelName);

        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.dialog_device_apmode_disabled)
                .setPositiveButton(R.string.dialog_button_details, this::onDetailsClicked)
                .setNegativeButton(R.string.dialog_Close, null)
                .setCancelable(false)
                .create();
    }

    protected void notifyListener() {
        Bundle bundle = getArguments();

        // Nothing is sent when there are no arguments or the host is not a Listener. Any exception
        // thrown by the listener is printed and swallowed, so the click still only dismisses the
        // dialog.
        if (bundle != null && listener != null) {
            try {
                int language = bundle.getInt("language");
                int region = bundle.getInt("region");
                String modelName = bundle.getString("keyword");
                listener.onDetailsRequested(language, region, modelName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // If the host activity is not a Listener, the cast fails, the error is printed and
            // listener stays null.
            listener = (ApModeDisabledDialog.Listener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    public interface Listener {
        void onDetailsRequested(int language, int region, String keyword);
    }
}
