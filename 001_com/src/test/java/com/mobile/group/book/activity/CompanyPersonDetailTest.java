package com.mobile.group.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mobile.group.book.PhoneBookProvider;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.database.CommonContactsDao;
import com.mobile.group.book.ott.activity.ChatActivity;
import com.mobile.group.book.ott.activity.SelectContactsActivity;

import com.mobile.group.book.voip.activity.CallActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A company person's detail: name, duty, department path and the numbers the rules allow,
 * with call, SMS, copy, chat, group chat, share, favourite and save to the phone book.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyPersonDetailTest {

	/** no directory import of an earlier test still running: while one runs, PersonDao answers nothing */
	@Before
	public void setUp() throws Exception {
		StartSupport.newProcess();
	}

	static ContactsDetailActivity open(Context context, String id) {
		Intent intent = new Intent(context, ContactsDetailActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("parentId", "-2");
		return Robolectric.buildActivity(ContactsDetailActivity.class, intent).setup().get();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens the title menu and taps one of its items. */
	static void menu(ContactsDetailActivity activity, int item) {
		activity.onClick(activity.findViewById(R.id.btn_title_right));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(item).performClick();
	}

	@Test
	public void personDetailAndItsActions() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(PhoneBookProvider.class, "com.android.contacts");
		CompanyDrillDownTest.importDirectory(context);
		// logged in as 吴二, in the same virtual network (V_ID 9) as 周一 but not as 郑三
		Preferences.saveLoginInfo(context, "13900000002", "1234", "token");

		ContactsDetailActivity activity = open(context, "2001");
		assertEquals("周一", text(activity, R.id.name));
		assertTrue(((TextView) activity.findViewById(R.id.name)).getCompoundDrawables()[2] != null);
		assertEquals("总经理", text(activity, R.id.duty));
		assertEquals("测试集团", text(activity, R.id.dep));
		assertEquals("13900000001", text(activity, R.id.phone));
		assertEquals("6001", text(activity, R.id.shortPhone));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.short_layout).getVisibility());
		// the office number as the first extra row, spaced after its area code
		LinearLayout more = (LinearLayout) activity.findViewById(R.id.morePhoneContainer);
		assertEquals(3, more.getChildCount());
		assertEquals("固定电话", ((TextView) more.getChildAt(2).findViewById(R.id.mobile_title)).getText().toString());
		assertEquals("025 83000001", ((TextView) more.getChildAt(2).findViewById(R.id.mobile)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.mail_layout).getVisibility());
		// the VIP short number as a row of its own, which calls that number
		LinearLayout vip = (LinearLayout) activity.findViewById(R.id.shortNumberContainer);
		assertEquals(3, vip.getChildCount());
		vip.getChildAt(2).findViewById(R.id.more_layout).performClick();
		assertEquals("tel:88001", shadowOf(activity).getNextStartedActivity().getDataString());

		// call, SMS, copy on long press, chat, group chat
		activity.findViewById(R.id.phoneContainer).performClick();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000001", call.getDataString());
		activity.findViewById(R.id.sendSms).performClick();
		assertEquals("smsto:13900000001", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.findViewById(R.id.shortNumberContainer).performLongClick();
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("6001", clipboard.getText().toString());
		activity.findViewById(R.id.add_chat).performClick();
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("13900000001", chat.getStringExtra("phone"));
		assertEquals("周一", chat.getStringExtra("phoneName"));
		activity.findViewById(R.id.add_group).performClick();
		Intent group = shadowOf(activity).getNextStartedActivity();
		assertEquals(SelectContactsActivity.class.getName(), group.getComponent().getClassName());
		assertEquals("multi", group.getStringExtra("choice_mode"));
		assertEquals("13900000001", group.getStringExtra("otherPhone"));

		// share: the card as text, gender included
		menu(activity, R.id.shareToClick);
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String nl = System.getProperty("line.separator");
		assertEquals("名字:周一" + nl + "性别:男" + nl + "单位:测试集团" + nl + "部门:测试集团" + nl + "职位:总经理" + nl
				+ "手机:13900000001" + nl + "短号:6001" + nl + "VIP短号:88001" + nl + "固定电话:025 83000001",
				share.getStringExtra(Intent.EXTRA_TEXT));

		// favourite on and off again
		menu(activity, R.id.addToCommonContactsClick);
		assertTrue(CommonContactsDao.getIntance(context).isCommonUser("1", "2001"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.isCommon).getVisibility());
		menu(activity, R.id.addToCommonContactsClick);
		assertTrue(!CommonContactsDao.getIntance(context).isCommonUser("1", "2001"));

		// save to the phone book: a contact in the company's group, its id kept with the person
		menu(activity, R.id.saveToLocalClick);
		Cursor saved = PhoneBookProvider.db.rawQuery(
				"select data1 from data where mimetype = 'vnd.android.cursor.item/phone_v2' order by data1", null);
		assertTrue(saved.moveToFirst());
		assertEquals("02583000001", saved.getString(0));
		saved.close();
		Cursor groups = PhoneBookProvider.db.rawQuery("select title from groups", null);
		assertTrue(groups.moveToFirst());
		assertEquals("测试集团", groups.getString(0));
		groups.close();
		Cursor person = com.mobile.group.book.database.ContactsDao.getIntance(context).getPersonInfoById("2001");
		assertTrue(person.moveToFirst());
		assertTrue(person.getString(person.getColumnIndex("CONTACT_ID")) != null);
		person.close();
		activity.findViewById(R.id.btn_title_left).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent() != null);

		// another virtual network: its short number stays hidden
		ContactsDetailActivity other = open(context, "2003");
		assertEquals("郑三", text(other, R.id.name));
		assertEquals("测试集团/华东组", text(other, R.id.dep));
		assertEquals(View.GONE, other.findViewById(R.id.short_layout).getVisibility());
		assertEquals(View.GONE, other.findViewById(R.id.duty).getVisibility());
	}

	@Test
	public void dualSimAndNetworkCallsOfferTheirChoices() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		CompanyDrillDownTest.importDirectory(context);
		Preferences.saveLoginInfo(context, "13900000002", "1234", "token");
		// two SIM cards and network calls (area flag 1)
		Preferences.saveDoubelSimStatus(context, 1);
		Preferences.saveAreaFlag(context, 1);
		ContactsDetailActivity activity = open(context, "2001");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.call_layout).getVisibility());

		// the mobile: a choice of SIM cards, no network call
		activity.findViewById(R.id.phone_icon).performClick();
		View choices = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(View.GONE, choices.findViewById(R.id.net_phone).getVisibility());
		choices.findViewById(R.id.dianhua2).performClick();
		assertEquals("tel:13900000001", shadowOf(activity).getNextStartedActivity().getDataString());
		// the short number: the SIM cards dial it, the network call is offered too
		activity.findViewById(R.id.shortPhone_icon).performClick();
		assertEquals(View.VISIBLE, choices.findViewById(R.id.net_phone).getVisibility());
		choices.findViewById(R.id.dianhua1).performClick();
		assertEquals("tel:6001", shadowOf(activity).getNextStartedActivity().getDataString());

		// on wifi, the network call screen gets the number, name and person
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		activity.findViewById(R.id.call_layout).performClick();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("13900000001", call.getStringExtra("tel"));
		assertEquals("2001", call.getStringExtra("person_id"));
	}
}
