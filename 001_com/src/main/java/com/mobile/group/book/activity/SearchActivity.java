/*
 * Live search screen that queries three sources as the user types: phone contacts through the
 * contacts provider, company contacts through ContactsDao, and public contacts through
 * PublicContactsDao. Each text change clears the three adapters and hides every section. The input
 * is then stripped by replaceSQLChar, and a search is posted 500 ms later on the main-thread
 * handler, cancelling any search still pending. search fills each section with at most 10 rows and
 * shows only the sections that returned rows; DotCursorLoader and the LoaderCallbacks methods
 * apply the same per-section update for one source at a time. Tapping a row opens its detail
 * screen, and tapping a section's footer opens SearchMoreActivity with the section type and the
 * typed text.
 */
package com.mobile.group.book.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.adapter.SearchCompanyAdapter;
import com.mobile.group.book.adapter.SearchPersonalAdapter;
import com.mobile.group.book.adapter.SearchPublicAdapter;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.database.PublicContactsDao;
import com.mobile.group.book.fragment.SimpleCursorLoader;
import com.mobile.group.book.widget.NoScrollListView;
import com.umeng.analytics.MobclickAgent;

public class SearchActivity extends BaseActionBarActivity implements TextWatcher,
        android.widget.AdapterView.OnItemClickListener, View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Columns read from the phone filter query; onItemClick reads NUMBER from these rows, and
     * SearchMoreActivity reuses the same array for its full contact list.
     */
    public static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
            Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID
    };

    /**
     * Each section is a list plus a title text; the lists start GONE and are shown only when their
     * cursor has at least one row.
     */
    private NoScrollListView mPersonListView, mCompanyListView, mPublicListView;

    /**
     * Footer rows appended after the cursor rows of each list; a tap on one opens
     * SearchMoreActivity for that section.
     */
    private TextView mCompanyFooterView, mPublicFooterView, mPersonalFooterView;

    private EditText mSearchInput;

    private LinearLayout mProgressLayout;

    private SearchCompanyAdapter mCompanyAdapter;

    private SearchPersonalAdapter mPersonAdapter;

    private SearchPublicAdapter mPublicAdapter;

    private TextView mPersonalText, mPublicText, mCompanyText;

    private ImageView mSearchIcon;

    /**
     * Created when the activity is constructed on the main thread, so the searches posted to it
     * run on the main thread too.
     */
    final Handler handler = new Handler();

    /**
     * The last search posted to handler, kept so the next keystroke can remove it before it runs;
     * null until the first non-empty input.
     */
    Runnable delayedAction = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initView();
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
        // A search still posted would reopen cursors after they are closed here.
        handler.removeCallbacksAndMessages(null);
        mPersonAdapter.changeCursor(null);
        mCompanyAdapter.changeCursor(null);
        mPublicAdapter.changeCursor(null);
    }

    private void initView() {
        initActionBar("搜索", 0);
        // Routes the action bar's left button to onClick, which finishes the activity.
        setBtnLeftOnClickListener(this);

        mPersonalFooterView = new TextView(this);
        // Padding values are in pixels: 25 above and below each footer text.
        mPersonalFooterView.setPadding(0, 25, 0, 25);
        mPersonalFooterView.setGravity(Gravity.CENTER);
        mPersonalFooterView.setText("点击查看本地更多结果");
        mCompanyFooterView = new TextView(this);
        mCompanyFooterView.setPadding(0, 25, 0, 25);
        mCompanyFooterView.setGravity(Gravity.CENTER);
        mCompanyFooterView.setText("点击查看单位更多结果");
        mPublicFooterView = new TextView(this);
        mPublicFooterView.setPadding(0, 25, 0, 25);
        mPublicFooterView.setGravity(Gravity.CENTER);
        mPublicFooterView.setText("点击查看公共更多结果");
        mProgressLayout = (LinearLayout) findViewById(R.id.progress_layout);
        mSearchInput = (EditText) findViewById(R.id.search_input);

        mPersonListView = (NoScrollListView) findViewById(R.id.person_list);
        mPersonListView.setOnItemClickListener(this);
        // The footer is added before setAdapter further down, and no header is ever added, so list
        // positions and cursor rows line up from 0 and the footer sits at position count.
        mPersonListView.addFooterView(mPersonalFooterView);
        mPersonListView.setVisibility(View.GONE);

        mPublicListView = (NoScrollListView) findViewById(R.id.public_list);
        mPublicListView.setOnItemClickListener(this);
        mPublicListView.addFooterView(mPublicFooterView);
        mPublicListView.setVisibility(View.GONE);

        mCompanyListView = (NoScrollListView) findViewById(R.id.company_list);
        mCompanyListView.setOnItemClickListener(this);
        mCompanyListView.addFooterView(mCompanyFooterView);
        mCompanyListView.setVisibility(View.GONE);

        mSearchInput.addTextChangedListener(this);
        // Adapters start with no cursor; search or onLoadFinished supplies one later.
        mPersonAdapter = new SearchPersonalAdapter(this, null);
        mPublicAdapter = new SearchPublicAdapter(this, null);
        mCompanyAdapter = new SearchCompanyAdapter(this, null);

        mPersonListView.setAdapter(mPersonAdapter);
        mPublicListView.setAdapter(mPublicAdapter);
        mCompanyListView.setAdapter(mCompanyAdapter);

        mSearchIcon = (ImageView) findViewById(R.id.seacch_icon);
        mPersonalText = (TextView) findViewById(R.id.personal_text);
        mPublicText = (TextView) findViewById(R.id.public_text);
        mCompanyText = (TextView) findViewById(R.id.company_text);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Every change re-reads the whole field rather than only the range described by start,
        // before and count.
        final String newText = s.toString();
        final String newFilter = replaceSQLChar(newText);

        // Reset the screen before deciding anything: the progress layout shows, each adapter drops
        // its cursor, and every section plus the search icon is hidden, so results for the
        // previous text never stay on screen during the 500 ms wait.
        mProgressLayout.setVisibility(View.VISIBLE);
        mPersonAdapter.changeCursor(null);
        mCompanyAdapter.changeCursor(null);
        mPublicAdapter.changeCursor(null);
        mPersonalText.setVisibility(View.GONE);
        mPersonListView.setVisibility(View.GONE);
        mSearchIcon.setVisibility(View.GONE);
        mCompanyText.setVisibility(View.GONE);
        mCompanyListView.setVisibility(View.GONE);
        mPublicText.setVisibility(View.GONE);
        mPublicListView.setVisibility(View.GONE);

        // Emptiness is tested after stripping, so input made only of stripped characters, such as
        // "%%", counts as empty: the pending search is removed and the search icon returns instead
        // of the progress layout.
        if (TextUtils.isEmpty(newFilter)) {
            if (delayedAction != null) {
                handler.removeCallbacks(delayedAction);
            }
            mSearchIcon.setVisibility(View.VISIBLE);
            mProgressLayout.setVisibility(View.GONE);
        } else {
            // Cancel any pending search task
            if (delayedAction != null) {
                handler.removeCallbacks(delayedAction);
            }
            // Post the search query action
            delayedAction = new Runnable() {
                public void run() {
                    search(newFilter);
                }
            };
            handler.postDelayed(delayedAction, 500);
        }

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Runs all three queries on the calling thread, which is the main thread when posted by the
     * handler. isPrgrress counts the sections with no rows; the progress layout is hidden here
     * once all three queries have run.
     */
    private void search(String queryStr) {
        ContentResolver cr = getContentResolver();
        // The query is URI-encoded and appended as a path segment of the phone filter URI, so the
        // provider itself does the matching.
        Uri baseUri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(queryStr));
        // The limit query parameter asks the provider for at most 10 rows, matching the 10 passed
        // to the two DAO searches below.
        baseUri = baseUri.buildUpon().appendQueryParameter("limit", "10").build();
        Cursor localCursor = cr.query(baseUri, CONTACTS_SUMMARY_PROJECTION, null, null,
                Phone.DISPLAY_NAME + "  ASC");

        Cursor companyCursor = ContactsDao.getIntance(this).searchCompanyData(queryStr,
                10);

        Cursor publicCursor = PublicContactsDao.getIntance(this).searchPublicContacts(queryStr,
                10);

        int isPrgrress = 0;
        // A section is shown only for a non-null cursor with at least one row; a null cursor and
        // an empty one are treated alike.
        if (localCursor != null && localCursor.getCount() > 0) {
            mPersonalText.setVisibility(View.VISIBLE);
            mPersonListView.setVisibility(View.VISIBLE);
        } else {
            isPrgrress++;
            mPersonalText.setVisibility(View.GONE);
            mPersonListView.setVisibility(View.GONE);
        }
        if (companyCursor != null && companyCursor.getCount() > 0) {
            mCompanyText.setVisibility(View.VISIBLE);
            mCompanyListView.setVisibility(View.VISIBLE);
        } else {
            isPrgrress++;
            mCompanyText.setVisibility(View.GONE);
            mCompanyListView.setVisibility(View.GONE);
        }
        if (publicCursor != null && publicCursor.getCount() > 0) {
            mPublicText.setVisibility(View.VISIBLE);
            mPublicListView.setVisibility(View.VISIBLE);
        } else {
            isPrgrress++;
            mPublicText.setVisibility(View.GONE);
            mPublicListView.setVisibility(View.GONE);
        }
        // Hidden only after all three queries have run and every section's visibility has been
        // set.
        mProgressLayout.setVisibility(View.GONE);
        // onTextChanged already cleared each adapter with changeCursor(null), so each swap here
        // installs the new cursor in place of null; each adapter is given the query string before
        // its new cursor.
        mPersonAdapter.setQueryStr(queryStr);
        mPersonAdapter.swapCursor(localCursor);
        mCompanyAdapter.setQueryStr(queryStr);
        mCompanyAdapter.swapCursor(companyCursor);
        mPublicAdapter.setQueryStr(queryStr);
        mPublicAdapter.swapCursor(publicCursor);
    }

    // Removes characters that could break the SQL filter
    public static String replaceSQLChar(String str) {
        // Example: "O'Brien (work)" becomes "OBrien work". Letters, digits and spaces are kept,
        // and each listed character is removed wherever it appears.
        return str.replace("'", "").replace(";", "").replace(",", "").replace("?", "")
                .replace("<", "").replace(">", "").replace("(", "").replace(")", "")
                .replace("@", "").replace("=", "").replace("+", "").replace("*", "")
                .replace("&", "").replace("#", "").replace("%", "").replace("$", "");
    }

    /**
     * Loads one section's cursor: type 0 queries phone contacts, 1 company contacts and 2 public
     * contacts, each capped at 10 rows; any other type yields null.
     */
    public static final class DotCursorLoader extends SimpleCursorLoader {

        /**
         * Query and type are fixed at construction; onLoadFinished reads both back to know which
         * section to update and which query to hand to its adapter.
         */
        private String query;

        private int type;

        private Context context;

        public DotCursorLoader(Context context, String query, int type) {
            super(context);
            this.context = context;
            this.query = query;
            this.type = type;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = null;
            switch (type) {
                case 0:
                    ContentResolver cr = context.getContentResolver();
                    Uri baseUri = Uri
                            .withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(query));
                    // Here the 10-row cap is appended to the sort order as LIMIT 10, whereas
                    // search uses the limit query parameter instead.
                    cursor = cr.query(baseUri, CONTACTS_SUMMARY_PROJECTION, null, null,
                            Phone.DISPLAY_NAME + "  ASC LIMIT 10");
                    break;
                case 1:
                    cursor = ContactsDao.getIntance(context).searchCompanyData(query,
                            10);
                    break;
                case 2:
                    cursor = PublicContactsDao.getIntance(context).searchPublicContacts(
                            query, 10);
                    break;
            }
            return cursor;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader id doubles as the section type, so ids are expected to be 0, 1 or 2, and args
        // must be non-null and carry the query under "query".
        return new DotCursorLoader(this, args.getString("query"), id);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> baseLoader, Cursor cursor) {
        // The cast holds because onCreateLoader creates only DotCursorLoader; each case repeats
        // search's per-section update for the loader's type but leaves the progress layout
        // untouched.
        DotCursorLoader loader = (DotCursorLoader) baseLoader;
        switch (loader.type) {
            case 0:
                if (cursor != null && cursor.getCount() > 0) {
                    mPersonalText.setVisibility(View.VISIBLE);
                    mPersonListView.setVisibility(View.VISIBLE);
                } else {
                    mPersonalText.setVisibility(View.GONE);
                    mPersonListView.setVisibility(View.GONE);
                }
                mPersonAdapter.setQueryStr(loader.query);
                mPersonAdapter.swapCursor(cursor);
                break;
            case 1:
                if (cursor != null && cursor.getCount() > 0) {
                    mCompanyText.setVisibility(View.VISIBLE);
                    mCompanyListView.setVisibility(View.VISIBLE);
                } else {
                    mCompanyText.setVisibility(View.GONE);
                    mCompanyListView.setVisibility(View.GONE);
                }
                mCompanyAdapter.setQueryStr(loader.query);
                mCompanyAdapter.swapCursor(cursor);
                break;
            case 2:
                if (cursor != null && cursor.getCount() > 0) {
                    mPublicText.setVisibility(View.VISIBLE);
                    mPublicListView.setVisibility(View.VISIBLE);
                } else {
                    mPublicText.setVisibility(View.GONE);
                    mPublicListView.setVisibility(View.GONE);
                }
                mPublicAdapter.setQueryStr(loader.query);
                mPublicAdapter.swapCursor(cursor);
                break;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> baseLoader) {
        // Drops the reset loader's cursor from the matching adapter only, leaving the other
        // sections as they are.
        DotCursorLoader loader = (DotCursorLoader) baseLoader;
        switch (loader.type) {
            case 0:
                mPersonAdapter.swapCursor(null);
                break;
            case 1:
                mCompanyAdapter.swapCursor(null);
                break;
            case 2:
                mPublicAdapter.swapCursor(null);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
        // A position past the cursor rows is the footer, which opens the full result list
        switch (adapter.getId()) {
            case R.id.person_list:
                Cursor perCur = (Cursor) mPersonAdapter.getItem(position);
                if (perCur != null) {
                    // Reads Phone.NUMBER at the tapped row and resolves the contact id for that
                    // number, which LocalContactsDetailActivity receives as a string under "id".
                    if (position == 0 || position < perCur.getCount()) {
                        perCur.moveToPosition(position);
                        String number = perCur.getString(perCur
                                .getColumnIndex(Phone.NUMBER));
                        int contactId = ContactsDao
                                .getContactIDFromNumber(number, this);
                        Intent it = new Intent(this, LocalContactsDetailActivity.class);
                        it.putExtra("id", contactId + "");
                        startActivity(it);
                    } else {
                        // The footer sends type 0 and the raw text of the input field, not the
                        // stripped filter, as "key".
                        Intent intent = new Intent(this, SearchMoreActivity.class);
                        intent.putExtra("type", 0);
                        intent.putExtra("key", mSearchInput.getText().toString());
                        startActivity(intent);
                    }
                }
                break;
            case R.id.company_list:
                Cursor comCur = (Cursor) mCompanyAdapter.getItem(position);
                if (comCur != null) {
                    if (position < comCur.getCount()) {
                        comCur.moveToPosition(position);
                        // getColumnIndexOrThrow throws IllegalArgumentException if the company
                        // cursor has no _id column.
                        String _id = comCur.getString(comCur
                                .getColumnIndexOrThrow("_id"));
                        Intent it = new Intent();
                        it.setClass(this, ContactsDetailActivity.class);
                        it.putExtra("id", _id);
                        it.putExtra("parentId", "-2");
                        startActivity(it);
                    } else {
                        // Type 1 selects the company query in SearchMoreActivity.
                        Intent intent = new Intent(this, SearchMoreActivity.class);
                        intent.putExtra("type", 1);
                        intent.putExtra("key", mSearchInput.getText().toString());
                        startActivity(intent);
                    }
                }

                break;
            case R.id.public_list:
                Cursor pubCur = (Cursor) mPublicAdapter.getItem(position);
                if (pubCur != null) {
                    if (position == 0 || position < pubCur.getCount()) {
                        pubCur.moveToPosition(position);
                        String _id = pubCur.getString(pubCur
                                .getColumnIndexOrThrow("_id"));
                        Intent it = new Intent();
                        // PublicContactsDetailActivity takes the row id under "_id", unlike the
                        // "id" key used by the other two detail screens.
                        it.setClass(this, PublicContactsDetailActivity.class);
                        it.putExtra("_id", _id);
                        startActivity(it);
                    } else {
                        // Type 2 selects the public contacts query in SearchMoreActivity.
                        Intent intent = new Intent(this, SearchMoreActivity.class);
                        intent.putExtra("type", 2);
                        intent.putExtra("key", mSearchInput.getText().toString());
                        startActivity(intent);
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the action bar's left button is handled; it closes the screen.
        switch (v.getId()) {
            case R.id.btn_title_left:
                finish();
                break;
        }
    }

}
