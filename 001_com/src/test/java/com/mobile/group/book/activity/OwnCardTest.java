/*
 * Edits the logged-in user's own card under Robolectric, against a server that a fresh
 * MoreServerSession starts and logs into. Before each test, loadDirectory stores the user's
 * companies and directory packages. Each edit is checked on both sides: in the local database
 * through PersonDao, and on the server through server.person("1001", "1"). The requests finish in
 * the background, so the test waits for the success toast before reading either side. The toast is
 * cleared between two edits that report the same text. The second test changes numbers and mail
 * through MoreJudgeMobileActivity and checks that fields it did not touch keep their values on the
 * server.
 */
package com.mobile.group.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.database.PersonDao;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The own card (MoreCarteActivityTemp, MoreCarteFragment). An edited title and gender go
 * to the server with UPDATEUSERINFO and into the database; a new avatar (picked, cropped) goes up
 * with UPDATEUSERLOGO and its path is kept. The card's 修改号码 (MoreJudgeMobileActivity) sends
 * the edited numbers and mail with UPDATEUSERINFO.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnCardTest {

	/**
	 * A new session per test, so each test starts from empty tables and a fresh login.
	 */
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
	 * Reads one column, named by sql, from the first row of ME's person record. It expects at
	 * least one row, and the activity is used only as a Context.
	 */
	private static String column(MoreCarteActivityTemp activity, String sql) {
		Cursor c = PersonDao.getIntance(activity).QueryPersonInfoByTerminalIdAndEcName(MoreServerSession.ME);
		c.moveToFirst();
		String value = c.getString(c.getColumnIndex(sql));
		c.close();
		return value;
	}

	@Test
	public void editTitleGenderAndAvatar() throws Exception {
		session.loadDirectory();
		final MoreCarteActivityTemp activity = Robolectric.buildActivity(MoreCarteActivityTemp.class).setup().get();
		// The user belongs to two companies, so the card pager has two pages.
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals("男", ((TextView) activity.findViewById(R.id.gender_txt)).getText().toString());
		assertEquals("总经理", ((TextView) activity.findViewById(R.id.title_txt)).getText().toString());

		// title through the edit dialog
		activity.findViewById(R.id.title).performClick();
		// The latest dialog is the edit dialog that the title row's click opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.result_text)).setText("董事长");
		dialog.findViewById(R.id.confirm_button_other).performClick();
		// The update request runs off the main thread, so the success toast is the signal that
		// both sides are written.
		MoreServerSession.waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("董事长", column(activity, "title"));
		// The server keeps the title under DUTY.
		assertEquals("董事长", session.server.person("1001", "1").get("DUTY"));

		// gender through the popup: the server gets the code, the database the word
		ShadowToast.reset();
		activity.findViewById(R.id.gender).performClick();
		// The popup is a private field of the activity, read by reflection.
		PopupWindow popup = ReflectionHelpers.getField(activity, "popupWindow");
		popup.getContentView().findViewById(R.id.female).performClick();
		popup.getContentView().findViewById(R.id.confirm_button).performClick();
		MoreServerSession.waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("女", column(activity, "gender"));
		Map<String, String> person = session.server.person("1001", "1");
		// The server gets gender code "2" while the database gets "女", and the earlier title
		// survives the gender update.
		assertEquals("2", person.get("GENDER"));
		assertEquals("董事长", person.get("DUTY"));

		// avatar: picked from the phone, cropped, sent
		activity.findViewById(R.id.change_avator).performClick();
		// The avatar popup belongs to the first fragment, not to the activity.
		PopupWindow imagePopup = ReflectionHelpers.getField(activity.getSupportFragmentManager().getFragments().get(0), "imagePopupWindow");
		imagePopup.getContentView().findViewById(R.id.choose_from_phone).performClick();
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		// The pick is answered with a content URI, and the activity reacts by starting a crop for
		// result.
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://media/external/images/media/1")));
		ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop result carries a 120 × 160 bitmap in its "data" extra, as the activity reads
		// it.
		Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888));
		shadow.receiveResult(crop.intent, Activity.RESULT_OK, cropped);
		MoreServerSession.waitFor(() -> "照片修改成功!".equals(ShadowToast.getTextOfLatestToast()));
		String logo = column(activity, "logo");
		// The locally kept avatar path ends with the name the server stored as LOGO.
		assertTrue(logo, logo.endsWith(session.server.person("1001", "1").get("LOGO")));
	}

	@Test
	public void changeNumbersAndMail() throws Exception {
		session.loadDirectory();
		MoreCarteActivity card = Robolectric.buildActivity(MoreCarteActivity.class, new Intent().putExtra("id", "1")).setup().get();
		card.findViewById(R.id.changeMobile).performClick();
		// The form is built from the intent that the card's change-number button started.
		MoreJudgeMobileActivity form = Robolectric.buildActivity(MoreJudgeMobileActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
		((EditText) form.findViewById(R.id.phone2)).setText("025-83000011");
		((EditText) form.findViewById(R.id.phone3)).setText("13700000001");
		((EditText) form.findViewById(R.id.mail)).setText("zw@hongyuan.example");
		form.findViewById(R.id.add_local_person_ok).performClick();
		// In this confirmation dialog, the negative button is the one that goes ahead and sends.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		MoreServerSession.waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		// The form closes itself once the update succeeds.
		assertTrue(form.isFinishing());
		Map<String, String> person = session.server.person("1001", "1");
		assertEquals("025-83000011", person.get("PHONE2"));
		assertEquals("13700000001", person.get("PHONE3"));
		assertEquals("zw@hongyuan.example", person.get("EMAIL"));
		// Gender "1" and title "总经理" were not edited and are still unchanged on the server.
		assertEquals("1", person.get("GENDER"));
		assertEquals("总经理", person.get("DUTY"));
	}
}
