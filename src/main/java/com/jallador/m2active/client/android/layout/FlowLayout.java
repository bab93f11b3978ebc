/*
 * Measures each visible child with exact specs built from its params and the resize-to-content
 * flags. It sums the children's widths plus horizontal margins, and takes the tallest child plus
 * its vertical margins, as the content size. The container then takes that content size, or a
 * fixed size, on any unspecified axis. Layout walks the children in order, advancing an x offset
 * past each child and centering each one against the container's measured height, so measure must
 * run first. Debug builds also log any visible child that ends up with zero width or height.
 */
package com.jallador.m2active.client.android.layout;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.bridge.AppConfig;
import com.jallador.m2active.client.android.d.widgets.ContainerView;
import com.jallador.m2active.client.android.ui.BaseView;
import com.jallador.m2active.client.android.ui.MeasureSpecs;
import com.jallador.m2active.client.android.ui.ViewRegistry;

/**
 * A layout that arranges its children in a single horizontal row, each child
 * vertically centered in the container.
 */
public class FlowLayout implements LayoutManager
{
    @Override
    public void measure(ContainerView container, int widthMeasureSpec, int heightMeasureSpec)
    {
        final int count = container.getChildCount();
        int neededWidth = 0;
        int neededHeight = 0;
        int maxViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxViewHeight = MeasureSpec.getSize(heightMeasureSpec);

        boolean widthUnconstrained = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        boolean heightUnconstrained = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED;

        for (int i = 0; i < count; i++)
        {
            final View child = container.getChildAt(i);
            if (child.getVisibility() != View.GONE)
            {
                ContainerView.ContainerLayoutParams lp = (ContainerView.ContainerLayoutParams) child.getLayoutParams();

                int bw, bh; // width and height passed to the child's measure

                // A child that resizes to its content gets a WRAP_CONTENT width. Its MATCH_PARENT
                // height becomes the offered height minus vertical margins, but only when the
                // height is constrained.
                if (ViewRegistry.getWidget(child).isResizeToContent())
                {
                    bw = ViewGroup.LayoutParams.WRAP_CONTENT;
                    bh = lp.height;
                    if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT && !heightUnconstrained)
                        bh = maxViewHeight - (lp.bottomMargin + lp.topMargin);
                    // Containers swap this: the width follows the params, with MATCH_PARENT
                    // becoming the offered width minus horizontal margins even on an unspecified
                    // axis, while the height wraps.
                    if (ViewRegistry.getWidget(child).isContainer())
                    {
                        // containers take their width attribute and wrap their height
                        bw = lp.width;
                        bh = ViewGroup.LayoutParams.WRAP_CONTENT;
                        if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT)
                            bw = maxViewWidth - (lp.leftMargin + lp.rightMargin);
                    }
                }
                else
                {
                    // Fixed-size children start from the offered width, less margins for
                    // MATCH_PARENT. A positive width whose size plus margins fits below that width
                    // is kept, and on an unspecified width axis the params width is always used.
                    // For example, with 300 offered and margins of 10+10, a width of 100 gives 100
                    // (120 < 300), while a width of 290 gives 300.
                    bw = lp.width == ViewGroup.LayoutParams.MATCH_PARENT ? maxViewWidth - (lp.leftMargin + lp.rightMargin) : maxViewWidth;
                    bw = (lp.width > 0 && lp.width + lp.leftMargin + lp.rightMargin < bw || widthUnconstrained) ? lp.width : bw;
                    bh = lp.height;
                    if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT && !heightUnconstrained)
                        bh = maxViewHeight - (lp.bottomMargin + lp.topMargin);
                }

                child.measure(MeasureSpecs.clampedMeasureSpec(bw, MeasureSpec.EXACTLY), MeasureSpecs.clampedMeasureSpec(bh, MeasureSpec.EXACTLY));
                // Widths add up along the row while the height keeps the tallest child plus its
                // margins, so children 40 and 60 wide with 5+5 margins need 120.
                neededWidth = neededWidth + child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                neededHeight = (neededHeight < (child.getMeasuredHeight() + lp.bottomMargin + lp.topMargin)) ? child.getMeasuredHeight() + lp.bottomMargin + lp.topMargin : neededHeight;
            }
        }

        // Not resizing to content counts as fixed size here, so a positive params width or height
        // overrides the summed content size.
        final boolean hasFixedWidth = !ViewRegistry.getWidget(container).isResizeToContent();
        final ViewGroup.LayoutParams containerParams = container.getLayoutParams();
        if (containerParams.width > 0 && hasFixedWidth)
            neededWidth = containerParams.width;
        if (containerParams.height > 0 && hasFixedWidth)
            neededHeight = containerParams.height;

        // Only an unspecified axis takes the needed size. When both axes are constrained, only a
        // resize-to-content container has its measured size set directly.
        if (widthUnconstrained && heightUnconstrained)
            container.measure(MeasureSpecs.clampedMeasureSpec(neededWidth, MeasureSpec.EXACTLY), MeasureSpecs.clampedMeasureSpec(neededHeight, MeasureSpec.EXACTLY));
        else if (widthUnconstrained)
            container.measure(MeasureSpecs.clampedMeasureSpec(neededWidth, MeasureSpec.EXACTLY), MeasureSpecs.clampedMeasureSpec(maxViewHeight, MeasureSpec.EXACTLY));
        else if (heightUnconstrained)
            container.measure(MeasureSpecs.clampedMeasureSpec(maxViewWidth, MeasureSpec.EXACTLY), MeasureSpecs.clampedMeasureSpec(neededHeight, MeasureSpec.EXACTLY));
        else if (!hasFixedWidth)
            container.setMeasuredSize(neededWidth, neededHeight);
    }

    @Override
    public void layout(ContainerView container, BaseView view, boolean changed, int l, int t, int r, int b)
    {

        int offsetX = 0;

        final int count = container.getChildCount();

        for (int i = 0; i < count; i++)
        {
            final View child = container.getChildAt(i);
            if (child.getVisibility() != View.GONE)
            {
                final ContainerView.ContainerLayoutParams p = (ContainerView.ContainerLayoutParams)child.getLayoutParams();
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();

                final int x = offsetX + p.leftMargin;
                // The top margin is added to the centering offset that verticalOffset computes.
                final int y = p.topMargin + verticalOffset(container, p, childHeight);

                child.layout(x, y, x + childWidth, childHeight + y);
                // The next child starts after this child's width and both of its horizontal
                // margins.
                offsetX += p.rightMargin + childWidth + p.leftMargin;
            }
        }

        // This pass reads the final width and height that layout gave each child, so it has to
        // come after the placement loop.
        if (AppConfig.getInstance().isDebugBuild())
        {
            // warn about visible children that ended up without a size
            for (int i = 0; i < count; i++)
            {
                final View child = container.getChildAt(i);
                if (child.getVisibility() != View.GONE)
                {
                    BaseView vw = ViewRegistry.getWidget(child);
                    if (vw != null)
                    {
                        if (child.getWidth() == 0)
                            LogDispatcher.logDebug("LayoutError", "View " + vw + " has 0 width and won't be visible");
                        if (child.getHeight() == 0)
                            LogDispatcher.logDebug("LayoutError", "View " + vw + " has 0 height and won't be visible");
                    }
                }
            }
        }
    }

    private int verticalOffset(ContainerView container, ContainerView.ContainerLayoutParams p, int childHeight)
    {
        // centers the child vertically when it is smaller than the container
        int offsetY = 0;
        // Centering happens only when the child plus its vertical margins is shorter than the
        // container. A container of 100 with a 40-high child and 5+5 margins gives an offset of
        // (100 - 50) / 2 = 25, while a taller child gets 0 and sits at its top margin.
        if (p.topMargin + childHeight + p.bottomMargin < container.getMeasuredHeight())
            offsetY = (container.getMeasuredHeight() - (p.topMargin + childHeight + p.bottomMargin)) / 2;

        return offsetY;
    }
}
