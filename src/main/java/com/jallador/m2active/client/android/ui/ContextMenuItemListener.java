/*
 * Handles clicks on options-menu items built by ControllerView, forwarding each to the entry's Lua
 * listener: contextAction with the entry id when the controller has no contextMenuListener,
 * otherwise contextMenuItemSelected with this listener and the id, returning false so the click is
 * not consumed.
 */
package com.jallador.m2active.client.android.ui;

import android.view.MenuItem;

class ContextMenuItemListener implements MenuItem.OnMenuItemClickListener {

	final ControllerView controller;
	final ControllerView.ContextMenuEntry entry;

	ContextMenuItemListener(ControllerView controller, ControllerView.ContextMenuEntry entry) {
		this.controller = controller;
		this.entry = entry;
	}

	@Override
	public boolean onMenuItemClick(MenuItem v) {
		if (controller.contextMenuListener == null) {
			ControllerView.invokeScriptFunction(entry.listener,
					"contextAction", entry.id);
		} else {
			ControllerView.invokeScriptFunction(entry.listener,
					"contextMenuItemSelected", new Object[] { this, entry.id });
		}
		return false;
	}

}
