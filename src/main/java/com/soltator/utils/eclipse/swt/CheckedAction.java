/*
 * Toggle action whose checked state mirrors the public enabled flag; each run flips it and refresh
 * calls onEnabled or onDisabled, also once from the constructor with the initial value.
 */
package com.soltator.utils.eclipse.swt;

import org.eclipse.jface.action.Action;

public abstract class CheckedAction extends Action {

    public boolean enabled;

    public CheckedAction(String name, boolean initialEnablement) {
        super(name);
        enabled = initialEnablement;
        refresh();
    }

    @Override
    public void run() {
        toggle();
    }

    public void toggle() {
        this.enabled = !enabled;
        refresh();
    }

    public void refresh() {
        setChecked(enabled);
        if (enabled) {
            onEnabled();
        } else {
            onDisabled();
        }
    }
    
    public abstract void onEnabled();
    
    public abstract void onDisabled();
    
}
