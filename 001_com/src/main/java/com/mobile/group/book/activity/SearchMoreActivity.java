/*
 * Full result list for one search section, chosen by the "type" extra (0 phone contacts, 1 company
 * contacts, 2 public contacts), with the query text taken from "key". initView attaches the
 * matching adapter, runs the query on a new thread and swaps the cursor into that adapter on the
 * UI thread. The shared type field then tells onItemClick which adapter to read and which detail
 * screen to open for the tapped row.
 */
package com.mobile.group.book.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mobile.group.book.R;
import com.mobile.group.book.adapter.SearchCompanyAdapter;
import com.mobile.group.book.adapter.SearchPersonalAdapter;
import com.mobile.group.book.adapter.SearchPublicAdapter;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.database.PublicContactsDao;
import com.umeng.analytics.MobclickAgent;

public class SearchMoreActivity extends BaseActionBarActivity implements View.OnClickListener,
        android.widget.AdapterView.OnItemClickListener {

    private ListView mSearchListView;

    /**
     * Read once from the intent, defaulting to 0 when the extra is missing, then shared by
     * initView, the worker thread and onItemClick.
     */
    private int type;

    private SearchCompanyAdapter mSearchCompanyAdapter;

    private SearchPersonalAdapter mSearchPersonalAdapter;

    private SearchPublicAdapter mSearchPublicAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_more);
        initView();
    }

    /**
     * Uses the same sources as SearchActivity.search but without a row cap. Contacts get no limit
     * parameter and a localized name sort, while the DAOs get Integer.MAX_VALUE as their limit; an
     * unknown type returns null.
     */
    private Cursor search(int type, String queryStr) {
        Cursor cursor = null;
        switch (type) {
            case 0:
                ContentResolver cr = getContentResolver();
                Uri baseUri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI,
                        Uri.encode(queryStr));
                cursor = cr.query(baseUri, SearchActivity.CONTACTS_SUMMARY_PROJECTION,
                        null, null, Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
                break;
            case 1:
                cursor = ContactsDao.getIntance(this).searchCompanyData(queryStr,
                        Integer.MAX_VALUE);
                break;
            case 2:
                cursor = PublicContactsDao.getIntance(this).searchPublicContacts(queryStr,
                        Integer.MAX_VALUE);
                break;
        }
        return cursor;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // All three adapters are released, including the two that were never attached to the list.
        mSearchPersonalAdapter.changeCursor(null);
        mSearchCompanyAdapter.changeCursor(null);
        mSearchPublicAdapter.changeCursor(null);
    }

    private void initView() {
        // key holds the text SearchActivity read from its input field when the footer was tapped.
        final String queryStr = getIntent().getStringExtra("key");
        type = getIntent().getIntExtra("type", 0);
        initActionBar("全部搜索结果", 0);
        setBtnLeftOnClickListener(this);
        mSearchListView = (ListView)findViewById(R.id.search_list);
        mSearchListView.setOnItemClickListener(this);

        mSearchPersonalAdapter = new SearchPersonalAdapter(this, null);
        mSearchPublicAdapter = new SearchPublicAdapter(this, null);
        mSearchCompanyAdapter = new SearchCompanyAdapter(this, null);

        // Only the adapter for type is attached; with any other type the list gets no adapter at
        // all.
        switch (type) {
            case 0:
                mSearchListView.setAdapter(mSearchPersonalAdapter);
                break;
            case 1:
                mSearchListView.setAdapter(mSearchCompanyAdapter);
                break;
            case 2:
                mSearchListView.setAdapter(mSearchPublicAdapter);
                break;
        }
        // The query runs on a new thread so it stays off the main thread; the swap is posted back
        // with runOnUiThread because adapters and views must be changed on the UI thread.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                final Cursor cursor = search(type, queryStr);
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        switch (type) {
                            case 0:
                                mSearchPersonalAdapter.swapCursor(cursor);
                                break;
                            case 1:
                                mSearchCompanyAdapter.swapCursor(cursor);
                                break;
                            case 2:
                                mSearchPublicAdapter.swapCursor(cursor);
                                break;
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title_left:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
        // This list has no footer, so every position maps directly to a cursor row.
        switch (type) {
            case 0:
                Cursor perCur = (Cursor) mSearchPersonalAdapter.getItem(position);
                perCur.moveToPosition(position);
                String number = perCur.getString(perCur
                        .getColumnIndex(Phone.NUMBER));
                int contactId = ContactsDao
                        .getContactIDFromNumber(number, this);
                Intent it = new Intent(this, LocalContactsDetailActivity.class);
                it.putExtra("id", contactId + "");
                startActivity(it);
                break;
            case 1:
                Cursor comCur = (Cursor) mSearchCompanyAdapter.getItem(position);
                comCur.moveToPosition(position);
                String _id = comCur.getString(comCur
                        .getColumnIndexOrThrow("_id"));
                Intent it2 = new Intent();
                it2.setClass(this, ContactsDetailActivity.class);
                // Unlike SearchActivity, no parentId extra is sent for a company contact here.
                it2.putExtra("id", _id);
                startActivity(it2);
                break;
            case 2:
                Cursor pubCur = (Cursor) mSearchPublicAdapter.getItem(position);
                pubCur.moveToPosition(position);
                _id = pubCur.getString(pubCur
                        .getColumnIndexOrThrow("_id"));
                Intent it3 = new Intent();
                it3.setClass(this, PublicContactsDetailActivity.class);
                it3.putExtra("_id", _id);
                startActivity(it3);
                break;
        }
    }

}
