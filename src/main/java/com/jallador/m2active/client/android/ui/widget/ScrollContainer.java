/*
 * Scrolls a container's children by moving the view's own scroll offset. onMeasure lets children
 * grow without bound along each enabled axis, and onLayout pins them at the top-left padding
 * corner and clamps the offset to the new range, which getScrollRangeX and getScrollRangeY derive
 * from the children's laid-out edges. Touches pass through onInterceptTouchEvent until they move
 * past the slop on an axis that can scroll. onTouchEvent then drags the offset and, on release,
 * either flings or springs back through FlingScroller. computeScroll steps the scroller each frame
 * until it finishes, which also drives the animated scrolls of fullScroll and focusChild.
 */
package com.jallador.m2active.client.android.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.jallador.m2active.client.android.d.widgets.ContainerView;
import com.jallador.m2active.client.android.d.widgets.FlingScroller;
import com.jallador.m2active.client.android.ui.ClickThrottle;
import com.jallador.m2active.client.android.ui.ViewWidget;

/**
 * Container of the script "ScrollView": its content scrolls on both axes, or on the one axis left
 * enabled, and may bounce past the edges. Dragging, flinging and bouncing run on FlingScroller.
 */
public class ScrollContainer extends ContainerView {

	private final FlingScroller scroller;
	/**
	 * Obtained on the first touch event and recycled in endDrag, so each gesture gets its own
	 * tracker.
	 */
	private VelocityTracker velocityTracker = null;

	/**
	 * Device-scaled pixels from ViewConfiguration; the two velocities are pixels per second,
	 * matching computeCurrentVelocity(1000, ...) below.
	 */
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;

	private boolean scrollLocked = false;
	private boolean verticalEnabled = true;
	private boolean horizontalEnabled = true;
	private boolean bounceEnabled = true;
	private boolean alwaysBounceHorizontal = false;
	private boolean alwaysBounceVertical = false;
	private boolean smoothScrollingEnabled = true;

	/**
	 * onInterceptTouchEvent returns this flag, so children keep receiving touches until it turns
	 * true.
	 */
	private boolean dragging = false;
	/**
	 * Touch position of the previous handled event; drag deltas are measured against it, so it
	 * must move with every applied drag step.
	 */
	private float lastX;
	private float lastY;

	public ScrollContainer(Context context, ViewWidget host) {
		super(context, host);
		scroller = new FlingScroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		// Clears the ViewGroup default of not drawing, so the container itself takes part in
		// drawing passes.
		setWillNotDraw(false);
	}

	/**
	 * A locked container ignores drags and flings; scrolling from code still works.
	 */
	public void setScrollLocked(boolean locked) {
		scrollLocked = locked;
	}

	public void setVerticalEnabled(boolean enabled) {
		verticalEnabled = enabled;
		// The enabled axes decide how children are measured (see childSpec), so a new layout is
		// needed.
		requestLayout();
	}

	public void setHorizontalEnabled(boolean enabled) {
		horizontalEnabled = enabled;
		requestLayout();
	}

	public void setBounceEnabled(boolean enabled) {
		bounceEnabled = enabled;
	}

	public boolean isBounceEnabled() {
		return bounceEnabled;
	}

	public void setAlwaysBounceHorizontal(boolean bounce) {
		alwaysBounceHorizontal = bounce;
	}

	public boolean isAlwaysBounceHorizontal() {
		return alwaysBounceHorizontal;
	}

	public void setAlwaysBounceVertical(boolean bounce) {
		alwaysBounceVertical = bounce;
	}

	public boolean isAlwaysBounceVertical() {
		return alwaysBounceVertical;
	}

	public void setSmoothScrollingEnabled(boolean enabled) {
		smoothScrollingEnabled = enabled;
	}

	public boolean isSmoothScrollingEnabled() {
		return smoothScrollingEnabled;
	}

	/**
	 * Scrolls to an edge: FOCUS_UP and FOCUS_DOWN move to the top and bottom. Animated when
	 * smooth scrolling is enabled.
	 */
	public void fullScroll(int direction) {
		int x = getScrollX();
		int y = getScrollY();
		// Other directions, such as FOCUS_LEFT, keep the current offset, and the horizontal offset
		// is never changed here.
		if (direction == View.FOCUS_UP) {
			y = 0;
		} else if (direction == View.FOCUS_DOWN) {
			y = getScrollRangeY();
		}
		scrollToPosition(x, y);
	}

	/**
	 * Scrolls by the least distance that shows the whole of a view inside this container.
	 */
	public void focusChild(View child) {
		Rect rect = new Rect();
		child.getDrawingRect(rect);
		offsetDescendantRectToMyCoords(child, rect);
		// The child's rect is mapped into this view's content coordinates, and the visible size
		// leaves out padding.
		int x = getScrollX() + deltaToShow(rect.left, rect.right, getScrollX(), getWidth() - getPaddingLeft() - getPaddingRight());
		int y = getScrollY() + deltaToShow(rect.top, rect.bottom, getScrollY(), getHeight() - getPaddingTop() - getPaddingBottom());
		scrollToPosition(clamp(x, getScrollRangeX()), clamp(y, getScrollRangeY()));
	}

	/**
	 * Example: visible 100..400 (start 100, size 300). A child at 50..150 gives -50, which brings
	 * its start in; one at 350..450 gives +50, which brings its end in; one at 200..300 gives 0. A
	 * child larger than the view is aligned by its start.
	 */
	private static int deltaToShow(int start, int end, int visibleStart, int visibleSize) {
		int visibleEnd = visibleStart + visibleSize;
		if (start < visibleStart || end - start > visibleSize) {
			return start - visibleStart;
		} else if (end > visibleEnd) {
			return end - visibleEnd;
		}
		return 0;
	}

	private void scrollToPosition(int x, int y) {
		if (smoothScrollingEnabled) {
			// The scroller animates from the current offset by the difference; computeScroll
			// applies each step, and the invalidation starts the frames that call it.
			scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY());
			postInvalidateOnAnimation();
		} else {
			// A jump first stops any running animation, otherwise computeScroll would keep pulling
			// the offset along the old path.
			scroller.abortAnimation();
			scrollTo(x, y);
		}
	}

	// -- measuring and layout -------------------------------------------------------------------------------------------

	/**
	 * Children take their fixed size, else the container's size on an axis that does not scroll
	 * and their content's size on an axis that scrolls.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// These are the sizes offered to children, without padding; the spec modes apply only in
		// resolveSize at the end.
		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
		int contentWidth = 0;
		int contentHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
				// Margins shrink the space that a child fills on an axis that does not scroll.
				child.measure(childSpec(width - lp.leftMargin - lp.rightMargin, lp.width, horizontalEnabled),
						childSpec(height - lp.topMargin - lp.bottomMargin, lp.height, verticalEnabled));
				// All children sit at the same corner, so the content size is that of the largest
				// child plus its margins.
				contentWidth = Math.max(contentWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
				contentHeight = Math.max(contentHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
			}
		}
		setMeasuredDimension(resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	private static int childSpec(int available, int childSize, boolean scrolls) {
		// A fixed size (0 or more) wins on either axis; MATCH_PARENT and WRAP_CONTENT are negative
		// constants, so they fall through.
		if (childSize >= 0) {
			return MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY);
		} else if (scrolls) {
			// On a scrolling axis the child may be as large as its content wants.
			return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		// Clamped at zero, so margins and padding larger than the container cannot give a negative
		// size.
		return MeasureSpec.makeMeasureSpec(Math.max(0, available), MeasureSpec.EXACTLY);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
				// Every child is placed at the same top-left corner inside padding and margins;
				// scrolling moves the view's offset, not these positions.
				int left = getPaddingLeft() + lp.leftMargin;
				int top = getPaddingTop() + lp.topMargin;
				child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			}
		}
		// The content may have shrunk below the current offset.
		scrollTo(clamp(getScrollX(), getScrollRangeX()), clamp(getScrollY(), getScrollRangeY()));
	}

	/**
	 * Reads the laid-out right edges plus margin and padding, so it reflects the last layout, not
	 * a pending one.
	 */
	private int getContentWidth() {
		int result = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			result = Math.max(result, child.getRight() + ((MarginLayoutParams) child.getLayoutParams()).rightMargin);
		}
		return result + getPaddingRight();
	}

	private int getContentHeight() {
		int result = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			result = Math.max(result, child.getBottom() + ((MarginLayoutParams) child.getLayoutParams()).bottomMargin);
		}
		return result + getPaddingBottom();
	}

	/**
	 * Example: content 1200 wide in a view 400 wide gives 800; content narrower than the view
	 * gives 0, never a negative range. A disabled axis always has range 0.
	 */
	private int getScrollRangeX() {
		return horizontalEnabled ? Math.max(0, getContentWidth() - getWidth()) : 0;
	}

	private int getScrollRangeY() {
		return verticalEnabled ? Math.max(0, getContentHeight() - getHeight()) : 0;
	}

	private static int clamp(int value, int max) {
		return Math.max(0, Math.min(value, max));
	}

	// -- touch ----------------------------------------------------------------------------------------------------------

	private boolean canScrollX() {
		// An axis with nothing to scroll can still be dragged when bouncing and its always-bounce
		// flag are both on.
		return horizontalEnabled && (getScrollRangeX() > 0 || (bounceEnabled && alwaysBounceHorizontal));
	}

	private boolean canScrollY() {
		return verticalEnabled && (getScrollRangeY() > 0 || (bounceEnabled && alwaysBounceVertical));
	}

	/**
	 * Takes the gesture from the children once it has moved past the touch slop along an axis
	 * that can scroll.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A locked container never intercepts, so children receive every touch.
		if (scrollLocked) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			lastY = ev.getY();
			// A touch during a fling catches the content.
			dragging = !scroller.isFinished();
			scroller.abortAnimation();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && passedSlop(ev)) {
				startDrag(ev);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		// Returning true sends the rest of the gesture to onTouchEvent and a cancel to the child
		// that had it.
		return dragging;
	}

	private boolean passedSlop(MotionEvent ev) {
		return (canScrollX() && Math.abs(ev.getX() - lastX) > touchSlop)
				|| (canScrollY() && Math.abs(ev.getY() - lastY) > touchSlop);
	}

	private void startDrag(MotionEvent ev) {
		dragging = true;
		lastX = ev.getX();
		lastY = ev.getY();
		if (getParent() != null) {
			// Keeps ancestors, such as an outer scrolling view, from taking the gesture once this
			// container drags.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (scrollLocked) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		// Every event, the down included, feeds the tracker, so the release velocity reflects the
		// whole drag.
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scroller.abortAnimation();
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && passedSlop(ev)) {
				startDrag(ev);
			}
			if (dragging) {
				// The delta is previous minus current, so moving the finger down lowers the offset
				// and the content follows the finger.
				int x = getScrollX();
				int y = getScrollY();
				if (canScrollX()) {
					x = dragTo(x, (int) (lastX - ev.getX()), getScrollRangeX(), getWidth());
				}
				if (canScrollY()) {
					y = dragTo(y, (int) (lastY - ev.getY()), getScrollRangeY(), getHeight());
				}
				lastX = ev.getX();
				lastY = ev.getY();
				scrollTo(x, y);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				// Velocities are capped at the system maximum; an axis that cannot scroll
				// contributes 0.
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				int velocityX = canScrollX() ? (int) velocityTracker.getXVelocity() : 0;
				int velocityY = canScrollY() ? (int) velocityTracker.getYVelocity() : 0;
				if (Math.abs(velocityX) > minFlingVelocity || Math.abs(velocityY) > minFlingVelocity) {
					// With bouncing, the fling may overshoot by an eighth of the view, e.g. 100 px
					// for an 800 px tall view.
					int overX = bounceEnabled ? getWidth() / 8 : 0;
					int overY = bounceEnabled ? getHeight() / 8 : 0;
					// Negated, because a finger moving down gives a positive velocity while the
					// offset must go down.
					scroller.fling(getScrollX(), getScrollY(), -velocityX, -velocityY,
							0, getScrollRangeX(), 0, getScrollRangeY(), overX, overY);
					postInvalidateOnAnimation();
				} else {
					// A slow release past an edge is brought back into range; a new frame is
					// requested only when springBack reports an animation.
					springBack();
				}
			}
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				springBack();
			}
			endDrag();
			break;
		}
		// While unlocked, the container consumes every event it receives, so it keeps the gesture
		// even when no child takes the down.
		return true;
	}

	/**
	 * Moves an offset by a drag distance. Past an edge the content follows the finger at half
	 * speed when bouncing is enabled, up to half the view's size, and stops at the edge otherwise.
	 */
	private int dragTo(int position, int delta, int range, int size) {
		// Example with range 500 and size 800: position 490 and delta 40 gives 530, past the edge,
		// so the result becomes 510. From -380, a delta of -40 gives -400, which is the floor of
		// -size/2. Because of integer halving, a one-pixel delta past an edge moves nothing.
		int result = position + delta;
		if (!bounceEnabled) {
			return clamp(result, range);
		}
		if (result < 0 || result > range) {
			result = position + delta / 2;
		}
		return Math.max(-size / 2, Math.min(result, range + size / 2));
	}

	private void springBack() {
		if (scroller.springBack(getScrollX(), getScrollY(), 0, getScrollRangeX(), 0, getScrollRangeY())) {
			postInvalidateOnAnimation();
		}
	}

	private void endDrag() {
		dragging = false;
		if (velocityTracker != null) {
			// Recycling returns the tracker to the system pool; the next gesture obtains a new
			// one.
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	@Override
	public void computeScroll() {
		// True while the scroller runs; each step moves the offset and asks for another frame, so
		// frames stop once it reports false.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidateOnAnimation();
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Every offset change, whether from drags, flings or code, marks ClickThrottle as
		// triggered.
		ClickThrottle.markTriggered();
	}
}
