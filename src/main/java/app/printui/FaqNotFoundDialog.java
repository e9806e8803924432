/*
 * Alerts that no FAQ entry was found and offers to search. OK hands the stored language, region
 * and model name to the host activity's Listener, and Cancel only dismisses. The listener is set
 * in onAttach only when the host implements Listener, and it is cleared in onDetach, so a click
 * after detaching does nothing.
 */
package app.printui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.velnofen.mobileprint.R;

public class FaqNotFoundDialog extends DialogFragment {
    private Listener listener;

    public static FaqNotFoundDialog newInstance(
            int language,
            int region,
            String modelName) {

        Bundle bundle = new Bundle();

        bundle.putInt("language", language);
        bundle.putInt("region", region);
        // The model name goes under keyword, the key that onOkClicked reads.
        bundle.putString("keyword", modelName);

        FaqNotFoundDialog r = new FaqNotFoundDialog();
        r.setArguments(bundle);
        return r;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.dialog_faq_not_found)
                .setPositiveButton(android.R.string.ok, this::onOkClicked)
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false)
                .create();
    }

    protected void onOkClicked(DialogInterface dialog, int which) {
        Bundle bundle = getArguments();

        // Unlike in ApModeDisabledDialog, exceptions thrown by the listener are not caught here
        // and reach the click handler.
        if (bundle != null && listener != null) {
            int language = bundle.getInt("language");
            int region = bundle.getInt("region");
            String modelName = bundle.getString("keyword");
            listener.onFaqSearchRequested(language, region, modelName);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = context instanceof Listener ? (Listener) context : null;
    }

    public interface Listener {
        void onFaqSearchRequested(int language, int region, String keyword);
    }
}
