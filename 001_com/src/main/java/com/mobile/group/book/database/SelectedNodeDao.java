/*
 * Reads and writes the selected_node table, which keeps a department id, an ec id and a status for
 * each selected node. It uses the same SQLCipher database as ContactsDbHelper, opened with the key
 * from NDKInterface.gettk1(), and callers close the cursors it returns.
 */
package com.mobile.group.book.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import cmcc.js.rdc.oapim.NDKInterface;

import com.mobile.group.book.GroupBook;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 已选Node数据库操作
 *
 */
public class SelectedNodeDao {
	// 单例，dao只生成一个对象
	private static SelectedNodeDao dao = null;
	private ContactsDbHelper contactsDbHelper = null;

	private Context context;

	private SelectedNodeDao(Context context) {
		contactsDbHelper = ContactsDbHelper.getInstance(context);
	}

	public static SelectedNodeDao getInstance(Context context) {
		if (dao == null) {
			dao = new SelectedNodeDao(context);
		}
		SQLiteDatabase.loadLibs(context);
		return dao;
	}

	/**
	 * 查询所有已选择的节点
	 */
	public Cursor queryAll() {
		Cursor cursor;
		if (GroupBook.isProgress) {// 是否在处理过程中
			// This placeholder cursor has no columns at all, so getColumnIndex on it returns -1.
			cursor = new MatrixCursor(new String[] {});
		} else {
			SQLiteDatabase db = contactsDbHelper
					.getWritableDatabase(NDKInterface.gettk1());
			String sql = "select dept_id ,ec_id ,status from selected_node";
			cursor = db.rawQuery(sql, null);
		}
		return cursor;
	}

	/**
	 * 删除所有已选节点
	 */
	public void deleteAll() {
		SQLiteDatabase db = contactsDbHelper.getWritableDatabase(NDKInterface
				.gettk1());
		String sql = "delete from selected_node";
		db.execSQL(sql);
	}

	/**
	 * 批量添加已选节点
	 */
	public void insert(List<ContentValues> list) {
		SQLiteDatabase db = contactsDbHelper.getWritableDatabase(NDKInterface
				.gettk1());
		// Each row is a separate insert with no enclosing transaction, so a failure part way
		// leaves the earlier rows stored. db.insert reports a failed row by returning -1 rather
		// than throwing, and an empty list writes nothing.
		for (ContentValues values : list) {
			db.insert(SelectedNodeColumn.TABLE_NAME, null, values);
		}
	}

	/**
	 * 添加已选节点
	 */
	public void insert(ContentValues values) {
		SQLiteDatabase db = contactsDbHelper.getWritableDatabase(NDKInterface
				.gettk1());
		db.insert(SelectedNodeColumn.TABLE_NAME, null, values);
	}

	/**
	 * 查询全选的节点的节点
	 *
	 */
	public Cursor getAllFullSelectedNode() {
		Cursor cursor;
		if (GroupBook.isProgress) {
			cursor = new MatrixCursor(new String[] {});
		} else {
			SQLiteDatabase db = contactsDbHelper
					.getWritableDatabase(NDKInterface.gettk1());
			// Only rows with status 0 count as fully selected.
			String sql = "select dept_id ,ec_id from selected_node where status = 0;";
			cursor = db.rawQuery(sql, null);
		}
		return cursor;
	}

}
