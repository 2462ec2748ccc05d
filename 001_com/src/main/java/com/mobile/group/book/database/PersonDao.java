/*
 * Runs read queries and a few updates against an encrypted local SQLCipher address book (tables
 * T_EC_ADDR, T_EC_DEPT, T_EC_GROUP), plus two queries against the device's Android contacts
 * provider. A single shared instance, obtained through getIntance, holds the database helper, and
 * every database method opens its connection through it with the value returned by
 * NDKInterface.gettk1(). Most methods first check GroupBook.isProgress and, while it is set, skip
 * the database and return an empty MatrixCursor or a default value. Methods that return a Cursor
 * leave closing it to the caller; methods that return strings, arrays or counts close their own
 * cursor.
 */
package com.mobile.group.book.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;

import cmcc.js.rdc.oapim.NDKInterface;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.Log;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Abstract data for person information table operations
 */
public class PersonDao {
	/**
	 * 本地数据库帮助类
	 */
	private ContactsDbHelper helper;


	/**
	 * Lazily created shared instance; the Context passed on the first getIntance call is the one
	 * kept for the helper.
	 */
	private static PersonDao dao = null;
	/**
	 * Kept from the first creation only; later getIntance calls do not replace it.
	 */
	private Context context;
	

	/**
	 * Private so that instances come only from getIntance, which keeps one shared PersonDao and
	 * one helper.
	 */
	private PersonDao(Context context) {
		this.context = context;
		helper = ContactsDbHelper.getInstance(context);
	}

	/**
	 * Returns the shared instance, creating it on first use; later calls reuse it regardless of
	 * which Context they pass.
	 */
	public static PersonDao getIntance(Context context) {
		if(dao == null) {
			dao = new PersonDao(context);
		}
		// Runs on every call, not just the first, so the SQLCipher native libraries are loaded
		// before any caller opens the database through the returned instance.
		SQLiteDatabase.loadLibs(context);
		return dao;
	}


	@Deprecated
	public Cursor QueryPersonByDepId(String EC_id, String Dept_id) {
		Cursor cursor = null;
		// While GroupBook.isProgress is set, an empty cursor with no columns is returned instead
		// of querying, so callers must tolerate a cursor without the usual columns.
		if(GroupBook.isProgress) {
			cursor = new  MatrixCursor(new String[] {});
		} else {
			SQLiteDatabase mDb = helper
					.getWritableDatabase(NDKInterface.gettk1());

			// Each CASE turns a field into an empty string only when its hidden flag equals 1; any
			// other flag value, including NULL, shows the stored value.
			String selection="select _id,ID as id,name as name,case IS_DUTY_HIDDEN when 1 then '' else duty end as title, case IS_TERMINAL_HIDDEN when 1 then '' else TERMINAL_ID end as mobile, case IS_EC_PHONE_HIDDEN when 1 then '' else V_TERMINAL_ID end as short from T_EC_ADDR where dept_id = ?"
							+ " and EC_ID = ? order by sort_number";
			// Arguments follow placeholder order: department id first, then EC id.
			cursor = mDb.rawQuery(selection, new String[]{Dept_id, EC_id});
		}
		return cursor;

	}
	
	/**
	 * Returns one person's visible contact fields plus the department name as "full"; the inner
	 * join means a person whose dept_id matches no T_EC_DEPT row yields no row.
	 */
	public Cursor QueryPersonId(String person_id) {
		Cursor cursor = null;
		if(GroupBook.isProgress) {
			cursor = new MatrixCursor(new String[] {});
		} else {
			SQLiteDatabase mDb = helper
					.getWritableDatabase(NDKInterface.gettk1());

			String selection="select a._id,a.gender as gender,a.ID as id,a.name as name,case a.IS_DUTY_HIDDEN when 1 then '' else a.duty end as title, case a.IS_TERMINAL_HIDDEN when 1 then '' else a.TERMINAL_ID end as mobile, case a.IS_EC_PHONE_HIDDEN when 1 then '' else a.V_TERMINAL_ID end as short, case a.IS_PHONE1_HIDDEN when 1 then '' else a.PHONE1 end as office, case a.IS_EMAIL_HIDDEN when 1 then '' else a.EMAIL end as mail, case a.IS_PHONE2_HIDDEN when 1 then '' else a.PHONE2 end as phone1, case a.IS_PHONE3_HIDDEN when 1 then '' else a.PHONE3 end as phone2, case a.IS_PHONE4_HIDDEN when 1 then '' else a.PHONE4 end as phone3, a.VIP_TERMINAL_ID as vipshort, b.DEPT_NAME as full,a.V_ID as vId from T_EC_ADDR a,T_EC_DEPT b where a.dept_id = b.id and a.ID = ?";
			cursor = mDb.rawQuery(selection, new String[]{person_id});
		}
		return cursor;
	}
	
	/**
	 * Unfiltered dump of all persons with raw, unmasked numbers and duty; hidden flags are not
	 * applied here.
	 */
	public Cursor queryAllPerson() {
		Cursor cursor = null;
		if(GroupBook.isProgress) {
			cursor = new MatrixCursor(new String[] {});
		} else {
			SQLiteDatabase mDb = helper
					.getWritableDatabase(NDKInterface.gettk1());
			String selection="select ec_id,id,TERMINAL_ID,V_TERMINAL_ID,name,duty,IS_BE_OPEN from T_EC_ADDR ";
			cursor = mDb.rawQuery(selection, null);
		}
		return cursor;
	}
	
	/**
	 * Builds a list of cursors for the T9 data: the first holds persons with dept_id -1, then one
	 * cursor per 1800-row page of the remaining persons, each carrying a DUTY built from the
	 * department path.
	 */
	public List<Cursor> queryAllT9Data() {
		Cursor cursor = null;
		List<Cursor> cursorList = new ArrayList<Cursor>();
		if(GroupBook.isProgress) {
			cursor = new MatrixCursor(new String[]{});
			cursorList.add(cursor);
		} else {
			SQLiteDatabase mDb = helper.getWritableDatabase(NDKInterface.gettk1());
			int start = 0;
			int limit = 1800;
			int count = 0;
			
			// The count covers only persons with dept_id other than -1, which is the set the paged
			// queries below walk through.
			String countsql = "select count(*) from T_EC_ADDR where dept_id != -1";
			Cursor countcursor = mDb.rawQuery(countsql, null);
			
			if(countcursor.moveToFirst()){
				count = countcursor.getInt(0);
			}
			
			countcursor.close();
			
			// Persons with dept_id -1 have no department to join, so their DUTY column is a single
			// space, keeping the same column set as the paged cursors.
			String sq = "select EC_ID,ID,TERMINAL_ID,V_TERMINAL_ID,NAME,IS_BE_OPEN,IS_V_TERMINAL_HIDDEN,IS_TERMINAL_HIDDEN," +
			"' ' as DUTY from t_ec_addr where dept_id = -1";
			Cursor cursor1 = mDb.rawQuery(sq, null);
			cursorList.add(cursor1);
			
			
			// Adds a full page while another page still follows, e.g. count 4000 adds offsets 0
			// and 1800 and leaves start at 3600; count 1800 adds none and leaves start at 0.
			while(start + limit < count) {
				// DUTY is "parent/department" when the parent department (via ppdpt_id) has a
				// non-empty name, otherwise just the department name, because the left join gives
				// NULL for a missing parent.
				String selection = "select c.ec_id as EC_ID,c.id as ID,c.TERMINAL_ID as TERMINAL_ID,c.V_TERMINAL_ID as V_TERMINAL_ID," +
						"c.name as NAME, c.IS_BE_OPEN as IS_BE_OPEN,c.IS_V_TERMINAL_HIDDEN as IS_V_TERMINAL_HIDDEN,c.IS_TERMINAL_HIDDEN as IS_TERMINAL_HIDDEN " +
						",case ifnull(d.dept_name,'') when '' then c.dept_name else d.dept_name||'/'||c.dept_name" +
						" end as DUTY from " +
						"( select a.ec_id,a.id,a.TERMINAL_ID,a.V_TERMINAL_ID,a.name, a.IS_BE_OPEN, a.IS_V_TERMINAL_HIDDEN," +
						"a.IS_TERMINAL_HIDDEN, b.dept_name as dept_name,b.ppdpt_id as par_dept_id from t_ec_addr a,t_ec_dept b" +
						" where a.dept_id != -1 and a.dept_id = b.id and a.ec_id = b.ec_id)" +
						" c left join t_ec_dept d on d.id = c.par_dept_id and d.ec_id = c.ec_id limit '" + start + "', " + limit;
				Log.d("sql",selection);
				Cursor cursor2 = mDb.rawQuery(selection, null);
				cursorList.add(cursor2);

				start= start + limit;
			}
			
			// offset of the last page
			int startPosition = 0;
			// The final page starts at the offset the loop stopped on: for count 4000 it reads
			// offset 3600, and for 1800 or fewer it reads from 0, so the last cursor holds the
			// remaining rows.
			if(count > 1800) {
				startPosition = start;
			}
			String selection = "select c.ec_id as EC_ID,c.id as ID,c.TERMINAL_ID as TERMINAL_ID,c.V_TERMINAL_ID as V_TERMINAL_ID," +
					"c.name as NAME, c.IS_BE_OPEN as IS_BE_OPEN,c.IS_V_TERMINAL_HIDDEN as IS_V_TERMINAL_HIDDEN,c.IS_TERMINAL_HIDDEN as IS_TERMINAL_HIDDEN " +
					",case ifnull(d.dept_name,'') when '' then c.dept_name else d.dept_name||'/'||c.dept_name" +
					" end as DUTY from " +
					"( select a.ec_id,a.id,a.TERMINAL_ID,a.V_TERMINAL_ID,a.name, a.IS_BE_OPEN, a.IS_V_TERMINAL_HIDDEN," +
					"a.IS_TERMINAL_HIDDEN, b.dept_name as dept_name,b.ppdpt_id as par_dept_id from t_ec_addr a,t_ec_dept b" +
					" where a.dept_id != -1 and a.dept_id = b.id and a.ec_id = b.ec_id)" +
					" c left join t_ec_dept d on d.id = c.par_dept_id and d.ec_id = c.ec_id limit '" + startPosition + "', " + limit;
			Log.d("sql",selection);
			Cursor cursor3 = mDb.rawQuery(selection, null);
			cursorList.add(cursor3);
		}
		
		return cursorList;
	}
	
	/**
	 * Like QueryPersonId but also returns the EC id, with no department join, so a person without
	 * a matching department row is still found.
	 */
	public Cursor QueryPersonInfoById(String person_id) {
		Cursor cursor = null;
		if(GroupBook.isProgress) {
			cursor = new MatrixCursor(new String[] {});
		} else {
			SQLiteDatabase mDb = helper
					.getWritableDatabase(NDKInterface.gettk1());

			String selection="select a._id,a.gender as gender,a.ID as id,a.EC_ID as ecId,a.name as name,case a.IS_DUTY_HIDDEN when 1 then '' else a.duty end as title, case a.IS_TERMINAL_HIDDEN when 1 then '' else a.TERMINAL_ID end as mobile, case a.IS_EC_PHONE_HIDDEN when 1 then '' else a.V_TERMINAL_ID end as short, case a.IS_PHONE1_HIDDEN when 1 then '' else a.PHONE1 end as office, case a.IS_EMAIL_HIDDEN when 1 then '' else a.EMAIL end as mail, case a.IS_PHONE2_HIDDEN when 1 then '' else a.PHONE2 end as phone1, case a.IS_PHONE3_HIDDEN when 1 then '' else a.PHONE3 end as phone2, case a.IS_PHONE4_HIDDEN when 1 then '' else a.PHONE4 end as phone3, a.VIP_TERMINAL_ID as vipshort,a.V_ID as vId from T_EC_ADDR a where a.ID = ?";
			cursor = mDb.rawQuery(selection, new String[]{person_id});
		}
		return cursor;
	}
	
	/**
	 * Reads phone rows for one device contact from the system contacts Data table; the contact id
	 * is an int and is inlined into the selection as a number.
	 */
	public static Cursor getNativeNumberById(Context context,int id) {
		Cursor cursor=null;
		if(GroupBook.isProgress) {
			cursor = new MatrixCursor(new String[] {});
		} else {
			ContentResolver cr = context.getContentResolver();
			cursor = cr.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.MIMETYPE
					+ " ='vnd.android.cursor.item/phone_v2'" + " and " + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
		}
		return cursor;
	}
	
	/**
	 * Returns all number fields for one person, blanking TERMINAL_ID and PHONE1–PHONE4 when their
	 * hidden flags are 1; V_TERMINAL_ID and VIP_TERMINAL_ID are returned unmasked.
	 */
	public Cursor getCompanyNumberById(String id) {
		Cursor cursor = null;
		if(GroupBook.isProgress) {
			cursor = new MatrixCursor(new String[] {});
		} else {
			SQLiteDatabase mDb = helper.getWritableDatabase(NDKInterface.gettk1());
			String sql = "select case a.IS_TERMINAL_HIDDEN when 1 then '' else a.TERMINAL_ID end as TERMINAL_ID, V_TERMINAL_ID, VIP_TERMINAL_ID, case a.IS_PHONE1_HIDDEN when 1 then '' else a.PHONE1 end as PHONE1, case a.IS_PHONE2_HIDDEN when 1 then '' else a.PHONE2 end as PHONE2, case a.IS_PHONE3_HIDDEN when 1 then '' else a.PHONE3 end as PHONE3, case a.IS_PHONE4_HIDDEN when 1 then '' else a.PHONE4 end as PHONE4 from T_EC_ADDR a where a.ID = ?";
			cursor = mDb.rawQuery(sql, new String[]{id});
		}
		
		return cursor;
	}
	
	/**
	 * Returns the name of the first row of the union: the department name when the person's
	 * dept_id matches a department, otherwise the EC group name, or "" when neither matches.
	 */
	public String getDeptName(String id) {
		String deptName = "";
		if(GroupBook.isProgress) {
				
		} else {
			SQLiteDatabase mDb = helper.getWritableDatabase(NDKInterface.gettk1());
			// Both halves use the same person id, so the arguments array repeats it.
			String sqlName = "select a.dept_name as name  from T_EC_DEPT a,T_EC_ADDR b "+
			                  " where a.ID = b.DEPT_id and b.id = ?" +
			                  " union all select c.EC_Name as name  from T_EC_GROUP c,T_EC_ADDR d "+
			                  " where c.EC_ID = d.EC_ID and d.id = ?";
			Cursor cursor = mDb.rawQuery(sqlName, new String[]{id, id});
			if(cursor != null && cursor.getCount() > 0) {
				if(cursor.moveToFirst()) {
			        deptName =cursor.getString(cursor.getColumnIndex("name"));
				}
			}
			cursor.close();
		}
		return deptName;
	}
	
	/**
	 * Concatenates every returned name with "/", EC-name query first; rows "G" then "Sales" give
	 * "G/Sales", and no rows give "".
	 */
	public String getEcNameAndDeptName(String id) {
		String deptName = "";
		if(GroupBook.isProgress) {	
		} else {
			SQLiteDatabase mDb = helper.getWritableDatabase(NDKInterface.gettk1());
			String sqlName = " select c.EC_Name as name  from T_EC_GROUP c,T_EC_ADDR d "+
		                      " where c.EC_ID = d.EC_ID and d.id = ?" +
		                      " union all select a.dept_name as name  from T_EC_DEPT a,T_EC_ADDR b "+
			                  " where a.ID = b.DEPT_id and b.id = ?";
			
			Cursor cursor = mDb.rawQuery(sqlName, new String[]{id, id});
			// No slash is added while deptName is still empty by StringUtils.isEmpty, so the first
			// name starts the string.
			while(cursor.moveToNext()) {
				deptName = (StringUtils.isEmpty(deptName)?"":deptName+"/")+cursor.getString(cursor.getColumnIndex("name"));
			}
			cursor.close();
		}
		return deptName;
	}
	
	/**
	 * Builds the same union as getDeptName but prepends each row, so the later row comes first in
	 * the result.
	 */
	public String getDeptNameComplete(String id) {
		String deptName = "";
		if(GroupBook.isProgress) {
				
		} else {
			SQLiteDatabase mDb = helper.getWritableDatabase(NDKInterface.gettk1());
			String sqlName = "select a.dept_name as name  from T_EC_DEPT a,T_EC_ADDR b "+
			                  " where a.ID = b.DEPT_id and b.id = ?" +
			                  " union all select c.EC_Name as name  from T_EC_GROUP c,T_EC_ADDR d "+
			                  " where c.EC_ID = d.EC_ID and d.id = ?";
			Cursor cursor = mDb.rawQuery(sqlName, new String[]{id, id});
			if(cursor != null && cursor.getCount() > 0) {
				while(cursor.moveToNext()) {
					// Each name is placed in front with a trailing slash: rows "Sales" then "G"
					// give "Sales/" and then "G/Sales/".
					deptName =cursor.getString(cursor.getColumnIndex("name"))+"/"+deptName;
				}
			}
			cursor.close();
			// Drops the trailing slash left by the loop, turning "G/Sales/" into "G/Sales"; an
			// empty result stays "".
			deptName = StringUtils.isEmpty(deptName)?"":deptName.substring(0,deptName.length()-1);
		}
		return deptName;
	}
	
	/**
	 * Returns the v_id of the first person with this terminal id, or "" when none matches or while
	 * isProgress is set.
	 */
	public String getVIdByTerminalId(String terminalid) {
		String vId = "";
		if(GroupBook.isProgress) {	
		} else {
			SQLiteDatabase mDb = helper.getWritableDatabase(NDKInterface.gettk1());
			String sqlVId = "select v_id as vId from T_EC_ADDR where terminal_id = ?";
			Cursor cursor = mDb.rawQuery(sqlVId, new String[]{terminalid});
			if(cursor != null && cursor.getCount() > 0) {
				if(cursor.moveToFirst()) {
					vId = cursor.getString(cursor.getColumnIndex("vId"));
				}
			}
			cursor.close();
		}
		
		return vId;
	}
	
	/**
	 * Same masked fields as QueryPersonId, but looked up by TERMINAL_ID and also returning logo
	 * and EC id; several persons may share a terminal id, so the cursor can hold more than one
	 * row.
	 */
	public Cursor QueryPersonInfoByTerminalId(String terminalid) {
		Cursor cursor = null;
		if(GroupBook.isProgress) {
			cursor = new MatrixCursor(new String[] {});
		} else {
			SQLiteDatabase mDb = helper
					.getWritableDatabase(NDKInterface.gettk1());
			String selection="select a._id,a.gender as gender,a.ID as id,a.name as name,case a.IS_DUTY_HIDDEN when 1 then '' else a.duty end as title, case a.IS_TERMINAL_HIDDEN when 1 then '' else a.TERMINAL_ID end as mobile, case a.IS_EC_PHONE_HIDDEN when 1 then '' else a.V_TERMINAL_ID end as short, case a.IS_PHONE1_HIDDEN when 1 then '' else a.PHONE1 end as office, case a.IS_EMAIL_HIDDEN when 1 then '' else a.EMAIL end as mail, case a.IS_PHONE2_HIDDEN when 1 then '' else a.PHONE2 end as phone1, case a.IS_PHONE3_HIDDEN when 1 then '' else a.PHONE3 end as phone2, case a.IS_PHONE4_HIDDEN when 1 then '' else a.PHONE4 end as phone3, a.VIP_TERMINAL_ID as vipshort,a.logo as logo,a.EC_ID as ec_id from T_EC_ADDR a where a.TERMINAL_ID = ?";
			cursor = mDb.rawQuery(selection, new String[]{terminalid});
		}
		return cursor;
	}
	
	/**
	 * Returns {EC_ID, LOGO} of the first person whose TERMINAL_ID or ID equals number, or
	 * {"0","0"} when skipped or when nothing matches.
	 */
	public String[] queryEcIdAndEcLogo(String number,Context context) {
		String[] str = new String[]{"0","0"};
		// A null or blank number returns the defaults before the database is opened.
		if(GroupBook.isProgress || number == null || "".equals(number.trim())) {
			return str;
		}
		SQLiteDatabase mDb = helper.getWritableDatabase(NDKInterface.gettk1());
		String sql = "select EC_ID,LOGO from T_EC_ADDR where TERMINAL_ID = ? or ID = ?";
		Cursor mCursor = mDb.rawQuery(sql, new String[]{number, number});
		if(mCursor.moveToFirst()) {
			str[0] = mCursor.getString(mCursor.getColumnIndex("EC_ID"));
			str[1] = mCursor.getString(mCursor.getColumnIndex("LOGO"));
		}
		mCursor.close();
		return str;
	}
	
	/**
	 * Counts persons whose is_be_open is not 0; this method does not check isProgress.
	 */
	public int queryTotalVisiblePerson() {
		SQLiteDatabase mDb = helper.getWritableDatabase(NDKInterface.gettk1());
		String sql = "select count(*) from t_ec_addr where is_be_open <> 0";
		Cursor cursor = mDb.rawQuery(sql, null);
		int i = 0;
		if(cursor.moveToFirst()) {
			i = cursor.getInt(0);
		}
		cursor.close();
		return i;
	}
	
	/**
	 * Counts all contacts in the device's contacts provider rather than the local database.
	 */
	public int queryTotalLocalPerson(final Context context) {
		ContentResolver cr = context.getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		int i = 0;
		// A null cursor from the provider leaves the count at 0.
		if(cur==null) {
		} else {
			
			i = cur.getCount();
			cur.close();
		}
		return i;
	}
	
	/**
	 * Like queryEcIdAndEcLogo but matches only on ID, with the same {"0","0"} default when no row
	 * or while isProgress is set.
	 */
	public String[] queryEcIdAndEcLogoById(String id) {
		String[] ecIdAndEcLogo = new String[]{"0","0"};
		if(GroupBook.isProgress) {
			
		} else {
			SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
			String sql = "select EC_ID,LOGO from T_EC_ADDR where ID = ?";
			Cursor cursor = db.rawQuery(sql, new String[]{id});
			if(cursor.moveToFirst()) {
				ecIdAndEcLogo[0] = cursor.getString(cursor.getColumnIndex("EC_ID"));
				ecIdAndEcLogo[1] = cursor.getString(cursor.getColumnIndex("LOGO"));
			}
			cursor.close();
		}
		return ecIdAndEcLogo;
	}
	
	/**
	 * The inner join to t_ec_group means a person whose ec_id has no group row gives an empty
	 * cursor.
	 */
	public Cursor getDeptIdAndEcNameByPersonId(String id) {
		Cursor cursor = null;
		if(GroupBook.isProgress) {
			cursor = new MatrixCursor(new String[] {});
		} else {
			String sql = "select a.dept_id dept_id,b.ec_name ec_name from t_ec_addr a,t_ec_group b where" +
				         " a.id = ? and a.ec_id = b.ec_id";
			SQLiteDatabase database = helper.getWritableDatabase(NDKInterface.gettk1());
			cursor = database.rawQuery(sql, new String[]{id});
		}
		
		return cursor;
	}
	
	/**
	 * Returns the parent department id and name for one department id, so callers can walk up the
	 * department tree one level at a time.
	 */
	public Cursor getDeptInfoByDeptId(long deptId) {
		Cursor cursor = null;
		if(GroupBook.isProgress) {
			cursor = new MatrixCursor(new String[] {});
		} else {
			// deptId is a long, so it is inlined as a plain number.
			String sql = "select ppdpt_id ppdpt_id,dept_name dept_name from t_ec_dept where id = "+deptId;
			SQLiteDatabase database = helper.getWritableDatabase(NDKInterface.gettk1());
			cursor = database.rawQuery(sql, null);
		}
		return cursor;
	}
	
	/**
	 * Returns {EC_ID, LOGO} for the first person with this terminal id and a non-null logo; the
	 * array keeps two nulls when terminalId is empty or nothing matches.
	 */
	public String[] getLogoByTerminalId(String terminalId) {
		String[] logo = new String[2];
		if(!StringUtils.isEmpty(terminalId)) {
			SQLiteDatabase database = helper.getWritableDatabase(NDKInterface.gettk1());
			String sql = "select LOGO,EC_ID from T_EC_ADDR where TERMINAL_ID = ? and LOGO is not null";
			Cursor cursor = database.rawQuery(sql,new String[]{terminalId});
			if(cursor.getCount() > 0) {
				if(cursor.moveToNext()) {
					logo[0] = cursor.getString(cursor.getColumnIndex("EC_ID"));
					logo[1] = cursor.getString(cursor.getColumnIndex("LOGO"));
				}
			}	
				cursor.close();
		}
		return logo;
	}
	
	/**
	 * Returns the name only when the terminal is not hidden and the person's is_be_open is not 0;
	 * otherwise it returns "".
	 */
	public String getNameByTerminalId(String terminalId) {
		String name = "";
		SQLiteDatabase database = helper.getWritableDatabase(NDKInterface.gettk1());
		Cursor c = database.query("T_EC_ADDR", new String[]{"NAME"}, "IS_TERMINAL_HIDDEN <> ? and TERMINAL_ID=? and IS_BE_OPEN <>?", new String[]{"1",terminalId,"0"}, null, null, null);
		if(c.getCount() > 0) {
			if(c.moveToNext()) {
			   name = c.getString(c.getColumnIndex("NAME"));
			}
		}
		c.close();
		return name;
	}
	
	/**
	 * Accepts a comma-separated list of terminal ids, optionally single-quoted, and binds each as
	 * its own parameter; the returned cursor must be closed by the caller.
	 */
	public Cursor getPersonInfoByTerminalIds(String terminalIds) {
			// A trailing comma is dropped first, so "a,b," splits into two items instead of ending
			// with an empty one.
			if(terminalIds.endsWith(",")) {
				terminalIds = terminalIds.substring(0, terminalIds.length()-1);
			}
			SQLiteDatabase database = helper.getWritableDatabase(NDKInterface.gettk1());
			List<String> args = new ArrayList<String>();
			StringBuilder placeholders = new StringBuilder();
			// Example: "'138', '139'," becomes args ["138","139"] with placeholders "?,?"; items
			// that are empty after trimming and unquoting are skipped.
			for(String part : terminalIds.split(",")) {
				String value = part.trim();
				// Only a pair of quotes wrapping the whole item is removed; a lone quote is left
				// in the value.
				if(value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
					value = value.substring(1, value.length()-1);
				}
				if(value.length() == 0) {
					continue;
				}
				if(placeholders.length() > 0) {
					placeholders.append(",");
				}
				placeholders.append("?");
				args.add(value);
			}
			// group by terminal_id collapses persons sharing a terminal id to one row each; hidden
			// terminals and persons with is_be_open 0 are excluded.
			String sql = "select * from t_ec_addr where terminal_id in("+placeholders+") and IS_TERMINAL_HIDDEN != 1 and is_be_open <> 0 group by terminal_id";
			Cursor cursor = database.rawQuery(sql, args.toArray(new String[args.size()]));
			return cursor;
	}
	
	public Cursor getPersonDetailByTerminalId(String terminalId) {
		SQLiteDatabase database = helper.getWritableDatabase(NDKInterface.gettk1());
		// The left join keeps persons without a matching department, leaving "full" NULL; only
		// persons with is_be_open not 0 are returned.
		String sql = "select a._id,a.gender as gender,a.ID as id,a.name as name,a.ec_id as ecId,a.logo as logo," +
				"case a.IS_DUTY_HIDDEN when 1 then '' else a.duty end as title, case a.IS_TERMINAL_HIDDEN when 1" +
				" then '' else a.TERMINAL_ID end as mobile, case a.IS_EC_PHONE_HIDDEN when 1 then '' else a.V_TERMINAL_ID" +
				" end as short, case a.IS_PHONE1_HIDDEN when 1 then '' else a.PHONE1 end as office," +
				" case a.IS_EMAIL_HIDDEN when 1 then '' else a.EMAIL end as mail, case a.IS_PHONE2_HIDDEN when 1 then '' " +
				"else a.PHONE2 end as phone1, case a.IS_PHONE3_HIDDEN when 1 then '' else a.PHONE3 end as phone2, " +
				"case a.IS_PHONE4_HIDDEN when 1 then '' else a.PHONE4 end as phone3, " +
				"a.VIP_TERMINAL_ID as vipshort, b.DEPT_NAME as full from T_EC_ADDR a left join T_EC_DEPT b on a.dept_id = b.id where a.is_be_open <> 0 and a.TERMINAL_ID = ?";
		Cursor cursor = database.rawQuery(sql, new String[]{terminalId});
		return cursor;
	}
	
	/**
	 * Looks up by TERMINAL_ID. The caller closes the cursor.
	 */
	public Cursor getInfoByTerminalId(String terminalId){
		// The cursor may hold several rows when persons share a terminal id.
		SQLiteDatabase database = helper.getWritableDatabase(NDKInterface.gettk1());
		String sql = "select ID,NAME from T_EC_ADDR where TERMINAL_ID = ?";
		Cursor cursor = database.rawQuery(sql, new String[]{terminalId});
		return cursor;
	}
	
	/**
	 * Returns identity and logo fields for visible persons (is_be_open not 0) with this terminal
	 * id, without masking, because no masked columns are selected.
	 */
	public Cursor getPersonInfoByTerminalId(String terminalId) {
		SQLiteDatabase database = helper.getWritableDatabase(NDKInterface.gettk1());
		String sql = "select a._id,a.gender as gender,a.ID as id,a.name as name,a.ec_id as ecId,a.logo as logo " +
				"from T_EC_ADDR a where a.is_be_open <> 0 and a.TERMINAL_ID = ?";

		Cursor cursor = database.rawQuery(sql, new String[]{terminalId});
		return cursor;
	}
	
	/**
	 * Sets the logo on every T_EC_ADDR row whose id matches; no isProgress check is made.
	 */
	public void updateLogo(String logo,String id) {
		SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
		String sql = "update T_EC_ADDR set logo = ? where id = ?";
		db.execSQL(sql, new Object[]{logo, id});
	}
	
	/**
	 * Same as QueryPersonInfoByTerminalId plus the EC group name as companyName; the left join
	 * keeps persons whose EC has no group row.
	 */
	public Cursor QueryPersonInfoByTerminalIdAndEcName(String terminalid) {
		Cursor cursor = null;
		if(GroupBook.isProgress) {
			cursor = new MatrixCursor(new String[] {});
		} else {
			SQLiteDatabase mDb = helper
					.getWritableDatabase(NDKInterface.gettk1());
			String selection="select a._id,a.gender as gender,a.ID as id,a.name as name, case a.IS_DUTY_HIDDEN when 1 then '' else a.duty end as title, case a.IS_TERMINAL_HIDDEN when 1 then '' else a.TERMINAL_ID end as mobile, case a.IS_EC_PHONE_HIDDEN when 1 then '' else a.V_TERMINAL_ID end as short, case a.IS_PHONE1_HIDDEN when 1 then '' else a.PHONE1 end as office, case a.IS_EMAIL_HIDDEN when 1 then '' else a.EMAIL end as mail, case a.IS_PHONE2_HIDDEN when 1 then '' else a.PHONE2 end as phone1, case a.IS_PHONE3_HIDDEN when 1 then '' else a.PHONE3 end as phone2, case a.IS_PHONE4_HIDDEN when 1 then '' else a.PHONE4 end as phone3, a.VIP_TERMINAL_ID as vipshort,a.logo as logo,a.EC_ID as ec_id, b.ec_name as companyName from T_EC_ADDR a left join t_ec_group b on a.ec_id = b.ec_id where a.TERMINAL_ID = ?";
			cursor = mDb.rawQuery(selection, new String[]{terminalid});
		}
		return cursor;
	}
	
	public String getDeptNameAndParDeptName(String id) {
		String deptName = "";
		if(GroupBook.isProgress) {	
		} else {
			SQLiteDatabase mDb = helper.getWritableDatabase(NDKInterface.gettk1());
			// The first half finds the parent of the person's department through ppdpt_id within
			// the same EC, and the second half finds the department itself.
			String sqlName = " select a.dept_name as name  from t_ec_dept a, "
							+" (select a.ec_id as ecId,a.ppdpt_id as parId  from t_ec_dept a,t_ec_addr b "
							+" where a.ec_id = b.ec_id     "
							+" and a.id = b.dept_id    "
							+" and b.id = ?)b  "
							+" where a.ec_id = b.ecId   "
							+" and a.id = b.parId "
		                    +" union all select a.dept_name as name  from T_EC_DEPT a,T_EC_ADDR b "
			                +" where a.ID = b.DEPT_id and a.ec_id = b.ec_id and b.id = ?";
			
			Cursor cursor = mDb.rawQuery(sqlName, new String[]{id, id});
			// Names are joined in cursor order with "/", so rows "Head Office" then "Sales" give
			// "Head Office/Sales"; with no parent only "Sales" remains.
			while(cursor.moveToNext()) {
				deptName = (StringUtils.isEmpty(deptName)?"":deptName+"/")+cursor.getString(cursor.getColumnIndex("name"));
			}
			cursor.close();
		}
		return deptName;
	}
	
	/**
	 * colunmName is used directly as the column key, so it must name an existing T_EC_ADDR column;
	 * every row with the given id is updated.
	 */
	public void updateUserInfo(String colunmName,String value,String id) {
		SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
		ContentValues cv = new ContentValues();
		cv.put(colunmName, value);
		db.update("T_EC_ADDR", cv, "id = ?", new String[]{id});
	}
	
	/**
	 * True when at least one person has both this v_id and this terminal id, i.e. the two values
	 * belong to the same row.
	 */
	public boolean isVIdEqualLogger(String vId,String loggerPhone) {
		String sql = "select v_id from T_EC_ADDR where v_id = ? and terminal_id = ?";
		boolean flag = false;
		SQLiteDatabase db = helper.getWritableDatabase(NDKInterface.gettk1());
		Cursor cursor = db.rawQuery(sql, new String[]{vId, loggerPhone});
		if(cursor != null && cursor.getCount() > 0) {
			flag = true;
		}
		cursor.close();
		return flag;
	}
	
	/**
	 * Returns the name of the first person with this terminal id, without checking hidden or
	 * is_be_open flags.
	 */
	public String QueryPersonNameByTerminalid(String terminalid) {
		SQLiteDatabase mDb = helper
				.getWritableDatabase(NDKInterface.gettk1());
		String selection="select a.name as name from T_EC_ADDR a where a.TERMINAL_ID = ?";
		Cursor cursor = mDb.rawQuery(selection, new String[]{terminalid});
		// The fixed placeholder name is returned unchanged when no row matches.
		String name = "未知";
		if(cursor.moveToNext()) {
			name = cursor.getString(cursor.getColumnIndex("name"));
		}
		cursor.close();
		return name;
	}
}
