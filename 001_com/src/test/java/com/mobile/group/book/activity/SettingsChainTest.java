/*
 * Walks the settings chain against a MoreServerSession, which each test opens in setUp and stops
 * in tearDown. The first test loads the directory and has the server offer version 1.1. It then
 * follows each row by reading the intent the click starts and, where it goes deeper, building that
 * activity from the intent. Values stored earlier, such as the name card style, must be read by
 * screens built later. The second test posts card changes, runs each DownLoadService the about
 * screen starts and records every progress text shown.
 */
package com.mobile.group.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.TextView;

import com.mobile.group.book.DownLoadService;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings row of the live tab opens SettingActivityTemp, which holds the older More
 * page (MoreFragment); from there the settings (SettingActivity) with the shown card, and what
 * they open: the card (MoreCarteActivity, then MoreJudgeMobileActivity), the incoming-card style
 * with the card's number, the common settings, about with the version, the update check, and
 * logout back to the login screen. The older page's own rows open the company sync, the avatar
 * download and the news, and its contacts check answers that the data is current.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsChainTest {

	private MoreServerSession session;

	@Before
	public void setUp() throws Exception {
		session = new MoreServerSession();
	}

	@After
	public void tearDown() {
		session.stop();
	}

	/**
	 * Returns the intent the click started, or null when it started none; the intent is taken off
	 * the shadow's queue, so each click's intent is read only once.
	 */
	private static Intent click(android.app.Activity activity, int id) {
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void settingsAndWhatTheyOpen() throws Exception {
		session.loadDirectory();
		// The server offers 1.1 against the installed 1.0 that the about screen shows, which is
		// why settings reports a new version and its dialog title names 1.1.
		session.server.setVersion(2, "1.1", "修复问题", false);
		final SettingActivityTemp temp = Robolectric.buildActivity(SettingActivityTemp.class).setup().get();
		final ViewPager pager = (ViewPager) temp.findViewById(R.id.pager);
		// The pager's adapter is set only after loading, so the test waits for it before counting
		// the two pages.
		MoreServerSession.waitFor(() -> pager.getAdapter() != null);
		assertEquals(2, pager.getAdapter().getCount());

		assertEquals(MoreAsynCompanyUserActivity.class.getName(), click(temp, R.id.async_company_user).getComponent().getClassName());
		assertEquals(AvatarDownLoadActivity.class.getName(), click(temp, R.id.download_avatar).getComponent().getClassName());
		assertEquals(NewsCenterActivity.class.getName(), click(temp, R.id.new_center).getComponent().getClassName());
		temp.findViewById(R.id.async_contacts).performClick();
		MoreServerSession.waitFor(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));

		Intent settings = click(temp, R.id.btn_title_setting);
		assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals("张伟", settings.getStringExtra("name"));
		assertEquals("13900000001", settings.getStringExtra("mobile"));

		// Stored before the settings screen is built, since that screen reads the saved style's
		// name during set-up.
		Preferences.saveNameCardStyle(session.app, 2, "样式三");
		final SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
		assertEquals("样式三", ((TextView) setting.findViewById(R.id.namecard_text)).getText().toString());
		final TextView update = (TextView) setting.findViewById(R.id.update_desc);
		// The update text is filled only after the server answers, so the test waits for any text
		// before checking it.
		MoreServerSession.waitFor(() -> update.getText().length() > 0);
		assertEquals("有新版本，点击更新", update.getText().toString());
		setting.findViewById(R.id.update_layout).performClick();
		assertEquals("发现新版本:1.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		Intent card = click(setting, R.id.card_layout);
		assertEquals(MoreCarteActivity.class.getName(), card.getComponent().getClassName());
		MoreCarteActivity carte = Robolectric.buildActivity(MoreCarteActivity.class, card).setup().get();
		assertEquals("张伟", ((TextView) carte.findViewById(R.id.name)).getText().toString());
		Intent judge = click(carte, R.id.changeMobile);
		assertEquals(MoreJudgeMobileActivity.class.getName(), judge.getComponent().getClassName());
		// Only set up, to show that the number-check screen starts from the card's intent.
		Robolectric.buildActivity(MoreJudgeMobileActivity.class, judge).setup();

		Intent style = click(setting, R.id.incoming_card_layout);
		assertEquals(NameCardStyleActivity.class.getName(), style.getComponent().getClassName());
		assertEquals("13900000001", style.getStringExtra("phone"));
		assertEquals(MoreCommonUseActivity.class.getName(), click(setting, R.id.common_layout).getComponent().getClassName());
		Intent about = click(setting, R.id.about_layout);
		MoreAboutIndexActivity aboutScreen = Robolectric.buildActivity(MoreAboutIndexActivity.class, about).setup().get();
		assertEquals("版本 1.0", ((TextView) aboutScreen.findViewById(R.id.versionCode)).getText().toString());
		final TextView contacts = (TextView) aboutScreen.findViewById(R.id.contacts_text);
		MoreServerSession.waitFor(() -> contacts.getText().length() > 0);
		assertEquals("已是最新版本", contacts.getText().toString());

		// logout: confirmed with the dialog's "确定", back to the login screen in a new task
		setting.findViewById(R.id.btn_loginout).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The "确定" confirm sits on the dialog's negative button, so that button is the one
		// clicked.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Logout finishes the screen only after its work is done, so the test waits before reading
		// the login intent and the cleared token.
		MoreServerSession.waitFor(() -> setting.isFinishing());
		Intent login = shadowOf(setting).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), login.getComponent().getClassName());
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(TextUtils.isEmpty(Preferences.getUserToken(session.app)));
	}

	/**
	 * The user's card changed in both companies, so about offers two packages; every
	 * progress text the import shows lies between 0% and 100%.
	 */
	@Test
	public void contactsUpdateProgressInRange() throws Exception {
		session.loadDirectory();
		// Each pair fills the first two arguments of updateUserInfo with the same name, mobile and
		// title, so the card changes once per company and about offers two packages.
		for (String[] card : new String[][] { { "1", "1001" }, { "11", "1002" } }) {
			session.post(HttpInterface.UPDATEUSERINFO, ParamUtils.updateUserInfo(session.token(), TimeUtils.getTimeStamp(),
					card[0], card[1], "1", "zw@example.com", "张伟", "13900000001", "", "", "", "董事长"));
		}
		MoreAboutIndexActivity about = Robolectric.buildActivity(MoreAboutIndexActivity.class).setup().get();
		final TextView contacts = (TextView) about.findViewById(R.id.contacts_text);
		MoreServerSession.waitFor(() -> "有新版本，点击更新".equals(contacts.getText().toString()));
		final List<String> shown = new ArrayList<String>();
		// Records every text set after this point, in order; the last one is the final state, and
		// the others must all be progress texts.
		contacts.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		about.findViewById(R.id.account_layout).performClick();
		// a busy screen: each package's import runs to its end before the screen takes its broadcasts
		Intent start;
		// Drains the started services, one per package, each with a rising start id. Each one runs
		// until it stops itself or 30 seconds pass, and only then is the main looper idled, so the
		// screen takes that package's broadcasts after its import has ended.
		for (int id = 1; (start = shadowOf(session.app).getNextStartedService()) != null; id++) {
			DownLoadService service = Robolectric.buildService(DownLoadService.class, start).create().startCommand(0, id).get();
			for (long end = System.currentTimeMillis() + 30000; !shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end;) {
				Thread.sleep(20);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("已是最新版本", contacts.getText().toString());
		assertTrue(shown.size() > 1);
		for (String text : shown.subList(0, shown.size() - 1)) {
			// Strips the progress prefix and the last character, so "正在更新通讯录数据... 50%" gives 50; a
			// text in any other form makes parseInt throw and fails the test.
			int percent = Integer.parseInt(text.substring("正在更新通讯录数据... ".length(), text.length() - 1));
			assertTrue(text, percent >= 0 && percent <= 100);
		}
	}
}
