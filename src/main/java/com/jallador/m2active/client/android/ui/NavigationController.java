package com.jallador.m2active.client.android.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.layout.DisposableRegistry;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

import java.util.Stack;

/**
 * NavigationController works like a container for pushing other views onto a stack. It contains within it a LinearLayout for holding the current active sub view.
 */
@SuppressWarnings("rawtypes")
public class NavigationController extends ControllerView {
	
	private static final String logTag = NavigationController.class.getSimpleName();
	
	private FrameLayout placeholderFrame;
	private ControllerView activeController = null;
	/**
	 * Set while a push or pop animation runs; pushes, pops, key events and touches are refused or
	 * absorbed until it clears.
	 */
	private boolean transitioning = false;	//Flag so that we don't allow next or previous during one while another is still being processed.
	
	//Animation values and callback	
	private final long animationDuration = 400;
	
	private final Stack controllerStack = new Stack();	
	private final Animation.AnimationListener animationListener = new AnimationEndListener(this);
		
	// Define animation transitions
	private final Animation slideOutToLeft = new TranslateAnimation(
	    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
	    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f	    
	    );
	
	{
		// All four slides share one listener whose end callback clears the transitioning flag.
		slideOutToLeft.setDuration(animationDuration);
		slideOutToLeft.setAnimationListener(animationListener);
	}
	
	/**
	 * Incoming views slide relative to the parent width; outgoing ones slide by their own width.
	 */
	private final Animation slideInFromRight = new TranslateAnimation(
	    Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
	    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f	    
	    );
	
	{
		slideInFromRight.setDuration(animationDuration);
		slideInFromRight.setAnimationListener(animationListener);
	}
	
	
	private final Animation slideOutToRight = new TranslateAnimation(
	    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
	    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f	    
	    );
	
	{
		slideOutToRight.setDuration(animationDuration);
		slideOutToRight.setAnimationListener(animationListener);
	}
	
	private final Animation slideInFromLeft = new TranslateAnimation(
	    Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
	    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f	    
	    );
	
	{
		slideInFromLeft.setDuration(animationDuration);
		slideInFromLeft.setAnimationListener(animationListener);
	}	
	
	@Override public String getModuleName() { return "NavigationControllerView"; }
		
	@Override
	protected View createView(Context context) {
		LinearLayout controllerLayout = new ControllerLayout(context, this);
		controllerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		controllerLayout.setOrientation(LinearLayout.VERTICAL);
		controllerLayout.setFocusable(true);
		controllerLayout.setFocusableInTouchMode(true);
		controllerLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		// Focus is taken so key events reach ControllerLayout.dispatchKeyEvent for Back handling.
		controllerLayout.requestFocus(); // so that key events get forward through

		return controllerLayout;
	}
	
	/**
	 * Hide and detach the current view if there is one. Set the controller and add it. Attach the current view if there is one. Show the current view. 
	 */
	public boolean pushController(ControllerView controllerView) {
		// Returns false rather than queueing while an animation is still running.
		if(isTransitioning())
			return false;	//<--------------------
		
		// The flag stays set until the slide animation ends, unless this is the first controller,
		// where it is cleared below.
		transitioning = true;
		
		boolean hasExistingContainer = false;
		
		controllerView.navigationController = this;
		// The view is loaded first because the animation setup below needs getView.
		controllerView.postOnLoad();
		 
		// Hide the existing container, if there is one.
		if(controllerStack.size() > 0)
			hasExistingContainer = true;
					
		//Get the active controller. If there is none, no transition.
		if(hasExistingContainer) {
			activeController = (ControllerView) controllerStack.lastElement();
			
			activeController.getView().setAnimation(slideOutToLeft);
			activeController.getView().getAnimation().start();
			
			controllerView.getView().setAnimation(slideInFromRight);
			controllerView.getView().getAnimation().start();	
			
			//Need to run this ourselves if there is a start listener involved.
			animationListener.onAnimationStart(slideInFromRight);		
						
		}
							
		// A controller can only have one parent.
		if(controllerView.parent != null) {
			// A controller can only sit on one stack; reusing it throws.
			throw new RuntimeException("Double parented view");
		}
		
		// parent is set even though the real view parent is this layout, so lifecycle events reach
		// the controller.
		controllerView.parent = this; // pseudo-parent for lifecycle events
		controllerStack.add(controllerView);
		
		// The new controller is attached only when this controller is in lifecycle state 0 or 1.
		if(lifecycleState == 0 || lifecycleState == 1)
			controllerView.attach(); 

		LinearLayout parentLayout = (LinearLayout)getView();
		// Only the top child is replaced; the placeholder frame is never removed.
		if(parentLayout.getChildCount() > 0) {
			// clobber the old child
			View oldChild = parentLayout.getChildAt(parentLayout.getChildCount() - 1);
			if(!oldChild.equals(placeholderFrame))
				parentLayout.removeView(oldChild);
		}
		
		// attach for real now that we're in the layout
		subViews.add(controllerView);
		parentLayout.addView(controllerView.getView());	
		
		// redirect the focus so that keys will come back through
		parentLayout.requestFocus();
		
		// In lifecycle state 1 the controller is registered for disposal once this view is laid
		// out.
		if(lifecycleState == 1) 
			DisposableRegistry.getInstance().addDisposable(view, controllerView);
					
		if(hasExistingContainer) {
			// if we have a controller active, we'll set it to DETACHED immediately, but keep the animation playing
			activeController.hide();
			activeController.detach();
			subViews.remove(activeController);
		}
		else {
			transitioning = false;
		}
		
		// Kill the keyboard if it's still active
		if(M2ActiveClient.keyboardShowing) {	
			InputMethodManager imm = (InputMethodManager)M2ActiveClient.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(M2ActiveClient.getInstance().getRootView().getView().getWindowToken(), 0);
		}
		
		return true;
	}
	
	@Override
	public void addSubView(BaseView view) {
		throw new RuntimeException("addSubView should not be called on a NavigationController. Use pushControllerView instead.");
	}
	
	/**
	 * Hide and detach the current controller. Destroy its view and attach the previous controller to the view.
	 */
	public boolean popController() {		
		// Returns false during a transition, so script calls may fail and report false.
		if(isTransitioning())
			return false;	//<--------------------
				
		transitioning = true;					
	
		boolean popped;
		
		//Remove the top view, move to panel
		if(controllerStack.size() > 1) {						
	
			// the old view is now the last in the stack
			ControllerView controller = ((ControllerView)controllerStack.lastElement());
			controllerStack.remove(controller);
			subViews.remove(controller);
			
			if(controllerStack.size() > 0) {
				activeController = (ControllerView) controllerStack.lastElement();
				activeController.attach();
														
				controller.getView().setAnimation(slideOutToRight);
				controller.getView().getAnimation().start();
				
				activeController.getView().setAnimation(slideInFromLeft);
				activeController.getView().getAnimation().start();
				
				LinearLayout parentLayout = (LinearLayout)getView();
				if(parentLayout.getChildCount() > 0) {
					// clobber the old child
					View oldChild = parentLayout.getChildAt(parentLayout.getChildCount() - 1);
					if(!oldChild.equals(placeholderFrame))
						parentLayout.removeView(oldChild);
				}
								
				// attach for real now that we're in the layout
				parentLayout.addView(activeController.getView());
				subViews.add(activeController);
				parentLayout.requestFocus();	
				
				
				//Add the top view back
				activeController.show();
			}								
						
			// Nested navigation controllers are not hidden and detached here.
			if(!(controller instanceof NavigationController)) {
				controller.hide();
				controller.detach();
			}
			
			// Unloading waits for the animation duration so the outgoing view stays visible during
			// its slide.
			M2ActiveClient.mainHandler.postDelayed(new TeardownControllerRunnable(this, controller), animationDuration);
			popped = true;
		} else {
			transitioning = false;
			popped = false;
		}
		
		// Kill the keyboard if it's still active
		if(M2ActiveClient.keyboardShowing) {
			InputMethodManager imm = (InputMethodManager)M2ActiveClient.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(M2ActiveClient.getInstance().getRootView().getView().getWindowToken(), 0);
		}
		
		return popped;
	}
	
	/**
	 * Unload all of the controllers between the root and the top.
	 * Remove them from the controller list, then pop the top one.
	 */
	public void popToRootController() {
		if(controllerStack.size() > 1) { // guard, should not do this otherwise
			// all but the root and the top
			for(int i = controllerStack.size() - 2; i > 0; i--) { // start with the one just below the top
				ControllerView container =  (ControllerView)controllerStack.get(i);
				container.postUnload();
				container.removeFromParent();
				controllerStack.remove(i);
			}			
			
			// just pop the top guy normally
			popController();
		}
	}
	
	/*
	 * Getters and setters
	 */
	
	/**
	 * Indicates if the view is currently transitioning between controllers or not
	 */
	public boolean isTransitioning() {
		return transitioning;
	}
	
	/**
	 * Allows external callers to change the transition state. 
	 * Other components should use it with extreme care.
	 */
	protected void setTransitioning(boolean transitionState) {
		transitioning = transitionState;
	}	
	
	@Override
	protected boolean handleObjectSet(String key, Object value) {
		if("titleBarColor" == key) {
			LogDispatcher.logWarning(logTag, key + " is unsupported in the Android runtime.");
			return true;
		}
		else
			return super.handleObjectSet(key, value);
	}
	
	@Override
	protected boolean handleBooleanSet(String key, boolean value) {
		if("navigationBarHidden" == key) {
			LogDispatcher.logWarning(logTag, key + " is unsupported in the Android runtime.");
			return true;
		}
		else
			return super.handleBooleanSet(key, value);
	}
	
	@Override
	protected Object lookupSpecial(String key) {
		// Unsupported keys log a warning and read as null.
		if("navigationBarHidden" == key || "titleBarColor" == key) {
			LogDispatcher.logWarning(logTag, key + " is unsupported in the Android runtime.");
			return null;
		}
		else
			return super.lookupSpecial(key);
	}
	
	@Override
	public ButtonView findFirstChildOfType() {
		// return the top's value
		if(controllerStack.size() > 0)
			return ((ControllerView)controllerStack.get(controllerStack.size() - 1)).findFirstChildOfType();
		else
			return null;
	}
	
	@Override
	public void onMeasureWidth(int measureMode) {
		// lastElement throws on an empty stack, so measuring needs at least one pushed controller.
		ControllerView controller = (ControllerView)controllerStack.lastElement();
		controller.onMeasureWidth(measureMode);
	}
	
	@Override
	public void onMeasureHeight(int measureMode) {
		ControllerView controller = (ControllerView)controllerStack.lastElement();
		controller.onMeasureHeight(measureMode);
	}
	
	public static void register() {
		BaseView.registerClass("NavigationControllerView", NavigationController.class);		
		BaseView.inheritClass("ControllerView");
		
		// static commands
		BaseView.defineFunction("newWithRootController", new NewWithRootCommand());
		BaseView.defineFunction("popControllerView", new PopCommand());
		BaseView.defineFunction("pushControllerView", new PushCommand());		
		BaseView.defineFunction("popToRoot", new PopToRootCommand());
		
		// properties
		registerName("titleBarColor");
		registerName("navigationBarHidden");
		
		commitClass();				
	}
	
	static protected class NewWithRootCommand implements JavaFunction {
		@Override
		public int call(LuaCallFrame args,
				int argumentCount) {
			if(argumentCount == 1) {
				ControllerView rootController = (ControllerView)args.get(0);
				NavigationController controller = new NavigationController();
				// Pushing onto a fresh controller with an empty stack never animates, so the
				// transition ends at once.
				controller.pushController(rootController);
							
				args.push(controller);
				return 1;
			}
			else 
				throw new ArgumentCountException(1, argumentCount, "rootController");
		}
	}	
	
	static protected class PopCommand implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int argumentCount) {
			if(argumentCount == 1) {
				
				NavigationController self = (NavigationController)args.get(0);
				boolean result = self.popController();
				
				args.push(Boolean.valueOf(result));
				return 1;
			}
			else
				throw new ArgumentCountException(1, argumentCount, "self");
		}
	}
	
	static protected class PushCommand implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int argumentCount) {
			if(argumentCount == 2) {
				NavigationController self = (NavigationController)args.get(0);
				ControllerView controllerView = (ControllerView)args.get(1);
								
				boolean result = self.pushController(controllerView);
								
				args.push(Boolean.valueOf(result));
				return 1;
			}
			else
				throw new ArgumentCountException(2, argumentCount, "self, controllerView");
		}
	}
	
	static private class PopToRootCommand implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int argumentCount) {
			if(argumentCount == 1) {
				NavigationController self = (NavigationController)args.get(0);
				self.popToRootController();
				
				// Returns 0 values to the script, unlike push and pop which return a boolean.
				return 0;
			}
			else
				throw new RuntimeException("Incorrect number of arguments, expecting view to add and optional layout hint");
		}
	}
	
	/**
	 * We absorb key events on the base level through this control so that lingering action events are completely absorbed.
	 *
	 */
	public class ControllerLayout extends LinearLayout {
		private BaseView rootView = null;

		public ControllerLayout(Context context, BaseView rootView) {
			super(context);
			this.rootView = rootView;
		}
		
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			// if we're transitioning, absorb all events
			// we can do this here because we don't expect key events in modal situations.
			if(NavigationController.this.transitioning)
				return true;
			
			boolean consumed = super.dispatchKeyEvent(event);
			
			//Make sure that we always find focus if something (e.g. - modal dialog) causes it to detach
			if(!this.hasFocus())
				this.requestFocus();
			
			// Redirect the focus to the top controller's view if no child has it.
			if(this.getFocusedChild() == null) {
				ControllerView currentView = ((ControllerView)controllerStack.lastElement());
				currentView.view.requestFocus();
			}
			
			// Handles the Back key when nothing else consumed it.
			if(!consumed && controllerStack.size() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				
				ButtonView firstButton = NavigationController.this.findFirstChildOfType();
				if(firstButton == null) {
					consumed = NavigationController.this.popController();
				}
				else {
					firstButton.getButton().performClick();
					consumed = true;
				}
			}
			
			return consumed;
		}
		
		// The Back key clicks the top controller's button if there is one.
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean consumed = false;						
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {	
				ButtonView firstButton = NavigationController.this.findFirstChildOfType();
				if(firstButton != null) {
					firstButton.getButton().performClick();
					consumed = true;
				}
			}
			else {
				consumed = super.onKeyDown(keyCode, event);
			}
			
			return consumed;
		}
		
		// this has to be handled here separately
		@Override
		public boolean dispatchTouchEvent (MotionEvent event) {
			// if we're transitioning, absorb all events or we can overlap transition events
			// and that's BAD
			if(NavigationController.this.transitioning)
				return true;
			
			return super.dispatchTouchEvent(event);
		}
				
		// hand the laid out view to the disposable registry
		@Override 
		protected void onLayout (boolean changed, int l, int t, int r, int b) {			
			super.onLayout(changed, l, t, r, b);
			
			// Controllers registered in pushController are disposed after each layout pass.
			DisposableRegistry.getInstance().dispose(this);
		}
	}	
	
	// resets the transition state once an animation has ended
	class AnimationEndListener implements Animation.AnimationListener {
		final NavigationController owner;				
				
		public AnimationEndListener(NavigationController owner) {
			this.owner = owner;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The reset is posted rather than done inline so it runs after the animation callback
			// returns.
			M2ActiveClient.mainHandler.post(new ResetTransitionRunnable(this));
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}		
	}
}
