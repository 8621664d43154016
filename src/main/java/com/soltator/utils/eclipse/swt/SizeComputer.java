/*
 * Computes a widget's preferred size from an ideal size, optional minimum and maximum bounds on
 * each axis, and a mode for keeping the ideal width-to-height ratio. Bounds and the mode are set
 * through chained with-calls. computeSize snaps the width and height hints to those bounds, fills
 * in an unset hint, and, when the ratio is forced, shrinks one side to fit the ratio. Call order
 * matters: forcing the ratio derives the other axis's bounds from whichever bound was set
 * explicitly, both at the moment of forcing and for bounds set afterwards.
 */
package com.soltator.utils.eclipse.swt;

import com.soltator.util.Loggers;

import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;

/** computes the size recommended for a widget on layout, following our own rules, with ideal, minimum and maximum sizes */
public class SizeComputer {

    private static final Logger LOG = Loggers.getLogger(SizeComputer.class);
    
    double minX = 5, minY = 5;
    double idealX, idealY;
    /**
     * A negative maximum means no maximum; computeSize and Spacer clamp only when the maximum is 0
     * or more.
     */
    double maxX = -1, maxY = -1;
    /**
     * Forced keeps the returned point on the ideal ratio; preferred only uses the ratio to fill in
     * an unset hint. withRatioPreservedForced sets both flags.
     */
    boolean forcePreserveRatio = false;
    boolean preferPreserveRatio = false;
    
    public SizeComputer(double idealX, double idealY) {
        this.idealX = idealX;
        this.idealY = idealY;
    }
    
    /**
     * Keeps the other computer's min, max and forced flag exactly as they were; they are not
     * rescaled to the new ideal.
     */
    public SizeComputer(SizeComputer copyFrom, int newIdealX, int newIdealY) {
        this.idealX = newIdealX;
        this.idealY = newIdealY;
        minX = copyFrom.minX;
        minY = copyFrom.minY;
        maxX = copyFrom.maxX;
        maxY = copyFrom.maxY;
        forcePreserveRatio = copyFrom.forcePreserveRatio;
    }

    public SizeComputer withRatioPreservedOff() {
        forcePreserveRatio = false;
        preferPreserveRatio = false;
        return this;
    }
    
    public SizeComputer withRatioPreservedPreferred() {
        forcePreserveRatio = false;
        preferPreserveRatio = true;
        return this;
    }
    
    public SizeComputer withRatioPreservedForced() {
        // forcing the ratio means min and max are derived from whichever dimension was set explicitly
        forcePreserveRatio = true;
        preferPreserveRatio = true;
        assert !(setMinY && setMinX) : "cannot set both min X and min Y if ratio is preserved";
        if (setMinX) {
            minY = idealY * minX /idealX;
        } else {
            // With no explicit min this rescales the default min Y of 5, e.g. an ideal of 100x50
            // gives a min X of 10.
            minX = idealX * minY /idealY;
        }
        if (setMaxX) {
            maxY = idealY * maxX /idealX;
        } else {
            // With no explicit max, maxY is -1, so an ideal of 100x50 gives maxX = 100*-1/50 = -2,
            // which is still negative and so still means no maximum.
            maxX = idealX * maxY /idealY;
        }
        return this;
    }
    
    public boolean isRatioPreservedForced() {
        return forcePreserveRatio;
    }
    public boolean isRatioPreservedPreferred() {
        return preferPreserveRatio;
    }
    
    public double getIdealX() { return idealX; }
    public double getIdealY() { return idealY; }
    
    /**
     * Record which bounds were set explicitly, so that ratio forcing knows which axis to derive
     * from, and so that assertions (checked only when enabled) reject setting a bound twice.
     */
    boolean setMinX = false, setMinY = false;
    
    public SizeComputer withMinX(double minX) {
        assert minX <= idealX : "cannot set min to greater than ideal";
        assert !setMinX : "already set min X";
        this.minX = minX;
        setMinX = true;
        if (forcePreserveRatio) {
            assert !setMinY : "cannot set both min X and min Y if ratio is preserved";
            // E.g. an ideal of 100x50 with a min X of 40 gives a min Y of 50*40/100 = 20.
            minY = idealY * minX /idealX;
            assert minY <= idealY : "cannot set min X to value which causes min Y to be greater than ideal";
        }
        return this;
    }
    public SizeComputer withMinY(double minY) {
        assert !setMinY : "already set min Y";
        assert minY <= idealY : "cannot set min to greater than ideal";
        this.minY = minY;
        setMinY = true;
        if (forcePreserveRatio) {
            assert !setMinX : "cannot set both min X and min Y if ratio is preserved";
            minX = idealX * minY /idealY;
            assert minX <= idealX : "cannot set min Y to value which causes min X to be greater than ideal";
        }
        return this;
    }
    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    
    boolean setMaxX = false, setMaxY = false;
    
    public SizeComputer withMaxX(double maxX) {
        assert !setMaxX : "already set max X";
        assert maxX >= idealX : "cannot set max to less than ideal";
        this.maxX = maxX;
        setMaxX = true;
        if (forcePreserveRatio) {
            assert !setMaxY : "cannot set both max X and max Y if ratio is preserved";
            // E.g. an ideal of 100x50 with a max X of 300 gives a max Y of 150.
            maxY = idealY * maxX /idealX;
            assert maxY >= idealY : "cannot set max X to value which causes max Y to be less than ideal";
        }
        return this;
    }
    public SizeComputer withMaxY(double maxY) {
        assert !setMaxY : "already set max Y";
        assert maxY >= idealY : "cannot set max to less than ideal";
        this.maxY = maxY;
        setMaxY = true;
        if (forcePreserveRatio) {
            assert !setMaxX : "cannot set both max X and max Y if ratio is preserved";
            maxX = idealX * maxY /idealY;
            assert maxX >= idealX : "cannot set max Y to value which causes max X to be less than ideal";
        }
        return this;
    }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    
    public Point computeSize(int wHint, int hHint) {
        if (wHint==SWT.DEFAULT && hHint==SWT.DEFAULT) {
            // they don't know what they want; give them the ideal size
            return new Point((int)idealX, (int)idealY);
        }
        
        // snap to max and min
        if (wHint!=SWT.DEFAULT && wHint < getMinX()) wHint = (int)getMinX();
        if (hHint!=SWT.DEFAULT && hHint < getMinY()) hHint = (int)getMinY();
        // These checks do not test for SWT.DEFAULT, but SWT.DEFAULT is -1, so it is never above a
        // max of 0 or more.
        if (getMaxX()>=0 && wHint > getMaxX()) wHint = (int)getMaxX(); 
        if (getMaxY()>=0 && hHint > getMaxY()) hHint = (int)getMaxY();
        
        // fill out any default values with our computed ideal (either ratio or ideal)
        if (wHint==SWT.DEFAULT) { 
            // E.g. an ideal of 100x50 with the ratio preferred and hHint 30 gives wHint =
            // 100/50*30 = 60; without the preference the width falls back to the ideal 100.
            wHint = isRatioPreservedPreferred() ? (int)(idealX/idealY*hHint) : (int)idealX;
        } else if (hHint==SWT.DEFAULT) {
            hHint = isRatioPreservedPreferred() ? (int)(idealY/idealX*wHint) : (int)idealY;
        }
        
        // preserve ratio (if required)
        if (isRatioPreservedForced()) {
            // The side that is too large for the ratio is reduced. E.g. an ideal of 100x50 with
            // hints 60x40: 60 < 40*100/50 = 80, so hHint becomes 60*50/100 = 30, giving 60x30.
            if (wHint < hHint*idealX/idealY)
                hHint = (int)(wHint*idealY/idealX);
            else
                wHint = (int)(hHint*idealX/idealY);
        }
            
        return new Point(wHint, hHint);
    }

    @Override
    public String toString() {
        // The identity string followed by the ideal, max and min pairs, for logging.
        return super.toString()+"[ideal="+idealX+","+idealY+";max="+maxX+","+maxY+";min="+minX+","+minY+"]";
    }
}
