/*
 * Implements Lua-scriptable controller views that bind a loaded script module to a layout view,
 * drive its lifecycle script callbacks and own an options menu. A controller is linked to its
 * module's Lua table through loadModuleView, either on construction by style name or lazily in
 * postOnLoad, which also creates the Android view and calls the script's loadView once. attach,
 * show, hide and detach call willAppear, didAppear, willDisappear and didDisappear, and postUnload
 * undoes postOnLoad. Menu entries are kept in a synchronized list; each change asks the client to
 * invalidate the options menu, which then rebuilds it through populateOptionsMenu. The static Lua
 * functions at the end map script calls onto these methods.
 */
package com.jallador.m2active.client.android.ui;

import android.view.Menu;
import android.view.MenuItem;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.bridge.ModuleRegistry;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.bridge.Bootstrap;

import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Base class for all controller views.
 */
public class ControllerView extends LayoutView implements
		com.jallador.m2active.client.bridge.OptionsMenuHost {

	/** Generic tag for logging data */
	private static final String TAG = ControllerView.class.getSimpleName();

	/** The navigation controller of this view. */
	protected NavigationController navigationController;

	/**
	 * Set once loadModuleView has linked the module table; postOnLoad checks it to avoid linking
	 * again.
	 */
	protected boolean loaded = false;

	/**
	 * Guards postOnLoad and postUnload so each runs its script callback at most once per load
	 * cycle.
	 */
	private boolean viewLoaded = false;

	private String title = null;

	private String backTitle = null;

	/**
	 * The delegate object for receiving events produced by context menu
	 * callbacks.
	 */
	LuaTable contextMenuListener = null;

	/**
	 * Synchronized because entries can be changed from script calls while the menu is rebuilt.
	 */
	private List<ContextMenuEntry> contextMenuEntries;

	public ControllerView() {
		contextMenuEntries = Collections
				.synchronizedList(new LinkedList<ContextMenuEntry>());
	}

	public ControllerView(String styleName) {
		// The style name must name an already loaded module, otherwise the controller cannot be
		// linked to its table.
		if (!ModuleRegistry.isModuleLoaded(styleName)) {
			throw new RuntimeException("Module not loaded yet: " + styleName);
		}
		loadModuleView(styleName, "ControllerView");
		contextMenuEntries = Collections
				.synchronizedList(new LinkedList<ContextMenuEntry>());
	}

	public static void registerControllerView() {

		registerClass("ControllerView", ControllerView.class);

		inheritClass("LayoutView");

		defineFunction("newController", new NewControllerFunction());
		defineFunction("presentModalControllerView",
				new PresentModalControllerViewFunction());
		defineFunction("dismissModalControllerView",
				new DismissModalControllerViewFunction());

		registerName("isLoaded");
		registerName("isViewLoaded");
		registerName("navigationController");
		registerName("contextMenuListener");

		defineFunction("addContextualMenu", new AddContextualMenuFunction());
		defineFunction("removeContextualMenu",
				new RemoveContextualMenuFunction());
		defineFunction("updateContextualMenu",
				new UpdateContextualMenuFunction());
		defineFunction("showMenu", new ShowMenuFunction());
		defineFunction("hideMenu", new HideMenuFunction());

		registerName("title");
		registerName("backTitle");

		registerName("titleView");
		registerName("backView");

		registerName("leftBarView");
		registerName("rightBarView");

		commitClass();

	}

	@Override
	public String getModuleName() {
		return "ControllerView";
	}

	@Override
	protected boolean handleObjectSet(String key, Object value) {
		boolean success;
		// These names are accepted and reported as handled, but only a warning is logged and
		// nothing is stored.
		if ("backView" == key || "leftBarView" == key || "rightBarView" == key
				|| "titleView" == key) {
			success = true;
			LogDispatcher.logWarning(TAG, key + " is unsupported in the Android runtime.");
		} else if ("contextMenuListener" == key) {
			// The cast throws if the value is not a LuaTable; existing entries are rebound so
			// later clicks reach the new listener.
			contextMenuListener = (LuaTable) value;
			if (contextMenuEntries.size() > 0) {
				for (ContextMenuEntry entry : contextMenuEntries) {
					entry.listener = contextMenuListener;
				}
			}
			// The value is also passed to the base handling, whose result is returned.
			success = super.handleObjectSet(key, value);
		} else {
			return super.handleObjectSet(key, value);
		}
		return success;
	}

	@Override
	protected boolean handleStringSet(String key, String value) {

		boolean success;

		// title and backTitle are only stored here and read back through lookupSpecial.
		if ("title" == key) {
			success = true;
			title = value;
		} else if ("backTitle" == key) {
			success = true;
			backTitle = value;
		} else {
			success = super.handleStringSet(key, value);
		}

		return success;

	}

	@Override
	protected Object lookupSpecial(String key) {
		Object result;
		if ("navigationController" == key) {
			result = navigationController;
		} else if ("isLoaded" == key) {
			result = loaded;
		} else if ("isViewLoaded" == key) {
			result = viewLoaded;
		} else if ("title" == key) {
			result = title;
		} else if ("backTitle" == key) {
			result = backTitle;
		} else if ("backView" == key || "leftBarView" == key
				|| "rightBarView" == key || "titleView" == key) {
			LogDispatcher.logWarning(TAG,
					key + " is unsupported in Android native runtime.");
			result = null;
		} else if ("contextMenuListener" == key) {
			result = contextMenuListener;
		} else {
			result = super.lookupSpecial(key);
		}
		return result;
	}

	protected void loadModuleView(String styleName, String typeName) {
		LuaTable instance;
		// The module's table is looked up by name in the Lua environment; a missing or non-table
		// value throws.
		Object result = Bootstrap.console.getEnvironment().rawget(styleName);
		if (result instanceof LuaTable) {
			instance = (LuaTable) result;
		} else {
			throw new IllegalArgumentException("Module name incorrect ?");
		}
		result = Bootstrap.console.getEnvironment().rawget(typeName);

		// When the module table is not the ControllerView class itself, it becomes its own
		// metatable with __index pointing to the class, so missing keys fall back to
		// ControllerView members.
		if (instance != result) {
			instance.setMetatable(instance);
			instance.rawset("__index", result);
		}

		moduleName = styleName;
		// Lookups on this object first fall back to the module table, then through it to the
		// class.
		rawset("__index", instance);

		// move through all keys to copy properties
		ArrayList list = getEventNames(typeName);
		int count = list.size();
		for (int i = 0; i < count; ++i) {
			String name = (String) list.get(i);
			Object entry = instance.rawget(name);
			if (entry != null) {
				rawset(name, entry);
			}
		}

		loaded = true;
	}

	/**
	 * Executes the corresponding event.
	 */
	public void postOnLoad() {

		if (!viewLoaded) {

			// The Android view is created lazily, on first load only.
			if (view == null) {

				view = createView(M2ActiveClient.getInstance());

			}

			// load the module view properties
			if (!loaded) {
				// Controllers built without a style name are linked to the module named by
				// getModuleName.
				loadModuleView(getModuleName(), "ControllerView");
			}

			// The script's loadView runs after the module is linked, so its handlers are
			// reachable, and before subviews are bound, so views it adds are included.
			invokeScriptFunction(this, "loadView", null);

			// register all subviews with the view registry
			Iterator iterator = subViews.iterator();

			while (iterator.hasNext()) {
				BaseView view = (BaseView) iterator.next();
				// Binds each subview's Android view to its BaseView in the view registry.
				ViewRegistry.bind(view.getView(), view);
			}

			viewLoaded = true;

		}

	}

	/**
	 * Executes the corresponding event
	 */
	public void postUnload() {

		if (viewLoaded) {
			invokeScriptFunction(this, "unloadView", null);
			if (subViews.size() > 0) {
				// Subviews are removed from the last to the first so removal does not shift the
				// indices still to be visited.
				for (int i = subViews.size() - 1; i >= 0; i--) {
					((BaseView) subViews.get(i)).removeFromParent();
				}
			}
			subViews.clear();
			// Android children left on the container widget are removed as well.
			if (getView() instanceof com.jallador.m2active.client.android.d.widgets.ContainerView) {
				((com.jallador.m2active.client.android.d.widgets.ContainerView) getView())
						.removeAllViews();
			}
			// Parent and page links are cleared only for controllers that had a navigation
			// controller.
			if (navigationController != null) {
				navigationController = null;
				parent = null;
				page = null;
			}
			releaseResources();
			// Reset last, so a later postOnLoad runs the full load again.
			viewLoaded = false;
		}

	}

	@Override
	public void attach() {
		// Ensures the view is loaded before willAppear reaches the script.
		postOnLoad();
		invokeScriptFunction(this, "willAppear", null);
		super.attach();
	}

	@Override
	public void show() {
		invokeScriptFunction(this, "didAppear", null);
		super.show();
	}

	@Override
	public void hide() {
		// Menu entries are dropped when the controller hides, so a script has to add them again
		// for its next appearance.
		clearContextualMenu();
		invokeScriptFunction(this, "willDisappear", null);
		super.hide();
	}

	@Override
	public void detach() {
		invokeScriptFunction(this, "didDisappear", null);
		super.detach();
	}

	@Override
	public void onModuleLoaded(String styleName) {

		loadModuleView(styleName, "ControllerView");

	}

	public static void pushControllerView(ControllerView controller) {
		// Presenting and dismissing act on the ScreenManager stack.
		ScreenManager.push(controller);
	}

	public static void popControllerView() {
		ScreenManager.pop();
	}

	public void addContextualMenu(String id, String caption, LuaTable listener) {
		contextMenuEntries.add(new ContextMenuEntry(id, caption, listener));
		// Invalidating lets the client rebuild the menu through populateOptionsMenu.
		M2ActiveClient.getInstance().invalidateOptionsMenu(this);
	}

	public void addMenuItem(String id, String caption) {
		contextMenuEntries.add(new ContextMenuEntry(id, caption,
				contextMenuListener));
		M2ActiveClient.getInstance().invalidateOptionsMenu(this);
	}

	public void removeMenuItem(String id) {
		Iterator iterator = contextMenuEntries.iterator();
		while (iterator.hasNext()) {
			ContextMenuEntry entry = (ContextMenuEntry) iterator.next();
			// Ids need not be unique; every entry with this id is removed.
			if (entry.id.equals(id)) {
				iterator.remove();
			}
		}
		M2ActiveClient.getInstance().invalidateOptionsMenu(this);
	}

	public void updateMenuItem(String id, String caption) {
		Iterator iterator = contextMenuEntries.iterator();
		while (iterator.hasNext()) {
			ContextMenuEntry entry = (ContextMenuEntry) iterator.next();
			if (entry.id.equals(id)) {
				// Every entry with this id gets the new caption.
				entry.caption = caption;
			}
		}

		M2ActiveClient.getInstance().invalidateOptionsMenu(this);
	}

	public void populateOptionsMenu(Menu menu) {
		if (contextMenuEntries.size() > 0) {
			for (ContextMenuEntry entry : contextMenuEntries) {
				// Items appear in list order, each with a listener bound to its own entry.
				MenuItem item = menu.add(entry.caption);
				item.setOnMenuItemClickListener(new ContextMenuItemListener(
						this, entry));
			}
		}
	}

	public void clearContextualMenu() {
		contextMenuEntries.clear();
		M2ActiveClient.getInstance().invalidateOptionsMenu(this);
	}

	public void openOptionsMenu() {
		M2ActiveClient.getInstance().openOptionsMenu();
	}

	public void closeOptionsMenu() {
		M2ActiveClient.getInstance().closeOptionsMenu();
	}

	/** Lua function creating a controller view for a loaded module */
	private static class NewControllerFunction implements JavaFunction {

		@Override
		public int call(LuaCallFrame arguments, int argumentCount) {

			if (argumentCount != 1) {

				throw new ArgumentCountException(1,
						argumentCount, "name");

			}

			String name = (String) arguments.get(0);

			// The new controller is linked to the named module at once and returned as the single
			// result.
			LuaTable result = new ControllerView(name);

			arguments.push(result);

			return 1;

		}

	}

	/** Lua function presenting a controller view modally */
	private static class PresentModalControllerViewFunction implements
			JavaFunction {

		@Override
		public int call(LuaCallFrame arguments, int argumentCount) {

			if (argumentCount != 1) {

				throw new ArgumentCountException(1,
						argumentCount, "controllerView");

			}

			ControllerView modalcontroller = (ControllerView) arguments.get(0);

			// Pushes the controller onto the screen stack.
			pushControllerView(modalcontroller);

			return 0;

		}

	}

	/** Lua function dismissing the modal controller view */
	private static class DismissModalControllerViewFunction implements
			JavaFunction {

		@Override
		public int call(LuaCallFrame arguments, int argumentCount) {

			if (argumentCount != 0) {

				throw new ArgumentCountException(0,
						argumentCount);

			}

			// Pops the top of the screen stack, whichever controller that is.
			popControllerView();

			return 0;

		}

	}

	/** Lua function adding a contextual menu entry */
	private static class AddContextualMenuFunction implements JavaFunction {

		@Override
		public int call(LuaCallFrame arguments, int argumentCount) {

			// The four-argument form with its own listener still works but is logged as
			// deprecated.
			if (argumentCount == 4) {
				LogDispatcher.logDeprecated(
						"addContextualMenu(id, caption, contextMenuListener)",
						LogDispatcher.Kinds.kindMethod,
						"addContextualMenu(id, caption)");

				ControllerView self = (ControllerView) arguments.get(0);

				String id = (String) arguments.get(1);

				String caption = (String) arguments.get(2);

				LuaTable delegate = (LuaTable) arguments.get(3);

				self.addContextualMenu(id, caption, delegate);
			} else if (argumentCount != 3) {

				throw new ArgumentCountException(3,
						argumentCount, "self, id, caption");

			} else {
				ControllerView self = (ControllerView) arguments.get(0);

				String id = (String) arguments.get(1);

				String caption = (String) arguments.get(2);

				self.addMenuItem(id, caption);
			}
			return 0;

		}

	}

	/** Lua function removing contextual menu entries by id */
	private static class RemoveContextualMenuFunction implements JavaFunction {

		@Override
		public int call(LuaCallFrame arguments, int argumentCount) {

			if (argumentCount != 2) {

				throw new ArgumentCountException(2,
						argumentCount, "self, id");

			}

			ControllerView self = (ControllerView) arguments.get(0);

			String id = (String) arguments.get(1);

			self.removeMenuItem(id);

			return 0;

		}

	}

	/** Lua function updating the caption of contextual menu entries */
	private static class UpdateContextualMenuFunction implements JavaFunction {

		@Override
		public int call(LuaCallFrame arguments, int argumentCount) {

			if (argumentCount != 3) {

				throw new ArgumentCountException(3,
						argumentCount, "self, id, caption");

			}

			ControllerView self = (ControllerView) arguments.get(0);

			String id = (String) arguments.get(1);

			String caption = (String) arguments.get(2);

			self.updateMenuItem(id, caption);

			return 0;

		}

	}

	/** Lua function opening the options menu */
	private static class ShowMenuFunction implements JavaFunction {

		@Override
		public int call(LuaCallFrame arguments, int argumentCount) {

			// An optional second argument is accepted but both forms do the same thing.
			if (argumentCount == 1) {
				ControllerView self = (ControllerView) arguments.get(0);
				self.openOptionsMenu();
			} else if (argumentCount == 2) {
				ControllerView self = (ControllerView) arguments.get(0);
				self.openOptionsMenu();
			} else {
				throw new ArgumentCountException(2,
						argumentCount,
						"self[, anchorView]");
			}
			return 0;

		}

	}

	/** Lua function closing the options menu */
	private static class HideMenuFunction implements JavaFunction {

		@Override
		public int call(LuaCallFrame arguments, int argumentCount) {

			if (argumentCount == 1) {
				ControllerView self = (ControllerView) arguments.get(0);
				self.closeOptionsMenu();
			} else {
				throw new ArgumentCountException(1,
						argumentCount, "self");
			}
			return 0;
		}

	}

	@Override
	public void releaseResources() {
		super.releaseResources();
	}

	/**
	 * Menu entries are mutable so captions and listeners can be updated in place.
	 */
	class ContextMenuEntry {
		public String id;
		public String caption;
		public LuaTable listener;

		public ContextMenuEntry(String id, String caption, LuaTable listener) {
			this.id = id;
			this.caption = caption;
			this.listener = listener;
		}
	}
}
