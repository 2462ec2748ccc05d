/*
 * Adds one favourite of each kind through CommonContactsDao: type 1 a company person id, type 2 a
 * device contact id and type 3 a public number. It then opens the dialer and checks the three
 * lists on its third child page. Public numbers are loaded through SearchService and
 * PublicContactsDao before the page opens, and the device contact is added through
 * DialerTab.phone. Tapping the first row of each list starts the local detail screen, the company
 * detail screen or a call.
 */
package com.mobile.group.book.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.RealTabHost;
import com.mobile.group.book.activity.ContactsDetailActivity;
import com.mobile.group.book.activity.LocalContactsDetailActivity;
import com.mobile.group.book.database.CommonContactsDao;
import com.mobile.group.book.database.PublicContactsDao;
import com.mobile.group.book.search.SearchService;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The favourites page lists local, company and public favourites; a tap opens the device
 * contact or the company person, or calls the public number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class FavouritesTest {

	// Builds row 0's view and clicks it, then returns the next intent the application started; it
	// only ever uses row 0, so each list needs at least one row.
	private static Intent tap(ListView list) {
		View row = list.getAdapter().getView(0, null, list);
		list.performItemClick(row, 0, 0);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void favouritesListedAndOpened() throws Exception {
		DialerTab.start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			// the public numbers, as LoadingActivity builds them
			SearchService.getInstance(context).initFiled("PUBLIC");
			PublicContactsDao.getIntance(context).readPublic(SearchService.getInstance(context));
			// addContact returns the new contact's id, which is stored as the favourite and
			// expected back as the id extra.
			long chen = DialerTab.phone.addContact("陈七", "13900000007");
			CommonContactsDao favourites = CommonContactsDao.getIntance(context);
			favourites.insert("1", "1001");
			favourites.insert("2", String.valueOf(chen));
			favourites.insert("3", "10086");
			DialerTabFragment dialer = DialerTab.open();
			// Child fragment index 2 is the favourites page; its view holds all three lists.
			final View page = dialer.getChildFragmentManager().getFragments().get(2).getView();
			final ListView local = (ListView) page.findViewById(R.id.local_list);
			final ListView company = (ListView) page.findViewById(R.id.company_list);
			final ListView pub = (ListView) page.findViewById(R.id.public_list);
			// Only the local list is awaited; the company and public lists are read right after,
			// with no wait of their own.
			DialerTab.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return local.getAdapter() != null && local.getAdapter().getCount() > 0;
				}
			});
			assertEquals("陈七", ((TextView) local.getAdapter().getView(0, null, local).findViewById(R.id.item_name)).getText().toString());
			assertEquals("张三", ((TextView) company.getAdapter().getView(0, null, company).findViewById(R.id.item_name)).getText().toString());
			assertEquals("中国移动客服", ((TextView) pub.getAdapter().getView(0, null, pub).findViewById(R.id.item_name)).getText().toString());

			Intent open = tap(local);
			assertEquals(LocalContactsDetailActivity.class.getName(), open.getComponent().getClassName());
			assertEquals(String.valueOf(chen), open.getStringExtra("id"));
			open = tap(company);
			assertEquals(ContactsDetailActivity.class.getName(), open.getComponent().getClassName());
			assertEquals("1001", open.getStringExtra("id"));
			// A public favourite starts a call directly instead of opening a detail screen.
			open = tap(pub);
			assertEquals(Intent.ACTION_CALL, open.getAction());
			assertEquals("tel:10086", open.getDataString());
		} finally {
			DialerTab.stop();
		}
	}
}
