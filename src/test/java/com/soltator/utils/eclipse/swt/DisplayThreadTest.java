/*
 * Checks that the display helpers move work from a background thread onto the display thread,
 * return its value or its exception, run a burst of refreshes once, and use the caller's thread
 * when no workbench runs. Most tests start the work in a second thread while the test thread keeps
 * dispatching events, so work sent to the display can run while the other thread waits for it. The
 * last test joins instead, because its other thread only queues work and never waits on the
 * display.
 */
package com.soltator.utils.eclipse.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Display;
import org.junit.Test;

public class DisplayThreadTest {

    /**
     * The display comes from Display.getDefault, and these tests rely on its thread being the test
     * thread.
     */
    final Display display = SwtTestSupport.display();

    /** runs the work in a new thread, dispatching display events until it ends */
    void fromAnotherThread(Runnable work) throws InterruptedException {
        Thread thread = new Thread(work);
        thread.start();
        // Fails the test if the other thread is still alive after 5 seconds.
        SwtTestSupport.waitUntil("the other thread", 5000, () -> !thread.isAlive());
    }

    @Test
    public void displayAsyncRunsWorkOnTheDisplayThread() throws Exception {
        // A copy-on-write list, since the tasks add to it on the display thread while the test
        // thread reads its size.
        final List<Thread> ranOn = new CopyOnWriteArrayList<Thread>();
        fromAnotherThread(() -> {
            DisplayAsync.runInDisplayThread(() -> ranOn.add(Thread.currentThread()));
            new DisplayAsync() {
                public void run() { ranOn.add(Thread.currentThread()); }
            }.runInDisplayThreadWithDelay(100);
        });
        // The delayed task needs at least 100 ms, so the test waits for both entries instead of
        // asserting at once.
        SwtTestSupport.waitUntil("both tasks", 3000, () -> ranOn.size() == 2);
        assertEquals(List.of(display.getThread(), display.getThread()), ranOn);
    }

    @Test
    public void executeSyncDisplayReturnsTheValueOrRethrows() throws Exception {
        final AtomicReference<Object> outcome = new AtomicReference<Object>();
        fromAnotherThread(() -> {
            try {
                outcome.set(DisplayHelpers.executeSyncDisplay(() -> Thread.currentThread()));
            } catch (Exception e) {
                outcome.set(e);
            }
        });
        assertSame(display.getThread(), outcome.get());

        // The very same exception object has to come back, not a wrapper, because assertSame
        // compares identity.
        final IllegalStateException thrown = new IllegalStateException("in the display thread");
        fromAnotherThread(() -> {
            try {
                outcome.set(DisplayHelpers.executeSyncDisplay(() -> { throw thrown; }));
            } catch (Exception e) {
                outcome.set(e);
            }
        });
        assertSame(thrown, outcome.get());
    }

    @Test
    public void reRunnableTaskRunsABurstOnce() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        // Five refresh calls in a row from one thread collapse into a single run on the display
        // thread.
        final DisplayHelpers.ReRunnableDisplayTask task = new DisplayHelpers.ReRunnableDisplayTask(runs::incrementAndGet);
        fromAnotherThread(() -> {
            for (int i = 0; i < 5; i++) task.refresh();
        });
        // 200 ms of dispatching gives any queued runs time to happen before the count is read.
        SwtTestSupport.pump(200);
        assertEquals(1, runs.get());
    }

    @Test
    public void withoutAWorkbenchWorkRunsInTheCallersThread() throws Exception {
        final AtomicReference<Thread> caller = new AtomicReference<Thread>(), ranOn = new AtomicReference<Thread>();
        fromAnotherThread(() -> {
            caller.set(Thread.currentThread());
            // No workbench runs here, so the work runs directly in the calling thread.
            DisplayHelpers.executeSyncDisplayIfWorkbench(() -> ranOn.set(Thread.currentThread()));
        });
        assertSame(caller.get(), ranOn.get());
    }

    @Test
    public void readAllSystemQueueDispatchesOnlyOnTheDisplayThread() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        // The other thread queues a task and then calls readAllSystemQueue; the count is still
        // zero after the join, so that call dispatched nothing off the display thread.
        Thread other = new Thread(() -> {
            display.asyncExec(runs::incrementAndGet);
            DisplayHelpers.readAllSystemQueue(display);
        });
        other.start();
        other.join();
        assertEquals(0, runs.get());
        // On the display thread the same call runs the queued task exactly once.
        DisplayHelpers.readAllSystemQueue(display);
        assertTrue(runs.get() == 1);
    }
}
