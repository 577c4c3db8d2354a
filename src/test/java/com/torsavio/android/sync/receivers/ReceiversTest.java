/*
 * Sends the broadcasts the system would deliver and checks what the receivers do with them: an
 * incoming SMS built by deliverPdu, a device number change and a sync-pending notice. After each
 * broadcast the main looper is idled so the receivers run. The test then reads the application
 * shadow's queue of started services or the AccountManager to see the effect.
 */
package com.torsavio.android.sync.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

/**
 * The receivers, reached through broadcasts as the system delivers them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private static final String ACCOUNT_TYPE = "com.torsavio.android.sync.baclient.account";

    private final Application fApp = RuntimeEnvironment.getApplication();

    /** A GSM SMS-DELIVER PDU in the 7-bit alphabet (ASCII letters, digits and /=; only). */
    public static byte[] deliverPdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        // The length byte is the digit count, not the byte count: "15550009999" writes 11, then is
        // padded with F to 12 semi-octets packed into six bytes.
        pdu.write(from.length());
        pdu.write(0x91);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each digit pair is swapped into one byte, low nibble first: "15" becomes 0x51 and
            // the padded tail "9F" becomes 0xF9.
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4
                | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x00);
        pdu.write(new byte[] {0x62, 0x21, 0x51, 0x21, 0x00, 0x00, 0x00}, 0, 7);
        // The length written is the number of characters; the packed bytes that follow are fewer,
        // at seven bits per character.
        pdu.write(body.length());
        int bits = 0;
        int acc = 0;
        for (int i = 0; i < body.length(); i++) {
            // Characters are packed as 7-bit units, least significant bits first: for "Hi", 0x48
            // and then 0x69 shifted by 7 give 0x34C8, 0xC8 is written once 14 bits are held, and
            // the remaining 6 bits go out as 0x34 after the loop.
            acc |= (body.charAt(i) & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu.write(acc & 0xFF);
        }
        return pdu.toByteArray();
    }

    private void receiveSms(String body) {
        receivePdus(deliverPdu("15550009999", body));
    }

    private void receivePdus(Object... pdus) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The extra holds an Object array of byte arrays, one per PDU; the main looper is idled
        // afterwards so the receivers finish before the test reads their effects.
        sms.putExtra("pdus", pdus);
        fApp.sendOrderedBroadcast(sms, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sasSmsStartsTheSyncServiceAndOtherSmsNothing() {
        receiveSms("Hello there");
        // A plain message starts nothing, so the queue of started services is still empty.
        assertNull(shadowOf(fApp).getNextStartedService());

        receiveSms("//F1 TYPE=SAS;");
        Intent started = shadowOf(fApp).getNextStartedService();
        assertEquals("com.torsavio.android.sync.rpc.ISyncManager", started.getAction());
        assertEquals("//F1 TYPE=SAS;", started.getStringExtra("smsPayload"));
        // The originator extra is "SAS" rather than the sender's number.
        assertEquals("SAS", started.getStringExtra("smsOriginator"));
        assertEquals("sp/broadcast/sms", started.getStringExtra("action"));

        // a PDU that cannot be read does not hide the SAS message after it
        receivePdus(new byte[] {0x00}, deliverPdu("15550009999", "//F1 TYPE=SAS;"));
        assertEquals("//F1 TYPE=SAS;", shadowOf(fApp).getNextStartedService().getStringExtra("smsPayload"));
    }

    @Test
    public void mdnChangeMovesTheAccountToTheNewNumber() {
        AccountManager am = AccountManager.get(fApp);
        // The old account exists before the broadcast; afterwards exactly one account of this type
        // remains, under the new number.
        am.addAccountExplicitly(new Account("15550001111", ACCOUNT_TYPE), "1234", null);

        Intent change = new Intent("com.torsavio.android.sync.service.ACTION_MDN_CHANGE");
        change.putExtra("MOBILE_DEVICE_NUMBER", "15550002222");
        change.putExtra("OLD_MOBILE_DEVICE_NUMBER", "15550001111");
        change.putExtra("PARAM_PASSWORD", "1234");
        change.putExtra("PARAM_ACCOUNT_TYPE", ACCOUNT_TYPE);
        fApp.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();

        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        assertEquals(1, accounts.length);
        assertEquals("15550002222", accounts[0].name);
    }

    @Test
    public void syncPendingStartsTheClientServiceWithItsTrigger() {
        Intent pending = new Intent("com.torsavio.android.sync.notifications.ACTION_SYNC_PENDING");
        pending.putExtra("com.torsavio.android.sync.extra.SYNC_TYPE", 2);
        pending.putExtra("com.torsavio.android.sync.extra.ACCOUNT_NAME", "15550001111");
        fApp.sendBroadcast(pending);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(fApp).getNextStartedService();
        assertEquals("com.torsavio.android.sync.baclient.service.ReceiverAction", started.getAction());
        assertEquals("15550001111",
            started.getStringExtra("com.torsavio.android.sync.extra.ACCOUNT_NAME"));
        // The started intent carries the broadcast it came from as OP_TRIGGER, so the sync type 2
        // set on the broadcast is read back from there.
        Intent trigger = started.getParcelableExtra("OP_TRIGGER");
        assertEquals(2, trigger.getIntExtra("com.torsavio.android.sync.extra.SYNC_TYPE", 0));
    }
}
