/*
 * Reads and writes the EC rows of T_EC_GROUP in the SQLCipher database held by ContactsDbHelper,
 * opening it with the value of NDKInterface.gettk1() as password. Most methods check
 * GroupBook.isProgress first. While it is set they skip writes and return placeholders: an empty
 * cursor, an empty list, 0, "" or a fixed boolean. deleteById also clears the matching person
 * rows, selected-node rows and search-index entries through SearchService.
 * queryGroupJoinDepAndPerson summarises each EC with counts drawn from T_EC_DEPT and T_EC_ADDR.
 */
package com.mobile.group.book.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import cmcc.js.rdc.oapim.NDKInterface;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.bean.Group;
import com.mobile.group.book.search.SearchService;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class GroupDao {
    private static GroupDao dao;
    private ContactsDbHelper helper;
    /**
     * Kept so groupHasData can load the SQLCipher libraries again; it is the context from the
     * first getIntance call.
     */
    private Context context;

    private GroupDao(Context context) {
        this.helper = ContactsDbHelper.getInstance(context);
        this.context = context;

    }

    public static GroupDao getIntance(Context context) {
        if (dao == null) {
            dao = new GroupDao(context);
        }
        SQLiteDatabase.loadLibs(context);
        return dao;
    }

    /**
     * Adds one EC row with its version and update-time columns set to 0, and is skipped entirely
     * while GroupBook.isProgress is set. A second group with the same EC_ID violates the unique
     * constraint on that column.
     */
    public void insertGroup(Group group) {
        if (!GroupBook.isProgress) {
            SQLiteDatabase db = this.helper.getWritableDatabase(NDKInterface.gettk1());
            ContentValues cv = new ContentValues();
            cv.put(GroupColums.EC_ID, group.getEcId());
            cv.put(GroupColums.EC_NAME, group.getEcName());
            cv.put(GroupColums.EC_LOGO, group.getEcLogo());
            cv.put(GroupColums.EC_OID, Integer.valueOf(group.getOid()));
            cv.put(GroupColums.EC_IMAGE_VERSION, Integer.valueOf(0));
            cv.put(GroupColums.EC_DATA_VERSION, Integer.valueOf(0));
            cv.put(GroupColums.EC_DATA_UPDATE_TIME, Integer.valueOf(0));
            cv.put(GroupColums.EC_IMAGE_UPDATE_TIME, Integer.valueOf(0));
            db.insert(GroupColums.TABLE_NAME, null, cv);
        }

    }

    /**
     * Not gated by GroupBook.isProgress. The lowercase ec_id matches EC_ID because SQLite column
     * names are case-insensitive.
     */
    public void updateGroupOid(int oid, String ecId) {
        SQLiteDatabase db = this.helper.getWritableDatabase(NDKInterface.gettk1());
        ContentValues cv = new ContentValues();
        cv.put(GroupColums.EC_OID, Integer.valueOf(oid));
        db.update(GroupColums.TABLE_NAME, cv, "ec_id=?", new String[]{ecId});
    }

    /**
     * Returns the EC_ID of every group row in table order, or an empty list while
     * GroupBook.isProgress is set.
     */
    public List<String> getEcIdList() {
        ArrayList groupList = null;
        if (!GroupBook.isProgress) {
            SQLiteDatabase db = this.helper.getWritableDatabase(NDKInterface.gettk1());
            Cursor cursor = db.rawQuery("select * from T_EC_GROUP", null);
            groupList = new ArrayList();

            while (cursor.moveToNext()) {
                String ecId = cursor.getString(cursor.getColumnIndex("EC_ID"));
                groupList.add(ecId);
            }

            cursor.close();
            return groupList;
        } else {
            groupList = new ArrayList();
            return groupList;
        }
    }

    /**
     * Returns every column of every group, unordered; the caller must close the cursor.
     */
    public Cursor getGroupInfo() {
        Cursor cursor = null;
        if (GroupBook.isProgress) {
            cursor = new MatrixCursor(new String[0]);
        } else {
            SQLiteDatabase db = this.helper.getWritableDatabase(NDKInterface.gettk1());
            cursor = db.rawQuery("select * from T_EC_GROUP", null);
        }

        return cursor;
    }

    /**
     * Removes the group row, its persons in T_EC_ADDR, its selected_node rows and then its
     * search-index entries, in that order, all keyed by the same ecid.
     */
    public void deleteById(String ecid, Context context) {
        if (!GroupBook.isProgress) {
            SQLiteDatabase db = this.helper.getWritableDatabase(NDKInterface.gettk1());
            Object[] args = new Object[]{ecid};
            db.execSQL("delete from T_EC_GROUP where EC_ID = ?", args);
            db.execSQL("delete from T_EC_ADDR where EC_ID = ?", args);
            db.execSQL("delete from selected_node where ec_id = ?", args);
            SearchService.getInstance(context).deleteById("ec_id", ecid);
        }

    }

    /**
     * Unlike hasData, this returns true while GroupBook.isProgress is set. Otherwise it is true
     * only when count(*) over T_EC_GROUP is above 0.
     */
    public boolean groupHasData() {
        if (GroupBook.isProgress) {
            return true;
        }
        SQLiteDatabase.loadLibs(context);
        SQLiteDatabase db = this.helper.getWritableDatabase(NDKInterface.gettk1());
        boolean result = true;
        int count = 0;
        String sql = "select count(*) as count from T_EC_GROUP";
        Cursor mCursor = db.rawQuery(sql, null);
        if (mCursor.moveToFirst()) {
            count = mCursor.getInt(mCursor.getColumnIndex("count"));
            if (count > 0) {
                mCursor.close();
            } else {
                mCursor.close();
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Returns the same rows as getGroupInfo but ordered by EC_OID, the value that updateGroupOid
     * sets.
     */
    public Cursor queryGroupAll() {
        Cursor cursor = null;
        if (GroupBook.isProgress) {
            cursor = new MatrixCursor(new String[0]);
        } else {
            SQLiteDatabase db = this.helper.getWritableDatabase(NDKInterface.gettk1());
            String sql = "select * from T_EC_GROUP order by EC_OID";
            cursor = db.rawQuery(sql, null);
        }
        return cursor;
    }

    /**
     * Reads EC_DATA_UPDATE_TIME from whichever row the unordered query returns first. It is 0 when
     * there are no groups or while GroupBook.isProgress is set.
     */
    public long queryDataUpdateTime() {
        long dataUpdateTime = 0L;
        if (GroupBook.isProgress) {
            return dataUpdateTime;
        } else {
            SQLiteDatabase db = this.helper.getWritableDatabase(NDKInterface.gettk1());
            String sql = "select EC_DATA_UPDATE_TIME from T_EC_GROUP";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                dataUpdateTime = cursor.getLong(cursor.getColumnIndex("EC_DATA_UPDATE_TIME"));
            }

            if (cursor != null) {
                cursor.close();
            }

            return dataUpdateTime;
        }
    }

    /**
     * Returns "" when GroupBook.isProgress is set or no group has this EC_ID.
     */
    public String getEcNameByEcId(String id) {
        String ecName = "";
        if (GroupBook.isProgress) {
            return ecName;
        } else {
            SQLiteDatabase db = this.helper.getWritableDatabase(NDKInterface.gettk1());
            String sql = "select EC_NAME from T_EC_GROUP where EC_ID = ?";
            Cursor c = db.rawQuery(sql, new String[]{id});
            if (c.moveToFirst()) {
                ecName = c.getString(c.getColumnIndex("EC_NAME"));
            }

            c.close();
            return ecName;
        }
    }

    /**
     * Returns 0 when GroupBook.isProgress is set or no group has this EC_ID.
     */
    public int getEcImageVersionByEcId(String id) {
        int imageVersion = 0;
        if (GroupBook.isProgress) {
            return imageVersion;
        } else {
            SQLiteDatabase db = this.helper.getWritableDatabase(NDKInterface.gettk1());
            String sql = "select EC_IMAGE_VERSION from T_EC_GROUP where EC_ID = ?";
            Cursor c = db.rawQuery(sql, new String[]{id});
            if (c.moveToFirst()) {
                imageVersion = c.getInt(c.getColumnIndex("EC_IMAGE_VERSION"));
            }

            c.close();
            return imageVersion;
        }
    }

    /**
     * Returns one row per group, ordered by EC_OID, with all T_EC_GROUP columns plus subdepcount
     * and personcount. subdepcount counts the top-level departments in that EC, those with
     * ppdpt_id -1. personcount counts the persons in that EC whose is_be_open is not 0. The filter
     * on c inside f leaves groups with no open person out of f, so such groups produce no row at
     * all. While GroupBook.isProgress is set, the cursor has only an _id column and no rows.
     */
    public Cursor queryGroupJoinDepAndPerson(){
		Cursor cur = null;
		if(GroupBook.isProgress){
			cur = new MatrixCursor(new String[]{"_id"});
		}else{
	    	SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
			StringBuilder sb = new StringBuilder();
			sb.append("select a.*,count(b.EC_id) as subdepcount,f.personcount from T_EC_GROUP a ")
			  .append(" left join T_EC_DEPT b ")
			  .append(" on a.EC_id = b.EC_ID and b.ppdpt_id = -1 ")
			  .append(",(select d.EC_id,count(c.EC_id) as personcount ")
			  .append(" from T_EC_GROUP d ")
			  .append(" left join T_EC_ADDR c ")
			  .append(" on d.EC_id = c.EC_ID")
			  .append(" where c.is_be_open <> 0 ")
			  .append(" group by d.EC_id")
			  .append(")f ")
			  .append(" where f.EC_id = a.EC_id ")
			  .append(" group by a.EC_id,a.EC_NAME order by a.EC_OID");
			  
			cur  = db.rawQuery(sb.toString(), null);
	    }
	    return cur;
	}
    
    /**
     * Returns true when T_EC_GROUP holds at least one row, and false while GroupBook.isProgress is
     * set.
     */
    public boolean hasData() {
		String sql =  "select EC_ID from T_EC_GROUP";
		boolean result = false;
		if(GroupBook.isProgress){
			result = false;
		}else{
			SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
			Cursor cursor = db.rawQuery(sql, null);
			if(cursor != null && cursor.getCount() > 0){
				result = true;
			}
			cursor.close();
		}
    	return result;
    }
    
	/**
	 * Not gated by GroupBook.isProgress; ecLogo and ecId are bound to the two placeholders in that
	 * order.
	 */
	public void updateEcLogo(String ecId, String ecLogo) {
		SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
		String sql = "update T_EC_GROUP set EC_LOGO = ? where EC_ID = ?";
		db.execSQL(sql, new Object[]{ecLogo, ecId});
	}
}
