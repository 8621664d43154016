/*
 * A cell editor that edits nothing and only turns the activation of a cell into a callback. The
 * value given to doSetValue is stored, and activate hands the last stored value to each registered
 * CellListener in the order the listeners were added. doGetValue and getControl return null.
 */
package com.soltator.utils.eclipse.swt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Only handles the event when selected; does not expect value to change.
 * <p>
 * The {@link #doGetValue()} etc methods are not implemented.
 *
 */
public class NotificationCellEditor extends CellEditor {
    public NotificationCellEditor(Composite parent) {
        super(parent);
    }

    public static interface CellListener {
        void onSelected(Object value);
    }
    
    private List<CellListener> listeners = new ArrayList<CellListener>();
    
    @Override
    protected Control createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        return composite;
    }
    
    @Override
    public Control getControl() {
        // Returns null rather than the composite made in createControl, so callers get no control
        // to show or focus.
        return null;
    }
    
    @Override
    protected Object doGetValue() {
        return null;
    }

    @Override
    protected void doSetFocus() {
    }

    /**
     * Null until doSetValue is first called; activate passes it on as it is, null included.
     */
    protected Object lastSelectedValue = null;
    
    @Override
    protected void doSetValue(Object value) {
        lastSelectedValue = value;
    }
    
    @Override
    public void activate() {
        super.activate();
        
        for (final CellListener listener : listeners) {
            // Each listener runs in its own SafeRunnable, so an exception thrown by one listener
            // is handled there and the remaining listeners still run.
            SafeRunnable.run(new SafeRunnable() {
                @Override
                public void run() {
                    listener.onSelected(lastSelectedValue);
                }});
        }
    }

    public NotificationCellEditor addListener(CellListener listener) {
        listeners.add(listener);
        return this; // chaining
    }
        
}
