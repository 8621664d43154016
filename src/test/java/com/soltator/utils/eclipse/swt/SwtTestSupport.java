package com.soltator.utils.eclipse.swt;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The one display of the test JVM, on the test thread, and a wait that keeps it dispatching.
 */
public class SwtTestSupport {

    public static Display display() {
        return Display.getDefault();
    }

    public static Shell shell() {
        Shell shell = new Shell(display());
        shell.setLayout(new FillLayout());
        shell.setSize(400, 300);
        return shell;
    }

    /** dispatches events until the condition holds, failing after the given time */
    public static void waitUntil(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!display().readAndDispatch()) sleepBriefly();
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** dispatches events for the given time */
    public static void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (!display().readAndDispatch()) sleepBriefly();
        }
    }

    private static void sleepBriefly() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
