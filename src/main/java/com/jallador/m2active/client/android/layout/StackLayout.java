package com.jallador.m2active.client.android.layout;

import android.view.View;
import android.view.View.MeasureSpec;

import com.jallador.m2active.client.android.d.widgets.ContainerView;
import com.jallador.m2active.client.android.ui.BaseView;
import com.jallador.m2active.client.android.ui.MeasureSpecs;

/**
 * Places every visible child over the others at the origin; the measured size is that of the
 * largest child on each axis.
 */
public class StackLayout implements LayoutManager
{
    @Override
    public void measure(ContainerView container, int widthMeasureSpec, int heightMeasureSpec)
    {
        final int count = container.getChildCount();
        int neededWidth = 0;
        int neededHeight = 0;
        int maxViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxViewHeight = MeasureSpec.getSize(heightMeasureSpec);

        for (int i = 0; i < count; i++)
        {
            final View child = container.getChildAt(i);
            if (child.getVisibility() != View.GONE)
            {
                ContainerView.ContainerLayoutParams lp = (ContainerView.ContainerLayoutParams) child.getLayoutParams();

                // Children get the container's own specs unchanged, so margins are not taken off
                // the space they are offered.
                child.measure(widthMeasureSpec, heightMeasureSpec);
                // Each axis takes the largest child, e.g. children 40x20 and 30x10 with no margins
                // give 40x20.
                neededWidth = Math.max(neededWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
                neededHeight = Math.max(neededHeight, child.getMeasuredHeight() + lp.bottomMargin + lp.topMargin);
            }
        }

        boolean widthUnconstrained = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        boolean heightUnconstrained = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED;

        // A positive fixed container size always replaces the content's size, whatever the content.
        if (container.getLayoutParams().width > 0)
            neededWidth = container.getLayoutParams().width;
        if (container.getLayoutParams().height > 0)
            neededHeight = container.getLayoutParams().height;

        // When both axes are constrained the container is not re-measured here.
        if (widthUnconstrained && heightUnconstrained)
            container.measure(MeasureSpecs.clampedMeasureSpec(neededWidth, MeasureSpec.EXACTLY), MeasureSpecs.clampedMeasureSpec(neededHeight, MeasureSpec.EXACTLY));
        else if (widthUnconstrained)
            container.measure(MeasureSpecs.clampedMeasureSpec(neededWidth, MeasureSpec.EXACTLY), MeasureSpecs.clampedMeasureSpec(maxViewHeight, MeasureSpec.EXACTLY));
        else if (heightUnconstrained)
            container.measure(MeasureSpecs.clampedMeasureSpec(maxViewWidth, MeasureSpec.EXACTLY), MeasureSpecs.clampedMeasureSpec(neededHeight, MeasureSpec.EXACTLY));
    }

    @Override
    public void layout(ContainerView container, BaseView view, boolean changed, int l, int t, int r, int b)
    {
        final int count = container.getChildCount();

        for (int i = 0; i < count; i++)
        {
            final View child = container.getChildAt(i);
            if (child.getVisibility() != View.GONE)
            {
                // All children are stacked at the container's top left corner.
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
    }
}
