/*
 * Shows the locally stored phone groups in a pull-to-refresh list and pushes group operations
 * whose sync failed to the server. A background thread loads the group cursor and hands it to the
 * UI thread, which swaps in a new adapter and closes the previous cursor; this runs on every
 * resume and whenever a "get_group_data" broadcast arrives. Pulling down copies the failed history
 * rows into the shared list field, then a worker thread turns each row into request parameters,
 * posts it, and marks the row synced when the server answers with flag 0. Tapping position 1 opens
 * contact selection, and other rows open a group's detail screen.
 */
package com.mobile.group.book.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.net.Proxy;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.mobile.group.book.ServerConfig;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.activity.BaseHttpFragment;
import com.mobile.group.book.activity.MainTabActivity;
import com.mobile.group.book.activity.PhoneGroupInfo;
import com.mobile.group.book.adapter.ContactPhoneGroupAdapter;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.ott.activity.SelectContactsActivity;
import com.mobile.group.book.ott.database.ChatMemberDao;
import com.mobile.group.book.ott.database.PhoneGroupDao;
import com.mobile.group.book.ott.database.PhoneGroupOperateHistoryColumn;
import com.mobile.group.book.ott.database.PhoneGroupOperateHistoryDao;
import com.mobile.group.book.ott.tools.PhoneGroupHistory;
import com.mobile.group.book.utils.Constants;
import com.mobile.group.book.utils.TimeUtils;
import com.mobile.group.book.utils.Utils;
import com.mobile.group.book.widget.pulllistview.PullToRefreshBase;
import com.mobile.group.book.widget.pulllistview.PullToRefreshListView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactPhoneGroupFragment extends BaseHttpFragment implements
		OnItemClickListener {

	private PullToRefreshListView mListView;

	private ContactPhoneGroupAdapter adapter;

	/**
	 * Cursor currently backing the adapter; each load from serData replaces it and closes the
	 * previous one.
	 */
	private Cursor mCursor;

	/**
	 * Set in onAttach by casting the host, so attaching to any activity that is not a
	 * MainTabActivity throws ClassCastException.
	 */
	private MainTabActivity mActivity;

	/**
	 * Request code used when opening a group's detail screen with startActivityForResult.
	 */
	public static final int REQUESTCODE = 301;

	@Override
	public void onAttach(Activity activity) {
		mActivity = (MainTabActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater paramLayoutInflater,
			ViewGroup paramViewGroup, Bundle paramBundle) {
		View mView = paramLayoutInflater.inflate(
				R.layout.fragment_phone_group, null);
		this.mListView = (PullToRefreshListView)mView.findViewById(R.id.listView1);
		// Only pulling down is enabled, so onPullDownToRefresh is the only refresh callback that
		// starts work.
		this.mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		this.mListView.setHideSubText(true);
		this.mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(PullToRefreshBase<ListView> paramRefreshListener2) {
						// 下拉调用
						syncPhoneGorupContacts();
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase<ListView> paramRefreshListener2) {
					}
				});
		this.mListView.setOnItemClickListener(this);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The receiver is registered here so a "get_group_data" broadcast reloads the list; it
		// stays registered until onDestroy.
		registerBroadcastReceiver();
	}

	/**
	 * Queries all groups off the UI thread, then builds the adapter and installs it on the UI
	 * thread, and also ends any running pull-to-refresh animation.
	 */
	private void serData() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				final Cursor cursor = PhoneGroupDao.getInstance(mActivity).getAllPersonGroup();
				final ContactPhoneGroupAdapter newAdapter = new ContactPhoneGroupAdapter(getActivity(), cursor);
				mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter = newAdapter;
								mListView.setAdapter(adapter);
								// The old cursor is closed only after the new adapter is set, so
								// the list never reads a closed cursor; the identity check keeps
								// the cursor just installed from being closed.
								if (mCursor != null && mCursor != cursor) {
									mCursor.close();
								}
								mCursor = cursor;
								if (mListView.isRefreshing()) {
									mListView.onRefreshComplete();
								}
							}
						});
			}
		}).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so the list matches the database whenever the fragment comes
		// back to the foreground.
		serData();
	}

	/**
	 * Runs on the UI thread from the pull-down callback. It copies every row from getSyncFailData
	 * into the list field, closes the cursor, and only then starts the network thread that
	 * iterates that same list.
	 */
	private void syncPhoneGorupContacts() {
		Cursor cursor = PhoneGroupOperateHistoryDao.getInstance(mActivity).getSyncFailData();
		// A new list is assigned on each pull; the worker thread reads this field when it starts
		// its loop.
		list = new ArrayList<PhoneGroupHistory>();
		while (cursor.moveToNext()) {
			PhoneGroupHistory bean = new PhoneGroupHistory();
			String id = cursor.getString(cursor.getColumnIndex("_id"));
			bean.setId(id);
			// The name column holds the operation code, which syncHttpData compares with the
			// PhoneGroupOperateHistoryColumn constants.
			String type = cursor.getString(cursor.getColumnIndex("name"));
			bean.setName(type);
			String sync = cursor.getString(cursor.getColumnIndex("sync"));
			bean.setSync(sync);
			String groupId = cursor.getString(cursor.getColumnIndex("group_id"));
			bean.setGroupId(groupId);
			String users = cursor.getString(cursor.getColumnIndex("users"));
			bean.setUsers(users);
			list.add(bean);
		}
		cursor.close();
		syncHttpData();
	}

	/**
	 * Builds one request per history row and posts them one after another on a single client,
	 * whose connections are shut down after the loop. Token, phone and timestamp are read once, so
	 * every request in a batch carries the same timestamp.
	 */
	private void syncHttpData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String token = Preferences.getUserToken(mActivity);
				String masterID = Preferences.getPhone(mActivity);
				String timestamp = TimeUtils.getTimeStamp();
				DefaultHttpClient client = getHttpClient(needSetProxy(mActivity));
				for (PhoneGroupHistory bean : list) {
					Bundle bundle = null;
					// A delete is skipped while the group still exists locally, which leaves that
					// row unsynced; otherwise it is sent with no member list.
					if (String.valueOf(PhoneGroupOperateHistoryColumn.PHONE_GROUP_DELETE).equals(bean.getName())) {
						//判断群组对象是否存在
						boolean groupExist = PhoneGroupDao.getInstance(mActivity).isGroupExists(bean.getGroupId());
						if(groupExist){
							continue;
						}
						bundle = ParamUtils.saveUserGroup(token, masterID,
								bean.getGroupId(), "", bean.getName(), null, timestamp);
					} else if (String.valueOf(PhoneGroupOperateHistoryColumn.PHONE_GROUP_MEMBER_ADD).equals(bean.getName())) {
						// users is a comma-separated phone list. Empty entries and the user's own
						// phone are dropped: with own phone "A", the value "A,,B" yields one
						// member, B, whose name comes from ChatMemberDao.
						String users = bean.getUsers();
						JSONArray list = new JSONArray();
						for (String user : users.split(",")) {
							if (!Preferences.getPhone(mActivity).equals(user) && !TextUtils.isEmpty(user)) {
								String name = ChatMemberDao.getIntance(mActivity).getPersonNameByPhone(user);
								JSONObject obj = new JSONObject();
								try {
									obj.put("phone", user);
									obj.put("name", name);
									obj.put("oId", Utils.getRequestOId());
								} catch (JSONException e) {
									e.printStackTrace();
								}
								list.put(obj);
							}
						}
						bundle = ParamUtils.saveUserGroup(token, masterID,
								bean.getGroupId(), "", bean.getName(), list, timestamp);
					} else if (String.valueOf(PhoneGroupOperateHistoryColumn.PHONE_GROUP_MEMBER_DELETE).equals(bean.getName())) {
						// A member removal sends the whole users value as one phone with an empty
						// name.
						JSONArray list = new JSONArray();
						JSONObject obj = new JSONObject();
						try {
							obj.put("phone", bean.getUsers());
							obj.put("name", "");
							obj.put("oId", Utils.getRequestOId());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						list.put(obj);
						bundle = ParamUtils.saveUserGroup(token, masterID,
								bean.getGroupId(), "", bean.getName(), list, timestamp);
					}
					webPost(client, bundle, bean.getId());
				}
				client.getConnectionManager().shutdown();
				// Stops the refresh indicator on the UI thread once every row has been attempted,
				// whether or not the posts succeeded.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mListView.isRefreshing()) {
							mListView.onRefreshComplete();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Decides whether to route through the system default proxy. It is never used on Wi-Fi or with
	 * no active network. On CDMA subtypes it is used when a default host and port are set, and on
	 * other mobile networks when the extra info contains "wap".
	 */
	private boolean needSetProxy(Context context) {
		boolean proxyType = false;
		ConnectivityManager conn = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = conn.getActiveNetworkInfo();
		if (mobNetInfo != null && !"WIFI".equals(mobNetInfo.getTypeName())) {
			if (mobNetInfo.getSubtypeName()
							.toLowerCase(Locale.getDefault()).contains("cdma")) {
				if (Proxy.getDefaultHost() != null && Proxy.getDefaultPort() != -1)
					proxyType = true;
			} else {
				if (mobNetInfo.getExtraInfo() != null && mobNetInfo.getExtraInfo().contains("wap")) {
					proxyType = true;
				}
			}
		}
		return proxyType;
	}

	/**
	 * Connect and read timeouts are both Constants.HTTP_TIME_OUT; when proxyType is true, the
	 * default proxy host and port become the route's proxy.
	 */
	private DefaultHttpClient getHttpClient(boolean proxyType) {
		HttpParams myParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(myParams, Constants.HTTP_TIME_OUT);
		HttpConnectionParams.setSoTimeout(myParams, Constants.HTTP_TIME_OUT);

		if (proxyType) {
			String ip = android.net.Proxy.getDefaultHost();
			int port = android.net.Proxy.getDefaultPort();
			HttpHost proxy = new HttpHost(ip, port);
			myParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		return new DefaultHttpClient(myParams);
	}

	/**
	 * Converts the bundle into a JSON body and posts it to the SAVEUSERGROUP endpoint; id is the
	 * history row to mark as synced. The row is marked only on HTTP 200 with flag 0. Any other
	 * status or flag, and the caught exceptions, which are printed and not rethrown, leave it for
	 * the next pull.
	 */
	public void webPost(DefaultHttpClient client, Bundle bundle, String id) {
		// 正常的需要传入得参数
		List<NameValuePair> listNmv = new ArrayList<NameValuePair>();
		for (@SuppressWarnings("rawtypes")
		Iterator iterator = bundle.keySet().iterator(); iterator.hasNext();) {
			String str = (String) iterator.next();
			// Every value is turned into text with "" + value, so a null value becomes the string
			// "null", and arrays must be parsed back below.
			listNmv.add(new BasicNameValuePair(str, "" + bundle.get(str)));
		}
		String serverurl = ServerConfig.url("http://203.0.113.10:8010");
		HttpPost httpPost = new HttpPost(serverurl
				+ HttpInterface.SAVEUSERGROUP.getInterfaceName());
		try {
			HttpResponse response = null;
			JSONObject object = new JSONObject();
			for (NameValuePair pair : listNmv) {
				// sign is sent as an HTTP header and left out of the JSON body.
				if (pair.getName().equals("sign")) {
					httpPost.setHeader(pair.getName(), pair.getValue());
					continue;
				}

				if (pair.getName().equals("data")
						|| pair.getName().equals("list")) {
					// These keys hold JSON array text; parsing puts them in the body as arrays
					// rather than quoted strings, and text that is not a valid array throws
					// JSONException, which ends this post.
					object.put(pair.getName(), new JSONArray(pair.getValue()));
				} else {
					object.put(pair.getName(), pair.getValue());
				}
			}

			httpPost.setHeader("Content-Type", "text/xml");
			HttpEntity contactsEntity = new StringEntity(object.toString(),
					HTTP.UTF_8);
			httpPost.setEntity(contactsEntity);
			response = client.execute(httpPost);
			String result = null;
			if (response.getStatusLine().getStatusCode() == 200) {
				try {
					result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					if (null != result) {
						JSONObject jsonObject = new JSONObject(result);
						// flag 0 means success. updateSync then records the row with sync value 1;
						// other flags leave it unchanged.
						int flag = Integer.parseInt(jsonObject.getString("flag"));
						switch (flag) {
						case 0:
							PhoneGroupOperateHistoryDao.getInstance(mActivity).updateSync(id, 1);
							break;
						default:
							break;
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> paramAdapterView, View paramView,
			int position, long paramLong) {
		// Position 1 opens contact selection in multi-choice mode, flagged as a phone group with
		// type 1.
		if (position == 1) {
			// 选择联系人作为特定群组
			Intent intent = new Intent(mActivity, SelectContactsActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("choice_mode", "multi");
			bundle.putBoolean("isPhoneGroup", true);
			bundle.putInt("type", 1);
			intent.putExtras(bundle);
			mActivity.startActivity(intent);
		} else {
			// Group rows start two positions into the list, so the cursor is moved to position - 2
			// before reading _id; for example, a tap at position 2 reads the first group.
			Cursor cursor = (Cursor) adapter.getItem(position);
			cursor.moveToPosition(position - 2);
			String _id = cursor.getString(cursor.getColumnIndex("_id"));
			Intent intent = new Intent(mActivity, PhoneGroupInfo.class);
			Bundle bundle = new Bundle();
			bundle.putString("_id", _id);
			intent.putExtras(bundle);
			// Started through the activity, so the result with REQUESTCODE is delivered to the
			// activity's onActivityResult.
			mActivity.startActivityForResult(intent, REQUESTCODE);
		}
	}

	/**
	 * Pending failed operations, filled by syncPhoneGorupContacts and read by the worker thread in
	 * syncHttpData.
	 */
	List<PhoneGroupHistory> list;

	private DownLoadBroadcastReceiver mDownLoadBroadcastReceiver;

	/**
	 * The null check keeps a repeated onActivityCreated from registering a second receiver.
	 */
	private void registerBroadcastReceiver() {
		if (mDownLoadBroadcastReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("get_group_data");
			mDownLoadBroadcastReceiver = new DownLoadBroadcastReceiver();
			mActivity.registerReceiver(mDownLoadBroadcastReceiver,
					intentFilter);
		}
	}
	
	public void onDestroy() {
		super.onDestroy();
		if (mDownLoadBroadcastReceiver != null) {
			mActivity.unregisterReceiver(mDownLoadBroadcastReceiver);
		}
	}
	
	/**
	 * Reloads the group list whenever the host activity receives the "get_group_data" broadcast.
	 */
	class DownLoadBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("get_group_data")) {
				serData();
			}
		}
	}
}
