/*
 * Maps views to their widgets in a weak-keyed map of weak references, so the registry keeps
 * neither views nor widgets alive.
 */
package com.jallador.m2active.client.android.ui;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class ViewRegistry {
	public static BaseView getWidget(View view) {
		WeakReference<BaseView> weakView =
			(WeakReference<BaseView>)bindings.get(view);
		return weakView.get();
	}

	public static void bind(View view, BaseView widget) {
		bindings.put(view, new WeakReference<BaseView>(widget));
	}

	private static WeakHashMap bindings = new WeakHashMap();
}
