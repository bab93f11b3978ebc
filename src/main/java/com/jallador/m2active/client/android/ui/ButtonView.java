/*
 * Maps script-visible properties onto an Android Button built in createView: text, alignment,
 * per-state font colors, per-state background images, toggle and selection, and a Lua listener
 * table. Script writes arrive through handleStringSet, handleDoubleSet, handleBooleanSet and
 * handleObjectSet, and reads through lookupSpecial; any name not matched here falls through to the
 * superclass. Image names are turned into drawables lazily in createBackImageDrawable, which
 * combines them into a StateListDrawable. Setting a new name clears the cached drawable and
 * releases the old image. Font colors are combined into a ColorStateList, where a color of 0 means
 * unset and falls back first to the class default and then to a fixed color.
 */
package com.jallador.m2active.client.android.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import com.jallador.m2active.client.android.d.widgets.ButtonWidget;
import com.jallador.m2active.client.android.media.BitmapImage;
import com.jallador.m2active.client.android.media.DeferredImage;
import com.jallador.m2active.client.bridge.FontManager;
import com.jallador.m2active.client.bridge.ImageManager;
import com.jallador.m2active.client.text.BidiText;
import se.krka.kahlua.vm.LuaTable;

public class ButtonView extends TextStyleHandler
{
	/**
	 * Names that key into ImageManager's cache, with null meaning no image for that state; a name
	 * that gets replaced has its cached image released.
	 */
	protected String normalImage = null;
	protected String focusedImage = null;
	protected String pressedImage = null;
	protected String disabledImage = null;
	
	/**
	 * Built lazily by createBackImageDrawable from the matching name; null means it is not built
	 * yet or the image was not cached, and it is reset to null whenever the name changes.
	 */
	private Drawable normalDrawable = null;
	private Drawable focusedDrawable = null;
	private Drawable pressedDrawable = null;
	private Drawable disabledDrawable = null;
	
	
	/**
	 * Table whose buttonClicked, buttonPressed, buttonReleased and buttonReleasedOutside functions
	 * the two listeners invoke with this view.
	 */
	public LuaTable buttonListener = null;

	/**
	 * Holds the text as set, and lookupSpecial returns this rather than the bidi-converted string
	 * that is displayed.
	 */
	private String text = "";
	
	
	
	
	/**
	 * Only toggleSelected changes selected, and only while toggle is true; backButton makes
	 * findFirstChildOfType return this view.
	 */
	protected boolean backButton = false;
	protected boolean selected = false;
	protected boolean toggle = false;
	
	
	/**
	 * Per-instance state font colors, where 0 means not set here, so the getters fall back to the
	 * class property.
	 */
	private int disabledColor;
	private int focusedColor;
	private int pressedColor;
	
	@Override
	public TextView getTextView()
	{
		return getButton();
	}

	@Override
	public View getView()
	{
		return getButton();
	}
	
	
	
	
	
	
	
	/**
	 * Declares every name this class handles, then the shared font properties and the class
	 * defaults for the three state colors, and only then calls commitClass.
	 */
	public final static void register() // registers the Button type and its properties
	{
		registerClass("Button", ButtonView.class);
		inheritClass("View");

		registerName("text");
		registerName("backButton");
		registerName("buttonListener");
		registerName("toggle");
		registerName("selected");
		
		registerName("disabledFontColor");
		registerName("pressedFontColor");
		registerName("focusedFontColor");

		registerName("disabledImage");
		registerName("focusedImage");
		registerName("normalImage");
		registerName("pressedImage");
		
		registerName("align");
		registerName("valign");

		TextStyleHandler.registerFontProperties();
		
		// A default of 0 counts as unset, so getPressedColor substitutes FontManager's font color.
		setIntProperty("pressedFontColor", 0, false);

		setIntProperty("disabledFontColor", -6645094, false);
		setIntProperty("focusedFontColor", Color.WHITE, false);
		
		
		commitClass();
		
		
		
		

	}
	
	
	/**
	 * reimplement this in subclasses for a different module name
	 */
	@Override
	protected String getModuleName ()
	{
		return "Button";
	}

	@Override
	protected View createView(Context context)
	{	
		// Text is one line, cut with an ellipsis at the end, and its size is given in raw pixels;
		// the background is transparent and padding is zero until an image or applyPadding sets
		// them.
		Button btn = new ButtonWidget(context, this);
		btn.setSingleLine();
		btn.setEllipsize(TextUtils.TruncateAt.END);
		btn.setTextColor(createTextColors());
		btn.setTypeface(getTypeface());
		btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) getFontSizePixels());
		btn.setGravity(Gravity.CENTER);
		btn.setBackgroundColor(Color.TRANSPARENT);
		btn.setPadding(0, 0, 0, 0);
		btn.setIncludeFontPadding(false);
		
		// Both listeners stay attached, and because the touch listener returns false, a tap yields
		// buttonPressed, buttonReleased, then buttonClicked.
		btn.setOnClickListener(new ButtonClickListener(this));
		btn.setOnTouchListener(new ButtonTouchListener(this));
		return btn;
	}




	/**
	 * Does nothing unless toggle is true. While selected, the text is pinned to one pressed color
	 * in place of the state list, and deselecting restores the full list, so a selected toggle
	 * keeps its pressed look even when not touched.
	 */
	protected void toggleSelected()
	{
		if (toggle) {
			selected = !selected;
			getButton().setSelected(selected);
			
			if (selected) {
				getButton().setTextColor(getPressedColor());
			} else {
				getButton().setTextColor(createTextColors());
			}
		}
	}
	
	/**
	 * A button counts as a container only while it resizes to its content.
	 */
	@Override
	public boolean isContainer()
	{
		return isResizeToContent();
	}
	public Button getButton ()
	{
		return (Button)view;
	}

	public void setText (String text)
	{
		// The stored value maps null to an empty string, while the label shows BidiText's display
		// form.
		this.text = (text!=null?text:"");
		getButton().setText(BidiText.toDisplayText(text));
	}



	@Override
	protected boolean handleStringSet (String varName, String value)
	{
		boolean handled = false;
		if ("text" == varName) {
			setText(value);
			handled = true;
		} else if ("align" == varName) {
			// Only the first character matters: 'l', 'c' or 'r', with anything else clearing the
			// horizontal gravity. The vertical bits are kept, so CENTER plus "left" gives
			// LEFT|CENTER_VERTICAL.
			int gravity = Gravity.NO_GRAVITY;
			char c = value.charAt(0);
			if (c=='l') {
				gravity = Gravity.LEFT;
			} else if (c=='c') {
				gravity = Gravity.CENTER_HORIZONTAL;
			} else if (c=='r') {
				gravity = Gravity.RIGHT;
			}
			gravity |= (getButton().getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
			getButton().setGravity(gravity);
			handled = true;
		} else if ("valign" == varName) {
			// Matches align: 't', 'c' or 'b' replace the vertical bits and the horizontal bits
			// stay.
			int gravity = Gravity.NO_GRAVITY;
			char c = value.charAt(0);
			if (c=='t') {
				gravity = Gravity.TOP;
			} else if (c=='c') {
				gravity = Gravity.CENTER_VERTICAL;
			} else if (c=='b') {
				gravity = Gravity.BOTTOM;
			}
			gravity |= (getButton().getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
			getButton().setGravity(gravity);
			handled = true;
		} else if ("normalImage" == varName) {
			// Stores the new name, drops the stale drawable so the rebuild reloads it, rebuilds
			// the background, and only then releases the old image. The other three image branches
			// follow the same steps.
			String old = normalImage;
			normalImage = value;
			normalDrawable = null;
			updateBackground();
			if (old != null) {
				ImageManager im = ImageManager.getInstance();
				im.releaseImage(im.getCachedImage(old));
			}
			handled = true;
		} else if ("focusedImage" == varName) {
			String old = focusedImage;
			focusedImage = value;
			focusedDrawable = null;
			updateBackground();
			if (old != null) {
				ImageManager im = ImageManager.getInstance();
				im.releaseImage(im.getCachedImage(old));
			}
			handled = true;
		} else if ("pressedImage" == varName) {
			String old = pressedImage;
			pressedImage = value;
			pressedDrawable = null;
			updateBackground();
			if (old != null) {
				ImageManager im = ImageManager.getInstance();
				im.releaseImage(im.getCachedImage(old));
			}
			handled = true;
		} else if ("disabledImage" == varName) {
			String old = disabledImage;
			disabledImage = value;
			disabledDrawable = null;
			updateBackground();
			if (old != null) {
				ImageManager im = ImageManager.getInstance();
				im.releaseImage(im.getCachedImage(old));
			}
			handled = true;
		} else {
			handled = super.handleStringSet(varName, value);
		}
		return handled;
	}
	
	@Override
	protected boolean handleDoubleSet(String varName, double value)
	{
		boolean handled = false;
		if ("focusedFontColor" == varName) {
			// Script numbers are doubles; going through long lets 4278190080 (0xFF000000) wrap to
			// the ARGB int -16777216, which a direct int cast would clamp. Colors are re-applied
			// only when the value changes.
			int val = (int)Double.valueOf(value).longValue();
			if (focusedColor != val) {
				focusedColor = val;
				applyFontColor();
			}
			handled = true;
		} else if ("pressedFontColor" == varName) {
			int val = (int)Double.valueOf(value).longValue();
			if (pressedColor != val) {
				pressedColor = val;
				applyFontColor();
			}
			handled = true;
		} else if ("disabledFontColor" == varName) {
			int val = (int)Double.valueOf(value).longValue();
			if (disabledColor != val) {
				disabledColor = val;
				applyFontColor();
			}
			handled = true;
		} else {
			handled = super.handleDoubleSet(varName, value);
		}
		return handled;
	}

	@Override
	protected boolean handleBooleanSet(String varName, boolean value)
	{
		// Starts as true; only the fallthrough branch can change it.
		boolean handled = true;
		if ("backButton" == varName) {
			backButton = value;
		} else if ("selected" == varName) {
			// Acts only when the value differs, and then through toggleSelected, so it has an
			// effect only while toggle is true.
			if (selected != value) {
				toggleSelected();
			}
		} else if ("toggle" == varName) {
			toggle = value;
		} else if ("enabled" == varName) {
			this.enabled = value;
			// The Button's enabled flag is what selects the disabled entries in the background and
			// text color lists.
			getButton().setEnabled(this.enabled);
		} else if ("resizeToContent" == varName) {
			// Turning this on forces the width to WRAP_CONTENT, while turning it off only clears
			// the flag and leaves the current width.
			if (value) {
				setResizeToContent(true);
				ViewGroup.LayoutParams lp = this.view.getLayoutParams();
				lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				this.view.setLayoutParams(lp);
			} else {
				setResizeToContent(false);
			}
		} else if ("ignoreUserEvents" == varName) {
			// Besides the touch listener's check, clickability is switched off so no click is
			// reported either.
			ignoreUserEvents = value;
			if (ignoreUserEvents) {
				((Button)view).setClickable(false);
			} else {
				((Button)view).setClickable(true);
			}
		} else {
		
			handled = super.handleBooleanSet(varName, value);
		}
		return handled;
	}

	@Override
	protected Object lookupSpecial(String varName)
	{
		// Booleans come back as Boolean, and colors as the instance field in a Double, which is 0
		// when unset and not the fallback color actually shown.
		Object ret = null;
		if ("text" == varName) {
			ret = text;
		} else if ("toggle" == varName) {
			ret = toggle ? Boolean.TRUE : Boolean.FALSE;
		} else if ("selected" == varName) {
			ret = selected ? Boolean.TRUE : Boolean.FALSE;
		} else if ("pressedFontColor" == varName) {
			ret = Double.valueOf(pressedColor);
		} else if ("disabledFontColor" == varName) {
			ret = Double.valueOf(disabledColor);
		} else if ("focusedFontColor" == varName) {
			ret = Double.valueOf(focusedColor);
		} else if ("normalImage" == varName) {
			ret = normalImage;
		} else if ("focusedImage" == varName) {
			ret = focusedImage;
		} else if ("pressedImage" == varName) {
			ret = pressedImage;
		} else if ("disabledImage" == varName) {
			ret = disabledImage;
		} else if ("align" == varName) {
			// Only gravity bits that equal exactly center, left or right map to a name; anything
			// else reads back as an empty string.
			switch (getButton().getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.CENTER_HORIZONTAL:
				ret = "center"; break;
			case Gravity.LEFT:
				ret = "left"; break;
			case Gravity.RIGHT:
				ret = "right"; break;
			default:
				ret = ""; break;
			}
		} else if ("valign" == varName) {
			switch (getButton().getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.CENTER_VERTICAL:
				ret = "center"; break;
			case Gravity.TOP:
				ret = "top"; break;
			case Gravity.BOTTOM:
				ret = "bottom"; break;
			default:
				ret = ""; break;
			}
		} else {
			if ("backButton" == varName) {
				ret = backButton;
			} else if ("buttonListener" == varName) {
				ret = this.buttonListener;
			} else {
				ret = super.lookupSpecial(varName);
			}
		}
		return ret;
	}

	@Override
	protected boolean handleObjectSet(String varName, Object value)
	{
		boolean handled;
		if ("buttonListener" == varName) {
			// Replaces the listener as a whole, and null clears it.
			buttonListener = (LuaTable)value;
			handled = true;
		} else {
			handled = super.handleObjectSet(varName, value);
		}
		return handled;
	}

	@Override
	protected Drawable createBackImageDrawable ()
	{
		// A drawable is built only when it is null and its image is cached, and each build retains
		// that image once, to be balanced by a release on rename or in releaseResources.
		ImageManager im = ImageManager.getInstance();
		Drawable backDraw = super.createBackImageDrawable();
		BitmapImage baseImg = null;
		if (this.normalDrawable == null && this.normalImage != null) {
			im.getKey(normalImage);
			baseImg = im.getCachedImage(this.normalImage);
			if (baseImg != null) {
				this.normalDrawable = ImageManager.getInstance().toDrawable(baseImg);
				im.retainImage(baseImg);
			}
		}
		if (this.pressedDrawable == null && this.pressedImage != null) {
			im.getKey(pressedImage);
			baseImg = im.getCachedImage(this.pressedImage);
			if (baseImg != null) {
				this.pressedDrawable = ImageManager.getInstance().toDrawable(baseImg);
				im.retainImage(baseImg);
			}
		}
		if (this.focusedDrawable == null && this.focusedImage != null) {
			im.getKey(focusedImage);
			baseImg = im.getCachedImage(this.focusedImage);
			if (baseImg != null) {
				this.focusedDrawable = ImageManager.getInstance().toDrawable(baseImg);
				im.retainImage(baseImg);
			}
		}
		if (this.disabledDrawable == null && this.disabledImage != null) {
			im.getKey(disabledImage);
			baseImg = im.getCachedImage(this.disabledImage);
			if (baseImg != null) {
				this.disabledDrawable = ImageManager.getInstance().toDrawable(baseImg);
				im.retainImage(baseImg);
			}
		}
		
		// A StateListDrawable uses the first matching entry, so the order sets priority: disabled,
		// then selected or pressed, then focused, then enabled. An enabled pressed button shows
		// the pressed image, and a disabled focused one shows the disabled image when there is
		// one.
		StateListDrawable stateDrawable = new StateListDrawable();
		if ((this.disabledDrawable != null)) {
			stateDrawable.addState(new int[]{-android.R.attr.state_enabled}, this.disabledDrawable);
		}
		if ((this.pressedDrawable != null)) {
			stateDrawable.addState(new int[]{android.R.attr.state_selected}, this.pressedDrawable);
			stateDrawable.addState(new int[]{android.R.attr.state_pressed}, this.pressedDrawable);
		}
		if ((this.focusedDrawable != null)) {
			stateDrawable.addState(new int[]{android.R.attr.state_focused}, this.focusedDrawable);
		}
		// An enabled entry always exists, with transparency standing in for a missing normal
		// image, so the superclass drawable under the empty state set shows only for a disabled
		// button that nothing earlier matches.
		if (this.normalDrawable == null) {
			stateDrawable.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(Color.TRANSPARENT));
		} else {
			stateDrawable.addState(new int[]{android.R.attr.state_enabled}, this.normalDrawable);
		} 
		if (backDraw != null) {
			stateDrawable.addState(new int[0], backDraw);
		}
		return stateDrawable;
	}
	@Override
	protected void updateBackground ()
	{
		// Detaches the outgoing background's callback before the superclass swaps it, so it no
		// longer invalidates this view.
		if (getButton().getBackground() != null) {
			getButton().getBackground().setCallback(null);
		}
		super.updateBackground();
	}

	@Override
	public ButtonView findFirstChildOfType ()
	{
		// only a button marked as back button reports itself
		if (backButton) {
			return this;
		} else {
			return null;
		}
	}


	private ColorStateList createTextColors ()
	{
		// The first match wins here too, so an enabled, focused and pressed button gets the
		// focused color and the font color applies only when nothing earlier matches.
		return new ColorStateList(new int[][] { 
				new int[] { -android.R.attr.state_enabled }, 
				new int[] { android.R.attr.state_focused }, 
				new int[] { android.R.attr.state_pressed },
				new int[] { android.R.attr.state_enabled }
			}, new int[] { 
				getDisabledColor(), 
				getFocusedColor(), 
				getPressedColor(),
				getFontColor()
			});
	}

	/**
	 * Takes the instance value if non-zero, else the class property, else a fixed color, so 0 can
	 * never be the result; the other two getters work the same way.
	 */
	private int getDisabledColor ()
	{
		int c = disabledColor != 0 ? disabledColor : readInt("disabledFontColor");
		if (c == 0) {
			c = -6645094;
		}
		return c;
	}

	private int getFocusedColor ()
	{
		int c = focusedColor != 0 ? focusedColor : readInt("focusedFontColor");
		if (c == 0) {
			c = Color.WHITE;
		}
		return c;
	}

	private int getPressedColor ()
	{
		int c = pressedColor != 0 ? pressedColor : readInt("pressedFontColor");
		if (c == 0) {
			c = FontManager.getFontColor();
		}
		return c;
	}
	
	@Override
	protected void applyPadding ()
	{
		int left = this.paddingLeft;
		int right = this.paddingRight;
		int top = this.paddingTop;
		int bottom = this.paddingBottom;
		
		
		// When the normal image is a cached DeferredImage, each side takes the larger of the
		// view's padding and the image's, so 4 against 10 gives 10; otherwise the superclass
		// applies padding.
		if (normalImage != null) {
			ImageManager im = ImageManager.getInstance();
			BitmapImage baseImg = im.getCachedImage(normalImage);
			if ((baseImg != null) && (baseImg instanceof DeferredImage)) {
				DeferredImage dimg = (DeferredImage)baseImg;
				
				if (dimg.getPaddingLeft() > left) {
					left = dimg.getPaddingLeft();
				}
				if (dimg.getPaddingRight() > right) {
					right = dimg.getPaddingRight();
				}
				if (dimg.getPaddingTop() > top) {
					top = dimg.getPaddingTop();
				}
				if (dimg.getPaddingBottom() > bottom) {
					bottom = dimg.getPaddingBottom();
				}
				
				view.setPadding(left, top, right, bottom);
				return;
			}
		}
		
		super.applyPadding();
	}
	

	@Override
	protected void applyFontColor ()
	{
		getButton().setTextColor(createTextColors());
	}
	

	@Override
	public void releaseResources()
	{
		ImageManager im = ImageManager.getInstance();
		// These four releases balance the retains made in createBackImageDrawable.
		im.releaseImage(im.getCachedImage(normalImage));
		im.releaseImage(im.getCachedImage(disabledImage));
		im.releaseImage(im.getCachedImage(focusedImage));
		im.releaseImage(im.getCachedImage(pressedImage));
		buttonListener = null;
		text = null;
		disabledDrawable = focusedDrawable = normalDrawable = pressedDrawable = null;
		super.releaseResources();
	}
	
	@Override
	public int getIntrinsicMinWidth()
	{
		Button btn = getButton();
		// Measures with unspecified specs to get the natural size of the text and background, then
		// requests layout so a normal pass measures it again under real constraints;
		// getIntrinsicMinHeight does the same.
		btn.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int w = btn.getMeasuredWidth();
		btn.requestLayout();
		return w;
	}
	@Override
	public int getIntrinsicMinHeight(int width)
	{
		Button btn = getButton();
		btn.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int h = btn.getMeasuredHeight();
		btn.requestLayout();
		return h;
	}
}
