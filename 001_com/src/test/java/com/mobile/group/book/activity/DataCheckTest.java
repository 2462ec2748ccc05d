/*
 * Runs the post-login flow of MainTabActivity against the server from StartSupport.startServer,
 * which is stopped after each test. The intent from login opens the tabs. The test waits until
 * GroupBook.isProgress turns true, then keeps running started services and watching the progress
 * layout until the flag is false and the layout is gone. After that, GroupDao holds two companies
 * and the contacts tab's company list shows both names in order.
 */
package com.mobile.group.book.activity;

import static com.mobile.group.book.activity.StartSupport.login;
import static com.mobile.group.book.activity.StartSupport.runStartedServices;
import static com.mobile.group.book.activity.StartSupport.startServer;
import static com.mobile.group.book.activity.StartSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.R;
import com.mobile.group.book.RealTabHost;
import com.mobile.group.book.database.GroupDao;
import com.mobile.group.book.fragment.ContactTabFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/**
 * After the login MainTabActivity fetches the user's companies (GROUPTRANSFER) and their
 * directory packages (DATATRANSFER) from the stand-in, DownLoadService imports them with the progress
 * bar, and the contacts tab then lists the companies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class DataCheckTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void companiesImportedAndListed() throws Exception {
		// 13900000001 works in both companies of the stand-in's data file
		final MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class,
				login(server, "13900000001", true)).setup().get();
		final View progress = tabs.findViewById(R.id.progress_layout);
		// isProgress turning true means the packages are queued; waiting for it first keeps the
		// next loop from passing before any import has begun.
		waitFor("packages queued", () -> GroupBook.isProgress);
		final boolean[] progressShown = new boolean[1];
		// Started services only run when runStartedServices is called, so each poll runs them; the
		// array records whether the progress bar was ever visible during the import.
		waitFor("import done", () -> {
			runStartedServices();
			progressShown[0] |= progress.getVisibility() == View.VISIBLE;
			return !GroupBook.isProgress && progress.getVisibility() == View.GONE;
		});
		assertTrue(progressShown[0]);
		assertEquals(2, GroupDao.getIntance(tabs).getEcIdList().size());

		// Tab index 2 is the contacts tab, whose fragment is looked up by TAB_CONTACTS once the
		// pending transaction has run.
		tabs.mTabHost.setCurrentTab(2);
		tabs.getSupportFragmentManager().executePendingTransactions();
		final ContactTabFragment contacts = (ContactTabFragment) tabs.getSupportFragmentManager()
				.findFragmentByTag(MainTabActivity.TAB_CONTACTS);
		final ListView companies = (ListView) contacts.getView().findViewById(R.id.company_list);
		// The company list fills asynchronously, so the test waits for both rows before reading
		// their names.
		waitFor("company list", () -> companies.getAdapter().getCount() == 2);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			View row = companies.getAdapter().getView(i, null, companies);
			names.add(((TextView) row.findViewById(R.id.item_company_name)).getText().toString());
		}
		assertEquals("[江苏宏远科技有限公司, 南京新华物流有限公司]", names.toString());
		assertTrue(companies.isShown());
	}
}
