/*
 * Wraps an Android View so Lua scripts can read and write its layout, background, border, focus
 * and visibility as named properties. Writes are dispatched through the handle*Set methods, and
 * reads go through lookupSpecial and getOverrideInteger. Background colors, images and borders are
 * cached as drawables that updateBackground layers onto the view, rebuilding only those a setter
 * has set to null. Parents and children are linked through parent and subViews, and enabled,
 * visible, selected and lifecycle changes walk that tree. Lifecycle calls are meant to run as
 * attach, show, hide, detach, because each step only recurses into children left in the previous
 * state. Nested JavaFunction classes are published to scripts by registerProperties.
 */
package com.jallador.m2active.client.android.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import com.nineoldandroids.animation.PropertyValuesHolder;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.d.markers.MapView;
import com.jallador.m2active.client.android.d.widgets.ContainerView;
import com.jallador.m2active.client.android.media.BitmapImage;
import com.jallador.m2active.client.android.media.DeferredImage;
import com.jallador.m2active.client.bridge.ImageManager;
import com.jallador.m2active.client.bridge.ScriptModule;
import com.jallador.m2active.client.b.errors.ArgumentCountException;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Acts as its own focus listener, forwarding changes to a script table, and as an animator
 * listener that writes animated values back as properties.
 */
public abstract class BaseView extends ScriptModule implements View.OnFocusChangeListener, ValueAnimator.AnimatorUpdateListener {

	private static final String logTag = BaseView.class.getSimpleName();

	/** Maximum value used when a dimension is unbounded */
	public static int maxDimension = 524287;

	protected BaseView parent;
	protected ControllerView page;
	protected int layoutHint;
	/**
	 * The android view attached to this wrapper.
	 */
	protected View view = null;

	/**
	 * Script-level visibility code: 0 visible, 1 invisible, 2 gone. It is set by the "visible"
	 * property and read by isHidden.
	 */
	private int visibility = 0;
	private Object identifier = null;

	/**
	 * Colors are 24-bit RGB with a separate 0..255 opacity. The opacity defaults to 0, so a plain
	 * background stays fully transparent until an opacity is set.
	 */
	private int backColor = 0xffffff, backColorOpacity = 0;
	private int focusedBackColor = 0xffffff, focusedBackColorOpacity = 0;
	private int pressedBackColor = 0xffffff, pressedBackColorOpacity = 0;

	/**
	 * Border widths default to 0, which makes createBorderDrawable build no drawable for that
	 * state.
	 */
	private int borderColor = 0xffffff, borderWidth = 0;
	private int focusedBorderColor = 0xffffff, focusedBorderWidth = 0;
	private int pressedBorderColor = 0xffffff, pressedBorderWidth = 0;
	private int opacity = 0xff;

	/**
	 * Lifecycle state: 0 attached, 1 shown, 2 hidden, 3 detached.
	 */
	protected int lifecycleState = 3;

	/**
	 * Drawables
	 */
	private Drawable backColorDrawable = null,
			focusedBackColorDrawable = null,
			pressedBackColorDrawable = null,
			backImageDrawable = null,
			focusedBackImageDrawable = null,
			pressedBackImageDrawable = null;

	/**
	 * Each border drawable is a stroke-style PaintDrawable. Null means the next
	 * createBorderDrawable call must rebuild it.
	 */
	private PaintDrawable borderDrawable = null,
			focusedBorderDrawable = null,
			pressedBorderDrawable = null;

	/**
	 * Names looked up in the ImageManager cache. Building a drawable from a name retains its
	 * image, and replacing a name or calling releaseResources releases the image under the old
	 * name.
	 */
	private String backImage = null;
	private String focusedBackImage = null;
	private String pressedBackImage = null;

	/**
	 * When true, images are converted with tiling. Changing it discards all three image drawables.
	 */
	private boolean tiled = false;
	private boolean border = false;
	protected boolean pressed = false;

	private boolean displayed = false;
	private boolean resizeToContent = false;
	protected boolean enabled = true;
	protected boolean clipView = true;
	protected boolean focusable = true;
	protected boolean visible = true;
	protected boolean ignoreUserEvents = false;

	/**
	 * Gates the focused color layer. Only setFocusedBackColorOpacity sets it, so a focused color
	 * alone has no effect until a focused opacity is set.
	 */
	private boolean focusedBackColorSet = false;

	/**
	 * Null means no maximum. Besides capping the bounds, a non-negative value also serves as the
	 * fallback minimum in computeWidthBounds and computeHeightBounds.
	 */
	protected Integer maximumWidth = null;
	protected Integer maximumHeight = null;

	/**
	 * Preferred width of the view, -1 when not set
	 */
	protected int preferredWidth = -1;

	/**
	 * Preferred height of the view, -1 when not set
	 */
	protected int preferredHeight = -1;

	/**
	 * Horizontal offset applied to the view position
	 */
	protected int offsetX = 0;

	/**
	 * Vertical offset applied to the view position
	 */
	protected int offsetY = 0;

	/**
	 * Mirrors of the margin layout params, so the margin getters and getOverrideInteger can answer
	 * without reading the params back.
	 */
	protected int marginTop, marginRight, marginBottom, marginLeft;
	/**
	 * Script-requested paddings. applyPadding may raise them to the back image's insets, so the
	 * view's actual padding can be larger than these fields.
	 */
	protected int paddingLeft, paddingRight, paddingTop, paddingBottom;

	/**
	 * Values calculated by {@link #computeWidthBounds()} and {@link #computeHeightBounds(int)}
	 */
	protected int computedMinWidth = 0, computedMaxWidth = 0;
	protected int computedMinHeight = 0, computedMaxHeight = 0;

	/**
	 * Gates the pressed color layer. Only resetPressedState sets it.
	 */
	private boolean pressedBackColorSet = false;

	private boolean selected = false;

	/**
	 * List containing all subviews.
	 */
	protected ArrayList subViews;
	/**
	 * Script table whose focusChanged function onFocusChange calls. Only a LuaTable is accepted by
	 * handleObjectSet.
	 */
	private LuaTable focusListener;

	/**
	 * createView runs inside this constructor, before any subclass field initializers, so an
	 * override must not rely on its own class's fields. The theme's internal style for
	 * getModuleName is applied once the view exists. ViewRegistry.bind maps the Android view back
	 * to this wrapper, which is how destroyChildren finds wrappers from Android children.
	 */
	public BaseView() {
		view = createView(M2ActiveClient.getInstance());
		view.setLayoutParams(ContainerView.createDefaultLayoutParams());
		updateFocusability();
		view.setOnFocusChangeListener(this);
		subViews = new ArrayList();
		if (ThemeManager.getInstance().isThemeLoaded()) {
			HashMap props = ThemeManager.getInstance().getInternalStyle(getModuleName());
			if (props != null) {
				applyProperties(props);
			}
		}
		ViewRegistry.bind(view, this);
	}

	protected abstract View createView(Context context);

	/**
	 * Requests a layout of the given parent and of all its ancestors.
	 */
	public static void requestLayoutUpward(ViewParent parent) {
		// Recurses until getParent returns null at the top of the hierarchy, requesting a layout
		// at each level.
		if (parent != null) {
			parent.requestLayout();
			requestLayoutUpward(parent.getParent());
		}
	}

	/**
	 * Requests layout on this view and then on every ancestor.
	 */
	public void requestFullLayout() {
		getView().requestLayout();
		requestLayoutUpward(getView().getParent());
	}

	public View getView() {
		return view;
	}

	public boolean isHidden() {
		// True only for script visibility 2, which maps to View.GONE. Invisible (1) does not count
		// as hidden.
		return visibility == 2;
	}

	/**
	 * Determine if this view resizes itself to its contents or must be resized from a parent.
	 * 
	 * @return boolean indicating whether this view resizes itself or not
	 */
	public boolean isResizeToContent() {
		return resizeToContent;
	}

	public boolean isContainer() {
		return false;
	}

	public boolean isIgnoringUserEvents() {
		return this.ignoreUserEvents;
	}

	public boolean isPressedBackColorSet() {
		return pressedBackColorSet;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * The scaled size goes into both the layout params and the margin fields, so the getters and
	 * getOverrideInteger agree with the view. The cast requires MarginLayoutParams on the view.
	 */
	public void setMargins(double margin) {
		int size = toScaledInt(Double.valueOf(margin));
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) (view.getLayoutParams());
		mlp.topMargin = size;
		mlp.bottomMargin = size;
		mlp.leftMargin = size;
		mlp.rightMargin = size;
		marginTop = size;
		marginBottom = size;
		marginLeft = size;
		marginRight = size;
		view.setLayoutParams(mlp);
	}

	/**
	 * Sets all four sides and then applies them, so back image insets can still raise individual
	 * sides.
	 */
	public void setPaddings(double padding) {
		int size = toScaledInt(Double.valueOf(padding));
		paddingTop = paddingBottom = paddingLeft = paddingRight = size;
		applyPadding();
	}

	/**
	 * Each side is the larger of the requested padding and the back image's inset, and only when
	 * the cached back image is a DeferredImage. For example, paddingLeft 4 with an image inset of
	 * 10 gives 10, while paddingLeft 12 keeps 12. Only backImage is consulted, not the focused or
	 * pressed images. If the image is not cached, the requested paddings are used unchanged.
	 */
	protected void applyPadding() {
		int paddingLeft = this.paddingLeft;
		int paddingRight = this.paddingRight;
		int paddingTop = this.paddingTop;
		int paddingBottom = this.paddingBottom;

		if (backImage != null) {
			// Use the back image insets as minimum padding
			BitmapImage i = ImageManager.getInstance().getCachedImage(backImage);
			if (i != null && i instanceof DeferredImage) {
				DeferredImage di = (DeferredImage) i;
				if (di.getPaddingLeft() > paddingLeft) {
					paddingLeft = di.getPaddingLeft();
				}
				if (di.getPaddingRight() > paddingRight) {
					paddingRight = di.getPaddingRight();
				}
				if (di.getPaddingTop() > paddingTop) {
					paddingTop = di.getPaddingTop();
				}
				if (di.getPaddingBottom() > paddingBottom) {
					paddingBottom = di.getPaddingBottom();
				}
			}
		}

		view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	/**
	 * A missing style logs a warning and a missing theme logs an error. Neither case throws or
	 * changes the view.
	 */
	private void applyStyleByName(String name) {
		if (ThemeManager.getInstance().isThemeLoaded()) {
			HashMap props = ThemeManager.getInstance().getStyle(name);
			if (props != null) {
				applyProperties(props);
			} else {
				LogDispatcher.logWarning(logTag, String.format("Style '%s' not found in theme '%s'", name, ThemeManager.getInstance().getThemeName()));
			}
		} else {
			LogDispatcher.logError(logTag, "There is no theme set. Please, check your application settings");
		}
	}

	@SuppressWarnings("rawtypes")
	protected void applyProperties(HashMap props) {
		Iterator i = props.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			rawset(e.getKey(), e.getValue());
		}
	}

	@Override
	protected boolean handleIntSet(String fieldName, int value) {
		boolean done = false;
		if ("x" == fieldName) {
			// x and y cast the params to ContainerLayoutParams and throw ClassCastException if the
			// view carries another params type.
			ContainerView.ContainerLayoutParams lp = ((ContainerView.ContainerLayoutParams) view.getLayoutParams());
			lp.posX = value;
			view.setLayoutParams(lp);
			done = true;
		} else if ("y" == fieldName) {
			ContainerView.ContainerLayoutParams lp = ((ContainerView.ContainerLayoutParams) view.getLayoutParams());
			lp.posY = value;
			view.setLayoutParams(lp);
			done = true;
		} else if ("width" == fieldName) {
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			lp.width = value;
			view.setLayoutParams(lp);
			done = true;
		} else if ("height" == fieldName) {
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			lp.height = value;
			view.setLayoutParams(lp);
			done = true;
		} else if ("preferredWidth" == fieldName) {
			preferredWidth = value;
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			lp.width = value;
			view.setLayoutParams(lp);
			done = true;
		} else if ("preferredHeight" == fieldName) {
			preferredHeight = value;
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			lp.height = value;
			view.setLayoutParams(lp);
			done = true;
		} else if ("maximumWidth" == fieldName) {
			maximumWidth = value;
			view.requestLayout();
			done = true;
		} else if ("maximumHeight" == fieldName) {
			maximumHeight = value;
			view.requestLayout();
			done = true;
		} else if ("offsetX" == fieldName) {
			// The base position is recovered by subtracting the old offset from the current left
			// edge, and then the new offset is added. For example, left 110 with old offsetX 10
			// and new value 25 gives base 100 and posX 125. This needs getLeft to already include
			// the old offset.
			int baseX = view.getLeft() - offsetX;
			offsetX = value;
			int newX = baseX + offsetX;
			ContainerView.ContainerLayoutParams lp = ((ContainerView.ContainerLayoutParams) view.getLayoutParams());
			lp.posX = newX;
			view.setLayoutParams(lp);
			done = true;
		} else if ("offsetY" == fieldName) {
			// Only stored, followed by a layout request. Unlike offsetX, this branch does not
			// touch posY.
			offsetY = value;
			view.requestLayout();
			done = true;
		} else if ("marginLeft" == fieldName) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			lp.leftMargin = value;
			marginLeft = value;
			view.setLayoutParams(lp);
			done = true;
		} else if ("marginRight" == fieldName) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			lp.rightMargin = value;
			marginRight = value;
			view.setLayoutParams(lp);
			done = true;
		} else if ("marginTop" == fieldName) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			lp.topMargin = value;
			marginTop = value;
			view.setLayoutParams(lp);
			done = true;
		} else if ("marginBottom" == fieldName) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			lp.bottomMargin = value;
			marginBottom = value;
			view.setLayoutParams(lp);
			done = true;
		} else if ("paddingLeft" == fieldName) {
			paddingLeft = value;
			applyPadding();
			done = true;
		} else if ("paddingRight" == fieldName) {
			paddingRight = value;
			applyPadding();
			done = true;
		} else if ("paddingTop" == fieldName) {
			paddingTop = value;
			applyPadding();
			done = true;
		} else if ("paddingBottom" == fieldName) {
			paddingBottom = value;
			applyPadding();
			done = true;
		} else if ("borderWidth" == fieldName) {
			// Each border setter rebuilds only when the value changes. Nulling the cached drawable
			// makes createBorderDrawable create a new one with the new width.
			if (borderWidth != value) {
				borderWidth = value;
				borderDrawable = null;
				updateBackground();
			}
			done = true;
		} else if ("focusedBorderWidth" == fieldName) {
			if (focusedBorderWidth != value) {
				focusedBorderWidth = value;
				focusedBorderDrawable = null;
				updateBackground();
			}
			done = true;
		} else if ("pressedBorderWidth" == fieldName) {
			if (pressedBorderWidth != value) {
				pressedBorderWidth = value;
				pressedBorderDrawable = null;
				updateBackground();
			}
			done = true;
		} else {
			done = super.handleIntSet(fieldName, value);
		}
		return done;
	}

	@Override
	protected boolean handleDoubleSet(String fieldName, double value) {
		// Values arrive as doubles and are truncated by an int cast, so 128.9 becomes 128. Names
		// not handled here leave done false and go to the superclass.
		boolean done = false;
		// layoutHint is accepted and ignored here. The field changes only through setLayoutHint.
		if ("layoutHint" == fieldName) {
			done = true;
		} else if ("backColor" == fieldName) {
			setBackColor((int) value);
			done = true;
		} else if ("backColorOpacity" == fieldName) {
			// Opacities are clamped to 0..255 before the setter is called, so 300 becomes 255 and
			// -5 becomes 0.
			int opacity = (int) value;
			if (opacity < 0) {
				opacity = 0;
			} else if (opacity > 255) {
				opacity = 255;
			}
			setBackColorOpacity(opacity);
			done = true;
		} else if ("focusedBackColor" == fieldName) {
			setFocusedBackColor((int) value);
			done = true;
		} else if ("pressedBackColor" == fieldName) {
			setPressedBackColor((int) value);
			done = true;
		} else if ("focusedBackColorOpacity" == fieldName) {
			int opacity = (int) value;
			if (opacity < 0) {
				opacity = 0;
			} else if (opacity > 255) {
				opacity = 255;
			}
			setFocusedBackColorOpacity(opacity);
			done = true;
		} else if ("pressedBackColorOpacity" == fieldName) {
			int opacity = (int) value;
			if (opacity < 0) {
				opacity = 0;
			} else if (opacity > 255) {
				opacity = 255;
			}
			setPressedBackColorOpacity(opacity);
			done = true;
		} else if ("borderColor" == fieldName) {
			if (borderColor != value) {
				borderColor = (int) value;
				borderDrawable = null;
				updateBackground();
			}
			done = true;
		} else if ("focusedBorderColor" == fieldName) {
			if (focusedBorderColor != value) {
				focusedBorderColor = (int) value;
				focusedBorderDrawable = null;
				updateBackground();
			}
			done = true;
		} else if ("pressedBorderColor" == fieldName) {
			if (pressedBorderColor != value) {
				pressedBorderColor = (int) value;
				pressedBorderDrawable = null;
				updateBackground();
			}
			done = true;
		} else if ("visible" == fieldName) {
			// Maps script codes 0, 1 and 2 (VIEW_VISIBLE, VIEW_INVISIBLE, VIEW_HIDDEN) to Android
			// visibility. Other codes leave the view unchanged but are still stored.
			int v = (int) value;
			switch (v) {
			case 0:
				view.setVisibility(View.VISIBLE);
				break;

			case 1:
				view.setVisibility(View.INVISIBLE);
				break;

			case 2:
				view.setVisibility(View.GONE);
				break;
			}
			visibility = v;
			done = true;
		} else if ("preferredWidth" == fieldName) {
			// Only -1 is handled here, as a request to fill the parent (MATCH_PARENT). Any other
			// double falls through to the superclass.
			if (-1.0 == value) {
				preferredWidth = -1;
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				view.setLayoutParams(lp);
				done = true;
			}
		} else if ("preferredHeight" == fieldName) {
			if (-1.0 == value) {
				preferredHeight = -1;
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
				view.setLayoutParams(lp);
				done = true;
			}
		} else if ("opacity" == fieldName) {
			// Values outside 0..255 and unchanged values are ignored, yet true is returned either
			// way. A value of 128 sets the alpha to 128/255, about 0.5.
			int opacity = Double.valueOf(value).intValue();
			if (opacity != this.opacity && opacity <= 255 && opacity >= 0) {
				this.opacity = opacity;
				ViewHelper.setAlpha(view, Double.valueOf(value).floatValue() / 255f);
			}
			return true;
		} else if ("id" == fieldName) {
			identifier = value;
		}
		if (!done) {
			done = super.handleDoubleSet(fieldName, value);
		}
		return done;
	}

	@Override
	protected boolean handleStringSet(String fieldName, String value) {
		boolean done = false;
		if ("id" == fieldName) {
			identifier = value;
			done = true;
		} else if ("description" == fieldName) {
			// The description is kept only as the Android view tag.
			view.setTag(value);
			done = true;
		} else if ("backImage" == fieldName) {
			setBackImage(value);
			done = true;
		} else if ("focusedBackImage" == fieldName) {
			setFocusedBackImage(value);
			done = true;
		} else if ("pressedBackImage" == fieldName) {
			setPressedBackImage(value);
			done = true;
		} else if ("backLayout" == fieldName) {
			// Only the first character matters: any value starting with 't' selects tiling,
			// anything else turns it off, and an empty string makes charAt throw. Changing the
			// mode drops all three image drawables because they were converted with the old mode.
			boolean t = false;
			switch (value.charAt(0)) {
			case 't':
				t = true;
				break;
			}
			if (t != tiled) {
				tiled = t;
				backImageDrawable = null;
				focusedBackImageDrawable = null;
				pressedBackImageDrawable = null;
				updateBackground();
			}
			done = true;
		} else {
			done = super.handleStringSet(fieldName, value);
		}
		return done;
	}

	@Override
	protected boolean handleObjectSet(String fieldName, Object value) {
		boolean done = false;

		// Only a LuaTable becomes the listener; any other value goes to the superclass.
		if ("focusListener" == fieldName) {
			if (value instanceof LuaTable) {
				focusListener = (LuaTable) value;
				done = true;
			}
		} else if ("parent" == fieldName) {
			// Any script write to parent throws.
			throw new RuntimeException("'parent' is a read-only property");
		}
		if (!done) {
			done = super.handleObjectSet(fieldName, value);
		}
		return done;
	}

	/**
	 * Set view clippability and propagate it to the parent.
	 */
	public void setClipView(boolean b) {
		// Applies child and padding clipping when the view is a ViewGroup, then applies the same
		// flag to every ancestor. Setting clipping on a child therefore changes it all the way up
		// the chain.
		clipView = b;
		if (view instanceof ViewGroup) {
			((ViewGroup) view).setClipChildren(clipView);
			((ViewGroup) view).setClipToPadding(clipView);
		}

		if (parent != null) {
			parent.setClipView(b);
		}
	}

	@Override
	protected boolean handleBooleanSet(String fieldName, boolean value) {
		boolean done = false;
		// Only stored here. The same field is what isResizeToContent reports.
		if ("resizeToContent" == fieldName) {
			resizeToContent = value;
			done = true;
		} else if ("enabled" == fieldName) {
			setEnabled2(value);
			done = true;
		} else if ("clipView" == fieldName) {
			setClipView(value);
			done = true;
		} else if ("border" == fieldName) {
			if (border != value) {
				border = value;
				borderDrawable = null;
				updateBackground();
			}
			done = true;
		} else if ("opaque" == fieldName) {
			// Has an effect only when the view is a ContainerView, but is reported as handled for
			// every view.
			if (view instanceof ContainerView) {
				((ContainerView) view).setOpaque(value);
			}
			done = true;
		} else if ("focusable" == fieldName) {
			focusable = value;
			updateFocusability();
			done = true;
		} else if ("ignoreUserEvents" == fieldName) {
			this.ignoreUserEvents = value;
			done = true;
		} else {
			done = super.handleBooleanSet(fieldName, value);
		}
		return done;
	}

	@Override
	protected Object lookupSpecial(String index) {
		Object result = null;
		if ("id" == index) {
			result = identifier;
		} else if ("layoutHint" == index) {
			result = (double) layoutHint;
		} else if ("preferredWidth" == index) {
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			// Both MATCH_PARENT and WRAP_CONTENT read back as -1, so a script cannot tell them
			// apart. Fixed sizes are answered by the superclass.
			if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
				result = -1.0;
			} else if (lp.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
				result = -1.0;
			} else {
				result = super.lookupSpecial(index);
			}
		} else if ("preferredHeight" == index) {
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
				result = -1.0;
			} else if (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
				result = -1.0;
			} else {
				result = super.lookupSpecial(index);
			}
		} else if ("backColor" == index) {
			result = (double) backColor;
		} else if ("focusedBorderColor" == index) {
			result = (double) focusedBorderColor;
		} else if ("pressedBorderColor" == index) {
			result = (double) pressedBorderColor;
		} else if ("borderColor" == index) {
			result = (double) borderColor;
		} else if ("parent" == index) {
			result = parent;
		} else if ("parentController" == index) {
			// Returns the nearest ControllerView from the parent upward, or null when there is no
			// parent.
			return (parent != null) ? parent.getController() : null;
		} else if ("displayed" == index) {
			result = (displayed) ? Boolean.TRUE : Boolean.FALSE;
		} else if ("ignoreUserEvents" == index) {
			result = (ignoreUserEvents) ? Boolean.TRUE : Boolean.FALSE;
		} else if ("subViews" == index) {
			// An empty list yields null rather than an empty table. Otherwise the table is
			// 1-based, so the first child is at index 1.
			if (!subViews.isEmpty()) {
				LuaTableImpl t = new LuaTableImpl();
				result = t;
				for (int i = 0, size = subViews.size(); i < size; i++) {
					Object module = subViews.get(i);
					t.rawset(Double.valueOf(i + 1), module);
				}
			}
		} else if ("backColorOpacity" == index) {
			result = (double) backColorOpacity;
		} else if ("backImage" == index) {
			result = backImage;
		} else if ("backLayout" == index) {
			result = (tiled) ? "tile" : "not_tile";
		} else if ("border" == index) {
			result = (border) ? Boolean.TRUE : Boolean.FALSE;
		} else if ("clipView" == index) {
			result = (clipView) ? Boolean.TRUE : Boolean.FALSE;
		} else if ("enabled" == index) {
			result = (enabled) ? Boolean.TRUE : Boolean.FALSE;
		} else if ("focusable" == index) {
			result = (focusable) ? Boolean.TRUE : Boolean.FALSE;
		} else if ("focusedBackColor" == index) {
			result = (double) focusedBackColor;
		} else if ("focusedBackColorOpacity" == index) {
			result = (double) focusedBackColorOpacity;
		} else if ("focusedBackImage" == index) {
			result = focusedBackImage;
		} else if ("opaque" == index) {
			// Views that are not a ContainerView always report false.
			result = (view instanceof ContainerView) ? ((ContainerView) view).isOpaque() : false;
		} else if ("focusListener" == index) {
			result = focusListener;
		} else if ("opacity" == index) {
			result = (double) opacity;
		} else {
			result = super.lookupSpecial(index);
		}
		return result;
	}

	@Override
	protected Integer getOverrideInteger(String key) {
		if ("preferredWidth" == key) {
			return Integer.valueOf(view.getLayoutParams().width);
		} else if ("preferredHeight" == key) {
			return Integer.valueOf(view.getLayoutParams().height);
		} else if ("maximumWidth" == key) {
			return maximumWidth;
		} else if ("maximumHeight" == key) {
			return maximumHeight;
		} else if ("offsetX" == key) {
			return offsetX;
		} else if ("offsetY" == key) {
			return offsetY;
		} else if ("borderWidth" == key) {
			return borderWidth;
		} else if ("focusedBorderWidth" == key) {
			return focusedBorderWidth;
		} else if ("pressedBorderWidth" == key) {
			return pressedBorderWidth;
		} else if("width" == key) {
			return view.getMeasuredWidth();
		} else if("height" == key) {
			return view.getMeasuredHeight();
		} else if("x" == key) {
			return view.getLeft();
		} else if("y" == key) {
			return view.getTop();
		} else if("marginLeft" == key) {
			return marginLeft;
		} else if("marginRight" == key) {
			return marginRight;
		} else if("marginTop" == key) {
			return marginTop;
		} else if("marginBottom" == key) {
			return marginBottom;
		} else if("paddingLeft" == key) {
			return view.getPaddingLeft();
		} else if("paddingRight" == key) {
			return view.getPaddingRight();
		} else if("paddingTop" == key) {
			return view.getPaddingTop();
		} else if("paddingBottom" == key) {
			return view.getPaddingBottom();
		}
		return super.getOverrideInteger(key);
	}

	protected Object getController() {
		// Walks up the parent chain, starting with this view itself, and returns the first
		// ControllerView.
		return (this instanceof ControllerView) ? this : (parent != null) ? parent.getController() : null;
	}

	/**
	 * Removes the view from its parent view, if any, then hides and detaches it.
	 */
	public void removeFromParent() {
		// Order matters here. The subtree is hidden while still linked, then removed from the
		// parent's subViews and Android hierarchy, then unlinked and detached. Without a parent,
		// the view is only hidden and detached.
		if (parent != null) {
			hide();
			parent.removeChild(this, true);
			if (parent.getView() instanceof ContainerView) {
				((ContainerView) parent.getView()).removeView(view);
			}
			parent = null;
			page = null;
			detach();
		} else {
			hide();
			detach();
		}
	}

	/**
	 * Stores this view's own flag and then applies the effective state, which combines its own
	 * flag with every ancestor's. For example, under a disabled ancestor, setEnabled2(true) stores
	 * true, but the view stays disabled until the ancestor is enabled.
	 */
	public void setEnabled2(boolean b) {
		this.enabled = b;
		applyEnabled(b && isEnabledInHierarchy());
	}

	/**
	 * Children receive the combined flag, so a disabled view disables its whole subtree without
	 * changing the children's own enabled fields. Re-enabling restores each child according to its
	 * own flag.
	 */
	protected void applyEnabled(boolean hierarchycallyEnabled) {
		view.setEnabled(hierarchycallyEnabled && enabled);
		if (subViews != null) {
			for (int i = 0; i < subViews.size(); i++) {
				BaseView v = (BaseView) subViews.get(i);
				v.applyEnabled(hierarchycallyEnabled && enabled);
			}
		}
	}

	/**
	 * Sets the same value on the whole subtree and recomputes focusability at each level. It does
	 * not change Android visibility; the "visible" property does that.
	 */
	public void setVisible(boolean b) {
		this.visible = b;
		updateFocusability();
		if (subViews != null) {
			for (int i = 0; i < subViews.size(); i++) {
				BaseView v = (BaseView) subViews.get(i);
				v.setVisible(b);
			}
		}
	}

	/**
	 * Marks the pressed color as set and drops its drawable. updateBackground can then add a
	 * pressed color layer when pressedBackColorOpacity is above 0.
	 */
	protected void resetPressedState() {
		setSelected2(true);
		selected = false;
		pressedBackColorSet = true;
		pressedBackColorDrawable = null;
		updateBackground();
	}

	/**
	 * Recurses so the selection flag reaches every descendant.
	 */
	protected void setSelected2(boolean selected) {
		this.selected = selected;
		if (subViews != null) {
			for (int i = 0; i < subViews.size(); i++) {
				BaseView v = (BaseView) subViews.get(i);
				v.setSelected2(selected);
			}
		}
	}

	/**
	 * There are three cases. The listed list, text, web and navigation types follow the focusable
	 * flag while visible; text, web and navigation views also follow it in touch mode, and a
	 * navigation controller takes focus at once. Other visible views are focusable only when
	 * focusable is set and the client reports non-touch navigation. Everything else, including any
	 * invisible view, loses both focusability and focus.
	 */
	protected void updateFocusability() {
		// exception for list-like views and text input
		if ((this instanceof NavigationController || this instanceof BaseTextWidget || this instanceof TableView || this instanceof WebViewWidget) && visible) {
			view.setFocusable(focusable);
			if ((this instanceof BaseTextWidget || this instanceof WebViewWidget || this instanceof NavigationController)) {
				view.setFocusableInTouchMode(focusable);
				if (this instanceof NavigationController) {
					view.requestFocus();
				}
			}
		} else if (focusable && M2ActiveClient.getInstance().hasNonTouchNavigation() && visible) {
			view.setFocusable(true);
		} else {
			view.setFocusable(false);
			view.clearFocus();
		}
	}

	/**
	 * Starts at the parent, so this view's own flag is excluded. The loop stops at the first
	 * disabled ancestor.
	 */
	protected boolean isEnabledInHierarchy() {
		BaseView current = parent;
		boolean hierarchycallyEnabled = true;
		while (hierarchycallyEnabled && current != null) {
			// tests enabled status on each ancestor of this view
			hierarchycallyEnabled = hierarchycallyEnabled && current.enabled;
			current = current.parent;
		}
		return hierarchycallyEnabled;
	}

	/**
	 * Each color setter returns early when the value is unchanged, avoiding a rebuild. Otherwise
	 * it drops only the matching cached drawable before updateBackground.
	 */
	public void setBackColor(int newColor) {
		if (this.backColor != newColor) {
			this.backColor = newColor;
			backColorDrawable = null;
			updateBackground();
		}
	}

	public void setBackColorOpacity(int alpha) {
		if (backColorOpacity != alpha) {
			backColorOpacity = alpha;
			backColorDrawable = null;
			updateBackground();
		}
	}

	public void setFocusedBackColor(int newColor) {
		if (focusedBackColor != newColor) {
			focusedBackColor = newColor;
			focusedBackColorDrawable = null;
			updateBackground();
		}
	}

	/**
	 * Changing the focused opacity is what turns on the focused color layer. Setting it to its
	 * current value, 0 on a fresh view, does nothing.
	 */
	public void setFocusedBackColorOpacity(int alpha) {
		if (focusedBackColorOpacity != alpha) {
			focusedBackColorSet = true;
			focusedBackColorOpacity = alpha;
			focusedBackColorDrawable = null;
			updateBackground();
		}
	}

	public void setPressedBackColor(int newColor) {
		if (pressedBackColor != newColor) {
			pressedBackColor = newColor;
			pressedBackColorDrawable = null;
			updateBackground();
		}
	}

	public void setPressedBackColorOpacity(int alpha) {
		if (pressedBackColorOpacity != alpha) {
			pressedBackColorOpacity = alpha;
			pressedBackColorDrawable = null;
			updateBackground();
		}
	}

	/**
	 * The new drawable is built, retaining the new image when it is cached, before the old image
	 * is released. Setting the same name again therefore retains and then releases it.
	 */
	public void setBackImage(String backImage) {
		String oldBackImage = this.backImage;
		this.backImage = backImage;
		backImageDrawable = null;
		updateBackground();
		if (oldBackImage != null) {
			ImageManager im = ImageManager.getInstance();
			im.releaseImage(im.getCachedImage(oldBackImage));
		}
	}

	public void setFocusedBackImage(String focusedBackImage) {
		String oldFocusedBackImage = this.focusedBackImage;
		this.focusedBackImage = focusedBackImage;
		focusedBackImageDrawable = null;
		updateBackground();
		if (oldFocusedBackImage != null) {
			ImageManager im = ImageManager.getInstance();
			im.releaseImage(im.getCachedImage(oldFocusedBackImage));
		}
	}

	public void setPressedBackImage(String pressedBackImage) {
		String oldPressedBackImage = this.pressedBackImage;
		this.pressedBackImage = pressedBackImage;
		pressedBackImageDrawable = null;
		updateBackground();
		if (oldPressedBackImage != null) {
			ImageManager im = ImageManager.getInstance();
			im.releaseImage(im.getCachedImage(oldPressedBackImage));
		}
	}

	/**
	 * Layers are stacked color, image, border from bottom to top, because LayerDrawable draws its
	 * array in order. createBackColorDrawable never returns null, so count is at least 1, and a
	 * lone color is set directly without a LayerDrawable. Padding is reapplied because a new back
	 * image may bring new insets.
	 */
	protected void updateBackground() {
		Drawable backColorDrawable = createBackColorDrawable();
		Drawable backImageDrawable = createBackImageDrawable();
		// The border layer is built only while border is true.
		Drawable borderDrawable = (border) ? createBorderDrawable() : null;

		int count = 0;
		count += (backColorDrawable != null) ? 1 : 0;
		count += (backImageDrawable != null) ? 1 : 0;
		count += (borderDrawable != null) ? 1 : 0;
		if (count == 1) {
			if (backColorDrawable != null) {
				view.setBackgroundDrawable(backColorDrawable);
			}
			if (backImageDrawable != null) {
				view.setBackgroundDrawable(backImageDrawable);
			}
			if (borderDrawable != null) {
				view.setBackgroundDrawable(borderDrawable);
			}
		} else {
			Drawable[] layers = new Drawable[count];
			int mark = 0;
			if (backColorDrawable != null) {
				layers[mark++] = backColorDrawable;
			}
			if (backImageDrawable != null) {
				layers[mark++] = backImageDrawable;
			}
			if (borderDrawable != null) {
				layers[mark++] = borderDrawable;
			}
			LayerDrawable bg = new LayerDrawable(layers);
			view.setBackgroundDrawable(bg);
		}
		applyPadding();
	}

	/**
	 * Full alpha is forced with 0xff000000, so border colors are always opaque; for example,
	 * 0x336699 becomes 0xff336699. A state list is returned when a focused or pressed border
	 * exists. Otherwise the plain border is returned, which is null when borderWidth is 0.
	 */
	protected Drawable createBorderDrawable() {
		if (borderDrawable == null && borderWidth > 0) {
			borderDrawable = new PaintDrawable(0xff000000 | borderColor);
			borderDrawable.getPaint().setStrokeWidth(borderWidth);
			borderDrawable.getPaint().setStyle(Paint.Style.STROKE);
		}
		if (focusedBorderDrawable == null && focusedBorderWidth > 0) {
			focusedBorderDrawable = new PaintDrawable(0xff000000 | focusedBorderColor);
			focusedBorderDrawable.getPaint().setStrokeWidth(focusedBorderWidth);
			focusedBorderDrawable.getPaint().setStyle(Paint.Style.STROKE);
		}
		if (pressedBorderDrawable == null && pressedBorderWidth > 0) {
			pressedBorderDrawable = new PaintDrawable(0xff000000 | pressedBorderColor);
			pressedBorderDrawable.getPaint().setStrokeWidth(pressedBorderWidth);
			pressedBorderDrawable.getPaint().setStyle(Paint.Style.STROKE);
		}
		// StateListDrawable picks the first matching state. Pressed is added before focused so it
		// wins when both apply, and the empty default state comes last as the fallback.
		if (focusedBorderDrawable != null || pressedBorderDrawable != null) {
			StateListDrawable sld = new StateListDrawable();
			if (pressedBorderDrawable != null) {
				sld.addState(new int[] { android.R.attr.state_pressed }, pressedBorderDrawable);
			}
			if (focusedBorderDrawable != null) {
				sld.addState(new int[] { android.R.attr.state_focused }, focusedBorderDrawable);
			}
			sld.addState(new int[] {},
					borderDrawable);
			return sld;
		} else {
			return borderDrawable;
		}
	}

	/**
	 * The opacity goes in the top byte, so opacity 128 with color 0x336699 gives 0x80336699. The
	 * pressed layer also needs an opacity above 0.
	 */
	protected Drawable createBackColorDrawable() {
		if (backColorDrawable == null) {
			backColorDrawable = new ColorDrawable((backColorOpacity << 24) | (backColor));
		}
		if (focusedBackColorDrawable == null && focusedBackColorSet) {
			focusedBackColorDrawable = new ColorDrawable((focusedBackColorOpacity << 24) | (focusedBackColor));
		}
		if (pressedBackColorDrawable == null && pressedBackColorOpacity > 0 && pressedBackColorSet) {
			pressedBackColorDrawable = new ColorDrawable((pressedBackColorOpacity << 24) | (pressedBackColor));
		}
		if (focusedBackColorDrawable != null || pressedBackColorDrawable != null) {
			StateListDrawable sld = new StateListDrawable();
			if (pressedBackColorDrawable != null) {
				sld.addState(new int[] { android.R.attr.state_pressed }, pressedBackColorDrawable);
			}
			if (focusedBackColorDrawable != null) {
				sld.addState(new int[] { android.R.attr.state_focused }, focusedBackColorDrawable);
			}
			sld.addState(new int[] {}, backColorDrawable);
			return sld;
		} else {
			return backColorDrawable;
		}
	}

	public boolean isPressed() {
		return pressed;
	}

	/**
	 * An image not yet in the cache leaves its drawable null, so the next updateBackground tries
	 * again. Each drawable that gets built retains its image once.
	 */
	protected Drawable createBackImageDrawable() {
		ImageManager im = ImageManager.getInstance();
		if (backImageDrawable == null && backImage != null) {
			im.getKey(backImage);
			BitmapImage bitmapImage = im.getCachedImage(backImage);
			if (bitmapImage != null) {
				backImageDrawable = ImageManager.getInstance().toDrawable(bitmapImage, tiled);
				im.retainImage(bitmapImage);
			}
		}
		if (focusedBackImageDrawable == null && focusedBackImage != null) {
			im.getKey(focusedBackImage);
			BitmapImage bitmapImage = im.getCachedImage(focusedBackImage);
			if (bitmapImage != null) {
				focusedBackImageDrawable = ImageManager.getInstance().toDrawable(bitmapImage, tiled);
				im.retainImage(bitmapImage);
			}
		}
		if (pressedBackImageDrawable == null && pressedBackImage != null) {
			im.getKey(pressedBackImage);
			BitmapImage bitmapImage = im.getCachedImage(pressedBackImage);
			if (bitmapImage != null) {
				pressedBackImageDrawable = ImageManager.getInstance().toDrawable(bitmapImage, tiled);
				im.retainImage(bitmapImage);
			}
		}
		if (focusedBackImageDrawable != null || pressedBackImageDrawable != null) {
			StateListDrawable sld = new StateListDrawable();
			if (pressedBackImageDrawable != null) {
				sld.addState(new int[] { android.R.attr.state_pressed }, pressedBackImageDrawable);
			}
			if (focusedBackImageDrawable != null) {
				sld.addState(new int[] { android.R.attr.state_focused }, focusedBackImageDrawable);
			}
			sld.addState(new int[] {}, backImageDrawable);
			return sld;
		} else {
			return backImageDrawable;
		}
	}

	public void setLayoutHint(int hint) {
		this.layoutHint = hint;
		view.requestLayout();
	}

	public int getLayoutHint() {
		return this.layoutHint;
	}

	/**
	 * The while loop always takes the first child, relying on removeFromParent to drop it from
	 * subViews through removeChild; each child is hidden, removed and detached. Android children
	 * are handled next. AdapterView rows that map to wrappers are hidden, emptied and detached but
	 * left in place. For other ViewGroups, each mapped child is emptied recursively before
	 * removeAllViews.
	 */
	public void destroyChildren() {
		if (subViews != null && subViews.size() > 0) {
			while (subViews != null && subViews.size() > 0) {
				((BaseView) subViews.get(0)).removeFromParent();
			}
		}
		if (view != null && view instanceof ViewGroup) {
			if (view instanceof AdapterView) {
				AdapterView list = (AdapterView) view;
				if (list.getChildCount() > 0) {
					for (int i = 0; i < list.getChildCount(); i++) {
						BaseView module = ViewRegistry.getWidget(list.getChildAt(i));
						if (module != null) {
							module.hide();
							module.destroyChildren();
							module.detach();
						}
					}
				}
			} else {
				ViewGroup group = (ViewGroup) view;
				if (group.getChildCount() > 0) {
					for (int i = 0; i < group.getChildCount(); i++) {
						if (ViewRegistry.getWidget(group.getChildAt(i)) != null) {
							ViewRegistry.getWidget(group.getChildAt(i)).destroyChildren();
						}
					}
				}
				group.removeAllViews();
			}
		}
	}

	/**
	 * Removing a selected child also clears selection across its subtree. The Android view is
	 * removed only from a non-adapter ViewGroup, and only when it is actually a child.
	 */
	public void removeChild(BaseView view, boolean animated) {
		subViews.remove(view);
		if (view.selected) {
			view.setSelected2(false);
		}
		if (this.view != null && this.view instanceof ViewGroup && !(this.view instanceof AdapterView)) {
			ViewGroup parent = (ViewGroup) this.view;
			int index = parent.indexOfChild(view.view);
			if (index != -1) {
				parent.removeViewAt(index);
			}
		}
	}

	public void setPressed(boolean pressed) {
		this.pressed = pressed;
	}

	public boolean isClipView() {
		return clipView;
	}

	/**
	 * Returns left, top, right and bottom in screen pixels. For example, a 100x40 view at (20,
	 * 300) gives {20, 300, 120, 340}.
	 */
	public int[] getBoundsOnScreen() {
		int[] loc = new int[2];
		view.getLocationOnScreen(loc);
		return new int[] { loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight() };
	}

	public boolean isListLike() {
		return (this instanceof ScrollViewComponent ||
				this instanceof Carousel ||
				this instanceof WebViewWidget ||
				this instanceof MapView ||
				this instanceof TableView ||
				this instanceof VerticalScrollComponent ||
				this instanceof HorizontalScroll);
	}

	public void attach() {
		attachChildren(subViews);
	}

	/**
	 * Each lifecycle step sets this view's state first and then recurses only into children in the
	 * previous state. Attach reaches children in state 3, show those in 0, hide those in 1, and
	 * detach those in 2, so calls made out of order do not reach the children.
	 */
	protected void attachChildren(AbstractList modules) {
		this.lifecycleState = 0;
		if (modules.size() > 0) {
			for (int i = 0; i < modules.size(); i++) {
				BaseView module = (BaseView) modules.get(i);
				if (module != null && module.lifecycleState == 3) {
					module.attach();
				}
			}
		}
	}

	public void show() {
		showChildren(subViews);
	}

	protected void showChildren(AbstractList modules) {
		this.lifecycleState = 1;
		if (modules.size() > 0) {
			for (int i = 0; i < modules.size(); i++) {
				BaseView module = (BaseView) modules.get(i);
				if (module != null && module.lifecycleState == 0) {
					module.show();
				}
			}
		}
		// displayed becomes true only after all eligible children have been shown.
		this.displayed = true;
	}

	public void hide() {
		hideChildren(subViews);
	}

	protected void hideChildren(AbstractList modules) {
		this.lifecycleState = 2;
		if (modules.size() > 0) {
			for (int i = 0; i < modules.size(); i++) {
				BaseView module = (BaseView) modules.get(i);
				if (module != null && module.lifecycleState == 1) {
					module.hide();
				}
			}
		}
	}

	public void detach() {
		detachChildren(subViews);
	}

	protected void detachChildren(AbstractList modules) {
		this.lifecycleState = 3;
		if (modules.size() > 0) {
			for (int i = 0; i < modules.size(); i++) {
				BaseView module = (BaseView) modules.get(i);
				if (module != null && module.lifecycleState == 2) {
					module.detach();
				}
			}
		}
		// Detaching drops every cached drawable, so the next updateBackground rebuilds them. Image
		// names are kept, so the images come back on that rebuild.
		this.displayed = false;
		backColorDrawable = null;
		focusedBackColorDrawable = null;
		pressedBackColorDrawable = null;
		backImageDrawable = null;
		focusedBackImageDrawable = null;
		pressedBackImageDrawable = null;
		borderDrawable = null;
		focusedBorderDrawable = null;
		pressedBorderDrawable = null;
	}

	public void setResizeToContent(boolean resizeToContent) {
		this.resizeToContent = resizeToContent;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Calls the listener's focusChanged script function with this view and a Boolean. Nothing
		// happens when no listener is set.
		if (focusListener != null) {
			invokeScriptFunction(focusListener, "focusChanged", new Object[] { this, (hasFocus) ? Boolean.TRUE : Boolean.FALSE });
		}
	}

	/**
	 * Releases the cached images and drops the cached drawables.
	 */
	public void releaseResources() {
		// All image names are cleared, along with their image drawables.
		ImageManager im = ImageManager.getInstance();
		// Unlike detach, this also clears the image names, so the next updateBackground shows no
		// images. Colors and borders are rebuilt from their stored values.
		if (backImage != null) {
			im.releaseImage(im.getCachedImage(backImage));
		}
		if (focusedBackImage != null) {
			im.releaseImage(im.getCachedImage(focusedBackImage));
		}
		if (pressedBackImage != null) {
			im.releaseImage(im.getCachedImage(pressedBackImage));
		}
		backColorDrawable = null;
		backImageDrawable = null;
		backImage = null;
		focusedBackImageDrawable = null;
		focusedBackImage = null;
		pressedBackImageDrawable = null;
		pressedBackImage = null;
		borderDrawable = null;
		focusedBackColorDrawable = null;
		focusedBorderDrawable = null;
		pressedBackColorDrawable = null;
		pressedBorderDrawable = null;
	}
	
	@Override
	public String toString(){
		return "M2ActiveView:"+this.moduleName+" size:"+view.getWidth()+"x"+view.getHeight()+" nativetype:"+view.getClass().getSimpleName();
	}
	
	/**
	 * This body only searches subviews depth-first and returns null when nothing matches. A
	 * non-null result can only come from an override in some descendant.
	 */
	public ButtonView findFirstChildOfType() {
		if (subViews != null) {
			for (int i = 0; i < subViews.size(); i++) {
				BaseView v = (BaseView) subViews.get(i);
				ButtonView found = v.findFirstChildOfType();
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator val) {
		// The animated value must be a Double or the cast throws. The first PropertyValuesHolder
		// names the property, and the value is written back with rawset under that name.
		double value = (Double) val.getAnimatedValue();
		String key = ((PropertyValuesHolder) val.getValues()[0]).getPropertyName();
		rawset(key, Double.valueOf(value));
	}

	/**
	 * Intrinsic minimum width of this view, or -1 if the view does not
	 * expose one.
	 */
	public int getIntrinsicMinWidth() {
		// An override returning 0 or more gives computeWidthBounds its minimum. -1 lets it fall
		// back to maximumWidth or 0.
		return -1;
	}

	/**
	 * Intrinsic maximum width of this view, or null if the view does not
	 * expose one.
	 */
	public Integer getIntrinsicMaxWidth() {
		return null;
	}

	/**
	 * Intrinsic minimum height of this view for the given other dimension,
	 * or -1 if the view does not expose one.
	 */
	public int getIntrinsicMinHeight(int secondDimension) {
		return -1;
	}

	/**
	 * Intrinsic maximum height of this view for the given other dimension,
	 * or null if the view does not expose one.
	 */
	public Integer getIntrinsicMaxHeight(int secondDimension) {
		return null;
	}

	/**
	 * @return the minimum width computed by {@link #computeWidthBounds()}
	 */
	public int getMinimumWidth() {
		return computedMinWidth;
	}

	/**
	 * @return the maximum width computed by {@link #computeWidthBounds()}
	 */
	public int getMaximumWidth() {
		return computedMaxWidth;
	}

	/**
	 * @return the minimum height computed by {@link #computeHeightBounds(int)}
	 */
	public int getMinimumHeight() {
		return computedMinHeight;
	}

	/**
	 * @return the maximum height computed by {@link #computeHeightBounds(int)}
	 */
	public int getMaximumHeight() {
		return computedMaxHeight;
	}

	/**
	 * Computes {@link #computedMinWidth} and {@link #computedMaxWidth} from the
	 * preferred width, the intrinsic width bounds and the maximum width.
	 * 
	 * @see #preferredWidth
	 * @see #getIntrinsicMinWidth()
	 * @see #computeHeightBounds(int)
	 */
	public void computeWidthBounds() {
		// The minimum comes from preferredWidth, else the intrinsic minimum, else a non-negative
		// maximumWidth, else 0. The maximum comes from maximumWidth, else the intrinsic maximum,
		// else maxDimension when no minimum source existed, else the minimum. The maximum is
		// finally raised to at least the minimum, so preferredWidth 120 with maximumWidth 80 gives
		// a min and max of 120.
		int iniW = 0;
		if (preferredWidth >= 0) {
			computedMinWidth = preferredWidth;
		} else {
			iniW = getIntrinsicMinWidth();
			if (iniW >= 0) {
				computedMinWidth = iniW;
			} else {
				if (this.maximumWidth != null && this.maximumWidth >= 0) {
					computedMinWidth = this.maximumWidth;
				} else {
					computedMinWidth = 0;
				}
			}
		}
		// maxWidth: based on width, maximum intrinsic width or preferred value
		if (this.maximumWidth != null) {
			computedMaxWidth = this.maximumWidth;
		} else {
			Integer maxW = getIntrinsicMaxWidth();
			if (maxW != null) {
				computedMaxWidth = maxW;
			} else if (preferredWidth < 0 && iniW < 0) {
				computedMaxWidth = maxDimension;
			} else {
				computedMaxWidth = computedMinWidth;
			}
		}
		// A negative maximum, such as a negative maximumWidth, is treated as unbounded.
		if (computedMaxWidth < 0) { // error check
			computedMaxWidth = maxDimension;
		}
		computedMaxWidth = Math.max(computedMaxWidth, computedMinWidth);
	}

	/**
	 * Computes {@link #computedMinHeight} and {@link #computedMaxHeight} from the
	 * preferred height, the intrinsic height bounds for the allocated width and
	 * the maximum height.
	 * 
	 * @see #preferredHeight
	 * @see #getIntrinsicMinHeight(int)
	 * @see #computeWidthBounds()
	 */
	public void computeHeightBounds(int allocatedDocWidth) {
		// Follows the same rules as computeWidthBounds, passing the allocated width to the
		// intrinsic height queries. For example, an unset preferredHeight, an intrinsic minimum of
		// 30, no maximum and no intrinsic maximum give min 30 and max 30.
		int iniH = 0;
		// Compute minHeight from preferred value and intrinsic min height
		if (preferredHeight >= 0) {
			computedMinHeight = preferredHeight;
		} else {
			iniH = getIntrinsicMinHeight(allocatedDocWidth);
			if (iniH >= 0) {
				computedMinHeight = iniH;
			} else {
				if (this.maximumHeight != null && this.maximumHeight >= 0) {
					computedMinHeight = this.maximumHeight;
				} else {
					computedMinHeight = 0;
				}
			}
		}
		// Computed bounds
		if (this.maximumHeight != null) {
			computedMaxHeight = this.maximumHeight;
		} else {
			Integer maxH = getIntrinsicMaxHeight(allocatedDocWidth);
			if (maxH != null) {
				computedMaxHeight = maxH;
			} else if (preferredHeight < 0 && iniH < 0) {
				computedMaxHeight = maxDimension;
			} else {
				computedMaxHeight = computedMinHeight;
			}
		}
		if (computedMaxHeight < 0) { // error check
			computedMaxHeight = maxDimension;
		}
		computedMaxHeight = Math.max(computedMaxHeight, computedMinHeight);
	}

	/**
	 * Hook for additional operations according to the allocated width.
	 */
	public void onMeasureWidth(int allocatedWidth) {
	}

	/**
	 * Hook for additional operations according to the allocated height.
	 */
	public void onMeasureHeight(int allocatedHeight) {
	}

	@Override
	protected abstract String getModuleName();

	public int getMarginLeft() {
		return marginLeft;
	}

	public int getMarginTop() {
		return marginTop;
	}

	public int getMarginRight() {
		return marginRight;
	}

	public int getMarginBottom() {
		return marginBottom;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}
	
	/**
	 * Scripts call it as self:setPaddings(size). The size must be a Lua number (a Double) or the
	 * cast throws, and self is read before the argument count is checked.
	 */
	protected static final class SetPaddings implements JavaFunction {

		@Override
		public int call(LuaCallFrame arguments,int nb) {
			BaseView self = (BaseView) arguments.get(0);
			if(nb != 2)
				throw new ArgumentCountException(2, nb, "self, size");
			double size = (java.lang.Double)arguments.get(1) ;
			self.setPaddings(size);
			return 0;
		}
		
	}
	
	protected static final class SetPadding implements JavaFunction {

		@Override
		public int call(LuaCallFrame arguments,int nb) {
			BaseView self = (BaseView)arguments.get(0) ;
			if(nb != 2)
				throw new ArgumentCountException(2, nb, "self, size");
			// Logs a deprecation pointing to setPaddings, then does the same work.
			LogDispatcher.logDeprecated("setPadding", LogDispatcher.Kinds.kindMethod, "setPaddings");
			double size = (java.lang.Double)arguments.get(1) ;
			self.setPaddings(size);
			return 0;
		}
		
	}
	protected static final class ApplyStyle implements JavaFunction {

		@Override
		public int call(LuaCallFrame arguments,int nb) {
			// A nil style throws. A missing style or theme is only logged by applyStyleByName.
			if(nb != 2)
				throw new ArgumentCountException(2, nb, "self, aStyle");
			BaseView self = (BaseView)arguments.get(0) ;
			String style = (String)arguments.get(1) ;
			if (style != null) {
				self.applyStyleByName(style);
			} else {
				throw new NullPointerException("Style cannot be nil");
			}
			return 0;
		}
		
	}
	
	protected static final class SetMargins implements JavaFunction {

		@Override
		public int call(LuaCallFrame arguments,int nb) {
			BaseView self = (BaseView) arguments.get(0);
			if(nb != 2)
				throw new ArgumentCountException(2, nb, "self, size");
			double size = (java.lang.Double)arguments.get(1) ;
			self.setMargins(size);
			return 0;
		}
		
	}
	
	protected static final class RemoveFromSuperView implements JavaFunction {

		@Override
		public int call(LuaCallFrame arguments, int nb) {
			if (nb != 1)
				throw new ArgumentCountException(1, nb, "self");
			BaseView self = ((BaseView) arguments.get(0));
			self.removeFromParent();
			return 0;
		}

	}
	
	/**
	 * Measures the view with exact specs from its layout params and lays it out at the origin.
	 */
	protected static final class MeasureAndLayout implements JavaFunction {

		@Override
		public int call(LuaCallFrame arguments, int nb) {
			if (nb != 1)
				throw new ArgumentCountException(1, nb, "self");

			BaseView wrapper = (BaseView) arguments.get(0);
			View view = wrapper.getView();

			ViewGroup.LayoutParams lp = view.getLayoutParams();
			// Both dimensions are measured EXACTLY from the layout params rather than from what a
			// parent would offer.
			int wSpec = MeasureSpecs.clampedMeasureSpec(lp.width, MeasureSpec.EXACTLY);
			int hSpec = MeasureSpecs.clampedMeasureSpec(lp.height, MeasureSpec.EXACTLY);

			view.measure(wSpec, hSpec);
			// The frame is set from the raw params at the origin, ignoring any position the parent
			// would assign.
			view.layout(0, 0, lp.width, lp.height);
			return 0;
		}

	}
	
	protected static class RootView implements JavaFunction {
		
		@Override
		public int call(LuaCallFrame arguments, int nb) {
			// Takes no arguments, pushes the root view and returns 1, the number of values handed
			// back to Lua.
			if (nb != 0) {
				throw new ArgumentCountException(0, nb);
			}
			arguments.push( M2ActiveClient.getInstance().getRootView() );
			return 1;
		}
	}
	
	/**
	 * Registers the class "View" with ViewWidget as its implementation, along with the functions
	 * above and three visibility constants. The constants' values 0, 1 and 2 match the codes the
	 * "visible" setter switches on. The name lists that follow are registered in three groups
	 * before commitClass.
	 */
	public static void registerProperties() {
		registerClass("View", ViewWidget.class);

		// functions
		defineFunction("rootView", new RootView());
		defineFunction("layout", new MeasureAndLayout());
		defineFunction("removeFromSuperView", new RemoveFromSuperView());
		defineFunction("setMargins", new SetMargins());
		defineFunction("setPadding", new SetPadding());
		defineFunction("setPaddings", new SetPaddings());
		defineFunction("applyStyle", new ApplyStyle());

		defineValue("VIEW_VISIBLE",Double.valueOf(0.0));
		defineValue("VIEW_INVISIBLE",Double.valueOf(1.0));
		defineValue("VIEW_HIDDEN",Double.valueOf(2.0));

		// fields
	    registerMethodName("x");
	    registerMethodName("y");
	    registerMethodName("width");
	    registerMethodName("height");
	    registerMethodName("preferredWidth");
	    registerMethodName("preferredHeight");
	    
	    registerMethodName("marginLeft");
	    registerMethodName("marginRight");
	    registerMethodName("marginTop");
	    registerMethodName("marginBottom");
	    registerMethodName("paddingLeft");
	    registerMethodName("paddingRight");
	    registerMethodName("paddingTop");
	    registerMethodName("paddingBottom");
	    
	    registerMethodName("borderWidth");
	    registerMethodName("focusedBorderWidth");
	    registerMethodName("backColorOpacity");
	    registerMethodName("focusedBackColorOpacity");
	    registerMethodName("pressedBackColorOpacity");
	    
	    registerMethodName("offsetX");
	    registerMethodName("offsetY");
	    registerMethodName("opacity");
	    
	    registerFieldName("backColor");
	    registerFieldName("focusedBackColor");
	    registerFieldName("pressedBackColor");
	    
	    registerName("borderColor");
	    registerName("focusedBorderColor");
	    registerName("layoutManager");
	    registerName("backImage");
	    registerName("backLayout");
	    registerName("focusedBackImage");
	    registerName("resizeToContent");
	    registerName("subViews");
	    registerName("focusListener");
	    registerName("enabled");
	    registerName("visible");
	    registerName("displayed");
	    registerName("clipView");
	    registerName("parent");
	    registerName("parentController");
	    registerName("border");
	    registerName("description");
	    registerName("opaque");
	    registerName("focusable");
	    registerName("id");
	    registerName("minimumWidth");
	    registerName("maximumWidth");
	    registerName("minimumHeight");
	    registerName("maximumHeight");
	    registerName("pressedBackImage");
	    registerName("pressedBackColor");
	    registerName("pressedBorderWidth");
	    registerName("pressedBorderColor");
	    commitClass();
	}

}
