// Stand-in for the SlidingMenu library (com.slidingmenu.lib): a small working replacement. A
// FrameLayout holding the menu view behind the activity's content; showMenu() moves the content
// right by the menu width (no animation, no drag gestures), showContent() moves it back. Mode,
// touch mode, fade degree and scroll scale are only stored.
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private final FrameLayout content;
    private View menu;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindOffset;
    private int behindWidth;
    private float fadeDegree;
    private float behindScrollScale;
    private boolean slidingEnabled = true;
    private boolean menuShowing;
    private OnOpenListener openListener;
    private OnCloseListener closeListener;
    private SlidingMenuOnLayout layoutDelegate;

    public SlidingMenu(Context context) {
        super(context);
        content = new FrameLayout(context);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        this.touchModeAbove = touchMode;
    }

    /** The menu is as wide as this view less the offset, unless setBehindWidth gave a width. */
    public void setBehindOffset(int offset) {
        this.behindOffset = offset;
        requestLayout();
    }

    public void setBehindWidth(int width) {
        this.behindWidth = width;
        requestLayout();
    }

    public void setFadeDegree(float degree) {
        this.fadeDegree = degree;
    }

    public void setBehindScrollScale(float scale) {
        this.behindScrollScale = scale;
    }

    /**
     * Only stored here; in the library, false stops the menu being dragged open.
     */
    public void setSlidingEnabled(boolean enabled) {
        this.slidingEnabled = enabled;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        this.openListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        this.closeListener = listener;
    }

    public void setOnLayoutDelegate(SlidingMenuOnLayout delegate) {
        this.layoutDelegate = delegate;
    }

    /**
     * Moves the views of the activity's content area into this menu's content, and puts this menu
     * in the content area in their place.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored: every style moves only the content area, as SLIDING_CONTENT does,
        // never the whole window.
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        while (contentParent.getChildCount() > 0) {
            View child = contentParent.getChildAt(0);
            contentParent.removeViewAt(0);
            content.addView(child);
        }
        if (getParent() instanceof ViewGroup)
            ((ViewGroup) getParent()).removeView(this);
        contentParent.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Puts the view behind the content, at the left edge; it is hidden while the menu is closed. */
    public void setMenu(View view) {
        if (menu != null)
            removeView(menu);
        if (view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
        menu = view;
        addView(view, 0, new LayoutParams(menuWidth(getWidth()), LayoutParams.MATCH_PARENT, Gravity.LEFT));
        view.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
    }

    public View getContent() {
        return content;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void showMenu() {
        if (menu != null)
            menu.setVisibility(VISIBLE);
        content.setTranslationX(slideDistance());
        if (!menuShowing) {
            menuShowing = true;
            if (openListener != null)
                openListener.onOpen();
        }
    }

    public void showContent() {
        content.setTranslationX(0);
        if (menu != null)
            menu.setVisibility(INVISIBLE);
        if (menuShowing) {
            menuShowing = false;
            if (closeListener != null)
                closeListener.onClose();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (menu != null)
            menu.getLayoutParams().width = menuWidth(MeasureSpec.getSize(widthMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The width is known only now, so an open menu's content is moved again.
        content.setTranslationX(menuShowing ? slideDistance() : 0);
        if (layoutDelegate != null)
            layoutDelegate.slidingMenuOnLayout();
    }

    /** How far the content moves right when the menu shows: the menu width, in pixels. */
    private int slideDistance() {
        if (behindWidth > 0)
            return behindWidth;
        return Math.max(0, getWidth() - behindOffset);
    }

    /** Layout width for the menu view; MATCH_PARENT while no width is known yet. */
    private int menuWidth(int totalWidth) {
        if (behindWidth > 0)
            return behindWidth;
        if (totalWidth > 0)
            return Math.max(0, totalWidth - behindOffset);
        return LayoutParams.MATCH_PARENT;
    }
}
