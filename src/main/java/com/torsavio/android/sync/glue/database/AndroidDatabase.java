/*
 * Adapts Android contacts and contact groups to the SyncML database interface, with one object
 * serving as the database, its item list and its enumeration. The constructor gets two DAOs, two
 * codecs and the settings storages from the bundle context and registers two content observers.
 * open must run before enumeration or writes, because it opens the DAOs and storages and builds
 * the data snapshot and CRC cache. getRecords or getModifiedRecords picks a state, items resets
 * the read-ahead, and hasMoreElements and nextElement pull group items, then contacts, then
 * snapshot ids the scan did not see. Writes go to the DAO for each item's type and then refresh
 * CRCs and the snapshot, while getDataclassStatistics keeps pending and backed-up counts in
 * account preferences and recounts when the contact observer flags a change.
 */
package com.torsavio.android.sync.glue.database;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.android.sync.glue.dao.AndroidDAO;
import com.torsavio.android.sync.glue.dao.AndroidDBMapping;
import com.torsavio.android.sync.glue.dao2x.ContactGroup2DAOImpl;
import com.torsavio.android.sync.glue.dao2x.Contacts2DAOImpl;
import com.torsavio.android.sync.glue.utils.Utils;
import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.sync.service.session.AccountsSession;
import com.torsavio.sync.service.session.Session;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.am.InterruptRequestor;
import com.torsavio.syncml.sdk.database.ContentType;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseEnumeration;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseItemList;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;
import com.torsavio.syncml.sdk.database.ItemNotFoundException;
import com.torsavio.syncml.sdk.datacodecs.ContentCodec;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;
import com.torsavio.syncml.sdk.datacodecs.versit.VersitCodecContactGroup;
import com.torsavio.syncml.sdk.datacodecs.versit.VersitCodecContacts;
import com.torsavio.syncml.sdk.lss.ChecksumCalculation;
import com.torsavio.syncml.sdk.lss.DataSnapshotException;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;
import com.torsavio.syncml.sdk.settingsstorage.StorableInt;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * <p>
 * The Synchronisation engine uses this class to access to
 * DataItems that it must keep in synch
 * </p>
 *
 *
 * @see         BundleActivator
 *
 */

public class AndroidDatabase  implements Database, DatabaseItemList, DatabaseEnumeration, ChecksumCalculation, BundleActivator {

    /**
     * State in which every scanned item is marked with modification 1 and no ids are reported from
     * the snapshot, as checkItemModification and hasMoreElements show.
     */
    private static final int STATE_ALL_RECORDS = 0;

    /**
     * State in which scanned items are compared with the snapshot, and snapshot ids not seen in
     * the scan are returned with modification 4 once the native items run out.
     */
    private static final int STATE_MODIFIED_RECORDS = 1;

    /**
     * Key of the anchor inside the anchor storage, kept as a StorableInt; getAnchor returns "0"
     * while it is absent.
     */
    public static final String ANCHOR_SETTING_NAME = "anchor";

    /**
     * Prefix of the snapshot storage name; open appends source, underscore and account, e.g.
     * source contacts and account acct give lsscontacts_acct.
     */
    public static final String SNAPSHOT_STORAGE_NAME = "lss";

    /**
     * Prefix of the anchor storage name, built the same way as the snapshot name, e.g.
     * anchorcontacts_acct.
     */
    public static final String ANCHOR_STORAGE_NAME = "anchor";

    /**
     * Account preference key for the backed-up count, read in open and written by
     * getDataclassStatistics.
     */
    private static final String BACKEDUP_COUNT_VALUE = "backedUpCount";

    /**
     * Account preference key for the pending count, read in open and written by
     * getDataclassStatistics.
     */
    private static final String PENDING_COUNT_VALUE = "pendingCount";

    /**
     * Preference key for the recount flag; the contact observer writes it to the Session
     * preferences and getDataclassStatistics to the account preferences.
     */
    private static final String REFETCH_VALUE = "refetchForStats";

    /**
     * Ids starting with this prefix are counted as group items and subtracted from the modified
     * counts.
     */
    public static final String GROUPS_ID_PREFIX = "g";

    private final boolean debug = false;

    /**
     * Resolver from the Android context; used for the observers and the statistics query.
     */
    private ContentResolver fContentResolver;

    /**
     * Snapshot built in open over fStorage; it decides which items are new or changed and lists
     * ids that have gone from the device.
     */
    private AndroidDataSnapshot fSnapshot;

    /**
     * Contacts DAO; single-item add, replace and delete, getRecordsCount and the UTC date check
     * use only this one.
     */
    private AndroidDAO fAndroidDAO;

     
    /**
     * Source name passed to open; it becomes part of both storage names.
     */
    private String fSource;

    private boolean fInitialized;

    /**
     * vCard codec for contact items; also receives option 2 in open when the contacts DAO uses UTC
     * dates.
     */
    private ContentCodec fCodec;

    /**
     * Checksum calculation the snapshot had before open replaced it with this object;
     * updateItemCrc uses it to compute real CRCs, while calculate in this class only returns a
     * stored CRC.
     */
    private ChecksumCalculation fCrcCalc;

    /**
     * Storage holding the snapshot, opened in open under the lss name.
     */
    private SettingsStorage fStorage;

    /**
     * Storage holding the anchor, opened in open under the anchor name.
     */
    private SettingsStorage fAnchorStorage;

    /**
     * Either STATE_ALL_RECORDS or STATE_MODIFIED_RECORDS; set by getRecords, getModifiedRecords
     * and getModifiedRecordsCount.
     */
    private int fState;

    /**
     * Enumeration built by getRecords or getModifiedRecords and handed out by items.
     */
    private DatabaseEnumeration fDatabaseEnumeration;

    /**
     * Slim copies of every item seen since open, keyed by id, holding id, modification, CRC and
     * version; get reads from it and the snapshot gets its values to find deleted ids.
     */
    private Hashtable<String,AndroidDatabaseItem> fCrcCache;

    /**
     * Item read ahead by hasMoreElements and handed out by nextElement; null means nothing is
     * buffered.
     */
    private AndroidDatabaseItem fFetchedItem;

    /**
     * Snapshot ids missing from the scan, built once per scan after the native items run out in
     * modified state.
     */
    private Enumeration<String> fDeletedIdsEnum;

    /**
     * Set once native items and deleted ids are both used up, so later hasMoreElements calls
     * return false without reading the DAOs.
     */
    private boolean fNoMoreItems;

    /**
     * Checked between native items in hasMoreElements; null means no cancellation.
     */
    private InterruptRequestor fInterruptRequestor;

    private LogService fLogService;

    private boolean isGroupItemExist = true;
    /**
     * Recount flag set by the contact observer on its own thread, hence volatile, and cleared by
     * getDataclassStatistics.
     */
    private volatile boolean fToRefetch ;
    private ContactContentObserver fContactObserver;
    private MobileGroupContentObserver fGroupObserver;

    /**
     * Session preferences read in open; the tablet flag chooses whether the phone number or the
     * passed account names files and statistics.
     */
    private Preferences sessionPrefs;

    private String[] fDataclassStatistics;
    private boolean fGroupToRefetch; 

    /**
     * Running count moved by notifyDatabaseObserver; items and a zero delta reset it.
     */
    private int fContactsCount = 0;
    /**
     * Backed-up count cached between statistics calls; loaded in open, refreshed from the snapshot
     * size on recount.
     */
    private int fBackedCount = 0;
    /**
     * Pending count cached between statistics calls; loaded in open, refreshed by
     * getModifiedRecordsCount on recount.
     */
    private int fPendingCount = 0;
    File clientSharedFiles = null;

    /**
     * Group DAO; group items are read from it before any contact, and batch writes with the group
     * type go to it.
     */
    private AndroidDAO fmobilegroupDAO;

    /**
     * Codec for items with the group content type, used for supported fields and binary values.
     */
    private ContentCodec fMobileGroupCodec;
    /**
     * Account given to open; isModifiedRecords passes it to items.
     */
    private String accountName;
    private BundleContext fBundleContext;

    

    /**
     * <p>
     * Constructs an AndroidDatabase
     * </p>
     */

    public AndroidDatabase(BundleContext ctx) {
        // Every collaborator comes from the bundle context; both storages come from lookups of the
        // SettingsStorage service and are opened under different names in open.
        fBundleContext = ctx;
        Context androidContext = (Context) ctx.getService(Context.class.getName());
        fContentResolver = androidContext.getContentResolver();
        fLogService = (LogService) ctx.getService(LogService.class.getName());
        
        setDAO(new Contacts2DAOImpl(ctx));
        setAnchorStorage((SettingsStorage)ctx.getService(SettingsStorage.class.getName()));
        setSnapshotStorage((SettingsStorage)ctx.getService(SettingsStorage.class.getName()));

        try {
            // A failed lookup or cast is only printed, so fCodec stays unset and the rest of the
            // constructor still runs.
            setCodec((VersitCodecContacts)ctx.getService(ContentCodec.class.getName()));
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        // The vCard type is registered first, so getContentTypes lists contacts before groups.
        addContentType(new ContentType(ContactsContract.Contacts.CONTENT_VCARD_TYPE, "2.1", true));
        // The observer has a null handler, so Android calls onChange on a binder thread;
        // notifyForDescendants is false, so only notifications for the RawContacts URI itself
        // arrive.
        fContactObserver = new ContactContentObserver();
        fContentResolver.registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, false, fContactObserver);

        setMobileGroupDAO(new ContactGroup2DAOImpl(ctx));
        // The group codec is looked up by the codec class name and cast without a try, so a wrong
        // service fails the constructor.
        Object obj = ctx.getService(VersitCodecContactGroup.class.getName());
        setMobileGroupCodec((VersitCodecContactGroup)obj);
        addContentType(new ContentType("text/x-f1-mobilecontactgroup", "1.0", true));

        fGroupObserver = new MobileGroupContentObserver();
        // Registered like the contact observer, but on the Groups URI.
        fContentResolver.registerContentObserver(ContactsContract.Groups.CONTENT_URI, false, fGroupObserver);
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.dsp.framework.BundleActivator#start(com.torsavio.dsp.framework.BundleContext)
     */
    
    public void start(BundleContext ctx) throws Exception {
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.dsp.framework.BundleActivator#stop(com.torsavio.dsp.framework.BundleContext)
     */
    
    public void stop(BundleContext ctx) throws Exception {
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.Database#open(java.lang.String, java.lang.String)
     */
    
    public void open(String source,String accountName) throws DatabaseException {
        Log.d(this.getClass().getName(),"AndroidDatabase: opening database " + source+", "+this);
        // Kept so that isModifiedRecords can pass the same account to items later.
        this.accountName =accountName;
        fLogService.log(Integer.MIN_VALUE,"AndroidDatabase: opening database " + source+"------AccountName:"+this.accountName);
        try {
            // Only the contact codec gets option 2, and only when the contacts DAO reports UTC
            // dates; the group codec is left as it is.
            if (getDAO().isUsingUtcDates()) {
                fCodec.setOption(2);
            }
        } catch (ContentCodecException ex) {
            throw new DatabaseException("Content codec exception", ex);
        }
        
        fSource = source;

        // Session preferences are needed here and again by getDataclassStatistics to choose the
        // account source.
        sessionPrefs = ((Session) fBundleContext.getService(Session.class.getName())).getPreferences();

        String fileAccountName,dbAccountName;
        // On a phone, storage names use the stored phone number and the DAOs open the first write
        // account from the mapping; on a tablet both use the account passed in. An empty
        // write-account array fails at index 0.
        if(!sessionPrefs.getBoolean("device_tablet_type", false)) {
            fileAccountName = sessionPrefs.getString("phoneNumber", "");
            AccountToSync[] fWriteAccounts=null;
            AndroidDBMapping dbMapping = (AndroidDBMapping) fBundleContext.getService(AndroidDBMapping.class.getName());
            try {
                fWriteAccounts = dbMapping.getWriteAccounts();
            } catch (Exception e) {
                throw new DatabaseException("failed to read the write accounts", e);
            }
            dbAccountName = fWriteAccounts[0].getName();
        }
        else
        {
            fileAccountName=accountName;
            dbAccountName=accountName;
        }
        // Both DAOs open before the storages; a storage failure after this leaves the DAOs open.
        fAndroidDAO.open(dbAccountName);
        fmobilegroupDAO.open(dbAccountName);          
        try {
            // Each source and account pair gets its own snapshot and anchor, so syncing another
            // account never shares ids or anchors.
            fStorage.open(SNAPSHOT_STORAGE_NAME + fSource + "_" + fileAccountName);
            fAnchorStorage.open(ANCHOR_STORAGE_NAME + fSource + "_" + fileAccountName);
        }
        catch (SettingsStorageException e) {
            throw new DatabaseException("failed to open storage", e);
        }
        // The snapshot reads and writes through fStorage, so the storage has to be open first.
        fSnapshot = new AndroidDataSnapshot(fStorage);
        fCrcCache = new Hashtable<String,AndroidDatabaseItem>();
        // Order matters: the snapshot's own calculation is saved before this object is installed,
        // so updateItemCrc still computes real CRCs while the snapshot gets calculate, which
        // returns the CRC already on the item.
        fCrcCalc = fSnapshot.getCalculation();
        fSnapshot.setCalculation(this);
        fInitialized = true;
        Preferences sessPrefs;

        // Account preferences are keyed by the same name that named the storage files.
        sessPrefs = ((AccountsSession) fBundleContext.getService(AccountsSession.class.getName())).getAccountPreferences(fBundleContext, fileAccountName);

		// The stored flag is only printed; fToRefetch is then set true, so the first
		// getDataclassStatistics after open always recounts.
		fToRefetch = sessionPrefs.getBoolean(REFETCH_VALUE, false);
		System.out.println("----fToRefetch----------:"+fToRefetch);
        fToRefetch = true;
        // Counts default to 0 for an account with no saved statistics.
        fBackedCount = sessPrefs.getInt(BACKEDUP_COUNT_VALUE, 0);
        fPendingCount = sessPrefs.getInt(PENDING_COUNT_VALUE, 0);

    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.Database#clear()
     */
    
    public void clear() throws DatabaseException {
        fLogService.log(Integer.MIN_VALUE,"AndroidDatabase: clearing database content");
        // Both DAOs are cleared, then reset drops the anchor and the snapshot, so the next sync
        // starts from anchor 0 with no known items.
        fAndroidDAO.clear();
        fmobilegroupDAO.clear();
        reset();
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.Database#close()
     */
    
    public void close() throws DatabaseException {
        fLogService.log(Integer.MIN_VALUE,"AndroidDatabase: closing database");
        // each open database is made for one use: its observers go with it
        fContentResolver.unregisterContentObserver(fContactObserver);
        fContentResolver.unregisterContentObserver(fGroupObserver);

        // The snapshot close covers fStorage; fAnchorStorage is closed here directly. If the
        // snapshot close throws, the anchor storage and DAOs stay open.
        try {
            fSnapshot.close();
            fAnchorStorage.close();
            fAndroidDAO.close();
            fmobilegroupDAO.close();
        } catch(DataSnapshotException e) {
            throw new DatabaseException("failed to close data snapshot", e);
        } catch(SettingsStorageException e) {
            throw new DatabaseException("failed to close anchor storage", e);
        } 
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.Database#commitClientRecords()
     */
    
    public void commitClientRecords() {
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.Database#getAnchor()
     */
    
    public String getAnchor() throws DatabaseException {
        try {
            // An absent anchor reads as StorableInt 0, so a fresh account returns "0".
            return ((StorableInt)fAnchorStorage.get(ANCHOR_SETTING_NAME, new StorableInt(0))).getValue().toString();
        } catch(SettingsStorageException e) {
            throw new DatabaseException("failed to get anchor", e);
        }
    }

    /**
     * <p>
     * Gets the content types supported by the database
     * </p>
     *
     */

    public Vector<ContentType> getContentTypes() {
        return fContentTypes;
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.Database#getMaxItemSize()
     */
    
    public int getMaxItemSize() {
        // Sum of both DAO limits, e.g. 4000 and 1000 give 5000.
        return fAndroidDAO.getMaxItemSize() + fmobilegroupDAO.getMaxItemSize();
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.Database#getModifiedRecords()
     */
    
    public DatabaseItemList getModifiedRecords() throws DatabaseException {
        fLogService.log(Integer.MIN_VALUE,"AndroidDatabase: setting state to MODIFIED RECORDS");
        // Both DAOs restart their native enumeration before the new enumeration is built; the
        // caller still has to call items on the returned list, which is this object.
        fState = STATE_MODIFIED_RECORDS;
        fAndroidDAO.initNativeEnum(true, false);
        fmobilegroupDAO.initNativeEnum(true, false);
        fDatabaseEnumeration = new AndroidDatabaseModifiedItemsEnumeration(this);
        return this;
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.Database#getRecords()
     */
    
    public DatabaseItemList getRecords() throws DatabaseException {
        fLogService.log(Integer.MIN_VALUE,"AndroidDatabase: setting state to ALL RECORDS");
        // Same set-up as getModifiedRecords, but in this state checkItemModification marks every
        // item 1, so all items are returned and no deleted ids are sought.
        fState = STATE_ALL_RECORDS;
        fAndroidDAO.initNativeEnum(true, false);
        fmobilegroupDAO.initNativeEnum(true, false);
        fDatabaseEnumeration = new AndroidDatabaseAllItemsEnumeration(this);
        return this;

    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.DatabaseItemList#items(java.lang.String)
     */
    
    public DatabaseEnumeration items(String accountName) throws DatabaseException {
        // Clears the read-ahead state so hasMoreElements starts a new scan; only the contacts DAO
        // restarts here, and the group DAO keeps the position set by getRecords or
        // getModifiedRecords.
        fFetchedItem = null;
        fDeletedIdsEnum = null;
        fNoMoreItems = false;

        fAndroidDAO.initNativeEnum(true,false);
        // A zero delta resets fContactsCount to 0.
        notifyDatabaseObserver(0);
        return fDatabaseEnumeration;
    }

    /**
     * <p>
     * Sets the interruption requestor
     * </p>
     *
     * @param           req the interruption requestor
     */

    public void setInterruptRequster(InterruptRequestor req) {
        fInterruptRequestor = req;
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.DatabaseEnumeration#hasMoreElements()
     */
    
    public boolean hasMoreElements() throws DatabaseException, OperationCancelledException {
    	Log.d(this.getClass().getName(),"hasMoreElements Invoked, "+fNoMoreItems+", "+fFetchedItem);
        // Reads ahead only when nothing is buffered and the scan is not finished, so calling this
        // twice without nextElement returns the same item.
        if (!fNoMoreItems && fFetchedItem == null) {
            AndroidDatabaseItem dbItem = null;

            // Reads native items until one has a nonzero modification; unchanged items are still
            // cached, so they are not reported as deleted later.
            for (;;) {
                dbItem = getNextDatabaseItem(false);

                if (dbItem == null) {
                    break;
                } else if (fInterruptRequestor != null && fInterruptRequestor.isInterruptRequested()) {
                    throw new OperationCancelledException();
                }

                dbItem.setDatabase(this);

                // The CRC is set before the modification check and the cache copy, so both see the
                // item's current checksum.
                updateItemCrc(dbItem);
                checkItemModification(dbItem);
                cacheDatabaseItem(dbItem);

                // In all-records state every item has modification 1, so each item read is
                // returned at once.
                if (dbItem.modification() != 0) {
                    fFetchedItem = dbItem;
                    break;
                }
            }

            // Deleted ids are sought only in modified state and only after the native items run
            // out; the missing enumeration is built once from the cache of all items seen.
            if (fState != STATE_ALL_RECORDS && fFetchedItem == null) {
            	Log.d(this.getClass().getName(),"hasMoreElements Invoked[Fel] - fetched item null");
                if (fDeletedIdsEnum == null) {
                    try {
                        fDeletedIdsEnum = fSnapshot.missing(fCrcCache.elements());
                    } catch (DataSnapshotException e) {
                        throw new DatabaseException("failed to get missing items", e);
                    }
                }

                if (fDeletedIdsEnum.hasMoreElements()) {
                	Log.d(this.getClass().getName(),"hasMoreElements Invoked[Fel] - fDeletedIdsEnum start");
                    // A deleted item is a bare item carrying only the id and modification 4;
                    // caching it lets get find it.
                    dbItem = new AndroidDatabaseItem(this);
                    dbItem.setId(fDeletedIdsEnum.nextElement());
                    dbItem.setModification(4);
                    cacheDatabaseItem(dbItem);

                    fFetchedItem = dbItem;
                }
            }

            // Nothing from the native scan and nothing deleted left: later calls return false at
            // once.
            if (fFetchedItem == null) {
                fNoMoreItems = true;
            }

        }

        return fFetchedItem != null;

    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.DatabaseEnumeration#nextElement()
     */
    
    public DatabaseItem nextElement() throws DatabaseException, OperationCancelledException {
        // hasMoreElements fills the buffer if it is empty; clearing it afterwards lets the next
        // call read ahead again. Once everything is used this throws NoSuchElementException.
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        } else {
        	
            DatabaseItem dbItem = fFetchedItem;
            fFetchedItem = null;

            return dbItem;

        }
    }

    /**
     * Groups are drained before contacts, and isCount true skips the groups; returns null when
     * both DAOs are exhausted.
     */
    protected AndroidDatabaseItem getNextDatabaseItem(boolean isCount) throws DatabaseException {
        AndroidDatabaseItem dbItem = null;

        if(!isCount)
        	{
        	dbItem=fmobilegroupDAO.getNextDatabaseItem();
	        if (dbItem != null) {
	            return dbItem;
	        }
        }
        dbItem=fAndroidDAO.getNextDatabaseItem();

        return dbItem;

    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.Database#getNextAnchor()
     */
    
    public String getNextAnchor() throws DatabaseException {
        // Parses the stored anchor and adds one, e.g. stored 7 gives "8"; the stored value stays 7
        // until setAnchor.
        return Utils.intToString(Utils.stringToInt(getAnchor()) + 1) ;
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.Database#getSupportedFields(com.torsavio.syncml.sdk.database.ContentType)
     */
    
    public Vector<?> getSupportedFields(ContentType type) throws DatabaseException {
        Vector<DatabaseSupportedField> supportedFields = null;
        try {

            // Each content type pairs its own codec with its own DAO; any other type raises
            // ContentCodecException, which is rethrown as DatabaseException.
            if(type.getType().equals(ContactsContract.Contacts.CONTENT_VCARD_TYPE)) {
                supportedFields = fCodec.formatSupportedFields(fAndroidDAO.getSupportedFields());
            } else if(type.getType().equals("text/x-f1-mobilecontactgroup")){
                supportedFields = fMobileGroupCodec.formatSupportedFields(fmobilegroupDAO.getSupportedFields());
            } else {
                throw new ContentCodecException();
            }

        } catch (ContentCodecException e) {
            throw new DatabaseException("failed to format supported fields", e);
        }
        return supportedFields;
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.Database#reset()
     */
    
    public void reset() throws DatabaseException {
        fLogService.log(Integer.MIN_VALUE,"AndroidDatabase: reseting database");

        try {
            // The anchor is deleted first; if that fails the snapshot is not reset.
            fAnchorStorage.delete(ANCHOR_SETTING_NAME);
            fSnapshot.reset();
        } catch(SettingsStorageException e) {
            throw new DatabaseException("failed to reset anchor storage", e);
        } catch(DataSnapshotException e) {
            throw new DatabaseException("failed to reset data snapshot", e);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.Database#setAnchor(java.lang.String)
     */
    
    public void setAnchor(String anchor) throws DatabaseException {
    	fLogService.log(Integer.MIN_VALUE,"AndroidDatabase: updating anchor " + anchor);
        try {
            // The anchor is stored as an int, so a non-numeric anchor depends on what
            // Utils.stringToInt does with it.
            fAnchorStorage.set(ANCHOR_SETTING_NAME, new StorableInt(Utils.stringToInt(anchor)));
        } catch(SettingsStorageException e) {
            throw new DatabaseException("Failed to set anchor", e);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.Database#setOperationsTimeout(int)
     */
    
    public void setOperationsTimeout(int timeout) {
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.Database#setProfile(java.lang.String)
     */
    
    public void setProfile(String profile) throws DatabaseException {

    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.Database#supportsFieldLevel()
     */
    
    public boolean supportsFieldLevel() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.Database#supportsHierarchy()
     */
    
    public boolean supportsHierarchy() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.Database#get(java.lang.String)
     */
    
    public DatabaseItem get(String id) throws DatabaseException {
        // Looks only in the scan cache, so an id not enumerated since open throws
        // ItemNotFoundException; the copy has id, modification, CRC and version but no fields.
        AndroidDatabaseItem item = fCrcCache.get(id);

        if (item == null) {
            throw new ItemNotFoundException();
        }

        return item;
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.Database#delete(java.lang.String)
     */
    
    public void delete(String id) throws DatabaseException {
    	fLogService.log(Integer.MIN_VALUE,"AndroidDatabase: deleting item with id " + id);

        // Native delete, then snapshot removal, then the count drops by one; only the contacts DAO
        // is used, whatever the id.
        deleteNativeItem(id);
        deleteSnapshot(id);
        notifyDatabaseObserver(-1);
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.Database#replace(java.lang.String, byte[], boolean)
     */
    
    public DatabaseItem replace(String id, byte[] value, boolean fieldLevel) throws DatabaseException {
    	fLogService.log(Integer.MIN_VALUE,"AndroidDatabase: replacing item with id " + id);

        // The new item is built with a null target; replaces go to the contacts DAO, so it is a vCard.
        DatabaseItem dbItem = create(null, value, ContactsContract.Contacts.CONTENT_VCARD_TYPE, null);

        // The DAO gets the new item under the given id; the CRC and the snapshot are updated
        // afterwards so the snapshot holds the written content.
        fAndroidDAO.replace(id, dbItem);

        updateItemCrc((AndroidDatabaseItem)dbItem);
        updateSnapshot(dbItem);

        return dbItem;
    }

    public DatabaseItem add(DatabaseItem dbItem) throws DatabaseException {
        // A single add always goes to the contacts DAO, whatever the item's content type.
        fAndroidDAO.add(dbItem);
        updateItemCrc((AndroidDatabaseItem)dbItem);
        updateSnapshot(dbItem);
        return dbItem;
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.Database#add(byte[], java.lang.String, java.lang.String)
     */
    
    public DatabaseItem add(byte []value, String contentType, String target) throws DatabaseException {
    	fLogService.log(Integer.MIN_VALUE,"AndroidDatabase: adding item with type " + contentType);
        // The item is built without an id; target is set only when it is non-null.
        DatabaseItem dbItem = create(null, value, contentType, target);
        add(dbItem);
        return dbItem;
    }

    protected void deleteNativeItem(String id) throws DatabaseException {
        fAndroidDAO.deleteNativeItem(id);
    }

    protected void updateItemCrc(AndroidDatabaseItem dbItem) throws DatabaseException {
        try {
            // Uses the calculation saved from the snapshot, not calculate in this class, which
            // would only return the CRC already set.
            dbItem.setCrc(fCrcCalc.calculate(dbItem));
        } catch(DataSnapshotException e) {
            throw new DatabaseException("failed to update crc");
        }
    }

    public DatabaseItem create(byte[] value, String contentType, String id) throws DatabaseException {
        // Unlike the four-argument create, this sets the id and always sets type and value, even
        // when they are null.
        AndroidDatabaseItem dbItem = new AndroidDatabaseItem(this);
        dbItem.setId(id);

        dbItem.setContentType(contentType);
        dbItem.setBinaryValue(value);
        return dbItem;
    }

    protected void notifyDatabaseObserver(int delta) {
        System.out.println("notifyDatabaseObserver fContactsCount: " + fContactsCount);
        // A nonzero delta moves the count, e.g. 10 then -3 gives 7; a zero delta resets it to 0.
        if(delta != 0) {
            fContactsCount += delta;
        } else {
           fContactsCount = 0;
        }
    }

    protected void checkItemModification(AndroidDatabaseItem dbItem) throws DatabaseException {
        try {
            // All-records state marks every item 1; in modified state an id absent from the
            // snapshot is marked 1 and an item the snapshot reports changed is marked 2; otherwise
            // the DAO's modification stays, and hasMoreElements skips the item when that is 0.
            if(!fSnapshot.exists(dbItem.getId()) || fState == STATE_ALL_RECORDS) {
                dbItem.setModification(1);
            } else if (fSnapshot.changed(dbItem)) {
                dbItem.setModification(2);
            }
        } catch(DataSnapshotException e) {
            throw new DatabaseException("failed to check item modification", e);
        }
    }

    protected void updateSnapshot(DatabaseItem dbItem) throws DatabaseException {
        try {
            // Every exception, checked or not, is turned into DatabaseException.
            fSnapshot.update(dbItem);
        } catch (Exception e) {
            throw new DatabaseException("failed to update snapshot", e);
        }
    }

    protected void deleteSnapshot(String id) throws DatabaseException {
        try {
            fSnapshot.delete(id);
        } catch(DataSnapshotException e) {
            throw new DatabaseException("failed to update snapshot", e);
        }
    }

    /**
     *<p>
     * Gets the data snapshot for this database store
     * </p>
     *
     * @return the data snapshot for this database store
     */

    public AndroidDataSnapshot getDataSnapshot() {
        return fSnapshot;
    }

    protected void cacheDatabaseItem(AndroidDatabaseItem dbItem) throws DatabaseException {
        // A slim copy is stored so the cache holds no field data; a later item with the same id
        // replaces the earlier copy.
        AndroidDatabaseItem cachedDbItem = new AndroidDatabaseItem(this);

        cachedDbItem.setId(dbItem.getId());
        cachedDbItem.setModification(dbItem.modification());
        cachedDbItem.setCrc(dbItem.getCrc());
        cachedDbItem.setVersion(dbItem.getVersion());

        fCrcCache.put(cachedDbItem.getId(), cachedDbItem);

    }

    /**
     * <p>
     * Records the modification of the specified data item in the data snapshot
     * </p>
     *
     * @param dbItem The DatabaseItem to be recorded
     * @param isAdd not used
     *
     * @throws DatabaseException if an error occurs while
     * updating the snapshot or the modification state is unknown
     */
    public void markDatabaseItem(DatabaseItem dbItem, boolean isAdd) throws DatabaseException {
        // Modifications 1 and 2 record the item in the snapshot and 4 removes its id; any other
        // value, including 0, throws.
        switch (dbItem.modification()) {
            case 1:
            case 2:
                updateSnapshot(dbItem);
                break;
            case 4:
                deleteSnapshot(dbItem.getId());
                break;
            default:
                throw new DatabaseException("unknown modification state");
        }
    }

    /**
     * <p>
     * Gets the binary value of the specified database item
     * </p>
     *
     * @param dbItem the database item for which we need to get the binary value
     *
     * @return the binary value of the item
     *
     * @throws DatabaseException if an error occurs
     */
    public byte [] getItemBinaryValue(AndroidDatabaseItem dbItem) throws DatabaseException {
        try {
            // The group content type uses the group codec; every other type, null included, uses
            // the contact codec.
            return "text/x-f1-mobilecontactgroup".equals(dbItem.getContentType()) ? fMobileGroupCodec.encodeBinary(dbItem.getFields()) : fCodec.encodeBinary(dbItem.getFields());
        } catch (ContentCodecException e) {
            throw new DatabaseException("failed to encode",e);
        }
    }

    /**
     * <p>
     * Sets the binary value of the specified database item
     * </p>
     *
     * @param dbItem the database item for which we need to set the binary value
     * @param value the binary value of the item
     *
     * @throws DatabaseException if an error occurs
     */
    public void setItemBinaryValue(AndroidDatabaseItem dbItem, byte [] value) throws DatabaseException {
        try {
            // The content type must be set first: a null type throws NullPointerException, and a
            // type other than the two leaves the fields untouched.
            if(dbItem.getContentType().equals("text/x-f1-mobilecontactgroup")){
                dbItem.setFields(fMobileGroupCodec.decodeBinary(value));
            } else if(dbItem.getContentType().equals(ContactsContract.Contacts.CONTENT_VCARD_TYPE)) {
                dbItem.setFields(fCodec.decodeBinary(value));
            }
        } catch (ContentCodecException e) {
            throw new DatabaseException("failed to decode",e);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.lss.ChecksumCalculation#calculate
     */
    
    public int calculate(DatabaseItem dbItem) throws DataSnapshotException {
        // Open installs this object as the snapshot's calculation, so this returns the CRC set by
        // updateItemCrc; the cast means only AndroidDatabaseItem works here.
        return ((AndroidDatabaseItem)dbItem).getCrc();
    }

    /**
     *<p>
     * Sets the VersitCodec to this database store
     * </p>
     *
     * @param codec the codec to be set to this database store
     *
     * @throws ContentCodecException if an error occurs while setting the codec
     */
    public void setCodec(VersitCodecContacts codec) throws ContentCodecException {
        fCodec = codec;
    }

    /**
     * <p>
     * Adds a given data type to the database object
     * </p>
     *
     * @param contentType the type to be added to the database object
     *
     */
    public void addContentType(ContentType contentType) {
        // fContentTypes is initialised with the other fields before the constructor body runs, so
        // calls from the constructor find it ready even though it is declared near the end of the
        // class.
        fContentTypes.addElement(contentType);
    }

    /**
     * <p>
     * Gets the interruption requestor associated with the  database
     * </p>
     *
     * @return the interruption requestor
     */
    public InterruptRequestor getInterruptRequestor() {
        return fInterruptRequestor;
    }

    /**
     * <p>
     * Gets the log service associated with this database
     * </p>
     *
     * @return the log service
     */
    public LogService getLog() {
        return fLogService;
    }

    /**
     * <p>
     * Gets the AndroidDAO associated with the database
     * </p>
     *
     * @return  the AndroidDAO
     */
    public AndroidDAO getDAO() {
        return fAndroidDAO;
    }

    /**
     * Gets the CRC Cache
     * @return Hashtable
     */
    public Hashtable<String,AndroidDatabaseItem> getCrcCache() {
        // Returns the live table, so changes made by callers show up in get and in deleted-id
        // detection.
        return fCrcCache;
    }

    /**
     * <p>
     * Sets the AndroidDAO for this database store
     * </p>
     *
     * @param dao
     */
    public void setDAO(AndroidDAO dao) {
        // The constructor sets the contacts DAO; a DAO set after open has not been opened by open.
        fAndroidDAO = dao;
    }

    /**
     *<p>
     * Sets the anchor storage for this database store
     * </p>
     *
     * @param storage
     */
    public void setAnchorStorage(SettingsStorage storage) {
        fAnchorStorage = storage;
    }

    /**
     * <p>
     * Sets the snapshot storage for this database srore
     * </p>
     *
     * @param storage
     */
    public void setSnapshotStorage(SettingsStorage storage) {
        fStorage = storage;
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.Database#isModifiedRecords()
     */
    
    public boolean isModifiedRecords() throws DatabaseException {
        try {
            // Switches to modified state and replaces the current enumeration as a side effect;
            // true when at least one changed item or deleted id is pending, and that item stays
            // buffered.
            return getModifiedRecords().items(accountName).hasMoreElements();
        } catch (OperationCancelledException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.Database#getRecordsCount()
     */
    public int getRecordsCount() throws DatabaseException {
        // Only the contacts DAO is counted; groups are not included.
        int totalItems = fAndroidDAO.getTotalItems();
        fLogService.log(Integer.MIN_VALUE,"AndroidDatabase: total records count " + totalItems);
        return totalItems;
    }

    public int getModifiedCount(String accountName) throws DatabaseException {
        int count = 0;

        // Goes through getModifiedRecords, so the shared enumeration is replaced; each item counts
        // once except group ids, e.g. 3 changed contacts and 1 changed group give 3.
        DatabaseEnumeration dbe = getModifiedRecords().items(accountName);
        try {
            while(dbe.hasMoreElements()) {
                count++;
                DatabaseItem item=dbe.nextElement();
                if(item.getId().startsWith(GROUPS_ID_PREFIX)){
                    count--;
                }

            }
        } catch (Exception e) {
            // Any enumeration error, cancellation included, is printed and rethrown as
            // DatabaseException.
            e.printStackTrace();
            throw new DatabaseException(e.getMessage(), e);
        }

        fLogService.log(Integer.MIN_VALUE,"AndroidDatabase: modified records count " + count);

        return count;
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.Database#getModifiedRecordsCount()
     */
    public int getModifiedRecordsCount() throws DatabaseException {
        int count = 0;
        // This builds its own enumeration, leaving fDatabaseEnumeration as it was. fState is set
        // so that hasMoreElements compares the items with the snapshot.
        fState = STATE_MODIFIED_RECORDS;
        // Both DAOs restart with the second flag true, unlike getModifiedRecords, which passes
        // false.
        fAndroidDAO.initNativeEnum(true, true);
        fmobilegroupDAO.initNativeEnum(true, true);
        DatabaseEnumeration dbe = new AndroidDatabaseModifiedItemsEnumeration(this);
        try {
            // Counts every item, deleted ids included, then takes back those whose id starts with
            // the group prefix.
            while (dbe.hasMoreElements()) {
                count++;
                DatabaseItem item=dbe.nextElement();
                if(item.getId().startsWith(GROUPS_ID_PREFIX)){
                    count--;

                }

            }
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        }

        fLogService.log(Integer.MIN_VALUE,"AndroidDatabase: modified records count " + count);
        return count;
    }

    /**
     * Returns five strings: 0 is the last sync time and 1 the last status from the statistics
     * provider, 3 the pending count and 4 the backed-up count; index 2 is never set and stays
     * null.
     */
    public String [] getDataclassStatistics(boolean stateChange, String accountName) {

    	Log.d(this.getClass().getName(),"-----In cfasgd.AndroidDatabase.getDataclassStatistics(" + stateChange + "), " + fToRefetch);

        String[] fStats = new String[5];
        // The flag is taken and cleared before the recount, so a change that the observer flags
        // while it runs is kept for the next call.
        boolean recount = fToRefetch || stateChange;
        fToRefetch = false;
        try {
            // Without a recount the cached pending count from open or from the last call is used.
            if (recount) {
                fPendingCount = getModifiedRecordsCount();

            }

            fStats[3] = Integer.toString(fPendingCount);
        } catch (DatabaseException dex) {
            fLogService.log(Integer.MIN_VALUE, "In cfasgd.AndroidDatabase dex = " + dex.getMessage(), dex);
		} catch (Throwable t) {
			t.printStackTrace();
		}

        //Get AccountName and query for Statistics Data.
        String fAccountName;

        // Picks the account the same way open picked the file account, so the statistics row and
        // the saved counts match the storage names.
        if(! (sessionPrefs.getBoolean("device_tablet_type", false))) {
            fAccountName = sessionPrefs.getString("phoneNumber", null);
        } else {
            fAccountName = accountName;
        }

        // Reads only the time and status of the statistics row for this account.
        Cursor dbCursor = fContentResolver.query(Dataclasses.DataclassStatistics.CONTENT_URI,
                                   new String[]{"last_sync_time", "last_sync_status"},
                                   "account_name = ?",
                                   new String[]{fAccountName}, null);
        // With no rows, moveToFirst fails and the count check below leaves time and status null.
        dbCursor.moveToFirst();

        if (dbCursor.getCount() > 0) {
            fStats[0] = dbCursor.getString(0);
            fStats[1] = dbCursor.getString(1);

        }
        dbCursor.close();

        // On recount the backed-up count becomes the snapshot size; otherwise the cached value is
        // kept.
        if (recount) {
                try {
                    fBackedCount = getSyncedRecordsCount();

                } catch (DatabaseException dex) {
                    fLogService.log(Integer.MIN_VALUE, "In cfasgd.AndroidDatabase dex = " + dex.getMessage(), dex);
                }
        }

        fStats[4] = Integer.toString(fBackedCount);

        fLogService.log(Integer.MIN_VALUE,getClass().getName()+" ------111--In cfasgd.AndroidDatabase last_sync_status = "+ fStats[1] +
                               ", last_sync_time   = " + fStats[0] + ", pending cnt      = "+fStats[3] +
                               ", backedupCount    = "+ fStats[4] +", & total          = "+ fStats[4]);
        // The counts are persisted under the account that open reads them from, so the next call
        // without stateChange reuses them until a contact change sets the flag again.
		try {
			Preferences sessPrefs = ((AccountsSession) fBundleContext.getService(AccountsSession.class.getName())).getAccountPreferences(fBundleContext, fAccountName);

			// Written as it stands after the recount, normally false; a change the observer
			// flagged meanwhile is stored as true.
			sessPrefs.putBoolean(REFETCH_VALUE, fToRefetch);
			sessPrefs.putInt(BACKEDUP_COUNT_VALUE, fBackedCount);
			sessPrefs.putInt(PENDING_COUNT_VALUE, fPendingCount);
			// A failed store is only printed, and the counts are still returned.
			sessPrefs.store();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return fStats;
    }


    public int getSyncedRecordsCount() throws DatabaseException {
        try {
            // The snapshot size counts every id recorded by a sync or a write, group ids included.
            int count = fSnapshot.getSnapshotSize();

            fLogService.log(Integer.MIN_VALUE,"AndroidDatabase: synced records count " + count);
            return count;
        } catch (DataSnapshotException e) {
            throw new DatabaseException("failed to get synced records count", e);
        }
    }


    /**
     * <p>
     * Replaces the specified items with the data items in the vector enumeration
     * </p>
     *
     * @param databaseItems the database items which need to be replaced with the old ones
     *
     * @throws DatabaseException if an error occurs
     */
     public void replace(Vector databaseItems) throws DatabaseException {
        long startTime = System.currentTimeMillis();
        long start = 0;
        Vector<DatabaseItem> contactItem = new Vector<DatabaseItem>();
        Vector<DatabaseItem> groupItem = new Vector<DatabaseItem>();


        start = System.currentTimeMillis();
        // Sorts the batch by content type; an item of any other type goes to no DAO, yet
        // notifyDatabaseObserver still adds the full input size.
        for (int i =0, size = databaseItems.size();i < size ; i++) {
            DatabaseItem dbItem = (DatabaseItem)databaseItems.get(i);
            if (dbItem.getContentType().equals("text/x-vcard")) {
                contactItem.add(dbItem);
            } else if(dbItem.getContentType().equals("text/x-f1-mobilecontactgroup")) {
                groupItem.add(dbItem);
            }
        }

        // Groups are written before contacts, and each DAO is called only with a non-empty batch.
        if(groupItem.size() != 0) {
            fmobilegroupDAO.replace(groupItem);
        }
        if(contactItem.size() != 0) {
            fAndroidDAO.replace(contactItem);
        }

        // CRC and snapshot are updated only after both DAO writes; the first failure stops the
        // rest of the updates.
        for (int i = 0, size = groupItem.size(); i < size; i++) {
            try {
                DatabaseItem dbItem = groupItem.get(i);
                updateItemCrc((AndroidDatabaseItem)dbItem);
                updateSnapshot(dbItem);
            } catch (DatabaseException e) {
                throw e;
            }
        }

        for (int i = 0, size = contactItem.size(); i < size; i++) {
            try {
                DatabaseItem dbItem = contactItem.get(i);
                updateItemCrc((AndroidDatabaseItem)dbItem);
                updateSnapshot(dbItem);
            } catch (DatabaseException e) {
                throw e;
            }
        }
        debug("updateItemCrc,updateSnapshot(): " + (System.currentTimeMillis() - start) + " ms");
        // Adds the batch size, e.g. a batch of 5 items raises the count by 5.
        notifyDatabaseObserver(databaseItems.size());
        start = System.currentTimeMillis();
        debug("notifyDatabaseObserver(): " + (System.currentTimeMillis() - start) + " ms");

        debug("replace() : " + (System.currentTimeMillis() - startTime) + " ms");


    }


    /**
     * <p>
     * Adds the specified items with the data items in the vector enumeration
     * </p>
     *
     * @param databaseItems the database items which need to be added
     *
     * @throws DatabaseException if an error occurs
     */
    public void add(Vector databaseItems) throws DatabaseException {
        long startTime = System.currentTimeMillis();
        long start = 0;
        Vector<DatabaseItem> contactItem = new Vector<DatabaseItem>();
        Vector<DatabaseItem> groupItem = new Vector<DatabaseItem>();

        start = System.currentTimeMillis();
        // Same sorting as the batch replace: an item of any other type goes to no DAO but is
        // counted in the final notify.
        for (int i =0, size = databaseItems.size();i < size ; i++) {
            DatabaseItem dbItem = (DatabaseItem)databaseItems.get(i);
            if (dbItem.getContentType().equals("text/x-vcard")) {
                contactItem.add(dbItem);
            } else if(dbItem.getContentType().equals("text/x-f1-mobilecontactgroup")) {
                groupItem.add(dbItem);
            }
        }

        // Groups are added before contacts, and each DAO is called only with a non-empty batch.
        if(groupItem.size() != 0) {
            fmobilegroupDAO.add(groupItem);
        }
        if(contactItem.size() != 0) {
            fAndroidDAO.add(contactItem);
            
        }

        // Snapshot entries are written only after both DAO adds, groups first; a failure stops the
        // rest.
        for (int i =0, size = groupItem.size();i < size ; i++){
            try {
                AndroidDatabaseItem dbItem = (AndroidDatabaseItem)groupItem.get(i);
                updateItemCrc(dbItem);
                updateSnapshot(dbItem);
            } catch (DatabaseException e) {
                throw e;
            }
        }


        for (int i =0, size = contactItem.size();i < size ; i++){
            try {
                AndroidDatabaseItem dbItem = (AndroidDatabaseItem)contactItem.get(i);

                updateItemCrc(dbItem);
                updateSnapshot(dbItem);
            } catch (DatabaseException e) {
                throw e;
            }
        }

        debug("updateItemCrc,updateSnapshot(): " + (System.currentTimeMillis() - start) + " ms");
        // Adds the whole input size, including items whose type went to no DAO.
        notifyDatabaseObserver(databaseItems.size());

        start = System.currentTimeMillis();
        debug("notifyDatabaseObserver(): " + (System.currentTimeMillis() - start) + " ms");

        debug("add() : " + (System.currentTimeMillis() - startTime) + " ms");

    }

    /**
     * <p>
     * Deletes the specified items from the database
     * </p>
     *
     * @param databaseItems the items which need to be deleted
     *
     * @throws DatabaseException if an error occurs
     */
    public void delete(Vector databaseItems) throws DatabaseException {

    	long startTime = System.currentTimeMillis();
        long start = 0;
        Vector<DatabaseItem> contactItem = new Vector<DatabaseItem>();
        Vector<DatabaseItem> groupItem = new Vector<DatabaseItem>();
        try {
	    	start = System.currentTimeMillis();
	        for (int i =0, size = databaseItems.size();i < size ; i++) {
	            DatabaseItem dbItem = (DatabaseItem)databaseItems.get(i);
	            if (dbItem.getContentType().equals("text/x-vcard")) {
	                contactItem.add(dbItem);
	            } else if(dbItem.getContentType().equals("text/x-f1-mobilecontactgroup")) {
	                groupItem.add(dbItem);
	            }
	        }
	
	        // Groups are deleted before contacts, and each DAO is called only with a non-empty
	        // batch.
	        if(groupItem.size() != 0) {
	        	fmobilegroupDAO.delete(groupItem);
	        }
	        if(contactItem.size() != 0) {
	        	fAndroidDAO.delete(contactItem);
	        }
	
	
	
	        // Snapshot entries are removed by each item's target, not its id, and for every item
	        // in the batch, including ones whose type matched neither DAO.
	        for (int i = 0, size = databaseItems.size(); i < size; i++) {
	            try {
	                DatabaseItem dbItem = (DatabaseItem)databaseItems.get(i);
	                deleteSnapshot(dbItem.getTarget());
	            } catch (DatabaseException e) {
	                throw e;
	            }
	        }
	        debug("Batch Delete updateSnapshot(): " + (System.currentTimeMillis() - start) + " ms");
	
	        start = System.currentTimeMillis();
	        // Subtracts the batch size, e.g. deleting 3 items lowers the count by 3.
	        notifyDatabaseObserver(-databaseItems.size());
	        debug("Batch Delete notifyDatabaseObserver(): " + (System.currentTimeMillis() - start) + " ms");
	
	        debug("Batch delete() : " + (System.currentTimeMillis() - startTime) + " ms");
        } catch(Exception e){
        	Log.d("Batch","Exception in Batch delete "+e.getMessage() + " " + e.toString());
        	throw new DatabaseException("batch delete failed", e);
        } finally {
        	Log.d("Batch","Finally in Batch delete ");
        }
    }

    public void debug(String message) {
    	// Prints to standard output instead of the log service, tagged for batch timing.
    	System.out.println("Contact Batch:- AndroidDatabase:"+message);
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.syncml.sdk.database.Database#create(java.lang.String, byte[], java.lang.String, java.lang.String)
     */
    
    public DatabaseItem create(String target, byte[] value, String type, String parentId) throws DatabaseException {
        // Each argument is applied only when non-null, and parentId is never used, as
        // supportsHierarchy returns false.
        AndroidDatabaseItem dbItem = new AndroidDatabaseItem(this);
        if(type != null) {
            dbItem.setContentType(type);
        }
        if(value != null) {
            dbItem.setBinaryValue(value);
        }
        if(target != null) {
            dbItem.setTarget(target);
        }
        return dbItem;
    }

    private void setMobileGroupCodec(VersitCodecContactGroup mobileGroupVersitCodec) {
        fMobileGroupCodec=mobileGroupVersitCodec;
    }

    private void setMobileGroupDAO(AndroidDAO mobileGroupDAO) {
        fmobilegroupDAO = mobileGroupDAO;
    }

    public AndroidDAO getMobileGroupDAO() {
        // Exposes the group DAO that the constructor created.
        return fmobilegroupDAO;
    }

    protected void deleteMobileGroupNativeItem(String id) throws DatabaseException {
        // Removes a native group item through the group DAO; the snapshot is not touched here.
        fmobilegroupDAO.deleteNativeItem(id);
    }

    /**
     * Filled by the constructor in order and returned as is by getContentTypes, so callers share
     * this vector.
     */
    private Vector<ContentType> fContentTypes = new Vector<ContentType>();

    /**
     * Marks a groups change by setting fGroupToRefetch.
     */
    class MobileGroupContentObserver extends ContentObserver {

        MobileGroupContentObserver() {
            // A null handler makes Android deliver onChange on a binder thread.
            super(null);
        }

        public synchronized void onChange(boolean selfChange) {
            fGroupToRefetch = true;
        }
    }

    /**
     * Flags a recount for getDataclassStatistics and, when Session preferences exist, stores the
     * flag there as well.
     */
    class ContactContentObserver extends ContentObserver {
        ContactContentObserver() {
            super(null);
        }

        /**
         * Synchronized on the observer, so overlapping notifications store the preference one at a
         * time; fToRefetch is volatile for the thread that reads statistics.
         */
        public synchronized void onChange(boolean selfChange) {
            System.out.println("---////---onChange called-------");
            fToRefetch = true;
            PreferencesService prefsService = (PreferencesService)fBundleContext.getService(PreferencesService.class.getName());

            // Writes only when Session preferences already exist; otherwise the flag is kept in
            // memory alone.
            if(prefsService.checkPreferenceExistence(Session.class.getName())) {
                try {
                    Preferences prefs  = prefsService.getPreferences(Session.class.getName());
                    prefs.putBoolean(REFETCH_VALUE, fToRefetch);
                    prefs.store();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
