/*
 * Hides a set of table columns by shrinking each one to zero width and making it non-resizable,
 * and shows them again by restoring the width and resizable flag saved for each column index.
 * onDisabled stores each column's current values in two maps before zeroing them. onEnabled reads
 * those maps back and falls back to the column's current values when nothing was saved.
 */
package com.soltator.utils.eclipse.swt;

import com.soltator.util.Loggers;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Table;

public class ToggleColumnVisibility extends CheckedAction {

    private static final Logger LOG = Loggers.getLogger(ToggleColumnVisibility.class);

    private Table table;
    /**
     * Column indexes into table; the single-column constructor wraps its index in a one-element
     * array.
     */
    private int[] columns;

    public ToggleColumnVisibility(String name, boolean initialEnablement, Table t, int column) {
        this(name, initialEnablement, t, new int[] {column});
    }
    
    public ToggleColumnVisibility(String name, boolean initialEnablement, Table t, int[] columns) {
        super(name, initialEnablement);
        this.table = t;
        this.columns = columns;
        refresh();
    }

    @Override
    public void refresh() {

        // Refresh is skipped until a table has been set.
        if (table==null) return;
        
        super.refresh();
    }

    /**
     * Keyed by column index; each onDisabled call overwrites the entry with the column's values at
     * that moment.
     */
    Map<Integer, Integer> lastKnownWidths = new HashMap<Integer, Integer>();
    Map<Integer, Boolean> lastKnownResizables = new HashMap<Integer, Boolean>();
    
    @Override
    public void onDisabled() {
        for (int col: columns) {
            lastKnownWidths.put(col, table.getColumn(col).getWidth());
            lastKnownResizables.put(col, table.getColumn(col).getResizable());
            // The width is stored before it is zeroed; reversing the order would store 0 and force
            // the 100 fallback later.
            table.getColumn(col).setWidth(0);
            table.getColumn(col).setResizable(false);
        }
    }

    @Override
    public void onEnabled() {
        for (int col: columns) {
            Integer width = lastKnownWidths.get(col);
            // If nothing was saved, the current width is kept; a zero width, saved or current,
            // would leave the column hidden, so 100 is used.
            if (width==null) {
                width = table.getColumn(col).getWidth();
            }
            if (width==0) {
                LOG.warning("unknown or zero width for column "+col);
                width = 100;
            }
            Boolean wasResizable = lastKnownResizables.get(col);
            if (wasResizable==null) {
                wasResizable = table.getColumn(col).getResizable();
            }
            table.getColumn(col).setWidth(width);
            table.getColumn(col).setResizable(wasResizable);
        }
    }
}
