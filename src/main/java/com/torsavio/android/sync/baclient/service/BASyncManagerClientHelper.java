/*
 * Binds BASyncManagerService and shares its manager across helpers. The manager, the count of live
 * bindings and the application they belong to are static and guarded by fLock; fBound records
 * whether this one helper holds a binding. The connection callback stores the manager and wakes
 * waiting callers, getBASyncManager binds and optionally waits, and unbindBASyncManager releases
 * this helper's binding and clears the shared manager at the last one. Call unbindBASyncManager
 * once per helper that bound.
 */
package com.torsavio.android.sync.baclient.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.torsavio.android.sync.baclient.BAConstants;
import com.torsavio.android.sync.baclient.BAException;

/**
 * Binds BASyncManagerService and hands out its BASyncManager. The service runs in this process,
 * so one bound reference serves every helper; it is dropped when the last helper that bound
 * unbinds.
 */
public class BASyncManagerClientHelper {

    private static final Object fLock = new Object();
    private static BASyncManager fBASyncManager;
    private static int fBindings;
    private static Context fApplication;

    private final Context fContext;
    private boolean fBound;

    private final ServiceConnection fConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (fLock) {
                // The cast to the local binder works only because the service runs in this
                // process; a remote binder would fail the cast.
                fBASyncManager =
                    ((BASyncManagerService.BASyncManagerLocalBinder) service).getService();
                // Wakes every getBASyncManager call waiting on fLock; they recheck the manager in
                // their loop.
                fLock.notifyAll();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            synchronized (fLock) {
                // The manager is dropped on disconnect, so callers get a BAException until the
                // service connects again.
                fBASyncManager = null;
            }
        }
    };

    public BASyncManagerClientHelper(Context context) {
        fContext = context;
    }

    /**
     * Returns the manager at once if the service is bound; otherwise starts binding it and
     * throws.
     */
    public BASyncManager getBASyncManager() throws BAException {
        return getBASyncManager(false);
    }

    /**
     * Binds the service if needed and, with wait set, waits up to MAX_WAIT_FOR_SERVICE for the
     * connection. The connection arrives on the main thread, so the main thread never waits.
     */
    public BASyncManager getBASyncManager(boolean wait) throws BAException {
        synchronized (fLock) {
            // Comparing application contexts detects a new process, where the static state left
            // from the old one is stale.
            if (fApplication != fContext.getApplicationContext()) {
                // A new application (process) starts with no binding.
                fApplication = fContext.getApplicationContext();
                fBASyncManager = null;
                fBindings = 0;
            }
            // A helper binds at most once; if another helper already supplied the manager, this
            // one never binds, and its unbind is a no-op.
            if (fBASyncManager == null && !fBound) {
                fBound = fContext.bindService(new Intent(fContext, BASyncManagerService.class),
                    fConnection, Context.BIND_AUTO_CREATE);
                if (fBound) {
                    // Counts only successful binds, so the count matches the unbinds that follow.
                    fBindings++;
                }
            }
            // The main thread is skipped because onServiceConnected runs there, and waiting on it
            // would block the very callback that ends the wait.
            if (wait && fBound && Looper.myLooper() != Looper.getMainLooper()) {
                final long finishTm = System.currentTimeMillis() + BAConstants.MAX_WAIT_FOR_SERVICE;
                long sleepTm;
                while (fBASyncManager == null
                    && (sleepTm = finishTm - System.currentTimeMillis()) > 0) {
                    try {
                        // wait releases fLock, letting onServiceConnected take it and store the
                        // manager.
                        fLock.wait(sleepTm);
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait early; the null check below then throws.
                        break;
                    }
                }
            }
            // Also reached without waiting: a bind just started but not yet connected throws here,
            // and a later call returns the manager.
            if (fBASyncManager == null) {
                throw new BAException("BASyncManagerService is not bound");
            }
            return fBASyncManager;
        }
    }

    public void unbindBASyncManager() {
        synchronized (fLock) {
            if (fBound) {
                fBound = false;
                fContext.unbindService(fConnection);
                fBindings--;
                // At zero no helper holds a binding, so the shared manager is cleared and the next
                // caller binds again.
                if (fBindings == 0) {
                    fBASyncManager = null;
                }
            }
        }
    }
}
