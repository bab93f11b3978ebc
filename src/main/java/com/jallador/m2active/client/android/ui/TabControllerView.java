/*
 * Builds a bottom tab bar controller for script code: createView assembles a TabHost whose content
 * frame reports size changes and whose tab bar is aligned to the bottom, and the Lua functions
 * defined in registerFunctions add tabs, switch tabs and manage badges. Tab widgets are kept in
 * tabItems in tab order, and scripts address a tab either by its 1-based number or by the widget
 * itself. Each tab change runs onTabChanged, which detaches the old content widget, recolours the
 * tabs and attaches the new one as currentItem. Lifecycle and measuring calls are passed on to
 * currentItem, and the tab bar is hidden when the view's height falls far below the visible
 * display height.
 */
package com.jallador.m2active.client.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.media.BitmapImage;
import com.jallador.m2active.client.android.media.DeferredImage;
import com.jallador.m2active.client.android.layout.DisposableRegistry;
import com.jallador.m2active.client.android.d.widgets.MeasureFrameLayout;
import com.jallador.m2active.client.android.d.widgets.LayoutAwareTabHost;
import com.jallador.m2active.client.bridge.FontManager;
import com.jallador.m2active.client.bridge.ImageManager;
import com.jallador.m2active.client.bridge.ModuleRegistry;
import com.jallador.m2active.client.bridge.ScriptModule;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.client.text.BidiText;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

import java.util.AbstractList;
import java.util.ArrayList;

/**
 * Listens both for tab changes from the TabHost and for size changes from the content frame built
 * in createView.
 */
public class TabControllerView extends ControllerView implements TabHost.OnTabChangeListener, MeasureFrameLayout.SizeListener {
    /**
     * Set by createView to the LayoutAwareTabHost it builds; the content frame and the tab bar are
     * reached through it.
     */
    protected TabHost tabHost;
    /**
     * Widget shown in the current tab; show, hide, attach, detach and the measuring calls are
     * forwarded to it, and onTabChanged replaces it.
     */
    BaseView currentItem = null;
    /**
     * When true, onSizeChanged may hide or show the tab bar; setting tabBarHidden turns it off so
     * the bar stays as the script set it.
     */
    private boolean keyboardAdjust = true;
    /**
     * Last height passed to onMeasureHeight, kept so onSizeChanged runs only when the height
     * changes.
     */
    private int lastMeasuredHeight = 0;
    /**
     * Width from onMeasureWidth, handed to onSizeChanged from onMeasureHeight.
     */
    private int lastMeasuredWidth = 0;
    private boolean tabBarVisible = true;
    /**
     * Bottom padding given to the content frame while the bar is visible, read in addTab from the
     * first tab's layout height.
     */
    private int tabBarHeight = 0;
    /**
     * Widgets in the order their tabs were added, so index i matches tab widget child i; scripts
     * refer to it as i + 1.
     */
    private ArrayList tabItems = null;
    /**
     * Script colour codes kept as Doubles and converted by toColorInt when painting; null means no
     * custom colour.
     */
    private Double tabBackgroundColor = null;
    private Double tabForegroundColor = null;
    /**
     * Label colours captured once from the current tab's label, used to reset every label before
     * the current one is recoloured.
     */
    private ColorStateList defaultTextColors = null;

    /**
     * Icon drawable that tints itself when its tab is selected, so the icon shows the selection.
     */
    private class TabIndicatorDrawable extends LayerDrawable {
        private boolean filterApplied = false;

        public TabIndicatorDrawable(Drawable[] layers) {
            super(layers);
        }

        /**
         * Reporting stateful makes the framework pass state changes on to onStateChange.
         */
        @Override
        public boolean isStateful() {
            return true;
        }

        /**
         * Returns true when a filter is applied or cleared, so the drawable is redrawn, and false
         * when nothing changed. With a foreground colour set, the tint needs both state_selected
         * and state_enabled.
         */
        @Override
        protected boolean onStateChange(int[] stateSet) {
            boolean handled = true;
            if (TabControllerView.this.tabForegroundColor == null) {
                for (int state : stateSet) {
                    // With no foreground colour set, selection alone picks the default tint.
                    if (state == android.R.attr.state_selected) {
                        setColorFilter(Color.argb(255, 80, 255, 255), PorterDuff.Mode.MULTIPLY);
                        this.filterApplied = true;
                        return handled;
                    }
                }
            } else {
                int enabledState = 0;
                int selectedState = 0;
                for (int state : stateSet) {
                    if (state == android.R.attr.state_selected) {
                        selectedState = 1;
                    } else if (state == android.R.attr.state_enabled) {
                        enabledState = 1;
                    }
                }
                // E.g. a state set holding only state_selected applies nothing here, so a selected
                // but disabled tab loses its tint.
                if (selectedState != 0 && enabledState != 0) {
                    setColorFilter(TabControllerView.this.toColorInt(TabControllerView.this.tabForegroundColor.doubleValue()), PorterDuff.Mode.MULTIPLY);
                    this.filterApplied = true;
                    return handled;
                }
            }
            // Reached when no tint applies: a filter set earlier is cleared, otherwise the change
            // is reported as not handled.
            if (this.filterApplied) {
                clearColorFilter();
                this.filterApplied = false;
            } else {
                handled = false;
            }
            return handled;
        }
    }

    /**
     * tabHost must already be set when this runs, since the change listener is registered on it at
     * once.
     */
    public TabControllerView() {
        this.tabItems = new ArrayList();
        this.tabHost.setOnTabChangedListener(this);
    }

    /**
     * Used by the newController script function; fails unless the named module is loaded, then
     * loads that module's TabControllerView view.
     */
    private TabControllerView(String moduleName) {
        this();
        if (!ModuleRegistry.isModuleLoaded(moduleName)) {
            throw new RuntimeException("Module not loaded yet");
        }
        loadModuleView(moduleName, "TabControllerView");
    }

    /**
     * Script function addSelectedTabItem(self, image, title, view): adds a tab and makes it
     * current; returns no values.
     */
    private static final class AddSelectedTabFunction implements JavaFunction {
        AddSelectedTabFunction() {
        }

        @Override
        public int call(LuaCallFrame args, int nArgs) {
            if (4 != nArgs) {
                throw new ArgumentCountException(4, nArgs, "self, image, title, view");
            }
            ((TabControllerView) args.get(0)).addTab((String) args.get(1), (String) args.get(2), (ViewWidget) args.get(3), true);
            return 0;
        }
    }

    /**
     * Script function addTabItem with the same four arguments, adding the tab without selecting
     * it.
     */
    private static final class AddTabFunction implements JavaFunction {
        AddTabFunction() {
        }

        @Override
        public int call(LuaCallFrame args, int nArgs) {
            if (4 != nArgs) {
                throw new ArgumentCountException(4, nArgs, "self, image, title, view");
            }
            ((TabControllerView) args.get(0)).addTab((String) args.get(1), (String) args.get(2), (ViewWidget) args.get(3), false);
            return 0;
        }
    }

    /**
     * Script function setActiveTab(self, tab), where tab is a 1-based number or a tab's widget; a
     * tab of any other type is ignored.
     */
    private static final class SetActiveTabFunction implements JavaFunction {
        SetActiveTabFunction() {
        }

        @Override
        public int call(LuaCallFrame args, int nArgs) {
            if (2 != nArgs) {
                throw new ArgumentCountException(1, nArgs, "tab");
            }
            TabControllerView self = (TabControllerView) args.get(0);
            if ((args.get(1) instanceof Double) || (args.get(1) instanceof ViewWidget)) {
                self.selectTab(args.get(1));
            }
            return 0;
        }
    }

    /**
     * Script function getActiveTab(self): pushes the widget registered for the current tab's
     * content view as its one result.
     */
    private static final class GetActiveTabFunction implements JavaFunction {
        GetActiveTabFunction() {
        }

        @Override
        public int call(LuaCallFrame args, int nArgs) {
            if (1 != nArgs) {
                throw new ArgumentCountException(1, nArgs, "self");
            }
            args.push(ViewRegistry.getWidget(((TabControllerView) args.get(0)).tabHost.getCurrentView()));
            return 1;
        }
    }

    /**
     * Script function setBadgeText(self, tab, text); tab is a number or a widget as in
     * setActiveTab, and other types are ignored.
     */
    private static final class SetBadgeFunction implements JavaFunction {
        SetBadgeFunction() {
        }

        @Override
        public int call(LuaCallFrame args, int nArgs) {
            if (3 != nArgs) {
                throw new ArgumentCountException(2, nArgs, "tab, text");
            }
            TabControllerView self = (TabControllerView) args.get(0);
            if ((args.get(1) instanceof Double) || (args.get(1) instanceof ViewWidget)) {
                self.setBadgeText(args.get(1), (String) args.get(2));
            }
            return 0;
        }
    }

    /**
     * Script function clearBadgeText(self, tab), ignoring a tab that is neither a number nor a
     * widget.
     */
    private static final class ClearBadgeFunction implements JavaFunction {
        ClearBadgeFunction() {
        }

        @Override
        public int call(LuaCallFrame args, int nArgs) {
            if (2 != nArgs) {
                throw new ArgumentCountException(1, nArgs, "tab");
            }
            TabControllerView self = (TabControllerView) args.get(0);
            if ((args.get(1) instanceof Double) || (args.get(1) instanceof ViewWidget)) {
                self.clearBadgeText(args.get(1));
            }
            return 0;
        }
    }

    /**
     * Defines the script class: it inherits ControllerView, gets the functions above, and
     * registers the three keys handled by handleBooleanSet, handleObjectSet and lookupSpecial;
     * commitClass comes after all definitions.
     */
    public static void registerFunctions() {
        registerClass("TabControllerView", TabControllerView.class);
        inheritClass("ControllerView");
        defineFunction("addSelectedTabItem", new AddSelectedTabFunction());
        defineFunction("newController", new NewControllerFunction());
        defineFunction("addTabItem", new AddTabFunction());
        defineFunction("setActiveTab", new SetActiveTabFunction());
        defineFunction("getActiveTab", new GetActiveTabFunction());
        defineFunction("setBadgeText", new SetBadgeFunction());
        defineFunction("clearBadgeText", new ClearBadgeFunction());
        registerName("tabBarHidden");
        registerName("backgroundColor");
        registerName("foregroundColor");
        commitClass();
    }

    /**
     * Script function newController(name): builds a controller from the named module and returns
     * it as its one result.
     */
    private static class NewControllerFunction implements JavaFunction {
        NewControllerFunction() {
        }

        @Override
        public int call(LuaCallFrame args, int nArgs) {
            if (nArgs != 1) {
                throw new ArgumentCountException(1, nArgs, "name");
            }
            String name = (String) args.get(0);
            args.push(new TabControllerView(name));
            return 1;
        }
    }

    /**
     * Builds TabHost, then RelativeLayout, then the content frame and the tab bar in that order;
     * onMeasureHeight relies on this, reading the bar as child 1 of the layout.
     */
    @Override
    protected View createView(Context cx) {
        MeasureFrameLayout innerFrame;
        LayoutAwareTabHost host = new LayoutAwareTabHost(cx, null);
        // TabHost.setup() finds its parts by these ids.
        host.setId(android.R.id.tabhost);
        RelativeLayout containerLayout = new RelativeLayout(cx);
        containerLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        innerFrame = new MeasureFrameLayout(cx);
        // Size changes of the content frame reach onSizeChanged.
        innerFrame.setSizeListener(this);
        innerFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        innerFrame.setId(android.R.id.tabcontent);
        TabWidget widget = new TabWidget(cx);
        RelativeLayout.LayoutParams outerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The tab bar sits under the content frame.
        outerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        widget.setLayoutParams(outerParams);
        widget.setId(android.R.id.tabs);
        widget.setStripEnabled(false);
        containerLayout.addView(innerFrame);
        containerLayout.addView(widget);
        host.addView(containerLayout);
        // Must follow the addView calls so the tab bar and content frame are already children of
        // the host.
        host.setup();
        this.tabHost = host;
        return host;
    }

    /**
     * Setting tabBarHidden to true hides the bar and disables keyboardAdjust; false shows it and
     * enables keyboardAdjust again.
     */
    @Override
    protected boolean handleBooleanSet(String key, boolean b) {
        if ("tabBarHidden" == key) {
            setTabBarVisible(!b);
            this.keyboardAdjust = !b;
            return true;
        }
        return super.handleBooleanSet(key, b);
    }

    /**
     * Only stores the colours and still passes the key on to the superclass; they take effect at
     * the next updateTabColors, on a tab change or in attachChildren.
     */
    @Override
    protected boolean handleObjectSet(String key, Object value) {
        if ("backgroundColor" == key) {
            this.tabBackgroundColor = value != null ? (Double) value : null;
        } else if ("foregroundColor" == key) {
            this.tabForegroundColor = value != null ? (Double) value : null;
        }
        return super.handleObjectSet(key, value);
    }

    /**
     * Paints each tab's background with a desaturated form of the background colour and the
     * current tab with the full colour; with no background colour the whole bar is black instead.
     * With a foreground colour, all labels are reset to the captured default colours and then only
     * the current label gets that colour, so the tab that was current before loses its highlight.
     */
    private void updateTabColors() {
        int tabCount = this.tabHost.getTabWidget().getChildCount();
        // Needs at least one tab, since the current tab's view and its title are read without a
        // check.
        View currentTabView = this.tabHost.getTabWidget().getChildAt(this.tabHost.getCurrentTab());
        TextView currentTextLabel = (TextView) currentTabView.findViewById(android.R.id.title);
        if (this.defaultTextColors == null) {
            this.defaultTextColors = currentTextLabel.getTextColors();
        }
        if (this.tabBackgroundColor != null) {
            int inactiveColor = darkenColor(this.tabBackgroundColor.doubleValue());
            for (int i = 0; i < tabCount; i++) {
                this.tabHost.getTabWidget().getChildAt(i).setBackgroundColor(inactiveColor);
            }
            currentTabView.setBackgroundColor(toColorInt(this.tabBackgroundColor.doubleValue()));
        } else {
            // With no background colour the whole bar is painted opaque black.
            this.tabHost.getTabWidget().setBackgroundColor(Color.BLACK);
        }
        if (this.tabForegroundColor != null) {
            for (int i = 0; i < tabCount; i++) {
                TextView defaultTextLabel = (TextView) this.tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                defaultTextLabel.setTextColor(this.defaultTextColors);
            }
            TextView activeTextLabel = (TextView) currentTabView.findViewById(android.R.id.title);
            activeTextLabel.setTextColor(toColorInt(this.tabForegroundColor.doubleValue()));
        }
    }

    /**
     * Halves the saturation in HSV and keeps the original alpha, which HSVToColor would otherwise
     * make opaque; e.g. saturation 0.8 becomes 0.4 with hue and value unchanged.
     */
    private int darkenColor(double androidColorCode) {
        float[] hsv = new float[3];
        int color = toColorInt(androidColorCode);
        Color.colorToHSV(color, hsv);
        hsv[1] = hsv[1] * 0.5f;
        int inactiveColor = Color.HSVToColor(hsv);
        return Color.argb(Color.alpha(color), Color.red(inactiveColor), Color.green(inactiveColor), Color.blue(inactiveColor));
    }

    /**
     * Reads the code as an ARGB value, left-padding its hex digits to eight: 4281558681 gives
     * "ff336699", so #ff336699, while 3368601 gives "336699", padded to #00336699, a colour with
     * zero alpha.
     */
    private int toColorInt(double androidColorCode) {
        String s = Long.toHexString((long) androidColorCode);
        String str = "00000000";
        return Color.parseColor("#" + str.substring(0, str.length() - s.length()) + s);
    }

    /**
     * Reports tabBarHidden as the inverse of tabBarVisible and the colours as stored, null when
     * unset.
     */
    @Override
    protected Object lookupSpecial(String key) {
        if ("tabBarHidden" == key) {
            return !this.tabBarVisible ? Boolean.TRUE : Boolean.FALSE;
        } else if ("backgroundColor" == key) {
            return this.tabBackgroundColor;
        } else {
            if ("foregroundColor" == key) {
                return this.tabForegroundColor;
            }
            return super.lookupSpecial(key);
        }
    }

    /**
     * The content frame's bottom padding follows the bar: tabBarHeight while it is visible, zero
     * while it is gone, so the content can use the freed space.
     */
    private void setTabBarVisible(boolean visible) {
        if (visible) {
            this.tabHost.getTabWidget().setVisibility(View.VISIBLE);
            this.tabHost.getTabContentView().setPadding(0, 0, 0, this.tabBarHeight);
            this.tabBarVisible = true;
            return;
        }
        this.tabHost.getTabWidget().setVisibility(View.GONE);
        this.tabHost.getTabContentView().setPadding(0, 0, 0, 0);
        this.tabBarVisible = false;
    }

    /**
     * A Double is a 1-based tab number, so 2.0 selects index 1; a widget is matched by identity in
     * tabItems, the last match winning, and an unknown widget falls back to the first tab.
     */
    private void selectTab(Object value) {
        int index = 0;
        if (value instanceof Double) {
            index = ((int) ((Double) value).doubleValue()) - 1;
        } else {
            for (int i = 0; i < this.tabItems.size(); i++) {
                if (this.tabItems.get(i) == ((ViewWidget) value)) {
                    index = i;
                }
            }
        }
        this.tabHost.setCurrentTab(index);
    }

    /**
     * The old widget is hidden and detached only if its tab is no longer current, so the explicit
     * call from addTab, which sets currentItem first, leaves it attached. The new current widget
     * is then attached and registered as a disposable of this view.
     */
    @Override
    public void onTabChanged(String tabId) {
        if (!(this.currentItem == null || getTabView(this.currentItem) == this.tabHost.getCurrentTabView())) {
            this.currentItem.hide();
            this.currentItem.detach();
        }
        updateTabColors();
        this.currentItem = ViewRegistry.getWidget(this.tabHost.getCurrentView());
        this.currentItem.attach();
        DisposableRegistry.getInstance().addDisposable(this.view, this.currentItem);
    }

    /**
     * A tab whose indicator already has a third child reuses it as the badge; otherwise a new
     * badge view from createBadgeView is appended.
     */
    private void setBadgeText(Object tabItem, String text) {
        ViewGroup widget = getTabView(tabItem);
        if (widget.getChildCount() > 2) {
            TextView child = (TextView) widget.getChildAt(2);
            child.setText(BidiText.toDisplayText(text));
            // A null background marks a badge emptied by clearBadgeText, so its nine-patch
            // background and padding are restored.
            if (child.getBackground() == null) {
                ImageManager.getInstance().getKey("res://badge.326.9.png");
                DeferredImage image = (DeferredImage) ImageManager.getInstance().getCachedImage("res://badge.326.9.png");
                widget.getChildAt(2).setBackgroundDrawable(image.getNinePatchDrawable(M2ActiveClient.getInstance().getResources(), true));
                widget.getChildAt(2).setPadding(image.getPaddingLeft(), image.getPaddingTop(), image.getPaddingRight(), image.getPaddingBottom());
                return;
            }
            return;
        }
        TextView textView = createBadgeView();
        textView.setText(BidiText.toDisplayText(text));
        widget.addView(textView);
    }

    /**
     * Empties the badge text and drops its background but keeps the view, so a later setBadgeText
     * reuses it; a tab without a badge is left alone.
     */
    private void clearBadgeText(Object tabItem) {
        ViewGroup widget = getTabView(tabItem);
        if (widget.getChildCount() > 2) {
            TextView child = (TextView) widget.getChildAt(2);
            child.setText("");
            widget.getChildAt(2).setBackgroundDrawable(null);
        }
    }

    /**
     * Finds a tab's indicator view with the same index rules as selectTab.
     */
    private ViewGroup getTabView(Object tabItem) {
        int index = 0;
        if (tabItem instanceof Double) {
            index = ((int) ((Double) tabItem).doubleValue()) - 1;
        } else {
            for (int i = 0; i < this.tabItems.size(); i++) {
                if (this.tabItems.get(i) == ((ViewWidget) tabItem)) {
                    index = i;
                }
            }
        }
        return (ViewGroup) this.tabHost.getTabWidget().getChildTabViewAt(index);
    }

    /**
     * Builds a white, horizontally centred label on the nine-patch badge image, padded by the
     * image's own padding.
     */
    private TextView createBadgeView() {
        TextView textView = new TextView(M2ActiveClient.initializedClient);
        ImageManager.getInstance().getKey("res://badge.326.9.png");
        DeferredImage image = (DeferredImage) ImageManager.getInstance().getCachedImage("res://badge.326.9.png");
        textView.setBackgroundDrawable(image.getNinePatchDrawable(M2ActiveClient.getInstance().getResources(), true));
        textView.setPadding(image.getPaddingLeft(), image.getPaddingTop(), image.getPaddingRight(), image.getPaddingBottom());
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // With alignWithParent the badge lines up with the indicator's right edge.
        layoutParams.addRule(RelativeLayout.ALIGN_RIGHT);
        layoutParams.alignWithParent = true;
        // A right margin of one script unit, scaled to pixels.
        layoutParams.rightMargin = ScriptModule.toScaledInt(Double.valueOf(1.0d));
        textView.setLayoutParams(layoutParams);
        return textView;
    }

    /**
     * tabItems is appended before the tab is added so list and tab indices agree. The tag is the
     * title plus "_tag", so two tabs with the same title share a tag. A selected tab sets
     * currentItem to the new widget before calling onTabChanged, so that call attaches it without
     * detaching it first.
     */
    private void addTab(String tabIcon, String title, ViewWidget item, boolean selected) {
        this.tabItems.add(item);
        TabHost.TabSpec spec = this.tabHost.newTabSpec(title + "_tag");
        Drawable icon = loadIcon(tabIcon);
        // Only an icon that loads gets the tinting indicator; without one the tab shows its title
        // alone.
        if (icon != null) {
            spec.setIndicator(title, new TabIndicatorDrawable(new Drawable[]{icon}));
        } else {
            spec.setIndicator(title);
        }
        spec.setContent(new TabContentFactoryImpl(this, item));
        item.page = this;
        this.tabHost.addTab(spec);
        if (selected) {
            this.tabHost.setCurrentTabByTag(title + "_tag");
            this.currentItem = item;
            onTabChanged(title + "_tag");
        }
        // The touch listener and the font settings go to the last tab child, the one just added.
        this.tabHost.getTabWidget().getChildAt(this.tabHost.getTabWidget().getChildCount() - 1).setOnTouchListener(new TabTouchListener(this));
        // Bar height is read from the first tab on every add and applied to the content padding at
        // once.
        this.tabBarHeight = this.tabHost.getTabWidget().getChildAt(0).getLayoutParams().height;
        this.tabHost.getTabContentView().setPadding(0, 0, 0, this.tabBarHeight);
        TextView tabLabel = (TextView) this.tabHost.getTabWidget().getChildAt(this.tabHost.getTabWidget().getChildCount() - 1).findViewById(android.R.id.title);
        tabLabel.setTypeface(FontManager.getTypeface((String) null, 0));
        tabLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) FontManager.getFontSizePixels());
    }

    @Override
    protected void attachChildren(AbstractList list) {
        updateTabColors();
        super.attachChildren(list);
    }

    /**
     * Appends ".png" to the name and returns null when ImageManager has no cached image for it.
     */
    private Drawable loadIcon(String tabIcon) {
        String iconUri = tabIcon + ".png";
        ImageManager manager = ImageManager.getInstance();
        manager.getKey(iconUri);
        BitmapImage icon = manager.getCachedImage(iconUri);
        if (icon != null) {
            return ImageManager.getInstance().toDrawable(icon);
        }
        return null;
    }

    /**
     * Delegates to the widget in the current tab, or returns null while the host has no current
     * content view.
     */
    @Override
    public ButtonView findFirstChildOfType() {
        if (this.tabHost.getCurrentView() != null) {
            return ViewRegistry.getWidget(this.tabHost.getCurrentView()).findFirstChildOfType();
        }
        return null;
    }

    /**
     * Acts only when the view the activity finds by the tabhost id is this host. E.g. an 800-pixel
     * display with a 25-pixel status bar gives a visible height of 775; a view height of 600
     * leaves a gap of 175, above 150, so the bar is hidden, while 700 leaves 75 and shows it.
     */
    @Override
    public void onSizeChanged(int w, int h) {
        Activity act = M2ActiveClient.initializedClient;
        if (((LayoutAwareTabHost) act.findViewById(android.R.id.tabhost)).equals(this.tabHost)) {
            Rect r = new Rect();
            act.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            int statusBarHeight = r.top;
            int visibleHeight = act.getWindowManager().getDefaultDisplay().getHeight() - statusBarHeight;
            if (this.keyboardAdjust) {
                // a large gap between the visible area and this view means the soft keyboard is shown
                if (visibleHeight - h > 150) {
                    setTabBarVisible(false);
                } else {
                    setTabBarVisible(true);
                }
            }
        }
    }

    /**
     * The tab bar and every tab widget are enabled only when both the argument and this view's own
     * enabled flag are true.
     */
    @Override
    protected void applyEnabled(boolean enabled) {
        super.applyEnabled(enabled);
        this.tabHost.getTabWidget().setEnabled(enabled && this.enabled);
        for (int i = 0; i < this.tabItems.size(); i++) {
            ((ViewWidget) this.tabItems.get(i)).applyEnabled(enabled && this.enabled);
        }
    }

    /**
     * Visibility goes to every tab widget, not just the current one.
     */
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        for (int i = 0; i < this.tabItems.size(); i++) {
            ((ViewWidget) this.tabItems.get(i)).setVisible(visible);
        }
    }

    /**
     * With non-touch navigation a focusable, visible controller takes focus itself before its
     * children; otherwise the host is not focusable, and its children can take focus only while it
     * is visible.
     */
    @Override
    protected void updateFocusability() {
        super.updateFocusability();
        if (this.focusable && M2ActiveClient.getInstance().hasNonTouchNavigation() && this.visible) {
            // FOCUS_BLOCK_DESCENDANTS below is for a hidden view.
            this.tabHost.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            this.tabHost.setFocusable(true);
            this.tabHost.setFocusableInTouchMode(true);
            return;
        }
        if (this.visible) {
            this.tabHost.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        } else {
            this.tabHost.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
        this.tabHost.setFocusable(false);
    }

    /**
     * show and attach run on this view before the current widget, while hide and detach run on the
     * widget first. All four need currentItem set, that is, a tab already selected.
     */
    @Override
    public void show() {
        super.show();
        this.currentItem.show();
    }

    @Override
    public void attach() {
        super.attach();
        this.currentItem.attach();
    }

    @Override
    public void detach() {
        this.currentItem.detach();
        super.detach();
    }

    @Override
    public void hide() {
        this.currentItem.hide();
        super.hide();
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        for (int i = 0; i < this.tabItems.size(); i++) {
            ((ViewWidget) this.tabItems.get(i)).releaseResources();
        }
    }

    /**
     * Each bound is computed for the current widget before this view.
     */
    @Override
    public void computeWidthBounds() {
        if (this.currentItem != null) {
            this.currentItem.computeWidthBounds();
        }
        super.computeWidthBounds();
    }

    @Override
    public void computeHeightBounds(int availableWidth) {
        if (this.currentItem != null) {
            this.currentItem.computeHeightBounds(availableWidth);
        }
        super.computeHeightBounds(availableWidth);
    }

    @Override
    public void onMeasureWidth(int measuredWidth) {
        if (this.currentItem != null) {
            this.currentItem.onMeasureWidth(measuredWidth);
        }
        this.lastMeasuredWidth = measuredWidth;
    }

    /**
     * Passes the current widget the height left after the tab bar: e.g. 700 measured with a
     * 60-pixel bar gives it 640. A height change first runs onSizeChanged, which may hide the bar
     * and so decide whether its height is subtracted.
     */
    @Override
    public void onMeasureHeight(int measuredHeight) {
        if (this.currentItem != null) {
            if (measuredHeight != this.lastMeasuredHeight) {
                this.lastMeasuredHeight = measuredHeight;
                onSizeChanged(this.lastMeasuredWidth, this.lastMeasuredHeight);
            }
            View tabLayout = this.tabHost.getChildAt(0);
            if (this.tabBarVisible && (tabLayout instanceof ViewGroup)) {
                View tabWidget = ((ViewGroup) tabLayout).getChildAt(1);
                int tabHeight = tabWidget.getHeight();
                // A bar not laid out yet reports height 0, so the container is measured and laid
                // out at a fixed width of 100 and the full height to get a real bar height.
                if (tabHeight == 0) {
                    tabLayout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), MeasureSpecs.clampedMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY));
                    tabLayout.layout(0, 0, 100, measuredHeight);
                    tabHeight = tabWidget.getHeight();
                }
                measuredHeight -= tabHeight;
            }
            this.currentItem.onMeasureHeight(measuredHeight);
        }
    }
}
