/*
 * Opens another instance of an existing workbench view, so the same view can be shown twice side
 * by side. The constructors capture the part site and the view id. Each run picks a fresh random
 * secondary id, so the page makes a new instance instead of reusing one that is already open.
 */
package com.soltator.utils.eclipse.swt;

import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.exception.ExceptionUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.WorkbenchPlugin;

public class NewDuplicateViewInstanceAction extends Action {

    private IWorkbenchPartSite site;
    private String viewId;

    private static final Logger LOG = Loggers.getLogger(NewDuplicateViewInstanceAction.class);
    
    public NewDuplicateViewInstanceAction(IViewPart part) {
        this(part.getViewSite(), part.getViewSite().getId(), part.getTitle());
    }

    public NewDuplicateViewInstanceAction(IWorkbenchPartSite site, String viewId, String targetViewName) {
        super("New View");
        this.site = site;
        this.viewId = viewId;
        setToolTipText("Open a new instance of this view");
        // we could install our own image if we prefer
        setImageDescriptor(WorkbenchPlugin.getDefault().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_NEW_WIZARD));
    }
    
    @Override
    public void run() {
        try {
            String secondaryId = StringUtils.makeRandomId(4);
            // The same secondary id is passed to all three calls, so they act on the one new
            // instance: first it is created, then made visible, then activated.
            site.getPage().showView(viewId, secondaryId, IWorkbenchPage.VIEW_CREATE);
            site.getPage().showView(viewId, secondaryId, IWorkbenchPage.VIEW_VISIBLE);
            site.getPage().showView(viewId, secondaryId, IWorkbenchPage.VIEW_ACTIVATE);
        } catch (PartInitException e) {
            // Action.run cannot declare PartInitException, so the failure is logged with its cause
            // and then handed to ExceptionUtils.throwRuntime, whose result is thrown.
            LOG.log(Level.WARNING, "error creating duplicate of view: "+e, e);
            throw ExceptionUtils.throwRuntime(e);
        }
    }
}
