package com.mobile.group.book.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.mobile.group.book.activity.StartSupport;
import com.mobile.group.book.database.ApplyDirectoryPackageTest;
import com.mobile.group.book.database.GroupDao;
import com.mobile.group.book.database.PublicContactsDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Dialer digits find company people, public numbers, device contacts and call-log numbers,
 * with the map keys DialerTabFragment and T9Adapter read.
 */
@RunWith(RobolectricTestRunner.class)
public class DialerSearchTest {

	/** The phone's own address book and call log: one contact, one missed call. */
	public static class PhoneProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			if (uri.getAuthority().equals("com.android.contacts")) {
				cursor.addRow(new Object[]{"7", "陈七", "139 0000 0007"});
			} else {
				cursor.addRow(new Object[]{"1", "025-6666 8888", null, "3", "1700000000000"});
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static List<Map<String, Object>> query(AbstractSearchService service, String digits) {
		final List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
		service.query(digits, 100, false, new SearchCallback() {
			@Override
			public void onSearchResult(String keyword, long takeupTime, List<Map<String, Object>> result) {
				hits.addAll(result);
			}
		});
		return hits;
	}

	@Test
	public void dialerDigitsFindEveryKind() throws Exception {
		// no package queue or running import of an earlier test: they keep the index from rebuilding
		StartSupport.newProcess();
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(PhoneProvider.class, "com.android.contacts");
		Robolectric.setupContentProvider(PhoneProvider.class, "call_log");
		ApplyDirectoryPackageTest.importCompany(context);
		PublicContactsDao publicDao = PublicContactsDao.getIntance(context);
		if (!publicDao.publicHasData()) {
			SearchService.getInstance(context).initFiled("PUBLIC");
			publicDao.readPublic(SearchService.getInstance(context));
		}
		// as MainTabActivity starts
		AbstractSearchService service = SearchService.getInstance(context);
		SearchService.getInstance(context).asyncCheckRebuildData(false, context);

		// company person by the T9 of the pinyin "zhang"
		List<Map<String, Object>> hits = query(service, "94264");
		assertEquals(1, hits.size());
		Map<String, Object> hit = hits.get(0);
		assertEquals("COMPANY", hit.get("type"));
		assertEquals("1001", hit.get("id"));
		assertEquals("13800000001", hit.get("number"));
		assertEquals("<font color=\"#168de2\">张</font>三", hit.get("name"));
		assertEquals("<font color=\"#168de2\">zhang</font>san", hit.get("pinyin"));
		assertEquals("市场部", hit.get("duty"));

		// company person by short number: the short number is the one shown and dialled
		hit = query(service, "6001").get(0);
		assertEquals("6001", hit.get("number"));
		assertEquals("<font color=\"#168de2\">6001</font>", hit.get("hl_number"));

		// public number, with the T_EC_PUBLIC _id for the detail screen
		hits = query(service, "110");
		assertEquals(1, hits.size());
		assertEquals("PUBLIC", hits.get(0).get("type"));
		assertEquals("匪警", hits.get(0).get("name"));
		assertFalse(((String) hits.get(0).get("id")).isEmpty());

		// device contact by its initials "cq"
		hits = query(service, "27");
		assertEquals(1, hits.size());
		assertEquals("CONTACT", hits.get(0).get("type"));
		assertEquals("7", hits.get(0).get("id"));
		assertEquals("139 0000 0007", hits.get(0).get("number"));

		// call-log number, highlighted across its separators
		hits = query(service, "66668");
		assertEquals(1, hits.size());
		hit = hits.get(0);
		assertEquals("CALLLOG", hit.get("type"));
		assertEquals("025-<font color=\"#168de2\">6666 8</font>888", hit.get("hl_number"));
		assertEquals("3", hit.get("call_type"));
		assertEquals("1700000000000", hit.get("date"));
		assertTrue(!hit.containsKey("name"));

		// a company left by the user takes its people out of the search
		GroupDao.getIntance(context).deleteById("100", context);
		assertTrue(query(service, "94264").isEmpty());
	}
}
