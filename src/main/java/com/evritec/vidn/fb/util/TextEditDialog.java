/*
 * Builds an AlertDialog.Builder around an EditText that is filled with the given text, for
 * one-line or multi-line editing. The caller adds buttons and shows the dialog, then reads the
 * result through getEditText, which holds the field from the most recent createDialog call.
 */
package com.evritec.vidn.fb.util;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evritec.vidn.fb.R;

public class TextEditDialog {
    private EditText editText;

    public Builder createDialog(Context c, String text, String selection, boolean multiLine) {
        LayoutInflater inflater = LayoutInflater.from(c);
        View mainView = inflater.inflate(R.layout.tedit, null);
        mainView.setPadding(20, 20, 20, 20);
        setEditText((EditText) mainView.findViewById(R.id.editText));
        getEditText().setText(text);
        // multiLine false gives a one-line field. True gives a multi-line field with text at the
        // top.
        if (!multiLine) {
            getEditText().setLines(1);
        }
        else {
            getEditText().setGravity(Gravity.TOP);
            getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        // Only the length of selection is used, and it selects that many characters from the start
        // of the text. It must not be longer than the text.
        if (null != selection) {
            getEditText().setSelection(selection.length());
            getEditText().setSelection(0, selection.length());
        }
        getEditText().setFocusableInTouchMode(true);
        // Focus is taken and the keyboard is requested before the dialog is shown. SHOW_IMPLICIT
        // lets the system decide whether the keyboard actually appears.
        getEditText().requestFocus();
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(getEditText(), InputMethodManager.SHOW_IMPLICIT);

        Builder dialog = new AlertDialog.Builder(c, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        dialog.setView(mainView);
        return dialog;
    }

    private void setEditText(EditText editText) {
        this.editText = editText;
    }

    public EditText getEditText() {
        return editText;
    }
}
