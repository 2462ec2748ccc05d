/*
 * Checks DialogDetailActivity's call list for one number against an in-memory call log. A small
 * ContentProvider registered under CallLog.AUTHORITY stores calls in one SQLite table. It passes
 * projection, selection, arguments and sort order straight through, so the activity's own queries
 * and deletes run as written. The test inserts four calls, three for the checked number and one
 * for another, then opens the screen with name and number extras. It waits for the adapter to fill
 * and checks order, kind labels and durations. Finally it clicks the first row's delete area and
 * checks both the adapter and the provider.
 */
package com.mobile.group.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.bean.DialogDetailBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The call history of a person lists every call of the number, newest first, with kind
 * and duration; a row's delete area removes that call from the call log.
 */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {

	/** The phone's call log: one table answering the selections the code sends. */
	public static class CallLogProvider extends ContentProvider {
		/**
		 * In-memory database made in onCreate; it lives only as long as this provider instance, so
		 * each test that sets up the provider starts empty.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// Only the columns the test writes exist, so a projection or selection naming any
			// other column fails in query.
			db.execSQL("create table calls (_id integer primary key autoincrement, number text, date integer, type integer, duration integer)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return db.query("calls", projection, selection, args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Appends the new row id to the given URI; SQLiteDatabase.insert returns -1 on
			// failure, and that value would be appended as is.
			return Uri.withAppendedPath(uri, String.valueOf(db.insert("calls", null, values)));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete("calls", selection, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update("calls", values, selection, args);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/**
	 * Inserts one call through the provider object directly rather than through a ContentResolver;
	 * the URI only shapes the returned value.
	 */
	private static void call(CallLogProvider provider, String number, long date, int type, int duration) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.DATE, date);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.DURATION, duration);
		provider.insert(CallLog.Calls.CONTENT_URI, values);
	}

	@Test
	public void historyListsCallsOfTheNumberAndDeletesOne() throws Exception {
		CallLogProvider provider = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		// Dates are relative to now, and the offsets set the newest-first order: missed at
		// now-1000000, then the other number, the outgoing call and the incoming call.
		long now = System.currentTimeMillis();
		call(provider, "13800000001", now - 3000000, CallLog.Calls.INCOMING_TYPE, 125);
		call(provider, "13800000001", now - 2000000, CallLog.Calls.OUTGOING_TYPE, 0);
		call(provider, "13900000009", now - 1500000, CallLog.Calls.INCOMING_TYPE, 30);
		call(provider, "13800000001", now - 1000000, CallLog.Calls.MISSED_TYPE, 0);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogDetailActivity.class);
		intent.putExtra("name", "张三");
		intent.putExtra("number", "13800000001");
		DialogDetailActivity activity = Robolectric.buildActivity(DialogDetailActivity.class, intent).setup().get();
		assertEquals("张三", ((TextView) activity.findViewById(R.id.callName)).getText().toString());
		ListView list = (ListView) activity.findViewById(R.id.dataList);
		ListAdapter adapter = list.getAdapter();
		// The list loads off the main thread, so this polls up to 100 times, 50 ms apart, idling
		// the main looper so posted results reach the adapter.
		for (int i = 0; i < 100 && adapter.getCount() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		// newest first: missed, cancelled (outgoing of 0 s), incoming with its duration
		assertEquals(3, adapter.getCount());
		assertEquals("未接来电", ((DialogDetailBean) adapter.getItem(0)).getType());
		// A missed call carries no duration text, so getDuration is null rather than an empty
		// string.
		assertNull(((DialogDetailBean) adapter.getItem(0)).getDuration());
		assertEquals("已取消", ((DialogDetailBean) adapter.getItem(1)).getType());
		assertEquals("呼入电话", ((DialogDetailBean) adapter.getItem(2)).getType());
		// 125 seconds are shown as 2 minutes 5 seconds: 125 / 60 = 2, remainder 5.
		assertEquals("2分5秒", ((DialogDetailBean) adapter.getItem(2)).getDuration());

		// the delete area of the first row removes the missed call
		adapter.getView(0, null, list).findViewById(R.id.holder).performClick();
		// The adapter shrinks right after the click with no looper idle; the provider then still
		// holds the two other calls of this number.
		assertEquals(2, adapter.getCount());
		Cursor left = provider.query(CallLog.Calls.CONTENT_URI, null, "number = ?", new String[]{"13800000001"}, null);
		assertEquals(2, left.getCount());
		left.close();
	}
}
