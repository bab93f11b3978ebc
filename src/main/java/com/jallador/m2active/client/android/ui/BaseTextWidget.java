/*
 * Provides the shared behavior of the script-visible editable text widgets that wrap an Android
 * EditText. It maps the script properties text, align, capitalization, autoCorrectionType and
 * keyboardType onto gravity and input-type flags and reads them back, shows and hides the soft
 * keyboard, and forwards edits to a script listener. Each setter stores a mode field, then
 * applyInputType rebuilds the whole input type from keyboardFlags plus the password, multi-line,
 * correction and capitalization modes. suppressChangeEvents is raised around every programmatic
 * update so that afterTextChanged does not report it to the script as a user edit. The subclasses
 * shown override createView to supply the EditText and assign eventListener.
 */
package com.jallador.m2active.client.android.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.logging.LogDispatcher;

import se.krka.kahlua.vm.LuaTable;

public abstract class BaseTextWidget extends TextStyleHandler implements TextWatcher {

    private static final String LOG_TAG = BaseTextWidget.class.getSimpleName();

    // This is used to recreate the Android keyboard flags for the keyboardType
    // property
    // from scratch instead of incremental updates of the previous constant.
    private int keyboardFlags = InputType.TYPE_CLASS_TEXT;

    /**
     * Set by subclasses, for example through the secure property of TextFieldWidget;
     * applyInputType turns it into a password variation and a masking transformation.
     */
    protected boolean passwordMode = false;

    /**
     * 0 none, 1 capitalize sentence starts, 2 all characters, matching the TEXT_CAPITALIZATION_*
     * constants; mode 2 is also enforced on the text in afterTextChanged.
     */
    protected int capitalizationMode = 0;

    /**
     * 1 default, 2 off, matching the AUTOCORRECTION_* constants; only 2 changes the input type.
     */
    protected int autoCorrectionMode = 1;

    /**
     * Script value as last set; lookupSpecial returns it unchanged even when an unknown value fell
     * back to a plain text keyboard.
     */
    protected int keyboardType = 1;


    /**
     * Set this while updating the native EditText to suppress the events thrown
     * by afterTextChanged().
     */
    protected boolean suppressChangeEvents = false;

    /**
     * Script table that receives textDidChange; while it is null no text notification is sent.
     */
    protected LuaTable eventListener = null;

    // properties

    @Override
    public TextView getTextView() {
        return getEditText();
    }


    @Override
    public View getView() {
        return getEditText();
    }

    /**
     * Must run while a script class is being registered, between registerClass and commitClass as
     * the subclasses do, so the constants and names attach to that class; values are Doubles
     * because script numbers arrive as doubles and are truncated to int in handleDoubleSet.
     */
    public static final void registerBaseProperties() {
        defineValue("TEXT_CAPITALIZATION_NONE", Double.valueOf(0.0));
        defineValue("TEXT_CAPITALIZATION_FIRST", Double.valueOf(1.0));
        defineValue("TEXT_CAPITALIZATION_ALL", Double.valueOf(2.0));

        defineValue("AUTOCORRECTION_DEFAULT", Double.valueOf(1.0));
        defineValue("AUTOCORRECTION_OFF", Double.valueOf(2.0));

        registerName("text");
        registerName("align");
        registerName("capitalization");
        registerName("autoCorrectionType");
        registerName("keyboardType");

        TextStyleHandler.registerFontProperties();
    }

    @Override
    public void attach() {
        super.attach();

        // Clears focus so a newly attached field does not start out focused.
        view.clearFocus();
    }

    // Called when the parent ContainerView is about to be removed from the
    // scene graph.
    @Override
    public void hide() {

        super.hide();

        // The keyboard is hidden only when it is showing and either this field holds focus or
        // focus is not in another EditText, so removing one field does not close a keyboard that
        // another field is using.
        if (M2ActiveClient.keyboardShowing) {
            if (getEditText().isFocused() ||
                !(M2ActiveClient.getInstance().getWindow().getCurrentFocus() instanceof EditText)) {
                ((InputMethodManager) M2ActiveClient.getInstance().getSystemService(
                        Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(M2ActiveClient.getInstance().getRootView()
                                                                                              .getView().getWindowToken(),
                        0);
            }
        }
    }


    @Override
    protected String getModuleName() {
        // Returns null here; the concrete widgets override it with their script module name.
        return null;
    }


    @Override
    protected View createView(Context context) {
        return null;
    }

    public EditText getEditText() {
        // Casts the generic view, so it is valid only once createView has produced an EditText and
        // yields null before that.
        return (EditText) view;
    }


    @Override
    protected boolean handleStringSet(final String key, final String value) {
        // Only the first character is read, so "center" and "c" both center the text; an empty
        // string throws from charAt. Vertical gravity is kept by masking it out of the current
        // value, e.g. LEFT|CENTER_VERTICAL with "right" becomes RIGHT|CENTER_VERTICAL; an unknown
        // letter clears the horizontal bits.
        if ("align" == key) {
            char type = value.charAt(0);

            int verticalGravity = getEditText().getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            int horizontalGravity = 0;
            switch (type) {
            case 'c':
                horizontalGravity = Gravity.CENTER_HORIZONTAL;
                break;
            case 'l':
                horizontalGravity = Gravity.LEFT;
                break;
            case 'r':
                horizontalGravity = Gravity.RIGHT;
                break;
            default:
                break;
            }
            getEditText().setGravity(horizontalGravity | verticalGravity);
            return true;
        } else if ("text" == key) {
            // setText fires afterTextChanged synchronously, so without this flag a script setting
            // text would receive its own textDidChange back; the cursor is then placed after the
            // last character.
            suppressChangeEvents = true;
            EditText edit = getEditText();
            edit.setText(value, TextView.BufferType.EDITABLE);
            edit.setSelection(value.length());
            suppressChangeEvents = false;
            return true;
        }
        return super.handleStringSet(key, value);
    }


    @Override
    protected boolean handleDoubleSet(final String key, final double value) {
        if ("capitalization" == key) {
            // The cast truncates, so 1.7 becomes 1; values other than 1 and 2 add no
            // capitalization flag.
            capitalizationMode = (int) value;

            suppressChangeEvents = true;
            applyInputType();
            suppressChangeEvents = false;

        } else if ("autoCorrectionType" == key) {
            autoCorrectionMode = (int) value;

            suppressChangeEvents = true;
            applyInputType();
            suppressChangeEvents = false;

        } else if ("keyboardType" == key) {
            final int keyboardType = (int) value;
            this.keyboardType = keyboardType;

            // Clear any previously set keyboard flags
            keyboardFlags &= ~InputType.TYPE_MASK_CLASS;
            keyboardFlags &= ~InputType.TYPE_MASK_VARIATION;

            // Script types map to Android classes: 2 email, 3 URI, 4 and 6 phone, 5 and 8 number,
            // 7 person name; 1, 9, 10 and every other value give plain text.
            switch (keyboardType) {
            case 2:
                keyboardFlags |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case 3:
                keyboardFlags |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                break;
            case 4:
                keyboardFlags |= InputType.TYPE_CLASS_PHONE;
                break;
            case 5:
                keyboardFlags |= InputType.TYPE_CLASS_NUMBER;
                break;
            case 6:
                keyboardFlags |= InputType.TYPE_CLASS_PHONE;
                break;
            case 7:
                keyboardFlags |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
                break;
            case 8:
                keyboardFlags |= InputType.TYPE_CLASS_NUMBER;
                break;
            case 9:
                keyboardFlags |= InputType.TYPE_CLASS_TEXT;
                break;
            case 10:
                LogDispatcher.logInfo(LOG_TAG,
                        "Keyboard type Twitter is not supported on Android, " +
                        "reverting to KEYBOARD_NORMAL");
                keyboardFlags |= InputType.TYPE_CLASS_TEXT;
                break;
            default:
                // Treat all unknown values as KEYBOARD_NORMAL
                keyboardFlags |= InputType.TYPE_CLASS_TEXT;
                break;
            }

            // Numeric keyboards take additional number flags
            if ((keyboardFlags & InputType.TYPE_CLASS_NUMBER) == InputType.TYPE_CLASS_NUMBER) {
                // Clear additional flags
                keyboardFlags &= ~InputType.TYPE_NUMBER_FLAG_DECIMAL;
                keyboardFlags &= ~InputType.TYPE_NUMBER_FLAG_SIGNED;

                switch (keyboardType) {
                case 8:
                    keyboardFlags |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
                    break;
                default:
                    break;
                }
            }

            // Suppression keeps any text-change callback raised while the input type and
            // transformation are rebuilt from reaching the script.
            suppressChangeEvents = true;
            applyInputType();
            suppressChangeEvents = false;

        } else {
            return super.handleDoubleSet(key, value);
        }

        return true;
    }

    @Override
    protected Object lookupSpecial(final String key) {
        // A null editable is reported as an empty string, so scripts always get a string.
        if ("text" == key) {
            CharSequence s = getEditText().getText();
            return s == null ? "" : s.toString();
        } else if ("align" == key) {
            // The setter accepts single letters, but the getter returns full words; a gravity
            // other than exactly center, left or right (for example none) falls through to the
            // superclass lookup.
            int gravity = getEditText().getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
            switch (gravity) {
            case Gravity.CENTER_HORIZONTAL:
                return "center";
            case Gravity.LEFT:
                return "left";
            case Gravity.RIGHT:
                return "right";
            default:
                break;
            }
        } else if ("capitalization" == key) {
            // Modes are returned as Doubles to match the script's numeric type.
            return Double.valueOf(capitalizationMode);
        } else if ("autoCorrectionType" == key) {
            return Double.valueOf(autoCorrectionMode);
        } else if ("keyboardType" == key) {
            return Double.valueOf(keyboardType);
        }
        return super.lookupSpecial(key);
    }



    // Showing and hiding the soft keyboard

    /**
     * Public low-level function without sanity checks
     */
    protected void showKeyboard() {
        // Focus is requested first so the keyboard targets this field; the toggle is sent only
        // while the client believes the keyboard is hidden, because toggleSoftInput would
        // otherwise close it.
        getEditText().requestFocus();
        if (!M2ActiveClient.keyboardShowing)
            ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
                    InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);

    }


    /**
     * Public low-level function without sanity checks
     */
    protected void hideKeyboard() {
        ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                getEditText().getApplicationWindowToken(), 0);

    }



    // Keyboard options


    protected void applyInputType() {
        // Starts from a copy of keyboardFlags so the additions below never accumulate between
        // calls; e.g. a text keyboard with secure on and capitalization 1 yields
        // TEXT|PASSWORD|CAP_SENTENCES.
        int inputType = keyboardFlags;

        // Handle password mode
        if (passwordMode && (keyboardFlags & InputType.TYPE_CLASS_TEXT) == InputType.TYPE_CLASS_TEXT) {
            // The password variation is picked by the keyboard class: the text variation for text
            // classes, the number variation for numeric ones.
            inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
        } else if (passwordMode && (keyboardFlags & InputType.TYPE_CLASS_NUMBER) == InputType.TYPE_CLASS_NUMBER) {
            inputType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        }

        // Handle multiline editing for TextView
        if (this instanceof TextViewWidget) {
            // Only TextViewWidget instances become multi-line; TextFieldWidget stays single-line.
            inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }

        // Handle auto correction mode changes
        switch (autoCorrectionMode) {
        case 2:
            // Mode 2 (AUTOCORRECTION_OFF) disables suggestions; mode 1 and any other value leave
            // the keyboard default.
            inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            break;
        default:
            break;
        }

        // Handle capitalization mode changes
        switch (capitalizationMode) {
        // Mode 1 capitalizes sentence starts and mode 2 every character; 0 and any other value add
        // nothing.
        case 1:
            inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
            break;
        case 2:
            inputType |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
            break;
        default:
            break;
        }

        // The computed value replaces the previous input type entirely, which is why every mode is
        // reapplied on each call.
        getEditText().setInputType(inputType);

        // transformation methods are applied after calling setInputType()
        if (passwordMode)
            getEditText().setTransformationMethod(new PasswordTransformationMethod());
        else
            getEditText().setTransformationMethod(
                    this instanceof TextFieldWidget ? new SingleLineTransformationMethod() : null);

    }




    // text change notifications

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }


    @Override
    public void afterTextChanged(Editable s) {
        // skipEvent marks the pass that rewrote the text to upper case; setText then re-enters
        // this method with the uppercase text, which reports the event, so the script sees one
        // event per edit. E.g. typing "a" rewrites it to "A", and only the nested call sends "A".
        boolean skipEvent = false;

        // Handle capitalization (without an additional event call)
        if (capitalizationMode == 2) {
            // Read old content and ensure case transformation was applied to
            // the new content
            EditText editText = getEditText();
            // If the current text already equals its uppercase form, as with "AB", no rewrite
            // happens and this pass sends the event itself.
            String oldContent = editText.getText().toString();
            String newContent = s.toString().toUpperCase();

            if (!oldContent.equals(newContent)) {
                skipEvent = true; // Skip event, because we are changing
                // the text and would call event twice else

                editText.setText(newContent);
                // Places the cursor at the end of the rewritten text.
                editText.setSelection(s.length()); // Keep cursor at the end
            }
        }

        // Events are sent only when a listener is set, outside programmatic updates, and not from
        // the rewriting pass.
        if (eventListener != null && !suppressChangeEvents && !skipEvent) {
            // The script receives the widget and the text as a plain string.
            invokeScriptFunction(eventListener, "textDidChange", new Object[] {this, s.toString()});
        }
    }
}
