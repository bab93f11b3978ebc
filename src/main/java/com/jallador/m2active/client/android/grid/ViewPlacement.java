/*
 * Adapts a UI-model node into a grid item: its position and span come from the constructor, and
 * its size bounds, margins, visibility and layout all go to the node. Laying it out shifts the
 * given origin by the node's own offset before the node's Android view is laid out. It never
 * reports fill-parent in either direction.
 */
package com.jallador.m2active.client.android.grid;

import com.jallador.m2active.client.android.ui.BaseView;

/**
 * Represent a GridItem that takes its margins and size from a node in the UI model.
 *
 */
public class ViewPlacement extends GridItem
{

	private BaseView node = null;

	public ViewPlacement(BaseView node, int x, int y, int xSpan, int ySpan, String alignment)
	{
		this.node = node;
		this.x = x;
		this.y = y;
		this.xSpan = xSpan;
		this.ySpan = ySpan;

		this.alignment = alignment;
	}

	/**
	 * The size bounds and margins are the node's.
	 */
	@Override
	public int getMinWidth()
	{
		return node.getMinimumWidth();
	}

	@Override
	public int getMinHeight()
	{
		return node.getMinimumHeight();
	}

	@Override
	public int getMaxWidth()
	{
		return node.getMaximumWidth();
	}

	@Override
	public int getMaxHeight()
	{
		return node.getMaximumHeight();
	}

	@Override
	public int getMarginLeft()
	{
		return node.getMarginLeft();
	}

	@Override
	public int getMarginTop()
	{
		return node.getMarginTop();
	}

	@Override
	public int getMarginRight()
	{
		return node.getMarginRight();
	}

	@Override
	public int getMarginBottom()
	{
		return node.getMarginBottom();
	}

	@Override
	public BaseView getNode()
	{
		return node;
	}

	@Override
	public void layout(int l, int t, int r, int b)
	{
		l += node.getOffsetX();
		t += node.getOffsetY();
		// The last two arguments are used as width and height, not as edges: with l=10, t=20,
		// r=100, b=50 and an offset of (5, 0), the view gets (15, 20, 115, 70).
		node.getView().layout(l, t, l + r, t + b);
	}

	@Override
	public boolean isHidden()
	{
		return node.isHidden();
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
