/*
 * Lists either news messages (type 1, the default) or system messages (type 2) stored by
 * ChatMessageDao, in a pull-to-refresh list. Rows are read in pages through serData, which appends
 * to dataList and advances minId so each later pull fetches the next page. A broadcast receiver,
 * live from onCreate to onDestroy, reacts to incoming "ott_online" pushes by reloading the latest
 * rows into the front of the list. Opening the screen and each push marks this type's messages as
 * read. The right action bar button deletes every stored message of the type and empties the list.
 */
package com.mobile.group.book.ott.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mobile.group.book.R;
import com.mobile.group.book.activity.BaseHttpActivity;
import com.mobile.group.book.bean.SystemChatInfo;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.ott.adapter.SystemChatAdapter;
import com.mobile.group.book.ott.database.ChatMessageDao;
import com.mobile.group.book.ott.types.Message;
import com.mobile.group.book.ott.types.PushMessage;
import com.mobile.group.book.ott.widget.refresh.PullRefreshRecyclerView;
import com.mobile.group.book.ott.widget.refresh.RefreshLayout;
import com.mobile.group.book.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class SystemChatActivity extends BaseHttpActivity {
    /**
     * Page size constant; the other read in serData asks for 100 rows.
     */
    public static final int LIMITNUM = 5;

    private PullRefreshRecyclerView mPullRefreshRecyclerView;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private SystemChatAdapter mSystemChatAdapter;

    /**
     * Shared by reference with the adapter, so changes here show after a notify call.
     */
    private List<SystemChatInfo> dataList = new ArrayList<SystemChatInfo>();

    private int type;
    /**
     * Starts at 0 and becomes the _id of the last row read by serData, the paging position for the
     * next query.
     */
    private long minId = 0;

    private ChatReceiver mChatReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_chat_activity);

        // Any value other than 2 is treated as news in the title; the DAO receives the raw value.
        type = getIntent().getIntExtra("type", 1);
        actionBarParse();

        mPullRefreshRecyclerView = (PullRefreshRecyclerView) findViewById(R.id.data_list);

        mRecyclerView = (RecyclerView) mPullRefreshRecyclerView.getRefreshView();
        mSystemChatAdapter = new SystemChatAdapter(this, dataList);
        // reverseLayout is true, so index 0 is drawn at the bottom and later indexes stack upward.
        mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mSystemChatAdapter);
        mRecyclerView.setHasFixedSize(true);


        serData();
        // With the reversed layout, position 0 is the bottom row, so the screen opens at the
        // bottom of the list.
        mLinearLayoutManager.scrollToPosition(0);
        initPullRefreshRecyclerView();
        // Done after the first load so the rows just shown count as read.
        ChatMessageDao.getIntance(SystemChatActivity.this).updateNewsReadStatus(type);


        registerBroadcastReceiver();
    }

    private void registerBroadcastReceiver() {
        // The null check keeps a second call from registering a second receiver; onDestroy resets
        // it to null.
        if (mChatReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("ott_online");
            filter.addAction("ott_offline");
            filter.addAction("ott_close");
            filter.addAction("ott_open");
            filter.addAction("ott_error");
            filter.addAction("RefreshData");
            mChatReceiver = new ChatReceiver();
            registerReceiver(mChatReceiver, filter);
        }
    }

    private void actionBarParse() {
        //设置导航栏标题
        String title = "新闻消息";
        if (type == 2) {
            title = "系统消息";
        }
        initCustomActionBar(title, null, 0, "清空");
        //导航栏右键监听
        setTextRightOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Deletes from the database first, then empties the in-memory list, so a later
                // refresh reads no old rows.
                ChatMessageDao.getIntance(SystemChatActivity.this).delSystemChat(type);
                dataList.clear();
                mSystemChatAdapter.setDataList(dataList);
                mSystemChatAdapter.notifyDataSetChanged();
                mSystemChatAdapter.notifyItemInserted(0);
                ToastUtil.showShortToast(SystemChatActivity.this, "清空成功");
            }
        });

        //导航栏左键监听
        setBtnLeftOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

    }

    /**
     * Each pull appends another page from minId onward and then ends the refresh animation; the
     * other callbacks do nothing.
     */
    private void initPullRefreshRecyclerView() {
        mPullRefreshRecyclerView.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                serData();
                mSystemChatAdapter.setDataList(dataList);
                mSystemChatAdapter.notifyDataSetChanged();
                mSystemChatAdapter.notifyItemInserted(0);

                mPullRefreshRecyclerView.refreshOver();
            }

            @Override
            public void otherOperation() {

            }

            @Override
            public void onRefreshOver() {

            }

            @Override
            public void onPullDown(float paramAnonymousFloat) {

            }
        });
    }

    /**
     * Appends rather than replaces, so repeated calls grow dataList page by page.
     */
    private void serData(int... limitNum) {
        Cursor mCursor = null;
        if (limitNum == null) {
            mCursor = ChatMessageDao.getIntance(SystemChatActivity.this).getSystemChatInfo(minId, LIMITNUM, type);
        } else {
            mCursor = ChatMessageDao.getIntance(SystemChatActivity.this).getSystemChatInfo(minId, 100, type);
        }
        while (mCursor.moveToNext()) {
            String _id = mCursor.getString(mCursor.getColumnIndex("_id"));
            String time = mCursor.getString(mCursor.getColumnIndex("CREATED"));
            String title = mCursor.getString(mCursor.getColumnIndex("ALERT"));
            String logo = mCursor.getString(mCursor.getColumnIndex("EVENT_TYPE"));
            String desc = mCursor.getString(mCursor.getColumnIndex("CONTENT"));

            SystemChatInfo mSystemChatInfo = new SystemChatInfo();

            // _id must be numeric or parseLong throws; after the loop minId holds the last row's
            // id.
            minId = Long.parseLong(_id);

            mSystemChatInfo.setId(_id);
            mSystemChatInfo.setTime(time);
            mSystemChatInfo.setLogo(logo);
            mSystemChatInfo.setTitle(title);
            mSystemChatInfo.setDesc(desc);

            dataList.add(mSystemChatInfo);

        }
        mCursor.close();
    }

    @Override
    protected void onDestroy() {
        if (mChatReceiver != null) {
            unregisterReceiver(mChatReceiver);
            mChatReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Of the actions registered, only "ott_online" is acted on.
     */
    class ChatReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ott_online".equals(action)) {
                List<PushMessage> mPushMessageList = intent.getParcelableArrayListExtra("ott_online");
                if (mPushMessageList.size() > 0) {
                    // Only the first push in the list is parsed; more in one broadcast are ignored
                    // here.
                    PushMessage msg = mPushMessageList.get(0);
                    try {
                        Message temp = ParseUtils.parseMessage(msg.getMsg());
                        // Any push of event type "news" or "sysmsg" triggers a reload, even if it
                        // belongs to the other type than this screen shows.
                        if (temp.getEventType().equals("news") || temp.getEventType().equals("sysmsg")) {
                            Cursor mCursor = null;

                            // Rows come from the database, not from the push, so the message must
                            // already be stored when the broadcast arrives.
                            mCursor = ChatMessageDao.getIntance(SystemChatActivity.this).getLastestSystemData(type);

                            while (mCursor.moveToNext()) {
                                String _id = mCursor.getString(mCursor.getColumnIndex("_id"));
                                String time = mCursor.getString(mCursor.getColumnIndex("CREATED"));
                                String title = mCursor.getString(mCursor.getColumnIndex("ALERT"));
                                String logo = mCursor.getString(mCursor.getColumnIndex("EVENT_TYPE"));
                                String desc = mCursor.getString(mCursor.getColumnIndex("CONTENT"));

                                SystemChatInfo mSystemChatInfo = new SystemChatInfo();

                                mSystemChatInfo.setId(_id);
                                mSystemChatInfo.setTime(time);
                                mSystemChatInfo.setLogo(logo);
                                mSystemChatInfo.setTitle(title);
                                mSystemChatInfo.setDesc(desc);

                                // Each row goes to index 0, so rows read later end up in front of
                                // earlier ones, the bottom of the reversed list.
                                dataList.add(0, mSystemChatInfo);
                            }
                            mCursor.close();
                            mSystemChatAdapter.notifyDataSetChanged();
                            mSystemChatAdapter.notifyItemInserted(0);
                            // The screen is open, so newly arrived messages are marked read at
                            // once.
                            ChatMessageDao.getIntance(SystemChatActivity.this).updateNewsReadStatus(type);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
