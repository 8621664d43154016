/*
 * Tests the column that adds, inserts, deletes and moves rows of an editable table, both through
 * the viewer edits a click starts and through its methods called directly. Each table pairs the
 * moveable column with one Name column and backs every row with a one-element mutable list, so
 * column 1 shows the names. The add marker's row shows last and empty. A factory supplies new
 * rows; the first test numbers them so the order of inserts can be read from the names, and the
 * second makes it throw.
 */
package com.soltator.utils.eclipse.swt;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.Test;

public class MoveableRowsTableColumnTest {

    /**
     * Marker object whose row the table shows last, after every data row.
     */
    static final List<String> ADD_MARKER = new ArrayList<String>();

    /**
     * Reads column 1, the Name column, of every item, the marker row included.
     */
    static List<String> names(Table table) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < table.getItemCount(); i++) texts.add(table.getItem(i).getText(1));
        return texts;
    }

    static EasyTableManager<List<String>> table(Shell shell, MoveableRowsTableColumn<List<String>> moveable, String... rows) {
        EasyTableManager<List<String>> manager = new EasyTableManager<List<String>>().addColumn(moveable)
                .addColumn(new EasyTableColumn<List<String>>("Name"));
        manager.createTable(shell);
        List<List<String>> data = new ArrayList<List<String>>();
        // Each row is a fresh mutable list, so the column can edit and reorder it.
        for (String row : rows) data.add(new ArrayList<String>(Arrays.asList(row)));
        manager.setData(data);
        return manager;
    }

    @Test
    public void addInsertDeleteAndMoveChangeTheDataAndTable() {
        Shell shell = SwtTestSupport.shell();
        final int[] made = { 0 };
        Callable<List<String>> factory = () -> new ArrayList<String>(Arrays.asList("new" + (++made[0])));
        MoveableRowsTableColumn<List<String>> moveable = new MoveableRowsTableColumn<List<String>>(ADD_MARKER, factory);
        EasyTableManager<List<String>> manager = table(shell, moveable, "a", "b", "c");
        shell.open();

        // a click on the + row adds a row
        manager.tableViewer.editElement(ADD_MARKER, 0);
        assertEquals(Arrays.asList("a", "b", "c", "new1", ""), names(manager.getTable()));

        // a click on a row's cell offers the menu, whose items act on that row
        final List<Menu> shown = new ArrayList<Menu>();
        Listener onShow = e -> { if (e.widget instanceof Menu) shown.add((Menu) e.widget); };
        // A display filter for SWT.Show catches the popup menu that the row click opens; the test
        // then waits, because the menu does not appear at once.
        shell.getDisplay().addFilter(SWT.Show, onShow);
        manager.tableViewer.editElement(manager.getData().get(1), 0);
        SwtTestSupport.waitUntil("the row menu", 2000, () -> !shown.isEmpty());
        shell.getDisplay().removeFilter(SWT.Show, onShow);
        List<String> offered = new ArrayList<String>();
        for (MenuItem item : shown.get(0).getItems()) offered.add(item.getText());
        assertEquals(Arrays.asList("&Down", "&Up", "&Insert", "&Delete"), offered);
        // The menu is hidden first; selecting Down directly then moves row 1, b, below c.
        shown.get(0).setVisible(false);
        shown.get(0).getItem(0).notifyListeners(SWT.Selection, null);
        assertEquals(Arrays.asList("a", "c", "b", "new1", ""), names(manager.getTable()));

        // moveUp(2) brings c back above b.
        moveable.moveUp(2);
        assertEquals(Arrays.asList("a", "b", "c", "new1", ""), names(manager.getTable()));
        // insertRow(1) calls the factory again and places new2 at index 1, ahead of b.
        moveable.insertRow(1);
        assertEquals(Arrays.asList("a", "new2", "b", "c", "new1", ""), names(manager.getTable()));
        moveable.deleteRow(0);
        assertEquals(Arrays.asList("new2", "b", "c", "new1", ""), names(manager.getTable()));
        // The data holds four rows while the table has five items: the marker row is shown but not
        // stored.
        assertEquals(4, manager.getData().size());

        // with delete the only option, a click on a row deletes it
        moveable.setCanMoveUpDown(false);
        moveable.setCanInsert(false);
        manager.tableViewer.editElement(manager.getData().get(0), 0);
        assertEquals(Arrays.asList("b", "c", "new1", ""), names(manager.getTable()));
        shell.dispose();
    }

    @Test
    public void aThrowingRowFactoryAddsNothing() {
        Shell shell = SwtTestSupport.shell();
        MoveableRowsTableColumn<List<String>> moveable = new MoveableRowsTableColumn<List<String>>(ADD_MARKER, () -> {
            throw new IllegalStateException("no row");
        });
        EasyTableManager<List<String>> manager = table(shell, moveable, "a");
        // addRow and insertRow both hit the factory's exception and leave the data and the table
        // as they were.
        moveable.addRow();
        moveable.insertRow(0);
        assertEquals(Arrays.asList(Arrays.asList("a")), manager.getData());
        assertEquals(Arrays.asList("a", ""), names(manager.getTable()));
        shell.dispose();
    }
}
