/*
 * Imports the company of ApplyDirectoryPackageTest and checks several DAOs' read queries against
 * it. These cover departments, people by department, person details, caller cards by mobile and
 * short number, call-log matching, favourites and selected sync nodes. A second test adds another
 * department through a follow-up package. It then checks that a card lookup gives one row with the
 * person's own department, and one row for a person at the company root. Every expected value
 * comes straight from importCompany's rows, so it must change when they do.
 */
package com.mobile.group.book.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The DAO queries other areas call answer from an imported directory package.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryQueriesTest {

	/**
	 * Returns the column from the first row, or null for an empty cursor, and closes the cursor in
	 * both cases, so a cursor passed here cannot be read again.
	 */
	private static String first(Cursor cursor, String column) {
		String value = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : null;
		cursor.close();
		return value;
	}

	@Test
	public void queriesAnswerFromTheImportedDirectory() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ApplyDirectoryPackageTest.importCompany(context);
		ContactsDao contactsDao = ContactsDao.getIntance(context);

		// departments of a company (local-sync selection) and people of a department (chat picker)
		Cursor depts = contactsDao.queryCountDept("100", "-1");
		assertEquals(1, depts.getCount());
		assertEquals("市场部", first(depts, "name"));
		// Department 10 holds persons 1001 and 1002; person 1003 has DEPT_ID -1 and is not
		// counted.
		List<HashMap<String, String>> people = DepartmentDao.getIntance(context).queryPersonByDepId("10");
		assertEquals(2, people.size());
		Cursor inDept = contactsDao.getPersonInfoByEcIdAndDepId("100", "10");
		assertEquals(2, inDept.getCount());
		assertEquals("测试公司", first(inDept, "EC_NAME"));

		// person detail
		Cursor detail = contactsDao.getPersonInfoById("1001");
		assertEquals("张三", first(detail, "name"));
		// first closed the cursor above, so the department name needs a fresh query for the same
		// id.
		assertEquals("市场部", first(contactsDao.getPersonInfoById("1001"), "DEPT_NAME"));
		// The column short returns person 1001's V_TERMINAL_ID, 6001.
		assertEquals("6001", first(PersonDao.getIntance(context).QueryPersonInfoById("1001"), "short"));

		// caller card: by mobile, and by short number within the caller's V_ID
		assertEquals("张三", first(contactsDao.matchMobileNumCardInfo("13800000002", "13800000001"), "NAME"));
		// The short number 6001 resolves to person 1001 because persons 1001 and 1002 share V_ID
		// 1.
		assertEquals("张三", first(contactsDao.matchShortNoCardInfo("6001", "13800000002"), "NAME"));
		// call log rows matched by number
		assertEquals("赵六", first(contactsDao.matchCallLog("'13800000003'", "13800000002"), "NAME"));

		// favourites
		CommonContactsDao common = CommonContactsDao.getIntance(context);
		// Arguments are the favourite type and the id; type 1 holds a company person id, as in
		// FavouritesTest.
		common.insert("1", "1001");
		assertTrue(common.isCommonUser("1", "1001"));
		Cursor favourites = common.queryAllData();
		assertEquals(1, favourites.getCount());
		// The number column is filled from person 1001's TERMINAL_ID.
		assertEquals("13800000001", first(favourites, "number"));
		common.delete("1", "1001");
		assertFalse(common.isCommonUser("1", "1001"));

		// selected nodes: only status 0 is fully selected, and its people follow
		SelectedNodeDao selected = SelectedNodeDao.getInstance(context);
		List<ContentValues> nodes = new ArrayList<ContentValues>();
		// Department 10 gets status 0 and the root -1 gets status 1, so only department 10 should
		// come back as fully selected.
		for (String[] node : new String[][]{{"10", "0"}, {"-1", "1"}}) {
			ContentValues values = new ContentValues();
			values.put(SelectedNodeColumn.DEPT_ID, node[0]);
			values.put(SelectedNodeColumn.EC_ID, "100");
			values.put(SelectedNodeColumn.STATUS, node[1]);
			nodes.add(values);
		}
		selected.insert(nodes);
		Cursor all = selected.queryAll();
		assertEquals(2, all.getCount());
		all.close();
		String fullDept = first(selected.getAllFullSelectedNode(), SelectedNodeColumn.DEPT_ID);
		assertEquals("10", fullDept);
		// The fully selected department id is used as the department filter and yields both people
		// of department 10.
		Cursor synced = contactsDao.getPersonInfoByEcIdAndDepIds("100", fullDept);
		assertEquals(2, synced.getCount());
		synced.close();
	}

	@Test
	public void cardGivesThePersonsOwnDepartment() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ApplyDirectoryPackageTest.importCompany(context);
		// the company gets a second department
		File update = ApplyDirectoryPackageTest.writePackage(context, "100-2.txt",
				"I|T_EC_DEPT|ID=11|EC_ID=100|PPDPT_ID=-1|DEPT_NAME=研发部|SORT_NUMBER=2|DCOUNT=0|PCOUNT=0");
		ContactsDao contactsDao = ContactsDao.getIntance(context);
		contactsDao.readFileExeSQL(update, "2", "100", "测试公司", update.length());

		Cursor card = contactsDao.getCardInfo(context, "13800000001");
		assertEquals(1, card.getCount());
		assertEquals("市场部", first(card, "DEPT_NAME"));
		// a person at the company root still has a card
		Cursor rootCard = contactsDao.getCardInfo(context, "13800000003");
		assertEquals(1, rootCard.getCount());
		assertEquals("赵六", first(rootCard, "NAME"));
	}
}
