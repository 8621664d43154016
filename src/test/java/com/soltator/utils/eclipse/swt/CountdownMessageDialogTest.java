/*
 * Drives a countdown warning dialog through its three endings: the timer running out, an extension
 * followed by Cancel, and Apply Now. Each test opens the dialog without a parent shell. It finds
 * buttons by their text in the widget tree and fires a Selection event on them directly. It then
 * pumps display events so the countdown can tick. The shared counter records how often the apply
 * action ran, which tells an applied ending from a cancelled one.
 */
package com.soltator.utils.eclipse.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class CountdownMessageDialogTest {

    /**
     * Counts runs of the apply action; JUnit 4 makes a new test instance per test method, so each
     * test starts it at zero.
     */
    final AtomicInteger applied = new AtomicInteger();

    CountdownMessageDialog open(int delaySeconds) {
        return CountdownMessageDialog.newNonBlockingWarningDialog(null, "Restart", "Restarting the node",
                null, delaySeconds, applied::incrementAndGet);
    }

    /**
     * Depth-first search from the given control; returns the first button whose text equals the
     * given text exactly, mnemonic ampersand included, or null when no such button exists.
     */
    static Button button(Control control, String text) {
        if (control instanceof Button && text.equals(((Button) control).getText())) return (Button) control;
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                Button found = button(child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A button that cannot be found surfaces here as a NullPointerException, because button
     * returns null.
     */
    static void click(CountdownMessageDialog dialog, String text) {
        button(dialog.getShell(), text).notifyListeners(SWT.Selection, null);
    }

    /**
     * A dialog counts as closed both before its shell exists and after the shell is disposed.
     */
    static boolean closed(CountdownMessageDialog dialog) {
        Shell shell = dialog.getShell();
        return shell == null || shell.isDisposed();
    }

    @Test
    public void appliesAndClosesWhenTheCountdownEnds() {
        CountdownMessageDialog dialog = open(2);
        assertFalse(closed(dialog));
        // With a 2 second delay, one second of pumping is still short of the end, so nothing is
        // applied yet; the 4 second wait gives the rest of the countdown room to finish.
        SwtTestSupport.pump(1000);
        assertEquals(0, applied.get());
        SwtTestSupport.waitUntil("the countdown", 4000, () -> closed(dialog));
        assertEquals(1, applied.get());
    }

    @Test
    public void extendKeepsItOpenAndCancelClosesWithoutApplying() {
        CountdownMessageDialog dialog = open(1);
        click(dialog, "Extend by 10s");
        SwtTestSupport.pump(1500);
        assertFalse(closed(dialog));
        // After a 1 second countdown is extended by 10 and 1.5 seconds pass, 9 or 10 seconds
        // remain, depending on when the ticks fall; the label text doubles as the failure message.
        assertTrue(dialog.label.getText(), dialog.label.getText().matches(".* (9|10) seconds\\."));

        click(dialog, "Cancel");
        assertTrue(closed(dialog));
        assertEquals(SWT.CANCEL, dialog.getReturnCode());
        // Pumping after Cancel gives any pending countdown tick a chance to run; the counter
        // staying at zero shows that nothing was applied.
        SwtTestSupport.pump(200);
        assertEquals(0, applied.get());
    }

    @Test
    public void applyNowRunsTheActionAtOnce() {
        CountdownMessageDialog dialog = open(60);
        // The ampersand is part of the button text as set, so the search has to include it.
        click(dialog, "&Apply Now");
        assertEquals(1, applied.get());
        assertTrue(closed(dialog));
        assertEquals(IDialogConstants.OK_ID, dialog.getReturnCode());
    }
}
