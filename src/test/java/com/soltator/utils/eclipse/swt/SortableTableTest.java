/*
 * Tests the sortable table's row changes, made on the display thread and from worker threads,
 * along with header-click sorting and row keys. Rows added from another thread show only after a
 * refresh on the display thread. Those tests therefore pump events, or wait until the items appear
 * and isRefreshPending is false. A row can be a single value, an array of column values, or a
 * value paired with a key the caller gives.
 */
package com.soltator.utils.eclipse.swt;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.junit.Test;

public class SortableTableTest {

    /**
     * Reads one column's texts in the current item order.
     */
    static List<String> column(SortableTable table, int index) {
        List<String> texts = new ArrayList<String>();
        for (TableItem item : table.getTable().getItems()) texts.add(item.getText(index));
        return texts;
    }

    static SortableTable nameTable(Shell shell) {
        SortableTable table = new SortableTable(shell);
        table.addColumn("Name", 100, SWT.LEFT);
        return table;
    }

    @Test
    public void rowsFromAnotherThreadShowSortedAndHeaderClicksSort() throws Exception {
        Shell shell = SwtTestSupport.shell();
        final SortableTable table = new SortableTable(shell);
        table.addColumn("Name", 100, SWT.LEFT);
        table.addColumn("Value", 100, SWT.LEFT);
        Thread worker = new Thread(() -> {
            table.addRow(new String[] { "row10", "b" });
            // addRow returns the row's key, which updateRow then uses to replace that row's
            // values.
            Comparable<?> key = table.addRow(new String[] { "row2", "a" });
            table.addRow(new String[] { "row1", "z" });
            table.updateRow(key, new String[] { "row2", "c" });
        });
        worker.start();
        worker.join();
        SwtTestSupport.waitUntil("rows", 5000, () -> column(table, 1).contains("c") && !table.isRefreshPending());
        // Names show as row1, row2, row10, so the name sort is not plain string order, in which
        // row10 would precede row2; the Value column shows c, so the update was applied.
        assertEquals(List.of("row1", "row2", "row10"), column(table, 0));
        assertEquals(List.of("z", "c", "b"), column(table, 1));

        // The first click on the Value header sorts it ascending, b, c, z; the second click below
        // reverses it.
        table.getTable().getColumn(1).notifyListeners(SWT.Selection, new Event());
        assertEquals(List.of("b", "c", "z"), column(table, 1));
        table.getTable().getColumn(1).notifyListeners(SWT.Selection, new Event());
        assertEquals(List.of("z", "c", "b"), column(table, 1));
        shell.dispose();
    }

    @Test
    public void bulkRowsShowAndRemovedRowsGo() {
        Shell shell = SwtTestSupport.shell();
        SortableTable table = nameTable(shell);
        Comparable<?> first = table.addRow("first");
        table.addRows(List.of("b2", "b1"));
        // 300 ms of dispatching lets the rows show; sorted by name, the two bulk rows come before
        // first.
        SwtTestSupport.pump(300);
        assertEquals(List.of("b1", "b2", "first"), column(table, 0));
        table.removeRowByKey(first);
        // removeRows takes row values, here b2, while removeRowByKey takes the key that addRow
        // returned.
        table.removeRows(new Object[] { "b2" });
        assertEquals(List.of("b1"), column(table, 0));
        shell.dispose();
    }

    @Test
    public void addRowDuringPendingRefreshKeepsTheRowWithThatId() {
        Shell shell = SwtTestSupport.shell();
        SortableTable table = nameTable(shell);
        // Updating the unused key 2 shows a row for it; the second update, made while a refresh
        // may still be pending, replaces its text.
        table.updateRow(2, "two");
        SwtTestSupport.pump(100);
        table.updateRow(2, "two again");
        // addRow must return key 3, the one after 2, and must not overwrite the row already held
        // under key 2.
        assertEquals(3, table.addRow("added"));
        SwtTestSupport.waitUntil("refresh", 5000, () -> !table.isRefreshPending());
        assertEquals(List.of("added", "two again"), column(table, 0));
        shell.dispose();
    }

    @Test
    public void twoBulkAddsFromAnotherThreadBothShow() throws Exception {
        Shell shell = SwtTestSupport.shell();
        final SortableTable table = nameTable(shell);
        Thread worker = new Thread(() -> {
            // Two bulk adds in a row from one thread must both survive the refresh, giving four
            // items a, b, c, d.
            table.addRows(List.of(1, 2), List.of("a", "b"));
            table.addRows(List.of(3, 4), List.of("c", "d"));
        });
        worker.start();
        worker.join();
        SwtTestSupport.waitUntil("four rows", 2000, () -> table.getTable().getItemCount() == 4);
        assertEquals(List.of("a", "b", "c", "d"), column(table, 0));
        shell.dispose();
    }

    @Test
    public void aNullEntryOfAnArrayRowShowsAndSortsAsEmpty() {
        Shell shell = SwtTestSupport.shell();
        SortableTable table = nameTable(shell);
        table.addColumn("Value", 100, SWT.LEFT);
        // The null value shows as empty text and, when sorting by Value, comes before 2, so a
        // lands above b.
        table.addRows(List.of(new Object[] { "b", "2" }, new Object[] { "a", null }));
        table.getTable().getColumn(1).notifyListeners(SWT.Selection, new Event());
        assertEquals(List.of("a", "b"), column(table, 0));
        assertEquals(List.of("", "2"), column(table, 1));
        shell.dispose();
    }

    @Test
    public void moreKeysThanValuesShowOnlyThePairs() {
        Shell shell = SwtTestSupport.shell();
        SortableTable table = nameTable(shell);
        // Three keys but two values: only the pairs k1 and k2 appear, and key 103 is left unused.
        table.addRows(List.of(101, 102, 103), List.of("k1", "k2"));
        SwtTestSupport.pump(200);
        assertEquals(List.of("k1", "k2"), column(table, 0));
        shell.dispose();
    }
}
