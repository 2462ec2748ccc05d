/*
 * Owns the app's SQLCipher contacts database. A single shared helper, created lazily by
 * getInstance, opens contacts.db at schema version 12 and hands out writable connections with
 * locking switched off. onCreate builds every table, index and trigger with IF NOT EXISTS, so
 * onUpgrade can finish by calling it again to add whatever tables an older file lacks. onUpgrade
 * applies steps chosen by the old version, and some of them start background threads that rebuild
 * the search index or move photo files while the upgrade carries on.
 */
package com.mobile.group.book.database;

import android.content.Context;
import android.database.Cursor;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.search.AbstractSearchService;
import com.mobile.group.book.search.SearchService;
import com.mobile.group.book.utils.FileUtils;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * 存放联系人的数据库
 */
public class ContactsDbHelper extends SQLiteOpenHelper {
    /**
     * Raising this value makes the library call onUpgrade with the stored old version the next
     * time the database opens; onUpgrade picks its branches from that old value.
     */
    public static final int DATABASE_VERSION = 12;
    public static final String DATABASE_NAME = "contacts.db";
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed helper
     * to other threads.
     */
    private static volatile ContactsDbHelper uniqueInstance;
    private Context context;

    /**
     * The first caller's context is kept for the life of the process and is the one onUpgrade
     * uses; contexts passed on later calls are ignored.
     */
    public static ContactsDbHelper getInstance(Context context) {
        if (uniqueInstance == null) {
            synchronized (ContactsDbHelper.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new ContactsDbHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
                }
            }
        }
        return uniqueInstance;
    }

    public ContactsDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Contact rows: ID is the person id that CommonContactsDao joins against data_id. The
        // indexes that follow cover ID, DEPT_ID and each terminal and phone column.
        db.execSQL("CREATE TABLE IF NOT EXISTS T_EC_ADDR (_id INTEGER PRIMARY KEY AUTOINCREMENT,ID INTEGER,WORK_ID TEXT,EC_ID TEXT,V_ID TEXT,VIP_ID TEXT,DEPT_ID TEXT,NAME TEXT,GENDER TEXT,DUTY TEXT,TERMINAL_ID TEXT,V_TERMINAL_ID TEXT,VIP_TERMINAL_ID TEXT,EMAIL TEXT,PHONE1 TEXT,PHONE2 TEXT,PHONE3 TEXT,PHONE4 TEXT,LOGO TEXT,SORT_NUMBER INTEGER,GROUP_ID TEXT,IS_DUTY_HIDDEN INTEGER,IS_TERMINAL_HIDDEN INTEGER,IS_EC_PHONE_HIDDEN INTEGER,IS_BE_OPEN TEXT,IS_EMAIL_HIDDEN INTEGER,IS_PHONE4_HIDDEN INTEGER,IS_PHONE3_HIDDEN INTEGER,IS_PHONE2_HIDDEN INTEGER,IS_PHONE1_HIDDEN INTEGER,IS_V_TERMINAL_HIDDEN INTEGER,IS_VIP_TERMINAL_HIDDEN INTEGER,PINYIN TEXT,S_ID TEXT,SAVE_TO_LOCAL_TYPE TEXT,CONTACT_ID TEXT)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_person_id ON T_EC_ADDR (ID)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_p_dep_id ON T_EC_ADDR (DEPT_ID)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_terminal_id ON T_EC_ADDR (TERMINAL_ID)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_v_terminal_id ON T_EC_ADDR (V_TERMINAL_ID)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_vip_terminal_id ON T_EC_ADDR (VIP_TERMINAL_ID)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_v_id ON T_EC_ADDR (V_ID)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_vip_id ON T_EC_ADDR (VIP_ID)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_phone1 ON T_EC_ADDR (PHONE1)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_phone2 ON T_EC_ADDR (PHONE2)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_phone3 ON T_EC_ADDR (PHONE3)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_phone4 ON T_EC_ADDR (PHONE4)");
        db.execSQL(DepartmentColums.CREATE_TABLE);
        db.execSQL(DepartmentColums.CREATE_INDEX_ID);
        db.execSQL(DepartmentColums.CREATE_INDEX_PPDPT_ID);
        // EC_ID is unique, so a second plain insert for the same enterprise id fails.
        db.execSQL("CREATE TABLE IF NOT EXISTS T_EC_GROUP (_id INTEGER PRIMARY KEY AUTOINCREMENT,EC_ID TEXT unique,EC_NAME TEXT,EC_LOGO TEXT,EC_DATA_UPDATE_TIME LONG,EC_IMAGE_UPDATE_TIME LONG,EC_OID INTEGER,EC_DATA_VERSION INTEGER,EC_IMAGE_VERSION INTEGER)");
        db.execSQL(CommonContactsColums.CREATE_TABLE);
        db.execSQL("CREATE TABLE IF NOT EXISTS T_EC_PUBLIC (_id INTEGER PRIMARY KEY AUTOINCREMENT,NAME TEXT,NUMBER TEXT,TYPE TEXT,PINYIN TEXT )");
        db.execSQL("CREATE TABLE IF NOT EXISTS selected_node(dept_id INTEGER,ec_id INTEGER,status INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS CHAT_GROUP (_id INTEGER PRIMARY KEY AUTOINCREMENT,ID TEXT unique,NAME TEXT,AVATAR_URL TEXT,GROUP_TYPE TEXT,IS_ADMIN TEXT,ACCESS_KEY TEXT,USERS TEXT,LAST_MESSAGE_ID TEXT,new_info_notify INTEGER DEFAULT 0,shielding_group_news INTEGER DEFAULT 1,group_is_effect TEXT DEFAULT 'true',is_delete INTEGER DEFAULT 0)");
        // ID is unique. The trigger created next copies each inserted message's ID into
        // LAST_MESSAGE_ID of the CHAT_GROUP row whose ID equals the message's GROUP_ID, and skips
        // messages whose ID is null.
        db.execSQL("CREATE TABLE IF NOT EXISTS CHAT_MESSAGE (_id INTEGER PRIMARY KEY AUTOINCREMENT,ID TEXT unique,EVENT_TYPE TEXT,ALERT TEXT,MSG_TYPE TEXT,CONTENT TEXT,GM_ID TEXT,TERMINAL_ID TEXT,GROUP_ID TEXT,SEND_STATUS TEXT,READ_STATUS INTEGER DEFAULT 0,CREATED TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS CHAT_GROUP_MEMBER (_id INTEGER PRIMARY KEY AUTOINCREMENT,EC_ID TEXT,CHAT_GROUP_ID TEXT,NAME TEXT,LOGO TEXT,TERMINAL_ID TEXT)");
        //对聊天消息创建一个触发器，用于时时更新相对应的聊天组的最后一条聊天消息的ID
        db.execSQL("CREATE TRIGGER IF NOT EXISTS UPDATELASTMSGID AFTER INSERT ON CHAT_MESSAGE BEGIN UPDATE CHAT_GROUP SET LAST_MESSAGE_ID = NEW.ID WHERE ID = NEW.GROUP_ID AND NEW.ID IS NOT NULL;END;");
        db.execSQL("CREATE TABLE IF NOT EXISTS CHAT_FILE (_id INTEGER PRIMARY KEY AUTOINCREMENT,FILE_HASHCODE TEXT,FILE_PATH TEXT,FILE_URL TEXT)");
        db.execSQL("create table IF NOT EXISTS phone_group(_id integer primary key autoincrement,phone_group_id text,phone_group_name text,phone_group_avator text,phone_group_users text);");
        db.execSQL("create table IF NOT EXISTS phone_group_operate_history(_id integer primary key autoincrement,group_id text,name text,users text,sync integer,operate_time text);");
        db.execSQL("CREATE TABLE IF NOT EXISTS STEPS (_id INTEGER PRIMARY KEY AUTOINCREMENT, STEPS INTEGER, TIMESTAMP TEXT, TIME_INTERVAL TEXT )");
        // date is the primary key, so each date has at most one row.
        db.execSQL("CREATE TABLE IF NOT EXISTS DAILY_STEPS (date INTEGER PRIMARY KEY, goal INTEGER, h1_f INTEGER, h2_f INTEGER, h3_f INTEGER, h4_f INTEGER, h5_f INTEGER, h6_f INTEGER, h7_f INTEGER, h8_f INTEGER, h9_f INTEGER, h10_f INTEGER, h11_f INTEGER, h12_f INTEGER, h13_f INTEGER, h14_f INTEGER, h15_f INTEGER, h16_f INTEGER, h17_f INTEGER, h18_f INTEGER, h19_f INTEGER, h20_f INTEGER, h21_f INTEGER, h22_f INTEGER, h23_f INTEGER, h24_f INTEGER, h1_s INTEGER, h2_s INTEGER, h3_s INTEGER, h4_s INTEGER, h5_s INTEGER, h6_s INTEGER, h7_s INTEGER, h8_s INTEGER, h9_s INTEGER, h10_s INTEGER, h11_s INTEGER, h12_s INTEGER, h13_s INTEGER, h14_s INTEGER, h15_s INTEGER, h16_s INTEGER, h17_s INTEGER, h18_s INTEGER, h19_s INTEGER, h20_s INTEGER, h21_s INTEGER, h22_s INTEGER, h23_s INTEGER, h24_s INTEGER )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version 1 file loses its address, department and group tables and its search index.
        // onCreate at the end recreates these tables empty, already including the columns that
        // later versions added.
        if (oldVersion == 1) {
            db.execSQL("DROP TABLE IF EXISTS T_EC_ADDR");
            db.execSQL(DepartmentColums.DROP_TABLE);
            db.execSQL("DROP TABLE IF EXISTS T_EC_GROUP");
            SearchService.getInstance(context).deleteAll();
        }
        if (oldVersion == 2) {
            Preferences.deleteHasBuildPublic(context);
        }

        // reBuildAll runs on its own thread with the db handed to onUpgrade, so it may still be
        // reading after this method returns.
        if (oldVersion == 3) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    reBuildAll(db);
                }
            }).start();
        }
        // Every file up to version 5 moves photos from OLD_PHOTOPATH to PHOTOPATH in the
        // background: the folder is copied first, then the old one is deleted if it still exists.
        if (oldVersion <= 5) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileUtils.copyFolder(GroupBook.OLD_PHOTOPATH, GroupBook.PHOTOPATH);
                    File file = new File(GroupBook.OLD_PHOTOPATH);
                    if (file.exists()) {
                        FileUtils.recusionDelFile(file);
                    }
                }
            }).start();
        }
        // Version 1 is excluded because its tables were just dropped, and onCreate will recreate
        // them with these columns. Example: oldVersion 4 adds all four columns here, while
        // oldVersion 1 or 8 skips them.
        if (oldVersion > 1 && oldVersion < 7) {// 版本小于7 才添加以下字段，不然会发生字段重复问题
            SQLiteDatabase.loadLibs(context);
            String addContatLeaved = "alter table T_EC_ADDR add column SAVE_TO_LOCAL_TYPE TEXT";
            String addDeptHidden = "alter table T_EC_DEPT add column " + DepartmentColums.DCOUNT + " INTEGER";
            String addDeptLeaved = "alter table T_EC_DEPT add column " + DepartmentColums.PCOUNT + " INTEGER";
            String addOid = "alter table T_EC_GROUP add column EC_OID INTEGER";
            db.execSQL(addContatLeaved);
            db.execSQL(addDeptHidden);
            db.execSQL(addDeptLeaved);
            db.execSQL(addOid);
        }
        // Any file older than version 10 also starts an asynchronous search rebuild, so a version
        // 3 file starts both reBuildAll and this rebuild.
        if (oldVersion < 10) {
            SearchService.getInstance(context).asyncRebuildData(true);
        }
        // Runs after the per-version steps, so it creates the tables dropped for version 1 and any
        // tables added in later versions. IF NOT EXISTS leaves existing tables untouched.
        onCreate(db);
    }

    @Override
    public SQLiteDatabase getWritableDatabase(String password) {
        SQLiteDatabase sqLiteDatabase = super.getWritableDatabase(password);
        // Every connection returned here has SQLCipher's internal locking switched off before it
        // reaches the caller, including the connection each DAO call opens.
        sqLiteDatabase.setLockingEnabled(false);
        return sqLiteDatabase;
    }

    /**
     * Rebuilds the COMPANY part of the search index from T_EC_ADDR. It removes entries whose type
     * is COMPANY and reinitialises that field. It then indexes each contact row by EC_ID, ID,
     * TERMINAL_ID, NAME, DUTY and V_TERMINAL_ID, and commits once after the last row.
     */
    private void reBuildAll(SQLiteDatabase db) {
        AbstractSearchService mSearchService = SearchService.getInstance(context);
        mSearchService.deleteById("type", "COMPANY");
        mSearchService.initFiled("COMPANY");

        SQLiteDatabase.loadLibs(context);
        String sql = "select * from t_ec_addr ";
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            String ecId = cursor.getString(cursor.getColumnIndex("EC_ID"));
            String userId = cursor.getString(cursor.getColumnIndex("ID"));
            String terminalId = cursor.getString(cursor.getColumnIndex("TERMINAL_ID"));
            String name = cursor.getString(cursor.getColumnIndex("NAME"));
            String duty = cursor.getString(cursor.getColumnIndex("DUTY"));
            String shortNumber = cursor.getString(cursor.getColumnIndex("V_TERMINAL_ID"));
            mSearchService.createIndex(ecId, userId, terminalId, name, duty, shortNumber);
        }
        if (cursor != null) {
            cursor.close();
        }
        mSearchService.commit();
    }
}
