/*
 * Relays a click on the owner's button by flipping its selection first and then calling the
 * listener's buttonClicked script function.
 */
package com.jallador.m2active.client.android.ui;

import android.view.View;

class ButtonClickListener implements View.OnClickListener
{
	final ButtonView owner;

	ButtonClickListener (ButtonView owner) 
	{
		this.owner = owner;
	}
	@Override
	public void onClick(View v)
	{
		owner.toggleSelected();
		ButtonView.invokeScriptFunction(owner.buttonListener, "buttonClicked", owner);
	}
}
