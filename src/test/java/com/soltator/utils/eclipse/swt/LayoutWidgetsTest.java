/*
 * Checks the layout helpers one widget at a time, each on a shell the test disposes at the end. It
 * covers sash orientation chosen from the size ratio, and a spacer's size computer with forced
 * ratio, maximum and minimum. It also covers a scrolling composite that fills its view until its
 * content outgrows it, a styled text whose scroll bars follow overflow, and a wrapping label.
 * Sizes are read through computeSize, getSize after setBounds, or a real layout.
 */
package com.soltator.utils.eclipse.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class LayoutWidgetsTest {

    @Test
    public void sashOrientationFollowsTheRatio() {
        Shell shell = SwtTestSupport.shell();
        SashForm sash = new SashForm(shell, SWT.VERTICAL);
        sash.setSize(300, 200);
        // At 300 by 200 the sash is wider than tall, so the automatic update turns the vertical
        // sash horizontal.
        Sashes.updateSashOrientationAutomatically(sash);
        assertEquals(SWT.HORIZONTAL, sash.getOrientation());
        // With ratio 2, width 300 is under twice the height of 200, so the sash goes vertical;
        // resizing to 500 passes 400 and flips it back, showing that the update keeps following
        // resizes.
        Sashes.updateSashOrientation(sash, 2);
        assertEquals(SWT.VERTICAL, sash.getOrientation());
        sash.setSize(500, 200);
        assertEquals(SWT.HORIZONTAL, sash.getOrientation());
        shell.dispose();
    }

    @Test
    public void spacerSizesFollowItsComputer() {
        Shell shell = SwtTestSupport.shell();
        Spacer spacer = new Spacer(shell).withIdealSize(100, 50);
        assertEquals(new Point(100, 50), spacer.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
        // With the ratio forced, an 80 by 60 hint is cut to 80 by 40, keeping the ideal 100 by 50
        // proportion.
        spacer.getSizeComputer().withRatioPreservedForced();
        assertEquals(new Point(80, 40), spacer.computeSize(80, 60, true));
        // Bounds of 300 by 300 are capped to width 150, and the height follows the ratio to 75.
        spacer.withMaxX(150);
        spacer.setBounds(0, 0, 300, 300);
        assertEquals(new Point(150, 75), spacer.getSize());
        // A minimum width of 20 raises a 1 by 1 hint to 20 by 10, again by the ratio.
        spacer.withMinX(20);
        assertEquals(new Point(20, 10), spacer.computeSize(1, 1, true));
        shell.dispose();
    }

    @Test
    public void scrollingCompositeFillsTheViewOrGrowsToItsContent() {
        Shell shell = SwtTestSupport.shell();
        EasyScrollingComposite composite = new EasyScrollingComposite(shell);
        composite.setLayout(new GridLayout(1, false));
        new Label(composite, SWT.NONE).setText("short");
        GridData data = new GridData();
        composite.setLayoutData(data);
        // The composite sits inside a ScrolledComposite it creates, and layout data set on the
        // composite ends up on that view.
        ScrolledComposite view = (ScrolledComposite) composite.getParent();
        assertSame(data, view.getLayoutData());
        shell.open();
        shell.layout(true, true);
        int border = 2 * view.getBorderWidth();
        // With little content the composite fills the view's client area: the view size less one
        // border on each side.
        assertEquals(new Point(view.getSize().x - border, view.getSize().y - border), composite.getSize());

        for (int i = 0; i < 40; i++) new Label(composite, SWT.NONE).setText("line " + i);
        // After forty more labels the preferred height exceeds the view, so the composite grows
        // past it, while its width shrinks to the labels instead of filling the view.
        composite.resetPreferredSize();
        assertTrue(composite.getSize().y > view.getSize().y);
        assertTrue(composite.getSize().x < view.getSize().x - border);
        shell.dispose();
    }

    @Test
    public void styledTextShowsScrollBarsOnlyWhenTheTextOverflows() {
        Shell shell = SwtTestSupport.shell();
        StyledText text = new EasyScrollingStyledText(shell, SWT.NONE).getStyledText();
        shell.open();
        shell.layout();
        // Ten repeats make one line far wider than the 400 pixel shell, needing a horizontal bar
        // but no vertical one; clearing the text hides the horizontal bar again.
        text.setText("a long line that does not fit ".repeat(10));
        assertTrue(text.getHorizontalBar().getVisible());
        assertFalse(text.getVerticalBar().getVisible());
        text.setText("");
        assertFalse(text.getHorizontalBar().getVisible());
        shell.dispose();
    }

    @Test
    public void wrappedLabelWrapsToTheWidthGiven() {
        Shell shell = SwtTestSupport.shell();
        WrappedLabel label = new WrappedLabel(shell, SWT.NONE);
        label.setText("a label long enough to need several lines when it is narrow");
        Point oneLine = label.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        Point narrow = label.computeSize(100, SWT.DEFAULT);
        // At a 100 pixel hint the label must stay within that width and take at least three
        // single-line heights.
        assertTrue(narrow.x <= 100 && narrow.y >= 3 * oneLine.y);
        shell.dispose();
    }
}
