/*
 * Creates and versions the SQLite file behind the settings provider. onCreate builds the settings
 * and mappings tables and seeds default settings rows. A version change runs onUpgrade, which
 * drops both tables, sets a preference flag, removes the app's accounts and private files, then
 * recreates everything. The provider also calls setDefaultSettings after deletes to restore the
 * seed rows. The constructor opens the writable database at once, so creation or upgrade happens
 * during construction.
 */
package com.torsavio.android.sync.provider.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class SettingsDatabaseHelper extends SQLiteOpenHelper {

	private SQLiteDatabase fSQLiteDB;
	private Context fContext;
	/**
	 * Raising this number makes the next open run onUpgrade, which erases all stored data.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "settings.db";

	static final String SETTINGS_TABLE = "settings";
	static final String MAPPINGS_TABLE = "mappings";

	static final String TAG = "provider/settings/SettingsDatabaseHelper";
	
	final static String APP_VERSION = "app.version";
	private final static String API_LEVEL = "4";
	private final static String API_MIN_LEVEL = "2";
	private final static String BA_APP_PREFERENCES="BA_APP_PREFERENCES";
	private final static String ON_UPGRADE="onUpgrade";
	private static final int APP_STATE = 0;
	/**
	 * Column name shared with the provider, which sets it to 1 on updates; the table default is
	 * also 1, and seeded rows use 0.
	 */
	static final String IS_DIRTY = "dirty";
	/**
	 * Accounts of this type are removed during onUpgrade.
	 */
	private final static String ACCOUNT_TYPE = "com.torsavio.android.sync.baclient.account";
	/*
	 * Primary key id, unique name, value, type integer and dirty flag.
	 * name is a mandatory field and hence has a not null constraint
	 */
	private final static String DATABASE_CREATE_SETTINGS_TABLE = "CREATE TABLE "
			+ SettingsDatabaseHelper.SETTINGS_TABLE
			+ "("
			+ "_id"
			+ " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," 
			+ "'"
			+ "name"
			+ "' TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,"
			+ "'"
			+ "value"
			+ "'" + " TEXT NOT NULL,"
			+ "type"
			+ " INTEGER NOT NULL DEFAULT 0,"
			+ IS_DIRTY
			+ " INTEGER NOT NULL DEFAULT 1"+");";

	/**
	 * Mapping rows have four required columns and no uniqueness constraint, so repeated inserts of
	 * the same values add separate rows.
	 */
	final static String DATABASE_CREATE_MAPPINGS_TABLE = "CREATE TABLE "
			+ SettingsDatabaseHelper.MAPPINGS_TABLE
			+ "("
			+ "_id"
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "'"
			+ "mdn_number"
			+ "'"
			+ " TEXT not null, "
			+ "'"
			+ "f1_user_name"
			+ "'"
			+ " TEXT not null,"
			+ "'"
			+ "device_user_name"
			+ "'"
			+ " TEXT not null, "
			+ "'"
			+ "is_native"
			+ "'"
			+ " BOOL not null " + ");";

	/**
	 * Creates the helper and opens the writable database.
	 * 
	 * @param context
	 */
	public SettingsDatabaseHelper(Context context) {
		// Passing DATABASE_VERSION lets SQLiteOpenHelper compare it with the stored version and
		// choose onCreate or onUpgrade.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		fContext = context;
		// Opening here runs onCreate or onUpgrade immediately, so fContext must be assigned first
		// because both use it.
		fSQLiteDB = getWritableDatabase();
	}

	/**
	 * Create the Settings tables
	 * @params db: the database connection
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SettingsDatabaseHelper.DATABASE_CREATE_SETTINGS_TABLE);
		db.execSQL(SettingsDatabaseHelper.DATABASE_CREATE_MAPPINGS_TABLE);
		// Seeding runs during creation, right after the settings table exists.
		setDefaultSettings(db);
	}

	/**
	 * Closes the database
	 */
	@Override
	public synchronized void close() {

		// The cached connection from the constructor is closed before the helper's own close.
		fSQLiteDB.close();
		super.close();
	}

	/**
	 * Drops the settings and mappings tables, flags the upgrade in the shared
	 * preferences, removes all accounts of the application and all locally
	 * stored files, then recreates the tables in onCreate().
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("Content provider database",
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS "
				+ SettingsDatabaseHelper.SETTINGS_TABLE);
		SharedPreferences baPreferences=fContext.getSharedPreferences(BA_APP_PREFERENCES, Context.MODE_PRIVATE);
		//Set an extra value to upgrade
		SharedPreferences.Editor prefEditor=baPreferences.edit();
		prefEditor.putBoolean(ON_UPGRADE, true);
		// commit writes the flag synchronously, so it is stored before accounts and files are
		// removed.
		prefEditor.commit();
		/*
		 * Remove all accounts created through our application
		 */
		AccountManager am = AccountManager.get(fContext);
		Account[] baAccounts = am.getAccountsByType(ACCOUNT_TYPE);
		if (baAccounts != null && baAccounts.length > 0) {
			for (int i = 0; i < baAccounts.length; i++) {
				// Removal is requested with no callback or handler, so the loop does not wait for
				// each account to go.
				am.removeAccount(baAccounts[i], null, null);
			}
		}
		
		//Delete the mappings table
		db.execSQL("DROP TABLE IF EXISTS "
				+ SettingsDatabaseHelper.MAPPINGS_TABLE);
		
		//Delete all locally stored files
		String[] fileNames=fContext.fileList();
		if(fileNames!=null){
			for(int i=0; i<fileNames.length;i++){
				fContext.deleteFile(fileNames[i]);
			}
		}
		// Recreating the tables through onCreate also reseeds the default settings.
		onCreate(db);
	}

	/**
	 * Intializes the application with the default data to be stored in the
	 * settings table.
	 * 
	 */
	public void setDefaultSettings(SQLiteDatabase db) {
		//App version as versionName.versionCode
		String appVersion="";
		// Builds the version as versionName.versionCode; for example, versionName 2.1 with
		// versionCode 14 gives "2.1.14". If the package is not found, the value stays empty.
		try {
			PackageInfo packageInfo = fContext.getPackageManager()
					.getPackageInfo(fContext.getPackageName(), 0);
			if (packageInfo != null) {
				appVersion = packageInfo.versionName + "."
						+ packageInfo.versionCode;
			}
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = "";
		}
		
		// Inserts four rows with type 0 and dirty 0, with values placed inside single quotes in
		// the SQL text. Because name is UNIQUE ON CONFLICT REPLACE, calling this again replaces
		// each same-named row and resets its value and dirty flag instead of failing.
		db.execSQL("INSERT INTO "
				+ SettingsDatabaseHelper.SETTINGS_TABLE + " (name,value,type,dirty)" + " VALUES " + "('"+ APP_VERSION + "','" + appVersion
				+ "'," + 0 + "," + 0 +")");

		db.execSQL("INSERT INTO "
				+ SettingsDatabaseHelper.SETTINGS_TABLE
				+ " (name,value,type,dirty)" 
				+ " VALUES " 
				+ "('" + "api.level" + "','" + API_LEVEL + "'," + 0 + "," + 0 +")");

		db.execSQL("INSERT INTO "
				+ SettingsDatabaseHelper.SETTINGS_TABLE
				+ " (name,value,type,dirty)" 
				+ " VALUES " 
				+ "('" + "api.min.level" + "','" + API_MIN_LEVEL + "'," + 0 + "," + 0 +")");
		// APP_STATE is stored in the TEXT value column as "0".
		db.execSQL("INSERT INTO "
				+ SettingsDatabaseHelper.SETTINGS_TABLE
				+ " (name,value,type,dirty)" 
				+ " VALUES " 
				+ "('" + "app.state" + "','" + APP_STATE + "'," + 0 + "," + 0 +")");
	}
}
