/*
 * Shows one contact from the phone's address book. onCreate queries the contacts provider's data
 * rows for the id passed in the intent and fills fixed views for the name, company, title, first
 * phone, first short number and first email, adding an extra row for each further value. Click
 * handlers then read numbers back from those views to dial, text, mail, share or copy them, and
 * the dial path depends on countStatus, which combines two preferences into a value from 1 to 4. A
 * menu popup toggles the favorite flag, shares, edits or removes the contact; edits return through
 * onActivityResult, which clears and rebuilds the views, and leaving reports through the result
 * whether anything changed.
 */
package com.mobile.group.book.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.database.CommonContactsDao;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.database.GroupDao;
import com.mobile.group.book.ott.activity.ChatActivity;
import com.mobile.group.book.ott.activity.SelectContactsActivity;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.DualsimPartial;
import com.mobile.group.book.utils.LocalContactsUtil;
import com.mobile.group.book.utils.Log;
import com.mobile.group.book.utils.ToastUtil;
import com.mobile.group.book.voip.activity.CallActivity;
import com.umeng.analytics.MobclickAgent;

// 手机本地联系人详情
public class LocalContactsDetailActivity extends BaseHttpActivity implements
        OnClickListener, OnLongClickListener {
    /**
     * Data-type key passed together with contactId to the common-contacts DAO whenever this
     * contact's favorite entry is checked, inserted or deleted.
     */
    private String commonContactsDataType = "2";// 代表手机通讯录中的联系人

    /**
     * Read from the launching intent's "id" extra in onCreate. It is the selection argument for
     * every provider query, the key for the favorite DAO, and it is returned to the caller under
     * "contactId" when something changed.
     */
    private String contactId = ""; // 当前手机通讯录中的名片id

    /**
     * Set true in onActivityResult once an edited contact has been reloaded. Together with
     * localPersonIsChanged it decides whether back and the title's left button put contactId into
     * the result.
     */
    private boolean isChange = false;// 编辑后是否已刷新

    /**
     * Set true each time the remove-from-phone menu item is tapped, whether or not the removal is
     * confirmed.
     */
    private boolean localPersonIsChanged = false;// 是否点击过从手机移除

    /**
     * Child index of the last phone row in phoneContainer. It starts at 1, so the first extra row
     * added by addphone is inserted at index 2. Loops over extra rows run from 2 up to this value,
     * and clearData counts it back down to 1.
     */
    private int phoneIndex = 1;

    /**
     * Same indexing as phoneIndex, for the extra rows addShortPhone inserts into
     * shortPhoneContainer.
     */
    private int shortPhoneIndex = 1;

    /**
     * Same indexing as phoneIndex, for the extra rows addEmail inserts into emailContainer.
     */
    private int emaiIndex = 1;

    /**
     * Request code for the edit screen opened from the menu. onActivityResult reloads only when
     * this code comes back with a non-null Intent.
     */
    public static final int REQUESTCODE = 0x202; // 本地名片 编辑

    /**
     * Inflated once by initPopupWindow and reused. aboutCarte and initCommonContacts look up menu
     * items inside it, so it must exist before they run.
     */
    private View menuView = null;
    private PopupWindow popupWindow;
    /**
     * Dial-choice popup. It is built by initPhonePopupWindow only when countStatus is above 1 and
     * shown only by showPopView, which is reached only on paths where countStatus is not 1.
     */
    private PopupWindow popupWindowToPhone;
    
    /**
     * Set in initCurrentStatus to 1 when neither preference is set, 2 for the dual-SIM status
     * only, 3 for the area flag only and 4 for both. Values 3 and 4 enable call_layout and the
     * net_phone button.
     */
    private int countStatus; // 用来标记，开启台数状态

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. initData fills the views that initCommonContacts, initCallAndEmail
        // and isNeedToShow read, and initPopupWindow must create menuView before
        // initCommonContacts and aboutCarte use it. Only the call_layout row and the dial popup
        // below depend on countStatus, so initCurrentStatus just has to run before them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_contacts_detail);
        // The id must be set before initData, which passes it as the query argument.
        contactId = getIntent().getExtras().getString("id");
        initData();
        initPopupWindow();
        initActionBar("详细信息", 0, 0, R.drawable.btn_contacts_title_selector);
        setBtnLeftOnClickListener(this);
        setBtnRightOnClickListener(this);
        // 初始化常用联系人
        initCommonContacts(this);
        // 关于名片夹
        aboutCarte();
        sendMsg();
        initCallAndEmail();
        isNeedToShow();
        //判断当前开启的卡
        initCurrentStatus();
        RelativeLayout callLayout = (RelativeLayout) findViewById(R.id.call_layout);
        // call_layout is offered only for countStatus 3 or 4, that is, when the area flag
        // preference is set.
        if(countStatus > 2){
        	callLayout.setOnClickListener(this);
        }else{
        	callLayout.setVisibility(View.GONE);
        }
        // With countStatus 1 every dial path calls directly with ACTION_CALL and never uses
        // popupWindowToPhone, so the popup is built only when there is a choice to make.
        if(countStatus > 1){
        	initPhonePopupWindow();
        }
        // Both buttons go through onClick and getPhone, which accepts only a number that passes
        // CommonMethod.isMobile.
        findViewById(R.id.add_chat).setOnClickListener(this);
        findViewById(R.id.add_group).setOnClickListener(this);
    }
    
    // 根据开启的卡台数初始化拨号选择弹窗
    private void initPhonePopupWindow(){
    	// Chooses the tooltip layout and size by countStatus: 2 and 3 use a 97 dp wide layout, 4
    	// uses one 145.6 dp wide, and all are 48 dp high. showPopView later wires only the buttons
    	// each layout is expected to hold, so its branches must match these layouts.
    	View view = null;
    	int height = CommonMethod.dp2px(this, 48);
    	int width = 0;
    	if(countStatus == 2){
    		view = LayoutInflater.from(this).inflate(R.layout.tooltip_2, null);
    		width = CommonMethod.dp2px(this, 97);
    	}else if(countStatus == 3){
    		view = LayoutInflater.from(this).inflate(R.layout.tooltip_3, null);
    		width = CommonMethod.dp2px(this, 97);
    	}else if(countStatus == 4){
    		view = LayoutInflater.from(this).inflate(R.layout.tooltip_4, null);
    		width = CommonMethod.dp2px(this,145.6f);
    	}
    	// Precondition: countStatus is 2, 3 or 4. onCreate calls this method only when it is above
    	// 1, and initCurrentStatus never produces more than 4.
    	popupWindowToPhone = new PopupWindow(view, width, height);
    	// 设置背景，不设置按返回键和touch外面无法退出
    	popupWindowToPhone.setBackgroundDrawable(new BitmapDrawable());
    	// 设置能touch外面
    	popupWindowToPhone.setOutsideTouchable(true);
    	// 点击其他地方消失
    	view.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			if (popupWindowToPhone != null && popupWindowToPhone.isShowing()) {
    				popupWindowToPhone.dismiss();
    			}
    		}
    	});
    }
    
    // v : 弹窗锚点, number : 需要拨打的号码
    private void showPopView(View v, String number){
    	// Places the popup to the left of and above the anchor. x is the anchor's screen left
    	// minus its width minus a margin; y is its screen top minus the popup height minus 20 px.
    	// Example with countStatus 2: an anchor at (600, 800) that is 48 px wide, a 5 dp margin of
    	// 10 px and a popup 96 px high give x = 600 - 48 - 10 = 542 and y = 800 - 96 - 20 = 684.
    	int[] location = new int[2];
    	v.getLocationOnScreen(location);
    	int x;
    	// 根据卡台数不同，显示位置不同
    	if(countStatus < 4){
    		int plus = CommonMethod.dp2px(this, 5);
    		x = location[0] - v.getWidth() - plus;
    	}else{
    		// The four-button layout is wider, so it is shifted further left by a 25 dp margin.
    		int plus = CommonMethod.dp2px(this, 25);
    		x = location[0] - v.getWidth() - plus;
    	}
    	popupWindowToPhone.showAtLocation(v, Gravity.NO_GRAVITY, x, location[1] - popupWindowToPhone.getHeight() - 20);
    	// Tags and listeners are set on every show, so each button carries the number of the row
    	// that opened the popup; onClick reads it back with getTag.
    	View view = popupWindowToPhone.getContentView();
    	// 这里，所有卡都要设置监听。 如果没有设置tag，这里可能会出现空指针
    	ImageButton btn1 = (ImageButton) view.findViewById(R.id.dianhua1);
    	btn1.setTag(number);
    	btn1.setOnClickListener(this);
    	// The countStatus 2 layout adds a second SIM button, 3 adds a net_phone button and 4 adds
    	// both; the first SIM button is wired for all of them.
    	if(countStatus == 2){
    		ImageButton btn2 = (ImageButton) view.findViewById(R.id.dianhua2);
    		btn2.setTag(number);
        	btn2.setOnClickListener(this);
    	}else if(countStatus == 3){
    		ImageButton netPhone = (ImageButton) view.findViewById(R.id.net_phone);
    		netPhone.setTag(number);
    		netPhone.setOnClickListener(this);
    	}else if(countStatus == 4){
    		ImageButton btn2 = (ImageButton) view.findViewById(R.id.dianhua2);
    		btn2.setTag(number);
        	btn2.setOnClickListener(this);
    		ImageButton netPhone = (ImageButton) view.findViewById(R.id.net_phone);
    		netPhone.setTag(number);
    		netPhone.setOnClickListener(this);
    	}
    }
    
    // 初始化当前开启的卡
    private void initCurrentStatus(){
    	int simStatus = 1;
    	if(Preferences.getDoubelSimStatus(this) == 1){
    		simStatus = 2;
    	}
    	int netCallStatus = 0;
    	if(Preferences.getAreaFlag(this) == 1){
    		netCallStatus = 2;
    	}
    	// Example: dual-SIM status 1 and area flag 1 give 2 + 2 = 4, and neither set gives 1 + 0 =
    	// 1. The sum can only be 1, 2, 3 or 4.
    	countStatus = simStatus + netCallStatus;
    }

    @Override
    protected void onResume() {
    	super.onResume();
		// Reports the screen to the Umeng analytics session; paired with the MobclickAgent.onPause
		// call below.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initPopupWindow() {
        // The menu fills the window and drops down under the title's right button. Its four items
        // route to onClick, which dismisses the menu before handling the item.
        menuView = LayoutInflater.from(this).inflate(
                R.layout.popup_contacts_local_more, null);
        // 设置PopWindow
        popupWindow = new PopupWindow(menuView,
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // 设置背景，不设置按返回键和touch外面无法退出
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // 设置能touch外面
        popupWindow.setOutsideTouchable(true);
        // 点击其他地方消失
        menuView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });
        menuView.findViewById(R.id.addToCommonContactsClick)
                .setOnClickListener(this);
        menuView.findViewById(R.id.shareToClick).setOnClickListener(this);
        menuView.findViewById(R.id.saveToLocalClick).setOnClickListener(this);
        menuView.findViewById(R.id.edit_contacts).setOnClickListener(this);
    }

    private void isNeedToShow() {
        // Only the first short-number and first email fields decide visibility. Extra rows live
        // inside the same containers, so they are hidden along with them. Run again after an edit,
        // so that a container hidden earlier is shown once it has content.
        if (StringUtils.isEmpty(((TextView) findViewById(R.id.shortPhone))
                .getText().toString().trim()))// 如果号码为空，则不显示短号
            findViewById(R.id.shortPhoneContainer).setVisibility(View.GONE);
        else if (findViewById(R.id.shortPhoneContainer).getVisibility() == View.GONE) {
            findViewById(R.id.shortPhoneContainer).setVisibility(View.VISIBLE);
        }

        if (StringUtils.isEmpty(((TextView) findViewById(R.id.mail))
                .getText().toString().trim()))// 如果邮箱为空，则不显示邮箱
            findViewById(R.id.emailContainer).setVisibility(View.GONE);
        else if (findViewById(R.id.emailContainer).getVisibility() == View.GONE) {
            findViewById(R.id.emailContainer).setVisibility(View.VISIBLE);
        }
    }

    private void initCallAndEmail() {
        // Reads the fixed fields initData filled, so it must run after it. Icons get listeners
        // only when their field has text, while the containers always get click and long-click
        // handlers that onClick and onLongClick dispatch by view id.
        String mobile = ((TextView) findViewById(R.id.phone)).getText()
                .toString().trim();
        String shortNumber = ((TextView) findViewById(R.id.shortPhone))
                .getText().toString().trim();
        String email = ((TextView) findViewById(R.id.mail)).getText()
                .toString().trim();
        if (!StringUtils.isEmpty(mobile))
            findViewById(R.id.phone_icon).setOnClickListener(this);
        if (!StringUtils.isEmpty(shortNumber))
            findViewById(R.id.shortPhone_icon).setOnClickListener(this);
        if (!StringUtils.isEmpty(email)) {
            // A tap on the email container reads the mail text at click time, while the mail icon
            // uses the tag initData set to the first email.
            findViewById(R.id.emailContainer).setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CommonMethod.sendEmail(
                                    LocalContactsDetailActivity.this,
                                    ((TextView) findViewById(R.id.mail))
                                            .getText().toString().trim());
                        }
                    });
            findViewById(R.id.mail_icon).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            CommonMethod.sendEmail(
                                    LocalContactsDetailActivity.this, v.getTag()
                                            .toString());
                        }
                    });
        }
        findViewById(R.id.phoneContainer).setOnClickListener(this);
        findViewById(R.id.shortPhoneContainer).setOnClickListener(this);
        findViewById(R.id.phoneContainer).setOnLongClickListener(this);
        findViewById(R.id.shortPhoneContainer).setOnLongClickListener(this);
        findViewById(R.id.emailContainer).setOnLongClickListener(this);
    }

    // 发短信
    private void sendMsg() {
        ImageView sendSms = (ImageView) findViewById(R.id.sendSms);
        // The main SMS icon texts whatever the phone field shows at tap time.
        sendSms.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = ((TextView) findViewById(R.id.phone)).getText()
                        .toString();
                CommonMethod.sendMsg(LocalContactsDetailActivity.this, mobile);
            }
        });
        ImageView shortSendSms = (ImageView) findViewById(R.id.short_sendSms);
        shortSendSms.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The short-number SMS icon texts the short number only when the DAO's
                // isVIdEqualsToLogger check on contactId and the logged-in phone passes; otherwise
                // it texts the main phone field.
                if (ContactsDao.getIntance(LocalContactsDetailActivity.this)
                        .isVIdEqualsToLogger(
                                contactId,
                                Preferences
                                        .getPhone(LocalContactsDetailActivity.this))) {
                    String mobile = ((TextView) findViewById(R.id.shortPhone))
                            .getText().toString();
                    CommonMethod
                            .sendMsg(LocalContactsDetailActivity.this, mobile);
                } else {
                    String phone = ((TextView) findViewById(R.id.phone))
                            .getText().toString();
                    CommonMethod
                            .sendMsg(LocalContactsDetailActivity.this, phone);
                }
            }
        });
    }

    // 关于名片夹
    private void aboutCarte() {
        // Tags the remove-from-phone menu item with contactId. This needs menuView from
        // initPopupWindow.
        TextView saveToLocal = (TextView) menuView
                .findViewById(R.id.saveToLocalClick);
        saveToLocal.setTag(contactId);
    }

	private String getNumbers() {
        // Collects every non-empty number shown, in this order: main phone, extra phone rows,
        // short number, extra short rows. Each is prefixed by a comma, and the leading comma is
        // dropped at the end. Example: phone 111, one extra row 222 and short number 333 build
        // ",111,222,333" and return "111,222,333"; with nothing shown the result is an empty
        // string.
        StringBuffer text = new StringBuffer();

        String mobile = ((TextView) findViewById(R.id.phone)).getText()
                .toString().trim();
        if (!StringUtils.isEmpty(mobile)) {
            text.append("," + mobile);
        }
        if (phoneIndex > 1) {
            LinearLayout container = (LinearLayout) findViewById(R.id.phoneContainer);
            for (int i = 2; i <= phoneIndex; i++) {
                // Extra rows sit at child indexes 2 to phoneIndex. The code expects each row's
                // number TextView as the second child of the row's first child layout.
                LinearLayout child = (LinearLayout) container.getChildAt(i);
                LinearLayout headChild = (LinearLayout) child.getChildAt(0);
                TextView temp = (TextView) headChild.getChildAt(1);
                String phone = temp.getText().toString();
                if (!StringUtils.isEmpty(phone)) {
                    text.append("," + phone);
                }
            }
        }

        String shortNumber = ((TextView) findViewById(R.id.shortPhone))
                .getText().toString().trim();
        if (!StringUtils.isEmpty(shortNumber)) {
            text.append("," + shortNumber);
        }

        if (shortPhoneIndex > 1) {
            LinearLayout container = (LinearLayout) findViewById(R.id.shortPhoneContainer);
            for (int i = 2; i <= shortPhoneIndex; i++) {
                LinearLayout child = (LinearLayout) container.getChildAt(i);
                LinearLayout headChild = (LinearLayout) child.getChildAt(0);
                TextView temp = (TextView) headChild.getChildAt(1);
                String phone = temp.getText().toString();
                if (!StringUtils.isEmpty(phone)) {
                    text.append("," + phone);
                }
            }
        }

        return text.toString().length() > 0 ? text.toString().substring(1) : "";
    }
    // 初始化常用联系人
    private void initCommonContacts(Context context) {
        // With no number at all the favorite item is disabled. Otherwise its label and the
        // isCommon marker show whether the DAO already stores this contact under
        // commonContactsDataType.
        String mobile = getMobile();
        TextView commonContacts = (TextView) menuView
                .findViewById(R.id.addToCommonContactsClick);
        if (StringUtils.isEmpty(mobile))// 如果号码为空,设置常用联系人按钮不可操作
            commonContacts.setEnabled(false);
        else {// 初始化常用联系人
            commonContacts.setEnabled(true);
            if (CommonContactsDao.getIntance(context).isCommonUser(
                    commonContactsDataType, contactId)) {
                commonContacts.setText("取消常用联系人");
                findViewById(R.id.isCommon).setVisibility(View.VISIBLE);
            }
            menuView.findViewById(R.id.addToCommonContactsClick)
                    .setOnClickListener(this);
        }
    }
    private String getMobile() {
        // Returns the first non-empty number in this order: main phone, extra phone rows, short
        // number, extra short rows. It returns an empty string when none has text. Text from the
        // extra rows is not trimmed, unlike the two fixed fields.
        String mobile = "", phone = "";
        phone = ((TextView) findViewById(R.id.phone)).getText().toString()
                .trim();
        if (!StringUtils.isEmpty(phone))
            mobile = phone;
        else {
            if (phoneIndex > 1) {
                LinearLayout container = (LinearLayout) findViewById(R.id.phoneContainer);
                for (int i = 2; i <= phoneIndex; i++) {
                    LinearLayout child = (LinearLayout) container.getChildAt(i);
                    LinearLayout headChild = (LinearLayout) child.getChildAt(0);
                    TextView temp = (TextView) headChild.getChildAt(1);
                    mobile = temp.getText().toString();
                    if (mobile != null && mobile.length() > 0)
                        return mobile;
                }
            }
            String shortNumber = ((TextView) findViewById(R.id.shortPhone))
                    .getText().toString().trim();
            if (!StringUtils.isEmpty(shortNumber))
                mobile = ((TextView) findViewById(R.id.shortPhone)).getText()
                        .toString().trim();
            else {
                if (shortPhoneIndex > 1) {
                    LinearLayout container = (LinearLayout) findViewById(R.id.shortPhoneContainer);
                    for (int i = 2; i <= shortPhoneIndex; i++) {
                        LinearLayout child = (LinearLayout) container
                                .getChildAt(i);
                        LinearLayout headChild = (LinearLayout) child
                                .getChildAt(0);
                        TextView temp = (TextView) headChild.getChildAt(1);
                        mobile = temp.getText().toString();
                        if (mobile != null && mobile.length() > 0)
                            return mobile;
                    }
                }
                // Reached only when every short row was empty, so the result is an empty string.
                mobile = "";
            }
        }
        return mobile;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with RESULT_OK. When an edit was reloaded or the removal item was used,
        // the result also carries contactId so the caller can refresh that contact. The key event
        // is still passed on to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isChange && !localPersonIsChanged) {
                setResult(RESULT_OK);
                finish();
            } else {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("contactId", contactId);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Walks every data row of the contact and sorts it by mimetype. For email, phone and
     * short-number rows, the first value fills the fixed field and each later one becomes an extra
     * row, so the fixed fields must be empty beforehand; clearData does this on reload. Phone rows
     * whose data13 label is 短号, V_TERMINAL_ID or VIP_TERMINAL_ID count as short numbers. After the
     * loop the avatar is loaded by name and contactId. The returned string is always empty.
     */
    @SuppressLint("InlinedApi")
    private String initData() {
        String mobile = "";
        Cursor dataCursor = getContentResolver().query(Data.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[] { contactId }, null);
        while (dataCursor.moveToNext()) {
            String datanum = dataCursor.getString(dataCursor
                    .getColumnIndex("data1"));
            String type = dataCursor.getString(dataCursor
                    .getColumnIndex("mimetype"));
            // A null data1 becomes an empty string, so the setText calls and emptiness checks
            // below never see null.
            if (datanum == null)
                datanum = "";
            if ("vnd.android.cursor.item/email_v2".equals(type)) {// 邮箱
                TextView emailTextView = ((TextView) findViewById(R.id.mail));
                // An empty field means this is the first email seen; each later one is added as an
                // extra row.
                if (StringUtils.isEmpty(emailTextView.getText().toString())) {
                    emailTextView.setText(datanum);
                    findViewById(R.id.mail_icon).setTag(datanum);
                    findViewById(R.id.mail_icon).setVisibility(View.VISIBLE);
                } else {
                    addEmail(datanum);
                }
            } else if ("vnd.android.cursor.item/phone_v2".equals(type)) {// 手机号码
                String typeName = dataCursor.getString(dataCursor
                        .getColumnIndex("data13"));
                if (!StringUtils.isEmpty(typeName)
                        && (typeName.equals("短号")
                                || typeName.equals("V_TERMINAL_ID") || typeName
                                    .equals("VIP_TERMINAL_ID"))) {
                    TextView emailTextView = ((TextView) findViewById(R.id.shortPhone));
                    if (StringUtils
                            .isEmpty(emailTextView.getText().toString())) {
                        emailTextView.setText(datanum);
                        findViewById(R.id.shortPhone_icon).setTag(datanum);
                        findViewById(R.id.shortPhone_icon).setVisibility(
                                View.VISIBLE);
                    } else {
                        addShortPhone(datanum);
                    }
                } else {
                    // Any regular phone row makes the main SMS icon visible.
                    ImageView sendSms = (ImageView) findViewById(R.id.sendSms);
                    if (sendSms.getVisibility() == View.GONE) {
                        sendSms.setVisibility(View.VISIBLE);
                    }
                    TextView emailTextView = ((TextView) findViewById(R.id.phone));
                    if (StringUtils
                            .isEmpty(emailTextView.getText().toString())) {
                        emailTextView.setText(datanum);
                        findViewById(R.id.phone_icon).setTag(datanum);
                        findViewById(R.id.phone_icon).setVisibility(
                                View.VISIBLE);
                    } else {
                        addphone(datanum);
                    }
                }
            } else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                    .equals(type)) {// 姓名
                // Name and gender come from the same row. The gender text is kept as the name
                // view's tag so sharing can include it, and 男 or 女 adds the matching icon to the
                // right of the name.
                TextView tvName = (((TextView) findViewById(R.id.name)));
                tvName.setText(datanum);
                String gender = dataCursor.getString(dataCursor
                        .getColumnIndex("data12"));
                tvName.setTag(gender);
                if (!StringUtils.isEmpty(gender)) {
                    if (gender.equals("男")) {
                        Drawable nav_up = getResources().getDrawable(
                                R.drawable.ic_man);
                        nav_up.setBounds(0, 0, nav_up.getMinimumWidth(),
                                nav_up.getMinimumHeight());
                        tvName.setCompoundDrawables(null, null, nav_up, null);
                    } else if (gender.equals("女")) {
                        Drawable nav_up = getResources().getDrawable(
                                R.drawable.ic_female);
                        nav_up.setBounds(0, 0, nav_up.getMinimumWidth(),
                                nav_up.getMinimumHeight());
                        tvName.setCompoundDrawables(null, null, nav_up, null);
                    }
                }
            } else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                    .equals(type)) {// 单位
                String title = dataCursor.getString(dataCursor
                        .getColumnIndex("data12"));
                // The title comes from data12 and the view is hidden when that is empty; a
                // non-empty data13 then overrides it and shows the view again.
                if (!StringUtils.isEmpty(title))
                    ((TextView) findViewById(R.id.duty)).setText(title);
                else
                    ((TextView) findViewById(R.id.duty))
                            .setVisibility(View.GONE);
                String titleNewer = dataCursor.getString(dataCursor
                        .getColumnIndex("data13"));
                if (!StringUtils.isEmpty(titleNewer)) {
                    ((TextView) findViewById(R.id.duty)).setText(titleNewer);
                    ((TextView) findViewById(R.id.duty)).setVisibility(View.VISIBLE);
                }
                String dep = dataCursor.getString(dataCursor
                        .getColumnIndex("data4"));
                // data1 and data4 are joined by a slash only when both are non-empty. For example,
                // A and B give A/B, A alone gives A, and when both are empty the dep view is
                // hidden.
                String text = new StringBuilder(datanum)
                        .append(StringUtils.isEmpty(datanum)
                                || StringUtils.isEmpty(dep) ? "" : "/")
                        .append(StringUtils.isEmpty(dep) ? "" : dep).toString();
                if (!StringUtils.isEmpty(text))
                    ((TextView) findViewById(R.id.dep)).setText(text);
                else
                    ((TextView) findViewById(R.id.dep)).setVisibility(View.GONE);
            }

        }
        if (dataCursor != null) {
            dataCursor.close();
        }
        // name_text is hidden and the avatar image is looked up by the name just shown and
        // contactId.
        ImageView genderImage = (ImageView) findViewById(R.id.genderImage);
        ((TextView) findViewById(R.id.name_text)).setVisibility(View.GONE);
        String name = ((TextView) findViewById(R.id.name)).getText().toString();
        CommonMethod.setAvatarAuto(this, genderImage, null, name, contactId, false, new CommonMethod.AvatarUpdateHandler(){
			@Override
			public void updateAvatarOnUiThread(Bitmap b, ImageView image, boolean isLocalPhoto) {
				// Runs on the UI thread. A square ImageView gets a square crop first; then the
				// corners are rounded by 3 dp, and the image fills the view with CENTER_CROP over
				// a transparent background.
				int pixels = CommonMethod.dp2px(LocalContactsDetailActivity.this, 3);
				Bitmap bitmap = CommonMethod.toRoundCorner(CommonMethod.isSquareImageView(image) ? CommonMethod.cropToSquare(b) : b, pixels);
				image.setScaleType(ScaleType.CENTER_CROP);
				image.setImageBitmap(bitmap);
				image.setPadding(0, 0, 0, 3);
				image.setBackgroundColor(0x00000000);
			}
        	
        });
        return mobile;
    }

    /**
     * Increments phoneIndex and inserts one extra phone row at that index, so the first extra row
     * lands at 2. The row and its phone icon dial directly when countStatus is 1; otherwise they
     * open the dial-choice popup anchored on this row's icon. The SMS button texts the number
     * stored in its tag.
     */
    @SuppressLint("InflateParams")
    private void addphone(String trim) {
        phoneIndex++;
        final View view = getLayoutInflater().inflate(
                R.layout.local_contacts_detail_more_options, null);
        TextView mobile_title = (TextView) view.findViewById(R.id.mobile_title);
        mobile_title.setText(getResources().getString(R.string.dec_phone));
        TextView mobile = (TextView) view.findViewById(R.id.mobile);
        mobile.setText(trim);
        // A long press goes to onLongClick, whose more_layout case copies this row's own number
        // through its parent.
        view.findViewById(R.id.more_layout).setOnLongClickListener(this);
        view.findViewById(R.id.more_layout).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 if (countStatus == 1) {
		                String number = ((TextView) view
		                        .findViewById(R.id.mobile)).getText().toString();
		                Uri uri = Uri.parse("tel:" + number);
		                Intent intent = new Intent(Intent.ACTION_CALL, uri);
		                startActivity(intent);
		            } else {
		            	// view 这里要选择这个文本框的兄弟结点，这样位置才对
		            	showPopView(view.findViewById(R.id.office_icon), ((TextView) view
		                        .findViewById(R.id.mobile)).getText().toString());
		            }
			}
		});

        ImageButton sendSms = (ImageButton) view.findViewById(R.id.sendSms);
        sendSms.setVisibility(View.VISIBLE);
        sendSms.setTag(trim);
        sendSms.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = v.getTag().toString();
                CommonMethod.sendMsg(LocalContactsDetailActivity.this, number);
            }
        });
        ImageButton phoneIcon = (ImageButton) view
                .findViewById(R.id.office_icon);
        phoneIcon.setVisibility(View.VISIBLE);
        phoneIcon.setTag(trim);
        phoneIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = v.getTag().toString();
                if (countStatus == 1) {
                    Uri uri = Uri.parse("tel:" + number);
                    Intent intent = new Intent(Intent.ACTION_CALL, uri);
                    startActivity(intent);
                } else {
                	showPopView(view.findViewById(R.id.office_icon), number);
                }
            }
        });
        LinearLayout container = (LinearLayout) findViewById(R.id.phoneContainer);
        // This index must agree with getNumbers, getMobile, clearData and the share loop, which
        // all read extra rows at 2 to phoneIndex.
        container.addView(view, phoneIndex);
    }

    /**
     * Uses the same row layout as addphone, labeled as a short number. The row and its icon call
     * through CommonMethod.call whatever countStatus is, and no long-press listener is attached.
     */
    @SuppressLint("InflateParams")
    private void addShortPhone(String trim) {
        shortPhoneIndex++;
        View view = getLayoutInflater().inflate(
                R.layout.local_contacts_detail_more_options, null);
        TextView mobile_title = (TextView) view.findViewById(R.id.mobile_title);
        mobile_title.setText(getResources().getString(R.string.dec_short));
        TextView mobile = (TextView) view.findViewById(R.id.mobile);
        mobile.setText(trim);
        view.findViewById(R.id.more_layout).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The number is the row's mobile text beside the clicked view.
                        String mobile = ((TextView) ((View) v.getParent()).findViewById(R.id.mobile)).getText().toString();
                        CommonMethod.call(LocalContactsDetailActivity.this,
                                mobile);
                    }
                });
        ImageButton phoneIcon = (ImageButton) view
                .findViewById(R.id.office_icon);
        phoneIcon.setVisibility(View.VISIBLE);
        phoneIcon.setTag(trim);
        phoneIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = v.getTag().toString();
                CommonMethod.call(LocalContactsDetailActivity.this, number);
            }
        });

        LinearLayout container = (LinearLayout) findViewById(R.id.shortPhoneContainer);
        container.addView(view, shortPhoneIndex);
    }

    /**
     * Reuses the row layout for an email. Tapping the text opens mail, the office icon is hidden,
     * and the SMS button gets the email background and mails the address in its tag.
     */
    @SuppressLint("InflateParams")
    private void addEmail(String trim) {
        emaiIndex++;
        View view = getLayoutInflater().inflate(
                R.layout.local_contacts_detail_more_options, null);
        TextView mobile_title = (TextView) view.findViewById(R.id.mobile_title);
        mobile_title.setText(getResources().getString(R.string.dec_mail));
        TextView mobile = (TextView) view.findViewById(R.id.mobile);
        mobile.setText(trim);
        mobile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = ((TextView) v).getText().toString();
                CommonMethod.sendEmail(LocalContactsDetailActivity.this, mobile);
            }
        });
        view.findViewById(R.id.office_icon).setVisibility(View.GONE);
        ImageButton sendSms = (ImageButton) view.findViewById(R.id.sendSms);
        sendSms.setVisibility(View.VISIBLE);
        sendSms.setBackgroundResource(R.drawable.email_selector);
        sendSms.setTag(trim);
        sendSms.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = v.getTag().toString();
                CommonMethod.sendEmail(LocalContactsDetailActivity.this, number);
            }
        });
        LinearLayout container = (LinearLayout) findViewById(R.id.emailContainer);
        container.addView(view, emaiIndex);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reload order matters. clearData empties the fixed fields and removes the extra rows
        // first, because initData fills only empty fields and would otherwise turn every value
        // into an extra row. Visibility and listener setup then run again on the new values, and
        // isChange makes the exit path return contactId.
        if (requestCode == REQUESTCODE && data != null) {
            // 刷新
            clearData();
            initData();
            initCommonContacts(this);
            isNeedToShow();
            initCallAndEmail();
            isChange = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows duty and dep again because initData may have hidden them. Each while loop removes the
     * child at the current index and then decrements it, so extra rows are dropped from last to
     * first until the index is back at 1; for example, phoneIndex 3 removes children 3 and then 2.
     */
    private void clearData() {
        ((TextView) findViewById(R.id.name)).setText("");
        ((TextView) findViewById(R.id.name)).setCompoundDrawables(null, null,
                null, null);
        ((TextView) findViewById(R.id.duty)).setText("");
        ((TextView) findViewById(R.id.duty)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.dep)).setText("");
        ((TextView) findViewById(R.id.dep)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.phone)).setText("");
        ((TextView) findViewById(R.id.shortPhone)).setText("");
        ((TextView) findViewById(R.id.mail)).setText("");
        if (phoneIndex > 1) {
            while (phoneIndex > 1) {
                LinearLayout container = (LinearLayout) findViewById(R.id.phoneContainer);
                container.removeViewAt(phoneIndex--);
            }
        }
        if (shortPhoneIndex > 1) {
            while (shortPhoneIndex > 1) {
                LinearLayout container = (LinearLayout) findViewById(R.id.shortPhoneContainer);
                container.removeViewAt(shortPhoneIndex--);
            }
        }
        if (emaiIndex > 1) {
            while (emaiIndex > 1) {
                LinearLayout container = (LinearLayout) findViewById(R.id.emailContainer);
                container.removeViewAt(emaiIndex--);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // One handler serves the title buttons, menu items, fixed rows and popup buttons,
        // dispatched by view id. An open menu is closed first, so picking a menu item also
        // dismisses it.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        switch (v.getId()) {
        // The popup's SIM buttons dial the number in their tag through DualsimPartial, passing 0
        // for the first button and 1 for the second.
        case R.id.dianhua1:
        	DualsimPartial.dialDualSim(this, v.getTag().toString(), 0);
        	break;
        case R.id.dianhua2:
        	DualsimPartial.dialDualSim(this, v.getTag().toString(), 1);
        	break;
        case R.id.call_layout:
        case R.id.net_phone:
            String tel;
            // call_layout uses the main phone field, while net_phone uses the number tagged on the
            // popup button. Both start CallActivity with type local; without Wi-Fi, CommonMethod
            // shows a tip dialog holding the intent instead of starting it.
            if (v.getId() == R.id.call_layout) {
                tel = ((TextView) findViewById(R.id.phone)).getText().toString();
            } else {
                tel = v.getTag().toString();
            }
           
            Intent callIntent = new Intent(this, CallActivity.class);
            String nameTemp = ((TextView) findViewById(R.id.name)).getText()
                    .toString();
            callIntent.putExtra("tel", tel);
            callIntent.putExtra("name", nameTemp);
            callIntent.putExtra("person_id", contactId);
            callIntent.putExtra("type", "local");
            if (!CommonMethod.isWifiConnected(this)) {// 如果没有连接wifi
                CommonMethod.showWiFiTipDialog(this, callIntent);
            } else {
                startActivity(callIntent);
            }
            break;
        case R.id.saveToLocalClick:

            // Acts only when the item's label reads 从手机移除. The confirmation dialog binds the
            // delete action to its negative button and cancel to its positive button.
            if (((TextView) v.findViewById(R.id.saveToLocalClick)).getText()
                    .toString().equals("从手机移除")) {// 从本地名片移除
                View confirm = getLayoutInflater().inflate(
                        R.layout.more_common_use_activity_confirm, null);
                ((TextView) confirm.findViewById(R.id.prompt))
                        .setText("确认删除此联系人?");
                ((TextView) confirm.findViewById(R.id.promptAppend))
                        .setVisibility(View.INVISIBLE);
                new AlertDialog.Builder(this)
                        .setView(confirm)
                        .setNegativeButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @SuppressLint("ResourceAsColor")
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // Looks up the first raw contact belonging to contactId,
                                        // then deletes its data rows and finally the raw contact
                                        // row itself.
                                        String rawContantsId = "";
                                        Uri urSer = Uri
                                                .parse("content://com.android.contacts/raw_contacts");
                                        Cursor temp = getContentResolver()
                                                .query(urSer,
                                                        null,
                                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                                                + " = ? ",
                                                        new String[] { contactId },
                                                        null);
                                        if (temp != null && temp.getCount() > 0) {
                                            if (temp.moveToNext())
                                                rawContantsId = temp.getString(temp
                                                        .getColumnIndex("_id"));
                                        }
                                        temp.close();
                                        Uri uri = Uri
                                                .parse("content://com.android.contacts/data");
                                        getContentResolver()
                                                .delete(uri,
                                                        " raw_contact_id = ?",
                                                        new String[] { rawContantsId });
                                        getContentResolver()
                                                .delete(Uri
                                                        .parse("content://com.android.contacts/raw_contacts"),
                                                                " _id = ? ",
                                                                new String[] { rawContantsId });
                                        // Removing a stored favorite entry flags MainTabActivity
                                        // so that its favorites list reloads.
                                        int count = CommonContactsDao
                                                .getIntance(
                                                        LocalContactsDetailActivity.this)
                                                .delete(contactId);
                                        if (count > 0) {
                                            if (!MainTabActivity.isCommonUserChanged)
                                                MainTabActivity.isCommonUserChanged = true;
                                        }
                                        try {
                                            // getNumbers reads the views, which still show the
                                            // numbers after the provider rows are gone, so the
                                            // call log can be updated after the deletion.
                                            String numbers = getNumbers();
                                            if (!StringUtils
                                                    .isEmpty(numbers)) {
                                                ContentValues values = new ContentValues();
                                                values.put(
                                                        CallLog.Calls.CACHED_NAME,
                                                        "");
                                                // 号码作为参数传入，每个号码对应一个占位符
                                                String[] numberArray = numbers.split(",");
                                                // Example: "111,222" splits into two values and
                                                // builds number in(?,?), which clears the cached
                                                // name on matching call-log entries.
                                                StringBuilder placeholders = new StringBuilder();
                                                for (int i = 0; i < numberArray.length; i++) {
                                                    placeholders.append(i == 0 ? "?" : ",?");
                                                }
                                                getContentResolver()
                                                        .update(CallLog.Calls.CONTENT_URI,
                                                                values,
                                                                "number in("
                                                                        + placeholders
                                                                        + ")",
                                                                numberArray);
                                            }
                                        } catch (Exception e) {
                                            // Any failure in the call-log update is only logged;
                                            // the removal still finishes below.
                                            Log.i("LocalContactsDetailActivity",
                                                    e.getMessage());
                                        }
                                        Intent intent = new Intent();
                                        setResult(RESULT_OK, intent);
                                        // 提示主tab 刷新本地 联系人
                                        if (!MainTabActivity.isNeedToRefreshLocalPerson) {
                                            MainTabActivity.isNeedToRefreshLocalPerson = true;
                                        }
                                        finish();
                                       
                                        // finish() only schedules closing, so the group cleanup
                                        // through LocalContactsUtil and the success toast still
                                        // run in this callback.
                                        new LocalContactsUtil().delAllNoPerGroup(GroupDao.getIntance(LocalContactsDetailActivity.this), getContentResolver());
                                        Toast.makeText(
                                                LocalContactsDetailActivity.this,
                                                "从手机移除成功!", Toast.LENGTH_SHORT).show();
                                    }
                                })
                        .setPositiveButton("取消",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
            }
            // Set on every tap of this item, including when the label differs or the dialog is
            // cancelled.
            localPersonIsChanged = true;
            break;
        case R.id.phone_icon:
        case R.id.phoneContainer:
            // With countStatus 1 the main phone is dialed directly with ACTION_CALL; otherwise the
            // dial-choice popup opens over the phone icon with that number.
            if (countStatus == 1) {
                String number = ((TextView) findViewById(R.id.phone)).getText()
                        .toString();
                Uri uri = Uri.parse("tel:" + number);
                Intent pIntent = new Intent(Intent.ACTION_CALL, uri);
                startActivity(pIntent);
            } else {
            	showPopView(findViewById(R.id.phone_icon), ((TextView) findViewById(R.id.phone))
                        .getText().toString());
            }
            break;
        case R.id.shortPhone_icon:
        case R.id.shortPhoneContainer:
            // Same choice as for the main phone, using the first short number and its icon as the
            // anchor.
            if (countStatus == 1) {
                String number = ((TextView) findViewById(R.id.shortPhone))
                        .getText().toString();
                Uri uri = Uri.parse("tel:" + number);
                Intent sIntent = new Intent(Intent.ACTION_CALL, uri);
                startActivity(sIntent);
            } else {
            	showPopView(findViewById(R.id.shortPhone_icon), ((TextView) findViewById(R.id.shortPhone))
                        .getText().toString());
            }
            break;
        case R.id.btn_title_right:
            // The title's right button toggles the menu, which is shown under the button and
            // shifted up by 30 px.
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                // 将pop window 显示在在控件下面
                popupWindow.showAsDropDown(v, 0, -30);
            }
            break;
        case R.id.btn_title_left:
            // Same result rule as the back key in onKeyDown.
            if (!isChange && !localPersonIsChanged) {
                setResult(RESULT_OK);
            } else {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("contactId", contactId);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
            }
            finish();
            break;
        case R.id.edit_contacts:
            // Opens the edit screen with the same "id" extra this screen received; the reply comes
            // back in onActivityResult under REQUESTCODE.
            Bundle bundle = new Bundle();
            bundle.putString("id", contactId);
            Intent intent = new Intent(
                    LocalContactsDetailActivity.this,
                    AddLoacalPersonActivity.class);

            
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUESTCODE);
            
            break;
        case R.id.addToCommonContactsClick:
            // The label doubles as the state: 取消常用联系人 means the contact is a favorite now, so the
            // tap deletes the entry and flips the label and the isCommon marker; otherwise it
            // inserts one.
            if (((TextView) v).getText().equals("取消常用联系人")) {// 取消常用联系人
                CommonContactsDao.getIntance(this).delete(
                        commonContactsDataType, contactId);
                ((TextView) v).setText("设为常用联系人");
                findViewById(R.id.isCommon).setVisibility(View.INVISIBLE);
                Toast.makeText(LocalContactsDetailActivity.this, "取消常用联系人成功!",
                        Toast.LENGTH_SHORT).show();
            } else {// 设为常用联系人
                CommonContactsDao.getIntance(this).insert(
                        commonContactsDataType, contactId);
                ((TextView) v).setText("取消常用联系人");
                findViewById(R.id.isCommon).setVisibility(View.VISIBLE);
                Toast.makeText(LocalContactsDetailActivity.this, "设为常用联系人成功!",
                        Toast.LENGTH_SHORT).show();
            }
            // Either branch flags MainTabActivity so its favorites list refreshes.
            if (!MainTabActivity.isCommonUserChanged) {
                MainTabActivity.isCommonUserChanged = true;// 标记常用联系人已改变
            }
            break;
        case R.id.shareToClick:// 分享给好友
            String name = "";
            String mobile = "";
            String duty = "";
            String shortNumber = "";
            String email = "";
            String company = "";
            String department = "";
            // Builds a plain-text card of label:value lines joined by the platform line separator.
            // Empty fixed fields are skipped, while extra rows are appended as they are. Company
            // and department are taken back out of the dep text as its first and last
            // slash-separated parts, so A/B gives company A and department B.
            String newLine = System.getProperty("line.separator");
            name = ((TextView) findViewById(R.id.name)).getText().toString()
                    .trim();
            mobile = ((TextView) findViewById(R.id.phone)).getText().toString()
                    .trim();
            duty = ((TextView) findViewById(R.id.duty)).getText().toString()
                    .trim();
            shortNumber = ((TextView) findViewById(R.id.shortPhone)).getText()
                    .toString().trim();
            email = ((TextView) findViewById(R.id.mail)).getText().toString()
                    .trim();
            String depTemp = ((TextView) findViewById(R.id.dep)).getText()
                    .toString().trim();
            if (!StringUtils.isEmpty(depTemp)) {
                String[] dep = depTemp.split("/");
                if (dep != null && dep.length > 0) {
                    company = dep[0];
                    department = dep[dep.length - 1];
                }
            }
            String gender = "";
            // Gender comes from the tag initData put on the name view.
            Object obj = ((TextView) findViewById(R.id.name)).getTag();
            if (obj != null)
                gender = obj.toString().trim();
            StringBuffer text = new StringBuffer();
            if (!StringUtils.isEmpty(name))
                text.append("名字:" + name);
            if (!StringUtils.isEmpty(gender))
                text.append((text.length() > 0 ? newLine : "") + "性别:"
                        + gender);
            if (!StringUtils.isEmpty(company))
                text.append((text.length() > 0 ? newLine : "") + "单位:"
                        + company);
            if (!StringUtils.isEmpty(department))
                text.append((text.length() > 0 ? newLine : "") + "部门:"
                        + department);
            if (!StringUtils.isEmpty(duty))
                text.append((text.length() > 0 ? newLine : "") + "职位:" + duty);
            if (!StringUtils.isEmpty(mobile))
                text.append((text.length() > 0 ? newLine : "") + "手机:"
                        + mobile);
            if (phoneIndex > 1) {
                LinearLayout container = (LinearLayout) findViewById(R.id.phoneContainer);
                for (int i = 2; i <= phoneIndex; i++) {
                    LinearLayout child = (LinearLayout) container.getChildAt(i);
                    LinearLayout headChild = (LinearLayout) child.getChildAt(0);
                    TextView temp = (TextView) headChild.getChildAt(1);
                    String phone = temp.getText().toString();
                    text.append((text.length() > 0 ? newLine : "") + "手机:"
                            + phone);
                }
            }
            if (!StringUtils.isEmpty(shortNumber))
                text.append((text.length() > 0 ? newLine : "") + "短号:"
                        + shortNumber);
            if (shortPhoneIndex > 1) {
                LinearLayout container = (LinearLayout) findViewById(R.id.shortPhoneContainer);
                for (int i = 2; i <= shortPhoneIndex; i++) {
                    LinearLayout child = (LinearLayout) container.getChildAt(i);
                    LinearLayout headChild = (LinearLayout) child.getChildAt(0);
                    TextView temp = (TextView) headChild.getChildAt(1);
                    String phone = temp.getText().toString();
                    text.append((text.length() > 0 ? newLine : "") + "短号:"
                            + phone);
                }
            }
            if (!StringUtils.isEmpty(email))
                text.append((text.length() > 0 ? newLine : "") + "邮箱:" + email);
            if (emaiIndex > 1) {
                LinearLayout container = (LinearLayout) findViewById(R.id.emailContainer);
                for (int i = 2; i <= emaiIndex; i++) {
                    LinearLayout child = (LinearLayout) container.getChildAt(i);
                    LinearLayout headChild = (LinearLayout) child.getChildAt(0);
                    TextView temp = (TextView) headChild.getChildAt(1);
                    String phone = temp.getText().toString();
                    text.append((text.length() > 0 ? newLine : "") + "邮箱:"
                            + phone);
                }
            }
            // Hands the finished text to CommonMethod.shareToOther with 1 as its third argument.
            CommonMethod.shareToOther(this, text.toString(), 1);
            break;
        case R.id.add_chat:
            // Chat needs a number that getPhone accepts; otherwise a toast is shown and no screen
            // opens. An empty name falls back to that number.
            Intent intentTemp = new Intent(this, ChatActivity.class);
            String phone = getPhone();
            if (phone == null || StringUtils.isEmpty(phone.trim())) {
                ToastUtil.showShortToast(LocalContactsDetailActivity.this,
                        "暂不支持与非11位手机号进行即时聊天");
                return;
            }
            String nameStr = ((TextView) findViewById(R.id.name)).getText()
                    .toString().trim();
            if (nameStr == null || StringUtils.isEmpty(nameStr.trim())) {
                nameStr = phone;
            }
            intentTemp.putExtra("phone", phone);
            intentTemp.putExtra("phoneName", nameStr);
            startActivity(intentTemp);
            break;
        case R.id.add_group:
            // Opens multi-choice contact selection, passing this contact's name and number as
            // otherName and otherPhone, after the same number check as add_chat.
            Intent addGroupIntent = new Intent(this,
                    SelectContactsActivity.class);
            addGroupIntent.putExtra("choice_mode", "multi");
            String phone1 = getPhone();
            if (phone1 == null || StringUtils.isEmpty(phone1.trim())) {
                ToastUtil.showShortToast(LocalContactsDetailActivity.this,
                        "暂不支持与非11位手机号进行即时聊天");
                return;
            }
            String nameStr1 = ((TextView) findViewById(R.id.name)).getText()
                    .toString().trim();
            if (nameStr1 == null || StringUtils.isEmpty(nameStr1.trim())) {
                nameStr1 = phone1;
            }
            addGroupIntent.putExtra("otherName", nameStr1);
            addGroupIntent.putExtra("otherPhone", phone1);
            startActivity(addGroupIntent);
            break;
        }
    }

    /**
     * Returns the first number that CommonMethod.isMobile accepts and that differs from the
     * logged-in phone in Preferences, searching in this order: main phone, phone rows, short
     * number, short rows. It returns null when none qualifies. The container loops start at child
     * 1 and skip any child without an R.id.mobile view.
     */
    private String getPhone() {
        String phone = "";
        String myPhone = Preferences.getPhone(this);
        String phoneTemp = ((TextView) findViewById(R.id.phone)).getText()
                .toString();
        if (CommonMethod.isMobile(phoneTemp) && !phoneTemp.equals(myPhone)) {
            phone = phoneTemp;
        } else {
            LinearLayout phoneContainer = (LinearLayout) findViewById(R.id.phoneContainer);
            if (phoneContainer.getChildCount() > 1) {
                for (int i = 1; i < phoneContainer.getChildCount(); i++) {
                    View view = phoneContainer.getChildAt(i);
                    TextView moblie = (TextView) view
                            .findViewById(R.id.mobile);
                    if (moblie != null) {
                        phoneTemp = moblie.getText().toString();
                        if (CommonMethod.isMobile(phoneTemp)
                                && !phoneTemp.equals(myPhone)) {
                            phone = phoneTemp;
                            return phone;
                        }
                    }
                }
            }
            String shortPhone = ((TextView) findViewById(R.id.shortPhone))
                    .getText().toString();
            if (CommonMethod.isMobile(shortPhone)
                    && !shortPhone.equals(myPhone)) {
                phone = shortPhone;
            } else {
                LinearLayout shortPhoneContainer = (LinearLayout) findViewById(R.id.shortPhoneContainer);
                if (shortPhoneContainer.getChildCount() > 1) {
                    for (int i = 1; i < shortPhoneContainer.getChildCount(); i++) {
                        View view = shortPhoneContainer.getChildAt(i);
                        TextView moblie = (TextView) view
                                .findViewById(R.id.mobile);
                        if (moblie != null) {
                            phoneTemp = moblie.getText().toString();
                            if (CommonMethod.isMobile(phoneTemp)
                                    && !phoneTemp.equals(myPhone)) {
                                phone = phoneTemp;
                                return phone;
                            }
                        }
                    }
                }
                phone = null;
            }
        }
        return phone;
    }

    @Override
    public boolean onLongClick(View v) {
        // Copies the long-pressed value to the clipboard and always returns true, so the press is
        // consumed and does not also fire a click.
        ClipboardManager c = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        switch (v.getId()) {
        case R.id.phoneContainer:
            c.setText(((TextView) findViewById(R.id.phone)).getText()
                    .toString());
            ToastUtil.showShortToast(LocalContactsDetailActivity.this, "号码复制成功");
            break;
        case R.id.shortPhoneContainer:
            c.setText(((TextView) findViewById(R.id.shortPhone)).getText()
                    .toString());
            ToastUtil.showShortToast(LocalContactsDetailActivity.this, "号码复制成功");
            break;
        case R.id.emailContainer:
            c.setText(((TextView) findViewById(R.id.mail)).getText()
                    .toString());
            ToastUtil.showShortToast(LocalContactsDetailActivity.this, "邮箱复制成功");
            break;
        case R.id.more_layout:
            // The pressed row's own number, not the first added row's.
            c.setText(((TextView) ((View) v.getParent()).findViewById(R.id.mobile)).getText()
                    .toString());
            ToastUtil.showShortToast(LocalContactsDetailActivity.this, "号码复制成功");
            break;
        }
        return true;
    }
}
