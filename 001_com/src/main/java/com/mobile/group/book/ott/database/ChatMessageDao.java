/*
 * Reads and writes rows of the CHAT_MESSAGE table in the encrypted database held by
 * ContactsDbHelper. One shared instance comes from getIntance. Every method opens the writable
 * database by passing NDKInterface.gettk1() as the password, so callers only need a Context. Rows
 * are addressed either by the local _id column or by the message ID column, and lookup helpers
 * convert between the two. Methods that return a Cursor leave it open, so the caller must close
 * it; the others close their own cursors.
 */
package com.mobile.group.book.ott.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cmcc.js.rdc.oapim.NDKInterface;

import com.mobile.group.book.database.ContactsDbHelper;
import com.mobile.group.book.ott.communication.NewsConstant;
import com.mobile.group.book.ott.types.Message;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class ChatMessageDao {
	/**
	 * Shared instance, built on the first getIntance call and reused after that.
	 */
	private static ChatMessageDao dao;
	private ContactsDbHelper helper;
	public static final String TAG = "ChatGroupDao";

	private ChatMessageDao(Context context)
	{
		helper = ContactsDbHelper.getInstance(context);
	}
	/**
	 * Only the first call's Context is used to build the helper; later Contexts are ignored.
	 * loadLibs runs on every call, so the SQLCipher native libraries are loaded before any method
	 * opens the database.
	 */
	public static ChatMessageDao getIntance(Context context)
	{
		if(dao == null)
			dao = new ChatMessageDao(context);
		SQLiteDatabase.loadLibs(context);
		return dao;
	}

	/**
	 * All rows go into one transaction, and only the bound values change from row to row. If any
	 * execSQL throws, setTransactionSuccessful is skipped and endTransaction in the finally block
	 * rolls back the whole batch. SEND_STATUS and READ_STATUS are not written here, unlike
	 * insertMessage. An empty list commits an empty transaction.
	 */
	public void insertMessageWithBatch(List<Message> list)
	{
		SQLiteDatabase database = helper.getWritableDatabase(NDKInterface.gettk1());
		database.beginTransaction();
		try {
		for(Message message:list)
		{
			StringBuilder builder = new StringBuilder();
			builder.append("insert into ").append("CHAT_MESSAGE").append(" ( ");
			builder.append("ALERT").append(",").append("CONTENT").append(",").append("CREATED").append(",").append("EVENT_TYPE").append(",");
			builder.append("GM_ID").append(",").append("GROUP_ID").append(",").append("ID").append(",").append("MSG_TYPE").append(",");
			builder.append("TERMINAL_ID").append(") values ( ?,?,?,?,?,?,?,?,?)");
			String sql = builder.toString();
			// values are bound as parameters so message text cannot break the statement
			database.execSQL(sql, new Object[]{message.getAlert(), message.getContent(), message.getCreated(),
					message.getEventType(), message.getGmId(), message.getGroupId(), message.getId(),
					message.getMsgType(), message.getTerminalId()});
		}
		database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Unlike the batch insert, this also writes SEND_STATUS and READ_STATUS. Returns the new row
	 * id, or -1 when the insert fails.
	 */
	public long insertMessage(Message message)
	{
		SQLiteDatabase database = helper.getWritableDatabase(NDKInterface.gettk1());
		ContentValues cv = new ContentValues();
		cv.put("ALERT", message.getAlert());
		cv.put("CONTENT", message.getContent());
		cv.put("CREATED", message.getCreated());
		cv.put("EVENT_TYPE", message.getEventType());
		cv.put("TERMINAL_ID", message.getTerminalId());
		cv.put("GM_ID", message.getGmId());
		cv.put("GROUP_ID", message.getGroupId());
		cv.put("ID", message.getId());
		cv.put("MSG_TYPE", message.getMsgType());
		cv.put("SEND_STATUS", message.getSendStatus());
		cv.put("READ_STATUS", message.getReadStatus());
		long result = database.insert("CHAT_MESSAGE", null, cv);
		return result;
	}

	/**
	 * Matches the row by local _id and stores the status as its decimal string, e.g. 2 becomes
	 * "2". Returns the number of rows changed, which is 0 when no row has that _id.
	 */
	public long updateMessageStatus(String _id,int status)
	{
		SQLiteDatabase database = helper.getWritableDatabase(NDKInterface.gettk1());
		ContentValues cv = new ContentValues();
		cv.put("SEND_STATUS", status+"");
		StringBuilder whereClaus = new StringBuilder();
		whereClaus.append("_id = ?");
		long result = database.update("CHAT_MESSAGE",cv, whereClaus.toString(), new String[]{_id});
		return result;
	}

	/**
	 * Writes the message ID, the CREATED time and SEND_STATUS = NewsConstant.MESSAGE_SEND_SUCCESS
	 * in a single update, so all three change together on the row with this local _id.
	 */
	public long updateMessageIdAndTime(String _id,String msgId,String time)
	{
		SQLiteDatabase database = helper.getWritableDatabase(NDKInterface.gettk1());
		ContentValues cv = new ContentValues();
		cv.put("ID", msgId);
		cv.put("CREATED", time);
		cv.put("SEND_STATUS", NewsConstant.MESSAGE_SEND_SUCCESS);
		StringBuilder whereClaus = new StringBuilder();
		whereClaus.append("_id = ?");
		long result = database.update("CHAT_MESSAGE",cv, whereClaus.toString(), new String[]{_id});
		return result;
	}

	/**
	 * Returns up to count messages of one group, highest _id first. A startData_id above 0 works
	 * as a paging marker that keeps only rows with a smaller _id. Example: rows with _id 5..12,
	 * count 3 and startData_id 9 give 8, 7, 6. A value of 0 or less starts from the newest row.
	 * count is written into the SQL text, and SQLite treats a negative LIMIT as no limit.
	 */
	public Cursor getMessageByGroupId(String groupId,long startData_id,int count)
	{
		SQLiteDatabase database = helper.getWritableDatabase(NDKInterface.gettk1());
		Cursor cursor;
		if(startData_id>0) {
			StringBuilder builder = new StringBuilder();
			builder.append("select * from ").append("CHAT_MESSAGE").append(" where ").append("GROUP_ID");
			builder.append(" = ? and ").append("_id").append(" < ?").append(" order by ").append("_id");
			builder.append(" desc limit ").append(count);
			String sql = builder.toString();
			cursor = database.rawQuery(sql, new String[]{groupId, startData_id + ""});
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append("select * from ").append("CHAT_MESSAGE").append(" where ").append("GROUP_ID");
			builder.append(" = ?").append(" order by ").append("_id").append(" desc limit ").append(count);
			String sql = builder.toString();
			cursor = database.rawQuery(sql,new String[]{groupId});
		}
		return cursor;
	}

	/**
	 * Deletes every message of the group; a group with no messages changes nothing.
	 */
	public void delChatMessageByGroupId(String groupId)
	{
		SQLiteDatabase database = helper.getWritableDatabase(NDKInterface.gettk1());
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("GROUP_ID").append(" = ?");
		String[] whereArgs = new String[]{groupId};
		database.delete("CHAT_MESSAGE", whereClause.toString(), whereArgs);
	}

	/**
	 * When no row matches, a newly constructed Message is returned, never null. READ_STATUS is not
	 * copied onto the Message.
	 */
	public Message getMessageById(String _id)
	{
		SQLiteDatabase database = helper.getWritableDatabase(NDKInterface.gettk1());
		StringBuilder builder = new StringBuilder();
		builder.append("select * from ").append("CHAT_MESSAGE").append(" where ").append("_id").append("=?");
		String sql = builder.toString();
		Cursor cursor = database.rawQuery(sql, new String[]{_id});
		Message message = new Message();
		if(cursor.moveToFirst())
		{
			message.set_id(cursor.getLong(cursor.getColumnIndex("_id")));
			message.setId(cursor.getString(cursor.getColumnIndex("ID")));
			message.setEventType(cursor.getString(cursor.getColumnIndex("EVENT_TYPE")));
			message.setAlert(cursor.getString(cursor.getColumnIndex("ALERT")));
			message.setMsgType(cursor.getString(cursor.getColumnIndex("MSG_TYPE")));
			message.setContent(cursor.getString(cursor.getColumnIndex("CONTENT")));
			message.setGmId(cursor.getString(cursor.getColumnIndex("GM_ID")));
			message.setTerminalId(cursor.getString(cursor.getColumnIndex("TERMINAL_ID")));
			message.setGroupId(cursor.getString(cursor.getColumnIndex("GROUP_ID")));
			message.setCreated(cursor.getString(cursor.getColumnIndex("CREATED")));
			message.setSendStatus(cursor.getInt(cursor.getColumnIndex("SEND_STATUS")));
		}
		cursor.close();
		return message;
	}

	/**
	 * Returns 0 when no row has this message ID. If several rows share the ID, only the first row
	 * the query returns is used.
	 */
	public int get_IdByMessageId(String mid)
	{
		SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
		StringBuilder builder = new StringBuilder();
		builder.append("select ").append("_id").append( " from ").append("CHAT_MESSAGE");
		builder.append(" where ").append("ID").append("=?");
		String sql = builder.toString();
		Cursor cur = db.rawQuery(sql, new String[]{mid});
		int _id = 0;
		if (cur.moveToFirst())
		{
			_id = cur.getInt(cur.getColumnIndex("_id"));
		}
		cur.close();
		return _id;
	}
	
	/**
	 * Sets READ_STATUS to 1 on every message of the group.
	 */
	public void updateReadStatusByGroupId(String groupId)
	{
		SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
		ContentValues cv = new ContentValues();
		cv.put("READ_STATUS", 1);
		db.update("CHAT_MESSAGE", cv,"GROUP_ID"+" = ?",new String[]{groupId});
	}
	
	/**
	 * Keyed by message ID; every row sharing that ID is marked read.
	 */
	public void updateReadStatusById(String id)
	{
		SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
		ContentValues cv = new ContentValues();
		cv.put("READ_STATUS", 1);
		db.update("CHAT_MESSAGE", cv,"ID"+" = ?",new String[]{id});
	}
	
	/**
	 * Returns CONTENT and _id of the group's image messages, lowest _id first. MSG_TYPE must equal
	 * one of the listed values exactly, in all lower case or all upper case, so a value such as
	 * 'Jpg' is not matched.
	 */
	public Cursor getGroupImageData(String groupId)
	{
		SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
		StringBuilder builder = new StringBuilder();
		builder.append("select ").append("CONTENT").append(",").append("_id");
		builder.append(" from ").append("CHAT_MESSAGE").append(" where ").append("GROUP_ID");
		builder.append(" = ?").append(" and ").append("MSG_TYPE").append(" in('png','jpg','jpeg','bmp','JPG','PNG','JPEG','BMP')");
		builder.append(" order by ").append("_id");
		String sql = builder.toString();
		return db.rawQuery(sql, new String[]{groupId});
	}
	
	/**
	 * The long is bound as its decimal string, so at most the one row with that local _id is
	 * deleted.
	 */
	public void delChatMessageById(long _id)
	{
		SQLiteDatabase database = helper.getWritableDatabase(NDKInterface.gettk1());
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("_id").append(" = ?");
		String[] whereArgs = new String[]{_id+""};
		database.delete("CHAT_MESSAGE", whereClause.toString(), whereArgs);
	}
	
	/**
	 * Type 2 selects MSG_TYPE 'sysmsg' and any other value selects 'news'. Paging works as in
	 * getMessageByGroupId: startData_id above 0 keeps only older rows, results are newest first,
	 * and at most limit rows are returned. The type is put into the SQL as a literal because it
	 * can only be one of those two constants.
	 */
	public Cursor getSystemChatInfo(long startData_id,int limit,int type)
	{
		SQLiteDatabase database = helper.getWritableDatabase(NDKInterface.gettk1());
		String strType = "news";
		if(type == 2)
			strType = "sysmsg";
		Cursor cursor;
		if(startData_id>0)
		{
			StringBuilder builder = new StringBuilder();
			builder.append("select * from ").append("CHAT_MESSAGE").append(" ");
			builder.append(" where ").append("_id");
			builder.append(" < ? and ");
			builder.append(" ").append("MSG_TYPE").append(" = '");
			builder.append(strType).append("' ");
			builder.append(" order by ").append("_id").append(" desc limit ");
			builder.append(limit);
			String sql = builder.toString();
			cursor = database.rawQuery(sql, new String[]{startData_id+""});
		}
		else
		{
			StringBuilder builder = new StringBuilder();
			builder.append("select * from ").append("CHAT_MESSAGE").append(" ");
			builder.append(" where ");
			builder.append(" ").append("MSG_TYPE").append(" = '");
			builder.append(strType).append("' ");
			builder.append(" order by ").append("_id").append(" desc limit ");
			builder.append(limit);
			String sql = builder.toString();
			cursor = database.rawQuery(sql, null);
		}
		return cursor;
	}
	
	/**
	 * Reads the TERMINAL_ID column of the row with this local _id, and returns null when no row
	 * matches.
	 */
	public String getUrlById(String id)
	{
		String str = null;
		StringBuilder builder = new StringBuilder();
		builder.append("select ").append("TERMINAL_ID").append(" from ").append("CHAT_MESSAGE");
		builder.append(" where ").append("_id").append(" = ?");
		String sql = builder.toString();
		SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
		Cursor cur = db.rawQuery(sql, new String[]{id});
		if(cur.moveToNext())
		{
			str = cur.getString(cur.getColumnIndex("TERMINAL_ID"));
		}
		cur.close();
		return str;
	}
	
	/**
	 * Deletes every row of the chosen type: 2 means 'sysmsg', and anything else means 'news'.
	 */
	public void delSystemChat(int type)
	{
		SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
		String value = "news";
		if (type == 2)
			value = "sysmsg";
		StringBuilder builder = new StringBuilder();
		builder.append("delete from ").append("CHAT_MESSAGE").append(" ");
		builder.append(" where ");
		builder.append(" ").append("MSG_TYPE").append(" = '");
		builder.append(value).append("'");
		String sql = builder.toString();
		db.execSQL(sql);
	}
	
	/**
	 * Uses the same type mapping as delSystemChat and sets READ_STATUS to 1 on all matching rows.
	 */
	public void updateNewsReadStatus(int type)
	{
		String msgType = "news";
		if(type == 2)
		{
			msgType = "sysmsg";
		}
		SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
		ContentValues cv = new ContentValues();
		cv.put("READ_STATUS", 1);
		db.update("CHAT_MESSAGE",cv,"MSG_TYPE"+" = ?", new String[]{msgType});
	}
	
	/**
	 * Returns the local _id as text for this message ID, or the empty string when no row matches.
	 */
	public String get_IdById(String id)
	{
		String _id = "";
		String sql = "select "+"_id"+" from "+"CHAT_MESSAGE"+" where "+"ID"+" = ?";
		SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
		Cursor cur = db.rawQuery(sql, new String[]{id});
		if(cur.moveToNext())
		{
			_id = cur.getString(cur.getColumnIndex("_id"));
		}
		cur.close();
		return _id;
	}
	
	/**
	 * Returns at most one row: the highest-_id message of the chosen type, using the same 2 →
	 * 'sysmsg', otherwise 'news' mapping.
	 */
	public Cursor getLastestSystemData(int type)
	{
		SQLiteDatabase database = helper.getWritableDatabase(NDKInterface.gettk1());
		String strType = "news";
		if(type == 2)
			strType = "sysmsg";
		
		StringBuilder builder = new StringBuilder();
		builder.append("select * from ").append("CHAT_MESSAGE").append(" ");
		builder.append(" where ");
		builder.append(" ").append("MSG_TYPE").append(" = '");
		builder.append(strType).append("' ");
		builder.append(" order by ").append("_id").append(" desc limit ");
		builder.append(1);
		String sql = builder.toString();
		Cursor cursor = database.rawQuery(sql, null);
		return cursor;
	}
	
}
