/*
 * Checks that the action opens a further instance of a view under a fresh secondary id, and that a
 * failure to show it reaches the caller as a runtime exception. The site and its page are built
 * with java.lang.reflect.Proxy. The site answers only getPage, and the page answers only showView.
 * Any other method called on either throws UnsupportedOperationException, which holds the action
 * to the calls the test expects.
 */
package com.soltator.utils.eclipse.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.junit.Test;

/**
 * The workbench is not run: the action gets a stand-in site whose page records its showView calls.
 */
public class NewDuplicateViewInstanceActionTest {

    /**
     * The page adds each showView argument array to shown before throwing failure, so a failing
     * call is recorded too.
     */
    static IWorkbenchPartSite site(final List<Object[]> shown, final PartInitException failure) {
        final IWorkbenchPage page = (IWorkbenchPage) Proxy.newProxyInstance(IWorkbenchPage.class.getClassLoader(),
                new Class<?>[] { IWorkbenchPage.class }, (proxy, method, args) -> {
                    if (!method.getName().equals("showView")) throw new UnsupportedOperationException(method.getName());
                    shown.add(args);
                    if (failure != null) throw failure;
                    return null;
                });
        return (IWorkbenchPartSite) Proxy.newProxyInstance(IWorkbenchPartSite.class.getClassLoader(),
                new Class<?>[] { IWorkbenchPartSite.class }, (proxy, method, args) -> {
                    if (!method.getName().equals("getPage")) throw new UnsupportedOperationException(method.getName());
                    return page;
                });
    }

    @Test
    public void runCreatesShowsAndActivatesOneNewInstanceAndRethrowsAFailure() {
        SwtTestSupport.display();
        // The display and a WorkbenchPlugin instance are set up before the action runs; the plugin
        // is created only when none exists yet.
        if (WorkbenchPlugin.getDefault() == null) new WorkbenchPlugin();
        List<Object[]> shown = new ArrayList<Object[]>();
        new NewDuplicateViewInstanceAction(site(shown, null), "the.view", "The view").run();
        // Three showView calls, all with the same view id and the same secondary id: create, then
        // make visible, then activate, in that order.
        assertEquals(3, shown.size());
        Object secondaryId = shown.get(0)[1];
        List<Integer> modes = new ArrayList<Integer>();
        for (Object[] args : shown) {
            assertEquals(Arrays.asList("the.view", secondaryId), Arrays.asList(args[0], args[1]));
            modes.add((Integer) args[2]);
        }
        assertEquals(Arrays.asList(IWorkbenchPage.VIEW_CREATE, IWorkbenchPage.VIEW_VISIBLE, IWorkbenchPage.VIEW_ACTIVATE), modes);

        PartInitException failure = new PartInitException("no view");
        try {
            // The checked PartInitException has to reach the caller as the cause of a
            // RuntimeException; fail is reached only if nothing was thrown, and its AssertionError
            // is not caught here.
            new NewDuplicateViewInstanceAction(site(new ArrayList<Object[]>(), failure), "the.view", "The view").run();
            fail();
        } catch (RuntimeException e) {
            assertSame(failure, e.getCause());
        }
    }
}
