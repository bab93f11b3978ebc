/*
 * Scroll listener installed for scrollPositionListener. On each scroll change it calls
 * scrollPositionChanged on the view's positionCallback table, passing the view and its horizontal
 * offset in script units.
 */
package com.jallador.m2active.client.android.ui;

import com.jallador.m2active.client.android.d.widgets.ScrollListener;
import com.jallador.m2active.client.bridge.ScriptModule;

class ScrollPositionListenerAdapter extends ScrollListener {
   @Override
   public void onScrollChanged(int l, int t, int oldl, int oldt) {
      final Object arguments[] = {outer, ScriptModule.toScaledDouble(l)};
      HorizontalScroll.invokeScriptFunction(outer.positionCallback, "scrollPositionChanged", arguments);
   }

   ScrollPositionListenerAdapter(HorizontalScroll outer) {
      this.outer = outer;
   }

   final HorizontalScroll outer;
}
