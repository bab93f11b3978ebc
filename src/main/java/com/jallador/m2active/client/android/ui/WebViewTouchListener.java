/*
 * Touch handler for the web view widget. It gives the touched view focus if the view lacks it,
 * then passes the event to the web view's own onTouchEvent.
 */
package com.jallador.m2active.client.android.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.jallador.m2active.client.android.d.widgets.ExtendedWebView;

class WebViewTouchListener implements OnTouchListener {
    final WebViewWidget owner;
    final ExtendedWebView webView;

    WebViewTouchListener(WebViewWidget owner, ExtendedWebView webView) {
        this.owner = owner;
        this.webView = webView;
    }

    public boolean onTouch(View v, MotionEvent event) {
        if (!v.hasFocus()) v.requestFocus();
        // When this returns true, Android skips the view's default onTouchEvent call, so the event
        // is not handled twice.
        return webView.onTouchEvent(event);
    }
}
