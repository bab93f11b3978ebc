package com.jallador.m2active.client.android.ui;

import com.jallador.m2active.client.android.d.widgets.ScrollListener;
import com.jallador.m2active.client.bridge.ScriptModule;

/**
 * A scroll view listener delegate that notifies the supplied view about the scroll position.
 *
 */
class ScrollViewListenerNotifier extends ScrollListener {
	final VerticalScrollComponent owner;

	ScrollViewListenerNotifier(VerticalScrollComponent owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		VerticalScrollComponent.invokeScriptFunction(
				owner.positionListener,
				"scrollPositionChanged",
				new Object[] {owner,
						ScriptModule.toScaledDouble(t)});
	}
}
