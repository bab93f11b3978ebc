/*
 * Forwards user toggles to script: it copies the widget's current checked state into the owner's
 * field, then calls switchToggled on the owner's switchListener with the owner and that state.
 */
package com.jallador.m2active.client.android.ui;

import android.widget.CompoundButton;

class SwitchCheckedListener implements CompoundButton.OnCheckedChangeListener 
{
    final SwitchComponent owner;
    SwitchCheckedListener(final SwitchComponent owner)
    {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
    {
        this.owner.checked = this.owner.switchView.isChecked();
        Object args[] = {
            this.owner,
            this.owner.checked
        };

        this.owner.invokeScriptFunction(this.owner.switchListener, "switchToggled", args);
            
    }
}
