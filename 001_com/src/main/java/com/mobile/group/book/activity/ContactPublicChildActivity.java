/*
 * Shows the public contacts of one type, named by the TYPE extra, as a list. initLoader starts a
 * ContactPublicChildActivityLoader for that type. onCreateLoader shows a progress dialog, and
 * onLoadFinished dismisses it before binding the cursor to a new adapter. Tapping a row opens its
 * detail screen for a result, and returned data sets a flag that the left button and Back report
 * to the caller as an empty Intent.
 */
package com.mobile.group.book.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.adapter.ContactPublicItemAdapter;
import com.umeng.analytics.MobclickAgent;

public class ContactPublicChildActivity extends BaseActionBarActivity
				implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	/**
	 * Identifies this screen's only loader in its LoaderManager; initLoader reuses a loader
	 * already registered under this id instead of creating one.
	 */
	private static final int LOADERID = 103;
	private static final int REQUESTCODE = 0x0302;
	
	private ListView mPersonList;
	private TextView displayName;
	
	private ContactPublicItemAdapter adapter = null;
	private Dialog dialog = null;
	private boolean localPersonIsChanged = false;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.fragment_contacts_public_child);
			
			// The TYPE extra is required here and again in onCreateLoader; without extras
			// getExtras() returns null and the call throws.
			super.initActionBar("公共", 0, 0, R.drawable.btn_search_white_selector);
			super.setBtnLeftOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (localPersonIsChanged) {
						Intent changeIntent = new Intent();
						setResult(RESULT_OK, changeIntent);
					} else {
						setResult(RESULT_OK);
					}
					finish();
				}
			});
			super.setBtnRightOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(
							ContactPublicChildActivity.this,
							SearchActivity.class));
				}
			});

			mPersonList = (ListView) this.findViewById(R.id.person_list);
			mPersonList.setBackgroundResource(R.color.white);
			displayName = (TextView) findViewById(R.id.displayName);
			displayName.setText(getIntent().getExtras().getString("TYPE"));
			getSupportLoaderManager().initLoader(LOADERID, null, this);
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	};

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets the result and finishes, and the key is then still passed to the base class.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (localPersonIsChanged) {
				Intent changeIntent = new Intent();
				setResult(RESULT_OK, changeIntent);
			} else {
				setResult(RESULT_OK);
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUESTCODE && data != null) {
			// Any result with data marks a contact as changed.
			localPersonIsChanged = true;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// adapter is assigned in onLoadFinished, the same place this listener is registered, so it
		// is set before any click arrives. The row's _id column is handed to the detail screen as
		// the _id extra.
		Cursor cursor = (Cursor) adapter.getItem(position);
		String id_ = cursor.getString(cursor.getColumnIndex("_id"));

		Bundle bundle = new Bundle();
		bundle.putString("_id", id_);

		Intent intent = new Intent();
		intent.setClass(this, PublicContactsDetailActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUESTCODE);
	}

	@SuppressLint("InflateParams")
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A new dialog is built each time a loader is created and kept in the field so
		// onLoadFinished can dismiss it.
		dialog = new Dialog(this, R.style.dialog);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View reNameView = inflater
				.inflate(R.layout.process_dialog, null);
		dialog.setContentView(reNameView);
		dialog.show();
		return new ContactPublicChildActivityLoader(this, this.getIntent()
				.getExtras().getString("TYPE"));
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		dialog.dismiss();
		// Each delivered cursor gets a fresh adapter rather than being swapped into the old one.
		adapter = new ContactPublicItemAdapter(this, data);
		mPersonList.setAdapter(adapter);
		mPersonList.setOnItemClickListener(this);
	}
}
