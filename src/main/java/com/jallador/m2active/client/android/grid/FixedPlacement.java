package com.jallador.m2active.client.android.grid;

import com.jallador.m2active.client.android.ui.BaseView;

/**
 * Represent a GridItem on which margins and the final size are fixed.
 * 
 */
public class FixedPlacement extends GridItem
{

	private int marginLeft = 0;
	private int marginTop = 0;
	private int width = 0;
	private int height = 0;

	private boolean widthFillsParent = false;
	private boolean heightFillsParent = false;

	public FixedPlacement(int x, int y, int marginLeft, int marginTop, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.marginLeft = marginLeft;
		this.marginTop = marginTop;
		this.width = width;
		this.height = height;
		// A width of -2 marks fill-parent. The margin and width drop to 0 so that only the flag
		// carries the size.
		if (this.width == -2) {
			widthFillsParent = true;
			this.marginLeft = 0;
			this.width = 0;
		}
		// Same rule as the width: -2 means fill-parent, and the top margin and height are cleared.
		if (this.height == -2) {
			heightFillsParent = true;
			this.marginTop = 0;
			this.height = 0;
		}
	}

	@Override
	public int getMinWidth()
	{
		return marginLeft;
	}

	@Override
	public int getMinHeight()
	{
		return marginTop;
	}

	@Override
	public int getMaxWidth()
	{
		return width;
	}

	@Override
	public int getMaxHeight()
	{
		return height;
	}

	@Override
	public int getMarginLeft()
	{
		return 0;
	}

	@Override
	public int getMarginTop()
	{
		return 0;
	}

	@Override
	public int getMarginRight()
	{
		return 0;
	}

	@Override
	public int getMarginBottom()
	{
		return 0;
	}

	@Override
	public void layout(int l, int t, int r, int b)
	{
		// nothing
	}

	@Override
	public BaseView getNode()
	{
		return null;
	}

	/**
	 * A fixed placement has no node, so it is never hidden and layout() does nothing.
	 */
	@Override
	public boolean isHidden()
	{
		return false;
	}

	@Override
	public boolean isWidthFillsParent()
	{
		return widthFillsParent;
	}

	@Override
	public boolean isHeightFillsParent()
	{
		return heightFillsParent;
	}
}
