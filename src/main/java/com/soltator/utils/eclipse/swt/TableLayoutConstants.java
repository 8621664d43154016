/*
 * Shared constants: integer alignment codes from MIN_ALIGN 0 to MAX_ALIGN 3, where LEFT and TOP
 * are both 0 and RIGHT and BOTTOM are both 3, plus negative double size markers.
 */
package com.soltator.utils.eclipse.swt;

public interface TableLayoutConstants {
	public static final int LEFT = 0;
	public static final int TOP = 0;
	public static final int CENTER = 1;
	public static final int FULL = 2;
	public static final int BOTTOM = 3;
	public static final int RIGHT = 3; 
	public static final double FILL = -1.0;
	public static final double PREFERRED = -2.0;
	public static final double MINIMUM = -3;
	public static final int MIN_ALIGN = 0;
	public static final int MAX_ALIGN = 3;
}
