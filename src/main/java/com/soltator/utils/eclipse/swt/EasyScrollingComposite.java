/*
 * Builds a composite that sits inside its own ScrolledComposite, created in the constructor, and
 * resizes itself whenever that scroller is resized. setPreferredSize fits the content to the
 * scroller's width, first assuming a vertical bar takes space, and grows the content past the
 * viewport only when its computed size needs it, so scrolling is offered only as needed. Layout
 * data goes to the scroller, since that is the control the parent lays out.
 */
package com.soltator.utils.eclipse.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public class EasyScrollingComposite extends Composite {
    
    Composite grandParent;
    ScrolledComposite realParent;
    
    public static final int DEFAULT_STYLE = SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER;
    
    public EasyScrollingComposite(Composite parent) {
        this(parent, DEFAULT_STYLE);
    }
    
    public EasyScrollingComposite(Composite parent, int style) {
        // Only the scroll and border bits of style reach the ScrolledComposite; this composite
        // itself is created with style 0.
        super(new ScrolledComposite(parent, style & (SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER)), 0);
        
        grandParent = parent;
        realParent = (ScrolledComposite) getParent();
        realParent.setContent(this);
        realParent.addControlListener(getResizeListener());
    }

    private ControlListener getResizeListener() {
        return  new ControlListener() {
            public void controlMoved(ControlEvent e) {
            }

            public void controlResized(ControlEvent e) {
                setPreferredSize();
            }
        };
    }

    /**
     * Holds the scroller size last handled, so resize events with an unchanged size are skipped;
     * resetPreferredSize clears it to force a recompute.
     */
    Point lastAvailableSizeIncludingScrollBars = null;
    public void resetPreferredSize() {
        lastAvailableSizeIncludingScrollBars = null;
        setPreferredSize();
    }
    
    protected void setPreferredSize() {
        if (lastAvailableSizeIncludingScrollBars!=null && lastAvailableSizeIncludingScrollBars.equals(realParent.getSize())) return;
        lastAvailableSizeIncludingScrollBars = realParent.getSize();
        
        // Determine available size, not including scrollbars, and assuming vert scrolling
        int allAvailableWidth = realParent.getSize().x;
        int vertBarWidth = (realParent.getVerticalBar() == null ? 0 : realParent.getVerticalBar().getSize().x);
        int userAvailableWidth = allAvailableWidth - 2*realParent.getBorderWidth() - vertBarWidth;
        // The width hint is one pixel under the usable width, and SWT.DEFAULT leaves the height
        // free to grow.
        Point preferredSize = getMinPreferredSize( userAvailableWidth - 1, SWT.DEFAULT);
        
        // Content narrower than the usable width is widened to within 4 pixels of it, e.g. 300
        // usable and 150 preferred gives 296.
        if (preferredSize.x < userAvailableWidth - 4) preferredSize.x = userAvailableWidth - 4;
        
        boolean horizScroll = preferredSize.x > userAvailableWidth;
        int horizBarHeight = horizScroll ? (realParent.getHorizontalBar() == null ? 24 : realParent.getHorizontalBar().getSize().y) : 0;
        int height = realParent.getSize().y - 2*realParent.getBorderWidth() - horizBarHeight;
        // When the content fits vertically no vertical bar is needed, so the content fills the
        // height and may also take the width the bar was assumed to use.
        if (preferredSize.y <= height) {
            preferredSize.y = height;
            userAvailableWidth += vertBarWidth;
            if (preferredSize.x < userAvailableWidth) preferredSize.x = userAvailableWidth;
        }
        
        setSize(preferredSize);
    }
    
    protected Point getMinPreferredSize(int wHint, int hHint) {
        return computeSize(wHint, hHint);
    }

    
    /**
     * Passes layoutData onto underlying ScrolledComposite (not this composite) 
     */
    @Override
    public void setLayoutData(Object layoutData) {
        realParent.setLayoutData(layoutData);
    }
    
}
