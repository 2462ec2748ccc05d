/*
 * Keeps one in-memory SQLite database in a static field, which onCreate creates, so that tests can
 * add contacts with the static addContact. query sends data/phones URIs, with or without a filter
 * segment, to the phone rows of the data table, and phone_lookup/<number> to an exact number
 * match. Every other URI uses the table named by its first path segment. insert adds any column it
 * has not seen yet before writing the row.
 */
package com.mobile.group.book;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * The phone's address book for the tests: raw_contacts, data and groups as SQLite tables that take
 * whatever columns are written, plus the phone filter the search screens query.
 */
public class PhoneBookProvider extends ContentProvider {
	/**
	 * onCreate must run before addContact or the resolver calls, and each onCreate replaces this
	 * with a new empty database.
	 */
	public static SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, so nothing is kept between provider instances.
		db = SQLiteDatabase.create(null);
		db.execSQL("create table raw_contacts (_id integer primary key)");
		// Only the columns the query paths read are declared; insert adds any others on demand.
		db.execSQL("create table data (_id integer primary key, raw_contact_id text, contact_id text, mimetype text,"
				+ " data1 text, data2 text, data13 text, data15 blob, display_name text, sort_key_alt text)");
		db.execSQL("create table groups (_id integer primary key, title text)");
		return true;
	}

	/** A contact with one mobile number, as the phone's own contacts app stores it. */
	public static long addContact(String name, String number) {
		// The new raw_contacts row id becomes both raw_contact_id and contact_id of the two data
		// rows.
		long id = db.insert("raw_contacts", null, new ContentValues());
		ContentValues v = new ContentValues();
		v.put("raw_contact_id", id);
		v.put("contact_id", id);
		v.put("display_name", name);
		v.put("mimetype", "vnd.android.cursor.item/name");
		v.put("data1", name);
		db.insert("data", null, v);
		// The same values are reused, so the phone row keeps display_name and the ids, which the
		// name filter and phone_lookup read from it.
		v.put("mimetype", "vnd.android.cursor.item/phone_v2");
		v.put("data1", number);
		db.insert("data", null, v);
		return id;
	}

	private static String table(Uri uri) {
		// For example, a URI whose path is groups/5 gives the table groups.
		return uri.getPathSegments().get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<String> path = uri.getPathSegments();
		// Path size 2 is the plain phone list; size 4 is the filter form, where segment 3 is the
		// typed text.
		if (path.size() >= 2 && path.get(0).equals("data") && path.get(1).equals("phones")) {
			String where = "mimetype = 'vnd.android.cursor.item/phone_v2'";
			String[] whereArgs = null;
			if (path.size() == 4) {
				// Phone.CONTENT_FILTER_URI: name or number contains the text
				where += " and (display_name like ? or data1 like ?)";
				// For example, the text 139 becomes '%139%', which matches either the name or the
				// number.
				whereArgs = new String[] { "%" + path.get(3) + "%", "%" + path.get(3) + "%" };
			}
			// The caller's selection is ANDed onto the phone condition, and its args are passed as
			// the query's arguments.
			if (selection != null) {
				where += " and (" + selection + ")";
				whereArgs = args;
			}
			// The limit query parameter becomes the SQL LIMIT; when it is absent it is null and
			// every row is returned.
			return db.query("data", projection, where, whereArgs, null, null, sortOrder,
					uri.getQueryParameter("limit"));
		}
		// Segment 1 is the number, which must equal data1 exactly; contact_id is returned under
		// the name _id.
		if (path.get(0).equals("phone_lookup")) {
			// PhoneLookup.CONTENT_FILTER_URI: the contacts owning this number
			return db.rawQuery("select contact_id as _id, display_name from data"
					+ " where mimetype = 'vnd.android.cursor.item/phone_v2' and data1 = ?", new String[] { path.get(1) });
		}
		return db.query(table(uri), projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		for (String key : values.keySet()) {
			Cursor c = db.rawQuery("select 1 from pragma_table_info(?) where name = ?", new String[] { table, key });
			boolean known = c.moveToFirst();
			c.close();
			if (!known) {
				db.execSQL("alter table " + table + " add column " + key);
			}
		}
		// Copies raw_contact_id into contact_id so rows inserted through the resolver are found by
		// phone_lookup, which selects contact_id.
		if (table.equals("data") && values.containsKey("raw_contact_id")) {
			values.put("contact_id", values.getAsString("raw_contact_id"));
		}
		// The returned URI is the insert URI with the new row id appended.
		return ContentUris.withAppendedId(uri, db.insert(table, null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete(table(uri), selection, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(table(uri), values, selection, args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
