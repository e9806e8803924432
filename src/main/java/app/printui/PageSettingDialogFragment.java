/*
 * Lets the user choose between printing the current page and printing a page range, then reports
 * the choice as a PrintRange to a host implementing PageSettingListener. The starting PrintRange
 * comes from the arguments, or from the saved state after recreation. onSaveInstanceState writes
 * the on-screen choices back under the same "pageScope" key so they survive. readPageScope turns
 * the widgets into a new PrintRange, keeping the page count from the original arguments.
 */
package app.printui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.velnofen.mobileprint.R;

import app.print3.PrintRange;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public class PageSettingDialogFragment extends DialogFragment {
    private PageSettingListener listener = null;

    public interface PageSettingListener {
        void onPageScopeSelected(DialogFragment dialog, PrintRange scope);
    }

    private void bindCheckBox(CheckBox box) {
        box.setOnClickListener(this::onScopeCheckChanged);
    }

    public static PageSettingDialogFragment newInstance(PrintRange scope) {
        PageSettingDialogFragment dlg = new PageSettingDialogFragment();
        Bundle arg = new Bundle();
        arg.putSerializable("pageScope", scope);
        dlg.setArguments(arg);
        return dlg;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Dialog d = getDialog();
        if (d != null) {
            // Saving only while a dialog exists lets getPageScopeArg later restore the edits made
            // before recreation instead of the initial scope.
            outState.putSerializable("pageScope", readPageScope(d));
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d("PageSettingDialogFragment", "onCreateDialog");
        PrintRange scope = getPageScopeArg(savedInstanceState);

        View inflated = getLayoutInflater().inflate(R.layout.dialog_page_scope, null);
        CheckBox scopeBox = inflated.findViewById(R.id.dialog_check_scope_print);
        CheckBox currentBox = inflated.findViewById(R.id.dialog_check_current_print);

        // The handler is attached with setOnClickListener, so it fires on user clicks only; the
        // setChecked calls just below do not trigger it.
        Arrays.asList(scopeBox, currentBox).forEach(this::bindCheckBox);

        scopeBox.setChecked(scope.getScope() == PrintRange.PrintScope.SCOPE_PRINT);
        currentBox.setChecked(scope.getScope() == PrintRange.PrintScope.CURRENT_PRINT);

        NumberPicker start = inflated.findViewById(R.id.dialog_page_start);
        NumberPicker end = inflated.findViewById(R.id.dialog_page_end);

        Arrays.asList(start, end).forEach(picker -> {
            picker.setMinValue(1);
            // Pickers run from 1 to the page count; for a 10-page document both offer 1 through
            // 10, and they are editable only when the range box starts checked.
            picker.setMaxValue(scope.getPageCount());
            picker.setEnabled(scopeBox.isChecked());
        });

        start.setValue(scope.getFirstPage());
        end.setValue(scope.getLastPage());

        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_copy_scope_title)
                .setView(inflated)
                .setPositiveButton(android.R.string.ok, this::onPositiveClicked)
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false)
                .create();
    }

    protected PrintRange readPageScope(Dialog dialog) {
        NumberPicker start = dialog.findViewById(R.id.dialog_page_start);
        NumberPicker end = dialog.findViewById(R.id.dialog_page_end);
        CheckBox scopeBox = dialog.findViewById(R.id.dialog_check_scope_print);

        // An unchecked range box is read as CURRENT_PRINT; the picker values are carried into the
        // result either way.
        PrintRange.PrintScope scopeVal = scopeBox.isChecked() ? PrintRange.PrintScope.SCOPE_PRINT : PrintRange.PrintScope.CURRENT_PRINT;
        Serializable serialized = requireArguments().getSerializable("pageScope");
        // The page count comes from the arguments even after recreation, because the widgets hold
        // none; a missing argument throws NullPointerException.
        PrintRange old = (PrintRange) Objects.requireNonNull(serialized);
        return new PrintRange(start.getValue(), end.getValue(), old.getPageCount(), scopeVal);
    }

    // Keeps the two check boxes mutually exclusive and enables the pickers only for a page range.
    protected void onScopeCheckChanged(View checkbox) {
        // Example: clicking the range box to checked gives state true, enables both pickers and
        // unchecks the current-page box. Clicking it again disables the pickers and checks the
        // current-page box, so after any click exactly one box is checked.
        boolean state = ((CheckBox) checkbox).isChecked();

        Dialog d = requireDialog();
        int other = 0;
        switch (checkbox.getId()) {
            case R.id.dialog_check_scope_print:
                other = R.id.dialog_check_current_print;
                d.findViewById(R.id.dialog_page_start).setEnabled(state);
                d.findViewById(R.id.dialog_page_end).setEnabled(state);
                break;
            case R.id.dialog_check_current_print:
                other = R.id.dialog_check_scope_print;
                d.findViewById(R.id.dialog_page_start).setEnabled(!state);
                d.findViewById(R.id.dialog_page_end).setEnabled(!state);
                break;
            default:
                return;
        }
        ((CheckBox) d.findViewById(other)).setChecked(!state);
    }

    protected PrintRange getPageScopeArg(Bundle state) {
        // A null bundle means first creation, so the arguments are used; otherwise the bundle from
        // onSaveInstanceState supplies the scope.
        return (PrintRange) (state == null ? requireArguments() : state).getSerializable("pageScope");
    }

    protected void onPositiveClicked(DialogInterface dlg, int type) {
        if (listener == null) {
            // Without a host listener nothing is read, and OK only closes the dialog.
            return;
        }
        PrintRange scope = readPageScope((Dialog) dlg);
        listener.onPageScopeSelected(this, scope);
    }


    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        this.listener = (c instanceof PageSettingListener ? (PageSettingListener) c : null);
    }
}
