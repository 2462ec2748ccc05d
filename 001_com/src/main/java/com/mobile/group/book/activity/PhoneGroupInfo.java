/*
 * Shows and edits one locally stored phone group: its name, avatar and comma-separated member
 * numbers, loaded from PhoneGroupDao by the "_id" extra. queryUser and the INFO branch of handle
 * sort members into phoneToType as "1" (found in PersonDao or returned by the server), "2"
 * (matched in the device contacts) or "3" (stranger). processView then draws a five-per-row member
 * grid and the group avatar. Renaming, removing a member and deleting the group change the local
 * rows, insert a history row and send SAVEUSERGROUP; the response marks currentSaveLocalHistoryId
 * as synced. Avatar changes run camera or gallery, then crop, then uploadFile; starting a chat
 * reuses or creates a chat group.
 */
package com.mobile.group.book.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.ott.activity.ChatActivity;
import com.mobile.group.book.ott.activity.ChatMemberDetailFragmentActivity;
import com.mobile.group.book.ott.activity.GroupChatName;
import com.mobile.group.book.ott.activity.SelectCompanyActivity;
import com.mobile.group.book.ott.activity.SelectContactsActivity;
import com.mobile.group.book.ott.database.ChatGroupDao;
import com.mobile.group.book.ott.database.ChatMemberDao;
import com.mobile.group.book.ott.database.ChatMessageDao;
import com.mobile.group.book.ott.database.PhoneGroupDao;
import com.mobile.group.book.ott.database.PhoneGroupOperateHistoryColumn;
import com.mobile.group.book.ott.database.PhoneGroupOperateHistoryDao;
import com.mobile.group.book.ott.tools.AvatorDownLoadThread;
import com.mobile.group.book.ott.types.ChatGroup;
import com.mobile.group.book.ott.types.Member;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.FileUtils;
import com.mobile.group.book.utils.TimeUtils;
import com.mobile.group.book.utils.ToastUtil;
import com.mobile.group.book.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通讯分组信息
 */
public class PhoneGroupInfo extends BaseHttpActivity implements OnClickListener {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult;
	 * RESULT_CODE_ADD_PERSON is also used as a request code, for the member picker.
	 */
	private static final int PIC_CUT_REQUESTCODE = 1921;
	private static final int TAKE_PICTURE_REQUESTCODE = 1922;
	private static final int CHOOSE_FROM_PHONE_REQUESTCODE = 1923;
	public static final int RESULT_CODE_ADD_PERSON = 1924;
	/**
	 * What value the worker thread in expandAllPersonInfo hands to the handler to request the
	 * expanded grid.
	 */
	private static final int HANDLER_MESSAGE_WHAT = 1873;
	public static final int RESULTCODE = 1939;
	public static final int REQUEST_CODE = 1942;
	public static final int SINGLE_RESPONSE_CODE = 1889;

	private String groupName;
	/**
	 * Row id of the phone group as a string; uploadFile parses it with Long.parseLong, so it must
	 * be numeric, and it also names the avatar file under CHAT_GROUP_ICON.
	 */
	private String groupId;
	/**
	 * Avatar as stored in the group row: empty, the literal "null", a local file path, or an http
	 * URL that processGroupDefaultAvator downloads.
	 */
	private String imageUrl;
	/**
	 * Member terminal ids joined by commas with no empty entries after initData, e.g. "138,139";
	 * most layout and request code splits it again on ",".
	 */
	private String users;
	private LinearLayout groupAvatorContainer;
	private ImageView groupAvator;
	private PopupWindow imagePopupWindow = null;
	/**
	 * Tiles per table row. The remainder tests for 3 and 4 in initPersonTable and
	 * processExpandAllInfo are written around this being 5, so changing it breaks where the add,
	 * minus, expand and shrink tiles land.
	 */
	private int rowCount = 5;
	/**
	 * Chooses between the expanded grid and the collapsed grid of at most eight members in
	 * processView.
	 */
	private boolean isExpand = false;
	/**
	 * Set when the member picker returns 101 and consumed in onResume, which runs after
	 * onActivityResult and rebuilds the grid there.
	 */
	private boolean isAddPerson = false;
	/**
	 * Delete mode: while true, newly built tiles show their delete icon and the minus tile shows
	 * its "complete" state.
	 */
	private boolean isDelPersonStatus = false;
	/**
	 * True only until the first INFO response after onCreate, which then clears cached
	 * ChatMemberDao rows for members not found in PersonDao before storing the server data.
	 */
	private boolean isRequestInterfaceData = false;
	private TableLayout tableLayout;
	private TextView personCount = null;
	private String accessToken;
	private String myPhone;
	/**
	 * Members resolved from PersonDao during the current queryUser pass.
	 */
	private List<String> companyInPhone = null;
	/**
	 * Members still unresolved; the INFO handler removes server hits and then contact hits, and
	 * whatever remains is treated as a stranger.
	 */
	private List<String> companyNotInPhone = null;
	/**
	 * Parsed member list that queryUser uses to compute companyNotInPhone, so callers must refill
	 * it before calling queryUser.
	 */
	private List<String> allUsersList = new ArrayList<String>();
	private PopupWindow popupWindow;
	private Handler handler = null;
	/**
	 * This flag and isClearData are returned to the caller by returnParamMethod.
	 */
	private boolean isGroupNameChanged = false;
	private boolean isClearData = false;
	private String filePath;
	private Bitmap avatarBitmap = null;
	/**
	 * Gates the add and minus tiles in both grid builders; initPersonTable shows no members at all
	 * when it is false.
	 */
	private boolean isAdmin = true;
	// 记录电话号码对应的contactId
	private Map<String, String> phoneToContactId;
	/**
	 * Display name per number: the PersonDao or server name for type 1, the contact name for type
	 * 2, and the number itself for type 3.
	 */
	private Map<String, String> phoneToName;
	/**
	 * Member kind per number as the strings "1", "2" or "3"; getTableItem and initImageView call
	 * equals on the value, so every drawn number needs an entry.
	 */
	private Map<String, String> phoneToType;

	/**
	 * Row id of the most recent history insert; only one id is kept, so each SAVEUSERGROUP
	 * response marks whichever row was inserted last.
	 */
	private long currentSaveLocalHistoryId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The maps are created before queryUser fills them. initData must run before initActionBar
		// and initPageData because they read groupName and imageUrl. initPageData must run before
		// queryUser, which may draw into tableLayout, personCount and the avatar container
		// straight away.
		super.onCreate(savedInstanceState);
		phoneToType = new HashMap<String, String>();
		phoneToContactId = new HashMap<String, String>();
		phoneToName = new HashMap<String, String>();
		setContentView(R.layout.phone_group_info);
		// 初始化数据
		groupId = getIntent().getStringExtra("_id");
		initData();
		initActionBar();
		// Set before queryUser so that the first INFO response performs the one-time cleanup of
		// stale member rows.
		isRequestInterfaceData = true;
		initPageData();
		queryUser(users);
		// The handler is only needed once the grid is expanded, which cannot happen during
		// onCreate because isExpand starts false.
		initHandler();
		initPopupWindow();
	}

	private void initPopupWindow() {
		// Menu for the right title button, reusing the group chat layout: two items and their
		// spinners are hidden, and the exit item is relabelled to delete this phone group through
		// onClick.
		View menuView = LayoutInflater.from(this).inflate(R.layout.group_chat_info_popup, null);
		popupWindow = new PopupWindow(menuView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// A background drawable is set so that setOutsideTouchable dismissal takes effect on older
		// Android versions.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		// The popup is full screen, so any tap on its root view outside the menu items closes it.
		menuView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});

		menuView.findViewById(R.id.clear_chat_recorderd).setVisibility(View.GONE);
		menuView.findViewById(R.id.clear_chat_recorderd_spinner).setVisibility(View.GONE);
		menuView.findViewById(R.id.save_to_phone_group).setVisibility(View.GONE);
		menuView.findViewById(R.id.save_to_phone_group_spinner).setVisibility(View.GONE);
		TextView exitGroup = (TextView) menuView.findViewById(R.id.exit_group);
		exitGroup.setText("删除群组");
		exitGroup.setOnClickListener(this);
	}

	private void initHandler() {
		// Created on the main thread in onCreate. expandAllPersonInfo calls handleMessage directly
		// from a worker thread instead of posting a message, so this code runs on that worker
		// thread.
		handler = new Handler() {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case HANDLER_MESSAGE_WHAT:
					// Needed because handleMessage runs on the worker thread here, and
					// processExpandAllInfo touches views.
					PhoneGroupInfo.this.runOnUiThread(new Runnable() {
						public void run() {
							processExpandAllInfo();
						}
					});
					break;

				default:
					break;
				}
			}
		};

	}

	private void initPageData() {
		// Cached number and token; queryUser and other requests read Preferences again instead of
		// these fields.
		myPhone = Preferences.getPhone(this);
		accessToken = Preferences.getUserToken(this);
		findViewById(R.id.group_name_container).setOnClickListener(this);
		((TextView) findViewById(R.id.group_name)).setText(groupName);

		findViewById(R.id.group_avator_container).setOnClickListener(this);
		groupAvator = (ImageView) findViewById(R.id.group_avator);
		groupAvatorContainer = (LinearLayout) findViewById(R.id.groupt_avator_container);
		// Depends on imageUrl from initData to decide whether to show the "view avatar" entry.
		initImagePopupWindow();

		tableLayout = (TableLayout) findViewById(R.id.chat_person_info_container);
		personCount = (TextView) findViewById(R.id.person_count);
		findViewById(R.id.wangluodianhua).setOnClickListener(this);
		findViewById(R.id.message).setOnClickListener(this);
		findViewById(R.id.chat_current).setOnClickListener(this);

	}

	/**
	 * 查询系统有文总的用户统信息
	 * 
	 * @param queryUsers
	 */
	private void queryUser(String queryUsers) {
		// First classification step: numbers found in PersonDao become type 1 and are rewritten
		// into ChatMemberDao for this group. The rest, taken from allUsersList rather than the
		// argument, go to the server as an INFO request that handle continues; if nothing remains,
		// the grid is drawn immediately.
		phoneToType.clear();
		phoneToContactId.clear();
		phoneToName.clear();
		companyInPhone = new ArrayList<String>();
		companyNotInPhone = new ArrayList<String>();
		List<Member> members = new ArrayList<Member>();

		// 从本地库中查询用户信息，用户信息分为：1.系统有文联系人，2.通讯录联系人，3.陌生人
		Cursor cursor = PersonDao.getIntance(this).getPersonInfoByTerminalIds(queryUsers);
		while (cursor.moveToNext()) {
			// 判断在本地数据库存在
			String terminalId = cursor.getString(cursor.getColumnIndex("TERMINAL_ID"));
			// Skips repeated cursor rows for the same terminal id, so each number yields one
			// Member.
			if (!companyInPhone.contains(terminalId)) {
				// 本地数据库存在
				phoneToType.put(terminalId, "1");

				String ecId = cursor.getString(cursor.getColumnIndex("EC_ID"));
				String logo = cursor.getString(cursor.getColumnIndex("LOGO"));
				String name = cursor.getString(cursor.getColumnIndex("NAME"));
				phoneToName.put(terminalId, name);
				Member temp = new Member();
				temp.setEcId(ecId);
				temp.setLogo(logo);
				temp.setEcName(name);
				temp.setTerminalId(terminalId);
				members.add(temp);
				companyInPhone.add(terminalId);
			}
		}
		cursor.close();
		if (!members.isEmpty()) {
			// Deletes the cached rows for the whole member field and then reinserts only the
			// members found, tied to this group id.
			ChatMemberDao.getIntance(this).delPersonInfoByUsers(users);
			ChatMemberDao.getIntance(this).insertMembersWithBatch(members, groupId);

		}
		companyNotInPhone.addAll(allUsersList);
		companyNotInPhone.removeAll(companyInPhone);

		if (!companyNotInPhone.isEmpty()) {
			// ArrayList.toString gives "[a, b]", and the substring removes the brackets:
			// ["138","139"] becomes "138, 139", with comma-space separators.
			String companyNotInPhoneStr = companyNotInPhone.toString().substring(1,
					companyNotInPhone.toString().length() - 1);
			paramaters = ParamUtils.userInfo(Preferences.getPhone(this), Preferences.getUserToken(this),
					companyNotInPhoneStr);
			// The remaining work happens in the INFO branch of handle once the response arrives;
			// nothing is drawn until then.
			sendRequest(HttpInterface.INFO, true, "查询中");
		} else {
			processView();
		}
	}

	/**
	 * 初始化成员列表
	 */
	private void initPersonTable() {
		// Collapsed grid: for admins it shows at most eight members, then an add tile, then an
		// expand tile when there are more than eight members or a minus tile otherwise. Rows are
		// filled five tiles at a time.
		String[] usersArr = users.split(",");
		final int count = usersArr.length;
		TableRow row = null;
		int index = 1;
		if (isAdmin) {
			final int initCount = 8;
			// Example with count 3: one row gets members 1 to 3, then at index 3 the else branch
			// appends the add and minus tiles, for a row of five.
			for (; index <= count && index <= initCount; index++) {
				// Starts a new row at indexes 1, 6, 11 and so on, which are the first column of
				// each row.
				if (index % rowCount == 1) {
					row = new TableRow(this);
					row.setGravity(Gravity.CENTER_VERTICAL);
				}
				View view = getTableItem(usersArr[index - 1]);
				row.addView(view);
				// A row is closed when it is full or when the last member to show has been placed,
				// because the trailing tiles have to follow that member.
				if (index % rowCount == 0 || index == initCount || index == count) {
					if (index == initCount || index == count) {
						// The last member filled the row: push it, and put the add tile and the
						// next tile into a fresh row.
						if (index % rowCount == 0) {
							tableLayout.addView(row);
							row = new TableRow(this);
							row.setGravity(Gravity.CENTER_VERTICAL);
							View addPerson = View.inflate(this, R.layout.group_chat_info_add_person, null);
							addPerson.setOnClickListener(this);
							row.addView(addPerson);
						} else if (index % rowCount == 4) {
							View addPerson = View.inflate(this, R.layout.group_chat_info_add_person, null);
							addPerson.setOnClickListener(this);
							row.addView(addPerson);
							tableLayout.addView(row);
							row = new TableRow(this);
							row.setGravity(Gravity.CENTER_VERTICAL);
						} else {
							View addPerson = View.inflate(this, R.layout.group_chat_info_add_person, null);
							addPerson.setOnClickListener(this);
							row.addView(addPerson);
						}
						// Example with count 10: the loop stops at index 8 (8 % 5 == 3), so row
						// two holds members 6 to 8, the add tile and the expand tile.
						if (count > initCount) {
							View expandPerson = View.inflate(this, R.layout.group_chat_info_expand, null);
							expandPerson.setOnClickListener(this);
							row.addView(expandPerson);
						} else {
							View minusPerson = View.inflate(this, R.layout.group_chat_info_minus_person, null);
							minusPerson.setOnClickListener(this);
							if (isDelPersonStatus) {
								minusPerson.findViewById(R.id.group_chat_info_complete).setVisibility(View.VISIBLE);
								minusPerson.findViewById(R.id.minus_person).setVisibility(View.GONE);
							}
							row.addView(minusPerson);
						}
						tableLayout.addView(row);
					} else {
						tableLayout.addView(row);
					}
				}
			}
		}
		// The loop leaves index one past the last member shown, so it is decremented: count 10
		// shows "成员(8/10)", and a non-admin sees 0 because the loop never runs.
		index = index - 1;
		personCount.setText("成员(" + index + "/" + count + ")");

	}
	
	/**
	 * 初始化更换头像弹窗
	 */
	private void initImagePopupWindow(){
		// Full-screen avatar action popup. A touch outside the realContent view's on-screen
		// rectangle dismisses it, and returning false lets the touch continue to the views below.
		View view = getLayoutInflater().inflate(R.layout.group_chat_info_image_popup_window, null);
		view.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				View realContent = v.findViewById(R.id.realContent);// 设置触摸不消失的view
				int x = (int) event.getRawX();
				int y = (int) event.getRawY();
				Rect rect = new Rect();
				realContent.getGlobalVisibleRect(rect);
				if (!rect.contains(x, y)) {
					imagePopupWindow.dismiss();
				}
				return false;
			}
		});

		// The fourth argument makes the popup focusable. This method is called again after a new
		// avatar is saved and replaces the popup instance.
		imagePopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		imagePopupWindow.setBackgroundDrawable(new BitmapDrawable());
		imagePopupWindow.setOutsideTouchable(true);

		view.findViewById(R.id.choose_from_phone).setOnClickListener(this);
		view.findViewById(R.id.take_picture).setOnClickListener(this);
		// The "view avatar" entry and its divider appear only when imageUrl is non-empty and not
		// the literal string "null".
		if (imageUrl == null || StringUtils.isEmpty(imageUrl) || imageUrl.equals("null")) {
			view.findViewById(R.id.show_avator_divider).setVisibility(View.GONE);
			view.findViewById(R.id.show_avator).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.show_avator_divider).setVisibility(View.VISIBLE);
			view.findViewById(R.id.show_avator).setVisibility(View.VISIBLE);
		}
		view.findViewById(R.id.show_avator).setOnClickListener(this);

	}

	/**
	 * 初始化成员信息
	 */
	private void initData() {
		// Only the first matching row is read; if there is none, groupName, imageUrl and users
		// stay null.
		Cursor cursor = PhoneGroupDao.getInstance(this).getDataById(groupId);
		if (cursor.getCount() > 0) {
			if (cursor.moveToNext()) {
				groupName = cursor.getString(cursor.getColumnIndex("phone_group_name"));
				imageUrl = cursor.getString(cursor.getColumnIndex("phone_group_avator"));
				users = cursor.getString(cursor.getColumnIndex("phone_group_users"));
			}
		}
		cursor.close();
		if (imageUrl != null) {
			imageUrl = imageUrl.trim();
		}
		// Drops empty entries: ",138,,139" builds ",138,139" and then "138,139", and allUsersList
		// receives the same two numbers.
		if (!StringUtils.isEmpty(users)) {
			String usersTemp = "";
			String[] usersTempArr = users.split(",");
			for (String terminalIdTemp : usersTempArr) {
				if (!StringUtils.isEmpty(terminalIdTemp)) {
					usersTemp = usersTemp + "," + terminalIdTemp;
					allUsersList.add(terminalIdTemp);
				}
			}
			users = usersTemp.substring(1);
		}
	}

	private void initActionBar() {
		initActionBar(groupName, 0, 0, R.drawable.btn_contacts_title_selector);
		setBtnLeftOnClickListener(this);
		setBtnRightOnClickListener(this);
	}

	private void returnParamMethod() {
		// Hands the current name and both change flags back to the caller with RESULT_OK, then
		// finishes.
		Bundle returnParam = new Bundle();
		returnParam.putString("groupName", groupName);
		returnParam.putBoolean("isGroupNameChanged", isGroupNameChanged);
		returnParam.putBoolean("isClearData", isClearData);
		Intent intent = new Intent();
		intent.putExtras(returnParam);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// The result is set first so that the finish inside super.onBackPressed carries it.
		returnParamMethod();
		super.onBackPressed();
	}

	@Override
	public void handle(HttpInterface httpInterface, String data) throws JSONException {
		switch (httpInterface) {
		case SAVEUSERGROUP:

			PhoneGroupOperateHistoryDao.getInstance(this).updateSync(currentSaveLocalHistoryId + "", 1);

			break;
		case INFO:
			if (isRequestInterfaceData) {
				isRequestInterfaceData = false;
				if (!companyNotInPhone.isEmpty()) {
					// Same bracket stripping as in queryUser; these numbers were not found in
					// PersonDao, so their cached rows for the group are removed once.
					String companyNotInPhoneStr = companyNotInPhone.toString().substring(1,
							companyNotInPhone.toString().length() - 1);
					ChatMemberDao.getIntance(this).delPersonInfoByUsers(companyNotInPhoneStr);
				}
			}
			try {
				List<Member> list = new ArrayList<Member>();
				// Expects a "users" object keyed by phone number, each mapping to an array whose
				// first element is parsed as the Member.
				JSONObject obj = new JSONObject(data);
				String phone = null;
				JSONObject usersObject = obj.getJSONObject("users");
				Iterator<String> iterator = usersObject.keys();
				while (iterator.hasNext()) {
					phone = iterator.next();
					companyNotInPhone.remove(phone);
					// 用户信息为系统有纷用户
					phoneToType.put(phone, "1");
					Member m = ParseUtils.parseUserInfo(usersObject.getJSONArray(phone).get(0).toString());
					phoneToName.put(phone, m.getName());
					list.add(m);
				}
				// 跟新用户信息到数据库
				ChatMemberDao.getIntance(this).insertMembersWithBatch(list, groupId);
				// users中包含通讯录中的用户
				if (companyNotInPhone != null && companyNotInPhone.size() > 0) {
					// 获得用户数据id和phone，号码以参数形式传入
					StringBuilder placeholders = new StringBuilder();
					for (int i = 0; i < companyNotInPhone.size(); i++) {
						placeholders.append(i == 0 ? "?" : ",?");
					}
					Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
							"data1" + " in(" + placeholders + ")" + " and " + "mimetype" + " = '"
									+ "vnd.android.cursor.item/phone_v2" + "'",
							companyNotInPhone.toArray(new String[0]), null);

					while (cursor.moveToNext()) {
						String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
						String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
						String phone2 = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
						// If one number appears in several contact rows, the last row's contact id
						// and name win.
						companyNotInPhone.remove(phone2);
						// 用户信息为通讯录用户
						phoneToType.put(phone2, "2");
						phoneToContactId.put(phone2, contactId);
						phoneToName.put(phone2, name);
					}
					cursor.close();
				}

				// Anything left after the server and the contacts is a stranger, shown under its
				// own number.
				if (companyNotInPhone != null && companyNotInPhone.size() > 0) {
					for (String temp : companyNotInPhone) {
						// 用户信息为陌生人
						phoneToType.put(temp, "3");
						phoneToName.put(temp, temp);
					}
				}

				processView();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case GROUP_CREATE:
			// When the phone group has an avatar, its local file is re-encoded as PNG under the
			// new chat group's id so the chat group starts with the same picture; a write failure
			// is only logged.
			ChatGroup chatGroup = ParseUtils.parseChatGroup(data);
			if (imageUrl != null && !StringUtils.isEmpty(imageUrl)) {
				avatarBitmap = FileUtils.parseBitmapByPath(GroupBook.CHAT_GROUP_ICON + groupId);
				if (avatarBitmap != null) {
					try {
						String newAvatorPath = GroupBook.CHAT_GROUP_ICON + chatGroup.getId();
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
						byte[] bytes = os.toByteArray();
						File file = new File(newAvatorPath);
						if (file.exists()) {
							file.delete();
						}
						FileOutputStream fos = new FileOutputStream(file);
						try {
							fos.write(bytes, 0, bytes.length);
							fos.flush();
						} finally {
							fos.close();
						}
						chatGroup.setAvatarUrl(newAvatorPath);
					} catch (IOException e) {
						Log.e("PhoneGroupInfo", e.toString());
					}
				}
			}
			// The group is stored before the join message and members, which refer to its id.
			ChatGroupDao.getIntance(this).createChatGroup(chatGroup);

			// Seeds the chat with a local "group_join" message whose id equals the group id.
			String alert = "您创建了群" + chatGroup.getName();
			com.mobile.group.book.ott.types.Message msg = new com.mobile.group.book.ott.types.Message();
			msg.setContent(alert);
			msg.setCreated(chatGroup.getLastMessageCreated());
			msg.setAlert(alert);
			msg.setGroupId(chatGroup.getId());
			msg.setMsgType("group_join");
			msg.setId(chatGroup.getId());
			ChatMessageDao.getIntance(this).insertMessage(msg);

			// This local variable shadows the field and holds the chat group's member list, which
			// includes the user's own number.
			String users = chatGroup.getUsers();
			List<String> allPerson = new ArrayList<String>();
			String[] arr = users.split(",");
			Collections.addAll(allPerson, arr);

			// 当前群中缺少的用户信息，以逗号开头
			String noExistPerson = "";
			Cursor personCursor = ChatMemberDao.getIntance(this).getPersonInfoByUsers(users);
			if (personCursor.getCount() == 0) {
				noExistPerson = "," + users;
			} else {
				List<String> hasExistPerson = new ArrayList<String>();
				while (personCursor.moveToNext()) {
					String terminalId = personCursor.getString(personCursor.getColumnIndex("TERMINAL_ID"));
					hasExistPerson.add(terminalId);
				}
				allPerson.removeAll(hasExistPerson);
				for (String phone : allPerson) {
					noExistPerson = noExistPerson + "," + phone;
				}
			}
			personCursor.close();
			if (!StringUtils.isEmpty(noExistPerson)) {
				List<Member> memberList = new ArrayList<Member>();
				// Only missing numbers that exist in PersonDao get member rows for the new group;
				// others get none here.
				Cursor cursor = PersonDao.getIntance(this).getPersonInfoByTerminalIds(noExistPerson.substring(1));
				while (cursor.moveToNext()) {
					Member member = new Member();
					member.setEcId(cursor.getString(cursor.getColumnIndex("EC_ID")));
					member.setLogo(cursor.getString(cursor.getColumnIndex("LOGO")));
					member.setEcName(cursor.getString(cursor.getColumnIndex("NAME")));
					member.setTerminalId(cursor.getString(cursor.getColumnIndex("TERMINAL_ID")));
					memberList.add(member);
				}
				cursor.close();
				ChatMemberDao.getIntance(this).insertMembersWithBatch(memberList, chatGroup.getId());
			}

			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("groupId", chatGroup.getId());
			intent.putExtra("groupName", chatGroup.getName());
			intent.putExtra("groupType", chatGroup.getGroupType());
			intent.putExtra("accessKey", chatGroup.getAccessKey());
			startActivity(intent);
			// Opens the chat and finishes, so this screen is not returned to.
			finish();

			break;
		default:
			break;
		}

	}

	private void processView() {
		// The expanded branch builds its grid later on the UI thread, so the group avatar can be
		// drawn before the table.
		if (isExpand) {
			expandAllPersonInfo();
		} else {
			initPersonTable();
		}
		processGroupDefaultAvator();

	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.choose_from_phone:
			imagePopupWindow.dismiss();
			chooseFromPhone();
			break;
		case R.id.take_picture:
			imagePopupWindow.dismiss();
			takePictures();
			break;
		case R.id.avator:
			// The tag set in getTableItem is the number plus "," plus the type, and this whole
			// string is passed as the "phone" extra.
			String tag = v.getTag().toString();
			// 根据电话号码，跳转到联系人详情界面
			Intent detailIntent = new Intent(this, ChatMemberDetailFragmentActivity.class);
			Bundle detailBundle = new Bundle();
			detailBundle.putString("phone", tag);
			detailIntent.putExtras(detailBundle);
			startActivity(detailIntent);
			break;
		case R.id.btn_title_left:
			returnParamMethod();
			break;
		case R.id.btn_title_right:
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				// Shown 30 pixels above the title button's bottom edge.
				popupWindow.showAsDropDown(v, 0, -30);
			}
			break;
		case R.id.wangluodianhua:
			Intent selectIntent = new Intent(this, SelectCompanyActivity.class);
			selectIntent.putExtra("users", users);
			selectIntent.putExtra("is_from_chat", true);
			selectIntent.putExtra("choice_mode", "multi");
			startActivity(selectIntent);
			break;
		case R.id.message:
			Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("smsto:" + users));
			intent.putExtra("sms_body", "");
			startActivity(intent);

			ToastUtil.showShortToast(this, "群发短信将产生点对点短信费用");
			break;
		case R.id.chat_current:
			String newUsers = "";
			// A single member opens a one-to-one chat. Otherwise the member list plus the user's
			// own number is passed through CommonMethod.sortString and used to look up an existing
			// chat group.
			if (users.split(",").length == 1) {
				Intent intentTemp = new Intent(this, ChatActivity.class);
				intentTemp.putExtra("phone", users);
				intentTemp.putExtra("phoneName", phoneToName.get(users));
				startActivity(intentTemp);
			} else {
				newUsers = users + "," + Preferences.getPhone(this);
				newUsers = CommonMethod.sortString(newUsers);
				Cursor cursor = ChatGroupDao.getIntance(this).getChatGroupByUsers(newUsers);
				if (cursor.getCount() > 0) {
					if (cursor.moveToNext()) {
						String groupId = cursor.getString(cursor.getColumnIndex("ID"));
						String name = cursor.getString(cursor.getColumnIndex("NAME"));
						String groupType = cursor.getString(cursor.getColumnIndex("GROUP_TYPE"));
						String accessKey = cursor.getString(cursor.getColumnIndex("ACCESS_KEY"));
						Intent chatIntent = new Intent(this, ChatActivity.class);
						chatIntent.putExtra("groupId", groupId);
						chatIntent.putExtra("groupName", name);
						chatIntent.putExtra("groupType", groupType);
						chatIntent.putExtra("accessKey", accessKey);
						startActivity(chatIntent);
						cursor.close();
						finish();
						// Leaves the switch after opening the existing group, so no GROUP_CREATE
						// request is sent; the cursor is closed just before.
						break;
					}
				}

				// No group with these members exists, so one is created under the phone group's
				// name; handle's GROUP_CREATE branch opens it.
				paramaters = ParamUtils.groupCreate(Preferences.getPhone(this), Preferences.getUserToken(this),
						groupName, null, newUsers);
				cursor.close();
				sendRequest(HttpInterface.GROUP_CREATE, true, "正在创建群组...");
			}
			break;
		case R.id.group_avator_container:
			if (imagePopupWindow.isShowing()) {
				imagePopupWindow.dismiss();
			} else {
				imagePopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
				imagePopupWindow.update();
				CommonMethod.hideSystemKeyBoard(this, v);
			}
			break;
		case R.id.group_name_container:
			modifyGroupName();
			break;
		case R.id.group_chat_info_add_person:
			addPerson();
			break;
		// The view is the minus tile itself; its icons are swapped along with the delete icons on
		// the member tiles.
		case R.id.group_chat_info_minus_person:
			if (isDelPersonStatus) {
				isDelPersonStatus = false;
				delPersoComplete(v);
			} else {
				isDelPersonStatus = true;
				delPerson(v);
			}
			break;
		case R.id.group_chat_info_complete_contianer:
			// Expansion happens asynchronously through expandAllPersonInfo.
			isExpand = true;
			expandAllPersonInfo();
			break;
		case R.id.show_avator:
			imagePopupWindow.dismiss();
			// Reads the local file for this group rather than imageUrl, so an http avatar that has
			// not been downloaded yet shows nothing.
			String avatorPath = GroupBook.CHAT_GROUP_ICON + groupId;
			avatarBitmap = BitmapFactory.decodeFile(avatorPath);
			if (avatarBitmap != null) {
				showDialog(avatarBitmap);
			}
			break;
		case R.id.avator_del_icon:
			// The delete icon's tag is the bare number, set in getTableItem.
			delPersonByTerminalId(v);
			ToastUtil.showShortToast(this, "删除人员信息");
			break;
		case R.id.exit_group:
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			delPhoneGroup();
			break;

		case R.id.group_chat_info_shrink:
			isExpand = false;
			shrinkPerson();
			break;
		default:
			break;
		}
	}

	// 删除本地电话分组通讯录
	private void delPhoneGroup() {
		// The server-side group id must be read before the local row is deleted, since it is
		// looked up through that row.
		String phoneGroupId = PhoneGroupDao.getInstance(this).getGroupIdById(groupId);
		PhoneGroupDao.getInstance(this).delDataById(groupId);

		// 添加一条记录到本地历史记录表中
		currentSaveLocalHistoryId = PhoneGroupOperateHistoryDao.getInstance(this).insert(phoneGroupId, "", PhoneGroupOperateHistoryColumn.PHONE_GROUP_DELETE);

		// 网络操作，删除
		paramaters = ParamUtils.saveUserGroup(Preferences.getUserToken(this), Preferences.getPhone(this), phoneGroupId,
				groupName, "2", null, TimeUtils.getTimeStamp());
		// The activity finishes right after sending, without waiting for the response.
		sendRequest(HttpInterface.SAVEUSERGROUP);

		ToastUtil.showShortToast(this, "删除成功");
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * 删除用户操作
	 * 
	 * @param v
	 */
	private void delPersonByTerminalId(View v) {
		// 只剩一个成员时，删除后同时删除该分组
		boolean is_need_del_phone_group = false;
		// The count is taken before removal: removing the last member also deletes the whole group
		// at the end of this method.
		if (users.split(",").length == 1) {
			is_need_del_phone_group = true;
		}

		String terminalId = v.getTag().toString();
		// Returns the updated member string, which may end with a comma; it is trimmed below.
		String newUsers = PhoneGroupDao.getInstance(this).addOrDeleteMember(PhoneGroupOperateHistoryColumn.PHONE_GROUP_DELETE, terminalId, groupId);
		ToastUtil.showShortToast(this, "删除人员");
		String gId = PhoneGroupDao.getInstance(this).getGroupIdById(groupId);

		// 添加一条记录到本地历史记录表中
		currentSaveLocalHistoryId = PhoneGroupOperateHistoryDao.getInstance(this).insert(gId, terminalId, PhoneGroupOperateHistoryColumn.PHONE_GROUP_MEMBER_DELETE);

		// The removal request carries a one-element list with the number, an empty name and a
		// fresh oId, and operation "5".
		JSONArray list = new JSONArray();
		JSONObject obj = new JSONObject();
		try {
			obj.put("phone", terminalId);
			obj.put("name", "");
			obj.put("oId", Utils.getRequestOId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		list.put(obj);
		paramaters = ParamUtils.saveUserGroup(Preferences.getUserToken(this), Preferences.getPhone(this), gId, "", "5",
				list, TimeUtils.getTimeStamp());
		sendRequest(HttpInterface.SAVEUSERGROUP);

		// Example: "138,139," becomes "138,139".
		if (newUsers.endsWith(",")) {
			newUsers = newUsers.substring(0, newUsers.length() - 1);
		}
		tableLayout.removeAllViews();
		users = newUsers;
		// allUsersList is refilled before queryUser because queryUser computes its unresolved set
		// from this list.
		allUsersList.clear();
		Collections.addAll(allUsersList, users.split(","));
		// With no members left the grid stays empty, and the group is deleted below.
		if (!TextUtils.isEmpty(newUsers)) {
			queryUser(newUsers);
		}

		if (is_need_del_phone_group) {
			delPhoneGroup();
		}
	}

	private void delPersoComplete(View container) {
		// Walks every row and hides the delete icon on tiles whose tag is "person_item", then puts
		// the minus tile back to its normal icon.
		for (int index = 0; index < tableLayout.getChildCount(); index++) {
			TableRow row = (TableRow) tableLayout.getChildAt(index);
			for (int i = 0; i < row.getChildCount(); i++) {
				View v = row.getChildAt(i);
				if (v.getTag().toString().equals("person_item")) {
					v.findViewById(R.id.avator_del_icon).setVisibility(View.GONE);
				}
			}
		}
		container.findViewById(R.id.minus_person).setVisibility(View.VISIBLE);
		container.findViewById(R.id.group_chat_info_complete).setVisibility(View.GONE);
	}

	private void delPerson(View container) {
		// Mirror of delPersoComplete: shows delete icons on member tiles and switches the tapped
		// minus tile to its "complete" icon.
		for (int index = 0; index < tableLayout.getChildCount(); index++) {
			TableRow row = (TableRow) tableLayout.getChildAt(index);
			for (int i = 0; i < row.getChildCount(); i++) {
				View v = row.getChildAt(i);
				if (v.getTag().toString().equals("person_item")) {
					v.findViewById(R.id.avator_del_icon).setVisibility(View.VISIBLE);
				}
			}
		}
		container.findViewById(R.id.minus_person).setVisibility(View.GONE);
		container.findViewById(R.id.group_chat_info_complete).setVisibility(View.VISIBLE);
	}

	private void addPerson() {
		// Opens the multi-select contact picker with the current members; a result code of 101
		// triggers a reload in onActivityResult and onResume.
		Intent addGroupIntent = new Intent(this, SelectContactsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("groupId", groupId);
		bundle.putString("users", users);
		bundle.putInt("type", 1);
		bundle.putString("choice_mode", "multi");
		addGroupIntent.putExtras(bundle);
		startActivityForResult(addGroupIntent, RESULT_CODE_ADD_PERSON);
	}

	private void shrinkPerson() {
		// Clears the expanded grid and rebuilds the collapsed one from the current maps without
		// querying again.
		tableLayout.removeAllViews();
		initPersonTable();
	}

	/**
	 * 展开信息
	 */
	private void expandAllPersonInfo() {
		// Shows the progress dialog, then after a 100 ms pause on a worker thread asks the handler
		// to build the full grid; processExpandAllInfo dismisses the dialog.
		showDialog("");

		new Thread() {
			public void run() {
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.what = HANDLER_MESSAGE_WHAT;
				handler.handleMessage(msg);
			}
		}.start();
	}

	private View getTableItem(String phone) {
		// One member tile: the name, a delete icon tagged with the number, and an avatar tagged
		// "number,type" that opens member details.
		View view = View.inflate(this, R.layout.group_chat_info_person_item, null);
		String name = phoneToName.get(phone);
		String type = phoneToType.get(phone);
		TextView personName = (TextView) view.findViewById(R.id.person_name);
		personName.setText(name);
		if (isDelPersonStatus) {
			view.findViewById(R.id.avator_del_icon).setVisibility(View.VISIBLE);
		}
		view.findViewById(R.id.avator_del_icon).setTag(phone);
		view.findViewById(R.id.avator_del_icon).setOnClickListener(this);
		ImageView avatarImageView = (ImageView) view.findViewById(R.id.avator);
		avatarImageView.setTag(phone + "," + type);
		avatarImageView.setOnClickListener(this);
		// Type 1 avatars are resolved by number, type 2 by contact id and name, and type 3 use a
		// cached generated avatar.
		if (type.equals("1")) {
			// 系统有纷用户
			CommonMethod.setAvatarAuto(this, avatarImageView, personName, "", phone, true);
		} else if (type.equals("2")) {
			// 通讯录
			CommonMethod.setAvatarAuto(this, avatarImageView, personName, name, phoneToContactId.get(phone), false);
		} else if (type.equals("3")) {
			// 陌生人
			personName.setText(phone.length() - 4 < 0 ? phone.substring(0) : phone.substring(phone.length() - 4));
			Bitmap bitmap = CommonMethod.getAndCacheDefaultAvatar(this, phone, avatarImageView);
			// Corner radius of 5 dp, converted to pixels for this screen.
			int pixels = CommonMethod.dp2px(this, 5f);
			if (CommonMethod.isSquareImageView(avatarImageView)) {
				bitmap = CommonMethod.cropToSquare(bitmap);
			}
			Bitmap bitmap1 = CommonMethod.toRoundCorner(bitmap, pixels);
			avatarImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			avatarImageView.setImageBitmap(bitmap1);
			avatarImageView.setPadding(0, 0, 0, 0);
			avatarImageView.setBackgroundColor(Color.TRANSPARENT);
			avatarImageView.setImageBitmap(bitmap1);
		}
		return view;
	}

	/**
	 * 调用手机像机
	 */
	private void takePictures() {
		try {
			// Any earlier capture file is deleted first because onActivityResult only checks
			// whether the file exists, so a cancelled capture would otherwise crop an old photo.
			File file = new File(Environment.getExternalStorageDirectory(), "xiaoma.jpg");
			if (file.exists()) {
				file.delete();
			}
			Intent intent = new Intent();
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(intent, TAKE_PICTURE_REQUESTCODE);
		} catch (Exception e) {
			ToastUtil.showShortToast(this, "调用系统摄像头失败");
		}
	}

	private void chooseFromPhone() {
		try {
			// The picked image's URI comes back in the result data and is passed to picCut.
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			intent.putExtra("return-data", true);
			startActivityForResult(intent, CHOOSE_FROM_PHONE_REQUESTCODE);
		} catch (Exception e) {
			ToastUtil.showShortToast(this, "从本地相册选择图片出现错误");
		}
	}

	private void modifyGroupName() {
		// GroupChatName returns the new name in the "groupName" extra with RESULT_OK.
		Intent intent = new Intent(this, GroupChatName.class);
		Bundle bundle = new Bundle();
		bundle.putString("groupName", groupName);
		bundle.putString("groupId", groupId);
		bundle.putString("tag", "true");
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE:
			// The name is updated locally first, then sent to the server as operation "6"; the
			// REQUEST_CODE result does not write a history row.
			if (resultCode == RESULT_OK) {
				groupName = data.getStringExtra("groupName");
				isGroupNameChanged = true;
				((TextView) findViewById(R.id.group_name)).setText(groupName);
				String gId = PhoneGroupDao.getInstance(this).getGroupIdById(groupId);
				// 网络操作，修改群名
				paramaters = ParamUtils.saveUserGroup(Preferences.getUserToken(this), Preferences.getPhone(this), gId,
						groupName, "6", null, TimeUtils.getTimeStamp());
				sendRequest(HttpInterface.SAVEUSERGROUP);
			}
			break;
		case TAKE_PICTURE_REQUESTCODE:
			// The result code is not checked; cropping runs whenever the capture file exists.
			File temp = new File(Environment.getExternalStorageDirectory() + "/xiaoma.jpg");
			if (temp.exists()) {
				picCut(Uri.fromFile(temp));
			}
			break;
		case CHOOSE_FROM_PHONE_REQUESTCODE:
			// data is null when the pick is cancelled, so nothing is cropped.
			if (data != null) {
				picCut(data.getData());
			}
			break;
		case PIC_CUT_REQUESTCODE:
			// Called even when the crop is cancelled; uploadFile does nothing for null data or a
			// missing bitmap.
			uploadFile(data);
			break;
		case RESULT_CODE_ADD_PERSON:
			// Rereads the member list saved by the picker. Unlike initData, empty entries are not
			// stripped here, and the grid is rebuilt in onResume.
			if (resultCode == 101) {
				Cursor cursor = PhoneGroupDao.getInstance(this).getDataById(groupId);
				if (cursor.getCount() > 0) {
					if (cursor.moveToNext()) {
						this.users = cursor.getString(cursor.getColumnIndex("phone_group_users"));
					}
				}
				cursor.close();

				allUsersList.clear();
				Collections.addAll(allUsersList, users.split(","));

				isAddPerson = true;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 上传图片文件
	 * 
	 * @param data
	 */
	private void uploadFile(Intent data) {
		// The bitmap is taken from the result URI first and from the inline "data" extra if that
		// fails, which is where crop results requested with return-data arrive.
		Bitmap photo = null;
		if (data != null) {
			Uri mImageCaptureUri = data.getData();
			// 通过URI获取图片
			if (mImageCaptureUri != null) {
				try {
					photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mImageCaptureUri);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (photo == null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					// 通过extras获取图片
					photo = extras.getParcelable("data");
				}
			}

			if (photo != null) {
				int pixels = CommonMethod.dp2px(this, 5f);
				// Corners are rounded before saving, so the stored PNG already has them.
				photo = CommonMethod.toRoundCorner(photo, pixels);

				if (!new File(GroupBook.CHAT_GROUP_ICON).exists()) {
					new File(GroupBook.CHAT_GROUP_ICON).mkdirs();
				}
				// Each group has one avatar file named by its row id, so a new avatar overwrites
				// the old one.
				filePath = GroupBook.CHAT_GROUP_ICON + this.groupId;
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.PNG, 100, os);
				byte[] bytes = os.toByteArray();
				File file = new File(filePath);
				if (file.exists()) {
					file.delete();
				}
				try {
					FileOutputStream fos = new FileOutputStream(file);
					try {
						fos.write(bytes, 0, bytes.length);
						fos.flush();
					} finally {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					ToastUtil.showShortToast(PhoneGroupInfo.this, "修改失败");
					// On a write error the row and the screen are left unchanged.
					return;
				}

				ContentValues values = new ContentValues();
				values.put("phone_group_avator", filePath);
				// Only the local row and file are updated; no request is sent from here.
				PhoneGroupDao.getInstance(this).update(values, Long.parseLong(groupId));
				if (photo != null) {
					// Removes the composite default avatar views added after the container's first
					// child before showing the single image.
					if (groupAvatorContainer.getChildCount() > 1) {
						groupAvatorContainer.removeViews(1, groupAvatorContainer.getChildCount() - 1);
					}
					groupAvator.setVisibility(View.VISIBLE);
					groupAvator.setImageBitmap(photo);
					this.avatarBitmap = photo;
					this.imageUrl = filePath;
					// Rebuilt so the "view avatar" entry becomes visible now that imageUrl is set.
					initImagePopupWindow();
				}
				ToastUtil.showShortToast(PhoneGroupInfo.this, "修改成功");
			}
		}
	}

	private void picCut(Uri uri) {
		// Asks the system crop activity for a square 150x150 result returned inline, which
		// uploadFile reads from the extras.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PIC_CUT_REQUESTCODE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onActivityResult, so a successful add-member result is rebuilt here: delete
		// mode is left, the list is refilled and the members are classified again from scratch.
		if (isAddPerson) {
			isDelPersonStatus = false;
			tableLayout.removeAllViews();
			allUsersList.clear();
			Collections.addAll(allUsersList, users.split(","));
			queryUser(users);
			isAddPerson = false;
		}
	}

	/** 展开人员信息 */
	private void processExpandAllInfo() {
		// Full grid of every member, five per row, with full rows pushed as they fill. The tail
		// tiles (shrink, add and, for admins, minus) are placed by the remainder of the member
		// count.
		tableLayout.removeAllViews();
		TableRow row = null;
		int index = 1;
		String[] userArr = users.split(",");
		for (; index <= userArr.length; index++) {
			if (index % rowCount == 1) {
				row = new TableRow(this);
				row.setGravity(Gravity.CENTER_VERTICAL);
			}
			View view = getTableItem(userArr[index - 1]);
			row.addView(view);
			if (index % rowCount == 0) {
				tableLayout.addView(row);
			}
		}
		// index now equals the member count; a count that is a multiple of five needs a fresh row
		// for the tail tiles.
		index = index - 1;

		if (index % rowCount == 0) {
			row = new TableRow(this);
			row.setGravity(Gravity.CENTER_VERTICAL);
		}

		if (isAdmin) {
			// Remainder 3: three members, shrink and add fill the row, and minus starts the next
			// row; e.g. 8 members give rows of 5, 5 and 1 tiles.
			if (index % rowCount == 3) {
				View shrinkPerson = View.inflate(this, R.layout.group_chat_info_shrink, null);
				shrinkPerson.setOnClickListener(this);
				row.addView(shrinkPerson);
				View addPerson = View.inflate(this, R.layout.group_chat_info_add_person, null);
				addPerson.setOnClickListener(this);
				row.addView(addPerson);
				tableLayout.addView(row);
				row = new TableRow(this);
				row.setGravity(Gravity.CENTER_VERTICAL);
				View minusPerson = View.inflate(this, R.layout.group_chat_info_minus_person, null);
				minusPerson.setOnClickListener(this);
				if (isDelPersonStatus) {
					minusPerson.findViewById(R.id.group_chat_info_complete).setVisibility(View.VISIBLE);
					minusPerson.findViewById(R.id.minus_person).setVisibility(View.GONE);
				}
				row.addView(minusPerson);
			} else if (index % rowCount == 4) {
				View shrinkPerson = View.inflate(this, R.layout.group_chat_info_shrink, null);
				shrinkPerson.setOnClickListener(this);
				row.addView(shrinkPerson);
				tableLayout.addView(row);
				row = new TableRow(this);
				row.setGravity(Gravity.CENTER_VERTICAL);
				View addPerson = View.inflate(this, R.layout.group_chat_info_add_person, null);
				addPerson.setOnClickListener(this);
				row.addView(addPerson);
				View minusPerson = View.inflate(this, R.layout.group_chat_info_minus_person, null);
				minusPerson.setOnClickListener(this);
				if (isDelPersonStatus) {
					minusPerson.findViewById(R.id.group_chat_info_complete).setVisibility(View.VISIBLE);
					minusPerson.findViewById(R.id.minus_person).setVisibility(View.GONE);
				}
				row.addView(minusPerson);
			} else {
				View shrinkPerson = View.inflate(this, R.layout.group_chat_info_shrink, null);
				shrinkPerson.setOnClickListener(this);
				row.addView(shrinkPerson);
				View addPerson = View.inflate(this, R.layout.group_chat_info_add_person, null);
				addPerson.setOnClickListener(this);
				row.addView(addPerson);
				View minusPerson = View.inflate(this, R.layout.group_chat_info_minus_person, null);
				minusPerson.setOnClickListener(this);
				if (isDelPersonStatus) {
					minusPerson.findViewById(R.id.group_chat_info_complete).setVisibility(View.VISIBLE);
					minusPerson.findViewById(R.id.minus_person).setVisibility(View.GONE);
				}
				row.addView(minusPerson);
			}
		} else {
			if (index % rowCount == 4) {
				View shrinkPerson = View.inflate(this, R.layout.group_chat_info_shrink, null);
				shrinkPerson.setOnClickListener(this);
				row.addView(shrinkPerson);
				tableLayout.addView(row);
				row = new TableRow(this);
				row.setGravity(Gravity.CENTER_VERTICAL);
				View addPerson = View.inflate(this, R.layout.group_chat_info_add_person, null);
				addPerson.setOnClickListener(this);
				row.addView(addPerson);
			} else {
				View shrinkPerson = View.inflate(this, R.layout.group_chat_info_shrink, null);
				shrinkPerson.setOnClickListener(this);
				row.addView(shrinkPerson);
				View addPerson = View.inflate(this, R.layout.group_chat_info_add_person, null);
				addPerson.setOnClickListener(this);
				row.addView(addPerson);
			}
		}
		// Pushes the last, partly filled row that the loop did not push.
		tableLayout.addView(row);

		// Every member is shown here, so both numbers are the full count.
		personCount.setText("成员(" + index + "/" + index + ")");
		if (mDialogFragment != null && mDialogFragment.isAdded()) {
			mDialogFragment.dismiss();
		}
	}

	/**
	 * 全屏显示头像大图
	 * 
	 * @param bitmap
	 */
	private void showDialog(Bitmap bitmap) {
		final Dialog dialog = new Dialog(this);
		// The title feature is requested before setContentView, as Android requires.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_avatar_dialog);

		ImageView image = (ImageView) dialog.findViewById(R.id.image);
		image.setImageBitmap(bitmap);

		image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		dialog.show();

		// Window attributes are set after show so the dialog fills the screen on a black
		// background.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.MATCH_PARENT;
		window.setBackgroundDrawableResource(R.drawable.black_color);
		window.setAttributes(lp);
	}

	/**
	 * 处理群默认头像显示
	 */
	private void processGroupDefaultAvator() {
		if (imageUrl != null) {
			imageUrl = imageUrl.trim();
		}
		// Clears any earlier composite avatar, keeping the container's first child, so repeated
		// calls do not stack views.
		if (groupAvatorContainer.getChildCount() > 1) {
			groupAvatorContainer.removeViews(1, groupAvatorContainer.getChildCount() - 1);
		}
		if (StringUtils.isEmpty(imageUrl) || "null".equals(imageUrl)) {
			List<String> userList = new ArrayList<String>();
			List<ImageView> imageViews = new ArrayList<ImageView>();
			String[] userArr = users.split(",");
			for (String user : userArr) {
				// The size check comes before adding, so at most nine distinct non-empty numbers
				// are collected: a 12-member group uses the nine-cell layout.
				if (userList.size() > 8) {
					break;
				}
				if (!StringUtils.isEmpty(user) && !userList.contains(user)) {
					userList.add(user);
				}
			}
			View mView = null;
			// Each layout holds exactly as many cells as members collected, and initImageView
			// fills the cells in list order.
			switch (userList.size()) {
			case 0:
				break;
			case 1:
				mView = View.inflate(this, R.layout.char_group_default_avator_1_small, null);
				ImageView mImageView = (ImageView) mView.findViewById(R.id.image_view);
				imageViews.add(mImageView);
				initImageView(personCount, userList, imageViews);
				break;
			case 2:
				mView = View.inflate(this, R.layout.char_group_default_avator_2_small, null);

				mImageView = (ImageView) mView.findViewById(R.id.image_view);
				imageViews.add(mImageView);
				ImageView mImageViewTwo = (ImageView) mView.findViewById(R.id.image_view_two);
				imageViews.add(mImageViewTwo);

				initImageView(personCount, userList, imageViews);
				break;
			case 3:
				mView = View.inflate(this, R.layout.char_group_default_avator_3_small, null);
				mImageView = (ImageView) mView.findViewById(R.id.image_view);
				imageViews.add(mImageView);

				mImageViewTwo = (ImageView) mView.findViewById(R.id.image_view_two);
				imageViews.add(mImageViewTwo);

				ImageView mImageViewThree = (ImageView) mView.findViewById(R.id.image_view_three);
				imageViews.add(mImageViewThree);

				initImageView(personCount, userList, imageViews);
				break;
			case 4:
				mView = View.inflate(this, R.layout.char_group_default_avator_4_small, null);
				mImageView = (ImageView) mView.findViewById(R.id.image_view);
				imageViews.add(mImageView);

				mImageViewTwo = (ImageView) mView.findViewById(R.id.image_view_two);
				imageViews.add(mImageViewTwo);

				mImageViewThree = (ImageView) mView.findViewById(R.id.image_view_three);
				imageViews.add(mImageViewThree);

				ImageView mImageViewFour = (ImageView) mView.findViewById(R.id.image_view_four);
				imageViews.add(mImageViewFour);

				initImageView(personCount, userList, imageViews);
				break;
			case 5:
				mView = View.inflate(this, R.layout.char_group_default_avator_5_small, null);

				mImageView = (ImageView) mView.findViewById(R.id.image_view);
				imageViews.add(mImageView);

				mImageViewTwo = (ImageView) mView.findViewById(R.id.image_view_two);
				imageViews.add(mImageViewTwo);

				mImageViewThree = (ImageView) mView.findViewById(R.id.image_view_three);
				imageViews.add(mImageViewThree);

				mImageViewFour = (ImageView) mView.findViewById(R.id.image_view_four);
				imageViews.add(mImageViewFour);

				ImageView mImageViewFive = (ImageView) mView.findViewById(R.id.image_view_five);
				imageViews.add(mImageViewFive);

				initImageView(personCount, userList, imageViews);
				break;
			case 6:
				mView = View.inflate(this, R.layout.char_group_default_avator_6_small, null);

				mImageView = (ImageView) mView.findViewById(R.id.image_view);
				imageViews.add(mImageView);

				mImageViewTwo = (ImageView) mView.findViewById(R.id.image_view_two);
				imageViews.add(mImageViewTwo);

				mImageViewThree = (ImageView) mView.findViewById(R.id.image_view_three);
				imageViews.add(mImageViewThree);

				mImageViewFour = (ImageView) mView.findViewById(R.id.image_view_four);
				imageViews.add(mImageViewFour);

				mImageViewFive = (ImageView) mView.findViewById(R.id.image_view_five);
				imageViews.add(mImageViewFive);

				ImageView mImageViewSix = (ImageView) mView.findViewById(R.id.image_view_six);
				imageViews.add(mImageViewSix);

				initImageView(personCount, userList, imageViews);
				break;
			case 7:
				mView = View.inflate(this, R.layout.char_group_default_avator_7_small, null);

				mImageView = (ImageView) mView.findViewById(R.id.image_view);
				imageViews.add(mImageView);

				mImageViewTwo = (ImageView) mView.findViewById(R.id.image_view_two);
				imageViews.add(mImageViewTwo);

				mImageViewThree = (ImageView) mView.findViewById(R.id.image_view_three);
				imageViews.add(mImageViewThree);

				mImageViewFour = (ImageView) mView.findViewById(R.id.image_view_four);
				imageViews.add(mImageViewFour);

				mImageViewFive = (ImageView) mView.findViewById(R.id.image_view_five);
				imageViews.add(mImageViewFive);

				mImageViewSix = (ImageView) mView.findViewById(R.id.image_view_six);
				imageViews.add(mImageViewSix);

				ImageView mImageViewSeven = (ImageView) mView.findViewById(R.id.image_view_seven);
				imageViews.add(mImageViewSeven);

				initImageView(personCount, userList, imageViews);
				break;
			case 8:
				mView = View.inflate(this, R.layout.char_group_default_avator_8_small, null);

				mImageView = (ImageView) mView.findViewById(R.id.image_view);
				imageViews.add(mImageView);

				mImageViewTwo = (ImageView) mView.findViewById(R.id.image_view_two);
				imageViews.add(mImageViewTwo);

				mImageViewThree = (ImageView) mView.findViewById(R.id.image_view_three);
				imageViews.add(mImageViewThree);

				mImageViewFour = (ImageView) mView.findViewById(R.id.image_view_four);
				imageViews.add(mImageViewFour);

				mImageViewFive = (ImageView) mView.findViewById(R.id.image_view_five);
				imageViews.add(mImageViewFive);

				mImageViewSix = (ImageView) mView.findViewById(R.id.image_view_six);
				imageViews.add(mImageViewSix);

				mImageViewSeven = (ImageView) mView.findViewById(R.id.image_view_seven);
				imageViews.add(mImageViewSeven);

				ImageView mImageViewEight = (ImageView) mView.findViewById(R.id.image_view_eight);
				imageViews.add(mImageViewEight);

				initImageView(personCount, userList, imageViews);
				break;
			case 9:
				mView = View.inflate(this, R.layout.char_group_default_avator_9_small, null);

				mImageView = (ImageView) mView.findViewById(R.id.image_view);
				imageViews.add(mImageView);

				mImageViewTwo = (ImageView) mView.findViewById(R.id.image_view_two);
				imageViews.add(mImageViewTwo);

				mImageViewThree = (ImageView) mView.findViewById(R.id.image_view_three);
				imageViews.add(mImageViewThree);

				mImageViewFour = (ImageView) mView.findViewById(R.id.image_view_four);
				imageViews.add(mImageViewFour);

				mImageViewFive = (ImageView) mView.findViewById(R.id.image_view_five);
				imageViews.add(mImageViewFive);

				mImageViewSix = (ImageView) mView.findViewById(R.id.image_view_six);
				imageViews.add(mImageViewSix);

				mImageViewSeven = (ImageView) mView.findViewById(R.id.image_view_seven);
				imageViews.add(mImageViewSeven);

				mImageViewEight = (ImageView) mView.findViewById(R.id.image_view_eight);
				imageViews.add(mImageViewEight);

				ImageView mImageViewNine = (ImageView) mView.findViewById(R.id.image_view_nine);
				imageViews.add(mImageViewNine);

				initImageView(personCount, userList, imageViews);
				break;
			default:
				break;
			}
			// The single-image view is hidden in favour of the composite built above.
			groupAvator.setVisibility(View.GONE);
			if (mView != null) {
				groupAvatorContainer.addView(mView);
			}
			groupAvatorContainer.setBackgroundResource(R.drawable.chat_group_default_avator_shape);
		} else {
			String avatorPath = GroupBook.CHAT_GROUP_ICON + groupId;
			// A custom avatar is read from the local file first. Only when that file is missing
			// and imageUrl is an http URL is it downloaded into groupAvator.
			avatarBitmap = FileUtils.parseBitmapByPath(avatorPath);
			if (avatarBitmap == null) {
				if (!StringUtils.isEmpty(imageUrl) && imageUrl.startsWith("http")) {
					new AvatorDownLoadThread().downloadLogoFile(imageUrl, "chatgroup", groupId,
							groupAvator, this);
				}
			} else {
				int pixels = CommonMethod.dp2px(this, 5f);
				avatarBitmap = CommonMethod.toRoundCorner(avatarBitmap, pixels);
				groupAvator.setImageBitmap(avatarBitmap);
			}
		}
	}

	private void initImageView(final TextView title, final List<String> userList,
			final List<ImageView> imageViews) {
		// Fills the i-th cell with the i-th number's avatar by type; phoneToType must already hold
		// each number, which processView's call order guarantees.
		for (int index = 0; index < userList.size(); index++) {
			String phone = userList.get(index);
			String type = phoneToType.get(phone);
			if (type.equals("1")) {
				// 系统有纷用户
				CommonMethod.setAvatarAuto(this, imageViews.get(index), (TextView) findViewById(R.id.group_name), "",
						phone, true, true);
			} else if (type.equals("2")) {
				// 通讯录
				CommonMethod.setAvatarAuto(this, imageViews.get(index), (TextView) findViewById(R.id.group_name),
						phoneToName.get(phone), phoneToContactId.get(phone), false, true);
			} else if (type.equals("3")) {
				// 陌生人
				Bitmap bitmap = CommonMethod.getAndCacheDefaultAvatar(this, phone, imageViews.get(index), true);
				imageViews.get(index).setImageBitmap(bitmap);
			}
		}
	}
}
