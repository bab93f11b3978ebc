package com.jallador.m2active.client.android.d.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.ui.ClickThrottle;
import com.jallador.m2active.client.android.ui.MeasureSpecs;
import com.jallador.m2active.client.android.ui.TableView;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Open TableView implementation contains a ListView
 * display the data. So create a ListView in the
 * framework to simulate it.
 *
 * Added: Pull-To-Refresh support to this ListView.
 *
 */
public class TableListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * Screen density used to convert dp to pixels.
	 */
	final float density = getResources().getDisplayMetrics().density;
	
	private final int baseSize = 30;
	private boolean inLayout=false;
	//Pull down refresh
	private int touchStartY;
	private OnScrollListener userScrollListener;	
	private RotateAnimation rotateUp;
	private RotateAnimation rotateDown;
	
	//At the status currently refreshing is pull-to-refresh
	private final static int REFRESHING=3;
	//Header pulled far enough; releasing starts a refresh
	private final static int RELEASE_TO_REFRESH=2;
	//At the status currently pulling the pull-to-refresh
	private final static int PULLING=1;
	
	private final TableView heightProvider;
	private RelativeLayout headerContainer;
	private ProgressBar progressSpinner;
	private LinearLayout headerLayout;
	private boolean pinnedToTop;
	private TextView statusText;
	private ImageView arrowImage;
	
	//Header text shown while pulling
	private String pullText = "Pull to refresh...";
	//Header text shown when releasing would start a refresh
	private String releaseText = "Release to refresh...";
	//Header text shown while refreshing
	private String refreshingText = "Refreshing...";
	//Arrow icon shown in the header
	
	private final Drawable arrowDrawable;
	
	// Whether the header can be dragged for pull-to-refresh
	private boolean refreshEnabled = false;
	
	private int scrollState = 0;
	private int headerHeight = 0;
	private int hiddenPadding = 0;
	private int state;
	private ScrollListener scrollListener = null;
	private Dictionary heightCache = new Hashtable();
	
	/**
	 * Creates a new TableListView to be the view.
	 */
	public TableListView(Context context, TableView heightProvider) {
		super(context);
		this.heightProvider=heightProvider;
		
		arrowDrawable = M2ActiveClient.getInstance().getResources().getDrawable(android.R.drawable.ic_menu_more);
		
		//Set listView top height
		initViews(context);
		//Record initial coordinates
		touchStartY=0;
	}
	
	/**
	 * Needs at least one laid-out child, because getChildAt(0) returns null otherwise. Position 0
	 * is the header, so list position i is row i-1 of heightProvider. Example: first visible
	 * position 3, child top -12, rows 0 and 1 are 40 and 50 px, giving 12 + 40 + 50 = 102.
	 */
	public int measureScrolledOffset() {
    	final int top = getChildAt(0).getTop();
    	int tally = -top;
    	
    	//What height Tally
    	for(int i = 1; i < getFirstVisiblePosition(); i++) {
    		// Heights are cached per list position, so each row's height is asked of
    		// heightProvider only once until clearHeightCache.
    		Integer ht = (Integer)heightCache.get(i);
    		if (ht==null){
        		ht = heightProvider.getItemHeight(i-1);
        		heightCache.put(i, ht);
    		}
    		tally = (ht!=null ? ht.intValue() : 0) + tally;
    	}
    	
    	return tally;
    }
    
    /**
     * Clear the measured list of item heights.
     */
    public void clearHeightCache() {
    	// Empties the cache so every height is asked of heightProvider again on the next
    	// measurement.
    	Enumeration it = heightCache.keys();
    	while (it.hasMoreElements()){
    		Integer key=(Integer)it.nextElement();
    		heightCache.remove(key);
    	}
    }
    
	/**
	 * True only while super.onLayout is running.
	 */
	public boolean isLayingOut() {
		return inLayout;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		inLayout =true;
		super.onLayout(changed, l, t, r, b);
		inLayout =false;
	}
	
	public void setScrollListener(ScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// ListView scrolls by moving its children, so the t it reports does not follow the list.
		// It is replaced by the summed offset, and the replaced value also goes to super.
		if (scrollListener != null) {
			t = measureScrolledOffset();
			scrollListener.onScrollChanged(l, t, oldl, oldt);
		}
		super.onScrollChanged(l, t, oldl, oldt);
		ClickThrottle.markTriggered();
	}
	
	/**
	 * Initialize ListView top
	 */
	private void initViews(Context context) {
		// Flips the arrow 180 degrees about its centre in 250 ms. setFillAfter keeps it flipped
		// until clearAnimation.
		rotateUp = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateUp.setInterpolator(new LinearInterpolator());
		rotateUp.setDuration(250);
		rotateUp.setFillAfter(true);
		
		rotateDown = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateDown.setInterpolator(new LinearInterpolator());
		rotateDown.setDuration(250);
		rotateDown.setFillAfter(true);
		
		headerContainer = new RelativeLayout(context);
		final AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// The height is fixed at 50 dp, overriding the FILL_PARENT passed above.
		headerParams.height = dpToPx(50);
		headerContainer.setLayoutParams(headerParams);
		headerContainer.setPadding(dpToPx(baseSize), 0, 0, 0);
		headerContainer.setGravity(Gravity.CENTER);
		
		final LinearLayout spacer = new LinearLayout(context);
		spacer.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(baseSize), LayoutParams.FILL_PARENT));
		spacer.setGravity(Gravity.CENTER);
		
		
		// The spinner stays GONE until startRefreshing swaps it in for the arrow.
		progressSpinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		final LinearLayout.LayoutParams progParams = new LinearLayout.LayoutParams(dpToPx(20), dpToPx(20));
		progParams.gravity = Gravity.CENTER;
		progressSpinner.setLayoutParams(progParams);
		progressSpinner.requestLayout(); 
		progressSpinner.setIndeterminate(true);
		progressSpinner.setVisibility(View.GONE);
		
		statusText = new TextView(context);
		final LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		textParams.gravity = Gravity.CENTER;
		statusText.setLayoutParams(textParams);
		statusText.setGravity(Gravity.CENTER);		
		
		arrowImage = new ImageView(context);
		final LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(dpToPx(30), dpToPx(30));
		arrowParams.gravity = Gravity.CENTER;
		arrowImage.setLayoutParams(arrowParams);
		arrowImage.setImageDrawable(arrowDrawable);
		
		state = PULLING;
								
		spacer.addView(arrowImage);
		spacer.addView(progressSpinner);
		headerContainer.addView(spacer);
		headerContainer.addView(statusText);
		// The header stays invisible until setRefreshing(true).
		headerContainer.setVisibility(View.GONE);
		
		headerLayout = new LinearLayout(context);
		headerLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		headerLayout.addView(headerContainer);
		
		// Added while no adapter is set yet. It takes position 0 and is not selectable, which is
		// why setSelection(1) means the first real row.
		addHeaderView(headerLayout, null, false);
		
		// Goes through super because this class's own setOnScrollListener only stores the caller's
		// listener. This view stays the real listener and forwards events to it.
		super.setOnScrollListener(this);			
		
		// Measured ahead of the first layout so the header height is known at once. Example: at
		// density 2 the header is 100 px and hiddenPadding is -100, which pushes it fully above
		// the list.
		measureView(headerContainer);
		
		headerHeight = headerContainer.getMeasuredHeight();
		hiddenPadding = -headerHeight;
	}
	
	public void setRefreshing(boolean refresh){
		refreshEnabled = refresh;
		if (refresh) {
			headerContainer.setVisibility(View.VISIBLE);
			headerLayout.setPadding(headerLayout.getPaddingLeft(), -headerHeight, headerLayout.getPaddingRight(), headerLayout.getPaddingBottom());
		} else {
			headerContainer.setVisibility(View.GONE);
		}
	}
	
	private int dpToPx(int dp) {
		// Rounds to the nearest pixel. Example: 30 dp at density 1.33 gives 39.9 + 0.5, which
		// truncates to 40.
		return (int)(dp * density  + 0.5f);
	}
	
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// Width is measured against an unspecified parent of size 0. Height is exact when the
		// params give a positive height and unspecified otherwise.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpecs.clampedMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpecs.clampedMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}
	
	@Override
	public void setAdapter(ListAdapter adapter){
		super.setAdapter(adapter);
    }
	
	@Override
	public void setOnScrollListener(OnScrollListener listener){
		// Stores the caller's listener and does not replace this view as the registered one.
		// Events reach the caller after this view's own handling.
		userScrollListener = listener;
	}
	
	/**
	 * Shows the header in its refreshing state.
	 */
	public void startRefreshing() {
		// Repeated calls while REFRESHING are ignored. Zero top padding shows the whole header.
		if (state!=REFRESHING) {
			arrowImage.setVisibility(View.GONE);
			arrowImage.setImageDrawable(null);
			progressSpinner.setVisibility(View.VISIBLE);
			statusText.setText(refreshingText);
			state = REFRESHING;
			headerLayout.setPadding(headerLayout.getPaddingLeft(), 0, headerLayout.getPaddingRight(), headerLayout.getPaddingBottom());
		}
	}
	
	/** 
	 * reset header, hide header, restore Header top text "Pull-To-Refresh", show the arrow and hide the progress spinner
	 */	
	private void resetHeader() {
		hideHeader();
		state = PULLING;
		
		statusText.setText(pullText);
		arrowImage.setImageDrawable(arrowDrawable);
		// Drops the fill-after rotation so the arrow is back in its unrotated pose.
		arrowImage.clearAnimation();
		progressSpinner.setVisibility(View.GONE);
		arrowImage.setVisibility(View.VISIBLE);
				
		headerLayout.setPadding(headerLayout.getPaddingLeft(), -headerHeight, headerLayout.getPaddingRight(), headerLayout.getPaddingBottom());
	}
		
	/**
	 * Capture and listen to scrolling events
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		
		if (this.scrollState== SCROLL_STATE_IDLE) {
			// Pinning to the top lasts only until scrolling stops.
			pinnedToTop = false;
		}
		
		if (userScrollListener != null) {
			userScrollListener.onScrollStateChanged(view, scrollState);
		}
	}
	
	/**
	 * Resets the header to its hidden pull state.
	 */
	public void completeRefresh(){
		
		// Must be called once a refresh ends. Until then state stays REFRESHING, and drags and
		// header updates in onScroll are ignored.
		resetHeader();
	}
	
	/**
	 * Set the header texts. There are three kinds of text, respectively:
	 * 
	 * 1. pull-to-refresh initial text
	 * 
	 * 2. text shown when releasing would start a refresh
	 * 
	 * 3. status text when refreshing
	 */
	public void setLabels(String pull, String release, String refreshing) {
		pullText = pull;
		releaseText = release;
		refreshingText = refreshing;
		
		statusText.setText(pullText);
	}
	
	/**
	 * Main responsibility to control pull-to-refresh, in pull-to-refresh process, it
	 * should first be initiated by the user, so in this listener, can not trigger request loading more data. 
	 * 
	 * However, in sliding process, you can modify the title text and style according to the latest status of header 
	 * (finished / not yet finished), you can also modify the status of header.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The header's bottom edge decides the state. Reaching headerHeight means it is fully
		// pulled out (RELEASE_TO_REFRESH, "release" text). Falling back below it returns to
		// PULLING. Each transition runs its animation only once.
		if (state!=REFRESHING) {
			// Stay in touch scroll state
			if (firstVisibleItem==0) {
				// Pull-to-refresh from opening to top
				if (headerLayout.getBottom()>=headerHeight&&state!=RELEASE_TO_REFRESH) {
					statusText.setText(releaseText);
					arrowImage.clearAnimation();
					arrowImage.startAnimation(rotateUp);
					state = RELEASE_TO_REFRESH;
				} else if (headerLayout.getBottom()<headerHeight&&state!=PULLING) {
					statusText.setText(pullText);
					arrowImage.clearAnimation();
					arrowImage.startAnimation(rotateDown);
					state = PULLING;
				}
			} else {
				// If it is not at the top of the list to hide header
				resetHeader();
			}
		} else if (scrollState == OnScrollListener.SCROLL_STATE_FLING && firstVisibleItem==0 && state!=REFRESHING) {
			setSelection(1);
			pinnedToTop = true;
		} else if (pinnedToTop && scrollState == OnScrollListener.SCROLL_STATE_FLING) {
			// If user has not yet cancelled loading and is still base scrolling, continue holding at top
			setSelection(1);
		}
		
		// The caller's listener always hears the event, after the header handling.
		if (userScrollListener != null) {
			userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
	
	/**
	 * Intercept touch event
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction()){
        case MotionEvent.ACTION_DOWN:
        	// dispatchTouchEvent sees every DOWN, even one a row consumes, so the drag origin is
        	// always set.
        	touchStartY = (int)ev.getY();
        	break;
        default:
        	break;
		}
		return super.dispatchTouchEvent(ev);
	}
	/**
	 * Intercept touch events
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Any touch ends pinning to the top.
		pinnedToTop = false;
		
		switch( ev.getAction() )
		{
			case MotionEvent.ACTION_UP:				
				// Restore the scroll bar hidden while dragging
				if (!isVerticalScrollBarEnabled()){
					setVerticalScrollBarEnabled(true);
				}
				if (getFirstVisiblePosition()==0&&state!=REFRESHING){
					// Header pulled far enough: start refreshing
					if( headerLayout.getBottom()>=headerHeight&&state==RELEASE_TO_REFRESH ) {
						startRefreshing();
						// load data
						heightProvider.refreshTriggered();
					} else {
						// Otherwise hide the header again
						resetHeader();
						setSelection(1);
					}
				}
			break;
			case MotionEvent.ACTION_MOVE:
				// Dragging moves the header only while refresh is enabled and no refresh is
				// running.
				if (state!=REFRESHING&&refreshEnabled) {
					dragHeader(ev);
				}
			
		}
		
		return super.onTouchEvent( ev );
	}
	
	/**
	 * Pull header
	 */
	private void dragHeader(MotionEvent ev) 
	{			
		final int count = ev.getPointerCount();
		
		// Hide the scroll bar while the header is dragged
		if (isVerticalFadingEdgeEnabled()){
			setVerticalScrollBarEnabled(false);
		}
										
		// Each pointer overwrites the padding, so the last pointer wins.
		for( int i = 0 ; i < count; i++ ) {		
			// Top padding follows the finger, clamped to [-headerHeight, 0]. Example: header 100
			// px, down at y 200, now at 260 gives 260 - 100 - 200 = -40, leaving 60 px of header
			// visible.
			final int y = (int)ev.getY( i ) + (-headerHeight) - touchStartY;
			
			int h;
			if( y > 0 ) {
				h=0;
			} else if( y < -headerHeight ) {
				h=-headerHeight;
			} else{
				h=y;
			}
			
			headerLayout.setPadding(headerLayout.getPaddingLeft(), h, headerLayout.getPaddingRight(), headerLayout.getPaddingBottom());			
		}
		
	}
	
	/**
	 * Hide header
	 */
	private void hideHeader() {
		// Simply hide the listView header (by setting negative padding top)
		headerLayout.setPadding(headerLayout.getPaddingLeft(), hiddenPadding, headerLayout.getPaddingRight(), headerLayout.getPaddingBottom());		
	}
}
