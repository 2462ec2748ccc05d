/*
 * Shows the recent chat conversations loaded from ChatGroupDao, reloads them on every resume and
 * when a REQUEST_CODE result arrives, and passes the total unread count to the hosting
 * MainTabActivity. A title-bar button toggles a popup menu that starts contact selection, a
 * meeting flow, a scanner, or the camera, and a captured photo is then handed to ShareActivity.
 * Swiping a row reveals a back view that removes the conversation from the list and sets its
 * delete flag. A receiver registered in onCreateView and unregistered in onDestroy shows or hides
 * a network-warning banner from connection broadcasts. onAttach must run before onCreateView,
 * which uses mainTabActivity.
 */
package com.mobile.group.book.ott.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.activity.BaseHttpFragment;
import com.mobile.group.book.activity.MainTabActivity;
import com.mobile.group.book.activity.SearchActivity;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.ott.activity.ChatActivity;
import com.mobile.group.book.ott.activity.NetworkExceptionActivity;
import com.mobile.group.book.ott.activity.ScanOneScanActivity;
import com.mobile.group.book.ott.activity.SelectContactsActivity;
import com.mobile.group.book.ott.activity.ShareActivity;
import com.mobile.group.book.ott.activity.SystemChatActivity;
import com.mobile.group.book.ott.adapter.ChatRecentAdapter;
import com.mobile.group.book.ott.database.ChatGroupDao;
import com.mobile.group.book.ott.types.ChatGroup;
import com.mobile.group.book.utils.Log;
import com.mobile.group.book.utils.ToastUtil;
import com.mobile.group.book.widget.swipelist.BaseSwipeListViewListener;
import com.mobile.group.book.widget.swipelist.RecyclerItemClickListener;
import com.mobile.group.book.widget.swipelist.SwipeListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRecentFragment extends BaseHttpFragment implements OnClickListener {

	/**
	 * Set in onAttach by a cast, so a host that is not a MainTabActivity throws
	 * ClassCastException; used as the Context for views and intents and as the target of setPop.
	 */
	private MainTabActivity mainTabActivity = null;

	private PopupWindow popupWindow;
	private SwipeListView recyclerView;
	private LinearLayoutManager linearLayoutManager;

	/**
	 * Replaced as a whole by refreshGroup and passed to the adapter; the click and delete handlers
	 * index it by adapter position, so it must stay in step with what the adapter shows.
	 */
	private List<ChatGroup> mGroupList = new ArrayList<ChatGroup>();
	private ChatRecentAdapter adapter;
	private View menuView = null;
	private ChatReceiver mChatReceiver;

	private TextView mTextView;
	/**
	 * Request code for the chat and system-message screens; onActivityResult reloads the list when
	 * it comes back.
	 */
	public static final int REQUEST_CODE = 839;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		mainTabActivity = ((MainTabActivity) activity);
		super.onAttach(activity);
	}

	/**
	 * For a HAND_SHAKE response the "channel_key" value is stored as the channel key; getString
	 * throws JSONException when the key is absent, and this method passes it on to its caller.
	 */
	@Override
	public void handle(HttpInterface code, String json) throws JSONException {
		super.handle(code, json);
		switch (code) {
		case HAND_SHAKE:
			JSONObject jo = new JSONObject(json);
			String access_key = jo.getString("channel_key");
			Preferences.saveChannelKey(mainTabActivity, access_key);
			break;
		default:
			break;
		}
	}

	private void initMsgActionBar(View mRootView) {
		TextView tvTitle = (TextView) mRootView.findViewById(R.id.tv_title);
		ImageButton ibAdd = ((ImageButton) mRootView.findViewById(R.id.btn_title_add));
		ibAdd.setImageResource(R.drawable.chat_recent_fragment_add_selector);
		mTextView = (TextView) mRootView.findViewById(R.id.network_exception);
		mTextView.setOnClickListener(this);
		ImageButton mSearch = ((ImageButton) mRootView.findViewById(R.id.btn_title_search));
		mSearch.setImageResource(R.drawable.btn_search_white_selector);

		tvTitle.setText("消息");
		mSearch.setOnClickListener(this);
		ibAdd.setOnClickListener(this);
	}

	/**
	 * The popup covers the whole screen, and a non-null background lets outside touches and the
	 * back key dismiss it. Taps on the root view around the items close it, and item taps go to
	 * onClick.
	 */
	private void initPopupWindow() {
		menuView = LayoutInflater.from(mainTabActivity).inflate(R.layout.chat_recent_fragment_menu_popup_window, null);
		popupWindow = new PopupWindow(menuView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		menuView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
		menuView.findViewById(R.id.scan_scan).setOnClickListener(this);
		menuView.findViewById(R.id.add_chat_group).setOnClickListener(this);
		menuView.findViewById(R.id.take_photo_to_share).setOnClickListener(this);
		menuView.findViewById(R.id.meeting).setOnClickListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mRootView = inflater.inflate(R.layout.chat_recent_fragment, null);
		recyclerView = (SwipeListView) mRootView.findViewById(R.id.chat_recent_data);
		linearLayoutManager = new LinearLayoutManager(mainTabActivity);
		adapter = new ChatRecentAdapter(mainTabActivity, this);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setAdapter(adapter);
		// The left offset is the screen width minus the delete width: a 1080 px screen with a 200
		// px delete width gives 880.
		recyclerView.setOffsetLeft(Preferences.getScreenWidth(getActivity()) - getResources().getDimensionPixelSize(R.dimen.chat_recent_delete_width));
		initMsgActionBar(mRootView);
		initPopupWindow();
		registerAvatorBroadCastReceiver();
		recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Tapping a row that is swiped open only closes it, without opening the
				// conversation.
				if (recyclerView.isOpen(position)) {
					recyclerView.closeOpenedItems();
				} else {
					NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
					// Clears the notification with id 1 whenever a conversation is opened.
					nm.cancel(1);
					ChatGroup group = mGroupList.get(position);
					// "news" opens SystemChatActivity with type 1 and "sysmsg" with type 2. Every
					// other group type opens ChatActivity with the group's id, name, type and
					// access key.
					if ("news".equals(group.getGroupType()) || "sysmsg".equals(group.getGroupType())) {
						Intent intentNews = new Intent(getActivity(), SystemChatActivity.class);
						if ("news".equals(group.getGroupType())) {
							intentNews.putExtra("type", 1);
						} else {
							intentNews.putExtra("type", 2);
						}
						getActivity().startActivityForResult(intentNews, REQUEST_CODE);
					} else {
						Intent intent = new Intent(getActivity(), ChatActivity.class);
						intent.putExtra("groupId", group.getId());
						intent.putExtra("groupName", group.getName());
						intent.putExtra("groupType", group.getGroupType());
						intent.putExtra("accessKey", group.getAccessKey());
						getActivity().startActivityForResult(intent, REQUEST_CODE);
					}
				}
			}
		}));
		recyclerView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onOpened(int position, boolean toRight) {
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
			}

			@Override
			public void onListChanged() {
			}

			@Override
			public void onMove(int position, float x) {
			}

			@Override
			public void onStartOpen(int position, int action, boolean right) {
				Log.d("swipe", String.format("onStartOpen %d - action %d", position, action));
			}

			@Override
			public void onStartClose(int position, boolean right) {
				Log.d("swipe", String.format("onStartClose %d", position));
			}

			@Override
			public void onClickFrontView(int position) {
				Log.d("swipe", String.format("onClickFrontView %d", position));

			}

			@Override
			public void onClickBackView(int position) {
				// The back view is the delete button: hide this conversation
				Log.d("swipe", String.format("onClickBackView %d", position));
				// The group is read before it is removed so its id is still available for the
				// stored delete flag "1".
				ChatGroup group = mGroupList.get(position);
				mGroupList.remove(position);
				ChatGroupDao.getIntance(getActivity()).updateDeleteFlag("1", group.getId());
				recyclerView.closeOpenedItems();
				adapter.notifyDataSetChanged();

			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {
			}
		});
		return mRootView;
	}

	/**
	 * The null check means repeated onCreateView calls register only one receiver. "ott_offline"
	 * is in the filter, but onReceive has no branch for it, so it changes nothing.
	 */
	private void registerAvatorBroadCastReceiver() {
		if (mChatReceiver == null) {
			IntentFilter mFilter = new IntentFilter();
			mFilter.addAction("ott_online");
			mFilter.addAction("ott_offline");

			mFilter.addAction("ott_close");
			mFilter.addAction("ott_open");
			mFilter.addAction("ott_error");

			mChatReceiver = new ChatReceiver();
			getActivity().registerReceiver(mChatReceiver, mFilter);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshGroup();
	}

	/**
	 * Sums only positive unread counts, so counts 3, 0, -1 and 2 give 5. The total starts at 0 and
	 * only grows, so setPop is called even when it is 0.
	 */
	private void refreshGroup() {
		mGroupList = ChatGroupDao.getIntance(getActivity()).getChatGroupList();
		adapter.setList(mGroupList);
		adapter.notifyDataSetChanged();

		int unReadCount = 0;
		for (ChatGroup temp : mGroupList) {
			if (temp.getUnReadCount() > 0) {
				unReadCount += temp.getUnReadCount();
			}
		}
		if (unReadCount >= 0) {
			mainTabActivity.setPop(unReadCount);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mChatReceiver != null) {
			// Unregisters on the same Activity that registered the receiver in onCreateView.
			getActivity().unregisterReceiver(mChatReceiver);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_title_add:
			// The same button opens and closes the menu.
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				popupWindow.showAsDropDown(view);
			}
			break;
		case R.id.btn_title_search:
			Intent searchIntent = new Intent(mainTabActivity, SearchActivity.class);
			startActivity(searchIntent);
			break;
		case R.id.network_exception:
			Intent intent3 = new Intent(mainTabActivity, NetworkExceptionActivity.class);
			startActivity(intent3);
			break;
		case R.id.add_chat_group:
			Intent intent = new Intent(mainTabActivity, SelectContactsActivity.class);
			intent.putExtra("choice_mode", "multi");
			startActivity(intent);
			// Each menu action that starts a screen also closes the popup.
			popupWindow.dismiss();
			break;
		case R.id.take_photo_to_share:
			takePictures();
			popupWindow.dismiss();
			break;
		case R.id.meeting:
			// The meeting flow runs only when the area flag is 1; any other value shows a toast
			// instead, and the popup closes either way.
			if (Preferences.getAreaFlag(mainTabActivity) == 1) {
				Intent intent1 = new Intent(mainTabActivity, SelectContactsActivity.class);
				intent1.putExtra("choice_mode", "multi");
				intent1.putExtra("is_from_meeting", true);
				startActivity(intent1);
			} else {
				ToastUtil.showShortToast(mainTabActivity, "电话会议暂时仅支持江苏移动用户");
			}
			popupWindow.dismiss();
			break;
		case R.id.scan_scan:
			Intent intent2 = new Intent(mainTabActivity, ScanOneScanActivity.class);
			startActivity(intent2);
			popupWindow.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Holds the camera output file between takePictures and onActivityResult, which is why it is a
	 * field and not a local.
	 */
	private File mTakePic;
	public static final int REQUEST_TAKE_PIC = 514;

	private void takePictures() {
		try {
			// The name is "take_" plus the current milliseconds, and any file already at that path
			// is deleted so the camera writes a fresh one.
			String name = "take_" + System.currentTimeMillis() + ".jpg";
			mTakePic = new File(GroupBook.CHAT_FILE_PATH + "/" + name);
			if (mTakePic.exists()) {
				mTakePic.delete();
			}
			Intent intent = new Intent();
			intent.setAction("android.media.action.IMAGE_CAPTURE");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTakePic));
			// Calls the fragment's own startActivityForResult, so the result comes back to this
			// fragment's onActivityResult. If no app handles the capture action, the exception is
			// caught and a toast is shown.
			startActivityForResult(intent, REQUEST_TAKE_PIC);
		} catch (Exception e) {
			ToastUtil.showShortToast(mainTabActivity, "调用系统摄像头失败");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE) {
			refreshGroup();
		} else if (requestCode == REQUEST_TAKE_PIC) {
			// resultCode is not checked; the share screen opens only when the output file exists,
			// so nothing is shared if the camera wrote no file.
			if (mTakePic != null && mTakePic.exists()) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setClass(mainTabActivity, ShareActivity.class);
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mTakePic));
				mainTabActivity.startActivity(intent);
			}
		}
	}

	/**
	 * Handles the connection actions: online hides the banner and reloads the list, error or close
	 * shows the banner after a delay, and open hides it.
	 */
	class ChatReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("ott_online".equals(intent.getAction())) {
				mTextView.setVisibility(View.GONE);
				refreshGroup();
			} else if ("ott_error".equals(intent.getAction()) || "ott_close".equals(intent.getAction())) {
				Log.i("test", "网络出现了问题！");
				// Show the network warning after a short delay
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mTextView.setVisibility(View.VISIBLE);
								}
							});
						}
					}
				});
				thread.start();
			} else if ("ott_open".equals(intent.getAction())) {
				mTextView.setVisibility(View.GONE);
			}

		}

	}

}
