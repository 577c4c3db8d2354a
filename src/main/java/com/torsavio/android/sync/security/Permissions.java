/*
 * Checks the binder caller of the current incoming call against this application's own uid, the
 * given permission and the signing certificate.
 */
package com.torsavio.android.sync.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;

/**
 * Tells whether the caller of a provider or service may be trusted.
 */
public class Permissions {

    /**
     * True for a call from this application's own uid, or from a holder of the permission
     * that is signed with the same certificate as this application.
     */
    public static boolean checkSignedAndSelfCall(Context context, String permission) {
        int callingUid = Binder.getCallingUid();
        // checkCallingPermission reports denied outside an incoming IPC, so calls from this
        // process pass here first.
        if (callingUid == Process.myUid()) {
            return true;
        }
        PackageManager pm = context.getPackageManager();
        // && evaluates the signature comparison only after the permission check passes.
        return context.checkCallingPermission(permission) == PackageManager.PERMISSION_GRANTED
            && pm.checkSignatures(Process.myUid(), callingUid) == PackageManager.SIGNATURE_MATCH;
    }
}
