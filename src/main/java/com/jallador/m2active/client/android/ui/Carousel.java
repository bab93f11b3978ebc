package com.jallador.m2active.client.android.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.d.widgets.ViewHolder;
import com.jallador.m2active.client.android.layout.DisposableRegistry;
import com.jallador.m2active.client.bridge.ImageManager;
import com.jallador.m2active.client.bridge.ScriptModule;

import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A container view that pages horizontally between its child views and
 * optionally shows a page indicator.
 */
public class Carousel extends ContainerView {

	// ////////////////////////////////////////////////////////////////////////////////////////////
	//
	// M O D U L E S y s t e m
	//
	// ////////////////////////////////////////////////////////////////////////////////////////////

	public final static void register() {
		// Registers the script-visible properties of the module; the names must match the keys
		// tested in the handle*Set and lookupSpecial methods.
		registerClass("Carousel", Carousel.class);

		inheritClass("ContainerView");
		registerName("wraparound");
		registerName("interPageMargin");
		registerName("showPageIndicator");
		registerName("pageSelected");
		registerName("carouselListener");
		commitClass();
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	//
	// B A S E C L A S S
	//
	// ////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * ViewPager that decides whether a drag moves the carousel or is left
	 * to the views of the current page.
	 */
	class CarouselPager extends ViewPager {
		 /**
		  * Slop, fling limits and the starting orientation are read once here; the fling limits
		  * are twice the platform values, so a move must be faster than usual to count as a fling.
		  */
		 public CarouselPager(Context context, BaseView owner) {
		 super(context);
		 this.owner = owner;
		 touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(getContext()));
		 slop = touchSlop;
		 doubleSlop = slop * 2;
		 minFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity() * 2;
		 maxFlingVelocity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity() * 2;
		 orientation = M2ActiveClient.getInstance().getOrientation();
		 }
		 
		private BaseView owner = null;
		private float startX;
		private float startY;
		private long touchStartTime = 0;
		private boolean horizontalDrag = false;
		private boolean dragStarted = false;
		private boolean ownerInterceptsTouch = false;
		private int orientation = Configuration.ORIENTATION_UNDEFINED;

		private final int touchSlop;
		private final int slop;
		private final int doubleSlop;
		private final int minFlingVelocity;
		private final int maxFlingVelocity;

		/**
		 * Checks if a view handles an action at the coordinates given
		 * with x and y.
		 * @param v the view
		 * @param x the x coord of the point
		 * @param y the y coord of the point
		 * @return true if a list-like view is hit at the point, false otherwise
		 */
		private boolean hitTest(BaseView v, float x, float y) {
			
			// A null page, as getItem returns past the end, never blocks the carousel drag.
			if (v == null)
				return false;
			
			// We prevent moving the carousel through drag if inside a scroll.
			if (v.isListLike())
				return true;

			// Descends only into the first child whose screen bounds contain the point, so an
			// overlapping sibling further in the list is never tested.
			if (v.subViews == null || v.subViews.isEmpty())
				return false;
			
			for (BaseView child : (ArrayList<BaseView>) v.subViews) {
				int[] bounds = child.getBoundsOnScreen();
				// Bounds are read as left, top, right, bottom in screen coordinates, which is why
				// the caller passes raw coordinates.
				if(	bounds[0] <= x && bounds[1] <= y &&
					bounds[2] > x && bounds[3] > y ) {
					// Widget hit
					
					// We break the recursion and return true here if the subview
					// intercept the touch event.
					if (child.isListLike()) return true;							

					// If the subview does not intercept the touch event
					// recurse further to check if any child is intercepting it.
					return hitTest(child, x, y);
				}
			}
			return false;
		}

		/**
		 * Checks the views hit by the event from the top (children to parents).
		 * Returns true only if every hit view, and the group itself when it is
		 * not the top one, ignores user events.
		 * @param ev
		 * @param group
		 * @param parent
		 */
		private boolean interceptsTouch(MotionEvent ev, ViewGroup group, ViewGroup parent) {
			
			boolean result = true;
			final int x = (int)ev.getX();
			final int y = (int)ev.getY();

			// The current view does not ignore user events.
			if(parent != group) {
				try {
					if(!ViewRegistry.getWidget(group).isIgnoringUserEvents())
						return false;
				} catch (NullPointerException e) {
					// ViewRegistry returned null ... ignoring
				}
			}

			final int count = group.getChildCount();
			for (int i = count - 1; i >= 0; i--) {
				
				final View child = group.getChildAt(i);
				Rect rect = new Rect();
				child.getHitRect(rect);
				
				// The event hit this view
				if(rect.contains(x, y + group.getScrollY())) {
					if(child instanceof ViewGroup) {
						// Recusive check
						MotionEvent offset = MotionEvent.obtain(ev);
						// The copied event is shifted into the child's coordinate space before
						// recursing; it is never recycled.
						offset.offsetLocation(-child.getLeft(),
									group.getScrollY() - child.getTop());
						
						if(!interceptsTouch(offset, (ViewGroup)child, parent)) {
							result = false;
							break;
						}
					} else {
						// Scan the child to see if it is ignoring user events.
						BaseView v = null;
						try {
							v = ViewRegistry.getWidget(child);
						} catch (NullPointerException e) {
							// ViewRegistry returned null ... ignoring
						}
						
						if( v != null && !v.isIgnoringUserEvents() ) {
							result = false;
							break;
						}
					}
				}
			}
			return result;
		}

		/**
		 * While the carousel ignores user events, touches on parts of the
		 * current page that ignore them as well are not dispatched.
		 */
		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			// Only an ACTION_DOWN on a page part that ignores events is swallowed; later events of
			// the gesture still reach the pager.
			if(ignoreUserEvents) {
				BaseView adapterItem = adapter.getItem(pager.getCurrentItem());
				if(adapterItem != null) {
					final View child = adapterItem.getView();

					if(child instanceof ViewGroup) {
						if(ev.getAction() == MotionEvent.ACTION_DOWN &&
							interceptsTouch(ev, (ViewGroup)child, (ViewGroup)child)) {
							return false;
						}
					} else {
						// Scan the child to see if it is ignoring user events.
						if(ViewRegistry.getWidget(child).ignoreUserEvents) {
							return false;
						}
					}
				}
			}

		 	switch(ev.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	                startX = ev.getX();
	                startY = ev.getY();
	                touchStartTime = System.currentTimeMillis();
	                
	                // Reintialize
	                BaseView currentPageView = adapter.getItem(pager.getCurrentItem());
	                // Decided once per gesture: if a list-like view is under the finger, the
	                // carousel leaves the drag to it.
	                ownerInterceptsTouch = hitTest(currentPageView, ev.getRawX(), ev.getRawY());
	                horizontalDrag = false;
	                dragStarted = false;
	                break;

	            case MotionEvent.ACTION_UP:	            
	            	// Stop everything
	            	horizontalDrag = false;
	                ownerInterceptsTouch = false;
	                dragStarted = false;
	                break;
	                
	            case MotionEvent.ACTION_MOVE:
	            	final float curX = ev.getX();
		            // deltaY holds the vertical distance from the start, not a position.
		            final float deltaY = Math.abs(ev.getY() - startY);
		            final float deltaX = Math.abs(curX - startX);
		            long curTimeTouch = System.currentTimeMillis();

	                // Check if the event is a fling.
	                if(!dragStarted) {
		                // Velocity is pixels per second over the whole gesture so far, for example
		                // 300 px in 0.1 s gives 3000. A move in the same millisecond as the down
		                // divides by zero and yields infinity, which fails the upper bound.
		                double deltaTouchTime = curTimeTouch - touchStartTime;
		                deltaTouchTime = deltaTouchTime / 1000;
		                final double velocityX = deltaX / deltaTouchTime;
		                final double velocityY = deltaY / deltaTouchTime;
		                
		                // A fling in either direction starts the drag; otherwise an inner
		                // list-like view keeps the touch until the gesture is fast enough.
		                if((velocityX > minFlingVelocity && velocityX < maxFlingVelocity) ||
		                	(velocityY > minFlingVelocity && velocityY < maxFlingVelocity)) {
		                	// Drag ok
		                	dragStarted = true;
		                } else if(ownerInterceptsTouch) {
		                	// Prevent the drag temporarily
		                	this.getParent().requestDisallowInterceptTouchEvent(true);
		                }
	                } else if(!horizontalDrag && (deltaX > slop || deltaY > doubleSlop)) {
	                	horizontalDrag = (deltaX >= deltaY);
	                    // Once the direction is fixed, parents may no longer steal the gesture.
	                    this.getParent().requestDisallowInterceptTouchEvent(true);
	                }
	                break;
		 	}
		 	
		 	// State tracking happens before the default dispatch so that onInterceptTouchEvent
		 	// sees the updated flags.
		 	return super.dispatchTouchEvent(ev);
		 }
		 
		 @Override
		 public boolean onInterceptTouchEvent(MotionEvent ev) {
		 	switch(ev.getAction()) {
		 		case MotionEvent.ACTION_MOVE:
			        /**
			         * Intercept the handling of touch event when the drag is
			         * horizontal and no element on top of the carousel catches it.
			         */
		 			if(horizontalDrag && !ownerInterceptsTouch) {
		 				return true;
		 			}
		 	}

	        return super.onInterceptTouchEvent(ev);
		 }

		 @Override
		 public boolean onTouchEvent(MotionEvent ev) {
		 	switch (ev.getAction()) {
		 		case MotionEvent.ACTION_MOVE:
			        /**
			         * Intercept the handling of touch event when the drag is
			         * horizontal and no element on top of the carousel catches it.
			         */
		 			if(horizontalDrag && !ownerInterceptsTouch) {
		 				// The pager still moves its pages, but the event is reported handled
		 				// either way.
		 				super.onTouchEvent(ev);
		 				return true;
		 			}
	        }
		 	
            return super.onTouchEvent(ev);        
		 }
		 
		 @Override
		 protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			
			// If the device's orientation has changed, we have to refresh the
			// display by passing from the first to the current page.
			if(orientationChanged)
			{
				// Jumping to the first page and back without animation makes the pager lay its
				// pages out again at the new size.
				int curPage = getCurrentItem();
				this.setCurrentItem(0, false);
				this.setCurrentItem(curPage, false);
				orientationChanged = false;
			}
		 }
		 
		 @Override
		 protected void onConfigurationChanged(Configuration newConfig) {
			 // Only the flag is set here; onSizeChanged consumes it once the new size is known.
			 if(orientation != newConfig.orientation) {
				 orientation = newConfig.orientation;
				 Carousel.this.orientationChanged = true;
			 }
		 }
	}
	/**
	 * An iterable source of the carousel's pages.
	 */
	private interface PageSource extends Iterable {
	}

	/**
	 * Adapter over the page list. In wraparound mode with more than one real page, items 0 and
	 * count-1 are copies of the last and first real pages.
	 */
	class PageAdapter extends PagerAdapter implements PageSource {
		public PageAdapter() {
		}

		private final ArrayList items = new ArrayList();

		public void addItem(BaseView view) {
			items.add(view);
			// Every change notifies the pager at once, so the pager's current item may shift
			// before the caller resets it.
			notifyDataSetChanged();
		}

		public void insertItem(int pos, BaseView view) {
			items.add(pos, view);
			notifyDataSetChanged();
		}

		public void removeItem(BaseView view) {
			items.remove(view);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public BaseView getItem(int position) {
			// An out-of-range position past the end gives null instead of throwing; a negative one
			// still throws.
			return position < items.size() ? (BaseView) items.get(position)
					: null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final View view = ((BaseView) items.get(position)).getView();
			try {
				// A view that already has a parent makes addView throw; that is ignored and the
				// view is returned unchanged.
				container.addView(view);
			} catch (IllegalStateException e) {

			}
			return view;
		}

		@Override
		public void destroyItem(View pager, int position, Object view) {
			((ViewPager) pager).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by their view itself, as instantiateItem returns the view.
			return view == object;
		}

		@Override
		public Iterator iterator() {
			return new PageIterator(this);
		}
	}

	boolean wrapAround;
	private boolean showIndicator;
	// Flag used for detecting if an orientation change occurs
	boolean orientationChanged;
	private double pageMargin;

	PageAdapter adapter;
	CarouselPager pager;
	private static Drawable selectedIndicator;
	private static Drawable unselectedIndicator;
	private LinearLayout indicatorBar;
	private int indicatorIndex;
	private int currentPage;
	private LuaTable carouselListener = null;

	@Override
	protected View createView(Context context) {
		// The fields are initialised here and not at their declaration.
		wrapAround = false;
		showIndicator = true;
		orientationChanged = false;
		pageMargin = 10;
		adapter = new PageAdapter();
		// Page numbers seen by scripts are 1-based; indicatorIndex starts at 1 so that selecting
		// indicator 0 actually repaints it.
		currentPage = 1;
		indicatorIndex = 1;

		// Looks up both indicator images before taking their drawables; the drawables are static
		// and shared by all carousels.
		ImageManager.getInstance().getKey("page_indicator_opaque.326.png");
		ImageManager.getInstance().getKey("page_indicator_translucent.326.png");
		selectedIndicator = ImageManager.getInstance().getDrawable(
				"page_indicator_opaque.326.png");
		unselectedIndicator = ImageManager.getInstance().getDrawable(
				"page_indicator_translucent.326.png");

		pager = new CarouselPager(context, this);
		pager.setFadingEdgeLength(0);
		pager.setPageMargin(toScaledInt(Double.valueOf(pageMargin)));
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new PageChangeListener(this));

		indicatorBar = new LinearLayout(context);
		indicatorBar.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout relativeLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams paramsIndicator = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsIndicator.addRule(RelativeLayout.CENTER_HORIZONTAL);
		paramsIndicator.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		paramsIndicator.bottomMargin = 10;
		relativeLayout.addView(pager);
		relativeLayout.addView(indicatorBar, paramsIndicator);

		return relativeLayout;
	}

	@Override
	protected String getModuleName() {
		return "Carousel";
	}

	@Override
	protected boolean handleFunctionSet(String key, LuaClosure callback) {
		// Keys are compared by reference, so they must be the same interned string constants used
		// when registering.
		if ("pageChanged" == key) {
			LogDispatcher.logDeprecated("pageChanged", LogDispatcher.Kinds.kindCallback,
					"carouselListener");
		}
		return super.handleFunctionSet(key, callback);
	}

	@Override
	protected boolean handleDoubleSet(String key, double value) {
		if ("interPageMargin" == key) {
			pageMargin = value;
			pager.setPageMargin(toScaledInt(Double.valueOf(value)));
			return true;
		} else if ("pageSelected" == key) {
			// Scripts give 1-based page numbers. In wraparound mode the leading copy shifts
			// adapter positions by one, so page n is already item n, except that the last real
			// page is mapped to count-2 to avoid landing on the trailing copy.
			int pageSelected = (int) value;

			if (wrapAround && adapter.getCount() != 1) {
				if (wrapAround && pageSelected == adapter.getCount()) {
					pageSelected = pageSelected - 2;
				}
			} else {
				// Indices are 0 based.
				pageSelected = pageSelected - 1;
			}

			this.pager.setCurrentItem(pageSelected);
			return true;
		}
		return super.handleDoubleSet(key, value);
	}

	@Override
	protected boolean handleBooleanSet(String key, boolean value) {
		boolean handled = true;

		if ("wraparound" == key) {
			if (wrapAround != value) {
				wrapAround = value;

				// With one page or none there are no copies to add or remove; otherwise the
				// current item is moved by one to stay on the same real page.
				if (adapter.getCount() > 1) {
					int curPage = pager.getCurrentItem();

					// The carousel was not in wraparound mode, we need to add views at
					// the beginning and the end.
					if(value) {
						addWrapAroundViews();
						pager.setCurrentItem(curPage + 1);
					} else {
						removeWrapAroundViews();
						pager.setCurrentItem(curPage - 1);

					}
				}
			}
		} else if ("showPageIndicator" == key) {
			if (value) {
				indicatorBar.setVisibility(View.VISIBLE);
			} else {
				indicatorBar.setVisibility(View.GONE);
			}
			showIndicator = value;
		} else {
			handled = super.handleBooleanSet(key, value);
		}

		return handled;
	}

	@Override
	protected boolean handleObjectSet(String key, Object value) {
		if ("carouselListener" == key) {
			// Set the listener
			carouselListener = (LuaTable) value;
			return true;
		}

		return super.handleObjectSet(key, value);
	}

	@Override
	protected Object lookupSpecial(String key) {
		Object property;

		if ("pageSelected" == key) {
			// Already 1-based, as set by notifyPageChanged.
			property = (double) currentPage;
		} else if ("interPageMargin" == key) {
			property = pageMargin;
		} else if ("subViews" == key) {
			if (adapter.getCount() == 0) {
				property = null;
			} else {
				LuaTableImpl readSubViews = new LuaTableImpl();
				property = readSubViews;
				int i = 1;
				int count = adapter.getCount();
				int startIndex = 0;

				// Skips the two copy pages so that scripts see each real page once, numbered from
				// 1.
				if (wrapAround && adapter.getCount() > 1) {
					// If there is more than one view, we have to read the actual
					// subviews of the carousel:
					// ignore the first and last views which are actually
					// duplicates.
					count = count - 1;
					startIndex = 1;
				}

				for (int k = startIndex; k < count; ++k, ++i) {
					readSubViews.rawset(Double.valueOf(i), adapter.getItem(k));
				}
			}
		} else if ("showPageIndicator" == key) {
			property = showIndicator;
		} else if ("wraparound" == key) {
			property = wrapAround;
		} else if ("carouselListener" == key) {
			property = carouselListener;
		} else {
			property = super.lookupSpecial(key);
		}

		return property;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	//
	// M E S S A G E S or P R I V A T E
	//
	// ////////////////////////////////////////////////////////////////////////////////////////////

	public void notifyPageChanged(int position) {
		// Stores the 1-based page number; a listener object takes precedence over a script
		// function.
		currentPage = position + 1;

		if (carouselListener != null) {
			invokeScriptFunction(carouselListener, "pageChanged", new Object[] { this,
					Double.valueOf(currentPage) });
		} else {
			invokeClosureIfSet(getFunction(this, "pageChanged"), Double.valueOf(currentPage));
		}
	}

	/**
	 * Overriden to add an element of type BaseView to the carousel's pages
	 * and add an indicator for it.
	 * 
	 * @param view - View to add (single)
	 */
	@Override
	public void addSubView(BaseView view) {
		int indexView;
		int viewCount = 0;
		ViewHolder holder = null;
		BaseView adapterItem = null;

		if (view instanceof ControllerView) {
			((ControllerView) view).postOnLoad();
		}

		// In lifecycle states 0 and 1 the view is attached under a disposable registration, which
		// is disposed again at the end of this method.
		if (lifecycleState == 0 || lifecycleState == 1) {
            DisposableRegistry.getInstance().addDisposable(this, view);
            view.attach();
        }
		
		// A view may belong to only one parent; the check runs after the view has been loaded and
		// attached.
		if (view.parent != null) {
			throw new RuntimeException("Double parented view");
		}

		view.parent = this;

		// One indicator is added per real page, before the adapter changes.
		indicatorBar.addView(createIndicator());
		viewCount = adapter.getCount();
		indexView = pager.getCurrentItem();

		if (wrapAround) {
			if (0 == viewCount) {
				adapter.addItem(view);
				// A single page gets no copies; wraparound copies appear only when the second page
				// arrives.
				pager.setCurrentItem(0);
				selectIndicator(1);
			} else if (1 == viewCount) {
				adapter.addItem(view);
				addWrapAroundViews();
				pager.setCurrentItem(1);
			} else if (1 < viewCount) {
				// The new page goes just before the trailing copy, becoming the last real page, so
				// the leading copy is pointed at its view.
				adapter.insertItem(adapter.getCount() - 1, view);

				holder = new ViewHolder(M2ActiveClient.initializedClient,
						view.getView());
				adapterItem = adapter.getItem(0);
				adapterItem.view = holder;
				pager.setCurrentItem(indexView);
			}
		} else {
			adapter.addItem(view);
			if (1 == viewCount) {
				// Runs when the second page is added, so the pager is reset to the first page.
				pager.setCurrentItem(0);
				selectIndicator(0);
			}
		}

		if (lifecycleState == 0 || lifecycleState == 1) {
            DisposableRegistry.getInstance().dispose(this);
        }
		
		subViews.add(view);
	}

	/**
	 * The views are added at the begining and the end of the Pager and need no to
	 * be part of the subviews since they are only copies of the first and last
	 * subviews
	 */
	private void addWrapAroundViews() {
		BaseView view;
		ViewHolder holder = null;
		
		view = adapter.getItem(0);
		View firstView = view.getView();
		
		view = adapter.getItem(adapter.getCount() - 1);
		View lastView = view.getView();

		holder = new ViewHolder(M2ActiveClient.initializedClient, lastView);
		// The copies are plain ViewWidget entries holding the other pages' views; they are never
		// in subViews and have no parent set.
		view = new ViewWidget();
		view.view = holder;
		
		holder = new ViewHolder(M2ActiveClient.initializedClient, firstView);
		ViewWidget viewStart = new ViewWidget();
		viewStart.view = holder;
		
		// We add these views in the ViewPager adapter
		adapter.insertItem(0, view);
		adapter.addItem(viewStart);
	}

	/**
	 * Remove the temporary views added at the beginning and end of the list
	 */
	private void removeWrapAroundViews() {
		BaseView lastViewOwned;
		BaseView firstViewOwned;
		
		firstViewOwned = adapter.getItem(0);
		lastViewOwned = adapter.getItem(adapter.getCount() - 1);
		// Removed by identity, so the copies must be distinct objects from the real pages.
		adapter.removeItem(firstViewOwned);
		adapter.removeItem(lastViewOwned);
	}
	
    /**
     * Overriden to remove all the views of the pager
     */
    @Override
    public void destroyChildren() {
        // Iterates backwards over a copy of the pages because removeChild removes from subViews.
        ArrayList<BaseView> pages = new ArrayList<BaseView>(subViews);
        for(int i = pages.size() - 1 ; i >= 0 ; i--) {
        	removeChild(pages.get(i), true);
        }
    }
    
	/**
	 * Overriden to remove the item of type BaseView
	 * from the carousel's pages and its indicator.
	 * 
	 * @param view - View to remove 
	 */
	@Override
	public void removeChild(BaseView view, boolean remove) {
		int keptCurrentItemIndex;		
		int count = adapter.getCount();
		
		// Removing the only page is refused unless remove is true.
		if(count == 1 && !remove) {
			throw new UnsupportedOperationException("The unique view of the Carousel is trying " +
						"to be removed. Carousel never must have less than 1 view.");
		}
		
		final int prevIndexView = adapter.items.indexOf(view);
		BaseView adapterItem = null;
		
		// With four items, two of them real pages, the copies are dropped before the removal,
		// leaving one page. With more, the copy that mirrors the removed end page is pointed at
		// its new neighbour.
		if (wrapAround && -1 != prevIndexView) {
			if (4 == adapter.getCount()) {
				this.removeWrapAroundViews();
			} else if (4 < adapter.getCount()) {
				if(1 == prevIndexView) {
					adapterItem = adapter.getItem(adapter.getCount() - 1);
					adapterItem.view = new ViewHolder(M2ActiveClient.initializedClient,
							adapter.getItem(2).getView());
				} else if(adapter.getCount() - 2 == prevIndexView) {
					adapterItem = adapter.getItem(0);
					adapterItem.view = new ViewHolder(M2ActiveClient.initializedClient,
							adapter.getItem(adapter.getCount() - 3).getView());
				}
			}
		}

		keptCurrentItemIndex = pager.getCurrentItem();
		// removeItem drops only the first equal entry, so the copies must be distinct objects from
		// the real pages.
		adapter.removeItem(view);
		
		removeLastIndicator();
		
		// A single remaining page is shown and announced as page 1.
		if(1 == adapter.getCount()) {
			// There is only one item remaining
			pager.setCurrentItem(0);
			notifyPageChanged(0);
			selectIndicator(0);
		} else if (1 < adapter.getCount() && 0 < prevIndexView
				&& prevIndexView == keptCurrentItemIndex) {
			pager.setCurrentItem(keptCurrentItemIndex - 1);
		} else {
			pager.setCurrentItem(keptCurrentItemIndex);
		}

		super.removeChild(view, remove);
	}
	
	/**
	 * Creates the indicator for an added view, sized after the
	 * largest of the indicator images.
	 * @return ImageView - Indicator added
	 */
	private ImageView createIndicator() {
		ImageView indicator = new ImageView(M2ActiveClient.initializedClient);

		int indicatorWidth;
		int indicatorHeight;

		try {
			// A missing cached image throws here, which switches every indicator to the oval
			// fallback drawables.
			Bitmap fileSelected = ImageManager.getInstance().getCachedImage("page_indicator_opaque.326.png").getBitmap();
			Bitmap fileUnselected = ImageManager.getInstance().getCachedImage("page_indicator_translucent.326.png").getBitmap();
			indicatorWidth = Math.max(fileSelected.getWidth(), fileUnselected.getWidth());
			indicatorHeight = Math.max(fileSelected.getHeight(), fileUnselected.getHeight());
		} catch (Exception e) {
			// If the indicator images are not available we create
			// OvalShapes for those indicators.
			unselectedIndicator = new ShapeDrawable(new OvalShape());
			((ShapeDrawable)unselectedIndicator).getPaint().setColor(0xFF808080);
			selectedIndicator = new ShapeDrawable(new OvalShape());
			((ShapeDrawable)selectedIndicator).getPaint().setColor(0xFFEEEEEE);
			indicatorWidth = ScriptModule.toScaledInt(Double.valueOf(1.0));
			indicatorHeight = ScriptModule.toScaledInt(Double.valueOf(1.0));
		}

		LinearLayout.LayoutParams paramsIndicator = new LinearLayout.LayoutParams(
				indicatorWidth, indicatorHeight);
		// Half the indicator width on each side gives one full width of gap between indicators.
		paramsIndicator.leftMargin = indicatorWidth / 2;
		paramsIndicator.rightMargin = indicatorWidth / 2;
		indicator.setLayoutParams(paramsIndicator);
		indicator.setBackgroundDrawable(unselectedIndicator);

		return indicator;
	}

	/**
	 * remove the last indicator in the indicatorBar
	 */
	private void removeLastIndicator() {
		// Indicators are interchangeable, so the last one is removed whichever page goes; an empty
		// bar makes this throw.
		indicatorBar.removeViewAt(indicatorBar.getChildCount() - 1);
	}
	
	void selectIndicator(int newIndex) {
		// Out-of-range or unchanged indices are ignored; the old indicator may already be gone
		// after a removal.
		if ((0 <= newIndex) && (newIndex < indicatorBar.getChildCount())
				&& (newIndex != indicatorIndex)) {
			// We have a newIndex and it is different from the current one
			indicatorBar.getChildAt(newIndex).setBackgroundDrawable(selectedIndicator);

			if (null != indicatorBar.getChildAt(indicatorIndex)) {
				indicatorBar.getChildAt(indicatorIndex).setBackgroundDrawable(unselectedIndicator);
			}
			indicatorIndex = newIndex;

			indicatorBar.invalidate();
		}
	}
}
