/*
 * Provides the script Switch class: a two-state control whose on value and switchListener table
 * are kept in Java fields. createView builds a CallbackSwitch on API 14 and later, or a
 * BoundToggleButton otherwise. It centres the widget in a LinearLayout and attaches a
 * SwitchCheckedListener, so user toggles update checked and call the script listener. Setting on
 * from script changes the widget without firing that listener.
 */
package com.jallador.m2active.client.android.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.jallador.m2active.client.android.d.widgets.CallbackSwitch;
import com.jallador.m2active.client.android.d.widgets.BoundToggleButton;
import com.jallador.m2active.logging.LogDispatcher;

import se.krka.kahlua.vm.LuaTable;

/***********************************************************************************************************************
 * Switch Component
 * 
 * View for the Switch to toggle between states 
 * 
 */

@TargetApi(14)
public class SwitchComponent extends BaseView {
    
    CompoundButton switchView;
    /**
     * Mirrors the widget state for reads of on. It is updated both by handleBooleanSet and by
     * SwitchCheckedListener.
     */
    boolean checked = false;
    public LuaTable switchListener = null;
    private LinearLayout container;
    private CompoundButton.OnCheckedChangeListener checkedListener;
   
    /** Name the module for its namespace */
    @Override
    protected String getModuleName()
    {
        return "Switch";
    }
    
    /**
     * Register our classes and names in the bridge
     */
    final static public void register()
    {
        registerClass("Switch", SwitchComponent.class);
        inheritClass("View");

        registerName("on");          // .on=
        registerName("listener");
        registerName("switchListener");

        commitClass();
    }
    
    /**Create the actual view object */
    @Override
    protected View createView(Context context) 
    {
        /* Use a real switch where available, otherwise a toggle */
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {    
        	// ICE_CREAM_SANDWICH is API 14. Either widget class receives this component, and both
        	// are used only through the CompoundButton API.
        	this.switchView = new CallbackSwitch(context, this);
        }
        else {
        	this.switchView = new BoundToggleButton(context, this);
        }
        
        // Kept in a field so that handleBooleanSet can detach this listener and reattach the same
        // instance.
        this.checkedListener = new SwitchCheckedListener(this);
        this.switchView.setOnCheckedChangeListener(this.checkedListener);

        // Center alignment
        this.container = new LinearLayout(context);
        this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this .container.setGravity(Gravity.CENTER);
        this .container.addView(this.switchView);
        // The centred LinearLayout, not the switch, is the view returned, so layout and measuring
        // act on the wrapper.
        return this .container;

    }
    
    /** 
     * Return values for the properties of this object
     */
    @Override
    protected Object lookupSpecial(String key)
    {
        Object retval = null;
        if (key=="on") {
            retval = this.checked ? Boolean.TRUE : Boolean.FALSE;
        }
        else if (key == "switchListener") {
            retval = this.switchListener;
        }
        else {
            retval = super.lookupSpecial(key);
        }
        return retval;
    }
    
    @Override
    protected boolean handleBooleanSet(String key, final boolean value)
    {
        if (key == "on") {
            // The listener is detached while setChecked runs, so a change made from script does
            // not call switchToggled back into script. It is reattached afterwards.
            this.switchView.setOnCheckedChangeListener (null);
            if (value) {
                this.checked = true;
                this.switchView.setChecked(true);
            }
            else {
                this.checked = false;
                this.switchView.setChecked(false);
            }
            this.switchView.setOnCheckedChangeListener (this.checkedListener);
        }
        
        // Even for on, the superclass still receives the key, and its result is what is returned.
        return super.handleBooleanSet(key,  value);
    }
    
    
    /**
     * Handle closure based callbacks
     */
    @Override
    protected boolean handleObjectSet(String key, Object value)
    {
        boolean retval = true;
        
        if (key == "listener") {
            // listener is an older alias: it logs a deprecation that points to switchListener,
            // then stores the table in the same way. A value that is not a LuaTable makes the cast
            // throw.
            LogDispatcher.logDeprecated(key, LogDispatcher.Kinds.kindProperty, "switchListener");
            this.switchListener = (LuaTable)value;
        }
        else if (key == "switchListener") {
            this.switchListener = (LuaTable)value;
        }
        else {
            retval = super.handleObjectSet(key, value);
        }
        return retval;
    }
    
    @Override
    public int getIntrinsicMinWidth() 
    {
        View v = this.getView();
        // Measuring with both specs UNSPECIFIED gives the wrapper's natural width. requestLayout
        // afterwards asks for a normal layout pass to follow this measurement.
        v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                  MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int width = v.getMeasuredWidth();
        v.requestLayout();
        return width;
    }
    @Override            
    public int getIntrinsicMinHeight(int width) 
    {
        View v = this.getView();
        // The width is fixed through MeasureSpecs.clampedMeasureSpec with EXACTLY while the height
        // is left unspecified, so the result is the height needed at that width.
        v.measure(MeasureSpecs.clampedMeasureSpec(width, MeasureSpec.EXACTLY), 
                  MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = v.getMeasuredHeight();
        v.requestLayout();
        return height;
    }

}
