/*
 * Forwards scroll changes from the owner's scroll view to the owner's Lua positionListener by
 * calling its scrollPositionChanged function with the owner and the new top offset.
 */
package com.jallador.m2active.client.android.ui;

import com.jallador.m2active.client.android.d.widgets.ScrollListener;
import com.jallador.m2active.client.bridge.ScriptModule;

class ScrollPositionNotifier extends ScrollListener {
	final VerticalScrollComponent owner;

	ScrollPositionNotifier(VerticalScrollComponent owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Only the new vertical offset t is passed, after ScriptModule.toScaledDouble converts it;
		// the horizontal and previous offsets are ignored.
		VerticalScrollComponent.invokeScriptFunction(
				owner.positionListener,
				"scrollPositionChanged",
				new Object[] {owner,
						ScriptModule.toScaledDouble(t)});
	}
}
