/*
 * Measures each visible child to exactly one cell minus its margins, then places the children left
 * to right and wraps after every columns-th visible child. Layout advances by each child's
 * measured size and margins rather than by the cell size, so the grid lines up only because
 * measure has already sized every child to its cell.
 */
package com.jallador.m2active.client.android.layout;

import android.view.View;
import android.view.View.MeasureSpec;

import com.jallador.m2active.client.android.d.widgets.ContainerView;
import com.jallador.m2active.client.android.ui.BaseView;
import com.jallador.m2active.client.android.ui.MeasureSpecs;

public class GridLayout implements LayoutManager
{
    // Splits the available space into columns * rows equal cells and fills them row by row.
    int columns = 1;
    int rows;

    public GridLayout(int columns, int rows)
    {
        this.columns = columns;
        this.rows = rows;
    }
    
    @Override
    public void measure(ContainerView container, int widthMeasureSpec, int heightMeasureSpec)
    {
        final int count = container.getChildCount();
        int maxViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxViewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Integer division drops the remainder, so 305 pixels over 3 columns gives 101-pixel cells
        // and leaves 2 pixels unused.
        int cellWidth = maxViewWidth / columns;
        int cellHeight = maxViewHeight / rows;

        for (int i = 0; i < count; i++)
        {
            final View child = container.getChildAt(i);
            ContainerView.ContainerLayoutParams lp = (ContainerView.ContainerLayoutParams) child.getLayoutParams();
            if (child.getVisibility() != View.GONE)
            {
                // Margins come out of the cell, so a 101-pixel cell with 5+5 margins gives a
                // 91-pixel child.
                int cw = cellWidth - lp.leftMargin - lp.rightMargin;
                int ch = cellHeight - lp.topMargin - lp.bottomMargin;
                child.measure(MeasureSpecs.clampedMeasureSpec(cw, MeasureSpec.EXACTLY), MeasureSpecs.clampedMeasureSpec(ch, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    public void layout(ContainerView container, BaseView view, boolean changed, int l, int t, int r, int b)
    {
        int offsetX = 0;
        int offsetY = 0;

        final int count = container.getChildCount();
        int col = 0;

        for (int i = 0; i < count; i++)
        {
            View child = container.getChildAt(i);
            // Gone children take no cell, and the next visible child fills the slot instead.
            if (child.getVisibility() != View.GONE)
            {
                final ContainerView.ContainerLayoutParams lp = (ContainerView.ContainerLayoutParams)child.getLayoutParams();
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                int childLeft = offsetX + lp.leftMargin;
                int childTop = offsetY + lp.topMargin; 

                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

                col++;
                // A new row starts below the height plus margins of the child that ended the
                // previous row, so rows with mixed heights are spaced by their last cell.
                if (col == columns)
                {
                    // start a new row
                    col = 0;
                    offsetX = 0;
                    offsetY += lp.topMargin + childHeight + lp.bottomMargin;
                }
                else
                {
                    offsetX += lp.leftMargin + childWidth + lp.rightMargin;
                }
            }
        }
    }
}
