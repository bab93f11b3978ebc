/*
 * Lays out child views in a grid of rows and columns whose pixel sizes are negotiated from each
 * item's minimum, default and maximum extents. Callers place items through the cursor,
 * explicit-cell and auto-place methods, which grow the track vectors as needed; while no track
 * exists, measuring, layout and drawing fall back to ContainerView. A measure pass resolves
 * columns first, then rows for the chosen width, and stores each item's x, y, width and height for
 * onLayout to apply. Static fields shared by all instances let only the outermost grid drive the
 * track solve, and a per-pass token keeps track data from being rebuilt twice in one pass.
 */
package com.jallador.m2active.client.android.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.android.ui.BaseView;
import com.jallador.m2active.client.android.ui.LayoutView;
import com.jallador.m2active.client.android.ui.MeasureSpecs;
import com.jallador.m2active.client.android.layout.DisposableRegistry;
import com.jallador.m2active.client.android.d.widgets.ContainerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * In the shown code each Cursor2 track holds start, position and end as the minimum, default and
 * maximum extents gathered from items, last as a size resolved from an explicit spec, index as the
 * final pixel size and count as the pixel offset of the track's leading edge.
 */
public class M2ActiveGridView extends ContainerView {
        
    //-----------------------------------------------------------------------------------
    // Constants
    //-----------------------------------------------------------------------------------

    private static final String logTag = M2ActiveGridView.class.getSimpleName();

    //-----------------------------------------------------------------------------------
    // Static private vars
    //-----------------------------------------------------------------------------------
    
    private static Paint debugPaint = null;
    /**
     * When true, onMeasure, onLayout and the resolve steps write trace and timing lines through
     * LogDispatcher.
     */
    private static boolean debugEnabled = false;
    /**
     * Incremented per construction; each grid copies the new value into instanceId, which is used
     * only to prefix its log lines.
     */
    private static int instanceCount = 0;
    /**
     * A maximum extent at or above this value is treated as unbounded: the resolve steps clamp the
     * tracks' maximum to it instead of spreading the item's maximum over them.
     */
    private static int maxTrackSize = 4000;

    /**
     * Shared by every grid: the first grid whose onMeasure runs while this is false owns the pass,
     * and grids measured inside that pass see true and skip their own track solve.
     */
    private static boolean inTopMeasure = false;
    private static long measureStartTime = 0;
    /**
     * Bumped once per top-level measure; it starts at 2 while each grid's columnLayoutToken and
     * rowLayoutToken start at 0, so the first resolve of every grid always runs.
     */
    private static int measureToken = 2;

    //-----------------------------------------------------------------------------------
    // Private object vars
    //-----------------------------------------------------------------------------------

    private int instanceId = 0;
    /**
     * Host given to the constructor; the top-level measure asks it for width bounds, for height
     * bounds at a width, and for minimum sizes when a measure spec is UNSPECIFIED.
     */
    private LayoutView gridHost = null;
    /**
     * Tracks in use; the track vectors can be longer because they grow by doubling. Both counts at
     * zero select the ContainerView fallback.
     */
    private int rowCount = 0;
    private int columnCount = 0;
    /**
     * A value of zero or below means no wrap limit for auto-placement, in which case findFreeCell
     * wraps at 10000 columns.
     */
    private int columnLimit = -1;
    /**
     * Cell of the last placement unless a caller moves it; addView and addViewAtOffset place
     * relative to it.
     */
    private int cursorRow = 0;
    private int cursorColumn = 0;
    /**
     * Span of the last placement, reused by addView; a negative span is kept as given.
     */
    private int rowSpan = 1;
    private int colSpan = 1;
    /**
     * Pixel gaps between adjacent tracks; they are added to the extent of items spanning several
     * tracks and between track offsets.
     */
    private int columnGap = 0;
    private int rowGap = 0;
    /**
     * One SizeValue per track, kept the same length as the matching track vector; a default
     * SizeValue is unset until setColumnProperty or setRowProperty replaces it.
     */
    private Vector columnSpecs = null;
    private Vector rowSpecs = null;
    private List items = null;
    private Vector rowTracks = null;
    private Vector columnTracks = null;
    /**
     * Style codes per edge segment, 0 normal, 1 when an item's minimum plus margins exceeds its
     * cells, 2 when the minimum alone does; once layout has run with grid lines on,
     * horizontalBorders is (rowCount + 1) x columnCount and verticalBorders is rowCount x
     * (columnCount + 1).
     */
    private int[][] horizontalBorders = null;
    private int[][] verticalBorders = null;

    /**
     * Copy of measureToken at the last column or row resolve; while equal, the tracks already hold
     * this pass's data.
     */
    private int columnLayoutToken = 0;
    private int rowLayoutToken = 0;
    /**
     * Whole-grid pixel bounds including padding and gaps, filled by computeColumnBounds and
     * computeRowBounds; minWidth and minHeight also stand in when layout receives a negative size.
     */
    private int minWidth = 0;
    private int maxWidth = 0;
    private int minHeight = 0;
    private int maxHeight = 0;
    
    //-----------------------------------------------------------------------------------
    // Constructors
    //-----------------------------------------------------------------------------------
    
    public M2ActiveGridView(Context context, LayoutView inGridHost) {
        super(context, inGridHost);
        // instanceId is not touched by initState, so it stays the same across resetLayout.
        instanceCount++;
        instanceId = instanceCount;
        // Lets children draw into the padding area; item offsets computed from the tracks already
        // start at the left and top padding.
        setClipToPadding(false);
        gridHost = inGridHost;
        // Allocates the empty vectors and 1x1 border arrays that every other method expects to be
        // non-null.
        initState();
    }
    
    //-----------------------------------------------------------------------------------
    // Private string functions
    //-----------------------------------------------------------------------------------
    
    private String logPrefix() {
        // For the third grid created this yields "<3> ".
        return "<" + Integer.toString(instanceId) + "> ";
    }
    
    //-----------------------------------------------------------------------------------
    // Public properties
    //-----------------------------------------------------------------------------------
    
    public boolean useOldLayoutSystem() {
        // True until any track exists; creating a row or column switches measuring, layout and
        // drawing to the grid path, and clearItems sets both counts to zero and so switches back.
        return ((columnCount == 0) && (rowCount == 0));
    }

    public int getColumnGap() {
        return columnGap;
    }

    public void setColumnGap(int value) {
        columnGap = value;
    }

    public int getRowGap() {
        return rowGap;
    }

    public void setRowGap(int value) {
        rowGap = value;
    }

    public int getCursorRow() {
        return cursorRow;
    }
    
    public void setCursorRow(int value) {
        cursorRow = value;
    }
    
    public int getCursorColumn() {
        return cursorColumn;
    }
    
    /**
     * A negative column makes findFreeCell start its scan from the top-left cell instead of the
     * cursor.
     */
    public void setCursorColumn(int value) {
        cursorColumn = value;
    }

    //-----------------------------------------------------------------------------------
    // Public cursor functions
    //-----------------------------------------------------------------------------------

    public void advanceRow() {
        // Moves to the first column of the next row; addView then places there with the span of
        // the previous placement.
        cursorRow = cursorRow + 1;
        cursorColumn = 0;
    }

    /**
     * Row and column result of findFreeCell.
     */
    private class CellPosition {
        public int row;
        public int column;
        public CellPosition(int inRow, int inColumn) {
            row = inRow;
            column = inColumn;
        }
    }

    /**
     * Returns the first cell, scanning right then down from the cursor, where a spanRows x
     * spanColumns block overlaps no existing item, wrapping to the next row when the block would
     * pass the column limit.
     */
    private CellPosition findFreeCell(int spanRows, int spanColumns) {
        int startRow = 0;
        int startColumn = 0;
        
        // With a negative cursor column the scan starts at row 0, column 0.
        if (cursorColumn >= 0) {
            startRow = cursorRow;
            startColumn = cursorColumn;
        }
        
        // Occupancy map of the current tracks only; cells beyond it count as free, so a placement
        // may extend the grid.
        boolean[][] freeCells = new boolean[rowCount][columnCount];
        
        for (int row = 0; row < rowCount; row += 1) {
            for (int column = 0; column < columnCount; column += 1) {
                freeCells[row][column] = true;
            }
        }
        
        // Every item marks its cells, hidden ones included, so hidden items still reserve their
        // space.
        for (Iterator<GridItem> i = items.iterator(); i.hasNext(); ) {
            GridItem item = i.next();
            for (int row = item.startRow; row <= item.endRow; row += 1) {
                for (int column = item.startColumn; column <= item.endColumn; column += 1) {
                    freeCells[row][column] = false;
                }
            }
        }
        
        // Without a positive columnLimit, rows wrap at 10000 columns.
        int maxColumns = 10000;
        
        if (columnLimit > 0) {
            maxColumns = columnLimit;
        }
        
        // Clamping the span to the limit lets a too-wide block still fit in one row instead of
        // wrapping forever.
        if (spanColumns > maxColumns) {
            spanColumns = maxColumns;
        }
        
        int column = startColumn;
        int row = startRow;

        // Example with columnLimit 3, cursor at (0, 2) and a span of 2 columns: 2 + 2 > 3, so the
        // scan wraps to (1, 0) and tests there.
        while(true) {
            if ((column + spanColumns) > maxColumns) {
                column = 0;
                row += 1;
                continue;
            }
            
            boolean free = true;

            for (int erow = row; erow < (row + spanRows); erow += 1) {
                for (int ecolumn = column; ecolumn < (column + spanColumns); ecolumn += 1) {
                    // Cells outside the occupancy map are skipped, so any block reaching past the
                    // current grid is tested only on its overlap with it.
                    if ((erow < rowCount) && (ecolumn < columnCount) && (!freeCells[erow][ecolumn])) {
                        free = false;
                    }
                }
            }

            if (free) {
                break;
            }
            
            // Steps right one cell; the wrap check at the top of the loop moves to the next row.
            column += 1;
        }
        
        return new CellPosition(row, column);
    }


    //-----------------------------------------------------------------------------------
    // Public grid child item functions
    //-----------------------------------------------------------------------------------

    public void addViewAtOffset(BaseView inView, int offsetRows, int offsetColumns, int spanRows, int spanColumns, String inAlignment) {
        // Offsets are relative to the current cursor, so a 0, 0 offset reuses the cursor cell.
        addViewAt(inView, cursorRow + offsetRows, cursorColumn + offsetColumns, spanRows, spanColumns, inAlignment);
    }

    public void addView(BaseView inView, String inAlignment) {
        // Places at the cursor cell using the span of the previous placement; callers move the
        // cursor between calls.
        addViewAtOffset(inView, 0, 0, rowSpan, colSpan, inAlignment);
    }

    public void addViewAutoPlace(BaseView inView, String inAlignment) {
        // Places a 1x1 view in the first free cell from the cursor.
        CellPosition cell = findFreeCell(1, 1);
        addViewAt(inView, cell.row, cell.column, 1, 1, inAlignment);
    }

    /**
     * Records the view with an inclusive end cell; a negative span marks that end as -1, which
     * addItemSpan turns into the last column for columns.
     */
    public void addViewAt(BaseView inView, int inRow, int inColumn, int spanRows, int spanColumns, String inAlignment) {
        int endRow, endColumn;
        
        if (spanRows < 0) {
            endRow = -1;
        } else {
            // A span of 2 from row 3 ends at row 4, since ends are inclusive.
            endRow = inRow + spanRows - 1;
        }
        
        if (spanColumns < 0) {
            endColumn = -1;
        } else {
            endColumn = inColumn + spanColumns - 1;
        }
        
        ViewPlacement item = new ViewPlacement(inView, inRow, inColumn, endRow, endColumn, inAlignment);
        
        addItemSpan(item, inRow, endRow, inColumn, endColumn);
        
        // The cursor stays on the placed cell, not after it, and the span is remembered for the
        // next addView.
        cursorRow = inRow;
        cursorColumn = inColumn;
        rowSpan = spanRows;
        colSpan = spanColumns;
    }

    public void addViewAutoPlaceSpan(BaseView inView, int spanRows, int spanColumns, String inAlignment) {
        // Like addViewAutoPlace, but the free-cell search tests the whole span.
        CellPosition cell = findFreeCell(spanRows, spanColumns);
        addViewAt(inView, cell.row, cell.column, spanRows, spanColumns, inAlignment);
    }

    /**
     * Spacers occupy one cell and carry only size limits, with no child view.
     */
    public void addSpacerAutoPlace(int minWidth, int minHeight, int maxWidth, int maxHeight) {
        CellPosition cell = findFreeCell(1, 1);
        addSpacerAt(cell.row, cell.column, minWidth, minHeight, maxWidth, maxHeight);
    }

    public void addSpacerAt(int inRow, int inColumn, int minWidth, int minHeight, int maxWidth, int maxHeight) {
        // The spacer item takes the given minimum and maximum sizes, which the resolve steps use
        // to size its track.
        FixedPlacement item = new FixedPlacement(inRow, inColumn, minWidth, minHeight, maxWidth, maxHeight);
        addItemSpan(item, inRow, inRow, inColumn, inColumn);
        cursorRow = inRow;
        cursorColumn = inColumn;
        rowSpan = 1;
        colSpan = 1;
    }

    //-----------------------------------------------------------------------------------
    // Public grid track functions
    //-----------------------------------------------------------------------------------
    
    public void setColumnProperty(int inColumn, Object inValue) {
        // Creates the column if needed, then replaces its spec; ensureCapacity keeps the current
        // row count.
        ensureCapacity(rowCount, inColumn + 1);
        SizeValue columnSpec = new SizeValue(inValue);
        columnSpecs.set(inColumn, columnSpec);
    }

    public void setRowProperty(int inRow, Object inValue) {
        // Creates the row if needed, then replaces its spec; ensureCapacity keeps the current
        // column count.
        ensureCapacity(inRow + 1, columnCount);
        SizeValue rowSpec = new SizeValue(inValue);
        rowSpecs.set(inRow, rowSpec);
    }

    public void setColumnLimit(int inValue) {
        // Also creates columns up to the limit, so the grid is at least that wide; a limit of zero
        // or below leaves the counts unchanged.
        columnLimit = inValue;
        ensureCapacity(rowCount, columnLimit);
    }

    //-----------------------------------------------------------------------------------
    // Private graphics functions
    //-----------------------------------------------------------------------------------
    
    private void applyBorderStyle(Paint paint, int border) {
        // Maps a border code to stroke color and width: 0 thin black, 1 a 3-pixel stroke, 2 a
        // 5-pixel red stroke; other codes leave the paint as it was.
        switch (border) {
        case 0:
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(1);
            break;
        case 1:
            paint.setColor(0xFFFF8C00);
            paint.setStrokeWidth(3);
            break;
        case 2:
            paint.setColor(Color.RED);
            paint.setStrokeWidth(5);
            break;
        }
    }
    
    //-----------------------------------------------------------------------------------
    // Private graphics properties
    //-----------------------------------------------------------------------------------
    
    private Paint getDebugPaint() {
        // One Paint shared by all grids, created on first use.
        if (debugPaint == null) {
            debugPaint = new Paint();
        }
        return debugPaint;
    }
    
    //-----------------------------------------------------------------------------------
    // Protected graphics events
    //-----------------------------------------------------------------------------------
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Grid lines are drawn only on the grid path and only when LayoutView turns them on; the
        // border arrays are filled by the layout steps in that case.
        if ((!useOldLayoutSystem()) && LayoutView.isGridLinesVisible()) {
            Paint paint = getDebugPaint();
        
            // Horizontal edges: rowCount + 1 lines, each drawn segment by segment per column so
            // every segment can take its own style.
            for (int row = 0; row < rowCount + 1; row += 1) {
                for (int column = 0; column < columnCount; column += 1) {
                    applyBorderStyle(paint, horizontalBorders[row][column]);
                    // A segment starts half a gap before its column, except for the first column,
                    // and runs over the track plus half a gap at the outer columns or a full gap
                    // between inner ones.
                    int startX = ((Cursor2)columnTracks.get(column)).count - ((column == 0) ? 0 : columnGap / 2);
                    int endX = startX + ((Cursor2)columnTracks.get(column)).index + ((column == 0 || column == columnCount - 1) ? columnGap / 2 : columnGap);
                    
                    int offsetY = 0;
                    
                    // Rows above the bottom edge use the row's top offset shifted up by half the
                    // gap; the bottom edge uses the last row's offset plus its size minus one so
                    // it stays inside the last pixel.
                    if (row < rowCount) {
                        offsetY = ((Cursor2)rowTracks.get(row)).count - ((row == 0) ? 0 : rowGap / 2);
                    } else if ((row > 0) && (row - 1 < rowTracks.size())) {
                        offsetY = ((Cursor2)rowTracks.get(row - 1)).count + ((Cursor2)rowTracks.get(row - 1)).index - 1;
                    } else {
                        continue;
                    }
                    
                    canvas.drawLine(startX, offsetY, endX, offsetY, paint);
                }
            }
        
            // Vertical edges: the same scheme turned sideways, with columnCount + 1 lines drawn
            // per row segment.
            for (int row = 0; row < rowCount; row += 1) {
                for (int column = 0; column < columnCount + 1; column += 1) {
                    applyBorderStyle(paint, verticalBorders[row][column]);
                    int startY = ((Cursor2)rowTracks.get(row)).count - ((row == 0) ? 0 : rowGap / 2);
                    // The segment covers the row's size minus one pixel plus half a row gap at the
                    // outer rows or a full gap between inner ones.
                    int endY = startY + ((Cursor2)rowTracks.get(row)).index - 1 + ((row == 0 || row == rowCount - 1) ? rowGap / 2 : rowGap);
                    
                    int offsetX = 0;
                    
                    if (column < columnCount) {
                        offsetX = ((Cursor2)columnTracks.get(column)).count - ((column == 0) ? 0 : columnGap / 2);
                    } else if ((column > 0) && (column - 1 < columnTracks.size())) {
                        // The right-most edge sits on the last pixel of the last column.
                        offsetX = ((Cursor2)columnTracks.get(column - 1)).count + ((Cursor2)columnTracks.get(column - 1)).index - 1;
                    } else {
                        continue;
                    }
                    
                    canvas.drawLine(offsetX, startY, offsetX, endY, paint);
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------
    // Public layout event handlers
    //-----------------------------------------------------------------------------------

    public void layoutColumns(int propertiesWidth) {
        // Resolves column sizes and offsets for a given grid width, then sets every visible item's
        // x and width and passes that width to the item's node.
        int columnMaxWidth = propertiesWidth;

        if (columnMaxWidth < 0) {
            // A negative width, as for an unspecified measure, falls back to the minimum computed
            // by computeColumnBounds.
            columnMaxWidth = minWidth;
        }

        // Track offsets start at the left padding and the tracks share the width minus both
        // paddings.
        resolveTrackSizes(columnSpecs, columnTracks, columnCount, super.getPaddingLeft(), (columnMaxWidth - (super.getPaddingLeft() + super.getPaddingRight())), columnGap);

        boolean gridLinesVisible = LayoutView.isGridLinesVisible();
        
        if (gridLinesVisible) {
            int rows = verticalBorders.length;
            int columns = 0;
            
            if (rows > 0) {
                columns = verticalBorders[0].length;
            }

            // The array is reallocated only when the grid size changed, then cleared so codes from
            // an earlier pass do not remain.
            if ((rows != rowCount) || (columns !=columnCount + 1)) {
                verticalBorders = new int[rowCount][columnCount + 1];
            }
            
            for (int row = 0; row < rowCount; row += 1) {
                for (int column = 0; column < columnCount + 1; column += 1) {
                    verticalBorders[row][column] = 0;
                }
            }
        }
        
        for (Iterator<GridItem> i = items.iterator(); i.hasNext(); ) {
            GridItem item = i.next();
            
            if (!item.isHidden()) {
                TrackSpec spec = this.new TrackSpec();
                
                // Alignment strings hold the horizontal code first and the vertical second; a null
                // or shorter string means centered.
                char alignType = 'c';
                
                if ((item.alignment != null) && (item.alignment.length() >= 2)) {
                    alignType = item.alignment.charAt(0);
                }
                
                // An item spanning columns of 100 and 80 pixels with a gap of 10 gets 10 + 100 +
                // 80 = 190 pixels.
                int itemWidth = columnGap * (item.endColumn - item.startColumn);
                
                for (int column = item.startColumn; column <= item.endColumn; column += 1) {
                    itemWidth += ((Cursor2)columnTracks.get(column)).index;
                }

                // Fits the item's minimum, maximum and margins into its cells and chooses its
                // offset inside them.
                computeTrackExtent(itemWidth, item.getMinWidth(), item.getMaxWidth(), item.getMarginLeft(), item.getMarginRight(), alignType, spec);

                // The x is relative to the grid: the first column's offset plus the item's offset
                // inside its cells.
                item.x = ((Cursor2)columnTracks.get(item.startColumn)).count + spec.offset;
                item.width = spec.size;
                
                if (gridLinesVisible) {
                    // Red marks an item whose minimum exceeds its cells; otherwise the softer code
                    // marks one whose minimum plus margins does, without lowering a red already
                    // set by another item.
                    if (!spec.fitsMin) {
                        for (int row = item.startRow; row <= item.endRow; row += 1) {
                            verticalBorders[row][item.startColumn] = 2;
                            verticalBorders[row][item.endColumn + 1] = 2;
                        }
                    } else if (!spec.fitsMax) {
                        for (int row = item.startRow; row <= item.endRow; row += 1) {
                            verticalBorders[row][item.startColumn] = Math.max(1, verticalBorders[row][item.startColumn]);
                            verticalBorders[row][item.endColumn + 1] = Math.max(1, verticalBorders[row][item.endColumn + 1]);
                        }
                    }
                }

                BaseView node = item.getNode();

                if (node != null) {
                    // Hands the resolved width to the node, which the height bounds step later
                    // relies on.
                    node.onMeasureWidth( item.width);
                }
            }
        }
    }

    /**
     * Row counterpart of layoutColumns: resolves row sizes and offsets for a height, then sets
     * every visible item's y and height and passes the height to its node.
     */
    public void layoutRows(int propertiesHeight) {
        int rowMaxHeight = propertiesHeight;
        
        if (rowMaxHeight < 0) {
            // A negative height falls back to the minimum from computeRowBounds.
            rowMaxHeight = minHeight;
        }
        
        // Row offsets start at the top padding and rows share the height minus both paddings.
        resolveTrackSizes(rowSpecs, rowTracks, rowCount, super.getPaddingTop(), (rowMaxHeight - (super.getPaddingTop() + super.getPaddingBottom())), rowGap);

        boolean gridLinesVisible = LayoutView.isGridLinesVisible();

        if (gridLinesVisible) {
            int rows = verticalBorders.length;
            int columns = 0;
            
            if (rows > 0) {
                columns = verticalBorders[0].length;
            }

            if ((rows != rowCount + 1) || (columns != columnCount)) {
                // The horizontal array has one row more than the grid, for the bottom edge.
                horizontalBorders = new int[rowCount + 1][columnCount];
            }
            
            for (int row = 0; row < rowCount + 1; row += 1) {
                for (int column = 0; column < columnCount; column += 1) {
                    horizontalBorders[row][column] = 0;
                }
            }
        }
        
        for (Iterator<GridItem> i = items.iterator(); i.hasNext(); ) {
            GridItem item = i.next();
            
            if (!item.isHidden()) {
                TrackSpec spec = this.new TrackSpec();
                
                char alignType = 'c';
                
                if ((item.alignment != null) && (item.alignment.length() >= 2)) {
                    // The second character of the alignment string is the vertical code.
                    alignType = item.alignment.charAt(1);
                }
                
                int itemHeight = rowGap * (item.endRow - item.startRow);
                
                for (int row = item.startRow; row <= item.endRow; row += 1) {
                    itemHeight += ((Cursor2)rowTracks.get(row)).index;
                }

                computeTrackExtent(itemHeight, item.getMinHeight(), item.getMaxHeight(), item.getMarginTop(), item.getMarginBottom(), alignType, spec);

                // The y is relative to the grid: the first row's offset plus the item's offset
                // inside its cells.
                item.y = ((Cursor2)rowTracks.get(item.startRow)).count + spec.offset;
                item.height = spec.size;
                
                if (gridLinesVisible) {
                    if (!spec.fitsMin) {
                        for (int column = item.startColumn; column <= item.endColumn; column += 1) {
                            horizontalBorders[item.startRow][column] = 2;
                            horizontalBorders[item.endRow + 1][column] = 2;
                        }
                    } else if (!spec.fitsMax) {
                        for (int column = item.startColumn; column <= item.endColumn; column += 1) {
                            horizontalBorders[item.startRow][column] = Math.max(1, horizontalBorders[item.startRow][column]);
                            horizontalBorders[item.endRow + 1][column] = Math.max(1, horizontalBorders[item.endRow + 1][column]);
                        }
                    }
                }

                BaseView node = item.getNode();

                if (node != null) {
                    node.onMeasureHeight(item.height);
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------
    // Protected layout events
    //-----------------------------------------------------------------------------------

    @Override
    public void removeView(View child) {
        // After the view leaves the container, the item whose node wraps it is dropped too, so
        // layout stops placing it; when several items match, the last one found is removed.
        super.removeView(child);
        GridItem result = null;
        for (Iterator<GridItem> i = items.iterator(); i.hasNext(); ) {
            GridItem item = i.next();
            BaseView node = item.getNode();
            if ((node != null) && (node.getView() == child)) {
                result = item;
            }
        }
        if (result != null) {
            items.remove(result);
        }
    }

    @Override
    protected void onMeasure(int width, int height) {
        // These sizes are reported as-is unless a spec is UNSPECIFIED, in which case the host's
        // minimum replaces them.
        int gridMeasuredWidth = MeasureSpec.getSize(width);
        int gridMeasuredHeight = MeasureSpec.getSize(height);
        long startTime = 0;
        
        if (debugEnabled) {
            startTime = System.currentTimeMillis();
            LogDispatcher.logDebug(logTag, logPrefix() + "onMeasure(" + MeasureSpec.toString(width) + ",  " + MeasureSpec.toString(height) + ")");
        }
        
        // With no tracks the container's own measuring applies.
        if (useOldLayoutSystem()) {
            super.onMeasure(width, height);
        } else {
            boolean isTopOfMeasure = false;
            
            // Only the outermost grid of a pass runs the track solve; grids measured beneath it
            // take their sizes from the items already set.
            if (!inTopMeasure) {
                inTopMeasure = true;
                if (debugEnabled) {
                    LogDispatcher.logDebug(logTag, logPrefix() + "onMeasure TOP");
                }
                isTopOfMeasure = true;
                measureStartTime = System.currentTimeMillis();
                // A new token lets every grid rebuild its track data once during this pass.
                measureToken += 1;
                
                if (debugEnabled) {
                    LogDispatcher.logDebug(logTag,  logPrefix() + "m_measureToken increase to " + measureToken);
                }
                
                // Order matters: width bounds first, columns next, then height bounds for the
                // chosen width and finally rows, because row heights depend on how wide items
                // became.
                gridHost.computeWidthBounds();
                
                // An unspecified width is replaced by the host's minimum width.
                if (MeasureSpec.getMode(width) == MeasureSpec.UNSPECIFIED) {
                    gridMeasuredWidth = gridHost.getMinimumWidth();
                }
                
                layoutColumns(gridMeasuredWidth);
                gridHost.computeHeightBounds(gridMeasuredWidth);
                
                if (MeasureSpec.getMode(height) == MeasureSpec.UNSPECIFIED) {
                    gridMeasuredHeight = gridHost.getMinimumHeight();
                }
                
                // Heights are resolved for the measured height or, when unspecified, the host's
                // minimum height.
                layoutRows(gridMeasuredHeight);
            } else {
                if (debugEnabled) {
                    LogDispatcher.logDebug(logTag, logPrefix() + "onMeasure NOT top");
                }
                
                // Nested grids only adjust unspecified sizes; their items were sized by the outer
                // pass.
                if (MeasureSpec.getMode(width) == MeasureSpec.UNSPECIFIED) {
                    gridMeasuredWidth = gridHost.getMinimumWidth();
                }
                
                if (MeasureSpec.getMode(height) == MeasureSpec.UNSPECIFIED) {
                    gridMeasuredHeight = gridHost.getMinimumHeight();
                }
            }
            
            String sWidth = MeasureSpec.toString(width);
            String sHeight = MeasureSpec.toString(height);
            if (debugEnabled) {
                LogDispatcher.logDebug(logTag, logPrefix() + "onMeasure(" + sWidth + ", " + sHeight + ") useOldLayoutSystem() = " + Boolean.toString(useOldLayoutSystem()));
            }
            // Views that belong to grid items are measured exactly at their cell size and then
            // left out of the generic child pass below.
            List ignoreList = new ArrayList();
            
            for (Iterator<GridItem> i = items.iterator(); i.hasNext(); ) {
                GridItem item = i.next();
                if (!item.isHidden()) {
                    BaseView node = item.getNode();
                    
                    if (node != null) {
                        ignoreList.add(node.getView());
                        // EXACTLY forces each item's view to the width and height chosen by
                        // layoutColumns and layoutRows.
                        int clampedWidth = MeasureSpecs.clampedMeasureSpec(item.width, MeasureSpec.EXACTLY);
                        int clampedHeight = MeasureSpecs.clampedMeasureSpec(item.height, MeasureSpec.EXACTLY);
                        node.getView().measure(clampedWidth, clampedHeight);
                    }
                }
            }
            
            // Children that are not grid items, and hidden items' views, get the grid's own
            // measure specs.
            int childCount = this.getChildCount();
            for (int index = 0; index < childCount; index += 1) {
                View child = getChildAt(index);
                
                if (!ignoreList.contains(child)) {
                    // Clearing the flag before each such child lets a grid inside it run a
                    // top-level pass of its own.
                    inTopMeasure = false;
                    child.measure(width, height);
                }
            }
            
            this.setMeasuredDimension(gridMeasuredWidth, gridMeasuredHeight);
            
            // Only the grid that set the flag clears it and logs the pass's total time.
            if (isTopOfMeasure) {
                inTopMeasure = false;
                if (debugEnabled) {
                    long endTime = System.currentTimeMillis();
                    LogDispatcher.logDebug(logTag, logPrefix() + "onLayout total elapsed time = " + Long.toString(endTime - measureStartTime) + " ms");
                }
            }
        }
        
        if (debugEnabled) {
            LogDispatcher.logDebug(logTag, logPrefix() + "onMeasure duration = " + Long.toString(System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Result of computeTrackExtent: offset and size inside the cells, and whether the minimum, or
     * the minimum plus margins, fit.
     */
    private class TrackSpec {
        public int offset;
        public int size;
        public boolean fitsMin;
        public boolean fitsMax;
        
        public TrackSpec() {
            offset = 0;
            size = 0;
            fitsMin = true;
            fitsMax = true;
        }
    }

    /**
     * Fits an item into a track extent: starts from the maximum size, shrinks it to the space left
     * after margins but not below the minimum, shrinks the margins when the item still overflows,
     * then positions it by alignment.
     */
    private void computeTrackExtent(int trackSize, int minSize, int maxSize, int leftMargin, int rightMargin, char alignment, TrackSpec spec) {
        int offset = 0;
        int size = maxSize;
        // fitsMin compares the minimum alone with the extent; fitsMax compares the minimum plus
        // both margins.
        spec.fitsMin = (minSize <= trackSize);
        spec.fitsMax = ((minSize + leftMargin + rightMargin) <= trackSize);

        // Example with extent 100, minimum 20, maximum 200 and margins 10 and 10: size becomes 100
        // - 20 = 80.
        if ((size + leftMargin + rightMargin) > trackSize) {
            size = trackSize - (leftMargin + rightMargin);
            
            if (size < minSize) {
                size = minSize;
            }
        }

        int resizedLeftMargin = leftMargin;
        int resizedRightMargin = rightMargin;

        // The item plus margins still overflows only when the minimum forced the size up; a size
        // filling the whole extent drops the margins entirely.
        if ((size + leftMargin + rightMargin) > trackSize) {
            if (size >= trackSize) {
                resizedLeftMargin = 0;
                resizedRightMargin = 0;
                offset = 0;
            } else {
                // Example with extent 50, minimum and maximum 40, margins 10 and 10: excess is 10,
                // each margin loses 10 * 10 / 20 = 5, and the offset becomes 5.
                int excessSize = size + leftMargin + rightMargin - trackSize;
                resizedLeftMargin = leftMargin - ((leftMargin * excessSize) / (leftMargin + rightMargin));
                resizedRightMargin = rightMargin - ((rightMargin * excessSize) / (leftMargin + rightMargin));
                offset = resizedLeftMargin;
            }
        } else {
            offset = leftMargin;
        }

        // The size never exceeds the extent, even when the minimum is larger.
        if (size > trackSize) {
            size = trackSize;
        }

        // Either 'r' or 'b' aligns to the far end on both axes, keeping the right or bottom
        // margin.
        if ((alignment == 'r') || (alignment == 'b')) {
            offset = trackSize - (size + resizedRightMargin);
        } else if (alignment == 'c') {
            // Centering applies only if it leaves at least the left margin, and is then pulled
            // back so the right margin still fits; for extent 100, size 80 and margins 10 this
            // gives offset 10.
            int centerOffset = (trackSize - size) / 2;
            
            if (centerOffset >= resizedLeftMargin) {
                offset = centerOffset;
            }
            
            if ((trackSize - size - offset) < resizedRightMargin) {
                offset = trackSize - size - resizedRightMargin;
            }
        }

        // Any other alignment code keeps the offset from the margin step, which aligns the item to
        // the start.
        spec.offset = offset;
        spec.size = size;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Applies the x, y, width and height stored by the last measure pass; the grid path does
        // no size computation here.
        if (debugEnabled) {
            LogDispatcher.logDebug(logTag, logPrefix() + "onLayout(" + Boolean.toString(changed) + ", " + Integer.toString(left) + ", " + Integer.toString(top) + ", " + Integer.toString(right) + ", " + Integer.toString(bottom) + ") useOldLayoutSystem() = " + Boolean.toString(useOldLayoutSystem()));
        }
        
        if (useOldLayoutSystem()) {
            super.onLayout(changed, left, top, right, bottom);
        } else {
            List ignoreList = new ArrayList();
            
            for (Iterator<GridItem> i = items.iterator(); i.hasNext(); ) {
                GridItem item = i.next();
                if (!item.isHidden()) {
                    // Visible items place their own views from the stored geometry.
                    item.layout(item.x, item.y, item.width, item.height);
                }
                // Views of hidden items are also put on the ignore list, so the generic pass below
                // does not lay them out.
                BaseView node = item.getNode();
                if (node != null) {
                    ignoreList.add(node.getView());
                }
            }
            
            int childCount = getChildCount();
            for (int index = 0; index < childCount; index += 1) {
                View child = getChildAt(index);
                // Children that are not grid items get the grid's own bounds unchanged.
                if (!ignoreList.contains(child)) {
                    inTopMeasure = false;
                    child.layout(left, top, right, bottom);
                }
            }
        }
        // Runs after every layout, on both paths.
        DisposableRegistry.getInstance().dispose(this);
    }

    //-----------------------------------------------------------------------------------
    // Private item and track functions
    //-----------------------------------------------------------------------------------
    
    private void ensureCapacity(int requiredRows, int requiredColumns) {
        // Grows the grid to at least the given rows and columns; it never shrinks it, because each
        // count is taken as a maximum with the current one.
        ensureTracks(Math.max(requiredRows, rowCount), Math.max(requiredColumns, columnCount));
    }
    
    private void addItem(GridItem item, int inRow, int inColumn) {
        // Growing first guarantees the track entries indexed by the new item exist.
        ensureCapacity(inRow + 1, inColumn + 1);
        item.startRow = inRow;
        item.endRow = inRow;
        item.startColumn = inColumn;
        item.endColumn = inColumn;
        items.add(item);
    }
    
    private void addItemSpan(GridItem item, int startRow, int endRow, int startColumn, int endColumn) {
        // A single-cell item goes through addItem; otherwise the grid grows to the end cell and
        // the inclusive range is stored.
        if ((startRow == endRow) && (startColumn == endColumn)) {
            addItem(item, startRow, startColumn);
        } else {
            ensureCapacity(endRow + 1, endColumn + 1);
            item.startRow = startRow;
            item.startColumn = startColumn;
            item.endRow = endRow;
            item.endColumn = endColumn;
            items.add(item);

            // An end column of -1, from a negative column span, stretches the item to the last
            // column that exists at this moment; columns added later are not covered.
            if (endColumn < 0) {
                ensureCapacity(rowCount, startColumn + 1);
                int maxColumns = columnCount - 1;
                item.endColumn = maxColumns;
            }
        }
    }

    /**
     * Sets the counts to exactly the required values, growing both the track and spec vectors when
     * too short; shorter counts keep the vector entries, which are reused if the count grows again
     * within the vector's size.
     */
    private void ensureTracks(int requiredRows, int requiredColumns) {
        if (rowTracks.size() < requiredRows) {
            // Growth at least doubles: with 3 rows and 4 required, 6 entries exist afterward and
            // rowCount becomes 4.
            int newSize = Math.max(requiredRows, rowCount * 2);
            rowTracks.setSize(newSize);
            rowSpecs.setSize(newSize);
            
            // Entries from the old count up to the new size are replaced with fresh tracks and
            // unset specs.
            for (int track = rowCount; track < newSize; track += 1) {
                Cursor2 newTrack = new Cursor2();
                newTrack.reset();
                newTrack.count = 0;
                newTrack.index = 0;
                
                SizeValue rowSpec = new SizeValue();
                rowSpecs.set(track, rowSpec);
                rowTracks.set(track, newTrack);
            }
        }
        
        if (columnTracks.size() < requiredColumns) {
            int newSize = Math.max(requiredColumns, columnCount * 2);
            columnTracks.setSize(newSize);
            columnSpecs.setSize(newSize);
            
            for (int track = columnCount; track < newSize; track += 1) {
                Cursor2 newTrack = new Cursor2();
                newTrack.reset();
                newTrack.count = 0;
                newTrack.index = 0;
                
                SizeValue columnSpec = new SizeValue();
                columnSpecs.set(track, columnSpec);
                columnTracks.set(track, newTrack);
            }
        }

        rowCount = requiredRows;
        columnCount = requiredColumns;
    }

    //-----------------------------------------------------------------------------------
    // Public grid functions
    //-----------------------------------------------------------------------------------
    
    public void clearItems() {
        // Zero counts switch the view back to the ContainerView fallback; gaps, column limit and
        // the track vectors are left as they are.
        items.clear();
        ensureTracks(0, 0);
        cursorColumn = 0;
        cursorRow = 0;
    }
    
    public void resetLayout() {
        // Rebuilds every vector and resets gaps, limit, cursor and spans, unlike clearItems.
        initState();
    }
    
    //-----------------------------------------------------------------------------------
    // Private support functions
    //-----------------------------------------------------------------------------------
    
    private void initState() {
        rowCount = 0;
        columnCount = 0;
        columnLimit = -1;
        cursorRow = 0;
        cursorColumn = 0;
        rowSpan = 1;
        colSpan = 1;
        columnGap = 0;
        rowGap = 0;
        columnSpecs = new Vector();
        rowSpecs = new Vector();
        items = new ArrayList();
        rowTracks = new Vector();
        columnTracks = new Vector();
        // 1x1 arrays keep the length checks in the layout steps valid before the first real
        // allocation.
        horizontalBorders = new int[1][1];
        verticalBorders = new int[1][1];
    }

    //-----------------------------------------------------------------------------------
    // Public size bound functions
    //-----------------------------------------------------------------------------------

    public void computeColumnBounds() {
        // Computes the grid's minimum and maximum width: children compute their own width bounds,
        // columns are resolved from them, then fixed, fractional and content-sized columns are
        // combined with padding and gaps.
        for (Iterator<GridItem> i = items.iterator(); i.hasNext(); ) {
            GridItem item = i.next();
            if ((item.getNode() != null) && (!item.isHidden())) {
                item.getNode().computeWidthBounds();
            }
        }

        // Token-gated, so it rebuilds column data at most once per measure pass.
        resolveColumnSizes();

        minWidth = 0;
        double fractionSum = 0.0;

        // The minimum counts each absolute column at its fixed size, each unset column at its
        // default (position) and sums the fractions of relative columns.
        for (int column = 0; column < columnCount; column += 1) {
            SizeValue spec = (SizeValue) columnSpecs.get(column);

            if (!spec.isUnset()) {
                if (spec.isAbsolute()) {
                    minWidth = minWidth + spec.getAbsolute();
                } else {
                    fractionSum = fractionSum + spec.getRelative();
                }
            } else {
                // Unset columns contribute their default size, not their smallest.
                minWidth = minWidth + ((Cursor2)columnTracks.get(column)).position;
            }
        }

        // Fractional columns take their share of the total, so scale the rest up
        minWidth = (int) (minWidth / (1.0 - fractionSum));
        // Example: one absolute column of 100 and one relative column of 0.5 give 100 / 0.5 = 200
        // before padding.
        minWidth += super.getPaddingLeft() + super.getPaddingRight();

        maxWidth = 0;

        // The maximum uses fixed sizes for absolute columns and each track's end for all others,
        // relative ones included.
        for (int column = 0; column < columnCount; column += 1) {
            SizeValue spec = (SizeValue) columnSpecs.get(column);

            if ((!spec.isUnset()) && spec.isAbsolute()) {
                maxWidth = maxWidth + spec.getAbsolute();
            } else {
                maxWidth = maxWidth + ((Cursor2)columnTracks.get(column)).end;
            }
        }

        maxWidth = (int) (maxWidth / (1.0 - fractionSum));
        maxWidth += super.getPaddingLeft() + super.getPaddingRight();

        // Gaps sit only between columns, so n columns add n - 1 gaps.
        if (columnCount > 0) {
            minWidth += (columnCount - 1) * columnGap;
            maxWidth += (columnCount - 1) * columnGap;
        }
    }

    /**
     * Row counterpart of computeColumnBounds; children compute height bounds for the width they
     * were given in layoutColumns, so this must run after column layout.
     */
    public void computeRowBounds(int availableWidth) {
        for (Iterator<GridItem> i = items.iterator(); i.hasNext(); ) {
            GridItem item = i.next();
            if ((item.getNode() != null) && (!item.isHidden())) {
                item.getNode().computeHeightBounds(item.width);
            }
        }

        // Token-gated like the column step.
        resolveRowSizes();

        minHeight = 0;
        double fractionSum = 0.0;

        for (int row = 0; row < rowCount; row += 1) {
            SizeValue spec = (SizeValue) rowSpecs.get(row);

            if (!spec.isUnset()) {
                if (spec.isAbsolute()) {
                    minHeight = minHeight + spec.getAbsolute();
                } else {
                    fractionSum = fractionSum + spec.getRelative();
                }
            } else {
                // Unset rows contribute their default size.
                minHeight = minHeight + ((Cursor2)rowTracks.get(row)).position;
            }
        }

        // Fractional rows take their share of the total, so scale the rest up
        minHeight = (int) (minHeight / (1.0 - fractionSum));
        // Padding is added after the fraction scaling, so it is not scaled.
        minHeight += super.getPaddingTop() + super.getPaddingBottom();

        maxHeight = 0;

        for (int row = 0; row < rowCount; row += 1) {
            SizeValue spec = (SizeValue) rowSpecs.get(row);

            if ((!spec.isUnset()) && spec.isAbsolute()) {
                maxHeight = maxHeight + spec.getAbsolute();
            } else {
                maxHeight = maxHeight + ((Cursor2)rowTracks.get(row)).end;
            }
        }

        // Same fraction scaling as the minimum, on the summed maximum.
        maxHeight = (int) (maxHeight / (1.0 - fractionSum));
        maxHeight += super.getPaddingTop() + super.getPaddingBottom();

        if (rowCount > 0) {
            minHeight += (rowCount - 1) * rowGap;
            maxHeight += (rowCount - 1) * rowGap;
        }
    }

    public int getMinWidth() {
        return minWidth;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    //-----------------------------------------------------------------------------------
    // Private track size functions
    //-----------------------------------------------------------------------------------

    private void resolveColumnSizes() {
        // Rebuilds each column's minimum, default and maximum from the items that cover it,
        // processing single-column items first and wider spans after, so wide items only add what
        // their columns do not already provide.
        if (debugEnabled) {
            LogDispatcher.logDebug(logTag, logPrefix() + "setupColumnLayoutData() m_setupColumnLayoutDataToken = " + Integer.toString(columnLayoutToken) + " m_measureToken = " + Integer.toString(measureToken));
        }
        
        // Skips the rebuild when data from this measure pass already exists.
        if (columnLayoutToken == measureToken) {
            if (debugEnabled) {
                LogDispatcher.logDebug(logTag, logPrefix() + "Skipping setupColumnLayoutData");
            }
            return;
        }
        
        columnLayoutToken = measureToken;

        // Each column is reinitialised before accumulating from items.
        for (int column = 0; column < columnCount; column += 1) {
            ((Cursor2)columnTracks.get(column)).init(0, 0);
        }

        // Columns covered by an item that fills its parent are flagged; resolveTrackSizes gives
        // such columns the extra space first.
        for (Iterator<GridItem> i = items.iterator(); i.hasNext(); ) {
            GridItem item = i.next();
            if (item.isWidthFillsParent()) {
                for (int column = item.startColumn; column <= item.endColumn; column += 1) {
                    ((Cursor2)columnTracks.get(column)).visited = true;
                }
            }
        }

        // Span counts rise from 1 to the column count, so every item is handled exactly in the
        // round matching its width.
        for (int spanCount = 1; spanCount <= columnCount; spanCount += 1) {
            for (Iterator<GridItem> i = items.iterator(); i.hasNext(); ) {
                GridItem item = i.next();
                if (!item.isHidden()) {
                    if (item.endColumn - item.startColumn + 1 == spanCount) {
                        int startPlacement = 0;
                        int endPlacement = 0;
                        int lastPlacement = 0;

                        // Sums the covered columns' current minimum, default and maximum.
                        for (int column = item.startColumn; column <= item.endColumn; column += 1) {
                            startPlacement += ((Cursor2)columnTracks.get(column)).start;
                            endPlacement += ((Cursor2)columnTracks.get(column)).position;
                            lastPlacement += ((Cursor2)columnTracks.get(column)).end;
                        }

                        // When the item's minimum exceeds the columns' summed minimum, the excess
                        // goes first to columns with room between default and maximum, in
                        // proportion to that room, and whatever is left is split evenly.
                        if (item.getMinWidth() > startPlacement) {
                            int remainder = lastPlacement - endPlacement;

                            if (remainder > 0) {
                                // The proportional share is capped at the total room, so columns
                                // never get more than their end - position room this way.
                                int endPlacementPosition = item.getMinWidth() - startPlacement;
                                
                                if (endPlacementPosition > remainder) {
                                    endPlacementPosition = remainder;
                                }

                                for (int column = item.startColumn; column <= item.endColumn; column += 1) {
                                    // Example: room of 30 and 10 for a remainder of 40 gives
                                    // ratios 0.75 and 0.25.
                                    double ratioNext = (double) (((Cursor2)columnTracks.get(column)).end - ((Cursor2)columnTracks.get(column)).position) / remainder;
                                    ((Cursor2)columnTracks.get(column)).start = (int) (((Cursor2)columnTracks.get(column)).start + endPlacementPosition * ratioNext);
                                    startPlacement = (int) (startPlacement + endPlacementPosition * ratioNext);
                                }
                            }

                            // Example: summed minimum 50 for a minimum of 110 over 2 columns with
                            // no room adds (110 - 50) / 2 = 30 to each; integer division drops any
                            // odd pixel.
                            int evenAdd = (item.getMinWidth() - startPlacement) / (item.endColumn - item.startColumn + 1);
                            
                            for (int column = item.startColumn; column <= item.endColumn; column += 1) {
                                ((Cursor2)columnTracks.get(column)).start = ((Cursor2)columnTracks.get(column)).start + evenAdd;
                            }
                        }

                        // The default must hold the minimum plus margins; it is raised the same
                        // way as the minimum, proportional first, then evenly.
                        int adjustedWidth = item.getMinWidth() + item.getMarginLeft() + item.getMarginRight();
                        
                        if (adjustedWidth > endPlacement) {
                            int remainder = lastPlacement - endPlacement;
                            
                            if (remainder > 0) {
                                int endPlacementPosition = adjustedWidth - endPlacement;
                                
                                if (endPlacementPosition > remainder) {
                                    endPlacementPosition = remainder;
                                }

                                for (int column = item.startColumn; column <= item.endColumn; column += 1) {
                                    double ratioNext = (double) (((Cursor2)columnTracks.get(column)).end - ((Cursor2)columnTracks.get(column)).position) / remainder;
                                    ((Cursor2)columnTracks.get(column)).position = (int) (((Cursor2)columnTracks.get(column)).position + endPlacementPosition * ratioNext);
                                    endPlacement = (int) (endPlacement + endPlacementPosition * ratioNext);
                                }
                            }

                            int evenAdd = (adjustedWidth - endPlacement) / (item.endColumn - item.startColumn + 1);
                            
                            for (int column = item.startColumn; column <= item.endColumn; column += 1) {
                                ((Cursor2)columnTracks.get(column)).position = ((Cursor2)columnTracks.get(column)).position + evenAdd;

                                // A default pushed past a column's maximum lifts the maximum too,
                                // keeping start <= position <= end for later rounds.
                                if (((Cursor2)columnTracks.get(column)).end < ((Cursor2)columnTracks.get(column)).position) {
                                    int endAdd = ((Cursor2)columnTracks.get(column)).position - ((Cursor2)columnTracks.get(column)).end;
                                    ((Cursor2)columnTracks.get(column)).end = ((Cursor2)columnTracks.get(column)).end + endAdd;
                                    lastPlacement = lastPlacement + endAdd;
                                }
                            }

                        }

                        // The maximum plus margins raises the columns' summed maximum evenly when
                        // larger.
                        adjustedWidth = item.getMaxWidth() + item.getMarginLeft() + item.getMarginRight();
                        
                        if (adjustedWidth > lastPlacement) {
                            // An unbounded maximum sets each covered column's end to maxTrackSize,
                            // unless one already reaches it, and skips the even split.
                            if (item.getMaxWidth() >= maxTrackSize) {
                                boolean isLimited = false;
                                
                                for (int column = item.startColumn; column <= item.endColumn; column += 1) {
                                    if (((Cursor2)columnTracks.get(column)).end >= maxTrackSize) {
                                        isLimited = true;
                                    }
                                }

                                if (!isLimited) {
                                    for (int column = item.startColumn; column <= item.endColumn; column += 1) {
                                        ((Cursor2)columnTracks.get(column)).end = maxTrackSize;
                                    }
                                }
                                continue;
                            }

                            // Example: maximum 300 over 3 columns summing 150 adds 50 to each.
                            int evenAdd = (adjustedWidth - lastPlacement) / (item.endColumn - item.startColumn + 1);
                            
                            for (int column = item.startColumn; column <= item.endColumn; column += 1) {
                                ((Cursor2)columnTracks.get(column)).end = ((Cursor2)columnTracks.get(column)).end + evenAdd;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Row counterpart of resolveColumnSizes with identical rules: reset rows, flag fill-parent
     * rows, then grow minimum, default and maximum by span count.
     */
    private void resolveRowSizes() {
        if (debugEnabled) {
            LogDispatcher.logDebug(logTag, logPrefix() + "setupRowLayoutData() m_setupRowLayoutDataToken = " + Integer.toString(rowLayoutToken) + " m_measureToken = " + Integer.toString(measureToken));
        }

        // Skips the rebuild when data from this measure pass already exists.
        if (rowLayoutToken == measureToken) {
            LogDispatcher.logDebug(logTag, logPrefix() + "Skipping setupRowLayoutData");
            return;
        }

        rowLayoutToken = measureToken;

        for (int row = 0; row < rowCount; row += 1) {
            ((Cursor2)rowTracks.get(row)).init(0, 0);
        }
        
        for (Iterator<GridItem> i = items.iterator(); i.hasNext(); ) {
            GridItem item = i.next();
            if (item.isHeightFillsParent()) {
                for (int row = item.startRow; row <= item.endRow; row += 1) {
                    ((Cursor2)rowTracks.get(row)).visited = true;
                }
            }
        }

        // Span counts rise from 1 to the row count, so single-row items settle their rows before
        // taller items add to them.
        for (int spanCount = 1; spanCount <= rowCount; spanCount += 1) {
            for (Iterator<GridItem> i = items.iterator(); i.hasNext(); ) {
                GridItem item = i.next();
                if (!item.isHidden()) {
                    if (item.endRow - item.startRow + 1 == spanCount) {
                        int startPlacement = 0;
                        int endPlacement = 0;
                        int lastPlacement = 0;
                        
                        for (int row = item.startRow; row <= item.endRow; row += 1) {
                            startPlacement += ((Cursor2)rowTracks.get(row)).start;
                            endPlacement += ((Cursor2)rowTracks.get(row)).position;
                            lastPlacement += ((Cursor2)rowTracks.get(row)).end;
                        }

                        // Raises the rows' summed minimum to the item's minimum, proportional to
                        // each row's room first, then evenly.
                        if (item.getMinHeight() > startPlacement) {
                            int remainder = lastPlacement - endPlacement;
                            
                            if (remainder > 0) {
                                int endPlacementPosition = item.getMinHeight() - startPlacement;
                                
                                if (endPlacementPosition > remainder) {
                                    endPlacementPosition = remainder;
                                }

                                for (int row = item.startRow; row <= item.endRow; row += 1) {
                                    double ratioNext = (double) (((Cursor2)rowTracks.get(row)).end - ((Cursor2)rowTracks.get(row)).position) / remainder;
                                    ((Cursor2)rowTracks.get(row)).start = (int) (((Cursor2)rowTracks.get(row)).start + endPlacementPosition * ratioNext);
                                    startPlacement = (int) (startPlacement + endPlacementPosition * ratioNext);
                                }
                            }

                            int evenAdd = (item.getMinHeight() - startPlacement) / (item.endRow - item.startRow + 1);
                            
                            for (int row = item.startRow; row <= item.endRow; row += 1) {
                                ((Cursor2)rowTracks.get(row)).start = ((Cursor2)rowTracks.get(row)).start + evenAdd;
                            }
                        }

                        // Raises the rows' summed default to the item's minimum plus margins.
                        int adjustedHeight = item.getMinHeight() + item.getMarginTop() + item.getMarginBottom();
                        
                        if (adjustedHeight > endPlacement) {
                            int remainder = lastPlacement - endPlacement;
                            
                            if (remainder > 0) {
                                int endPlacementPosition = adjustedHeight - endPlacement;
                                
                                if (endPlacementPosition > remainder) {
                                    endPlacementPosition = remainder;
                                }

                                for (int row = item.startRow; row <= item.endRow; row += 1) {
                                    double ratioNext = (double) (((Cursor2)rowTracks.get(row)).end - ((Cursor2)rowTracks.get(row)).position) / remainder;
                                    ((Cursor2)rowTracks.get(row)).position = (int) (((Cursor2)rowTracks.get(row)).position + endPlacementPosition * ratioNext);
                                    endPlacement = (int) (endPlacement + endPlacementPosition * ratioNext);
                                }
                            }

                            int evenAdd = (adjustedHeight - endPlacement) / (item.endRow - item.startRow + 1);
                            
                            for (int row = item.startRow; row <= item.endRow; row += 1) {
                                ((Cursor2)rowTracks.get(row)).position = ((Cursor2)rowTracks.get(row)).position + evenAdd;

                                // Keeps each row's maximum at or above its default.
                                if (((Cursor2)rowTracks.get(row)).end < ((Cursor2)rowTracks.get(row)).position) {
                                    int endAdd = ((Cursor2)rowTracks.get(row)).position - ((Cursor2)rowTracks.get(row)).end;
                                    ((Cursor2)rowTracks.get(row)).end = ((Cursor2)rowTracks.get(row)).end + endAdd;
                                    lastPlacement = lastPlacement + endAdd;
                                }
                            }

                        }

                        // Raises the rows' summed maximum to the item's maximum plus margins, or
                        // clamps to maxTrackSize when that maximum is unbounded.
                        adjustedHeight = item.getMaxHeight() + item.getMarginTop() + item.getMarginBottom();
                        
                        if (adjustedHeight > lastPlacement) {
                            if (item.getMaxHeight() >= maxTrackSize) {
                                boolean hasLimited = false;
                                
                                for (int row = item.startRow; row <= item.endRow; row += 1) {
                                    if (((Cursor2)rowTracks.get(row)).end >= maxTrackSize) {
                                        hasLimited = true;
                                    }
                                }

                                if (!hasLimited) {
                                    for (int row = item.startRow; row <= item.endRow; row += 1) {
                                        ((Cursor2)rowTracks.get(row)).end = maxTrackSize;
                                    }
                                }
                                continue;
                            }

                            int evenAdd = (adjustedHeight - lastPlacement) / (item.endRow - item.startRow + 1);
                            
                            for (int row = item.startRow; row <= item.endRow; row += 1) {
                                ((Cursor2)rowTracks.get(row)).end = ((Cursor2)rowTracks.get(row)).end + evenAdd;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns count sizes summing to totalPixels, with the odd pixels spread at regular steps
     * instead of bunched at one end; count must be positive.
     */
    private int[] splitEvenly(int totalPixels, int count) {
        int baseSize = totalPixels / count;
        int surplus = totalPixels % count;
        int adjust = 1;
        int step = 0;

        // With no surplus the start position is count, so the marking loop does not run and all
        // entries equal the base.
        if (surplus == 0) {
            step = count * 2;
            adjust = 0;
        } else if (surplus * 2 < count) {
            step = count / surplus;
        } else {
            // Many surplus pixels: round every entry up and take 1 back at steps; splitting 10
            // over 4 gives base 3, step 2 and [3, 2, 3, 2].
            baseSize = baseSize + 1;
            adjust = -1;
            step = count / (count - surplus);
        }

        int position = step / 2;
        int[] result = new int[count];
        
        for (int i = 0; i < count; i += 1) {
            result[i] = baseSize;
        }
        
        while (position < count) {
            result[position] = baseSize + adjust;
            position += step;
        }

        return result;
    }

    /**
     * Turns specs and accumulated minimum, default and maximum into final pixel sizes (index) and
     * offsets (count) for trackCount tracks sharing spanSize pixels, starting at linePos with
     * cellSpace between tracks.
     */
    private void resolveTrackSizes(Vector trackSpecs, Vector tracks, int trackCount, int linePos, int spanSize, int cellSpace) {
        // Gaps are taken off first; 3 tracks with a gap of 10 in 300 pixels leave 280.
        int remainingSpace = spanSize - ((trackCount - 1) * cellSpace);

        // Runs over the whole vector, so specs of entries beyond trackCount are resolved as well;
        // a spec resolves against the space left after gaps.
        for (int column = 0; column < tracks.size(); column += 1) {
            SizeValue spec = (SizeValue) trackSpecs.get(column);
            if (!spec.isUnset()) {
                ((Cursor2)tracks.get(column)).last = spec.resolve(remainingSpace);
            }
        }

        int minWidth = 0;
        int defaultWidth = 0;
        int maxWidth = 0;
        int fixedSize = 0;

        // Tracks with a positive last count as fixed; the others add to the flexible minimum,
        // default and maximum sums.
        for (int column = 0; column < trackCount; column += 1) {
            Cursor2 track = (Cursor2) tracks.get(column);

            if (track.last > 0) {
                fixedSize = fixedSize + track.last;
            } else {
                minWidth = minWidth + track.start;
                defaultWidth = defaultWidth + track.position;
                maxWidth = maxWidth + track.end;
            }
        }
        
        // When fixed tracks alone exceed the space they are scaled down proportionally; fixed 200
        // and 100 in 240 pixels lose 60 * 200 / 300 = 40 and 20, giving 160 and 80.
        if (remainingSpace < fixedSize) {
            LogDispatcher.logError(logTag, logPrefix() + "Summed columnWidths/rowHeights (" + Integer.toString(fixedSize) + ") does not fit available space (" + Integer.toString(spanSize) + ").");
            int leftSpace = fixedSize - remainingSpace;

            for (int column = 0; column < trackCount; column += 1) {
                Cursor2 track = (Cursor2) tracks.get(column);

                if (track.last > 0) {
                    track.last = track.last - ((track.last * leftSpace) / fixedSize);
                }
            }

            fixedSize = 0;

            for (int column = 0; column < trackCount; column += 1) {
                Cursor2 track = (Cursor2) tracks.get(column);
                fixedSize = track.last > 0 ? fixedSize + track.last : fixedSize;
            }
        }

        // Fixed tracks take their resolved size directly.
        for (int column = 0; column < trackCount; column += 1) {
            Cursor2 track = (Cursor2) tracks.get(column);

            if (track.last > 0) {
                track.index = track.last;
            }
        }

        // Space below the flexible minimum: every flexible track shrinks by the same ratio;
        // minimums of 50 and 50 in 80 pixels give 40 each.
        if (remainingSpace < fixedSize + minWidth) {
            double ratio = (double) (remainingSpace - fixedSize) / minWidth;

            for (int column = 0; column < trackCount; column += 1) {
                Cursor2 track = (Cursor2) tracks.get(column);

                if (track.last < 0) {
                    track.index = (int) (track.start * ratio);
                }
            }
        } else if (remainingSpace < fixedSize + defaultWidth) {
            // Space between minimum and default: each flexible track moves the same fraction from
            // its minimum toward its default; with 50 to 100 each and 150 pixels the fraction is
            // 0.5, giving 75 each.
            double ratio = (double) (remainingSpace - fixedSize - minWidth) / (defaultWidth - minWidth);

            for (int column = 0; column < trackCount; column += 1) {
                Cursor2 track = (Cursor2)tracks.get(column);

                if (track.last < 0) {
                    track.index = track.start + (int) ((track.position - track.start) * ratio);
                }
            }
        } else if (remainingSpace < fixedSize + maxWidth) {
            // Space between default and maximum: tracks start at their default and are raised in
            // equal steps, each round no larger than the smallest remaining room, until the space
            // runs out or no track has room.
            int leftSpace = remainingSpace - (fixedSize + defaultWidth);
            int limitSet = 0;
            int limit = 0;

            for (int column = 0; column < trackCount; column += 1) {
                Cursor2 track = (Cursor2)tracks.get(column);

                if (track.last < 0) {
                    track.index = track.position;
                    int gap = track.end - track.index;

                    if (gap > 0) {
                        limitSet += 1;

                        if ((limit == 0) || (gap < limit)) {
                            limit = gap;
                        }

                    }

                }
            }


            // Example: two tracks at 100 with room 100 each and 100 spare pixels: the step shrinks
            // to 100 / 2 = 50, both reach 150, and the loop stops with no space left.
            while ((limitSet > 0) && (leftSpace >= limitSet)) {
                if (leftSpace < limit * limitSet) {
                    limit = leftSpace / limitSet;
                }

                for (int column = 0; column < trackCount; column += 1) {
                    Cursor2 track = (Cursor2)tracks.get(column);

                    if ((track.last < 0) && (track.end > track.index)) {
                        track.index =  track.index + limit;
                        leftSpace = leftSpace - limit;
                    }

                }

                limitSet = 0;
                limit = 0;

                for (int column = 0; column < trackCount; column += 1) {
                    Cursor2 track = (Cursor2)tracks.get(column);

                    if (track.last < 0) {
                        int gap = track.end - track.index;

                        if (gap > 0) {
                            limitSet += 1;

                            if ((limit == 0) || (gap < limit)) {
                                limit = gap;
                            }

                        }

                    }
                }

            }


        } else {
            // Space beyond every maximum: fill-parent tracks, when any exist, take all extra;
            // otherwise extra goes to the flexible tracks in proportion to their maximum, or
            // evenly when all maximums are zero.
            int leftSpace = remainingSpace - (fixedSize + maxWidth);
            List<Integer> visitList = new ArrayList<Integer>();

            for (int column = 0; column < trackCount; column += 1) {
                Cursor2 track = (Cursor2)tracks.get(column);
                if (track.visited && (track.last < 0)) {
                    visitList.add(column);
                }
            }

            // Every flexible track starts at its maximum.
            if (visitList.size() > 0) {
                for (int column = 0; column < trackCount; column += 1) {
                    Cursor2 track = (Cursor2)tracks.get(column);
                    if (track.last < 0) {
                        track.index = track.end;
                    }
                }

                List<Integer> doneList = new ArrayList<Integer>();

                // Water-fills fill-parent tracks: the smallest is raised toward the next smallest,
                // then both are raised together, and so on.
                while (visitList.size() > 0) {
                    int minSize = Integer.MAX_VALUE;
                    int index = 0;
                    int column = 0;

                    for (int testIndex = 0; testIndex < visitList.size(); testIndex += 1) {
                        int testColumn = visitList.get(testIndex).intValue();
                        int trackSize = ((Cursor2)tracks.get(testColumn)).index;
                        if (trackSize < minSize) {
                            column = testColumn;
                            index = testIndex;
                            minSize = trackSize;
                        }
                    }

                    visitList.remove(index);
                    doneList.add(column);

                    int nextMinSize = Integer.MAX_VALUE;

                    for (Integer testColumn : visitList) {
                        int trackSize = ((Cursor2)tracks.get(testColumn)).index;
                        if (trackSize < nextMinSize) {
                            nextMinSize = trackSize;
                        }
                    }

                    // Example with tracks of 60 and 100 and 100 spare: 60 is raised by 40 to 100,
                    // then both share the remaining 60 and end at 130 each.
                    int leftPixels = leftSpace / doneList.size();

                    if (leftPixels > nextMinSize - minSize) {
                        leftPixels = nextMinSize - minSize;
                    }

                    for (Integer testColumn : doneList) {
                        Cursor2 track = (Cursor2)tracks.get(testColumn);
                        track.index = track.index + leftPixels;
                        leftSpace = leftSpace - leftPixels;
                    }
                }
            } else {
                // Proportional growth: maximums of 100 and 300 with 200 spare receive 50 and 150.
                if (maxWidth > 0) {
                    for (int column = 0; column < trackCount; column += 1) {
                        Cursor2 track = (Cursor2)tracks.get(column);
                        if (track.last < 0) {
                            track.index = track.end + track.end * leftSpace / maxWidth;
                        }
                    }
                } else {
                    // All flexible maximums are zero, so the extra is split evenly across flexible
                    // tracks.
                    int openTracks = 0;

                    for (int column = 0; column < trackCount; column += 1) {
                        openTracks = ((Cursor2)tracks.get(column)).last < 0 ? openTracks + 1 : openTracks;
                    }

                    for (int column = 0; column < trackCount; column += 1) {
                        Cursor2 track = (Cursor2)tracks.get(column);
                        if (track.last < 0) {
                            track.index = track.end + leftSpace / openTracks;
                        }
                    }
                }
            }
        }

        // Pixels left after sizing, including rounding losses from the ratio steps.
        for (int column = 0; column < trackCount; column += 1) {
            remainingSpace = remainingSpace - ((Cursor2)tracks.get(column)).index;
        }

        if (remainingSpace < 0) {
            // A negative leftover means the tracks already exceed the space; nothing is taken
            // back.
            LogDispatcher.logDebug(logTag, "M2ActiveGridView leftOverPixels < 0");
        } else if ((remainingSpace > 0) && (trackCount > 0)) {
            // Leftover pixels are spread across all tracks, fixed ones included, so the tracks
            // fill the span exactly.
            int[] adjustments = splitEvenly(remainingSpace, trackCount);

            for (int track = 0; track < trackCount; track += 1) {
                ((Cursor2)tracks.get(track)).index = ((Cursor2)tracks.get(track)).index + adjustments[track];
            }
        }

        // Offsets accumulate from linePos: tracks of 100 and 80 from padding 8 with a gap of 10
        // start at 8 and 118.
        for (int track = 0; track < trackCount; track += 1) {
            Cursor2 state = (Cursor2)tracks.get(track);
            state.count = linePos;
            linePos += state.index + cellSpace;
        }
    }

}
