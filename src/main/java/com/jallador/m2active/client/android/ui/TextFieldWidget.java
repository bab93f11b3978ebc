/*
 * Implements the script's single-line TextField on top of BaseTextWidget. It builds the EditText,
 * registers the class, its constants and the showKeyboard and hideKeyboard functions with the
 * script runtime, and handles the field-only properties such as placeHolder, valign, secure,
 * returnType, clearButton, backImage and textFieldListener. Focus changes drive the editing
 * callbacks: gaining focus reports textFieldDidBeginEditing at once when a keyboard is available,
 * or otherwise sets pendingBeginEdit, which onPause later turns into that callback; losing focus
 * reports textFieldDidEndEditing. The clear button is set up lazily on the first accepted mode
 * change, after which ClearButtonTouchListener and ClearButtonTextWatcher read its mode and
 * drawables from this object.
 */
package com.jallador.m2active.client.android.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.SingleLineTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.d.widgets.EditTextWidget;
import com.jallador.m2active.client.bridge.Lifecycle;
import com.jallador.m2active.client.b.errors.ArgumentCountException;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaTable;

@SuppressWarnings("deprecation")
public class TextFieldWidget extends BaseTextWidget implements TextView.OnEditorActionListener, Lifecycle {

    // fields

    private Drawable defaultBackground;
    /**
     * Original EditText padding in top, right, bottom, left order, captured before createView
     * zeroes it.
     */
    private int[] defaultPadding;

    // styles
    String clearButtonMode = "never";
    /**
     * Set once initClearButton has loaded the drawables and attached the listeners, so both happen
     * only once per widget.
     */
    private boolean clearButtonReady = false;
    /**
     * Normal and pressed clear-button images, null until initClearButton runs; package-private so
     * the listener classes can read them.
     */
    Drawable clearButtonDrawable = null;
    Drawable clearButtonPressedDrawable = null;

    private final int reserved = 0;

    // IME action of the return key
    private int imeOptions = EditorInfo.IME_ACTION_NONE;

    // begin editing callbacks are delayed until the soft keyboard is shown
    private boolean pendingBeginEdit = false;
    /**
     * True between a delivered begin callback and its end callback, so focus loss sends an end
     * only after a begin.
     */
    private boolean editing = false;

    // functions

    private static final class ShowKeyboardHandler implements JavaFunction {
        @Override
        public int call(LuaCallFrame callFrame, int nArguments) {
            // The script passes the widget as the only argument, e.g. field:showKeyboard(); any
            // other count raises ArgumentCountException.
            if (nArguments != 1) {
                throw new ArgumentCountException(1, nArguments, "self");
            }
            // The cast expects a TextFieldWidget; the handler returns 0 script results.
            TextFieldWidget self = (TextFieldWidget) callFrame.get(0);
            self.showKeyboard();
            return 0;
        }
    }

    private static final class HideKeyboardHandler implements JavaFunction {
        @Override
        public int call(LuaCallFrame callFrame, int nArguments) {
            if (nArguments != 1) {
                throw new ArgumentCountException(1, nArguments, "self");
            }
            TextFieldWidget self = (TextFieldWidget) callFrame.get(0);
            self.hideKeyboard();
            return 0;
        }
    }

    // creation

    @Override
    protected View createView(Context context) {
        // The platform background and padding are saved before anything changes them, so
        // DEFAULT_BACKIMAGE can restore the original look.
        EditTextWidget editText = new EditTextWidget(context, this);

        // remember the default background image/padding for possible
        // 'DEFAULT_BACKIMAGE' setting
        defaultBackground = editText.getBackground();

        defaultPadding = new int[] {
            editText.getPaddingTop(),
            editText.getPaddingRight(),
            editText.getPaddingBottom(),
            editText.getPaddingLeft()
        };

        // delete android padding
        editText.setPadding(0, 0, 0, 0);

        // Single-line mode and one line keep the field one row high; overflowing text is
        // ellipsized at the end.
        editText.setSingleLine();
        editText.setLines(1);

        // Android specific initialization

        editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Font color, typeface and pixel size come from the inherited text style settings.
        editText.setTextColor(getFontColor());
        editText.setTypeface(getTypeface());
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) getFontSizePixels());

        // This initial input type and transformation match what applyInputType produces with the
        // default modes, before any property is set.
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setTransformationMethod(new SingleLineTransformationMethod());

        // text updates
        editText.addTextChangedListener(this);

        // return key presses
        editText.setOnEditorActionListener(this);

        editText.setEllipsize(TextUtils.TruncateAt.END);

        return editText;
    }

    @Override
    protected String getModuleName() {
        return "TextField";
    }

    /**
     * The order matters: registerClass opens the class, inheritClass and the define and register
     * calls add to it, registerBaseProperties adds the shared text properties, and commitClass
     * closes it. The RETURNTYPE values are the numbers handleDoubleSet maps to IME actions.
     */
    public static final void registerTextField() {
        registerClass("TextField", TextFieldWidget.class);
        inheritClass("View");
        defineValue("RETURNTYPE_DEFAULT", Double.valueOf(1.0));
        defineValue("RETURNTYPE_GO", Double.valueOf(2.0));
        defineValue("RETURNTYPE_NEXT", Double.valueOf(3.0));
        defineValue("RETURNTYPE_SEND", Double.valueOf(4.0));
        defineValue("RETURNTYPE_DONE", Double.valueOf(5.0));
        defineFunction("showKeyboard", new ShowKeyboardHandler());
        defineFunction("hideKeyboard", new HideKeyboardHandler());
        registerName("placeHolder");
        registerName("valign");
        registerName("secure");
        registerName("textFieldListener");
        registerName("clearButton");
        // The constant's value is its own name, which the backImage setter recognizes.
        defineValue("DEFAULT_BACKIMAGE", "DEFAULT_BACKIMAGE");
        BaseTextWidget.registerBaseProperties();
        commitClass();
    }

    // properties

    @Override
    protected boolean handleBooleanSet(final String key, final boolean value) {
        // The input type is rebuilt so the password variation and masking are applied or removed;
        // suppression keeps that rebuild from reaching the script as a text change.
        if ("secure" == key) {
            passwordMode = value;

            suppressChangeEvents = true;
            applyInputType();
            suppressChangeEvents = false;
            return true;
        }
        return super.handleBooleanSet(key, value);
    }

    @Override
    protected boolean handleDoubleSet(final String key, final double value) {
        if ("returnType" == key) {
            // map the script return types to the Android IME actions
            switch ((int) value) {
            case 1:
                imeOptions = EditorInfo.IME_ACTION_NONE;
                break;
            case 2:
                imeOptions = EditorInfo.IME_ACTION_GO;
                break;
            case 3:
                imeOptions = EditorInfo.IME_ACTION_NEXT;
                break;
            case 4:
                imeOptions = EditorInfo.IME_ACTION_SEND;
                break;
            case 5:
                imeOptions = EditorInfo.IME_ACTION_DONE;
                break;
            default:
                break;
            }
            getEditText().setImeOptions(imeOptions);
            return true;
        }
        return super.handleDoubleSet(key, value);
    }

    @Override
    protected boolean handleStringSet(final String key, final String value) {
        if ("placeHolder" == key) {
            getEditText().setHint(value);
            return true;
        } else if ("valign" == key) {
            // Only the first character counts ('b', 'c' or 't'); horizontal gravity is kept, so
            // LEFT|CENTER_VERTICAL with "top" becomes LEFT|TOP, and an unknown letter leaves no
            // vertical gravity.
            char type = value.charAt(0);

            int gravity = getEditText().getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;

            switch (type) {
            case 'b':
                gravity |= Gravity.BOTTOM;
                break;
            case 'c':
                gravity |= Gravity.CENTER_VERTICAL;
                break;
            case 't':
                gravity |= Gravity.TOP;
                break;
            default:
                break;
            }

            getEditText().setGravity(gravity);
            return true;
        } else if ("clearButton" == key) {
            // ignore redundant and invalid input
            if (!value.equals(clearButtonMode) && ("never".equals(value) || "always".equals(value) ||
                                                   "whileediting".equals(value) || "unlessediting".equals(value))) {
                suppressChangeEvents = true;
                setClearButtonMode(value);
                suppressChangeEvents = false;
            }
            return true;
        } else if ("backImage" == key) {
            // The superclass applies the image first; for DEFAULT_BACKIMAGE the platform
            // background is then put back, and the padding fields are reapplied in the left, top,
            // right, bottom order that setPadding expects.
            boolean handled = super.handleStringSet(key, value);
            if ("DEFAULT_BACKIMAGE" == value) {
                view.setBackgroundDrawable(defaultBackground);
                view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }
            return handled;
        }
        return super.handleStringSet(key, value);
    }

    @Override
    protected boolean handleObjectSet(final String key, final Object value) {
        if ("textFieldListener" == key) {
            // The cast expects a table; the value is still passed to the superclass, and its
            // result is returned.
            eventListener = (LuaTable) value;
        }
        return super.handleObjectSet(key, value);
    }

    @Override
    protected Object lookupSpecial(final String key) {
        if ("valign" == key) {
            // Gravities other than exactly center, top or bottom fall through to the superclass
            // lookup.
            switch (getEditText().getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                return "center";
            case Gravity.TOP:
                return "top";
            case Gravity.BOTTOM:
                return "bottom";
            default:
                break;
            }
        } else if ("returnType" == key) {
            // This is the inverse of the setter, and an unknown action reports 1; results are
            // boxed Integers, unlike the Double values of the base properties.
            switch (imeOptions) {
            case EditorInfo.IME_ACTION_NONE:
                return 1;
            case EditorInfo.IME_ACTION_GO:
                return 2;
            case EditorInfo.IME_ACTION_SEND:
                return 4;
            case EditorInfo.IME_ACTION_NEXT:
                return 3;
            case EditorInfo.IME_ACTION_DONE:
                return 5;
            default:
                return 1;
            }
        } else if ("secure" == key) {
            // Returned as a Boolean.
            return passwordMode;
        } else if ("placeHolder" == key) {
            return getEditText().getHint();
        } else if ("clearButton" == key) {
            return clearButtonMode;
        } else if ("textFieldListener" == key) {
            return eventListener;
        }
        return super.lookupSpecial(key);
    }

    // styles

    private void initClearButton() {
        // Every call after the first returns here.
        if (clearButtonReady)
            return;

        // force into the caches !
        com.jallador.m2active.client.bridge.ImageManager.getInstance().getKey("Clear-button.326.png");
        com.jallador.m2active.client.bridge.ImageManager.getInstance().getKey("Clear-button_pressed.326.png");
        // The images are looked up by name after the two getKey calls above; if either is missing,
        // a RuntimeException stops the setup.
        clearButtonDrawable = com.jallador.m2active.client.bridge.ImageManager.getInstance().getDrawable("Clear-button.326.png");
        clearButtonPressedDrawable =
            com.jallador.m2active.client.bridge.ImageManager.getInstance().getDrawable("Clear-button_pressed.326.png");

        // abort on missing drawables
        if ((clearButtonDrawable == null) || (clearButtonPressedDrawable == null))
            throw new RuntimeException("M2Active TextField clear button could not be loaded. Missing resources ?");

        // scale the drawables to the button size
        int buttonSize = com.jallador.m2active.client.bridge.ScriptModule.toScaledInt(Double.valueOf(3.0));
        // Both images share a square bound of the scaled size of 3.0; setCompoundDrawables needs
        // bounds already set on each drawable.
        clearButtonDrawable.setBounds(0, 0, buttonSize, buttonSize);
        clearButtonPressedDrawable.setBounds(0, 0, buttonSize, buttonSize);

        // hook up the clear button logic
        getEditText().setOnTouchListener(new ClearButtonTouchListener(this));
        // These listeners are added only here, and the clearButtonReady guard keeps them to a
        // single pair.
        getEditText().addTextChangedListener(new ClearButtonTextWatcher(this));

        // remember that this has been done.
        clearButtonReady = true;
    }

    /**
     * The mode is stored before initClearButton and updateClearButton, because the update and the
     * listeners both read clearButtonMode.
     */
    private void setClearButtonMode(String mode) {
        // backup the new click-button-mode
        clearButtonMode = mode;

        // ensure availability of the clear button
        initClearButton();

        // bring the button to life
        updateClearButton();
    }

    /**
     * Unlike ClearButtonTextWatcher, which decides by text, this decides "whileediting" and
     * "unlessediting" by focus. E.g. "whileediting" with focus and text "abc" shows the image, and
     * without focus it shows none; empty text hides it in every mode.
     */
    private void updateClearButton() {
        // the EditText may not exist yet
        if (getEditText() == null)
            return;
        // assume that the clear button is hidden
        Drawable actualImage = null;
        // are we supposed to show the button at all ?
        if (clearButtonMode.equals("never")) {
            actualImage = null;
        } else if (clearButtonMode.equals("always")) {
            actualImage = clearButtonDrawable;
        } else if (clearButtonMode.equals("whileediting") && getEditText().hasFocus()) {
            actualImage = clearButtonDrawable;
        } else if (clearButtonMode.equals("unlessediting") && !getEditText().hasFocus()) {
            actualImage = clearButtonDrawable;
        }
        // bring the button in line with our decision
        if (getEditText().getText().length() < 1)
            getEditText().setCompoundDrawables(null, null, null, null);
        else
            getEditText().setCompoundDrawables(null, null, actualImage, null);
    }

    // editing logic

    // hook for edit start

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        super.onFocusChange(view, hasFocus);

        // Losing focus stops keyboard observation and sends the end callback only if a begin was
        // delivered, then clears the flag.
        if (view == getEditText() && !hasFocus) {
            M2ActiveClient.unregisterSoftKeyboardObserver(this);
            if (editing) {
                invokeScriptFunction(eventListener, "textFieldDidEndEditing", this);
                editing = false;
            }
        }
        if (view == getEditText() && hasFocus) {
            M2ActiveClient.registerSoftKeyboardObserver(this);

            // A QWERTY hardware keyboard counts as available input, so the begin callback is sent
            // at once; otherwise it waits in pendingBeginEdit for onPause.
            boolean hwKeyboardShown = getEditText().getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;

            if (M2ActiveClient.keyboardShowing || hwKeyboardShown) {
                invokeScriptFunction(eventListener, "textFieldDidBeginEditing", this);
                editing = true;
            } else {
                pendingBeginEdit = true;
            }
        }

        // update the button
        updateClearButton();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // With a listener, every editor action is consumed and forwarded as textFieldShouldReturn,
        // and the keyboard is not hidden here.
        if (eventListener != null) {
            invokeScriptFunction(eventListener, "textFieldShouldReturn", this);
            return true;
        }

        // without a listener, the soft-keyboard is hidden on return key presses
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO ||
            actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_NONE ||
            actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
            // Without a listener, the listed actions hide the keyboard and are consumed, e.g.
            // returnType 5 (DONE); other action ids return false so the platform handles them.
            hideKeyboard();
            return true;
        }

        // ignore all others
        return false;
    }

    @Override
    public void onPause() {
        // Delivers a deferred begin callback and marks editing active; when nothing is pending it
        // does nothing.
        if (pendingBeginEdit) {
            pendingBeginEdit = false;
            editing = true;
            invokeScriptFunction(eventListener, "textFieldDidBeginEditing", this);
        }
    }

    @Override
    public void onResume() {
        // Resets editing, re-arms pendingBeginEdit and sends textFieldDidEndEditing on every call,
        // so the next onPause reports a new begin.
        editing = false;
        pendingBeginEdit = true;
        invokeScriptFunction(eventListener, "textFieldDidEndEditing", this);
    }


    @Override
    public int getIntrinsicMinWidth() {
        // Fixed minimum width, independent of content.
        return 10;
    }


    @Override
    public Integer getIntrinsicMaxWidth() {
        return -1;
    }


    @Override
    public int getIntrinsicMinHeight(int assignedWidth) {
        // We need the internal child view to calculate the intrinsic size, so
        // ensure that it has the correct width
        getEditText().measure(MeasureSpecs.clampedMeasureSpec(assignedWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The EditText is measured at exactly the assigned width (clamped by MeasureSpecs) with
        // unconstrained height, so the height reflects the font and padding at that width;
        // requestLayout then asks for a fresh layout, because this measure ran outside the normal
        // pass.
        int height = getEditText().getMeasuredHeight();
        view.requestLayout();
        return height;
    }
}
