/*
 * A page-range editor that switches between printing a start–end range and printing the current
 * page. It does this by replacing an immutable PageScope on each checkbox tap, focus loss or arrow
 * tap, then redrawing every subview from that scope with updateSubViews. The range is clamped at
 * each step: start stays between 1 and end, and end stays between start and max. The hosting
 * dialog reads getPageScope and isValid once the user confirms.
 */
package com.velnofen.mobileprint.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.model.setting.print.PageScope;

class PageSettingView extends LinearLayout {
    private final EditText startEdit;
    private final EditText endEdit;
    private final CheckBox scopePrintCheckBox;
    private final CheckBox currentPrintCheckBox;
    private final ImageButton upButton1;
    private final ImageButton downButton1;
    private final ImageButton upButton2;
    private final ImageButton downButton2;
    /**
     * Replaced rather than mutated on every change; it always holds the latest committed range and
     * type.
     */
    private PageScope pageScope;

    public PageSettingView(Context context, PageScope pageScope) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        inflater.inflate(R.layout.dialog_page_scope, this, true);
        startEdit = findViewById(R.id.dialog_page_start);
        endEdit = findViewById(R.id.dialog_page_end);
        scopePrintCheckBox = findViewById(R.id.dialog_check_scope_print);
        currentPrintCheckBox = findViewById(R.id.dialog_check_current_print);
        upButton1 = findViewById(R.id.up_scope1);
        downButton1 = findViewById(R.id.down_scope1);
        upButton2 = findViewById(R.id.up_scope2);
        downButton2 = findViewById(R.id.down_scope2);

        this.pageScope = pageScope;

        initSubViews();
    }

    public PageScope getPageScope() {
        return pageScope;
    }

    /**
     * The current-page mode needs no numbers. In range mode, the typed text must parse and equal
     * the committed start and end. Digits typed into a field that still has focus haven't been
     * clamped into the scope yet, so they return false.
     */
    public boolean isValid() {
        if (pageScope.getType() == PageScope.Type.CURRENT_PRINT) {
            return true;
        }

        try {
            int start = Integer.parseInt(startEdit.getText().toString());
            int end = Integer.parseInt(endEdit.getText().toString());
            return pageScope.getStart() == start && pageScope.getEnd() == end;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    private void initSubViews() {
        updateSubViews();

        // The two checkboxes act as a radio pair, because updateSubViews checks exactly one of
        // them from the scope's type.
        scopePrintCheckBox.setOnClickListener(view -> onScopePrintButtonClicked());
        currentPrintCheckBox.setOnClickListener(view -> onCurrentPrintButtonClicked());

        startEdit.setOnFocusChangeListener((view, hasFocus) -> onStartEditFocusChanged(hasFocus));
        endEdit.setOnFocusChangeListener((view, hasFocus) -> onEndEditFocusChanged(hasFocus));

        upButton1.setOnClickListener(view -> onUpButton1Clicked());
        upButton2.setOnClickListener(view -> onUpButton2Clicked());
        downButton1.setOnClickListener(view -> onDownButton1Clicked());
        downButton2.setOnClickListener(view -> onDownButton2Clicked());
    }

    private void onScopePrintButtonClicked() {
        // Switching type keeps start, end and max, so returning to range mode restores the
        // previous range.
        pageScope = new PageScope(pageScope.getStart(), pageScope.getEnd(), pageScope.getMax(), PageScope.Type.SCOPE_PRINT);
        updateSubViews();
    }

    private void onCurrentPrintButtonClicked() {
        pageScope = new PageScope(pageScope.getStart(), pageScope.getEnd(), pageScope.getMax(), PageScope.Type.CURRENT_PRINT);
        updateSubViews();
    }

    private void updateSubViews() {
        // Any type other than SCOPE_PRINT is shown as current-page mode with all range controls
        // disabled.
        boolean isScopePrint = pageScope.getType() == PageScope.Type.SCOPE_PRINT;

        scopePrintCheckBox.setChecked(isScopePrint);
        currentPrintCheckBox.setChecked(!isScopePrint);

        startEdit.setText(pageScope.getDisplayedStartPage());
        startEdit.setEnabled(isScopePrint);

        endEdit.setText(pageScope.getDisplayedEndPage());
        endEdit.setEnabled(isScopePrint);

        ImageButton[] buttons = {upButton1, upButton2, downButton1, downButton2};
        for (ImageButton button : buttons) {
            button.setEnabled(isScopePrint);
        }
    }

    /**
     * Input is committed only when the field loses focus; while it still has focus the typed text
     * is left alone.
     */
    private void onStartEditFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            return;
        }

        try {
            int start = Integer.parseInt(startEdit.getText().toString());
            // Clamped to 1..end; with end 5, typing 8 commits 5 and typing 0 commits 1. Text that
            // isn't a number leaves the scope as it was, and updateSubViews then rewrites the
            // field from it.
            start = Math.max(1, start);
            start = Math.min(start, pageScope.getEnd());

            pageScope = new PageScope(start, pageScope.getEnd(), pageScope.getMax(), pageScope.getType());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        updateSubViews();
    }

    private void onEndEditFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            return;
        }

        try {
            int end = Integer.parseInt(endEdit.getText().toString());
            // Max is applied first and then start, so start wins when they disagree; with start 3
            // and max 10, typing 20 gives 10 and typing 1 gives 3.
            end = Math.min(end, pageScope.getMax());
            end = Math.max(pageScope.getStart(), end);

            pageScope = new PageScope(pageScope.getStart(), end, pageScope.getMax(), pageScope.getType());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        updateSubViews();
    }

    private void onUpButton1Clicked() {
        // Start can't pass end; with start and end both 5, tapping up leaves start at 5.
        int start = Math.min(pageScope.getStart() + 1, pageScope.getEnd());
        pageScope = new PageScope(start, pageScope.getEnd(), pageScope.getMax(), pageScope.getType());
        updateSubViews();
    }

    private void onUpButton2Clicked() {
        // End stops at the document's max page count.
        int end = Math.min(pageScope.getMax(), pageScope.getEnd() + 1);
        pageScope = new PageScope(pageScope.getStart(), end, pageScope.getMax(), pageScope.getType());
        updateSubViews();
    }

    private void onDownButton1Clicked() {
        // Start never goes below page 1.
        int start = Math.max(pageScope.getStart() - 1, 1);
        pageScope = new PageScope(start, pageScope.getEnd(), pageScope.getMax(), pageScope.getType());
        updateSubViews();
    }

    private void onDownButton2Clicked() {
        // End never drops below start, so the range always holds at least one page.
        int end = Math.max(pageScope.getStart(), pageScope.getEnd() - 1);
        pageScope = new PageScope(pageScope.getStart(), end, pageScope.getMax(), pageScope.getType());
        updateSubViews();
    }
}
