/*
 * Feeds hand-written directory packages to ContactsDao.readFileExeSQL and checks the database
 * afterwards. writePackage and importCompany are also called by other test classes to build the
 * same starting company, so changing their rows changes what those tests expect. One test applies
 * a first package and then an update that renames one person and deletes another. It checks search
 * by pinyin, by initials and by phone digits, and the company's stored data version. The other
 * test checks that a line naming an unknown column does not keep the line after it from being
 * applied.
 */
package com.mobile.group.book.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.mobile.group.book.bean.Group;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A directory package (GB2312 I|/U|/D| lines) is applied through ContactsDao.readFileExeSQL,
 * over the SQLCipher stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplyDirectoryPackageTest {

	/**
	 * Each line is GB2312-encoded and ended with CRLF. The file goes in the cache directory, and
	 * FileOutputStream overwrites an existing file of the same name, so a later package written
	 * under a reused name replaces the earlier one.
	 */
	public static File writePackage(Context context, String name, String... lines) throws Exception {
		File file = new File(context.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		for (String line : lines) {
			out.write((line + "\r\n").getBytes("GB2312"));
		}
		out.close();
		return file;
	}

	/** A company with one department and three people, the first package of ec 100. */
	public static void importCompany(Context context) throws Exception {
		ContactsDao.getIntance(context).clearAllData();
		// The company row is inserted before the package is applied;
		// packageInsertsUpdatesAndDeletes later reads EC_DATA_VERSION from it, which follows the
		// version string passed to readFileExeSQL.
		GroupDao.getIntance(context).insertGroup(new Group(new JSONObject("{ecId:'100',ecName:'测试公司',ecLogo:'',oid:1}")));
		File file = writePackage(context, "100.txt",
				"D|T_EC_DEPT|EC_ID=100",
				"D|T_EC_ADDR|EC_ID=100",
				"I|T_EC_DEPT|ID=10|EC_ID=100|PPDPT_ID=-1|DEPT_NAME=市场部|SORT_NUMBER=1|DCOUNT=0|PCOUNT=2",
				"I|T_EC_ADDR|ID=1001|EC_ID=100|DEPT_ID=10|NAME=张三|DUTY=经理|TERMINAL_ID=13800000001|V_ID=1|V_TERMINAL_ID=6001|PHONE1=025-8888 1234|IS_PHONE1_HIDDEN=0|IS_BE_OPEN=1|SORT_NUMBER=1",
				"I|T_EC_ADDR|ID=1002|EC_ID=100|DEPT_ID=10|NAME=王五|DUTY=职员|TERMINAL_ID=13800000002|V_ID=1|V_TERMINAL_ID=6002|IS_BE_OPEN=1|SORT_NUMBER=2",
				"I|T_EC_ADDR|ID=1003|EC_ID=100|DEPT_ID=-1|NAME=赵六|TERMINAL_ID=13800000003|IS_BE_OPEN=1|SORT_NUMBER=3");
		// The second argument is the package version and the last the byte length, taken after
		// close so it covers every written line.
		ContactsDao.getIntance(context).readFileExeSQL(file, "1", "100", "测试公司", file.length());
	}

	/**
	 * Drains the cursor into its display_name values in cursor order and closes it; the list's
	 * toString gives the compact "[name]" form the asserts compare.
	 */
	private static List<String> names(Cursor cursor) {
		List<String> names = new ArrayList<String>();
		while (cursor.moveToNext()) {
			names.add(cursor.getString(cursor.getColumnIndex("display_name")));
		}
		cursor.close();
		return names;
	}

	@Test
	public void packageInsertsUpdatesAndDeletes() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		importCompany(context);
		ContactsDao dao = ContactsDao.getIntance(context);

		// people under the company root, then its departments
		Cursor root = dao.queryChildPerson("100", "-1");
		assertEquals(2, root.getCount());
		root.moveToFirst();
		assertEquals("赵六", root.getString(root.getColumnIndex("name")));
		root.moveToNext();
		assertEquals("市场部", root.getString(root.getColumnIndex("name")));
		root.close();
		// pinyin stored: whole and initials match, phone numbers lose "-" and spaces
		assertEquals("[张三]", names(dao.searchCompanyData("zhangsan", 10)).toString());
		assertEquals("[张三]", names(dao.searchCompanyData("zs", 10)).toString());
		// The stored number 025-8888 1234 becomes 02588881234, so the digit run 88881234 finds
		// person 1001.
		assertEquals("[张三]", names(dao.searchCompanyData("88881234", 10)).toString());

		// The U line keys on ID and sets the listed columns; the D line deletes by ID.
		File update = writePackage(context, "100-2.txt",
				"U|T_EC_ADDR|ID=1001|NAME=李四|DUTY=总监",
				"D|T_EC_ADDR|ID=1002");
		// Version "2" of the same company; afterwards the group row's EC_DATA_VERSION reads 2.
		dao.readFileExeSQL(update, "2", "100", "测试公司", update.length());

		// the renamed person is found by the new name's pinyin only; the deleted one is gone
		assertEquals("[李四]", names(dao.searchCompanyData("lisi", 10)).toString());
		assertTrue(names(dao.searchCompanyData("zhangsan", 10)).isEmpty());
		assertTrue(names(dao.searchCompanyData("wangwu", 10)).isEmpty());
		Cursor group = GroupDao.getIntance(context).queryGroupAll();
		assertTrue(group.moveToFirst());
		assertEquals(2, group.getInt(group.getColumnIndex("EC_DATA_VERSION")));
		group.close();
	}

	@Test
	public void badLineIsSkippedAndTheRestApplied() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		importCompany(context);
		File file = writePackage(context, "100-3.txt",
				"I|T_EC_ADDR|ID=1004|EC_ID=100|DEPT_ID=-1|NO_SUCH_COLUMN=1",
				"I|T_EC_ADDR|ID=1005|EC_ID=100|DEPT_ID=-1|NAME=孙八|IS_BE_OPEN=1");
		ContactsDao.getIntance(context).readFileExeSQL(file, "3", "100", "测试公司", file.length());
		assertEquals("[孙八]", names(ContactsDao.getIntance(context).searchCompanyData("sunba", 10)).toString());
	}
}
