package com.jallador.m2active.client.android.layout;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.android.d.widgets.ContainerView;
import com.jallador.m2active.client.android.ui.BaseView;
import com.jallador.m2active.client.android.ui.MeasureSpecs;
import com.jallador.m2active.client.android.ui.ViewRegistry;

/*
     Lays out one center view that fills the container and at most one
     view per edge (top, bottom, left or right), chosen by layout hint.
     The edge views are placed just outside their edge of the container.
 */
public class EdgeLayout implements LayoutManager
{
    /**
     * Edge views are placed outside the container bounds, so the parent's clipping is turned off
     * in layout.
     */
    private static final String TAG = EdgeLayout.class.getSimpleName();

    /**
     * Updated from each non-zero measure, so later size changes of the container are picked up
     * by this instance.
     */
    private int containerWidth = 0;
    private int containerHeight = 0;

    @Override
    public void measure(ContainerView container, int widthMeasureSpec, int heightMeasureSpec)
    {
        BaseView containerview = ViewRegistry.getWidget(container);
        // Clip views are neither measured nor laid out by this manager.
        if(containerview.isClipView())
        {
            return;
        }

        int count = container.getChildCount();

        // Locate the main layout views
        View fillView = null;
        View topView = null;
        View bottomView = null;
        View rightView = null;
        View leftView = null;
        for (int i = 0; i < count; i++)
        {
            View child = container.getChildAt(i);
            BaseView childbase = ViewRegistry.getWidget(child);
            // Hints 0 to 4 select fill, top, bottom, right and left; a repeated hint keeps the
            // last child with it.
            switch (childbase.getLayoutHint())
            {
                case 0:
                    fillView = child;
                    break;
                case 1:
                    topView = child;
                    break;
                case 2:
                    bottomView = child;
                    break;
                case 3:
                    rightView = child;
                    break;
                case 4:
                    leftView = child;
                    break;
                default:
                    LogDispatcher.logError(TAG, "Invalid layout hint for EdgeLayout: " + childbase.getLayoutHint());
                    break;
            }
        }

       
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The container size is taken from each measure pass that gives a non-zero size.
        if (width != 0)
            containerWidth = width;
        if (height != 0)
            containerHeight = height;
       
        ContainerView.ContainerLayoutParams lp;
       
        if (fillView != null && fillView.getVisibility() != View.GONE)
        { // The center view fills the container minus its margins.
            lp = (ContainerView.ContainerLayoutParams)fillView.getLayoutParams();
            fillView.measure(MeasureSpecs.clampedMeasureSpec(containerWidth - lp.leftMargin - lp.rightMargin, MeasureSpec.EXACTLY),
                             MeasureSpecs.clampedMeasureSpec(containerHeight - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY));
        }

        if (topView != null  && topView.getVisibility() != View.GONE)
        {   
            lp = (ContainerView.ContainerLayoutParams)topView.getLayoutParams();
            // topView gets the full container width, with height equal to its height attribute
            topView.measure(MeasureSpecs.clampedMeasureSpec(containerWidth, MeasureSpec.EXACTLY), MeasureSpecs.clampedMeasureSpec(lp.height, MeasureSpec.EXACTLY));
        }
        if (bottomView != null  && bottomView.getVisibility() != View.GONE)
        {   
            lp = (ContainerView.ContainerLayoutParams)bottomView.getLayoutParams();
            // bottomView gets the full container width, with height equal to its height attribute
            bottomView.measure(MeasureSpecs.clampedMeasureSpec(containerWidth, MeasureSpec.EXACTLY), MeasureSpecs.clampedMeasureSpec(lp.height, MeasureSpec.EXACTLY));
        }
        if (leftView != null  && leftView.getVisibility() != View.GONE)
        {
            lp = (ContainerView.ContainerLayoutParams)leftView.getLayoutParams();
            // leftView gets the full container height, with width equal to its width attribute
            leftView.measure(MeasureSpecs.clampedMeasureSpec(lp.width, MeasureSpec.EXACTLY), MeasureSpecs.clampedMeasureSpec(containerHeight, MeasureSpec.EXACTLY));
        }
        if (rightView != null  && rightView.getVisibility() != View.GONE)
        {   
            lp = (ContainerView.ContainerLayoutParams)rightView.getLayoutParams();
            // rightView gets the full container height, with width equal to its width attribute
            rightView.measure(MeasureSpecs.clampedMeasureSpec(lp.width, MeasureSpec.EXACTLY), MeasureSpecs.clampedMeasureSpec(containerHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    public void layout(ContainerView container, BaseView view, boolean changed, int l, int t, int r, int b)
    {
        BaseView containerview = ViewRegistry.getWidget(container);
        if(containerview.isClipView())
        {
            return;
        }

        // Edge views lie outside the container, so the parent must not clip them.
        ViewGroup scrollbase = (ViewGroup) container.getParent();
        if (scrollbase != null)
            scrollbase.setClipChildren(false);

        int count = container.getChildCount();

        // Locate the main layout views
        View fillView = null;
        View topView = null;
        View bottomView = null;
        View rightView = null;
        View leftView = null;
        for (int i = 0; i < count; i++)
        {
            View child = container.getChildAt(i);
            BaseView childbase = ViewRegistry.getWidget(child);
            switch (childbase.getLayoutHint())
            {
                case 0:
                    fillView = child;
                    break;
                case 1:
                    topView = child;
                    break;
                case 2:
                    bottomView = child;
                    break;
                case 3:
                    rightView = child;
                    break;
                case 4:
                    leftView = child;
                    break;
                default:
                    LogDispatcher.logError(TAG, "Invalid layout hint for EdgeLayout: " + childbase.getLayoutHint());
                    break;
            }
        }

        // Wrap the background so it is clipped to the container's bounds.
        Drawable d = container.getBackground();
        // The check stops the background being wrapped again on every layout pass.
        if (d != null && !(d instanceof ClipWrapperDrawable))
        {
            // The clip rectangle is set to the size the container has now and is updated on later
            // layout passes if it resizes.
            ClipWrapperDrawable dd = new ClipWrapperDrawable(container.getBackground(), 0, 0, container.getWidth(), container.getHeight());
            container.setBackgroundDrawable(dd);
        }
        else if (d != null)
            ((ClipWrapperDrawable) d).clipRect.set(0, 0, container.getWidth(), container.getHeight());

    
        int width = r-l;
        int height = b-t;

        // Layout the center view.
        ContainerView.ContainerLayoutParams lp;
       
        if (fillView != null && fillView.getVisibility() != View.GONE)
        { // The center view is offset by its top and left margins
            lp = (ContainerView.ContainerLayoutParams)fillView.getLayoutParams();
            int fillWidth = fillView.getMeasuredWidth();
            int fillHeight = fillView.getMeasuredHeight();
            int x = 0 + lp.leftMargin;
            int y = 0 + lp.topMargin;
            fillView.layout(x, y, x + fillWidth, y + fillHeight);
        }

        // Place the edge views just outside the edges of the container.

        if (topView != null  && topView.getVisibility() != View.GONE)
        {
            int childWidth  = topView.getMeasuredWidth();
            int childHeight = topView.getMeasuredHeight();
            // Ends at y 0, so the view lies entirely above the container, e.g. height 30 spans -30
            // to 0.
            topView.layout(0, 0-childHeight, 0 + childWidth, 0-childHeight + childHeight);
        }
        if (bottomView != null  && bottomView.getVisibility() != View.GONE)
        {
            int childWidth  = bottomView.getMeasuredWidth();
            int childHeight = bottomView.getMeasuredHeight();
            // Starts at the container's bottom edge, so it lies entirely below it.
            bottomView.layout(0, height, 0 + childWidth, height + childHeight);
        }
        if (leftView != null  && leftView.getVisibility() != View.GONE)
        {
            int childWidth  = leftView.getMeasuredWidth();
            int childHeight = leftView.getMeasuredHeight();
            // Ends at x 0, so the view lies entirely left of the container.
            leftView.layout(0-childWidth, 0, 0-childWidth + childWidth, 0 + childHeight);
        }
        if (rightView != null  && rightView.getVisibility() != View.GONE)
        {
            int childWidth  = rightView.getMeasuredWidth();
            int childHeight = rightView.getMeasuredHeight();
            // Starts at the container's right edge, so it lies entirely right of it.
            rightView.layout(width, 0, width + childWidth, 0 + childHeight);
        }
    }

    /**
     * Draws the wrapped drawable clipped to a rectangle; every call is a no-op when nothing
     * is wrapped.
     */
    private static class ClipWrapperDrawable extends Drawable
    {
        Drawable wrapped;
        Rect clipRect = new Rect();

        public ClipWrapperDrawable(Drawable wrapped, int l, int t, int r, int b)
        {
            this.wrapped = wrapped;
            clipRect.set(l, t, r, b);
        }
        
        @Override
        public void draw(Canvas canvas)
        {
            // Save and restore keep the clip from leaking into later drawing on the same canvas.
            canvas.save();
            canvas.clipRect(clipRect);
            if (wrapped != null)
                wrapped.draw(canvas);
            canvas.restore();
        }

        @Override
        protected void onBoundsChange(Rect bounds)
        {
            if (wrapped != null)
                wrapped.setBounds(bounds);
        }

        @Override
        public int getOpacity()
        {
            return wrapped != null ? wrapped.getOpacity() : PixelFormat.UNKNOWN;
        }

        @Override
        public void setAlpha(int alpha)
        {
            if (wrapped != null)
                wrapped.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf)
        {
            if (wrapped != null)
                wrapped.setColorFilter(cf);
        }
    }
}
