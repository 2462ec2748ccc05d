/*
 * Shows one directory person's detail page inside ChatMemberDetailFragmentActivity. onCreateView
 * reads the person id from the arguments and fills the name, duty, department, mobile, short
 * number, mail and extra numbers from PersonDao. It then wires click and long-click handlers onto
 * those views. Every later action reads its data back from the filled TextViews rather than from
 * the cursor, so initData must run before the helpers that read text. The countStatus value,
 * derived from the dual-SIM and area preferences, decides whether a tap dials directly, opens a
 * SIM/network chooser popup, or starts the in-app call screen. A second, full-screen popup offers
 * favourite toggling, sharing as text and saving into the system contacts provider.
 */
package com.mobile.group.book.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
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
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.mobile.group.book.activity.BaseHttpFragment;
import com.mobile.group.book.activity.MainTabActivity;
import com.mobile.group.book.bean.Avatar;
import com.mobile.group.book.database.CommonContactsDao;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.http.DownloadManagerAsync;
import com.mobile.group.book.ott.activity.ChatActivity;
import com.mobile.group.book.ott.activity.ChatMemberDetailFragmentActivity;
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
 * A single instance is the click and long-click listener for almost every view, so onClick and
 * onLongClick branch on the view id. Of the download callbacks, only the completion callback does
 * anything: it replaces the avatar.
 */
public class ContactsDetailFragment extends BaseHttpFragment implements DownloadManagerAsync.DownloadListener, View.OnClickListener, View.OnLongClickListener {
	/**
	 * Full-screen "more" menu built by initPopupWindow; every onClick dismisses it first if it is
	 * showing.
	 */
	private PopupWindow popupWindow;
	/**
	 * Chooser with SIM and network-call buttons. It is created only when countStatus is above 1,
	 * and its content view is reused, so each show re-tags the buttons.
	 */
	private PopupWindow popupWindowToPhone;
	/**
	 * Last avatar bitmap shown in the header, set by the avatar callback or the download. A header
	 * tap opens it full screen only when it is non-null.
	 */
	private Bitmap showBitmap;
	/**
	 * Calling mode from initCurrentStatus, in the range 1 to 4; read by nearly every dialling
	 * branch.
	 */
	private int countStatus;
	private ChatMemberDetailFragmentActivity mActivity;

	@Override
	public void onAttach(Activity activity) {
		// The cast means the fragment can only be attached to a ChatMemberDetailFragmentActivity;
		// any other host throws ClassCastException here.
		mActivity = (ChatMemberDetailFragmentActivity) activity;
		super.onAttach(activity);
	}

	/**
	 * Flipped on each saveToLocal that completes without a provider exception.
	 */
	private boolean localPersonIsChanged = false;// 一对一界面联系人数据修改标识
	String personId = "";
	/**
	 * Type key passed with personId to CommonContactsDao for the favourite lookup, insert and
	 * delete.
	 */
	private String commonContactsDataType = "1";// 保存到数据库中的数据类型
	/**
	 * Label counter for rows in morePhoneContainer. It starts at 1 and grows by one per added row,
	 * so after initData it is one more than the number of rows added.
	 */
	private int phoneCount = 1;
	/**
	 * Starts at 1 and becomes 2 when a VIP short number row is added; editShareContent walks the
	 * short number container only when it is above 1.
	 */
	private int shortNumCount = 1;

	private View menuView = null;
	private View rootView = null;
	/**
	 * With value 1 the chat button finishes the host with a result instead of starting
	 * ChatActivity; any other value, including the default 0, starts a new chat.
	 */
	private int launchMode = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated without a parent, so the root view takes no layout params from the container.
		rootView = mActivity.getLayoutInflater().inflate(R.layout.activity_contacts_detail, null);
		// countStatus must be known before the call row visibility and the phone popup are decided
		// below.
		initCurrentStatus();
		RelativeLayout callLayout = (RelativeLayout) rootView.findViewById(R.id.call_layout);
		// The in-app call row shows only for modes 3 and 4, that is, when the area flag preference
		// adds 2.
		if (countStatus > 2) {
			callLayout.setOnClickListener(this);
		} else {
			callLayout.setVisibility(View.GONE);

		}
		rootView.findViewById(R.id.add_chat).setOnClickListener(this);
		rootView.findViewById(R.id.add_group).setOnClickListener(this);
		 // getArguments must be non-null here; initImage returns early when the "id" value is
		 // empty.
		 personId = getArguments().getString("id");
		launchMode = getArguments().getInt("launchMode", 0);
		getArguments().getString("parentId");
		// A non-empty department path from PersonDao selects the second query in initData and is
		// shown as the department text.
		String firstTitle = PersonDao.getIntance(mActivity).getDeptNameComplete(personId);
		// Order matters below: initData fills the TextViews and initPopupWindow creates menuView,
		// and only then can initCommonContacts and initCallAndEmail read both.
		initData(personId, firstTitle);
		initPopupWindow();
		initCommonContacts();// 是否可以设置为常用联系人
		sendMsg();// 短信按钮点击事件
		initCallAndEmail();
		initImage(personId);
		// Mode 1 dials directly everywhere, so the chooser popup is built only for modes 2 to 4.
		if (countStatus > 1) {
			initPhonePopupWindow();

		}
		return rootView;
	}

	/**
	 * 1.单卡 2.双卡 3.单卡带网络 4.双卡带网络
	 */
	private void initCurrentStatus() {
		// Example: dual-SIM status 1 and area flag 1 give 2 + 2 = 4; single SIM with area flag 0
		// gives 1 + 0 = 1. Any preference value other than 1 counts as the off case.
		int count1 = 0;
		int count2 = 0;

		if (Preferences.getDoubelSimStatus(mActivity) == 1) {
			count1 = 2;
		} else {
			count1 = 1;
		}
		if (Preferences.getAreaFlag(mActivity) == 1) {
			count2 = 2;
		} else {
			count2 = 0;
		}
		countStatus = count1 + count2;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics session tracking, paired with the call in onPause so each visit is
		// recorded against the host activity.
		MobclickAgent.onResume(mActivity);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(mActivity);
	}

	/**
	 * Loads the avatar through CommonMethod.setAvatarAuto using the displayed name as the title,
	 * so this must run after initData has set the name.
	 */
	private void initImage(String personId) {
		if (StringUtils.isEmpty(personId)) {
			return;
		}

		final ImageView imageView = (ImageView) rootView.findViewById(R.id.header_title);
		TextView name_text = (TextView) rootView.findViewById(R.id.name_text);
		// The text placeholder in the header is hidden up front, before any bitmap arrives.
		name_text.setVisibility(View.GONE);

		final String title = ((TextView) rootView.findViewById(R.id.name)).getText().toString();
		CommonMethod.setAvatarAuto(mActivity, imageView, null, title, personId, true, new CommonMethod.AvatarUpdateHandler[] { new CommonMethod.AvatarUpdateHandler() {
			@Override
			public void updateAvatarOnUiThread(Bitmap b, ImageView image, boolean isAvatar) {
				// Callback bitmaps get 3 dp rounded corners and a 3 px bottom padding. The rounded
				// bitmap is kept in showBitmap for the full-screen dialog.
				int radius = CommonMethod.dp2px(mActivity, 3);
				Bitmap bitmap = CommonMethod.toRoundCorner(b, radius);
				imageView.setImageBitmap(bitmap);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(0, 0, 0, 3);
				imageView.setBackgroundColor(Color.TRANSPARENT);
				showBitmap = bitmap;
				MainTabActivity.isDownloadCompanyLogo = true;
			}

		} });
		// The header click reaches showDialog through onClick, which does nothing until a bitmap
		// has arrived.
		imageView.setOnClickListener(this);

	}

	/**
	 * Each icon appears only when its TextView holds non-empty trimmed text, and that value is
	 * stored as the icon's tag.
	 */
	private void initCallAndEmail() {
		String mobile = ((TextView) rootView.findViewById(R.id.phone)).getText().toString().trim();// 联系对方
		String shortNumber = ((TextView) rootView.findViewById(R.id.shortPhone)).getText().toString().trim();
		String email = ((TextView) rootView.findViewById(R.id.mail)).getText().toString().trim();// 电子邮件
		if (!StringUtils.isEmpty(mobile)) {
			rootView.findViewById(R.id.phone_icon).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.phone_icon).setTag(mobile);
			rootView.findViewById(R.id.phone_icon).setOnClickListener(this);
		}
		if (!StringUtils.isEmpty(shortNumber)) {
			rootView.findViewById(R.id.shortPhone_icon).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.shortPhone_icon).setTag(shortNumber);
			rootView.findViewById(R.id.shortPhone_icon).setOnClickListener(this);
		}
		if (!StringUtils.isEmpty(email)) {
			rootView.findViewById(R.id.mail_icon).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.mail_icon).setTag(email);
			rootView.findViewById(R.id.mail_icon).setOnClickListener(this);
		}
		// The container rows are always clickable, even when their icon is hidden; a long click
		// copies the row's value in onLongClick.
		rootView.findViewById(R.id.phoneContainer).setOnClickListener(this);
		rootView.findViewById(R.id.shortNumberContainer).setOnClickListener(this);
		rootView.findViewById(R.id.morePhoneContainer).setOnClickListener(this);
		rootView.findViewById(R.id.phoneContainer).setOnLongClickListener(this);
		rootView.findViewById(R.id.shortNumberContainer).setOnLongClickListener(this);
		rootView.findViewById(R.id.morePhoneContainer).setOnLongClickListener(this);
	}

	private void initPhonePopupWindow() {
		View view = null;
		int height = 0;
		int width = 0;
		// The popup height is fixed at 48 dp. The width follows the number of buttons in the
		// layout: 97 dp for modes 2 and 3, and 145.6 dp for mode 4 with its extra network button.
		height = CommonMethod.dp2px(mActivity, 48);
		if (countStatus == 2) {
			view = LayoutInflater.from(mActivity).inflate(R.layout.tooltip_2, null);
			width = CommonMethod.dp2px(mActivity, 97);

		} else if (countStatus == 3) {
			view = LayoutInflater.from(mActivity).inflate(R.layout.tooltip_3, null);
			width = CommonMethod.dp2px(mActivity, 97);

		} else if (countStatus == 4) {
			view = LayoutInflater.from(mActivity).inflate(R.layout.tooltip_4, null);
			width = CommonMethod.dp2px(mActivity, 145.6f);

		}

		// Mode 1 never reaches here, so view is non-null for modes 2, 3 and 4.
		popupWindowToPhone = new PopupWindow(view, width, height);
		// Giving the popup a background drawable is what lets outside touches close it on older
		// platform versions.
		popupWindowToPhone.setBackgroundDrawable(new BitmapDrawable());// 背景色
		popupWindowToPhone.setOutsideTouchable(true);
		// Tapping empty space in the tooltip closes it; button taps go to the fragment's onClick.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popupWindowToPhone != null && popupWindowToPhone.isShowing()) {
					popupWindowToPhone.dismiss();
				}
			}
		});
	}

	/**
	 * Positions the chooser above and to the left of the anchor, then re-tags its buttons because
	 * the same content view serves every number. The SIM buttons get the short number when
	 * isCallShortNum is true and the full number otherwise. The network button always gets the
	 * full number, so a network call never dials a short number.
	 */
	private void showPopView(View v, final String number, String shortNum, boolean isCallShortNum) {

		int offsetX;
		int[] location = new int[2];
		v.getLocationOnScreen(location);

		// Example: anchor at x = 600 px, width 100 px, density 3. Mode 3 gives 600 - 100 - 15 =
		// 485; mode 4 uses 25 dp, giving 600 - 100 - 75 = 425, which leaves room for the wider
		// popup.
		if (countStatus < 4) {
			int dp5 = CommonMethod.dp2px(mActivity, 5);
			offsetX = location[0] - v.getWidth() - dp5;

		} else {
			int dp25 = CommonMethod.dp2px(mActivity, 25);
			offsetX = location[0] - v.getWidth() - dp25;
		}
		// The y offset puts the popup's bottom edge 20 px above the anchor's top.
		popupWindowToPhone.showAtLocation(v, Gravity.NO_GRAVITY, offsetX, location[1] - popupWindowToPhone.getHeight() - 20);

		View view = popupWindowToPhone.getContentView();
		ImageButton btn1 = (ImageButton) view.findViewById(R.id.dianhua1);
		// These tags are the numbers that onClick later hands to DualsimPartial.
		btn1.setTag(isCallShortNum ? shortNum : number);
		btn1.setOnClickListener(this);
		if (countStatus == 2) {
			ImageButton btn2 = (ImageButton) view.findViewById(R.id.dianhua2);
			btn2.setTag(isCallShortNum ? shortNum : number);
			btn2.setOnClickListener(this);

		} else if (countStatus == 3) {
			ImageButton btn3 = (ImageButton) view.findViewById(R.id.net_phone);
			btn3.setTag(number);
			btn3.setOnClickListener(this);

		} else if (countStatus == 4) {
			ImageButton btn2 = (ImageButton) view.findViewById(R.id.dianhua2);
			btn2.setTag(isCallShortNum ? shortNum : number);
			btn2.setOnClickListener(this);

			ImageButton btn3 = (ImageButton) view.findViewById(R.id.net_phone);
			// Mode 4 makes the network button and separator visible again, since
			// showPopViewWithOutVoIp hides them on the shared view.
			btn3.setVisibility(View.VISIBLE);
			view.findViewById(R.id.net_phone_seperator).setVisibility(View.VISIBLE);
			btn3.setTag(number);
			btn3.setOnClickListener(this);

		}
	}

	/* 未接入VoIP 对两张卡做处理 双卡双待 */
	private void showPopViewWithOutVoIp(View v, final String number, String shortNum, boolean isCallShortNum) {

		// Used for the main mobile row. It works like showPopView but without the network button.
		// Mode 3 has only one SIM, so no chooser is shown and the number is dialled right away.
		int offsetX;
		int[] location = new int[2];
		v.getLocationOnScreen(location);

		if (countStatus < 4) {
			int dp5 = CommonMethod.dp2px(mActivity, 5);
			offsetX = location[0] - v.getWidth() - dp5;

		} else {
			int dp25 = CommonMethod.dp2px(mActivity, 25);
			offsetX = location[0] - v.getWidth() - dp25;
		}
		// Mode 3 never shows the popup; its buttons below are still tagged, but it stays hidden.
		if (countStatus != 3) {
			popupWindowToPhone.showAtLocation(v, Gravity.NO_GRAVITY, offsetX, location[1] - popupWindowToPhone.getHeight() - 20);

		}
		View view = popupWindowToPhone.getContentView();
		ImageButton btn1 = (ImageButton) view.findViewById(R.id.dianhua1);
		btn1.setTag(isCallShortNum ? shortNum : number);
		btn1.setOnClickListener(this);
		if (countStatus == 2) {
			ImageButton btn2 = (ImageButton) view.findViewById(R.id.dianhua2);
			btn2.setTag(isCallShortNum ? shortNum : number);
			btn2.setOnClickListener(this);

		} else if (countStatus == 3) {
			Uri uri = Uri.parse("tel:" + number);
			Intent intent = new Intent(Intent.ACTION_CALL, uri);
			startActivity(intent);

		} else if (countStatus == 4) {
			ImageButton btn2 = (ImageButton) view.findViewById(R.id.dianhua2);
			btn2.setTag(isCallShortNum ? shortNum : number);
			btn2.setOnClickListener(this);
			// Mode 4 hides the network button and its separator on the shared popup view; the next
			// showPopView call restores them.
			view.findViewById(R.id.net_phone_seperator).setVisibility(View.GONE);
			view.findViewById(R.id.net_phone).setVisibility(View.GONE);

		}
	}

	/**
	 * Builds the full-screen menu, whose three items route to onClick for favourite, share and
	 * save.
	 */
	private void initPopupWindow() {
		menuView = LayoutInflater.from(mActivity).inflate(R.layout.popup_contacts_more, null);
		popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());// 背景色
		popupWindow.setOutsideTouchable(true);
		menuView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});

		menuView.findViewById(R.id.addToCommonContactsClick).setOnClickListener(this);
		menuView.findViewById(R.id.shareToClick).setOnClickListener(this);
		menuView.findViewById(R.id.saveToLocalClick).setOnClickListener(this);
	}

	/* 全屏显示头像 */
	private void showDialog(Bitmap b) {
		final Dialog dialog = new Dialog(mActivity);
		// The title feature must be requested before setContentView, or the window throws.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_avatar_dialog);
		ImageView image = (ImageView) dialog.findViewById(R.id.image);
		image.setImageBitmap(b);
		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		dialog.show();
		// The layout params are applied after show, so the dialog window fills the screen on a
		// black background.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window w = dialog.getWindow();
		lp.copyFrom(w.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		w.setBackgroundDrawableResource(R.drawable.black_color);

		w.setAttributes(lp);
	}

	/* 直接进入拨打短号界面 */
	private void callShortNumber(String phone) {
		// ACTION_CALL dials at once without the dialer asking for confirmation, which needs the
		// CALL_PHONE permission.
		Uri uri = Uri.parse("tel:" + phone);
		Intent intent = new Intent(Intent.ACTION_CALL, uri);
		startActivity(intent);

	}

	private void sendMsg() {
		ImageView sendSms = (ImageView) rootView.findViewById(R.id.sendSms);
		sendSms.setOnClickListener(this);
		// The short-number SMS button is always made visible; which number it texts is decided in
		// onClick.
		ImageView shortSendSms = (ImageView) rootView.findViewById(R.id.short_send_sms);
		shortSendSms.setVisibility(View.VISIBLE);
		shortSendSms.setOnClickListener(this);

	}

	private void initCommonContacts() {
		// getMobile falls back to the short number, so the menu item is disabled only when the
		// person has neither.
		String phone = getMobile();
		TextView commonContacts = ((TextView) menuView.findViewById(R.id.addToCommonContactsClick));
		if (StringUtils.isEmpty(phone)) {
			commonContacts.setEnabled(false);
		} else {
			// If the person is already a favourite, the menu text switches to the cancel label and
			// the isCommon marker shows. onClick later compares against that label to choose
			// between delete and insert.
			boolean isCommon = CommonContactsDao.getIntance(mActivity).isCommonUser(commonContactsDataType, personId);
			if (isCommon) {
				commonContacts.setText("取消常用联系人");
				rootView.findViewById(R.id.isCommon).setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Returns the trimmed mobile text, else the trimmed short number, else the empty string.
	 */
	private String getMobile() {
		String phone = ((TextView) rootView.findViewById(R.id.phone)).getText().toString().trim();// 手机号码
		if (StringUtils.isEmpty(phone)) {
			if (!StringUtils.isEmpty(((TextView) rootView.findViewById(R.id.shortPhone)).getText().toString().trim())) {
				phone = ((TextView) rootView.findViewById(R.id.shortPhone)).getText().toString().trim();// 短号
			} else {
				phone = "";
			}
		}
		return phone;
	}

	/**
	 * Reads only the first row of the cursor and pushes its columns into the views; a null or
	 * empty cursor leaves the layout as inflated. The cursor is closed in every case before the
	 * mobile column is returned.
	 */
	private String initData(String personId, String firstTitle) {
		String mobile = "";
		Cursor cursor;
		// Without a department path, QueryPersonId is used and the department line comes from its
		// "full" column. Otherwise QueryPersonInfoById is used and the given path is shown.
		if (StringUtils.isEmpty(firstTitle)) {
			cursor = PersonDao.getIntance(mActivity).QueryPersonId(personId);

		} else {
			cursor = PersonDao.getIntance(mActivity).QueryPersonInfoById(personId);
		}

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				mobile = cursor.getString(cursor.getColumnIndex("mobile"));
				String phone = cursor.getString(cursor.getColumnIndex("short"));
				String office = cursor.getString(cursor.getColumnIndex("office"));
				String mail = cursor.getString(cursor.getColumnIndex("mail"));
				String phone1 = cursor.getString(cursor.getColumnIndex("phone1"));
				String phone2 = cursor.getString(cursor.getColumnIndex("phone2"));
				String phone3 = cursor.getString(cursor.getColumnIndex("phone3"));
				String vipshort = cursor.getString(cursor.getColumnIndex("vipshort"));
				String owerid = cursor.getString(cursor.getColumnIndex("vId"));
				((TextView) rootView.findViewById(R.id.name)).setText(name);
				// A null or blank title hides the duty line instead of showing empty text.
				if (title != null && title.trim().length() > 0) {
					((TextView) rootView.findViewById(R.id.duty)).setText(title);

				} else {
					((TextView) rootView.findViewById(R.id.duty)).setVisibility(View.GONE);

				}
				if (StringUtils.isEmpty(firstTitle)) {
					((TextView) rootView.findViewById(R.id.dep)).setText(cursor.getString(cursor.getColumnIndex("full")));

				} else {
					((TextView) rootView.findViewById(R.id.dep)).setText(firstTitle);
				}
				((TextView) rootView.findViewById(R.id.phone)).setText(mobile);
				// The short number is shown only when it and the record's vId are both present and
				// PersonDao.isVIdEqualLogger matches that vId with the logged-in phone. Otherwise
				// the whole short row and its divider are hidden and shortPhone stays empty.
				if (!StringUtils.isEmpty(phone) && !StringUtils.isEmpty(owerid)) {
					boolean isEqual = PersonDao.getIntance(mActivity).isVIdEqualLogger(owerid, Preferences.getPhone(mActivity));
					if (isEqual) {
						((TextView) rootView.findViewById(R.id.shortPhone)).setText(phone);
					} else {
						rootView.findViewById(R.id.short_layout).setVisibility(View.GONE);
						rootView.findViewById(R.id.short_line).setVisibility(View.GONE);
					}
				} else {
					rootView.findViewById(R.id.short_layout).setVisibility(View.GONE);
					rootView.findViewById(R.id.short_line).setVisibility(View.GONE);

				}

				if (!StringUtils.isEmpty(mail)) {
					// Addresses are lower-cased with a fixed Chinese locale, so the result does
					// not depend on the device locale.
					mail = mail.toLowerCase(Locale.CHINA);
					((TextView) rootView.findViewById(R.id.mail)).setText(mail);
				} else {
					rootView.findViewById(R.id.mail_layout).setVisibility(View.GONE);
					rootView.findViewById(R.id.mail_line).setVisibility(View.GONE);
				}
				String gender = cursor.getString(cursor.getColumnIndex("gender"));
				TextView tv_name = ((TextView) rootView.findViewById(R.id.name));
				// A male or female value sets the matching icon to the right of the name and is
				// stored as the name's tag, which editShareContent reads as the gender. Any other
				// value leaves both unset.
				if (!StringUtils.isEmpty(gender)) {
					if (gender.equals("男")) {
						tv_name.setTag(gender);
						Drawable nav_up = getResources().getDrawable(R.drawable.ic_man);
						nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
						tv_name.setCompoundDrawables(null, null, nav_up, null);

					} else if (gender.equals("女")) {
						tv_name.setTag(gender);
						Drawable nav_up = getResources().getDrawable(R.drawable.ic_female);
						nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
						tv_name.setCompoundDrawables(null, null, nav_up, null);
					}
				}

				// Extra numbers are appended in the fixed order office, phone1, phone2, phone3,
				// each spaced by mobileAppendWrap. Because phoneCount labels them, the first
				// present one is titled as the landline even when office is empty. Example: office
				// empty with phone1 and phone2 set gives rows labelled 固定电话 and 联系方式1, and
				// phoneCount ends at 3.
				if (!StringUtils.isEmpty(office)) {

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
				// The counter rises before the row is added. Only one VIP row can be added, so
				// shortNumCount is at most 2.
				if (!StringUtils.isEmpty(vipshort)) {
					shortNumCount++;
					addShortNumber(vipshort);
				}
			}

		}
		if (cursor != null)
			cursor.close();
		return mobile;

	}

	@SuppressLint("InflateParams")
	private void addphone(final String phoneStr, int i) {
		final View view = mActivity.getLayoutInflater().inflate(R.layout.local_contacts_detail_more_options, null);

		TextView mobile_title = (TextView) view.findViewById(R.id.mobile_title);
		if (i == 1) {
			mobile_title.setText("固定电话");
		} else {
			mobile_title.setText("联系方式" + (i - 1));

		}

		TextView mobile = (TextView) view.findViewById(R.id.mobile);
		mobile.setText(phoneStr);
		view.findViewById(R.id.more_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mode 1 dials the row's number at once; the other modes open the chooser anchored
				// on the row's icon.
				if (countStatus == 1) {
					String phone = ((TextView) view.findViewById(R.id.mobile)).getText().toString();
					Uri uri = Uri.parse("tel:" + phone);
					Intent intent = new Intent(Intent.ACTION_CALL, uri);
					startActivity(intent);

				} else {
					showPopView(view.findViewById(R.id.office_icon), ((TextView) view.findViewById(R.id.mobile)).getText().toString(), null, false);
				}

			}
		});
		ImageButton sendSms = (ImageButton) view.findViewById(R.id.sendSms);
		sendSms.setVisibility(View.VISIBLE);
		sendSms.setTag(phoneStr);
		sendSms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The SMS uses the tag, which holds the spaced string produced by
				// mobileAppendWrap.
				String phone = v.getTag().toString();
				CommonMethod.sendMsg(mActivity, phone);

			}
		});

		ImageButton phoneIcon = (ImageButton) view.findViewById(R.id.office_icon);
		phoneIcon.setVisibility(View.VISIBLE);
		phoneIcon.setTag(phoneStr);
		phoneIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String phone = v.getTag().toString();
				if (countStatus == 1) {
					Uri uri = Uri.parse("tel:" + phone);
					Intent intent = new Intent(Intent.ACTION_CALL, uri);
					startActivity(intent);
				} else {
					showPopView(view.findViewById(R.id.office_icon), phone, null, false);

				}
			}
		});
		// Rows are appended after whatever the container already holds, in the order initData
		// calls this method.
		final LinearLayout container = (LinearLayout) rootView.findViewById(R.id.morePhoneContainer);
		container.addView(view);
	}

	@SuppressLint("InflateParams")
	private void addShortNumber(final String shortNumStr) {
		final View view = mActivity.getLayoutInflater().inflate(R.layout.local_contacts_detail_more_options, null);
		TextView mobile_title = (TextView) view.findViewById(R.id.mobile_title);
		mobile_title.setText("VIP短号");
		TextView mobile = (TextView) view.findViewById(R.id.mobile);
		mobile.setText(shortNumStr);
		view.findViewById(R.id.more_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String phone = ((TextView) view.findViewById(R.id.mobile)).getText().toString();
				CommonMethod.call(mActivity, phone);

			}
		});
		ImageButton phoneIcon = (ImageButton) view.findViewById(R.id.office_icon);
		phoneIcon.setVisibility(View.VISIBLE);
		phoneIcon.setTag(shortNumStr);
		phoneIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String phone = v.getTag().toString();
				if (countStatus == 1) {
					CommonMethod.call(mActivity, phone);

				} else {
					// The chooser gets the main mobile and this short number.
					// ContactsDao.isVipIdEqualsToLogger decides whether the SIM buttons dial the
					// short number or the mobile.
					showPopView(v, ((TextView) rootView.findViewById(R.id.phone)).getText().toString(), phone, ContactsDao.getIntance(mActivity)
							.isVipIdEqualsToLogger(personId, Preferences.getPhone(mActivity)));
				}

			}
		});
		final LinearLayout container = (LinearLayout) rootView.findViewById(R.id.shortNumberContainer);
		container.addView(view);
	}

	/**
	 * Inserts a space after the area code of a landline-style string, based on its first two
	 * characters read as a number. Values 1 to 2 split after 3 characters and 3 to 9 split after
	 * 4. Example: "01012345678" starts "01" and becomes "010 12345678"; "07551234567" becomes
	 * "0755 1234567"; "13800000000" starts "13" and is returned unchanged, as is any string
	 * starting "00".
	 */
	private String mobileAppendWrap(String oldStr) {
		if (StringUtils.isEmpty(oldStr)) {
			return "";
		} else {
			try {
				int temp = Integer.parseInt(oldStr.substring(0, 2));
				if ((temp > 0) && (temp < 3)) {
					oldStr = oldStr.substring(0, 3) + " " + oldStr.substring(3);
				} else if ((temp >= 3) && (temp <= 9)) {
					oldStr = oldStr.substring(0, 4) + " " + oldStr.substring(4);
				}
			} catch (Exception e) {
				// Non-digit prefixes, and strings too short for the substring calls, throw. The
				// error is logged and the input is returned as it was, since the assignment never
				// happened.
				Log.e("ContactsDetailActivity", oldStr + "号码格式有问题" + e.getMessage());
			}
		}
		return oldStr;
	}
	

	@Override
	public void onDownloadConnect(DownloadManagerAsync instance) {

	}

	@Override
	public void onDownloadUpdate(DownloadManagerAsync instance, int sum_len, int percent) {

	}

	@Override
	public void onDownloadComplete(DownloadManagerAsync instance, Avatar result, int percent) {
		// The stored file for the result's logo becomes showBitmap even when it is null, which
		// turns off the full-screen view. When a bitmap is present it gets 5 dp rounded corners
		// and replaces the text placeholder.
		final ImageView imageView = (ImageView) (rootView.findViewById(R.id.header_title));
		Bitmap b = FileUtils.getAvatarFile(result.getEcLogo());
		showBitmap = b;

		if (b != null) {

			// 圆角弧度
			int radius = CommonMethod.dp2px(mActivity, 5);
			Bitmap bitmap = CommonMethod.toRoundCorner(b, radius);

			imageView.setImageBitmap(bitmap);

			imageView.setPadding(0, 0, 0, 0);
			imageView.setBackgroundColor(Color.TRANSPARENT);
			imageView.setVisibility(View.VISIBLE);
			TextView name_text = (TextView) rootView.findViewById(R.id.name_text);
			name_text.setVisibility(View.GONE);
		}
		// The flag is set whether or not the bitmap loaded.
		MainTabActivity.isDownloadCompanyLogo = true;
	}

	@Override
	public void onDownloadError(DownloadManagerAsync instance, Exception exception) {

	}

	@Override
	public void onClick(View v) {
		// Any click closes the more menu first, so a menu item's action runs with the menu already
		// gone.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}

		String phone = null;
		switch (v.getId()) {
		case R.id.header_title:
			if (showBitmap != null) {
				showDialog(showBitmap);
			}

			break;
		case R.id.phoneContainer:
		case R.id.phone_icon:
			// Main mobile: mode 1 dials at once, and the other modes use the chooser without the
			// network button.
			if (countStatus == 1) {
				phone = ((TextView) rootView.findViewById(R.id.phone)).getText().toString();
				Uri uri = Uri.parse("tel:" + phone);
				Intent intent = new Intent(Intent.ACTION_CALL, uri);
				startActivity(intent);

			} else {
				showPopViewWithOutVoIp(rootView.findViewById(R.id.phone_icon), ((TextView) rootView.findViewById(R.id.phone)).getText().toString(), null, false);
			}
			break;
		// The main SMS icon always texts the displayed mobile.
		case R.id.sendSms:
			String code = ((TextView) rootView.findViewById(R.id.phone)).getText().toString();
			CommonMethod.sendMsg(mActivity, code);
			break;
		case R.id.shortNumberContainer:
		case R.id.shortPhone_icon:
			// Short number: mode 1 dials it directly, and the other modes open the full chooser
			// with the SIM buttons tagged with the short number.
			if (countStatus == 1) {
				callShortNumber(((TextView) rootView.findViewById(R.id.shortPhone)).getText().toString());

			} else {
				showPopView(rootView.findViewById(R.id.shortPhone_icon), ((TextView) rootView.findViewById(R.id.phone)).getText().toString(),
						((TextView) rootView.findViewById(R.id.shortPhone)).getText().toString(), true);
			}

			break;
		case R.id.short_send_sms:
			// The SMS goes to the short number when ContactsDao matches personId's vId with the
			// logged-in phone, and to the mobile otherwise.
			if (ContactsDao.getIntance(mActivity).isVIdEqualsToLogger(personId, Preferences.getPhone(mActivity))) {
				phone = ((TextView) rootView.findViewById(R.id.shortPhone)).getText().toString();
				CommonMethod.sendMsg(mActivity, phone);
			} else {
				phone = ((TextView) rootView.findViewById(R.id.phone)).getText().toString();
				CommonMethod.sendMsg(mActivity, phone);
			}
			break;
		case R.id.morePhoneContainer:
		case R.id.mail_icon:
			String s = ((TextView) rootView.findViewById(R.id.mail)).getText().toString().trim();
			CommonMethod.sendEmail(mActivity, s);
			break;
		case R.id.add_chat:
			// With launchMode 1 the host is finished with a result code for its caller instead of
			// opening a new chat.
			if (launchMode == 1) {
				mActivity.setResult(1889);
				mActivity.finish();
			} else {
				Intent intentTemp = new Intent(mActivity, ChatActivity.class);
				String phoneTemp = ((TextView) rootView.findViewById(R.id.phone)).getText().toString().trim();
				// Chatting with oneself is refused by comparing the logged-in phone with the
				// displayed mobile; the return also skips the rest of onClick.
				if (Preferences.getPhone(mActivity).equals(phoneTemp)) {
					ToastUtil.showShortToast(mActivity, "不可以与本人聊天");
					return;
				}
				intentTemp.putExtra("phone", phoneTemp);
				intentTemp.putExtra("phoneName", ((TextView) rootView.findViewById(R.id.name)).getText().toString().trim());
				startActivity(intentTemp);
			}
			break;
		case R.id.call_layout:
		case R.id.net_phone:
			Intent intent = new Intent(mActivity, CallActivity.class);
			// The network button carries the number set by showPopView. The call row has no tag
			// and falls back to the displayed mobile.
			String tel = (v.getId() == R.id.net_phone && v.getTag() != null) ? v.getTag().toString()
					: ((TextView) rootView.findViewById(R.id.phone)).getText().toString();
			String name = ((TextView) rootView.findViewById(R.id.name)).getText().toString();
			intent.putExtra("tel", tel);
			intent.putExtra("name", name);
			intent.putExtra("person_id", personId);
			// When not on Wi-Fi, the intent is handed to a tip dialog from CommonMethod instead of
			// being started here.
			if (!CommonMethod.isWifiConnected(getActivity())) {
				CommonMethod.showWiFiTipDialog(getActivity(), intent);
			} else {
				startActivity(intent);
			}
			break;
		case R.id.add_group:
			Intent addGroupIntent = new Intent(mActivity, SelectContactsActivity.class);
			addGroupIntent.putExtra("choice_mode", "multi");
			addGroupIntent.putExtra("otherName", ((TextView) rootView.findViewById(R.id.name)).getText().toString());
			addGroupIntent.putExtra("otherPhone", ((TextView) rootView.findViewById(R.id.phone)).getText().toString());
			startActivity(addGroupIntent);
			break;
		case R.id.saveToLocalClick:
			saveToLocal();
			break;
		case R.id.shareToClick://分享
			editShareContent();
			break;
		case R.id.addToCommonContactsClick:// 设为常用联系人
			// The current label is the state. The cancel label means a favourite exists, so it is
			// deleted; any other label inserts one. The label and the marker then flip, so the
			// next tap reverses the action.
			if (((TextView) v).getText().equals("取消常用联系人")) {
				CommonContactsDao.getIntance(mActivity).delete(commonContactsDataType, personId);
				((TextView) v).setText("设为常用联系人");
				rootView.findViewById(R.id.isCommon).setVisibility(View.INVISIBLE);
				Toast.makeText(mActivity, "取消常用联系人成功!", Toast.LENGTH_SHORT).show();

			} else {
				CommonContactsDao.getIntance(mActivity).insert(commonContactsDataType, personId);
				((TextView) v).setText("取消常用联系人");
				rootView.findViewById(R.id.isCommon).setVisibility(View.VISIBLE);
				Toast.makeText(mActivity, "设为常用联系人成功!", Toast.LENGTH_SHORT).show();
			}
			// Tells the main tab to reload its favourites list.
			if (!MainTabActivity.isCommonUserChanged) {
				MainTabActivity.isCommonUserChanged = true;
			}
			break;
			case R.id.dianhua1:
				// The tags were set by showPopView or showPopViewWithOutVoIp. The last argument is
				// 0 for the first button and 1 for the second.
				DualsimPartial.dialDualSim(mActivity,v.getTag().toString(),0);
				break;
			case R.id.dianhua2:
				DualsimPartial.dialDualSim(mActivity, v.getTag().toString(), 1);
				break;
		default:
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Copies the value of the long-pressed container to the clipboard and confirms with a
		// toast. Returning true in every case consumes the press, so no click follows it.
		ClipboardManager c = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		switch (v.getId()) {
		case R.id.phoneContainer:
			c.setText(((TextView) rootView.findViewById(R.id.phone)).getText().toString());
			ToastUtil.showShortToast(mActivity, "号码复制成功");
			break;
		case R.id.shortNumberContainer:
			c.setText(((TextView) rootView.findViewById(R.id.shortPhone)).getText().toString());
			ToastUtil.showShortToast(mActivity, "号码复制成功");
			break;
		case R.id.morePhoneContainer:
			c.setText(((TextView) rootView.findViewById(R.id.mail)).getText().toString());
			ToastUtil.showShortToast(mActivity, "邮箱复制成功");
			break;
		case R.id.more_layout:
			c.setText(((TextView) rootView.findViewById(R.id.mobile)).getText().toString());
			ToastUtil.showShortToast(mActivity, "号码复制成功");
			break;

		default:
			break;
		}

		return true;
	}

	/**
	 * 编辑分享内容
	 */
	private void editShareContent() {
		// Builds a plain-text card with one "label:value" line per non-empty field. Lines are
		// joined by the platform line separator with no leading separator, and the text is handed
		// to CommonMethod.shareToOther.
		String newLine = System.getProperty("line.separator");// 换行的特殊标识
		String name = ((TextView) rootView.findViewById(R.id.name)).getText().toString().trim();
		String mobile = ((TextView) rootView.findViewById(R.id.phone)).getText().toString().trim();
		String duty = ((TextView) rootView.findViewById(R.id.duty)).getText().toString().trim();
		String shortNumber = ((TextView) rootView.findViewById(R.id.shortPhone)).getText().toString().trim();
		String email = ((TextView) rootView.findViewById(R.id.mail)).getText().toString().trim();
		String company = "";
		String department = "";
		String depTemp = ((TextView) rootView.findViewById(R.id.dep)).getText().toString().trim();
		if (!StringUtils.isEmpty(depTemp)) {
			// Example: "Company/Branch/Team" gives company "Company" and department "Team"; a path
			// without '/' puts the same text in both.
			String[] dep = depTemp.split("/");
			if ((dep != null) && (dep.length > 0)) {
				company = dep[0];
				department = dep[dep.length - 1];
			}
		}

		String gender = "";
		Object obj = ((TextView) rootView.findViewById(R.id.name)).getTag();
		if (obj != null) {
			gender = obj.toString().trim();
		}

		StringBuffer text = new StringBuffer();
		if (!StringUtils.isEmpty(name)) {
			text.append("名字:").append(name);
		}
		if (!StringUtils.isEmpty(gender)) {
			text.append(text.length() > 0 ? newLine : "").append("性别:").append(gender);
		}
		if (!StringUtils.isEmpty(company)) {
			text.append(text.length() > 0 ? newLine : "").append("单位:").append(company);
		}
		if (!StringUtils.isEmpty(department)) {
			text.append(text.length() > 0 ? newLine : "").append("部门:").append(department);
		}
		if (!StringUtils.isEmpty(duty)) {
			text.append(text.length() > 0 ? newLine : "").append("职位:").append(duty);
		}
		if (!StringUtils.isEmpty(mobile)) {
			text.append(text.length() > 0 ? newLine : "").append("手机:").append(mobile);
		}
		if (!StringUtils.isEmpty(shortNumber)) {
			text.append(text.length() > 0 ? newLine : "").append("短号:").append(shortNumber);
		}
		// Each value is read from child i of the container, then that child's first child, then
		// that header's second child, matching the row layout inflated by addShortNumber.
		if (shortNumCount > 1) {
			LinearLayout container = (LinearLayout) rootView.findViewById(R.id.shortNumberContainer);
			for (int i = 2; i <= shortNumCount; i++) {
				LinearLayout child = (LinearLayout) container.getChildAt(i);
				LinearLayout header = (LinearLayout) child.getChildAt(0);
				TextView temp = (TextView) header.getChildAt(1);
				String phone = temp.getText().toString();
				text.append(text.length() > 0 ? newLine : "").append("VIP短号:").append(phone);
			}
		}
		if (!StringUtils.isEmpty(email)) {
			text.append(text.length() > 0 ? newLine : "").append("邮箱:").append(email);
		}

		// The labels follow addphone: i = 2 gives j = 1 and the landline label, i = 3 gives 联系方式1,
		// and so on.
		if (phoneCount > 1) {
			LinearLayout container = (LinearLayout) rootView.findViewById(R.id.morePhoneContainer);
			for (int i = 2; i <= phoneCount; i++) {
				LinearLayout child = (LinearLayout) container.getChildAt(i);
				LinearLayout header = (LinearLayout) child.getChildAt(0);
				TextView temp = (TextView) header.getChildAt(1);
				String phone = temp.getText().toString();
				int j = i - 1;
				if (j == 1) {
					text.append(text.length() > 0 ? newLine : "").append("固定电话:").append(phone);
				} else {
					text.append(text.length() > 0 ? newLine : "").append("联系方式").append(j - 1).append(":").append(phone);
				}
			}
		}
		CommonMethod.shareToOther(mActivity, text.toString(), 1);
	}

	/**
	 * Copies the person into the system contacts provider. The person's record becomes a map, and
	 * the group named by EC_NAME is looked up or created. If the record's linked CONTACT_ID still
	 * has provider rows with a matching TERMINAL_ID, the existing entry is updated in one batch.
	 * In every other case a new entry is inserted, and its id is stored back into the local
	 * record.
	 */
	private void saveToLocal() {
		String contactId = null;
		Map<String, Object> bookInfoMap = null;
		LocalContactsUtil localContactsUtil = new LocalContactsUtil();
		ContactsDao intanceDao = ContactsDao.getIntance(mActivity);
		Cursor cursor = intanceDao.getPersonInfoById(personId);
		if (cursor.moveToFirst()) {
			bookInfoMap = localContactsUtil.parseDataBaseDataToMap(cursor);
		}
		if (cursor != null) {
			cursor.close();// 关闭游标,防止内存泄漏
		}
		// With no matching row nothing is saved and no refresh flag is set.
		if (bookInfoMap == null) {
			return;
		}
		String groupId = localContactsUtil.getGroupIdByName(mActivity.getContentResolver(), bookInfoMap.get("EC_NAME").toString());
		if (StringUtils.isEmpty(groupId)) {
			groupId = localContactsUtil.getGroupIdByInsert(mActivity.getContentResolver(), bookInfoMap.get("EC_NAME").toString());
		}
		try {
			if (bookInfoMap.containsKey("CONTACT_ID")) {
				contactId = bookInfoMap.get("CONTACT_ID").toString();
				Uri uri = Uri.parse("content://com.android.contacts/data");
				String selection = "raw_contact_id = ?";
				// Fetches all data rows of the linked raw contact to see whether the earlier copy
				// still exists.
				Cursor query = mActivity.getContentResolver().query(uri, null, selection, new String[] { contactId }, null);
				Map<String, Object> sysInfoMap = localContactsUtil.parseSysCursorToMap(query);
				if (query != null) {
					query.close();// 关闭游标,防止内存泄漏
				}
				if (sysInfoMap.isEmpty()) {// 关联的系统联系人数据已经不存在了
					contactId = localContactsUtil.saveDataToLocalByMap(groupId, bookInfoMap, mActivity.getContentResolver(), "0");
				} else {
					if (sysInfoMap.containsKey("TERMINAL_ID")) {
						if (sysInfoMap.get("TERMINAL_ID").toString().equals(bookInfoMap.get("TERMINAL_ID").toString())) {
							// Avatar and field operations are collected first and then applied
							// together with applyBatch, so the update goes through as a single
							// provider call.
							ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
							localContactsUtil.produceAvatar(operationList, bookInfoMap, sysInfoMap);
							localContactsUtil.processMap(groupId, operationList, bookInfoMap, sysInfoMap, "0");
							mActivity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
						} else {// TerminalId不相等
							contactId = localContactsUtil.saveDataToLocalByMap(groupId, bookInfoMap, mActivity.getContentResolver(), "0");
						}
					} else {// 不包含TERMINAL_ID
						contactId = localContactsUtil.saveDataToLocalByMap(groupId, bookInfoMap, mActivity.getContentResolver(), "0");
					}
				}
			} else {
				contactId = localContactsUtil.saveDataToLocalByMap(groupId, bookInfoMap, mActivity.getContentResolver(), "0");
			}
			// After an update, contactId still holds the linked id, so that same value is written
			// back.
			if (!StringUtils.isEmpty(contactId)) {
				ContentValues values = new ContentValues();
				values.put("CONTACT_ID", contactId);
				intanceDao.updateContactId(values, bookInfoMap.get("id").toString());
			}
			// Reached only when no provider exception was thrown; on RemoteException or
			// OperationApplicationException the toast and the flag flip are skipped.
			Toast.makeText(mActivity, "保存名片成功!", Toast.LENGTH_SHORT).show();
			localPersonIsChanged = !localPersonIsChanged;
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}

		// The main tab is told to refresh local persons after any attempt that got past the map
		// lookup, whether it failed or not.
		if (!MainTabActivity.isNeedToRefreshLocalPerson) {
			MainTabActivity.isNeedToRefreshLocalPerson = true;
		}
	}

}
