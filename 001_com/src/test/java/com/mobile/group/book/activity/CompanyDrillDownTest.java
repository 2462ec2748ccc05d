/*
 * Drives CompanyActivity through a company directory imported from a written package.
 * importDirectory clears contacts, inserts the group row and feeds package lines to ContactsDao;
 * CompanyPersonDetailTest reuses it. The helpers work around the list loading on another thread.
 * shownList polls the top ListFragment until its list has rows, drillInto clicks a row and waits
 * for a new list, and crumbs reads the breadcrumb texts from mNavigationLayout. The test walks
 * from the root through a department to a sub-department and opens a person. It then steps back by
 * the Back key, a breadcrumb and the root title, and a final Back closes the screen with
 * RESULT_OK.
 */
package com.mobile.group.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.adapter.PersonAdapter;
import com.mobile.group.book.bean.Group;
import com.mobile.group.book.database.ApplyDirectoryPackageTest;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.database.GroupDao;

import java.io.File;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A company's people and departments, drilling into a department with a breadcrumb that
 * steps back; a person opens the detail screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyDrillDownTest {

	/**
	 * A company as the directory package brings it, every column present: a person at the root, a
	 * department with a sub-department, short numbers of two virtual networks, one closed entry.
	 */
	public static void importDirectory(Context context) throws Exception {
		// Clears contact data first so the rows that callers count come only from this package.
		ContactsDao.getIntance(context).clearAllData();
		// Inserts the company row for ecId 200 that every package line refers to by EC_ID.
		GroupDao.getIntance(context).insertGroup(new Group(new JSONObject("{ecId:'200',ecName:'测试集团',ecLogo:'',oid:1}")));
		// Columns shared by every person line: empty extra phones, email and logo, and all hidden
		// flags 0, so only the fields that vary per line decide what is shown.
		String person = "|EMAIL=|PHONE2=|PHONE3=|PHONE4=|LOGO=|IS_DUTY_HIDDEN=0|IS_TERMINAL_HIDDEN=0|IS_EC_PHONE_HIDDEN=0";
		// Each line reads operation|table|KEY=VALUE…; a PPDPT_ID or DEPT_ID of -1 places the entry
		// at the company root, as the root list checked later shows.
		File file = ApplyDirectoryPackageTest.writePackage(context, "200.txt",
				"I|T_EC_DEPT|ID=20|EC_ID=200|PPDPT_ID=-1|DEPT_NAME=销售部|SORT_NUMBER=1|DCOUNT=1|PCOUNT=1",
				"I|T_EC_DEPT|ID=21|EC_ID=200|PPDPT_ID=20|DEPT_NAME=华东组|SORT_NUMBER=1|DCOUNT=0|PCOUNT=1",
				"I|T_EC_ADDR|ID=2001|EC_ID=200|DEPT_ID=-1|NAME=周一|GENDER=男|DUTY=总经理|TERMINAL_ID=13900000001|V_ID=9|V_TERMINAL_ID=6001|VIP_TERMINAL_ID=88001|PHONE1=02583000001|IS_BE_OPEN=1|SORT_NUMBER=1" + person,
				"I|T_EC_ADDR|ID=2002|EC_ID=200|DEPT_ID=20|NAME=吴二|GENDER=女|DUTY=销售|TERMINAL_ID=13900000002|V_ID=9|V_TERMINAL_ID=6002|VIP_TERMINAL_ID=|PHONE1=|IS_BE_OPEN=1|SORT_NUMBER=1" + person,
				"I|T_EC_ADDR|ID=2004|EC_ID=200|DEPT_ID=20|NAME=冯四|GENDER=男|DUTY=|TERMINAL_ID=13900000004|V_ID=9|V_TERMINAL_ID=6004|VIP_TERMINAL_ID=|PHONE1=|IS_BE_OPEN=0|SORT_NUMBER=2" + person,
				"I|T_EC_ADDR|ID=2003|EC_ID=200|DEPT_ID=21|NAME=郑三|GENDER=男|DUTY=|TERMINAL_ID=13900000003|V_ID=8|V_TERMINAL_ID=7003|VIP_TERMINAL_ID=|PHONE1=|IS_BE_OPEN=1|SORT_NUMBER=1" + person);
		// The file length is passed alongside the file, together with "1", the company id and the
		// company name.
		ContactsDao.getIntance(context).readFileExeSQL(file, "1", "200", "测试集团", file.length());
	}

	/** The list shown on top, once its query thread has handed the cursor over. */
	static ListView shownList(CompanyActivity activity) throws InterruptedException {
		// Up to 500 rounds of 10 ms; each round idles the main looper so the cursor handed over by
		// the query thread reaches the adapter.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			ListFragment top = (ListFragment) activity.getSupportFragmentManager()
					.findFragmentById(R.id.fragment_content);
			// A fragment without a view, or with an empty adapter, is still loading; after roughly
			// five seconds of that the AssertionError below is thrown.
			if (top != null && top.getView() != null && top.getListAdapter().getCount() > 0) {
				return top.getListView();
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no list");
	}

	static View row(ListView list, int position) {
		// Builds a fresh row from the adapter with no recycled view, so rows can be read whether
		// or not the list has laid them out.
		return list.getAdapter().getView(position, null, list);
	}

	static String rowName(ListView list, int position) {
		// Reads the name from the PersonAdapter.ViewHolder stored as the row's tag, so the row
		// must come from a PersonAdapter.
		return ((PersonAdapter.ViewHolder) row(list, position).getTag()).name.getText().toString();
	}

	static ListView drillInto(CompanyActivity activity, ListView list, int position) throws Exception {
		// Clicks through the ListView so its item click listener runs with the adapter's id for
		// that position.
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
		ListView inner = shownList(activity);
		// A different list object shows that a new fragment replaced the old one, not that the old
		// list was refreshed.
		assertTrue(inner != list);
		return inner;
	}

	static void back(Activity activity) {
		// Calls onKeyDown directly with a Back key-down event, then idles the looper so the
		// fragment change it triggers runs.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String crumbs(CompanyActivity activity) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < activity.mNavigationLayout.getChildCount(); i++) {
			// Each breadcrumb child is a TextView; each text gets a '/' prefix, so two levels read
			// /A/B and no levels give the empty string.
			sb.append('/').append(((TextView) activity.mNavigationLayout.getChildAt(i)).getText());
		}
		return sb.toString();
	}

	@Test
	public void drillIntoDepartmentsAndBack() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		importDirectory(context);
		Intent intent = new Intent(context, CompanyActivity.class);
		intent.putExtra("id", "200");
		intent.putExtra("parentId", "-1");
		intent.putExtra("display", "测试集团");
		CompanyActivity activity = Robolectric.buildActivity(CompanyActivity.class, intent).setup().get();
		assertEquals("测试集团", ((TextView) activity.findViewById(R.id.first_title)).getText().toString());

		// the company root: its person, then its department with its counts
		ListView root = shownList(activity);
		// Two rows at the root: the person with DEPT_ID -1 and the department with PPDPT_ID -1.
		assertEquals(2, root.getAdapter().getCount());
		PersonAdapter.ViewHolder person = (PersonAdapter.ViewHolder) row(root, 0).getTag();
		assertEquals("周一", person.name.getText().toString());
		// A person's count line joins the mobile and the virtual-network short number with spaces
		// around a slash.
		assertEquals("13900000001  /  6001", person.count.getText().toString());
		assertEquals("总经理", person.duty.getText().toString());
		PersonAdapter.ViewHolder dept = (PersonAdapter.ViewHolder) row(root, 1).getTag();
		assertEquals("销售部", dept.name.getText().toString());
		// For a department the same view shows the DCOUNT and PCOUNT of its package line, 1 and 1.
		assertEquals("1部门    1人", dept.count.getText().toString());

		// two levels down, a breadcrumb each; the closed entry is not listed
		ListView sales = drillInto(activity, root, 1);
		// The department lists one person rather than two, because the entry with IS_BE_OPEN=0 is
		// left out; the sub-department follows.
		assertEquals(2, sales.getAdapter().getCount());
		assertEquals("吴二", rowName(sales, 0));
		assertEquals("华东组", rowName(sales, 1));
		ListView east = drillInto(activity, sales, 1);
		assertEquals("/销售部/华东组", crumbs(activity));
		assertEquals(1, east.getAdapter().getCount());
		assertEquals("郑三", rowName(east, 0));

		// a person opens the detail screen with its id
		east.performItemClick(row(east, 0), 0, east.getAdapter().getItemId(0));
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactsDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2003", detail.getStringExtra("id"));
		// The detail screen receives parentId -2 for a person, the same value
		// CompanyPersonDetailTest passes when it opens the detail directly.
		assertEquals("-2", detail.getStringExtra("parentId"));

		// Back steps up one level
		back(activity);
		assertEquals("/销售部", crumbs(activity));
		assertEquals("吴二", rowName(shownList(activity), 0));
		// a breadcrumb steps back to its level, the root title to the root
		drillInto(activity, shownList(activity), 1);
		// Clicking the first breadcrumb returns to that department's level and drops the deeper
		// crumb.
		activity.mNavigationLayout.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("/销售部", crumbs(activity));
		assertEquals("吴二", rowName(shownList(activity), 0));
		// The title returns to the root and clears every breadcrumb.
		activity.findViewById(R.id.first_title).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", crumbs(activity));
		assertEquals("周一", rowName(shownList(activity), 0));
		assertTrue(!activity.isFinishing());

		// Back at the root closes the screen
		back(activity);
		// At the root, Back finishes the activity instead of popping a level.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}
}
