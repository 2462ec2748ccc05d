/*
 * Shows the About screen and runs a chain of requests that checks and downloads group contact
 * data. On create it sends a group-transfer request unless GroupBook.isProgress is set. handle()
 * then reconciles the local group table with the server reply, saves the groupId and sends a
 * data-transfer request. That reply fills the static DownLoadService.mDataList and marks contacts
 * as updatable. Tapping the account row sorts that list, totals its zip sizes into
 * DownLoadService.totalSize and starts DownLoadService, whose broadcasts the inner receiver turns
 * into a percentage text, using DownLoadService.lastPercent as the running base.
 */
package com.mobile.group.book.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mobile.group.book.ServerConfig;
import com.mobile.group.book.DownLoadService;
import com.mobile.group.book.GroupBook;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.bean.Group;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.database.GroupDao;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.DownloadPicNoProgress;
import com.mobile.group.book.utils.LocalContactsUtil;
import com.mobile.group.book.utils.TimeUtils;
import com.mobile.group.book.utils.ToastUtil;
import com.mobile.group.book.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 关于
 */
public class MoreAboutIndexActivity extends BaseHttpActivity implements View.OnClickListener{
	private DownLoadBroadcastReceiver mDownLoadBroadcastReceiver;
	/**
	 * Set by the DATATRANSFER reply when the server lists at least one package; the account row
	 * click does nothing while it is false.
	 */
	private boolean isContactsUpdate;
	private TextView update_desc,contacts_desc;
	/**
	 * isUpdate and the fields below it hold the CHECK reply; showDialog reads them when the update
	 * row is clicked.
	 */
	private boolean isUpdate;
	private String updateString,updateUrl;
	private boolean isforce;
	private String version;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_about_index);
		initView();
		// The guard avoids restarting the request chain, which ends by clearing
		// DownLoadService.mDataList, while a download is marked in progress.
		if(!GroupBook.isProgress) {
			sendGrouptransfer();
		}
		registerBroadcastReceiver();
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
	/**
	 * initView
	 */
	private void initView() {
		initActionBar("关于", 0);
		setBtnLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//更新描述
		update_desc = (TextView)findViewById(R.id.update_desc);
		//更新描述2
		contacts_desc = (TextView)findViewById(R.id.contacts_text);
		//新手指南
		findViewById(R.id.guide_layout).setOnClickListener(this);
		
		findViewById(R.id.help).setOnClickListener(this);
		findViewById(R.id.response).setOnClickListener(this);

		//版本号
		TextView version_code = (TextView)findViewById(R.id.versionCode);
		version_code.setText("版本 "+Utils.getVersionName(this));
		
		findViewById(R.id.account_layout).setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.account_layout:
			if (isContactsUpdate) {
				// Sorting by ecId and then ecVersion puts each enterprise's packages together in
				// ascending version order before the service is started.
				Collections.sort(DownLoadService.mDataList,new MyComparator());//排序
				// totalSize is rebuilt here because the progress receiver divides by it; for
				// example, zips of 300 and 700 give a totalSize of 1000.
				DownLoadService.totalSize = 0;
				for (Group g : DownLoadService.mDataList) {
					DownLoadService.totalSize += g.getZipSize();
				}
				if(DownLoadService.mDataList.size()>0) {
					new LocalContactsUtil().stopAsyncContacts();
					Intent it = new Intent(MoreAboutIndexActivity.this, DownLoadService.class);
					startService(it);
				}else {
					ToastUtil.showLongToast(this, "更新完成");
					// When there is nothing to download, the current check time is saved as the
					// result.
					Preferences.saveCheckDataTime(this);
				}
			}
			break;
		case R.id.update_layout:
			if (isUpdate) {
				showDialog(updateString, updateUrl, isforce, version);
			}
			break;
		case R.id.shareTo:
			String message = getResources().getString(R.string.share_text);
			CommonMethod.shareToOther(MoreAboutIndexActivity.this, message, 2);
			break;
		case R.id.help:
			Intent intent1 = new Intent(this, MoreAboutHelpActivity.class);
			// The help page address is passed through ServerConfig.url and handed to the help
			// screen as the "url" extra.
			intent1.putExtra("url", ServerConfig.url("http://help.example:8007/android.html"));
			startActivity(intent1);
			break;
		case R.id.guide_layout:// 新手指南
			Intent intent = new Intent();
			intent.setClass(this, GuideActivity.class);
			intent.putExtra("isFromAbout", true);
			startActivity(intent);
			break;
		case R.id.response:
			startActivity(new Intent(this, MoreResponseActivity.class));
			break;
		default:
			break;
		}
	}
	/**
	 * 检查更新
	 */
	private void check_update() {
		// The CHECK reply is handled in handle(), which then continues with the group-transfer
		// request.
		paramaters = ParamUtils.check_update(Utils.getVersionCode(this));
		sendRequest(HttpInterface.CHECK);
	}
	/**
	 * 专门用于联系人更新使用
	 */
	private void getContactData() {
		// Builds an array of {ecId, ecVersionId} objects, one per group row. A row whose put
		// throws is skipped without advancing i, so the indices stay contiguous.
		JSONArray dataArr = new JSONArray();
		int i = 0;
		GroupDao groupDao = GroupDao.getIntance(this);
		Cursor cursor = groupDao.queryGroupAll();
		while (cursor.moveToNext()) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("ecId", cursor.getString(cursor.getColumnIndex("EC_ID")));
				obj.put("ecVersionId", cursor.getString(cursor.getColumnIndex("EC_DATA_VERSION")));
				dataArr.put(i, obj);
				i++;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		/**
		 * 上面是由groupId与该手机上存在的各个企业信息（id与version）组合成json数据
		 * 通过异步请求，来判断服务器是否对相应的下载的包，此接口返回值会通过handle方法处理
		 * */
		if (cursor != null) {
			// The cursor is closed before the request goes out; the reply comes back to handle()
			// as DATATRANSFER.
			cursor.close();
		}
		paramaters = ParamUtils.dataTransfer(Preferences.getUserToken(this),TimeUtils.getTimeStamp(), 
				Preferences.getGroupId(this), dataArr.toString());
		sendRequest(HttpInterface.DATATRANSFER, false, "加载中...");
	}
	
	@Override
	public void handle(HttpInterface inter, String result) throws JSONException {
		super.handle(inter, result);
		GroupDao groupDao;
		JSONObject object;
		String groupId;
		switch (inter) {
		case GROUPTRANSFER:
			groupDao = GroupDao.getIntance(this);
			object = new JSONObject(result);
			groupId = object.getString("groupId");

			DownloadPicNoProgress downloadPicNoProgress = new DownloadPicNoProgress();
			// With the same stored groupId the local table is diffed against the server list;
			// otherwise the contact data is cleared and every server group is inserted.
			if (groupId.equals(Preferences.getGroupId(this))) {//已加入群,但用户在群中的企业列表有变化
				List<String> dataEcIds = groupDao.getEcIdList();//本地数据库的群下面的所有企业id
				List<String> serverEcIds = new ArrayList<String>();//接口返回的群下面的所有企业id
				
				// Both maps are keyed by ecId, so the logo comparison below can look up the same
				// enterprise on each side.
				Map<String, Group> mapDataBase = new LinkedHashMap<String, Group>();//拿数据库的数据
				Map<String, Group> mapServer = new LinkedHashMap<String, Group>();
				
				Cursor cursor = groupDao.getGroupInfo();
				while (cursor.moveToNext()) {
					String ecId = cursor.getString(cursor.getColumnIndex("EC_ID"));
					String ecLogo = cursor.getString(cursor.getColumnIndex("EC_LOGO"));
					Group bean_log = new Group();
					bean_log.setEcId(ecId);
					bean_log.setEcLogo(ecLogo);
					mapDataBase.put(ecId, bean_log);
				}
				cursor.close();
				//接口返回的一个群里的所有企业信息
				JSONArray array = object.getJSONArray("data");
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.optJSONObject(i);
					String ecId = obj.getString("ecId");
					Group g = new Group(array.optJSONObject(i));
					serverEcIds.add(ecId);
					mapServer.put(ecId, g);
				}
				for (String dataId : dataEcIds) {//本地数据库与服务器数据对比，如果有不同那删除。
					if (!serverEcIds.contains(dataId)) {// 数据库中有，接口中没有的说明移除了
						new LocalContactsUtil().stopAsyncContacts();
						groupDao.deleteById(dataId,this);
						//删除联系人
						if (Preferences.getIsAutoaSyncUser(this)) {// 是否自动联系人
							LocalContactsUtil localContactsUtil = new LocalContactsUtil();
							localContactsUtil.delPersonByEcId(
									getContentResolver(), dataId);
						}
						//删除本地缓存的企业logo图
						downloadPicNoProgress.deleteLogoFile(dataId);
					}else {//若两者相同，如果服务器返回的logo图不相同就去下载
						// A changed logo is written to the table first, and the file is downloaded
						// only when the new value is not empty by isEmpty's rules.
						if (!mapDataBase.get(dataId).getEcLogo().equals(mapServer.get(dataId).getEcLogo())) {
							groupDao.updateEcLogo(dataId,mapServer.get(dataId).getEcLogo());
							if (!isEmpty(mapServer.get(dataId).getEcLogo())) {
								downloadPicNoProgress.downloadLogoFile(mapServer.get(dataId).getEcLogo(), dataId);
							}
						}
					}
				}
				for (String ecId : serverEcIds) {//未添加的企业
					if (!dataEcIds.contains(ecId)) {// 接口返回的企业在数据库中不存在,表示新加入的企业
						new LocalContactsUtil().stopAsyncContacts();
						groupDao.insertGroup(mapServer.get(ecId));
						if (!isEmpty(mapServer.get(ecId).getEcLogo())) {
							downloadPicNoProgress.downloadLogoFile(mapServer.get(ecId).getEcLogo(), ecId);// 下载新企业的logo
						}
					}
				}
			}else {//未加入群
				// In the not-yet-joined case, auto-synced phone contacts for all stored ecIds are
				// removed and ContactsDao is cleared before the server's groups are inserted along
				// with their logos.
				new LocalContactsUtil().stopAsyncContacts();
				if (Preferences.getIsAutoaSyncUser(MoreAboutIndexActivity.this)) {
					List<String> dataEcIds = groupDao.getEcIdList();
					LocalContactsUtil localContactsUtil = new LocalContactsUtil();
					localContactsUtil.delPersonByEcId(getContentResolver(),dataEcIds);
				}
				ContactsDao.getIntance(this).clearAllData();
				JSONArray array = object.getJSONArray("data");
				for (int i = 0; i < array.length(); i++) {
					Group g = new Group(array.optJSONObject(i));
					downloadPicNoProgress.downloadLogoFile(g.getEcLogo(), g.getEcId());// 下载企业logo
					GroupDao.getIntance(this).insertGroup(g);// 插入企业信息
				}
			}
			// Saving the groupId after reconciliation sends the next reply down the diff branch;
			// getContactData then continues the chain with the data-transfer request.
			Preferences.saveGroupId(this, groupId);// 保存groupId
			getContactData();// 更新通信录数据
			break;
		case DATATRANSFER:
			JSONObject dataTransfer = new JSONObject(result);
			JSONArray dataTransferArr = dataTransfer.getJSONArray("data");
			// The shared list is rebuilt from this reply alone, and position is reset to 0, before
			// the user can start the service.
			DownLoadService.mDataList.clear();
			DownLoadService.position = 0;
			for (int i = 0; i < dataTransferArr.length(); i++) {
				JSONObject obj = dataTransferArr.getJSONObject(i);
				String dataUrl = obj.getString("dataUrl");
				String ecVersionId = obj.getString("ecVersionId");
				String ecId = obj.getString("ecId");
				// zipSize arrives as a string and is parsed here; it later feeds totalSize and the
				// progress arithmetic.
				int zipSize = Integer.parseInt(obj.getString("zipSize"));
				Group g = new Group();
				// ecLogo carries the package dataUrl here, not a logo address.
				g.setEcLogo(dataUrl);
				g.setEcId(ecId);
				g.setZipSize(zipSize);
				g.setEcName(GroupDao.getIntance(this).getEcNameByEcId(ecId));
				g.setEcVersion(Integer.parseInt(ecVersionId));
				DownLoadService.mDataList.add(g);
			}
			// An empty data array means every stored enterprise version is current.
			if (dataTransferArr.length() > 0) {
				contacts_desc.setText("有新版本，点击更新");
				isContactsUpdate = true;
			} else {
				contacts_desc.setText("已是最新版本");
				isContactsUpdate = false;
			}
			break;
		case CHECK:
			JSONObject updateData = new JSONObject(result);
			// The info, url, force and version fields are read only when update is true, so their
			// earlier values remain when no update is offered.
			isUpdate = updateData.getBoolean("update");
			if (isUpdate) {
				update_desc.setText("有新版本，点击更新");
				updateString = updateData.getString("info");// 获取描述
				updateUrl = updateData.getString("url");// 获取url
				isforce = updateData.getBoolean("force");// 是否强制更新
				version = updateData.getString("version");
			} else {
				update_desc.setText("已是最新版本");
			}
			// After the version check the group-transfer chain follows, under the same isProgress
			// guard as onCreate.
			if(!GroupBook.isProgress){
				sendGrouptransfer();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * 用于更新企业信息
	 */
	private void sendGrouptransfer() {
		paramaters = ParamUtils.groupTransfer(Preferences.getUserToken(this),
				TimeUtils.getTimeStamp(), TimeUtils.getTimeStamp());
		sendRequest(HttpInterface.GROUPTRANSFER,false, "");
	}
	/**
	 * 提示框
	 * 
	 * @param updateString
	 */
	private void showDialog(String updateString, final String updateUrl,
			final boolean isforce, String version) {
		new AlertDialog.Builder(this)
				.setTitle("发现新版本:" + version)
				.setMessage(updateString)
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (isforce) {// 强制更新
									dialog.dismiss();
								} else {
									dialog.dismiss();
								}
							}
						})
				.setPositiveButton("更新",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								// The positive button opens the update url in whatever app handles
								// ACTION_VIEW for it.
								Uri uri = Uri.parse(updateUrl);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
							}
						}).show();
	}
	/**
	 * 比较器，声明:Collections.sort(DownLoadService.mDataList,new MyComparator())
	 */
	class MyComparator implements Comparator<Group> {
		@Override
		public int compare(Group g1, Group g2) {
			// Orders by ecId string first, then by ecVersion ascending; for example ("A",3) comes
			// before ("A",5), which comes before ("B",1).
			return g1.getEcId().compareTo(g2.getEcId())!= 0 ? g1.getEcId().compareTo(g2.getEcId())
					: g1.getEcVersion() - g2.getEcVersion();
		}
		@Override
		public boolean equals(Object object) {
			return false;
		}
	}
	/**
	 * 判断字符串是否为空
	 */
	private boolean isEmpty(String etString) {
		// Treats null, the empty string and the text "null" as empty; " null " also counts because
		// it is trimmed first.
		return etString == null || etString.length() == 0
				|| etString.trim().equals("null");
	}

	//进度条相关
	private void registerBroadcastReceiver() {
		// The null check stops a second registration; onDestroy unregisters the receiver.
		if (mDownLoadBroadcastReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("init_receiver_action");
			mDownLoadBroadcastReceiver = new DownLoadBroadcastReceiver();
			registerReceiver(mDownLoadBroadcastReceiver, intentFilter);
		}
	}
	class DownLoadBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("init_receiver_action")) {
				int type = intent.getIntExtra("type", -1);
				switch (type) {
				case 99:
					int progress = intent.getIntExtra("percent", 0);
					int zipsize = intent.getIntExtra("zipsize", 0);
					// Progress is kept in hundredths of a percent, with 10000 meaning 100%, and
					// each package gets half its size share. With zipsize 500 and totalSize 1000
					// this gives 2500, and a percent of 50 then shows lastPercent + 25*50 =
					// lastPercent + 1250.
					double currentPercent = zipsize*10000.0/DownLoadService.totalSize/2.0;
					updateProgressView("正在更新通讯录数据...",
									DownLoadService.lastPercent+(currentPercent/100)*progress);// 用于UI显示
					break;
				case 102:
					int percent = intent.getIntExtra("percent", 0);
					long size = intent.getLongExtra("zipsize", 0);
					double zipv = size*10000.0/DownLoadService.totalSize/2.0;
					// Adds the package's full first half plus a percent of its second half. With
					// zipv 2500 and a percent of 40 the result is lastPercent + 2500 + 1000.
					double v = DownLoadService.lastPercent+zipv+(zipv/100)*percent;
					updateProgressView("正在更新通讯录数据...", v);
					break;
				case 103:
					// Commits the last value shown, kept in mProgress, as the base that later
					// progress values build on.
					DownLoadService.lastPercent = mProgress;
					updateProgressView("正在更新通讯录数据...", DownLoadService.lastPercent);
					break;
				case 101:
					// Resets the base to 0 and clears the progress flag, so the next onCreate or
					// CHECK reply may start the request chain again.
					DownLoadService.lastPercent = 0;
					GroupBook.isProgress = false;
					updateProgressView("更新出错，请稍后重试",0);
					break;
				case 104:
					// A null description shows the up-to-date text and leaves mProgress unchanged.
					updateProgressView(null, 0);
					DownLoadService.lastPercent = 0;
					break;
				default:
					break;
				}
			}
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mDownLoadBroadcastReceiver != null) {
			unregisterReceiver(mDownLoadBroadcastReceiver);
		}
	}
	/**
	 * The last progress value shown, in hundredths of a percent; type 103 broadcasts copy it into
	 * DownLoadService.lastPercent.
	 */
	private double mProgress;
	private void updateProgressView(String desc, double progress) {
		if (desc == null) {
			contacts_desc.setText("已是最新版本");
		} else {
			// Integer division turns hundredths into whole percent, so 1250 is shown as 12%.
			int dd = (int) (progress/100);
			contacts_desc.setText(desc + " " + dd + "%");
			mProgress = progress;
		}
	}

}
