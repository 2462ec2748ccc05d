/*
 * Lists public contacts on two levels. With no arguments it shows all contact types, and with a
 * "TYPE" argument it shows the entries under that type. Tapping a type hands its name to the host
 * activity's initFragment, and tapping an entry opens its detail screen by _id. The cursor is
 * queried when the activity is created and closed when the view is destroyed.
 */
package com.mobile.group.book.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.mobile.group.book.R;
import com.mobile.group.book.activity.ContactsPublicActivity;
import com.mobile.group.book.activity.PublicContactsDetailActivity;
import com.mobile.group.book.adapter.ContactPublicAdapter;
import com.mobile.group.book.database.PublicContactsDao;

public class ContactPublicFragment extends ListFragment{
    
    /**
     * True for the top-level type list; it becomes false as soon as any arguments are present.
     */
    private boolean isFirst = true;
    
    private ContactsPublicActivity mActivity;
    
    
    public static final int REQUESTCODE = 301;
    
    private ContactPublicAdapter adapter;
    
    private String typeName;
    
    private Cursor mCursor;
    
    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the host is not a ContactsPublicActivity.
        mActivity = (ContactsPublicActivity) activity;
        super.onAttach(activity);
    }
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setBackgroundResource(R.color.white);
        if (getArguments()!=null) {
            isFirst = false;
            typeName = getArguments().getString("TYPE");
        }
        // This already runs on the UI thread, so the Runnable runs at once and the query runs on
        // the main thread.
        mActivity.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                Cursor cursor = null;
                if (isFirst) {
                    cursor = PublicContactsDao.getIntance(mActivity).queryAllType();
                } else {
                    cursor = PublicContactsDao.getIntance(mActivity).queryChildByType(typeName);
                }
                mCursor = cursor;
                adapter = new ContactPublicAdapter(getActivity(), cursor);
                setListAdapter(adapter);
            }
        });
    }
    
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closing here pairs with the query in onActivityCreated, which runs again if the view is
        // recreated.
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (isFirst) {
            Cursor cursor = (Cursor) adapter.getItem(position);
            // The type column value becomes the "TYPE" argument used by the child level.
            String typeName = cursor.getString(cursor.getColumnIndex("type"));
            mActivity.initFragment(typeName);
        } else {
            Cursor cursor = (Cursor) adapter.getItem(position);
            String personId = cursor.getString(cursor.getColumnIndex("_id"));
            Bundle bundle = new Bundle();
            bundle.putString("_id", personId);
            Intent intent = new Intent(mActivity, PublicContactsDetailActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUESTCODE);
        }
    };
    
    
    
}
