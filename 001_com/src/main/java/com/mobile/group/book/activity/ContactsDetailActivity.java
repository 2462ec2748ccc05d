/*
 * Shows one directory person's details, looked up by the "id" extra through PersonDao, and turns
 * the displayed numbers and address into call, SMS, email, chat, share, favourite and
 * save-to-contacts actions. onCreate first derives countStatus from the dual-SIM and net-call
 * preferences. Most dialling handlers then use it to choose between dialling at once, offering a
 * per-SIM popup, or also offering a net call through CallActivity. initData fills the TextViews
 * once, and later steps read values back from those views rather than from the database. A
 * full-screen overflow menu drives the favourite toggle, sharing and saveToLocal, which writes the
 * person into the system contacts provider.
 */
package com.mobile.group.book.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.bean.Avatar;
import com.mobile.group.book.database.CommonContactsDao;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.http.DownloadManagerAsync;
import com.mobile.group.book.ott.activity.ChatActivity;
import com.mobile.group.book.ott.activity.SelectContactsActivity;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.DualsimPartial;
import com.mobile.group.book.utils.FileUtils;
import com.mobile.group.book.utils.LocalContactsUtil;
import com.mobile.group.book.utils.Log;
import com.mobile.group.book.utils.ToastUtil;
import com.mobile.group.book.voip.activity.CallActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * 详细信息界面
 */
public class ContactsDetailActivity extends BaseHttpActivity implements
        DownloadManagerAsync.DownloadListener, View.OnClickListener, View.OnLongClickListener {
    /**
     * Set only after saveToLocal succeeds. Both back paths then return an empty data Intent
     * alongside RESULT_OK, so the caller can tell that a contact was saved.
     */
    private boolean localPersonIsChanged = false;
    /**
     * Taken from the launching Intent's "id" extra. It is the key for the PersonDao, ContactsDao
     * and CommonContactsDao lookups and is also the person_id passed to CallActivity.
     */
    String personId = "";
    /**
     * Full-screen overflow menu built by initPopupWindow; onClick dismisses it before handling any
     * click.
     */
    private PopupWindow popupWindow;// 菜单
    /**
     * Shared per-SIM dialling popup. It is created only when countStatus is above 1, so it stays
     * null in the single-SIM, no-net-call case. Every caller of showPopView and
     * showPopViewWithOutVoIp checks countStatus == 1 first and dials directly instead.
     */
    private PopupWindow popupWindowToPhone;// 拨号方式选择弹窗
    /**
     * Last avatar bitmap put in the header; a header tap opens it full screen only when it is
     * non-null.
     */
    private Bitmap showBitmap;
    /**
     * Data-type key passed together with personId to every CommonContactsDao query, insert and
     * delete in this activity.
     */
    private String commonContactsDataType = "1";// 常用联系人，数据类型
    /**
     * Always one more than the number of extra-number rows added by initData. addphone builds its
     * labels from it, and editShareContent loops from 2 to phoneCount to read those rows back.
     */
    private int phoneCount = 1;
    /**
     * Starts at 1 and is raised before the VIP row is added, so a value of 2 means one VIP row
     * sits in shortNumberContainer.
     */
    private int shortNumCount = 1;// VIP短号计数
    /**
     * Equals 1 + (dual SIM ? 1 : 0) + (net calls ? 2 : 0). That gives 1 for single SIM with local
     * calls only, 2 for dual SIM local, 3 for single SIM with net calls and 4 for dual SIM with
     * net calls. For example, dual SIM off and area flag 1 gives 1 + 2 = 3.
     */
    private int countStatus;// 统计“双卡+本地电话”或者“非双卡+本地电话”或者“双卡+网络电话”或者“非双卡+网络电话”状态个数
    /**
     * Content view of the overflow menu; it must exist before initCommonContacts looks up the
     * favourite item in it.
     */
    private View menuView = null;

    /**
     * The order of steps matters. countStatus must be set before the call bar and popup are
     * decided, and initData must fill the TextViews before initCallAndEmail, initImage and
     * initCommonContacts read them. initPopupWindow must also inflate menuView before
     * initCommonContacts uses it.
     */
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_contacts_detail);
        initActionBar("详细信息", 0, 0, R.drawable.btn_contacts_title_selector);
        setBtnLeftOnClickListener(this);
        setBtnRightOnClickListener(this);
        // 获取当前状态，“双卡+本地电话”或者“非双卡+本地电话”或者“非双卡+网络电话”或者“双卡+网络电话”
        initCurrentStatus();
        RelativeLayout callLayout = (RelativeLayout) findViewById(R.id.call_layout);
        // The in-app call bar is offered only when net calls are on, that is status 3 or 4.
        if (countStatus > 2) {
            callLayout.setOnClickListener(this);
        } else {
            callLayout.setVisibility(View.GONE);
        }
        findViewById(R.id.add_chat).setOnClickListener(this);
        findViewById(R.id.add_group).setOnClickListener(this);
        // getExtras() must be non-null; a launch without extras throws a NullPointerException
        // here.
        personId = getIntent().getExtras().getString("id");
        String parentId = getIntent().getExtras().getString("parentId");
        // A non-empty department path makes initData use QueryPersonInfoById and shows the path as
        // it is. An empty one makes it use QueryPersonId and take the department text from that
        // cursor's "full" column.
        String firstTitle = PersonDao.getIntance(this).getDeptNameComplete(
                personId);
        if (!StringUtils.isEmpty(parentId) && parentId.equals("-2")) {
            initData(personId, firstTitle);
        } else if (!StringUtils.isEmpty(parentId)) {
            initData(personId, firstTitle);
        } else {
            initData(personId, firstTitle);
        }
        initPopupWindow();
        initCommonContacts();
        sendMsg();
        initCallAndEmail();
        initImage(personId);
        // Status 1 always dials directly, so the dialling popup is built only for statuses 2 to 4.
        if (countStatus > 1) {
            initPhonePopupWindow();
        }
    }

    /**
     * Each of the two preferences counts as on only when it equals 1; any other value counts as
     * off.
     */
    private void initCurrentStatus() {
        // 是否是双卡
        int isDoubleSim = 1;
        if (Preferences.getDoubelSimStatus(this) == 1) {
            isDoubleSim = 2;
        }

        // 是否是网络电话
        int netCallStatus = 0;
        if (Preferences.getAreaFlag(this) == 1) {
            netCallStatus = 2;
        }
        countStatus = isDoubleSim + netCallStatus;
    }

    /**
     * MobclickAgent session tracking; the onResume and onPause calls must stay paired.
     */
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

    // 加载头像
    private void initImage(String personId) {
        // Must run after initData, because the displayed name is passed to setAvatarAuto. The
        // callback rounds the bitmap's corners by 3dp, keeps it in showBitmap for the header tap
        // and raises the shared MainTabActivity.isDownloadCompanyLogo flag.
        if (!StringUtils.isEmpty(personId)) {
            final ImageView imageView = (ImageView) findViewById(R.id.header_title);
            final TextView txtNameImage = (TextView) findViewById(R.id.name_text);

            // The name text over the header is hidden up front, whether or not an avatar arrives
            // later.
            txtNameImage.setVisibility(View.GONE);

            // 设置头像
            CommonMethod
                    .setAvatarAuto(
                            this,
                            imageView,
                            null,
                            ((TextView) findViewById(R.id.name)).getText()
                                    .toString(),
                            personId,
                            true,
                            new CommonMethod.AvatarUpdateHandler() {

                                @Override
                                public void updateAvatarOnUiThread(
                                        Bitmap b, ImageView image,
                                        boolean isLocalPhoto) {
                                    int pixels = CommonMethod.dp2px(
                                            ContactsDetailActivity.this, 3);
                                    b = CommonMethod.toRoundCorner(b, pixels);
                                    imageView.setImageBitmap(b);
                                    imageView
                                            .setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    imageView.setPadding(0, 0, 0, 3);
                                    imageView.setBackgroundColor(Color.TRANSPARENT);
                                    showBitmap = b;
                                    MainTabActivity.isDownloadCompanyLogo = true;
                                }
                            });

            // A tap on the header goes to onClick, which opens showBitmap full screen when one is
            // set.
            imageView.setOnClickListener(this);

        }
    }

    // 初始化呼叫和邮箱
    private void initCallAndEmail() {
        // Must run after initData. Each icon is shown and wired only when its TextView has text,
        // and the icon's tag carries the trimmed value. The three containers are always wired for
        // both click and long-press.
        String mobile = ((TextView) findViewById(R.id.phone)).getText()
                .toString().trim();
        String shortNumber = ((TextView) findViewById(R.id.shortPhone))
                .getText().toString().trim();
        String email = ((TextView) findViewById(R.id.mail)).getText()
                .toString().trim();
        if (!StringUtils.isEmpty(mobile)) {
            findViewById(R.id.phone_icon).setVisibility(View.VISIBLE);
            findViewById(R.id.phone_icon).setTag(mobile);
            findViewById(R.id.phone_icon).setOnClickListener(this);
        }
        if (!StringUtils.isEmpty(shortNumber)) {
            findViewById(R.id.shortPhone_icon).setVisibility(View.VISIBLE);
            findViewById(R.id.shortPhone_icon).setTag(shortNumber);
            findViewById(R.id.shortPhone_icon).setOnClickListener(this);
        }
        if (!StringUtils.isEmpty(email)) {
            findViewById(R.id.mail_icon).setVisibility(View.VISIBLE);
            findViewById(R.id.mail_icon).setTag(email);
            findViewById(R.id.mail_icon).setOnClickListener(this);
        }
        findViewById(R.id.phoneContainer).setOnClickListener(this);
        findViewById(R.id.shortNumberContainer).setOnClickListener(this);
        findViewById(R.id.morePhoneContainer).setOnClickListener(this);
        findViewById(R.id.phoneContainer).setOnLongClickListener(this);
        findViewById(R.id.shortNumberContainer).setOnLongClickListener(this);
        findViewById(R.id.morePhoneContainer).setOnLongClickListener(this);
    }

    /**
     * 绘制弹出窗体
     */
    private void initPhonePopupWindow() {
        // Picks the tooltip layout and width by countStatus. Statuses 2 and 3 use a 97dp-wide
        // tooltip, and status 4 uses a 145.6dp one with room for the extra net-call button; every
        // variant is 48dp high. Numbers are written onto the buttons by the show methods, not
        // here.
        int height = CommonMethod.dp2px(this, 48);
        View view = null;
        int width = 0;
        if (countStatus == 2) {
            // 双卡，本地电话
            view = LayoutInflater.from(this).inflate(R.layout.tooltip_2, null);
            width = CommonMethod.dp2px(this, 97);
        } else if (countStatus == 3) {
            // 非双卡，VoIP电话
            view = LayoutInflater.from(this).inflate(R.layout.tooltip_3, null);
            width = CommonMethod.dp2px(this, 97);
        } else if (countStatus == 4) {
            // 双卡，VoIP电话
            view = LayoutInflater.from(this).inflate(R.layout.tooltip_4, null);
            width = CommonMethod.dp2px(this, 145.6f);
        }
        popupWindowToPhone = new PopupWindow(view, width, height);
        popupWindowToPhone.setBackgroundDrawable(new BitmapDrawable());// 背景为空,才能点击外部区域，取消窗体
        popupWindowToPhone // 点击其它区域，窗体消失
                .setOutsideTouchable(true);
        // A tap on the popup's background dismisses it; the buttons themselves are routed to this
        // activity's onClick.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (popupWindowToPhone != null
                        && popupWindowToPhone.isShowing()) {
                    popupWindowToPhone.dismiss();
                }
            }
        });
    }

    /**
     * 显示PopWindow
     * 
     * @param v 弹窗定位所依附的控件
     * @param phone 手机号码
     * @param shortNumber 短号
     * @param isShortNumber 第一个按钮是否拨打短号
     */
    private void showPopView(View v, String phone, String shortNumber,
            boolean isShortNumber) {
        // Places the popup above and to the left of the anchor. x is the anchor's screen left
        // minus its width minus 5dp, or 25dp for the wider status-4 tooltip. y is the anchor's top
        // minus the popup height minus 20px. The button tags are written after showing; onClick
        // reads the number to dial from them.
        int[] point = new int[2];
        v.getLocationOnScreen(point);
        int x = 0;
        if (countStatus < 4) {
            x = point[0] - v.getWidth() - CommonMethod.dp2px(this, 5);
        } else {
            x = point[0] - v.getWidth() - CommonMethod.dp2px(this, 25);
        }
        popupWindowToPhone.showAtLocation(v, Gravity.NO_GRAVITY, x, point[1]
                - popupWindowToPhone.getHeight() - 20);
        View view = popupWindowToPhone.getContentView();
        ImageButton btn1 = (ImageButton) view.findViewById(R.id.dianhua1);
        // With isShortNumber true, both SIM buttons dial shortNumber; otherwise both dial phone.
        // The buttons differ only in the index, 0 or 1, that onClick passes to
        // DualsimPartial.dialDualSim.
        btn1.setTag(isShortNumber ? shortNumber : phone);
        btn1.setOnClickListener(ContactsDetailActivity.this);
        if (countStatus == 2) {
            ImageButton btn2 = (ImageButton) view.findViewById(R.id.dianhua2);
            btn2.setTag(!isShortNumber ? phone : shortNumber);
            btn2.setOnClickListener(ContactsDetailActivity.this);
        } else if (countStatus == 3) {
            ImageButton netPhone = (ImageButton) view
                    .findViewById(R.id.net_phone);
            // The net_phone case in onClick dials the number in this tag.
            netPhone.setTag(phone);
            netPhone.setOnClickListener(ContactsDetailActivity.this);
        } else if (countStatus == 4) {
            ImageButton btn2 = (ImageButton) view.findViewById(R.id.dianhua2);
            btn2.setTag(!isShortNumber ? phone : shortNumber);
            btn2.setOnClickListener(ContactsDetailActivity.this);
            ImageButton netPhone = (ImageButton) view
                    .findViewById(R.id.net_phone);
            // The net-call button and its separator are made visible again here, because
            // showPopViewWithOutVoIp hides them on the same shared popup.
            netPhone.setVisibility(View.VISIBLE);
            view.findViewById(R.id.net_phone_seperator).setVisibility(
                    View.VISIBLE);
            netPhone.setTag(phone);
            netPhone.setOnClickListener(ContactsDetailActivity.this);
        }
    }

    /**
     * 显示不含网络电话的PopWindow，非双卡时直接拨打
     * 
     * @param v 弹窗定位所依附的控件
     * @param phone 手机号码
     * @param shortNumber 短号
     * @param isShortNumber 第一个按钮是否拨打短号
     */
    private void showPopViewWithOutVoIp(View v, String phone,
            String shortNumber, boolean isShortNumber) {
        // Uses the same placement and SIM-button tagging as showPopView, but serves the main
        // mobile row, which is never offered a net call. With countStatus 3 there is one SIM and
        // the net-call choice is dropped, so no popup is shown and the number is dialled at once
        // with ACTION_CALL.
        int[] point = new int[2];
        v.getLocationOnScreen(point);
        int x = 0;
        if (countStatus < 4) {
            x = point[0] - v.getWidth() - CommonMethod.dp2px(this, 5);
        } else {
            x = point[0] - v.getWidth() - CommonMethod.dp2px(this, 25);
        }

        if (countStatus != 3) {
            popupWindowToPhone.showAtLocation(v, Gravity.NO_GRAVITY, x, point[1]
                    - popupWindowToPhone.getHeight() - 20);
        }
        View view = popupWindowToPhone.getContentView();
        ImageButton btn1 = (ImageButton) view.findViewById(R.id.dianhua1);
        btn1.setTag(isShortNumber ? shortNumber : phone);
        btn1.setOnClickListener(ContactsDetailActivity.this);
        if (countStatus == 2) {
            ImageButton btn2 = (ImageButton) view.findViewById(R.id.dianhua2);
            btn2.setTag(!isShortNumber ? phone : shortNumber);
            btn2.setOnClickListener(ContactsDetailActivity.this);
        } else if (countStatus == 3) {
            Uri uri = Uri.parse("tel:" + phone);
            Intent intent = new Intent(Intent.ACTION_CALL, uri);
            startActivity(intent);
        } else if (countStatus == 4) {
            ImageButton btn2 = (ImageButton) view.findViewById(R.id.dianhua2);
            btn2.setTag(!isShortNumber ? phone : shortNumber);
            btn2.setOnClickListener(ContactsDetailActivity.this);

            // Hidden on the shared popup; showPopView turns them back on for its next status-4
            // use.
            view.findViewById(R.id.net_phone_seperator).setVisibility(
                    View.GONE);

            view.findViewById(R.id.net_phone).setVisibility(View.GONE);
        }

    }

    /**
     * Builds the overflow menu once, and its items report to this activity's onClick. The popup
     * fills the screen and a tap on its background closes it, so any tap outside the items cancels
     * the menu.
     */
    private void initPopupWindow() {
        menuView = LayoutInflater.from(this).inflate(
                R.layout.popup_contacts_more, null);
        popupWindow = new PopupWindow(menuView, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());// 背景为空,才能点击外部区域，取消窗体
        popupWindow // 点击其它区域，窗体消失
                .setOutsideTouchable(true);
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });
        menuView.findViewById(R.id.addToCommonContactsClick).setOnClickListener(
                this);
        menuView.findViewById(R.id.shareToClick).setOnClickListener(this);
        menuView.findViewById(R.id.saveToLocalClick).setOnClickListener(this);
    }

    // 显示图片
    private void showDialog(Bitmap b) {
        // requestFeature has to run before setContentView, or the platform throws. The window is
        // stretched to full screen only after show(), and a tap on the image closes the dialog.
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_avatar_dialog);
        ImageView imageView = (ImageView) dialog.findViewById(R.id.image);
        imageView.setImageBitmap(b);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setBackgroundDrawableResource(R.drawable.black_color);
        window.setAttributes(lp);
    }

    /**
     * Dials directly with ACTION_CALL, which needs the CALL_PHONE permission; used for the short
     * number when countStatus is 1.
     */
    private void callShortNumber(String phone) {
        Uri uri = Uri.parse("tel:" + phone);
        Intent intent = new Intent(Intent.ACTION_CALL, uri);
        startActivity(intent);
    }

    // 发短信
    private void sendMsg() {
        // Only wires the two SMS icons. The short-number SMS icon is always made visible, and
        // onClick decides which number it texts.
        ImageView sendSms = (ImageView) findViewById(R.id.sendSms);
        sendSms.setOnClickListener(this);
        ImageView shortSendSms = (ImageView) findViewById(R.id.short_send_sms);
        shortSendSms.setVisibility(View.VISIBLE);
        shortSendSms.setOnClickListener(this);
    }

    /**
     * The back key always finishes with RESULT_OK. After a save to local contacts, an empty data
     * Intent is attached as well, so the caller can tell the two cases apart by whether data is
     * null. The super call still runs after finish().
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 是否触发按键为back键
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (localPersonIsChanged) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
            } else {
                setResult(RESULT_OK);
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With neither a mobile nor a short number, the favourite menu item is disabled. Otherwise its
     * text becomes the cancel label when the person is already a favourite. onClick later compares
     * against that exact text to choose delete or insert, so the two strings must stay identical.
     */
    private void initCommonContacts() {
        String mobile = getMobile();
        TextView commonContacts = (TextView) menuView
                .findViewById(R.id.addToCommonContactsClick);
        if (StringUtils.isEmpty(mobile)) {
            commonContacts.setEnabled(false);
        } else {
            boolean isCommonUser = CommonContactsDao.getIntance(this)
                    .isCommonUser(commonContactsDataType, personId);
            if (isCommonUser) {
                commonContacts.setText("取消常用联系人");
                findViewById(R.id.isCommon).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the trimmed mobile, else the trimmed short number, else "". The short number is only
     * present when initData matched the vId to the logged-in phone.
     */
    private String getMobile() {
        String phone = ((TextView) findViewById(R.id.phone)).getText()
                .toString().trim();
        if (StringUtils.isEmpty(phone)) {
            String shortPhone = ((TextView) findViewById(R.id.shortPhone))
                    .getText().toString().trim();
            if (!StringUtils.isEmpty(shortPhone)) {
                phone = ((TextView) findViewById(R.id.shortPhone)).getText()
                        .toString().trim();
            } else {
                phone = "";
            }
        }
        return phone;
    }

    /**
     * Reads only the first cursor row into the views; with a null or empty cursor the views keep
     * their layout defaults. Empty fields hide their rows and dividers, and the extra numbers and
     * VIP short number become rows added by addphone and addShortNumber. Returns the mobile
     * column, or "" when there is no row.
     */
    private String initData(String personId, String firstTitle) {
        Cursor cursor = null;
        String mobile = "";
        // The query depends on whether onCreate found a department path; further down, the same
        // test decides where the department text comes from.
        if (StringUtils.isEmpty(firstTitle)) {
            cursor = PersonDao.getIntance(this).QueryPersonId(personId);
        } else {
            cursor = PersonDao.getIntance(this).QueryPersonInfoById(personId);
        }
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                mobile = cursor.getString(cursor
                        .getColumnIndex("mobile"));
                String office = cursor
                        .getString(cursor.getColumnIndex("office"));
                String mail = cursor
                        .getString(cursor.getColumnIndex("mail"));
                String phone1 = cursor
                        .getString(cursor.getColumnIndex("phone1"));
                String phone2 = cursor
                        .getString(cursor.getColumnIndex("phone2"));
                String phone3 = cursor
                        .getString(cursor.getColumnIndex("phone3"));
                String short_number = cursor.getString(cursor
                        .getColumnIndex("short"));
                String vip_number = cursor
                        .getString(cursor.getColumnIndex("vipshort"));
                String vipId = cursor.getString(cursor.getColumnIndex("vId"));
                ((TextView) findViewById(R.id.name)).setText(name);
                if (title != null && title.trim().length() > 0) {
                    ((TextView) findViewById(R.id.duty)).setText(title);
                } else {
                    ((TextView) findViewById(R.id.duty)).setVisibility(View.GONE);
                }
                if (StringUtils.isEmpty(firstTitle)) {
                    ((TextView) findViewById(R.id.dep)).setText(cursor
                            .getString(cursor.getColumnIndex("full")));
                } else {
                    ((TextView) findViewById(R.id.dep)).setText(firstTitle);
                }
                ((TextView) findViewById(R.id.phone)).setText(mobile);

                // The short number is shown only when both short and vId are set and PersonDao
                // reports that the vId matches the logged-in phone. Otherwise the row and its
                // divider are hidden and the short number text stays unset, which getMobile and
                // initCallAndEmail then see as empty.
                if (!StringUtils.isEmpty(short_number)
                        && !StringUtils.isEmpty(vipId)) {
                    boolean isVIdEqualLogger = PersonDao.getIntance(this)
                            .isVIdEqualLogger(vipId,
                                    Preferences.getPhone(this));

                    if (isVIdEqualLogger) {
                        // vid与当前登录号码匹配，显示短号
                        ((TextView) findViewById(R.id.shortPhone))
                                .setText(short_number);
                    } else {
                        findViewById(R.id.short_layout).setVisibility(
                                View.GONE);
                        findViewById(R.id.short_line).setVisibility(View.GONE);
                    }
                } else {
                    findViewById(R.id.short_layout).setVisibility(View.GONE);
                    findViewById(R.id.short_line).setVisibility(View.GONE);
                }
                if (!StringUtils.isEmpty(mail)) {
                    // Lower-cased with Locale.CHINA before display, so the email intent, the
                    // clipboard copy and the share text all get the lowered address.
                    mail = mail.toLowerCase(Locale.CHINA);
                    ((TextView) findViewById(R.id.mail)).setText(mail);
                } else {
                    findViewById(R.id.mail_layout).setVisibility(View.GONE);
                    findViewById(R.id.mail_line).setVisibility(View.GONE);
                }

                String gender = cursor.getString(cursor
                        .getColumnIndex("gender"));
                final TextView tvName = (TextView) findViewById(R.id.name);
                // Only the two listed values set a tag and an icon. editShareContent reads the tag
                // back as the gender line, so any other value leaves gender out of the share.
                if (!StringUtils.isEmpty(gender)) {
                    if (gender.equals("男")) {
                        tvName.setTag(gender);
                        Drawable nav_up = getResources().getDrawable(
                                R.drawable.ic_man);
                        nav_up.setBounds(0, 0, nav_up.getMinimumWidth(),
                                nav_up.getMinimumHeight());

                        tvName.setCompoundDrawables(null, null, nav_up, null);
                    } else if (gender.equals("女")) {
                        tvName.setTag(gender);
                        Drawable nav_up = getResources().getDrawable(
                                R.drawable.ic_female);
                        nav_up.setBounds(0, 0, nav_up.getMinimumWidth(),
                                nav_up.getMinimumHeight());

                        tvName.setCompoundDrawables(null, null, nav_up, null);
                    }
                }

                // 其他号码
                if (!StringUtils.isEmpty(office)) {
                    // Each non-empty extra number gets the next phoneCount index, so labels follow
                    // the order of the non-empty values. For example, with office empty and phone1
                    // and phone2 set, phone1 gets index 1 (固定电话), phone2 gets index 2 (联系方式1), and
                    // phoneCount ends at 3.
                    addphone(mobileAppendWrap(office), phoneCount);
                    phoneCount++;
                }

                if (!StringUtils.isEmpty(phone1)) {
                    addphone(mobileAppendWrap(phone1), phoneCount);
                    phoneCount++;
                }

                if (!StringUtils.isEmpty(phone2)) {
                    addphone(mobileAppendWrap(phone2), phoneCount);
                    phoneCount++;
                }

                if (!StringUtils.isEmpty(phone3)) {
                    addphone(mobileAppendWrap(phone3), phoneCount);
                    phoneCount++;
                }

                // shortNumCount is raised before the row is added, which matches the loop from 2
                // to shortNumCount in editShareContent.
                if (!StringUtils.isEmpty(vip_number)) {
                    shortNumCount++;
                    addShortNumber(vip_number);
                }

            }
        }
        // Closed whether or not a row was read.
        if (cursor != null) {
            cursor.close();
        }
        return mobile;
    }

    /**
     * Inflates one extra-number row into morePhoneContainer. Index 1 is labelled 固定电话 and any
     * index n above 1 is labelled 联系方式(n-1). The row and its call icon dial directly when
     * countStatus is 1; otherwise they open showPopView anchored at the row's icon with no short
     * number, so both SIM buttons dial this number. The SMS icon texts the same value.
     */
    @SuppressLint("InflateParams")
    private void addphone(final String phoneNum, int i) {
        final View view = getLayoutInflater().inflate(
                R.layout.local_contacts_detail_more_options, null);
        TextView mobile_title = (TextView) view
                .findViewById(R.id.mobile_title);
        if (i == 1) {
            mobile_title.setText("固定电话");
        } else {
            mobile_title.setText("联系方式" + (i - 1));
        }
        TextView mobile = (TextView) view.findViewById(R.id.mobile);
        mobile.setText(phoneNum);

        view.findViewById(R.id.more_layout).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (countStatus == 1) {
                            // 未使用双卡
                            String phone = ((TextView) view
                                    .findViewById(R.id.mobile)).getText()
                                    .toString();
                            Uri uri = Uri.parse("tel:" + phone);
                            Intent intent = new Intent(Intent.ACTION_CALL, uri);
                            startActivity(intent);
                        } else {
                            // 使用双卡
                            showPopView(
                                    view.findViewById(R.id.office_icon),
                                    ((TextView) view.findViewById(R.id.mobile))
                                            .getText().toString(), null, false);
                        }
                    }
                });
        ImageButton sendSms = 
                (ImageButton) view.findViewById(R.id.sendSms);
        sendSms.setVisibility(View.VISIBLE);
        sendSms.setTag(phoneNum);
        sendSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = v.getTag().toString();
                CommonMethod.sendMsg(ContactsDetailActivity.this, phone);
            }
        });
        ImageButton phoneIcon = (ImageButton) view
                .findViewById(R.id.office_icon);
        phoneIcon.setVisibility(View.VISIBLE);
        phoneIcon.setTag(phoneNum);
        phoneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = v.getTag().toString();
                if (countStatus == 1) {
                    // 未使用双卡
                    Uri uri = Uri.parse("tel:" + phone);
                    Intent intent = new Intent(Intent.ACTION_CALL, uri);
                    startActivity(intent);
                } else {
                    // 使用双卡
                    showPopView(view.findViewById(R.id.office_icon), phone,
                            null, false);
                }
            }
        });
        LinearLayout container = (LinearLayout) findViewById(R.id.morePhoneContainer);
        container.addView(view);
    }

    /**
     * Adds the VIP short-number row to shortNumberContainer. A tap on the row always goes through
     * CommonMethod.call, while the icon respects countStatus. At status 1 it calls directly;
     * otherwise showPopView gets the main mobile and this short number, and
     * ContactsDao.isVipIdEqualsToLogger decides whether both SIM buttons dial the short number or
     * the mobile.
     */
    @SuppressLint("InflateParams")
    private void addShortNumber(String shortNumber) {
        View view = getLayoutInflater().inflate(
                R.layout.local_contacts_detail_more_options, null);
        TextView mobile_title = (TextView) view
                .findViewById(R.id.mobile_title);
        mobile_title.setText("VIP短号");
        TextView mobile = (TextView) view.findViewById(R.id.mobile);
        mobile.setText(shortNumber);
        view.findViewById(R.id.more_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonMethod.call(ContactsDetailActivity.this,
                        ((TextView) view.findViewById(R.id.mobile)).getText().toString());
            }
        });
        ImageButton phoneIcon = (ImageButton) view
                .findViewById(R.id.office_icon);
        phoneIcon.setVisibility(View.VISIBLE);
        phoneIcon.setTag(shortNumber);
        phoneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String shortNumber = v.getTag().toString();
                if (countStatus == 1) {
                    // 未使用双卡
                    CommonMethod.call(ContactsDetailActivity.this,
                            shortNumber);
                } else {
                    // 使用双卡
                    showPopView(
                            v,
                            ((TextView) ContactsDetailActivity.this
                                    .findViewById(R.id.phone)).getText()
                                    .toString(), shortNumber, ContactsDao
                                    .getIntance(ContactsDetailActivity.this)
                                    .isVipIdEqualsToLogger(personId,
                                            Preferences.getPhone(ContactsDetailActivity.this)));
                }
            }
        });
        LinearLayout container = (LinearLayout) findViewById(R.id.shortNumberContainer);
        container.addView(view);
    }

    // 按区号长度在号码中插入空格
    private String mobileAppendWrap(String mobile) {
        // Inserts a space after an area code judged by the first two digits: 01 or 02 means a
        // 3-digit code, 03 to 09 a 4-digit one. For example, "01012345678" gives "010 12345678"
        // and "07551234567" gives "0755 1234567". Values of 00 or 10 and up, such as "13800000000"
        // (13), come back unchanged. So does anything whose first two characters do not parse or
        // that is shorter than two characters, after a log line.
        if (StringUtils.isEmpty(mobile))
            return "";
        try {
            int temp = Integer.parseInt(mobile.substring(0, 2));
            if (temp > 0 && temp < 3) {
                return mobile.substring(0, 3) + " " + mobile.substring(3);
            } else if (temp >= 3 && temp <= 9) {
                return mobile.substring(0, 4) + " " + mobile.substring(4);
            }
        } catch (Exception e) {
            Log.e("ContactsDetailActivity", mobile + "号码格式有问题"
                    + e.getMessage());
            return mobile;
        }
        return mobile;
    }

    /**
     * Connect, progress and error callbacks do nothing; only completion updates the header.
     */
    @Override
    public void onDownloadConnect(DownloadManagerAsync manager) {
    }

    @Override
    public void onDownloadUpdate(DownloadManagerAsync manager, int total,
            int current) {
    }

    /**
     * Loads the logo file named by the response and rounds its corners by 5dp. showBitmap is
     * assigned before the null check, so a missing file leaves it null and a header tap then does
     * nothing. The MainTabActivity flag is raised either way.
     */
    @Override
    public void onDownloadComplete(DownloadManagerAsync manager,
            Avatar response, int current) {
        ImageView imageView = (ImageView) findViewById(R.id.header_title);
        Bitmap b = FileUtils.getAvatarFile(response.getEcLogo());
        showBitmap = b;
        if (b != null) {
            int pixels = CommonMethod.dp2px(this, 5);
            b = CommonMethod.toRoundCorner(b, pixels);
            imageView.setImageBitmap(b);
            imageView.setPadding(0, 0, 0, 0);
            imageView.setBackgroundColor(Color.TRANSPARENT);
            imageView.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.name_text))
                    .setVisibility(View.GONE);
        }
        MainTabActivity.isDownloadCompanyLogo = true;
    }

    @Override
    public void onDownloadError(DownloadManagerAsync manager, Exception error) {
    }

    /**
     * Single dispatcher for views registered with this activity, the overflow menu items and the
     * dialling popup buttons. It dismisses the menu first, so choosing a menu item also closes the
     * menu. The number cases branch on countStatus: 1 dials straight away, while higher values go
     * through the popups.
     */
    @Override
    public void onClick(final View v) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        switch (v.getId()) {
        case R.id.header_title:
            if (showBitmap != null) {
                showDialog(showBitmap);
            }
            break;

        // 本地电话
        case R.id.phoneContainer:
        case R.id.phone_icon:
            // The main mobile uses the popup without a net-call button; with countStatus 3, that
            // method dials at once instead.
            if (countStatus == 1) {
                // 未使用双卡
                String phone = ((TextView) findViewById(R.id.phone))
                        .getText().toString();
                Uri uri = Uri.parse("tel:" + phone);
                Intent intent = new Intent(Intent.ACTION_CALL, uri);
                startActivity(intent);
            } else {
                // 使用双卡
                showPopViewWithOutVoIp(
                        findViewById(R.id.phone_icon),
                        ((TextView) findViewById(R.id.phone)).getText()
                                .toString(), null, false);
            }

            break;
        // 发短信
        case R.id.sendSms:
            String phone = ((TextView) findViewById(R.id.phone)).getText()
                    .toString();
            CommonMethod.sendMsg(this, phone);
            break;

        // 短号
        case R.id.shortNumberContainer:
        case R.id.shortPhone_icon:
            if (countStatus == 1) {
                // 未使用双卡
                callShortNumber(((TextView) findViewById(R.id.shortPhone))
                        .getText().toString());
            } else {
                // 使用双卡
                showPopView(
                        findViewById(R.id.shortPhone_icon),
                        ((TextView) findViewById(R.id.phone)).getText()
                                .toString(),
                        ((TextView) findViewById(R.id.shortPhone)).getText()
                                .toString(), true);
            }
            break;

        // 发短信，根据vId是否与登录号码匹配选择短号或手机号
        case R.id.short_send_sms:
            // Texts the short number when ContactsDao matches the vId to the logged-in phone, and
            // the mobile otherwise. This check goes through ContactsDao, whereas initData used
            // PersonDao to decide whether to show the short number.
            boolean isVIdEqualsToLogger = ContactsDao.getIntance(this)
                    .isVIdEqualsToLogger(personId,
                            Preferences.getPhone(this));
            if (isVIdEqualsToLogger) {
                String shortMobile = ((TextView) findViewById(R.id.shortPhone))
                        .getText().toString();
                CommonMethod.sendMsg(this, shortMobile);
            } else {
                String shortMobile = ((TextView) findViewById(R.id.phone))
                        .getText().toString();
                CommonMethod.sendMsg(this, shortMobile);
            }
            break;

        // 邮箱
        case R.id.morePhoneContainer:
        case R.id.mail_icon:
            CommonMethod.sendEmail(
                    this,
                    ((TextView) findViewById(R.id.mail)).getText().toString()
                            .trim());
            break;

        // 发起聊天
        case R.id.add_chat:
            Intent intentTemp = new Intent(this, ChatActivity.class);
            String chatPhone = "";

            // A chat with the user's own logged-in number is refused with a toast, and the method
            // returns before any Intent is started.
            chatPhone = ((TextView) findViewById(R.id.phone)).getText()
                    .toString().trim();
            if (Preferences.getPhone(this).equals(chatPhone)) {
                ToastUtil.showShortToast(ContactsDetailActivity.this,
                        "不可以与本人聊天");
                return;
            }
            intentTemp.putExtra("phone", chatPhone);
            intentTemp.putExtra("phoneName",
                    ((TextView) findViewById(R.id.name)).getText().toString()
                            .trim());
            startActivity(intentTemp);
            break;

        // 拨打电话
        case R.id.call_layout:
        case R.id.net_phone:
            Intent intent = new Intent(this, CallActivity.class);
            // A net_phone button passes its tag, which showPopView set; the call bar has no tag
            // and uses the displayed mobile.
            String tel = (v.getId() == R.id.net_phone && v.getTag() != null) ? v
                    .getTag().toString() : ((TextView) findViewById(R.id.phone))
                    .getText().toString();
            String name = ((TextView) findViewById(R.id.name)).getText()
                    .toString();
            intent.putExtra("tel", tel);
            intent.putExtra("name", name);
            intent.putExtra("person_id", personId);
            // When Wi-Fi is not connected, the prepared Intent is handed to
            // CommonMethod.showWiFiTipDialog instead of being started here.
            if (!CommonMethod.isWifiConnected(this)) {
                CommonMethod.showWiFiTipDialog(this, intent);
            } else {
                startActivity(intent);
            }
            break;
        // 发起群聊
        case R.id.add_group:
            Intent addGroupIntent = new Intent(this,
                    SelectContactsActivity.class);
            // Opens the multi-select picker with this person's displayed name and mobile as
            // extras.
            addGroupIntent.putExtra("choice_mode", "multi");
            addGroupIntent.putExtra("otherName", ((TextView) findViewById(R.id.name))
            		.getText().toString());
            addGroupIntent.putExtra("otherPhone", ((TextView) findViewById(R.id.phone))
            		.getText().toString());
            startActivity(addGroupIntent);
            
            break;
        // 返回按钮
        case R.id.btn_title_left:
            // Follows the same result rule as the back key in onKeyDown.
            if (localPersonIsChanged) {
                Intent intent2 = new Intent();
                setResult(RESULT_OK, intent2);
            } else {
                setResult(RESULT_OK);
            }
            finish();
            break;
        // 保存到本地
        case R.id.saveToLocalClick:
            saveToLocal();
            break;
        // 打开菜单
        case R.id.btn_title_right:
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                // Toggles the menu under the title button, shifted 30px up from the default
                // drop-down position.
                popupWindow.showAsDropDown(v, 0, -30);
            }
            break;

        case R.id.shareToClick:
            editShareContent();
            break;
        case R.id.addToCommonContactsClick:
            // The item's current text holds the state: the cancel label deletes the favourite, and
            // any other text inserts it. After either action, MainTabActivity.isCommonUserChanged
            // is raised; nothing here clears it.
            if (((TextView) v).getText().equals("取消常用联系人")) {
                // 取消常用联系人
                CommonContactsDao.getIntance(ContactsDetailActivity.this)
                        .delete(commonContactsDataType, personId);
                ((TextView) v).setText("设为常用联系人");
                // INVISIBLE rather than GONE keeps the marker's space in the layout.
                findViewById(R.id.isCommon).setVisibility(View.INVISIBLE);
                Toast.makeText(ContactsDetailActivity.this, "取消常用联系人成功!",
                        Toast.LENGTH_SHORT).show();
            } else {
                CommonContactsDao.getIntance(ContactsDetailActivity.this)
                        .insert(commonContactsDataType, personId);
                ((TextView) v).setText("取消常用联系人");
                findViewById(R.id.isCommon).setVisibility(View.VISIBLE);
                Toast.makeText(ContactsDetailActivity.this, "设为常用联系人成功!",
                        Toast.LENGTH_SHORT).show();
            }
            // 标记常用联系人已变更
            if (!MainTabActivity.isCommonUserChanged) {
                MainTabActivity.isCommonUserChanged = true;
            }

            break;

        case R.id.dianhua1:
            // The tag holds the number chosen by showPopView or showPopViewWithOutVoIp. dianhua1
            // and dianhua2 differ only in the index, 0 or 1, passed to DualsimPartial.dialDualSim.
            String phoneNumber1 = v.getTag().toString();
            DualsimPartial.dialDualSim(this, phoneNumber1, 0);
            break;

        case R.id.dianhua2:
            String phoneNumber2 = v.getTag().toString();
            DualsimPartial.dialDualSim(this, phoneNumber2, 1);
            break;
        }
    }

    /**
     * Copies the value behind the long-pressed container with the android.text ClipboardManager
     * and shows a toast. The morePhoneContainer case copies the mail text. Returning true consumes
     * the long-press, so no click follows it.
     */
    @Override
    public boolean onLongClick(View v) {
        ClipboardManager c = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        switch (v.getId()) {
        case R.id.phoneContainer:
            c.setText(((TextView) findViewById(R.id.phone)).getText().toString());
            ToastUtil.showShortToast(this, "号码复制成功");
            break;
        case R.id.shortNumberContainer:
            c.setText(((TextView) findViewById(R.id.shortPhone)).getText()
                    .toString());
            ToastUtil.showShortToast(this, "号码复制成功");
            break;
        case R.id.morePhoneContainer:
            c.setText(((TextView) findViewById(R.id.mail)).getText().toString());
            ToastUtil.showShortToast(this, "邮箱复制成功");
            break;
        case R.id.more_layout:
            c.setText(((TextView) findViewById(R.id.mobile)).getText()
                    .toString());
            ToastUtil.showShortToast(this, "号码复制成功");
            break;
        }
        return true;
    }

    // 编辑分享内容
    private void editShareContent() {
        // Builds the share text from the displayed views, not the database, with one "label:value"
        // line per non-empty field. The system line separator is added only when text already has
        // content, so the result never starts with a blank line.
        String newLine = System.getProperty("line.separator");
        String name = ((TextView) findViewById(R.id.name))
                .getText().toString().trim();
        String mobile = ((TextView) findViewById(R.id.phone))
                .getText().toString().trim();
        String duty = ((TextView) findViewById(R.id.duty))
                .getText().toString().trim();
        String shortNumber = ((TextView) findViewById(R.id.shortPhone))
                .getText().toString().trim();
        String email = ((TextView) findViewById(R.id.mail))
                .getText().toString().trim();
        String company = "";
        String department = "";
        String depTemp = ((TextView) findViewById(R.id.dep)).getText().toString().trim();
        if (!StringUtils.isEmpty(depTemp)) {
            // The department path is split on "/": the first part becomes the company and the last
            // part the department. For example, "A/B/C" gives A and C, and a path without "/"
            // makes both the same.
            String[] dep = depTemp.split("/");
            if (dep != null && dep.length > 0) {
                company = dep[0];
                department = dep[dep.length - 1];
            }
        }
        String gender = "";
        // initData sets this tag only for the two recognised gender values, so it is null
        // otherwise.
        Object genderObj = ((TextView) findViewById(R.id.name)).getTag();
        if (genderObj != null) {
            gender = genderObj.toString().trim();
        }
        StringBuffer text = new StringBuffer();
        
        if (!StringUtils.isEmpty(name)) {
            text.append("名字:").append(name);
        }
        if (!StringUtils.isEmpty(gender)) {
            text.append(text.length() > 0 ? newLine : "").append("性别:")
                    .append(gender);
        }
        if (!StringUtils.isEmpty(company)) {
            text.append(text.length() > 0 ? newLine : "").append("单位:")
                    .append(company);
        }
        if (!StringUtils.isEmpty(department)) {
            text.append(text.length() > 0 ? newLine : "").append("部门:")
                    .append(department);
        }
        if (!StringUtils.isEmpty(duty)) {
            text.append(text.length() > 0 ? newLine : "").append("职位:")
                    .append(duty);
        }
        if (!StringUtils.isEmpty(mobile)) {
            text.append(text.length() > 0 ? newLine : "").append("手机:")
                    .append(mobile);
        }
        if (!StringUtils.isEmpty(shortNumber)) {
            text.append(text.length() > 0 ? newLine : "").append("短号:")
                    .append(shortNumber);
        }
        // Reads the VIP row back from shortNumberContainer at child index 2 and up, which requires
        // the layout to place two children ahead of the rows that addShortNumber appends. Each
        // row's number is taken as the second child of its first child. With one VIP row
        // shortNumCount is 2, so only child 2 is read.
        if (shortNumCount > 1) {
            LinearLayout container = (LinearLayout) findViewById(R.id.shortNumberContainer);
            for (int i = 2; i <= shortNumCount; i++) {
                LinearLayout childLayout = (LinearLayout) container.getChildAt(i);
                LinearLayout  secondChild = (LinearLayout) (childLayout.getChildAt(0));
                TextView temp = (TextView)(secondChild.getChildAt(1));
                String phone = temp.getText().toString();
                text.append(text.length() > 0 ? newLine : "").append(
                        "VIP短号:").append(phone);
            }
        }
        if (!StringUtils.isEmpty(email)) {
            text.append(text.length() > 0 ? newLine : "").append("邮箱:")
                    .append(email);
        }
        // Reads the extra-number rows back the same way. Child i holds the row that addphone
        // labelled with index i-1, so i = 2 gives 固定电话 and i = 3 gives 联系方式1, matching the labels
        // on screen.
        if (phoneCount > 1) {
            LinearLayout container = (LinearLayout) findViewById(R.id.morePhoneContainer);
            for (int i = 2; i <= phoneCount; i++) {
                LinearLayout childLayout = (LinearLayout) container.getChildAt(i);
                LinearLayout  secondChild = (LinearLayout)(childLayout.getChildAt(0));
                TextView temp = (TextView)(secondChild.getChildAt(1));
                String phone = temp.getText().toString();
                if (i - 1 == 1) {
                    text.append(text.length() > 0 ? newLine : "").append("固定电话").append(
                            ":").append(phone);
                } else {
                    text.append(text.length() > 0 ? newLine : "").append("联系方式").append(
                            i - 1 - 1).append(":").append(phone);
                }

            }
            
        }
        CommonMethod.shareToOther(this, text.toString(), 1);
    }

    /**
     * Copies this person into the system address book. LocalContactsUtil turns the ContactsDao row
     * into a map, and without a row nothing is saved. A stored CONTACT_ID is checked against the
     * provider's data rows: no data or a different TERMINAL_ID leads to a fresh insert, while a
     * matching TERMINAL_ID leads to a batch update.
     */
    private void saveToLocal() {
        LocalContactsUtil localContactsUtil = new LocalContactsUtil();
        // 1 获取数据库的数据
        Map<String, Object> dataMap = null;
        ContactsDao contactsDao = ContactsDao.getIntance(this);
        Cursor dataFromDB = contactsDao.getPersonInfoById(personId);
        if (dataFromDB.moveToFirst()) {
            dataMap = localContactsUtil.parseDataBaseDataToMap(dataFromDB);
        }

        if (dataFromDB != null) {
            dataFromDB.close();
        }
        if (dataMap == null) {
            return;
        }
        // 按照单位名称取分组groupId，分组不存在时创建
        String groupId = localContactsUtil.getGroupIdByName(
                getContentResolver(), dataMap.get("EC_NAME").toString());
        // The contact group is looked up by the map's EC_NAME and created only when no id comes
        // back, so repeated saves reuse the same group.
        if (StringUtils.isEmpty(groupId)) {
            groupId = localContactsUtil.getGroupIdByInsert(getContentResolver(),
                    dataMap.get("EC_NAME").toString());
        }
        try {
            // 存在contactId，可能添加过联系人，需要更新
            String contractId = null;
            if (dataMap.containsKey("CONTACT_ID")) {
                // 保存到本地，更新联系人
                contractId = dataMap.get("CONTACT_ID").toString();
                // Queries the contacts provider's data table for rows whose raw_contact_id equals
                // the stored id; an empty result means the earlier entry is no longer on the
                // device.
                Cursor sysCursor = getContentResolver().query(
                        Uri.parse("content://com.android.contacts/data"), null,
                        "raw_contact_id = ?", new String[] { contractId }, null);
                Map<String, Object> sysMap = localContactsUtil
                        .parseSysCursorToMap(sysCursor);
                if (sysCursor != null) {
                    sysCursor.close();
                }

                if (sysMap.isEmpty()) {
                    contractId = localContactsUtil.saveDataToLocalByMap(groupId,
                            dataMap, getBaseContext().getContentResolver(), "0");
                } else {
                    if (sysMap.containsKey("TERMINAL_ID")
                            && sysMap.get("TERMINAL_ID").toString()
                                    .equals(dataMap.get("TERMINAL_ID")
                                            .toString())) {
                        // 更新
                        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                        // The avatar operation is added before processMap adds the field
                        // operations, and all of them are applied together in one applyBatch call.
                        localContactsUtil.produceAvatar(ops, dataMap, sysMap);// 更新头像
                        localContactsUtil.processMap(groupId, ops, dataMap,
                                sysMap, "0");// 循环获取hashmap的数据，生成operations
                        getContentResolver().applyBatch("com.android.contacts",
                                ops);
                    } else {
                        contractId = localContactsUtil.saveDataToLocalByMap(
                                groupId, dataMap,
                                getBaseContext().getContentResolver(), "0");
                    }
                }
            } else { // 保存到本地，添加联系人
                contractId = localContactsUtil.saveDataToLocalByMap(groupId,
                        dataMap, getBaseContext().getContentResolver(), "0");
            }

            // A non-empty id is written back to ContactsDao so the next save takes the update
            // path. On the update path contractId still holds the stored id, so the same value is
            // written again.
            if (!StringUtils.isEmpty(contractId)) {
                ContentValues contactIdValues = new ContentValues();
                contactIdValues.put("CONTACT_ID", contractId);// 添加联系人成功，更新contractId
                contactsDao.updateContactId(contactIdValues, dataMap.get("id")
                        .toString());
            }
            // Reached only when neither RemoteException nor OperationApplicationException was
            // thrown. After either exception, neither the toast nor localPersonIsChanged is set.
            Toast.makeText(this, "保存名片成功!", Toast.LENGTH_SHORT).show();
            localPersonIsChanged = true;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        // Raised on every run that found a database row, including runs where one of the two
        // caught exceptions ended the save.
        if (!MainTabActivity.isNeedToRefreshLocalPerson) {
            MainTabActivity.isNeedToRefreshLocalPerson = true;
        }
    }

}
