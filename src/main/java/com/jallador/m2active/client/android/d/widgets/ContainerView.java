/*
 * Provides the ViewGroup behind a ViewWidget host and hands measuring and layout of its children
 * to the LayoutManager of the LayoutView that ViewRegistry maps to this view. Without such a view
 * or manager, children are neither measured nor laid out. Touch dispatch decides per event whether
 * to decline it so it reaches views below, consume it, or pass it to the children. Which of these
 * applies depends on whether the host ignores user events and on what lies under the touch point.
 * Size changes of a pressed host are reported as keyboard and screen-size changes.
 */
package com.jallador.m2active.client.android.d.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.layout.DistributedHorizontalBoxLayout;
import com.jallador.m2active.client.android.layout.FlowLayout;
import com.jallador.m2active.client.android.layout.LayoutManager;
import com.jallador.m2active.client.android.layout.LinearLayoutStrategy;
import com.jallador.m2active.client.android.layout.Measurable;
import com.jallador.m2active.client.android.layout.StackLayout;
import com.jallador.m2active.client.android.layout.VerticalBoxLayout;
import com.jallador.m2active.client.android.ui.BaseView;
import com.jallador.m2active.client.android.ui.LayoutView;
import com.jallador.m2active.client.android.ui.ScreenManager;
import com.jallador.m2active.client.android.ui.ViewRegistry;
import com.jallador.m2active.client.android.ui.ViewWidget;

public class ContainerView extends ViewGroup implements Measurable {

	/**
	 * Adds an absolute position. Only the four-argument constructor sets posX and posY; the others
	 * leave them at 0.
	 */
	public static class ContainerLayoutParams extends MarginLayoutParams {
				
		public int posX;
		public int posY;
		
		public ContainerLayoutParams(Context context, AttributeSet atrset) {
			super(context, atrset);
		}
		
		public ContainerLayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		public ContainerLayoutParams(int x, int y, int width, int height) {
			super(width, height);
			
			posX = x;
			posY = y;
		}
	}
	
	private boolean opaque = false;
	
	private final ViewWidget host;
	
	public ContainerView(Context context,  ViewWidget host) {
		super(context);
		
		this.host = host;
		
		// Lets children draw into the padding area.
		setClipToPadding(false);
		
		// Starts at position 0,0 and fills the parent until other params are set.
		setLayoutParams(generateDefaultLayoutParams());
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return createDefaultLayoutParams();
	}
	
	public static LayoutParams createDefaultLayoutParams() {
		return new ContainerLayoutParams(0, 0, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet atrset) {
		// XML-inflated or foreign params are converted to ContainerLayoutParams with position 0,0.
		return new ContainerLayoutParams(getContext(), atrset);
	}
	
	@Override
	protected LayoutParams generateLayoutParams(LayoutParams lp) {
		return new ContainerLayoutParams(lp);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The superclass first sets this view's own size from the specs; the layout manager may
		// then override it through setMeasuredSize.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void measureChildren(int widthMeasureSpec, int heightMeasureSpec) {
		// the layout manager of the owning layout view measures the children
		final BaseView view = ViewRegistry.getWidget(this);
		
		if (view instanceof LayoutView) {
			LayoutManager lm = ((LayoutView) view).getLayoutManager();
			
			if (lm != null) {
				lm.measure(this, widthMeasureSpec, heightMeasureSpec);
			}
		}				
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final BaseView view = ViewRegistry.getWidget(this);

		if (view instanceof LayoutView) {
			LayoutView lv = (LayoutView) view;
			LayoutManager lm = lv.getLayoutManager();

			if (lm != null) {
				lm.layout(this, lv, changed, l, t, r, b);			
			}
		}
	}
	
	public void setOpaque(boolean opaque) {
		this.opaque = opaque;
	}
	
	@Override
	public boolean isOpaque() {
		return opaque;
	}
	
	/**
	 * Public wrapper around the protected setMeasuredDimension.
	 */
	public void setMeasuredSize(int w, int h) {
		setMeasuredDimension(w, h);
	}
	
	/**
	 * tells whether the layout manager is allowed to enlarge this view
	 */
	@Override
	public boolean isExpandable() {
		// Expandable only for the four listed layout kinds and only when the LayoutView resizes to
		// its content. Unlike isShrinkable, this list includes DistributedHorizontalBoxLayout and
		// leaves out VerticalBoxLayout.
		final BaseView view = ViewRegistry.getWidget(this);
		
		boolean expandable = false;
		
		if (view instanceof LayoutView) {
			LayoutView lv = (LayoutView) view;
			LayoutManager lm = lv.getLayoutManager();
			
			if (lm instanceof StackLayout
					|| lm instanceof LinearLayoutStrategy
					|| lm instanceof FlowLayout
					|| lm instanceof DistributedHorizontalBoxLayout) {
				expandable = lv.isResizeToContent();
			}
		}
		
		return expandable;
	}

	/**
	 * tells whether the layout manager is allowed to shrink this view
	 */
	@Override
	public boolean isShrinkable() {
		final BaseView view = ViewRegistry.getWidget(this);
		
		boolean shrinkable = false;
		
		if (view instanceof LayoutView) {
			LayoutView lv = (LayoutView) view;
			LayoutManager lm = lv.getLayoutManager();
			
			if (lm instanceof StackLayout
					|| lm instanceof LinearLayoutStrategy
					|| lm instanceof VerticalBoxLayout
					|| lm instanceof FlowLayout) {
				shrinkable = lv.isResizeToContent();
			}
		}
		
		return shrinkable;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// When events are ignored, a down over nothing interactive returns false, so it goes to
		// views below; everything else goes to the children.
		boolean passToChildren;
		
		if(host.isIgnoringUserEvents()) {
			// a down event that hits nothing interactive is left to the views below
			if (event.getAction() == MotionEvent.ACTION_DOWN && isTouchAllowed(event, this)) {
				return false;
			}
			passToChildren = true;
		} else {
			// down events are consumed here unless they hit an interactive child,
			// or this view shows a pressed or selected state or handles gestures
			passToChildren = hasBlockingChild(event, this) || event.getAction() != MotionEvent.ACTION_DOWN
				   || (host instanceof LayoutView && (host.isPressedBackColorSet() || host.isSelected() || ((LayoutView)host).isAnyGestureEnabled()));
		}
		
		if (passToChildren) {
			return super.dispatchTouchEvent(event);
		} else {
			// Returning true without calling super consumes the event, so neither the children nor
			// onTouchEvent see it.
			return true;
		}
	}
	
	/**
	 * Checks direct children only, topmost first, and stops at the first hit child whose widget
	 * accepts user events. A child with no registered widget throws NullPointerException and is
	 * skipped.
	 */
	private boolean hasBlockingChild(MotionEvent event, ViewGroup parent) {
		float x = event.getX();
		float y = event.getY();

		boolean blocking = false;
		for (int i = parent.getChildCount() - 1; i >= 0; i--) {
			View child = parent.getChildAt(i);

			Rect hitRect = new Rect();
			child.getHitRect(hitRect);
			// The point is shifted by the scroll offset. For example, a touch at (20,30) with
			// scrollY 40 is tested as (20,70).
			if (hitRect.contains((int) x + getScrollX(), (int) y + getScrollY())) {
				try {
					BaseView widget = ViewRegistry.getWidget(child);
					if (!widget.isIgnoringUserEvents()) {
						return true;
					}
				} catch (NullPointerException e) { /* ignore */}
			}
		}
		
		return blocking;
	}
	
	/**
	 * Returns true only when the parent's widget and every widget hit under the point, searched
	 * recursively through nested ViewGroups, ignore user events. An unregistered parent or child
	 * is treated as not blocking.
	 */
	private boolean isTouchAllowed(MotionEvent event, ViewGroup parent) {
		float x = event.getX();
		float y = event.getY();
		
		try {		
			BaseView widget = ViewRegistry.getWidget(parent);
			if (!widget.isIgnoringUserEvents()) {
				return false;
			}
		} catch (NullPointerException e) { /* ignore */
		}

		for (int i = parent.getChildCount() - 1; i >= 0; i--) {
			View child = parent.getChildAt(i);

			Rect hitRect = new Rect();
			child.getHitRect(hitRect);
			if (hitRect.contains((int)x + parent.getScrollX(), (int)y + parent.getScrollY())) {
				if(child instanceof ViewGroup) {
					MotionEvent localEvent = MotionEvent.obtain(event);
					// The copy is moved into the child's coordinates. For example, with scrollX 0,
					// a touch at x 50 and child left 30, the local x is 20.
					localEvent.offsetLocation(parent.getScrollX() - child.getLeft(), parent.getScrollY() - child.getTop());
					if (!isTouchAllowed(localEvent, (ViewGroup)child)) {
						return false;
					}
				} else {
					BaseView widget = null;
					try {
						widget = ViewRegistry.getWidget(child);
					} catch (NullPointerException e) { /* ignore */}
					if (widget != null && !widget.isIgnoringUserEvents()) {
						return false;
					}
				}
			}
		}
		
		return true;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (host.isPressed()) {
			// A height of 0 means the view has not been sized before, so that change is not
			// compared. For example, 1000 to 600 counts as showing (1000 > 900), while 600 to 1000
			// counts as hiding.
			if (oldh != 0) {
				// a height change by more than half is taken as the keyboard showing or hiding
				if (h > oldh*1.5) {
					M2ActiveClient.notifyKeyboardHiding();
				} else if (oldh > h*1.5) {
					M2ActiveClient.notifyKeyboardShowing();
				}
			}
			
			// Sent on every size change of a pressed host, whether or not the keyboard test
			// matched.
			ScreenManager.notifySizeChanged(w, h);
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("\nSubviews: ");
		// Appends each child's own toString after the container's, separated by spaces.
		for (int i = 0; i < getChildCount(); i++) {
			sb.append(getChildAt(i).toString()).append(" ");
		}
		return sb.toString();
	}
}
