/*
 * Lets the user pick contacts into the static ordered map selectList, then turns the picks into
 * one outcome chosen by the intent extras. That outcome is a result handed back to the caller
 * (meeting, multi-call, card, share or single pick), a one-to-one chat, a create or add request
 * for a type 2 chat group, or a create or add request for a phone group of any other type. Typing
 * in a search box is debounced, and each query shows a SearchFragment held in a "search"
 * back-stack entry. Server replies arrive in handle, which updates the local DAOs and finishes
 * with a result. isNewGroup, groupName and currentSaveLocalHistoryId are set before a request is
 * sent and read when its reply comes back. selectList is cleared in onCreate, finish and
 * onDestroy.
 */
package com.mobile.group.book.ott.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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
import com.mobile.group.book.ott.database.ChatGroupDao;
import com.mobile.group.book.ott.database.ChatMemberDao;
import com.mobile.group.book.ott.database.ChatMessageDao;
import com.mobile.group.book.ott.database.PhoneGroupDao;
import com.mobile.group.book.ott.database.PhoneGroupOperateHistoryColumn;
import com.mobile.group.book.ott.database.PhoneGroupOperateHistoryDao;
import com.mobile.group.book.ott.fragment.SearchFragment;
import com.mobile.group.book.ott.fragment.SelectCompanyListTabFragment;
import com.mobile.group.book.ott.types.ChatGroup;
import com.mobile.group.book.ott.types.Member;
import com.mobile.group.book.ott.types.Message;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.TimeUtils;
import com.mobile.group.book.utils.ToastUtil;
import com.mobile.group.book.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests are sent by filling the inherited paramaters field and then calling sendRequest. Their
 * replies come back through handle, or through onError when they fail.
 */
public class SelectContactsActivity extends BaseHttpActivity {

    /**
     * Broadcast action sent by delPerson after a pick is removed, with the removed number in the
     * "mobile" extra.
     */
    public static final String REFRESH_DATA = "refresh_data";
    public static final int CONTENT_VIEW_ID = 1010101;

    /**
     * Debounces search: delayedAction holds the single pending search Runnable, and each text
     * change cancels it before posting a new one.
     */
    private Handler handler = new Handler();
    private Runnable delayedAction = null;

    /**
     * Starts as the layout's search_input and is rebound to the action bar's edit box in
     * setSearchActionBar. Each box gets its own watcher, and both watchers share delayedAction.
     */
    private EditText mSearchText;
    private ImageView mSearchIcon;
    private ImageButton mAddContacts;
    private LinearLayout mContactsLayout;

    public Button selectButton;

    private Button mSearchConfirmButton;
    /**
     * Picks keyed by phone number, kept in insertion order, so a number is never listed twice.
     * Values may hold "name", "id" and "type". The map is static and shared by every instance,
     * which is why it is cleared at start and at every exit.
     */
    public static LinkedHashMap<String, HashMap<String, String>> selectList = new LinkedHashMap<String, HashMap<String, String>>();
    /**
     * Defaults to "multi" but is overwritten from the intent in onCreate, so it becomes null when
     * the extra is absent. A null value counts as not multi everywhere it is tested.
     */
    public static String choiceMode = "multi";
    public String otherPhone;
    public String otherName;
    /**
     * When the send button is pressed in multi mode, type 2 goes to addMultiContacts and any other
     * type goes to addPhoneMultiContacts. Type 2 also preselects the user's own number.
     */
    public int groupType;
    public String groupId;
    public String myPhone;
    public String myName;
    public boolean is_from_share_activity = false;
    public boolean is_select_card = false;
    public boolean is_from_meeting;
    public boolean is_from_manycall;
    private boolean isNewGroup;
    /**
     * Row id of the pending history entry written by addPhoneMultiContacts. The SAVEUSERGROUP
     * reply marks that row as synced.
     */
    private long currentSaveLocalHistoryId;
    /**
     * Name typed in the create dialog, read later by saveGroupToLocal once the server answers.
     */
    private String groupName;

    /**
     * Comma-separated numbers passed in by the caller. In the phone-group add path it is extended
     * with the new numbers and then re-sorted.
     */
    public String users;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_ott_company);
        //search
        mSearchIcon = (ImageView) findViewById(R.id.seacch_icon);
        selectButton = (Button) findViewById(R.id.btn_select_contacts);
        // This reads the extra directly, because the choiceMode field has not yet been assigned at
        // this point.
        if ("single".equals(getIntent().getStringExtra("choice_mode"))) {
            selectButton.setText("发送");
        }
        // The static map may still hold picks from an earlier instance, so it is emptied before
        // the preselected numbers are added below.
        selectList.clear();
        mSearchText = (EditText) findViewById(R.id.search_input);
        mAddContacts = (ImageButton) findViewById(R.id.btn_add_contacts);
        mContactsLayout = (LinearLayout) findViewById(R.id.contacts_layout);

        mAddContacts.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchActionBar(getString(R.string.search_hint));
            }
        });

        initSendMethod();
        // This attaches the debounced watcher to the layout's search box. The action bar's box
        // gets its own watcher later in setSearchActionBar.
        initTextChanged();
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            initFragment();
        }
        myPhone = Preferences.getPhone(SelectContactsActivity.this);
        myName = PersonDao.getIntance(SelectContactsActivity.this).getNameByTerminalId(myPhone);
        if (getIntent() != null) {
            // This replaces the default "multi", and leaves null when the caller sent no
            // choice_mode.
            choiceMode = getIntent().getStringExtra("choice_mode");
            otherName = getIntent().getStringExtra("otherName");
            otherPhone = getIntent().getStringExtra("otherPhone");
            groupType = getIntent().getIntExtra("type", 2);
            is_from_share_activity = getIntent().getBooleanExtra("is_from_share_activity", false);
            is_select_card = getIntent().getBooleanExtra("is_select_card", false);
            is_from_meeting = getIntent().getBooleanExtra("is_from_meeting", false);
            is_from_manycall = getIntent().getBooleanExtra("is_from_manycall", false);
            groupId = getIntent().getStringExtra("groupId");
            users = getIntent().getStringExtra("users");

            // Type 2 is also the default when the extra is absent. For that type the user's own
            // number starts selected in multi mode, and delPerson refuses to remove it.
            if (groupType == 2 && !"single".equals(choiceMode)) {
                selectList.put(Preferences.getPhone(SelectContactsActivity.this), new HashMap<String, String>());
            }
            // Every listed number starts selected with an empty value map, so it has no name until
            // some list fills one in. Repeated numbers collapse into one key.
            if (users != null) {
                String[] phones = users.split(",");
                for (String phone : phones) {
                    selectList.put(phone, new HashMap<String, String>());
                }
            }
            if (otherPhone != null)
                selectList.put(otherPhone, new HashMap<String, String>());

        }
        // The action bar is set up last, because its title depends on the flags read above.
        initActionBar();
    }

    /**
     * Picks the title by priority: card selection first, then group, share or meeting flows, then
     * new chat or new group in multi mode. A multi-call launch without a groupId falls through to
     * the new chat or group titles.
     */
    private void initActionBar(){
        if (is_select_card) {
            initCustomActionBar("选择名片", "", View.GONE, "取消");
        } else if (!StringUtils.isEmpty(groupId) || is_from_share_activity || is_from_meeting) {
            if(is_from_meeting || is_from_manycall){
                initActionBar("选择联系人",0,0,R.drawable.btn_search_white_selector);
            }else if (is_from_share_activity) {
                initCustomActionBar("联系人", "", View.GONE, "取消");
            } else {
                initCustomActionBar("新增人员", "", View.GONE, "取消");

            }
        } else if (!"single".equals(choiceMode)) {// 新建群组/聊天
            if (groupType == 2) {
                initCustomActionBar("新建聊天", "", View.GONE, "取消");
            } else {
                initCustomActionBar("新建群组", "", View.GONE, "取消");
            }
        }
        // These listeners are installed whichever title branch ran. The right button enters search
        // mode, and the left button and right text both close the screen.
        setBtnRightOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchActionBar(getString(R.string.search_hint));
            }
        });
        setBtnLeftOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTextRightOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Switches the action bar into search mode and points mSearchText and mSearchIcon at its
     * widgets. The confirm button leaves search mode and rewires the right button so the same hint
     * can be used again.
     */
    private void setSearchActionBar(final String hint) {
        initSearchActionBar(hint);
        if (getmSearchEdit() != null) {
            mSearchText = getmSearchEdit();
            mSearchText.setHint(hint);
            mSearchIcon = getmSearchIcon();
            mSearchConfirmButton = getConfirmButton();
            mSearchConfirmButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    initActionBar("选择联系人",0,0,R.drawable.btn_search_white_selector);
                    // When text was entered, a search entry is on the back stack, so onBackPressed
                    // pops it before the search container is hidden.
                    if (mSearchText != null && mSearchText.getText().length() > 0) {
                        onBackPressed();
                        findViewById(R.id.fragment_search).setVisibility(View.GONE);
                    }
                    hideInputMethod();
                    setBtnRightOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setSearchActionBar(hint);
                        }
                    });
                    setBtnLeftOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                }
            });
            showInputMethod(mSearchText);
            // Gives the action bar's edit box the same debounced watcher as the layout box.
            initTextChanged();
        }
    }

    private void showInputMethod(EditText et) {
        et.requestFocus();
        InputMethodManager im = (InputMethodManager) et.getContext().getSystemService(INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's state, so it shows the keyboard only when it is
        // currently hidden.
        im.toggleSoftInput(0,
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 隐藏键盘
     */
    private void hideInputMethod() {
        // isActive only decides whether the hide call is made.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        boolean isOpen = imm.isActive();
        if (isOpen) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    private void initSendMethod() {
        selectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing picked, every branch is skipped. Only the first true flag in the
                // chain below decides the outcome.
                if (selectList.size() == 0) {
                    ToastUtil.showShortToast(SelectContactsActivity.this, "请选择一个联系人");
                } else {
                    if (is_from_meeting) {
                        // Builds "name#mobile" entries joined by commas and skips the user's own
                        // number. For example, {own, 138…→"A", 139…→no name} gives "A#138…,#139…".
                        StringBuffer users = new StringBuffer();
                        Iterator<String> keys = selectList.keySet().iterator();
                        Iterator<HashMap<String, String>> values = selectList.values().iterator();
                        while (keys.hasNext()) {
                            String mobile = keys.next();// 手机号
                            HashMap<String, String> personMap = values.next();
                            if (mobile.equals(Preferences.getPhone(SelectContactsActivity.this))) continue;
                            String name = "";
                            if (personMap.containsKey("name"))
                                name = personMap.get("name");
                            users.append(name);
                            users.append("#").append(mobile).append(",");
                        }
                        String tempUsers = "";
                        // The length check skips the trim when nothing was appended, for example
                        // when only the user's own number was picked.
                        if (users.length() > 1)
                            tempUsers = users.deleteCharAt(users.length() - 1).toString();
                        Intent intent = new Intent(SelectContactsActivity.this, MeetingCallActivity.class);
                        intent.putExtra("users", tempUsers);
                        // The 899 result is set and MeetingCallActivity is also started with the
                        // same extras. onActivityResult forwards an 899 reply to its own caller.
                        SelectContactsActivity.this.setResult(899, intent);
                        startActivity(intent);
                        finish();
                        return;
                    } else if (selectList.size() == 0) {
                        ToastUtil.showShortToast(SelectContactsActivity.this, "请选择一个联系人");
                    } else if (is_from_manycall) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        // Uses the same "name#mobile" format as the meeting branch, returned under
                        // RESULT_OK together with the is_from_manycall flag.
                        bundle.putString("users", initUser());
                        bundle.putBoolean("is_from_manycall", true);
                        intent.putExtras(bundle);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        if (is_select_card) {// 选择名片(单)
                            // The loop runs over a copy, because finish() clears selectList, and
                            // iterating the live map after that would throw
                            // ConcurrentModificationException. With several entries each setResult
                            // overwrites the last, so the final entry is the one returned.
                            for (Map.Entry<String, HashMap<String, String>> entry : new LinkedHashMap<String, HashMap<String, String>>(selectList).entrySet()) {
                                HashMap<String, String> value = entry.getValue();
                                String mobile = entry.getKey();// 手机号
                                String name = value.get("name");
                                String type = value.get("type");

                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putString("mobile", mobile);
                                bundle.putString("name", name);
                                bundle.putString("type", type);

                                intent.putExtras(bundle);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        } else if (is_from_share_activity) {// 分享
                            String mobile = "";
                            String name = "";
                            // The loop keeps the last entry in insertion order. The preselected
                            // own number comes first, so the most recent pick is the one returned.
                            for (Map.Entry<String, HashMap<String, String>> entry : selectList.entrySet()) {
                                HashMap<String, String> value = entry.getValue();
                                mobile = entry.getKey();// 手机号
                                name = value.get("name");
                            }
                            Intent intent = new Intent();
                            intent.putExtra("name", name);
                            intent.putExtra("mobile", mobile);
                            setResult(RESULT_OK, intent);
                            finish();
                            return;
                        } else if (groupType == 2) {
                            // A null choiceMode also takes this single-pick path and returns the
                            // last entry with result code 101.
                            if (!"multi".equals(choiceMode)) {
                                String mobile = "";
                                String name = "";
                                for (Map.Entry<String, HashMap<String, String>> entry : selectList.entrySet()) {
                                    HashMap<String, String> value = entry.getValue();
                                    mobile = entry.getKey();// 手机号
                                    name = value.get("name");
                                }
                                Intent intent = new Intent();
                                intent.putExtra("name", name);
                                intent.putExtra("mobile", mobile);
                                setResult(101, intent);
                                finish();
                                return;
                            }
                            addMultiContacts();
                        } else {// 移动异网
                            addPhoneMultiContacts();
                        }
                    }
                }
            }
        });
    }

    /**
     * Joins every pick except the user's own number as "name#mobile" with commas, using an empty
     * name when none is stored. For example, {own, 150…→"B"} gives "B#150…".
     */
    private String initUser() {
        String tempUsers = null;
        StringBuffer users = new StringBuffer();
        for (Map.Entry<String, HashMap<String, String>> entry : selectList.entrySet()) {
            String mobile = entry.getKey();// 手机号
            HashMap<String, String> personMap = entry.getValue();

            if (mobile.equals(Preferences.getPhone(SelectContactsActivity.this))) continue;

            String name = "";
            if (personMap.containsKey("name"))
                name = personMap.get("name");
            users.append(name);
            users.append("#").append(mobile).append(",");
        }

        tempUsers = "";
        if (users.length() > 1)
            tempUsers = users.deleteCharAt(users.length() - 1).toString();
        return tempUsers;
    }

    private void addPhoneMultiContacts() {
        // With a groupId, this adds members to an existing phone group. Without one, the group is
        // named first through a dialog.
        if (!StringUtils.isEmpty(groupId)) { // 添加异网群
            isNewGroup = false;
            List<Member> members = new ArrayList<>();
            JSONArray list = new JSONArray();

            for (Map.Entry<String, HashMap<String, String>> entry : selectList.entrySet()) {
                HashMap<String, String> value = entry.getValue();
                String mobile = entry.getKey();
                String name = value.get("name");

                // The user's own number is skipped. A pick is added only when users does not
                // already contain its number, and an empty name gets a fixed placeholder.
                if (!Preferences.getPhone(SelectContactsActivity.this).equals(mobile)) {
                    if(TextUtils.isEmpty(name)){
                        name = "陌生号码";
                    }
                    if (!users.contains(mobile)) {
                        if(users.length()>0){
                            users = users + "," + mobile;
                        } else {
                            users = mobile;
                        }
                        JSONObject obj = new JSONObject();
                        Member m = new Member();
                        m.setTerminalId(mobile);
                        m.setEcName(name);
                        members.add(m);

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
            }

            // The local records are written before the request goes out. The member cache and the
            // group's member list are updated, and a history row is stored whose id is kept so the
            // SAVEUSERGROUP reply can mark it synced.
            users = CommonMethod.sortString(users);
            ChatMemberDao.getIntance(this).insertMembersWithBatch(members, "");

            PhoneGroupDao.getInstance(this).addOrDeleteMember(PhoneGroupOperateHistoryColumn.PHONE_GROUP_ADD, users, groupId);
            String gId = PhoneGroupDao.getInstance(this).getGroupIdById(groupId);
            currentSaveLocalHistoryId = PhoneGroupOperateHistoryDao.getInstance(this).insert(gId, users, PhoneGroupOperateHistoryColumn.PHONE_GROUP_MEMBER_ADD);

            // Operation code "3" is sent together with the group's stored id, gId, and only the
            // new members in list.
            paramaters = ParamUtils.saveUserGroup(Preferences.getUserToken(this),
                    Preferences.getPhone(this), gId, null, "3", list, TimeUtils.getTimeStamp());
            sendRequest(HttpInterface.SAVEUSERGROUP);
        } else { //创建异网群
            // isNewGroup tells handle whether the SAVEUSERGROUP reply should create a local group
            // or only mark history as synced.
            isNewGroup = true;
            showInputGroupNameDialog();
        }

    }

    private void addMultiContacts() {
        // With no groupId, this builds parallel lists: phones joined by "," and names joined by
        // "、". The user's own number comes first unless it is already picked, then the caller's
        // contact if named and not picked, then every non-blank pick.
        if (StringUtils.isEmpty(groupId)) { // 创建同网群
            StringBuffer phones = new StringBuffer();
            StringBuffer names = new StringBuffer();
            if (!selectList.containsKey(myPhone)) {
                phones.append(myPhone).append(",");
                names.append(myName).append("、");
            }
            if (!StringUtils.isEmpty(otherName) && !selectList.containsKey(otherPhone)) {
                phones.append(otherPhone).append(",");
                names.append(otherName).append("、");
            }
            for (Map.Entry<String, HashMap<String, String>> entry : selectList.entrySet()) {
                HashMap<String, String> value = entry.getValue();
                String mobile = entry.getKey();
                String name = value.get("name");
                if (mobile.trim().length() > 0) {
                    phones.append(mobile).append(",");
                    names.append(name).append("、");
                }
            }
            // This drops the trailing separator. The lists are never empty here, because the
            // user's own number is appended whenever the map lacks it.
            phones.deleteCharAt(phones.length() - 1);
            names.deleteCharAt(names.length() - 1);

            //单选
            if (phones.toString().split(",").length == 2) {
                String[] phoneTemp = phones.toString().split(",");
                if (phoneTemp[0].equals(myPhone) && phoneTemp[1].equals(myPhone)) {
                    ToastUtil.showShortToast(this, "不可以与本人聊天");
                } else {
                    String otherPhoneTemp = "";
                    String otherNameTemp = "";
                    for (int i = 0; i < phoneTemp.length; i++) {
                        String temp = phoneTemp[i];
                        if (!temp.equals(myPhone)) {
                            otherPhoneTemp = temp;
                            // Each number was appended with exactly one name, so index i in the
                            // name list matches the number at index i.
                            otherNameTemp = names.toString().split("、")[i];
                        }
                    }
                    if (otherPhoneTemp != null && otherNameTemp != null && !StringUtils.isEmpty(otherPhoneTemp) && !StringUtils.isEmpty(otherNameTemp)) {
                        Intent intentTemp = new Intent(this, ChatActivity.class);
                        intentTemp.putExtra("phone", otherPhoneTemp);
                        intentTemp.putExtra("phoneName", otherNameTemp);
                        startActivity(intentTemp);
                        finish();
                    }
                }
                return;
            }
            // Three or more numbers create a group named after the user, and the GROUP_CREATE
            // reply is handled in handle.
            String groupName = myName + "发起的群聊";
            paramaters = ParamUtils.groupCreate(Preferences.getPhone(SelectContactsActivity.this),
                    Preferences.getUserToken(SelectContactsActivity.this), groupName, null, phones.toString());
            sendRequest(HttpInterface.GROUP_CREATE, true, "正在创建群组...");
        } else { //群详情-增加群成员
            // With a groupId, only numbers not already in users are sent. For example, users "A,B"
            // and picks {A, B, C} send "C".
            List<String> newList = new ArrayList<String>();
            List<String> oldList = new ArrayList<String>();
            Collections.addAll(oldList, users.split(","));
            for (Map.Entry<String, HashMap<String, String>> entry : selectList.entrySet()) {
                HashMap<String, String> value = entry.getValue();
                String mobile = entry.getKey();
                newList.add(mobile);
            }
            newList.removeAll(oldList);
            String newUsers = "";
            for (String temp : newList) {
                newUsers += "," + temp;
            }
            if (newUsers.length() > 1) {
                paramaters = ParamUtils.groupAdd(Preferences.getPhone(SelectContactsActivity.this),
                        Preferences.getUserToken(SelectContactsActivity.this),
                        groupId, newUsers.substring(1));
                sendRequest(HttpInterface.GROUP_ADD, true, "正在新增人员...");
            } else {
                // With nothing new, the screen closes without a request and without setting a
                // result.
                selectList.clear();
                finish();
            }
        }
    }

    /**
     * Asks for a name for the new phone group. The dialog closes after either button, so an empty
     * name shows a toast and the user has to start again.
     */
    private void showInputGroupNameDialog() {
        final View textEntryView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_text_entry, null);
        new AlertDialog.Builder(this).setView(textEntryView).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                EditText nameEdit = (EditText) textEntryView.findViewById(R.id.groupName);
                groupName = nameEdit.getText().toString();
                if (!StringUtils.isEmpty(groupName)) {
                    JSONArray list = new JSONArray();
                    for (Map.Entry<String, HashMap<String, String>> entry : selectList.entrySet()) {
                        HashMap<String, String> value = entry.getValue();
                        String mobile = entry.getKey();
                        String name = value.get("name");

                        // The user's own number is left out of the member list, and empty names
                        // get the same placeholder as the add path.
                        if (!Preferences.getPhone(SelectContactsActivity.this).equals(mobile)) {
                            JSONObject obj = new JSONObject();
                            if(TextUtils.isEmpty(name)){
                                name = "陌生号码";
                            }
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
                    // Operation code "1" is sent with an empty group id. The server's groupId
                    // comes back in the SAVEUSERGROUP reply.
                    paramaters = ParamUtils.saveUserGroup(Preferences.getUserToken(SelectContactsActivity.this),
                            Preferences.getPhone(SelectContactsActivity.this), "", groupName, "1", list, TimeUtils.getTimeStamp());
                    sendRequest(HttpInterface.SAVEUSERGROUP, true, "正在创建群组...");
                } else {
                    ToastUtil.showShortToast(SelectContactsActivity.this, "请输入群组名称");
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }

    private void initTextChanged() {
        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Filters the text first. Input made only of stripped characters counts as empty
                // and closes the search.
                String text = s.toString();
                final String newFilter = replaceSQLChar(text);
                mSearchIcon.setVisibility(View.GONE);
                if (newFilter.length() == 0) {
                    if (delayedAction != null)
                        handler.removeCallbacks(delayedAction);
                    mSearchIcon.setVisibility(View.VISIBLE);
                    removeSearch();
                } else {
                    if (delayedAction != null)
                        handler.removeCallbacks(delayedAction);
                    delayedAction = new Runnable() {
                        @Override
                        public void run() {
                            search(newFilter);
                        }
                    };
                    // A search runs only after 500 ms with no further change. Any keystroke in
                    // either search box cancels the pending one.
                    handler.postDelayed(delayedAction, 500);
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
     * Strips every listed punctuation character rather than escaping it. For example, "O'Neil (x)"
     * becomes "ONeil x".
     */
    public static String replaceSQLChar(String str) {
        return str.replace("'", "").replace(";", "").replace(",", "")
                .replace("?", "").replace("<", "").replace(">", "")
                .replace("(", "").replace(")", "").replace("@", "")
                .replace("=", "").replace("+", "").replace("*", "").replace("&", "").replace("#", "")
                .replace("%", "").replace("$", "");
    }

    /**
     * Adds the contact list fragment with an empty arguments bundle. onCreate skips this on
     * recreation.
     */
    public void initFragment() {
        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        SelectCompanyListTabFragment f = new SelectCompanyListTabFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        ft.add(R.id.fragment_content, f);
        ft.commit();
    }

    /**
     * Each search pops the previous search entry, then replaces the search fragment and adds a
     * "search" back-stack entry, which the search confirm button pops via onBackPressed.
     * commitAllowingStateLoss is used because this runs from a delayed Handler post that may fire
     * after state was saved; the pop is skipped then, as it would throw.
     */
    private void search(final String query) {
        findViewById(R.id.fragment_search).setVisibility(View.VISIBLE);
        FragmentManager mFragmentManager = getSupportFragmentManager();
        if (!mFragmentManager.isStateSaved()) {
            mFragmentManager.popBackStack("search", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        SearchFragment f = new SearchFragment();
        Bundle b = new Bundle();
        b.putString("query", query);
        // choiceMode is read at search time, so the fragment sees the value set in onCreate.
        b.putString("choice_mode", choiceMode);
        f.setArguments(b);
        ft.replace(R.id.fragment_search, f);
        ft.addToBackStack("search");
        ft.commitAllowingStateLoss();
    }

    /**
     * The search entry is popped only when a fragment occupies the search container.
     */
    private void removeSearch() {
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_search) != null)
            getSupportFragmentManager().popBackStack("search", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }


    /**
     * Only in multi mode, this rebuilds the avatar row from selectList in insertion order and
     * updates the button's count.
     */
    public void setButtonText() {
        if ("multi".equals(choiceMode)) {
            mContactsLayout.removeAllViews();
            for (Map.Entry<String, HashMap<String, String>> entry : selectList.entrySet()) {
                HashMap<String, String> value = entry.getValue();
                String mobile = entry.getKey();
                String name = value.get("name");
                String personId = mobile;
                if (value.containsKey("id")) {
                    personId = value.get("id");
                }
                ImageView imageView = (ImageView) LayoutInflater.from(SelectContactsActivity.this).inflate(R.layout.layout_select_image_item, null);
                // The tag holds the map key, which is how delPerson knows which pick to remove.
                imageView.setTag(mobile);
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 删除一个数据
                        delPerson(view);
                    }
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        (int) getResources().getDimension(R.dimen.recycler_view_chat_item_avator_height),
                        (int) getResources().getDimension(R.dimen.recycler_view_chat_item_avator_height));

                params.setMargins(5, 5, 5, 5);
                mContactsLayout.addView(imageView, params);
                // The avatar uses the stored "id" when present and otherwise the phone number.
                CommonMethod.setAvatarAuto(SelectContactsActivity.this, imageView, null, name, personId, true);
            }
            if (!is_from_meeting && !is_from_manycall) {
                selectButton.setText(getString(R.string.btn_select_contacts, selectList.size()));
            } else if (is_from_manycall) {
                // In multi-call mode the count is shown against the remaining slots. For example,
                // 3 picks with 2 users online shows 3/7.
                selectButton.setText("确定" + selectList.size() + "/" + (9 - MeetingCallActivity.onLineUserSize));
            } else {
                selectButton.setText(getString(R.string.btn_select_meeting_contacts, selectList.size()));
            }
        }
    }

    //单个人移除
    private void delPerson(View v) {
        // The user's own number cannot be removed.
        if (v.getTag() != null) {
            final String mobile = v.getTag().toString();
            if (mobile.equals(Preferences.getPhone(SelectContactsActivity.this))) {
                ToastUtil.showShortToast(SelectContactsActivity.this, "不允许删除自己");
            } else {
                View confirm = getLayoutInflater().inflate(R.layout.more_common_use_activity_confirm, null);
                ((TextView) confirm.findViewById(R.id.prompt)).setText("确定删除此人员吗?");
                ((TextView) confirm.findViewById(R.id.promptAppend)).setVisibility(View.INVISIBLE);
                AlertDialog dialog = new AlertDialog.Builder(SelectContactsActivity.this)
                        .setView(confirm)
                        .setNegativeButton("确定", new DialogInterface.OnClickListener() {

                            @SuppressLint("ResourceAsColor")
                            public void onClick(DialogInterface dialog, int which) {
                                // This method does not rebuild the avatar row itself. The removal
                                // is announced through the REFRESH_DATA broadcast carrying the
                                // number.
                                selectList.remove(mobile);
                                Intent intent = new Intent(REFRESH_DATA);
                                intent.putExtra("mobile", mobile);
                                sendBroadcast(intent);
                            }
                        })
                        .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                dialog.show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate, so preselected numbers appear as soon as the screen is shown.
        setButtonText();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This clears the static map in case the activity ends without going through finish().
        selectList.clear();
    }

    @Override
    public void handle(HttpInterface httpInterface, String data) throws JSONException {
        super.handle(httpInterface, data);
        switch (httpInterface) {
            case GROUP_CREATE:
                ChatGroup chatGroup = ParseUtils.parseChatGroup(data);
                // The picks are cleared only when the local insert succeeds.
                boolean result = ChatGroupDao.getIntance(SelectContactsActivity.this).createChatGroup(chatGroup);
                if (result) {
                    selectList.clear();
                }
                String alert = "您创建了群" + chatGroup.getName();
                // Stores a local "group_join" notice whose message id is the group id.
                Message msg = new Message();
                msg.setContent(alert);
                msg.setCreated(chatGroup.getLastMessageCreated());
                msg.setAlert(alert);
                msg.setGroupId(chatGroup.getId());
                msg.setMsgType("group_join");
                msg.setId(chatGroup.getId());
                ChatMessageDao.getIntance(this).insertMessage(msg);

                String users = chatGroup.getUsers();
                List<String> allPerson = new ArrayList<String>();
                Collections.addAll(allPerson, users.split(","));
                String noExistPerson = "";
                // Works out which group members are missing from the member cache. For example,
                // users "A,B,C" with only A cached gives ",B,C", and an empty cursor gives ","
                // plus every user.
                Cursor personCursor = ChatMemberDao.getIntance(this).getPersonInfoByUsers(users);
                if (personCursor.getCount() != 0) {
                    List<String> hasExistPerson = new ArrayList<String>();
                    while (personCursor.moveToNext()) {
                        String terminalId = personCursor.getString(personCursor.getColumnIndex("TERMINAL_ID"));
                        hasExistPerson.add(terminalId);
                    }
                    allPerson.removeAll(hasExistPerson);
                    for (String phone : allPerson) {
                        noExistPerson += "," + phone;
                    }
                } else {
                    noExistPerson = "," + users;
                }
                personCursor.close();

                if (!StringUtils.isEmpty(noExistPerson)) {
                    List<Member> memberList = new ArrayList<Member>();
                    // Fills missing members from the person table. Numbers the table lacks are
                    // simply not inserted.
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

                // Opens the new group's chat with its id, name, type and access key.
                Intent intent = new Intent(this, ChatActivity.class);
                intent.putExtra("groupId", chatGroup.getId());
                intent.putExtra("groupName", chatGroup.getName());
                intent.putExtra("groupType", chatGroup.getGroupType());
                intent.putExtra("accessKey", chatGroup.getAccessKey());
                startActivity(intent);
                finish();
                break;
            case GROUP_ADD:
                JSONObject object = new JSONObject(data);
                JSONArray array = object.getJSONArray("users");
                String newUsers = "";
                for (int i = 0; i < array.length(); i++) {
                    if (!StringUtils.isEmpty(array.getString(i))) {
                        newUsers += "," + array.getString(i);
                    }
                }
                // The server's list of users is treated as the group's full membership, so it must
                // contain at least one non-empty number for the substring to work.
                String allUsers = CommonMethod.sortString(newUsers.substring(1));
                List<String> allPersonList = new ArrayList<String>();
                Collections.addAll(allPersonList, allUsers.split(","));

                String noExistPersonTemp = "";
                Cursor personCursorTemp = ChatMemberDao.getIntance(this).getPersonInfoByUsers(allUsers);
                if (personCursorTemp.getCount() != 0) {
                    List<String> hasExistsPerson = new ArrayList<String>();
                    while (personCursorTemp.moveToNext()) {
                        String terminalId = personCursorTemp.getString(personCursorTemp.getColumnIndex("TERMINAL_ID"));
                        hasExistsPerson.add(terminalId);
                    }
                    allPersonList.removeAll(hasExistsPerson);
                    for (String phone : allPersonList) {
                        noExistPersonTemp += "," + phone;
                    }
                } else {
                    noExistPersonTemp = "," + allUsers;
                }
                personCursorTemp.close();

                if (!StringUtils.isEmpty(noExistPersonTemp)) {
                    List<Member> memberList = new ArrayList<Member>();
                    Cursor cursor = PersonDao.getIntance(this).getPersonInfoByTerminalIds(noExistPersonTemp.substring(1));
                    while (cursor.moveToNext()) {
                        Member member = new Member();
                        member.setEcId(cursor.getString(cursor.getColumnIndex("EC_ID")));
                        member.setLogo(cursor.getString(cursor.getColumnIndex("LOGO")));
                        member.setEcName(cursor.getString(cursor.getColumnIndex("NAME")));
                        member.setTerminalId(cursor.getString(cursor.getColumnIndex("TERMINAL_ID")));
                        memberList.add(member);
                    }
                    cursor.close();
                    // New members are filed under the screen's groupId field, not an id taken from
                    // the reply.
                    ChatMemberDao.getIntance(this).insertMembersWithBatch(memberList, groupId);
                }

                // The sorted full list replaces the stored members and is also returned to the
                // caller under RESULT_OK.
                ChatGroupDao.getIntance(SelectContactsActivity.this).updateUsersById(groupId, allUsers);
                Intent temp = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("users", allUsers);
                temp.putExtras(bundle);
                setResult(RESULT_OK, temp);
                selectList.clear();
                finish();
                break;
            case SAVEUSERGROUP:
                JSONObject obj = new JSONObject(data);
                // This local groupId, taken from the reply, shadows the field for the rest of the
                // switch.
                String groupId = obj.getString("groupId");
                if (isNewGroup) {
                    saveGroupToLocal(groupId);
                } else {
                    // Marks the history row written in addPhoneMultiContacts as synced, with state
                    // 1.
                    PhoneGroupOperateHistoryDao.getInstance(this).updateSync(currentSaveLocalHistoryId + "", 1);
                }

                Intent intentTemp = new Intent();
                intentTemp.putExtra("groupId", groupId);
                // Result code 101 carries the server's group id for both the create and add paths.
                setResult(101, intentTemp);
                finish();
                break;
            case CREATEMEETING:

                // A long toast shows the raw reply.
                ToastUtil.showLongToast(this, "===" + data);
                break;
        }
    }

    /**
     * Builds the members from every pick plus the caller's users, excluding the user's own number
     * from the latter. It sorts them and stores one phone group row, returning the row id, or -1
     * when there were no numbers.
     */
    private long saveGroupToLocal(String groupId) {
        long insert = -1;
        StringBuilder newUsers = new StringBuilder();
        String myPhone = Preferences.getPhone(SelectContactsActivity.this);
        for (Map.Entry<String, HashMap<String, String>> entry : selectList.entrySet()) {
            String mobile1 = entry.getKey();
            newUsers.append(mobile1).append(",");
        }
        if (!StringUtils.isEmpty(users)) {
            String[] arr = users.split(",");
            for (String temp : arr) {
                if (!StringUtils.isEmpty(temp) && !temp.equals(myPhone)) {
                    newUsers.append(temp).append(",");
                }
            }
        }
        // When the builder is non-empty it ends with a comma, which is dropped before sorting.
        if (!StringUtils.isEmpty(newUsers.toString())) {
            newUsers.deleteCharAt(newUsers.length() - 1);
            String newUsersTemp = CommonMethod.sortString(newUsers.toString());
            ContentValues values = new ContentValues();
            values.put("phone_group_id", groupId);
            values.put("phone_group_name", groupName);
            values.put("phone_group_users", newUsersTemp);

            insert = PhoneGroupDao.getInstance(this).insert(values);
            ToastUtil.showShortToast(SelectContactsActivity.this, "保存成功");
        }
        return insert;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A reply with code 899, sent by the meeting branch, is forwarded as 101, and as RESULT_OK
        // when members were added to a chat group. Request 771 results are passed straight
        // through only when they carry one of the three flags.
        if (resultCode == 899) {
            setResult(groupType == 2 && !StringUtils.isEmpty(groupId) ? RESULT_OK : 101, intent);
            finish();
        } else if (requestCode == 771 && intent != null &&
                ((intent.hasExtra("is_from_share_activity") && intent.getBooleanExtra("is_from_share_activity", false))
                        || (intent.hasExtra("is_select_card") && intent.getBooleanExtra("is_select_card", false))
                        || (intent.hasExtra("is_from_manycall") && intent.getBooleanExtra("is_from_manycall", false)))) {
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * hideSoftInputFromWindow only hides the keyboard, and isActive only gates whether it is
     * called.
     */
    private void hintKbOne() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    @Override
    public void onError(HttpInterface httpInterface, int errorCode, String result) {
        // A long toast shows the raw error text before the base class handles the error.
        ToastUtil.showLongToastInThread(this, "result====" + result);
        super.onError(httpInterface, errorCode, result);
    }

    @Override
    public void finish() {
        // Every exit through finish() empties the shared map and hides the keyboard. The card
        // branch iterates over a copy because of this.
        selectList.clear();
        hintKbOne();
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // This only delegates. The search confirm button relies on it to pop the "search"
        // back-stack entry.
        super.onBackPressed();
    }
}
