/*
 * Wraps one label in a one-column grid with no margins, so its text wraps to the width the parent
 * gives rather than growing to its natural width. Size queries and the text, image and alignment
 * accessors all forward to the inner label.
 */
package com.soltator.utils.eclipse.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class WrappedLabel extends Composite {

    private Label delegate;

    public WrappedLabel(Composite parent, int style) {
        super(parent, SWT.NONE);
        
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        
        setLayout(layout);
        
        // SWT.WRAP is added to whatever style the caller passes, while the composite itself uses
        // SWT.NONE.
        delegate = new Label(this, style|SWT.WRAP);

        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        // zero width hint lets the label take the available width and wrap
        gd.widthHint = 0;
        delegate.setLayoutData(gd);
        
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        return delegate.computeSize(wHint, hHint, changed);
    }

    @Override
    public Point computeSize(int wHint, int hHint) {
        return delegate.computeSize(wHint, hHint);
    }

    public int getAlignment() {
        return delegate.getAlignment();
    }

    public Image getImage() {
        return delegate.getImage();
    }

    public String getText() {
        return delegate.getText();
    }

    public void setAlignment(int alignment) {
        delegate.setAlignment(alignment);
    }

    public void setImage(Image image) {
        delegate.setImage(image);
    }

    public void setText(String string) {
        delegate.setText(string);
    }
}
