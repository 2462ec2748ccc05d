package com.mobile.group.book.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.search.AbstractSearchService;
import com.mobile.group.book.search.SearchCallback;
import com.mobile.group.book.search.SearchService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The public numbers of raw/numbers go into T_EC_PUBLIC and the search index once, as
 * LoadingActivity.buildPublicContacts does it.
 */
@RunWith(RobolectricTestRunner.class)
public class BuildPublicNumbersTest {

	@Test
	public void publicNumbersAreBuiltOnce() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PublicContactsDao dao = PublicContactsDao.getIntance(context);
		AbstractSearchService searchService = SearchService.getInstance(context);
		// two starts: LoadingActivity builds only while the table is empty
		for (int start = 0; start < 2; start++) {
			if (!dao.publicHasData()) {
				searchService.initFiled("PUBLIC");
				dao.readPublic(searchService);
			}
		}
		assertTrue(Preferences.getHasBuildPublic(context));
		assertEquals(12, dao.getPublicCount());
		final List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
		searchService.query("955", 100, false, new SearchCallback() {
			@Override
			public void onSearchResult(String keyword, long takeupTime, List<Map<String, Object>> result) {
				hits.addAll(result);
			}
		});
		assertEquals(3, hits.size());
		assertEquals("PUBLIC", hits.get(0).get("type"));

		// grouped by type at the root, "N家"
		Cursor types = dao.queryAllType();
		assertEquals(4, types.getCount());
		types.close();
		Cursor emergency = dao.queryChildByType("紧急求助");
		assertEquals(4, emergency.getCount());
		emergency.close();
		// pinyin stored for the search screen
		Cursor found = dao.searchPublicContacts("kefu", 10);
		assertEquals(6, found.getCount());
		found.close();
	}
}
