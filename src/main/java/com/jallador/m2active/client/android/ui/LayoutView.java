/*
 * Exposes a grid-backed container view to Lua scripts. registerMembers publishes property names,
 * constants and JavaFunction classes, and the handle*Set and lookupSpecial overrides send script
 * reads and writes either to fields here or to the M2ActiveGridView that createView builds. Touch
 * input reaches an Android GestureDetector whose callbacks turn taps, long presses, flings and
 * scrolls into script events. Each gesture is gated by its enable flag and goes to the
 * gestureListener table when one is set, otherwise to the matching per-gesture closure. Sizing is
 * split into width bounds, height bounds for a given width, and onMeasure hooks that lay out grid
 * columns and rows; the static relayout helpers re-measure an existing view in place.
 */
package com.jallador.m2active.client.android.ui;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.grid.M2ActiveGridView;
import com.jallador.m2active.client.android.layout.LayoutManager;
import com.jallador.m2active.client.android.layout.StackLayout;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.client.bridge.AppConfig;
import com.jallador.m2active.client.bridge.ScriptModule;

import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaTable;

public class LayoutView extends ContainerView implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {		

	/**
	 * Starts as a StackLayout and can be replaced by a script assignment to layoutManager, which
	 * handleObjectSet casts without a type check.
	 */
	protected LayoutManager layoutManager;

	public LayoutManager getLayoutManager() {
		return layoutManager;
	}

	/**
	 * Per-gesture closures set through the old "...Detected" event names; each is used only while
	 * gestureListener is null.
	 */
	LuaClosure panCallback = null;
	private LuaClosure swipeCallback = null;
	private LuaClosure singleTapCallback = null;
	private LuaClosure doubleTapCallback = null;
	private LuaClosure longPressCallback = null;
	/**
	 * When non-null, this table receives every gesture event by name and takes precedence over the
	 * individual closures.
	 */
	LuaTable gestureListener = null;

	/**
	 * All gestures start disabled; the callbacks below post nothing for a gesture until a script
	 * turns its flag on.
	 */
	boolean panEnabled = false;
	boolean swipeLeftEnabled = false;
	boolean swipeRightEnabled = false;
	boolean swipeUpEnabled = false;
	boolean swipeDownEnabled = false;
	boolean singleTapEnabled = false;
	boolean doubleTapEnabled = false;
	boolean longPressEnabled = false;
	
	/**
	 * Set by onDown when panning is enabled, and consumed by the first following onScroll, which
	 * emits the GESTURE_BEGAN event only at that point.
	 */
	private boolean pendingDown = false;

	GestureDetector gestureDetector;

	/**
	 * Swipe directions are sent as the first event argument after the view; they share numbers
	 * with the pan phases below, so a script tells them apart by event name, not by value.
	 */
	public static final double GESTURE_SWIPE_LEFT = 0;
	public static final double GESTURE_SWIPE_RIGHT = 1;
	public static final double GESTURE_SWIPE_UP = 2;
	public static final double GESTURE_SWIPE_DOWN = 3;

	/**
	 * Pan phases sent as the first argument of every panDetected event.
	 */
	public static final double GESTURE_UNKNOWN = 0;
	public static final double GESTURE_BEGAN = 1;
	public static final double GESTURE_CHANGED = 2;
	public static final double GESTURE_ENDED = 3;
	public static final double GESTURE_CANCELLED = 4;

	public LayoutView()
	{
		super();
		layoutManager = new StackLayout();
		// The same object serves as both gesture listener and double-tap listener. This lets
		// single taps be reported from onSingleTapConfirmed, which the detector calls only after
		// ruling out a double tap.
		gestureDetector = new GestureDetector(M2ActiveClient.initializedClient, this);
		gestureDetector.setOnDoubleTapListener(this);
		
		// The touch listener is attached to the view held by the superclass, so touches on this
		// view are what reach the gesture detector.
		view.setOnTouchListener(new PanTouchListener(this));
	}

    @Override
    protected String getModuleName() {
        return "LayoutView";
    }

    /**
     * Registration runs in a fixed order: the class and its parent first, then names, functions
     * and constants, and commitClass last to close the definition.
     */
    public static void registerMembers() {
		registerClass("LayoutView",LayoutView.class);
		inheritClass("ContainerView");
		
		registerName("layoutManager");
		registerName("autoRow");
		registerName("autoColumn");
		registerMethodName("horizontalSpacing");
		registerMethodName("verticalSpacing");
		
		defineFunction("addView",new AddViewFunction());
        defineFunction("spanView",new SpanViewFunction());
		defineFunction("stackView",new StackViewFunction());
		defineFunction("removeAllSubViews",new RemoveAllSubViewsFunction());
		defineFunction("addSpacer",new AddSpacerFunction());
		defineFunction("setColumnWidth",new SetColumnWidthFunction());
		defineFunction("setRowHeight",new SetRowHeightFunction());
		defineFunction("setMaxColumns",new SetMaxColumnsFunction());
		defineFunction("newRow",new NewRowFunction());
		defineFunction("clear",new ClearFunction());
		defineFunction("showGridLines",new ShowGridLinesFunction());
		defineFunction("setShowGridLines",new SetShowGridLinesFunction());
		defineFunction("layout",new RelayoutFunction());

        registerName("enablePanGesture");
        registerName("enableSwipeLeftGesture");
        registerName("enableSwipeRightGesture");
        registerName("enableSwipeUpGesture");
        registerName("enableSwipeDownGesture");
        registerName("enableSingleTapGesture");
        registerName("enableDoubleTapGesture");
        registerName("enableLongPressGesture");
        registerName("panListener");
        registerName("swipeListener");
        registerName("singleTapListener");
        registerName("doubleTapListener");
        registerName("longPressListener");
        
        // The gesture constants are published to scripts as plain numbers, matching the doubles
        // passed in event arguments.
        defineValue("GESTURE_SWIPE_LEFT",GESTURE_SWIPE_LEFT);
        defineValue("GESTURE_SWIPE_RIGHT",GESTURE_SWIPE_RIGHT);
        defineValue("GESTURE_SWIPE_UP",GESTURE_SWIPE_UP);
        defineValue("GESTURE_SWIPE_DOWN",GESTURE_SWIPE_DOWN);
        defineValue("GESTURE_UNKNOWN",GESTURE_UNKNOWN);
        defineValue("GESTURE_BEGAN",GESTURE_BEGAN);
        defineValue("GESTURE_CHANGED",GESTURE_CHANGED);
        defineValue("GESTURE_ENDED",GESTURE_ENDED);
        defineValue("GESTURE_CANCELLED",GESTURE_CANCELLED);
		
		commitClass();
	}

	
	@Override
	protected boolean handleIntSet(String fieldKey, int value) {
        boolean result = true;

        // Spacing values go straight to the grid's column and row gaps; this path casts the view
        // without an instanceof check, unlike getOverrideInteger below.
        if( "horizontalSpacing" == fieldKey ) {
        	((M2ActiveGridView)getView()).setColumnGap(value);
        } else if( "verticalSpacing" == fieldKey ) {
        	((M2ActiveGridView)getView()).setRowGap(value);
        } else {
            result = super
                .handleIntSet(fieldKey,value);
        }
        return result;
	}

    @Override
    protected Integer
    getOverrideInteger(String fieldKey)
    {
        if( "horizontalSpacing" == fieldKey ) {
        	// A view that is not a grid reports zero spacing instead of failing the cast.
        	return getView() instanceof M2ActiveGridView ? ((M2ActiveGridView)getView()).getColumnGap() : 0;
        } else if( "verticalSpacing" == fieldKey ) {
        	return getView() instanceof M2ActiveGridView ? ((M2ActiveGridView)getView()).getRowGap() : 0;
        } else {
        	return super.getOverrideInteger(fieldKey);
        }
    }

	@Override
	protected Object
	lookupSpecial( String key ) 
	{
		Object result;
		
		// autoRow and autoColumn report the grid cursor plus one, so scripts see 1-based
		// positions; both ternary arms are promoted to double, so a non-grid view yields 0.0.
		if( "enablePanGesture" == key ) return panEnabled;
		else if( "enableSwipeLeftGesture" == key ) return swipeLeftEnabled;
		else if ( "enableSwipeRightGesture" == key ) return swipeRightEnabled;
		else if( "enableSwipeUpGesture" == key ) return swipeUpEnabled;
		else if( "enableSwipeDownGesture" == key ) return swipeDownEnabled;
		else if( "enableSingleTapGesture" == key ) return singleTapEnabled;
		else if( "enableDoubleTapGesture" == key ) return doubleTapEnabled;
		else if( "enableLongPressGesture" == key ) return longPressEnabled;
		else if( "gestureListener" == key ) return gestureListener;
		else if( "autoRow" == key ) return getView() instanceof M2ActiveGridView ? (double)((M2ActiveGridView)getView()).getCursorRow()+1 : 0;
		else if( "autoColumn" == key ) return getView() instanceof M2ActiveGridView ? (double)((M2ActiveGridView)getView()).getCursorColumn()+1 : 0;

		else result = super.lookupSpecial( key );

		return result;
	}

	@Override
	protected boolean
	handleObjectSet(String fieldKey, Object value) {
		boolean result = true;

        // autoRow and autoColumn writes subtract one, turning a script's 1-based value into the
        // grid's 0-based cursor; for example, autoRow = 3 sets cursor row 2. Fractions are
        // truncated by the int cast.
        if( "layoutManager" == fieldKey ) {
            layoutManager = (LayoutManager)value;
        } else if( "gestureListener" == fieldKey ) {
        	gestureListener = (LuaTable)value;
        } else if( "autoRow" == fieldKey ) {
        	((M2ActiveGridView)getView()).setCursorRow((int)(double)(Double)value - 1);
        } else if( "autoColumn" == fieldKey ) {
        	((M2ActiveGridView)getView()).setCursorColumn((int)(double)(Double)value - 1);
        } else {
            result = super
                .handleObjectSet( fieldKey, value );
        }
        return result;
	}

	@Override
	protected boolean
	handleFunctionSet( String eventName, LuaClosure closure ) 
	{
		boolean result = true;

		// Each old callback name still works but logs a deprecation that points scripts to
		// gestureListener.
		if( "panDetected" == eventName ) {
			LogDispatcher.logDeprecated(eventName,LogDispatcher.Kinds.kindCallback,"gestureListener");
			panCallback = closure;
		}
		else if( "swipeDetected" == eventName ) {
			LogDispatcher.logDeprecated(eventName,LogDispatcher.Kinds.kindCallback,"gestureListener");
			swipeCallback = closure;
		}
		else if( "singleTapDetected" == eventName ) {
			LogDispatcher.logDeprecated(eventName,LogDispatcher.Kinds.kindCallback,"gestureListener");
			singleTapCallback = closure;
		}
		else if( "doubleTapDetected" == eventName ) {
			LogDispatcher.logDeprecated(eventName,LogDispatcher.Kinds.kindCallback,"gestureListener");
			doubleTapCallback = closure;
		}
		else if( "longPressDetected" == eventName ) {
			LogDispatcher.logDeprecated(eventName,LogDispatcher.Kinds.kindCallback,"gestureListener");
			longPressCallback = closure;
		}
		else
			result = super.handleFunctionSet( eventName, closure );

		return result;
	}

	@Override
	protected boolean handleBooleanSet(String fieldKey, boolean value) {
		boolean result = true;

		// Only the eight gesture flags are handled here; any other boolean key falls through to
		// the superclass.
		if( "enablePanGesture" == fieldKey )
			panEnabled = value;
		else if( "enableSwipeLeftGesture" == fieldKey )
			swipeLeftEnabled = value;
		else if( "enableSwipeRightGesture" == fieldKey )
			swipeRightEnabled = value;
		else if( "enableSwipeUpGesture" == fieldKey )
			swipeUpEnabled = value;
		else if( "enableSwipeDownGesture" == fieldKey )
			swipeDownEnabled = value;
		else if( "enableSingleTapGesture" == fieldKey )
			singleTapEnabled = value;
		else if( "enableDoubleTapGesture" == fieldKey )
			doubleTapEnabled = value;
		else if( "enableLongPressGesture" == fieldKey )
			longPressEnabled = value;
		else
			result = super.handleBooleanSet(fieldKey,value);

		return result;
	}

	/**
	 * Returns false without posting anything; single taps are reported from onSingleTapConfirmed
	 * instead.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		boolean result = true;
		
		// A disabled double tap returns false. Otherwise the event carries raw screen coordinates
		// passed through toScaledDouble, and it goes either to the listener table or to the
		// closure.
		if( doubleTapEnabled ) {
			if( gestureListener != null ) {
				postScriptEventArgs(gestureListener,"doubleTapDetected",this,ScriptModule.toScaledDouble((int)e.getRawX()),ScriptModule.toScaledDouble((int)e.getRawY()));
			} else {
				postClosureWithArgs(doubleTapCallback, ScriptModule.toScaledDouble((int)e.getRawX()), ScriptModule.toScaledDouble((int)e.getRawY()));
			}
		} else 
			result = false;
		
		return result;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		boolean result = true;
		
		// Same routing as onDoubleTap; the detector delivers this only once the tap cannot become
		// a double tap.
		if( singleTapEnabled ) {
			if( gestureListener != null ) {
				postScriptEventArgs(gestureListener,"singleTapDetected",this,ScriptModule.toScaledDouble((int)e.getRawX()),ScriptModule.toScaledDouble((int)e.getRawY()));
			} else {
				postClosureWithArgs(singleTapCallback, ScriptModule.toScaledDouble((int)e.getRawX()), ScriptModule.toScaledDouble((int)e.getRawY()));
			}
		}
		else
			result = false;
				
		return result;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// The down position is recorded in view-relative coordinates, and it is both the pan
		// origin and the translation baseline for later moves.
		if( panEnabled ) {
			downX = e.getX();
			downY = e.getY();
			pendingDown = true;
		}
		// The down is reported as handled even when panning is off.
		return true;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
		// Long presses post an event only when enabled; this callback returns nothing, so there is
		// no handled flag to report.
		if( longPressEnabled ) {
			if( gestureListener != null ) {
				postScriptEventArgs(gestureListener,"longPressDetected",this,ScriptModule.toScaledDouble((int)e.getRawX()),ScriptModule.toScaledDouble((int)e.getRawY()));
			} else {
				postClosureWithArgs(longPressCallback, ScriptModule.toScaledDouble((int)e.getRawX()), ScriptModule.toScaledDouble((int)e.getRawY()));
			}
		}
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

    /**
     * Threshold in unscaled view pixels, compared directly with differences of MotionEvent.getX
     * and getY.
     */
    final private int SWIPE_MIN_DISTANCE = 100;
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// no swipe events while panning is enabled
		if((e1 != null) && (e2 != null) && !panEnabled) {  
			// Horizontal travel is tested before vertical, so a diagonal fling reports only its
			// horizontal direction. For example, e1.x=300 and e2.x=150 give 150 > 100, which is a
			// left swipe. If that direction is disabled, the vertical tests are skipped and false
			// is returned.
			if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE){
	  
				if( swipeLeftEnabled ) {
					if( gestureListener != null ) {
						postScriptEventArgs(gestureListener,"swipeDetected",this,GESTURE_SWIPE_LEFT,ScriptModule.toScaledDouble((int)e1.getRawX()),ScriptModule.toScaledDouble((int)e1.getRawY()));
					} else {
						postClosureWithArgs(swipeCallback,GESTURE_SWIPE_LEFT,ScriptModule.toScaledDouble((int)e1.getRawX()),ScriptModule.toScaledDouble((int)e1.getRawY()));
					}
					// Returning true marks the fling consumed only when an event was actually
					// posted.
					return true;
				}
			} else if(e1.getX() - e2.getX() < -SWIPE_MIN_DISTANCE) {
				
				if( swipeRightEnabled ) {
					if( gestureListener != null ) {
						postScriptEventArgs(gestureListener,"swipeDetected",this,GESTURE_SWIPE_RIGHT,ScriptModule.toScaledDouble((int)e1.getRawX()),ScriptModule.toScaledDouble((int)e1.getRawY()));
					} else {
						postClosureWithArgs(swipeCallback,GESTURE_SWIPE_RIGHT,ScriptModule.toScaledDouble((int)e1.getRawX()),ScriptModule.toScaledDouble((int)e1.getRawY()));
					}
					return true;
				}
			} else if(e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE)  {
				
				if( swipeUpEnabled ) {
					if( gestureListener != null ) {
						postScriptEventArgs(gestureListener,"swipeDetected",this,GESTURE_SWIPE_UP,ScriptModule.toScaledDouble((int)e1.getRawX()),ScriptModule.toScaledDouble((int)e1.getRawY()));
					} else {
						postClosureWithArgs(swipeCallback,GESTURE_SWIPE_UP,ScriptModule.toScaledDouble((int)e1.getRawX()),ScriptModule.toScaledDouble((int)e1.getRawY()));
					}
					return true;
				}
			} else if(e1.getY() - e2.getY() < -SWIPE_MIN_DISTANCE){
				
				if( swipeDownEnabled ) {
					if( gestureListener != null ) {
						postScriptEventArgs(gestureListener,"swipeDetected",this,GESTURE_SWIPE_DOWN,ScriptModule.toScaledDouble((int)e1.getX()),ScriptModule.toScaledDouble((int)e1.getY()));
					} else {
						postClosureWithArgs(swipeCallback,GESTURE_SWIPE_DOWN,ScriptModule.toScaledDouble((int)e1.getX()),ScriptModule.toScaledDouble((int)e1.getY()));
					}
					return true;
				}
			}  
		}
		return false;
	}

	/**
	 * Pan state shared between onDown and onScroll. lastPanTime starts at zero, so the first
	 * move's elapsed time spans the whole epoch and its velocity comes out near zero.
	 */
	float downX = 0; 
	float downY = 0;
	double lastVelocityX = 0;
	double lastVelocityY = 0;
	private long lastPanTime;
	boolean panning;
	@Override
	public boolean onScroll(MotionEvent e1,	MotionEvent e2, float distanceX, float distanceY) {	
		
		// Generate pending pan.begin event if needed
		if( pendingDown ) {
			// The began event carries the down position, zero velocity, and the down position
			// again through toScaledDouble.
			if( gestureListener != null ) {
				postScriptEventArgs(gestureListener,"panDetected",this,GESTURE_BEGAN,(double)downX,(double)downY,0.0,0.0,ScriptModule.toScaledDouble((int)downX),ScriptModule.toScaledDouble((int)downY));			}
			else {
				postClosureWithArgs(panCallback,GESTURE_BEGAN,(double)downX,(double)downY,0.0,0.0,ScriptModule.toScaledDouble((int)downX),ScriptModule.toScaledDouble((int)downY));
			}

			// Cleared right after posting, so each press produces at most one began event.
			pendingDown = false;
		}
		
		if( (e1 != null) && (e2 != null) ) {
						
			if( panEnabled ) {
				// Only move actions produce a changed event; any other action reaching here posts
				// GESTURE_UNKNOWN with all-zero arguments.
				switch(e2.getAction()) {
				case MotionEvent.ACTION_MOVE:
					panning = true;
					long now = System.currentTimeMillis();
					// Milliseconds since the previous changed event, used as the velocity time
					// base.
					long elapsed = now-lastPanTime;

					// distanceX is the scroll delta since the last callback, which is old minus
					// new, so it is negated to follow the finger. For example, a delta of -20 with
					// 16 ms elapsed gives scaled(20)/16*1000 = 1250 scaled units per second if
					// scaling is 1.
					double velocityX = -ScriptModule.toScaledDouble((int)distanceX)/elapsed*1000.0;
					double velocityY = -ScriptModule.toScaledDouble((int)distanceY)/elapsed*1000.0;
					
					if( gestureListener != null ) {
						// Translation is measured from the down point in view coordinates, while
						// the trailing pair is the current raw screen position.
						postScriptEventArgs(gestureListener,"panDetected",this,GESTURE_CHANGED,ScriptModule.toScaledDouble((int)(e2.getX()-downX)),ScriptModule.toScaledDouble((int)(e2.getY()-downY)),
								velocityX,velocityY,ScriptModule.toScaledDouble((int)e2.getRawX()),ScriptModule.toScaledDouble((int)e2.getRawY()));
					} else {
						postClosureWithArgs(panCallback,GESTURE_CHANGED,ScriptModule.toScaledDouble((int)(e2.getX()-downX)),ScriptModule.toScaledDouble((int)(e2.getY()-downY)),
							velocityX,velocityY,ScriptModule.toScaledDouble((int)e2.getRawX()),ScriptModule.toScaledDouble((int)e2.getRawY()));
					}
					
					// The last velocities and time are kept after each changed event.
					lastVelocityX = velocityX;
					lastVelocityY = velocityY;
					lastPanTime = System.currentTimeMillis();
					break;
					
				default:					
					if( gestureListener != null ) {
						postScriptEventArgs(gestureListener,"panDetected",this,GESTURE_UNKNOWN,0.0,0.0,0.0,0.0,0.0,0.0);
					} else {
						postClosureWithArgs(panCallback,GESTURE_UNKNOWN,0.0,0.0,0.0,0.0,0.0,0.0);
					}
					break;
				}
				
			}
			
			// Scrolls are never reported as consumed, whether or not a pan event was posted.
			return false;
		}
		return false;
	}

	/**
	 * True if any one of the eight gesture flags is set.
	 */
	public boolean isAnyGestureEnabled() {
		return(swipeLeftEnabled || swipeRightEnabled || swipeUpEnabled || swipeDownEnabled || panEnabled || doubleTapEnabled || singleTapEnabled || longPressEnabled);
	}

	@Override
	public void computeWidthBounds() {
		// For a grid, column bounds are computed first so that getMinWidth and getMaxWidth reflect
		// the current items.
		if( getView() instanceof M2ActiveGridView ) {
			M2ActiveGridView l = ((M2ActiveGridView)getView());
			
			l.computeColumnBounds();
			
			// An explicit preferred width of zero or more overrides the grid's own minimum.
			if( preferredWidth >= 0 )
				computedMinWidth = preferredWidth;
			else
				computedMinWidth = l.getMinWidth();
			
			if( this.maximumWidth != null )
				computedMaxWidth = this.maximumWidth;
			else			
				computedMaxWidth = l.getMaxWidth();
			
			// A negative maximum from the grid is widened to maxDimension.
			if( computedMaxWidth < 0 )
				computedMaxWidth  = maxDimension;
			
			// Keeps max at or above min; for example, a preferred width of 200 with a grid maximum
			// of 150 makes the maximum 200.
			computedMaxWidth = Math.max(computedMaxWidth,computedMinWidth);
		} else {
			// For a view that is not a grid, each child computes its width bounds before the
			// superclass runs.
			if( subViews != null ) {
				for(int idx=0; idx<subViews.size(); ++idx) {
					BaseView childView = (BaseView)subViews.get(idx);
					childView.computeWidthBounds();
				}
			}
			
			super.computeWidthBounds();
		}
	}

	@Override
	public void computeHeightBounds(int availableWidth) {

		int hPadding = paddingLeft+paddingRight;

		// Children and the grid get the width inside this view's padding; for example, 320 with
		// padding 10+10 gives 300.
		int parentAvailableWidth = availableWidth-hPadding;

		if( getView() instanceof M2ActiveGridView ) {
			M2ActiveGridView l = ((M2ActiveGridView)getView());

			// Row bounds depend on the width available, so they are computed here rather than with
			// the width bounds.
			l.computeRowBounds(parentAvailableWidth);

			if( preferredHeight >= 0 )
				computedMinHeight = preferredHeight;
			else
				computedMinHeight = l.getMinHeight();
			
			if( this.maximumHeight != null )
				computedMaxHeight = this.maximumHeight;
			else			
				computedMaxHeight = l.getMaxHeight();
			
			if( computedMaxHeight < 0 )
				computedMaxHeight  = maxDimension;
			
			// Same clamp as the width: the maximum height never ends below the minimum.
			computedMaxHeight = Math.max(computedMaxHeight,computedMinHeight);
		} else {
			if( subViews != null ) {
				for(int idx=0; idx<subViews.size(); ++idx) {
					BaseView childView = (BaseView)subViews.get(idx);
					childView.computeHeightBounds(parentAvailableWidth);
				}
			}
			
			super.computeHeightBounds(parentAvailableWidth);
		}
	}

	@Override
	public void onMeasureWidth(int availableWidth) {
		// Both measure hooks cast unconditionally and hand the full available width to the grid.
		M2ActiveGridView gw = (M2ActiveGridView)getView();
		gw.layoutColumns(availableWidth);
	}

	@Override
	public void onMeasureHeight(int availableWidth) {
		M2ActiveGridView gw = (M2ActiveGridView)getView();
		gw.layoutRows(availableWidth);
	}

	@Override
	protected View createView(Context context) {
		// Every LayoutView created through this method is backed by a grid that holds a reference
		// to this object.
		return new M2ActiveGridView(context,this);
	}

	/**
	 * Global across all layout views; volatile so reads from isGridLinesVisible see the latest
	 * value set by a script.
	 */
	private static volatile boolean gridLinesVisible = false;
    public static boolean isGridLinesVisible() { return gridLinesVisible; };

    static boolean relayoutPending = false;

    /**
     * Marks the view and every descendant as needing layout, depth first, so the next measure pass
     * does not reuse cached sizes.
     */
    private static void
    forceLayoutRecursive(View view) {
        view.forceLayout();

        if (view instanceof ViewGroup) {
            ViewGroup container = (ViewGroup)view;
            int childCount = container.getChildCount();

            for( int idx=0; idx<childCount; ++idx )
                forceLayoutRecursive(container.getChildAt(idx));
        }
    }

    protected static void
    scheduleRelayout() {
        // While the flag is set, further calls post nothing, so bursts of column or row changes
        // result in only one posted runnable.
        if( !relayoutPending ) {
            relayoutPending = true;
            // A no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one.
            new Handler().postDelayed( new ResetFlagRunnable(), 10 );
        }
    }

    protected static void
    relayoutView( View view, boolean recursive ) {
        // The current size and position are captured before forcing layout so the view can be
        // re-measured and placed exactly where it was.
        int origWidth = view.getMeasuredWidth();
        int origHeight = view.getMeasuredHeight();

        // A view that has never been measured reports zero, so its layout params size is used
        // instead.
        if( origWidth == 0 ) origWidth = view.getLayoutParams().width;
        if( origHeight == 0 ) origHeight = view.getLayoutParams().height;

        int origLeft = view.getLeft();
        int origTop = view.getTop();

        // With recursive set, every descendant drops its cached layout; otherwise only this view
        // does.
        if( recursive )
            forceLayoutRecursive(view);

        else
            view.forceLayout();

        // EXACTLY specs at the original size make the view re-lay out its contents without
        // changing its own footprint.
        view.measure(
            MeasureSpecs.clampedMeasureSpec(origWidth, MeasureSpec.EXACTLY),
            MeasureSpecs.clampedMeasureSpec(origHeight, MeasureSpec.EXACTLY)
        );
        view.layout(origLeft, origTop, origLeft + origWidth, origTop + origHeight);
        // postInvalidate schedules a redraw and can be called from a non-UI thread.
        view.postInvalidate();
    }

    // Member functions

	protected static final class
	RelayoutFunction
	implements JavaFunction
	{
		public RelayoutFunction() {
		}
	
		@Override
		public int
		call( LuaCallFrame frame, int argCount ) {
			BaseView self;
	
			// Takes self and an optional boolean; when it is absent the relayout is not recursive.
			if( argCount != 1 && argCount != 2 )
				throw new ArgumentCountException(1,argCount,"self");
	
			self = (BaseView)frame.get(0);

            final boolean recursive =
                argCount == 2? (Boolean)frame.get(1) : false;
				
			relayoutView(self.getView(), recursive);

			return 0;
		}
	}

    // Static functions

    private static class
    SetShowGridLinesFunction
    implements JavaFunction
    {
        @Override
        public int
        call( LuaCallFrame frame, int argCount )
        {
            if( argCount != 1 )
                throw new ArgumentCountException( 0, argCount );

            final boolean boolVal = (Boolean)frame.get(0);

            // In a non-debug build a request to show grid lines is silently ignored, while hiding
            // them is always allowed.
            if( !AppConfig.getInstance().isDebugBuild()
                && boolVal )
                return 0;

            gridLinesVisible = boolVal;

			// The whole tree from the client's root view is re-laid out recursively so every grid
			// redraws with the new setting.
			LayoutView.relayoutView(
				M2ActiveClient.getInstance().getRootView().getView(), true
			);

            return 0;
        }
    }

    private static class
    ShowGridLinesFunction
    implements JavaFunction
    {
        @Override
        public int
        call( LuaCallFrame frame, int argCount )
        {
            if( argCount != 0 )
                throw new ArgumentCountException( 0, argCount );

            // Returns one value: the current global grid-line setting.
            frame.push( gridLinesVisible );

            return 1;
        }
    }
    
 // Member functions

	protected static class
	ClearFunction
	implements JavaFunction
	{
		public ClearFunction() {
		}
	
		@Override
		public int
		call( LuaCallFrame frame, int argCount ) {
			BaseView self;
	
			if( argCount != 1 )
				throw new ArgumentCountException(1,argCount,"self");
	
			self = (BaseView)frame.get(0);
	
			// Children are destroyed before the grid layout is reset; unlike removeAllSubViews,
			// the view is cast to a grid without a check.
			self.destroyChildren();			
			
			((M2ActiveGridView)(((LayoutView)frame.get(0)).getView())).resetLayout();

			return 0;
		}
	}

	protected static class
	NewRowFunction
	implements JavaFunction
	{
		public NewRowFunction() {
		}
	
		@Override
		public int
		call( LuaCallFrame frame, int argCount ) {
			// advanceRow moves the grid cursor to a new row, so the next auto-placed view starts
			// there.
			if( argCount != 1 )
				throw new ArgumentCountException(1,argCount,"self");
			
			((M2ActiveGridView)(((LayoutView)frame.get(0)).getView())).advanceRow();

			return 0;
		}
	}

	protected static class
	SetMaxColumnsFunction
	implements JavaFunction
	{
		public SetMaxColumnsFunction() {
		}
	
		@Override
		public int
		call( LuaCallFrame frame, int argCount ) {
			LayoutView self;
	
			if( argCount != 2 )
				throw new ArgumentCountException(3,argCount,"self, max_columns");
	
			self = (LayoutView)frame.get(0);
			
			// Lua numbers arrive as Double; the cast truncates, so 2.7 becomes 2 columns and 0.5
			// is rejected as 0.
			final int maxColumns = (int)(double)(Double)frame.get(1);

			if( maxColumns < 1 )
				throw new IllegalArgumentException("max_columns should be at least 1");
			
			((M2ActiveGridView)(self.getView())).setColumnLimit(maxColumns);

			return 0;
		}
	}

	protected static class
	SetRowHeightFunction
	implements JavaFunction
	{
		public SetRowHeightFunction() {
		}
	
		@Override
		public int
		call( LuaCallFrame frame, int argCount ) {
			LayoutView self;
	
			if( argCount != 3 )
				throw new ArgumentCountException(3,argCount,"self, column, width");
	
			self = (LayoutView)frame.get(0);
			
			final int row = (int)(double)(Double)frame.get(1);

			if( row < 1 )
				throw new IllegalArgumentException("row should be at least 1");
			
			final M2ActiveGridView lw = (M2ActiveGridView)self.getView();

			final Object height = frame.get(2);
			
			// A string height must contain '%' and is passed to the grid unchanged; numbers are
			// converted with toScaledInt.
			if( height instanceof String ) {
				final String heightText = (String)height;
				if( !heightText.contains("%") )
					throw new RuntimeException("text should contain '%' in setRowHeight(r, text)");

				// Rows are 1-based for scripts and 0-based in the grid, so row 1 is stored at
				// index 0.
				lw.setRowProperty( row-1, height );
			} else
				lw.setRowProperty(row-1, ScriptModule.toScaledInt((double)(Double)height));
			
			// The relayout is coalesced through scheduleRelayout rather than run right away, so
			// several size calls can be batched.
			scheduleRelayout();
			
			return 0;
		}
	}

	protected static class
	SetColumnWidthFunction
	implements JavaFunction
	{
		public SetColumnWidthFunction() {
		}
	
		@Override
		public int
		call( LuaCallFrame frame, int argCount ) {
			LayoutView self;
	
			if( argCount != 3 )
				throw new ArgumentCountException(3,argCount,"self, column, width");
	
			self = (LayoutView)frame.get(0);
			
			final int column = (int)(double)(Double)frame.get(1);

			if( column < 1 )
				throw new IllegalArgumentException("column should be at least 1");
			
			final M2ActiveGridView lw = (M2ActiveGridView)self.getView();

			final Object width = frame.get(2);
			
			if( width instanceof String ) {
				final String widthText = (String)width;
				if( !widthText.contains("%") )
					throw new RuntimeException("text should contain '%' in setColumWidth(c, text)");

				// Same rule as row heights: percentage text passes through as-is, and column 1
				// maps to index 0.
				lw.setColumnProperty( column-1, width );
			} else
				lw.setColumnProperty(column-1, ScriptModule.toScaledInt((double)(Double)width));
			
			scheduleRelayout();
			
			return 0;
		}
	}

	protected static class
	RemoveAllSubViewsFunction
	implements JavaFunction
	{
		public RemoveAllSubViewsFunction() {
		}
	
		@Override
		public int
		call( LuaCallFrame frame, int argCount ) {
			BaseView self;
	
			if( argCount != 1 )
				throw new ArgumentCountException(1,argCount,"self");
	
			self = (BaseView)frame.get(0);
	
			self.destroyChildren();
	
			// Grid items are cleared only when the backing view really is a grid.
			if( self.getView() instanceof M2ActiveGridView )
				((M2ActiveGridView)self.getView()).clearItems();
			
			return 0;
		}
	}

	protected static class
	StackViewFunction
	implements JavaFunction
	{
		public StackViewFunction() {
		}
	
		@Override
		public int
		call( LuaCallFrame frame, int argCount ) {
			LayoutView self;
			
			// Accepted forms: (self, view), (self, view, align), (self, view, row, col, rows,
			// cols) and the same with align; align is always the last argument.
			if( argCount != 2 && argCount != 3 && argCount != 6 && argCount != 7 )
				throw new ArgumentCountException(3,argCount,"self, view [,align]");
	
			self = (LayoutView)frame.get(0);
			
			final M2ActiveGridView glm = (M2ActiveGridView)self.getView();

			final BaseView sv = (BaseView)frame.get(1);
			
			String alignText = "";
			if( argCount == 3 || argCount == 7  )
				alignText = (String)frame.get(argCount-1);

			if( argCount == 6 || argCount == 7 ) {
				// Row and column are shifted to 0-based, while the span counts rows and columns
				// are passed unchanged.
				int row = (int)(double)(Double)frame.get(2)-1;
				int col = (int)(double)(Double)frame.get(3)-1;
				int rows = (int)(double)(Double)frame.get(4);
				int columns = (int)(double)(Double)frame.get(5);
				
				// In both branches the view is added as a subview before the grid places it.
				self.addSubView(sv);

				glm.addViewAtOffset(sv,row,col,rows,columns,alignText);
			} else {
				
				self.addSubView(sv);

				glm.addView(sv,alignText);
			}
		
			return 0;
		}
	}

	protected static class
	SpanViewFunction
	implements JavaFunction
	{
		public SpanViewFunction() {
		}
	
		@Override
		public int
		call( LuaCallFrame frame, int argCount ) {
			LayoutView self;
			
			if( argCount != 4 && argCount != 5 )
				throw new ArgumentCountException(5,argCount,"self, view, rowspan, columnspan, [align]");
	
			self = (LayoutView)frame.get(0);
			
			final M2ActiveGridView glm = (M2ActiveGridView)self.getView();

			final BaseView sv = (BaseView)frame.get(1);
			
			String alignText = "";
			if( argCount == 5  ) alignText = (String)frame.get(4);
			// Spans are truncated to whole numbers by intValue; the view is auto-placed at the
			// grid's cursor.
			final int rows = ((Double)frame.get(2)).intValue();
			final int columns = ((Double)frame.get(3)).intValue();
				
				self.addSubView(sv);

				glm.addViewAutoPlaceSpan(sv,rows,columns,alignText);
		
			return 0;
		}
	}

	protected static class
	AddViewFunction
	implements JavaFunction
	{
		public AddViewFunction() {
		}
	
		@Override
		public int
		call( LuaCallFrame frame, int argCount ) {
			LayoutView self;
			int row, col;

			if( argCount < 2 || argCount > 7 )
				throw new ArgumentCountException(7,argCount,"self, view, row, column, [align] / self, view, row, column, rowspan, columnspan, [align]");
	
			self = (LayoutView)frame.get(0);
			
			final M2ActiveGridView glm = (M2ActiveGridView)self.getView();

            // If no row / column, default to autoplace and return
			final BaseView sv = (BaseView)frame.get(1);
			
            // With two or three arguments the view is auto-placed; a third argument is then the
            // alignment text.
            if( argCount <= 3 ) {
            	
                String alignText = "";
                if( argCount == 3  ) alignText = (String)frame.get(2);
                
                self.addSubView(sv);

                glm.addViewAutoPlace(sv,alignText);
    				
            } else {
            
                // Now, we will have a row / column
                row = ((Double)frame.get(2)).intValue();
                // Positions are truncated by intValue and stay 1-based until the addViewAt call.
                col = ((Double)frame.get(3)).intValue();
    			
        		String alignText = "";
        		// With five arguments the fifth is align; with six or seven it is the row span
        		// instead, and align moves to the seventh.
        		if( argCount == 5  ) alignText = (String)frame.get(4);
        			
        		int rs = 1, cs = 1;
        			
        		if( argCount >= 6 ) {
                        rs = ((Double)frame.get(4)).intValue();
                        cs = ((Double)frame.get(5)).intValue();
                    }
    
        			if( argCount == 7 ) alignText = (String)frame.get(6);
        			
        			// The position is checked before addSubView, so an invalid row or column
        			// leaves the view unattached. For example, addView(self, v, 2, 3) reaches
        			// addViewAt(v, 1, 2, 1, 1, "").
        			if( row < 1 || col < 1 )
        				throw new IllegalArgumentException("row and column should be at least 1");
	        		self.addSubView(sv);
	    			
	        		glm.addViewAt(sv,row-1,col-1,rs,cs,alignText);
            	}
    		
			return 0;
		}
	}

	protected static class AddSpacerFunction implements JavaFunction {
		public AddSpacerFunction() {}
	
		@Override
		public int
		call( LuaCallFrame frame, int argCount ) {
			// The self argument is cast before the argument count is checked.
			final M2ActiveGridView glm = (M2ActiveGridView)((LayoutView)frame.get(0)).getView();

			// Sizes at zero or above give a fixed size with min equal to max after toScaledInt.
			// Values from -1.5 up to just below zero stretch from 0 to maxDimension, so -1 gives a
			// stretching spacer while -2 gives a maximum of -2.
			if( argCount == 3 ) {  // no row and column, we have an auto-place
				final double width = (Double)frame.get(1);
				final double height = (Double)frame.get(2);
				int minWidth = 0, minHeight = 0, maxWidth = 0, maxHeight = 0;
				
				// below -1.5 the maximum becomes -2, other negative values take the maximum dimension
				if( width < -1.5 ) {
					minWidth = 0;
					maxWidth = -2;
				}
				else if( width < 0 ) 
				{
					minWidth = 0;
					maxWidth = BaseView.maxDimension;
				}
				else
					maxWidth = minWidth = ScriptModule.toScaledInt(width);
				
				if( height < -1.5 ) {
					minHeight = 0;
					maxHeight = -2;
				}
				else if( height < 0 ) 
				{
					minHeight = 0;
					maxHeight = BaseView.maxDimension;
				}
				else
					maxHeight = minHeight = ScriptModule.toScaledInt(height);
				
				// The min and max pairs built above go to the grid as spacer bounds at the cursor
				// position.
				glm.addSpacerAutoPlace(minWidth, minHeight, maxWidth, maxHeight);
			}
			else if( argCount == 5 ) {  // we have a row and a column
				final int row = (int)(double)(Double)frame.get(1);
				final int column = (int)(double)(Double)frame.get(2);
				final double width = (Double)frame.get(3);
				final double height = (Double)frame.get(4);
				int minWidth = 0, minHeight = 0, maxWidth = 0, maxHeight = 0;
				
				// Row and column must be 1-based, and they are shifted to 0-based only when passed
				// to addSpacerAt.
				if( row < 1 || column < 1 )
					throw new IllegalArgumentException("row and column should be at least 1");
				
				// below -1.5 the maximum becomes -2, other negative values take the maximum dimension
				if( width < -1.5 ) {
					minWidth = 0;
					maxWidth = -2;
				}
				else if( width < 0 ) 
				{
					minWidth = 0;
					maxWidth = BaseView.maxDimension;
				}
				else
					maxWidth = minWidth = ScriptModule.toScaledInt(width);
				
				if( height < -1.5 ) {
					minHeight = 0;
					maxHeight = -2;
				}
				else if( height < 0 ) 
				{
					minHeight = 0;
					maxHeight = BaseView.maxDimension;
				}
				else
					maxHeight = minHeight = ScriptModule.toScaledInt(height);
				
				// Same size rules as the auto-placed form, applied at an explicit cell.
				glm.addSpacerAt(row-1, column-1, minWidth, minHeight, maxWidth, maxHeight);
			}
			else
					throw new ArgumentCountException(5,argCount,"self, [row, column,] width, height");
			
			return 0;
		}
	}
}
