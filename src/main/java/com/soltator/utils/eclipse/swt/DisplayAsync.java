/*
 * Runs work on the SWT UI thread, optionally after a delay, wrapping each task so that late starts
 * and long runs are logged and exceptions are logged rather than thrown. Subclasses supply run and
 * use the instance methods; other code passes any Runnable to the static ones.
 */
package com.soltator.utils.eclipse.swt;

import com.soltator.util.TimeUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;

public abstract class DisplayAsync implements Runnable {

    private static final Logger LOG = Logger.getLogger(DisplayAsync.class.getName());
    
    public static final long LOG_IF_LAG_DELAY = 3000;
    
    public void runInDisplayThread() {
        runInDisplayThread(this);
    }
    
    public void runInDisplayThreadWithDelay(int millis) {
        runInDisplayThreadWithDelay(this, millis);
    }
    
    public static void runInDisplayThread(Runnable r) {
        runInDisplayThreadWithDelay(r, 0);
    }
    
    public static void runInDisplayThreadWithDelay(final Runnable r, final int delayMillis) {
        final Runnable task = new Runnable() {
            // Captured when the wrapper is built, so lag is measured from submission, including
            // the asyncExec hop when called off the UI thread.
            final long displayTaskSubmitTime = System.currentTimeMillis();
            public void run() {
                try {
                    long displayTaskStartTime = System.currentTimeMillis(); 
                    // Warns only when the start is at least 3000 ms later than scheduled; for
                    // example, a 500 ms delay started 4000 ms after submission logs a 3500 ms lag.
                    if (displayTaskStartTime - displayTaskSubmitTime  >= delayMillis+LOG_IF_LAG_DELAY) {
                        LOG.warning("DisplayAsync task took "+TimeUtils.makeTimeString(displayTaskStartTime-displayTaskSubmitTime-delayMillis)+" before starting "+r+
                                (delayMillis>0 ? " (in addition to "+TimeUtils.makeTimeString(delayMillis)+" scheduled delay)" : ""));
                    }
                    r.run();
                    if (System.currentTimeMillis() - displayTaskSubmitTime >= delayMillis+LOG_IF_LAG_DELAY) {
                        LOG.warning("DisplayAsync task took "+TimeUtils.makeTimeString(System.currentTimeMillis()-displayTaskSubmitTime-delayMillis)+
                                " ("+TimeUtils.makeTimeString(System.currentTimeMillis()-displayTaskStartTime)+" executing) to finish submission "+r);
                    }
                    
                } catch (Exception e) {
                    // Exceptions after the display is gone are dropped silently; a disposed-widget
                    // error is logged without its stack trace, and any other error is logged with
                    // it.
                    if (Display.getDefault().isDisposed()) {
                        // ignore
                        return;
                    }
                    if ("widget is disposed".equalsIgnoreCase(e.getMessage())) {
                        LOG.info("DisplayAsync couldn't run "+r+" ("+e+")");
                    } else {
                        LOG.log(Level.INFO, "DisplayAsync couldn't run "+r+" ("+e+")", e);
                    }
                }
            }
        };
        
        if (delayMillis <= 0) {
            // On the UI thread with no delay, the task runs inline before this method returns;
            // from another thread it is queued with asyncExec.
            if (Display.getCurrent() == null) {
                Display.getDefault().asyncExec(task);
            } else {
                task.run();
            }
        } else {
            if (Display.getCurrent() == null) {
                // timerExec has to be called on the UI thread, so from other threads the call is
                // first handed over with asyncExec.
                Display.getDefault().asyncExec(new Runnable() {
                        @Override public void run() {
                            Display.getDefault().timerExec(delayMillis, task);
                        }});
            } else {
                Display.getDefault().timerExec(delayMillis, task);
            }
        }
    }
}
