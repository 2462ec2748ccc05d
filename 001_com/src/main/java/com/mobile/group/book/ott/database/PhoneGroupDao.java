/*
 * Stores local phone groups in the phone_group table. Each row keeps its members as one
 * comma-separated string of phone numbers in the users column. insert and update cut a single
 * trailing comma from that string. The batch insert and the delete branch of addOrDeleteMember
 * store it sorted through CommonMethod.sortString. The batch insert also hands every member to
 * ChatMemberDao. Returned cursors must be closed by the caller. While GroupBook.isProgress is set,
 * getDataById and getPersonGroupByGroupId return an empty cursor instead of querying.
 */
package com.mobile.group.book.ott.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;

import cmcc.js.rdc.oapim.NDKInterface;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.database.ContactsDbHelper;
import com.mobile.group.book.ott.tools.PhoneGroup;
import com.mobile.group.book.ott.tools.PhoneGroupMember;
import com.mobile.group.book.ott.types.Member;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.Log;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class PhoneGroupDao {
	private static PhoneGroupDao instance = null;
	private ContactsDbHelper dao;

	private PhoneGroupDao(Context context){
		dao=ContactsDbHelper.getInstance(context);
	}

	public static PhoneGroupDao getInstance(Context context){
		if(instance==null){
			instance=new PhoneGroupDao(context);
		}
		SQLiteDatabase.loadLibs(context);
		return instance;	
	}


	/**
	 * If the users value ends with a comma, that one comma is cut off before the insert, e.g.
	 * "138,139," becomes "138,139". The passed ContentValues is modified in place. Returns the new
	 * row id, or -1 when the insert fails.
	 */
	public long insert(ContentValues values){
		if(values.containsKey(PhoneGroupColumn.PHONE_GROUP_USERS)){
			String users = values.get(PhoneGroupColumn.PHONE_GROUP_USERS).toString();
			if(users.endsWith(","))	{
				users = users.substring(0, users.length()-1);
				values.put(PhoneGroupColumn.PHONE_GROUP_USERS, users);
			}
		}
		SQLiteDatabase database=dao.getWritableDatabase(NDKInterface.gettk1());
		long result=database.insert(PhoneGroupColumn.TABLE_NAME, null, values);
		return result;
	}
	
	/**
	 * Inserts all groups in one transaction. Each users string is the members' phones joined with
	 * commas, with the last comma deleted, then sorted. The members of all groups are gathered
	 * into one list and passed to ChatMemberDao only after endTransaction, so they are written
	 * outside this transaction.
	 */
	public void insertMembersWithBatch(Context context,List<PhoneGroup> list)
	{
		SQLiteDatabase database = dao.getWritableDatabase(NDKInterface.gettk1());
		database.beginTransaction();
		List<Member> memList = new ArrayList<Member>();
		for(PhoneGroup group:list)
		{
			ContentValues value = new ContentValues();
			value.put(PhoneGroupColumn.PHONE_GROUP_ID, group.getGroupId());
			value.put(PhoneGroupColumn.PHONE_GROUP_NAME, group.getGroupName());
			StringBuilder builder = new StringBuilder();
			for(PhoneGroupMember member : group.getuList())
			{
				Member mem = new Member();
				mem.setEcName(member.getName());
				mem.setTerminalId(member.getPhone());
				builder.append(member.getPhone()).append(",");
				memList.add(mem);
			}
			// Skips the users column for a group with no members; this also keeps deleteCharAt
			// from running on an empty builder, where it would throw.
			if(!TextUtils.isEmpty(builder))
			{
				
				value.put(PhoneGroupColumn.PHONE_GROUP_USERS, CommonMethod
				
						.sortString(builder.deleteCharAt(builder.length()-1).toString()));
			}
			
			long id = database.insert(PhoneGroupColumn.TABLE_NAME, null, value);
			Log.e("ids===", "="+id);
		}
		database.setTransactionSuccessful();
		database.endTransaction();
		ChatMemberDao.getIntance(context).insertMembersWithBatch(memList,"");
			
	}

	/**
	 * Applies the same single trailing-comma trim as insert, then updates the row with this local
	 * _id.
	 */
	public void update(ContentValues values,long _id){
		if(values.containsKey(PhoneGroupColumn.PHONE_GROUP_USERS)){
			String users = values.get(PhoneGroupColumn.PHONE_GROUP_USERS).toString();
			if(users.endsWith(","))	{
				users = users.substring(0, users.length()-1);
				values.put(PhoneGroupColumn.PHONE_GROUP_USERS, users);
			}
		}
		SQLiteDatabase database=dao.getWritableDatabase(NDKInterface.gettk1());
		database.update(PhoneGroupColumn.TABLE_NAME, values, "_id= ?", new String[]{_id+""});
	}

	/**
	 * identifier is the group's local _id, and the resulting users string is returned.
	 * PHONE_GROUP_ADD overwrites the list with newUser exactly as given, with no trim and no sort.
	 * PHONE_GROUP_DELETE keeps each current member whose phone is not a substring of newUser and
	 * stores the sorted result; e.g. current "131,132,133" with newUser "132" leaves "131,133".
	 * The returned string is the kept list before sorting. Any other operateType changes nothing
	 * and returns newUser.
	 */
	public String addOrDeleteMember(int operateType,String newUser,String identifier){
		SQLiteDatabase db=dao.getWritableDatabase(NDKInterface.gettk1());
		Cursor cur = null;
		String users = newUser;
		String curUsers = "";
		String sql = "select "+PhoneGroupColumn.PHONE_GROUP_USERS+" from "+PhoneGroupColumn.TABLE_NAME+" where "+PhoneGroupColumn._ID+" = ?";
		cur = db.rawQuery(sql, new String[]{identifier});
		// A missing row or a NULL users column leaves curUsers empty. Splitting "" gives one empty
		// string, which contains() always finds in newUser, so a delete then stores an empty list.
		if(cur.moveToFirst()&&!cur.isNull(cur.getColumnIndex(PhoneGroupColumn.PHONE_GROUP_USERS))){
			curUsers =
					cur.getString(cur.getColumnIndex(PhoneGroupColumn.PHONE_GROUP_USERS));
		}
		cur.close();

		if(operateType==PhoneGroupOperateHistoryColumn.PHONE_GROUP_ADD){
			ContentValues values=new ContentValues();
			values.put(PhoneGroupColumn.PHONE_GROUP_USERS, users);
			db.update(PhoneGroupColumn.TABLE_NAME, values, "_id=?", new String[]{identifier});
		}else if(operateType==PhoneGroupOperateHistoryColumn.PHONE_GROUP_DELETE ){
			StringBuilder tempBuilder = new StringBuilder();
			String[] allUsers = curUsers.split(",");
			for(String mem:allUsers)
			{
				if(!newUser.contains(mem))
				{
					tempBuilder.append(mem).append(",");
				}

			}
			if(tempBuilder!=null&&tempBuilder.length()>0){
				tempBuilder.deleteCharAt(tempBuilder.length()-1);
			}
			ContentValues values=new ContentValues();
			values.put(PhoneGroupColumn.PHONE_GROUP_USERS, CommonMethod
					.sortString(tempBuilder.toString()));
			db.update(PhoneGroupColumn.TABLE_NAME, values, "_id=?", new String[]{identifier});

			users = tempBuilder.toString();
		}
		return users;
	}

	/**
	 * Returns all groups, highest _id first.
	 */
	public Cursor getAllPersonGroup(){
		SQLiteDatabase database=dao.getWritableDatabase(NDKInterface.gettk1());
		Cursor cursor=database.query(PhoneGroupColumn.TABLE_NAME, 
				new String[]{PhoneGroupColumn._ID,PhoneGroupColumn.PHONE_GROUP_ID,PhoneGroupColumn.PHONE_GROUP_NAME,PhoneGroupColumn.PHONE_GROUP_AVATOR,
				PhoneGroupColumn.PHONE_GROUP_USERS }, 
				null, null, null, null, PhoneGroupColumn._ID+" desc");
		return cursor;
	}
	
	public void delDataById(String _id)
	{
		SQLiteDatabase db = dao.getWritableDatabase(NDKInterface.gettk1());
		StringBuilder whereClause = new StringBuilder();
		whereClause.append(PhoneGroupColumn._ID).append(" = ?");
		String[] whereArgs = new String[]{_id};
		db.delete(PhoneGroupColumn.TABLE_NAME, whereClause.toString(), whereArgs);
	}
	
	/**
	 * Returns null when no row has that _id.
	 */
	public String getGroupIdById(String _id)
	{
		String groupId = null;
		SQLiteDatabase db = dao.getWritableDatabase(NDKInterface.gettk1());
		String sql = "select "+PhoneGroupColumn.PHONE_GROUP_ID+" from "+PhoneGroupColumn.TABLE_NAME+" where "+PhoneGroupColumn._ID+" = ?";
		Cursor cur = db.rawQuery(sql, new String[]{_id});
		if(cur.moveToFirst())
		{
			groupId = cur.getString(cur.getColumnIndex(PhoneGroupColumn.PHONE_GROUP_ID));
		}
		cur.close();
		return groupId;
	}
	/**
	 * While GroupBook.isProgress is set, the result is an empty MatrixCursor with no columns, so
	 * callers see zero rows.
	 */
	public Cursor getDataById(String _id)
	{
		Cursor cursor;
		if(GroupBook.isProgress){
			cursor = new MatrixCursor(new String[]{});
		} else {
			SQLiteDatabase db = dao.getWritableDatabase(NDKInterface.gettk1());
			StringBuilder whereClause = new StringBuilder();
			whereClause.append(PhoneGroupColumn._ID).append(" = ?");
			String[] whereArgs = new String[]{_id};
			cursor=db.query(PhoneGroupColumn.TABLE_NAME, new String[]{PhoneGroupColumn._ID,PhoneGroupColumn.PHONE_GROUP_ID,PhoneGroupColumn.PHONE_GROUP_NAME,PhoneGroupColumn.PHONE_GROUP_AVATOR,
					PhoneGroupColumn.PHONE_GROUP_USERS }, whereClause.toString(), whereArgs, null, null, null);
		}
		return cursor;
	}
	public long updatePhoneGroupById(String _id,String groupId)
	{
		SQLiteDatabase db = dao.getWritableDatabase(NDKInterface.gettk1());
		ContentValues cv = new ContentValues();
		cv.put(PhoneGroupColumn.PHONE_GROUP_ID, groupId);
		StringBuilder whereClause = new StringBuilder();
		whereClause.append(PhoneGroupColumn._ID).append(" = ?");
		String[] whereArgs = new String[]{_id};
		long result = db.update(PhoneGroupColumn.TABLE_NAME, cv, whereClause.toString(), whereArgs);
		return result;
	}
	/**
	 * True when at least one row has this group ID.
	 */
	public boolean isGroupExists(String groupId){
		boolean isExists = false;
		SQLiteDatabase db = dao.getWritableDatabase(NDKInterface.gettk1());
		String sql = "select "+PhoneGroupColumn._ID+" from "+PhoneGroupColumn.TABLE_NAME+" where "+PhoneGroupColumn.PHONE_GROUP_ID+" = ?";
		Cursor cur = db.rawQuery(sql, new String[]{groupId});
		if(cur.getCount()>0)
			isExists = true;
		cur.close();
		return isExists;
	}
	/**
	 * Uses the same isProgress short-cut as getDataById; otherwise returns the rows with this
	 * group ID, lowest _id first.
	 */
	public Cursor getPersonGroupByGroupId(String groupId){
		Cursor cursor;
		if (GroupBook.isProgress) {
			cursor = new MatrixCursor(new String[]{});
		} else {
			SQLiteDatabase db = dao.getWritableDatabase(NDKInterface.gettk1());
			StringBuilder whereClause = new StringBuilder();
			whereClause.append(PhoneGroupColumn.PHONE_GROUP_ID)
					.append(" = ?");
			String[] whereArgs = new String[]{groupId};
			cursor = db.query(PhoneGroupColumn.TABLE_NAME, new String[]{PhoneGroupColumn._ID, PhoneGroupColumn.PHONE_GROUP_ID, PhoneGroupColumn.PHONE_GROUP_NAME, PhoneGroupColumn.PHONE_GROUP_AVATOR,
					PhoneGroupColumn.PHONE_GROUP_USERS}, whereClause.toString(), whereArgs, null, null,  PhoneGroupColumn._ID);
		}

		return cursor;
	}

	/**
	 * Empties both phone_group and phone_group_operate_history; the tables themselves stay.
	 */
	public void deleteAllData(){
		SQLiteDatabase db = dao.getWritableDatabase(NDKInterface.gettk1());
		String phone_group_sql = "delete from "+PhoneGroupColumn.TABLE_NAME;
		String phone_group_history = "delete from "+PhoneGroupOperateHistoryColumn.TABLE_NAME;
		db.execSQL(phone_group_sql);
		db.execSQL(phone_group_history);
	}
	/**
	 * Compares the whole stored string exactly, so "131,132" does not match "132,131".
	 */
	public boolean isUsersExists(String users){
		boolean flag = false;
		SQLiteDatabase db = dao.getWritableDatabase(NDKInterface.gettk1());
		Cursor cur = db.query(PhoneGroupColumn.TABLE_NAME, new String[]{PhoneGroupColumn.PHONE_GROUP_USERS}, PhoneGroupColumn.PHONE_GROUP_USERS + " = ?", new String[]{users}, null, null, null);
		if(cur.getCount()>0)
			flag = true;
		cur.close();
		return flag;
	}
}
