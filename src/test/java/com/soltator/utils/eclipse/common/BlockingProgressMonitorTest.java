/*
 * Drives a BlockingProgressMonitor from a second thread started by later, which sleeps first and
 * skips its work if interrupted, while the test thread waits in block.
 */
package com.soltator.utils.eclipse.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BlockingProgressMonitorTest {

    static Thread later(long delayMillis, Runnable work) {
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                return;
            }
            work.run();
        });
        thread.start();
        return thread;
    }

    @Test
    public void blockWaitsForAnotherThreadToBeginAndFinish() throws Exception {
        BlockingProgressMonitor monitor = new BlockingProgressMonitor();
        later(100, () -> {
            monitor.beginTask("copy", 10);
            monitor.worked(10);
            monitor.done();
        });
        // block returns true once the other thread has begun and finished the task within the
        // limits.
        assertTrue(monitor.block(5000, 5000, false));
        assertTrue(monitor.isDone());
    }

    @Test
    public void blockTimesOutWhenTheTaskNeverStarts() throws Exception {
        long start = System.currentTimeMillis();
        // Nothing ever begins, so the first limit of 200 ms ends the wait with false, well under
        // the 5 s second limit.
        assertFalse(new BlockingProgressMonitor().block(200, 5000, false));
        assertTrue(System.currentTimeMillis() - start < 2000);
    }

    @Test
    public void resetFromAnotherThreadEndsTheWait() throws Exception {
        BlockingProgressMonitor monitor = new BlockingProgressMonitor();
        later(100, monitor::reset);
        long start = System.currentTimeMillis();
        // Even with both limits at -1, a reset from the other thread ends the wait with false.
        assertFalse(monitor.block(-1, -1, false));
        assertTrue(System.currentTimeMillis() - start < 2000);
    }
}
