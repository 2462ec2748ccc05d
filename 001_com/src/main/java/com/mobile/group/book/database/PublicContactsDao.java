/*
 * Reads and fills the T_EC_PUBLIC table of public numbers in the SQLCipher database from
 * ContactsDbHelper, opened on each call with the key from NDKInterface.gettk1(). readPublic loads
 * the table from the raw numbers resource and adds each entry to the search index as it inserts
 * it. The query methods then list types with counts, the entries of one type, single entries by
 * _id or NUMBER, and fuzzy matches. While GroupBook.isProgress is true, every method returning a
 * Cursor gives an empty MatrixCursor with only an _id column instead, and callers close the
 * cursors they get.
 */
package com.mobile.group.book.database;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import cmcc.js.rdc.oapim.NDKInterface;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.search.AbstractSearchService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class PublicContactsDao {
	private static PublicContactsDao dao;
	private ContactsDbHelper helper;
	private Context context;

	private PublicContactsDao(Context context) {
		this.context = context;
		helper = ContactsDbHelper.getInstance(context);
	}

	/**
	 * Builds the single instance on the first call and keeps that first Context; contexts passed
	 * later are ignored. SQLCipher's native libraries are loaded on every call, before any
	 * database is opened.
	 */
	public static PublicContactsDao getIntance(Context context) {
		if (dao == null) {
			dao = new PublicContactsDao(context);
		}
		SQLiteDatabase.loadLibs(context);
		return dao;
	}

	/**
	 * 查询所有企业公共
	 */
	public Cursor queryAllType() {
		Cursor cursor ;
		  if(GroupBook.isProgress){
			  cursor = new MatrixCursor(new String[] { "_id" });
		  }else{
			  SQLiteDatabase db = helper.getWritableDatabase(NDKInterface
						.gettk1());
				// Groups rows by type, and count is the row count with 家 appended, so three rows
				// of one type give "3家"; _id comes from one row of the group.
				String sql = "select _id,type as type,count(type)||'家' as count from "
						+ "T_EC_PUBLIC" + " group by type";
				cursor = db.rawQuery(sql, null);
		  }
		return cursor;
	}
	
	/**
	 *公共号是否有数据
	 */
	public boolean publicHasData(){
		boolean hasData = true;
		// While isProgress is true no query runs and true is returned, so a caller sees data and
		// does not rebuild then.
		if(!GroupBook.isProgress){
			SQLiteDatabase.loadLibs(context);
			SQLiteDatabase db = helper.getWritableDatabase(NDKInterface
					.gettk1());
			String sql = "select count(*) as count from "+"T_EC_PUBLIC";
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				// 有数据
				int count = cursor.getInt(cursor
						.getColumnIndex("count"));
				if(count > 0){
					cursor.close();
				}else{//没数据
					cursor.close();
					hasData = false;
				}
			} else {
				hasData = false;
			}
		}
		return hasData;
	}
	
	/**
	 * 公共号的总数
	 */
	public int getPublicCount(){
		int count = 0;
		SQLiteDatabase db = helper.getWritableDatabase(NDKInterface
				.gettk1());
		String sql = "select count(*) as count from "+"T_EC_PUBLIC";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			// 有数据
			count = cursor.getInt(cursor
					.getColumnIndex("count"));
		}
		cursor.close();
		return count;
	}

	/**
	 * 根据类型查询下级公共号
	 */
	public Cursor queryChildByType(String type) {
		Cursor cursor ;
		  if(GroupBook.isProgress){
			  cursor = new MatrixCursor(new String[] { "_id" });
		  }else{
			  SQLiteDatabase db = helper.getWritableDatabase(NDKInterface
						.gettk1());
				// Aliases name and number to type and count, so these rows carry the same column
				// names as queryAllType.
				String sql = "select _id,name as type,number as count from "+"T_EC_PUBLIC"+" where "+"TYPE"+" = ?";
				cursor = db.rawQuery(sql, new String[] { String.valueOf(type) });
		  }
		return cursor;
	}
	
	/**
	 * 查找公共详情
	 */
	public Cursor queryPublicDetail(String id){
		Cursor cursor ;
		  if(GroupBook.isProgress){
			  cursor = new MatrixCursor(new String[] { "_id" });
		  }else{
			  SQLiteDatabase db = helper.getWritableDatabase(NDKInterface
						.gettk1());
				String sql = "select * from "+"T_EC_PUBLIC"+" where "+"_id"+" = ?";
				cursor = db.rawQuery(sql, new String[] { String.valueOf(id) });
		  }
		return cursor;
	}
	
	/**
	 * 模糊搜索联系人
	 */
	public Cursor searchPublicContacts(String key ,int limit){
		Cursor cursor;
		if(GroupBook.isProgress){
			 cursor = new MatrixCursor(new String[] { "_id" });
		}else{
			SQLiteDatabase db = helper.getWritableDatabase(NDKInterface
					.gettk1());
			 // The key sits inside % wildcards, so "12" matches any NAME, NUMBER or PINYIN
			 // containing 12, and a % or _ in the key also acts as a wildcard. limit goes straight
			 // into the SQL: 0 yields no rows, and in SQLite a negative value means no limit.
			 String pattern = "%" + key + "%";
			 String sql = "select * from "+"T_EC_PUBLIC"+" where NAME like ? or NUMBER like ? or PINYIN like ?" +" limit "+limit;
			 cursor = db.rawQuery(sql, new String[] { pattern, pattern, pattern });
		}
		return cursor;
	}
	
	public void readPublic(AbstractSearchService searchService) {
		InputStream is = context.getResources().openRawResource(R.raw.numbers);
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String li;
		SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
		db.beginTransaction();
		try {
			String pinyin;
			while ((li = br.readLine()) != null) {
				// Each line needs name|number|type, and the pipe is escaped because split takes a
				// regex. "Foo|12345|Bank" gives three fields, but "Foo|12345|" gives only two,
				// since split drops trailing empty strings. dataArr[2] then throws
				// ArrayIndexOutOfBoundsException, which neither catch handles, so only the finally
				// block runs.
				String[] dataArr = li.split("\\|");
				String name = dataArr[0];
				String number = dataArr[1];
				String type = dataArr[2];
				pinyin = "";
				if (name != null && name.length() > 0) {
					pinyin = searchService.pinyinConverter.convert(name);
				}
				// 建立索引
				searchService.createIndex(null,  null, dataArr[1], name, null, null);
				String sql = "insert into " + "T_EC_PUBLIC"
						+ "(NAME,NUMBER,TYPE,PINYIN) values (?,?,?,?)";
				db.execSQL(sql, new Object[] { name, number, type, pinyin });
			}
			searchService.commit();
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// This runs even after an SQLException or IOException. The inserts are then rolled
			// back, but the built flag is still saved: LoadingActivity waits for it, and an empty
			// table is built again on the next start (publicHasData).
			db.endTransaction();
			Preferences.saveHasBuildPublic(context);
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 根据number查询公共详情
	 */
	public Cursor queryPublicDetailByNumber(String number){
		Cursor cursor ;
		  if(GroupBook.isProgress){
			  cursor = new MatrixCursor(new String[] { "_id" });
		  }else{
			  SQLiteDatabase db = helper.getWritableDatabase(NDKInterface
						.gettk1());
				String sql = "select * from "+"T_EC_PUBLIC"+" where "+"NUMBER"+" = ?";
				cursor = db.rawQuery(sql, new String[] { String.valueOf(number) });
		  }
		return cursor;
	}

}
