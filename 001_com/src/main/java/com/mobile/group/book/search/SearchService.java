/*
 * Connects the generic index to the app's data through one process-wide instance whose index lives
 * in files/index. It rebuilds four record types, from the company database, the public-number
 * database, the phone's contacts and its call log. Each rebuild deletes every record of its type,
 * adds fresh ones through addDocument and commits. All rebuild work goes through run, which queues
 * it on one background thread so rebuilds never overlap, and blocks the caller when async is
 * false.
 */
package com.mobile.group.book.search;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.database.PublicContactsDao;
import com.mobile.group.book.utils.Log;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * 拨号盘搜索: 企业通讯录 (COMPANY)、公共号码 (PUBLIC)、手机通讯录 (CONTACT) 和通话记录 (CALLLOG) 的索引,
 * 存在应用的 files/index 目录下。
 */
public class SearchService extends AbstractSearchService {
	public static final String TAG = "SearchService";

	private static SearchService instance;
	private Context context;
	/** 重建按先后顺序一个个执行 */
	private final ExecutorService rebuildExecutor = newExecutor();

	private SearchService(Context context) {
		super(context, new File(context.getFilesDir(), "index"));
		this.context = context;
	}

	public static synchronized SearchService getInstance(Context context) {
		if (instance == null) {
			// Holding the application context keeps the singleton from retaining an Activity.
			instance = new SearchService(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 由数据库重建企业通讯录和公共号码的记录 (企业数据导入之后)。async 为 true 时在后台执行。
	 */
	public void asyncRebuildData(boolean async) {
		run(async, new Runnable() {
			@Override
			public void run() {
				rebuildCompany();
				rebuildPublic();
			}
		});
	}

	/**
	 * 由手机重建通讯录和通话记录的记录。async 为 true 时在后台执行。
	 */
	public void asyncRebuild(boolean async) {
		run(async, new Runnable() {
			@Override
			public void run() {
				rebuildLocal(context);
			}
		});
	}

	/**
	 * 索引中缺企业或公共号码的记录而数据库中有时重建它们; 手机通讯录和通话记录在应用之外会变, 总是重建。
	 * 通讯录和通话记录经 context 读取。async 为 true 时在后台执行。
	 */
	public void asyncCheckRebuildData(boolean async, final Context context) {
		run(async, new Runnable() {
			@Override
			public void run() {
				// count also returns 0 when the index failed to open; the rebuild then does
				// nothing.
				if (count("COMPANY") == 0) {
					rebuildCompany();
				}
				if (count("PUBLIC") == 0) {
					rebuildPublic();
				}
				rebuildLocal(context);
			}
		});
	}

	/**
	 * 重建都在 rebuildExecutor 上依次执行; async 为 false 时等它执行完
	 */
	private void run(boolean async, Runnable runnable) {
		// Even with async false the work runs on the rebuild thread and waits behind queued
		// rebuilds; errors thrown in it come out of future.get and are only logged. With async
		// true the Future is not kept, so a failure is not reported.
		Future<?> future = rebuildExecutor.submit(runnable);
		if (!async) {
			try {
				future.get();
			} catch (Exception e) {
				Log.e(TAG, "rebuild failed: " + e);
			}
		}
	}

	/**
	 * 企业通讯录: 只收公开的人员, 隐藏的手机号和短号不收; 职务一栏是 "上级部门/部门"
	 */
	private void rebuildCompany() {
		// While GroupBook.isProgress is set, existing COMPANY records are left as they are.
		if (GroupBook.isProgress) {
			return;
		}
		// deleteById commits at once, so searches see no company records until the commit at the
		// end.
		deleteById(FIELD_TYPE, "COMPANY");
		// Each of the returned cursors is read to the end and closed here.
		List<Cursor> cursors = PersonDao.getIntance(context).queryAllT9Data();
		for (Cursor cursor : cursors) {
			while (cursor.moveToNext()) {
				if ("0".equals(cursor.getString(cursor.getColumnIndex("IS_BE_OPEN")))) {
					continue;
				}
				// A hidden number is passed as "", so addDocument leaves out its fields; the
				// person is still findable by name.
				String number = cursor.getInt(cursor.getColumnIndex("IS_TERMINAL_HIDDEN")) == 1 ? ""
						: cursor.getString(cursor.getColumnIndex("TERMINAL_ID"));
				String shortNumber = cursor.getInt(cursor.getColumnIndex("IS_V_TERMINAL_HIDDEN")) == 1 ? ""
						: cursor.getString(cursor.getColumnIndex("V_TERMINAL_ID"));
				addDocument("COMPANY", cursor.getString(cursor.getColumnIndex("EC_ID")),
						cursor.getString(cursor.getColumnIndex("ID")), number,
						cursor.getString(cursor.getColumnIndex("NAME")),
						cursor.getString(cursor.getColumnIndex("DUTY")), shortNumber, null, null);
			}
			cursor.close();
		}
		commit();
	}

	/**
	 * 公共号码, 按类型逐个读出
	 */
	private void rebuildPublic() {
		if (GroupBook.isProgress) {
			return;
		}
		deleteById(FIELD_TYPE, "PUBLIC");
		PublicContactsDao dao = PublicContactsDao.getIntance(context);
		Cursor typeCursor = dao.queryAllType();
		while (typeCursor.moveToNext()) {
			Cursor cursor = dao.queryChildByType(typeCursor.getString(typeCursor.getColumnIndex("type")));
			// queryChildByType 的列: _id, type 为名称, count 为号码
			while (cursor.moveToNext()) {
				// Public records have no ec_id, so deleting by ec_id leaves them untouched.
				addDocument("PUBLIC", null, cursor.getString(cursor.getColumnIndex("_id")),
						cursor.getString(cursor.getColumnIndex("count")),
						cursor.getString(cursor.getColumnIndex("type")), null, null, null, null);
			}
			cursor.close();
		}
		typeCursor.close();
		commit();
	}

	/**
	 * 手机通讯录的每个号码一条; 通话记录每个号码只收最近的一次
	 */
	private void rebuildLocal(Context context) {
		ContentResolver resolver = context.getContentResolver();
		// One record per phone row, so a contact with two numbers appears twice, both with the
		// contact id as id.
		deleteById(FIELD_TYPE, "CONTACT");
		Cursor contacts = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
		if (contacts != null) {
			while (contacts.moveToNext()) {
				addDocument("CONTACT", null, contacts.getString(0), contacts.getString(2), contacts.getString(1),
						null, null, null, null);
			}
			contacts.close();
		}
		commit();

		deleteById(FIELD_TYPE, "CALLLOG");
		Cursor calls = resolver.query(CallLog.Calls.CONTENT_URI,
				new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
						CallLog.Calls.TYPE, CallLog.Calls.DATE}, null, null, CallLog.Calls.DATE + " DESC");
		if (calls != null) {
			Set<String> numbers = new HashSet<String>();
			while (calls.moveToNext()) {
				String number = calls.getString(1);
				// Duplicates are judged on the stripped number, so "138 0013" and "1380013" count
				// as one; rows with no number are skipped.
				if (number == null || !numbers.add(stripNumber(number))) {
					continue;
				}
				addDocument("CALLLOG", null, calls.getString(0), number, calls.getString(2), null, null,
						calls.getString(3), calls.getString(4));
			}
			calls.close();
		}
		commit();
	}
}
