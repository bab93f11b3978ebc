/*
 * Scroll container for one content view, exposed to scripts. It rejects a layoutManager and maps
 * edgeEffectMode 0, 1 and 2 to Android over-scroll modes when set and back when read.
 * scrollToChild checks the target lies directly inside the content view, scrolls it on screen,
 * then requests its focus after a delay.
 */
package com.jallador.m2active.client.android.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.android.M2ActiveClient;

/**
 * Contains one view instance which will be scrolled.
 */
public class ScrollHandler extends ContainerView
{
    @Override
    protected boolean handleObjectSet(String key, Object o)
    {
        // Throws rather than returning false, so the script gets an error instead of a silently
        // ignored setting.
        if (key.equals("layoutManager"))
            throw new RuntimeException("Don't set a layoutManager on a " + getModuleName());

        return super.handleObjectSet(key, o);
    }

    @Override
    protected boolean handleDoubleSet(String key, double value)
    {
        if (key.equals("edgeEffectMode"))
        {
            // The value is truncated, so 1.7 picks mode 1; anything outside 0 to 2 returns false
            // and leaves the view unchanged.
            switch ((int)value)
            {
                case 0:
                    getView().setOverScrollMode(View.OVER_SCROLL_NEVER);
                    break;
                case 1:
                    getView().setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
                    break;
                case 2:
                    getView().setOverScrollMode(View.OVER_SCROLL_ALWAYS);
                    break;
                default:
                    return false;
            }
        }
        else
            return super.handleDoubleSet(key, value);
        return true;
    }

    @Override
    protected Object lookupSpecial(String s)
    {
        if (s.equals("edgeEffectMode"))
        {

            // An unmatched mode falls through to the base lookup.
            switch (getView().getOverScrollMode())
            {
                case View.OVER_SCROLL_ALWAYS:
                    return 2.0;
                case View.OVER_SCROLL_IF_CONTENT_SCROLLS:
                    return 1.0;
                case View.OVER_SCROLL_NEVER:
                    return 0.0;
            }
        }
        return super.lookupSpecial(s);
    }

    protected void scrollToChild(BaseView view, boolean animated)
    {
        // Only children of the first subview, the held content view, qualify; deeper descendants
        // are logged and ignored.
        if (!((BaseView)subViews.get(0)).subViews.contains(view))
        {
            final String moduleName = getModuleName();
            LogDispatcher.logError(moduleName, String.format("The view provided is not a direct child of the %s.", moduleName));
            return;
        }

        final View androidView = view.getView();
        scrollChildIntoView(androidView, animated);
        // Posted 150 ms later on the main handler, so focus is requested after this scroll call
        // returns.
        M2ActiveClient.mainHandler.postDelayed(new FocusRunnable(this, androidView), 150);
    }

    /* Scrolls so that the drawing rectangle of the given child is on screen. */
    protected void scrollChildIntoView(View container, boolean animated)
    {
        ViewGroup scrollView = ((ViewGroup)getView());
        Rect locationRect = new Rect();
        // getDrawingRect gives the child's visible bounds in its own coordinates, which
        // requestChildRectangleOnScreen expects.
        container.getDrawingRect(locationRect);
        scrollView.requestChildRectangleOnScreen(container, locationRect, !animated); // immediate when not animated
    }
}
