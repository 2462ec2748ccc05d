/*
 * Shows the settings screen for the logged-in account and sends each row tap to a card,
 * common-use, about, share, update or logout action. On creation it fills the header from the
 * intent extras and starts a version check. The JSON reply, read in handle, stores the update
 * details that a later tap on the update row shows in a dialog. Logout stops the chat service and
 * clears stored data on a background thread, then sends message 605 to the handler, which reopens
 * the loading screen in a cleared task.
 */
package com.mobile.group.book.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.ott.gopush.ChatService;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseHttpActivity implements OnClickListener {

    /**
     * These five values are set together from the CHECK reply, and only when its update flag is
     * true. Until then isUpdate stays false and the update row does nothing.
     */
    private String updateString;
    private String updateUrl;
    private boolean isforce;
    private String version;
    private TextView update_desc;
    private boolean isUpdate;
    /**
     * Created in initHandler during onCreate, so it is bound to the main thread's looper. The
     * logout thread posts to it so that UI work runs back on the main thread.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // initView must run before the check is sent, because handle writes to update_desc. The
        // handler must exist before the logout button can be tapped.
        initView();
        initData();
        initHandler();
        this.check_update();
    }

    private void check_update() {
        // paramaters is an inherited field that sendRequest reads. It carries the installed
        // version code, and the reply comes back through handle as HttpInterface.CHECK.
        paramaters = ParamUtils.check_update(Utils.getVersionCode(this));
        sendRequest(HttpInterface.CHECK);
    }

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // 605: logout finished, return to the loading screen in a fresh task
                if (msg.what == 605) {
                    // Allowing state loss avoids an exception if the message arrives after the
                    // activity has saved its state.
                    if (mDialogFragment != null) {
                        mDialogFragment.dismissAllowingStateLoss();
                    }
                    Intent it = new Intent(SettingActivity.this, LoadingActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes every activity in the task, so
                    // Back cannot return to logged-in screens after logout.
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(it);
                    finish();
                }
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initData() {
        // The header is filled only when the extras contain "name". Otherwise the name view's tag
        // stays null and the card and incoming-card rows do nothing.
        if (getIntent().getExtras().containsKey("name")) {
            String name = getIntent().getExtras().getString("name");
            String mobile = getIntent().getExtras().getString("mobile");
            // The id is kept as the name view's tag instead of a field, and onClick reads it back
            // from there.
            String id = getIntent().getExtras().getString("id");

            ((TextView) findViewById(R.id.account)).setText(mobile);
            ((TextView) findViewById(R.id.name)).setText(name);
            ((TextView) findViewById(R.id.name)).setTag(id);
        }
    }

    private void initView() {
        initActionBar("设置", 0);
        setBtnLeftOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // All of these rows, including the logout button, are routed to this activity's onClick
        // switch.
        findViewById(R.id.card_layout).setOnClickListener(this);
        findViewById(R.id.incoming_card_layout).setOnClickListener(this);
        findViewById(R.id.common_layout).setOnClickListener(this);
        findViewById(R.id.about_layout).setOnClickListener(this);
        findViewById(R.id.account_layout).setOnClickListener(this);
        findViewById(R.id.btn_loginout).setOnClickListener(this);
        findViewById(R.id.shareTo).setOnClickListener(this);
        update_desc = (TextView) findViewById(R.id.update_desc);
        findViewById(R.id.update_layout).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        // The default name card is reread on every resume, so a choice made in another screen
        // shows up on return.
        TextView nameCardText = (TextView) findViewById(R.id.namecard_text);
        nameCardText.setText(Preferences.getDefaultNameCarde(SettingActivity.this));

        super.onResume();

        MobclickAgent.onResume(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.card_layout:
                // This row opens the card screen only if an id tag exists and is non-empty.
                if (((TextView) findViewById(R.id.name)).getTag() != null) {
                    String id = ((TextView) findViewById(R.id.name)).getTag().toString();
                    if (TextUtils.isEmpty(id))
                        return;
                    Bundle bundle = new Bundle();
                    bundle.putString("id", id);
                    Intent intent = new Intent(this, MoreCarteActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
            case R.id.incoming_card_layout:
                Bundle params = new Bundle();
                // This row opens only when the header was filled from the extras. It passes the
                // shown mobile, not the id.
                if (((TextView) findViewById(R.id.name)).getTag() != null) {
                    String id = ((TextView) findViewById(R.id.name)).getTag().toString();
                    // NameCardStyleFragment previews the card of extra "phone": the mobile shown in the header
                    params.putString("phone", ((TextView) findViewById(R.id.account)).getText().toString());
                    Intent temp = new Intent(this, NameCardStyleActivity.class);
                    temp.putExtras(params);
                    startActivity(temp);
                }
                break;
            case R.id.common_layout:
                Intent intent2 = new Intent(this, MoreCommonUseActivity.class);
                startActivity(intent2);
                break;
            case R.id.about_layout:
                Bundle bundle = new Bundle();
                // The about screen opens even without an id, with an empty bundle in that case.
                if (((TextView) findViewById(R.id.name)).getTag() != null) {
                    String id = ((TextView) findViewById(R.id.name)).getTag().toString();
                    bundle.putString("id", id);
                }
                Intent intent3 = new Intent(this, MoreAboutIndexActivity.class);
                intent3.putExtras(bundle);
                startActivity(intent3);
                break;
            case R.id.update_layout:
                // Taps are ignored until a CHECK reply has reported an update.
                if (isUpdate) {
                    showDialog(updateString, updateUrl, isforce, version);
                }
                break;
            case R.id.shareTo:
                String share_text = getResources().getString(R.string.share_text);
                CommonMethod.shareToOther(SettingActivity.this, share_text, 2);
                break;
            case R.id.btn_loginout: {
                LayoutInflater inflater = getLayoutInflater();
                View parent = inflater.inflate(R.layout.more_common_use_activity_confirm, null);
                TextView prompt = (TextView) parent.findViewById(R.id.prompt);
                // The prompt asks the user to confirm logout. The second prompt line is hidden but
                // keeps its space, since INVISIBLE still takes layout room.
                prompt.setText("确认注销登录?");
                TextView promptAppend = (TextView) parent.findViewById(R.id.promptAppend);
                promptAppend.setVisibility(View.INVISIBLE);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(parent);
                // Here the negative-side button, labelled "确定" (confirm), runs the logout, while
                // the positive-side button "取消" (cancel) just closes the dialog.
                builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @SuppressLint("ResourceAsColor")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog goes up first and stays until the handler receives
                        // 605.
                        showDialog("注销中...");
                        // Stopping the chat service and deleting the channel key happen on the
                        // main thread before the slower cleanup starts.
                        SettingActivity.this.stopService(new Intent(SettingActivity.this, ChatService.class));
                        Preferences.deleteChannelKey(SettingActivity.this);
                        // Login info and the contacts database are cleared off the main thread, so
                        // the UI stays responsive during the clear.
                        new Thread() {
                            public void run() {
                                Preferences.removeLoginInfo(SettingActivity.this);
                                ContactsDao.getIntance(SettingActivity.this).clearAllData();
                                Message msg = new Message();
                                msg.what = 605;
                                // The result is sent back through the handler, because starting
                                // activities and dismissing dialogs must happen on the main
                                // thread.
                                handler.sendMessage(msg);
                            }
                        }.start();
                    }
                });
                builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                break;
            }
        }

    }

    @Override
    public void handle(HttpInterface httpInterface, String result) throws JSONException {
        // The base class handles the response first, then this switch reacts only to the version
        // check.
        super.handle(httpInterface, result);
        switch (httpInterface) {
            case CHECK:
                // For example, a reply of
                // {"update":true,"info":"…","url":"…","force":false,"version":"2.1"} sets isUpdate
                // to true and stores the four values. A reply of {"update":false} reads no other
                // key. A missing key makes getBoolean or getString throw a JSONException to the
                // caller.
                JSONObject data = new JSONObject(result);
                isUpdate = data.getBoolean("update");
                if (isUpdate) {
                    update_desc.setText("有新版本，点击更新");
                    updateString = data.getString("info");
                    updateUrl = data.getString("url");
                    isforce = data.getBoolean("force");
                    version = data.getString("version");
                } else {
                    update_desc.setText("已是最新版本");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Builds the update prompt from the stored CHECK values, with the version in the title and the
     * info text as the message.
     */
    private void showDialog(String update, final String url, final boolean force, String version) {
        new AlertDialog.Builder(this)
                .setTitle("发现新版本:" + version)
                .setMessage(update)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (force) {
                            dialog.dismiss();
                        } else {
                            dialog.dismiss();
                        }
                    }
                })
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // The stored url is opened with ACTION_VIEW, so whichever app handles that
                        // link takes over the download. startActivity throws
                        // ActivityNotFoundException if no app can handle it.
                        Uri uri = Uri.parse(url);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    }
                }).show();
    }


}
