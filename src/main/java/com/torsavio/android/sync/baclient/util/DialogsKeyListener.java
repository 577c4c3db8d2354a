/*
 * Dialog key listener that consumes the Search key so the dialog ignores it, and passes every
 * other key on by returning false.
 */
package com.torsavio.android.sync.baclient.util;

import android.content.DialogInterface;
import android.view.KeyEvent;

public class DialogsKeyListener implements DialogInterface.OnKeyListener {

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return false;
    }

}
