/*
 * requestNetwork loops over attempts. Each attempt starts a daemon worker thread that calls
 * runNetwork and stores any Throwable in a one-slot array. waitFor joins that worker in short
 * slices while polling the interrupt requestor, and abandon gives up on the attempt. fWorker is
 * the state shared between the caller and the worker, guarded by this object's lock: the caller
 * sets and clears it, and the worker reads it through isCallerActive. Set the connection
 * properties and the requestor before calling requestNetwork.
 */
package com.torsavio.syncml.sdk.am;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.transport.ConnectionTimeoutException;
import com.torsavio.syncml.sdk.transport.TransportException;

/**
 * Runs a client's network exchange (runNetwork) on a worker thread, under a timeout, with
 * retries, and stoppable through an InterruptRequestor.
 * <p>
 * requestNetwork makes up to 1 + retries attempts. An attempt that fails with detail 1 (the
 * connection failed or was lost) or that passes the timeout is retried after the retry delay;
 * any other TransportException (an HttpException, a WSG error) ends the request at once. The
 * caller polls the InterruptRequestor while it waits; a request to interrupt calls closeNetwork
 * and throws OperationCancelledException. The caller does not wait for an attempt it gave up on
 * (timeout or cancel): that attempt sees isCallerActive() false from then on and must write no
 * more results.
 */
public abstract class NetworkConnection {

    /**
     * Milliseconds between polls, so a cancel takes effect about 0.1 s after it is requested, plus
     * the time isInterruptRequested itself takes.
     */
    private static final long POLL_INTERVAL = 100;

    private InterruptRequestor fInterruptRequestor;
    /**
     * The defaults allow 4 attempts in all: 3 retries, 5 seconds apart, each allowed 110 seconds.
     */
    private int fRetries = 3;
    private int fRetryDelay = 5;
    private int fTimeout = 110;
    // the worker thread of the attempt the caller is waiting for, null when none
    private Thread fWorker;

    public void setInterruptRequestor(InterruptRequestor interruptRequestor) {
        this.fInterruptRequestor = interruptRequestor;
    }

    /**
     * @param retries number of attempts after the first one
     * @param retryDelay seconds between attempts
     * @param timeout seconds one attempt may take
     */
    public void setConnectionProperties(int retries, int retryDelay, int timeout) {
        this.fRetries = retries;
        this.fRetryDelay = retryDelay;
        this.fTimeout = timeout;
    }

    protected void requestNetwork() throws TransportException, OperationCancelledException {
        TransportException failure = null;
        // With 3 retries, attempts 0 to 3 run, and the retry delay comes before attempts 1, 2 and
        // 3 only.
        for (int attempt = 0; attempt <= fRetries; attempt++) {
            if (attempt > 0) {
                waitFor(System.currentTimeMillis() + fRetryDelay * 1000L, null);
            }
            // An array because the anonymous Runnable can only write to an effectively final
            // variable. It is read only after join has returned, which makes the worker's write
            // visible.
            final Throwable[] outcome = new Throwable[1];
            Thread worker = new Thread(new Runnable() {
                public void run() {
                    try {
                        runNetwork();
                    } catch (Throwable t) {
                        outcome[0] = t;
                    }
                }
            }, "NetworkConnection");
            // Daemon, so an abandoned attempt still blocked in I/O does not keep the JVM running.
            worker.setDaemon(true);
            // Set before start so that isCallerActive is already true on the worker's first line.
            synchronized (this) {
                fWorker = worker;
            }
            worker.start();
            if (!waitFor(System.currentTimeMillis() + fTimeout * 1000L, worker)) {
                // Closing the network unblocks the worker. The loop then goes on to the next
                // attempt after the delay, and if no attempt succeeds, this timeout is the
                // exception thrown at the end.
                abandon();
                failure = new ConnectionTimeoutException("No answer within " + fTimeout + " seconds");
                continue;
            }
            synchronized (this) {
                fWorker = null;
            }
            Throwable t = outcome[0];
            if (t == null) {
                return;
            }
            if (t instanceof TransportException) {
                failure = (TransportException) t;
                // Only detail 1 (a failed or lost connection) is retried. If the last attempt
                // fails that way, the same exception leaves through the throw after the loop.
                if (failure.getExceptionDetail() != 1) {
                    throw failure;
                }
            } else if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                // runNetwork declares only TransportException, so any other Throwable is treated
                // as unchecked and rethrown as it was raised.
                throw (Error) t;
            }
        }
        throw failure;
    }

    /**
     * Waits until the deadline, or until the worker (if any) ends, polling the interrupt
     * requestor. @return true if the worker ended before the deadline
     */
    private boolean waitFor(long deadline, Thread worker) throws OperationCancelledException {
        // A null worker means a plain sleep for the retry delay. That ends only at the deadline
        // (returning false, which requestNetwork ignores) or by a cancel.
        while (worker == null || worker.isAlive()) {
            if (fInterruptRequestor != null && fInterruptRequestor.isInterruptRequested()) {
                abandon();
                throw new OperationCancelledException();
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            try {
                if (worker == null) {
                    Thread.sleep(Math.min(left, POLL_INTERVAL));
                } else {
                    worker.join(Math.min(left, POLL_INTERVAL));
                }
            } catch (InterruptedException e) {
                // An interrupt of the calling thread counts as a cancel, the same as the requestor
                // asking.
                abandon();
                throw new OperationCancelledException();
            }
        }
        return true;
    }

    private void abandon() {
        // fWorker is cleared under the lock before closeNetwork runs, so the worker sees
        // isCallerActive false from then on. Returning early when fWorker is already null makes a
        // cancel during the retry delay, when no attempt runs, skip closeNetwork.
        synchronized (this) {
            if (fWorker == null) {
                return;
            }
            fWorker = null;
        }
        closeNetwork();
    }

    /**
     * @return false once the caller stopped waiting for the attempt running on this thread
     */
    protected synchronized boolean isCallerActive() {
        // Compares thread identity, so a worker left from an abandoned attempt still sees false
        // after a newer worker has been set.
        return Thread.currentThread() == fWorker;
    }

    /**
     * One attempt of the exchange; fills the client's response.
     */
    public abstract void runNetwork() throws TransportException;

    /**
     * Aborts the exchange in progress.
     */
    public abstract void closeNetwork();
}
