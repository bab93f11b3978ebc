/*
 * Exposes an Android alert dialog to Lua scripts as the "Alert" class. Scripts set a title, a
 * message and a listener table, add up to two buttons, then call show and dismiss. Every setting
 * goes to an AlertDialog.Builder until the first show. That call creates the dialog once and drops
 * the builder, so the alert can only be changed before it is shown. Button clicks go through
 * NegativeButtonListener and PositiveButtonListener, and the back key is routed to those same
 * buttons through onKey.
 */
package com.jallador.m2active.client.android.ui;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.view.KeyEvent;
import android.widget.Button;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.client.bridge.ScriptModule;
import com.jallador.m2active.client.text.BidiText;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaTable;

public class AlertWidget extends ScriptModule implements OnKeyListener {
	
	private Builder builder = null;
	private android.app.AlertDialog dialog = null;
	private int buttonCount = 0;
	/**
	 * Holds the value buttonCount had when the negative button was added, so it is 1 or 2. A value
	 * of 0 means there is no negative button yet; onKey and addButton both test for that.
	 */
	private int negativeButtonIndex = 0;
	private String title = "";
	private String message = "";
	/**
	 * Package-visible so the two button listeners can read it. While it is null, a button click
	 * just dismisses the dialog.
	 */
	LuaTable listener = null;
	
	/**
	 * Functions and property names are declared between registerClass and commitClass. Both
	 * "listener" and "alertListener" set the same field.
	 */
	public static void register() {
		registerClass("Alert", AlertWidget.class);
		defineFunction("addButton", new AddButtonFunction());
		defineFunction("addCancelButton", new AddCancelButtonFunction());
		defineFunction("show", new ShowFunction());
		defineFunction("dismiss", new DismissFunction());
		registerName("title");
		registerName("message");
		registerName("listener");
		registerName("alertListener");
		commitClass();
	}

	public AlertWidget()
	{
		// The key listener is set on the builder now so that the dialog created later by show
		// carries it.
		this.builder = new Builder(M2ActiveClient.getInstance());
		this.builder.setOnKeyListener(this);
	}
	@Override
	protected String getModuleName() {
		return "Alert";
	}
	// The back key clicks the cancel button, or the other button when there is none
	@Override
	public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && 
				event.getAction() == KeyEvent.ACTION_DOWN && this.dialog != null) {
			Button btn = null;
			if (this.negativeButtonIndex != 0)
				btn = this.dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE);
			if (btn == null)
				btn = this.dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
			if (btn != null) {
				btn.performClick();
				return true;
			}
		}
		return false;
	}

    @Override
    protected boolean handleStringSet(String key, String value) {
        // After show the builder has been released and the dialog is fixed, so any property edit
        // is refused with an exception.
        if (dialog != null) throw new RuntimeException("The dialog cannot be modified after it has been shown.");
        if ("title" == key) setTitle(value);
        else if ("message" == key) setMessage(value);
        else return super.handleStringSet(key, value);

        return true;
    }

    @Override
    protected boolean handleObjectSet(String name, Object value) {
        if (this.dialog != null) throw new RuntimeException("The dialog cannot be modified after it has been shown.");
        if ("listener" == name) {
            // The old name still sets the listener, but it logs a deprecation notice that points
            // to alertListener.
            LogDispatcher.logDeprecated(name, LogDispatcher.Kinds.kindProperty, "alertListener");
            this.listener = (LuaTable)value;
        } else if ("alertListener" == name) {
        	this.listener = (LuaTable)value;
        } else
            return super.handleObjectSet(name, value);

        return true;
    }


    public void setTitle(String s)
    {
        title = s;
        // The raw text is kept for lookupSpecial, while the builder gets the bidi display form.
        this.builder.setTitle(BidiText.toDisplayText(s));
    }

    public void setMessage(String s)
    {
        message = s;
        this.builder.setMessage(BidiText.toDisplayText(s));
    }
    @Override
	protected Object lookupSpecial(String key) {
		if ("title" == key) {
            return title;
		} else if ("message" == key) {
            return message;
        } else if ("alertListener" == key) {
			return this.listener;
		} else {
			return super.lookupSpecial(key);
		}
	}

    public void show() {
        // Only the first call builds the dialog; later calls show the same dialog again.
        if (this.dialog == null) {
            this.dialog = this.builder.create();
            // Not cancelable, so the back key does not close the dialog on its own; onKey turns
            // the back press into a button click instead.
            this.dialog.setCancelable(false);
            this.builder = null;
        }
        this.dialog.show();
    }
    public void dismiss()
    {
    	if (this.dialog != null)
    		this.dialog.dismiss();
    }

    /**
     * Puts the button into a dialog slot. The first button goes to the negative slot if cancel is
     * set and to the positive slot otherwise; the second button fills whichever slot is still
     * free. For example, addButton("OK", false) then addButton("Back", false) makes OK positive
     * and Back negative, because no negative button exists yet.
     */
    public void addButton(String btnTitle, boolean cancel)  {
        if (buttonCount >= 2) 
        	throw new RuntimeException("Alert supports a maximum of 2 buttons");
        if (cancel && (negativeButtonIndex > 0)) 
        	throw new RuntimeException("You can only add 1 cancel button.");

        buttonCount += 1;

        if (buttonCount == 1 && cancel) 
        	addNegativeButton(btnTitle);
        else if (buttonCount == 1) 
        	addPositiveButton(btnTitle);
        else if (buttonCount == 2) {
        	if (negativeButtonIndex == 0) 
        		addNegativeButton(btnTitle);
        	else	  
        		addPositiveButton(btnTitle);
        }
    }

    private void addNegativeButton(String btnTitle) {
        builder.setNegativeButton(BidiText.toDisplayText(btnTitle), 
        		new NegativeButtonListener(this, btnTitle));
        negativeButtonIndex = buttonCount;
    }

    private void addPositiveButton(String btnTitle) {
        builder.setPositiveButton(BidiText.toDisplayText(btnTitle), 
        		new PositiveButtonListener(this, btnTitle));
    }
    private static final class DismissFunction implements JavaFunction {

		@Override
		public int call(LuaCallFrame args, int nargs) {
			if (nargs != 1) {
				// Called as alert:dismiss(), so the single argument is the Alert itself.
				throw new ArgumentCountException(1, nargs, "self");
			}
			AlertWidget self = (AlertWidget)args.get(0);
			self.dismiss();
			return 0;
		}
    	
		public DismissFunction() {}
    }
    
    private static final class ShowFunction implements JavaFunction {
    	
    	@Override
		public int call(LuaCallFrame args, int nargs) {
			if (nargs != 1) {
				throw new ArgumentCountException(1, nargs, "self");
			}
			AlertWidget self = (AlertWidget)args.get(0);
			self.show();
			return 0;
		}
    	
		public ShowFunction() {}
    	
    }
    
    private static final class AddCancelButtonFunction implements JavaFunction {

		public AddCancelButtonFunction() {}
		
		@Override
		public int call(LuaCallFrame args, int nargs) {
            if (nargs != 2) {
                throw new ArgumentCountException(2, nargs, "self, title");
            }
            AlertWidget self = (AlertWidget)args.get(0);
            String btnTitle = (String)args.get(1);
            // The cancel variant differs only by passing true, which makes addButton refuse a
            // second cancel button and puts a first-added button in the negative slot.
            self.addButton(btnTitle, true);
            return 0;
            
		}
    }

    private static final class AddButtonFunction implements JavaFunction {

		public AddButtonFunction() {}
		
		@Override
		public int call(LuaCallFrame args, int nargs) {
            if (nargs != 2) {
                throw new ArgumentCountException(2, nargs, "self, title");
            }
            AlertWidget self = (AlertWidget)args.get(0);
            String btnTitle = (String)args.get(1);
            self.addButton(btnTitle, false);
            return 0;
            
		}
    }
}
