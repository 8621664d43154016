/*
 * Exercises the table manager with plain text columns. It checks how rows of several collection
 * shapes map onto columns, how a cell edit writes back into the row object, and how a marker row
 * takes its text. It also checks that the rollover listener reports the pointer entering and
 * leaving cells and the table. The rollover tests open a one-row table and synthesize MouseMove
 * and MouseExit events at positions taken from the first cell's bounds. The static
 * rolloverProperty carries the column's property id from the builder to the assertions.
 */
package com.soltator.utils.eclipse.swt;

import static org.junit.Assert.assertEquals;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.Test;

public class EasyTableManagerTest {

    /**
     * Add marker for the moveable column; the table shows it as a fifth item after the four data
     * rows, with empty texts under A and B.
     */
    static final Object ADD_MARKER = new Object();

    /**
     * Reads columns 1 and 2, skipping column 0, which belongs to the moveable-rows column.
     */
    static List<String> row(Table table, int index) {
        TableItem item = table.getItem(index);
        return Arrays.asList(item.getText(1), item.getText(2));
    }

    @Test
    public void showsEachRowKindUnderItsHeadersAndWritesEdits() {
        Shell shell = SwtTestSupport.shell();
        EasyTableManager<Object> manager = new EasyTableManager<Object>()
                .addColumn(new MoveableRowsTableColumn<Object>(ADD_MARKER, () -> null));
        EasyTableColumn<Object> a = new EasyTableColumn<Object>("A");
        EasyTableColumn<Object> b = new EasyTableColumn<Object>("B");
        manager.addColumn(a).addColumn(b);
        Table table = manager.createTable(shell);
        // Four row shapes: a list, an array, a map entry and an insertion-ordered set; each puts
        // its first element under A and its second under B, and the entry puts key then value.
        manager.setData(new ArrayList<Object>(Arrays.asList(new ArrayList<Object>(Arrays.asList("a1", "b1")),
                new Object[] { "a2", "b2" }, new AbstractMap.SimpleEntry<String, String>("k3", "v3"),
                new LinkedHashSet<Object>(Arrays.asList("a4", "b4")))));

        assertEquals(5, table.getItemCount());
        assertEquals(Arrays.asList("a1", "b1"), row(table, 0));
        assertEquals(Arrays.asList("a2", "b2"), row(table, 1));
        assertEquals(Arrays.asList("k3", "v3"), row(table, 2));
        assertEquals(Arrays.asList("a4", "b4"), row(table, 3));
        assertEquals(Arrays.asList("", ""), row(table, 4));

        // Edits go through the viewer's cell modifier, with the item and the column's property id,
        // as a committed editor would.
        manager.tableViewer.getCellModifier().modify(table.getItem(0), b.getPropertyId(), "edited");
        manager.tableViewer.getCellModifier().modify(table.getItem(2), b.getPropertyId(), "v3 edited");
        // The edit replaces the second element of the row's own list in the data, and the item
        // text follows it.
        assertEquals(Arrays.asList("a1", "edited"), manager.getData().get(0));
        assertEquals(Arrays.asList("a1", "edited"), row(table, 0));
        // For a map entry, editing column B sets the entry's value, while the key stays under A.
        assertEquals(Arrays.asList("k3", "v3 edited"), row(table, 2));
        shell.dispose();
    }

    @Test
    public void aMarkerRowWithoutItsOwnLabelProviderShowsTheColumnsText() {
        Shell shell = SwtTestSupport.shell();
        final List<String> total = Arrays.asList("total", "9");
        // The total list is a marker row of column A and shows as item 1, after the single data
        // row. With no label provider of its own, its cells show the marker list's elements, total
        // and 9.
        EasyTableManager<List<String>> manager = new EasyTableManager<List<String>>().addColumn(new EasyTableColumn<List<String>>("A") {
            public List<List<String>> getSpecialRowMarkers() { return Collections.singletonList(total); }
        }).addColumn(new EasyTableColumn<List<String>>("B"));
        Table table = manager.createTable(shell);
        manager.setData(new ArrayList<List<String>>(Arrays.asList(Arrays.asList("x", "1"))));
        assertEquals(Arrays.asList("total", "9"), Arrays.asList(table.getItem(1).getText(0), table.getItem(1).getText(1)));
        shell.dispose();
    }

    static String rolloverProperty;

    /** a shown one-row table whose rollover listener records what it hears */
    static Table rolloverTable(Shell shell, final List<String> heard) {
        EasyTableManager<List<String>> manager = new EasyTableManager<List<String>>();
        // Width 100 gives the first cell real bounds for the pointer to aim at.
        EasyTableColumn<List<String>> a = new EasyTableColumn<List<String>>("A", 100);
        rolloverProperty = a.getPropertyId();
        manager.addColumn(a);
        Table table = manager.createTable(shell);
        manager.setData(new ArrayList<List<String>>(Arrays.asList(Arrays.asList("x"))));
        manager.addRolloverListener(new EasyTableManager.TableItemRolloverListener() {
            public void onEnterTable() { heard.add("enter table"); }
            public void onEnter(TableItem item, String property) { heard.add("enter " + item.getText(0) + " " + property); }
            public void onExit(TableItem item, String property) { heard.add("exit " + item.getText(0) + " " + property); }
            public void onExitTable() { heard.add("exit table"); }
        });
        // Opening the shell and pumping lets the table lay out, so that item bounds are real
        // before any events are synthesized.
        shell.open();
        SwtTestSupport.pump(200);
        return table;
    }

    /** the pointer moves to the first cell, at the given multiple of its height */
    static void moveTo(Table table, double rows) {
        // x is 5 pixels into the cell; y is the cell's top plus the given number of cell heights,
        // so 0.5 lands mid-row 0 and 3 falls below the only row.
        Rectangle cell = table.getItem(0).getBounds(0);
        Event move = new Event();
        move.x = cell.x + 5;
        move.y = cell.y + (int) (cell.height * rows);
        table.notifyListeners(SWT.MouseMove, move);
    }

    @Test
    public void rolloverListenerHearsEnterAndExit() {
        Shell shell = SwtTestSupport.shell();
        List<String> heard = new ArrayList<String>();
        Table table = rolloverTable(shell, heard);
        moveTo(table, 0.5);
        // Moving three rows down leaves the only cell and reports exiting it, but not exiting the
        // table, because the pointer stays over the table.
        moveTo(table, 3);
        assertEquals(Arrays.asList("enter table", "enter x " + rolloverProperty, "exit x " + rolloverProperty), heard);
        shell.dispose();
    }

    @Test
    public void leavingTheTableFromACellEndsTheRollover() {
        Shell shell = SwtTestSupport.shell();
        List<String> heard = new ArrayList<String>();
        Table table = rolloverTable(shell, heard);
        moveTo(table, 0.5);
        // A MouseExit while over a cell reports leaving the cell before leaving the table.
        table.notifyListeners(SWT.MouseExit, new Event());
        assertEquals(Arrays.asList("enter table", "enter x " + rolloverProperty, "exit x " + rolloverProperty, "exit table"), heard);
        shell.dispose();
    }
}
