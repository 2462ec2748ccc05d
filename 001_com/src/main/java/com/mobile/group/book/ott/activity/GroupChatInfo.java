/*
 * Shows and edits one chat group's details: its name, avatar, notification switches and a table of
 * member cells, for the groupId passed in the intent. onCreate reads the group row from the local
 * database. queryUser then sorts every member into one of three types: found in the local person
 * table (type 1), found among phone contacts (type 2), or unknown (type 3). Members not found
 * locally are sent to the server in an INFO request. Only after the phone maps are filled does
 * processView build the member table and the avatar collage. The table is rebuilt from scratch
 * whenever membership changes, and name edits, cleared history and leaving the group are reported
 * to the caller through setResult.
 */
package com.mobile.group.book.ott.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.activity.BaseHttpActivity;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.ott.database.ChatFileDao;
import com.mobile.group.book.ott.database.ChatGroupDao;
import com.mobile.group.book.ott.database.ChatMemberDao;
import com.mobile.group.book.ott.database.ChatMessageDao;
import com.mobile.group.book.ott.database.PhoneGroupDao;
import com.mobile.group.book.ott.tools.AvatorDownLoadThread;
import com.mobile.group.book.ott.types.Member;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.upload.HttpMultipartPost;
import com.mobile.group.book.upload.IUploadListener;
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

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群详情界面
 */
public class GroupChatInfo extends BaseHttpActivity implements View.OnClickListener {

    private String groupId;//群id
    /**
     * Own phone number, read in initPageData. It is sent with the exit, dissolve and notify-switch
     * requests and left out when the members are saved as a phone group.
     */
    private String myPhone;
    /**
     * Request code for GroupTwoDActivity. A RESULT_OK reply makes onActivityResult reread the
     * member list from the database.
     */
    public static final int GROUP_TWO_D_RESULTCODE = 1841;
    private RelativeLayout groupTwoDContainer = null;
    private ImageButton groupInfoBlockToggle;//屏蔽群消息按钮
    private ImageButton newInfoAlertToggle;//新消息通知按钮
    private PopupWindow popupWindow;//头部popupWindow

    private PopupWindow imagePopupWindow = null;
    /**
     * Cells per table row. The layout code tests index % rowCount: a remainder of 1 opens a new
     * row and a remainder of 0 closes a full one.
     */
    private int rowCount = 5;
    private TableLayout tableLayout;
    /**
     * True while the full member list is shown. processView then rebuilds the expanded layout
     * instead of the preview that shows at most 8 or 9 members.
     */
    private boolean isExpand = false;
    /**
     * Set in onActivityResult when the member list changed and cleared in onResume. onResume runs
     * after the result is delivered, so it sees the flag and rebuilds the table.
     */
    private boolean isAddPerson = false;
    /**
     * Delete mode. Member cells show their remove icon and the minus cell shows its done label.
     * The mode survives table rebuilds because getTableItem and both layout builders read this
     * flag.
     */
    private boolean isDelPersonStatus = false;
    /**
     * True only until the first INFO reply after onCreate. That first reply also deletes the
     * stored member rows of numbers not found locally.
     */
    private boolean isRequestInterfaceData = false;
    public static final int SINGLE_RESPONSE_CODE = 1889;
    private TextView personCount = null;
    /**
     * Members found in the local person table, rebuilt by each queryUser call.
     */
    private List<String> companyInPhone = null;
    /**
     * Members not yet resolved. The list shrinks as the server reply and phone contacts resolve
     * numbers, and whatever remains becomes type 3.
     */
    private List<String> companyNotInPhone = null;
    /**
     * The members of users as a list. Every place that replaces users also refills this list.
     */
    private List<String> allUsersList = new ArrayList<String>();
    private Handler handler = null;
    private static final int HANDLER_MESSAGE_WHAT = 1873;
    private String groupName;
    /**
     * Request codes of the avatar flow: the gallery pick or camera capture leads to the crop, and
     * the crop leads to the upload.
     */
    private static final int PIC_CUT_REQUESTCODE = 1921;
    private static final int TAKE_PICTURE_REQUESTCODE = 1922;
    private static final int CHOOSE_FROM_PHONE_REQUESTCODE = 1923;
    /**
     * Request code for SelectContactsActivity. Its result carries the new comma-separated member
     * list in the users extra.
     */
    public static final int RESULT_CODE_ADD_PERSON = 1924;
    private boolean isGroupNameChanged = false;//群名称是否更改
    /**
     * Reported to the caller by returnParamMethod after the chat history has been cleared.
     */
    private boolean isClearData = false;
    private LinearLayout groupAvatorContainer;
    private ImageView groupAvator;
    /**
     * Last avatar bitmap decoded or produced. It is reused by the show-avatar dialog and by the
     * copy made for a phone group.
     */
    private Bitmap avatorBitmap = null;
    /**
     * Avatar address from the group row; an empty value or the literal "null" means no custom
     * avatar. After a crop it holds the local file path, and the upload's onComplete replaces that
     * with the returned address.
     */
    private String imageUrl;
    /**
     * Local avatar file, CHAT_GROUP_ICON followed by groupId. uploadFile sets it, and the
     * GROUP_EDIT branch uses it to link the file to the uploaded address.
     */
    private String filePath;
    /**
     * Comma-separated member phone numbers with no empty entries. Every table rebuild and the
     * avatar collage are built from this string.
     */
    private String users;
    private String accessToken;
    private String accessKey;
    /**
     * Read from IS_ADMIN. Admins get a delete-member cell, and their exit menu item dissolves the
     * group instead of leaving it.
     */
    private boolean isAdmin;
    /**
     * Request code for GroupChatName. A RESULT_OK reply carries the new name.
     */
    public static final int REQUEST_CODE = 1942;
    /**
     * Result sent to the caller after the group has been left, dissolved or removed locally.
     */
    public static final int RESULTCODE = 1939;

    private Map<String, String> phoneToType = new HashMap<String, String>();//电话号码和类型的对应关系
    private Map<String, String> phoneToContactId = new HashMap<String, String>();//电话号码和ContactId的对应关系
    /**
     * Display name for each number. For type 3 members it holds the last four characters of the
     * number.
     */
    private Map<String, String> phoneToName = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_chat_info);
        groupId = getIntent().getStringExtra("groupId");
        initActionBar();
        // initData must run before the view setup: initPageData shows groupName and uses imageUrl
        // to decide the show-avatar option, and initPopupWindow reads isAdmin.
        initData();
        // Set before queryUser so the first INFO reply it may trigger performs the one-time member
        // cleanup in handle.
        isRequestInterfaceData = true;
        initPageData();
        // Needs tableLayout and personCount from initPageData, because it renders the table at
        // once when every member is known locally.
        queryUser(users);
        initHandler();
        initPopupWindow();
    }

    /**
     * 初始化popupWindow
     */
    private void initPopupWindow() {
        View menuView = LayoutInflater.from(this).inflate(R.layout.group_chat_info_popup, null);//获取menuView
        // The menu is full-screen: its transparent backdrop covers the activity and only the inner
        // items are real choices.
        popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A background drawable is what lets touches outside the window be delivered, so
        // setOutsideTouchable can dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        // A tap on the backdrop closes the menu. The item views registered below go to onClick,
        // which also dismisses the menu.
        menuView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });

        menuView.findViewById(R.id.search_chat_recorder).setOnClickListener(this);
        menuView.findViewById(R.id.clear_chat_recorderd).setOnClickListener(this);
        menuView.findViewById(R.id.save_to_phone_group).setOnClickListener(this);
        TextView exitGroup = (TextView) menuView.findViewById(R.id.exit_group);
        // For admins the exit item is relabelled to dissolve; exitOrQuitGroup picks the matching
        // request from the same isAdmin flag.
        if (isAdmin) {
            exitGroup.setText("解散群组");
        }
        exitGroup.setOnClickListener(this);
    }

    /**
     * 初始化Handler
     */
    private void initHandler() {
        // expandAllPersonInfo calls handleMessage directly from its worker thread rather than
        // posting the message. This method therefore runs on that thread, and runOnUiThread is
        // what moves the table rebuild onto the UI thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == HANDLER_MESSAGE_WHAT) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            processExpandAllInfo();
                        }
                    });
                }
            }
        };

    }

    /**
     * 初始化页面参数
     */
    private void initPageData() {
        myPhone = Preferences.getPhone(this);
        accessToken = Preferences.getUserToken(this);
        groupTwoDContainer = (RelativeLayout) findViewById(R.id.group_two_d_container);
        groupTwoDContainer.setOnClickListener(this);
        //初始化是否屏蔽群消息通知
        groupInfoBlockToggle = (ImageButton) findViewById(R.id.group_info_block_toggle);
        groupInfoBlockToggle.setOnClickListener(this);
        // The switch state comes from the local group row. The Boolean is also stored as the view
        // tag, and groupInfoBlock reads that tag to compute the next state.
        boolean groupInfoBlockToggleStatus = ChatGroupDao.getIntance(GroupChatInfo.this).getShieldingGrouNewsStateByGroupId(groupId);
        groupInfoBlockToggle.setSelected(groupInfoBlockToggleStatus);
        groupInfoBlockToggle.setTag(groupInfoBlockToggleStatus);
        //初始化是否允许新消息通知
        newInfoAlertToggle = (ImageButton) findViewById(R.id.new_info_alert_toggle);
        newInfoAlertToggle.setOnClickListener(this);
        // Same pattern for the new-message alert switch; newInfoAlert reads the tag back.
        boolean newInfoAlertToggleStatus = ChatGroupDao.getIntance(GroupChatInfo.this).getNewInfoNotifyStateByGroupId(groupId);
        newInfoAlertToggle.setSelected(newInfoAlertToggleStatus);
        newInfoAlertToggle.setTag(newInfoAlertToggleStatus);
        //初始化群名称
        findViewById(R.id.group_name_container).setOnClickListener(this);
        TextView groupNameTxt = (TextView) findViewById(R.id.group_name);
        // groupName was read by initData; a rename reply later updates the same TextView in
        // onActivityResult.
        groupNameTxt.setText(groupName);
        //修改群头像
        findViewById(R.id.group_avator_container).setOnClickListener(this);
        groupAvator = (ImageView) findViewById(R.id.group_avator);
        groupAvatorContainer = (LinearLayout) findViewById(R.id.groupt_avator_container);
        // Built here because the show-avatar option depends on imageUrl, which initData has
        // already read. uploadFile builds it again after a new avatar is saved.
        initImagePopupWindow();

        // Holds the rows of member cells; each builder appends rows, so callers clear it first
        // when rebuilding.
        tableLayout = (TableLayout) findViewById(R.id.chat_person_info_container);
        //初始化群成员人数
        personCount = (TextView) findViewById(R.id.person_count);
        findViewById(R.id.chat_current).setOnClickListener(this);
        findViewById(R.id.message).setOnClickListener(this);
        findViewById(R.id.wangluodianhua).setOnClickListener(this);
    }

    /**
     * 查询联系人信息
     *
     * @param users
     */
    private void queryUser(String users) {
        // The maps are cleared so removed members leave no stale entries; every member is typed
        // again below.
        phoneToType.clear();
        phoneToContactId.clear();
        phoneToName.clear();
        companyInPhone = new ArrayList<String>();
        companyNotInPhone = new ArrayList<String>();
        List<Member> members = new ArrayList<Member>();
        // 查询本地通信录
        Cursor cursor = PersonDao.getIntance(this).getPersonInfoByTerminalIds(users);
        while (cursor.moveToNext()) {
            String terminalId = cursor.getString(cursor.getColumnIndex("TERMINAL_ID"));
            if (!companyInPhone.contains(terminalId)) {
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
        // Members found locally replace their stored member rows for this group.
        if (!members.isEmpty()) {
            // 将手机号码存入到本地数据库
            ChatMemberDao.getIntance(this).delPersonInfoByUsers(this.users);
            ChatMemberDao.getIntance(this).insertMembersWithBatch(members, groupId);
        }

        // Unresolved members are allUsersList minus the locally found numbers.
        companyNotInPhone.addAll(allUsersList);
        companyNotInPhone.removeAll(companyInPhone);

        if (!companyNotInPhone.isEmpty()) {
            // List.toString gives "[a, b]", and cutting the brackets yields the comma-space form
            // sent as the query list. For example, [111, 222] becomes "111, 222".
            String companyNotInPhoneStr = companyNotInPhone.toString()
                    .substring(1, companyNotInPhone.toString().length() - 1);
            // 联网更新数据库
            this.paramaters = ParamUtils.userInfo(Preferences.getPhone(this),
                    Preferences.getUserToken(this), companyNotInPhoneStr);
            // The INFO reply continues in handle, which ends in processView. When nothing is
            // unresolved, every member is already typed and the view is built now.
            sendRequest(HttpInterface.INFO, true, "查询中");
        } else {
            processView();
        }
    }

    /**
     * 处理群人员,统一返回格式：1代表公司通信录,2代表手机联系人,3代表非手机联系人
     */
    private void initPersonTable() {
        // Builds the collapsed member table: each member cell comes from getTableItem, followed by
        // the add, delete or expand cells that fit the current row.
        String[] usersArr = users.split(",");
        int count = usersArr.length;
        View view;
        TableRow row = null;
        // Admins see at most 8 members, then an add cell, then either a delete cell (8 members or
        // fewer) or an expand cell (more than 8). index % rowCount decides whether the extra cells
        // still fit in the current row.
        if (isAdmin) {
            int index;
            for (index = 1; index <= count && index <= 8; index++) {
                if (index % rowCount == 1) {
                    row = new TableRow(this);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                }
                view = getTableItem(usersArr[index - 1]);
                row.addView(view);
                // A row closes when it holds 5 cells, at the 8th member, or at the last member.
                // Only the last two cases append the extra cells.
                if (index % rowCount == 0 || index == 8 || index == count) {
                    if (index == 8 || index == count) {
                        // The last row is already full: it is added, and the add cell starts a new
                        // row. For example, 5 members give one row of 5 members and a second row
                        // with add and delete.
                        if (index % rowCount == 0) {
                            tableLayout.addView(row);
                            row = new TableRow(this);
                            row.setGravity(Gravity.CENTER_VERTICAL);
                            view = View.inflate(this, R.layout.group_chat_info_add_person, null);
                            view.setOnClickListener(this);
                            row.addView(view);
                        } else if (index % rowCount == 4) {
                            view = View.inflate(this, R.layout.group_chat_info_add_person, null);
                            view.setOnClickListener(this);
                            row.addView(view);
                            tableLayout.addView(row);
                            row = new TableRow(this);
                            row.setGravity(Gravity.CENTER_VERTICAL);
                        } else {
                            view = View.inflate(this, R.layout.group_chat_info_add_person, null);
                            view.setOnClickListener(this);
                            row.addView(view);
                        }
                        if (count > 8) {
                            view = View.inflate(this, R.layout.group_chat_info_expand, null);
                            view.setOnClickListener(this);
                            row.addView(view);
                        } else {//删除键
                            view = View.inflate(this, R.layout.group_chat_info_minus_person, null);
                            view.setOnClickListener(this);
                            if (isDelPersonStatus) {
                                view.findViewById(R.id.group_chat_info_complete).setVisibility(View.VISIBLE);
                                view.findViewById(R.id.minus_person).setVisibility(View.GONE);
                            }
                            row.addView(view);
                        }
                        tableLayout.addView(row);
                    } else {
                        tableLayout.addView(row);
                    }
                }
            }
            // The loop ends with index one past the last member shown, so index - 1 is the shown
            // count. For 10 members that is 8, and the label reads "8/10".
            personCount.setText("成员(" + (index - 1) + "/" + count + ")");
        } else {
            // Non-admins see up to 9 members in full with only an add cell. For example, 9 members
            // give a row of 5, then 4 members plus add.
            if (count <= 9) {
                for (int index = 1; index <= count; index++) {
                    if (index % rowCount == 1) {
                        row = new TableRow(this);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                    }
                    view = getTableItem(usersArr[index - 1]);
                    row.addView(view);
                    if (index % rowCount == 0 || index == count) {
                        if (index == count) {
                            // If the last row is full, it is added first and the add cell gets a
                            // row of its own. For example, 5 members give 5 members, then add
                            // alone.
                            if (index % rowCount == 0) {
                                tableLayout.addView(row);
                                row = new TableRow(this);
                                row.setGravity(Gravity.CENTER_VERTICAL);
                            }
                            view = View.inflate(this, R.layout.group_chat_info_add_person, null);
                            view.setOnClickListener(this);
                            row.addView(view);
                            tableLayout.addView(row);
                        } else {
                            tableLayout.addView(row);
                        }
                    }
                }
                personCount.setText("成员(" + count + "/" + count + ")");
            } else {
                // 最多展示8个成员
                for (int index = 1; index <= count && index <= 8; index++) {
                    // 新起一行
                    if (index % rowCount == 1) {
                        row = new TableRow(this);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                    }
                    view = getTableItem(usersArr[index - 1]);
                    row.addView(view);
                    if (index % rowCount == 0 || index == 8) {
                        if (index == 8) {
                            view = View.inflate(this, R.layout.group_chat_info_add_person, null);
                            view.setOnClickListener(this);
                            row.addView(view);

                            view = View.inflate(this, R.layout.group_chat_info_expand, null);
                            view.setOnClickListener(this);
                            row.addView(view);
                            tableLayout.addView(row);
                        } else {
                            tableLayout.addView(row);
                        }
                    }
                }
                personCount.setText("成员(" + 8 + "/" + count + ")");
            }
        }
    }

    /**
     * 初始popupWindow
     */
    private void initImagePopupWindow() {
        View view = getLayoutInflater().inflate(R.layout.group_chat_info_image_popup_window, null);
        // Any touch whose raw screen point falls outside realContent's visible rectangle dismisses
        // the popup. Returning false lets touches inside still reach the option views.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View realContent = v.findViewById(R.id.realContent);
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

        // The third argument makes the popup focusable, so it takes input while it is shown.
        imagePopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                true);
        imagePopupWindow.setBackgroundDrawable(new BitmapDrawable());
        imagePopupWindow.setOutsideTouchable(true);
        view.findViewById(R.id.choose_from_phone).setOnClickListener(this);
        view.findViewById(R.id.take_picture).setOnClickListener(this);

        // The show-avatar option appears only when a custom avatar address exists; the literal
        // "null" counts as none.
        if (imageUrl != null && !StringUtils.isEmpty(imageUrl) && !imageUrl.equals("null")) {
            view.findViewById(R.id.show_avator_divider).setVisibility(View.VISIBLE);
            view.findViewById(R.id.show_avator).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.show_avator_divider).setVisibility(View.GONE);
            view.findViewById(R.id.show_avator).setVisibility(View.GONE);
        }
        view.findViewById(R.id.show_avator).setOnClickListener(this);
    }

    /**
     * 初始化本地数据
     */
    private void initData() {
        // Only the first matching row is read. With no row, groupName, accessKey, imageUrl and
        // users stay null and isAdmin stays false.
        Cursor cursor = ChatGroupDao.getIntance(this).getChatGroupByGroupId(groupId);
        if (cursor.getCount() > 0) {
            if (cursor.moveToNext()) {
                groupName = cursor.getString(cursor.getColumnIndex("NAME"));
                accessKey = cursor.getString(cursor.getColumnIndex("ACCESS_KEY"));
                String isAdminStr = cursor.getString(cursor.getColumnIndex("IS_ADMIN"));
                // parseBoolean is true only for "true" in any letter case; any other stored value
                // means non-admin.
                isAdmin = Boolean.parseBoolean(isAdminStr);
                imageUrl = cursor.getString(cursor.getColumnIndex("AVATAR_URL"));
                users = cursor.getString(cursor.getColumnIndex("USERS"));
            }
        }
        cursor.close();
        if (imageUrl != null) {
            imageUrl = imageUrl.trim();
        }

        // Empty entries are dropped. For example, ",111,,222" becomes "111,222" with allUsersList
        // [111, 222]; substring(1) removes the leading comma the loop adds.
        if (!StringUtils.isEmpty(users)) {
            String terminalIdTemp;
            String usersTemp = "";
            for (int index = 0, length = users.split(",").length; index < length; index++) {
                terminalIdTemp = users.split(",")[index];
                if (!StringUtils.isEmpty(terminalIdTemp)) {
                    usersTemp = usersTemp + "," + terminalIdTemp;
                    allUsersList.add(terminalIdTemp);
                }
            }
            users = usersTemp.substring(1);
        }
    }

    /*
     * 初始化actionBar
     */
    private void initActionBar() {
        initActionBar("聊天详情", 0, 0, R.drawable.btn_contacts_title_selector);
        this.setBtnLeftOnClickListener(this);
        this.setBtnRightOnClickListener(this);
    }

    /**
     * Passes the group name, whether it changed and whether history was cleared back to the
     * caller, then finishes. The title back button and onBackPressed both use it.
     */
    private void returnParamMethod() {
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
        // 先设置返回结果，finish之后再设置不会生效
        returnParamMethod();
        super.onBackPressed();
    }

    @Override
    public void handle(HttpInterface httpInterface, String data) throws JSONException {
        // Receives each successful server reply, keyed by the request that produced it.
        switch (httpInterface) {
            case INFO:
                if (isRequestInterfaceData) {
                    isRequestInterfaceData = false;
                    if (!companyNotInPhone.isEmpty()) {
                        String companyNotInPhoneStr = companyNotInPhone.toString()
                                .substring(1, companyNotInPhone.toString().length() - 1);
                        // On the first reply only, stored member rows for numbers not found
                        // locally are deleted so the server data below replaces them.
                        ChatMemberDao.getIntance(this).delPersonInfoByUsers(companyNotInPhoneStr);
                    }
                }
                try {
                    List<Member> list = new ArrayList<Member>();
                    JSONObject obj = new JSONObject(data);
                    // The users object maps each phone number to an array whose first element is
                    // the user record. Every returned key becomes type 1 and leaves the unresolved
                    // list.
                    JSONObject usersObject = obj.getJSONObject("users");
                    Iterator<String> iterator = usersObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        companyNotInPhone.remove(key);
                        phoneToType.put(key, "1");
                        Member m = ParseUtils.parseUserInfo(usersObject.getJSONArray(key).get(0)
                                .toString());
                        phoneToName.put(key, m.getName());
                        list.add(m);
                    }
                    // Server-resolved members are stored as member rows of this group.
                    ChatMemberDao.getIntance(this).insertMembersWithBatch(list, this.groupId);
                    if (companyNotInPhone != null && companyNotInPhone.size() > 0) {
                        // 号码作为查询参数传入，避免拼接进SQL
                        StringBuilder placeholders = new StringBuilder();
                        // One placeholder per selection argument: three numbers give "?,?,?".
                        for (int i = 0; i < companyNotInPhone.size(); i++) {
                            if (i > 0) {
                                placeholders.append(",");
                            }
                            placeholders.append("?");
                        }
                        // Selects contact data rows of the phone mimetype whose data1 equals a
                        // member's number exactly. A number stored with other formatting does not
                        // match and stays unresolved.
                        Cursor cursor = getContentResolver().query(
                                ContactsContract.Data.CONTENT_URI,
                                null,
                                "data1 in(" + placeholders + ") and mimetype = 'vnd.android.cursor.item/phone_v2'",
                                companyNotInPhone.toArray(new String[0]),
                                null);
                        while (cursor.moveToNext()) {
                            String contactId = cursor.getString(cursor
                                    .getColumnIndex(ContactsContract.Data.CONTACT_ID));
                            String name = cursor.getString(cursor
                                    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            String phone = cursor.getString(cursor.
                                    getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // A matched number becomes type 2 with its contact id, which
                            // getTableItem and initImageView use to load the contact's picture.
                            companyNotInPhone.remove(phone);
                            phoneToType.put(phone, "2");
                            phoneToContactId.put(phone, contactId);
                            phoneToName.put(phone, name);
                        }
                        cursor.close();
                    }
                    if (companyNotInPhone != null && companyNotInPhone.size() > 0) {
                        // Whatever is still unresolved becomes type 3 and is named by its last
                        // four characters: "12345678901" shows "8901", and a number of four
                        // characters or fewer stays whole.
                        for (String temp : companyNotInPhone) {
                            phoneToType.put(temp, "3");
                            phoneToName.put(temp, temp.length() > 4 ? temp.substring(temp.length() - 4) : temp);
                        }
                    }
                    // Every member now has a type, so the table and the avatar can be drawn.
                    processView();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Reached after sendFileChat's upload completed and urlCommint sent the returned
            // address. imageUrl already holds that address, so the group row receives it and
            // ChatFileDao records which local file belongs to it.
            case GROUP_EDIT:
                ToastUtil.showShortToast(this, "修改成功");
                ChatGroupDao.getIntance(this).updateAvatorUrlById(groupId, imageUrl);
                ChatFileDao.getIntance(this).addFile(filePath, imageUrl);
                // The cached file written by uploadFile is shown as the single avatar. Children
                // after the first are removed, which drops a default collage.
                filePath = GroupBook.CHAT_GROUP_ICON + groupId;
                Bitmap avatorBitmap = BitmapFactory.decodeFile(filePath);
                if (avatorBitmap != null) {
                    if (groupAvatorContainer.getChildCount() > 1) {
                        groupAvatorContainer.removeViews(1, groupAvatorContainer.getChildCount() - 1);
                    }
                    groupAvator.setVisibility(View.VISIBLE);
                    groupAvator.setImageBitmap(avatorBitmap);
                }
                break;
            case GROUP_NOTIFY_SWITCH:
                ToastUtil.showShortToast(this, "设置成功!");
                break;
            // Exit and dissolve share the cleanup: the local group row and its messages are
            // deleted and the caller gets RESULTCODE.
            case GROUP_EXIT:
            case GROUP_DISSOLVE:
                if (httpInterface == HttpInterface.GROUP_EXIT) {
                    ToastUtil.showShortToast(this, "退出成功！");
                } else {
                    ToastUtil.showShortToast(this, "群解散成功！");
                }
                ChatGroupDao.getIntance(this).delChatGroupById(groupId);
                ChatMessageDao.getIntance(this).delChatMessageByGroupId(groupId);
                setResult(RESULTCODE);
                finish();
                break;
            case GROUP_KICK:
                // The reply lists the remaining members. They are joined, passed through
                // CommonMethod.sortString and stored, then queryUser types them again and redraws
                // the cleared table.
                if (!StringUtils.isEmpty(data)) {
                    tableLayout.removeAllViews();
                    String usersTemp = "";
                    JSONObject obj = new JSONObject(data);
                    JSONArray usersObject = obj.getJSONArray("users");
                    for (int index = 0; index < usersObject.length(); index++) {
                        String temp = usersObject.getString(index);
                        if (!StringUtils.isEmpty(temp)) {
                            usersTemp = usersTemp + "," + temp;
                        }
                    }
                    users = usersTemp.substring(1);
                    users = CommonMethod.sortString(users);
                    allUsersList.clear();
                    Collections.addAll(allUsersList, users.split(","));
                    // 更新本地数据库
                    ChatGroupDao.getIntance(this).updateUsersById(this.groupId, users);
                    queryUser(users);
                }
                break;
            case SAVEUSERGROUP:
                // The reply carries the new phone group's id. The local variable hides the field,
                // so saveGroupToLocal receives the new id while still finding the chat group's
                // avatar through this.groupId.
                JSONObject obj = new JSONObject(data);
                String groupId = obj.getString("groupId");
                saveGroupToLocal(groupId);
                break;
            default:
                break;
        }
    }

    /**
     * 处理界面
     */
    private void processView() {
        // Both branches read phoneToType for every member, so this runs only after queryUser or
        // the INFO reply has typed them all.
        if (isExpand) {
            expandAllPersonInfo();
        } else {
            initPersonTable();
        }
        processGroupDefaultAvator();
    }

    @Override
    public void onClick(View v) {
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
                // The avatar tag is "phone,type". The whole tag is passed as the phone extra, and
                // only its first part is used to look up the name.
                String tag = v.getTag().toString();
                Intent detailIntent = new Intent(this, ChatMemberDetailFragmentActivity.class);
                Bundle detailBundle = new Bundle();
                detailBundle.putString("phone", tag);
                detailBundle.putString("name", phoneToName.get(tag.split(",")[0]));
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
                    // The menu drops below the right title button, lifted by 30 pixels.
                    popupWindow.showAsDropDown(v, 0, -30);
                }
                break;
            case R.id.wangluodianhua:
                ToastUtil.showShortToast(this,"电话会议");
                break;
            case R.id.message:
                ToastUtil.showShortToast(this,"群发短信");
                break;
            case R.id.chat_current:
                ToastUtil.showShortToast(this,"chat_current");
                break;
            case R.id.group_avator_container:
                if (imagePopupWindow.isShowing()) {
                    imagePopupWindow.dismiss();
                } else {
                    // Shown centred; the keyboard is hidden so it does not cover the options.
                    imagePopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
                    imagePopupWindow.update();
                    CommonMethod.hideSystemKeyBoard(this, v);
                }
                break;
            case R.id.group_name_container:
                modifyGroupName();
                break;
            case R.id.group_two_d_container:
                // The access key and group id go to GroupTwoDActivity; note the extra key
                // "grouplId" as that screen reads it.
                Intent intent = new Intent(this, GroupTwoDActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("access_key", accessKey);
                bundle.putString("grouplId", groupId);
                intent.putExtras(bundle);
                startActivityForResult(intent, GROUP_TWO_D_RESULTCODE);
                break;
            case R.id.group_info_block_toggle:
                groupInfoBlock();
                break;
            case R.id.new_info_alert_toggle:
                newInfoAlert();
                break;
            case R.id.group_chat_info_add_person:
                addPerson();
                break;
            case R.id.group_chat_info_minus_person:
                // The minus cell toggles delete mode. Entering shows every member's remove icon
                // and leaving hides them again; v is the minus cell, whose own icon and done label
                // swap.
                if (isDelPersonStatus) {
                    isDelPersonStatus = false;
                    delPersoComplete(v);
                } else {
                    isDelPersonStatus = true;
                    delPerson(v);
                }
                break;
            case R.id.group_chat_info_complete_contianer:
                // The expand cell's id sets isExpand, so later rebuilds through processView keep
                // the full list.
                isExpand = true;
                expandAllPersonInfo();
                break;
            case R.id.show_avator:
                imagePopupWindow.dismiss();
                // Reads the cached avatar file rather than imageUrl, so no dialog appears when the
                // file is absent.
                String avatorPath = GroupBook.CHAT_GROUP_ICON + groupId;
                avatorBitmap = BitmapFactory.decodeFile(avatorPath);
                if (avatorBitmap != null) {
                    showDialog(avatorBitmap);
                }
                break;
            case R.id.avator_del_icon:
                // The remove icon's tag is the member's phone number, set in getTableItem.
                delPersonByTerminalId(v);
                break;
            case R.id.group_chat_info_shrink:
                isExpand = false;
                shrinkPerson();
                break;
            case R.id.search_chat_recorder:
                ToastUtil.showShortToast(this,"查找聊天记录");
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;
            case R.id.clear_chat_recorderd:
                clearRecorder();
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;

            case R.id.save_to_phone_group:
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                // The own number is left out; if no other member remains, nothing is saved.
                String usersTemp = "";
                for (String temp : users.split(",")) {
                    if (!temp.equals(myPhone)) {
                        usersTemp = usersTemp + "," + temp;
                    }
                }
                if (StringUtils.isEmpty(usersTemp)) {
                    break;
                }
                // The sorted member list is compared with existing phone groups. An identical
                // member set only shows the success toast, without a request.
                usersTemp = CommonMethod.sortString(usersTemp.substring(1));
                boolean isGroupNameExists = PhoneGroupDao.getInstance(this).isUsersExists(usersTemp);
                if (isGroupNameExists) {
                    ToastUtil.showShortToast(this, "保存成功");
                } else {
                    JSONArray list = new JSONArray();
                    // Entries come from phoneToName, so every typed member except the own phone is
                    // sent with its display name and a fresh oId.
                    for (Map.Entry<String, String> entry : phoneToName.entrySet()) {
                        String phone = entry.getKey();
                        if (Preferences.getPhone(this).equals(phone)) {
                            continue;
                        }
                        String name = entry.getValue();
                        JSONObject obj1 = new JSONObject();
                        try {
                            obj1.put("phone", phone);
                            obj1.put("name", name);
                            obj1.put("oId", Utils.getRequestOId());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        list.put(obj1);
                    }
                    // The SAVEUSERGROUP reply goes to handle, which stores the phone group locally
                    // with the returned id.
                    this.paramaters = ParamUtils.saveUserGroup(Preferences.getUserToken(this),
                            Preferences.getPhone(this), "", groupName, "1", list, TimeUtils.getTimeStamp());
                    sendRequest(HttpInterface.SAVEUSERGROUP, true, "正在创建群组...");
                }

                break;
            case R.id.exit_group:
                exitOrQuitGroup();
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;
            default:
                break;
        }
    }

    /*
     * 保存该群组到本地群形式的群
     */
    private long saveGroupToLocal(String groupId) {
        // Builds the member string without empty entries and without the own phone, inserts a
        // phone-group row, and returns its insert id. It returns -1 when no other member remains.
        String myPhone = Preferences.getPhone(this);
        String temp;
        String newUsers = "";
        for (String s : users.split(",")) {
            temp = s;
            if (StringUtils.isEmpty(temp)) {
                continue;
            } else if ((temp.equals(myPhone))) {
                continue;
            }
            newUsers = newUsers + "," + temp;
        }
        long insert = -1;
        if (!StringUtils.isEmpty(newUsers)) {
            newUsers = newUsers.substring(1);
            ContentValues values = new ContentValues();
            values.put("phone_group_id", groupId);
            values.put("phone_group_name", groupName);
            values.put("phone_group_users", newUsers);
            insert = PhoneGroupDao.getInstance(this).insert(values);
            String avatorPath = "";
            // A custom avatar is copied as a PNG to a file named after the new row id, and the row
            // is updated with that path. An IO error is only logged, and the row then keeps no
            // avatar path.
            if (imageUrl != null && !StringUtils.isEmpty(imageUrl)) {
                avatorPath = GroupBook.CHAT_GROUP_ICON + this.groupId;
                avatorBitmap = FileUtils.parseBitmapByPath(avatorPath);
                if (avatorBitmap != null) {
                    try {
                        String newAvatorPath = GroupBook.CHAT_GROUP_ICON + insert;
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        avatorBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                        byte[] bytes = os.toByteArray();
                        File file = new File(newAvatorPath);
                        // The old file is deleted first so the stream writes a fresh file.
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
                        values.clear();
                        values.put("phone_group_avator", newAvatorPath);
                        PhoneGroupDao.getInstance(this).update(values, insert);
                    } catch (IOException e) {
                        Log.e("GroupChatInfo", e.toString());
                    }
                }
            }
            ToastUtil.showShortToast(this, "保存成功");
        }
        return insert;
    }

    /**
     * 删除群人员
     *
     * @param v
     */
    private void delPersonByTerminalId(View v) {
        // Sends GROUP_KICK for the tagged number; the reply in handle rebuilds the table from the
        // members that remain.
        String terminalId = v.getTag().toString();
        this.paramaters = ParamUtils.groupKick(Preferences.getPhone(this),
                Preferences.getUserToken(this), groupId, terminalId);
        sendRequest(HttpInterface.GROUP_KICK, true, "正在删除人员……");
    }

    /**
     * 删除完成
     *
     * @param container
     */
    private void delPersoComplete(View container) {
        // Walks every row and hides the remove icon on cells tagged "person_item". The container
        // is the minus cell, whose icon returns and whose done label hides.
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

    /**
     * 删除群人员
     *
     * @param container
     */
    private void delPerson(View container) {
        // Mirror of delPersoComplete: every member cell shows its remove icon, and the minus cell
        // switches to its done label.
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

    /**
     * 添加群成员
     */
    private void addPerson() {
        // Passes the current members and multi-choice mode. onActivityResult reads the returned
        // users extra, and onResume redraws the table.
        Intent addGroupIntent = new Intent(this, SelectContactsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("groupId", groupId);
        bundle.putString("users", users);
        bundle.putString("choice_mode", "multi");
        addGroupIntent.putExtras(bundle);
        startActivityForResult(addGroupIntent, RESULT_CODE_ADD_PERSON);
    }

    /**
     * 收起群成员
     */
    private void shrinkPerson() {
        // Returns to the preview layout. The table is cleared first because initPersonTable only
        // appends rows.
        tableLayout.removeAllViews();
        initPersonTable();
    }

    /**
     * 展开所有群成员
     */
    private void expandAllPersonInfo() {
        // Shows the base class dialog, then a worker thread waits 100 ms and sends
        // HANDLER_MESSAGE_WHAT. The UI thread then rebuilds the full table in
        // processExpandAllInfo, which dismisses the dialog.
        showDialog("");
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Message msg = new Message();
                msg.what = HANDLER_MESSAGE_WHAT;
                // handleMessage runs on this worker thread; the handler's runOnUiThread call is
                // what moves the rebuild to the UI thread.
                handler.handleMessage(msg);
            }
        }.start();
    }

    /*
     * 动态添加群成员，统一返回格式：1代表公司通信录,2代表手机联系人,3代表非手机联系人
     */
    private View getTableItem(String phone) {
        // Requires phone to have an entry in phoneToType, because type.equals is called on it; the
        // typing in queryUser and handle provides these entries.
        View view = View.inflate(this, R.layout.group_chat_info_person_item, null);
        String name = phoneToName.get(phone);
        String type = phoneToType.get(phone);
        TextView personName = (TextView) view.findViewById(R.id.person_name);
        personName.setText(name);
        // Keeps delete mode visible when the table is rebuilt while the mode is on.
        if (isDelPersonStatus) {
            view.findViewById(R.id.avator_del_icon).setVisibility(View.VISIBLE);
        }
        // The remove icon carries the bare number for delPersonByTerminalId, and the avatar
        // carries "phone,type" for the member detail screen.
        view.findViewById(R.id.avator_del_icon).setTag(phone);
        view.findViewById(R.id.avator_del_icon).setOnClickListener(this);
        ImageView avatarImageView = (ImageView) view.findViewById(R.id.avator);
        avatarImageView.setTag(phone + "," + type);
        avatarImageView.setOnClickListener(this);
        // Type 1 loads the picture by phone number; the final true marks it as a directory entry
        // for setAvatarAuto.
        if (type.equals("1")) {
            CommonMethod.setAvatarAuto(this, avatarImageView, personName, "", phone, true);
        } else if (type.equals("2")) {
            // Type 2 loads the picture by the contact id found in the phone contacts query.
            CommonMethod.setAvatarAuto(this, avatarImageView, personName, name, phoneToContactId.get(phone), false);
        } else if (type.equals("3")) {
            // Type 3 gets a generated default picture from its short name, cropped square for
            // square views and rounded by 5 dp.
            Bitmap bitmap = CommonMethod.getAndCacheDefaultAvatar(this, phoneToName.get(phone), avatarImageView);
            int pixels = CommonMethod.dp2px(this, 5.0F);
            if (CommonMethod.isSquareImageView(avatarImageView)) {
                bitmap = CommonMethod.cropToSquare(bitmap);
            }
            Bitmap bitmap1 = CommonMethod.toRoundCorner(bitmap, pixels);
            avatarImageView.setScaleType(ScaleType.CENTER_CROP);
            avatarImageView.setImageBitmap(bitmap1);
            avatarImageView.setPadding(0, 0, 0, 0);
            avatarImageView.setBackgroundColor(Color.TRANSPARENT);
            avatarImageView.setImageBitmap(bitmap1);
            personName.setText(phoneToName.get(phone));
        }
        return view;
    }

    /**
     * 拍照
     */
    private void takePictures() {
        try {
            // The old capture file is removed first, so the existence check in onActivityResult
            // only sees a photo the camera just wrote.
            File file = new File(Environment.getExternalStorageDirectory(),
                    "xiaoma.jpg");
            if (file.exists()) {
                file.delete();
            }
            Intent intent = new Intent();
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes its full-size photo to this file instead of returning a thumbnail.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            startActivityForResult(intent, TAKE_PICTURE_REQUESTCODE);
        } catch (Exception e) {
            ToastUtil.showShortToast(this, "调用系统摄像头失败");
        }
    }

    /**
     * 从本地相册中选取图片
     */
    private void chooseFromPhone() {
        try {
            // Opens the image picker; the chosen URI comes back under
            // CHOOSE_FROM_PHONE_REQUESTCODE and goes on to the crop.
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            intent.putExtra("return-data", true);
            startActivityForResult(intent, CHOOSE_FROM_PHONE_REQUESTCODE);
        } catch (Exception e) {
            ToastUtil.showShortToast(this, "从本地相册选择图片出现错误");
        }
    }

    /**
     * Starts GroupChatName with the current name. A RESULT_OK reply with groupName updates the
     * title and sets isGroupNameChanged for the caller.
     */
    private void modifyGroupName() {
        Intent intent = new Intent(this, GroupChatName.class);
        Bundle bundle = new Bundle();
        bundle.putString("groupName", groupName);
        bundle.putString("groupId", groupId);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * 清空聊天记录
     */
    private void clearRecorder() {
        View confirm = getLayoutInflater().inflate(R.layout.more_common_use_activity_confirm, null);
        ((TextView) confirm.findViewById(R.id.prompt)).setText("确认清空聊天记录?");
        ((TextView) confirm.findViewById(R.id.promptAppend)).setVisibility(View.INVISIBLE);

        // The negative slot carries the confirm action and the positive slot cancels.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(confirm)
                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    @SuppressLint("ResourceAsColor")
                    public void onClick(DialogInterface dialog, int which) {
                        showDialog("正在清空聊天记录...");
                        // 清除chatMessage本地数据库
                        ChatMessageDao.getIntance(GroupChatInfo.this).delChatMessageByGroupId(groupId);
                        mDialogFragment.dismiss();
                        ToastUtil.showShortToast(GroupChatInfo.this, "清空完成！");
                        // Reported to the caller by returnParamMethod when this screen closes.
                        isClearData = true;
                    }
                })
                .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * 退群退出或者解散群
     */
    private void exitOrQuitGroup() {
        // Admins confirm a dissolve and everyone else confirms an exit. Both successful replies
        // are cleaned up in handle.
        if (isAdmin) {
            View confirm = getLayoutInflater().inflate(R.layout.more_common_use_activity_confirm, null);
            ((TextView) confirm.findViewById(R.id.prompt)).setText("确定解散该群组?");
            ((TextView) confirm.findViewById(R.id.promptAppend)).setVisibility(View.INVISIBLE);

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setView(confirm)
                    .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        @SuppressLint("ResourceAsColor")
                        public void onClick(DialogInterface dialog, int which) {
                            paramaters = ParamUtils.groupDissolve(myPhone, accessToken, groupId);
                            sendRequest(HttpInterface.GROUP_DISSOLVE);
                        }
                    })
                    .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.show();
        } else {
            View confirm = getLayoutInflater().inflate(R.layout.more_common_use_activity_confirm, null);
            ((TextView) confirm.findViewById(R.id.prompt)).setText("退出该群后，将不再接受此群聊消息");
            ((TextView) confirm.findViewById(R.id.promptAppend)).setVisibility(View.INVISIBLE);

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setView(confirm)
                    .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        @SuppressLint("ResourceAsColor")
                        public void onClick(DialogInterface dialog, int which) {
                            // When getGroupEffect is false, no request is sent: only the local
                            // group row is deleted and the screen finishes with RESULTCODE,
                            // leaving messages in place.
                            boolean groupEffect = ChatGroupDao.getIntance(GroupChatInfo.this).getGroupEffect(groupId);
                            if (groupEffect) {
                                paramaters = ParamUtils.groupExit(myPhone, accessToken, groupId);
                                sendRequest(HttpInterface.GROUP_EXIT);
                            } else {
                                // 直接删除群数据
                                ChatGroupDao.getIntance(GroupChatInfo.this).delChatGroupById(groupId);
                                setResult(RESULTCODE);
                                finish();
                            }
                        }
                    })
                    .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.show();
        }
    }

    /**
     * 屏蔽群消息
     */
    private void groupInfoBlock() {
        //change button states
        boolean toggle;
        // The tag holds the current state and the new state is its inverse. Tag true gives toggle
        // false and method "on"; tag false gives toggle true and method "off".
        if (Boolean.parseBoolean(groupInfoBlockToggle.getTag().toString())) {
            toggle = false;
        } else {
            toggle = true;
        }
        String method = "on";
        if (toggle) {
            method = "off";
        }
        // The switch and the local row change before the request. The GROUP_NOTIFY_SWITCH reply
        // only shows a toast.
        groupInfoBlockToggle.setSelected(toggle);
        groupInfoBlockToggle.setTag(toggle);
        //update local
        ChatGroupDao.getIntance(this).setShieldingGrouNewsStateByGroupId(groupId, toggle);
        //update server
        paramaters = ParamUtils.groupNotifySwitch(myPhone, accessToken, groupId, method);
        sendRequest(HttpInterface.GROUP_NOTIFY_SWITCH);
    }

    /**
     * 新消息提醒
     */
    private void newInfoAlert() {
        // Same inversion as groupInfoBlock, but stored locally only; no request is sent.
        boolean toggle;
        if (Boolean.parseBoolean(newInfoAlertToggle.getTag().toString())) {
            toggle = false;
        } else {
            toggle = true;
        }
        newInfoAlertToggle.setSelected(toggle);
        newInfoAlertToggle.setTag(toggle);
        //update local
        ChatGroupDao.getIntance(this).setNewInfoNotifyStateByGroupId(groupId, toggle);
    }

    /**
     * 返回结果处理
     *
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Runs before onResume, so the isAddPerson flag set here is seen by onResume, which
        // rebuilds the member table.
        switch (requestCode) {
            case GROUP_TWO_D_RESULTCODE:
                if (resultCode == RESULT_OK) {
                    String newUsers = "";
                    // The two-D screen may have changed membership in the database, so USERS is
                    // reread and compared with the current list.
                    Cursor cursor = ChatGroupDao.getIntance(this).getChatGroupByGroupId(groupId);
                    if (cursor.getCount() > 0) {
                        if (cursor.moveToNext()) {
                            newUsers = cursor.getString(cursor.getColumnIndex("USERS"));
                        }
                    }
                    cursor.close();
                    if (!users.equals(newUsers)) {
                        users = newUsers;
                        allUsersList.clear();
                        Collections.addAll(allUsersList, users.split(","));
                        isAddPerson = true;
                    }
                }
                break;
            case RESULT_CODE_ADD_PERSON:
                // The selection screen returns the complete new member list, which replaces users
                // and allUsersList.
                if (resultCode == RESULT_OK && intent != null) {
                    users = intent.getStringExtra("users");
                    allUsersList.clear();
                    Collections.addAll(allUsersList, users.split(","));
                    isAddPerson = true;
                }
                break;
            case CHOOSE_FROM_PHONE_REQUESTCODE:
                // Neither branch checks resultCode. A cancelled pick returns no intent, and a
                // cancelled capture leaves no file because takePictures deleted it.
                if (intent != null) {
                    Uri uri = intent.getData();
                    picCut(uri);
                }
                break;
            case TAKE_PICTURE_REQUESTCODE:
                File temp = new File(Environment.getExternalStorageDirectory() + "/xiaoma.jpg");
                if (temp.exists()) {
                    Uri uri = Uri.fromFile(temp);
                    picCut(uri);
                }
                break;
            case PIC_CUT_REQUESTCODE:
                // A null intent, such as a cancelled crop, makes uploadFile do nothing.
                uploadFile(intent);
                break;
            case GroupChatInfo.REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // The new name updates the title now and is reported to the caller on return.
                    groupName = intent.getStringExtra("groupName");
                    isGroupNameChanged = true;
                    TextView groupNameTxt = (TextView) findViewById(R.id.group_name);
                    groupNameTxt.setText(groupName);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 将裁剪后的图片保存为群头像
     *
     * @param data
     */
    private void uploadFile(Intent data) {
        if (data != null) {
            // The crop result may come as a content URI or, because picCut sets return-data, as a
            // bitmap in the data extra. The URI is tried first.
            Uri mImageCaptureUri = data.getData();
            Bitmap image = null;
            if (mImageCaptureUri != null) {
                try {
                    image = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mImageCaptureUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (image == null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    image = extras.getParcelable("data");
                }
            }
            if (image != null) {
                // Corners are rounded by 5 dp before saving, so the stored file already has its
                // final shape.
                int pixels = CommonMethod.dp2px(this, 5.0F);
                image = CommonMethod.toRoundCorner(image, pixels);
                // The avatar directory is created on first use so the file stream below can open.
                if (!new File(GroupBook.CHAT_GROUP_ICON).exists()) {
                    new File(GroupBook.CHAT_GROUP_ICON).mkdirs();
                }
                filePath = GroupBook.CHAT_GROUP_ICON + groupId;
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.PNG, 100, os);
                byte[] bytes = os.toByteArray();
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
                // A write failure shows a failure toast and stops before the database or the
                // upload is touched.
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
                    ToastUtil.showShortToast(GroupChatInfo.this, "修改失败");
                    return;
                }
                // The stored avatar url is the local path until the upload below is committed with
                // GROUP_EDIT; the file is cached, so processGroupDefaultAvator does not download it.
                ChatGroupDao.getIntance(this).updateAvatorUrlById(groupId, filePath);
                if (image != null) {
                    // Removing children from index 1 keeps the first child and drops a default
                    // collage added by processGroupDefaultAvator.
                    if (groupAvatorContainer.getChildCount() > 1) {
                        groupAvatorContainer.removeViews(1, groupAvatorContainer.getChildCount() - 1);
                    }
                    groupAvator.setVisibility(View.VISIBLE);
                    groupAvator.setImageBitmap(image);
                    avatorBitmap = image;
                    // imageUrl is now non-empty, so the popup built again below offers the
                    // show-avatar option.
                    imageUrl = filePath;
                    initImagePopupWindow();
                }
                ToastUtil.showShortToast(GroupChatInfo.this, "修改成功");
                // 上传头像, 返回的地址用 GROUP_EDIT 提交给群
                sendFileChat(filePath);
            }
        }
    }

    /**
     * 上传文件并提交其地址
     *
     * @param path
     */
    private void sendFileChat(String path) {
        // Only onComplete acts: data is the uploaded file's address, which becomes imageUrl and is
        // committed with GROUP_EDIT. Progress and error callbacks do nothing, so the group row
        // keeps the local path in that case.
        HttpMultipartPost post = new HttpMultipartPost(this, path, new IUploadListener() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onProgress(int progress, com.mobile.group.book.ott.types.Message message) {
            }

            @Override
            public void onError(com.mobile.group.book.ott.types.Message message) {
            }

            @Override
            public void onComplete(String data, String filePath, com.mobile.group.book.ott.types.Message message) {
                imageUrl = data;
                urlCommint(data);
            }
        }, null);
        post.execute(new HttpResponse[0]);
    }

    /**
     * 图片地址写入群组表中
     *
     * @param url
     */
    private void urlCommint(String url) {
        // The address goes out with GROUP_EDIT; handle then stores it and links the local file to
        // it.
        this.paramaters = ParamUtils.groupEdit(Preferences.getPhone(this), Preferences.getUserToken(this),
                groupId, url, "");
        sendRequest(HttpInterface.GROUP_EDIT, true, "提交数据……");
    }

    /**
     * 图片裁剪
     *
     * @param uri
     */
    private void picCut(Uri uri) {
        // Asks the system crop activity for a 1:1 crop scaled to 150 by 150 and returned as data.
        // The result comes back under PIC_CUT_REQUESTCODE.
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
        // Delete mode is reset and the table cleared before queryUser, which resolves unknown
        // members and redraws.
        if (isAddPerson) {
            isDelPersonStatus = false;
            tableLayout.removeAllViews();
            queryUser(users);
            isAddPerson = false;
        }
    }

    /**
     * 处理展开所有群后的业务逻辑
     */
    private void processExpandAllInfo() {
        // Builds the expanded table: all members, then shrink and add cells, plus a delete cell
        // for admins, packed into the rows that still have room.
        tableLayout.removeAllViews();
        TableRow row = null;
        int index = 1;
        View view;
        String[] userArr = users.split(",");
        for (; index <= userArr.length; index++) {
            if (index % rowCount == 1) {
                row = new TableRow(this);
                row.setGravity(Gravity.CENTER_VERTICAL);
            }
            view = getTableItem(userArr[index - 1]);
            row.addView(view);
            if (index % rowCount == 0) {
                tableLayout.addView(row);
            }
        }
        // The loop ends one past the last member, so after subtracting 1 index is the member count
        // n. If n is a multiple of 5 the last row was already added, so a new row starts.
        index -= 1;
        if (index % rowCount == 0) {
            row = new TableRow(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
        }
        if (isAdmin) {
            // n % 5 == 3: shrink and add fill the row to 5 cells, and delete goes to a new row.
            // For example, 8 members give rows of 5 and of 3 plus shrink and add, then delete.
            if (index % rowCount == 3) {
                view = View.inflate(this, R.layout.group_chat_info_shrink, null);
                view.setOnClickListener(this);
                row.addView(view);
                view = View.inflate(this, R.layout.group_chat_info_add_person, null);
                view.setOnClickListener(this);
                row.addView(view);
                tableLayout.addView(row);
                row = new TableRow(this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                view = View.inflate(this, R.layout.group_chat_info_minus_person, null);
                view.setOnClickListener(this);
                if (isDelPersonStatus) {
                    view.findViewById(R.id.group_chat_info_complete).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.minus_person).setVisibility(View.GONE);
                }
                row.addView(view);
            } else if (index % rowCount == 4) {
                view = View.inflate(this, R.layout.group_chat_info_shrink, null);
                view.setOnClickListener(this);
                row.addView(view);
                tableLayout.addView(row);
                row = new TableRow(this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                view = View.inflate(this, R.layout.group_chat_info_add_person, null);
                view.setOnClickListener(this);
                row.addView(view);
                view = View.inflate(this, R.layout.group_chat_info_minus_person, null);
                view.setOnClickListener(this);
                if (isDelPersonStatus) {
                    view.findViewById(R.id.group_chat_info_complete).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.minus_person).setVisibility(View.GONE);
                }
                row.addView(view);
            } else {
                view = View.inflate(this, R.layout.group_chat_info_shrink, null);
                view.setOnClickListener(this);
                row.addView(view);
                // 添加人
                view = View.inflate(this, R.layout.group_chat_info_add_person, null);
                view.setOnClickListener(this);
                row.addView(view);
                view = View.inflate(this, R.layout.group_chat_info_minus_person, null);
                view.setOnClickListener(this);
                if (isDelPersonStatus) {
                    view.findViewById(R.id.group_chat_info_complete).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.minus_person).setVisibility(View.GONE);
                }
                row.addView(view);
            }
        } else {
            // Non-admins get only shrink and add. With 4 members in the last row, add moves to a
            // row of its own.
            if (index % rowCount == 4) {
                view = View.inflate(this, R.layout.group_chat_info_shrink, null);
                view.setOnClickListener(this);
                row.addView(view);
                tableLayout.addView(row);
                row = new TableRow(this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                // 添加人
                view = View.inflate(this, R.layout.group_chat_info_add_person, null);
                view.setOnClickListener(this);
                row.addView(view);
            } else {
                view = View.inflate(this, R.layout.group_chat_info_shrink, null);
                view.setOnClickListener(this);
                row.addView(view);
                // 添加人
                view = View.inflate(this, R.layout.group_chat_info_add_person, null);
                view.setOnClickListener(this);
                row.addView(view);
            }
        }
        // The row still open here, possibly holding only the extra cells, is added in every case.
        tableLayout.addView(row);
        // All members are shown, so the label reads n/n.
        this.personCount.setText("成员(" + index + "/" + index + ")");
        // Closes the dialog opened by expandAllPersonInfo.
        if (mDialogFragment != null && mDialogFragment.isAdded()) {
            mDialogFragment.dismiss();
        }
    }

    /**
     * 展示群头像
     *
     * @param avatorBitmap
     */
    private void showDialog(Bitmap avatorBitmap) {
        // A full-screen, untitled dialog with a black background; tapping the image closes it.
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_avatar_dialog);
        ImageView image = (ImageView) dialog.findViewById(R.id.image);
        image.setImageBitmap(avatorBitmap);
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
        // The size is set after show() by copying the current window attributes and widening both
        // sides to match parent.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setBackgroundDrawableResource(R.drawable.black_color);
        window.setAttributes(lp);
    }

    /**
     * 处理群默认头像
     */
    private void processGroupDefaultAvator() {
        View mView = null;
        if (imageUrl != null) {
            imageUrl = imageUrl.trim();
        }
        // Children after the first are removed so repeated calls do not stack collages.
        if (groupAvatorContainer.getChildCount() > 1) {
            groupAvatorContainer.removeViews(1, groupAvatorContainer.getChildCount() - 1);
        }
        // Without a custom avatar, a collage of up to 9 distinct member pictures is built. The
        // size check runs before each add, so the list stops at 9.
        if (StringUtils.isEmpty(imageUrl) || "null".equals(imageUrl)) {
            List<String> list = new ArrayList<String>();
            List<ImageView> imageViews = new ArrayList<ImageView>();
            for (String user : users.split(",")) {
                if (list.size() > 8) {
                    break;
                } else if (!StringUtils.isEmpty(user) && !list.contains(user)) {
                    list.add(user);
                }
            }
            ImageView mImageView;
            ImageView mImageViewTwo;
            ImageView mImageViewThree;
            ImageView mImageViewFour;
            ImageView mImageViewFive;
            ImageView mImageViewSix;
            ImageView mImageViewSeven;
            ImageView mImageViewEight;
            ImageView mImageViewNine;
            // The layout is chosen by member count, and each layout has that many image views,
            // collected in order. With no members nothing is added and only the background shows.
            switch (list.size()) {
                case 1:
                    mView = View.inflate(this, R.layout.char_group_default_avator_1_small, null);
                    mImageView = (ImageView) mView.findViewById(R.id.image_view);
                    imageViews.add(mImageView);
                    initImageView(personCount, list, imageViews);
                    break;
                case 2:
                    mView = View.inflate(this, R.layout.char_group_default_avator_2_small, null);
                    mImageView = (ImageView) mView.findViewById(R.id.image_view);
                    imageViews.add(mImageView);
                    mImageViewTwo = (ImageView) mView.findViewById(R.id.image_view_two);
                    imageViews.add(mImageViewTwo);
                    initImageView(personCount, list, imageViews);
                    break;
                case 3:
                    mView = View.inflate(this, R.layout.char_group_default_avator_3_small, null);
                    mImageView = (ImageView) mView.findViewById(R.id.image_view);
                    imageViews.add(mImageView);
                    mImageViewTwo = (ImageView) mView.findViewById(R.id.image_view_two);
                    imageViews.add(mImageViewTwo);
                    mImageViewThree = (ImageView) mView.findViewById(R.id.image_view_three);
                    imageViews.add(mImageViewThree);
                    initImageView(personCount, list, imageViews);
                    break;
                case 4:
                    mView = View.inflate(this, R.layout.char_group_default_avator_4_small, null);
                    mImageView = (ImageView) mView.findViewById(R.id.image_view);
                    imageViews.add(mImageView);
                    mImageViewTwo = (ImageView) mView.findViewById(R.id.image_view_two);
                    imageViews.add(mImageViewTwo);
                    mImageViewThree = (ImageView) mView.findViewById(R.id.image_view_three);
                    imageViews.add(mImageViewThree);
                    mImageViewFour = (ImageView) mView.findViewById(R.id.image_view_four);
                    imageViews.add(mImageViewFour);
                    initImageView(personCount, list, imageViews);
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
                    mImageViewFive = (ImageView) mView.findViewById(R.id.image_view_five);
                    imageViews.add(mImageViewFive);
                    initImageView(personCount, list, imageViews);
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
                    mImageViewSix = (ImageView) mView.findViewById(R.id.image_view_six);
                    imageViews.add(mImageViewSix);
                    initImageView(personCount, list, imageViews);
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
                    mImageViewSeven = (ImageView) mView.findViewById(R.id.image_view_seven);
                    imageViews.add(mImageViewSeven);
                    initImageView(personCount, list, imageViews);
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
                    mImageViewEight = (ImageView) mView.findViewById(R.id.image_view_eight);
                    imageViews.add(mImageViewEight);
                    initImageView(personCount, list, imageViews);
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
                    mImageViewNine = (ImageView) mView.findViewById(R.id.image_view_nine);
                    imageViews.add(mImageViewNine);
                    initImageView(personCount, list, imageViews);
                    break;
                default:
                    break;
            }
            groupAvator.setVisibility(View.GONE);
            if (mView != null) {
                groupAvatorContainer.addView(mView);
            }
            groupAvatorContainer.setBackgroundResource(R.drawable.chat_group_default_avator_shape);
        } else {
            // A custom avatar uses the cached file at CHAT_GROUP_ICON plus groupId. If that file
            // is missing and the address starts with http, it is downloaded into groupAvator; a
            // local path with no file shows nothing new.
            String avatorPath = GroupBook.CHAT_GROUP_ICON + groupId;
            avatorBitmap = FileUtils.parseBitmapByPath(avatorPath);
            if (avatorBitmap == null) {
                if (!StringUtils.isEmpty(imageUrl) && imageUrl.startsWith("http")) {
                    new AvatorDownLoadThread().downloadLogoFile(imageUrl, "chatgroup", groupId, groupAvator, this);
                }
            } else {
                int pixels = CommonMethod.dp2px(this, 5.0F);
                avatorBitmap = CommonMethod.toRoundCorner(avatorBitmap, pixels);
                groupAvator.setImageBitmap(avatorBitmap);
            }
        }
    }

    /**
     * Fills the collage views in list order, using each member's type as getTableItem does.
     * imageViews holds exactly as many views as userList, because processGroupDefaultAvator's
     * switch adds one view per member.
     */
    private void initImageView(TextView title, List<String> userList, List<ImageView> imageViews) {
        String phone;
        String type;
        for (int i = 0; i < userList.size(); i++) {
            phone = userList.get(i);
            type = phoneToType.get(phone);
            if (type.equals("1")) {
                CommonMethod.setAvatarAuto(this, imageViews.get(i), (TextView) findViewById(R.id.group_name),
                        "", phone, true, true);
            } else if (type.equals("2")) {
                CommonMethod.setAvatarAuto(this, imageViews.get(i), (TextView) findViewById(R.id.group_name),
                        phoneToName.get(phone), phoneToContactId.get(phone), false, true);
            } else if (type.equals("3")) {
                Bitmap bitmap = CommonMethod.getAndCacheDefaultAvatar(this, phoneToName.get(phone),
                        imageViews.get(i), true);
                imageViews.get(i).setImageBitmap(bitmap);
            }
        }
    }
}
