/*
 * Exposes a left-side sliding drawer to Lua scripts as the SlideMenu module. A static initializer
 * registers six script functions and creates the single module instance they all call through.
 * setSlideMenu has to run first, because it builds the SlidingMenu that open, close, isOpen and
 * enableSliding act on, and until then those do nothing or report false. setUpMenu attaches the
 * menu to the client activity, makes this object its open, close and layout listener, and places
 * the menu into a field of the root view. Opening hides the soft keyboard and closing clears focus
 * from the content.
 */
package com.jallador.m2active.client.custom;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.inputmethod.InputMethodManager;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.layout.DisposableRegistry;
import com.jallador.m2active.client.android.ui.BaseView;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.client.bridge.ScriptModule;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.SlidingMenuOnLayout;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

import java.lang.reflect.Field;

public class SlideMenu extends ScriptModule
implements SlidingMenu.OnCloseListener, SlidingMenu.OnOpenListener, SlidingMenuOnLayout{

	/**
	 * Set once by the static initializer; every script function reaches the menu through it.
	 */
	private static volatile SlideMenu instance;
	/**
	 * Null until setSlideMenu runs; open, close, isOpen and enableSliding check for that before
	 * touching it.
	 */
	private SlidingMenu slidingMenu;

	private BaseView menuView;

	public SlideMenu() {
	}

	/**
	 * Both widths arrive from Lua as Doubles and are converted through toScaledInt before reaching
	 * the menu; the menu view is attached and shown before its view is handed to setMenu.
	 */
	private void setUpMenu(BaseView menuView, Double behindWidth, Double behindOffset){
		this.menuView = menuView;

		menuView.attach();
		menuView.show();

		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {0x33000000,0x11000000,0x00000000});

		slidingMenu = new SlidingMenu(M2ActiveClient.getInstance());
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		slidingMenu.setBehindOffset(toScaledInt(behindOffset));
		slidingMenu.setBehindWidth(toScaledInt(behindWidth));
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.attachToActivity(M2ActiveClient.getInstance(), SlidingMenu.SLIDING_CONTENT);
		slidingMenu.setMenu(menuView.getView());

		slidingMenu.setOnCloseListener(this);
		slidingMenu.setOnOpenListener(this);

		// A behind scroll scale of zero keeps the menu still while the content slides over it.
		slidingMenu.setBehindScrollScale(0.0f);

		// Put the sliding menu into the root view's private field so it takes part in its layout
		try{
			// If the field lookup or assignment throws, the error is only printed and the layout
			// delegate below is never set, so slidingMenuOnLayout is not called.
			Field slideField = BaseView.class.getDeclaredField("j");
			slideField.setAccessible(true);
			slideField.set(M2ActiveClient.getInstance().getRootView(), slidingMenu);
			slidingMenu.setOnLayoutDelegate(this);
		}catch(Exception e){
			System.err.println(e);
		}
	}

	private void enableSliding(Boolean enable){
		if(slidingMenu!=null)
			slidingMenu.setSlidingEnabled(enable);
	}

	private void openMenu(){
		System.err.println("### openSlideMenu()");
		if(slidingMenu!=null)
			slidingMenu.showMenu();
	}

	private void closeMenu(){
		if(slidingMenu!=null)
			slidingMenu.showContent();
	}

	private boolean isMenuShowing(){
		if(slidingMenu!=null)
			return slidingMenu.isMenuShowing();
		else
			return false;
	}

	/**
	 * Lua: setSlideMenu(menuView, behindWidth, behindOffset); any other argument count throws.
	 * Arguments are cast straight to BaseView and Double, so a wrong Lua type fails with
	 * ClassCastException.
	 */
	private static class SetSlideMenu implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int numberOfArgs) {
			if (3 != numberOfArgs) {
				throw new ArgumentCountException(1, numberOfArgs, "menuView");
			}

			BaseView menuView = (BaseView) args.get(0);
			Double behindWidth = (Double) args.get(1);
			Double behindOffset = (Double) args.get(2);

			instance.setUpMenu(menuView, behindWidth, behindOffset);

			return 0;
		}
	}

	private static class OpenSlideMenu implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int numberOfArgs) {
			if (numberOfArgs != 0) {
				throw new ArgumentCountException(0, numberOfArgs);
			}
			System.err.println("### _instance.openSlideMenu()");
			instance.openMenu();
			return 0;
		}
	}

	private static class CloseSlideMenu implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int numberOfArgs) {
			if (numberOfArgs != 0) {
				throw new ArgumentCountException(0, numberOfArgs);
			}

			instance.closeMenu();
			return 0;
		}
	}

	private static class IsOpen implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int numberOfArgs) {
			if (numberOfArgs != 0) {
				throw new ArgumentCountException(0, numberOfArgs);
			}

			// Pushes one boolean onto the Lua stack, false when no menu has been set up, and
			// returns 1 as the result count.
			if(instance.isMenuShowing()){
				args.push(Boolean.TRUE);
			}else{
				args.push(Boolean.FALSE);
			}

			
			return 1;
		}
	}

	private static class EnableSliding implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int numberOfArgs) {
			if (1 != numberOfArgs) {
				throw new ArgumentCountException(1, numberOfArgs, "enable");
			}

			Boolean enable = (Boolean) args.get(0);
			instance.enableSliding(enable);
			return 0;
		}
	}

	/**
	 * Takes any number of arguments and ignores them.
	 */
	private static class RequestLayout implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int numberOfArgs) {
			instance.slidingMenu.requestLayout();
			return 0;
		}
	}

	static {
		// Runs when the class is loaded: all functions are defined before the instance is created
		// and handed to finishClassValue.
		registerClass("SlideMenu", SlideMenu.class);
		defineFunction("setSlideMenu", new SetSlideMenu());
		defineFunction("open", new OpenSlideMenu());
		defineFunction("close", new CloseSlideMenu());
		defineFunction("isOpen", new IsOpen());
		defineFunction("enableSliding", new EnableSliding());
		defineFunction("requestLayout", new RequestLayout());
		
		instance = new SlideMenu();
		finishClassValue(instance);
	}

	@Override
	protected Object lookupSpecial(String key) {
		return super.lookupSpecial(key);
	}

	@Override
	protected boolean handleDoubleSet(String key, double value) {
		return super.handleDoubleSet(key, value);
	}

	@Override
	protected boolean handleStringSet(String key, String value) {
		return super.handleStringSet(key, value);
	}

	@Override
	protected boolean handleBooleanSet(String key, boolean value) {
		return super.handleBooleanSet(key, value);
	}

	@Override
	protected String getModuleName() {
		return "SlideMenu";
	}

	/**
	 * Drops any focus held inside the content view once the menu has closed.
	 */
	@Override
	public void onClose() {
		if(slidingMenu!=null)
			slidingMenu.getContent().clearFocus();
	}

	@Override
	public void onOpen() {
		// Hides a soft keyboard open for the menu's window when the menu opens.
		InputMethodManager inputManager = (InputMethodManager) M2ActiveClient.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(slidingMenu.getApplicationWindowToken(), 0);
	}

	@Override
	public void slidingMenuOnLayout() {
		// Called from the menu's layout pass once the delegate is set, handing the menu to
		// DisposableRegistry.dispose on each layout.
		DisposableRegistry.getInstance().dispose(slidingMenu);
	}

	@Override
	public String toString() {
        return getClass().getName() + "@" + Integer.toHexString(hashCode());
	}
}
