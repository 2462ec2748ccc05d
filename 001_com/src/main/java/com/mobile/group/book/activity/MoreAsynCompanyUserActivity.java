/*
 * Shows a tree of enterprises and departments from the local database, lets the user tick rows,
 * and copies the chosen people into the phone's contacts. Each row is a RelativeLayout inside
 * treeContainer, and its String[] tag holds its id, parent link, status (0 full, 1 partial, 2
 * none), index and counts. Tapping the sync button sends GROUPTRANSFER; if enterprise ids match it
 * sends DATATRANSFER, and only an empty reply starts saveDataToLocal on a worker thread. That
 * thread broadcasts progress to AsyncUserBroadcastReceiver, which updates row progress bars
 * through maps keyed "deptId-ecId". The maps are rebuilt, read and re-indexed under a lock on the
 * ASYNC_USER_RECEIVER string.
 */
package com.mobile.group.book.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.group.book.DownLoadService;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.bean.Group;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.database.GroupDao;
import com.mobile.group.book.database.SelectedNodeDao;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.LocalContactsUtil;
import com.mobile.group.book.utils.Log;
import com.mobile.group.book.utils.TimeUtils;
import com.mobile.group.book.widget.RoundProgressBar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类名称：通讯录同步代码
 */
public class MoreAsynCompanyUserActivity extends BaseHttpActivity {

    /**
     * Serves two roles: the broadcast action for all sync progress intents, and the shared lock
     * object taken by saveDataToLocal, the row expand click and the receiver.
     */
    public static final String ASYNC_USER_RECEIVER = "async_user_receiver";

    private LinearLayout treeContainer;
    private Button isAutoSaveToLocal;

    /**
     * Left margins in pixels, converted with px2dp in addSonNode: level 1 gets 120, and each
     * deeper level adds 90, so a level 3 row gets 120 + 90 * 2 = 300.
     */
    private int firstMarginLeft = 120;
    private int stepMarginLeft = 90;
    /**
     * True while at least one row has status 0 or 1; it colors the sync button and gates the sync
     * path in the button's click handler.
     */
    private boolean isChecked = false;
    /**
     * Set to the order key of the entry being synced in saveDataToLocal and reset to 0 before each
     * run.
     */
    int orderCount;
    LocalContactsUtil utils = new LocalContactsUtil();
    /**
     * Maps a sync key to the row index whose progress bar shows it; keys below an unloaded row
     * point at that ancestor row's index, so one bar aggregates many keys.
     */
    private Map<String, Integer> idAndEcIdAndIndex = new HashMap<String, Integer>();// deptId-ecId  index
    /**
     * Keys are assigned as the map's current size, giving 0, 1, 2, …, so saveDataToLocal syncs
     * entries in the order the tree walk found them.
     */
    private Map<Integer, String> orderedIdAndEcId = new HashMap<Integer, String>();// id-ecId顺序
    /**
     * Saved status per key, loaded at startup from SelectedNodeDao and replaced with the page's
     * selection when a sync starts; unloaded descendants take their status from here.
     */
    private Map<String, Integer> selectedNodeInfo = new HashMap<String, Integer>();// deptId-ecId  status(已保存)
    /**
     * Rows for SelectedNodeDao, rebuilt by getAllContactsData and written in one insert after
     * deleteAll.
     */
    private List<ContentValues> selNodeOnPage = new ArrayList<>();// deptId-ecId(界面选择)
    /**
     * Keys whose people are all written; used to restore 100% bars on rows created during a sync,
     * and cleared when a run ends.
     */
    private List<String> asyncedDeptIdAndEcId = new ArrayList<String>();
    /**
     * Number of people to sync for each leaf key, compared with broadcast counts to detect that a
     * key has finished.
     */
    private Map<String, Integer> idAndEcIdAndSum = new HashMap<String, Integer>();
    /**
     * Maps "parentId-ecId" to a comma list of child keys; a child key has the same format, so it
     * can itself be looked up here for deeper levels.
     */
    private Map<String, String> parentToSons = new HashMap<String, String>();// parentIdAndEcId:children
    /**
     * Latest cumulative count for keys that are partly written, used to rebuild progress on rows
     * added mid-sync.
     */
    private Map<String, Integer> asyncingNode = new HashMap<String, Integer>();
    /**
     * Phone contact group title to group _id, loaded before a sync so each enterprise's group is
     * looked up or created once.
     */
    private Map<String, String> groupNameAndId = new HashMap<>();

    /**
     * Progress is broadcast after every third person of a key, and the receiver's delta arithmetic
     * assumes this same value.
     */
    private int steps = 3;

    private AsyncUserBroadcastReceiver mAsyncUserBroadcastReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_asyn_company_user);

        // Must run before the tree is built, because addSonNode reads selectedNodeInfo to set each
        // row's initial status.
        initlSelectedNodeInfo();
        initActionbar();
        treeContainer = (LinearLayout) findViewById(R.id.treeContainer);

        // The cursor work is posted back to the UI thread, so the top rows are added after
        // onCreate returns, when the listeners and receiver below are already set.
        new Thread() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each cursor row is one enterprise; it is added with id and ecId both set
                        // to EC_ID, which is how later code tells a top row apart (id equals
                        // ecId).
                        Cursor cursor = GroupDao.getIntance(MoreAsynCompanyUserActivity.this).queryGroupJoinDepAndPerson();
                        while (cursor.moveToNext()) {
                            String ec_id = cursor.getString(cursor.getColumnIndex("EC_ID"));
                            String ec_name = cursor.getString(cursor.getColumnIndex("EC_NAME"));
                            int subdepcount = cursor.getInt(cursor.getColumnIndex("subdepcount"));
                            int personcount = cursor.getInt(cursor.getColumnIndex("personcount"));
                            addSonNode(null, ec_name, subdepcount, personcount, ec_id, ec_id);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        // With false, this only fills idAndEcIdAndIndex, so progress broadcasts
                        // for a sync that is already running can find their rows after the
                        // activity is recreated.
                        getAllContactsData(false, null);
                    }
                });
            }
        }.start();

        initEvent();

        registerBroadCastReceiver();

        // The sync flag is static on DownLoadService, so a reopened activity shows the running
        // label when a sync started earlier is still going.
        if (DownLoadService.isAsyncData) {
            LinearLayout async_to_local = (LinearLayout) findViewById(R.id.async_to_local);
            async_to_local.setBackgroundColor(getResources().getColor(R.color.more_asyn_company_user_unsel_bgColor));
            ((TextView) async_to_local.getChildAt(0)).setText("正在同步联系人（双击取消同步）");
        }

    }

    /**
     * Registers only once; onDestroy unregisters the same instance.
     */
    private void registerBroadCastReceiver() {
        if (mAsyncUserBroadcastReceiver == null) {
            IntentFilter filter = new IntentFilter(ASYNC_USER_RECEIVER);
            mAsyncUserBroadcastReceiver = new AsyncUserBroadcastReceiver();
            registerReceiver(mAsyncUserBroadcastReceiver, filter);
        }
    }

    /**
     * Fills selectedNodeInfo with "dept_id-ec_id" keys, for example dept 12 of enterprise 100
     * becomes "12-100".
     */
    private void initlSelectedNodeInfo() {
        Cursor cursor = SelectedNodeDao.getInstance(this).queryAll();
        while (cursor.moveToNext()) {
            String deptId = cursor.getString(cursor.getColumnIndex("dept_id"));
            String ecId = cursor.getString(cursor.getColumnIndex("ec_id"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            selectedNodeInfo.put(deptId + "-" + ecId, status);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    private void initEvent() {
        findViewById(R.id.async_to_local).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During a sync, a second click within 1000 ms of the first shows a dialog and
                // calls stopAsyncContacts; otherwise the click only stores its time. When no sync
                // runs, clicks act only if a row is selected.
                long currentTime = System.currentTimeMillis();
                if (DownLoadService.isAsyncData) {
                    if (currentTime - lastTimeClick < 1000) {//双击
                        showDialog("取消中……");
                        utils.stopAsyncContacts();
                    } else {
                        lastTimeClick = currentTime;
                    }
                } else if (isChecked) {
                    // Count bands: 1001 to 2000 people show a warning unless it was turned off,
                    // more than 2000 are refused, and 1000 or fewer go straight to the server
                    // check. For example 2000 warns and 2001 is refused.
                    int allCount = getAllPersonCount();
                    if (allCount > 1000 && allCount <= 2000) {
                        boolean isShowPrompt = Preferences.getIsShowPrompt(MoreAsynCompanyUserActivity.this);
                        if (isShowPrompt) {
                            LinearLayout confirm = (LinearLayout) getLayoutInflater().inflate(
                                    R.layout.more_asyn_company_user_prompt, null);
                            TextView prompt = (TextView) confirm.findViewById(R.id.prompt);
                            prompt.setText(Html
                                    .fromHtml("<br/>您已选择超过1000个联系人，同步过程将会非常缓慢，并且应用有崩溃闪退的可能，<br/>请谨慎选择！<br/>"));
                            AlertDialog dialog = new AlertDialog.Builder(MoreAsynCompanyUserActivity.this).setView(
                                    confirm).setTitle("提示").setNegativeButton("继续选择", new DialogInterface.OnClickListener() {
                                @Override
                                @SuppressLint("ResourceAsColor")
                                public void onClick(DialogInterface dialog, int which) {
                                    sendGrouptransfer();
                                }

                            }).setPositiveButton("重新选择", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setNeutralButton("不再提示", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Preferences.saveIsShowPrompt(MoreAsynCompanyUserActivity.this, false);
                                }
                            }).create();
                            dialog.show();
                        } else {
                            sendGrouptransfer();
                        }
                    } else if (allCount > 2000) {
                        LinearLayout confirm = (LinearLayout) getLayoutInflater().inflate(
                                R.layout.more_asyn_company_user_prompt, null);
                        TextView prompt = (TextView) confirm.findViewById(R.id.prompt);
                        prompt.setText(Html.fromHtml("<br/>Sorry！！！ 最多同步2000个联系人，请重新选择您需要同步的联系人吧<br/>"));
                        AlertDialog dialog = new AlertDialog.Builder(MoreAsynCompanyUserActivity.this).setView(
                                confirm).setTitle("提示").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                        dialog.show();
                    } else {
                        sendGrouptransfer();
                    }
                }
            }
        });

        // The button's tag holds its current on/off state as a Boolean, read back on click to flip
        // both the drawable and the stored preference.
        isAutoSaveToLocal = (Button) findViewById(R.id.isAutoSaveToLocal);
        boolean flag = Preferences.getIsAutoaSyncUser(this);
        if (flag) {
            isAutoSaveToLocal.setTag(true);
            isAutoSaveToLocal.setBackgroundResource(R.drawable.btn_kaiguan_click);
        } else {
            isAutoSaveToLocal.setTag(false);
            isAutoSaveToLocal.setBackgroundResource(R.drawable.btn_kaiguan_normal);
        }
        isAutoSaveToLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is read back through toString, and the opposite value is both shown and
                // saved.
                boolean flag = Boolean.parseBoolean(v.getTag().toString());
                if (flag) {
                    isAutoSaveToLocal.setTag(false);
                    isAutoSaveToLocal.setBackgroundResource(R.drawable.btn_kaiguan_normal);
                } else {
                    isAutoSaveToLocal.setTag(true);
                    isAutoSaveToLocal.setBackgroundResource(R.drawable.btn_kaiguan_click);
                }
                Preferences.saveIsAutoaSyncUser(MoreAsynCompanyUserActivity.this, !flag);
            }
        });
    }

    /**
     * Totals the selected people from row tags, using slot 0 of countMap as the accumulator. Fully
     * selected leaves add their own count, and fully selected unloaded parents add their whole
     * count. Partly selected unloaded parents are counted from the database through saved
     * statuses. Loaded parents are skipped because their child rows are counted on their own.
     */
    private int getAllPersonCount() {
        Map<Integer, Integer> countMap = new HashMap<Integer, Integer>();
        countMap.put(0, 0);
        for (int i = 0; i < treeContainer.getChildCount(); i++) {
            RelativeLayout nodeContainer = (RelativeLayout) treeContainer.getChildAt(i);
            String[] nodeTag = (String[]) nodeContainer.getTag();
            if (nodeTag[7].equals("true") && nodeTag[3].equals("0")) {//最底层节点下，已经选择
                int nodeCount = Integer.parseInt(nodeTag[9]);
                countMap.put(0, countMap.get(0) + nodeCount);
            } else if (nodeTag[3].equals("0") && nodeTag[7].equals("false") && nodeTag[2].equals("false")) {// 已经选择的节点，加所有的人数
                int nodeCount = Integer.parseInt(nodeTag[9]);
                countMap.put(0, countMap.get(0) + nodeCount);
            } else if (nodeTag[3].equals("1") && nodeTag[7].equals("false") && nodeTag[2].equals("false")) {// 半选的节点，加子节点的人数
                String parentId = nodeTag[0];
                String ecId = nodeTag[8];
                // A top row's id equals its ecId, and the database queries expect "-1" as the
                // parent of an enterprise's root.
                if (parentId.equals(ecId)) {
                    parentId = "-1";
                }
                countSelSonNode(parentId, ecId, countMap);
            }
        }
        return countMap.get(0);
    }

    /**
     * Walks the database below parentId, adding direct staff when the saved "A"+parentId key has
     * status 0. Each child department adds its personcount when its saved status is 0, and
     * recurses when the status is 1 and it has subdepartments. Departments with no saved status
     * count as 2 and add nothing. The column named title supplies the subdepartment count.
     */
    private void countSelSonNode(String parentId, String ecId, Map<Integer, Integer> countMap) {
        // 统计 直属人员
        Cursor personCursor = ContactsDao.getIntance(this).queryCountPerson(ecId, parentId);
        int personCount = 0;
        if (personCursor.moveToFirst()) {
            personCount = personCursor.getInt(personCursor.getColumnIndex("count"));
        }
        if (personCursor != null) {
            personCursor.close();
        }
        //如果直属人员已经选中
        if (personCount > 0 && selectedNodeInfo.containsKey("A" + parentId + "-" + ecId) && selectedNodeInfo.get("A" + parentId + "-" + ecId) == 0) {
            countMap.put(0, countMap.get(0) + personCount);
        }

        // 统计 子节点
        Cursor deptCursor = ContactsDao.getIntance(this).queryCountDept(ecId, parentId);
        while (deptCursor.moveToNext()) {
            String id = deptCursor.getString(deptCursor.getColumnIndex("id"));
            int subdepcount = deptCursor.getInt(deptCursor.getColumnIndex("title"));
            int personcountTemp = deptCursor.getInt(deptCursor.getColumnIndex("personcount"));
            int nodeStatus = 2;
            if (selectedNodeInfo.containsKey(id + "-" + ecId)) {
                nodeStatus = selectedNodeInfo.get(id + "-" + ecId);
            }
            //为0 加人数
            if (nodeStatus == 0) {
                countMap.put(0, countMap.get(0) + personcountTemp);
            } else if (nodeStatus == 1 && subdepcount > 0) {//为1 递归统计子节点
                countSelSonNode(id, ecId, countMap);
            }
        }
        if (deptCursor != null) {
            deptCursor.close();
        }
    }

    /**
     * Before a sync, every row with status 0 or 1 has its check image replaced by a progress bar
     * at 0; unselected rows keep their check icons.
     */
    private void changeAllSelNodeIcon() {
        for (int i = 0; i < treeContainer.getChildCount(); i++) {
            RelativeLayout nodeContainer = (RelativeLayout) treeContainer.getChildAt(i);
            String[] nodeTag = (String[]) nodeContainer.getTag();
            if (nodeTag[3].equals("2")) {
                continue;
            }
            changeSelIconToProgeressBar(nodeContainer);
        }
    }

    /**
     * Undoes changeSelIconToProgeressBar on all selected rows: child 0 of check_icon is the check
     * image, child 1 the progress bar.
     */
    private void hideAllProgress() {
        for (int i = 0; i < treeContainer.getChildCount(); i++) {
            RelativeLayout nodeContainer = (RelativeLayout) treeContainer.getChildAt(i);
            String[] nodeTag = (String[]) nodeContainer.getTag();
            if (nodeTag[3].equals("2")) {
                continue;
            }
            ((LinearLayout) nodeContainer.findViewById(R.id.check_icon)).getChildAt(0).setVisibility(View.VISIBLE);
            ((LinearLayout) nodeContainer.findViewById(R.id.check_icon)).getChildAt(1).setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the worker thread started in handle. Under the lock it rebuilds the sync maps from
     * the page and replaces the saved selection, then stores that selection. It loads phone groups
     * and syncs each ordered key in turn. A cleared sync flag stops the loop with an interrupt
     * broadcast, and any exception stops it with an error broadcast. A full pass removes empty
     * groups and broadcasts "all".
     */
    private void saveDataToLocal() {
        asyncingNode.clear();
        // 0 总人数
        Map<Integer, Integer> countMap = new HashMap<Integer, Integer>();
        countMap.put(0, 0);
        // 当前页面上选择的数据
        Map<String, Integer> newSelNodeInfo = new HashMap<String, Integer>();

        // The lock keeps the receiver and the row expand handler from reading or re-indexing these
        // maps while they are cleared and refilled.
        synchronized (ASYNC_USER_RECEIVER) {
            // 得到所有选择的节点数据并进行统计
            if (!idAndEcIdAndIndex.isEmpty()) {
                idAndEcIdAndIndex.clear();
                orderedIdAndEcId.clear();
            }
            parentToSons.clear();
            idAndEcIdAndSum.clear();
            // With true, this also fills orderedIdAndEcId, idAndEcIdAndSum, parentToSons, tag slot
            // 10 and selNodeOnPage, and records each row's status in newSelNodeInfo.
            getAllContactsData(true, newSelNodeInfo);

            // 保存到数据库
            selectedNodeInfo.clear();
            selectedNodeInfo.putAll(newSelNodeInfo);
        }
        SelectedNodeDao dao = SelectedNodeDao.getInstance(this);
        dao.deleteAll();
        dao.insert(selNodeOnPage);

        // Group names are loaded only when there is something to sync; with no ordered keys, no
        // broadcast is sent either.
        orderCount = 0;
        if (orderedIdAndEcId != null && !orderedIdAndEcId.isEmpty()) {
            // 保存组名
            groupNameAndId.clear();
            Cursor groupCursor = utils.getAllGroups(getContentResolver());
            if (groupCursor != null) {
                while (groupCursor.moveToNext()) {
                    String groupName = groupCursor.getString(groupCursor.getColumnIndex("title"));
                    String groupId = groupCursor.getString(groupCursor.getColumnIndex("_id"));
                    groupNameAndId.put(groupName, groupId);
                }
                groupCursor.close();
            }

            for (int order : orderedIdAndEcId.keySet()) {
                // Checked before each key, so a cleared sync flag ends the run between keys as
                // well as inside asyncDataOneByOne.
                if (!DownLoadService.isAsyncData) {
                    Intent intent = new Intent(ASYNC_USER_RECEIVER);
                    intent.putExtra("type", "all");
                    intent.putExtra("isInterrupt", true);
                    sendBroadcast(intent);
                    return;
                }
                orderCount = order;
                String key = orderedIdAndEcId.get(order);
                String[] idAndEcId = key.split("-");

                // The ecId is the last '-' piece of the key, for example "100" in "A-1-100".
                String ecId = idAndEcId[idAndEcId.length - 1];
                // Keys are "deptId-ecId", and deptId may itself contain '-'. For "A-1-100" the
                // ecId is "100", the last '-' is at 3, and deptId is "A-1", the direct-staff node
                // of a top-level group. The cut is at the last '-', because a deptId such as
                // "10011" of company "1001" holds the ecId too.
                String deptId = key.substring(0, key.lastIndexOf("-"));
                // Any exception from one key ends the whole run; the receiver then resets the page
                // and shows an error toast.
                try {
                    asyncDataOneByOne(ecId, deptId, countMap);
                } catch (Exception e) {
                    e.printStackTrace();
                    Intent intent = new Intent(ASYNC_USER_RECEIVER);
                    intent.putExtra("type", "error");
                    sendBroadcast(intent);
                    return;
                }
            }

            //清空所有 没有联系人的 分组
            utils.delAllNoPerGroup(GroupDao.getIntance(this), getContentResolver());
            Intent intent = new Intent(ASYNC_USER_RECEIVER);
            intent.putExtra("type", "all");
            sendBroadcast(intent);
        }
    }

    /**
     * Groups keys by enterprise into comma lists of department ids, with roots mapped to "-1" and
     * the "A" prefix stripped. For example "A12-100" and "7-100" give "100" → "12,7", and
     * "A-1-100" gives deptId "A-1", then "-1". It gathers CONTACT_ID values for those departments,
     * then keeps only raw contacts that have a group_membership row with data12 = 1, and deletes
     * those.
     */
    private void delPerson(Map<String, Integer> needToDelMap) throws RemoteException, OperationApplicationException {
        if (!needToDelMap.isEmpty()) {
            Map<String, String> ecIdAndDeptIds = new HashMap<>();
            for (String key : needToDelMap.keySet()) {
                String[] idAndEcId = key.split("-");
                String ecId = idAndEcId[idAndEcId.length - 1];
                String deptId = key.substring(0, key.indexOf("-" + ecId));
                if (ecId.equals(deptId)) {
                    deptId = "-1";
                } else if (deptId.startsWith("A")) {
                    deptId = deptId.substring(1);
                }
                if (ecIdAndDeptIds.containsKey(ecId)) {
                    String value = ecIdAndDeptIds.get(ecId);
                    if (StringUtils.isEmpty(value)) {
                        value = deptId;
                    } else {
                        value = value + "," + deptId;
                    }
                    ecIdAndDeptIds.put(ecId, value);
                } else {
                    ecIdAndDeptIds.put(ecId, deptId);
                }
            }

            // Each id is appended with a leading comma, so substring(1) later drops only the first
            // one.
            StringBuffer rawContactId = new StringBuffer();
            for (String ecId : ecIdAndDeptIds.keySet()) {
                Cursor cursor = ContactsDao.getIntance(this).getContactIdByEcIdAndDeptIds(ecId, ecIdAndDeptIds.get(ecId));
                while (cursor.moveToNext()) {
                    if (cursor.getColumnIndex("CONTACT_ID") != -1) {
                        String contactId = cursor.getString(cursor.getColumnIndex("CONTACT_ID"));
                        rawContactId.append("," + contactId);
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            String rawContactIds = rawContactId.toString();
            // With no ids the query is skipped, since "in()" would be empty.
            if (!StringUtils.isEmpty(rawContactIds)) {
                StringBuffer needToDelRawContactId = new StringBuffer();
                Cursor cursor = getContentResolver().query(
                        ContactsContract.Data.CONTENT_URI,
                        new String[]{"raw_contact_id"},
                        "raw_contact_id in(" + rawContactIds.substring(1)
                                + ") and mimetype = 'vnd.android.cursor.item/group_membership' and data12 = 1", null, null);
                while (cursor.moveToNext()) {
                    needToDelRawContactId.append("," + cursor.getString(cursor.getColumnIndex("raw_contact_id")));
                }
                if (cursor != null) {
                    cursor.close();
                }
                if (needToDelRawContactId.length() > 0) {
                    utils.delContactsByRawContactIdsWithoutVerify(getContentResolver(), needToDelRawContactId.toString().substring(1));
                }
            }
        }
    }

    /**
     * 业务层通信录
     *
     * @throws OperationApplicationException
     * @throws RemoteException
     */
    private void asyncDataOneByOne(String ecId, String deptId, Map<Integer, Integer> countMap) throws RemoteException, OperationApplicationException {
        // 当前总计数
        int allCount = countMap.get(0);
        // Reads the people of one key from the database, then inserts or updates each in the phone
        // contacts, broadcasting progress as it goes. countMap slot 0 carries the running total
        // across keys, and it is stored back only when the key completes normally.
        List<Map<String, Object>> serData = new ArrayList<>();
        ContactsDao contactsDao = ContactsDao.getIntance(this);
        // 获取需要同步的数据
        String realDeptId;
        // Maps the key's department part to a database department id: "A12" (direct staff of 12)
        // becomes "12", a root whose id equals ecId becomes "-1", and any other id is used as is.
        if (deptId.startsWith("A")) {
            realDeptId = deptId.substring(1);
        } else if (deptId.equals(ecId)) {
            realDeptId = "-1";
        } else {
            realDeptId = deptId;
        }
        Cursor cursor = ContactsDao.getIntance(MoreAsynCompanyUserActivity.this).getPersonInfoByEcIdAndDepId(ecId,
                realDeptId);
        while (cursor.moveToNext()) {
            Map<String, Object> data = utils.parseDataBaseDataToMap(cursor);
            serData.add(data);
        }
        if (cursor != null) {
            cursor.close();
        }

        // A key with no rows still sends one "part" broadcast with count 0, which the receiver
        // treats as finished and shows as 100%.
        if (serData.isEmpty() || serData.size() == 0) {//里面没有数据
            Intent intent = new Intent(ASYNC_USER_RECEIVER);
            intent.putExtra("idAndEcId", deptId + "-" + ecId);
            intent.putExtra("count", 0);
            intent.putExtra("allCount", allCount);
            intent.putExtra("type", "part");
            sendBroadcast(intent);
            return;
        }

        // All rows of a key belong to one enterprise, so the first row's EC_NAME picks the phone
        // group; a missing group is created and cached for the following keys.
        String groupId = groupNameAndId.get(String.valueOf(serData.get(0).get("EC_NAME")));
        if (StringUtils.isEmpty(groupId)) {
            groupId = utils.getGroupIdByInsert(getContentResolver(), String.valueOf(serData.get(0).get("EC_NAME")));
            groupNameAndId.put(String.valueOf(serData.get(0).get("EC_NAME")), groupId);
        }

        for (int i = 0; i < serData.size(); i++) {
            // The running total grows before the interrupt check, so an interrupted key is not
            // stored back into countMap.
            allCount = allCount + 1;
            if (!DownLoadService.isAsyncData) {
                Intent intent = new Intent(ASYNC_USER_RECEIVER);
                intent.putExtra("type", "all");
                intent.putExtra("isInterrupt", true);
                sendBroadcast(intent);
                return;
            }
            Map<String, Object> data = serData.get(i);
            // A stored CONTACT_ID means this person was written before and is updated, otherwise a
            // new phone contact is created.
            if (data.containsKey("CONTACT_ID")) {
                // 更新数据
                updateLocalData(groupId, data, contactsDao);
            } else {
                // 添加到本地
                saveDataToLocal(groupId, data, contactsDao);
            }
            // 按步数发送同步进度
            if ((i % steps == 0 && i != 0) || (i == serData.size() - 1)) {
                // Reached after people 4, 7, 10, … and after the last one; count is cumulative
                // within this key. For 8 people the counts sent are 4, 7 and 8.
                Intent intent = new Intent(ASYNC_USER_RECEIVER);
                intent.putExtra("idAndEcId", deptId + "-" + ecId);
                intent.putExtra("count", i + 1);
                intent.putExtra("type", "part");
                intent.putExtra("allCount", allCount);
                sendBroadcast(intent);
            }
        }
        countMap.put(0, allCount);
    }

    /**
     * Loads the phone contact recorded in CONTACT_ID. It inserts a new contact when that one is
     * gone or its TERMINAL_ID differs from the company row. When the TERMINAL_ID matches, it
     * builds avatar and field operations and applies them in one batch.
     */
    private void updateLocalData(String groupId, Map<String, Object> companyData, ContactsDao contactsDao) throws RemoteException,
            OperationApplicationException {
        ContentResolver cr = getContentResolver();
        Map<String, Object> localData = new HashMap<String, Object>();
        Cursor cursor = utils.queryPersonByRawContactId(cr, companyData.get("CONTACT_ID").toString());
        if (cursor.getCount() > 0) {
            localData = utils.parseSysCursorToMap(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        // An empty map means no phone contact matched the stored id, so the person is written
        // again as new.
        if (localData.isEmpty()) {
            saveDataToLocal(groupId, companyData, contactsDao);
        } else if (localData.containsKey("TERMINAL_ID")
                && localData.get("TERMINAL_ID").toString().equals(companyData.get("TERMINAL_ID").toString())) {
            ArrayList<ContentProviderOperation> allData = new ArrayList<>();
            utils.produceAvatar(allData, companyData, localData);
            utils.processMap(groupId, allData, companyData, localData, null);
            cr.applyBatch(android.provider.ContactsContract.AUTHORITY, allData);
        } else {
            saveDataToLocal(groupId, companyData, contactsDao);
        }
    }

    /**
     * Writes a new phone contact through LocalContactsUtil, and when an id comes back stores it as
     * CONTACT_ID on the company row, so the next sync takes the update path.
     */
    private void saveDataToLocal(String groupId, Map<String, Object> data, ContactsDao contactsDao) throws RemoteException,
            OperationApplicationException {
        String rawContactId = utils.saveDataToLocalByMap(groupId, data, getBaseContext().getContentResolver(), "1");
        if (!StringUtils.isEmpty(rawContactId)) {
            ContentValues values = new ContentValues();
            values.put("CONTACT_ID", rawContactId);
            contactsDao.updateContactId(values, data.get("id").toString());
        }
    }

    /**
     * Walks the rows in order. Fully selected leaves map to their own index. Selected unloaded
     * parents are expanded through the database by findAllSonNodeToAsync, with their descendants
     * mapped to the parent's index. With isNeedToSetSum true it also records order, totals, parent
     * links and selection, and adds each fully selected row's total to its ancestors' slot 10.
     */
    private void getAllContactsData(boolean isNeedToSetSum, Map<String, Integer> newSelNodeInfo) {
        // 清空最后一页选择的信息
        selNodeOnPage.clear();

        for (int i = 0; i < treeContainer.getChildCount(); i++) {
            RelativeLayout nodeContainer = (RelativeLayout) treeContainer.getChildAt(i);
            String[] nodeTag = (String[]) nodeContainer.getTag();

            // Slot 7 is "true" for leaves and slot 3 holds the status; a selected leaf shows its
            // own progress, so its own index is stored.
            if (nodeTag[7].equals("true") && nodeTag[3].equals("0")) {// 最底层节点，并且已经选择，那么index就是自己
                idAndEcIdAndIndex.put(nodeTag[0] + "-" + nodeTag[8], Integer.parseInt(nodeTag[6]));
                if (isNeedToSetSum) {
                    // 设置需要同步的联系人数量
                    nodeTag[10] = nodeTag[9];

                    // The order key is the map size, so keys are numbered in the order rows are
                    // walked.
                    orderedIdAndEcId.put(orderedIdAndEcId.size(), nodeTag[0] + "-" + nodeTag[8]);
                    idAndEcIdAndSum.put(nodeTag[0] + "-" + nodeTag[8], Integer.parseInt(nodeTag[10]));
                    // Slot 1 is "parentId-parentIndex"; the text up to the last '-' is kept and
                    // the ecId appended, so "12-3" with ecId "100" gives "12-100", the parent's
                    // key.
                    String parentInfo = nodeTag[1].substring(0, nodeTag[1].lastIndexOf("-") + 1) + nodeTag[8];
                    if (parentToSons.containsKey(parentInfo)) {
                        parentToSons.put(parentInfo,
                                parentToSons.get(parentInfo) + "," + nodeTag[0] + "-" + nodeTag[8]);
                    } else {
                        parentToSons.put(parentInfo, nodeTag[0] + "-" + nodeTag[8]);
                    }
                }
            } else if (!nodeTag[3].equals("2") && nodeTag[7].equals("false") && nodeTag[2].equals("false")) {// 不是最底层节点，并且已经选择，判断子节点的选择状况
                String ecId = nodeTag[8];
                String parentId = nodeTag[0];
                // 需要同步的人数 装入list
                List<Integer> needToAsyncPerCount = new ArrayList<>();
                needToAsyncPerCount.add(0);
                int index = Integer.parseInt(nodeTag[6]);
                // Roots are queried with "-1" as parent, matching the database's form for an
                // enterprise's top level.
                if (ecId.equals(parentId)) {
                    parentId = "-1";
                }
                findAllSonNodeToAsync(ecId, parentId, index, needToAsyncPerCount, isNeedToSetSum, nodeTag[3],
                        newSelNodeInfo);
                // Slot 10 of this row becomes the people found below it; top rows have no parent
                // link to record.
                if (isNeedToSetSum) {
                    // 设置需要同步的联系人数量
                    nodeTag[10] = "" + needToAsyncPerCount.get(0);
                    // 不是顶级 父节点
                    if (!nodeTag[1].equals("top")) {
                        String parentInfo = nodeTag[1].substring(0, nodeTag[1].lastIndexOf("-") + 1) + nodeTag[8];
                        if (parentToSons.containsKey(parentInfo)) {
                            parentToSons.put(parentInfo,
                                    parentToSons.get(parentInfo) + "," + nodeTag[0] + "-" + nodeTag[8]);
                        } else {
                            parentToSons.put(parentInfo, nodeTag[0] + "-" + nodeTag[8]);
                        }
                    }
                }
            }

            // 如果需要保存
            if (isNeedToSetSum) {
                // 记录界面上选择的节点状态
                if (nodeTag[3].equals("1")) {
                    // Partly selected rows are stored with status 1, so their children are read
                    // back from the saved selection later.
                    setSelNodeOnPage(nodeTag[0], nodeTag[8], 1);
                    newSelNodeInfo.put(nodeTag[0] + "-" + nodeTag[8], 1);
                } else if (nodeTag[3].equals("0")) {
                    // Fully selected rows also add their slot 10 count to every ancestor, so each
                    // ancestor's slot 10 holds the people expected below it.
                    setSelNodeOnPage(nodeTag[0], nodeTag[8], 0);
                    newSelNodeInfo.put(nodeTag[0] + "-" + nodeTag[8], 0);
                    // 添加所有的父级节点的总人数
                    if (!nodeTag[1].equals("top")) {
                        setAllParNeedToAsynCount(nodeTag[1], nodeTag[10]);
                    }
                }

                // The tag array is edited in place; setting it again keeps the view's tag in step
                // with the edits.
                nodeContainer.setTag(nodeTag);
            }
        }
    }

    /**
     * Adds the count to each ancestor's slot 10, following slot 1 links to the top. The index is
     * the last '-' piece, so "A-1-5" gives row 5.
     */
    private void setAllParNeedToAsynCount(String parIdAndIndex, String nodePerCount) {
        int parIndex = Integer.parseInt(parIdAndIndex.split("-")[parIdAndIndex.split("-").length - 1]);
        RelativeLayout nodeContainer = (RelativeLayout) treeContainer.getChildAt(parIndex);
        String[] nodeTag = (String[]) nodeContainer.getTag();
        int personCount = Integer.parseInt(nodeTag[10]) + Integer.parseInt(nodePerCount);
        nodeTag[10] = personCount + "";
        nodeContainer.setTag(nodeTag);
        if (!nodeTag[1].equals("top")) {
            setAllParNeedToAsynCount(nodeTag[1], nodePerCount);
        }
    }

    /**
     * Hides the check image, shows the progress bar and resets it to 0.
     */
    private void changeSelIconToProgeressBar(RelativeLayout nodeContainer) {
        ((LinearLayout) nodeContainer.findViewById(R.id.check_icon)).getChildAt(0).setVisibility(View.GONE);
        RoundProgressBar roundProgressBar = (RoundProgressBar) ((LinearLayout) nodeContainer
                .findViewById(R.id.check_icon)).getChildAt(1);
        roundProgressBar.setVisibility(View.VISIBLE);
        roundProgressBar.setProgress(0);
    }

    /**
     * Queues one row for SelectedNodeDao with the department id, enterprise id and status.
     */
    private void setSelNodeOnPage(String deptId, String ecId, int status) {
        ContentValues values = new ContentValues();
        values.put("dept_id", deptId);
        values.put("ec_id", ecId);
        values.put("status", status);
        selNodeOnPage.add(values);
    }

    /**
     * Walks the database below one department and handles every descendant of an unloaded row.
     * index is the loaded row that shows progress for them, and parStatus is that row's status,
     * where 0 forces every descendant selected. With flag true it also records order, totals,
     * parent links and statuses, and adds people to element 0 of needToAsyncPerCount.
     */
    private void findAllSonNodeToAsync(String ecId, String parentId, int index, List<Integer> needToAsyncPerCount,
                                       boolean flag, String parStatus, Map<String, Integer> newSelNodeInfo) {
        String parentIdTemp;
        if (parentId.equals("-1")) {
            parentIdTemp = ecId;
        } else {
            parentIdTemp = parentId;
        }
        // The parent key uses the ecId for a root instead of "-1", matching the "id-ecId" key of a
        // top row such as "100-100".
        String parentInfo = parentIdTemp + "-" + ecId;
        // 直属人员
        Cursor personCursor = ContactsDao.getIntance(this).queryCountPerson(ecId, parentId);
        int personCount = 0;
        if (personCursor.moveToFirst()) {
            personCount = personCursor.getInt(personCursor.getColumnIndex("count"));
        }
        if (personCursor != null) {
            personCursor.close();
        }
        // 设置直属人员
        if (personCount > 0 && (parStatus.equals("0") || (selectedNodeInfo.containsKey("A" + parentId + "-" + ecId)
                && selectedNodeInfo.get("A" + parentId + "-" + ecId) == 0))) {
            // Direct staff are synced when the loaded ancestor is fully selected, or when the
            // saved "A"+parentId key has status 0; their progress is shown on the ancestor row.
            idAndEcIdAndIndex.put("A" + parentId + "-" + ecId, index);
            if (flag) {
                setSelNodeOnPage("A" + parentId, ecId, 0);
                newSelNodeInfo.put("A" + parentId + "-" + ecId, 0);

                // add(0, …) puts the new total in front, so element 0 always holds the running sum
                // while older totals move down the list.
                needToAsyncPerCount.add(0, needToAsyncPerCount.get(0) + personCount);
                orderedIdAndEcId.put(orderedIdAndEcId.size(), "A" + parentId + "-" + ecId);
                idAndEcIdAndSum.put("A" + parentId + "-" + ecId, personCount);
                if (parentToSons.containsKey(parentInfo)) {
                    parentToSons.put(parentInfo,
                            parentToSons.get(parentInfo) + "," + "A" + parentId + "-" + ecId);
                } else {
                    parentToSons.put(parentInfo, "A" + parentId + "-" + ecId);
                }
            }
        }

        Cursor deptCursor = ContactsDao.getIntance(this).queryCountDept(ecId, parentId);
        while (deptCursor.moveToNext()) {
            String id = deptCursor.getString(deptCursor.getColumnIndex("id"));
            int subdepcount = deptCursor.getInt(deptCursor.getColumnIndex("title"));
            int personcountTemp = deptCursor.getInt(deptCursor.getColumnIndex("personcount"));
            // Descendants default to unselected; a fully selected ancestor forces 0, otherwise the
            // saved status is used.
            int nodeStatus = 2;// 未选
            if (parStatus.equals("0")) {
                nodeStatus = 0;
            } else if (selectedNodeInfo.containsKey(id + "-" + ecId)) {
                nodeStatus = selectedNodeInfo.get(id + "-" + ecId);
            }
            // Only selected or partial departments are recorded and linked under their parent key,
            // so resetAllSonNodeIndex can reach them later.
            if (flag && nodeStatus != 2) {
                setSelNodeOnPage(id, ecId, nodeStatus);
                newSelNodeInfo.put(id + "-" + ecId, nodeStatus);

                if (parentToSons.containsKey(parentInfo)) {
                    parentToSons.put(parentInfo, parentToSons.get(parentInfo) + "," + id + "-" + ecId);
                } else {
                    parentToSons.put(parentInfo, id + "-" + ecId);
                }
            }
            // 子节点还有子部门 递归
            if (subdepcount > 0) {
                // The recursion keeps the same display index and ancestor status, so even deep
                // departments report to the loaded row.
                findAllSonNodeToAsync(ecId, id, index, needToAsyncPerCount, flag, parStatus, newSelNodeInfo);
            } else {
                // Leaf departments are synced when the ancestor is fully selected or their own
                // saved status is 0.
                if (parStatus.equals("0") || (selectedNodeInfo.containsKey(id + "-" + ecId) && selectedNodeInfo.get(id + "-" + ecId) == 0)) {
                    idAndEcIdAndIndex.put(id + "-" + ecId, index);
                    if (flag) {
                        orderedIdAndEcId.put(orderedIdAndEcId.size(), id + "-" + ecId);
                        needToAsyncPerCount.add(0, needToAsyncPerCount.get(0) + personcountTemp);
                        idAndEcIdAndSum.put(id + "-" + ecId, personcountTemp);
                    }
                }

            }
        }
        if (deptCursor != null) {
            deptCursor.close();
        }
    }

    /**
     * Builds one row and inserts it at its index in treeContainer. A department with
     * subdepartments shows "N部门    M人", and one with neither subdepartments nor people still shows
     * "0人". During a sync it restores the progress bar from finished and partial counts. It also
     * wires the check click, which propagates status, and the row click, which loads or toggles
     * children.
     */
    private void addSonNode(View parentView, String deptNameStr, int subdepcount, int personcount, String id,
                            String ecId) {
        // 判断是否最后一个节点
        String isLastNode = "true";
        // 显示的子节点个数
        StringBuffer sb = new StringBuffer();
        if (subdepcount != 0) {
            isLastNode = "false";
            sb.append(subdepcount).append("部门");
            sb.append("    ");
        }
        if (personcount != 0) {
            sb.append(personcount).append("人");
        }
        // 没有子部门也没有人员时 显示0人
        if (subdepcount == 0 && personcount == 0) {
            sb.append(personcount).append("人");
        }

        // Without a parent the row is appended at the end at level 1, unselected unless saved,
        // with "top" as its parent link.
        RelativeLayout sonView = (RelativeLayout) getLayoutInflater().inflate(R.layout.tree_item, null);

        // 当前节点index
        int currentSonIndex = treeContainer.getChildCount();
        // 当前节点level
        int currentSonLevel = 1;
        // 当前节点选择情况
        int currentSonCheckedStatus = 2;
        // 当前节点的父级节点Id和Index
        String parentParamStr = "top";

        // The saved status is used first; a fully selected parent then forces 0 and an unselected
        // parent forces 2.
        if (selectedNodeInfo.get(id + "-" + ecId) != null) {
            currentSonCheckedStatus = selectedNodeInfo.get(id + "-" + ecId);
        }

        if (parentView != null) {
            String[] parentTag = (String[]) parentView.getTag();
            if (parentTag[3].equals("0")) {
                currentSonCheckedStatus = 0;
            } else if (parentTag[3].equals("2")) {
                currentSonCheckedStatus = 2;
            }
            // 获取当前子节点的level
            currentSonLevel = currentSonLevel + Integer.parseInt(parentTag[5]);
            // 获取当前子节点的parentId
            parentParamStr = parentTag[0] + "-" + parentTag[6];
            // 获取当前子节点的index 并修改父节点的sonIdAndIndex
            String sonIdAndIndex = parentTag[4];
            // The first child goes right after its parent; later children go after those already
            // listed. For a parent at 4 with children "A12-5,30-6", the next child gets 4 + 1 + 2
            // = 7 and is added to the list as "id-7".
            if (isEmpty(sonIdAndIndex)) {
                currentSonIndex = Integer.parseInt(parentTag[6]) + 1;
                parentTag[4] = id + "-" + currentSonIndex;
            } else {
                currentSonIndex = Integer.parseInt(parentTag[6]) + 1 + parentTag[4].split(",").length;
                parentTag[4] = parentTag[4] + "," + id + "-" + currentSonIndex;
            }
            // Marks the parent as loaded, so the next tap toggles visibility instead of loading
            // again.
            parentTag[2] = "true";
            parentView.setTag(parentTag);// 如果创建的是子节点 那么刷新其父节点的数据
        }
        // Any row created selected or partial lights the sync button.
        if (currentSonCheckedStatus == 0 || currentSonCheckedStatus == 1) {
            if (!isChecked) {
                findViewById(R.id.async_to_local).setBackgroundResource(R.color.more_asyn_company_user_sel_bgColor);
                isChecked = true;
            }

        }
        /** 0=id，1=父节点Id和Index，2=是否已加载子节点，3=选中状态，4=所有子节点Id和index，5=level，6=当前节点index，7=是否是最后一个节点，8=ecId */
        /** 9=该节点联系人人数，10=需要同步的联系人人数，11=已经完成的联系人数 */
        String[] tag = new String[12];
        tag[0] = id;
        tag[1] = parentParamStr;
        tag[2] = "false";
        tag[3] = currentSonCheckedStatus + "";
        tag[4] = "";
        tag[5] = currentSonLevel + "";
        tag[6] = currentSonIndex + "";
        tag[7] = isLastNode;
        tag[8] = ecId;
        tag[9] = personcount + "";
        // Slot 10 (people expected) and slot 11 (people done) start at 0 and are filled during a
        // sync.
        tag[10] = "0";
        tag[11] = "0";

        // Inserting at this index pushes later rows down one place; processNewNodeInfo calls
        // resetIndex afterwards to fix their stored indexes.
        treeContainer.addView(sonView, currentSonIndex);
        // 设置子节点的checkbox的选择情况
        if (currentSonCheckedStatus == 0) {
            ((ImageView) ((LinearLayout) sonView.findViewById(R.id.check_icon)).getChildAt(0))
                    .setImageResource(R.drawable.btn_tree_item_check_click);
        } else if (currentSonCheckedStatus == 1) {
            ((ImageView) ((LinearLayout) sonView.findViewById(R.id.check_icon)).getChildAt(0))
                    .setImageResource(R.drawable.btn_tree_item_check_click2);
        }

        // 正在同步时，已选择的节点显示进度条
        if ((currentSonCheckedStatus == 0 || currentSonCheckedStatus == 1) && DownLoadService.isAsyncData) {

            ((LinearLayout) sonView.findViewById(R.id.check_icon)).getChildAt(0).setVisibility(View.GONE);
            ((LinearLayout) sonView.findViewById(R.id.check_icon)).getChildAt(1).setVisibility(View.VISIBLE);

            // 如果是最底层节点，那么它的index就是自己
            if (isLastNode.equals("true")) {
                // A fully selected leaf created mid-sync becomes the display row for its own key
                // and expects its own head count.
                if (currentSonCheckedStatus == 0) {
                    idAndEcIdAndIndex.put(id + "-" + ecId, currentSonIndex);
                    tag[10] = personcount + "";
                }
                // A finished key shows 100%; a partial one shows its count over slot 10, for
                // example 4 of 10 gives 40.
                if (asyncedDeptIdAndEcId.contains(id + "-" + ecId)) {
                    ((RoundProgressBar) ((LinearLayout) sonView.findViewById(R.id.check_icon)).getChildAt(1))
                            .setProgress(100);
                    tag[11] = personcount + "";
                } else if (asyncingNode.containsKey(id + "-" + ecId)) {
                    float sum = Integer.parseInt(tag[10]);
                    int count = asyncingNode.get(id + "-" + ecId);
                    int progress = Integer.parseInt(new BigDecimal((float) count / sum * 100).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
                    ((RoundProgressBar) ((LinearLayout) sonView.findViewById(R.id.check_icon)).getChildAt(1))
                            .setProgress(progress);
                    tag[11] = count + "";
                }
            } else {
                // 重排所有节点Index
                Map<Integer, Integer> sumMap = new HashMap<Integer, Integer>();
                Map<Integer, Integer> countMap = new HashMap<Integer, Integer>();
                sumMap.put(0, 0);
                countMap.put(0, 0);
                resetAllSonNodeIndex(id + "-" + ecId, currentSonIndex, sumMap, countMap);
                int sum = sumMap.get(0);
                int count = countMap.get(0);
                if (sum > 0) {
                    tag[10] = sum + "";
                }
                if (count > 0) {
                    tag[11] = count + "";
                    int progress = Integer.parseInt(new BigDecimal((float) count / sum * 100).setScale(0,
                            BigDecimal.ROUND_HALF_UP).toString());
                    ((RoundProgressBar) ((LinearLayout) sonView.findViewById(R.id.check_icon)).getChildAt(1))
                            .setProgress(progress);
                }
            }

        }

        sonView.setTag(tag);
        // 设置部门名称
        ((TextView) sonView.findViewById(R.id.dept_name)).setText(deptNameStr);
        // 设置子节点个数
        ((TextView) sonView.findViewById(R.id.sub_count)).setText(sb.toString());
        // 设置选项的显示边距
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Indents by level: 120 px for level 1 plus 90 px per extra level, through px2dp.
        params.leftMargin = CommonMethod.px2dp(this, firstMarginLeft + stepMarginLeft * (currentSonLevel - 1));
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        sonView.findViewById(R.id.check_icon).setLayoutParams(params);
        // 如果是最后的节点，将显示收缩的标志左箭头设置不可见
        if (isLastNode.equals("true")) {
            // Leaves have no children, so the expand arrow is hidden.
            sonView.findViewById(R.id.down_arrow).setVisibility(View.GONE);
        }

        // 选项是否被选中
        sonView.findViewById(R.id.check_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("ResourceAsColor")
            public void onClick(View v) {
                // Check taps are ignored during a sync; otherwise status 0 becomes 2 and status 1
                // or 2 becomes 0.
                if (!DownLoadService.isAsyncData) {
                    RelativeLayout container = (RelativeLayout) v.getParent();
                    String[] strParams = (String[]) container.getTag();
                    int currentSelStatus = Integer.parseInt(strParams[3]);
                    if (currentSelStatus == 0) {
                        ((ImageView) ((LinearLayout) v).getChildAt(0))
                                .setImageResource(R.drawable.btn_tree_item_check_normal);
                        strParams[3] = 2 + "";
                    } else {
                        ((ImageView) ((LinearLayout) v).getChildAt(0))
                                .setImageResource(R.drawable.btn_tree_item_check_click);
                        strParams[3] = 0 + "";
                    }

                    // After the tag is updated, the new status is copied to loaded descendants and
                    // then rolled up through ancestors.
                    container.setTag(strParams);
                    // 设置其下级的状态
                    setCheckStatusDown(strParams);

                    // 设置其父级的状态
                    setParentCheckStatus(strParams[1], strParams[3]);

                    // Unselecting may leave nothing selected, so all rows are rechecked; selecting
                    // always leaves at least this row selected.
                    if (strParams[3].equals("2")) {//判断操作后联系人状态是否改变
                        boolean isAnyOneNodeSel = isAnyOneNodeSel();
                        if (isAnyOneNodeSel != isChecked) {
                            isChecked = isAnyOneNodeSel;
                            if (isChecked) {
                                findViewById(R.id.async_to_local).setBackgroundResource(
                                        R.color.more_asyn_company_user_sel_bgColor);
                            } else {
                                findViewById(R.id.async_to_local).setBackgroundResource(
                                        R.color.more_asyn_company_user_unsel_bgColor);
                            }
                        }
                    } else {
                        if (!isChecked) {
                            findViewById(R.id.async_to_local).setBackgroundResource(
                                    R.color.more_asyn_company_user_sel_bgColor);
                            isChecked = true;
                        }

                    }
                }
            }
        });
        // 点击每一个item时的事件
        sonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on an unloaded parent loads its children from the database under the lock,
                // because inserting rows moves indexes the receiver uses. A tap on a loaded parent
                // hides all descendants if any child is visible, otherwise it shows only the
                // direct children. Leaves do nothing.
                String[] strParams = (String[]) v.getTag();
                if (strParams[2].equals("false") && strParams[7].equals("false")) {// 点击了节点
                    synchronized (ASYNC_USER_RECEIVER) {
                        String ecId = strParams[8];
                        String parentId;
                        // A top row's id equals its ecId, so its children are queried with parent
                        // "-1".
                        if (strParams[0].equals(strParams[8])) {
                            parentId = "-1";
                        } else {
                            parentId = strParams[0];
                        }
                        processNewNodeInfo(v, ecId, parentId);// 增加子节点
                    }
                } else if (strParams[2].equals("true") && strParams[7].equals("false")) {// 展开或收缩组内容
                    if (isOpen(strParams[4])) {
                        String[] idArr = strParams[4].split(",");
                        for (int i = 0; i < idArr.length; i++) {
                            hideSons(idArr[i]);
                        }
                    } else {
                        expandSons(strParams[4]);
                    }
                }
            }
        });
    }

    /**
     * Follows parentToSons from parentInfo down, pointing every tracked descendant key at index.
     * When sumMap is given, it also totals each key's expected count and its done count (full for
     * finished keys, the partial count for keys in progress). A son is also looked up as a parent
     * key, which is how deeper levels are reached.
     */
    private void resetAllSonNodeIndex(String parentInfo, int index, Map<Integer, Integer> sumMap,
                                      Map<Integer, Integer> countMap) {
        if (parentToSons.containsKey(parentInfo)) {
            String[] sons = parentToSons.get(parentInfo).split(",");
            for (String son : sons) {
                if (idAndEcIdAndIndex.containsKey(son)) {
                    idAndEcIdAndIndex.put(son, index);
                    if (sumMap != null) {
                        int sum = sumMap.get(0) + idAndEcIdAndSum.get(son);
                        sumMap.put(0, sum);
                        if (asyncedDeptIdAndEcId.contains(son)) {
                            countMap.put(0, countMap.get(0) + idAndEcIdAndSum.get(son));
                        } else if (asyncingNode.containsKey(son)) {
                            countMap.put(0, countMap.get(0) + asyncingNode.get(son));
                        }
                    }

                }
                if (parentToSons.containsKey(son)) {
                    resetAllSonNodeIndex(son, index, sumMap, countMap);
                }

            }
        }
    }

    /**
     * Returns true at the first row whose status is not 2, false when no rows exist.
     */
    private boolean isAnyOneNodeSel() {
        boolean flag = false;
        for (int i = 0; i < treeContainer.getChildCount(); i++) {
            RelativeLayout nodeContainer = (RelativeLayout) treeContainer.getChildAt(i);
            String[] nodeTag = (String[]) nodeContainer.getTag();
            if (!nodeTag[3].equals("2")) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    private void processNewNodeInfo(View v, String ecId, String parentId) {
        // Adds a direct staff row (id "A"+parentId) when the department has people of its own,
        // then one row per child department, all placed right after the tapped row. resetIndex
        // then shifts the stored indexes of the rows that follow by the number added. For a root,
        // parentId is "-1", so the staff row's id is "A-1".
        int nodeSum = 0;
        int currentSonIndex = Integer.parseInt(((String[]) v.getTag())[6]);
        // 统计 直属人员
        Cursor personCursor = ContactsDao.getIntance(this).queryCountPerson(ecId, parentId);
        int personCount = 0;
        if (personCursor.moveToFirst()) {
            personCount = personCursor.getInt(personCursor.getColumnIndex("count"));
        }
        if (personCursor != null) {
            personCursor.close();
        }
        // 设置 直属人员
        if (personCount > 0) {
            addSonNode(v, "直属人员", 0, personCount, "A" + parentId, ecId);
            nodeSum++;
        }

        // 统计 子节点
        Cursor deptCursor = ContactsDao.getIntance(this).queryCountDept(ecId, parentId);
        while (deptCursor.moveToNext()) {
            String id = deptCursor.getString(deptCursor.getColumnIndex("id"));
            String name = deptCursor.getString(deptCursor.getColumnIndex("name"));
            int subdepcount = deptCursor.getInt(deptCursor.getColumnIndex("title"));
            int personcount = deptCursor.getInt(deptCursor.getColumnIndex("personcount"));
            addSonNode(v, name, subdepcount, personcount, id, ecId);
            nodeSum++;
        }
        if (deptCursor != null) {
            deptCursor.close();
        }
        // 重新排序
        resetIndex(currentSonIndex, nodeSum);
    }

    /**
     * Recomputes the parent's status after one child changed, then repeats with the parent's new
     * status up to the top. A partial child makes the parent partial. From full, an unselected
     * child gives 2 if it is the only child or all children are 2, otherwise 1. From partial, an
     * only child's status is copied, and otherwise all 0 gives 0 and all 2 gives 2. From
     * unselected, a selected child gives 0 if it is the only child, otherwise 1.
     */
    private void setParentCheckStatus(String parIdAndIndex, String curNodeStatus) {
        if (!parIdAndIndex.equals("top")) {
            String[] parIdAndIndexArr = parIdAndIndex.split("-");
            String[] parentTag = (String[]) treeContainer.getChildAt(Integer.parseInt(parIdAndIndexArr[parIdAndIndexArr.length - 1]))
                    .getTag();
            int parentStatus = Integer.parseInt(parentTag[3]);
            int parentResultStatus = parentStatus;
            int childStatus = Integer.parseInt(curNodeStatus);
            // The child count is the number of entries in the parent's slot 4 list.
            int parChildCount = parentTag[4].split(",").length;
            if (childStatus == 1) {
                parentResultStatus = 1;
                parentTag[3] = parentResultStatus + "";
            } else {
                if (parentStatus == 0) {
                    if (childStatus == 2) {
                        if (parChildCount == 1) {
                            parentResultStatus = 2;
                        } else if (parChildCount > 1) {
                            parentResultStatus = 1;
                            if (isChildAllUnSel(parentTag)) {
                                parentResultStatus = 2;
                            }
                        }
                    }
                } else if (parentStatus == 1) {
                    if (parChildCount == 1) {
                        parentResultStatus = childStatus;
                    } else if (parChildCount > 1) {
                        if (isChildAllSel(parentTag)) {
                            parentResultStatus = 0;
                        } else if (isChildAllUnSel(parentTag)) {
                            parentResultStatus = 2;
                        }
                    }
                } else if (parentStatus == 2) {
                    if (childStatus == 0) {
                        if (parChildCount == 1) {
                            parentResultStatus = 0;
                        } else if (parChildCount > 1) {
                            parentResultStatus = 1;
                        }
                    }
                }
            }

            parentTag[3] = parentResultStatus + "";
            treeContainer.getChildAt(Integer.parseInt(parIdAndIndexArr[parIdAndIndexArr.length - 1])).setTag(parentTag);
            ImageView image = (ImageView) ((LinearLayout) ((RelativeLayout) treeContainer
                    .getChildAt(Integer.parseInt(parIdAndIndexArr[parIdAndIndexArr.length - 1]))).findViewById(R.id.check_icon))
                    .getChildAt(0);
            if (parentResultStatus == 0) {
                image.setImageResource(R.drawable.btn_tree_item_check_click);
            } else if (parentResultStatus == 1) {
                image.setImageResource(R.drawable.btn_tree_item_check_click2);
            } else if (parentResultStatus == 2) {
                image.setImageResource(R.drawable.btn_tree_item_check_normal);
            }
            // Slot 1 of the parent leads to the grandparent; a "top" link ends the recursion.
            setParentCheckStatus(parentTag[1], parentResultStatus + "");
        }
    }

    /**
     * Looks up each child by the index after the last '-' of its list entry and stops at the first
     * child not 2.
     */
    private boolean isChildAllUnSel(String[] parentTag) {
        boolean flag = true;
        String[] ss = parentTag[4].split(",");
        for (String s : ss) {
            String[] idAndIndexArr = s.split("-");
            String[] tag = (String[]) treeContainer.getChildAt(Integer.parseInt(idAndIndexArr[idAndIndexArr.length - 1]))
                    .getTag();
            if (!tag[3].equals("2")) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    /**
     * Same walk as isChildAllUnSel, stopping at the first child whose status is not 0.
     */
    private boolean isChildAllSel(String[] parentTag) {
        boolean flag = true;
        String[] ss = parentTag[4].split(",");
        for (String s : ss) {
            String[] idAndIndexArr = s.split("-");
            String[] tag = (String[]) treeContainer.getChildAt(Integer.parseInt(idAndIndexArr[idAndIndexArr.length - 1]))
                    .getTag();
            if (!tag[3].equals("0")) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    /**
     * Copies this row's status to all loaded descendants. Children not yet loaded get their status
     * in addSonNode, from the saved selection, or forced to 0 under a fully selected parent and to
     * 2 under an unselected one.
     */
    private void setCheckStatusDown(String[] curNodeTag) {
        int curStatus = Integer.parseInt(curNodeTag[3]);
        // Slot 2 is "true" only when child rows exist, so rows with nothing loaded end the
        // recursion.
        if (curNodeTag[2].equals("true")) {
            String[] sons = curNodeTag[4].split(",");
            for (String s : sons) {
                String[] idAndIndexArr = s.split("-");
                RelativeLayout container = (RelativeLayout) treeContainer
                        .getChildAt(Integer.parseInt(idAndIndexArr[idAndIndexArr.length - 1]));
                ImageView image = (ImageView) ((LinearLayout) container.findViewById(R.id.check_icon)).getChildAt(0);
                if (curStatus == 0) {
                    image.setImageResource(R.drawable.btn_tree_item_check_click);
                } else if (curStatus == 1) {
                    image.setImageResource(R.drawable.btn_tree_item_check_click2);
                } else if (curStatus == 2) {
                    image.setImageResource(R.drawable.btn_tree_item_check_normal);
                }
                String[] tags = (String[]) container.getTag();
                tags[3] = curNodeTag[3];
                container.setTag(tags);
                if (tags[2].equals("true")) {
                    setCheckStatusDown(tags);
                }
            }
        }
    }

    /**
     * Logs each row's name, index, id, ecId, parent link and child list under the "test" tag.
     */
    private void print() {
        for (int i = 0; i < treeContainer.getChildCount(); i++) {
            RelativeLayout parent = (RelativeLayout) treeContainer.getChildAt(i);
            String[] tagSys = (String[]) parent.getTag();
            String deptName = ((TextView) parent.findViewById(R.id.dept_name)).getText().toString();
            String s = tagSys[0];
            String s1 = tagSys[6];
            String sonIdAndIndexSys = tagSys[4];
            String sonIdAndIndexSysTemp = "";
            if (tagSys[2].equals("true")) {
                String[] sonIdAndIndexSysArr = sonIdAndIndexSys.split(",");
                for (int r = 0; r < sonIdAndIndexSysArr.length; r++) {
                    sonIdAndIndexSysTemp = sonIdAndIndexSysTemp + "," + sonIdAndIndexSysArr[r];
                }
                sonIdAndIndexSysTemp.substring(1);
            }
            Log.i("test", "【节点名称】：" + deptName + "【index】：" + tagSys[6] + "【id】：" + tagSys[0] + "【ecId】：" + tagSys[8] + "【父节点】："
                    + tagSys[1] + "【子节点id】：" + tagSys[4]);

        }
    }

    /**
     * After n rows are inserted below the row at currentSonIndex, every row after them moves down
     * by n. For example, a tap at 3 adds 4 rows at 4–7, the old row 4 is now at 8, and the loop
     * starts at 8 and rewrites its slot 6 to 4 + 4 = 8. Each moved row's parent link and its
     * parent's child list are refreshed, and during a sync the progress index maps are moved too.
     */
    private void resetIndex(int currentSonIndex, int nodeSum) {
        for (int i = currentSonIndex + 1 + nodeSum; i < treeContainer.getChildCount(); i++) {
            RelativeLayout currentNode = (RelativeLayout) treeContainer.getChildAt(i);
            String[] tag = (String[]) currentNode.getTag();

            int index = Integer.parseInt(tag[6]) + nodeSum;

            tag[6] = index + "";
            if (!tag[1].equals("top")) {
                // The parent's id is the text before "-"+index, and its current index is found
                // again by id and ecId, since the parent may also have moved.
                String parentIndex = tag[1].split("-")[tag[1].split("-").length - 1];
                String parentId = tag[1].substring(0, tag[1].indexOf("-" + parentIndex));
                String parIndex = getNodeParentInfo(parentId, tag[8]);
                tag[1] = parentId + "-" + parIndex;

                resetParentTag(tag[1], tag[0], tag[6]);
            }
            currentNode.setTag(tag);

            // Only during a sync do the index maps matter, both for this row's own key and for the
            // descendants it displays.
            if (DownLoadService.isAsyncData) {
                String idAndEcId = tag[0] + "-" + tag[8];
                if (idAndEcIdAndIndex.containsKey(idAndEcId)) {
                    idAndEcIdAndIndex.put(idAndEcId, index);
                }
                if (selectedNodeInfo.containsKey(idAndEcId)) {
                    resetAllSonNodeIndex(idAndEcId, index, null, null);
                }
            }
        }
    }

    /**
     * Matches on both id and ecId, because department ids can repeat across enterprises; returns
     * "" when no row matches.
     */
    private String getNodeParentInfo(String id, String ecId) {
        String parIndex = "";
        for (int i = 0; i < treeContainer.getChildCount(); i++) {
            String[] parentTag = (String[]) treeContainer.getChildAt(i).getTag();
            if (parentTag[0].equals(id) && parentTag[8].equals(ecId)) {
                parIndex = parentTag[6];
                break;
            }
        }
        return parIndex;
    }

    /**
     * Rewrites the entry for curId in the parent's child list with its new position, then repeats
     * for the parent inside the grandparent. The split is at the last '-', so ids containing '-'
     * such as "A-1" stay whole.
     */
    private void resetParentTag(String cuParIdAndINdex, String curId, String curPosition) {
        String curParentId = cuParIdAndINdex.substring(0, cuParIdAndINdex.lastIndexOf("-"));
        String curParentIndex = cuParIdAndINdex.substring(cuParIdAndINdex.lastIndexOf("-") + 1);
        String[] parentTag = (String[]) treeContainer.getChildAt(Integer.parseInt(curParentIndex)).getTag();
        String[] sonIdAndIndexArr = parentTag[4].split(",");
        String parentTagTemp = "";
        for (int i = 0; i < sonIdAndIndexArr.length; i++) {
            if (sonIdAndIndexArr[i].substring(0, sonIdAndIndexArr[i].lastIndexOf("-")).equals(curId)) {
                parentTagTemp = parentTagTemp + "," + curId + "-" + curPosition;
            } else {
                parentTagTemp = parentTagTemp + "," + sonIdAndIndexArr[i];
            }
        }
        parentTag[4] = parentTagTemp.substring(1);
        treeContainer.getChildAt(Integer.parseInt(curParentIndex)).setTag(parentTag);
        if (!parentTag[1].equals("top")) {
            resetParentTag(parentTag[1], curParentId, curParentIndex);
        }
    }

    /**
     * True as soon as any listed child row is visible.
     */
    private boolean isOpen(String idAndIndex) {
        boolean flag = false;
        String[] idAndIndexs = idAndIndex.split(",");
        for (String s : idAndIndexs) {
            String[] temp = s.split("-");
            if (treeContainer.getChildAt(Integer.parseInt(temp[temp.length - 1])).getVisibility() == View.VISIBLE) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Shows only the listed direct children; deeper rows keep the visibility they had.
     */
    private void expandSons(String ids) {
        if (!isEmpty(ids)) {
            String[] id = ids.split(",");
            for (String s : id) {
                String[] idAndIndex = s.split("-");
                treeContainer.getChildAt(Integer.parseInt(idAndIndex[idAndIndex.length - 1])).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the row's descendants first, depth first, then the row itself.
     */
    private void hideSons(String id) {
        String[] idAndIndex = id.split("-");
        RelativeLayout son = (RelativeLayout) treeContainer.getChildAt(Integer.parseInt(idAndIndex[idAndIndex.length - 1]));
        String[] params = (String[]) son.getTag();
        if (params != null && !isEmpty(params[4])) {
            String[] sonIds = params[4].split(",");
            for (String idAndIndexTemp : sonIds) {
                hideSons(idAndIndexTemp);
            }
        }

        son.setVisibility(View.GONE);
    }

    /**
     * Treats null, empty and whitespace only text as empty.
     */
    private boolean isEmpty(String str) {
        if (str == null || str.length() <= 0 || str.trim().equals("")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The left button moves the task to the back instead of finishing, so the activity and its
     * receiver stay alive while a sync runs.
     */
    private void initActionbar() {
        initActionBar("同步助手", 0);
        setBtnLeftOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveTaskToBack(true);
            }
        });
    }

    /**
     * Unregisters the receiver registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 销毁广播
        if (mAsyncUserBroadcastReceiver != null) {
            unregisterReceiver(mAsyncUserBroadcastReceiver);
        }
    }

    /****************************** 数据校验 ********************************/
    private void sendGrouptransfer() {
        // First step of a sync: the reply arrives in handle as GROUPTRANSFER. The same timestamp
        // call is used for two parameters.
        paramaters = ParamUtils.groupTransfer(Preferences.getUserToken(this), TimeUtils.getTimeStamp(),
                TimeUtils.getTimeStamp());
        sendRequest(HttpInterface.GROUPTRANSFER, false, "");
    }

    /**
     * Sends each local enterprise id with its EC_DATA_VERSION, so the server can tell whether any
     * enterprise has newer data; the reply arrives in handle as DATATRANSFER.
     */
    private void getContactData() {

        JSONArray dataArr = new JSONArray();
        GroupDao groupDao = GroupDao.getIntance(this);
        Cursor cursor = groupDao.queryGroupAll();
        int i = 0;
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
        if (cursor != null) {
            cursor.close();
        }
        paramaters = ParamUtils.dataTransfer(Preferences.getUserToken(this), TimeUtils.getTimeStamp(),
                Preferences.getGroupId(this), dataArr.toString());
        sendRequest(HttpInterface.DATATRANSFER, false, "加载中...");
    }

    @Override
    public void handle(HttpInterface httpInterface, String data) throws JSONException {
        // GROUPTRANSFER goes on only when the reply's groupId equals the stored one and the local
        // and server enterprise id lists contain each other. The two loops check containment in
        // both directions, so any extra or missing id shows the alert and stops.
        super.handle(httpInterface, data);
        switch (httpInterface) {
            case GROUPTRANSFER:

                GroupDao groupDao = GroupDao.getIntance(this);
                JSONObject object = new JSONObject(data);
                String groupId = object.getString("groupId");
                if (groupId.equals(Preferences.getGroupId(this))) {
                    List<String> dataEcIds = groupDao.getEcIdList();
                    List<String> serverEcIds = new ArrayList<String>();
                    Map<String, Group> dataBaseData = new LinkedHashMap<String, Group>();
                    Map<String, Group> serverData = new LinkedHashMap<String, Group>();
                    Cursor dataCursor = groupDao.getGroupInfo();
                    while (dataCursor.moveToNext()) {
                        String ecId = dataCursor.getString(dataCursor.getColumnIndex("EC_ID"));
                        String ecLogo = dataCursor.getString(dataCursor.getColumnIndex("EC_LOGO"));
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
                        serverEcIds.add(ecId);
                        serverData.put(ecId, g);
                    }
                    for (String dataId : dataEcIds) {
                        if (!serverEcIds.contains(dataId)) {
                            showAlert();
                            return;
                        }
                    }

                    for (String ecId : serverEcIds) {
                        if (!dataEcIds.contains(ecId)) {
                            showAlert();
                            return;
                        }
                    }
                    getContactData();
                } else {// 群组不一致
                    showAlert();
                }
                break;
            case DATATRANSFER:
                JSONObject dataTransfer = new JSONObject(data);
                // An empty data array means the local copy is current. The static sync flag is set
                // before the worker starts, because saveDataToLocal stops as soon as it sees the
                // flag cleared.
                if (dataTransfer.getJSONArray("data").length() <= 0) {// 没有新数据
                    DownLoadService.isAsyncData = true;
                    changeAllSelNodeIcon();
                    LinearLayout async_to_local = (LinearLayout) findViewById(R.id.async_to_local);
                    async_to_local.setBackgroundColor(getResources().getColor(R.color.more_asyn_company_user_unsel_bgColor));
                    ((TextView) async_to_local.getChildAt(0)).setText("正在同步联系人（双击取消同步）");

                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Long startTime = System.currentTimeMillis();
                            saveDataToLocal();
                            Log.i("temp", "【总耗时】:" + (System.currentTimeMillis() - startTime) / 1000 + "s");
                        }
                    }.start();
                } else {
                    showAlert();
                }
                break;
            default:
                break;
        }
    }

    private void showAlert() {
        Toast.makeText(this, "有新数据，请先更新数据!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Time of the last single click on the sync button during a sync, for the 1000 ms double click
     * check.
     */
    private long lastTimeClick = 0L;

    /**
     * The back key also moves the task to the back, keeping the sync and its progress display
     * alive; other keys use the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    class AsyncUserBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Takes the same lock as saveDataToLocal's rebuild and the row expand handler, so
            // index maps and row positions stay in step. An "all" or "error" intent ends the run:
            // it restores check icons, resets the button and clears the sync flag. A "part" intent
            // updates one key's progress.
            synchronized (ASYNC_USER_RECEIVER) {
                if (intent.getAction().equals(ASYNC_USER_RECEIVER)) {
                    String type = intent.getStringExtra("type");
                    if (type.equals("all") || type.equals("error")) {
                        asyncedDeptIdAndEcId.clear();
                        boolean isInterrupt = intent.getBooleanExtra("isInterrupt", false);
                        if (isInterrupt) {
                            if (mDialogFragment != null) {
                                mDialogFragment.dismissAllowingStateLoss();
                            }
                            // After an interrupt the selection is still on the page, so the button
                            // is marked usable again.
                            isChecked = true;
                        }

                        hideAllProgress();
                        LinearLayout async_to_local = (LinearLayout) findViewById(R.id.async_to_local);
                        ((TextView) async_to_local.getChildAt(0)).setText("立即同步到手机");
                        async_to_local.setBackgroundColor(getResources().getColor(R.color.more_asyn_company_user_sel_bgColor));
                        if (type.equals("error")) {
                            Toast.makeText(MoreAsynCompanyUserActivity.this, "同步出现错误", Toast.LENGTH_SHORT).show();
                        } else if (isInterrupt) {
                            Toast.makeText(MoreAsynCompanyUserActivity.this, "同步中断", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MoreAsynCompanyUserActivity.this, "联系人同步成功", Toast.LENGTH_SHORT).show();
                        }
                        DownLoadService.isAsyncData = false;
                        // Tells MainTabActivity to reload local contacts after any finished,
                        // failed or interrupted run.
                        if (!MainTabActivity.isNeedToRefreshLocalPerson) {
                            MainTabActivity.isNeedToRefreshLocalPerson = true;
                        }

                    } else {
                        // A key not in idAndEcIdAndIndex has no row showing it, so its progress is
                        // ignored.
                        final String idAndEcId = intent.getStringExtra("idAndEcId");
                        int count = intent.getIntExtra("count", 0);
                        intent.getIntExtra("allCount", 0);
                        if (idAndEcIdAndIndex.containsKey(idAndEcId)) {
                            String ecId = idAndEcId.substring(idAndEcId.lastIndexOf("-") + 1);
                            int index = idAndEcIdAndIndex.get(idAndEcId);
                            RelativeLayout nodeContainer = (RelativeLayout) treeContainer.getChildAt(index);
                            final String[] nodeTags = (String[]) nodeContainer.getTag();
                            RoundProgressBar progressBar = (RoundProgressBar) ((LinearLayout) nodeContainer
                                    .findViewById(R.id.check_icon)).getChildAt(1);

                            // Count 0 comes only from a key with no people, which is complete at
                            // once.
                            if (count == 0) {
                                progressBar.setProgress(100);
                                asyncedDeptIdAndEcId.add(idAndEcId);
                            } else {
                                // 最底层加载进度
                                if (idAndEcIdAndSum.containsKey(idAndEcId)
                                        && idAndEcIdAndSum.get(idAndEcId) == count) {
                                    // When the count reaches the key's expected total, the key
                                    // moves from the in-progress map to the finished list.
                                    asyncingNode.remove(idAndEcId);
                                    asyncedDeptIdAndEcId.add(idAndEcId);
                                } else {
                                    asyncingNode.put(idAndEcId, count);
                                }

                                // When the row displays an ancestor's total rather than its own
                                // key, the cumulative count is turned into the people added since
                                // the last broadcast, then added to slot 11. Broadcasts come at 4,
                                // 7, 10, … and at the end, so counts above 4 map by remainder: 7
                                // and 10 give 3, a final 8 gives 1, and a final 9 gives 2. For 8
                                // people the deltas 4, 3 and 1 make slot 11 read 4, 7 and 8.
                                int olderCount = 0;
                                float sum = Integer.parseInt(nodeTags[10]);
                                olderCount = Integer.parseInt(nodeTags[11]);
                                if (sum > 0 && !idAndEcId.equals(nodeTags[0] + "-" + nodeTags[8])) {
                                    //校验步数  用于 进度条显示
                                    if (count > steps + 1 )
                                    {
                                        if (count%steps == 0)
                                        {
                                            count = 2;
                                        }else if (count%steps == 1) {
                                            count = 3;
                                        }else if (count%steps == 2) {
                                            count = 1;
                                        }
                                    }
                                    count = count + olderCount;
                                }
                                // Slot 10 can still be 0 here, so the expected count is worked out
                                // from the database and saved on the row.
                                if (sum <= 0) {
                                    List<Integer> needToAsyncPerCount = new ArrayList<>();
                                    needToAsyncPerCount.add(0);
                                    countAllPer(ecId, nodeTags[0], needToAsyncPerCount);
                                    sum = needToAsyncPerCount.get(0);
                                    nodeTags[10] = "" + needToAsyncPerCount.get(0);
                                    nodeContainer.setTag(nodeTags);
                                }
                                // Rounded half up, so 7 of 8 (87.5) shows 88.
                                int progress = Integer.parseInt(new BigDecimal((float) count / sum * 100).setScale(0, BigDecimal.ROUND_HALF_UP)
                                        .toString());
                                progressBar.setProgress(progress);
                                nodeTags[11] = count + "";
                                nodeContainer.setTag(nodeTags);
                                if (!nodeTags[1].equals("top")) {
                                    // Ancestors receive only the increase, so each adds it to its
                                    // own done count.
                                    setParNodeProgressBar(nodeTags[1], ecId, count - olderCount);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Adds the increase to this ancestor's slot 11 and shows it against slot 10, working slot
         * 10 out from the database first when it is 0. It then moves up through slot 1 links until
         * a "top" row.
         */
        private void setParNodeProgressBar(String parNodeIdAndEcId, String ecId, int count) {
            int index = Integer.parseInt(parNodeIdAndEcId.split("-")[parNodeIdAndEcId.split("-").length - 1]);
            RelativeLayout nodeContainer = (RelativeLayout) treeContainer.getChildAt(index);
            String[] nodeTags = (String[]) nodeContainer.getTag();
            RoundProgressBar progressBar = (RoundProgressBar) ((LinearLayout) nodeContainer.findViewById(R.id.check_icon))
                    .getChildAt(1);

            float sum = Integer.parseInt(nodeTags[10]);
            if (sum <= 0) {
                // 遍历子节点统计需要同步的人数 并保存到tag上
                List<Integer> needToAsyncPerCount = new ArrayList<>();
                needToAsyncPerCount.add(0);
                String idTemp = nodeTags[0];
                countAllPer(ecId, idTemp, needToAsyncPerCount);
                sum = needToAsyncPerCount.get(0);
                nodeTags[10] = "" + needToAsyncPerCount.get(0);
                nodeContainer.setTag(nodeTags);
            }
            int curCount = Integer.parseInt(nodeTags[11]) + count;
            int progress = Integer.parseInt(new BigDecimal((float) curCount / sum * 100).setScale(0, BigDecimal.ROUND_HALF_UP)
                    .toString());
            progressBar.setProgress(progress);
            nodeTags[11] = curCount + "";
            nodeContainer.setTag(nodeTags);

            if (!nodeTags[1].equals("top")) {
                setParNodeProgressBar(nodeTags[1], ecId, count);
            }
        }

        /**
         * Finds the row with the given id and ecId, or null when no row matches.
         */
        private View getIndexByIdAndEcId(String id, String ecId) {
            View nodeContainer = null;
            for (int i = 0; i < treeContainer.getChildCount(); i++) {
                RelativeLayout child = (RelativeLayout) treeContainer.getChildAt(i);
                String[] nodeTags = (String[]) child.getTag();
                if (nodeTags[0].equals(id) && nodeTags[8].equals(ecId)) {
                    nodeContainer = child;
                    break;
                }
            }
            return nodeContainer;
        }

        /**
         * Counts the people to sync below a department using only saved statuses. A root id
         * becomes "-1" and an "A" prefix is stripped, so "A12" counts under "12". Direct staff
         * count when the "A"+id key is saved as 0. Departments with subdepartments are always
         * walked, while leaf departments count only when saved as 0. Element 0 of the list holds
         * the running total.
         */
        private void countAllPer(String ecId, String parentId, List<Integer> needToAsyncPerCount) {
            if (ecId.equals(parentId)) {
                parentId = "-1";
            }
            if (parentId.startsWith("A")) {
                parentId = parentId.substring(1);
            }
            Cursor personCursor = ContactsDao.getIntance(MoreAsynCompanyUserActivity.this).queryCountPerson(ecId,
                    parentId);
            int personCount = 0;
            if (personCursor.moveToFirst()) {
                personCount = personCursor.getInt(personCursor.getColumnIndex("count"));
            }
            if (personCursor != null) {
                personCursor.close();
            }

            String key = "A" + parentId + "-" + ecId;
            if (personCount > 0 && selectedNodeInfo.containsKey(key) && selectedNodeInfo.get(key) == 0) {
                // 添加需要同步的数量
                needToAsyncPerCount.add(0, needToAsyncPerCount.get(0) + personCount);
            }

            // 子节点
            Cursor deptCursor = ContactsDao.getIntance(MoreAsynCompanyUserActivity.this).queryCountDept(ecId, parentId);
            while (deptCursor.moveToNext()) {
                String id = deptCursor.getString(deptCursor.getColumnIndex("id"));
                int subdepcount = deptCursor.getInt(deptCursor.getColumnIndex("title"));
                int personcountSon = deptCursor.getInt(deptCursor.getColumnIndex("personcount"));
                if (subdepcount > 0) {
                    countAllPer(ecId, id, needToAsyncPerCount);
                } else if (personcountSon > 0 && selectedNodeInfo.containsKey(id + "-" + ecId)
                        && selectedNodeInfo.get(id + "-" + ecId) == 0) {
                    // 叶子节点 需要同步人的数量
                    needToAsyncPerCount.add(0, needToAsyncPerCount.get(0) + personcountSon);
                }
            }
            if (deptCursor != null) {
                deptCursor.close();
            }
        }
    }
}
