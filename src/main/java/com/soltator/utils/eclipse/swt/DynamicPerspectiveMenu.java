/*
 * Switches the active page of the currently active workbench window to the perspective picked from
 * the menu, and does nothing when no window or page is active.
 */
package com.soltator.utils.eclipse.swt;

import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.PerspectiveMenu;

public class DynamicPerspectiveMenu extends PerspectiveMenu {

	public static final String ID = "com.soltator.monterey.management.dynamicPerspectives"; //$NON-NLS-1$

	public DynamicPerspectiveMenu() {
		// The no-argument form binds the menu to the window active at construction time, under the
		// fixed ID.
		this(PlatformUI.getWorkbench().getActiveWorkbenchWindow(), ID);
	}
	
	public DynamicPerspectiveMenu(IWorkbenchWindow window, String id) {
		super(window, id);
	}

	@Override
	protected void run(IPerspectiveDescriptor perspective) {
		// The window is looked up again on each run, so the switch applies to whichever window is
		// active when the item is chosen.
		IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (workbenchWindow == null)
			return;
		IWorkbenchPage workbenchPage = workbenchWindow.getActivePage();
		if (workbenchPage != null) {
			workbenchPage.setPerspective(perspective);
		}
	}
}
