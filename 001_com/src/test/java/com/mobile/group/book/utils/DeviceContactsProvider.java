/*
 * Acts as the device's contacts provider for tests, using one in-memory SQLite database. The first
 * path segment of each URI names the table, and selections and projections pass straight to
 * SQLite. Inserts into raw_contacts and data are patched afterwards, so data rows carry
 * contact_id, display_name and sort_key_alt taken from their raw contact. Deleting raw contacts
 * also deletes their data rows. addContact builds a named contact with one mobile number, and
 * count reads a table's row count.
 */
package com.mobile.group.book.utils;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The phone's contacts provider for tests: raw_contacts, data and groups in one SQLite database,
 * answering the selections the code sends. A data row takes contact_id and display_name from its
 * raw contact (contact_id = raw contact id), sort_key_alt its name; phone_lookup/NUMBER finds contacts by
 * phone number.
 */
public class DeviceContactsProvider extends ContentProvider {

	/**
	 * Public so tests can read and seed the tables directly.
	 */
	public SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// create(null) opens an in-memory database, so the contacts last only as long as this
		// provider object.
		db = SQLiteDatabase.create(null);
		db.execSQL("create table raw_contacts (_id integer primary key autoincrement, contact_id integer,"
				+ " aggregation_mode integer, deleted integer default 0)");
		// data1 to data14 are added as text by the loop below; data15 is a blob.
		StringBuilder data = new StringBuilder("create table data (_id integer primary key autoincrement,"
				+ " raw_contact_id integer, contact_id integer, display_name text, sort_key_alt text, mimetype text, data15 blob");
		for (int i = 1; i <= 14; i++) {
			data.append(", data").append(i).append(" text");
		}
		db.execSQL(data.append(")").toString());
		db.execSQL("create table groups (_id integer primary key autoincrement, title text, deleted integer default 0)");
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		// Spaces and dashes are stripped from the stored number only, not from the looked-up one:
		// stored "139 0000 0007" matches a lookup of 13900000007.
		if (table(uri).equals("phone_lookup")) {
			return db.rawQuery("select distinct contact_id as _id, display_name from data where mimetype = ?"
					+ " and replace(replace(data1, ' ', ''), '-', '') = ?", new String[]{
					ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment()});
		}
		return db.query(table(uri), projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		// insertOrThrow throws on a constraint failure instead of returning -1.
		long id = db.insertOrThrow(table, "_id", values);
		if (table.equals("raw_contacts")) {
			// A raw contact is its own contact: contact_id is set to the new _id.
			db.execSQL("update raw_contacts set contact_id = _id where _id = ?", new Object[]{id});
		} else if (table.equals("data")) {
			// After every data insert, all rows of that raw contact copy contact_id and the
			// StructuredName row's data1. Rows inserted before the name row get display_name once
			// the name arrives; until then it is null.
			db.execSQL("update data set contact_id = raw_contact_id, display_name = (select n.data1 from data n"
					+ " where n.raw_contact_id = data.raw_contact_id and n.mimetype = ?) where raw_contact_id = ?",
					new Object[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
							values.getAsString("raw_contact_id")});
			// sort_key_alt simply repeats display_name.
			db.execSQL("update data set sort_key_alt = display_name where raw_contact_id = ?",
					new Object[]{values.getAsString("raw_contact_id")});
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(table(uri), values, selection, args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// Data rows go first, because once the raw contacts are deleted the subquery can no longer
		// find them. The selection is spliced in, so it must name raw_contacts columns.
		if (table(uri).equals("raw_contacts")) {
			db.delete("data", "raw_contact_id in (select _id from raw_contacts where " + selection + ")", args);
		}
		return db.delete(table(uri), selection, args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** A contact as the phone's own contacts app saves it: a raw contact with a name and a mobile number. */
	public long addContact(String name, String number) {
		// The name row is inserted before the phone row, so the phone row gets display_name at
		// once. values is reused: data1 is overwritten with the number, and data2 marks it mobile.
		long rawContactId = ContentUris.parseId(insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues values = new ContentValues();
		values.put("raw_contact_id", rawContactId);
		values.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		values.put("data1", name);
		insert(ContactsContract.Data.CONTENT_URI, values);
		values.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		values.put("data1", number);
		values.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		insert(ContactsContract.Data.CONTENT_URI, values);
		return rawContactId;
	}

	public int count(String table) {
		// The table name is spliced into the SQL as given.
		Cursor cursor = db.rawQuery("select count(*) from " + table, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}
}
