package com.mobile.group.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.RealTabHost;
import com.mobile.group.book.database.ApplyDirectoryPackageTest;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.fragment.MoreFragmentTemp;
import com.mobile.group.book.hikinghelper.HikingHelperFragmentActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/**
 * The More tab (MoreFragmentTemp), from the start (login, directory import): the user's own company cards with their dots, the
 * remaining VoIP minutes where the area flag is 1, and the rows opening what the code says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class MoreTabTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StartSupport.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static String opened(MainTabActivity main, int row) {
		main.findViewById(row).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		return next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
	}

	/** the start as the user sees it: login, then the directory import */
	private MainTabActivity startAfterImport() throws Exception {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class,
				StartSupport.login(server, "13900000001", true)).setup().get();
		StartSupport.waitFor("packages queued", () -> GroupBook.isProgress);
		StartSupport.waitFor("import done", () -> {
			StartSupport.runStartedServices();
			return !GroupBook.isProgress;
		});
		return main;
	}

	@Test
	public void cardsMinutesAndRows() throws Exception {
		// from the start: login, the directory import, then the More tab
		final MainTabActivity main = startAfterImport();
		// 13900000001 has network calls: area flag 1, as GETTERMINALIDAREA saves it when IMS is not
		// yet connected (the vendor login stand-in keeps its state from earlier tests)
		Preferences.saveAreaFlag(main, 1);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(MainTabActivity.TAB_MORE);
		main.getSupportFragmentManager().executePendingTransactions();
		final MoreFragmentTemp more = (MoreFragmentTemp) main.getSupportFragmentManager().findFragmentByTag(MainTabActivity.TAB_MORE);
		final ViewPager pager = (ViewPager) more.getView().findViewById(R.id.pager);

		// the user is in both companies: two cards, two dots
		MoreServerSession.waitFor(() -> pager.getAdapter() != null);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(2, ((LinearLayout) more.getView().findViewById(R.id.linearlayout)).getChildCount());
		View card = pager.getChildAt(0);
		assertEquals("张伟", ((TextView) card.findViewById(R.id.name)).getText().toString());
		// mobile and short number
		assertEquals("13900000001/6001", ((TextView) card.findViewById(R.id.duty)).getText().toString());

		final TextView minutes = (TextView) more.getView().findViewById(R.id.account_text);
		MoreServerSession.waitFor(() -> minutes.getText().length() > 0);
		assertEquals("本月剩余 300 分钟", minutes.getText().toString());

		assertEquals(MoreCarteActivityTemp.class.getName(), opened(main, R.id.pager_arrow));
		assertEquals(NewsCenterActivity.class.getName(), opened(main, R.id.news));
		assertEquals(HikingHelperFragmentActivity.class.getName(), opened(main, R.id.hiking));
		assertEquals(MoreResponseActivity.class.getName(), opened(main, R.id.feedback));
		assertEquals(SettingActivityTemp.class.getName(), opened(main, R.id.setting));
		assertEquals(Intent.ACTION_CHOOSER, opened(main, R.id.share));
		main.findViewById(R.id.help).performClick();
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals("帮助", help.getStringExtra("title"));
		assertTrue(help.getStringExtra("url").endsWith("/android.html"));
	}

	@Test
	public void leavingACompanyLeavesOneCard() throws Exception {
		final MainTabActivity main = startAfterImport();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(MainTabActivity.TAB_MORE);
		main.getSupportFragmentManager().executePendingTransactions();
		final MoreFragmentTemp more = (MoreFragmentTemp) main.getSupportFragmentManager().findFragmentByTag(MainTabActivity.TAB_MORE);
		final ViewPager pager = (ViewPager) more.getView().findViewById(R.id.pager);
		MoreServerSession.waitFor(() -> pager.getAdapter() != null && pager.getChildCount() == 2);

		// the next package of 南京新华物流 no longer has the user
		File update = ApplyDirectoryPackageTest.writePackage(main, "1002.txt", "D|T_EC_ADDR|ID=11");
		ContactsDao.getIntance(main).readFileExeSQL(update, "2", "1002", "南京新华物流有限公司", update.length());
		MoreServerSession.waitFor(() -> pager.getAdapter().getCount() == 1);
		assertEquals(1, pager.getChildCount());
		assertEquals(0, ((LinearLayout) more.getView().findViewById(R.id.linearlayout)).getChildCount());
		View card = pager.getChildAt(0);
		assertEquals("江苏宏远科技有限公司", ((TextView) card.findViewById(R.id.company)).getText().toString());
		assertEquals("13900000001/6001", ((TextView) card.findViewById(R.id.duty)).getText().toString());
	}
}
