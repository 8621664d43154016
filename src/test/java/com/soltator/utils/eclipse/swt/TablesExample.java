package com.soltator.utils.eclipse.swt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens the toy sortable table above an editable table of moveable rows: click + to add a row,
 * and a row's first cell for the move, insert and delete menu.
 */
public class TablesExample {

    public static void main(String[] args) {
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("Tables example");
        shell.setLayout(new FillLayout(SWT.VERTICAL));
        shell.setSize(600, 600);

        SortableTable.makeToySortable(shell);

        List<String> addRowMarker = new ArrayList<String>();
        EasyTableManager<List<String>> manager = new EasyTableManager<List<String>>()
                .addColumn(new MoveableRowsTableColumn<List<String>>(addRowMarker, () -> new ArrayList<String>(Arrays.asList("new", "0"))))
                .addColumn(new EasyTableColumn<List<String>>("Name"))
                .addColumn(new EasyTableColumn<List<String>>("Value"));
        manager.createTable(shell);
        List<List<String>> rows = new ArrayList<List<String>>();
        for (int i = 1; i <= 3; i++) rows.add(new ArrayList<String>(Arrays.asList("row" + i, "" + i)));
        manager.setData(rows);

        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        display.dispose();
        // the toy table's updater thread runs on its own
        System.exit(0);
    }
}
