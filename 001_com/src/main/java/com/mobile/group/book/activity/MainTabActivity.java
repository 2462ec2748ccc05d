/*
 * Runs the app's main screen: a four-tab host, plus a chain of HTTP requests that keeps company
 * groups and their contact data in step with the server. Each time the screen is entered, resuming
 * sends a version check. Its reply may show an update dialog, then leads to a group list request,
 * then a per-group data version request, and finally to a download service whose progress
 * broadcasts drive the progress bar here. Each request assigns the inherited paramaters field just
 * before sendRequest, and the overridden handle and onError switch on the request kind to choose
 * the next step. Static flags on this class, GroupBook and DownLoadService carry state shared with
 * other screens and with the service.
 */
package com.mobile.group.book.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.huawei.rcs.login.LoginApi;
import com.huawei.rcs.login.LoginCfg;
import com.huawei.rcs.login.UserInfo;
import com.mobile.group.book.ServerConfig;
import com.mobile.group.book.DownLoadService;
import com.mobile.group.book.GroupBook;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.bean.Group;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.database.GroupDao;
import com.mobile.group.book.fragment.ContactTabFragment;
import com.mobile.group.book.fragment.DialerTabFragment;
import com.mobile.group.book.fragment.MoreFragmentTemp;
import com.mobile.group.book.hikinghelper.service.PedometerService;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.ott.database.PhoneGroupDao;
import com.mobile.group.book.ott.fragment.ChatRecentFragment;
import com.mobile.group.book.ott.tools.PhoneGroup;
import com.mobile.group.book.search.SearchService;
import com.mobile.group.book.utils.FileUtils;
import com.mobile.group.book.utils.LocalContactsUtil;
import com.mobile.group.book.utils.Log;
import com.mobile.group.book.utils.TimeUtils;
import com.mobile.group.book.utils.ToastUtil;
import com.mobile.group.book.utils.Utils;
import com.mobile.group.book.widget.CustomFragmentTabHost;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainTabActivity extends BaseHttpActivity {

	public static final String TAB_CONTACTS = "tab_contacts";
	public static final String TAB_DIAL = "tab_dial";
	public static final String TAB_CHAT = "tab_chat";
	public static final String TAB_MORE = "tab_more";
	public static final String GET_GROUP_DATA = "get_group_data";

	/**
	 * Static flags shared with other screens; of these, only isTabChanged is written in this
	 * class, by the tab listener set up in onCreate.
	 */
	public static boolean isCommonUserChanged = false;
	public static boolean isTabChanged = false;
	public static boolean isPhonePadShown = true;
	public static boolean isDownloadCompanyLogo = false;
	public static boolean isNeedToRefreshLocalPerson = false;

	public String mobile = "";

	private FrameLayout mProgressLayout;
	private ProgressBar mProgressBar;
	private TextView mProgressTextView;
	private TextView mPercentTextView;

	public CustomFragmentTabHost mTabHost;
	private String accessToken;
	private DownLoadBroadcastReceiver mDownLoadBroadcastReceiver;

	/**
	 * Set in onCreate and onBackPressed and cleared by onResume when it starts the version check,
	 * so the request chain runs once per entry to the screen rather than on every resume.
	 */
	private boolean isBackInHome;
	DecimalFormat fnum = new DecimalFormat("##0.00");
	/**
	 * Assigned only when the user accepts the update dialog.
	 */
	DownloadManager downloadManager;
	private GroupDao groupDao;

	/**
	 * Registers the progress receiver before any download can start, then builds the tabs and
	 * selects the starting one.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		this.setContentView(R.layout.activity_maintab);

		registerBroadcastReceiver();

		isBackInHome = true;
		// Passing true asks the search service to check asynchronously whether its index needs
		// rebuilding.
		SearchService.getInstance(this).asyncCheckRebuildData(true, this);
		groupDao = GroupDao.getIntance(this);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mProgressTextView = (TextView) findViewById(R.id.progress_text);
		mProgressLayout = (FrameLayout) findViewById(R.id.progress_layout);
		mPercentTextView = (TextView) findViewById(R.id.progress_percent);

		mTabHost = (CustomFragmentTabHost) findViewById(android.R.id.tabhost);
		FragmentManager fm = getSupportFragmentManager();
		mTabHost.setup(this, fm, R.id.realtabcontent);
		mTabHost.getTabWidget().setDividerDrawable(null);
		initTabSpec();

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// Any tab other than the dial tab sets the shared flag to true; returning to dial
				// sets it back to false.
				isTabChanged = !tabId.equals(TAB_DIAL);
			}
		});
		// Index 1 is the dial tab, because initTabSpec adds chat, dial, contacts and more in that
		// order.
		mTabHost.setCurrentTab(1);

		// 检测有没有显示过窗口帮助说明的窗口
		if (!Preferences.getShowWindowHelp(this)) {
			// 小米、华为、酷派的系统需要提示打开弹屏窗口
			if (android.os.Build.BRAND.equalsIgnoreCase("xiaomi")) {
				// Codes 1, 2 and 3 select both the message text and the help page that
				// shwoHelpAlert opens; other brands get no dialog.
				shwoHelpAlert(2);
			} else if (android.os.Build.BRAND.equalsIgnoreCase("huawei")) {
				shwoHelpAlert(1);
			} else if (android.os.Build.BRAND.equalsIgnoreCase("coolpad")) {
				shwoHelpAlert(3);
			}
			// The flag is saved whatever the brand, so this prompt is considered only once, on the
			// first launch that reaches this point.
			Preferences.saveShowWindowHelp(this);
		}
		// The pedometer service starts only once its initial info has been recorded in
		// preferences.
		if (Preferences.isHikingHelperInitInfo(this)) {
			startService(new Intent(this, PedometerService.class));
		}
	}

	/**
	 * The version check is skipped while a data download is running (GroupBook.isProgress true),
	 * so returning to the screen mid-download does not restart the chain.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (!GroupBook.isProgress) {
			if (isBackInHome) {
				isBackInHome = false;
				// Resets the download service's list index before a new chain may refill its list.
				DownLoadService.position = 0;
				GroupBook.isProgress = false;
				check_update();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * The null guard keeps the receiver from being registered twice; onDestroy unregisters the
	 * same instance.
	 */
	private void registerBroadcastReceiver() {
		if (mDownLoadBroadcastReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"init_receiver_action");
			mDownLoadBroadcastReceiver = new DownLoadBroadcastReceiver();
			registerReceiver(mDownLoadBroadcastReceiver, filter);
		}
	}

	/**
	 * Sends the installed version code; the reply is handled in the CHECK case of handle.
	 */
	private void check_update() {
		paramaters = ParamUtils.check_update(Utils.getVersionCode(this));
		sendRequest(HttpInterface.CHECK);
	}

	/**
	 * With no stored groups the group list is always requested; otherwise only when the time since
	 * the last recorded check exceeds the sync period. For example, with a period of 3600000 ms
	 * and a last check 2000000 ms ago, nothing is sent.
	 */
	private void check_data_update() {
		if (!groupDao.groupHasData()) {
			sendGrouptransfer();
		} else {
			if ((System.currentTimeMillis() - Preferences
					.getCheckDataTime(this)) > Preferences.getAsyncPeriod(this)) {
				sendGrouptransfer();
			}
		}
	}

	/**
	 * The same timestamp helper is called twice, filling two request parameters.
	 */
	private void sendGrouptransfer() {
		paramaters = ParamUtils.groupTransfer(
				Preferences.getUserToken(this), TimeUtils.getTimeStamp(),
				TimeUtils.getTimeStamp());
		sendRequest(HttpInterface.GROUPTRANSFER);
	}

	/**
	 * Rebuilds the search index, then reports each stored group's id and data version so the
	 * server can answer with only the groups that need new data.
	 */
	private void getContactData() {
		SearchService.getInstance(this).asyncRebuild(true);
		JSONArray dataArr = new JSONArray();
		Cursor cursor = groupDao.queryGroupAll();
		// The index advances only after a successful put, so the array has no gaps even if one row
		// fails.
		int i = 0;
		while (cursor.moveToNext()) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("ecId", cursor.getString(cursor
						.getColumnIndex("EC_ID")));
				obj.put("ecVersionId", cursor.getString(cursor
						.getColumnIndex("EC_DATA_VERSION")));
				dataArr.put(i, obj);
				i++;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		// The DATATRANSFER reply fills the download service's work list.
		paramaters = ParamUtils.dataTransfer(
				Preferences.getUserToken(this), TimeUtils.getTimeStamp(),
				Preferences.getGroupId(this), dataArr.toString());
		sendRequest(HttpInterface.DATATRANSFER);
	}

	/**
	 * The dialog cannot be cancelled, so the chain continues only through one of the two buttons.
	 * In the non-forced case, both buttons go on to the data check.
	 */
	private void showDialog(String string, final String updateUrl,
			final boolean isforce, String version, final String versionCode) {
		new AlertDialog.Builder(this)
				.setTitle("发现新版本:" + version)
				.setMessage(string)
				.setCancelable(false)
				// 此句设置弹出框不可取消
				.setNegativeButton("忽略", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// For a forced update, declining closes this screen. Otherwise the version
						// code is saved, so later CHECK replies for it skip the dialog.
						if (isforce) {
							dialog.dismiss();
							finish();
						} else {
							dialog.dismiss();
							check_data_update();
							Preferences.saveIgnoreVersions(
									getApplicationContext(), versionCode);
						}
					}
				})
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@SuppressLint("NewApi")
					public void onClick(final DialogInterface dialog, int whichButton) {

						dialog.dismiss();
						downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
						Uri uri= Uri.parse(updateUrl);
						DownloadManager.Request request= new DownloadManager.Request(uri);
						// The package goes into a public external folder through the system
						// DownloadManager; this screen does not track the download.
						request.setDestinationInExternalPublicDir(".groupbook", "groupbook.apk");
						downloadManager.enqueue(request);
						// A forced update closes the screen right after queueing; otherwise the
						// data chain continues as if the dialog had not appeared.
						if (isforce) {
							finish();
						} else {
							check_data_update();
						}
					}
				}).show();
	}

	/**
	 * Dispatches each successful reply by request kind. Most cases start the next request, and the
	 * base handler runs after the switch.
	 */
	@Override
	public void handle(HttpInterface httpInterface, String result)
			throws JSONException {

		System.out.println("====" + httpInterface);
		switch (httpInterface) {
		case HAND_SHAKE:
			// After a handshake succeeds, the stored phone and code are saved together with the
			// token from the LOGIN reply, and the data chain resumes.
			Preferences.saveLoginInfo(MainTabActivity.this,
					Preferences.getPhone(MainTabActivity.this),
					Preferences.getSmsCode(MainTabActivity.this), accessToken);
			getContactData();
			break;
		// 获取联系人数据
		case GROUPTRANSFER:
			JSONObject object = new JSONObject(result);
			String groupId = object.getString("groupId");
			// 没有变动
			if (groupId.equals(Preferences.getGroupId(MainTabActivity.this))) {
				// The same group id means the membership set may have changed only partially, so
				// local and server company ids are compared one by one.
				List<String> dataEcIds = groupDao.getEcIdList();
				List<String> serverEcIds = new ArrayList<String>();
				Map<String, Group> dataBaseData = new LinkedHashMap<String, Group>();
				Map<String, Group> serverData = new LinkedHashMap<String, Group>();

				// Holds the stored logo for each company so it can be compared with the server's
				// logo below.
				Cursor dataCursor = groupDao.getGroupInfo();
				while (dataCursor.moveToNext()) {
					String ecId = dataCursor.getString(dataCursor
							.getColumnIndex("EC_ID"));
					String ecLogo = dataCursor.getString(dataCursor
							.getColumnIndex("EC_LOGO"));
					Group temp = new Group();
					temp.setEcId(ecId);
					temp.setEcLogo(ecLogo);
					dataBaseData.put(ecId, temp);
				}
				dataCursor.close();

				JSONArray array = object.getJSONArray("data");
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.optJSONObject(i);
					String ecId = obj.getString("ecId");
					Group g = new Group(array.optJSONObject(i));
                    try{
                        // An oid update failure for one company is logged and skipped, so the rest
                        // of the list is still processed.
                        groupDao.updateGroupOid(g.getOid(), g.getEcId());
                    }catch (Exception e){
                        e.printStackTrace();
                    }

					serverEcIds.add(ecId);
					serverData.put(ecId, g);
				}

				// 分析本地存在而服务器返回的列表中已没有的企业id
				for (String dataId : dataEcIds) {
					// A company that is stored locally but missing from the server is deleted,
					// along with its synced phone contacts when auto sync is on, and its logo
					// file. Contact sync is also stopped.
					if (!serverEcIds.contains(dataId)) {
						groupDao.deleteById(dataId, this);
						if (Preferences
								.getIsAutoaSyncUser(MainTabActivity.this)) {
							new LocalContactsUtil().delPersonByEcId(
									getContentResolver(), dataId);
						}
						((GroupBook)getApplicationContext()).setGroupChanged(true);
						deleteLogoFile(dataId);
                        new LocalContactsUtil().stopAsyncContacts();
					}else{
						// 判断各个企业的logo是否有更新
						if (!dataBaseData.get(dataId).getEcLogo()
								.equals(serverData.get(dataId).getEcLogo())) {
							// A changed logo value is stored even when empty, but is downloaded
							// only if isEmpty rejects it.
							groupDao.updateEcLogo(dataId, serverData.get(dataId)
									.getEcLogo());
							if (!isEmpty(serverData.get(dataId).getEcLogo())) {
								downloadLogoFile(serverData.get(dataId)
										.getEcLogo(), dataId);
							}
						}
					}
				}

				// 分析本地列表缺少的服务器信息
				for (String ecId : serverEcIds) {
					// A company that only the server lists is inserted and its logo fetched; sync
					// is stopped and the group is marked changed, as on deletion.
					if (!dataEcIds.contains(ecId)) {
                        new LocalContactsUtil().stopAsyncContacts();
						((GroupBook)getApplicationContext()).setGroupChanged(true);
						groupDao.insertGroup(serverData.get(ecId));
						if (!isEmpty(serverData.get(ecId).getEcLogo())) {
							downloadLogoFile(serverData.get(ecId).getEcLogo(),
									ecId);
						}
					}
				}
			}

			// 有变动
			else {
                // A new group id replaces everything: synced phone contacts for all stored
                // companies, the contacts table and the whole photo folder are removed before the
                // server list is inserted.
                new LocalContactsUtil().stopAsyncContacts();
				((GroupBook)getApplicationContext()).setGroupChanged(true);
				if (Preferences.getIsAutoaSyncUser(MainTabActivity.this)) {
					List<String> dataEcIds = groupDao.getEcIdList();
					new LocalContactsUtil().delPersonByEcId(
							getContentResolver(), dataEcIds);
				}
				ContactsDao.getIntance(this).clearAllData();
				File photoFile = new File(GroupBook.PHOTOPATH);
				if (photoFile.exists()) {
					FileUtils.recusionDelFile(photoFile);
				}

				JSONArray array = object.getJSONArray("data");
				for (int i = 0; i < array.length(); i++) {
					Group g = new Group(array.optJSONObject(i));
					groupDao.insertGroup(g);
					if (!isEmpty(g.getEcLogo())) {
						downloadLogoFile(g.getEcLogo(), g.getEcId());
					}
				}
			}
			// Saved in both branches, so the next reply with the same id takes the partial-diff
			// path.
			Preferences.saveGroupId(MainTabActivity.this, groupId);
			getContactData();
			break;
		// 更新联系人信息
		case DATATRANSFER:
			// Rebuilds the download service's shared work list from scratch and resets its
			// position before filling it.
			JSONObject dataTransfer = new JSONObject(result);
			JSONArray dataTransferArr = dataTransfer.getJSONArray("data");
			DownLoadService.mDataList.clear();
			DownLoadService.position = 0;
			for (int i = 0; i < dataTransferArr.length(); i++) {
				JSONObject obj = dataTransferArr.getJSONObject(i);
				String dataUrl = obj.getString("dataUrl");
				String ecVersionId = obj.getString("ecVersionId");
				String ecId = obj.getString("ecId");
				int zipSize = Integer.parseInt(obj.getString("zipSize"));
				Group g = new Group();
				// The ecLogo field carries the data download URL here, not a logo.
				g.setEcLogo(dataUrl);
				g.setEcId(ecId);
				g.setZipSize(zipSize);
				g.setEcName(groupDao.getEcNameByEcId(ecId));
				g.setEcVersion(Integer.parseInt(ecVersionId));
				DownLoadService.mDataList.add(g);
			}
			// 对需要更新的数据列表排序
			Collections.sort(DownLoadService.mDataList, new MyComparator());
			// After sorting by company id and then version, entries (B,2),(A,3),(A,1) become
			// (A,1),(A,3),(B,2). totalSize then sums all zip sizes, and the progress math in the
			// receiver divides by it.
			DownLoadService.totalSize = 0;
			for (Group g : DownLoadService.mDataList) {
				DownLoadService.totalSize += g.getZipSize();
			}
			// Any pending entry starts the service and marks a download in progress; the check
			// time is recorded only when nothing needed downloading.
			if (dataTransferArr.length() > 0) {
                new LocalContactsUtil().stopAsyncContacts();
				GroupBook.isProgress = true;
				Intent it = new Intent(this, DownLoadService.class);
				startService(it);
			} else {
				Preferences.saveCheckDataTime(this);
			}
			// 登录后查询用户所属分组
			if (getIntent().getBooleanExtra("isLogin", false)) {
				// Only when this screen was opened with isLogin true is the user's group
				// membership requested.
				paramaters = ParamUtils.queryUserGroup(
						Preferences.getUserToken(this),
						Preferences.getPhone(this), TimeUtils.getTimeStamp());
				sendRequest(HttpInterface.QUERYUSERGROUP);

			}
			break;
		case CHECK:
			// update false, ignore_push true, or a version already in the ignore list all go
			// straight to the data check; only the remaining case shows the dialog and waits for a
			// button.
			JSONObject updateData = new JSONObject(result);
			if (updateData.getBoolean("update")) {
				if (updateData.getBoolean("ignore_push")) {
					check_data_update();
				} else {
					String versionCode = updateData.getString("version_code");
					if (!(Preferences.getIgnoreVersions(this)
							.contains(versionCode))) {
						showDialog(updateData.getString("info"),
								updateData.getString("url"),
								updateData.getBoolean("force"),
								updateData.getString("version"), versionCode);
					} else {
						check_data_update();
					}
				}
			} else {
				check_data_update();
			}
			// 是否注册ims
			if (!LoginApi.isImsConnected()) {
				// Runs whatever the update result: if IMS is not connected, the area flag request
				// decides whether IMS credentials are fetched.
				paramaters = ParamUtils.getTerminalIdArea(
						Preferences.getPhone(this), TimeUtils.getTimeStamp());
				sendRequest(HttpInterface.GETTERMINALIDAREA);
			}
			break;
		// 查询用户所属分组
		case QUERYUSERGROUP:
			// After the parsed groups are stored in one batch, the GET_GROUP_DATA broadcast lets
			// listeners reload.
			List<PhoneGroup> list = ParseUtils.parsePhoneGroup(result);
			PhoneGroupDao.getInstance(MainTabActivity.this)
					.insertMembersWithBatch(this, list);
			Intent intent = new Intent(GET_GROUP_DATA);
			sendBroadcast(intent);
			break;
		// 获取ims账号密码并登录，失败时稍后重试
		case IMSCHECK:
			// Only status "200" is treated as success. Any other status schedules a retry on a
			// background thread.
			JSONObject imsCheck = new JSONObject(result);
			String status = imsCheck.getString("status");
			if ("200".equals(status)) {
				String sipName = imsCheck.getString("sipName");
				String sipPass = imsCheck.getString("sipPass");
				UserInfo userInfo = new UserInfo();
				// 账号密码解密
				String username = Utils.decrypt(sipName);
				// For example, a decrypted name 123 becomes +86123, while +86123 stays as it is.
				if (!username.startsWith("+86")) {
					username = "+86" + username;
				}
				userInfo.username = username;
				userInfo.password = Utils.decrypt(sipPass);
				userInfo.countryCode = "+86";
				LoginCfg loginCfg = new LoginCfg();
				loginCfg.isAutoLogin = true;
				loginCfg.isRememberPassword = true;
				LoginApi.login(userInfo, loginCfg);
				// Stores the values exactly as received, before decryption.
				Preferences.saveSipNameAndPass(this, sipName, sipPass);
			} else {
				// Each failure waits 60000 ms (one minute) off the main thread before deciding
				// whether to retry.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(60000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// The count starts at 0 from GETTERMINALIDAREA, so retries are sent at
						// counts 0, 1 and 2. A fourth failure only increments the count, ending
						// the loop.
						if (getUPcount < 3) {
							Log.e("requestUP ", "==获取账号密码");
							paramaters = ParamUtils.imsCheck(
									Preferences.getUserToken(MainTabActivity.this),
									TimeUtils.getTimeStamp(),
									Preferences.getPhone(MainTabActivity.this));
							sendRequest(HttpInterface.IMSCHECK);
						}
						getUPcount++;
					}
				}).start();
				Log.e("imscheck", "==获取账号密码失败");
			}
			break;
		case LOGIN:
			// The token parsed from the login reply is kept in accessToken for the handshake and
			// for saveLoginInfo.
			accessToken = ParseUtils.parseLogin(result);
			handShake();
			break;

		// 获取用户所属区域标志，标志为1时获取ims账号
		case GETTERMINALIDAREA:
			JSONObject jsonObject = new JSONObject(result);
			// The flag is always saved; only a value of 1 leads to fetching IMS credentials.
			int flag = jsonObject.getInt("areaFlag");
			Preferences.saveAreaFlag(this, flag);
			if (flag == 1) {
				// Resets the shared retry count, so each new credential fetch gets a fresh set of
				// three retries.
				getUPcount = 0;
				paramaters = ParamUtils.imsCheck(
						Preferences.getUserToken(MainTabActivity.this),
						TimeUtils.getTimeStamp(),
						Preferences.getPhone(MainTabActivity.this));
				sendRequest(HttpInterface.IMSCHECK);
			}
			break;
		default:
			break;
		}
		// Runs after the switch, so this class's follow-up requests are already sent before the
		// base handler runs.
		super.handle(httpInterface, result);
	}

	/**
	 * Static, so the count is shared by all instances and by the retry threads.
	 */
	private static int getUPcount = 0;

	/**
	 * Treats null, the empty string and the literal text null (after trimming, e.g. " null ") as
	 * empty, since the server may send that text for a missing logo.
	 */
	private boolean isEmpty(String string) {
		if (string == null || string.length() == 0
				|| string.trim().equals("null")) {
			return true;
		}
		return false;
	}

	private void deleteLogoFile(String ecId) {
		// Logo files are named by company id plus a trailing 1, e.g. id 42 gives PHOTOPATH/421.
		String filePath = GroupBook.PHOTOPATH + "/" + ecId + "1";
		File file = new File(filePath);
		if (!isInsidePhotoPath(file)) {
			return;
		}
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Compares canonical paths against the base with a trailing separator added, so for a base
	 * /a/photos, /a/photos/x passes while /a/photos2/x and paths escaping through .. do not. An
	 * IOException counts as outside.
	 */
	private boolean isInsidePhotoPath(File file) {
		try {
			String base = new File(GroupBook.PHOTOPATH).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base
					: base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Refuses any target outside the photo folder, then streams the image on a new thread so the
	 * reply handler is not blocked. Each call makes its own thread.
	 */
	private void downloadLogoFile(final String logo, String ecId) {

		Log.i("try", logo);

		final String savePath = GroupBook.PHOTOPATH + "/" + ecId + "1";
		if (!isInsidePhotoPath(new File(savePath))) {
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					URL sourceUrl = new URL(logo);
					URLConnection conn = sourceUrl.openConnection();
					// 300000 ms, i.e. five minutes, to connect.
					conn.setConnectTimeout(300000);
					conn.setRequestProperty("Connection", "Keep-Alive");
					InputStream inputStream = conn.getInputStream();
					try {

					// Creates the folder part of the path (everything before the last slash) if it
					// is missing.
					String fileTempPath = savePath.substring(0,
							savePath.lastIndexOf("/"));
					File fileTempPathFile = new File(fileTempPath);
					if (!fileTempPathFile.exists()) {
						fileTempPathFile.mkdirs();
					}
					File savefile = new File(savePath);
					// An old file is removed first, so the append-mode stream below starts from an
					// empty file.
					if (savefile.exists()) {
						savefile.delete();
					}
					savefile.createNewFile();
					FileOutputStream outputStream = new FileOutputStream(
							savePath, true);
					try {
						byte[] buffer = new byte[1024 * 4];
						int readNum = 0;
						// Copies in 4096-byte chunks until read returns 0 or -1; the nested
						// finally blocks close both streams even if writing fails.
						while ((readNum = inputStream.read(buffer)) > 0) {
							outputStream.write(buffer, 0, readNum);
						}
						outputStream.flush();
					} finally {
						outputStream.close();
					}
					} finally {
						inputStream.close();
					}
				} catch (Exception e) {
					// Any failure is only logged, so a broken logo URL leaves no file and raises
					// nothing.
					com.mobile.group.book.utils.Log.e("MainTabActivity",
							e.toString());
				}
			}
		}).start();
	}

	/**
	 * Lets the base class handle the error first, then reacts by request kind. Login errors carry
	 * a status code; other errors carry a flag.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public void onError(HttpInterface httpInterface, int errorCode,
			String result) {
		super.onError(httpInterface, errorCode, result);
		switch (httpInterface) {
		case VERIFYSMS:
		case LOGIN:
			try {
				// The code is read from serviceException.statuscode; a reply without it falls into
				// the JSONException catch and shows nothing.
				JSONObject json = new JSONObject(result);
				JSONObject exceptionObj = json
						.getJSONObject("serviceException");
				String code = exceptionObj.getString("statuscode");
				int intCode = Integer.parseInt(code);
				// Codes not listed here are ignored silently.
				switch (intCode) {
				case 1000:
					ToastUtil.showShortToastInThread(MainTabActivity.this,
							"系统错误");
					break;
				case 1001:
					ToastUtil.showShortToastInThread(MainTabActivity.this,
							"参数签名错误");
					break;
				case 1002:
					ToastUtil.showShortToastInThread(MainTabActivity.this,
							"黑名单用户");
					break;
				case 2001:
					ToastUtil.showShortToastInThread(MainTabActivity.this,
							"号码错误");
					break;
				case 2002:
					ToastUtil.showShortToastInThread(MainTabActivity.this,
							"获取短信验证码过于频繁");
					break;
				case 2003:
				case 2013:
					// Codes 2003 and 2013 log the user out: saved login and contacts are cleared,
					// and the loading screen is restarted in place of this one.
					Preferences.removeLoginInfo(this);
					ContactsDao.getIntance(this).clearAllData();
					Intent it = new Intent(this, LoadingActivity.class);
					// FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older devices only
					// start a new task.
					if (android.os.Build.VERSION.SDK_INT >= 11) {
						it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
								| Intent.FLAG_ACTIVITY_NEW_TASK);
					} else {
						it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					startActivity(it);
					finish();
					break;
				case 2004:
					ToastUtil.showShortToastInThread(MainTabActivity.this,
							"用户会话令牌失效或不存在");
					break;
				case 2005:
					ToastUtil.showShortToastInThread(MainTabActivity.this,
							"设备序列号错误");
					break;
				case 2006:
					ToastUtil.showShortToastInThread(MainTabActivity.this,
							"用户重复登录，会话强制结束");
					break;
				case 2012:
					ToastUtil.showShortToastInThread(MainTabActivity.this,
							"发送短信验证码失败");
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		default:
			try {
				JSONObject jsonObject = new JSONObject(result);
				// Flag 3 clears the contacts table and requests the group list again; flag 1 logs
				// in again automatically (argument 0). Other flags, or an unparsable reply, do
				// nothing.
				int flag = Integer.parseInt(jsonObject.getString("flag"));
				if (flag == 3) {
					ContactsDao.getIntance(this).clearAllData();// 清空通迅录表
					sendGrouptransfer();
				} else if (flag == 1) {
					login(0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Uses the stored phone and SMS code with the device IMEI; the LOGIN reply leads to handShake,
	 * and then on to the data chain.
	 */
	private void login(int isManualLogin) {
		String phone = Preferences.getPhone(MainTabActivity.this);
		String smsCode = Preferences.getSmsCode(MainTabActivity.this);
		String imei = Utils.getImei(this);
		paramaters = ParamUtils.login(phone, imei, smsCode, isManualLogin);
		sendRequest(HttpInterface.LOGIN, true, "登录中...");
	}

	/**
	 * Must follow LOGIN, since it sends the accessToken set from that reply.
	 */
	private void handShake() {
		String terminal_id = Preferences.getPhone(MainTabActivity.this);
		String device_id = Utils.getImei(this);
		paramaters = ParamUtils.handShake(terminal_id, device_id, accessToken,
				Utils.getVersionName(this), "true");
		sendRequest(HttpInterface.HAND_SHAKE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//No need to do any thing while
		//the activity is result by startActivityForResult
	}

	/**
	 * 初始化tab
	 */
	@SuppressLint("InflateParams")
	private void initTabSpec() {
		// The add order fixes tab indexes: setPop reads index 0 as the chat tab and onCreate
		// selects index 1 as dial. Each fragment gets its tab tag under the key "key".
		View view;
		// 聊天
		view = LayoutInflater.from(MainTabActivity.this)
				.inflate(R.layout.layout_tabbar_chat_item, null);
		Bundle chatBundle = new Bundle();
		chatBundle.putString("key", TAB_CHAT);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_CHAT).setIndicator(view),
				ChatRecentFragment.class, chatBundle);

		// 拨号
		view = LayoutInflater.from(MainTabActivity.this)
				.inflate(R.layout.layout_tabbar_dial_item, null);
		Bundle dialBundle = new Bundle();
		dialBundle.putString("key", TAB_DIAL);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_DIAL).setIndicator(view),
				DialerTabFragment.class, dialBundle);
		// 通讯录
		view = LayoutInflater.from(MainTabActivity.this)
				.inflate(R.layout.layout_tabbar_contacts_item, null);
		Bundle contactsBundle = new Bundle();
		contactsBundle.putString("key", TAB_CONTACTS);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_CONTACTS).setIndicator(view),
				ContactTabFragment.class, contactsBundle);

		// 更多
		view = LayoutInflater.from(MainTabActivity.this)
				.inflate(R.layout.layout_tabbar_more_item, null);
		Bundle moreBundle = new Bundle();
		moreBundle.putString("key", TAB_MORE);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_MORE).setIndicator(view),
				MoreFragmentTemp.class, moreBundle);

	}

	/**
	 * Sends the user to the home screen instead of finishing, so the activity stays alive; the
	 * flag makes the next resume run the version check again.
	 */
	@Override
	public void onBackPressed() {
		isBackInHome = true;
		Intent i = new Intent("android.intent.action.MAIN");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory("android.intent.category.HOME");
		startActivity(i);
	}

	/**
	 * Unregisters the receiver added in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDownLoadBroadcastReceiver != null) {
			unregisterReceiver(mDownLoadBroadcastReceiver);
		}
	}

	/**
	 * A null text hides the progress area. Otherwise progress is on a 0 to 10000 scale: the bar
	 * takes the whole number, and the label shows hundredths as a percent.
	 */
	private void updateProgressView(String text, double progress) {
		if (text == null) {
			mProgressLayout.setVisibility(View.GONE);
		} else {
			mProgressLayout.setVisibility(View.VISIBLE);
			int p = (int) progress;
			mProgressBar.setProgress(p);

			// For example, 1750.6 sets the bar to 1750 and the label to 17%.
			int dd = (int) (progress / 100);
			mPercentTextView.setText(String.valueOf(dd) + "%");
			mProgressTextView.setText(text);
		}
	}

	/**
	 * Turns the download service's broadcasts into progress bar updates. The type extra selects
	 * the step, and DownLoadService.lastPercent holds the progress reached by groups already
	 * finished.
	 */
	class DownLoadBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("init_receiver_action")) {
				int type = intent.getIntExtra("type", -1);

				switch (type) {
				// 开始下载
				case 98:
					// Type 98 only reveals the progress area.
					mProgressLayout.setVisibility(View.VISIBLE);
					break;
				// 更新进度条
				case 99:
					// Type 99 covers the first half of a group's share of 10000. For example, with
					// totalSize 200 and zipsize 50 the share half is 1250, so 40 percent adds 500
					// to lastPercent.
					int progress = intent.getIntExtra("percent", 0);
					int zipsize = intent.getIntExtra("zipsize", 0);
					double currentPercent = zipsize * 10000.0
							/ DownLoadService.totalSize / 2;
					updateProgressView("正在更新通讯录数据...",
							DownLoadService.lastPercent + currentPercent / 100.0
									* progress);
					break;
				case 102:
					// Type 102 covers the second half: the full first half plus a fraction of the
					// second. With the same numbers and 40 percent, that is lastPercent + 1250 +
					// 500.
					int percent1 = intent.getIntExtra("percent", 0);
					long zipSize = intent.getLongExtra("zipsize", 0);
					double c = zipSize * 10000.0 / DownLoadService.totalSize
							/ 2;
					double per = DownLoadService.lastPercent + c + (c / 100)
							* percent1;
					updateProgressView("正在更新通讯录数据...", per);
					break;
				case 101:
					// An error clears the shared progress and the in-progress flag, so the next
					// resume may start the chain again.
					DownLoadService.lastPercent = 0;
					GroupBook.isProgress = false;
					updateProgressView("更新出错，请稍后重试", 0);
					break;
				case 103:
					// Stores the bar's current value as the base for the next group's progress.
					DownLoadService.lastPercent = mProgressBar.getProgress();
					updateProgressView("正在更新通讯录数据...",
							DownLoadService.lastPercent);
					break;
				case 104:
					// Type 104 hides the progress area and resets the base to 0.
					updateProgressView(null, 0);
					DownLoadService.lastPercent = 0;
					break;
				}
			}
		}
	}

	// 对需要更新的数据列表排序的比较类
	class MyComparator implements Comparator<Group> {
		/**
		 * 按企业id、版本升序排列
		 */
		public int compare(Group g1, Group g2) {
			// Orders by company id as a string, then by version ascending, as the subtraction of
			// the two versions.
			return (g1.getEcId().compareTo(g2.getEcId()) != 0 ? g1.getEcId()
					.compareTo(g2.getEcId()) : g1.getEcVersion()
					- g2.getEcVersion());
		}

		/**
		 * Returns false for every object, so no two comparators are equal; sorting uses only
		 * compare.
		 */
		@Override
		public boolean equals(Object o) {
			return false;
		}
	}

	/**
	 * 设置聊天tab上的未读数提示
	 */
	public void setPop(int count) {
		// Assumes the chat tab view's second child is the badge TextView. Counts above 99 show as
		// 99+, and zero or less hides the badge.
		RelativeLayout chatTabView = (RelativeLayout) mTabHost.getTabWidget()
				.getChildTabViewAt(0);

		TextView newTipTv = (TextView) chatTabView.getChildAt(1);
		if (count > 0) {
			String countStr = String.valueOf(count);
			if (count > 99) {
				countStr = "99+";
			}
			newTipTv.setText(countStr);
			newTipTv.setVisibility(View.VISIBLE);
		} else {
			newTipTv.setVisibility(View.GONE);
		}
	}

	/**
	 * The code passed in picks the system name in the message and the help page opened by the
	 * positive button; the negative button only closes the dialog.
	 */
	private void shwoHelpAlert(final int os) {
		String message = "";
		switch (os) {
		case 1:
			message = "华为Emotion系统";
			break;
		case 2:
			message = "小米MIUI系统";
			break;
		case 3:
			message = "酷派系统";
			break;
		}
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage(
						"系统检测到您正在使用" + message + "，需要查看如何设置来电弹屏功能吗？")
				.setPositiveButton("好的",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The host-relative page address goes through ServerConfig.url
								// before the help screen opens it.
								String url = "";
								switch (os) {
								case 1:
									url = ServerConfig.url("http://203.0.113.10:8818/help_emotion.html");
									break;
								case 2:
									url = ServerConfig.url("http://203.0.113.10:8818/help_miui.html");
									break;
								case 3:
									url = ServerConfig.url("http://203.0.113.10:8818/help_kupai.html");
									break;
								}

								Intent intent = new Intent(MainTabActivity.this,
										MoreAboutHelpActivity.class);
								intent.putExtra("url", url);
								startActivity(intent);
							}
						})
				.setNegativeButton("不需要",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();
	}
}
