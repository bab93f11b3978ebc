/*
 * Implements the script's multi-line TextView on BaseTextWidget. It registers the class with the
 * editable and textViewListener properties plus the showKeyboard, hideKeyboard and scrollToTop
 * functions, builds a borderless EditText aligned to the top left, and reports
 * textViewDidBeginEditing and textViewDidEndEditing from focus changes. Multi-line input comes
 * from applyInputType, which adds the multi-line flag for this class. The editable property
 * decides whether the view can take focus, and a begin callback waits in pendingBeginEdit until
 * onPause when no keyboard is showing.
 */
package com.jallador.m2active.client.android.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.d.widgets.EditTextWidget;
import com.jallador.m2active.client.bridge.Lifecycle;
import com.jallador.m2active.client.b.errors.ArgumentCountException;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaTable;

@SuppressWarnings("deprecation")
public class TextViewWidget extends BaseTextWidget implements Lifecycle {

    /**
     * Set by createView rather than at declaration; pendingBeginEdit and editingActive track the
     * deferred and the delivered begin callback.
     */
    private boolean pendingBeginEdit;
    private boolean editingActive;
    /**
     * When false, the view cannot take focus, so no keyboard or editing callbacks start.
     */
    private boolean editable;

    private static final class ShowKeyboardHandler implements JavaFunction {
        @Override
        public int call(LuaCallFrame callFrame, int nArguments) {
            // Each script function takes the widget as its only argument and returns no values.
            if (1 != nArguments) {
                throw new ArgumentCountException(1, nArguments, "self");
            }
            TextViewWidget self = (TextViewWidget) callFrame.get(0);
            self.showKeyboard();
            return 0;
        }
    }

    private static final class HideKeyboardHandler implements JavaFunction {
        @Override
        public int call(LuaCallFrame callFrame, int nArguments) {
            if (1 != nArguments) {
                throw new ArgumentCountException(1, nArguments, "self");
            }
            TextViewWidget self = (TextViewWidget) callFrame.get(0);
            self.hideKeyboard();
            return 0;
        }
    }

    private static final class ScrollToTopHandler implements JavaFunction {
        @Override
        public int call(LuaCallFrame callFrame, int nArguments) {
            if (1 != nArguments) {
                throw new ArgumentCountException(1, nArguments, "self");
            }
            TextViewWidget self = (TextViewWidget) callFrame.get(0);
            self.scrollToTop();
            return 0;
        }
    }

    /**
     * Same order as the text field: open the class, inherit View, add names and functions, add the
     * shared text properties, then commit.
     */
    public static final void registerTextView() {
        registerClass("TextView", TextViewWidget.class);

        inheritClass("View");

        registerName("editable");
        registerName("textViewListener");

        defineFunction("showKeyboard", new ShowKeyboardHandler());
        defineFunction("hideKeyboard", new HideKeyboardHandler());
        defineFunction("scrollToTop", new ScrollToTopHandler());

        BaseTextWidget.registerBaseProperties();

        commitClass();
    }



    // creation

    @Override
    protected View createView(Context context) {
        // The flags are reset whenever the view is created, before the EditText exists.
        pendingBeginEdit = false;
        editingActive = false;
        editable = true;
        EditTextWidget editText = new EditTextWidget(context, this);

        // No background drawable and zero padding let the text fill the widget bounds.
        editText.setBackgroundDrawable(null);

        // Remove internal padding
        editText.setPadding(0, 0, 0, 0);

        editText.setTextColor(getFontColor());
        editText.setTypeface(getTypeface());
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) getFontSizePixels());

        // Text starts at the top left; align later changes only the horizontal part.
        editText.setGravity(Gravity.TOP | Gravity.LEFT);

        // notice those callbacks
        editText.addTextChangedListener(this);

        return editText;
    }

    @Override
    protected String getModuleName() {
        return "TextView";
    }


    @Override
    protected boolean handleObjectSet(final String key, final Object value) {
        if ("textViewListener" == key) {
            // The cast expects a table; the value is also passed to the superclass.
            eventListener = (LuaTable) value;
        }
        return super.handleObjectSet(key, value);
    }

    @Override
    protected Object lookupSpecial(String key) {
        if ("editable" == key) {
            return (editable ? Boolean.TRUE : Boolean.FALSE);
        } else if ("textViewListener" == key) {
            return eventListener;
        } else {
            return super.lookupSpecial(key);
        }
    }

    @Override
    protected boolean handleBooleanSet(final String key, final boolean value) {
        // Only a real change calls updateFocusability; the key is consumed either way.
        if ("editable" == key) {
            // The editable flag decides if the view can get focus
            if (editable != value) {
                editable = value;
                updateFocusability();
            }
            return true;
        }
        return super.handleBooleanSet(key, value);
    }

    @Override
    protected void updateFocusability() {
        // Editable views use the inherited focus rules; non-editable views refuse focus both from
        // keys and from touch.
        if (editable) {
            super.updateFocusability();
        } else {
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
        }
    }


    // editing

    protected void scrollToTop() {
        // Scrolls the content back to its origin without moving the cursor.
        getEditText().scrollTo(0, 0);
    }


    // editing logic

    // hook for edit start

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        super.onFocusChange(view, hasFocus);

        // Losing focus stops keyboard observation and sends the end callback only after a
        // delivered begin.
        if (view == getEditText() && !hasFocus) {
            M2ActiveClient.unregisterSoftKeyboardObserver(this);
            if (editingActive) {
                invokeScriptFunction(eventListener, "textViewDidEndEditing", this);
                editingActive = false;
            }
        }
        if (view == getEditText() && hasFocus) {
            M2ActiveClient.registerSoftKeyboardObserver(this);

            // A QWERTY hardware keyboard lets the begin callback go out at once; otherwise it
            // waits for onPause.
            boolean hwKeyboardShown = getEditText().getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;

            if (M2ActiveClient.keyboardShowing || hwKeyboardShown) {
                invokeScriptFunction(eventListener, "textViewDidBeginEditing", this);
                editingActive = true;
            } else {
                pendingBeginEdit = true;
            }
        }
    }

    @Override
    public void onPause() {
        // Delivers a deferred begin callback; when nothing is pending it does nothing.
        if (pendingBeginEdit) {
            pendingBeginEdit = false;
            editingActive = true;
            invokeScriptFunction(eventListener, "textViewDidBeginEditing", this);
        }
    }

    @Override
    public void onResume() {
        // Sends textViewDidEndEditing on every call and re-arms pendingBeginEdit, so the next
        // onPause reports a new begin.
        editingActive = false;
        pendingBeginEdit = true;
        invokeScriptFunction(eventListener, "textViewDidEndEditing", this);
    }

    @Override
    public int getIntrinsicMinWidth() {
        // Fixed minimum width, independent of content.
        return 20;
    }

    @Override
    public Integer getIntrinsicMaxWidth() {
        return -1;
    }

    @Override
    public int getIntrinsicMinHeight(int assignedWidth) {
        // Fixed minimum height for any assigned width, without measuring the text.
        return 20;
    }

    @Override
    public Integer getIntrinsicMaxHeight(int assignedWidth) {
        return -1;
    }
}
