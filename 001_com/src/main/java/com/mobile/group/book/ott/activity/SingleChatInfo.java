/*
 * Shows the details screen for a one-to-one chat with the contact whose name and number arrive as
 * the "phoneName" and "phone" extras. On creation it fills the name, looks up an avatar through a
 * fixed chain of sources, and reads the per-chat new-message notify flag. The lookup records which
 * source matched in `type`, and the avatar click later sends that value on. Clearing the history
 * deletes the stored messages. Leaving through back or the action bar returns the name and the
 * change flags to the caller with RESULT_OK.
 */
package com.mobile.group.book.ott.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.activity.BaseHttpActivity;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.ott.database.ChatGroupDao;
import com.mobile.group.book.ott.database.ChatMemberDao;
import com.mobile.group.book.ott.database.ChatMessageDao;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.FileUtils;
import com.mobile.group.book.utils.ToastUtil;

/**
 * The chat's phone number also serves as the group id for both the notify flag and the message
 * deletion.
 */
public class SingleChatInfo extends BaseHttpActivity implements View.OnClickListener {
    /**
     * `type` is a string code set by initAvatorInfo: "1" for an app-side record, "2" for a device
     * contact, "3" for no match.
     */
    private String phoneName, phone, type;
    private TextView personName;
    private ImageView avator;
    private ImageButton newInfoAlertToggle;
    private boolean isGroupNameChanged = false;
    private boolean isClearData = false;

    /*************************
     * 初始化
     ***************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_chat_info);

        // Both extras may be absent, in which case the name shows blank and every lookup uses a
        // null number.
        phoneName = getIntent().getStringExtra("phoneName");
        phone = getIntent().getStringExtra("phone");
        initActionBar();

        personName = (TextView) findViewById(R.id.person_name);
        personName.setText(phoneName);
        avator = (ImageView) findViewById(R.id.avator);
        avator.setOnClickListener(this);
        // Runs after personName and avator are bound, because the avatar helpers write into both
        // views.
        initAvatorInfo();

        findViewById(R.id.clear_chat_recorderd).setOnClickListener(this);

        newInfoAlertToggle = (ImageButton) findViewById(R.id.new_info_alert_toggle);
        newInfoAlertToggle.setOnClickListener(this);
        // The toggle's tag keeps the same boolean as its selected state, so newInfoNotication can
        // read the current value back without another database call.
        boolean status = ChatGroupDao.getIntance(SingleChatInfo.this).getNewInfoNotifyStateByGroupId(phone);
        newInfoAlertToggle.setSelected(status);
        newInfoAlertToggle.setTag(status);

        findViewById(R.id.add_person).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.avator:
                Intent intent = new Intent(this, ChatMemberDetailFragmentActivity.class);
                Bundle bundle = new Bundle();
                // Packs number and source code as "number,type", for example "12345" with type "1"
                // becomes "12345,1".
                bundle.putString("phone", new StringBuilder(String.valueOf(phone)).append(",").append(type).toString());
                bundle.putInt("launchmode", 1);
                intent.putExtras(bundle);
                // Request code 1 is matched in onActivityResult, which closes this screen whenever
                // the detail screen returns.
                startActivityForResult(intent, 1);
                break;
            case R.id.new_info_alert_toggle:
                newInfoNotication();
                break;
            case R.id.clear_chat_recorderd:
                clearRecorder();
                break;
            case R.id.add_person:
                addPerson();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // Any return from the detail screen yields result code 1889 to this screen's caller,
            // without a data intent, and this screen closes.
            setResult(1889);
            finish();
        }
    }

    /**
     * Opens multi-select contact picking, passing the current peer as "otherName"/"otherPhone";
     * nothing is read back from it.
     */
    private void addPerson() {
        Intent intent1 = new Intent(this, SelectContactsActivity.class);
        Bundle bundle1 = new Bundle();
        bundle1.putString("otherName", phoneName);
        bundle1.putString("otherPhone", phone);
        bundle1.putString("choice_mode", "multi");
        intent1.putExtras(bundle1);
        startActivity(intent1);
    }

    private void newInfoNotication() {
        boolean isNotify;
        // The tag is a Boolean, so toString gives "true" or "false"; the flag flips, e.g. a stored
        // true becomes false and the button is deselected.
        if (Boolean.parseBoolean(newInfoAlertToggle.getTag().toString())) {
            isNotify = false;
        } else {
            isNotify = true;
        }
        newInfoAlertToggle.setSelected(isNotify);
        newInfoAlertToggle.setTag(isNotify);

        // Stores the new state for this chat; the button is updated first, so the UI changes even
        // before the write.
        ChatGroupDao.getIntance(SingleChatInfo.this).setNewInfoNotifyStateByGroupId(phone, isNotify);
    }

    private void clearRecorder() {
        View view = getLayoutInflater().inflate(R.layout.more_common_use_activity_confirm, null);
        TextView prompt = (TextView) view.findViewById(R.id.prompt);
        prompt.setText("确认清空聊天记录?");
        TextView promptAppend = (TextView) view.findViewById(R.id.promptAppend);
        promptAppend.setVisibility(View.INVISIBLE);

        // The confirm label "确定" sits on the negative button and cancel on the positive one, so
        // the deleting listener is the negative one.
        AlertDialog alertDialog = new AlertDialog.Builder(this).setView(view)
                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @SuppressLint("ResourceAsColor")
                    public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                        showDialog("正在清空聊天记录...");
                        // Deletes synchronously on the UI thread between showing and dismissing
                        // the progress dialog.
                        ChatMessageDao.getIntance(SingleChatInfo.this).delChatMessageByGroupId(phone);
                        mDialogFragment.dismiss();
                        ToastUtil.showShortToast(SingleChatInfo.this, "清空完成！");
                        isClearData = true;
                    }
                }).setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                        paramAnonymousDialogInterface.dismiss();
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Loads a rounded avatar from a cached file keyed by the member's EC_ID and LOGO; the view is
     * left unchanged if the row, either field, or the file is missing.
     */
    private void initImageInfo(String EC_ID, ImageView imageview) {
        Cursor cursor = ChatMemberDao.getIntance(SingleChatInfo.this).getAvatorInfoByPhone(EC_ID);
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            String[] logoId = new String[2];
            logoId[0] = cursor.getString(cursor.getColumnIndex("EC_ID"));
            logoId[1] = cursor.getString(cursor.getColumnIndex("LOGO"));

            if (logoId != null && !StringUtils.isEmpty(logoId[0]) && !StringUtils.isEmpty(logoId[1])) {
                String filePath = FileUtils.getAvatarFilePath(logoId[0], logoId[1]);
                Bitmap bm = FileUtils.getAvatarFile(filePath);
                if (bm != null) {
                    // The corner radius is 5dp converted to pixels, so it scales with screen
                    // density.
                    int round = CommonMethod.dp2px(this, 5);
                    bm = CommonMethod.toRoundCorner(bm, round);
                    imageview.setImageBitmap(bm);
                }
            }
        }

        cursor.close();
    }

    private void initActionBar() {
        initActionBar("聊天详情", 0);
        setBtnLeftOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnParamMethod();
            }
        });
    }

    /**
     * returnParamMethod sets the result before the default back handling, so the caller receives
     * the bundle.
     */
    @Override
    public void onBackPressed() {
        returnParamMethod();
        super.onBackPressed();
    }

    /**
     * Used by both the action bar back button and the system back key, so both exits report the
     * same result.
     */
    private void returnParamMethod() {
        Bundle bundle = new Bundle();
        bundle.putString("groupName", phoneName);
        bundle.putBoolean("isGroupNameChanged", isGroupNameChanged);
        bundle.putBoolean("isClearData", isClearData);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initAvatorInfo() {
        // Called from onCreate on the UI thread, so the runnable runs at once and `type` is set
        // before any click can use it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 设置头像
                boolean isSearched = false;// 是否在其他3个表中搜到

                // The first match wins: person table, then chat members, then the device contacts,
                // then a generated default.
                Cursor c2 = PersonDao.getIntance(SingleChatInfo.this).getPersonDetailByTerminalId(phone);
                if (c2 != null && c2.getCount() > 0) {
                    isSearched = true;
                    type = "1";
                    CommonMethod.setAvatarAuto(SingleChatInfo.this, avator, personName, "", phone, true);
                }
                c2.close();

                if (!isSearched) {
                    Cursor c3 = ChatMemberDao.getIntance(SingleChatInfo.this).getPersonInfoByUsers(phone);
                    if (c3 != null && c3.getCount() > 0) {
                        isSearched = true;
                        type = "1";
                        CommonMethod.setAvatarAuto(SingleChatInfo.this, avator, personName, "", phone, true);
                    }
                    c3.close();
                }

                if (!isSearched) {
                    // Matches a contacts data row whose DATA1 equals the number and whose MIME
                    // type is a phone number; the number goes in as a bound argument.
                    Cursor c1 = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.DATA1 + " = ?"
                            + " and " + Phone.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE + "'",
                            new String[]{String.valueOf(phone)}, null);
                    if (c1 != null && c1.getCount() > 0 && c1.moveToNext()) {
                        isSearched = true;
                        type = "2";
                        String contact_id = c1.getString(c1.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                        String name = c1.getString(c1.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                        // Device contacts are drawn by contact id and display name, with the final
                        // flag false, unlike the app-side matches above.
                        CommonMethod.setAvatarAuto(SingleChatInfo.this, avator, personName, name, contact_id, false);
                    }
                    if (c1 != null) {
                        c1.close();
                    }
                }

                if (!isSearched) {
                    // No source knew the number, so a default avatar is built for it and cached.
                    type = "3";
                    Bitmap defBm = CommonMethod.getAndCacheDefaultAvatar(SingleChatInfo.this, phone, avator);
                    avator.setImageBitmap(defBm);
                }
            }
        });
    }
}
