package com.jallador.m2active.client.android.ui;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.bridge.AppConfig;
import com.jallador.m2active.client.bridge.Bootstrap;
import com.jallador.m2active.client.util.ResourceUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaTable;

/**
 * Provides support for theme styles.
 */
public class ThemeManager {
	private static final String TAG = ThemeManager.class.getSimpleName();

	private static ThemeManager instance = null;

	private HashMap styles = null;
	private String themeName = null;

	/**
	 * This object is not initialized manually, rather you should use the {@link #getInstance()}
	 */
	private ThemeManager() { }

	/**
	 * Retrieve a shared instance.
	 */
	public static ThemeManager getInstance() {
		if (instance == null) {
			instance = new ThemeManager();
		}
		return instance;
	}

	/**
	 * Load the current theme.
	 *
	 * A *_platform.theme file, if present, provides overrides for the styles of the main theme.
	 */
	public void loadCurrentTheme() {

		String theme = AppConfig.getInstance().getTheme();

		// A null or empty theme leaves the previous styles and name untouched rather than clearing
		// them.
		if (theme != null && !theme.equals("")) {
			this.styles = loadThemeFile(theme);
			this.themeName = theme;
		}
	}

	/**
	 * Whether or not we have formally loaded the theme.
	 */
	public boolean isThemeLoaded() {
		return (this.styles != null);
	}

	/**
	 * Get the theme that was loaded.
	 */
	public String getThemeName() {
		return this.themeName;
	}

	/**
	 * Get the style by name
	 *
	 * @param styleName The name of the style to retrieve
	 */
	public HashMap getStyle(String styleName) {
		// Throws NullPointerException if no theme has been loaded, since styles is still null.
		return this.styles.containsKey(styleName) ? this.resolveStyle(styleName) : null;
	}

	/**
	 * Get an internal style by name.
	 */
	public HashMap getInternalStyle(String styleName) {
		// internal styles are stored with a double underscore prefix
		return this.getStyle("__" + styleName);
	}

	/**
	 * Load the theme file with a given theme name
	 *
	 * @param theme The name of the theme to load
	 * @return A {@link HashMap} representing the style table read from the file, or {@code null} if nothing could be loaded
	 */
	private HashMap loadThemeFile(String theme) {
		// Snapshot of the global keys before any theme file runs, so that pruneGlobals can later
		// remove whatever loading added.
		Object[] original_globals = Bootstrap.console.getEnvironment().keys();

		HashMap themeStyles = null;
		HashMap platformStyles = null;

		if (ResourceUtil.exists(theme + ".theme")) {
			// Both files are read from the same "Theme" global, so each file is expected to define
			// its own table under that name.
			themeStyles = this.readThemeTable((LuaTable)Bootstrap.console.getEnvironment().rawget("Theme"));
		}

		// load the platform specific stuff

		if (ResourceUtil.exists(theme + "_platform.theme")) {
			// Read after the main theme file, so a platform file that sets "Theme" replaces the
			// table read above.
			platformStyles = this.readThemeTable((LuaTable)Bootstrap.console.getEnvironment().rawget("Theme"));
		}


		// Runs before the merge and after both reads; pruning earlier would clear "Theme" before
		// the platform table is read.
		this.pruneGlobals(original_globals);


		// With both present, platform styles replace main styles with the same name wholesale;
		// individual properties are not merged.
		if (themeStyles != null && platformStyles != null) {
			themeStyles = this.mergeStyles(themeStyles, platformStyles);
		} else if (themeStyles == null) {
			if (platformStyles != null) {
				themeStyles = platformStyles;
			} else {
				// An error is logged only when neither file gave a table; the caller then keeps
				// styles null.
				themeStyles = null;
				LogDispatcher.logError(TAG, String.format("Error loading theme '%s'", theme));
			}
		}

		return themeStyles;
	}

	/**
	 * Read the table for a theme
	 */
	private HashMap readThemeTable(LuaTable t) {
		HashMap res = null;

		if (t != null) {
			res = new HashMap();

			// Non-string keys and non-table values are skipped, so only named table entries become
			// styles.
			for (Object k : t.keys()) {
				if (k instanceof String) {
					Object v = t.rawget(k);
					if (v instanceof LuaTable) {
						res.put(k, this.readStyleTable((LuaTable)v));
					}
				}
			}
		}

		return res;
	}

	/**
	 * Read the table for a style
	 */
	private HashMap readStyleTable(LuaTable t) {
		HashMap res = new HashMap();

		for (Object k : t.keys()) {
			if (k instanceof String) {
				Object v = t.rawget(k);
				// Values of type c are dropped along with nulls, so the style map holds only the
				// remaining value types.
				if (!(v instanceof LuaClosure) && v != null ) {
					res.put(k, v);
				}
			}
		}

		return res;
	}

	/**
	 * Merge two dictionaries of styles by adding to the themeStyles.
	 */
	private HashMap mergeStyles(HashMap themeStyles, HashMap platformStyles) {
		// Copies the main map so the platform entries do not change it; putAll lets platform
		// styles win on name clashes.
		HashMap res = new HashMap(themeStyles);

		res.putAll(platformStyles);

		return res;
	}

	/**
	 * Remove the global variables that were added while loading the theme files
	 */
	private void pruneGlobals(Object[] original_globals) {
		int ii = 0;
		int jj = 0;

		Object[] current_globals = Bootstrap.console.getEnvironment().keys();

		// A current key that is not in the snapshot counts as new and is set to null, whatever
		// order the keys come in.
		HashSet known = new HashSet();
		for (jj = 0; jj < original_globals.length; jj++) {
			known.add(original_globals[jj]);
		}
		for (ii = 0; ii < current_globals.length; ii++) {
			if (!known.contains(current_globals[ii])) {
				Bootstrap.console.getEnvironment().rawset(current_globals[ii], null);
			}
		}
	}

	/**
	 * Resolve a style to the hash that we actually want to use.
	 */
	private HashMap resolveStyle(String styleName) {
		HashMap result = new HashMap();

		this.flattenStyle(styleName, styleName, result);

		return result;
	}

	/**
	 * Helper recursive method used to obtain a style and its ancestors, in the case of inheritance for a style
	 */
	private void flattenStyle(String styleName, String rootStyleName, HashMap result) {
		HashMap style = (HashMap)this.styles.get(styleName);

		if (style != null) {
			// Recurses into the parent first, so the child's own properties, applied afterward,
			// override inherited ones. A cycle in parentStyle has no guard and recurses until the
			// stack overflows.
			String parent = (String)style.get("parentStyle");

			if (parent != null) {
				this.flattenStyle(parent, rootStyleName, result);
			}

			for (Object objProp : style.entrySet()) {
				Map.Entry prop = (Map.Entry)objProp;
				String key = (String)prop.getKey();
				Object value = prop.getValue();

				if(!key.equals("parentStyle")) {
					result.put(key, value);
				}
			}
		} else {
			// A missing parent is skipped with a warning; the properties gathered so far are still
			// used.
			LogDispatcher.logWarning(TAG, String.format("Parent style '%s' defined within the hierarchy chain for '%s' not found in '%s' theme",
					styleName,
					rootStyleName,
					this.themeName));
		}
	}

}
