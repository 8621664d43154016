/*
 * Checks that an AWT panel put in the viewer's frame takes the size of the viewer's SWT control,
 * polling because AWT lays out on its own thread.
 */
package com.soltator.utils.eclipse.swt;

import static org.junit.Assert.assertSame;

import java.awt.Panel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class AWTViewerTest {

    /**
     * Compares the AWT component's pixel size with the SWT control's size point.
     */
    static boolean sameSize(java.awt.Component awt, Point swt) {
        return awt.getWidth() == swt.x && awt.getHeight() == swt.y;
    }

    @Test
    public void anAwtComponentFillsTheCompositeAndFollowsItsSize() {
        Shell shell = SwtTestSupport.shell();
        Composite parent = new Composite(shell, SWT.NONE);
        AWTViewer viewer = new AWTViewer(parent);
        Panel panel = new Panel();
        viewer.getAWTFrame().add(panel);
        assertSame(parent, viewer.getControl().getParent());
        shell.open();
        // Requiring a panel width above zero rules out both sides still being 0 by 0 before
        // layout.
        SwtTestSupport.waitUntil("the panel to fill the composite", 5000,
                () -> sameSize(panel, viewer.getControl().getSize()) && panel.getWidth() > 0);

        // After the shell is resized to 500 wide, a width over 400 shows that the panel grew with
        // the control rather than keeping its first size.
        shell.setSize(500, 250);
        SwtTestSupport.waitUntil("the panel to follow the new size", 5000,
                () -> sameSize(panel, viewer.getControl().getSize()) && panel.getWidth() > 400);
        shell.dispose();
    }

    @Test
    public void keepsItsInput() {
        Shell shell = SwtTestSupport.shell();
        AWTViewer viewer = new AWTViewer(shell);
        Object input = new Object();
        viewer.setInput(input);
        assertSame(input, viewer.getInput());
        shell.dispose();
    }
}
