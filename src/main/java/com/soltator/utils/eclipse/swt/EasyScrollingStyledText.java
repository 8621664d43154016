/*
 * Wraps a StyledText created with both scrollbars and shows each bar only when the text extent
 * reaches the control's size in that direction, rechecking on every text change and every resize.
 */
package com.soltator.utils.eclipse.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class EasyScrollingStyledText {

    final StyledText styledText;
    
    public EasyScrollingStyledText(Composite parent, int style) {
        styledText = new StyledText(parent, style | SWT.V_SCROLL | SWT.H_SCROLL);

        styledText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                refreshScrollBars();
            }
        });

        styledText.addControlListener(new ControlListener() {

            public void controlMoved(ControlEvent e) {
            }

            public void controlResized(ControlEvent e) {
                refreshScrollBars();
            }

        });
    }

    /**
     * This method refreshes the horizontal or vertical scrollbar visibility.
     * Should be called when the control or the text content changes.
     */
    private void refreshScrollBars() {
        try {
            Point size;
            // Empty text counts as zero size, hiding both bars; it also keeps getTextBounds below
            // from getting a last index of -1.
            if (styledText.getText().length() == 0) {
                size = new Point(0, 0);
            } else {
                // With word wrap, the bounds from the first to the last character give the extent;
                // without it, the preferred size with no hints is used.
                if (styledText.getWordWrap()) {
                    Rectangle rect = styledText.getTextBounds(0, styledText.getText().length() - 1);
                    size = new Point(rect.width, rect.height);
                } else {
                    size = styledText.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                }
            }
            // A bar shows once the extent equals or exceeds the control's size, e.g. text 400
            // pixels tall in a 300-pixel control shows the vertical bar.
            if (styledText.getVerticalBar() != null)
                styledText.getVerticalBar().setVisible(size.y >= styledText.getSize().y);
            if (styledText.getHorizontalBar() != null)
                styledText.getHorizontalBar().setVisible(size.x >= styledText.getSize().x);
        } catch (Exception e) {
        	// Failures are printed and swallowed, so a listener never throws and the bars keep
        	// their previous visibility.
        	e.printStackTrace();
        }
    }

    public StyledText getStyledText() {
        return styledText;
    }
    
}
