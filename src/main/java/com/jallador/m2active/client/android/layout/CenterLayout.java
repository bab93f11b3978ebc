/*
 * Sizes each visible child from its layout params against the space the parent offers, derives the
 * container's own size from the largest child or from a fixed size, and then places each child
 * centered in the container. Measure must run before layout, because layout reads only the
 * children's measured sizes. The container measures itself again here with exact specs when either
 * axis arrived unspecified.
 */
package com.jallador.m2active.client.android.layout;

import android.view.View;
import android.view.View.MeasureSpec;

import com.jallador.m2active.client.android.d.widgets.ContainerView;
import com.jallador.m2active.client.android.ui.BaseView;
import com.jallador.m2active.client.android.ui.MeasureSpecs;
import com.jallador.m2active.client.android.ui.ViewRegistry;

public class CenterLayout implements LayoutManager
{
    @Override
    public void measure(ContainerView container, int widthMeasureSpec, int heightMeasureSpec)
    {
        final int count = container.getChildCount();
        int maxWidth = 0;
        int maxHeight = 0;
        // An unspecified axis is treated as unbounded, so any positive child size on that axis
        // passes the fit test below.
        int maxSize = Integer.MAX_VALUE;
        int maxViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxViewHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
            maxViewWidth = maxSize;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
            maxViewHeight = maxSize;

        for (int i = 0; i < count; i++)
        {
            final View child = container.getChildAt(i);
            if (child.getVisibility() != View.GONE)
            {
                final ContainerView.ContainerLayoutParams lp = (ContainerView.ContainerLayoutParams)child.getLayoutParams();

                // Positive sizes that fit are used as is; negative sizes fill the available space minus margins.
                int childWidth = lp.width > 0 && lp.width < maxViewWidth ? lp.width
                        : lp.width < 0 ? maxViewWidth - lp.leftMargin - lp.rightMargin : maxViewWidth;
                // Height follows the same rule as width: with 200 offered, a height of 50 gives
                // 50, -1 with top and bottom margins of 5 gives 190, and 0 or 300 gives 200.
                int childHeight = lp.height > 0 && lp.height < maxViewHeight ? lp.height
                        : lp.height < 0 ? maxViewHeight - lp.bottomMargin - lp.topMargin : maxViewHeight;

                child.measure(MeasureSpecs.clampedMeasureSpec(childWidth, MeasureSpec.EXACTLY), MeasureSpecs.clampedMeasureSpec(childHeight, MeasureSpec.EXACTLY));
                // The largest measured width and the largest measured height across all children
                // form the content size, so children of 80x30 and 50x60 give 80x60.
                maxHeight = (child.getMeasuredHeight() > maxHeight ? child.getMeasuredHeight() : maxHeight);
                maxWidth = (child.getMeasuredWidth() > maxWidth ? child.getMeasuredWidth() : maxWidth);
            }
        }

        boolean widthUnconstrained = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        boolean heightUnconstrained = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int neededWidth = maxWidth;
        int neededHeight = maxHeight;

        // A positive fixed width or height in the container's params replaces the content size,
        // unless the widget resizes to its content.
        if (container.getLayoutParams().width > 0 && !ViewRegistry.getWidget(container).isResizeToContent())
            neededWidth = container.getLayoutParams().width;
        if (container.getLayoutParams().height > 0 && !ViewRegistry.getWidget(container).isResizeToContent())
            neededHeight = container.getLayoutParams().height;

        // Only an unspecified axis takes the needed size, while a constrained axis keeps the size
        // the parent offered. When both axes are constrained, only a resize-to-content widget has
        // its measured size set here, and nothing is set otherwise.
        if (widthUnconstrained && heightUnconstrained)
            container.measure(MeasureSpecs.clampedMeasureSpec(neededWidth, MeasureSpec.EXACTLY), MeasureSpecs.clampedMeasureSpec(neededHeight, MeasureSpec.EXACTLY));
        else if (widthUnconstrained)
            container.measure(MeasureSpecs.clampedMeasureSpec(neededWidth, MeasureSpec.EXACTLY), MeasureSpecs.clampedMeasureSpec(maxViewHeight, MeasureSpec.EXACTLY));
        else if (heightUnconstrained)
            container.measure(MeasureSpecs.clampedMeasureSpec(maxViewWidth, MeasureSpec.EXACTLY), MeasureSpecs.clampedMeasureSpec(neededHeight, MeasureSpec.EXACTLY));
        else if (ViewRegistry.getWidget(container).isResizeToContent())
            container.setMeasuredSize(neededWidth, neededHeight);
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
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                // Container and child sizes are halved separately, in container-local coordinates.
                // A 200-wide container and a 51-wide child give a left of 100 - 25 = 75. A child
                // larger than the container gets a negative offset and overflows on both sides.
                int childTop = (b - t)/2 - childHeight/2;
                int childLeft = (r - l)/2 - childWidth/2;

                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
            }
        }
    }
}
