package com.soltator.utils.eclipse.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;

/** 
 * GUI conventions about sashes are got wrong a lot of the time; this allows them to be set
 * with a consistent practice.
 */
public class Sashes {

    /**
     * Add listeners to ensure that when window is taller than it is wide, it is a vertical
     * sash, and when wider than tall, it is horizontal.
     */
    public static void updateSashOrientationAutomatically(final SashForm sash) {
        // A ratio of 1 gives a vertical sash when taller than wide and a horizontal one when wider
        // than tall.
        updateSashOrientationAutomatically(sash, 1d);
    }
    
    public static void updateSashOrientation(final SashForm sash) {
        updateSashOrientation(sash, 1d);
    }

    /**
     * Add listeners to ensure that when height*ratioWidthToHeight exceeds the width, it is a vertical
     * sash, and when the width exceeds that it is horizontal.
     */
    public static void updateSashOrientationAutomatically(final SashForm sash,
            double ratioWidthToHeight) {

        // Orientation is re-evaluated on every resize; moves are ignored.
        sash.addControlListener(new ControlListener() {
            @Override
            public void controlResized(ControlEvent e) {
                updateSashOrientation(sash, ratioWidthToHeight);
            }
            @Override
            public void controlMoved(ControlEvent e) {}
        });

        // Applied once now as well, so the current size takes effect without waiting for a resize.
        updateSashOrientation(sash, ratioWidthToHeight);

    }

    /**
     * Change the orientation (vertical/horizontal) of the sash container
     * to whichever choice is likely to leave components displaying 
     * best, comparing HEIGHT*ratio with WIDTH.
     * For example a ratio of 1.0 will mean the orientation is vertical if tall and horizontal if wide.
     * A ratio of 2 will mean the orientation is horizontal only if the width is more than 2x the height.
     */
    public static void updateSashOrientation(final SashForm sash,
            double ratioWidthToHeight) {

        Point size = sash.getSize();
        // Example: a 300x200 sash with ratio 2 gives 400 > 300, so vertical; with ratio 1 it gives
        // 200 < 300, so horizontal. When the two sides are equal, including a 0x0 size before
        // layout, the orientation is left unchanged.
        if (size.y * ratioWidthToHeight > size.x) {
            sash.setOrientation(SWT.VERTICAL);
        } else if (size.y * ratioWidthToHeight < size.x) {
            sash.setOrientation(SWT.HORIZONTAL);
        }

    }

}
