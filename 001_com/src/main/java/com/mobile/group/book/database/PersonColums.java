/*
 * Holds the table name, column names and DDL for T_EC_ADDR, one row per person, which the DAOs
 * read through columns such as DEPT_ID, TERMINAL_ID and IS_BE_OPEN. Besides CREATE_TABLE and
 * DROP_TABLE it carries eleven separate CREATE INDEX statements. They reference the table, so they
 * can only run after CREATE_TABLE. IF NOT EXISTS makes each one a no-op when its index already
 * exists.
 */
package com.mobile.group.book.database;

import android.provider.BaseColumns;

public final class PersonColums implements BaseColumns {
    public static final String TABLE_NAME = "T_EC_ADDR";
    public static final String CONTACTID = "CONTACT_ID";
    public static final String WORK_ID = "WORK_ID";
    public static final String EC_ID = "EC_ID";
    public static final String ID = "ID";
    public static final String V_ID = "V_ID";
    public static final String VIP_ID = "VIP_ID";
    public static final String DEPT_ID = "DEPT_ID";
    public static final String NAME = "NAME";
    public static final String GENDER = "GENDER";
    public static final String DUTY = "DUTY";
    public static final String TERMINAL_ID = "TERMINAL_ID";
    public static final String V_TERMINAL_ID = "V_TERMINAL_ID";
    public static final String VIP_TERMINAL_ID = "VIP_TERMINAL_ID";
    public static final String EMAIL = "EMAIL";
    public static final String PHONE1 = "PHONE1";
    public static final String PHONE2 = "PHONE2";
    public static final String PHONE3 = "PHONE3";
    public static final String PHONE4 = "PHONE4";
    public static final String LOGO = "LOGO";
    public static final String SORT_NUMBER = "SORT_NUMBER";
    public static final String GROUP_ID = "GROUP_ID";
    public static final String IS_DUTY_HIDDEN = "IS_DUTY_HIDDEN";
    public static final String IS_TERMINAL_HIDDEN = "IS_TERMINAL_HIDDEN";
    public static final String IS_EC_PHONE_HIDDEN = "IS_EC_PHONE_HIDDEN";
    public static final String IS_BE_OPEN = "IS_BE_OPEN";
    public static final String IS_EMAIL_HIDDEN = "IS_EMAIL_HIDDEN";
    public static final String IS_PHONE4_HIDDEN = "IS_PHONE4_HIDDEN";
    public static final String IS_PHONE3_HIDDEN = "IS_PHONE3_HIDDEN";
    public static final String IS_PHONE2_HIDDEN = "IS_PHONE2_HIDDEN";
    public static final String IS_PHONE1_HIDDEN = "IS_PHONE1_HIDDEN";
    public static final String IS_V_TERMINAL_HIDDEN = "IS_V_TERMINAL_HIDDEN";
    public static final String IS_VIP_TERMINAL_HIDDEN = "IS_VIP_TERMINAL_HIDDEN";
    public static final String PINYIN = "PINYIN";
    public static final String S_ID = "S_ID";
    public static final String SAVE_TO_LOCAL_TYPE = "SAVE_TO_LOCAL_TYPE";
    /**
     * _ID is the SQLite row key. ID is a separate INTEGER person id with no unique constraint, so
     * nothing stops two rows sharing it. IS_BE_OPEN is declared TEXT, unlike the other flag
     * columns. Under SQLite's affinity rules, a filter such as is_be_open <> 0 therefore compares
     * against the text '0'.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + "T_EC_ADDR" + " (" +
            BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            "ID INTEGER," +
            "WORK_ID TEXT," +
            "EC_ID TEXT," +
            "V_ID TEXT," +
            "VIP_ID TEXT," +
            "DEPT_ID TEXT," +
            "NAME TEXT," +
            "GENDER TEXT," +
            "DUTY TEXT," +
            "TERMINAL_ID TEXT," +
            "V_TERMINAL_ID TEXT," +
            "VIP_TERMINAL_ID TEXT," +
            "EMAIL TEXT," +
            "PHONE1 TEXT," +
            "PHONE2 TEXT," +
            "PHONE3 TEXT," +
            "PHONE4 TEXT," +
            "LOGO TEXT," +
            "SORT_NUMBER INTEGER," +
            "GROUP_ID TEXT," +
            "IS_DUTY_HIDDEN INTEGER," +
            "IS_TERMINAL_HIDDEN INTEGER," +
            "IS_EC_PHONE_HIDDEN INTEGER," +
            "IS_BE_OPEN TEXT," +
            "IS_EMAIL_HIDDEN INTEGER," +
            "IS_PHONE4_HIDDEN INTEGER," +
            "IS_PHONE3_HIDDEN INTEGER," +
            "IS_PHONE2_HIDDEN INTEGER," +
            "IS_PHONE1_HIDDEN INTEGER," +
            "IS_V_TERMINAL_HIDDEN INTEGER," +
            "IS_VIP_TERMINAL_HIDDEN INTEGER," +
            "PINYIN TEXT," +
            "S_ID TEXT," +
            "SAVE_TO_LOCAL_TYPE TEXT," +
            "CONTACT_ID TEXT" +
            ")";
    /**
     * Supports lookups of a person by ID.
     */
    public static final String CREATE_INDEX_ID = "CREATE INDEX IF NOT EXISTS idx_person_id ON T_EC_ADDR (ID)";
    public static final String CREATE_INDEX_TERMINAL_ID = "CREATE INDEX IF NOT EXISTS idx_terminal_id ON T_EC_ADDR (TERMINAL_ID)";
    /**
     * Together with the TERMINAL_ID index above and the id indexes below, this lets a lookup by
     * any of the terminal or id values use an index.
     */
    public static final String CREATE_INDEX_VIP_TERMINAL_ID = "CREATE INDEX IF NOT EXISTS idx_vip_terminal_id ON T_EC_ADDR (VIP_TERMINAL_ID)";
    public static final String CREATE_INDEX_V_TERMINAL_ID = "CREATE INDEX IF NOT EXISTS idx_v_terminal_id ON T_EC_ADDR (V_TERMINAL_ID)";
    public static final String CREATE_INDEX_VIP_ID = "CREATE INDEX IF NOT EXISTS idx_vip_id ON T_EC_ADDR (VIP_ID)";
    public static final String CREATE_INDEX_V_ID = "CREATE INDEX IF NOT EXISTS idx_v_id ON T_EC_ADDR (V_ID)";
    /**
     * Backs the dept_id in (...) filters that DepartmentDao uses to count and list persons per
     * department.
     */
    public static final String CREATE_INDEX_DEPT_ID = "CREATE INDEX IF NOT EXISTS idx_p_dep_id ON T_EC_ADDR (DEPT_ID)";
    /**
     * Each of the four phone columns gets its own index, so a lookup on any one of them can use an
     * index.
     */
    public static final String CREATE_INDEX_PHONE1 = "CREATE INDEX IF NOT EXISTS idx_phone1 ON T_EC_ADDR (PHONE1)";
    public static final String CREATE_INDEX_PHONE2 = "CREATE INDEX IF NOT EXISTS idx_phone2 ON T_EC_ADDR (PHONE2)";
    public static final String CREATE_INDEX_PHONE3 = "CREATE INDEX IF NOT EXISTS idx_phone3 ON T_EC_ADDR (PHONE3)";
    public static final String CREATE_INDEX_PHONE4 = "CREATE INDEX IF NOT EXISTS idx_phone4 ON T_EC_ADDR (PHONE4)";
    /**
     * Drops only the table; SQLite removes its indexes along with it.
     */
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + "T_EC_ADDR";

}
