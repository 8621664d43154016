/*
 * Builds a table of three resizable columns, 100, 80 and 60 wide, and reads its state as widths
 * with ' fixed' for non-resizable columns, so a hidden column reads '0 fixed'. ColumnSet,
 * ToggleColumnVisibility and MultiActionChecker are run in turn on one table, and their checked
 * states are compared after each step.
 */
package com.soltator.utils.eclipse.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.junit.Test;

public class ColumnVisibilityTest {

    static Table table(Shell shell) {
        Table table = new Table(shell, SWT.BORDER);
        for (int width : new int[] { 100, 80, 60 }) {
            TableColumn column = new TableColumn(table, SWT.LEFT);
            column.setWidth(width);
            column.setResizable(true);
        }
        return table;
    }

    static List<String> state(Table table) {
        List<String> state = new ArrayList<String>();
        for (TableColumn column : table.getColumns()) state.add(column.getWidth() + (column.getResizable() ? "" : " fixed"));
        return state;
    }

    @Test
    public void columnSetShowsOnlyItsColumns() {
        Shell shell = SwtTestSupport.shell();
        Table table = table(shell);
        ColumnSet firstTwo = new ColumnSet("first two", table, 0, 1);
        ColumnSet all = new ColumnSet("all", table, 0, 1, 2);
        // All three columns are visible, so the set covering all of them is checked, and firstTwo,
        // which leaves the third column out, is not.
        assertTrue(all.isChecked());
        assertFalse(firstTwo.isChecked());

        firstTwo.run();
        assertEquals(List.of("100", "80", "0 fixed"), state(table));
        assertTrue(firstTwo.isChecked());
        assertFalse(all.isCurrent());

        all.run();
        // all brings back the third column at its old width of 60.
        assertEquals(List.of("100", "80", "60"), state(table));
        assertTrue(all.isChecked());

        // a column already hidden when the set is made is shown at a usable width
        firstTwo.run();
        // Made while the third column is hidden, this set shows that column at 100 rather than at
        // its hidden width of 0.
        new ColumnSet("all again", table, 0, 1, 2).run();
        assertEquals(List.of("100", "80", "100 fixed"), state(table));
        shell.dispose();
    }

    @Test
    public void toggleActionsHideAndRestoreColumnsAndMultiCheckerSetsAll() {
        Shell shell = SwtTestSupport.shell();
        Table table = table(shell);
        ToggleColumnVisibility second = new ToggleColumnVisibility("second", true, table, 1);
        // third starts unchecked, so building it already hides column 2, as the next assertion
        // shows.
        ToggleColumnVisibility third = new ToggleColumnVisibility("third", false, table, new int[] { 2 });
        assertTrue(second.isChecked());
        assertFalse(third.isChecked());
        assertEquals(List.of("100", "80", "0 fixed"), state(table));

        second.run();
        assertFalse(second.isChecked());
        // Running a toggle flips it: second unchecks and hides column 1.
        assertEquals(List.of("100", "0 fixed", "0 fixed"), state(table));

        MultiActionChecker all = MultiActionChecker.all("all", second, third);
        MultiActionChecker none = MultiActionChecker.none("none", second, third);
        // all reports unchecked while second is off.
        assertFalse(all.shouldBeChecked());
        all.run();
        // all switches both toggles on, restoring widths 80 and 60; none then hides both columns
        // again.
        assertEquals(List.of("100", "80", "60"), state(table));
        assertTrue(second.isChecked() && third.isChecked() && all.shouldBeChecked());

        none.run();
        assertEquals(List.of("100", "0 fixed", "0 fixed"), state(table));
        assertTrue(none.shouldBeChecked());

        // a toggle that hides an already hidden column shows it again at a usable width
        new ToggleColumnVisibility("third again", false, table, 2).run();
        assertEquals(List.of("100", "0 fixed", "100 fixed"), state(table));
        shell.dispose();
    }
}
