/*
 * Account and UI helpers for the app: formatting phone-number strings for display, reading the
 * accounts AccountManager holds under the app's account type, and asking the Settings mappings
 * table whether an account name is flagged native. getLinkedAccount, getNativeAccount and
 * doesLinkedAccountExists combine both sources, making one provider query per account that
 * AccountManager returns. A static cache holds an asset properties file, loaded on first use, and
 * there are small window and intent helpers.
 */
package com.torsavio.android.sync.baclient.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;

import com.torsavio.android.sync.motorolaflemingbaclient.R;
import com.torsavio.android.sync.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BAUtility {
    /**
     * Filled lazily by getC2dmSupportProperty and reused by later calls instead of reopening the
     * asset.
     */
    private static Properties fSystemInfoProperties = null;

    /**
     * Chooses a layout by length. "18005551234" (11 chars, leading 1) becomes "1 (800) 555-1234".
     * An 11-char value without a leading 1 gives a three-char area code, three chars, then five.
     * "8005551234" (10 chars) becomes " 1 (800) 555-1234", with a leading space. Any other length
     * is returned unchanged, and a null MDN throws when the StringBuffer is built.
     */
    public static String changeMDNtoDisplay(String MDN)
    {
        StringBuffer str = new StringBuffer(MDN);
        String strNew = "";
        if (MDN.length() == 11 && MDN.startsWith("1")) {
            strNew = str.charAt(0) + " ("
                    + str.substring(1, 4) + ") "
                    + str.substring(4, 7) + "-"
                    + str.substring(7, 11);

        } else if (MDN.length() == 11 && !MDN.startsWith("1")) {
            strNew = "(" + str.substring(0, 3) + ") "
                    + str.substring(3, 6) + "-"
                    + str.substring(6, 11);
        } else if (MDN.length() == 10) {
            strNew = " 1 (" + str.substring(0, 3) + ") "
                    + str.substring(3, 6) + "-"
                    + str.substring(6, 10);
        } else {
            strNew = MDN;
        }
        return strNew;
    }

    /**
     * Finds the mappings row whose mdn_number equals the account name. Returns true only when that
     * first row's is_native column is the string "1". No row, any other value, or any exception
     * thrown during the query or read gives false.
     */
    public static boolean isNativeAccount(Context context, String accountName){
        boolean isNativeAccount = false;
        try{
        Cursor cursor = context.getContentResolver().query(Settings.MappingsTable.CONTENT_URI, new String[] {"is_native"},"mdn_number =?",new String[] {accountName}, null);
            if(cursor.getCount() != 0){
                cursor.moveToFirst();
                if("1".equals(cursor.getString(0))){
                    isNativeAccount = true;
                }
            }
            cursor.close();
        } catch(Exception e){
        }
        return isNativeAccount;

    }

    /**
     * True when at least one mappings row has is_native equal to "1". A null cursor or a query
     * exception gives false.
     */
    public static boolean doesNativeAccountExists(Context context){
        boolean isNativeAccount = false;
        try{
            Cursor cursor = context.getContentResolver().query(Settings.MappingsTable.CONTENT_URI, new String[] {"mdn_number"}, "is_native" +" =?", new String[] {"1"}, null);
            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    isNativeAccount = true;
                }
                cursor.close();
            }
        } catch(Exception e){
        }
        return isNativeAccount;
    }

    /**
     * Exact, case-sensitive match against every account of the app's account type. A null
     * accountName throws only when at least one account exists.
     */
    public static boolean doesAccountExists(Context context, String accountName){
        boolean accountExists = false;

        AccountManager am = AccountManager.get(context);
        Account[] baAccounts = am.getAccountsByType(context.getString(R.string.account_type));
        if (baAccounts != null) {
            for (int i = 0; i < baAccounts.length; i++) {
                if(accountName.equals(baAccounts[i].name)){
                    accountExists =  true;
                }
            }
        }
        return accountExists;
    }

    /**
     * Returns 0 when AccountManager returns no array.
     */
    public static int getAccountsCount(Context context){
        AccountManager am = AccountManager.get(context);
        Account[] baAccounts = am.getAccountsByType(context.getString(R.string.account_type));
        if (baAccounts != null) {
            return baAccounts.length;
        }
        return 0;
    }

    /**
     * Paints the parent of the platform title view dark grey (RGB 73,72,73). Does nothing if the
     * window has no title view or its parent is not a View.
     */
    public static void setWindowTitle(Window window) {
     View title = window.findViewById(android.R.id.title);
       if (title != null) {
             ViewParent parent = title.getParent();
             if (parent != null && (parent instanceof View)) {
                    View parentView = (View)parent;
                    parentView.setBackgroundColor(Color.rgb(73,72,73));
           }
       }
    }


    /**
     * Reads assets/system.properties only while the cache is null. Returns the c2dm_google_signup
     * value, or "0" when the key is absent.
     */
    public static String getC2dmSupportProperty(Context context) {
        if (fSystemInfoProperties == null) {
        //read props..
            AssetManager assetManager = context.getResources().getAssets();
            InputStream istr = null;
            try {
                istr = assetManager.open("system.properties");
                fSystemInfoProperties = new Properties();
                fSystemInfoProperties.load(istr); // Parsing system.properties file and storing them in a Properties object.
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (istr != null) {
                    try {
                        istr.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        System.out.println("c2dmSupportProperty -- "+fSystemInfoProperties.getProperty("c2dm_google_signup"));
        return  fSystemInfoProperties.getProperty("c2dm_google_signup") != null ? fSystemInfoProperties.getProperty("c2dm_google_signup") : "0";
    }

    /**
     * Returns the first account, in AccountManager order, that isNativeAccount rejects: one with
     * no mappings row or with is_native other than "1". Returns null when no such account exists.
     */
    public static String getLinkedAccount(Context context) {
        AccountManager am = AccountManager.get(context);
        Account[] baAccounts = am.getAccountsByType(context.getString(R.string.account_type));
        if (baAccounts != null) {
            for (int i = 0; i < baAccounts.length; i++) {
                if (!isNativeAccount(context, baAccounts[i].name)) {
                   return baAccounts[i].name;
                }
            }
        }
        return null;
    }

    /**
     * Same test as getLinkedAccount, but reports only whether such an account exists.
     */
    public static boolean doesLinkedAccountExists(Context context){
        AccountManager am = AccountManager.get(context);
        Account[] baAccounts = am.getAccountsByType(context.getString(R.string.account_type));
        if (baAccounts != null) {
            for (int i = 0; i < baAccounts.length; i++) {
                if (!isNativeAccount(context, baAccounts[i].name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An empty string returns true. Character.isDigit also accepts non-ASCII Unicode digits.
     */
    public static boolean containsOnlyNumbers(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i)))
                return false;
        } return true; }

    /**
     * Mirror of getLinkedAccount: returns the first account whose mappings row has is_native "1",
     * else null.
     */
    public static String getNativeAccount(Context context) {
        AccountManager am = AccountManager.get(context);
        Account[] baAccounts = am.getAccountsByType(context.getString(R.string.account_type));
        if (baAccounts != null) {
            for (int i = 0; i < baAccounts.length; i++) {
                if (isNativeAccount(context, baAccounts[i].name)) {
                   return baAccounts[i].name;
                }
            }
        }
        return null;
    }


    /**
     * Relaunches the app's launch activity with FLAG_ACTIVITY_CLEAR_TOP so activities above it in
     * the task are finished. A missing launch intent or a start failure is caught and printed.
     */
    public static void clearTopActivities(Context context) {
        try {
            //Set the flag to clear the activities on top of the launch activity in the stack
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }





}
