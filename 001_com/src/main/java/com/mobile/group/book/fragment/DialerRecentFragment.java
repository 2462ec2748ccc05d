/*
 * Shows the phone's call log as a pull-to-refresh list with one row per distinct number. Each row
 * is labelled from the company directory or the device contacts, or marked as a stranger. A reload
 * runs on a worker thread through search, which calls getCallLog and hands the resulting maps to
 * RecentAdapter on the UI thread; onResume, pull-down and a broadcast with type 104 all trigger
 * it. Tapping a row routes through onItemClick to jumpToDetail by the row's "type" key, while a
 * long press opens a menu for messaging, saving, sharing or toggling a favourite. On start the
 * fragment also sends a handshake request for a channel key when none is stored, and starts
 * ChatService once a key exists.
 */
package com.mobile.group.book.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabWidget;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.activity.AddLoacalPersonActivity;
import com.mobile.group.book.activity.BaseHttpFragment;
import com.mobile.group.book.activity.ContactsDetailActivity;
import com.mobile.group.book.activity.DialogStrangeNumberActivity;
import com.mobile.group.book.activity.DialogUnknowNumberActivity;
import com.mobile.group.book.activity.LocalContactsDetailActivity;
import com.mobile.group.book.activity.MainTabActivity;
import com.mobile.group.book.activity.PublicContactsDetailActivity;
import com.mobile.group.book.adapter.RecentAdapter;
import com.mobile.group.book.database.CommonContactsDao;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.ott.gopush.ChatService;
import com.mobile.group.book.search.AbstractSearchService;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.FileUtils;
import com.mobile.group.book.utils.Utils;
import com.mobile.group.book.widget.AlertUtils;
import com.mobile.group.book.widget.pulllistview.PullToRefreshBase;
import com.mobile.group.book.widget.pulllistview.PullToRefreshListView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 最近联系人列表
 */
public class DialerRecentFragment extends BaseHttpFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener{
	/**
	 * Request code passed when the long-press menu opens the contact picker for saving a stranger
	 * number to an existing contact.
	 */
	public static final int REQUESTCODE = 0x7e;
	private View mView;
	protected PullToRefreshListView mListView;
	/**
	 * Fed by search and loadImage through setItems; its item maps carry the keys built in
	 * getCallLog, such as number, name, type, duty, id and avatar.
	 */
	public RecentAdapter mT9Adapter;
	/**
	 * Long-press branch chosen when the menu was built: 1 stranger, 2 device contact, 3 company or
	 * public entry; the menu callback reads it later to pick its actions.
	 */
	private int type = 0;
	/**
	 * Whether the long-pressed entry was already a favourite when the menu was built, which
	 * decides whether option 1 deletes or inserts.
	 */
	private boolean isCommonUser = false;

	private int onItemClickType = 0;
	private int shortNumberPosition = -1;

	/**
	 * Avatar cache keyed by the number used for the photo lookup; soft references let bitmaps be
	 * reclaimed, and a cleared entry counts as a miss and is reloaded.
	 */
	private Map<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * Default avatars and badges, decoded in onCreateView and attached to rows in getCallLog by
	 * the row's source; the unknown and public badges stay null.
	 */
	private Bitmap company = null;
	private Bitmap company_print = null;
	private Bitmap local = null;
	private Bitmap local_print = null;
	private Bitmap unkown = null;
	private Bitmap unkown_print = null;
	private Bitmap ic_public = null;
	private Bitmap ic_public_print = null;
	/**
	 * Latest call-log rows, written on the worker thread in search and read by the UI runnable and
	 * by loadImage, which fails on null unless search has run first.
	 */
	private List<Map<String, Object>> list;
	String name;
	String[] arr = null;
	String[] numbers = null;

	/**
	 * Opening and closing HTML font tags that colour the enclosed text #a3a3a3.
	 */
	protected static final String PRE_TAG = "<font color='#a3a3a3'>";

	protected static final String POST_TAG = "</font>";

	private MainTabActivity mMainActivity;
	private DownLoadBroadcastReceiver mDownLoadBroadcastReceiver;

	@Override
	public void onAttach(Activity activity) {
		// The host must be MainTabActivity for this cast; later code uses this reference for
		// resources, the tab host and the content resolver.
		mMainActivity = (MainTabActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		registerBroadcastReceiver();
		// The adapter and listeners are set up, and the application's refresh flag is raised so
		// that the onResume that follows loads the call log on first display.
		mT9Adapter = new RecentAdapter(mMainActivity);
		mListView.setAdapter(mT9Adapter);
		mListView.setOnItemClickListener(this);
		((GroupBook)mMainActivity.getApplicationContext()).setRefreshCallLog(true);
		mListView.setOnScrollListener(this);
		// After a tab switch, the dialer tab view (second child of the tab widget) is re-synced
		// with whether the dial pad was showing, then the flag is cleared so this runs once.
		if (MainTabActivity.isTabChanged) {
			LinearLayout layout = (LinearLayout) mMainActivity.mTabHost.getChildAt(1);
			TabWidget widget = (TabWidget) layout.getChildAt(0);
			View v = widget.getChildAt(1);
			getTabFragment().setDialerTabState(v, MainTabActivity.isPhonePadShown);
			MainTabActivity.isTabChanged = false;
		}
		// An empty stored channel key means no handshake has succeeded yet; handle() saves the key
		// and starts ChatService when the HAND_SHAKE reply arrives, otherwise the service starts
		// at once.
		if("".equals(Preferences.getChannelKey(getActivity()))){//如果为空，握手
			handShake();
		}else{
			getActivity().startService(new Intent(getActivity(),ChatService.class));
		}
		
	}
	
	private void handShake(){
		String terminal_id = Preferences.getPhone(getActivity());
		String device_id = Utils.getImei(getActivity());
		// Parameters go into the inherited paramaters field that sendRequest sends; the reply
		// comes back through handle.
		paramaters = ParamUtils.handShake(terminal_id, device_id, Preferences.getUserToken(getActivity()),Utils.getVersionName(getActivity()),"true");
		sendRequest(HttpInterface.HAND_SHAKE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads only while the application-wide flag is set, so returning to the tab does not
		// re-query the call log every time.
		if(((GroupBook)mMainActivity.getApplicationContext()).isRefreshCallLog()){
			search(null);
		}
	}
	

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The null check on company guards all the bitmaps together because they are assigned in
		// one block; a recreated view reuses them.
		if (company == null) {
			company = BitmapFactory.decodeResource(mMainActivity.getResources(), R.drawable.icon_morentouxiang_gongsi2);
			company_print = BitmapFactory.decodeResource(mMainActivity.getResources(), R.drawable.icon_biaoqian_gongsi);
			local = BitmapFactory.decodeResource(mMainActivity.getResources(), R.drawable.icon_morentouxiang_bendi2);
			local_print = BitmapFactory.decodeResource(mMainActivity.getResources(), R.drawable.icon_biaoqian_bendi);
			unkown = BitmapFactory.decodeResource(mMainActivity.getResources(), R.drawable.icon_weizhi);
			unkown_print = null;
			ic_public = BitmapFactory.decodeResource(mMainActivity.getResources(), R.drawable.ic_public);
			ic_public_print = null;
		}
		mView = LayoutInflater.from(mMainActivity).inflate(R.layout.fragment_dial, null);
		mListView = (PullToRefreshListView) mView.findViewById(R.id.listview);

		// Only pulling from the start is enabled; pull-down reruns search and the pull-up callback
		// does nothing.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mListView.setHideSubText(true);

		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				search(null);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions run one ahead of adapter indices, so positions above zero are
				// lowered by one, e.g. position 3 reads item 2; position 0 also maps to item 0.
				int i = position > 0 ? position - 1 : position;
				Map<String, Object> map = mT9Adapter.getItem(i);
				final String number = map.get("number").toString();
				String items[] = null;
				String title = "";
				// Rows are classified by their keys: no "name" means a stranger number, a name
				// without "duty" means a device contact, and a "duty" key means a directory entry
				// labelled in getCallLog.
				if (map.containsKey("number") && !map.containsKey("name")) {
					// 陌生号码
					type = 1;
					title = map.get("number").toString();
					items = new String[] { "发送短信", "保存到现有联系人", "新建联系人", "分享名片" };
				} else if (!map.containsKey("duty")){
					// 本地人
					type = 2;
					String dataFrom = "2";
					// A device contact's favourite status is looked up by the contact id found
					// from its number, under data source "2".
					String dataId = String.valueOf(ContactsDao.getContactIDFromNumber(number, mMainActivity));
					if(CommonContactsDao.getIntance(mMainActivity).isCommonUser(dataFrom, dataId)){
						isCommonUser = true;
						items = new String[] { "发送短信", "取消常用联系人", "分享名片" };
					}else{
						isCommonUser = false;
						items = new String[] { "发送短信", "设置为常用联系人", "分享名片" };
					}
					title = map.get("name").toString();
				} else {
					// 企业人
					type = 3;
					// A public number is a favourite of datasource "3" keyed by its number, as on
					// the favourites page.
					boolean isPublic = "PUBLIC".equals(map.get("type"));
					String dataId = isPublic ? number : map.get("id").toString();
					String dataFrom = isPublic ? "3" : "1";
					if(CommonContactsDao.getIntance(mMainActivity).isCommonUser(dataFrom, dataId)){
						isCommonUser = true;
						items = new String[] { "发送短信", "取消常用联系人", "分享名片" };
					}else{
						isCommonUser = false;
						items = new String[] { "发送短信", "设置为常用联系人", "分享名片" };
					}
					title = map.get("name").toString();
				}
				AlertUtils.showAlert(mMainActivity, title, items, new AlertUtils.OnAlertSelectId() {
					public void onClick(int whichButton) {

						// Button indexes follow the items array built above for the type chosen
						// when the menu opened.
						if (type == 1) {
							// 陌生号码
							if (whichButton == 0) {
								CommonMethod.sendMsg(mMainActivity, number);
							} else if (whichButton == 1) {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_PICK);
								intent.setData(Contacts.People.CONTENT_URI);
								// The number is parked on the activity so the handler of the
								// picker result knows which number to save.
								mMainActivity.mobile = number;
								// The result goes to the parent DialerTabFragment, whose onActivityResult handles 126.
								getTabFragment().startActivityForResult(intent, REQUESTCODE);
							} else if (whichButton == 2) {
								Intent intent = new Intent(mMainActivity, AddLoacalPersonActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("mobile", number);
								intent.putExtras(bundle);
								startActivity(intent);
							} else if (whichButton == 3) {
	                            String text = "陌生联系人：" + number;
	                            CommonMethod.shareToOther(mMainActivity, text, 1);
							}
						} else {
							// 本地人、企业人
							if(whichButton == 0){
								CommonMethod.sendMsg(mMainActivity, number);
							}else if(whichButton == 1){
								// The favourite key is rebuilt as when the menu was built: "2"
								// with the contact id for a device contact, "3" with the number
								// for a public entry, "1" with the directory id otherwise.
								String dataFrom = "1";
								String dataId = "";
								if(type == 2){
									dataFrom = "2";
									dataId = String.valueOf(ContactsDao.getContactIDFromNumber(number, mMainActivity));
								}else if("PUBLIC".equals(map.get("type"))){
									dataFrom = "3";
									dataId = number;
								}else{
									dataId = map.get("id").toString();
								}
								// isCommonUser holds the state when the menu opened, so option 1
								// toggles it: delete when it was a favourite, insert when not.
								if(isCommonUser){
									//从常用联系人表删除
									CommonContactsDao.getIntance(mMainActivity).delete(dataId);
								}else{
									//添加到常用联系人表
									CommonContactsDao.getIntance(mMainActivity).insert(dataFrom, dataId);
								}
								// Only when isCommonUserChanged is not yet set does this raise it
								// and refresh the page at index 2 of the parent's fragment list by
								// calling its onResume directly.
								if(!MainTabActivity.isCommonUserChanged){
									MainTabActivity.isCommonUserChanged = true;
									DialerTabFragment dialerTabFragment = getTabFragment();
									dialerTabFragment.fragmentList.get(2).onResume();
								}
							}else if (whichButton == 2){
								// Sharing follows the same three sources: device contact by
								// contact id, public entry by number, company entry by directory
								// id.
								if (type == 2) {
									String dataId = String.valueOf(ContactsDao.getContactIDFromNumber(number, mMainActivity));
									CommonMethod.localDataShareToOther(mMainActivity, mMainActivity.getContentResolver(), dataId);
								} else if ("PUBLIC".equals(map.get("type"))) {
									CommonMethod.publicDataShareToOther(mMainActivity, number);
								} else {
									String dataId = map.get("id").toString();
									CommonMethod.companyDataShareToOther(mMainActivity, dataId);
								}
							}
							
						}
					}
				});
				// Returning true consumes the long press so no normal click follows it.
				return true;
			}
		});
		
		return mView;
	}

	@Override
	public void handle(HttpInterface httpInterface, String data) throws JSONException {
		switch (httpInterface) {
		case HAND_SHAKE://握手，获取channel key
			// The reply must carry "channel_key"; if it is missing, JSONException goes to the
			// caller and neither the save nor the service start happens.
			String channelKey = new JSONObject(data).getString("channel_key");
			Preferences.saveChannelKey(getActivity(), channelKey);
			getActivity().startService(new Intent(getActivity(),ChatService.class));
			break;
		}
	}
	
	public void search(final String query){
		// Only a blank or null query reloads; any other query returns without doing anything.
		if(StringUtils.isBlank(query)){
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Runs off the UI thread because it queries the call log and contacts
					// providers; the fragment's "type" argument selects missed calls only (2) or
					// all calls (1).
					list = getCallLog(getArguments().getInt("type"));
					mMainActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// cleared on the UI thread, after the pass that resumes the other page too
							((GroupBook)mMainActivity.getApplicationContext()).setRefreshCallLog(false);
							mT9Adapter.setItems(list);
							mT9Adapter.notifyDataSetChanged();
							// Ends the pull-to-refresh spinner when the reload came from a
							// pull-down.
							if (mListView.isRefreshing()) {
								mListView.onRefreshComplete();
							}
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * Builds one map per distinct number and labels it in three passes: a company-directory match
	 * through ContactsDao.matchCallLog, then device contacts by exact number, then everything left
	 * as a stranger. Each pass removes the numbers it labels from existsInResultNumber so later
	 * passes skip them. A flag other than 1 or 2 leaves the cursor null and yields no call rows.
	 */
	private List<Map<String, Object>> getCallLog(int flag) {
		ContentResolver cr = null;
		Cursor cur = null;
		cr = mMainActivity.getContentResolver();
		// 获得通话记录：flag 为 2 时只取未接来电 Calls.MISSED_TYPE，为 1 时取全部
		if (flag == 2) {
			// DEFAULT_SORT_ORDER is newest first, so the first row seen for a number is its latest
			// call and later rows for it are skipped.
			cur = cr.query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE }, CallLog.Calls.TYPE + "=?",
					new String[] { CallLog.Calls.MISSED_TYPE + "" }, CallLog.Calls.DEFAULT_SORT_ORDER);
		} else if (flag == 1) {
			cur = cr.query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE }, null, null,
					CallLog.Calls.DEFAULT_SORT_ORDER);
		}

		List<Map<String, Object>> result = new ArrayList<Map<String,Object>>();
		// existsInResultNumber holds the numbers not yet labelled; positionMap gives each number's
		// index in result so every pass can update that row in place.
		List<String> existsInResultNumber = new ArrayList<String>();
		String strNumber = null;
		int i = 0 ;
		Map<String, Integer> positionMap= new HashMap<String, Integer>();

		while (cur != null && cur.moveToNext()) {
			boolean isRepeat = false;
			String number = cur.getString(cur.getColumnIndex(CallLog.Calls.NUMBER));
			// 过滤重号
			strNumber = stripNumber(number);
			// E.g. a stored "+8613800000000" becomes "13800000000", so calls with and without the
			// country code share one row.
			if (strNumber.startsWith("+86")) {
				strNumber = strNumber.substring(3);
			}
			if(existsInResultNumber.contains(strNumber.trim())){
				continue;
			}
			// 将通话记录放入map
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("number", strNumber + "");
			long date = cur.getLong(cur.getColumnIndex(CallLog.Calls.DATE));
			map.put("date", date);
			int callType = cur.getInt(cur.getColumnIndex(CallLog.Calls.TYPE));
			map.put("call_type", callType);
			// 过滤重号
			if (!isRepeat) {
				// Numbers that strip to nothing are dropped and never get a row or an index.
				if(strNumber.trim().length() > 0) {
					result.add(map);
					existsInResultNumber.add(strNumber);
					positionMap.put(strNumber, i);
					i++;
				}
			}
		}
		if(cur != null){
			cur.close();
		}
		
		if(existsInResultNumber != null && existsInResultNumber.size()>0 ){
			// Builds a comma-separated list of SQL-quoted numbers, e.g. 'a','b'; the list has at
			// least one entry here, so a trailing comma always exists to delete.
			StringBuffer params = new StringBuffer();
			for(String phoneNumber : existsInResultNumber){
				params.append(DatabaseUtils.sqlEscapeString(phoneNumber)).append(",");
			}
			params.deleteCharAt(params.length() - 1);
			// The user's own number from Preferences is passed along with the list.
			Cursor cursor = ContactsDao.getIntance(mMainActivity).matchCallLog(params.toString(), Preferences.getPhone(mMainActivity));
			String title = null;
			String name = null;
			String mobile = null;
			String shortNum= null;
			String vipShortNum= null;
			String id= null;
			String type= null;
			String phone1= null;
			String phone2= null;
			String phone3= null;
			String phone4= null;
			Integer pos = null;
			// Each directory row is tested against the call numbers through its short number, VIP
			// short number, four phone fields and main number. Every hit copies the row's details
			// onto that call entry, so a later match overwrites an earlier one at the same
			// position.
			while (cursor.moveToNext()) {
				title = cursor.getString(cursor.getColumnIndex("DUTY"));// 职务
				name = cursor.getString(cursor.getColumnIndex("NAME"));
				mobile = cursor.getString(cursor.getColumnIndex("TERMINAL_ID"));//获取主体主号码
				shortNum = cursor.getString(cursor.getColumnIndex("V_TERMINAL_ID"));
				vipShortNum = cursor.getString(cursor.getColumnIndex("VIP_TERMINAL_ID"));
				id = cursor.getString(cursor.getColumnIndex("ID"));
				type = cursor.getString(cursor.getColumnIndex("type"));
				phone1 = cursor.getString(cursor.getColumnIndex("PHONE1"));
				phone2 = cursor.getString(cursor.getColumnIndex("PHONE2"));
				phone3 = cursor.getString(cursor.getColumnIndex("PHONE3"));
				phone4 = cursor.getString(cursor.getColumnIndex("PHONE4"));
				if(!TextUtils.isEmpty(shortNum) && positionMap.containsKey(shortNum)){
					pos = positionMap.get(shortNum);
					if(pos != null){
						result.get(pos).put("type", type);
						result.get(pos).put("duty", title+"");
						result.get(pos).put("name", name + "");
						// avatar_number records the main number so that loadImage fetches the
						// avatar by it rather than by the short number that was called.
						result.get(pos).put("avatar_number", mobile + "");//用于获取头像
						result.get(pos).put("id", id + "");
						// Only COMPANY and PUBLIC rows get an avatar here; a row of another type
						// keeps its name and duty but no avatar.
						if(type.equals("COMPANY")){
							result.get(pos).put("avatar", company);
							result.get(pos).put("avatar_print",company_print);
						}else if(type.equals("PUBLIC")){
							result.get(pos).put("avatar", ic_public);
							result.get(pos).put("avatar_print",ic_public_print);
						}
						// Removing the number keeps it out of the device-contacts query below.
						existsInResultNumber.remove(shortNum);// remove短号
					}
				}
				if(!TextUtils.isEmpty(vipShortNum) && positionMap.containsKey(vipShortNum)){
					pos = positionMap.get(vipShortNum);
					if(pos != null){
						result.get(pos).put("type", type);
						result.get(pos).put("duty", title+"");
						result.get(pos).put("name", name + "");
						result.get(pos).put("avatar_number", mobile + "");//用于获取头像
						result.get(pos).put("id", id + "");
						if(type.equals("COMPANY")){
							result.get(pos).put("avatar", company);
							result.get(pos).put("avatar_print",company_print);
						}else if(type.equals("PUBLIC")){
							result.get(pos).put("avatar", ic_public);
							result.get(pos).put("avatar_print",ic_public_print);
						}
						existsInResultNumber.remove(vipShortNum);// remove短号
					}
				}
				if(!TextUtils.isEmpty(phone1) && positionMap.containsKey(phone1)){
					pos = positionMap.get(phone1);
					if(pos != null){
						result.get(pos).put("type", type);
						result.get(pos).put("duty", title+"");
						result.get(pos).put("name", name + "");
						result.get(pos).put("avatar_number", mobile + "");//用于获取头像
						result.get(pos).put("id", id + "");
						if(type.equals("COMPANY")){
							result.get(pos).put("avatar", company);
							result.get(pos).put("avatar_print",company_print);
						}else if(type.equals("PUBLIC")){
							result.get(pos).put("avatar", ic_public);
							result.get(pos).put("avatar_print",ic_public_print);
						}
						existsInResultNumber.remove(phone1);// remove号码1
					}
				}
				if(!TextUtils.isEmpty(phone2) && positionMap.containsKey(phone2)){
					pos = positionMap.get(phone2);
					if(pos != null){
						result.get(pos).put("type", type);
						result.get(pos).put("duty", title+"");
						result.get(pos).put("name", name + "");
						result.get(pos).put("avatar_number", mobile + "");//用于获取头像
						result.get(pos).put("id", id + "");
						if(type.equals("COMPANY")){
							result.get(pos).put("avatar", company);
							result.get(pos).put("avatar_print",company_print);
						}else if(type.equals("PUBLIC")){
							result.get(pos).put("avatar", ic_public);
							result.get(pos).put("avatar_print",ic_public_print);
						}
						existsInResultNumber.remove(phone2);// remove号码2
					}
				}
				if(!TextUtils.isEmpty(phone3) && positionMap.containsKey(phone3)){
					pos = positionMap.get(phone3);
					if(pos != null){
						result.get(pos).put("type", type);
						result.get(pos).put("duty", title+"");
						result.get(pos).put("name", name + "");
						result.get(pos).put("avatar_number", mobile + "");//用于获取头像
						result.get(pos).put("id", id + "");
						if(type.equals("COMPANY")){
							result.get(pos).put("avatar", company);
							result.get(pos).put("avatar_print",company_print);
						}else if(type.equals("PUBLIC")){
							result.get(pos).put("avatar", ic_public);
							result.get(pos).put("avatar_print",ic_public_print);
						}
						existsInResultNumber.remove(phone3);// remove号码3
					}
				}
				if(!TextUtils.isEmpty(phone4) && positionMap.containsKey(phone4)){
					pos = positionMap.get(phone4);
					if(pos != null){
						result.get(pos).put("type", type);
						result.get(pos).put("duty", title+"");
						result.get(pos).put("name", name + "");
						result.get(pos).put("avatar_number", mobile + "");//用于获取头像
						result.get(pos).put("id", id + "");
						if(type.equals("COMPANY")){
							result.get(pos).put("avatar", company);
							result.get(pos).put("avatar_print",company_print);
						}else if(type.equals("PUBLIC")){
							result.get(pos).put("avatar", ic_public);
							result.get(pos).put("avatar_print",ic_public_print);
						}
						existsInResultNumber.remove(phone4);// remove号码4
					}
				}
				
				// Here the called number is the main number itself, so no avatar_number is set and
				// loadImage falls back to "number".
				if(!TextUtils.isEmpty(mobile) && positionMap.containsKey(mobile)){
					pos = positionMap.get(mobile);
					if(pos != null){
						result.get(pos).put("type", type);
						result.get(pos).put("duty", title+"");
						result.get(pos).put("name", name + "");
						result.get(pos).put("id", id + "");
						if(type.equals("COMPANY")){
							result.get(pos).put("avatar", company);
							result.get(pos).put("avatar_print",company_print);
						}else if(type.equals("PUBLIC")){
							result.get(pos).put("avatar", ic_public);
							result.get(pos).put("avatar_print",ic_public_print);
						}
						existsInResultNumber.remove(mobile);// remove主号码
					}
				}
			}
			cursor.close();
		}
		
		Uri uri = ContactsContract.Data.CONTENT_URI;
		String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
		final String MIMETYPE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
		
		// 号码以参数绑定，避免拼接进 SQL
		StringBuilder sb = new StringBuilder();
		// One ? placeholder per remaining number, e.g. three numbers give "?,?,?".
		for(int k = 0; k < existsInResultNumber.size(); k++){
			sb.append("?,");
		}
		if(sb.length() > 0){
			sb.setLength(sb.length()-1); 
		}
		String selection = ContactsContract.Data.MIMETYPE
				+ " = '"+MIMETYPE+"' and " + ContactsContract.CommonDataKinds.Phone.NUMBER + " in (" + sb.toString()+")";
		// Matches device phone rows whose stored NUMBER equals a remaining number exactly, so a
		// contact stored with spaces or a country code finds no match.
		Cursor localCursor = cr.query(uri, projection, selection, existsInResultNumber.toArray(new String[0]), null);
		if (localCursor.getCount() > 0) {
			String mobile = null;
			String name = null;
			String id = null;
			Integer pos = null;
			while(localCursor.moveToNext()){
				mobile = localCursor.getString(localCursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));// 号码
				name = localCursor.getString(localCursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));// 姓名
				id = localCursor.getString(localCursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));//获取人id
				// Rows without a display name are ignored, so their numbers stay unlabelled and
				// fall through to the stranger pass.
				if(!StringUtils.isEmpty(name)){
					//通信录上存在该电话号码联系人
					pos = positionMap.get(mobile);
					if(pos != null){
						result.get(pos).put("name", name);
						result.get(pos).put("id", id + "");
						result.get(pos).put("type", "CONTACT");
						result.get(pos).put("avatar", local);
						result.get(pos).put("avatar_print",local_print);
						existsInResultNumber.remove(mobile);// remove 用于下个查询
					}
				}
			}
		}
		localCursor.close();
		
		// Numbers that no pass claimed are marked CALLLOG and get the unknown avatar.
		for(String number:existsInResultNumber){
			Integer pos = positionMap.get(number);
			if(pos != null){
				result.get(pos).put("type", "CALLLOG");// 标记为陌生号
				result.get(pos).put("avatar", unkown);
				result.get(pos).put("avatar_print",unkown_print);
			}
		}
		return result;
	}
	
	/**
	 * Registers at most once per fragment instance; onDestroy unregisters it.
	 */
	private void registerBroadcastReceiver() {
		if (mDownLoadBroadcastReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("init_receiver_action");
			mDownLoadBroadcastReceiver = new DownLoadBroadcastReceiver();
			mMainActivity.registerReceiver(mDownLoadBroadcastReceiver, intentFilter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mDownLoadBroadcastReceiver != null) {
			mMainActivity.unregisterReceiver(mDownLoadBroadcastReceiver);
		}
	}
	
	class DownLoadBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A type extra of 104 reloads the list; other types are ignored.
			if (action.equals("init_receiver_action")) {
				int type = intent.getIntExtra("type", -1);
				switch (type) {
				case 104: {
					search(null);
				}
					break;
				default:
					break;
				}
			}
		}
	}
	
	protected String stripNumber(String number) {
		// Removes every match of the shared search pattern, giving the form of the number used for
		// dedup and matching.
		return AbstractSearchService.PHONE_STRIP_PATTERN.matcher(number).replaceAll("");
	}
	
	private DialerTabFragment getTabFragment() {
		// The parent fragment must be a DialerTabFragment, otherwise the cast throws.
		DialerTabFragment f = ((DialerTabFragment) getParentFragment());
		return f;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Same one-row offset as the long-press handler.
		int i = position > 0 ? position - 1 : position;
		Map<String, Object> map = mT9Adapter.getItem(i);
		// mobile keeps the raw number, while number takes the highlighted form when the adapter
		// set hl_number.
		String mobile = map.get("number").toString();
		StringBuilder number = new StringBuilder("");
		if (map.containsKey("hl_number")) {
			number.append(map.get("hl_number").toString());// 高亮号码
		} else if (map.containsKey("number")) {
			number.append(map.get("number"));
		}
		StringBuilder name = new StringBuilder("");
		if (map.containsKey("name")) {
			name.append(map.get("name").toString());
		} else {
			// A row without a name shows its number as the name and passes an empty number, which
			// jumpToDetail reads as a stranger.
			name.append(number.toString());
			number = new StringBuilder("");
		}
		// Arguments go in the order name, raw number, display number, so jumpToDetail's number
		// parameter receives the raw number and its mobile parameter the display form.
		jumpToDetail(map, name.toString(), mobile, number.toString());
	}
	
	/**
	 * Opens the screen for the row's "type", which the map must hold: stranger dialogs for
	 * CALLLOG, directory detail by id for COMPANY, contact detail for CONTACT and public detail
	 * for PUBLIC. Any other type opens nothing.
	 */
	private void jumpToDetail(Map<String, Object> searchRes, String name, String number, String mobile) {
		String type = searchRes.get("type").toString();
		Intent intent;
		// For a CALLLOG row from onItemClick, name holds the number and mobile is empty, so the
		// strange-number dialog opens with that number; both empty opens the unknown-number
		// dialog.
		if (type.equals("CALLLOG")) {
			if (StringUtils.isEmpty(name) && StringUtils.isEmpty(mobile)) {
				intent = new Intent(mMainActivity, DialogUnknowNumberActivity.class);
				mMainActivity.startActivity(intent);
			} else if (StringUtils.isEmpty(mobile) && !StringUtils.isEmpty(name)) {
				intent = new Intent(mMainActivity, DialogStrangeNumberActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("mobile", name);
				intent.putExtras(bundle);
				mMainActivity.startActivity(intent);
			}
		} else if (type.equals("COMPANY")) {
			String id = searchRes.get("id").toString();
			Intent it = new Intent(mMainActivity, ContactsDetailActivity.class);
			it.putExtra("id", id);
			it.putExtra("parentId", "-2");
			mMainActivity.startActivity(it);

		} else if (type.equals("CONTACT")) {
			// A contact id of zero or less means the number is no longer in device contacts, so
			// the strange-number dialog is shown instead.
			int id = ContactsDao.getContactIDFromNumber(number, mMainActivity);
			if (id > 0) {
				Intent it = new Intent(mMainActivity, LocalContactsDetailActivity.class);
				it.putExtra("id", id + "");
				mMainActivity.startActivity(it);
			} else {
				intent = new Intent(mMainActivity, DialogStrangeNumberActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("mobile", number);
				intent.putExtras(bundle);
				mMainActivity.startActivity(intent);
			}
		} else if (type.equals("PUBLIC")) {
			String id = searchRes.get("id").toString();
			String numberTemp = searchRes.get("number").toString();
			Bundle bundle = new Bundle();
			bundle.putString("_id", id);
			bundle.putString("number", numberTemp);
			intent = new Intent();
			intent.setClass(mMainActivity, PublicContactsDetailActivity.class);
			intent.putExtras(bundle);
			mMainActivity.startActivity(intent);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        // collapse the dial pad while the list is scrolled
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
                || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        {
            // The three constants tested above are every state AbsListView reports, so any scroll
            // state change hides the dial pad while it is showing.
            if (getTabFragment().mInputLayout.getVisibility() == View.VISIBLE)
            {
				// Same tab view lookup as in onActivityCreated, here forcing the dialer tab into
				// its pad-hidden state.
				LinearLayout layout = (LinearLayout) mMainActivity.mTabHost.getChildAt(1);
				TabWidget widget = (TabWidget) layout.getChildAt(0);
				View v = widget.getChildAt(1);
				getTabFragment().setDialerTabState(v, false);
            }
        }
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
	
	/**
	 * Fills in real avatars for the rows in list on a worker thread, then pushes the list to the
	 * adapter. Device contacts use their contact photo; other rows use the avatar file named by
	 * the two values from PersonDao. Hits are stored in imageCache.
	 */
	public void loadImage(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				for(int i = 0; i < list.size(); i++){
					Map<String, Object> map = list.get(i);
					String type = map.get("type").toString();
					String mobile = map.get("number").toString();//主体主号码
					// Directory rows matched through a short or phone number look up the avatar by
					// the main number kept in avatar_number.
					if(map.containsKey("avatar_number")){
						mobile = map.get("avatar_number").toString();//主体号码类头像
					}
					String[] datas;
					boolean hasImage = false;
					if(imageCache.containsKey(mobile) && imageCache.get(mobile).get() != null){
						list.get(i).put("avatar", imageCache.get(mobile).get());
						hasImage = true;
					}
					if(!hasImage){
						if (type.equals("CONTACT")) {
							Cursor photoCursor = null;
							String photoMimetype = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;
							String photoData = ContactsContract.CommonDataKinds.Photo.PHOTO;
							try {
								String contactId = ContactsDao.getContactIDFromNumber(mobile, mMainActivity)+"";
								// Reads the contact's photo row from the Data table; the first
								// row's PHOTO blob is decoded, cached and set on the row.
								photoCursor = mMainActivity.getContentResolver().query(
										ContactsContract.Data.CONTENT_URI,
										null,
										ContactsContract.Data.MIMETYPE + " = '"
												+ photoMimetype + "' and "
												+ ContactsContract.Data.CONTACT_ID + " = " + contactId,
												null, null);
								if (photoCursor != null) {
									if (photoCursor.getCount() > 0) {
										if (photoCursor.moveToNext()) {
											byte[] photoByte = photoCursor.getBlob(photoCursor
													.getColumnIndex(photoData));
											if (photoByte != null && photoByte.length > 0) {
												Bitmap bitmap = BitmapFactory.decodeByteArray(photoByte, 0, photoByte.length);	
												SoftReference<Bitmap> value = new SoftReference<Bitmap>(bitmap);
												imageCache.put(mobile, value);
												list.get(i).put("avatar", bitmap);
												hasImage = true;
											}
										}
									}
								}
							} catch (Exception e) {
								// Any failure leaves the default avatar and hasImage false; the
								// cursor is closed either way.
								e.printStackTrace();
							}finally{
								if(photoCursor != null){
									photoCursor.close();
								}
							}
						}else{
							datas = PersonDao.getIntance(mMainActivity).queryEcIdAndEcLogo(mobile, mMainActivity);
							// Both values must be present and not "0" to form an avatar file path;
							// otherwise the default avatar stays.
							if(!StringUtils.isEmpty(datas[0]) && !StringUtils.isEmpty(datas[1]) && !datas[0].equals("0") && !datas[1].equals("0")){
								Bitmap b = FileUtils.getAvatarFile(FileUtils.getAvatarFilePath(datas[0], datas[1]));
								if (b != null) {
									SoftReference<Bitmap> value = new SoftReference<Bitmap>(b);
									imageCache.put(mobile, value);
									list.get(i).put("avatar", b);
									hasImage = true;
								}
							}
						}
					}
					
					// hasImage is set on every row, true only when a cached or newly loaded avatar
					// replaced the default.
					map.put("hasImage", hasImage);
				}
				mMainActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The adapter is updated on the UI thread only after every row has been
						// processed.
						mT9Adapter.setItems(list);
						mT9Adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
