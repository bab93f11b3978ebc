package com.jallador.m2active.client.android.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.jallador.m2active.client.android.d.widgets.LabelTextView;

public class LabelView extends TextStyleHandler {
	
	public LabelView() {
		super();
	}
	
	//
	// Visual attributes
	//
	
	private boolean resizeHeight = true;
	private boolean glow = false;
	private boolean truncate = false;
	private String align = "left"; // initial values
	private String valign = "center";
	private int maxLines = -1;
	
	//
	// API
	//

	@Override
	public TextView getTextView() {
		return getLabel();
	}
	
	@Override
	public View getView() { return getLabel(); }
	
	public static final void register() {
		BaseView.registerClass("Label", LabelView.class);
		BaseView.inheritClass("View");
		
		TextStyleHandler.registerFontProperties();
		
		registerName("text");
		
		registerName("align");
		registerName("valign");
		registerName("fontColor");
		registerName("resizeHeight");
		registerName("truncate");
		registerName("glow");
		registerName("singleLine");
		registerName("maxLines");
		
		commitClass();
	}
	
	@Override
	protected String getModuleName() {
		return "Label";
	}

	@Override
	protected View createView(Context context) {
		// Labels start out ignoring user events, so their touch listener lets touches fall through
		// to views underneath.
		ignoreUserEvents = true;
		
		TextView label = new LabelTextView(context, this);
		label.setTypeface(getTypeface());
		label.setTextColor(getFontColor());
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) getFontSizePixels());
		// Left and vertically centred matches the initial align and valign field values, which
		// lookupSpecial reports before either is set.
		label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	
		// Zero padding and no font padding keep the measured size equal to the text bounds used by
		// the intrinsic size methods.
		label.setPadding(0, 0, 0, 0);
		label.setIncludeFontPadding(false);
		
		label.setOnTouchListener(new LabelTouchListener(this));
		
		return label;
	}
	
	public LabelTextView getLabel() {
		return (LabelTextView)view;
	}
	
	//
	// Properties
	//
	
	@Override
	protected boolean handleStringSet(String key, String value) {				
		// Keys are compared by reference, so callers must pass the same interned string constants
		// that were given to registerName.
		if("text" == key) {		
			getLabel().setBidiText(value);
			requestFullLayout();
			return true;
		} else if("align" == key) {							
			// Only the first character is read, so "center" and "c" both match; an empty value
			// throws, and an unknown letter leaves only the vertical bits set.
			char firstChar = value.charAt(0);
			
			align = value;
			int gravity = getLabel().getGravity() & Gravity.VERTICAL_GRAVITY_MASK; // preserve vertical setting
			switch(firstChar) {
			case 'c':
				gravity = gravity | Gravity.CENTER_HORIZONTAL;
				break;
			case 'l':
				gravity = gravity | Gravity.LEFT;
				break;
			case 'r':				
				gravity = gravity | Gravity.RIGHT;
				break;
			}
			
			getLabel().setGravity(gravity);
			return true;
		} else if("valign" == key) {							
			// Same scheme as align: 't', 'c' or 'b' decides, and the horizontal bits are kept.
			char firstChar = value.charAt(0);
			
			valign = value;
			int gravity = getLabel().getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK; // preserve horizontal setting
			switch(firstChar) {
			case 'c':
				gravity = gravity | Gravity.CENTER_VERTICAL;
				break;
			case 't':
				gravity = gravity | Gravity.TOP;
				break;
			case 'b':				
				gravity = gravity | Gravity.BOTTOM;
				break;
			}
			
			getLabel().setGravity(gravity);
			return true;
		}
		else {
			return super.handleStringSet(key, value);		
		}
	}
	
	@Override
	protected boolean handleBooleanSet(String key, boolean value) {
		
		if("truncate" == key) {
			
			truncate = value;
			if(value)
				getLabel().setEllipsize(TextUtils.TruncateAt.END);
			else
				getLabel().setEllipsize(null);
			
			return true;
		} else if("singleLine" == key) {
						
			getLabel().setSingleLine(value); // horizontal fill style				
			
			// force the refresh of truncation if we're going single line
			if(truncate)
				handleBooleanSet("truncate", true);
			
			// This branch falls through to the superclass handler because it does not return true
			// itself.
			if(value)
				maxLines = 1;
			else
				maxLines = -1;
		}
		else if("resizeHeight" == key) {
			resizeHeight = value;
			return true;
		} else if("glow" == key) {
			if(glow != value) {
				glow = value;
				// A radius of 3 draws the glow in the font colour; radius 0 removes the shadow.
				getLabel().setShadowLayer(glow ? 3 : 0, 0, 0, getFontColor());
			}
			
			return true;
		}
		
		return super.handleBooleanSet(key, value);
	}
	
	@Override
	protected boolean handleDoubleSet(String key, double value) {
		if("maxLines" == key) {
			// Fractions are dropped, so 2.7 becomes 2 lines.
			maxLines = ((Double)value).intValue();
			
			// values below 1 mean no limit
			int lines = maxLines;
			// For example 0 or -1 become Integer.MAX_VALUE, which the view treats as unlimited;
			// the stored maxLines keeps the original value for lookups.
			if(lines < 1)
				lines = Integer.MAX_VALUE;
			
			getLabel().setMaxLines(lines);
			return true;
		}
		else
			return super.handleDoubleSet(key, value);
	}
	
	@Override
	protected Object lookupSpecial(String key) {
		// text is backed by native view, so we have to convert it
		if("text" == key) {
			CharSequence text = getLabel().getText();
			// Returns an empty string rather than null so scripts always get a string.
			return (text == null ? "" : text.toString()); // never return nil/null
		} else if("truncate" == key) {
			return truncate ? Boolean.TRUE : Boolean.FALSE;
		} else if("align" == key) {
			return align;
		} else if("valign" == key) {
			return valign;
		} else if("resizeHeight" == key) {
			return resizeHeight;
		} else if("singleLine" == key)
			return (maxLines == 1);
		else if("maxLines" == key)
			return Double.valueOf(maxLines);
		else if("glow" == key)
			return glow;

		return super.lookupSpecial(key);
	}
	
	//
	// Behavioral
	//
		
	
	@Override
	public boolean isContainer() {
		// With resizeHeight on, the label reports itself as a container.
		return resizeHeight;
	}
	
	@Override
	protected void applyFontColor() {
		super.applyFontColor();
		
		// The glow colour follows the font colour, so the shadow is redrawn whenever the colour
		// changes.
		getLabel().setShadowLayer(glow ? 3 : 0, 0, 0, getFontColor());
	}
	
	//
	// Measurements
	//
	
	@Override
	public int getIntrinsicMinWidth() {
		int minWidth;		
		// Multi-line or truncating labels get a fixed minimum width of 20 pixels; only single,
		// non-truncating lines are measured.
		if(maxLines != 1 || truncate) {
			// we don't force min width in a single line situation because you expect it to get truncated
			minWidth = 20;
		}
		else {
			// run a quick measure to test for the min width without truncation
			LabelTextView label = getLabel();
			
			// check to make sure we're using the truncated text before doing measurement
			CharSequence actualText = null;
			CharSequence oldText = null;
			boolean textChanged = false;			
			if(truncate) {
				actualText = label.getText(); // may be truncated
				oldText = label.getRawText(); // check the actual original text
				// Reference comparison: text counts as changed only when the displayed object
				// differs from the raw text object.
				textChanged = (actualText != oldText);
			}
			
			if(textChanged)
				label.setText(actualText);
			
			// Measuring with UNSPECIFIED specs gives the width the whole text needs on one line.
			label.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			
			minWidth = label.getMeasuredWidth();
			
			// put the original text back in
			if(textChanged)
				label.setText(oldText); // will be truncated
			
			// Measuring here overwrote the view's measured size, so a fresh layout pass is
			// requested.
			label.requestLayout();						
		}
		
		return minWidth;		
	}
	
	@Override
	public Integer getIntrinsicMaxWidth() {
		Integer intrinsicMaxWidth = null;
		
		// Returns null for a single line that does not truncate, meaning no intrinsic maximum.
		if(maxLines != 1 || truncate) {
			LabelTextView label = getLabel();
			
			// check to make sure we're using the truncated text before doing measurement
			CharSequence actualText = null;
			CharSequence oldText = null;
			boolean textChanged = false;			
			if(truncate) {
				actualText = label.getText(); // may be truncated
				oldText = label.getRawText(); // check the actual original text
				textChanged = (actualText != oldText);
			}
			
			if(textChanged)
				label.setText(actualText);
			
			// this is the auto case, so we just measure to 0,0
			label.measureWithoutEllipsis(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			
			intrinsicMaxWidth = label.getMeasuredWidth();
			
			// put the original text back in
			if(textChanged)
				label.setText(oldText); // will be truncated
			
			label.requestLayout();
		}
		
		return intrinsicMaxWidth;			
	}
	
	@Override
	public int getIntrinsicMinHeight(int actualWidth) {		
		// check to make sure we're using the truncated text before doing measurement
		CharSequence actualText = null;
		CharSequence oldText = null;
		boolean textChanged = false;
		LabelTextView label = getLabel();
		if(truncate) {
			actualText = label.getText(); // may be truncated
			oldText = label.getRawText(); // check the actual original text
			textChanged = (actualText != oldText);
		}
		
		if(textChanged)
			label.setText(actualText);
		
		// Width is fixed to the width offered, and height is left open so the wrapped line count
		// decides it.
		label.measureWithoutEllipsis(MeasureSpecs.clampedMeasureSpec(actualWidth, MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		
		int minHeight = label.getMeasuredHeight();
		
		// put the original text back in
		if(textChanged)
			label.setText(oldText); // will be truncated
		
		// Restores a proper layout after this probe measurement.
		label.requestLayout();
				
		return minHeight;
	}
}
