/*
 * Exposes shared layout strategy objects and grid layouts to Lua scripts. Each strategy is a
 * static instance, so every container using a strategy shares that one object. registerLayouts
 * publishes them together with the direction constants and a gridLayout function, with all
 * definitions placed between registerClass and commitClass.
 */
package com.jallador.m2active.client.android.layout;

import com.jallador.m2active.client.bridge.ScriptModule;
import com.jallador.m2active.client.b.errors.ArgumentCountException;

import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.JavaFunction;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public abstract class LayoutManagers extends ScriptModule
{
	public static final LayoutManager horizontalBoxLayout = new FlowLayout();
	
	public static final LayoutManager horizontalDistributedBoxLayout = new DistributedHorizontalBoxLayout();
	
	public static final LayoutManager verticalBoxLayout = new VerticalBoxLayout();
	
	public static final LayoutManager limitedVerticalBoxLayout = new LimitedVerticalBoxLayout();
	
	public static final LayoutManager centerLayout = new CenterLayout();
	
	public static final LayoutManager borderLayout = new BorderLayoutStrategy();
	
	public static final LayoutManager absoluteLayout = new LinearLayoutStrategy();
	
	public static final LayoutManager edgeLayout = new EdgeLayout();
	
	public static final LayoutManager scriptLayout = new ScriptLayout();
	
	protected LayoutManagers() {
	}
	
	private static final class GridLayoutFunction implements JavaFunction
	{

		@Override
		public int call(LuaCallFrame frame, int argCount) {
			if (argCount==2) {
				// Both arguments are cast to Double and truncated to int before the cached grid is
				// looked up; any other argument count raises ArgumentCountException.
				frame.push(getGrid(((Double)frame.get(0)).intValue(), ((Double)frame.get(1)).intValue()));
				return 1;
			}
			throw new ArgumentCountException(2, argCount, "width, height");
		}
		
	}
	
	/**
	 * Grids are keyed by a string built from width and height and held through weak references, so
	 * a grid nobody uses can be collected and rebuilt on the next request.
	 */
	private static final Hashtable gridCache = new Hashtable();
	
	public static final GridLayout getGrid(int width, int height) {
		// Synchronized so that two threads asking for the same size do not each create and store a
		// separate grid.
		synchronized(gridCache) {
			WeakReference ref = (WeakReference)gridCache.get("grid:"+width+","+height);
			if (ref!=null) {
				// A cached reference can exist but already be cleared by the collector; in that
				// case a new grid is built and replaces it.
				GridLayout lo = (GridLayout)ref.get();
				if (lo!=null)
					return lo;
			}
			GridLayout gr = new GridLayout(width, height);
			WeakReference wr = new WeakReference(gr);
			gridCache.put("grid:"+width+","+height, wr);
			return gr;
		}
	}
		
	public static final void registerLayouts() {
		registerClass("LayoutManagers",LayoutManagers.class);
		defineValue("horizontalBoxLayout",horizontalBoxLayout);
		defineValue("horizontalDistributedBoxLayout",horizontalDistributedBoxLayout);
		defineValue("verticalBoxLayout",verticalBoxLayout);
		defineValue("limitedVerticalBoxLayout",limitedVerticalBoxLayout);
		defineValue("centerLayout",centerLayout);
		defineValue("borderLayout",borderLayout);
		defineValue("absoluteLayout",absoluteLayout);
		defineValue("edgeLayout",edgeLayout);
		defineValue("scriptLayout",scriptLayout);
		defineFunction("gridLayout",new GridLayoutFunction());
		// The positions are defined as Double values 0 to 4, the same number type that gridLayout
		// reads from scripts.
		defineValue("CENTER", new Double(0));
		defineValue("NORTH", new Double(1));
		defineValue("SOUTH", new Double(2));
		defineValue("EAST", new Double(3));
		defineValue("WEST", new Double(4));
		
		commitClass();
	}

}
