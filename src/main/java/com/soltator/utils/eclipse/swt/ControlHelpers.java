/*
 * Static helpers for SWT controls: greying controls in and out, selecting a combo item by its
 * text, and finding a fixed-width font by trying family names until one resolves to exactly the
 * name requested.
 */
package com.soltator.utils.eclipse.swt;

import com.soltator.util.Loggers;

import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class ControlHelpers {

	private static Color gray = null;
	private static Color black = null;
	
	public static void enableControls(boolean enabled, Control... controls) {
		for (Control child : controls) {
			// The two system colours are fetched once, from the first control's display, and
			// reused on later calls; system colours belong to the display and are not disposed
			// here.
			if (black == null) {
				Display display = child.getDisplay();
				gray = display.getSystemColor(SWT.COLOR_DARK_GRAY);
				black = display.getSystemColor(SWT.COLOR_BLACK);				
			}
			child.setEnabled(enabled);
			child.setForeground(enabled ? black : gray);
		}
	}
	
    public static void setComboSelection(Combo combo, String selectedItem) {
        // A null item, or one not in the list, leaves the current selection unchanged; with
        // duplicates the first match is selected.
        if (selectedItem != null) {
            String[] items = combo.getItems();
            for (int i = 0; i < items.length; ++i) {
                if (items[i].equals(selectedItem)) {
                    combo.select(i);
                    return;
                }
            }
        }
    }

    private static final Logger LOG = Loggers.getLogger(ControlHelpers.class);
    
    public static Font getFixedWidthFont(Display display, int size) {
        Font font = null;
        int style = SWT.NORMAL;
        // Names are tried in order and the first one that getFont accepts wins; null comes back if
        // none is accepted.
        font = getFont(display, "Monaco", size, style);
        if (font == null) {
            font = getFont(display, "Courier New", size, style);
        }
        if (font == null) {
            font = getFont(display, "Lucida Console", size, style);
        }
        if (font == null) {
            font = getFont(display, "Courier", size, style);
        }
        if (font == null) {
            font = getFont(display, "Bitstream Vera Sans Mono", size, style);
        }
        return font;
    }
    
    public static Font getFont(Display display, String name, int size, int flags) {
        java.awt.Font awtFont = new java.awt.Font(name, java.awt.Font.PLAIN, size);
        // A font whose AWT face name differs from the requested name, ignoring case, is treated as
        // not installed.
        if (awtFont == null || !awtFont.getFontName().equalsIgnoreCase(name))
            return null;
        
        Font font = new Font(display, name, size, flags);
        // The SWT font is checked the same way and disposed on a mismatch so its native handle is
        // not left allocated.
        if (font.getFontData() == null || font.getFontData().length == 0 || !name.equalsIgnoreCase(font.getFontData()[0].getName())) {
            font.dispose();
            return null;
        } else {
            return font;
        }
    }
	
}
