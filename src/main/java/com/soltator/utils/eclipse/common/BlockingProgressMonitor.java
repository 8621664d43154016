/*
 * Records progress reported through IProgressMonitor so that another thread can wait on it. The
 * reporting calls change the plain fields, and beginTask, done, setCanceled and reset call
 * notifyAll on lock. block waits on that lock, first for the start, then for completion. The reset
 * flag lets a reset wake a waiter and end its wait early. blockAWeeWhile wraps block with fixed
 * timeouts, logs a warning if the task did not finish, and always resets afterwards.
 */
package com.soltator.utils.eclipse.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;

public 
class BlockingProgressMonitor implements IProgressMonitor
{
	private static final Logger LOG = Logger.getLogger (BlockingProgressMonitor.class.getName());
	
	String name = null;
	int totalWork = 0;
	public 
	void beginTask(String name, int totalWork) {
		// Clearing reset here means a reset from an earlier task does not end the wait for this
		// one.
		reset = false;
		
		this.name = name;
		this.totalWork = totalWork;
		isStarted = true;
		isDone = false;
		
		synchronized (lock) { lock.notifyAll (); }
	}
	
	boolean isStarted = false;
	boolean isDone = false;
	public 
	void done() {
		isDone = true;
		synchronized (lock) { lock.notifyAll (); }
	}

	double internalWorked = 0;
	public 
	void internalWorked(double work) {
		// Keeps only the last value given rather than a running total; worked behaves the same
		// way.
		this.internalWorked = work;
	}

	
	boolean isCanceled = false;
	public 
	boolean isCanceled() {
		return isCanceled;
	}

	public 
	void setCanceled(boolean value) {
		isCanceled = value;
		synchronized (lock) { lock.notifyAll (); }
	}

	
	public 
	void setTaskName(String name) {
		this.name = name;
	}
	
	String subTaskName = null;
	public 
	void subTask(String name) {
		this.subTaskName = name;
	}

	int work;
	public 
	void worked(int work) {
		this.work = work;
	}

	
	public 
	String getName() { return name; }
	public 
	String getSubTaskName() { return subTaskName; }
	public 
	int getWork() { return work; }
	public 
	int getTotalWork() { return totalWork; }
	public 
	double getInternalWorked() { return internalWorked; }
	public 
	boolean isDone() { return isDone; }
	public 
	boolean isStarted() { return isStarted; }
	
	/**
	 * Starts true, so a block that has not yet set it back to false does not wait on a fresh
	 * monitor.
	 */
	private 
	boolean reset = true;
	public 
	BlockingProgressMonitor reset() { return reset(null, 0); }
	protected
	BlockingProgressMonitor reset(String name, int totalWork) {
		
		this.name = name;
		this.subTaskName = null;
		this.totalWork = totalWork;
		this.work = 0;
		internalWorked = 0;
		isStarted = false;
		isCanceled = false;
		isDone = false;
		
		// reset is set inside the lock, so a thread in block sees it as soon as notifyAll wakes it
		// and stops waiting.
		synchronized (lock) { reset = true; lock.notifyAll (); }
		
		return this;
	}
		
	Object lock = new Object ();
	
	/**
	 * Waits for the task to start and then to finish; negative times wait indefinitely.
	 * Returns whether the task is done.
	 */
	public 
	boolean block(long timeToWaitForStart, long timeToWaitForDone, boolean resetAfterBlock) throws InterruptedException {
		synchronized (lock) {
	
			// Waiting starts afresh with each call, so a reset made before this call does not end
			// the wait.
			reset = false;
			long startTime = System.currentTimeMillis ();
			long timeLeft = 0;
			
			// The loop re-checks the condition after every wake, whether it comes from a notify, a
			// timeout or a spurious wakeup. With 3000 ms and a task that starts after 1000 ms,
			// timeLeft is about 3000 on entry, the wait ends at the notify, and the loop breaks. A
			// zero timeout skips the wait entirely.
			while ( (timeToWaitForStart < 0) || ((timeLeft = (startTime + timeToWaitForStart)-System.currentTimeMillis ()) > 0)) {
				if (!isStarted() && !reset) {
					if (timeToWaitForStart < 0) {
						// infinite wait
						lock.wait ();
					}
					else {
						if (timeLeft > 0) 
							lock.wait (timeLeft);
					}
				}
				else {
					break;
				}
			}
			
			// The wait for completion runs only once the task has started, and its timer begins
			// only at that point.
			if (isStarted ()) {

				startTime = System.currentTimeMillis ();
				while ( (timeToWaitForDone < 0) || ((timeLeft = (startTime + timeToWaitForDone)-System.currentTimeMillis ()) > 0)) {
					if (!isDone() && !reset) {
						if (timeToWaitForDone < 0) {
							// infinite wait
							lock.wait ();
						}
						else {
							if (timeLeft > 0) 
								lock.wait (timeLeft);
						}
					}
					else {
						break;
					}
				}
			}
			
			boolean done = isDone();
			
			// The result is read before the reset, because the reset clears isDone.
			if (resetAfterBlock) reset();
			
			return done;
		}
	}
	
	public 
	void blockUntilDoneThenReset() throws InterruptedException {
		block(-1, -1, true);
	}

	/**
	 * Blocks for a short while, logs a warning if the task did not finish, then resets
	 */
	public 
    void blockAWeeWhile() {
		try {
			// Allows 3 s for the start and 20 s for completion, and does not reset here so that
			// the checks below can still see the state.
			boolean result = block (3000, 20000, false);
			if (!result || !isDone ()) {
				String msg = null;
				String name = getName ();
				if (name == null) name = "unnamed task";
				// The reset flag is checked first, because a reset also clears isStarted and would
				// otherwise be reported as a start timeout.
				if (reset) {
					msg = "task " + name + " was reset while this thread was waiting";
				}
				else if (!isStarted ()) {
					msg = "timeout while waiting for " + name + " to start";
				}
				else if (!isDone ()) {
					msg = "timeout while waiting for " + name + " to finish";
				}
				else {
					msg = "timeout while waiting for task " + name + " (to do something, not sure what)";
				}
				
				// The new Throwable adds the waiting thread's stack to the warning.
				LOG.log(Level.WARNING, msg, new Throwable(msg));
			}
		}
		catch (InterruptedException e) {
			String name = getName ();
			if (name == null) name = "unnamed task";
			String msg = "task " + name + " was interrupted";

			LOG.log(Level.WARNING, msg, new Throwable(msg));
			// Restores the interrupt status that catching InterruptedException cleared.
			Thread.currentThread ().interrupt ();
			
		}
		
		// Runs after a timeout, an interrupt or success alike, so the monitor is always ready for
		// the next task.
		reset();
    }
}
