/*
 * Places up to five children of a container in border regions picked by each child's layout hint:
 * north and south strips across the full width, west and east columns between them, and a center
 * that fills what is left. measure() sizes north and south first, then west and east in the height
 * they leave, then the center in the remaining width and height, and may re-measure the container
 * from those totals. layout() then places each child at its edge, relative to the container's own
 * origin, using the sizes measure() stored. In debug builds it also logs any regions that overlap
 * or run past the container's bounds.
 */
package com.jallador.m2active.client.android.layout;

import android.graphics.Rect;
import android.view.View;
import android.view.View.MeasureSpec;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.android.ui.BaseView;
import com.jallador.m2active.client.android.ui.MeasureSpecs;
import com.jallador.m2active.client.android.ui.ViewRegistry;
import com.jallador.m2active.client.android.d.widgets.ContainerView;
import com.jallador.m2active.client.android.d.widgets.ContainerView.ContainerLayoutParams;
import com.jallador.m2active.client.bridge.AppConfig;

public class BorderLayoutStrategy implements LayoutManager
{

	/**
	 * Tag for errors about hints that match no region.
	 */
	private static final String LOG_TAG = BorderLayoutStrategy.class.getSimpleName();

	/**
	 * Each child spec is EXACTLY, so children take the sizes worked out here. The container itself
	 * is re-measured only in a dimension whose incoming spec is UNSPECIFIED.
	 */
	@Override
	public void measure(ContainerView container, int widthMeasureSpec,
		int heightMeasureSpec)
	{
		View north = null;
		View south = null;
		View east = null;
		View west = null;
		View center = null;

		// Every child is looked up in the registry, so each one needs a BaseView registered for
		// it.
		int count = container.getChildCount();

		// Find anchors for North/South/East/West
		// (layout hints: 0 center, 1 north, 2 south, 3 east, 4 west)
		for (int i = 0; i < count; i++) {
			View child = container.getChildAt(i);
			BaseView node = ViewRegistry.getWidget(child);
			// A second child with the same hint replaces the first, so only the last one is
			// measured. A child with an unknown hint is logged and left unmeasured.
			switch (node.getLayoutHint()) {
			case 1:
				north = child;
				break;
			case 2:
				south = child;
				break;
			case 3:
				east = child;
				break;
			case 4:
				west = child;
				break;
			case 0:
				center = child;
				break;
			default:
				LogDispatcher.logError(LOG_TAG, "Invalid layout hint for BorderLayout: "
					+ node.getLayoutHint());
				break;
			}
		}
		// Each region's size includes its margins, so later regions can subtract it directly.
		int northHeight = 0;
		int southHeight = 0;
		int eastWidth = 0;
		int westWidth = 0;
		int childTotalWidth = 0;
		int childTotalHeight = 0;

		int measuredWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeightSize = MeasureSpec.getSize(heightMeasureSpec);
		if (measuredHeightSize != 0) {
			if (measuredHeightSize == heightMeasureSpec)
			{
				measuredHeightSize = Math.abs(measuredHeightSize);
			}
		}

		// North and south take the full width
		if (north != null && north.getVisibility() != View.GONE) {
			ContainerLayoutParams lp = (ContainerLayoutParams) north.getLayoutParams();
			// North fills the container width less its own margins, e.g. 320 wide with margins 8
			// and 8 gives 304. Its height is its own layout-params height.
			int hChildMeasureSpec = MeasureSpecs.clampedMeasureSpec(
				(measuredWidthSize - (lp.leftMargin + lp.rightMargin)),
				MeasureSpec.EXACTLY);
			int vChildMeasureSpec = MeasureSpecs.clampedMeasureSpec(lp.height, MeasureSpec.EXACTLY);
			north.measure(hChildMeasureSpec, vChildMeasureSpec);
			// Keeps margins in northHeight because west, east and center start below the full
			// north area.
			northHeight += north.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			childTotalHeight += northHeight;
		}
		// Same sizing as north, with the result kept in southHeight.
		if (south != null && south.getVisibility() != View.GONE) {
			ContainerLayoutParams lp = (ContainerLayoutParams) south.getLayoutParams();
			int hChildMeasureSpec = MeasureSpecs.clampedMeasureSpec(
				(measuredWidthSize - (lp.leftMargin + lp.rightMargin)),
				MeasureSpec.EXACTLY);
			int vChildMeasureSpec = MeasureSpecs.clampedMeasureSpec(lp.height, MeasureSpec.EXACTLY);
			south.measure(hChildMeasureSpec, vChildMeasureSpec);
			southHeight += south.getMeasuredHeight() + lp.bottomMargin + lp.topMargin;
			childTotalHeight += southHeight;
		}

		if (west != null && west.getVisibility() != View.GONE) {
			ContainerLayoutParams lp = (ContainerLayoutParams) west.getLayoutParams();
			int hChildMeasureSpec = MeasureSpecs.clampedMeasureSpec(lp.width, MeasureSpec.EXACTLY);
			// West gets the height between north and south, less its own vertical margins: a
			// height of 400, north 60, south 40 and margins 5 and 5 leave 290.
			int vChildMeasureSpec = MeasureSpecs.clampedMeasureSpec(
				(measuredHeightSize - northHeight - southHeight - lp.topMargin - lp.bottomMargin),
				MeasureSpec.EXACTLY);
			west.measure(hChildMeasureSpec, vChildMeasureSpec);
			// westWidth, with margins, is later taken out of the center's width.
			westWidth += west.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			childTotalWidth += westWidth;
		}
		// Same sizing as west, with the result kept in eastWidth.
		if (east != null && east.getVisibility() != View.GONE) {
			ContainerLayoutParams lp = (ContainerLayoutParams) east.getLayoutParams();
			int hChildMeasureSpec = MeasureSpecs.clampedMeasureSpec(lp.width, MeasureSpec.EXACTLY);
			int vChildMeasureSpec = MeasureSpecs.clampedMeasureSpec(
				(measuredHeightSize - northHeight - southHeight - lp.topMargin - lp.bottomMargin),
				MeasureSpec.EXACTLY);
			east.measure(hChildMeasureSpec, vChildMeasureSpec);
			eastWidth += east.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			childTotalWidth += eastWidth;
		}

		if (center != null && center.getVisibility() != View.GONE) {
			ContainerLayoutParams lp = (ContainerLayoutParams) center.getLayoutParams();
			// The center gets the width left by west and east, e.g. 320 - 50 - 70 with no margins
			// gives 200. Its height is found the same way as for west and east.
			int hChildMeasureSpec = MeasureSpecs.clampedMeasureSpec(
				(measuredWidthSize - westWidth - eastWidth - lp.leftMargin - lp.rightMargin),
				MeasureSpec.EXACTLY);
			int vChildMeasureSpec = MeasureSpecs.clampedMeasureSpec(
				(measuredHeightSize - northHeight - southHeight - lp.topMargin - lp.bottomMargin),
				MeasureSpec.EXACTLY);
			center.measure(hChildMeasureSpec, vChildMeasureSpec);
			// Height totals run north + south + center and width totals run west + east + center,
			// so side columns never add to the height.
			childTotalHeight += center.getMeasuredHeight() + lp.bottomMargin
				+ lp.topMargin;
			childTotalWidth += center.getMeasuredWidth() + lp.leftMargin
				+ lp.rightMargin;
		}
		// Only an UNSPECIFIED mode lets the container size itself from its children.
		boolean expandByWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
		boolean expandByHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED;

		// An explicit container size overrides the children's total
		if (container.getLayoutParams().width > 0)
			childTotalWidth = container.getLayoutParams().width;
		if (container.getLayoutParams().height > 0)
			childTotalHeight = container.getLayoutParams().height;

		// When neither dimension is UNSPECIFIED, no container measure is made here.
		if (expandByWidth && expandByHeight)
		{
			container.measure(MeasureSpecs.clampedMeasureSpec(childTotalWidth,
					MeasureSpec.EXACTLY),
				MeasureSpecs.clampedMeasureSpec(childTotalHeight, MeasureSpec.EXACTLY));
		}
		else if (expandByWidth) {
			container.measure(MeasureSpecs.clampedMeasureSpec(childTotalWidth,
				MeasureSpec.EXACTLY),
				MeasureSpecs.clampedMeasureSpec(measuredHeightSize, MeasureSpec.EXACTLY));
		}
		else if (expandByHeight) {
			container.measure(MeasureSpecs.clampedMeasureSpec(measuredWidthSize, MeasureSpec.EXACTLY),
				MeasureSpecs.clampedMeasureSpec(childTotalHeight, MeasureSpec.EXACTLY));
		}
	}

	/**
	 * Relies on the measured sizes from measure(); it does not re-measure any child.
	 */
	@Override
	public void layout(ContainerView container, BaseView node, boolean changed, int l, int t, int r,
		int b)
	{
		View north = null;
		View south = null;
		View east = null;
		View west = null;
		View center = null;
		Rect southRect = null;
		Rect northRect = null;
		Rect westRect = null;
		Rect eastRect = null;
		Rect centerRect = null;
		// These flags only drive the duplicate-hint warnings; as in measure(), the last child with
		// a hint is the one placed.
		boolean northUsed = false;
		boolean southUsed = false;
		boolean centerUsed = false;
		boolean westUsed = false;
		boolean eastUsed = false;

		int childCount = container.getChildCount();
		// Work out where the different sections are placed
		// (layout hints: 0 center, 1 north, 2 south, 3 east, 4 west)
		for (int i = 0; i < childCount; i++) {
			View child = container.getChildAt(i);
			BaseView childNode = ViewRegistry.getWidget(child);
			switch (childNode.getLayoutHint()) {
			case 1:
				if (northUsed)
					LogDispatcher.logDebug("LayoutError",
						"North hint is used more than once in the same LayoutManager");
				north = child;
				northUsed = true;
				break;
			case 2:
				if (southUsed)
					LogDispatcher.logDebug("LayoutError",
						"South hint is used more than once in the same LayoutManager");
				south = child;
				southUsed = true;
				break;
			case 3:
				if (eastUsed)
					LogDispatcher.logDebug("LayoutError",
						"East hint is used more than once in the same LayoutManager");
				east = child;
				eastUsed = true;
				break;
			case 4:
				if (westUsed)
					LogDispatcher.logDebug("LayoutError",
						"West hint is used more than once in the same LayoutManager");
				west = child;
				westUsed = true;
				break;
			case 0:
				if (centerUsed)
					LogDispatcher.logDebug("LayoutError",
						"Center hint is used more than once in the same LayoutManager");
				center = child;
				centerUsed = true;
				break;
			default:
				LogDispatcher.logError(LOG_TAG, "Invalid layout hint for BorderLayout: "
					+ childNode.getLayoutHint());
				break;
			}
		}
		// Child coordinates are relative to the container, since Android's View.layout takes
		// positions within the parent, so l and t only serve to find the size.
		int northHeight = 0;
		int childLeft = 0;
		int childTop = 0;
		int westWidth = 0;
		// Used to anchor south and east to the far edges and in the clipping checks.
		int containerWidth = r - l;
		int containerHeight = b - t;

		// Layout left/right views by excluding north/south areas
		if (north != null && north.getVisibility() != View.GONE) {
			ContainerLayoutParams lp = (ContainerLayoutParams) north.getLayoutParams();
			int width = north.getMeasuredWidth();
			int height = north.getMeasuredHeight();
			childLeft = lp.leftMargin;
			childTop = lp.topMargin;
			// Includes north's margins so west, east and center start below the whole north area.
			northHeight += height + lp.topMargin + lp.bottomMargin;
			northRect = new Rect(childLeft, childTop, childLeft + width, childTop
				+ height);
			north.layout(childLeft, childTop, childLeft + width, childTop
				+ height);
		}
		// Resets the shared cursor so each region starts from its own margins.
		childLeft = 0;
		childTop = 0;
		if (south != null && south.getVisibility() != View.GONE) {
			ContainerLayoutParams lp = (ContainerLayoutParams) south.getLayoutParams();
			int width = south.getMeasuredWidth();
			int height = south.getMeasuredHeight();
			childLeft = lp.leftMargin;
			// South is anchored to the bottom edge, using only its bottom margin. Its height is not
			// deducted from the west, east or center areas here.
			childTop = containerHeight - height - lp.bottomMargin;
			southRect = new Rect(childLeft, childTop, childLeft + width, childTop
				+ height);
			south.layout(childLeft, childTop, childLeft + width, childTop
				+ height);
		}
		childLeft = 0;
		childTop = 0;
		if (west != null && west.getVisibility() != View.GONE) {
			ContainerLayoutParams lp = (ContainerLayoutParams) west.getLayoutParams();
			int width = west.getMeasuredWidth();
			int height = west.getMeasuredHeight();
			// Margin-inclusive, so the center starts right after the west area.
			westWidth += width + lp.leftMargin + lp.rightMargin;
			childLeft = lp.leftMargin;
			// West's top sits below north plus its own top margin.
			childTop = lp.topMargin + northHeight;
			westRect = new Rect(childLeft, childTop, childLeft + width, childTop
				+ height);
			west.layout(childLeft, childTop, childLeft + width, childTop
				+ height);
		}
		childLeft = 0;
		childTop = 0;
		if (east != null && east.getVisibility() != View.GONE) {
			ContainerLayoutParams lp = (ContainerLayoutParams) east.getLayoutParams();
			int width = east.getMeasuredWidth();
			int height = east.getMeasuredHeight();
			// Anchored to the right edge: a width of 320, an east width of 70 and a right margin
			// of 4 give a left of 246.
			childLeft = containerWidth - width - lp.rightMargin;
			childTop = lp.topMargin + northHeight;
			eastRect = new Rect(childLeft, childTop, childLeft + width, childTop
				+ height);
			east.layout(childLeft, childTop, childLeft + width, childTop
				+ height);
		}
		childLeft = 0;
		childTop = 0;
		if (center != null && center.getVisibility() != View.GONE) {
			ContainerLayoutParams lp = (ContainerLayoutParams) center.getLayoutParams();
			int width = center.getMeasuredWidth();
			int height = center.getMeasuredHeight();
			// The center starts after the whole west area and below the whole north area, plus its
			// own margins.
			childLeft = westWidth + lp.leftMargin;
			childTop = northHeight + lp.topMargin;
			centerRect = new Rect(childLeft, childTop, childLeft + width, childTop
				+ height);

			center.layout(childLeft, childTop, childLeft + width, childTop
				+ height);
		}
		// Only runs in debug builds and only logs; it never moves a child.
		if (AppConfig.getInstance().isDebugBuild())
		{
			// Check to see if the center and north/west/east/south overlap or if any of the child views are overlapping one another
			if (overlaps(northRect, southRect))
				LogDispatcher.logDebug("LayoutError",
					"North && South views overlap or are contained within each other");
			if (overlaps(northRect, centerRect))
				LogDispatcher.logDebug("LayoutError",
					"North && Center views overlap or are contained within each other");
			if (overlaps(northRect, westRect))
				LogDispatcher.logDebug("LayoutError",
					"North && West views overlap or are contained within each other");
			if (overlaps(northRect, eastRect))
				LogDispatcher.logDebug("LayoutError",
					"North && East views overlap or are contained within each other");
			if (overlaps(southRect, centerRect))
				LogDispatcher.logDebug("LayoutError",
					"South && Center views overlap or are contained within each other");
			if (overlaps(southRect, westRect))
				LogDispatcher.logDebug("LayoutError",
					"South && West views overlap or are contained within each other");
			if (overlaps(southRect, eastRect))
				LogDispatcher.logDebug("LayoutError",
					"South && East views overlap or are contained within each other");
			if (overlaps(centerRect, westRect))
				LogDispatcher.logDebug("LayoutError",
					"Center && West views overlap or are contained within each other");
			if (overlaps(centerRect, eastRect))
				LogDispatcher.logDebug("LayoutError",
					"Center && East views overlap or are contained within each other");
			if (overlaps(westRect, eastRect))
				LogDispatcher.logDebug("LayoutError",
					"West && East views overlap or are contained within each other");

			// Check to see if any of the rects are drawn outside of the assigned space and will get clipped
			if (northRect != null)
			{
				// A region whose top is past the bottom is reported as invisible; otherwise one
				// whose bottom is past it is reported as clipped. Widths are checked the same way
				// below.
				if (northRect.top > containerHeight)
					LogDispatcher.logDebug("LayoutError",
						"North view won't be visible, Y coordinate exceeds height");
				else if (northRect.bottom > containerHeight)
					LogDispatcher.logDebug("LayoutError",
						"North view will be clipped vertically");

				if (northRect.left > containerWidth)
					LogDispatcher.logDebug("LayoutError",
						"North view won't be visible, X coordinate exceeds width");
				else if (northRect.right > containerWidth)
					LogDispatcher.logDebug("LayoutError",
						"North view will be clipped horizontally");
			}

			if (southRect != null)
			{
				if (southRect.top > containerHeight)
					LogDispatcher.logDebug("LayoutError",
						"South view won't be visible, Y coordinate exceeds height");
				else if (southRect.bottom > containerHeight)
					LogDispatcher.logDebug("LayoutError",
						"South view will be clipped vertically");

				if (southRect.left > containerWidth)
					LogDispatcher.logDebug("LayoutError",
						"South view won't be visible, X coordinate exceeds width");
				else if (southRect.right > containerWidth)
					LogDispatcher.logDebug("LayoutError",
						"South view will be clipped horizontally");
			}

			if (centerRect != null)
			{
				if (centerRect.top > containerHeight)
					LogDispatcher.logDebug("LayoutError",
						"Center view won't be visible, Y coordinate exceeds height");
				else if (centerRect.bottom > containerHeight)
					LogDispatcher.logDebug("LayoutError",
						"Center view will be clipped vertically");

				if (centerRect.left > containerWidth)
					LogDispatcher.logDebug("LayoutError",
						"Center view won't be visible, X coordinate exceeds width");
				else if (centerRect.right > containerWidth)
					LogDispatcher.logDebug("LayoutError",
						"Center view will be clipped horizontally");

			}

			if (westRect != null)
			{
				if (westRect.top > containerHeight)
					LogDispatcher.logDebug("LayoutError",
						"West view won't be visible, Y coordinate exceeds height");
				else if (westRect.bottom > containerHeight)
					LogDispatcher.logDebug("LayoutError",
						"West view will be clipped vertically");

				if (westRect.left > containerWidth)
					LogDispatcher.logDebug("LayoutError",
						"West view won't be visible, X coordinate exceeds width");
				else if (westRect.right > containerWidth)
					LogDispatcher.logDebug("LayoutError",
						"West view will be clipped horizontally");
			}

			if (eastRect != null)
			{
				if (eastRect.top > containerHeight)
					LogDispatcher.logDebug("LayoutError",
						"East view won't be visible, Y coordinate exceeds height");
				else if (eastRect.bottom > containerHeight)
					LogDispatcher.logDebug("LayoutError",
						"East view will be clipped vertically");

				if (eastRect.left > containerWidth)
					LogDispatcher.logDebug("LayoutError",
						"East view won't be visible, X coordinate exceeds width");
				else if (eastRect.right > containerWidth)
					LogDispatcher.logDebug("LayoutError",
						"East view will be clipped horizontally");
			}

		}
	}

	/**
	 * A missing region never overlaps. Rect.intersects compares strictly, so regions that only
	 * share an edge do not count.
	 */
	private boolean overlaps(Rect r1, Rect r2)
	{
		if (r1 == null || r2 == null)
			return false;

		return r1.contains(r2) || Rect.intersects(r1, r2);
	}
}
