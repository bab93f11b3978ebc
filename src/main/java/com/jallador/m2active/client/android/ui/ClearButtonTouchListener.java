/*
 * Lets the right edge of a TextFieldWidget's EditText act as a clear button: a press over the
 * button area shows the pressed image and a release there empties the text. It returns false in
 * every case, so the EditText still handles the touch itself. Once the text is empty,
 * ClearButtonTextWatcher removes the image.
 */
package com.jallador.m2active.client.android.ui;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

class ClearButtonTouchListener implements View.OnTouchListener {

    final TextFieldWidget owner;

    ClearButtonTouchListener(TextFieldWidget owner) {
        super();
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Index 2 is the right compound drawable; with no image shown the touch is not treated as
        // a button press.
        if (owner.getEditText().getCompoundDrawables()[2] == null)
            return false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The hit area is x beyond width minus right padding minus image width; e.g. width
            // 300, padding 0 and a 30-pixel image accept x above 270.
            if (event.getX() > owner.getEditText().getWidth() - owner.getEditText().getPaddingRight() -
                               owner.clearButtonPressedDrawable.getIntrinsicWidth())
            {
                Drawable actualImage = null;
                if (owner.clearButtonMode.equals("never"))
                    actualImage = null;
                else if (owner.clearButtonMode.equals("always"))
                    actualImage = owner.clearButtonPressedDrawable;
                else if (owner.clearButtonMode.equals("whileediting"))
                    actualImage = owner.clearButtonPressedDrawable;
                else if (owner.clearButtonMode.equals("unlessediting"))
                    actualImage = owner.clearButtonPressedDrawable;

                owner.getEditText().setCompoundDrawables(null, null, actualImage, null);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (event.getX() > owner.getEditText().getWidth() - owner.getEditText().getPaddingRight() -
                               owner.clearButtonDrawable.getIntrinsicWidth()) {
                owner.getEditText().setText("");
            }
        }

        return false;
    }

}
