/*
 * Exposes the settings and mappings SQLite tables as a content provider. Each call matches its URI
 * against four patterns, either a whole table or one row by _id, then reads or writes through the
 * single writable database opened in onCreate. Inserts and deletes run only when
 * Permissions.checkSignedAndSelfCall passes. Updates run for any caller, but a failed check drops
 * the name column and forces the dirty flag. Changes are reported through the content resolver, so
 * cursors registered in query are told to reload.
 */
package com.torsavio.android.sync.provider.settings;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.security.Permissions;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.commons.lang.LangUtils;

public class Motorola_flemingSettingsProvider extends ContentProvider {
	/**
	 * Also published as PROVIDER_NAME; every matcher pattern below is registered under it, so URIs
	 * with any other authority never match.
	 */
	private static final String AUTHORITY = "com.torsavio.android.sync.motorola_fleming.settings";
	public static final String PROVIDER_NAME = AUTHORITY;
	
	public static final String FULL_PERMISSION = "com.torsavio.android.sync.provider.FULL_PERMISSION";
	private static final String READ_WRITE_PERMISSION = "com.torsavio.android.sync.permission.READ_WRITE_PROVIDERS";
	private static final UriMatcher URIMATCHER;
	private static final int SETTINGS = 1;
	private static final int SETTINGS_ID = 2;
	private static final int MAPPINGS = 3;
	private static final int MAPPINGS_ID = 4;

	static {
		// Built with NO_MATCH (-1), so an unknown path reaches each switch's default branch and
		// throws IllegalArgumentException. Example: a path of settings/5 matches SETTINGS_ID, and
		// getPathSegments().get(1) yields "5".
		URIMATCHER = new UriMatcher(-1);
		URIMATCHER.addURI(AUTHORITY, "settings", SETTINGS);
		URIMATCHER.addURI(AUTHORITY, "settings/#", SETTINGS_ID);
		URIMATCHER.addURI(AUTHORITY, "mappings", MAPPINGS);
		URIMATCHER.addURI(AUTHORITY, "mappings/#", MAPPINGS_ID);
	}

	/**
	 * Both are set once in onCreate and shared by every call; fSettingsDB is the helper's writable
	 * database.
	 */
	private SettingsDatabaseHelper fDbHelper;
	private SQLiteDatabase fSettingsDB;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		// Without the permission nothing is deleted and 0 is returned, though the URI is still
		// notified below.
		int count = 0;

		if (Permissions.checkSignedAndSelfCall(getContext(),READ_WRITE_PERMISSION)){
			switch (URIMATCHER.match(uri)) {
			case SETTINGS:
				// Hard DELETE

				count = fSettingsDB.delete(
						SettingsDatabaseHelper.SETTINGS_TABLE, selection,
						selectionArgs);
				break;
			case SETTINGS_ID:

				// Hard DELETE
				String rowId = uri.getPathSegments().get(1);

				// The row id from the path is ANDed with any caller selection. For example, id 5
				// with selection "type=0" gives "_id=5 AND(type=0)"; selectionArgs bind only the
				// caller's placeholders.
				count = fSettingsDB.delete(
						SettingsDatabaseHelper.SETTINGS_TABLE,
						"_id"
								+ "="
								+ rowId
								+ (!LangUtils.isEmpty(selection) ? " AND("
										+ selection + ")" : ""), selectionArgs);
				break;
			case MAPPINGS:
				// Hard DELETE
				count = fSettingsDB.delete(
						SettingsDatabaseHelper.MAPPINGS_TABLE, selection,
						selectionArgs);
				break;

			case MAPPINGS_ID:
				// Hard DELETE
				String map_rowId = uri.getPathSegments().get(1);
				count = fSettingsDB.delete(
						SettingsDatabaseHelper.MAPPINGS_TABLE,
						"_id"
								+ "="
								+ map_rowId
								+ (!LangUtils.isEmpty(selection) ? " AND("
										+ selection + ")" : ""), selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			/*
			 * this should help in setting of default values
			 */
			if (selectionArgs == null || selectionArgs.length == 0) {
				// Runs after any delete without selection arguments, whichever table was targeted.
				// Because name is UNIQUE ON CONFLICT REPLACE, the default rows are restored or
				// replaced rather than duplicated.
				fDbHelper.setDefaultSettings(fSettingsDB);
			}
			getContext().getContentResolver().notifyChange(uri, null);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String Type;

		// Maps each pattern to a dir type for a whole table and an item type for a single row.
		switch (URIMATCHER.match(uri)) {
		case SETTINGS:
			Type = "vnd.torsavio.cursor.dir/settings";
			break;
		case SETTINGS_ID:
			Type = "vnd.torsavio.cursor.item/settings";
			break;
		case MAPPINGS:
			Type = "vnd.torsavio.cursor.dir/mappings";
			break;
		case MAPPINGS_ID:
			Type = "vnd.torsavio.cursor.item/mappings";
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		return Type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only whole-table URIs accept inserts; row URIs reach the default branch and throw. The
		// result is null when the permission check fails or the insert returns -1, since rowID is
		// then not above 0.
		long rowID = 0;
		Uri mappingUri = null;
		if (Permissions.checkSignedAndSelfCall(getContext(),READ_WRITE_PERMISSION)){
		switch (URIMATCHER.match(uri)) {

		case SETTINGS:
			rowID = fSettingsDB.insert(
					SettingsDatabaseHelper.SETTINGS_TABLE, "", values);

			// A settings insert returns here, so the mappings notification after the switch never
			// applies to it.
			return getContentUri(rowID);

		case MAPPINGS:
			rowID = fSettingsDB.insert(
					SettingsDatabaseHelper.MAPPINGS_TABLE, "", values);

			if (rowID > 0) {
				mappingUri = ContentUris.withAppendedId(
						Settings.MappingsTable.CONTENT_URI, rowID);
				getContext().getContentResolver().notifyChange(mappingUri, null);
			}
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		
		
	}
		return mappingUri;
	}

	/**
	 * Builds the row URI under SettingsTable.CONTENT_URI and notifies it; for a rowID of 0 or less
	 * it notifies nothing and returns null.
	 */
	private Uri getContentUri(long rowID) {

		Uri mappingUri = null;
		if (rowID > 0) {
			mappingUri = ContentUris.withAppendedId(
					Settings.SettingsTable.CONTENT_URI, rowID);
			getContext().getContentResolver().notifyChange(mappingUri, null);
		}

		return mappingUri;
	}

	@Override
	public boolean onCreate() {

		// initiate DB

		Context context = getContext();
		fDbHelper = new SettingsDatabaseHelper(context);
		// The helper's constructor already opened the writable database, so this returns that open
		// connection; a null result reports failed startup.
		fSettingsDB = fDbHelper.getWritableDatabase();

		return fSettingsDB != null;

	}

	/**
	 * return cursor to the Settings DB.
	 * 
	 * @param uri
	 *            : Indicates the uri to be queried
	 * @param projection
	 *            : Indicates the columns to be returned
	 * @param selection
	 *            : Indicates the selection constraints
	 * @param selectionArgs
	 *            : Indictes the selection constraints
	 * @param sortOrder
	 *            : Indictes the sortOrder
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		Cursor c = null;
		// Row URIs add an _id restriction with appendWhere, which SQLiteQueryBuilder ANDs with the
		// caller's selection. An empty or null sortOrder falls back to name for settings and to
		// mdn_number for mappings. A null projection falls back to the table's PROJECTION.
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		String sort = sortOrder;

		switch (URIMATCHER.match(uri)) {
		case SETTINGS:
			// query for table
			sqlBuilder.setTables(SettingsDatabaseHelper.SETTINGS_TABLE);
			if (sort == null || sort.equals("")) {
				sort = "name";
			}
			if (projection == null) {
				projection = Settings.SettingsTable.PROJECTION;
			}
			break;
		case SETTINGS_ID:
			// query for row within table

			sqlBuilder.setTables(SettingsDatabaseHelper.SETTINGS_TABLE);
			sqlBuilder.appendWhere("_id" + "="
					+ uri.getPathSegments().get(1));

			if (sort == null || sort.equals("")) {
				sort = "name";
			}
			if (projection == null) {
				projection = Settings.SettingsTable.PROJECTION;
			}
			break;
		case MAPPINGS:
			// query for table
			sqlBuilder.setTables(SettingsDatabaseHelper.MAPPINGS_TABLE);
			if (sort == null || sort.equals("")) {
				sort = "mdn_number";
			}
			if (projection == null) {
				projection = Settings.MappingsTable.PROJECTION;
			}
			break;
		case MAPPINGS_ID:
			// query for row within table

			sqlBuilder.setTables(SettingsDatabaseHelper.MAPPINGS_TABLE);
			sqlBuilder.appendWhere("_id" + "="
					+ uri.getPathSegments().get(1));

			if (sort == null || sort.equals("")) {
				sort = "mdn_number";
			}
			if (projection == null) {
				projection = Settings.MappingsTable.PROJECTION;
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		c = sqlBuilder.query(fSettingsDB, projection, selection, selectionArgs,
				null, null, sort);

		// Registers the cursor on the queried URI, so the notifyChange calls in insert, update and
		// delete make it reload.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		int count = 0;
		// A null uri or null values returns 0 without touching the database.
		if(uri==null || values == null){
			return count;
		}
		// cv refers to the caller's own ContentValues object, so puts in the permitted branch add
		// keys to the caller's map.
		ContentValues cv=values;
		// Callers failing the check cannot change name: that key is excluded and dirty is set to
		// 1. Permitted callers get dirty=1 only when they did not supply it and the URI is not the
		// whole mappings table, so an explicit dirty value from them is kept.
		if (!Permissions.checkSignedAndSelfCall(getContext(),READ_WRITE_PERMISSION)){			
			cv = ContentProviderUtils.excludeCertainContentValue(values,"name");
			cv.put(SettingsDatabaseHelper.IS_DIRTY, "1");
		}else{
			if(!cv.containsKey(SettingsDatabaseHelper.IS_DIRTY) && URIMATCHER.match(uri) !=MAPPINGS ){
				cv.put(SettingsDatabaseHelper.IS_DIRTY, "1");
			}
		}
		// An empty map, possible when a permitted caller passes empty values on the mappings URI,
		// returns 0 with nothing written.
		if(cv.size()==0){
			return count;
		}
			
			switch (URIMATCHER.match(uri)) {
			case SETTINGS:
				// The settings cases apply the same rule again, rebuilding cv from the original
				// values for callers failing the check.
				if (!Permissions.checkSignedAndSelfCall(getContext(),READ_WRITE_PERMISSION)){
					cv = ContentProviderUtils.excludeCertainContentValue(values,"name");
					cv.put(SettingsDatabaseHelper.IS_DIRTY, "1");
				}else{
					if(!cv.containsKey(SettingsDatabaseHelper.IS_DIRTY)){				
						cv.put(SettingsDatabaseHelper.IS_DIRTY, "1");
					}
				}
				if(cv.size()==0){
					return count;
				}
				count = fSettingsDB
						.update(SettingsDatabaseHelper.SETTINGS_TABLE, cv,
								selection, selectionArgs);

				break;
			case SETTINGS_ID:
				if (!Permissions.checkSignedAndSelfCall(getContext(),READ_WRITE_PERMISSION)){
					cv = ContentProviderUtils.excludeCertainContentValue(values,"name");
					cv.put(SettingsDatabaseHelper.IS_DIRTY, "1");
				}else{
					if(!cv.containsKey(SettingsDatabaseHelper.IS_DIRTY)){				
						cv.put(SettingsDatabaseHelper.IS_DIRTY, "1");
					}
				}
				if(cv.size()==0){
					return count;
				}
				String rowId = uri.getPathSegments().get(1);

				// Same composition as in delete, e.g. "_id=5 AND(type=0)".
				count = fSettingsDB.update(
						SettingsDatabaseHelper.SETTINGS_TABLE,
						cv,
						"_id"
								+ "="
								+ rowId
								+ (!LangUtils.isEmpty(selection) ? " AND("
										+ selection + ")" : ""), selectionArgs);

				break;
			case MAPPINGS:
				count = fSettingsDB
						.update(SettingsDatabaseHelper.MAPPINGS_TABLE, cv,
								selection, selectionArgs);
				break;
			case MAPPINGS_ID:
				String map_rowId = uri.getPathSegments().get(1);
				count = fSettingsDB.update(
						SettingsDatabaseHelper.MAPPINGS_TABLE,
						cv,
						"_id"
								+ "="
								+ map_rowId
								+ (!LangUtils.isEmpty(selection) ? " AND("
										+ selection + ")" : ""), selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}

			// One notification on the request URI covers all four cases.
			getContext().getContentResolver().notifyChange(uri, null);
		
		return count;
	}

}
