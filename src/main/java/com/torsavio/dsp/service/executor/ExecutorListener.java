/*
 * Defines the callbacks for a task queued on ExecutorService; they are called on that queue's
 * thread.
 */
package com.torsavio.dsp.service.executor;

/**
 * Told when a queued task starts, ends or fails.
 */
public interface ExecutorListener {

	public void taskStarted();

	public void taskExecuted();

	public void taskFailed(Exception e);
}
