package com.jallador.m2active.client.android.grid;

import com.jallador.m2active.client.android.ui.BaseView;

/**
 * A cell of M2ActiveGridView: the rows and columns it covers, the size bounds and margins the
 * track layout fits it with, and the position and size that layout gives it.
 */
public abstract class GridItem
{
	/** The row and column given at creation; the layout then stores the left and top pixel here. */
	public int x;
	public int y;
	/** The end row and end column given at creation. */
	public int xSpan;
	public int ySpan;
	/** Two letters, horizontal then vertical alignment in the cell, e.g. "lt"; null centres. */
	public String alignment;

	public int startRow;
	public int endRow;
	public int startColumn;
	public int endColumn;

	/** The size computed by the layout. */
	public int width;
	public int height;

	/**
	 * Size bounds follow; the track layout fits the item within them and stores the result in
	 * width and height.
	 */
	public abstract int getMinWidth();

	public abstract int getMinHeight();

	public abstract int getMaxWidth();

	public abstract int getMaxHeight();

	/**
	 * Margins kept around the item inside the rows and columns it covers.
	 */
	public abstract int getMarginLeft();

	public abstract int getMarginTop();

	public abstract int getMarginRight();

	public abstract int getMarginBottom();

	/** The view placed, or null for an empty cell. */
	public abstract BaseView getNode();

	/** Places the item at l, t with width r and height b. */
	public abstract void layout(int l, int t, int r, int b);

	/** True when the item is hidden: the grid lays out only items for which this is false. */
	public abstract boolean isHidden();

	public abstract boolean isWidthFillsParent();

	public abstract boolean isHeightFillsParent();
}
