package app.printui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import org.apache.commons.lang3.StringUtils;

/**
 * The ChoiceDialogFragment is used to prompt the user for a choice from a list of items.
 */
public class ChoiceDialogFragment extends DialogFragment {
    /**
     * Implemented by the host activity. onAttach uses it only if the context implements it.
     */
    public interface ChoiceListener {
        void onChoiceSelected(DialogFragment dialog, int index);
    }

    private ChoiceListener callback;

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so a click after detaching reaches no one.
        callback = null;
    }

    private void onItemClicked(DialogInterface dialog, int index) {
        if(callback != null) {
            // index is the position of the clicked item in the string array.
            callback.onChoiceSelected(this, index);
        }
    }

    /**
     * Creates instance of the dialog. Must be provided with the resource id of a string array
     * as the second parameter.
     * @param titleId The string resource id to be used for the dialog title.
     * @param choicesStringArrayId The string array resource id for the choices array.
     * @return A new instance of ChoiceDialogFragment.
     */
    public static ChoiceDialogFragment newInstance(int titleId, int choicesStringArrayId) {
        return newInstanceWithSelection(titleId, choicesStringArrayId, null);
    }

    public static ChoiceDialogFragment newInstanceWithSelection(
            int titleId, int choicesStringArrayId, String selection) {
        ChoiceDialogFragment df = new ChoiceDialogFragment();

        Bundle args = new Bundle();
        args.putInt("title", titleId);
        args.putInt("items", choicesStringArrayId);
        // A null selection leaves the title without a suffix.
        args.putString("current", selection);

        df.setArguments(args);
        return df;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final int title = args.getInt("title");
        final int items = args.getInt("items");
        final String current = args.getString("current");

        // With a selection, a title "Size" and current "A4" give "Size (A4)". An empty selection
        // is treated like null.
        String dialogTitle = StringUtils.isEmpty(current) ? getString(title) : String.format("%s (%s)", getString(title), current);

        return new AlertDialog.Builder(getContext())
                .setTitle(dialogTitle)
                .setItems(items, this::onItemClicked)
                .create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement ChoiceListener gets no callback, but the dialog still
        // shows.
        callback = (context instanceof ChoiceListener) ? (ChoiceListener) context : null;
    }
}
