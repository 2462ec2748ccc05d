/*
 * Reads and writes the enterprise address book kept in an SQLCipher database, which every method
 * opens through ContactsDbHelper with the key from NDKInterface.gettk1(). readFileExeSQL imports a
 * downloaded change file line by line, turning each pipe-separated record into an insert, update
 * or delete through createExecSql, then stores the new data version and calls readCommit.
 * readCommit moves DownLoadService on to its next package or, after the last one, clears
 * GroupBook.isProgress and rebuilds the search index. Most query methods first check
 * GroupBook.isProgress and, while an import runs, return an empty cursor (or null for the two
 * search methods) without reading the database. The rest build SQL for person, department and
 * number lookups, and two static helpers query the phone's own contacts provider.
 */
package com.mobile.group.book.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;

import cmcc.js.rdc.oapim.NDKInterface;

import com.mobile.group.book.DownLoadService;
import com.mobile.group.book.GroupBook;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.search.SearchService;
import com.mobile.group.book.search.utils.PinyinConverter;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.Log;
import com.mobile.group.book.utils.TimeUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Random;

import net.sqlcipher.database.SQLiteDatabase;

public class ContactsDao {
    /**
     * Shared database helper. Every method asks it for the writable database with the same key,
     * including methods that only read.
     */
    private ContactsDbHelper helper;
    /**
     * Context from the first getIntance call. It is used for broadcasts, starting DownLoadService,
     * analytics events, Preferences lookups and PinyinConverter.
     */
    private Context mContext;
    /**
     * Cached single instance. It is created on the first getIntance call and never replaced, so
     * contexts passed on later calls are ignored.
     */
    private static ContactsDao dao;

    private ContactsDao(Context context) {
        helper = ContactsDbHelper.getInstance(context);
        mContext = context;
    }

    /**
     * Returns the shared instance and creates it on the first call.
     */
    public static ContactsDao getIntance(Context context) {
        if (dao == null) {
            dao = new ContactsDao(context);
        }
        // loadLibs runs on every call, not only the first, so the SQLCipher native libraries are
        // loaded before a caller opens the database through the returned object.
        SQLiteDatabase.loadLibs(context);
        return dao;
    }

    /**
     * Applies one change package to the database in a single transaction. packageFile holds GB2312
     * text lines, and each line becomes at most one statement. cmcc is stored as EC_DATA_VERSION
     * for ecId, and zipSize is only passed on in progress broadcasts. Once the database is open,
     * readCommit runs on every path: missing file, full import or aborted import. This keeps the
     * download queue moving.
     */
    public void readFileExeSQL(File packageFile, String cmcc, String ecId, String ecName, long zipSize) {
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        // A missing file still records the version and advances the queue. No statement is
        // executed and no transaction is opened.
        if (!packageFile.exists()) {
            updateVersion(cmcc, ecId);
            readCommit(cmcc, ecId, ecName);
            return;
        }
        // The transaction wraps every statement of the package and the version update, so they are
        // committed or rolled back together.
        db.beginTransaction();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(packageFile);
            // available is the byte count that can be read from the file at open time, and it is
            // the denominator of the progress percentage. An empty file yields no lines, so the
            // division below never runs with zero.
            int available = fis.available();
            BufferedReader br = new BufferedReader(new InputStreamReader(fis, "GB2312"));
            String line = null;
            // size adds the character count of every line read, including lines that produce no
            // SQL. unit holds the percentage computed after the previous executed statement.
            int size = 0;
            int unit = 0;
            while ((line = br.readLine()) != null) {
                try {
                    StringBuilder sqlBuilder = new StringBuilder();
                    // An unknown action letter gives an empty string, which is skipped without
                    // executing anything or updating unit.
                    String execSql = createExecSql(line);
                    size += line.length();
                    if (execSql.length() > 0) {
                        db.execSQL(sqlBuilder.append(execSql).toString());
                        // Integer percent of characters consumed against bytes available. Line
                        // terminators and multi-byte characters make this an approximation.
                        // Example: size 2100 of available 10000 gives 21.
                        int pro = (size * 100) / available;
                        // A broadcast goes out when the percentage moves away from an even value
                        // of at least 2, and it reports that previous value. Example: unit 20 and
                        // pro 21 sends percent 20, while unit 21 and pro 22 sends nothing.
                        // Receivers therefore see 2, 4, 6 and so on.
                        if (unit != pro && unit >= 2 && unit % 2 == 0) {
                            Intent progressIntent = new Intent("init_receiver_action");
                            progressIntent.putExtra("type", 102);
                            progressIntent.putExtra("percent", unit);
                            progressIntent.putExtra("zipsize", zipSize);
                            mContext.sendBroadcast(progressIntent);
                        }
                        unit = pro;
                    }
                } catch (SQLiteException e) {
                    Log.e("sqlerror", line.trim());
                    HashMap<String, String> countMap = new HashMap<String, String>();
                    countMap.put("ecId", ecId);
                    countMap.put("ecName", ecName);
                    countMap.put("error", e.getMessage());
                    countMap.put("line", line.trim());
                    MobclickAgent.onEvent(mContext, "sqlerror", countMap);
                    MobclickAgent.reportError(mContext, e);
                }
            }
            // The version update runs inside the same transaction as the imported rows and is
            // committed only together with them.
            updateVersion(cmcc, ecId);
            db.setTransactionSuccessful();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("sqlerror", "FileNotFoundException");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("sqlerror", "IOException");
        } catch (Exception e) {
            Log.e("sqlerror", "Exception");
            e.printStackTrace();
        } finally {
            // endTransaction commits or rolls back depending on whether setTransactionSuccessful
            // was reached above.
            db.endTransaction();
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Called from finally, so the queue advances even after a rollback.
            readCommit(cmcc, ecId, ecName);
        }
    }

    /**
     * Reports the finished package to analytics, then advances the shared DownLoadService.position
     * counter. If mDataList still has entries past the new position, it broadcasts type 103 and
     * restarts DownLoadService for the next package. Otherwise it finishes the whole run and
     * broadcasts type 104. Example: with two queued packages, position 0 becomes 1 and 2 > 1
     * restarts the service; the next call makes it 2 and finishes.
     */
    private void readCommit(String cmcc, String ecId, String ecName) {
        HashMap<String, String> countMap = new HashMap<>();
        countMap.put("ecId", ecId);
        countMap.put("ecName", ecName);
        countMap.put("updatetime", TimeUtils.parseDate(System.currentTimeMillis()));
        countMap.put("versionCode", cmcc);
        countMap.put("phone", Preferences.getPhone(mContext));
        MobclickAgent.onEvent(mContext, "update_contacts", countMap);
        DownLoadService.position++;
        Intent countIntent = new Intent("init_receiver_action");
        if (DownLoadService.mDataList.size() > DownLoadService.position) {
            countIntent.putExtra("type", 103);
            mContext.sendBroadcast(countIntent);
            Intent startIntent = new Intent(mContext, DownLoadService.class);
            mContext.startService(startIntent);
        } else {
            // Saving the check time and clearing isProgress here lets the guarded query methods
            // below return real data again.
            Preferences.saveCheckDataTime(mContext);
            GroupBook.isProgress = false;
            DownLoadService.lastPercent = 0;
            // The search index is rebuilt only once, after the last package, not after each one.
            SearchService.getInstance(mContext).asyncRebuildData(true);
            countIntent.putExtra("type", 104);
            mContext.sendBroadcast(countIntent);
        }
    }

    /**
     * Empties the address book, chat, phone group and selection tables plus the search index. It
     * does nothing while GroupBook.isProgress is set.
     */
    public void clearAllData() {
        if (!GroupBook.isProgress) {
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            String person_sql = "delete  from T_EC_ADDR";
            String dep_sql = "delete  from T_EC_DEPT";
            String group_sql = "delete  from T_EC_GROUP";
            String common_sql = "delete  from COMMON_CONTACTS";
            String chat_group_sql = "delete from CHAT_GROUP";
            String chat_member_sql = "delete from CHAT_GROUP_MEMBER";
            String chat_message_sql = "delete from CHAT_MESSAGE";

            String phone_group_sql = "delete from phone_group";
            String phone_group_history = "delete from phone_group_operate_history";

            // The statements run one by one without a transaction. If one fails, the tables
            // emptied before it stay empty.
            db.execSQL(person_sql);
            db.execSQL(dep_sql);
            db.execSQL(group_sql);
            db.execSQL(common_sql);
            db.execSQL(chat_group_sql);
            db.execSQL(chat_member_sql);
            db.execSQL(chat_message_sql);

            db.execSQL(phone_group_sql);
            db.execSQL(phone_group_history);
            db.execSQL("delete from selected_node");

            // Clears the search index too, so searches stop returning the rows deleted above.
            SearchService.getInstance(mContext).deleteAll();
        }
    }

    /**
     * Stores the current time in milliseconds as text and versionCode as EC_DATA_VERSION on the
     * T_EC_GROUP row of ecId. It has no isProgress check, because readFileExeSQL calls it during
     * the import itself.
     */
    public void updateVersion(String versionCode, String ecId) {
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        String sql = "update T_EC_GROUP set EC_DATA_UPDATE_TIME=?, EC_DATA_VERSION=? where EC_ID=?";
        db.execSQL(sql, new Object[]{String.valueOf(System.currentTimeMillis()), String.valueOf(versionCode), String.valueOf(ecId)});
    }

    /**
     * Same as updateVersion, but for the image version columns of one enterprise. It also runs
     * regardless of isProgress.
     */
    public void updatePhotoVersion(String versionCode, String ecId) {
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        String sql = "update T_EC_GROUP set EC_IMAGE_UPDATE_TIME=?, EC_IMAGE_VERSION=? where EC_ID=?";
        db.execSQL(sql, new Object[]{String.valueOf(System.currentTimeMillis()), String.valueOf(versionCode), String.valueOf(ecId)});
    }

    /**
     * Sets the image version and time on every T_EC_GROUP row, since there is no where clause. It
     * is skipped while an import runs.
     */
    public void updatePhotoVersion(String versionCode) {
        if (!GroupBook.isProgress) {
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            String sql = "update T_EC_GROUP set EC_IMAGE_UPDATE_TIME=?, EC_IMAGE_VERSION=?";
            db.execSQL(sql, new Object[]{String.valueOf(System.currentTimeMillis()), String.valueOf(versionCode)});
        }
    }

    /**
     * Wraps a table or column name in double quotes and doubles any quote inside it. Example: A"B
     * becomes "A""B".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Turns a value into a single-quoted SQL literal with inner single quotes doubled. A null
     * reference becomes the text null through String.valueOf.
     */
    private static String quoteValue(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Converts one package line into SQL text. The line is split on '|': field 0 is the action (I,
     * U or D) and field 1 is the table. The other fields are KEY=VALUE pairs, except that updates
     * and deletes carry a KEY=VALUE condition in field 2. Only the text between the first and
     * second '=' is kept, so NOTE=A=B stores A. Any other action returns an empty string.
     */
    private String createExecSql(String line) {
        // Upper-casing applies to the values as well, so inserted and updated text is stored in
        // upper case.
        String[] dataArr = line.toUpperCase(Locale.CHINA).split("\\|");
        String action = dataArr[0];
        StringBuilder sql = new StringBuilder();

        // equalsIgnoreCase is redundant after upper-casing but harmless. Lower-case i, u and d in
        // the file work the same.
        if (action.equalsIgnoreCase("i")) {
            String tableName = dataArr[1];
            LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
            // LinkedHashMap keeps field order so the column list and value list below line up. A
            // repeated key keeps its first position but takes the last value.
            for (int j = 2; j < dataArr.length; j++) {
                String[] arr = dataArr[j].split("=");
                String key = arr[0];
                String value = "";
                if (arr.length > 1) {
                    value = arr[1];
                }
                // Phone columns lose dashes and spaces. Example: 138-0000 0000 is stored as
                // 13800000000.
                if (key.equals("PHONE1") || key.equals("PHONE2") || key.equals("PHONE3") || key.equals("PHONE4")) {
                    value = value.replace("-", "").replace(" ", "");
                }
                map.put(key, value);
            }
            // ADD数据中没有PINYIN字段，这里需要自己加上

            if (tableName.equalsIgnoreCase("T_EC_ADDR")) {
                // PINYIN is filled from NAME. A missing or empty name stores an empty PINYIN,
                // which the search queries also match against.
                String name = map.get("NAME");
                String pinyin = "";
                if (name != null && name.length() > 0) {
                    pinyin = PinyinConverter.getInstance(mContext).convert(name);
                }
                map.put("PINYIN", pinyin);
            }

            // Example: I|T_EC_ADDR|ID=7|NAME=LI yields insert into "T_EC_ADDR"
            // ("ID","NAME","PINYIN") values ('7','LI',<converted name>).
            sql.append("insert into ").append(quoteIdentifier(tableName));
            sql.append(" (");
            for (String key : map.keySet()) {
                sql.append(quoteIdentifier(key));
                sql.append(",");
            }
            // Removes the trailing comma that the loop leaves after the last column.
            sql.deleteCharAt(sql.length() - 1);
            sql.append(") values (");
            for (String key : map.keySet()) {
                sql.append(quoteValue(map.get(key)));
                sql.append(",");
            }
            sql.deleteCharAt(sql.length() - 1);
            sql.append(")");

        } else if (action.equalsIgnoreCase("u")) {
            // For an update, field 2 is the condition, so the columns to set start at index 3.
            String tableName = dataArr[1];
            String where = dataArr[2];
            LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
            sql.append("update ").append(quoteIdentifier(tableName)).append(" set ");
            for (int j = 3; j < dataArr.length; j++) {
                String[] arr = dataArr[j].split("=");
                String key = arr[0];
                String value = "";
                if (arr.length > 1)
                    value = arr[1];
                if (key.equals("PHONE1") || key.equals("PHONE2") || key.equals("PHONE3") || key.equals("PHONE4")) {
                    value = value.replace("-", "").replace(" ", "");
                }
                map.put(key, value);
                sql.append(quoteIdentifier(key)).append("=").append(quoteValue(value)).append(",");
            }
            // 改了姓名时拼音随之更新
            if (tableName.equalsIgnoreCase("T_EC_ADDR") && map.containsKey("NAME")) {
                String name = map.get("NAME");
                String pinyin = "";
                if (name != null && name.length() > 0) {
                    pinyin = PinyinConverter.getInstance(mContext).convert(name);
                }
                sql.append(quoteIdentifier("PINYIN")).append("=").append(quoteValue(pinyin)).append(",");
            }
            sql.deleteCharAt(sql.length() - 1);
            // A condition without '=' adds no where clause, so the update then applies to every
            // row of the table. Example: U|T_EC_ADDR|ID=7|DUTY=X becomes update "T_EC_ADDR" set
            // "DUTY"='X' where "ID"='7'.
            String[] arr = where.split("=");
            if (arr.length > 1) {
                sql.append(" where ");
                sql.append(quoteIdentifier(arr[0])).append("=").append(quoteValue(arr[1]));
                map.put(arr[0], arr[1]);
            }

        } else if (action.equalsIgnoreCase("d")) {
            // A delete uses only the table and condition fields and ignores extra fields. As with
            // updates, a condition without '=' deletes every row.
            String tableName = dataArr[1];
            String where = dataArr[2];
            sql.append("delete from " + quoteIdentifier(tableName));
            String[] arr = where.split("=");
            if (arr.length > 1) {
                sql.append(" where ");
                sql.append(quoteIdentifier(arr[0])).append("=").append(quoteValue(arr[1]));
            }
        }

        return sql.toString();
    }

    /**
     * Persons of one department ordered by SORT_NUMBER, with depId placed inside a quoted literal.
     * While GroupBook.isProgress is set, it returns an empty MatrixCursor with no columns, the
     * convention most methods below follow.
     */
    @Deprecated
    public Cursor queryPersonByDepId(Context context, String depId) {
        Cursor mCursor = null;
        if (!GroupBook.isProgress) {
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            String sql = "select _id as _id,* from T_EC_ADDR where DEPT_ID = '" + depId + "'  order by SORT_NUMBER ";
            mCursor = db.rawQuery(sql, null);
        } else {
            mCursor = new MatrixCursor(new String[]{});
        }
        return mCursor;
    }

    /**
     * Joins a person with its department name. personId is inserted unquoted, so it has to be a
     * numeric or otherwise valid SQL literal.
     */
    @Deprecated
    public Cursor queryPersonByPersonId(String personId) {
        Cursor mCursor = null;
        if (!GroupBook.isProgress) {
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            String sql = "select a.*,b.DEPT_NAME from T_EC_ADDR a,T_EC_DEPT b where a.DEPT_ID = b.ID and a.ID = " + personId;
            mCursor = db.rawQuery(sql, null);
        } else {
            mCursor = new MatrixCursor(new String[]{});
        }
        return mCursor;
    }

    /**
     * Free-text search over the mobile number, name, phones, pinyin and short number of open
     * persons, capped at limit rows. Hidden mobile and short numbers are returned as empty strings
     * but still take part in matching. It returns null, not an empty cursor, while an import runs.
     * A null keyword is inserted as the text null.
     */
    public Cursor searchCompany(String keyword, int limit) {
        net.sqlcipher.Cursor mCursor = null;
        if (!GroupBook.isProgress) {
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            // 转义单引号，避免关键字破坏SQL语句
            if (keyword != null) {
                keyword = keyword.replace("'", "''");
            }
            String sql = "select " +
                    " ID as _id," +
                    " NAME as display_name," +
                    " case IS_TERMINAL_HIDDEN when 1 then '' else  TERMINAL_ID end as data1," +
                    " DUTY," +
                    " case IS_EC_PHONE_HIDDEN when 1 then '' else V_TERMINAL_ID end as shortNum " +
                    " from T_EC_ADDR where IS_BE_OPEN <> 0 and (TERMINAL_ID like '%" + keyword +
                    "%' or NAME like '%" + keyword +
                    "%' or PHONE1 like '%" + keyword +
                    "%' or PHONE2 like '%" + keyword +
                    "%' or PHONE3 like '%" + keyword +
                    "%' or PHONE4 like '%" + keyword +
                    "%' or PINYIN like '%" + keyword +
                    "%' or V_TERMINAL_ID like '%" + keyword +
                    "%') limit " + limit;
            mCursor = db.rawQuery(sql, null);
        }
        return mCursor;
    }

    /**
     * Cross-enterprise search. The inner select finds up to limit open persons whose name, pinyin
     * or visible numbers contain the keyword, and the outer join adds the parent department. DUTY
     * therefore holds Parent/Child, or only the own department name when there is no parent.
     * Unlike searchCompany, hidden numbers are neither shown nor matched. It returns null while an
     * import runs.
     */
    public Cursor searchCompanyData(String keyword, int limit) {
        net.sqlcipher.Cursor cursor = null;
        if (!GroupBook.isProgress) {
            // Builds a loose pinyin pattern by putting % between characters. Example: keyword zs
            // gives z%s, so '%z%s%' matches any PINYIN with z followed later by s. An empty
            // keyword makes deleteCharAt(-1) throw, and a null keyword throws at toCharArray.
            char[] chars = keyword.toCharArray();
            StringBuffer sb = new StringBuffer();
            for (char c : chars) {
                sb.append(c).append("%");
            }

            sb.deleteCharAt(sb.length() - 1);

            // 转义单引号，避免关键字破坏SQL语句
            String pinyinPattern = sb.toString().replace("'", "''");
            keyword = keyword.replace("'", "''");

            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            // The limit sits inside the subquery, and the left join adds at most one row per
            // match, so at most limit rows come out.
            String sql = "select c.ec_name as EC_NAME,c.id as _id,c.data1 as data1,c.shortNum as shortNum,c.name as display_name," +
                    " case ifnull(d.dept_name,'') when '' then c.dept_name else d.dept_name||'/'||c.dept_name end as DUTY from " +
                    "( select h.ec_name, a.ec_id,a.id,case a.IS_TERMINAL_HIDDEN when 1 then '' else a.TERMINAL_ID end as data1," +
                    "case a.IS_EC_PHONE_HIDDEN when 1 then '' else a.V_TERMINAL_ID end as shortNum,a.name, b.dept_name as dept_name," +
                    "b.ppdpt_id as par_dept_id from t_ec_addr a left join t_ec_dept b on a.dept_id = b.id and a.ec_id = b.ec_id ," +
                    "t_ec_group h  where a.ec_id=h.ec_id and a.IS_BE_OPEN <> 0 and ( (a.TERMINAL_ID like '%" + keyword + "%' and a.IS_TERMINAL_HIDDEN != 1) or a.NAME like '%" + keyword + "%' " +
                    " or (a.PHONE1 like '%" + keyword + "%' and a.IS_PHONE1_HIDDEN != 1) or (a.PHONE2 like '%" + keyword + "%' and a.IS_PHONE2_HIDDEN != 1) " +
                    " or (a.PHONE3 like '%" + keyword + "%' and a.IS_PHONE3_HIDDEN != 1) " +
                    " or (a.PHONE4 like '%" + keyword + "%' and a.IS_PHONE4_HIDDEN != 1) " +
                    " or a.PINYIN like '%" + keyword + "%' or a.PINYIN like '%" + pinyinPattern + "%' " +
                    " or (a.V_TERMINAL_ID like '%" + keyword + "%' and a.IS_EC_PHONE_HIDDEN != 1) )  " +
                    "limit " + limit + ") c left join t_ec_dept d on d.id = c.par_dept_id and d.ec_id = c.ec_id ";

            cursor = db.rawQuery(sql, null);
        }
        return cursor;
    }

    /**
     * 名片查询
     */
    public Cursor getCardInfo(Context context, String sNum) {
        // Card lookup by exact mobile number, joined with the department of the same enterprise.
        // sNum is placed inside a quoted literal.
        Cursor mCursor = null;
        if (!GroupBook.isProgress) {
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            String sql = "select a.DEPT_ID,a.EC_ID,a.ID,a.NAME,a.TERMINAL_ID,a.V_TERMINAL_ID,a.EMAIL,a.DUTY,a.LOGO,b.DEPT_NAME from T_EC_ADDR  a left join T_EC_DEPT b on a.DEPT_ID = b.ID and a.EC_ID = b.EC_ID where a.TERMINAL_ID='" + sNum + "'";
            mCursor = db.rawQuery(sql, null);
        } else {
            mCursor = new MatrixCursor(new String[]{});
        }
        return mCursor;
    }

    /**
     * Card fields for one person id, without the department name. personId is quoted, so it is
     * compared as text.
     */
    @Deprecated
    public Cursor getCardInfoByPersonId(Context context, String personId) {
        Cursor mCursor = null;
        if (!GroupBook.isProgress) {
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            String sql = "select a.DEPT_ID,a.ID,a.NAME,a.TERMINAL_ID,a.V_TERMINAL_ID,a.EMAIL,a.DUTY,a.LOGO from T_EC_ADDR  a where a.ID='" + personId + "'";
            mCursor = db.rawQuery(sql, null);
        } else {
            mCursor = new MatrixCursor(new String[]{});
        }
        return mCursor;
    }

    /**
     * Resolves titles for a set of numbers. sNums is pasted into IN lists, so it must already be a
     * comma-separated list of SQL literals, and number is used unquoted. Short and VIP numbers
     * match only when the person shares V_ID or VIP_ID with the row whose TERMINAL_ID is number.
     * Public entries from T_EC_PUBLIC are appended with type PUBLIC after dashes are removed.
     */
    @Deprecated
    public Cursor getTitle(Context context, String sNums, String number) {
        Cursor mCursor = null;
        if (!GroupBook.isProgress) {
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());

            String sql = "select ID,DUTY,NAME,TERMINAL_ID,V_TERMINAL_ID, 'COMPANY' as type, VIP_TERMINAL_ID from T_EC_ADDR " +
                    "where TERMINAL_ID in(" + sNums + ") or (V_TERMINAL_ID in(" + sNums + ") and V_ID = " +
                    "(select V_ID from T_EC_ADDR where TERMINAL_ID = " + number + ")) or (VIP_TERMINAL_ID in(" + sNums + ") and " +
                    "VIP_ID = (select VIP_ID from T_EC_ADDR where TERMINAL_ID = " + number + ")) or PHONE1 in(" + sNums + ") or " +
                    "PHONE2 in(" + sNums + ") or PHONE3 in(" + sNums + ") or PHONE4 in(" + sNums + ") union all select _id as id," +
                    "'' as duty,name,number as TERMINAL_ID,'' as V_TERMINAL_ID,'PUBLIC' as type,'' as VIP_TERMINAL_ID " +
                    " from T_EC_PUBLIC where replace(NUMBER,'-','') in (" + sNums + ")";
            mCursor = db.rawQuery(sql, null);
        } else {
            mCursor = new MatrixCursor(new String[]{});
        }
        return mCursor;
    }

    /**
     * Matches sNum exactly against every number column, and also against phones or mobile numbers
     * containing a dash followed by sNum. Example: 12345678 finds a stored 010-12345678. Closed
     * accounts are not filtered out.
     */
    @Deprecated
    public Cursor getCardInfoOther(Context context, String sNum) {
        Cursor mCursor = null;
        if (!GroupBook.isProgress) {
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            String sql = "select a.ec_id,a.DEPT_ID,a.ID,a.NAME,a.TERMINAL_ID,a.V_TERMINAL_ID,a.DUTY,a.LOGO from T_EC_ADDR a where " +
                    "a.V_TERMINAL_ID='" + sNum + "' or a.TERMINAL_ID = '" + sNum + "' or a.VIP_TERMINAL_ID='" + sNum + "' or " +
                    "a.PHONE1='" + sNum + "' or a.PHONE2='" + sNum + "' or a.PHONE3='" + sNum +
                    "' or a.PHONE4='" + sNum + "' or a.PHONE1 like '%-" + sNum + "%' " +
                    " or a.PHONE2 like '%-" + sNum + "%' " +
                    " or a.PHONE3 like '%-" + sNum + "%' " +
                    " or a.PHONE4 like '%-" + sNum + "%' " +
                    " or a.TERMINAL_ID like '%-" + sNum + "%' ";
            mCursor = db.rawQuery(sql, null);
        } else {
            mCursor = new MatrixCursor(new String[]{});
        }
        return mCursor;
    }

    /**
     * 匹配长号 限制只取显示的
     */
    public Cursor matchLongNumCardInfo(String loginNum, String sNum) {
        // Two selects joined by UNION ALL apply the same number test to open persons. The first
        // covers the enterprise of the row whose TERMINAL_ID is loginNum, and the second covers
        // every other enterprise. If no row has that TERMINAL_ID, both comparisons are against
        // NULL and the cursor is empty. The SQL text is written to the debug log.
        Cursor mCursor = null;

        if (!GroupBook.isProgress) {
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());

            String sql = "select a.ec_id,a.DEPT_ID,a.ID,a.V_ID,a.VIP_ID,a.NAME,a.TERMINAL_ID,a.V_TERMINAL_ID,a.DUTY,a" +
                    ".LOGO from T_EC_ADDR a where " +
                    "a.is_be_open <> 0 and a.EC_ID = (SELECT EC_ID FROM T_EC_ADDR WHERE TERMINAL_ID='" + loginNum + "') " +
                    "AND (a.V_TERMINAL_ID='" + sNum + "' or a.TERMINAL_ID = '" + sNum + "' or a.VIP_TERMINAL_ID='" + sNum + "' or " +
                    "a.PHONE1='" + sNum + "' or a.PHONE2='" + sNum + "' or a.PHONE3='" + sNum +
                    "' or a.PHONE4='" + sNum + "' or a.PHONE1 like '%-" + sNum + "%' " +
                    " or a.PHONE2 like '%-" + sNum + "%' " +
                    " or a.PHONE3 like '%-" + sNum + "%' " +
                    " or a.PHONE4 like '%-" + sNum + "%' " +
                    " or a.TERMINAL_ID like '%-" + sNum + "%')  " +
                    "UNION ALL select a.ec_id,a.DEPT_ID,a.ID,a.V_ID,a.VIP_ID,a.NAME,a.TERMINAL_ID,a.V_TERMINAL_ID,a.DUTY," +
                    "a.LOGO from T_EC_ADDR a where a.is_be_open <> 0 and " +
                    "a.EC_ID != (SELECT EC_ID FROM T_EC_ADDR WHERE TERMINAL_ID='" + loginNum + "') AND " +
                    "(a.V_TERMINAL_ID='" + sNum + "' or a.TERMINAL_ID = '" + sNum + "' or a.VIP_TERMINAL_ID='" + sNum + "' or " +
                    "a.PHONE1='" + sNum + "' or a.PHONE2='" + sNum + "' or a.PHONE3='" + sNum +
                    "' or a.PHONE4='" + sNum + "' or a.PHONE1 like '%-" + sNum + "%' " +
                    " or a.PHONE2 like '%-" + sNum + "%' " +
                    " or a.PHONE3 like '%-" + sNum + "%' " +
                    " or a.PHONE4 like '%-" + sNum + "%' " +
                    " or a.TERMINAL_ID like '%-" + sNum + "%') ";
            Log.d("sql", sql);
            mCursor = db.rawQuery(sql, null);
        } else {
            mCursor = new MatrixCursor(new String[]{});
        }
        return mCursor;
    }

    /**
     * Same split as matchLongNumCardInfo, but sNum is compared only for equality with PHONE1 to
     * PHONE4, with no dash or partial matching.
     */
    public Cursor matchPhoneNumCardInfo(String loginNum, String sNum) {
        Cursor mCursor = null;

        if (!GroupBook.isProgress) {
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());

            String sql = "select a.ec_id,a.DEPT_ID,a.ID,a.V_ID,a.VIP_ID,a.NAME,a.TERMINAL_ID,a.V_TERMINAL_ID,a.DUTY,a.LOGO from T_EC_ADDR a where " +
                    "a.is_be_open <> 0 and a.EC_ID = (SELECT EC_ID FROM T_EC_ADDR WHERE TERMINAL_ID='" + loginNum + "') " +
                    "AND (a.PHONE1='" + sNum + "' or a.PHONE2='" + sNum + "' or a.PHONE3='" + sNum + "' or a.PHONE4='" + sNum + "' ) " +
                    "UNION ALL select a.ec_id,a.DEPT_ID,a.ID,a.V_ID,a.VIP_ID,a.NAME,a.TERMINAL_ID,a.V_TERMINAL_ID,a.DUTY,a.LOGO from T_EC_ADDR a where " +
                    "a.is_be_open <> 0 and a.EC_ID != (SELECT EC_ID FROM T_EC_ADDR WHERE TERMINAL_ID='" + loginNum + "') " +
                    "AND (a.PHONE1='" + sNum + "' or a.PHONE2='" + sNum + "' or a.PHONE3='" + sNum + "' or a.PHONE4='" + sNum + "' ) ";
            Log.d("sql", sql);
            mCursor = db.rawQuery(sql, null);
        } else {
            mCursor = new MatrixCursor(new String[]{});
        }
        return mCursor;
    }

    /**
     * Same split again, with sNum compared only for equality with TERMINAL_ID.
     */
    public Cursor matchMobileNumCardInfo(String loginNum, String sNum) {
        Cursor mCursor = null;

        if (!GroupBook.isProgress) {
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());

            String sql = "select a.ec_id,a.DEPT_ID,a.ID,a.V_ID,a.VIP_ID,a.NAME,a.TERMINAL_ID,a.V_TERMINAL_ID,a.DUTY,a.LOGO from T_EC_ADDR a where " +
                    "a.is_be_open <> 0 and a.EC_ID = (SELECT EC_ID FROM T_EC_ADDR WHERE TERMINAL_ID='" + loginNum + "') " +
                    "AND (a.TERMINAL_ID = '" + sNum + "') " +
                    "UNION ALL select a.ec_id,a.DEPT_ID,a.ID,a.V_ID,a.VIP_ID,a.NAME,a.TERMINAL_ID,a.V_TERMINAL_ID,a.DUTY,a.LOGO from T_EC_ADDR a where " +
                    "a.is_be_open <> 0 and a.EC_ID != (SELECT EC_ID FROM T_EC_ADDR WHERE TERMINAL_ID='" + loginNum + "') " +
                    "AND (a.TERMINAL_ID = '" + sNum + "' ) ";
            Log.d("sql", sql);
            mCursor = db.rawQuery(sql, null);
        } else {
            mCursor = new MatrixCursor(new String[]{});
        }
        return mCursor;
    }

    /**
     * Like matchLongNumCardInfo, but each part also requires a non-empty V_ID or VIP_ID that
     * matches one of the loginNum row. Note the argument order: sNum comes first here, unlike in
     * the other match methods.
     */
    public Cursor matchShortNumCardInfo(String sNum, String loginNum) {
        Cursor mCursor = null;

        if (!GroupBook.isProgress) {
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());

            String sql = "select a.ec_id,a.DEPT_ID,a.ID,a.V_ID,a.VIP_ID,a.NAME,a.TERMINAL_ID,a.V_TERMINAL_ID,a.DUTY,a.LOGO from T_EC_ADDR a where " +
                    "a.is_be_open <> 0 and a.EC_ID = (SELECT EC_ID FROM T_EC_ADDR WHERE TERMINAL_ID='" + loginNum + "') " +
                    "AND ((a.V_ID <> '' AND a.V_ID in (SELECT V_ID FROM T_EC_ADDR WHERE TERMINAL_ID='" + loginNum + "')) " +
                    "or (a.VIP_ID <> '' AND a.VIP_ID in (SELECT VIP_ID FROM T_EC_ADDR WHERE TERMINAL_ID='" + loginNum + "'))) " +
                    "AND (a.V_TERMINAL_ID='" + sNum + "' or a.TERMINAL_ID = '" + sNum + "' or a.VIP_TERMINAL_ID='" + sNum + "' or " +
                    "a.PHONE1='" + sNum + "' or a.PHONE2='" + sNum + "' or a.PHONE3='" + sNum +
                    "' or a.PHONE4='" + sNum + "' or a.PHONE1 like '%-" + sNum + "%' " +
                    " or a.PHONE2 like '%-" + sNum + "%' " +
                    " or a.PHONE3 like '%-" + sNum + "%' " +
                    " or a.PHONE4 like '%-" + sNum + "%' " +
                    " or a.TERMINAL_ID like '%-" + sNum + "%')  " +
                    "UNION ALL select a.ec_id,a.DEPT_ID,a.ID,a.V_ID,a.VIP_ID,a.NAME,a.TERMINAL_ID,a.V_TERMINAL_ID,a.DUTY," +
                    "a.LOGO from T_EC_ADDR a where a.is_be_open <> 0 and " +
                    "a.EC_ID != (SELECT EC_ID FROM T_EC_ADDR WHERE TERMINAL_ID='" + loginNum + "') " +
                    "AND ((a.V_ID <> '' AND a.V_ID in (SELECT V_ID FROM T_EC_ADDR WHERE TERMINAL_ID=" + loginNum + ")) " +
                    "or (a.VIP_ID <> '' AND a.VIP_ID in (SELECT VIP_ID FROM T_EC_ADDR WHERE TERMINAL_ID=" + loginNum + "))) " +
                    "AND (a.V_TERMINAL_ID='" + sNum + "' or a.TERMINAL_ID = '" + sNum + "' or a.VIP_TERMINAL_ID='" + sNum + "' or " +
                    "a.PHONE1='" + sNum + "' or a.PHONE2='" + sNum + "' or a.PHONE3='" + sNum +
                    "' or a.PHONE4='" + sNum + "' or a.PHONE1 like '%-" + sNum + "%' " +
                    " or a.PHONE2 like '%-" + sNum + "%' " +
                    " or a.PHONE3 like '%-" + sNum + "%' " +
                    " or a.PHONE4 like '%-" + sNum + "%' " +
                    " or a.TERMINAL_ID like '%-" + sNum + "%') ";
            mCursor = db.rawQuery(sql, null);
        } else {
            mCursor = new MatrixCursor(new String[]{});
        }
        return mCursor;
    }

    /**
     * 匹配短号 限制只取显示的
     */
    public Cursor matchShortNoCardInfo(String sNum, String loginNum) {
        // Short-number lookup restricted by a shared V_ID or VIP_ID as in matchShortNumCardInfo,
        // but sNum is matched only against V_TERMINAL_ID and VIP_TERMINAL_ID. A five-character
        // value starting with 5 also matches a PHONE1 ending with it. Example: 51234 adds PHONE1
        // like '%51234'.
        Cursor mCursor = null;

        if (!GroupBook.isProgress) {
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());

            StringBuilder sqlBuilder = new StringBuilder()
                    .append("select a.ec_id,a.DEPT_ID,a.ID,a.V_ID,a.VIP_ID,a.NAME,a.TERMINAL_ID,a.V_TERMINAL_ID,a.DUTY,a.LOGO ")
                    .append("from T_EC_ADDR a ")
                    .append("where a.is_be_open <> 0 and a.EC_ID = (SELECT EC_ID FROM T_EC_ADDR WHERE TERMINAL_ID='").append(loginNum).append("') ")
                    .append("AND ((a.V_ID <> '' AND a.V_ID in (SELECT V_ID FROM T_EC_ADDR WHERE TERMINAL_ID='").append(loginNum).append("')) ").append("or ")
                    .append("(a.VIP_ID <> '' AND a.VIP_ID in (SELECT VIP_ID FROM T_EC_ADDR WHERE TERMINAL_ID='").append(loginNum).append("'))) ")
                    .append("AND (a.V_TERMINAL_ID='").append(sNum).append("' ")
                    .append("or a.VIP_TERMINAL_ID='").append(sNum).append("' ").append((sNum.startsWith("5") && sNum.length() == 5) ? ("or a.PHONE1 like '%" + sNum + "'") : "").append(" )  ")
                    .append("UNION ALL ")
                    .append("select a.ec_id,a.DEPT_ID,a.ID,a.V_ID,a.VIP_ID,a.NAME,a.TERMINAL_ID,a.V_TERMINAL_ID,a.DUTY,a.LOGO ")
                    .append("from T_EC_ADDR a ")
                    .append("where a.is_be_open <> 0 and a.EC_ID != (SELECT EC_ID FROM T_EC_ADDR WHERE TERMINAL_ID='").append(loginNum).append("') ")
                    .append("AND ((a.V_ID <> '' AND a.V_ID in (SELECT V_ID FROM T_EC_ADDR WHERE TERMINAL_ID=").append(loginNum).append(")) ").append("or ")
                    .append("(a.VIP_ID <> '' AND a.VIP_ID in (SELECT VIP_ID FROM T_EC_ADDR WHERE TERMINAL_ID=").append(loginNum).append("))) ")
                    .append("AND (a.V_TERMINAL_ID='").append(sNum).append("' ")
                    .append("or a.VIP_TERMINAL_ID='").append(sNum).append("' ").append((sNum.startsWith("5") && sNum.length() == 5) ? ("or a.PHONE1 like '%" + sNum + "' ") : "").append(") ");

            String sql = sqlBuilder.toString();

            mCursor = db.rawQuery(sql, null);
        } else {
            mCursor = new MatrixCursor(new String[]{});
        }
        return mCursor;
    }

    /**
     * Resolves call log numbers in three UNION ALL parts. The first matches open persons whose
     * mobile or any phone is in sNums. The second matches short or VIP numbers against the V_ID
     * and VIP_ID stored in Preferences, and the third matches public numbers with type PUBLIC.
     * sNums must be a comma-separated list of SQL literals, and the VIP clause is left out when no
     * VIP_ID is stored.
     */
    public Cursor matchCallLog(String sNums, String number) {
        Cursor mCursor = null;
        if (!GroupBook.isProgress) {
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            String sql = new StringBuilder()
                    .append("select ID,DUTY,NAME,TERMINAL_ID,V_TERMINAL_ID,PHONE1,PHONE2,PHONE3,PHONE4, 'COMPANY' as type, VIP_TERMINAL_ID from T_EC_ADDR ")
                    .append("where is_be_open <> 0 and ( TERMINAL_ID in (").append(sNums).append(") ")
                    .append("or phone1 in (").append(sNums).append(") ")
                    .append("or phone2 in (").append(sNums).append(") ")
                    .append("or phone3 in (").append(sNums).append(") ")
                    .append("or phone4 in (").append(sNums).append(")")
                    .append(") ")

                    // 短号和VIP号只匹配与当前用户同一V_ID/VIP_ID的记录
                    .append("union all ").append("select ID,DUTY,NAME,TERMINAL_ID,V_TERMINAL_ID,PHONE1,PHONE2,PHONE3,PHONE4, 'COMPANY' as type, VIP_TERMINAL_ID ")
                    .append("from T_EC_ADDR ")
                    .append("where is_be_open <> 0 and ").append("(")
                    .append("( V_TERMINAL_ID in (").append(sNums).append(") and V_ID = '").append(Preferences.getVID(mContext)).append("') ")
                    .append(StringUtils.isEmpty(Preferences.getVIPID(mContext)) ? "" : "or ( VIP_TERMINAL_ID in (" + sNums + ") and VIP_ID = '" + Preferences.getVIPID(mContext) + "') ")
                    .append(")").append("union all ")
                    .append("select _id as ID,'' as DUTY,NAME,NUMBER as TERMINAL_ID,'' as V_TERMINAL_ID,'' as PHONE1,'' as PHONE2,'' as PHONE3,'' as PHONE4,'PUBLIC' as type,'' as VIP_TERMINAL_ID ").append(" ")
                    .append("from T_EC_PUBLIC where NUMBER in (").append(sNums).append(")").toString();

            mCursor = db.rawQuery(sql, null);
        } else {
            mCursor = new MatrixCursor(new String[]{});
        }
        return mCursor;
    }

    /**
     * Get the contact ID (as in the _ID field) of the contact having the
     * given contact number.
     *
     * @param contactNumber Contact number you want to query against.
     * @param context       Context of the activity
     * @return The contact-ID of the contact having the given number. If no
     * match found, returns 0 (callers take an id above 0 as found)
     */
    public static int getContactIDFromNumber(String contactNumber, Context context) {
        // Encoding keeps characters such as + or # from breaking the appended URI path segment.
        contactNumber = Uri.encode(contactNumber);
        int phoneContactID = 0;
        Cursor contactLookupCursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, contactNumber), new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, null, null, null);
        // When several contacts match, the loop overwrites the id each time, so the id of the last
        // row is returned.
        while (contactLookupCursor.moveToNext()) {
            phoneContactID = contactLookupCursor.getInt(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
        }
        contactLookupCursor.close();
        return phoneContactID;
    }

    /**
     * Get the contact IDs (as in the _ID field) of the contacts having the
     * given contact number.
     *
     * @param contactNumber Contact number you want to query against.
     * @return The contact-IDs of the contacts having the given number. If no
     * match found, returns null
     */
    public static Integer[] getContactIDFromNumber(String contactNumber, ContentResolver contentResolver) {
        // Same platform PhoneLookup query as the overload above, but it collects every matching id
        // instead of keeping the last one.
        contactNumber = Uri.encode(contactNumber);
        new Random().nextInt();
        Cursor contactLookupCursor = contentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, contactNumber), new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, null, null, null);
        // The array is sized from getCount, so each matched row fills one slot in cursor order. A
        // null or empty cursor gives null rather than an empty array.
        if (contactLookupCursor != null && contactLookupCursor.getCount() > 0) {
            Integer[] differentContactIDS = new Integer[contactLookupCursor.getCount()];
            int i = 0;
            while (contactLookupCursor.moveToNext()) {
                differentContactIDS[i++] = contactLookupCursor.getInt(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
            }
            contactLookupCursor.close();
            return differentContactIDS;
        } else {
            if (contactLookupCursor != null) {
                contactLookupCursor.close();
            }
            return null;
        }
    }

    /**
     * Builds one level of the organisation tree. It lists open persons directly in department
     * parentId of enterprise ecId (type 1), followed by that department's child departments (type
     * 2). Department rows reuse title and mobile for dcount and pcount and set dept_id to their
     * own id. Each part is sorted by sort_number inside its own subquery. While an import runs, it
     * returns an empty cursor that has an _id column.
     */
    public Cursor queryChildPerson(String ecId, String parentId) {
        Cursor cursor;
        if (!GroupBook.isProgress) {
            String sql = "select _id,id,name,title,mobile,short,type,dept_id from " +

                    "(select _id as _id,ID as id,name as name,dept_id,case IS_DUTY_HIDDEN when 1 then '' else duty end as title, " +
                    "case IS_TERMINAL_HIDDEN when 1 then '' else TERMINAL_ID end as mobile, case IS_EC_PHONE_HIDDEN when 1 then '' else V_TERMINAL_ID end as short, 1 as type " +
                    "from T_EC_ADDR where dept_id = " + parentId + " and EC_ID = " + ecId + " and is_be_open <> 0 order by sort_number) " +
                    "union all " +
                    "select _id,id,name,title,mobile,short,type,id as dept_id from " + "(select a._id as _id,a.ID as id," +
                    "a.dept_name as name,a.dcount as title,a.pcount as mobile,'' as short,2 as type " +
                    "from T_EC_DEPT a  where a.EC_id = " + ecId + " and a.PPDPT_ID = " + parentId + " order by a.sort_number)";
            cursor = helper.getWritableDatabase(NDKInterface.gettk1()).rawQuery(sql, null);
        } else {
            cursor = new MatrixCursor(new String[]{"_id"});
        }
        return cursor;
    }

    /**
     * Finds every person who has number in any number column, then returns all number columns of
     * those persons, so one known number yields the owner's other numbers. number is used
     * unquoted.
     */
    public Cursor queryPersonNumberByNumber(Context context, String number) {
        Cursor cursor;
        if (!GroupBook.isProgress) {
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            String sql = "select TERMINAL_ID,V_TERMINAL_ID,PHONE1,PHONE2,PHONE3,PHONE4 from T_EC_ADDR where ID in(select ID from T_EC_ADDR where TERMINAL_ID = " + number
                    + " or V_TERMINAL_ID = " + number + " or PHONE1 = " + number + " or PHONE2 = " + number
                    + " or PHONE3 = " + number + " or PHONE4 = " + number + ")";
            cursor = db.rawQuery(sql, null);

        } else {
            cursor = new MatrixCursor(new String[]{});
        }
        return cursor;
    }

    /**
     * Name and logo for an exact mobile number. Unlike most methods, it runs even while an import
     * is in progress.
     */
    public Cursor getPersonInfoByNumber(String number) {
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        String sql = "select name,logo from t_ec_addr where terminal_id = " + number;
        return db.rawQuery(sql, null);
    }

    /**
     * Returns V_ID of the first row with this mobile, or an empty string when no row matches. If
     * the column itself holds NULL, the result is null.
     */
    public String getVId(String mobile) {
        String vid = "";
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        String sql = "select V_ID from T_EC_ADDR where TERMINAL_ID = '" + mobile + "'";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
            vid = cursor.getString(cursor.getColumnIndex("V_ID"));
        }
        cursor.close();
        return vid;
    }

    /**
     * Same as getVId for VIP_ID.
     */
    public String getVipId(String mobile) {
        String vipId = "";
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        String sql = "select VIP_ID from T_EC_ADDR where TERMINAL_ID = '" + mobile + "'";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
            vipId = cursor.getString(cursor.getColumnIndex("VIP_ID"));
        }
        cursor.close();
        return vipId;
    }

    /**
     * True when the person id shares a V_ID with any row whose terminal_id equals loggerMobile. It
     * is false while an import runs or when either value finds no row.
     */
    public boolean isVIdEqualsToLogger(String personId, String loggerMobile) {
        boolean bool = false;
        if (!GroupBook.isProgress) {
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            String sql = "select * from t_ec_addr where id = " + personId + " and v_id in(select v_id from t_ec_addr where terminal_id = " + loggerMobile + ")";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                bool = true;
            }
            cursor.close();
        }
        return bool;
    }

    /**
     * Same test as isVIdEqualsToLogger, using VIP_ID.
     */
    public boolean isVipIdEqualsToLogger(String personId, String loggerMobile) {
        boolean bool = false;
        if (!GroupBook.isProgress) {
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            String sql = "select * from t_ec_addr where id = " + personId + " and vip_id in(select vip_id from t_ec_addr where terminal_id = " + loggerMobile + ")";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                bool = true;
            }
            cursor.close();
        }
        return bool;
    }

    /**
     * Basic name, duty, id, logo and enterprise of one person. Closed accounts are not filtered
     * out.
     */
    public Cursor serPersonInfoById(String personId) {
        Cursor mCursor = null;
        if (!GroupBook.isProgress) {
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            String sql = "select NAME,DUTY,ID,LOGO,EC_ID from T_EC_ADDR where ID = " + personId;
            mCursor = db.rawQuery(sql, null);
        } else {
            mCursor = new MatrixCursor(new String[]{});
        }
        return mCursor;
    }

    /**
     * Returns one row whose count column holds the number of open persons directly in the
     * department, without counting sub-departments.
     */
    public Cursor queryCountPerson(String ecId, String parDeptId) {
        Cursor mCursor = null;
        if (!GroupBook.isProgress) {
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            String sql = "select count(1) as count from t_ec_addr where ec_id = " + ecId + " and dept_id = " + parDeptId + " and is_be_open <> 0";
            mCursor = db.rawQuery(sql, null);
        } else {
            mCursor = new MatrixCursor(new String[]{});
        }
        return mCursor;
    }

    /**
     * Child departments of parDeptId in sort order. title carries dcount and personcount carries
     * pcount, as stored in T_EC_DEPT.
     */
    public Cursor queryCountDept(String ecId, String parDeptId) {
        Cursor mCursor = null;
        if (!GroupBook.isProgress) {
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            String sql = "select a.ID as id,a.dept_name as name, " +
                    "a.dcount as title,a.pcount as personcount  " +
                    "from T_EC_DEPT a where a.EC_id = " + ecId + " and a.PPDPT_ID = " + parDeptId + " order by a.sort_number";
            mCursor = db.rawQuery(sql, null);
        } else {
            mCursor = new MatrixCursor(new String[]{});
        }
        return mCursor;
    }

    /**
     * Full person rows for one department, with hidden fields blanked: each IS_*_HIDDEN flag of 1
     * turns its value into an empty string. The department join matches on id only. The comma join
     * with T_EC_GROUP adds EC_NAME and drops persons whose enterprise has no group row.
     */
    public Cursor getPersonInfoByEcIdAndDepId(String ecId, String deptId) {
        Cursor mCursor = null;
        if (!GroupBook.isProgress) {
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            String sql = "select  a.gender as gender,  a.ID as id, a.EC_ID as EC_ID,  a.name as name, " +
                    " case a.IS_DUTY_HIDDEN when 1 then '' else a.duty end as duty, " +
                    " case a.IS_TERMINAL_HIDDEN when 1 then '' else a.TERMINAL_ID end as TERMINAL_ID, " +
                    " case a.IS_EC_PHONE_HIDDEN when 1 then '' else a.V_TERMINAL_ID end as V_TERMINAL_ID, " +
                    " case a.IS_EMAIL_HIDDEN when 1 then '' else a.EMAIL end as EMAIL, " +

                    " case a.IS_PHONE1_HIDDEN when 1 then '' else a.PHONE1 end as PHONE1, " +
                    " case a.IS_PHONE2_HIDDEN when 1 then '' else a.PHONE2 end as PHONE2, " +
                    " case a.IS_PHONE3_HIDDEN when 1 then '' else a.PHONE3 end as PHONE3, " +
                    " case a.IS_PHONE4_HIDDEN when 1 then '' else a.PHONE4 end as PHONE4, " +

                    " a.VIP_TERMINAL_ID as VIP_TERMINAL_ID, a.SAVE_TO_LOCAL_TYPE as SAVE_TO_LOCAL_TYPE, a.CONTACT_ID as CONTACT_ID, " +
                    " a.LOGO as LOGO,b.EC_NAME as EC_NAME,c.DEPT_NAME as DEPT_NAME,a.DEPT_ID as DEPT_ID" +
                    " from T_EC_ADDR a left join T_EC_DEPT c on a.DEPT_ID = c.ID,T_EC_GROUP b" +
                    "   where a.ec_id = " + ecId + " and a.dept_id = " + deptId + " and a.is_be_open  <> 0 and a.EC_ID = b.EC_ID";
            mCursor = db.rawQuery(sql, null);
        } else {
            mCursor = new MatrixCursor(new String[]{});
        }
        return mCursor;
    }

    /**
     * Same columns and hiding rules as getPersonInfoByEcIdAndDepId, for a single person id.
     */
    public Cursor getPersonInfoById(String id) {
        Cursor mCursor = null;
        if (!GroupBook.isProgress) {
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            String sql = "select  a.gender as gender,  a.ID as id, a.EC_ID as EC_ID,  a.name as name, " +
                    " case a.IS_DUTY_HIDDEN when 1 then '' else a.duty end as duty, " +
                    " case a.IS_TERMINAL_HIDDEN when 1 then '' else a.TERMINAL_ID end as TERMINAL_ID, " +
                    " case a.IS_EC_PHONE_HIDDEN when 1 then '' else a.V_TERMINAL_ID end as V_TERMINAL_ID, " +
                    " case a.IS_EMAIL_HIDDEN when 1 then '' else a.EMAIL end as EMAIL, " +

                    " case a.IS_PHONE1_HIDDEN when 1 then '' else a.PHONE1 end as PHONE1, " +
                    " case a.IS_PHONE2_HIDDEN when 1 then '' else a.PHONE2 end as PHONE2, " +
                    " case a.IS_PHONE3_HIDDEN when 1 then '' else a.PHONE3 end as PHONE3, " +
                    " case a.IS_PHONE4_HIDDEN when 1 then '' else a.PHONE4 end as PHONE4, " +

                    " a.VIP_TERMINAL_ID as VIP_TERMINAL_ID, a.SAVE_TO_LOCAL_TYPE as SAVE_TO_LOCAL_TYPE, a.CONTACT_ID as CONTACT_ID, " +
                    " a.LOGO as LOGO,b.EC_NAME as EC_NAME,c.DEPT_NAME as DEPT_NAME,a.DEPT_ID as DEPT_ID" +
                    " from T_EC_ADDR a left join T_EC_DEPT c on a.DEPT_ID = c.ID,T_EC_GROUP b" +
                    "   where a.ID = " + id + " and a.is_be_open  <> 0 and a.EC_ID = b.EC_ID";
            mCursor = db.rawQuery(sql, null);
        } else {
            mCursor = new MatrixCursor(new String[]{});
        }
        return mCursor;
    }

    /**
     * Uses bound arguments: V_ID comes from Preferences and shortNumber from the caller. It has no
     * isProgress check and returns every column.
     */
    public Cursor getTerminalByShort(String shortNumber) {
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        String sql = "select * from T_EC_ADDR where V_ID = ? and V_TERMINAL_ID = ? ";
        return db.rawQuery(sql, new String[]{Preferences.getVID(mContext), shortNumber});
    }

    /**
     * Writes the given values to the T_EC_ADDR row with this id through bound arguments. It runs
     * even during an import.
     */
    public void updateContactId(ContentValues values, String id) {
        SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
        db.update("T_EC_ADDR", values, " id = ?", new String[]{id});
    }

    /**
     * CONTACT_ID of every person in enterprise ecId whose department is listed in deptIds, which
     * must be a comma-separated list.
     */
    public Cursor getContactIdByEcIdAndDeptIds(String ecId, String deptIds) {
        Cursor cursor = null;
        if (!GroupBook.isProgress) {
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            String sql = "select CONTACT_ID from t_ec_addr where ec_Id = " + ecId + " and dept_id in(" + deptIds + ")";
            cursor = db.rawQuery(sql, null);
        } else {
            cursor = new MatrixCursor(new String[]{});
        }
        return cursor;
    }

    /**
     * Returns those of the given contact ids that are already stored in CONTACT_ID. rawContactId
     * must be a comma-separated list.
     */
    public Cursor getAllInContactsRawContactsId(String rawContactId) {
        Cursor cursor = null;
        if (!GroupBook.isProgress) {

            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            String sql = "select CONTACT_ID from T_EC_ADDR where CONTACT_ID in(" + rawContactId + ");";
            cursor = db.rawQuery(sql, null);
        } else {
            cursor = new MatrixCursor(new String[]{});
        }
        return cursor;
    }

    /**
     * Same columns and hiding rules as getPersonInfoByEcIdAndDepId, for several departments listed
     * in deptIds.
     */
    public Cursor getPersonInfoByEcIdAndDepIds(String ecId, String deptIds) {
        Cursor mCursor = null;
        if (!GroupBook.isProgress) {
            SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
            String sql = "select  a.gender as gender,  a.ID as id, a.EC_ID as EC_ID,  a.name as name, " +
                    " case a.IS_DUTY_HIDDEN when 1 then '' else a.duty end as duty, " +
                    " case a.IS_TERMINAL_HIDDEN when 1 then '' else a.TERMINAL_ID end as TERMINAL_ID, " +
                    " case a.IS_EC_PHONE_HIDDEN when 1 then '' else a.V_TERMINAL_ID end as V_TERMINAL_ID, " +
                    " case a.IS_EMAIL_HIDDEN when 1 then '' else a.EMAIL end as EMAIL, " +

                    " case a.IS_PHONE1_HIDDEN when 1 then '' else a.PHONE1 end as PHONE1, " +
                    " case a.IS_PHONE2_HIDDEN when 1 then '' else a.PHONE2 end as PHONE2, " +
                    " case a.IS_PHONE3_HIDDEN when 1 then '' else a.PHONE3 end as PHONE3, " +
                    " case a.IS_PHONE4_HIDDEN when 1 then '' else a.PHONE4 end as PHONE4, " +

                    " a.VIP_TERMINAL_ID as VIP_TERMINAL_ID, a.SAVE_TO_LOCAL_TYPE as SAVE_TO_LOCAL_TYPE, a.CONTACT_ID as CONTACT_ID, " +
                    " a.LOGO as LOGO,b.EC_NAME as EC_NAME,c.DEPT_NAME as DEPT_NAME,a.DEPT_ID as DEPT_ID" +
                    " from T_EC_ADDR a left join T_EC_DEPT c on a.DEPT_ID = c.ID,T_EC_GROUP b" +
                    "   where a.ec_id = " + ecId + " and a.dept_id in(" + deptIds + ") and a.is_be_open  <> 0 and a.EC_ID = b.EC_ID";
            mCursor = db.rawQuery(sql, null);
        } else {
            mCursor = new MatrixCursor(new String[]{});
        }
        return mCursor;
    }


}
