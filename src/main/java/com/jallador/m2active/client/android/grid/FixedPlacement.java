package com.jallador.m2active.client.android.grid;

import com.jallador.m2active.client.android.ui.BaseView;

/**
 * Represent a GridItem on which margins and the final size are fixed.
 * 
 */
public class FixedPlacement extends GridItem
{

	private int minWidth = 0;
	private int minHeight = 0;
	private int maxWidth = 0;
	private int maxHeight = 0;

	private boolean widthFillsParent = false;
	private boolean heightFillsParent = false;

	public FixedPlacement(int x, int y, int minWidth, int minHeight, int maxWidth, int maxHeight)
	{
		this.x = x;
		this.y = y;
		this.minWidth = minWidth;
		this.minHeight = minHeight;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		// A maximum width of -2 marks fill-parent. The minimum and maximum width drop to 0 so that
		// only the flag carries the size.
		if (this.maxWidth == -2) {
			widthFillsParent = true;
			this.minWidth = 0;
			this.maxWidth = 0;
		}
		// Same rule as the width: -2 means fill-parent, and the minimum and maximum height are
		// cleared.
		if (this.maxHeight == -2) {
			heightFillsParent = true;
			this.minHeight = 0;
			this.maxHeight = 0;
		}
	}

	@Override
	public int getMinWidth()
	{
		return minWidth;
	}

	@Override
	public int getMinHeight()
	{
		return minHeight;
	}

	@Override
	public int getMaxWidth()
	{
		return maxWidth;
	}

	@Override
	public int getMaxHeight()
	{
		return maxHeight;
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
