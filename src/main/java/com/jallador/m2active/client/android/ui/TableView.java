/*
 * Lets Lua scripts fill an Android ListView as a sectioned table, with this class serving as the
 * list's own ListAdapter. Setting a delegate copies its closures into fields and calls
 * reloadTable, which marks the cached counts stale and notifies the list. The list then calls
 * getCount and getView, which rebuild the counts and map each flat position to a section header or
 * a row through locate. Rows come from the delegate wrapped in RowContainer, and rows with a reuse
 * identifier can be pooled for dequeueTableRow. Lifecycle, enabled and visibility changes are
 * passed on to the row widgets.
 */
package com.jallador.m2active.client.android.ui;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.d.widgets.ContainerView;
import com.jallador.m2active.client.android.d.widgets.TableListView;
import com.jallador.m2active.client.b.errors.ArgumentCountException;

import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Flat adapter positions list each section in order: first one header position, if that section's
 * header height is above zero, and then its rows. locate turns a position back into a 0-based row
 * and section.
 */
public class TableView
extends BaseView
implements ListAdapter
{
    private static final String TAG = TableView.class.getSimpleName();

    /**
     * Lua table that supplies the data closures; in combined mode it is also where didSelectRow is
     * read.
     */
    LuaTable tableViewDelegate = null;
    LuaTable tableViewListener = null;

    /**
     * Closures copied from the delegate by setDelegate and passed to invokeClosureWithSelf
     * together with the delegate table.
     */
    private LuaClosure sectionCountCallback = null;
    private LuaClosure viewForRowCallback = null;
    private LuaClosure rowCountCallback = null;
    /**
     * Package-visible, and only taken from the delegate when combinedDelegate is set.
     */
    LuaClosure didSelectRowCallback = null;
    private LuaClosure rowHeightCallback = null;
    private LuaClosure sectionHeaderHeightCallback = null;
    private LuaClosure sectionHeaderViewCallback = null;
    ListAutoScroller autoScroller = null;
    
    /**
     * False means the counts below are stale; the next rebuildCache refills them, and reloadTable
     * clears the flag again.
     */
    private boolean cacheBuilt = false;
    /**
     * True when the table was set through the deprecated dataSource names. Delegate closures then
     * get only the 1-based indices and no table argument.
     */
    boolean combinedDelegate = false;
    /**
     * Set by reloadTable and cleared by the next getView, which then removes the old row
     * containers before building new ones.
     */
    boolean reloading = false;
    
    /**
     * A value of 0 or more overrides the delegate for every row or header; -1 means the delegate's
     * height closure is asked.
     */
    private int fixedRowHeight = -1;
    private int fixedSectionHeaderHeight = -1;

    /**
     * Cached layout built by rebuildCache. The arrays are indexed by 0-based section, and
     * totalRowCount includes the header positions.
     */
    private int sectionCount = -1;
    private int[] rowsPerSection = null;
    private int totalRowCount = -1;
    private boolean[] sectionHasHeader = null;
    
    /**
     * Set by enablePullToRefresh and disablePullToRefresh and handed on to the list.
     */
    public boolean refreshing = false;
    public LuaTable scrollPositionListener = null;

    /**
     * Holds the observers the ListView registers through registerDataSetObserver; notifyChanged on
     * it makes the list query the count and views again.
     */
    private final DataSetObservable dataSetObservable;
    
    /**
     * Maps a reuse identifier String to an ArrayList of at most five hidden, detached row widgets
     * waiting for dequeueRow. It stays null until the first row is kept.
     */
    private Map scrapViews;
    private LuaTable pullToRefreshListener;
    
    public TableView() {
        // Created first because the list registers its observer during setAdapter, and
        // registration goes through this observable.
        dataSetObservable = new DataSetObservable();
        ListView listView = (ListView)getView();
        autoScroller = new ListAutoScroller(listView);
        // Fills the counts before setAdapter, so the arrays are already in place when the list
        // first asks for the count.
        rebuildCache();
        listView.setAdapter(this);
    }
    
//-- lua integration -------------------------------------------------------------------------------------------------

    public final static void register() {
        // The JavaFunctions become methods of the Lua class, and the registered names are the
        // properties that the handle*Set overrides and lookupSpecial answer for.
        registerClass("TableView", TableView.class);
        inheritClass("View");
        defineFunction("dequeueTableRow", new DequeueRowFunction());
        defineFunction("reloadTable", new ReloadTableFunction());
        defineFunction("scrollToRow", new ScrollToRowFunction());
        defineFunction("scrollToTop", new ScrollToTopFunction());
        defineFunction("scrollToBottom", new ScrollToBottomFunction());
        defineFunction("enablePullToRefresh", new EnableRefreshFunction());
        defineFunction("disablePullToRefresh", new DisableRefreshFunction());
        defineFunction("indicateRefreshFinished", new IndicateRefreshFinishedFunction());
        defineFunction("indicateRefreshStarted", new IndicateRefreshStartedFunction());
        registerName("dataSource");
        registerName("rowHeight");
        registerName("sectionHeaderHeight");
        registerName("bounceEnabled");
        registerName("alwaysBounceHorizontal");
        registerName("alwaysBounceVertical");
        registerName("horizontalScrollbarEnabled");
        registerName("verticalScrollbarEnabled");
        registerName("scrollPositionListener");
        registerName("scrollPosition");
        // Kahlua represents Lua numbers as Double, so these constants are boxed as Double too.
        defineValue("KEYBOARD_DISMISS_NONE", Double.valueOf(1.0));
        defineValue("KEYBOARD_DISMISS_ON_DRAG", Double.valueOf(2.0));
        defineValue("KEYBOARD_DISMISS_INTERACTIVE", Double.valueOf(3.0));
        commitClass();
    }
    
    @Override
    protected View createView(Context context) {
        ListView list = new TableListView(context, this);
        list.setDivider(null);
        // Items can take focus, so focusable widgets inside a row keep receiving it.
        // FOCUS_AFTER_DESCENDANTS lets the list itself take focus only when no child wants it.
        list.setItemsCanFocus(true);
        list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        list.setVerticalFadingEdgeEnabled(false);
        list.setHorizontalFadingEdgeEnabled(false);
        // A fully transparent cache color hint keeps the list from painting a solid color behind
        // its rows while scrolling.
        list.setCacheColorHint(0x00000000);
        list.setOnTouchListener(new DownTouchListener(this));
        // The list calls its recycler listener when a row container moves to its scrap heap.
        list.setRecyclerListener(new ScrapRecycler(this));
        return list;
    }
    
    @Override
    protected String getModuleName() {
        return "TableView";
    }
    
    /**
     * Reads each known closure name from the new delegate and skips any name whose value is not a
     * Lua closure. A null delegate clears every callback. In both cases the table reloads, so
     * counts and rows come from the new source.
     */
    private void setDelegate(final LuaTable delegate) {
        tableViewDelegate = delegate;
        if (tableViewDelegate != null) {
            Object closure = luaState.tableGet(tableViewDelegate, "getViewForRow");
            if (closure instanceof LuaClosure) {
                viewForRowCallback = (LuaClosure)closure;
            }
            closure = luaState.tableGet(tableViewDelegate, "getNumberOfSections");
            if (closure instanceof LuaClosure) {
                sectionCountCallback = (LuaClosure)closure;
            }
            closure = luaState.tableGet(tableViewDelegate, "getNumberOfRows");
            if (closure instanceof LuaClosure) {
                rowCountCallback = (LuaClosure)closure;
            }
            closure = luaState.tableGet(tableViewDelegate, "heightForRow");
            if (closure instanceof LuaClosure) {
                rowHeightCallback = (LuaClosure)closure;
            }
            closure = luaState.tableGet(tableViewDelegate, "heightForSectionHeader");
            if (closure instanceof LuaClosure) {
                sectionHeaderHeightCallback = (LuaClosure)closure;
            }
            closure = luaState.tableGet(tableViewDelegate, "getViewForSectionHeader");
            if (closure instanceof LuaClosure) {
                sectionHeaderViewCallback = (LuaClosure)closure;
            }
            // didSelectRow is taken from the delegate only in combined mode.
            if (combinedDelegate) {
                closure = luaState.tableGet(tableViewDelegate, "didSelectRow");
                if (closure instanceof LuaClosure) {
                    didSelectRowCallback = (LuaClosure)closure;
                }
            }
        } else {
            viewForRowCallback = null;
            sectionCountCallback = null;
            rowCountCallback = null;
            didSelectRowCallback = null;
            rowHeightCallback = null;
            sectionHeaderHeightCallback = null;
            sectionHeaderViewCallback = null;
        }
        reloadTable();
    }

    /**
     * Most branches compare with ==, so they match only when the name is the same String instance
     * as the literal; scrollPositionListener uses equals and matches any equal string. Returns
     * true when the property is handled here, otherwise defers to BaseView.
     */
    @Override
    protected boolean handleObjectSet(String name, Object value) {
        boolean result;
        if ("dataSource" == name || "dataSourceDelegate" == name) {
            LogDispatcher.logDeprecated(name, LogDispatcher.Kinds.kindProperty, "tableViewDelegate and tableViewListener");
            // Set before setDelegate, because setDelegate reads didSelectRow only in combined
            // mode.
            combinedDelegate = true;
            setDelegate((LuaTable)value);
            result = true;
        } else if ("tableViewDelegate" == name) {
            combinedDelegate = false;
            setDelegate((LuaTable)value);
            result = true;
        } else if ("tableViewListener" == name) {
            tableViewListener = (LuaTable)value;
            result = true;
        } else if ("pullToRefreshListener" == name) {
        	pullToRefreshListener = (LuaTable)value;
        	result = true;
        } else if (name.equals("scrollPositionListener")) {
        	// A listener table installs a scroll callback on the list, and null removes that
        	// callback.
        	if (value != null) {
            	scrollPositionListener = (LuaTable)value;
            	((TableListView)getView()).setScrollListener(new TableScrollListener(this));
        	} else {
        		((TableListView)getView()).setScrollListener(null);
        	}
            result = true;
        } else {
            result = super.handleObjectSet(name, value);
        }
        return result;
    }
    
    @Override
    protected boolean handleIntSet(String name, int value) {
        boolean result = true;
        // An integer height fixes every row, or every section header, to that value. It is stored
        // as given, while heights from the delegate go through toScaledInt.
        if ("rowHeight" == name) {
            fixedRowHeight = value;
        } else if ("sectionHeaderHeight" == name) {
            fixedSectionHeaderHeight = value;
        } else {
            result = super.handleIntSet(name, value);
        }
        return result;
    }
    
    @Override
    protected boolean handleDoubleSet(String name, double value) {
        // A double is accepted only when it is exactly -1.0, which hands the height back to the
        // delegate. Any other double returns false, so the property is not handled here.
        boolean result = true;
        if ("rowHeight" == name) {
            if (-1.0 == value) {
                fixedRowHeight = -1;
            } else {
                result = false;
            }
        } else if ("sectionHeaderHeight" == name) {
            if (-1.0 == value) {
                fixedSectionHeaderHeight = -1;
            } else {
                result = false;
            }
        } else {
            result = super.handleDoubleSet(name, value);
        }
        return result;
    }

    @Override
    protected boolean handleBooleanSet(String name, boolean value) {
        boolean result = true;
        // Bounce properties are accepted without error but have no effect apart from a warning;
        // lookupSpecial reports them as false.
        if ("bounceEnabled" == name || "alwaysBounceHorizontal" == name || "alwaysBounceVertical" == name) {
            LogDispatcher.logWarning(TAG, name + " is unsupported in the Android runtime.");
        } else if ("horizontalScrollbarEnabled" == name) {
            getView().setHorizontalScrollBarEnabled(value);
        } else if ("verticalScrollbarEnabled" == name) {
            getView().setVerticalScrollBarEnabled(value);
        } else {
            result = super.handleBooleanSet(name, value);
        }
        return result;
    }

    @Override
    protected Object lookupSpecial(String name) {
        Object result;
        if ("bounceEnabled" == name || "alwaysBounceHorizontal" == name || "alwaysBounceVertical" == name) {
            result = false;
        } else if ("horizontalScrollbarEnabled" == name) {
            result = getView().isHorizontalScrollBarEnabled();
        } else if ("verticalScrollbarEnabled" == name) {
            result = getView().isVerticalScrollBarEnabled();
        } else if ("dataSource" == name || "dataSourceDelegate" == name) {
            LogDispatcher.logDeprecated(name, LogDispatcher.Kinds.kindProperty, "tableViewDelegate");
            result = tableViewDelegate;
        } else if ("tableViewDelegate" == name) {
            result = tableViewDelegate;
        } else if ("tableViewListener" == name) {
            result = tableViewListener;
        } else if ("pullToRefreshListener" == name) {
            result = pullToRefreshListener;
		} else if (name.equals("scrollPositionListener")) {
			result = scrollPositionListener;
        } else if (name.equals("scrollPosition")) {
        	// The scrolled offset measured by the list, converted to a scaled double for Lua.
        	result = toScaledDouble(((TableListView)getView()).measureScrolledOffset());
        } else {
            result = super.lookupSpecial(name);
        }
        return result;
    }

//------------------------------------------------------------------------------------------------------------------

    private BaseView sectionHeaderView(int section) {
        BaseView result;
        Object[] args;
        // Delegate closures use 1-based indices, so section 0 is passed as 1.0. In the
        // tableViewDelegate form the table itself is passed first.
        if (combinedDelegate) {
            args = new Object[] { Double.valueOf(section + 1) };
        } else {
            args = new Object[] { this, Double.valueOf(section + 1) };
        }
        result = (BaseView)invokeClosureWithSelf(tableViewDelegate, sectionHeaderViewCallback, args);
        return result;
    }
    
    /**
     * A fixed header height wins when it is set. Otherwise the delegate's value is scaled, and a
     * null answer gives 0, which means the section gets no header position.
     */
    private int sectionHeaderHeight(int section) {
        int result;
        if (fixedSectionHeaderHeight >= 0) {
            result = fixedSectionHeaderHeight;
        } else {
            Object[] args;
            if (combinedDelegate) {
                args = new Object[] { Double.valueOf(section + 1) };
            } else {
                args = new Object[] { this, Double.valueOf(section + 1) };
            }
            Double returnValue = (Double)invokeClosureWithSelf(tableViewDelegate, sectionHeaderHeightCallback, args);
            if (returnValue != null) {
                result = toScaledInt(returnValue);
            } else {
                result = 0;
            }
        }
        return result;
    }
    
    /**
     * getView reads parent on the result, so the delegate must return a view for every row. A view
     * without its own pressed background color has its pressed state reset.
     */
    private BaseView rowView(int row, int section) {
        Object[] args;
        if (combinedDelegate) {
            args = new Object[] { Double.valueOf(row + 1), Double.valueOf(section + 1) };
        } else {
            args = new Object[] { this, Double.valueOf(row + 1), Double.valueOf(section + 1) };
        }
        BaseView result = (BaseView)invokeClosureWithSelf(tableViewDelegate, viewForRowCallback, args);
        if (result != null) {
            if (!result.isPressedBackColorSet()) {
                result.resetPressedState();
            }
        }
        return result;
    }
    
    /**
     * Follows the same rule as sectionHeaderHeight: the fixed height first, then the scaled
     * delegate value, and 0 when the delegate gives no answer.
     */
    private int rowHeight(int row, int section) {
        int result;
        if (fixedRowHeight >= 0) {
            result = fixedRowHeight;
        } else {
            Object[] args;
            if (combinedDelegate) {
                args = new Object[] { Double.valueOf(row + 1), Double.valueOf(section + 1) };
            } else {
                args = new Object[] { this, Double.valueOf(row + 1), Double.valueOf(section + 1) };
            }
            Double returnValue = (Double)invokeClosureWithSelf(tableViewDelegate, rowHeightCallback, args);
            if (returnValue != null) {
                result = toScaledInt(returnValue);
            } else {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Any answer that is not a number, including none, gives one section. Fractional counts are
     * truncated, so 2.7 gives 2.
     */
    private int sectionCount() {
        int result;
        Object returnValue;
        if (combinedDelegate) {
            returnValue = invokeClosureWithSelf(tableViewDelegate, sectionCountCallback, (TableView) null);
        } else {
            returnValue = invokeClosureWithSelf(tableViewDelegate, sectionCountCallback, this);
        }
        if (returnValue != null && returnValue instanceof Double) {
            result = ((Double)returnValue).intValue();
        } else {
            result = 1;
        }
        return result;
    }

    /**
     * Any answer that is not a number counts as zero rows for that section.
     */
    private int rowCount(int section) {
        int result;
        Object[] args;
        if (combinedDelegate) {
            args = new Object[] { Double.valueOf(section + 1) };
        } else {
            args = new Object[] { this, Double.valueOf(section + 1) };
        }
        Object returnValue = invokeClosureWithSelf(tableViewDelegate, rowCountCallback, args);
        if (returnValue != null && returnValue instanceof Double) {
            result = ((Double)returnValue).intValue();
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Runs the delegate's count and header-height closures once per reload. Example: two sections
     * with 3 and 2 rows and header heights 20 and 0 give totalRowCount 3 + 1 + 2 = 6 and
     * sectionHasHeader {true, false}.
     */
    private void rebuildCache() {
        if (!cacheBuilt) {
            sectionCount = sectionCount();
            rowsPerSection = new int[sectionCount];
            sectionHasHeader = new boolean[sectionCount];
            totalRowCount = 0;
            for (int i = 0; i < sectionCount; i++) {
                rowsPerSection[i] = rowCount(i);
                totalRowCount += rowsPerSection[i];
                if (sectionHeaderHeight(i) > 0) {
                    sectionHasHeader[i] = true;
                    totalRowCount++;
                }
            }
            cacheBuilt = true;
        }
    }

    // returns { row, section }; row is -1 for a section header
    private int[] locate(int position) {
        rebuildCache();
        int section = 0;
        // The loop condition both tests and consumes the header position: for a section with a
        // header it first decrements position, and -1 means the header itself was hit. Example
        // with sections {header, 3 rows} and {header, 2 rows}: position 0 returns {-1, 0}.
        // Position 2 becomes 1, which is under 3, giving {1, 0}. Position 4 becomes 3, carries on
        // as 0 into section 1, then drops to -1 and returns section 1's header.
        while (!sectionHasHeader[section] || --position != -1) {
            // A negative row count also ends the walk at this section.
            if (rowsPerSection[section] > position || rowsPerSection[section] < 0) {
                return new int[] { position, section };
            }
            position -= rowsPerSection[section];
            section++;
        }
        return new int[] { -1, section };
    }

    @Override
    public int getCount() {
        rebuildCache();
        return totalRowCount;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * With a single view type the list may pass back any recycled view as convertView, but getView
     * ignores it and always builds a new container.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean isSectionHeader;
        int row, section;
        { //local
            // A negative position is clamped to 0.
            if (position < 0) {
                position = 0;
            }
            int[] indexPath = locate(position);
            row = indexPath[0];
            section = indexPath[1];
            isSectionHeader = (row == -1);
        }
        // The first getView after reloadTable removes every existing RowContainer from the list
        // without a new layout pass, so no rows from the old data remain.
        if (reloading) {
            reloading = false;
            removeRowViews();
        }
        BaseView rowView;
        if (isSectionHeader) {
            rowView = sectionHeaderView(section);
        } else {
            rowView = rowView(row, section);
        }
        int rowHeight;
        if (isSectionHeader) {
            rowHeight = sectionHeaderHeight(section);
        } else {
            rowHeight = rowHeight(row, section);
        }
        rowView.parent = this;
        View view = rowView.getView();
        RowContainer outerRowView = new RowContainer(M2ActiveClient.getInstance(), rowView);
        // An Android view can have only one parent, and addView throws while it still has one, so
        // a reused row view is first taken out of its old container.
        ViewParent parentView = view.getParent();
        if (parentView != null) {
            ((ViewGroup)parentView).removeView(view);
        }
        // The tag holds the inner view; recycleRow, applyEnabled and setVisible read it back from
        // the container.
        outerRowView.setTag(view);
        // The width fills the list, and the height is exactly the computed row or header height.
        outerRowView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, rowHeight));
        outerRowView.addView(view);
        // After addView the view carries LinearLayout params, which are margin params, so the cast
        // holds and the widget's margins apply inside the container.
        ViewGroup.MarginLayoutParams layoutParam = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        layoutParam.setMargins(rowView.marginLeft, rowView.marginTop, rowView.marginRight, rowView.marginBottom);
        view.setLayoutParams(layoutParam);
        // Only data rows get a click listener, which carries the 0-based row and section; headers
        // stay non-clickable.
        if (!isSectionHeader) {
            view.setFocusable(true);
            view.setClickable(true);
            view.setOnClickListener(new RowClickListener(this, row, section));
        }
        rowView.attach();
        rowView.show();
        return outerRowView;
    }
    
    /**
     * Looks up the height of one flat position without building a view, resolving the position the
     * same way getView does.
     */
    public int getItemHeight(int position) {
        boolean isSectionHeader;
        int row, section;
        { //local
            if (position < 0) {
                position = 0;
            }
            int[] indexPath = locate(position);
            row = indexPath[0];
            section = indexPath[1];
            isSectionHeader = (row == -1);
        }
        int rowHeight;
        if (isSectionHeader) {
            rowHeight = sectionHeaderHeight(section);
        } else {
            rowHeight = rowHeight(row, section);
        }
        return rowHeight;
    }
    
    @Override
    public void attach() {
        super.attach();
        // Only rows whose lifecycleState is 3 are attached, and rows in other states are left as
        // they are. show, hide and detach follow the same pattern with states 0, 1 and 2.
        ArrayList rows = visibleRows();
        for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
            BaseView rowView = (BaseView) iterator.next();
            if (rowView.lifecycleState == 3) {
                rowView.attach();
            }
        }
    }
    
    @Override
    public void show() {
        super.show();
        ArrayList rows = visibleRows();
        for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
            BaseView rowView = (BaseView) iterator.next();
            if (rowView.lifecycleState == 0) {
                rowView.show();
            }
        }
    }
    
    @Override
    public void hide() {
        super.hide();
        // On Honeycomb and later, hiding also tells the list that the data changed, so it queries
        // the adapter again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dataSetObservable.notifyChanged();
        }
        ArrayList rows = visibleRows();
        for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
            BaseView rowView = (BaseView) iterator.next();
            if (rowView.lifecycleState == 1) {
                rowView.hide();
            }
        }
    }
    
    @Override
    public void detach() {
        super.detach();
        ArrayList rows = visibleRows();
        for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
            BaseView rowView = (BaseView) iterator.next();
            if (rowView.lifecycleState == 2) {
                rowView.detach();
            }
        }
    }

    /**
     * The adapter positions of the first and last rows on screen, as reported by the list.
     */
    private ArrayList visibleRows() {
        TableListView list = (TableListView)getView();
        int first = list.getFirstVisiblePosition();
        int last = list.getLastVisiblePosition();
        return rowsInRange(first, last);
    }
    
    private ArrayList rowsInRange(int first, int last) {
        // Child index 0 is always skipped, matching the loops in releaseResources, applyEnabled
        // and setVisible that start at 1. Note that first and last are adapter positions, turned
        // into child indices by subtracting the first visible position.
        int offset = ((TableListView)getView()).getFirstVisiblePosition();
        if (first == 0) {
            first++;
        }
        ArrayList rows = new ArrayList();
        for (int i = first; i <= last; i++) {
            // Children are indexed from the first visible position, so i - offset turns a position
            // into a child index. Slots that return null are skipped.
            RowContainer row = (RowContainer)((TableListView)getView()).getChildAt(i - offset);
            if (row != null) {
                rows.add(row.row);
            }
        }
        return rows;
    }
    
    /**
     * Hands every on-screen row that has a reuse identifier to recycleRow, so those widgets can
     * enter the scrap pool before the reload removes their containers.
     */
    private void detachRecycled() {
        TableListView table = (TableListView)getView();
        for (int i = 0; i < table.getChildCount(); i++) {
            View view = table.getChildAt(i);
            if (view instanceof RowContainer) {
                RowContainer container = (RowContainer)view;
                String reuseID = (String) luaState.tableGet(container.row, "reuseIdentifier");
                if (reuseID != null) {
                    recycleRow(view);
                }
            }
        }
    }
    
    private void removeRowViews() {
        TableListView table = (TableListView)getView();
        // Walks from the last child down, so removing one does not shift the children still to
        // visit. removeViewInLayout removes a child without requesting a new layout.
        for (int i = table.getChildCount() - 1; i >= 0; i--) {
            View row = table.getChildAt(i);
            if (row instanceof RowContainer) {
                table.removeViewInLayout(row);
            }
        }
    }
    
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Reads the cached total without rebuilding it.
        return totalRowCount <= 0;
    }
        
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        try {
            dataSetObservable.registerObserver(observer);
        } catch (IllegalStateException exc) {
            // the observer has been registered before - ignore
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        try {
            dataSetObservable.unregisterObserver(observer);
        } catch (IllegalStateException exc) {
            // the observer was not registered - ignore
        }
    }

    public void reloadTable() {
        LogDispatcher.logDebug(TAG, "Table reload requested");
        // Recycling runs only on the first reload before the next getView, because getView is what
        // clears the reloading flag.
        if (!reloading) {
            detachRecycled();
        }
        reloading = true;
        // Clearing cacheBuilt and the list's height cache and then notifying makes the list call
        // getCount again, which rebuilds the counts from the delegate.
        cacheBuilt = false;
        ((TableListView)getView()).clearHeightCache();
        dataSetObservable.notifyChanged();
    }

    public void scrollToTop(boolean animated) {
        // Row 0 of section 0 maps to position 0, the very top of the list.
        scrollToRow(0, 0, animated);
    }

    /**
     * Example: a single section with a header and 3 rows gives row 4 and position 4. That is the
     * last row, after the list's own header at 0, the section header at 1 and rows at 2 and 3.
     */
    public void scrollToBottom(boolean animated) {
        // Uses the cached counts without rebuilding them, so it needs a prior getCount. The +1
        // stands for the section's header position, which scrollToRow drops where there is none.
        scrollToRow(rowsPerSection[sectionCount - 1] + 1, sectionCount - 1, animated);
    }

    /**
     * Example: Lua row 3 of section 2 arrives as row 4 and section 1. If section 1 has a header,
     * the position stays 4; a first section with a header and 4 rows then adds 5, giving 9.
     */
    public void scrollToRow(int row, int section, boolean animated) {
        ListView listView = ((ListView)getView());
        // row counts a header position for its section (row 0 is the list's own header); as in
        // locate, a section's header takes a position only where it has one.
        int position = row > 0 && !sectionHasHeader[section] ? row - 1 : row;
        for (int i = 0; i < section; i++) {
            position += rowsPerSection[i] + (sectionHasHeader[i] ? 1 : 0);
        }
        if (animated) {
            listView.smoothScrollToPosition(position);
        } else {
            // Without animation the target is placed so that its top lies one row height above the
            // list's bottom, which lines it up with the bottom edge.
            int targetRowHeight = fixedRowHeight == -1 ? rowHeight(row, section) : fixedRowHeight;
            listView.setSelectionFromTop(position, listView.getMeasuredHeight() - targetRowHeight);
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }
    
    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Empties the container and clears its tag. The inner widget is then either kept in the scrap
     * pool, hidden and detached, or removed from its parent. A widget is kept only when it has a
     * reuse identifier and its pool holds fewer than five.
     */
    public void recycleRow(View view) {
        RowContainer outerContainer = (RowContainer)view;
        View rowView = (View) outerContainer.getTag();
        // detach so the row view may be reused as a cached view from the list
        outerContainer.setTag(null);
        outerContainer.removeAllViews();
        
        if (rowView != null) {
            // The inner view is mapped back to its widget so that its Lua reuseIdentifier can be
            // read.
            BaseView row = ViewRegistry.getWidget(rowView);
            String id = (String) luaState.tableGet(row, "reuseIdentifier");
            boolean retain = false;
            if (id != null) {
                if (scrapViews == null) {
                    scrapViews = new HashMap();
                }
                ArrayList viewList = (ArrayList) scrapViews.get(id);
                if (viewList == null) {
                    viewList = new ArrayList();
                    scrapViews.put(id, viewList);
                }
                if (viewList.size() < 5) {
                    viewList.add(row);
                    retain = true;
                }
            }
            if (retain) {
                row.hide();
                row.detach();
            } else {
                row.removeFromParent();
            }
        }
    }
    
    /**
     * Takes the oldest widget pooled under this identifier and removes it from the pool. Returns
     * null when there is no pool or it is empty.
     */
    public BaseView dequeueRow(String id) {
        BaseView result = null;
        if (scrapViews != null) {
            ArrayList viewList = (ArrayList) scrapViews.get(id);
            if (viewList != null && viewList.size() > 0) {
                result = (BaseView) viewList.get(0);
                viewList.remove(0);
            }
        }
        return result;
    }

    @Override
    public void releaseResources() {
        try {
            dataSetObservable.unregisterAll();
        } catch (IllegalStateException exc) {
        }
        ListView list = (ListView)getView();
        // Starts at child 1, like applyEnabled and setVisible. Each row's inner widget releases
        // its resources, and any NullPointerException while reaching it is ignored, so the loop
        // goes on to the next row.
        for (int i = 1; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            try {
                BaseView view = ViewRegistry.getWidget(((ViewGroup)row).getChildAt(0));
                if (view != null) {
                    view.releaseResources();
                }
            } catch (NullPointerException exc) {
            }
        }
        // set all tags to null and remove the children
        if (list.getChildCount() > 0) {
            View child;
            // Removed from the last child down, so removing does not shift the children still to
            // visit.
            for (int i = list.getChildCount() - 1; i >= 0; i--) {
                child = list.getChildAt(i);
                child.setTag(null);
                list.removeViewInLayout(child);
            }
        }
        // Pooled widgets are not children of the list, so they are removed and released here.
        // Dropping the pool afterwards makes dequeueRow return null.
        if (scrapViews != null) {
            Set keys = scrapViews.keySet();
            for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
                String id = (String) iterator.next();
                ArrayList viewList = (ArrayList)scrapViews.get(id);
                for (int i = 0; i < viewList.size(); i++) {
                    BaseView view = (BaseView) viewList.get(i);
                    if (view != null) {
                        view.removeFromParent();
                        view.releaseResources();
                    }
                }
            }
            scrapViews.clear();
            scrapViews = null;
        }
        super.releaseResources();
    }
    
    @Override
    protected void applyEnabled(boolean enabled) {
        super.applyEnabled(enabled);
        ListView list = (ListView)getView();
        // also apply enabled state to all rows
        for (int i = 1; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View view = (View)row.getTag();
            if (view != null) {
                BaseView widget = ViewRegistry.getWidget(view);
                if (widget != null) {
                    // A row becomes enabled only if both the argument and the table's own enabled
                    // field are true.
                    widget.applyEnabled(enabled && this.enabled);
                }
            }
        }
        // Pooled widgets get the same state, so a dequeued row matches the table.
        if (scrapViews != null) {
            Set keys = scrapViews.keySet();
            for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
                String id = (String) iterator.next();
                ArrayList viewList = (ArrayList)scrapViews.get(id);
                for (int i = 0; i < viewList.size(); i++) {
                    BaseView view = (BaseView) viewList.get(i);
                    if (view != null) {
                        view.applyEnabled(enabled && this.enabled);
                    }
                }
            }
        }
    }
    
    @Override
    public void setVisible(boolean visible) {
        // Visibility reaches only the rows in the list; pooled widgets keep their previous
        // visibility.
        super.setVisible(visible);
        ListView list = (ListView)getView();
        // also apply visibility to all rows
        for (int i = 1; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View view = (View)row.getTag();
            if (view != null) {
                BaseView widget = ViewRegistry.getWidget(view);
                if (widget != null) {
                    widget.setVisible(visible);
                }
            }
        }
    }
    
    public void refreshTriggered()
    {
    	// Calls the Lua function refreshTriggered on the pull-to-refresh listener and passes the
    	// table.
    	invokeScriptFunction(pullToRefreshListener, "refreshTriggered", this);
    }
    
//-- helper classes --------------------------------------------------------------------------------------------------
    
    private final static class ReloadTableFunction implements JavaFunction {
        @Override
        public int call(LuaCallFrame args, int numArgs) {
            // Accepts one to three arguments and reloads; any other count raises
            // ArgumentCountException.
            if (numArgs == 1 || numArgs == 2 || numArgs == 3) {
                ((TableView)((LuaTable)args.get(0))).reloadTable();
            } else {
                throw new ArgumentCountException(3, numArgs, "self, [instantly], [removeFocusedState]");
            }
            return 0;
        }
    }
    
    private final static class ScrollToRowFunction implements JavaFunction {
        @Override
        public int call(LuaCallFrame args, int numArgs) {
            if (numArgs < 2) {
                throw new ArgumentCountException(4, numArgs, "self, row, [section], [animated]");
            }
            // The Lua row is 1-based. Adding 1 instead of subtracting it counts the list's header
            // and the section header position, which scrollToRow drops where a section has none.
            // The section goes from 1-based to 0-based.
            int row = (int)((Double)args.get(1)).doubleValue() + 1;
            int section = 0;
            if (numArgs >= 3) {
                section = ((Double)args.get(2)).intValue() - 1;
            }
            boolean animated = false;
            // animated is read only when all four arguments are present.
            if (numArgs == 4) {
                animated = ((Boolean)args.get(3)).booleanValue();
            }
            ((TableView)args.get(0)).scrollToRow(row, section, animated);
            return 0;
        }
    }
    
    private final static class DequeueRowFunction implements JavaFunction {
        @Override
        public int call(LuaCallFrame args, int numArgs) {
            if (numArgs != 2) {
                throw new ArgumentCountException(2, numArgs, "self, reuseIdentifier");
            }
            // A pooled cell has prepareForReuse called in Lua before it is returned. Either the
            // cell or nil is pushed, and the return value 1 tells Lua that one value was pushed.
            TableView table = (TableView)((LuaTable)args.get(0));
            BaseView cell = table.dequeueRow((String)args.get(1));
            if (cell != null) {
                invokeScriptFunction(cell, "prepareForReuse", null);
                args.push(cell);
            } else {
                args.push(null);
            }
            return 1;
        }
    }
    
    private static class ScrollToTopFunction implements JavaFunction {
        @Override
        public int call(LuaCallFrame args, int numArgs) {
            TableView table = (TableView) args.get(0);
            // The optional second argument is the animated flag, which defaults to false.
            if (numArgs == 1 || numArgs == 2) {
                table.scrollToTop(numArgs == 2 ? ((Boolean)args.get(1)).booleanValue() : false);
            } else {
                throw new ArgumentCountException(2, numArgs, "self, [animated]");
            }
            return 0;
        }
    }
    
    private static class ScrollToBottomFunction implements JavaFunction {
        @Override
        public int call(LuaCallFrame args, int numArgs) {
            TableView table = (TableView) args.get(0);
            if (numArgs == 1 || numArgs == 2) {
                table.scrollToBottom(numArgs == 2 ? ((Boolean)args.get(1)).booleanValue() : false);
            } else {
                throw new ArgumentCountException(2, numArgs, "self, [animated]");
            }
            return 0;
        }
    }
    
    private static class EnableRefreshFunction implements JavaFunction {
        @Override
        public int call(LuaCallFrame args, int numArgs) {
            // Needs self and three label strings. The flag is set first and then passed to the
            // list along with the labels.
            if (numArgs == 4) {
                TableView table = (TableView) args.get(0);
                table.refreshing = true;
                ((TableListView)table.getView()).setLabels((String) args.get(1), (String) args.get(2), (String) args.get(3));
                ((TableListView)table.getView()).setRefreshing(table.refreshing);
            } else {
                throw new ArgumentCountException(4, numArgs, "self, initialString, intermediateString, refreshString");
            }
            return 0;
        }
    }
    
    private static class DisableRefreshFunction implements JavaFunction {
        @Override
        public int call(LuaCallFrame args, int numArgs) {
            if (numArgs == 1) {
                TableView table = (TableView) args.get(0);
                // Turning refresh off clears the flag and passes it to the list.
                table.refreshing = false;
                ((TableListView)table.getView()).setRefreshing(table.refreshing);
            } else {
                throw new ArgumentCountException(1, numArgs, "self");
            }
            return 0;
        }
    }
    
    private static class IndicateRefreshFinishedFunction implements JavaFunction {
        @Override
        public int call(LuaCallFrame args, int numArgs) {
            if (numArgs == 1) {
                ((TableListView)((TableView) args.get(0)).getView()).completeRefresh();
            } else {
                throw new ArgumentCountException(1, numArgs, "self");
            }
            return 0;
        }
    }
    
    private static class IndicateRefreshStartedFunction implements JavaFunction {
        @Override
        public int call(LuaCallFrame args, int numArgs) {
            if (numArgs == 1) {
                ((TableListView)((TableView) args.get(0)).getView()).startRefreshing();
            } else {
                throw new ArgumentCountException(1, numArgs, "self");
            }
            return 0;
        }
    }
    
    // view for a row - used to monitor touch events on views inside the row
    private class RowContainer extends LinearLayout {
        /**
         * The widget whose view this container wraps; dispatchTouchEvent reads its
         * ignoreUserEvents flag.
         */
        BaseView row;
        
        public RowContainer(Context context, BaseView row) {
            super(context);
            this.row = row;
        }
        
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // When the row ignores user events and its inner view's first child is a
            // ContainerView, a touch that isTouchAllowed approves is not passed on to any child.
            // Returning false leaves the touch unhandled by this row.
            if (row.ignoreUserEvents && getChildAt(0) instanceof ViewGroup) {
                ViewGroup mainView = ((ViewGroup)getChildAt(0));
                View firstView = mainView.getChildAt(0);
                if (firstView instanceof ContainerView && isTouchAllowed(event, (ViewGroup) firstView)) {
                    return false;
                }
            }
            return super.dispatchTouchEvent(event);
        }

        /**
         * Returns true only when this group ignores user events and every child under the touch
         * ignores them too. If the widget lookup throws NullPointerException, the group is treated
         * as ignoring events.
         */
        private boolean isTouchAllowed(MotionEvent event, ViewGroup viewGroup) {
            float x = event.getX();
            float y = event.getY();
            boolean allowed = true;
            boolean containerIgnoresEvents = true;
            try {
	            BaseView container = ViewRegistry.getWidget(viewGroup);
	            containerIgnoresEvents = container.isIgnoringUserEvents();
            } catch (NullPointerException exc) {}
            if (containerIgnoresEvents) {
	            // Children are checked from the last, which is drawn on top, down to the first. A
	            // non-group child without a widget leaves the result as it is, and the first hit
	            // child that takes events ends the search.
	            for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
	                View child = viewGroup.getChildAt(i);
	                Rect hitRect = new Rect();
	                child.getHitRect(hitRect);
	                // The touch is shifted by the group's scroll to get content coordinates.
	                // Example: with scrollY 20, a touch at y 40 is tested as y 60 against the
	                // child's hit rectangle.
	                if (hitRect.contains((int)x + viewGroup.getScrollX(), (int)y + viewGroup.getScrollY())) {
	                    if (child instanceof ViewGroup) {
	                        MotionEvent translatedEvent = MotionEvent.obtain(event);
	                        // The copied event is moved into the child's own coordinates before
	                        // the recursive check.
	                        translatedEvent.offsetLocation(viewGroup.getScrollX() - child.getLeft(), viewGroup.getScrollY() - child.getTop());
	                        allowed = isTouchAllowed(translatedEvent, (ViewGroup)child);
	                    } else {
	                    	BaseView widget = null;
	                    	try {
	                    		widget = ViewRegistry.getWidget(child);
	                        } catch (NullPointerException exc) {}
	                        if (widget != null) {
	                            allowed = widget.isIgnoringUserEvents();
	                        }
	                    }
	                    if (!allowed) {
	                        break;
	                    }
	                }
	            }
            }
            return containerIgnoresEvents && allowed;
       }
    }
}
