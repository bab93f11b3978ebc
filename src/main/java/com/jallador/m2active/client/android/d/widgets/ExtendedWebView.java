/*
 * A WebView that stores the BaseView passed to it. On KitKat or later, when the running app
 * package carries the debuggable flag, it also switches on remote debugging of web contents.
 */
package com.jallador.m2active.client.android.d.widgets;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.ui.BaseView;

public class ExtendedWebView extends WebView {

    private BaseView owner;

    public ExtendedWebView(Context context, BaseView owner) {
        super(context);
        this.owner = owner;

        // WebView.setWebContentsDebuggingEnabled exists only from API 19, so older devices skip
        // the whole check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            PackageManager pm = M2ActiveClient.getInstance().getPackageManager();
            try {
                ApplicationInfo info = pm.getApplicationInfo(M2ActiveClient.getInstance().getPackageName(), 0);

                // check if we're running in dev mode:
                if (0 != (info.flags &= ApplicationInfo.FLAG_DEBUGGABLE)) {
                    // This is a static setting, so it applies to every WebView in the process, not
                    // only this one.
                    WebView.setWebContentsDebuggingEnabled(true);
                }

            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, the stack trace is printed and debugging stays off.
                e.printStackTrace();
            }
        }
    }
}
