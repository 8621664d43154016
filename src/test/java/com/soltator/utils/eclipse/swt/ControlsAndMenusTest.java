/*
 * Runs ControlHelpers and MenuUtils against real SWT widgets on a shell from SwtTestSupport; each
 * test disposes of its shell when done.
 */
package com.soltator.utils.eclipse.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class ControlsAndMenusTest {

    @Test
    public void enableControlsGreysAndRestores() {
        Shell shell = SwtTestSupport.shell();
        Button button = new Button(shell, SWT.PUSH);
        Combo combo = new Combo(shell, SWT.READ_ONLY);
        // Disabling also greys the text with dark grey, and enabling sets it back to black.
        ControlHelpers.enableControls(false, button, combo);
        assertTrue(!button.getEnabled() && !combo.getEnabled());
        assertEquals(shell.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY), button.getForeground());
        ControlHelpers.enableControls(true, button, combo);
        assertTrue(button.getEnabled() && combo.getEnabled());
        assertEquals(shell.getDisplay().getSystemColor(SWT.COLOR_BLACK), combo.getForeground());
        shell.dispose();
    }

    @Test
    public void setComboSelectionSelectsOnlyAnExactMatch() {
        Shell shell = SwtTestSupport.shell();
        Combo combo = new Combo(shell, SWT.READ_ONLY);
        combo.setItems("alpha", "beta", "Beta");
        // Matching is exact and case-sensitive: Beta picks index 2, not beta at index 1.
        ControlHelpers.setComboSelection(combo, "Beta");
        assertEquals(2, combo.getSelectionIndex());
        // A null value and a value not in the list both leave the selection at 2.
        ControlHelpers.setComboSelection(combo, null);
        ControlHelpers.setComboSelection(combo, "gamma");
        assertEquals(2, combo.getSelectionIndex());
        shell.dispose();
    }

    @Test
    public void getFixedWidthFontFindsOneFromItsList() {
        Font font = ControlHelpers.getFixedWidthFont(SwtTestSupport.display(), 10);
        assertNotNull(font);
        // The font must be one of these named faces; the test disposes of it because the caller
        // owns a created font.
        assertTrue(List.of("Monaco", "Courier New", "Lucida Console", "Courier", "Bitstream Vera Sans Mono")
                .contains(font.getFontData()[0].getName()));
        font.dispose();
    }

    @Test
    public void menuManagerBecomesSwtMenuItemsInOrder() {
        Shell shell = SwtTestSupport.shell();
        final List<String> ran = new ArrayList<String>();
        Action open = new Action("Open") {
            public void run() { ran.add("open"); }
        };
        Action toggle = new Action("Toggle", Action.AS_CHECK_BOX) {
            public void run() { ran.add("toggle"); }
        };
        toggle.setChecked(true);
        // A contribution item set invisible must leave no SWT item behind.
        ActionContributionItem hidden = new ActionContributionItem(new Action("Hidden") {});
        hidden.setVisible(false);
        MenuManager source = new MenuManager();
        source.add(open);
        source.add(new Separator());
        source.add(hidden);
        MenuManager submenu = new MenuManager("More");
        submenu.add(toggle);
        source.add(submenu);

        Menu bar = new Menu(shell, SWT.BAR);
        // A cascade item on a bar holds the built menu; after the call its getMenu is the new
        // drop-down.
        MenuItem top = new MenuItem(bar, SWT.CASCADE);
        MenuUtils.buildSwtMenuFromMenuManager(source, top);
        MenuItem[] items = top.getMenu().getItems();
        // Open, the separator and the More submenu: the hidden item is left out.
        assertEquals(3, items.length);
        assertEquals("Open", items[0].getText());
        // The Separator becomes an item with the SEPARATOR style.
        assertTrue((items[1].getStyle() & SWT.SEPARATOR) != 0);
        assertEquals("More", items[2].getText());
        MenuItem toggleItem = items[2].getMenu().getItem(0);
        // The check-box action becomes a CHECK item that is already selected, copying the action's
        // checked state.
        assertTrue((toggleItem.getStyle() & SWT.CHECK) != 0 && toggleItem.getSelection());

        // Firing Selection on the SWT items runs the matching actions in order.
        items[0].notifyListeners(SWT.Selection, new Event());
        toggleItem.notifyListeners(SWT.Selection, new Event());
        assertEquals(List.of("open", "toggle"), ran);
        shell.dispose();
    }
}
