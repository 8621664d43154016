package com.soltator.utils.eclipse.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * Spacer has an ideal size, but can be negotiated to a lesser or greater size if it is
 * too small/ample for neighbour widgets.
 * <p>
 * All this is much more convenient and sensible than GridData offers.
 */

public class Spacer extends Composite {

    private GridData layoutData;
    
    public Spacer(Composite parent) {
        // Grabs spare space in both directions by default.
        this(parent, true, true);
    }

    public Spacer(Composite parent, boolean grabX, boolean grabY) {
        super(parent, SWT.NONE);
        layoutData = new GridData(GridData.FILL, GridData.FILL, grabX, grabY);
        setLayoutData(layoutData);
    }

    /**
     * Default ideal size is 30x30.
     */
    SizeComputer sizeComputer = new SizeComputer(30, 30); 

    public SizeComputer getSizeComputer() {
        return sizeComputer;
    }
    
    public Spacer withIdealSize(int idealX, int idealY) {
        // Replaces the computer. Min and max carry over, but the ratio preference and the
        // already-set flags do not.
        sizeComputer = new SizeComputer(sizeComputer, idealX, idealY);
        return this;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#computeSize(int, int, boolean)
     */
    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // The changed flag is ignored; the result depends only on the hints.
        return getSizeComputer().computeSize(wHint, hHint);
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#setBounds(int, int, int, int)
     */
    @Override
    public void setBounds(int x, int y, int width, int height) {
        // Caps the bounds at the max even if the layout offers more space. No minimum is enforced
        // here.
        super.setBounds(x, y, getSizeComputer().getMaxX()>=0 ? (int)Math.min(width, getSizeComputer().getMaxX()) : width,
                getSizeComputer().getMaxY()>=0 ? (int)Math.min(height, getSizeComputer().getMaxY()) : height);
    }

    public Spacer withMaxX(int maxX) {
        getSizeComputer().withMaxX(maxX);
        return this;
    }
    public Spacer withMaxY(int maxY) {
        getSizeComputer().withMaxY(maxY);
        return this;
    }
    public Spacer withMinX(int minX) {
        getSizeComputer().withMinX(minX);
        // Also stored in the GridData, so GridLayout keeps to the minimum too.
        layoutData.minimumWidth = minX;
        return this;
    }
    public Spacer withMinY(int minY) {
        getSizeComputer().withMinY(minY);
        layoutData.minimumHeight = minY;
        return this;
    }

    
}
