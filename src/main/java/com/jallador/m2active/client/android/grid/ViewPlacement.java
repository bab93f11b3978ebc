package com.jallador.m2active.client.android.grid;

import com.jallador.m2active.client.android.ui.BaseView;

/**
 * Represent a GridItem that takes its margins and size from a node in the UI model.
 *
 */
public class ViewPlacement extends GridItem
{

	private BaseView node = null;

	public ViewPlacement(BaseView node, int x, int y, int xSpan, int ySpan, String debugName)
	{
		this.node = node;
		this.x = x;
		this.y = y;
		this.xSpan = xSpan;
		this.ySpan = ySpan;

		this.debugName = debugName;
	}

	/**
	 * The node's minimum width and height act as this item's margins, and its maximum sizes act as
	 * the width and height. The node's margins act as padding.
	 */
	@Override
	public int getMarginLeft()
	{
		return node.getMinimumWidth();
	}

	@Override
	public int getMarginTop()
	{
		return node.getMinimumHeight();
	}

	@Override
	public int getWidth()
	{
		return node.getMaximumWidth();
	}

	@Override
	public int getHeight()
	{
		return node.getMaximumHeight();
	}

	@Override
	public int getPaddingLeft()
	{
		return node.getMarginLeft();
	}

	@Override
	public int getPaddingTop()
	{
		return node.getMarginTop();
	}

	@Override
	public int getPaddingRight()
	{
		return node.getMarginRight();
	}

	@Override
	public int getPaddingBottom()
	{
		return node.getMarginBottom();
	}

	@Override
	public BaseView getNode()
	{
		return node;
	}

	/**
	 * The r and b values are used as width and height, not as edges, and are added to the
	 * node-offset left and top.
	 */
	@Override
	public void layout(int l, int t, int r, int b)
	{
		l += node.getOffsetX();
		t += node.getOffsetY();
		node.getView().layout(l, t, l + r, t + b);
	}

	@Override
	public boolean isVisible()
	{
		return node.isVisible();
	}

	@Override
	public boolean isWidthFillsParent()
	{
		return false;
	}

	@Override
	public boolean isHeightFillsParent()
	{
		return false;
	}
}
