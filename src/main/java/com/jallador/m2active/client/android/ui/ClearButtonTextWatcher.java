/*
 * Shows or hides a TextFieldWidget's clear-button image at the right edge of its EditText on every
 * text change, reading the owner's clearButtonMode and drawables directly. The owner registers it
 * once when the clear button is first set up, next to ClearButtonTouchListener, which swaps in the
 * pressed image.
 */
package com.jallador.m2active.client.android.ui;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;

class ClearButtonTextWatcher implements TextWatcher {
    /**
     * Owner whose mode string, drawables and EditText are read on every change.
     */
    final TextFieldWidget owner;


    ClearButtonTextWatcher(TextFieldWidget owner) {
        super();
        this.owner = owner;
    }


    @Override
    public void afterTextChanged(Editable s) {
        // do nothing
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // react by hiding/showing the clear button
        if (owner.getEditText().getText().length() < 1) {
            owner.getEditText().setCompoundDrawables(null, null, null, null);
        } else {
            Drawable actualImage = null;
            if (owner.clearButtonMode.equals("never"))
                actualImage = null;
            else if (owner.clearButtonMode.equals("always"))
                actualImage = owner.clearButtonDrawable;
            else if (owner.clearButtonMode.equals("whileediting") && !owner.getEditText().getText().toString().equals("")) {
                actualImage = owner.clearButtonDrawable;
            } else if (owner.clearButtonMode.equals("unlessediting") && owner.getEditText().getText().toString().equals("")) {
                actualImage = owner.clearButtonDrawable;
            }
            owner.getEditText().setCompoundDrawables(null, null, actualImage, null);
        }
    }

}
