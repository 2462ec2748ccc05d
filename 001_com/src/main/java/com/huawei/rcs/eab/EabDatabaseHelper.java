/*
 * Keeps one SQLite database with four tables: contacts, strangers, groups, and which group names
 * hold which contact URIs. It creates the tables at schema version 3 on a fresh install and adds
 * columns to databases made at versions 1 or 2. getInstance lazily builds one shared helper, so
 * the name given on the first call picks the file, and later names are ignored until cleanInstance
 * drops the reference. SQLiteOpenHelper picks onCreate or onUpgrade when the database is first
 * opened, comparing the stored version with EAB_DATABASE_VERSION.
 */
package com.huawei.rcs.eab;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.huawei.rcs.log.LogApi;

public class EabDatabaseHelper extends SQLiteOpenHelper {

    protected static final String TAG = "EAB_EabDatabaseHelper";

    /**
     * Raising this makes existing databases run onUpgrade with their stored version as oldVersion,
     * so each raise needs a matching case and upgrade step below.
     */
    protected static final int EAB_DATABASE_VERSION = 3;

    /**
     * Shared by every caller of getInstance until cleanInstance resets it to null.
     */
    private static EabDatabaseHelper instance = null;

    /**
     * Synchronized so two threads racing on the first call cannot build two helpers for the same
     * file; databaseName matters only on that first call.
     */
    protected static synchronized EabDatabaseHelper getInstance(
            Context context, String databaseName) {

        if (instance == null) {
            instance = new EabDatabaseHelper(context, databaseName);
        }

        return instance;
    }

    private EabDatabaseHelper(Context context, String databaseName) {
        // A null factory makes SQLite use its default cursor factory.
        super(context, databaseName, null, EAB_DATABASE_VERSION);
    }

    /**
     * Clear the instance of the current database.
     * 
     */
    public static void cleanInstance() {
        // Only the static reference is cleared, so the next getInstance builds a new helper,
        // possibly for another database name, while holders of the old helper keep it.
        instance = null;
    }

    /**
     * The schema here must equal version 1 plus every upgrade step, since a fresh database skips
     * onUpgrade; a column added later must go both here and in a new upgrade step.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates Contact Table
        db.execSQL("CREATE TABLE EabContactTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "Name TEXT, NativeName TEXT, Account TEXT,  ServiceNumber TEXT,  Uri TEXT,  "
                + "WorkId TEXT,  Gender TEXT,  Title TEXT,  Company TEXT,  Department TEXT,  "
                + "MobilePhone TEXT,  FixedPhone TEXT,  OtherPhone TEXT,  Fax TEXT,  Extension TEXT,  "
                + "Email TEXT,  ZipCode TEXT,  Address TEXT,  Signature TEXT,  PinYin TEXT,  "
                + "SortKey TEXT,  IsStranger INTEGER,  Etag TEXT,  TimeStamp TEXT,  "
                + "PocNum TEXT,  MsgNum TEXT,  AutoTel TEXT,  OfficeTel TEXT,  HomeTel TEXT,  "
                + "SecondHomeTel TEXT,  SecondOfficeTel TEXT,  SecondMobileTel TEXT,  "
                + "HomeAddress TEXT,  OfficeAddress TEXT,  OtherAddress TEXT,  Age INTEGER,  "
                + "Birthday TEXT,  Interest TEXT,  Country TEXT,  Zone TEXT,  City TEXT,  "
                // for custom
                + "ContactType INTEGER NOT NULL DEFAULT 0,  DisplayName TEXT,  Description TEXT); ");

        // Creates Stranger Table
        db.execSQL("CREATE TABLE EabStrangerTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "Name TEXT, NativeName TEXT, Account TEXT,  ServiceNumber TEXT,  Uri TEXT,  "
                + "WorkId TEXT,  Gender TEXT,  Title TEXT,  Company TEXT,  Department TEXT,  "
                + "MobilePhone TEXT,  FixedPhone TEXT,  OtherPhone TEXT,  Fax TEXT,  Extension TEXT,  "
                + "Email TEXT,  ZipCode TEXT,  Address TEXT,  Signature TEXT,  PinYin TEXT,  "
                + "SortKey TEXT,  IsStranger INTEGER,  Etag TEXT,  TimeStamp TEXT,  "
                + "PocNum TEXT,  MsgNum TEXT,  AutoTel TEXT,  OfficeTel TEXT,  HomeTel TEXT,  "
                + "SecondHomeTel TEXT,  SecondOfficeTel TEXT,  SecondMobileTel TEXT,  "
                + "HomeAddress TEXT,  OfficeAddress TEXT,  OtherAddress TEXT,  Age INTEGER,  "
                + "Birthday TEXT,  Interest TEXT,  Country TEXT,  Zone TEXT,  City TEXT); ");

        // Creates EAB Group Table
        db.execSQL("CREATE TABLE EabGroupTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "GroupUri TEXT, GroupName TEXT, MemberCount INTEGER, Etag TEXT); ");

        // Creates EAB groupMapping Table
        db.execSQL("CREATE TABLE EabGroupMappingTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "GroupName TEXT, ContactUri TEXT); ");

    }

    /**
     * IF EXISTS lets this run when some tables are already gone; the tables are not recreated
     * here, so they stay absent until onCreate runs on this database.
     */
    protected void dropAll(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS EabContactTable");
        db.execSQL("DROP TABLE IF EXISTS EabStrangerTable");
        db.execSQL("DROP TABLE IF EXISTS EabGroupTable");
        db.execSQL("DROP TABLE IF EXISTS EabGroupMappingTable");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogApi.d(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ".");

        // The steps chain by falling through, so version 1 to 3 runs step 2 and then step 3. Each
        // step has its own transaction, and a failed step rethrows so the version is not advanced.
        switch (oldVersion) {
            // With oldVersion 1 and newVersion 2, step 2 runs and step 3 is skipped by its own
            // newVersion check; if newVersion is not above 1, nothing runs.
            case 1:
                if (newVersion > 1) {
                    // The transaction makes the many ALTER statements of one step land all
                    // together or not at all.
                    db.beginTransaction();
                    try {
                        upgradeDbToVersion2(db);
                        // Without this mark, endTransaction in the finally block rolls the step
                        // back.
                        db.setTransactionSuccessful();
                    } catch (Throwable e) {
                        LogApi.e(TAG,e.getMessage());
                        // a failed step stops the remaining upgrades
                        throw e;
                    } finally {
                        db.endTransaction();
                    }
                } else {
                    break;
                }
                // falls through to the next upgrade step
            case 2:
                // Starting here with oldVersion 2 and newVersion 3 runs only the version 3 step.
                if (newVersion > 2) {
                    db.beginTransaction();
                    try {
                        upgradeDbToVersion3(db);
                        db.setTransactionSuccessful();
                    } catch (Throwable e) {
                        // The error is logged and rethrown, as in the failed step 2 path.
                        LogApi.e(TAG,e.getMessage());
                        throw e;
                    } finally {
                        db.endTransaction();
                    }
                }
                break;
            // A stored version with no case, such as 3 once the constant is raised past it,
            // performs no upgrade.
            default:
                break;
        }
    }
    
    /**
     * Adds the same 17 columns, from PocNum to City, to both the contact and the stranger table,
     * matching the extra columns onCreate writes for version 2.
     */
    private void upgradeDbToVersion2(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE EabContactTable ADD COLUMN PocNum TEXT;");
        db.execSQL("ALTER TABLE EabContactTable ADD COLUMN MsgNum TEXT;");
        db.execSQL("ALTER TABLE EabContactTable ADD COLUMN AutoTel TEXT;");
        db.execSQL("ALTER TABLE EabContactTable ADD COLUMN OfficeTel TEXT;");
        db.execSQL("ALTER TABLE EabContactTable ADD COLUMN HomeTel TEXT;");
        db.execSQL("ALTER TABLE EabContactTable ADD COLUMN SecondHomeTel TEXT;");
        db.execSQL("ALTER TABLE EabContactTable ADD COLUMN SecondOfficeTel TEXT;");
        db.execSQL("ALTER TABLE EabContactTable ADD COLUMN SecondMobileTel TEXT;");
        db.execSQL("ALTER TABLE EabContactTable ADD COLUMN HomeAddress TEXT;");
        db.execSQL("ALTER TABLE EabContactTable ADD COLUMN OfficeAddress TEXT;");
        db.execSQL("ALTER TABLE EabContactTable ADD COLUMN OtherAddress TEXT;");
        // Unlike onCreate, which gives Age no default, this default fills 0 into Age for rows that
        // existed before the upgrade.
        db.execSQL("ALTER TABLE EabContactTable ADD COLUMN Age INTEGER default 0;");
        db.execSQL("ALTER TABLE EabContactTable ADD COLUMN Birthday TEXT;");
        db.execSQL("ALTER TABLE EabContactTable ADD COLUMN Interest TEXT;");
        db.execSQL("ALTER TABLE EabContactTable ADD COLUMN Country TEXT;");
        db.execSQL("ALTER TABLE EabContactTable ADD COLUMN Zone TEXT;");
        db.execSQL("ALTER TABLE EabContactTable ADD COLUMN City TEXT;");

        // The stranger table gets exactly the contact table's additions, because onCreate declares
        // both with the same version 2 columns.
        db.execSQL("ALTER TABLE EabStrangerTable ADD COLUMN PocNum TEXT;");
        db.execSQL("ALTER TABLE EabStrangerTable ADD COLUMN MsgNum TEXT;");
        db.execSQL("ALTER TABLE EabStrangerTable ADD COLUMN AutoTel TEXT;");
        db.execSQL("ALTER TABLE EabStrangerTable ADD COLUMN OfficeTel TEXT;");
        db.execSQL("ALTER TABLE EabStrangerTable ADD COLUMN HomeTel TEXT;");
        db.execSQL("ALTER TABLE EabStrangerTable ADD COLUMN SecondHomeTel TEXT;");
        db.execSQL("ALTER TABLE EabStrangerTable ADD COLUMN SecondOfficeTel TEXT;");
        db.execSQL("ALTER TABLE EabStrangerTable ADD COLUMN SecondMobileTel TEXT;");
        db.execSQL("ALTER TABLE EabStrangerTable ADD COLUMN HomeAddress TEXT;");
        db.execSQL("ALTER TABLE EabStrangerTable ADD COLUMN OfficeAddress TEXT;");
        db.execSQL("ALTER TABLE EabStrangerTable ADD COLUMN OtherAddress TEXT;");
        db.execSQL("ALTER TABLE EabStrangerTable ADD COLUMN Age INTEGER default 0;");
        db.execSQL("ALTER TABLE EabStrangerTable ADD COLUMN Birthday TEXT;");
        db.execSQL("ALTER TABLE EabStrangerTable ADD COLUMN Interest TEXT;");
        db.execSQL("ALTER TABLE EabStrangerTable ADD COLUMN Country TEXT;");
        db.execSQL("ALTER TABLE EabStrangerTable ADD COLUMN Zone TEXT;");
        db.execSQL("ALTER TABLE EabStrangerTable ADD COLUMN City TEXT;");
    }
    
    /**
     * Adds the custom contact columns that only the contact table has in onCreate, plus Etag on
     * the group table.
     */
    private void upgradeDbToVersion3(SQLiteDatabase db) {
        // SQLite refuses to add a NOT NULL column without a non-null default, so DEFAULT 0 is
        // required and gives every existing contact row type 0.
        db.execSQL("ALTER TABLE EabContactTable ADD COLUMN ContactType INTEGER NOT NULL DEFAULT 0;");
        db.execSQL("ALTER TABLE EabContactTable ADD COLUMN DisplayName TEXT;");
        db.execSQL("ALTER TABLE EabContactTable ADD COLUMN Description TEXT;");
        
        //eab_group_table
        db.execSQL("ALTER TABLE EabGroupTable ADD COLUMN Etag TEXT;");
        
    }
   
}
