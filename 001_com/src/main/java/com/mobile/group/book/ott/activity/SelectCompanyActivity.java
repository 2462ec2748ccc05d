/*
 * Lets the user walk a company directory level by level and pick contacts, then hands the picks to
 * whichever screen or server call the launch flags ask for. Each level tapped adds a breadcrumb
 * TextView to mNavigationLayout and one fragment back-stack entry above the root list, and the
 * title, breadcrumb and back-key handlers pop one entry per breadcrumb they remove. The picks live
 * in the static map SelectContactsActivity.selectList, keyed by phone, which the list rows, the
 * avatar strip and the send button all read. The send button either returns a result, opens a
 * meeting call or chat, or sends a group request whose response handle() writes to the local DAOs
 * before finishing. Search text is debounced into a SearchFragment kept on a back-stack entry
 * named "search".
 */
package com.mobile.group.book.ott.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.activity.BaseHttpActivity;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.meeting.activity.MeetingCallActivity;
import com.mobile.group.book.ott.adapter.SelectPersonAdapter;
import com.mobile.group.book.ott.database.ChatGroupDao;
import com.mobile.group.book.ott.database.ChatMemberDao;
import com.mobile.group.book.ott.database.ChatMessageDao;
import com.mobile.group.book.ott.database.PhoneGroupDao;
import com.mobile.group.book.ott.database.PhoneGroupOperateHistoryColumn;
import com.mobile.group.book.ott.database.PhoneGroupOperateHistoryDao;
import com.mobile.group.book.ott.fragment.SearchFragment;
import com.mobile.group.book.ott.fragment.SelectCompanyListFragment;
import com.mobile.group.book.ott.types.ChatGroup;
import com.mobile.group.book.ott.types.Member;
import com.mobile.group.book.ott.types.Message;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.TimeUtils;
import com.mobile.group.book.utils.ToastUtil;
import com.mobile.group.book.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each sendRequest call below is preceded by assigning the inherited paramaters field, and its
 * response comes back through handle(), keyed by the HttpInterface passed in.
 */
public class SelectCompanyActivity extends BaseHttpActivity {
	/**
	 * Breadcrumb row: each child stands for one fragment pushed above the root list, and its tag
	 * holds the id that becomes parentId when it is tapped.
	 */
	public LinearLayout mNavigationLayout;
	private LinearLayout mContactsLayout;
	private HorizontalScrollView mHorizontalScrollView;
	private Handler handler = new Handler();
	public TextView mFirstTitle;
	public FragmentManager mFragmentManager;
	private String ecId;
	/**
	 * Id of the level being shown; reset by the title, breadcrumb and back-key handlers as levels
	 * are left.
	 */
	private String parentId;
	/**
	 * Set when a fragment result with REQUESTCODE carries data; every exit path then passes an
	 * Intent to setResult instead of none.
	 */
	private boolean localPersonIsChanged = false;
	private boolean is_from_share_activity = false;
	public boolean is_from_manycall;
	public boolean is_select_card = false;
	// fragment请求码
	public static final int REQUESTCODE = 0x304;

	public boolean is_from_meeting;
	public boolean is_from_chat;
	public String queryUsers;

	private String myName;
	private String myPhone;
	private String otherName;
	private String otherPhone;
	/**
	 * Defaults to "multi" but is overwritten from the "choice_mode" extra in onCreate, so it is
	 * null when that extra is absent; null matches neither "single" nor "multi" in the checks
	 * below.
	 */
	public static String choiceMode = "multi";

	private ImageView mSearchIcon;
	private EditText mSearchText;
	private Button mSearchConfirmButton;
	private ImageButton mAddContacts;

	public Button selectButton;
	private String groupName;
	private String groupId;
	private String users;
	private boolean isNewGroup;
	/**
	 * Row id returned when the member-add history record is inserted; the SAVEUSERGROUP response
	 * marks that row synced.
	 */
	private long currentSaveLocalHistoryId;
	/**
	 * Read from the "type" extra with default 2; the send button sends 2 to addMultiContacts and
	 * any other value to addPhoneMultiContacts.
	 */
	public int groupType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_company);
		// getExtras() is dereferenced directly, so this screen must be started with extras.
		ecId = getIntent().getExtras().getString("id");
		parentId = getIntent().getExtras().getString("parentId");
		is_from_meeting = getIntent().getBooleanExtra("is_from_meeting", false);
		is_from_chat = getIntent().getBooleanExtra("is_from_chat", false);
		is_from_manycall = getIntent().getBooleanExtra("is_from_manycall",
				false);
		// From a chat the own phone is seeded into the shared map with an empty value map; the
		// string builders skip it, setButtonText gives it a "mobile" key so its avatar shows, and
		// delPerson refuses to remove it.
		if (is_from_chat) { // 如果是从聊天界面点击+号过来的
			queryUsers = getIntent().getStringExtra("users");
			findViewById(R.id.nav_layout).setVisibility(View.GONE);
			SelectContactsActivity.selectList.put(
					Preferences.getPhone(SelectCompanyActivity.this),
					new HashMap<String, String>());
		} else {
			findViewById(R.id.nav_layout).setVisibility(View.VISIBLE);
		}
		if (is_from_chat) {
			initActionBar("选择联系人", 0, 0, R.drawable.btn_search_white_selector);
		} else {
			initActionBar("单位", 0, 0, R.drawable.btn_search_white_selector);
		}
		mAddContacts = (ImageButton) findViewById(R.id.btn_add_contacts);
		mContactsLayout = (LinearLayout) findViewById(R.id.contacts_layout);
		mSearchIcon = (ImageView) findViewById(R.id.seacch_icon);
		mSearchText = (EditText) findViewById(R.id.search_input);
		selectButton = (Button) findViewById(R.id.btn_select_contacts);
		mAddContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* 设置搜索*/
				setSearchActionBar(getString(R.string.search_hint));
			}
		});

		setBtnLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (localPersonIsChanged) {
					Intent intent = new Intent();
					// 通知联系人页面更新
					setResult(RESULT_OK, intent);
				} else {
					setResult(RESULT_OK);
				}
				finish();
			}
		});

		setBtnRightOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* 设置搜索*/
				setSearchActionBar(getString(R.string.search_hint));
			}
		});

		mNavigationLayout = (LinearLayout) findViewById(R.id.container);
		mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizotal_scrollview);
		/** 最上层可点击的标题 */
		mFirstTitle = (TextView) findViewById(R.id.first_title);
		mFirstTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With breadcrumbs present the title returns to the root list: one pop per
				// breadcrumb leaves only the root entry added by initFragment. With none it
				// behaves like the back button.
				int childcount = mNavigationLayout.getChildCount();
				if (childcount > 0) { // 表示当前选择的是单位标题
					// The title's tag is the parentId the screen was opened with, set just below.
					parentId = v.getTag().toString();
					for (int i = 0; i < childcount; i++) {
						mFragmentManager.popBackStack(); // fragment出栈
					}
					mNavigationLayout.removeAllViews(); // 导航布局置空
				} else {
					if (localPersonIsChanged) {
						Intent intent = new Intent();
						// 通知联系人页面更新
						setResult(RESULT_OK, intent);
					} else {
						setResult(RESULT_OK);
					}
					finish();
				}
			}
		});
		mFirstTitle.setText(getIntent().getExtras().getString("display"));
		// The back-key handler falls back to this tag when the last breadcrumb is removed.
		mFirstTitle.setTag(parentId);
		initFragment(ecId, parentId);
		choiceMode = getIntent().getStringExtra("choice_mode");
		// The rows (SelectPersonAdapter) read the picker's mode; opened straight from a chat there is
		// no picker launch to set it.
		if (is_from_chat) {
			SelectContactsActivity.choiceMode = choiceMode;
		}

		selectButton = (Button) findViewById(R.id.btn_select_contacts);
		// Only single mode gets a fixed label; in multi mode setButtonText rewrites the label with
		// the selection count.
		if ("single".equals(choiceMode)) {
			selectButton.setText("发送");
		}
		selectButton.setVisibility(View.VISIBLE);

		myPhone = Preferences.getPhone(this);
		myName = PersonDao.getIntance(this).getNameByTerminalId(myPhone);
		if (getIntent() != null) {
			otherName = getIntent().getStringExtra("otherName");
			otherPhone = getIntent().getStringExtra("otherPhone");
			groupType = getIntent().getIntExtra("type", 2);
			groupId = getIntent().getStringExtra("groupId");
			users = getIntent().getStringExtra("users");
			is_from_share_activity = getIntent().getBooleanExtra(
					"is_from_share_activity", false);
			is_select_card = getIntent().getBooleanExtra("is_select_card",
					false);
		}
		// Both listeners read fields when they fire, so the extras read above are in place before
		// any click or keystroke.
		initSendMethod();
		initTextChanged();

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
	 * The root list fragment is itself added to the back stack, so the stack always holds one more
	 * entry than there are breadcrumbs; the handlers pop exactly the breadcrumb count so this root
	 * entry stays.
	 */
	public void initFragment(String ecId, String parentId) {
		mFragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = mFragmentManager.beginTransaction(); // 开启一个事务
		SelectCompanyListFragment f = new SelectCompanyListFragment();
		Bundle b = new Bundle();
		b.putString("ecId", ecId);
		b.putString("parentId", parentId);
		f.setArguments(b);
		ft.add(R.id.fragment_content, f);

		ft.addToBackStack(null); // 参数为null不会生成唯一标识
		ft.commit(); // 提交事务
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked; any non-null data under REQUESTCODE counts as a change.
		if (requestCode == REQUESTCODE && data != null) {
			localPersonIsChanged = true;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 添加导航TextView
	 * 
	 * @param viewHolder
	 */
	@SuppressLint("InflateParams")
	public void addNavigation(SelectPersonAdapter.ViewHolder viewHolder) {
		String title = viewHolder.name.getText().toString(); // 点击的导航标题名称
		TextView tv = (TextView) LayoutInflater.from(this).inflate(
				R.layout.textview_navigation, null);
		tv.setText(title);
		tv.setTag(viewHolder.id);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parentId = v.getTag().toString(); // 获取标记为标题TextView的parentId
				// Tapping the last breadcrumb only updates parentId; earlier ones also trim the
				// views and fragments after them.
				boolean isLastIndex = isLastIndexInLayout(v); // 判断是否导航标题的最后面的TextView
				if (!isLastIndex) { // 表示不是最后一个导航标题
					removeAfterViews(v); // 移除导航标题
				}
			}
		});
		mNavigationLayout.addView(tv);
		handler.post(new Runnable() { // 延迟执行滚动,否则滚动条不会自动增长到最右端
					@Override
					public void run() {
						mHorizontalScrollView
								.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
					}
				});
	}

	/**
	 * 判断当前View是否导航标题的最后面的TextView
	 * 
	 * @param v
	 * @return
	 */
	private boolean isLastIndexInLayout(View v) {
		// Returns true only when v is the last child; a view not in the layout also gives false.
		int count = mNavigationLayout.getChildCount();
		boolean flag = false;
		for (int i = 0; i < count; i++) {
			if (v == mNavigationLayout.getChildAt(i)) {
				if (i == count - 1) {
					flag = true; // 表示当前TextView是界面面最后一个
					break;
				}
			}
		}
		return flag;
	}

	/**
	 * 移除导航标题View
	 * 
	 * @param v
	 */
	public void removeAfterViews(View v) {
		// Example: with four breadcrumbs, tapping the one at index 1 removes the views at 2 and 3
		// and pops two fragments. The loop keeps the old count, but v matches only once, and
		// getChildAt returns null past the new end.
		int count = mNavigationLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			if (v == mNavigationLayout.getChildAt(i)) {
				mNavigationLayout.removeViews(i + 1, count - i - 1); // 移除当前View之后的所有View
				for (int j = 0; j < count - i - 1; j++) {
					mFragmentManager.popBackStack(); // fragment出栈
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the chat entry seeded the shared map in onCreate, so only it clears the map here;
		// in other modes the selection outlives this screen.
		if (is_from_chat) {
			SelectContactsActivity.selectList.clear();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Example: breadcrumbs A (tag 10) and B (tag 20). Back removes B and sets parentId to
		// "10", the next removes A and falls back to the title's tag, and the third finishes with
		// a result.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& mNavigationLayout.getChildCount() > 0) {
			mNavigationLayout.removeViewAt(mNavigationLayout.getChildCount() - 1);
			parentId = mNavigationLayout.getChildCount() > 0 ? mNavigationLayout
					.getChildAt(mNavigationLayout.getChildCount() - 1).getTag()
					.toString() : mFirstTitle.getTag().toString();
			mFragmentManager.popBackStack(); // fragment出栈
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (localPersonIsChanged) {
				Intent intent = new Intent();
				// 通知联系人页面更新
				setResult(RESULT_OK, intent);
			} else {
				setResult(RESULT_OK);
			}
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Joins the picks as "name#phone" pairs separated by commas, skipping the own phone; a pick
	 * with no name gives "#phone". Example: picks A/100 and B/200 give "A#100,B#200", and only the
	 * own phone gives "".
	 */
	private String initUser() {
		StringBuffer users = new StringBuffer();
		String mobile;
		HashMap<String, String> map;
		for (Map.Entry<String, HashMap<String, String>> entry : SelectContactsActivity.selectList
				.entrySet()) {
			mobile = entry.getKey();
			map = entry.getValue();

			if (mobile.equals(Preferences.getPhone(this))) {
				continue;
			}

			String name = "";
			if (map.containsKey("name")) {
				name = map.get("name");
			}
			users.append(name);
			users.append("#");
			users.append(mobile);
			users.append(",");
		}

		String tempUsers = "";
		// Drops the trailing comma; an empty buffer is left as the empty string.
		if (users.length() > 1) {
			tempUsers = users.deleteCharAt(users.length() - 1).toString();
		}

		return tempUsers;
	}

	/***
	 * 获得焦点并弹出键盘
	 * 
	 * @param et
	 */
	private void showInputMethod(EditText et) {
		et.requestFocus();
		InputMethodManager imm = (InputMethodManager) et.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput shows the keyboard when it is hidden, after the focus request above.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/***
	 * 收起键盘
	 */
	private void hideInputMethod() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when the input method is active.
		boolean isOpen = imm.isActive();
		if (isOpen) {
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}

	/**
	 * The checks run in a fixed order: chat or meeting first, then the empty-selection guard,
	 * many-call, card, share, and finally the group type. The chat and meeting path therefore runs
	 * even when nothing is picked.
	 */
	private void initSendMethod() {

		selectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Builds the same "name#phone" string as initUser, starts MeetingCallActivity with
				// it and also returns it with code 899 before finishing.
				if (is_from_chat || is_from_meeting) { // 从聊天界面点击的+号
					StringBuffer users = new StringBuffer();
					String mobile;
					HashMap<String, String> map;
					for (Map.Entry<String, HashMap<String, String>> entry : SelectContactsActivity.selectList
							.entrySet()) {
						mobile = entry.getKey();
						map = entry.getValue();

						if (mobile.equals(Preferences
								.getPhone(SelectCompanyActivity.this))) {
							continue;
						}

						String name = "";
						if (map.containsKey("name")) {
							name = map.get("name");
						}
						users.append(name);
						users.append("#");
						users.append(mobile);
						users.append(",");
					}

					String tempUsers = "";
					if (users.length() > 1) {
						tempUsers = users.deleteCharAt(users.length() - 1)
								.toString();
					}

					Intent intent = new Intent(SelectCompanyActivity.this,
							MeetingCallActivity.class);
					intent.putExtra("users", tempUsers);
					setResult(899, intent);
					startActivity(intent);
					finish();
					return;

				}

				if (SelectContactsActivity.selectList.size() == 0) {
					ToastUtil.showShortToast(SelectCompanyActivity.this,
							"请选择一个联系人");
					return;
				}

				// Many-call returns the joined "name#phone" string with a flag so the caller can
				// tell this result from others.
				if (is_from_manycall) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("users", initUser());
					bundle.putBoolean("is_from_manycall", true);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
					return;
				}

				// Each entry sets a result carrying its phone, name and type, so the caller gets
				// the one iterated last.
				if (is_select_card) {
					for (Map.Entry<String, HashMap<String, String>> e : SelectContactsActivity.selectList
							.entrySet()) {
						HashMap<String, String> value = e.getValue();
						String mobile = e.getKey();
						String name = value.get("name");
						String type = value.get("type");
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("mobile", mobile);
						bundle.putString("name", name);
						bundle.putString("type", type);
						bundle.putBoolean("is_select_card", true);
						intent.putExtras(bundle);
						setResult(RESULT_OK, intent);
						finish();
					}

					return;
				}

				// As with cards, only the entry iterated last ends up in the returned name and
				// phone.
				if (is_from_share_activity) {
					String mobile = "";
					String name = "";
					for (Map.Entry<String, HashMap<String, String>> e : SelectContactsActivity.selectList
							.entrySet()) {
						HashMap<String, String> value = e.getValue();
						mobile = e.getKey();
						name = value.get("name");
					}
					Intent intent = new Intent();
					intent.putExtra("name", name);
					intent.putExtra("mobile", mobile);
					intent.putExtra("is_from_share_activity", true);
					setResult(RESULT_OK, intent);
					finish();
					return;
				}

				// Chat-group type: outside multi mode (single or no mode) the one picked contact
				// is returned with code 899; multi mode goes on to build or extend a chat group.
				if (groupType == 2) {
					if (!"multi".equals(choiceMode)) {
						String mobile = "";
						String name = "";
						for (Map.Entry<String, HashMap<String, String>> e : SelectContactsActivity.selectList
								.entrySet()) {
							HashMap<String, String> value = e.getValue();
							mobile = e.getKey();
							name = value.get("name");
						}
						Intent intent = new Intent();
						intent.putExtra("name", name);
						intent.putExtra("mobile", mobile);
						setResult(899, intent);
						finish();
						return;
					}
					addMultiContacts();
				} else {
					addPhoneMultiContacts();
				}
			}
		});

	}

	/**
	 * Asks for a name for a new phone group. On confirm it builds a JSON list of phone, name and
	 * oId for every pick but the own phone, and sends saveUserGroup with an empty group id and
	 * operation "1". The SAVEUSERGROUP response then stores the group locally because isNewGroup
	 * is true. An empty name only shows a toast, and the dialog still closes.
	 */
	private void showInputGroupNameDialog() {
		final View textEntryView = LayoutInflater.from(this).inflate(
				R.layout.alert_dialog_text_entry, null);
		new AlertDialog.Builder(SelectCompanyActivity.this)
				.setView(textEntryView)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								EditText nameEdit = (EditText) textEntryView
										.findViewById(R.id.groupName);
								groupName = nameEdit.getText().toString();
								if (!StringUtils.isEmpty(groupName)) {
									// 调用保存群组接口
									String mobile;
									HashMap<String, String> map;

									JSONArray list = new JSONArray();
									for (Map.Entry<String, HashMap<String, String>> entry : SelectContactsActivity.selectList
											.entrySet()) {
										map = entry.getValue();
										mobile = entry.getKey();

										if (mobile.equals(Preferences
												.getPhone(SelectCompanyActivity.this))) {
											continue;
										}

										String name = map.get("name");
										if (!Preferences.getPhone(
												SelectCompanyActivity.this)
												.equals(mobile)) { // 去除本人
											JSONObject obj = new JSONObject();
											if (TextUtils.isEmpty(name)) {
												// Picks with no name are sent with a fixed
												// placeholder label so the server always gets a
												// name.
												name = "陌生号码";
											}
											try {
												obj.put("phone", mobile);
												obj.put("name", name);
												obj.put("oId",
														Utils.getRequestOId());
											} catch (JSONException e) {
												e.printStackTrace();
											}

											list.put(obj);
										}
									}

									paramaters = ParamUtils.saveUserGroup(
											Preferences
													.getUserToken(SelectCompanyActivity.this),
											Preferences
													.getPhone(SelectCompanyActivity.this),
											"", groupName,
											"1", list,
											TimeUtils.getTimeStamp());
									sendRequest(HttpInterface.SAVEUSERGROUP,
											true, "正在创建群组...");

								} else {
									ToastUtil.showShortToast(
											SelectCompanyActivity.this,
											"请输入群组名称");
								}

							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();
	}

	/**
	 * 从聊天详情页面调用,加入新人员到群,在聊天界面点击+号,则直接跳到好友选择界面，选择完成后，调用创建群聊接口
	 */
	private void addMultiContacts() {
		// 跳转到创建群组界面
		if (StringUtils.isEmpty(groupId) || groupType == 1) { // 新增群
			StringBuffer phones = new StringBuffer();
			StringBuffer names = new StringBuffer();

			if (groupType == 1) { // 电话群组 当前联系人可以为空
				if (SelectContactsActivity.selectList.containsKey(myPhone)) {
					SelectContactsActivity.selectList.remove(myPhone);
				}
			} else { // 聊天群组
				// A chat group always includes the own phone, prepended here when the picks do not
				// already hold it.
				if (!SelectContactsActivity.selectList.containsKey(myPhone)) { // 选择联系人中没有当前登录者时，将当前登录者加入群
					phones.append(myPhone).append(",");
					names.append(myName).append("、");
				}
			}

			// The chat partner passed in as otherName/otherPhone joins the new group unless
			// already picked.
			if (!StringUtils.isEmpty(otherName) && !SelectContactsActivity.selectList.containsKey(otherPhone)) { // 有对方名称时将对方加入群
				phones.append(otherPhone).append(",");
				names.append(otherName).append("、");
			}
			String mobile;
			HashMap<String, String> map;
			for (Map.Entry<String, HashMap<String, String>> e : SelectContactsActivity.selectList
					.entrySet()) {
				map = e.getValue();
				mobile = e.getKey();
				String name = map.get("name");
				// Blank phone keys are skipped so they add no empty items.
				if (mobile.trim().length() > 0) {
					phones.append(mobile).append(",");
					names.append(name).append("、");
				}
			}

			// Both buffers end with a separator, removed here; for type 2 they are not empty
			// because the own phone came either from the prepend or from the loop.
			phones.deleteCharAt(phones.length() - 1);
			names.deleteCharAt(names.length() - 1);

			String[] phoneTemp;

			// Exactly two phones means a one-to-one chat instead of a group. Example: own phone
			// plus pick 100 gives "me,100", so ChatActivity opens with phone 100 and the name that
			// differs from myName. If both phones are the own number, a toast is shown instead.
			if (phones.toString().split(",").length == 2) {
				phoneTemp = phones.toString().split(",");
				if (phoneTemp[0].equals(myPhone)
						&& phoneTemp[1].equals(myPhone)) {
					ToastUtil.showShortToast(this, "不可以与本人聊天");
					return;
				}
				String[] nameTemp = names.toString().split("、");
				String otherPhoneTemp = "";
				String otherNameTemp = "";
				for (String temp : phoneTemp) {
					if (!temp.equals(myPhone)) {
						otherPhoneTemp = temp;
					}
				}
				for (String temp : nameTemp) {
					if (!temp.equals(myName)) {
						otherNameTemp = temp;
					}
				}
				if (otherPhoneTemp != null
						&& otherNameTemp != null
						&& !StringUtils.isEmpty(otherPhoneTemp)
						&& !StringUtils.isEmpty(otherNameTemp)) {
					Intent intentTemp = new Intent(this, ChatActivity.class);
					intentTemp.putExtra("phone", otherPhoneTemp);
					intentTemp.putExtra("phoneName", otherNameTemp);
					setResult(899, intentTemp);
					startActivity(intentTemp);
					finish();
				}
			} else { // 三人及以上则直接创建群组
				// Three or more phones create a group named after the current user; the
				// GROUP_CREATE response stores it and opens the chat.
				String groupName = myName + "发起的群聊";
				paramaters = ParamUtils.groupCreate(
						Preferences.getPhone(this),
						Preferences.getUserToken(this), groupName, null,
						phones.toString());
				sendRequest(HttpInterface.GROUP_CREATE, true, "正在创建群组...");
			}
		} else { // 已经创建了群聊,则直接调用新增人员接口
			List<String> newList = new ArrayList<String>();
			List<String> oldList = new ArrayList<String>();
			// The "users" extra is read as a comma-separated list of the group's current phones.
			Collections.addAll(oldList, users.split(","));
			String mobile;
			HashMap<String, String> value;
			for (Map.Entry<String, HashMap<String, String>> entry : SelectContactsActivity.selectList
					.entrySet()) {
				value = entry.getValue();
				mobile = entry.getKey();
				newList.add(mobile);
			}
			// Example: users "100,200" and picks 100 and 300 leave [300], built as ",300" and sent
			// as "300".
			newList.removeAll(oldList); // 去除已经存在的电话
			String newUsers = "";
			for (String temp : newList) {
				newUsers += ",";
				newUsers = newUsers + temp;
			}

			if (newUsers.length() > 1) {
				paramaters = ParamUtils.groupAdd(Preferences.getPhone(this),
						Preferences.getUserToken(this), groupId,
						newUsers.substring(1));
				sendRequest(HttpInterface.GROUP_ADD, true, "正在新增人员...");
			} else {
				SelectContactsActivity.selectList.clear();
				finish();
			}
		}
	}

	/**
	 * 通讯录群组中新增人员
	 */
	private void addPhoneMultiContacts() {
		// A groupId means an existing phone group. The local copy is updated before the request is
		// sent: new phones are merged into users, the member list is stored and a history record
		// inserted. The request goes out with operation "3", and the response marks that record
		// synced.
		if (!StringUtils.isEmpty(groupId)) { // 说明是放数据到已存在的群
			isNewGroup = false;
			String mobile;
			HashMap<String, String> map;

			JSONArray list = new JSONArray();
			for (Map.Entry<String, HashMap<String, String>> entry : SelectContactsActivity.selectList
					.entrySet()) {
				map = entry.getValue();
				mobile = entry.getKey();

				if (mobile.equals(Preferences.getPhone(this))) {
					continue;
				}

				String name = map.get("name");
				if (!Preferences.getPhone(SelectCompanyActivity.this).equals(
						mobile)) { // 去除本人
					if (TextUtils.isEmpty(name)) {
						name = "陌生号码";
					}
					// Phones already found in users are skipped, so each is neither appended again
					// nor sent.
					if (!users.contains(mobile)) {
						// The new phone is appended to the users string, or becomes it when that
						// string is empty. It is also sent in the request list.
						if (users.length() > 0) {
							users += "," + mobile;
						} else {
							users = mobile;
						}
					} else {
						continue;
					}
					JSONObject obj = new JSONObject();

					try {
						obj.put("phone", mobile);
						obj.put("name", name);
						obj.put("oId", Utils.getRequestOId());
					} catch (JSONException e) {
						e.printStackTrace();
					}

					list.put(obj);
				}
			}
			// The merged list goes through CommonMethod.sortString before it is stored with the
			// group and the history record.
			users = CommonMethod.sortString(users);
			PhoneGroupDao.getInstance(this).addOrDeleteMember(
					PhoneGroupOperateHistoryColumn.PHONE_GROUP_ADD, users, groupId);
			// The request and the history record use the id returned by getGroupIdById, not the
			// groupId extra itself.
			String gId = PhoneGroupDao.getInstance(this)
					.getGroupIdById(groupId);
			currentSaveLocalHistoryId = PhoneGroupOperateHistoryDao
					.getInstance(this).insert(gId, users, PhoneGroupOperateHistoryColumn.PHONE_GROUP_MEMBER_ADD);

			paramaters = ParamUtils.saveUserGroup(Preferences
					.getUserToken(SelectCompanyActivity.this), Preferences
					.getPhone(SelectCompanyActivity.this), gId, null,
					"3", list, TimeUtils.getTimeStamp());
			sendRequest(HttpInterface.SAVEUSERGROUP);
		} else { // 需要输入群名称
			// Without an id a name is needed first; isNewGroup tells the SAVEUSERGROUP response to
			// save the group locally instead of marking a history record synced.
			isNewGroup = true;
			showInputGroupNameDialog();
		}
	}

	/**
	 * In multi mode keeps the avatar strip and button label in step with the shared map. Avatars
	 * are keyed by each value's "mobile" field, so non-empty entries must carry it; empty ones get
	 * it from their key here. Missing avatars are added, tagged with the phone and wired to
	 * delPerson, and removeView drops those no longer picked.
	 */
	public void setButtonText() {
		if ("multi".equals(choiceMode)) {
			String mobile;
			HashMap<String, String> map;
			List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
			for (Map.Entry<String, HashMap<String, String>> e : SelectContactsActivity.selectList
					.entrySet()) {
				map = e.getValue();
				if (map.size() == 0) {
					map.put("mobile", e.getKey());
				}
				list.add(map);
			}
			// The reversed order is the order in which missing avatars are appended to the strip.
			Collections.reverse(list);
			for (int i = 0; i < list.size(); i++) {
				map = list.get(i);
				mobile = map.get("mobile");
				String name = map.get("name");
				String id = mobile;
				if (map.containsKey("id")) {
					// The avatar is drawn from the entry's "id" when present, otherwise from its
					// phone.
					id = map.get("id"); // 获取当前选择者的ID
				}
				if (!hasViewExist(mobile)) {
					ImageView imageView = (ImageView) LayoutInflater.from(this)
							.inflate(R.layout.layout_select_image_item, null);
					imageView.setTag(mobile);
					imageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							delPerson(view);
						}
					});
					imageView.setTag(mobile);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) getResources()
							.getDimension(
									R.dimen.recycler_view_chat_item_avator_height),
							(int) getResources()
									.getDimension(
											R.dimen.recycler_view_chat_item_avator_height));
					// Both sides use the avatar height dimension, so each avatar is square.
					params.setMargins(5, 5, 5, 5);
					mContactsLayout.addView(imageView, params);
					CommonMethod.setAvatarAuto(this, imageView, null, name, id,
							true);

				}
			}
			removeView(list);
			if (is_from_meeting || is_from_chat || is_from_manycall) {
				if (is_from_manycall) {
					// Many-call shows the count against a total of 9 minus the users already
					// online. Example: 3 picked with onLineUserSize 2 gives "3/7".
					selectButton.setText("确定"
							+ SelectContactsActivity.selectList.size() + "/"
							+ (9 - MeetingCallActivity.onLineUserSize));
				} else {
					selectButton.setText(getString(
							R.string.btn_select_meeting_contacts,
							SelectContactsActivity.selectList.size()));
				}
			} else {
				selectButton
						.setText(getString(R.string.btn_select_contacts,
								SelectContactsActivity.selectList.size()));
			}
		}
	}

	/**
	 * Asks before dropping a pick whose avatar was tapped; the own phone cannot be dropped.
	 * Removal is wired to the negative-role button labelled confirm, and cancel to the
	 * positive-role one.
	 */
	private void delPerson(View v) {
		if (v.getTag() != null) {
			final String mobile = v.getTag().toString();

			if (mobile.equals(Preferences.getPhone(this))) {
				ToastUtil.showShortToast(this, "不允许删除自己");
				return;
			}

			View confirm = getLayoutInflater().inflate(
					R.layout.more_common_use_activity_confirm, null);
			((TextView) confirm.findViewById(R.id.prompt)).setText("确定删除此人员吗?");
			((TextView) confirm.findViewById(R.id.promptAppend))
					.setVisibility(View.INVISIBLE);
			AlertDialog dialog = new AlertDialog.Builder(
					SelectCompanyActivity.this)
					.setView(confirm)
					.setNegativeButton("确定",
							new DialogInterface.OnClickListener() {
								@SuppressLint("ResourceAsColor")
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									SelectContactsActivity.selectList
											.remove(mobile);

									// The strip is refreshed first, then a "refresh_data"
									// broadcast carries the dropped phone to any receiver showing
									// the same selection.
									setButtonText();
									Intent intent = new Intent("refresh_data");
									intent.putExtra("mobile", mobile);
									sendBroadcast(intent);

								}
							})
					.setPositiveButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			dialog.show();
		}
	}

	/**
	 * Avatars are tagged with their phone, so a tag lookup tells whether one is already shown.
	 */
	private boolean hasViewExist(String mobile) {
		View v = mContactsLayout.findViewWithTag(mobile);
		return v != null;
	}

	/**
	 * Views are collected first and removed afterwards so child indexes do not shift during the
	 * scan.
	 */
	private void removeView(List<HashMap<String, String>> list) {
		List<View> removeViews = new ArrayList<View>();
		for (int i = 0; i < mContactsLayout.getChildCount(); i++) {
			View v = mContactsLayout.getChildAt(i);
			String mobile = v.getTag().toString();
			if (!hasExistMobile(list, mobile)) {
				removeViews.add(v);
			}
		}
		for (View v : removeViews) {
			mContactsLayout.removeView(v);
		}
	}

	/**
	 * Any value in a map may match, not only "mobile"; the "mobile" field set in setButtonText is
	 * what normally matches.
	 */
	private boolean hasExistMobile(List<HashMap<String, String>> list,
			String mobile) {
		for (HashMap<String, String> map : list) {
			if (map.containsValue(mobile)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each response updates local data before the screen finishes. GROUP_CREATE stores the group
	 * and a "group_join" message, adds member rows for users not yet in the member table, and
	 * opens the chat. GROUP_ADD does the same member fill for the current groupId and returns the
	 * new user list. SAVEUSERGROUP saves a new phone group or marks its history record synced.
	 */
	@Override
	public void handle(HttpInterface httpInterface, String data)
			throws JSONException {
		super.handle(httpInterface, data);
		switch (httpInterface) {
		case GROUP_CREATE:
			ChatGroup chatGroup = ParseUtils.parseChatGroup(data);
			// The selection is cleared only when the group row was stored; the rest of the flow
			// runs either way.
			if (ChatGroupDao.getIntance(this).createChatGroup(chatGroup)) {
				SelectContactsActivity.selectList.clear();
			}
			String alert = "您创建了群" + chatGroup.getName();
			Message msg = new Message();
			msg.setContent(alert);
			msg.setCreated(chatGroup.getLastMessageCreated());
			msg.setAlert(alert);
			msg.setGroupId(chatGroup.getId());
			msg.setMsgType("group_join");
			// The message reuses the group id as its own id.
			msg.setId(chatGroup.getId());
			ChatMessageDao.getIntance(this).insertMessage(msg);
			String users = chatGroup.getUsers();
			List<String> allPerson = new ArrayList<String>();
			Collections.addAll(allPerson, users.split(","));
			// Gathers the group's phones that have no member row yet. Example: users "100,200,300"
			// with only 100 stored gives ",200,300", and "200,300" is looked up in PersonDao.
			String noExistPerson = "";
			Cursor personCursor = ChatMemberDao.getIntance(this)
					.getPersonInfoByUsers(users);
			if (personCursor.getCount() != 0) {
				List<String> hasExistPerson = new ArrayList<String>();
				while (personCursor.moveToNext()) {
					String terminalId = personCursor
							.getString(personCursor
									.getColumnIndex("TERMINAL_ID"));
					hasExistPerson.add(terminalId);
				}
				allPerson.removeAll(hasExistPerson);
				for (String phone : allPerson) {
					noExistPerson += ",";
					noExistPerson += phone;
				}
			} else {
				// No member rows found, so every user is missing; the leading comma keeps the same
				// form as the loop's output.
				noExistPerson = "," + users;
			}
			personCursor.close();
			// An empty string means every user already has a member row, so no lookup is made.
			if (!StringUtils.isEmpty(noExistPerson)) {
				List<Member> memberList = new ArrayList<Member>();
				Cursor cursor = PersonDao
						.getIntance(this)
						.getPersonInfoByTerminalIds(noExistPerson.substring(1));
				while (cursor.moveToNext()) {
					Member member = new Member();
					member.setEcId(cursor
							.getString(cursor
									.getColumnIndex("EC_ID")));
					member.setLogo(cursor.getString(cursor
							.getColumnIndex("LOGO")));
					member.setEcName(cursor.getString(cursor
							.getColumnIndex("NAME")));
					member.setTerminalId(cursor.getString(cursor
							.getColumnIndex("TERMINAL_ID")));
					memberList.add(member);
				}
				cursor.close();
				ChatMemberDao.getIntance(this).insertMembersWithBatch(
						memberList, chatGroup.getId());
			}
			Intent intent = new Intent(SelectCompanyActivity.this,
					ChatActivity.class);
			intent.putExtra("groupId", chatGroup.getId());
			intent.putExtra("groupName", chatGroup.getName());
			intent.putExtra("groupType", chatGroup.getGroupType());
			intent.putExtra("accessKey", chatGroup.getAccessKey());
			// The chat is both started here and returned to the caller with code 899.
			setResult(899, intent);
			startActivity(intent);
			finish();
			break;

		case GROUP_ADD:
			// The response's "users" array is taken as the group's full member list after the add;
			// empty items are skipped when joining.
			JSONObject object = new JSONObject(data);
			JSONArray array = object.getJSONArray("users");
			String newUsers = "";
			for (int i = 0; i < array.length(); i++) {
				if (!StringUtils.isEmpty(array.getString(i))) {
					newUsers += ",";
					newUsers += array.getString(i);
				}
			}
			String allUsers = CommonMethod.sortString(newUsers.substring(1));
			List<String> allPersonList = new ArrayList<String>();
			Collections.addAll(allPersonList, allUsers.split(","));
			String noExistPersonTemp = "";
			Cursor personCursorTemp = ChatMemberDao.getIntance(this)
					.getPersonInfoByUsers(allUsers);
			if (personCursorTemp.getCount() != 0) {
				List<String> hasExistsPerson = new ArrayList<String>();
				while (personCursorTemp.moveToNext()) {
					String terminalId = personCursorTemp
							.getString(personCursorTemp
									.getColumnIndex("TERMINAL_ID"));
					hasExistsPerson.add(terminalId);
				}
				allPersonList.removeAll(hasExistsPerson);
				for (String phone : allPersonList) {
					noExistPersonTemp += ",";
					noExistPersonTemp += phone;
				}
			} else {
				noExistPersonTemp = "," + allUsers;
			}
			personCursorTemp.close();
			if (!StringUtils.isEmpty(noExistPersonTemp)) {
				List<Member> memberList = new ArrayList<Member>();
				Cursor cursor = PersonDao
						.getIntance(this)
						.getPersonInfoByTerminalIds(
								noExistPersonTemp.substring(1));
				while (cursor.moveToNext()) {
					Member member = new Member();
					member.setEcId(cursor
							.getString(cursor
									.getColumnIndex("EC_ID")));
					member.setLogo(cursor.getString(cursor
							.getColumnIndex("LOGO")));
					member.setEcName(cursor.getString(cursor
							.getColumnIndex("NAME")));
					member.setTerminalId(cursor.getString(cursor
							.getColumnIndex("TERMINAL_ID")));
					memberList.add(member);
				}
				cursor.close();
				ChatMemberDao.getIntance(this).insertMembersWithBatch(
						memberList, this.groupId);
			}
			// The group's stored user list is replaced by the server's list, which is also
			// returned to the caller.
			ChatGroupDao.getIntance(this)
					.updateUsersById(this.groupId, allUsers);
			Intent temp = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("users", allUsers);
			temp.putExtras(bundle);
			setResult(899, temp);
			SelectContactsActivity.selectList.clear();
			finish();
			break;
		case SAVEUSERGROUP:
			JSONObject obj = new JSONObject(data);
			// This local groupId is the id in the response; the groupId field is not changed.
			String groupId = obj.getString("groupId");
			if (isNewGroup) { // 以前没有群
				saveGroupToLocal(groupId);
			} else {
				// The id is passed as a string, and 1 is the value stored to mark the history
				// record synced.
				PhoneGroupOperateHistoryDao.getInstance(this).updateSync(
						currentSaveLocalHistoryId + "", 1);
			}
			Intent intentTemp = new Intent();
			intentTemp.putExtra("groupId", groupId);
			setResult(899, intentTemp);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 保存群到本地
	 * 
	 * @param groupId
	 * @return
	 */
	private long saveGroupToLocal(String groupId) {
		String myPhone = Preferences.getPhone(this);
		StringBuilder newUsers = new StringBuilder();
		String mobile;
		for (Map.Entry<String, HashMap<String, String>> e : SelectContactsActivity.selectList
				.entrySet()) {
			mobile = e.getKey();
			if (mobile.equals(Preferences.getPhone(this))) {
				continue;
			}
			newUsers.append(mobile).append(",");
		}
		// users may be unset when a new group is made; it is checked with StringUtils.isEmpty
		// before splitting.
		if (!StringUtils.isEmpty(users)) {
			for (String temp : users.split(",")) {
				if (!StringUtils.isEmpty(temp) && !temp.equals(myPhone)) {
					newUsers.append(temp).append(",");
				}
			}
		}
		if (!StringUtils.isEmpty(newUsers.toString())) {
			String newUsersTemp = CommonMethod.sortString(newUsers.toString());

			ContentValues values = new ContentValues();
			values.put("phone_group_id", groupId);
			values.put("phone_group_name", groupName);
			values.put("phone_group_users", newUsersTemp);
			long insert = PhoneGroupDao.getInstance(this).insert(values);
			ToastUtil.showShortToast(this, "保存成功");
			return insert;
		}
		return -1;
	}

	/**
	 * Pops every "search" entry at once, but only while a search fragment is shown.
	 */
	private void removeSearch() {
		if (getSupportFragmentManager().findFragmentById(R.id.fragment_search) != null)
			getSupportFragmentManager().popBackStack("search",
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Debounces typing: each change cancels the pending search and schedules a new one 500 ms
	 * later, so typing "ab" quickly gives one search for "ab". Text that filters to empty cancels
	 * any pending search and removes the results.
	 */
	private void initTextChanged() {
		mSearchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String text = s.toString();
				// The filtered text is also the query handed to SearchFragment.
				final String newFilter = replaceSQLChar(text);
				if (newFilter.length() == 0) {
					if (delayedAction != null) {
						searchHandler.removeCallbacks(delayedAction);
					}
					removeSearch();
				} else {
					// Resets the timer if it is already running
					if (delayedAction != null)
						searchHandler.removeCallbacks(delayedAction);

					delayedAction = new Runnable() {

						@Override
						public void run() {
							search(newFilter);
						}
					};
					searchHandler.postDelayed(delayedAction, 500);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});
	}

	/**
	 * Replaces the previous results with a new SearchFragment that carries the query and choice
	 * mode.
	 */
	private void search(String query) {
		findViewById(R.id.fragment_search).setVisibility(View.VISIBLE);
		FragmentManager mFragmentManager = getSupportFragmentManager();
		// popBackStack throws once state is saved; the search entries left then are consecutive,
		// and the next inclusive pop removes them all.
		if (!mFragmentManager.isStateSaved()) {
			mFragmentManager.popBackStack("search",
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		FragmentTransaction ft = mFragmentManager.beginTransaction(); // 开启一个事务
		SearchFragment f = new SearchFragment();
		Bundle b = new Bundle();
		b.putString("query", query);
		b.putString("choice_mode", choiceMode);
		f.setArguments(b);
		ft.replace(R.id.fragment_search, f);

		ft.addToBackStack("search"); // 以search命名,便于移除上一次的搜索记录
		ft.commitAllowingStateLoss(); // 提交事务
	}
	
	/**
	 * Strips a fixed set of punctuation before the text is used as a query. Example: "a'b;c"
	 * becomes "abc", and input made only of these characters becomes empty, which clears the
	 * search.
	 */
	public static String replaceSQLChar(String str) {
        return str.replace("'", "").replace(";", "").replace(",", "")
                .replace("?", "").replace("<", "").replace(">", "")
                .replace("(", "").replace(")", "").replace("@", "")
                .replace("=", "").replace("+", "").replace("*", "")
                .replace("&", "").replace("#", "").replace("%", "")
                .replace("$", "");
    }
	
	/**
	 * Shared by every watcher initTextChanged installs, so at most one search is pending at a
	 * time.
	 */
	private Handler searchHandler = new Handler();
	private Runnable delayedAction = null;
	
	/**
	 * Switches the action bar into search mode and points mSearchText at its field, so the watcher
	 * added below listens there. Confirm closes an active search, hides the keyboard and
	 * reinstalls the search button. The left button is replaced with one that only calls finish(),
	 * without the setResult of the original.
	 */
	private void setSearchActionBar(final String hint) {
		initSearchActionBar(hint);
		if (getmSearchEdit() != null) {
			mSearchText = getmSearchEdit();
			mSearchText.setHint(hint);
			mSearchIcon = getmSearchIcon();
			mSearchConfirmButton = getConfirmButton();
			mSearchConfirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					initActionBar("选择联系人", 0, 0,
							R.drawable.btn_search_white_selector);
					// Results are closed only when there is text, since only then was a search
					// fragment shown.
					if (mSearchText != null && mSearchText.getText().length() > 0) {
						onBackPressed();
						findViewById(R.id.fragment_search).setVisibility(
								View.GONE);
					}
					// 收起键盘
					hideInputMethod();
					setBtnRightOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							/* 设置搜索*/
							setSearchActionBar(hint);
						}
					});
					setBtnLeftOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							finish();
						}
					});
				}
			});
			showInputMethod(mSearchText);
			initTextChanged();
		}
	}

}
