/*
 * Copies the contents of a JFace MenuManager into native SWT menus, recursing into nested managers
 * so each becomes a cascade item with its own drop-down. Separators become separator items,
 * visible actions become items that run the action when selected, and any other contribution is
 * logged and skipped.
 */
package com.soltator.utils.eclipse.swt;

import java.util.logging.Logger;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class MenuUtils {

	private static final Logger LOG = Logger.getLogger(MenuUtils.class.getName());
	
	public static void buildSwtMenuFromMenuManager(MenuManager sourceParent, MenuItem targetParent) {
		
		// The new Menu is parented to the cascade item and attached to it only after it has been
		// filled.
		Menu menu = new Menu(targetParent);		
		buildSwtMenuFromMenuManager(sourceParent, menu);
		targetParent.setMenu(menu);
		
	}
	public static void buildSwtMenuFromMenuManager(MenuManager sourceParent, final Menu targetMenu) {
		
		for (IContributionItem item : sourceParent.getItems()) {
			
			if (item.isSeparator()) {
				new MenuItem(targetMenu, SWT.SEPARATOR);
			} else if (item instanceof MenuManager) {
				MenuManager menuManagerItem = (MenuManager)item;
				
				MenuItem submenuItem = new MenuItem(targetMenu, SWT.CASCADE);
				submenuItem.setText(menuManagerItem.getMenuText());
				
				buildSwtMenuFromMenuManager((MenuManager)item, submenuItem);
				
			} else if (item instanceof ActionContributionItem) {
				
				// Hidden actions get no item at all.
				if (((ActionContributionItem)item).isVisible()) {
				
					final IAction action = ((ActionContributionItem)item).getAction();
					// Checked and enabled state are read once here, so later changes to the action
					// do not update this item, and an action unchecked at build time becomes a
					// plain item with no check box.
					final MenuItem menuItem = new MenuItem(targetMenu, action.isChecked() ? SWT.CHECK : SWT.NONE);
					
					menuItem.setText(action.getText());
					menuItem.setEnabled(action.isEnabled());
					if (action.isChecked())
						menuItem.setSelection(true);
					
					menuItem.addSelectionListener(new SelectionAdapter() {
						
						public void widgetSelected(SelectionEvent e) { 
							action.run();
						}
						
					});
				}
			} else {
				LOG.severe("Ignoring unrecognised menu item from source menu: "+item);
			}
		}		
	}
}
