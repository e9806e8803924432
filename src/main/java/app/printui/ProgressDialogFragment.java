/*
 * Shows a non-cancelable progress dialog with a message and either a spinner or a bar, chosen by
 * the style stored in the arguments. onCreateDialog caches the text view and both bars in fields.
 * setMessage and setProgress update those fields, so they should only be called after the dialog
 * has been created. setProgress replaces the message text with a "current / max" count.
 */
package app.printui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velnofen.mobileprint.R;

public class ProgressDialogFragment extends DialogFragment {
    public enum ProgressStyle { CIRCLE, BAR }

    private TextView messageText;
    private ProgressBar circleProgressBar;
    private ProgressBar barProgressBar;

    public static ProgressDialogFragment newCircleInstance(String message) {
        return newInstance(message, ProgressStyle.CIRCLE);
    }

    public static ProgressDialogFragment newInstance(String message, ProgressStyle progressType) {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putSerializable("style", progressType);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View ui = LayoutInflater.from(getContext()).inflate(R.layout.dialog_progress, null);

        Bundle args = getArguments();

        // Set the message
        messageText = ui.findViewById(R.id.dialog_progress_text);
        messageText.setText(args.getString("message"));

        // 2 Progress Bars - only one is visible, depending on which type was requested.
        ProgressStyle progressStyle = (ProgressStyle) args.getSerializable("style");

        circleProgressBar = ui.findViewById(R.id.dialog_progress_bar1);
        // Both bars are in the layout, and the one not requested is GONE so it takes no space. A
        // null style hides both.
        circleProgressBar.setVisibility((ProgressStyle.CIRCLE == progressStyle) ? View.VISIBLE : View.GONE);

        barProgressBar = ui.findViewById(R.id.dialog_progress_bar2);
        barProgressBar.setVisibility((ProgressStyle.BAR == progressStyle) ? View.VISIBLE : View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setView(ui);

        // Set on the fragment, which stops Back and outside touches from dismissing it.
        setCancelable(false);
        return builder.create();
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

    public void setProgress(int current, int max) {
        // Max is set before progress so the new value is not clamped against an older max. For
        // example, setProgress(3, 10) fills the bar to 3 of 10 and shows "3 / 10".
        barProgressBar.setMax(max);
        barProgressBar.setProgress(current);

        messageText.setText(current + " / " + max);
    }
}
