/*
 * A ToggleButton that keeps a reference to the BaseView given at construction and adds no other
 * behaviour.
 */
package com.jallador.m2active.client.android.d.widgets;

import android.content.Context;
import android.widget.ToggleButton;

import com.jallador.m2active.client.android.ui.BaseView;

public class BoundToggleButton extends ToggleButton {

    private BaseView owner;

    public BoundToggleButton(Context context, BaseView owner) {
        super(context);
        this.owner = owner;
    }
}
