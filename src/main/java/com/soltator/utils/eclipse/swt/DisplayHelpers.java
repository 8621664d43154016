package com.soltator.utils.eclipse.swt;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class DisplayHelpers {

    private static final Logger LOG = Logger.getLogger(DisplayHelpers.class.getName());

    /**
     * Manages batching of display refresh / updates.
     * <p>
     * If the previous run was longer ago than the configured delay, simply runs it. 
     * However if several calls are made while a run is still pending, only one call will be made.
     * Also if calls happen within the configured delay of the last run, the run is postponed
     * until that delay has passed. 
     * This avoids overloading the display / graphics engine.
     */
    public static class ReRunnableDisplayTask {
        final Runnable target;
        final AtomicBoolean refreshPending = new AtomicBoolean(false);
        volatile long lastRun = -1;
        private final int delayMillis;

        public ReRunnableDisplayTask(Runnable target) {
            this(target, -1);
        }
        public ReRunnableDisplayTask(Runnable target, int maxFrequencyMillis) {
            this.target = target;
            this.delayMillis = maxFrequencyMillis;
        }
        public void refresh() {
            // Only the caller that flips the flag from false to true schedules a run. Calls made
            // while a run is pending are dropped, so a burst of refreshes collapses into one run.
            if (!refreshPending.compareAndSet(false, true)) return;
            
            // lastRun starts at -1, so the first call sees a huge gap and runs at once. For
            // example, with a 500 ms delay and the last run 200 ms ago, the run waits 300 ms.
            long sinceLast = System.currentTimeMillis() - lastRun;
            final int delayThisTime;
            // With the default delay of -1, the gap is always larger, so the run is never
            // postponed.
            if (sinceLast>delayMillis) delayThisTime = -1;
            else  delayThisTime = (int) (delayMillis - sinceLast); 
            
            final Runnable r = new Runnable() {
                public void run() {
                    // The flag is cleared before target runs, so a refresh() made during
                    // target.run() schedules a new run instead of being lost.
                    if (!refreshPending.compareAndSet(true, false)) return;
                    lastRun = System.currentTimeMillis();
                    target.run();
                }
            };
            
            if (delayThisTime <= 0) {
                executeDisplay(r);
                
            } else {
                // timerExec has to be called on the display thread, so scheduling the timer is
                // itself routed through executeDisplay.
                executeDisplay(new Runnable() {
                    public void run() {
                        Display.getDefault().timerExec(delayThisTime, r);
                    }
                });
            }
        }
    }

    /**
     * Runs inline on a display thread, otherwise queues the work asynchronously. If the display is
     * disposed, the task is logged and skipped, and scheduling errors are logged rather than
     * thrown.
     */
    public static void executeDisplay(final Runnable r) {
        if (Display.getCurrent() != null) {
            r.run();
        } else {
            final Display defaultDisplay = Display.getDefault();
            if (defaultDisplay.isDisposed()) {
                if (LOG.isLoggable(Level.INFO))
                    LOG.log(Level.INFO, "skipping display task because display is disposed: " + r, new Throwable(
                            "display task skipped after shutdown"));
            } else {
                try {
                    defaultDisplay.asyncExec(r);
                } catch (Exception e) {
                    // Handle display being disposed during the call to execute
                    if (defaultDisplay.isDisposed()) {
                        if (LOG.isLoggable(Level.INFO))
                            LOG.log(Level.INFO, "skipping display task because display is disposed: " + r, e);
                    } else {
                        LOG.log(Level.SEVERE, "skipping display task due to unexpected error scheduling it: " + r, e);
                    }
                }
            }
        }
    }

    /**
     * Exceptions thrown in the display thread are caught there and rethrown to this caller. If the
     * task was skipped because the display is disposed, the result is null.
     */
    public static <T> T executeSyncDisplay(final Callable<T> c) throws Exception {
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Exception> exception = new AtomicReference<Exception>();
        executeSyncDisplay(new Runnable() {
            public void run() {
                try {
                    result.set(c.call());
                } catch (Exception e) {
                    LOG.log(Level.INFO, "Problem executing work in display thread", e);
                    exception.set(e);
                }
            }

            // Delegates to the callable so that skip and error log messages name the real work.
            @Override
            public String toString() {
                return c.toString();
            }
        });
        if (exception.get() != null)
            throw exception.get();
        return result.get();
    }

    /**
     * Blocks until r has run, unless the display is disposed, in which case r never runs and the
     * call returns.
     */
    public static void executeSyncDisplay(final Runnable r) {
        if (Display.getCurrent() != null) {
            r.run();
        } else {
            if (Display.getDefault().isDisposed()) {
                if (LOG.isLoggable(Level.INFO))
                    LOG.log(Level.INFO, "skipping display task because display is disposed: " + r, new Throwable(
                            "display task skipped after shutdown"));
            } else {
                try {
                    Display.getDefault().syncExec(r);
                } catch (Exception e) {
                    // Handle display being disposed during the call to execute
                    if (Display.getDefault().isDisposed()) {
                        if (LOG.isLoggable(Level.INFO))
                            LOG.log(Level.INFO, "skipping display task because display is disposed: " + r, e);
                    } else if (Display.getDefault() == null) {
                        LOG.log(Level.WARNING,
                                "skipping display task because no display is available (display is null): " + r,
                                new Throwable("display task skipped when display null"));
                    } else {
                        LOG.log(Level.SEVERE, "skipping display task due to unexpected error scheduling it: " + r, e);
                    }
                }
            }
        }
    }

    /**
     * Helper to keep reading and dispatching messages from the {@link Display}'s system queue.
     * 
     * Stops doing so when there is nothing more to dispatch.
     */
    public static void readAllSystemQueue(Display display) {
        // Dispatching is only allowed on the display's own thread; from any other thread, or with
        // a null display, this does nothing.
        if (display == null || display.getThread() != Thread.currentThread())
            return;

        while (true) {
            try {
                // readAndDispatch returns false once there is nothing left to dispatch.
                if (!display.readAndDispatch())
                    return;
            } catch (SWTException swtExc) {
                // SWT.ERROR_IO ends the reading quietly; anything else is rethrown
                if (swtExc.code == SWT.ERROR_IO) {
                    return;
                }
                throw swtExc;
            }
        }
    }

    /**
     * If the {@link PlatformUI} is running, run in display thread; else run it in the current thread...
     */
    public static void executeSyncDisplayIfWorkbench(final Runnable runnable) {
        // Either branch runs the work synchronously before this method returns.
        if (PlatformUI.isWorkbenchRunning()) {
            DisplayHelpers.executeSyncDisplay(runnable);
        } else {
            // TODO could call DisplayHelpers.readAllSystemQueue(display) in the loop instead
            runnable.run();
        }
    }
}
