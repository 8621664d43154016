/*
 * Menu action that makes a table show only a chosen set of column indices and hides the rest by
 * setting width 0 and making them non-resizable. Width and resizability are remembered per column
 * on hide and restored on show. The checked state tells whether the table already matches the set.
 */
package com.soltator.utils.eclipse.swt;

import com.soltator.util.Loggers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ColumnSet extends Action {

    private static final Logger LOG = Loggers.getLogger(ColumnSet.class);
    
    private Table table;
    private Set<Integer> columnIndices;

    /**
     * Seeded with every column's state at construction, then overwritten each time hideColumn
     * runs, so showColumn restores the size from before the latest hide.
     */
    Map<TableColumn, Integer> lastKnownWidths = new HashMap<TableColumn, Integer>();
    Map<TableColumn, Boolean> lastKnownResizables = new HashMap<TableColumn, Boolean>();

    public ColumnSet(String name, Table t, int... columns) {
        super(name);
        table = t;
        columnIndices = new HashSet<Integer>(columns.length);
        for (int c : columns) {
            columnIndices.add(c);
        }
        for (TableColumn tc : table.getColumns()) {
            lastKnownWidths.put(tc, tc.getWidth());
            lastKnownResizables.put(tc, tc.getResizable());
        }
        setChecked(isCurrent());
    }

    public void run() {
        if (table == null || table.isDisposed())
            return;

        TableColumn[] cols = table.getColumns();
        // Example: indices {0, 2} on a three-column table show columns 0 and 2 and hide column 1;
        // indices beyond the column count never match.
        for (int i = 0; i < cols.length; ++i) {
            if (columnIndices.contains(i))
                showColumn(cols[i]);
            else
                hideColumn(cols[i]);
        }

        setChecked(isCurrent());
    }

    public boolean isCurrent() {
        TableColumn[] cols = table.getColumns();
        for (int i = 0; i < cols.length; ++i) {
            // A column counts as visible unless it is both zero-width and non-resizable, so a
            // zero-width resizable column still counts as shown.
            if (columnIndices.contains(i) != isColumnVisible(cols[i]))
                return false;
        }
        return true;
    }

    private void showColumn(TableColumn col) {
        Integer width = lastKnownWidths.get(col);
        // When nothing is recorded, the current width is used. If the width is zero, as when the
        // column was already hidden, 100 is used instead so the column does not stay invisible.
        if (width == null) {
            width = col.getWidth();
        }
        if (width == 0) {
            LOG.warning("unknown or zero width for column "+col);
            width = 100;
        }
        // Resizability falls back to the column's current flag when nothing was recorded.
        Boolean wasResizable = lastKnownResizables.get(col);
        if (wasResizable == null) {
            wasResizable = col.getResizable();
        }
        col.setWidth(width);
        col.setResizable(wasResizable);
    }

    private void hideColumn(TableColumn col) {
        lastKnownWidths.put(col, col.getWidth());
        lastKnownResizables.put(col, col.getResizable());
        col.setWidth(0);
        col.setResizable(false);
    }

    private boolean isColumnVisible(TableColumn col) {
        if (col.getWidth() == 0 && !col.getResizable())
            return false;
        else
            return true;
    }

}
