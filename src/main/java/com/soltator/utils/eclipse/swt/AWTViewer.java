/*
 * Hosts AWT content inside an SWT widget tree as a JFace viewer. The constructor creates an
 * embedded composite under the given parent and binds an AWT frame to it. Callers add AWT
 * components to the frame from getAWTFrame, and getControl hands the composite to SWT layout code.
 * A resize listener keeps the frame's size equal to the composite's. The input is only stored and
 * returned.
 */
package com.soltator.utils.eclipse.swt;

import java.awt.Frame;
import java.awt.GridLayout;
import java.util.logging.Logger;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class AWTViewer extends Viewer {

    private static final Logger LOG = Logger.getLogger(AWTViewer.class.getName());

    Composite parent;
    Composite swtComposite;
    Frame awtFrame;

    Object input;

    public AWTViewer(Composite parent) {
        super();

        this.parent = parent;

        FillLayout fillLayout = new FillLayout();
        fillLayout.marginHeight = 0;
        fillLayout.marginWidth = 0;
        fillLayout.spacing = 0;
        // The parent's existing layout is replaced with a margin-free FillLayout so the embedded
        // composite takes all of its area.
        parent.setLayout(fillLayout);

        // SWT.EMBEDDED is what lets SWT_AWT.new_Frame attach an AWT frame to this composite below.
        swtComposite = new Composite(parent, SWT.EMBEDDED);

        fillLayout = new FillLayout();
        fillLayout.marginHeight = 0;
        fillLayout.marginWidth = 0;
        fillLayout.spacing = 0;
        swtComposite.setLayout(fillLayout);

        swtComposite.setLocation(0, 0);

        awtFrame = SWT_AWT.new_Frame(swtComposite);
        awtFrame.setLocation(0, 0);

        swtComposite.addControlListener(new ControlListener() {
            @Override
            public void controlMoved(ControlEvent e) {
            }

            @Override
            public void controlResized(ControlEvent e) {
                // Copies the new composite size onto the frame and validates it so the AWT layout
                // re-runs at that size.
                awtFrame.setSize(swtComposite.getSize().x, swtComposite.getSize().y);
                awtFrame.setLocation(0, 0);
                awtFrame.validate();
            }
        });

        // A one-cell grid makes a single AWT component added to the frame fill it.
        GridLayout gridLayout = new GridLayout(1, 1);
        awtFrame.setLayout(gridLayout);
    }

    @Override
    public Control getControl() {
        return swtComposite;
    }

    public Frame getAWTFrame() {
        return awtFrame;
    }

    @Override
    public void refresh() {
    }

    @Override
    public Object getInput() {
        return input;
    }

    @Override
    public void setInput(Object input) {
        this.input = input;
    }

    @Override
    public ISelection getSelection() {
        return null;
    }

    @Override
    public void setSelection(ISelection selection, boolean reveal) {
    }

}
