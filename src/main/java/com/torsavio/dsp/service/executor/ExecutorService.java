/*
 * Keeps one single-thread executor per queue name, created on first use. Each task is wrapped so
 * the listener hears that it started and then that it ended or failed.
 */
package com.torsavio.dsp.service.executor;

import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs tasks on named queues: each queue has its own background thread and runs one task at a
 * time, in the order they were queued.
 */
public class ExecutorService {
	// queue name -> java.util.concurrent.ExecutorService with one thread
	private Hashtable fQueues = new Hashtable();

	public void execute(final Runnable task, final ExecutorListener listener, final String queueName) {
		java.util.concurrent.ExecutorService queue;
		// Locked so two first calls for the same name cannot create two executors.
		synchronized (fQueues) {
			queue = (java.util.concurrent.ExecutorService) fQueues.get(queueName);
			if (queue == null) {
				queue = Executors.newSingleThreadExecutor(new ThreadFactory() {
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r, "queue-" + queueName);
						// Daemon threads do not keep the process alive just because a queue is
						// idle.
						thread.setDaemon(true);
						return thread;
					}
				});
				fQueues.put(queueName, queue);
			}
		}
		queue.execute(new Runnable() {
			public void run() {
				try {
					listener.taskStarted();
					task.run();
				} catch (Exception e) {
					// taskExecuted is skipped on failure; an exception thrown by taskStarted also
					// lands here, before the task runs.
					listener.taskFailed(e);
					return;
				} catch (Error e) {
					// An Error is wrapped, because the listener only accepts an Exception.
					listener.taskFailed(new Exception(e));
					return;
				}
				listener.taskExecuted();
			}
		});
	}
}
