/*
 * Reads and maintains the department tree in T_EC_DEPT and the person rows in T_EC_ADDR through
 * the encrypted SQLCipher database held by ContactsDbHelper. Each method opens that database with
 * the value of NDKInterface.gettk1() as its password. The PPDPT_ID column links a department to
 * its parent, and queryChildDepId walks those links recursively. That walk feeds both the refresh
 * of the stored DCOUNT/PCOUNT columns and the listing of persons for a whole subtree. Reads gated
 * by GroupBook.isProgress return an empty cursor instead of querying.
 */
package com.mobile.group.book.database;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Log;

import cmcc.js.rdc.oapim.NDKInterface;

import com.google.common.collect.Lists;
import com.mobile.group.book.GroupBook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class DepartmentDao {
    public static final String TAG = "DepartmentDao";
    /**
     * Single shared instance, created on the first getIntance call; the helper it holds comes from
     * that first call's context.
     */
    private static DepartmentDao dao;
    private ContactsDbHelper helper;

    private DepartmentDao(Context context) {
        this.helper = ContactsDbHelper.getInstance(context);
    }

    /**
     * Loads the SQLCipher native libraries on every call, not just the first, so the caller's next
     * method can open the database.
     */
    public static DepartmentDao getIntance(Context context) {
    	
        if (dao == null) {
            dao = new DepartmentDao(context);
        }
        SQLiteDatabase.loadLibs(context);
        return dao;
    }

    /**
     * Returns the direct child departments of parentId within ecId, ordered by sort_number. Each
     * row has every T_EC_DEPT column plus subdepcount and personcount. subdepcount counts the
     * departments whose PPDPT_ID is that row's ID. personcount counts all T_EC_ADDR rows with that
     * DEPT_ID, without the is_be_open filter. The caller must close the cursor.
     */
    public Cursor QueryDeptInfoAndSubDepAndSubPerson(String ecId, String parentId) {
        Cursor cursor = null;
        if (GroupBook.isProgress) {
            // The placeholder cursor has no columns and no rows.
            cursor = new MatrixCursor(new String[0]);
        } else {
            SQLiteDatabase db = this.helper.getWritableDatabase(NDKInterface.gettk1());
            StringBuilder sb = new StringBuilder();
            sb.append("select a.*,count(b.ID) as subdepcount,f.personcount from T_EC_DEPT a left join T_EC_DEPT b on a.ID = b.PPDPT_ID ,");
            // Derived table f holds one person count per child department; joining it on f.ID =
            // a.ID attaches that count to each row of a.
            sb.append("(select d.ID,count(c.ID) as personcount from T_EC_DEPT d left join T_EC_ADDR c on d.ID = c.DEPT_ID");
            sb.append(" where d.EC_id = ?");
            sb.append("  and d.PPDPT_ID = ?");
            sb.append(" group by d.ID)f where a.EC_id = ?");
            sb.append(" and a.PPDPT_ID = ?");
            sb.append(" and f.ID = a.ID group by a.ID,a.DEPT_NAME order by a.sort_number");
            // The four placeholders are bound in text order: the subquery's ecId and parentId
            // first, then the outer query's.
            cursor = db.rawQuery(sb.toString(), new String[]{ecId, parentId, ecId, parentId});
        }
        return cursor;
    }

    /**
     * Polls every 100 ms until no other thread holds the database lock, then recomputes the
     * counts. An interrupt during the sleep is printed and polling goes on.
     */
    public void updateDepAndPersonCountInLocked() {
        SQLiteDatabase db = this.helper.getWritableDatabase(NDKInterface.gettk1());
        for (boolean flag = db.isDbLockedByOtherThreads(); flag; flag = db.isDbLockedByOtherThreads()) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        this.updateDepAndPersonCount();
    }

    /**
     * Rewrites DCOUNT and PCOUNT for every department in the table, across all ECs. DCOUNT is the
     * number of direct children. PCOUNT is the open persons in the department plus those in all
     * its descendants. Example: dept 1 has children 2 and 3, and 3 has child 4, with 2, 1, 0 and 3
     * open persons. Dept 1 then gets DCOUNT 2 and PCOUNT 2 + (1 + 0 + 3) = 6. Elapsed milliseconds
     * are logged.
     */
    private void updateDepAndPersonCount() {
        long startTime = 0L;
        SQLiteDatabase db = this.helper.getWritableDatabase(NDKInterface.gettk1());
        String sql = "select * from T_EC_DEPT";
        Cursor deptCursor = db.rawQuery(sql, null);
        String selection = "select count(*) as count from T_EC_DEPT where PPDPT_ID = ? ";
        long endTime = 0L;
        startTime = System.currentTimeMillis();

        while (deptCursor.moveToNext()) {
            int dcount = 0;
            String deptId = deptCursor.getString(deptCursor.getColumnIndex("ID"));
            String[] selectionArgs = new String[]{deptId};
            Cursor personCursor = db.rawQuery(selection, selectionArgs);
            if (personCursor.getCount() > 0 && personCursor.moveToFirst()) {
                dcount = personCursor.getInt(0);
            }

            int pcount = this.queryPersonCountByDepId("(?)", new String[]{deptId});
            // Only departments with children walk their subtree, which also keeps deptIdList
            // non-empty so the placeholder list built below is well formed.
            if (dcount > 0) {
                List deptIdList = this.queryChildDepId(deptId);
                String[] deptIds = new String[deptIdList.size()];
                StringBuilder sb2 = new StringBuilder();
                sb2.append(" (");

                for (int i = 0; i < deptIdList.size(); ++i) {
                    String id = (String) deptIdList.get(i);
                    deptIds[i] = id;
                    sb2.append("?");
                    sb2.append(",");
                }

                // Drops the trailing comma, so three ids give " (?,?,?)".
                sb2.deleteCharAt(sb2.length() - 1);
                sb2.append(")");
                int count1 = this.queryPersonCountByDepId(sb2.toString(), deptIds);
                pcount += count1;
            }

            personCursor.close();
            String[] updateSelection = new String[]{String.valueOf(dcount), String.valueOf(pcount), deptId};
            String update = "update T_EC_DEPT set DCOUNT = ? , PCOUNT = ? where ID = ?";
            db.execSQL(update, updateSelection);
        }

        deptCursor.close();
        endTime = System.currentTimeMillis() - startTime;
        Log.d("DepartmentDao", "TimeUsed=" + endTime);
    }

    /**
     * Collects every descendant id of deptId depth-first, each child followed by its own
     * descendants, e.g. [2, 3, 4] for the tree above. The PPDPT_ID links must form a tree. Each
     * recursion level keeps its cursor open until its children are done.
     */
    private List<String> queryChildDepId(String deptId) {
        ArrayList deptList = Lists.newArrayList();
        SQLiteDatabase db = this.helper.getWritableDatabase(NDKInterface.gettk1());
        String[] selectionArgs = new String[]{deptId};
        String sql = "SELECT ID FROM T_EC_DEPT WHERE PPDPT_ID = ?";
        Cursor cursor = db.rawQuery(sql, selectionArgs);

        while (cursor.moveToNext()) {
            String id = cursor.getString(0);
            deptList.add(id);
            List childList = this.queryChildDepId(id);
            deptList.addAll(childList);
        }

        cursor.close();
        return deptList;
    }

    /**
     * deptIds is placeholder text spliced into the SQL, such as "(?)" or "(?,?)", and deptId holds
     * the values bound to it, so both must have the same count. Only persons whose is_be_open is
     * not 0 are counted. It returns 0 when no row comes back.
     */
    private int queryPersonCountByDepId(String deptIds, String[] deptId) {
        SQLiteDatabase db = this.helper.getWritableDatabase(NDKInterface.gettk1());
        StringBuilder sb = new StringBuilder();
        sb.append("select count(*) from t_ec_addr where dept_id in ").append(deptIds).append(" and is_be_open <> 0");
        Cursor cursor = db.rawQuery(sb.toString(), deptId);
        if (cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        } else {
            return 0;
        }
    }

    /**
     * Lists the open persons in deptId and all its descendants. deptId itself is appended after
     * the descendants, so the id list is never empty.
     */
    public List<HashMap<String, String>> queryPersonByDepId(String deptId) {
        List deptIds = this.queryChildDepId(deptId);
        deptIds.add(deptId);
        String[] selectionArgs = new String[deptIds.size()];
        StringBuilder sb = new StringBuilder();
        sb.append(" (");
        int i = 0;

        while (i < deptIds.size()) {
            String id = (String) deptIds.get(i);
            selectionArgs[i] = id;
            sb.append("?");
            sb.append(",");
            ++i;
        }

        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        SQLiteDatabase db = this.helper.getWritableDatabase(NDKInterface.gettk1());
        String sql = "select ID,NAME,DEPT_ID,TERMINAL_ID from t_ec_addr where dept_id in " + sb.toString() + " and is_be_open <> 0";
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        List list = this.personCursorToList(cursor, deptIds);
        return list;
    }

    /**
     * Maps each row to id, mobile (from TERMINAL_ID) and name. dept_id is not the row's own
     * DEPT_ID but the comma-joined ids of the whole queried subtree, identical in every map, e.g.
     * "2,3,4,1". The cursor is closed here.
     */
    private List<HashMap<String, String>> personCursorToList(Cursor cursor, List<String> deptList) {
        ArrayList list = new ArrayList();

        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("ID"));
            String deptid = cursor.getString(cursor.getColumnIndex("DEPT_ID"));
            String name = cursor.getString(cursor.getColumnIndex("NAME"));
            String mobile = cursor.getString(cursor.getColumnIndex("TERMINAL_ID"));
            HashMap map = new HashMap();
            map.put("id", id);
            map.put("mobile", mobile);
            map.put("name", name);
            map.put("dept_id", listToString(deptList));
            list.add(map);
        }

        cursor.close();
        return list;
    }

    /**
     * Joins the strings with commas and no trailing separator: ["a","b"] gives "a,b", an empty
     * list gives "", and null gives null.
     */
    public static String listToString(List<String> stringList) {
        if (stringList != null) {
            StringBuilder result = new StringBuilder();
            boolean flag = false;
            Iterator iterator = stringList.iterator();

            while (iterator.hasNext()) {
                String string = (String) iterator.next();
                if (flag) {
                    result.append(",");
                } else {
                    flag = true;
                }

                result.append(string);
            }

            return result.toString();
        } else {
            return null;
        }
    }
}
