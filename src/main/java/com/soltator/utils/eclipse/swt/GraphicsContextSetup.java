/*
 * Pairs a step that configures an SWT GC with a matching step that restores it.
 */
package com.soltator.utils.eclipse.swt;

import org.eclipse.swt.graphics.GC;

public interface GraphicsContextSetup {
	public void setupGc(GC gc);
	public void restoreGc(GC gc);
}
