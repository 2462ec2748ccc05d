/*
 * Shows one device contact's details: name, gender icon, organization, phone numbers, short
 * numbers and e-mail addresses, read from the system contacts provider for the contact id passed
 * in the fragment arguments. onCreateView fills the views first; the later steps read back the
 * text those views now hold to decide what to hide and what to make clickable. The countStatus
 * field combines the dual-SIM setting and the network-call setting, and decides whether a tap
 * dials at once or opens a popup of dial choices. The shared onClick and onLongClick handlers
 * serve the main rows, the extra rows added at run time and the popup buttons; popup buttons carry
 * their number in the view tag.
 */
package com.mobile.group.book.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.activity.BaseHttpFragment;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.ott.activity.ChatActivity;
import com.mobile.group.book.ott.activity.ChatMemberDetailFragmentActivity;
import com.mobile.group.book.ott.activity.SelectContactsActivity;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.CommonMethod.AvatarUpdateHandler;
import com.mobile.group.book.utils.DualsimPartial;
import com.mobile.group.book.utils.ToastUtil;
import com.mobile.group.book.voip.activity.CallActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * Acts as the click and long-click listener for most of its own views, so onClick and onLongClick
 * branch on the view id.
 */
public class LocalContactsDetailFragment extends BaseHttpFragment implements OnClickListener, OnLongClickListener {
	public static final int REQUESTCODE = 514;
	/**
	 * The host activity, cast in onAttach; every inflation, dialog, toast and preference read goes
	 * through it.
	 */
	private ChatMemberDetailFragmentActivity mActivity;
	/**
	 * Ranges from 1 to 4 once initCurrentStatus has run: 1 means direct dialing, 2 adds a second
	 * SIM, 3 adds network calling, 4 has both.
	 */
	private int countStatus;
	/**
	 * Built only when countStatus is above 1, so it stays null in the direct-dial case.
	 */
	private PopupWindow popupWindowToPhone;
	/**
	 * The contacts provider contact id taken from the "id" argument; it is also passed on to the
	 * avatar loader, the DAO check and the call screen.
	 */
	private String contactId="";
	private View rootView=null;

	@Override
	public void onAttach(Activity activity) {
		// Throws ClassCastException if the host is any other activity type.
		mActivity=(ChatMemberDetailFragmentActivity)activity;
		super.onAttach(activity);
	}

	/**
	 * A value of 1 makes the chat button return a result to the host instead of opening a chat.
	 */
	private int launchMode=0;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView=mActivity.getLayoutInflater().inflate(R.layout.local_contacts_detail, null);
		// getArguments() must be non-null here, so the fragment has to be created with an
		// arguments Bundle.
		contactId=getArguments().getString("id");
		launchMode = getArguments().getInt("launchMode",0);
		// initData must run first, because sendMsg, initCallAndEmail and isNeedToShow all read the
		// text it writes into the views.
		initData();
		sendMsg();
		initCallAndEmail();
		isNeedToShow();
		initCurrentStatus();
		RelativeLayout call_layout = (RelativeLayout) rootView.findViewById(R.id.call_layout);
		// The network-call entry is kept only when network calling is on (countStatus 3 or 4);
		// otherwise it is removed from the layout.
		if(countStatus > 2) {
			call_layout.setOnClickListener(this);
		}else {
			call_layout.setVisibility(View.GONE);
		}
		// A popup is needed only when there is more than one way to dial; with countStatus 1 the
		// phone taps dial directly.
		if (countStatus > 1) {
			initPhonePopupWindow();
		}
		rootView.findViewById(R.id.add_chat).setOnClickListener(this);
		rootView.findViewById(R.id.add_group).setOnClickListener(this);
		return rootView;
	}

	private void initPhonePopupWindow() {
		View conentView = null;
		// Height is fixed at 48dp for all variants; only the layout and the width depend on
		// countStatus.
		int h = CommonMethod.dp2px(mActivity, 48);
		int w = 0;
		if (countStatus == 2) {
			conentView = LayoutInflater.from(mActivity).inflate(
					R.layout.tooltip_2, null);

			w = CommonMethod.dp2px(mActivity, 97);
		} else if (countStatus == 3) {
			conentView = LayoutInflater.from(mActivity).inflate(
					R.layout.tooltip_3, null);
			w = CommonMethod.dp2px(mActivity, 97);
		} else if (countStatus == 4) {
			conentView = LayoutInflater.from(mActivity).inflate(
					R.layout.tooltip_4, null);
			// The four-button layout is wider: 145.6dp against 97dp for the two-button layouts.
			w = CommonMethod.dp2px(mActivity, (float) 145.6);
		}
		popupWindowToPhone = new PopupWindow(conentView, w, h);
		// A non-null background together with outside-touchable lets a touch outside the popup
		// dismiss it on older platform versions.
		popupWindowToPhone.setBackgroundDrawable(new BitmapDrawable());
		popupWindowToPhone.setOutsideTouchable(true);
		// A tap on the popup's empty area closes it; the buttons inside have their own listeners,
		// set in showPopView.
		conentView.setOnClickListener(new OnClickListener() {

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
	 * Shows the shared popup to the left of and above the anchor, then rebinds the popup buttons
	 * to this number, so a single popup serves every phone row.
	 */
	private void showPopView(View v,String number){
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		int x;
		// The wide four-button popup needs a larger left shift. For example, an anchor at screen x
		// 900 with width 100 gives x = 900 - 100 - 5dp when countStatus is 2 or 3.
		if (countStatus<4) {
			int offset=CommonMethod.dp2px(mActivity, 5);
			x = location[0] - v.getWidth()-offset;
		}else {
			int offset=CommonMethod.dp2px(mActivity, 25);
			x = location[0] - v.getWidth()-offset;
		}
		// The y value places the popup's bottom 20 pixels above the anchor's top edge.
		popupWindowToPhone
				.showAtLocation(v,
						Gravity.NO_GRAVITY, x, location[1]
								- popupWindowToPhone.getHeight() - 20);
		View view=popupWindowToPhone.getContentView();
		ImageButton dianhua1 = (ImageButton) view
				.findViewById(R.id.dianhua1);
		// The number travels in the tag; onClick reads it back for the dianhua1, dianhua2 and
		// net_phone cases.
		dianhua1.setTag(number);
		dianhua1.setOnClickListener(this);
		// Only the buttons in the inflated layout are looked up: a second SIM button for 2 and 4,
		// a network-call button for 3 and 4.
		if(countStatus == 2){
			ImageButton dianhua2 = (ImageButton) view
					.findViewById(R.id.dianhua2);
			dianhua2.setTag(number);
			dianhua2.setOnClickListener(this);
		}else if(countStatus == 3){
			ImageButton net_phone = (ImageButton) view
					.findViewById(R.id.net_phone);
			net_phone.setTag(number);
			net_phone.setOnClickListener(this);
		}else if (countStatus == 4) {
			ImageButton dianhua2 = (ImageButton) view
					.findViewById(R.id.dianhua2);
			dianhua2.setTag(number);
			dianhua2.setOnClickListener(this);
			ImageButton net_phone = (ImageButton) view
					.findViewById(R.id.net_phone);
			net_phone.setTag(number);
			net_phone.setOnClickListener(this);
		}
	}

	private void initCurrentStatus(){
		// Dual SIM adds 2 and single SIM adds 1; an area flag of 1 adds 2 more. For example, dual
		// SIM with the flag set gives 2 + 2 = 4.
		int dualsimstatus = Preferences.getDoubelSimStatus(mActivity) == 1 ? 2 :1;
		int netCallStatus = Preferences.getAreaFlag(mActivity)==1?2:0;
		countStatus = dualsimstatus+netCallStatus;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Session tracking for the analytics library, paired with the onPause call below.
		MobclickAgent.onResume(mActivity);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(mActivity);
	}


	/**
	 * 控制空内容的显示隐藏
	 */
	private void isNeedToShow(){
		// Runs after initData, so an empty value here means no matching data row was found.
		String shortPhone = ((TextView)rootView.findViewById(R.id.shortPhone)).getText().toString().trim();
		if(StringUtils.isEmpty(shortPhone)){
			rootView.findViewById(R.id.shortPhoneContainer).setVisibility(View.GONE);
		}else{
			if(rootView.findViewById(R.id.shortPhoneContainer).getVisibility()==View.GONE){
				rootView.findViewById(R.id.shortPhoneContainer).setVisibility(View.VISIBLE);
			}
		}
		String email = ((TextView)rootView.findViewById(R.id.mail)).getText().toString().trim();
		if(StringUtils.isEmpty(email)){
			rootView.findViewById(R.id.emailContainer).setVisibility(View.GONE);
		}else{
			if(rootView.findViewById(R.id.emailContainer).getVisibility()==View.GONE){
				rootView.findViewById(R.id.emailContainer).setVisibility(View.VISIBLE);
			}
		}
	}


	private void initCallAndEmail() {
		// Icons get click listeners only when their field has text, so an empty number can't be
		// dialed from its icon.
		final String mobile = ((TextView)rootView.findViewById(R.id.phone)).getText().toString().trim();
		String shortPhone =  ((TextView)rootView.findViewById(R.id.shortPhone)).getText().toString().trim();
		String email =  ((TextView)rootView.findViewById(R.id.mail)).getText().toString().trim();
		if(!StringUtils.isEmpty(mobile)) {
			View iconView=rootView.findViewById(R.id.phone_icon);
			iconView.setOnClickListener(this);
		}
		if(!StringUtils.isEmpty(shortPhone)) {
			View iconView=rootView.findViewById(R.id.shortPhone_icon);
			iconView.setOnClickListener(this);
		}
		if(!StringUtils.isEmpty(email)){
			View parent=rootView.findViewById(R.id.emailContainer);
			parent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The container click uses the first address's text, while the icon below uses
					// the tag that initData set on it; both hold the same first address.
					CommonMethod.sendEmail(mActivity, ((TextView)rootView.findViewById(R.id.mail)).getText().toString().trim());
				}
			});
			View iconView=rootView.findViewById(R.id.mail_icon);
			iconView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonMethod.sendEmail(mActivity, v.getTag().toString());
				}
			});
		}
		// The containers get listeners even when empty; isNeedToShow hides the empty short-number
		// container, but the phone container stays visible.
		rootView.findViewById(R.id.phoneContainer).setOnClickListener(this);
		rootView.findViewById(R.id.shortPhoneContainer).setOnClickListener(this);
		rootView.findViewById(R.id.phoneContainer).setOnLongClickListener(this);
		rootView.findViewById(R.id.shortPhoneContainer).setOnLongClickListener(this);
		rootView.findViewById(R.id.emailContainer).setOnLongClickListener(this);
	}

	private void sendMsg() {
		ImageView sendSms = (ImageView) rootView.findViewById(R.id.sendSms);
		sendSms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String mobile = ((TextView)rootView.findViewById(R.id.phone)).getText().toString();
				CommonMethod.sendMsg(mActivity, mobile);
			}
		});
		ImageView short_sendSms = (ImageView) rootView.findViewById(R.id.short_sendSms);
		short_sendSms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the DAO reports a match between this contact and the logged-in phone, the
				// SMS goes to the short number; otherwise it goes to the main number.
				boolean sameVirtualNetwork = ContactsDao.getIntance(mActivity).isVIdEqualsToLogger(contactId, Preferences.getPhone(mActivity));
				if(sameVirtualNetwork){
					String mobile = ((TextView)rootView.findViewById(R.id.shortPhone)).getText().toString();
					CommonMethod.sendMsg(mActivity, mobile);
				}else{
					String mobile = ((TextView)rootView.findViewById(R.id.phone)).getText().toString();
					CommonMethod.sendMsg(mActivity, mobile);
				}
			}
		});
	}

	/**
	 * Walks all data rows of the contact and sends each to the view for its kind: first values
	 * fill the fixed fields, later ones become extra rows. Then it picks the avatar.
	 */
	@SuppressLint("InlinedApi")
	private String initData() {
		String mobile="";
		// Passing null as the projection returns every column, which the later getColumnIndex
		// lookups rely on.
		Cursor cursor = mActivity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, "contact_id = ?",
				new String[]{contactId}, null);
		while (cursor.moveToNext()) {
			// Phone.NUMBER names the generic first data column, so this one value holds the
			// address for e-mail rows, the display name for name rows and the company for
			// organization rows.
			String datanum = cursor.getString(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			String type = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Data.MIMETYPE));
			// A null value becomes "" so setText and the string checks below never see null.
			if (datanum == null) {
				datanum = "";
			}
			if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
					.equals(type)) {// 邮箱
				TextView mailTextView=(TextView) rootView.findViewById(R.id.mail);
				// The first address goes into the fixed field; each further one is added as an
				// extra row by addEmail.
				if(StringUtils.isEmpty(mailTextView.getText().toString())){
					mailTextView.setText(datanum);
					rootView.findViewById(R.id.mail_icon).setTag(datanum);
					rootView.findViewById(R.id.mail_icon).setVisibility(View.VISIBLE);
				}else{
					addEmail(datanum);
				}
			} else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
					.equals(type)) {
				String dataLabel=cursor.getString(cursor.getColumnIndex
						(ContactsContract.CommonDataKinds.Phone.DATA13));
				// Phone rows whose DATA13 label equals one of three fixed values are filed as
				// short numbers; all others count as ordinary numbers.
				if(!StringUtils.isEmpty(dataLabel)
						&& (dataLabel.equals("短号") ||dataLabel.equals("V_TERMINAL_ID")||dataLabel.equals("VIP_TERMINAL_ID"))){
					TextView mailTextView=(TextView) rootView.findViewById(R.id.shortPhone);
					if(StringUtils.isEmpty(mailTextView.getText().toString())){
						mailTextView.setText(datanum);
						rootView.findViewById(R.id.shortPhone_icon).setTag(datanum);
						rootView.findViewById(R.id.shortPhone_icon).setVisibility(View.VISIBLE);
					}else{
						addShortPhone(datanum);
					}
				}else{
					// Any ordinary number makes the main SMS icon visible.
					ImageView sendSms = (ImageView) rootView.findViewById(R.id.sendSms);
					if(sendSms.getVisibility()==View.GONE){
						sendSms.setVisibility(View.VISIBLE);
					}
					TextView mailTextView=(TextView) rootView.findViewById(R.id.phone);
					if(StringUtils.isEmpty(mailTextView.getText().toString())){
						mailTextView.setText(datanum);
						rootView.findViewById(R.id.phone_icon).setTag(datanum);
						rootView.findViewById(R.id.phone_icon).setVisibility(View.VISIBLE);
					}else{
						addphone(datanum);
					}
				}
			}else if(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
					.equals(type)){
				TextView tvNmae=(TextView) rootView
						.findViewById(R.id.name);
				tvNmae.setText(datanum);
				// The DATA12 value is stored on the name view's tag and, for one of two fixed
				// values, chooses a gender icon drawn to the right of the name.
				String gender = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA12));
				tvNmae.setTag(gender);
				if (!StringUtils.isEmpty(gender)){
					if (gender.equals("男")){
						Drawable nav_up=getResources().getDrawable(R.drawable.ic_man);
						nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
						tvNmae.setCompoundDrawables(null, null, nav_up, null);
					}
					else if (gender.equals("女")){
						Drawable nav_up=getResources().getDrawable(R.drawable.ic_female);
						nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
						tvNmae.setCompoundDrawables(null, null, nav_up, null);
					}
				}
			}else if(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
					.equals(type)){
				// DATA12 fills the duty field, or hides it when empty.
				String companyName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA12));
				if (!StringUtils.isEmpty(companyName)){
					((TextView) rootView.findViewById(R.id.duty)).setText(companyName);
				}else {
					((TextView) rootView.findViewById(R.id.duty)).setVisibility(View.GONE);
				}
				// A non-empty DATA13 replaces the text and shows the field again, so it wins over
				// DATA12.
				String postName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA13));
				if (!StringUtils.isEmpty(postName)){
					((TextView) rootView.findViewById(R.id.duty)).setText(postName);
					((TextView) rootView.findViewById(R.id.duty)).setVisibility(View.VISIBLE);
				}
				String departName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA4));
				// The slash is added only when both parts exist: "A" with "B" gives "A/B", "A"
				// with nothing gives "A", and nothing with "B" gives "B".
				String dep = datanum +(StringUtils.isEmpty(datanum) || StringUtils.isEmpty(departName)? "" :"/") + (StringUtils.isEmpty(departName) ? "":departName);
				if (!StringUtils.isEmpty(dep)){
					((TextView) rootView.findViewById(R.id.dep)).setText(dep);
				}else{
					((TextView) rootView.findViewById(R.id.dep)).setVisibility(View.GONE);
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		ImageView img = (ImageView) rootView
				.findViewById(R.id.genderImage);
		((TextView) rootView.findViewById(R.id.name_text)).setVisibility(View.GONE);
		String name = ((TextView) rootView.findViewById(R.id.name)).getText().toString();
		// Without a name, the avatar label comes from the main number's last four characters;
		// "13800001234" gives "1234", and a number of four characters or fewer is used whole.
		if(StringUtils.isEmpty(name)){
			name = ((TextView) rootView.findViewById(R.id.phone)).getText().toString();
			if(name.length()>4){
				name = name.substring(name.length()-4);
			}
		}
		// Square image views get a square crop before the 3dp rounded corners, so the rounding
		// follows the visible shape.
		AvatarUpdateHandler handler = new AvatarUpdateHandler() {
			@Override
			public void updateAvatarOnUiThread(Bitmap avatarBitmap,final ImageView imageView, boolean hasPhoto) {
				int radio =CommonMethod.dp2px(mActivity, 3);
				Bitmap bm = avatarBitmap;
				if (CommonMethod.isSquareImageView(imageView)) {
					bm=CommonMethod.cropToSquare(bm);
				}
				bm = CommonMethod.toRoundCorner(bm, radio);
				imageView.setScaleType(ScaleType.CENTER_CROP);
				imageView.setImageBitmap(bm);
				imageView.setPadding(0, 0, 0, 3);
				imageView.setBackgroundColor(Color.TRANSPARENT);
			}
		};
		// The avatar is looked up by contact id, with the name or digits worked out above passed
		// along as the label.
		CommonMethod.setAvatarAuto(mActivity, img, null, name, contactId, false, handler);
		return  mobile;
	}

	@SuppressLint("InflateParams")
	private void addphone(String value) {
		final View view = mActivity.getLayoutInflater().inflate(R.layout.local_contacts_detail_more_options, null);

		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Dials directly only with countStatus 1; otherwise the popup opens over this
				// row's own icon, so it shows beside the tapped row.
				if(countStatus == 1){
					String number=((TextView)view.findViewById(R.id.mobile)).getText().toString();
					Uri uri = Uri.parse("tel:" + number);
					Intent intent = new Intent(Intent.ACTION_CALL, uri);
					startActivity(intent);
				}else{
					showPopView(view.findViewById(R.id.office_icon),
							((TextView)view.findViewById(R.id.mobile)).getText().toString());
				}
			}
		};

		TextView mobile_title = (TextView) view.findViewById(R.id.mobile_title);
		mobile_title.setText(getResources().getString(R.string.dec_phone));
		TextView mobile = (TextView) view.findViewById(R.id.mobile);
		mobile.setText(value);
		// The long click is handled in onLongClick's more_layout case, which copies this row's
		// number from the row's mobile view.
		view.findViewById(R.id.more_layout).setOnLongClickListener(this);
		view.findViewById(R.id.more_layout).setOnClickListener(listener);

		ImageButton sendSms = (ImageButton)view.findViewById(R.id.sendSms);
		sendSms.setVisibility(View.VISIBLE);
		sendSms.setTag(value);
		sendSms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				String number = (String) view.getTag();
				CommonMethod.sendMsg(mActivity, number);
			}
		});

		OnClickListener oclik = new OnClickListener() {
			@Override
			public void onClick(final View v) {
				String number = (String) v.getTag();
				if(countStatus == 1){
					Uri uri = Uri.parse("tel:" + number);
					Intent intent = new Intent(Intent.ACTION_CALL, uri);
					startActivity(intent);
				}else{
					showPopView(view.findViewById(R.id.office_icon),number);
				}
			}
		};

		ImageButton phone_icon = (ImageButton)view.findViewById(R.id.office_icon);
		phone_icon.setVisibility(View.VISIBLE);
		phone_icon.setTag(value);
		phone_icon.setOnClickListener(oclik);

		// getPhone later scans this container's children from index 1 onward, reading the mobile
		// view of each row added here.
		LinearLayout container=  (LinearLayout) rootView.findViewById(R.id.phoneContainer);
		container.addView(view);

	}

	@SuppressLint("InflateParams")
	private void addShortPhone(String value) {
		// Short-number rows always dial through CommonMethod.call and never use the dial popup,
		// whatever countStatus is.
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The number is the row's mobile text beside the clicked view.
				CommonMethod.call(mActivity, ((TextView) ((View) v.getParent()).findViewById(R.id.mobile)).getText().toString());
			}
		};

		View view = mActivity.getLayoutInflater().inflate(R.layout.local_contacts_detail_more_options, null);
		TextView mobile_title = (TextView) view.findViewById(R.id.mobile_title);
		mobile_title.setText(getResources().getString(R.string.dec_short));
		TextView mobile = (TextView) view.findViewById(R.id.mobile);
		mobile.setText(value);
		// Unlike ordinary number rows, these rows get no long-click listener, so they can't be
		// copied.
		view.findViewById(R.id.more_layout).setOnClickListener(listener);


		OnClickListener oclik = new OnClickListener() {
			@Override
			public void onClick(final View v) {
				String number = (String) v.getTag();
				CommonMethod.call(mActivity, number);
			}
		};

		ImageButton phone_icon = (ImageButton)view.findViewById(R.id.office_icon);
		phone_icon.setVisibility(View.VISIBLE);
		phone_icon.setTag(value);
		phone_icon.setOnClickListener(oclik);

		LinearLayout container=  (LinearLayout) rootView.findViewById(R.id.shortPhoneContainer);
		container.addView(view);

	}

	@SuppressLint("InflateParams")
	private void addEmail(String value) {
		View view = mActivity.getLayoutInflater().inflate(R.layout.local_contacts_detail_more_options, null);
		TextView mobile_title = (TextView) view.findViewById(R.id.mobile_title);
		mobile_title.setText(getResources().getString(R.string.dec_mail));
		TextView mobile = (TextView) view.findViewById(R.id.mobile);
		mobile.setText(value);
		mobile.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				CommonMethod.sendEmail(mActivity, ((TextView)v).getText().toString());
			}
		});

		// E-mail rows have no dial icon; the SMS button is reused as the mail button with a mail
		// background.
		view.findViewById(R.id.office_icon).setVisibility(View.GONE);

		ImageButton sendSms = (ImageButton)view.findViewById(R.id.sendSms);
		sendSms.setVisibility(View.VISIBLE);
		sendSms.setBackgroundResource(R.drawable.email_selector);
		sendSms.setTag(value);
		sendSms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				String number = (String) view.getTag();
				CommonMethod.sendEmail(mActivity, number);
			}
		});

		LinearLayout container=  (LinearLayout) rootView.findViewById(R.id.emailContainer);
		container.addView(view);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.phoneContainer:
		case R.id.phone_icon:
			// Tapping the container or the icon gives the same action for the first number: a
			// direct ACTION_CALL, or the popup anchored on the icon.
			if (countStatus == 1) {
				String number=((TextView) rootView.findViewById(R.id.phone)).getText().toString();
				Uri uri = Uri.parse("tel:" + number);
				Intent pIntent = new Intent(Intent.ACTION_CALL, uri);
				startActivity(pIntent);
			} else {
				showPopView(rootView.findViewById(R.id.phone_icon),
						((TextView) rootView.findViewById(R.id.phone)).getText().toString());
			}
			break;
		case R.id.shortPhone_icon:
		case R.id.shortPhoneContainer:
			if (countStatus == 1) {
				String number=((TextView) rootView.findViewById(R.id.shortPhone)).getText().toString();
				Uri uri = Uri.parse("tel:" + number);
				Intent sIntent = new Intent(Intent.ACTION_CALL, uri);
				startActivity(sIntent);
			} else {
				showPopView(rootView.findViewById(R.id.shortPhone_icon),
						((TextView) rootView.findViewById(R.id.shortPhone)).getText().toString());
			}
			break;
		case R.id.add_chat:
			// In launchMode 1 the host is given result code 1889 and closes, instead of a new chat
			// being opened.
			if(launchMode == 1){
				mActivity.setResult(1889);
				mActivity.finish();
			}else{
				Intent intentTemp = new Intent(mActivity, ChatActivity.class);
				// Chat needs a mobile number other than the user's own; with none, a toast is
				// shown and nothing opens.
				String phone = getPhone();
				if(phone == null
						|| StringUtils.isEmpty(phone.trim())) {
					ToastUtil.showShortToast(mActivity,"暂不支持与非11位手机号进行即时聊天");
				}else{
					// If the contact has no name, the chosen number is used as the display name.
					String nameStr = ((TextView)rootView.findViewById(R.id.name)).getText().toString().trim();
					if(nameStr==null || StringUtils.isEmpty(nameStr.trim())){
						nameStr = phone;
					}
					intentTemp.putExtra("phone", phone);
					intentTemp.putExtra("phoneName", nameStr);
					startActivity(intentTemp);
				}
			}
			break;
		case R.id.call_layout:
		case R.id.net_phone:
			String tel = "";
			// The network-call layout always calls the first main number; the popup's net_phone
			// button calls the number in its tag.
			if (view.getId() == R.id.call_layout) {
				tel = ((TextView) rootView.findViewById(R.id.phone)).getText().toString();
			} else {
				tel = view.getTag().toString();
			}
			final String finalTel = tel;
			Intent callIntent = new Intent(mActivity, CallActivity.class);
			String nameTemp = ((TextView) rootView.findViewById(R.id.name)).getText().toString();
			callIntent.putExtra("tel", finalTel);
			callIntent.putExtra("name", nameTemp);
			callIntent.putExtra("person_id", contactId);
			callIntent.putExtra("type", "local");
			callIntent.putExtra("tel", finalTel);
			callIntent.putExtra("name", nameTemp);
			callIntent.putExtra("person_id", contactId);
			callIntent.putExtra("type", "local");
			// Without Wi-Fi the intent goes to a tip dialog rather than being started here.
			if(!CommonMethod.isWifiConnected(getActivity())){
				CommonMethod.showWiFiTipDialog(getActivity(), callIntent);
			}else {
				startActivity(callIntent);
			}
			break;
		case R.id.add_group:
			Intent addGroupIntent = new Intent(mActivity, SelectContactsActivity.class);
			addGroupIntent.putExtra("choice_mode","multi");
			// Uses the same number choice as chat; the chosen number and name seed a multi-choice
			// contact picker.
			String groupPhone = getPhone();
			if(groupPhone == null
					|| StringUtils.isEmpty(groupPhone.trim())) {
				ToastUtil.showShortToast(mActivity,"暂不支持与非11位手机号进行即时聊天");
			}else{
				String nameStr = ((TextView)rootView.findViewById(R.id.name)).getText().toString().trim();
				if(nameStr==null || StringUtils.isEmpty(nameStr.trim())){
					nameStr = groupPhone;
				}
				addGroupIntent.putExtra("otherName", nameStr);
				addGroupIntent.putExtra("otherPhone", groupPhone);
				startActivity(addGroupIntent);
			}
			break;
		// The two SIM buttons pass slot index 0 or 1 to the dual-SIM dialer.
		case R.id.dianhua1:
			DualsimPartial.dialDualSim(mActivity, view
					.getTag().toString(), 0);
			break;
		case R.id.dianhua2:
			DualsimPartial.dialDualSim(mActivity, view
					.getTag().toString(), 1);
			break;
		}
	}
	/**
	 * Picks the first mobile number that is not the user's own, in this order: main number, extra
	 * number rows, first short number, extra short rows. For example, a landline main number and
	 * an extra row holding a valid mobile return that row's number. Returns null when nothing
	 * qualifies.
	 */
	private String getPhone() {
		String myPhone = Preferences.getPhone(mActivity);
		String phone = ((TextView)rootView.findViewById(R.id.phone)).getText().toString();
		if(!CommonMethod.isMobile(phone) || phone.equals(myPhone)){
			LinearLayout phoneContainer = (LinearLayout) rootView.findViewById(R.id.phoneContainer);
			// Index 0 is skipped; the scan covers only children from index 1 onward, the position
			// of the rows added by addphone.
			if(phoneContainer.getChildCount()>1){
				for(int i=1;i<phoneContainer.getChildCount();i++){
					TextView moblie = (TextView) phoneContainer.getChildAt(i).findViewById(R.id.mobile);
					if(moblie!=null){
						phone = moblie.getText().toString();
						if(CommonMethod.isMobile(phone) && !phone.equals(myPhone)){
							return phone;
						}
					}
				}
			}
			// This check runs only after no ordinary number qualified; a qualifying first short
			// number is returned at once.
			String shortPhone = ((TextView)rootView.findViewById(R.id.shortPhone)).getText().toString();
			if(!CommonMethod.isMobile(shortPhone) || shortPhone.equals(myPhone)){
				LinearLayout shortPhoneContainer = (LinearLayout) rootView.findViewById(R.id.shortPhoneContainer);
				if(shortPhoneContainer.getChildCount()>1){
					for(int i=1;i<shortPhoneContainer.getChildCount();i++){
						TextView moblie = (TextView) shortPhoneContainer.getChildAt(i).findViewById(R.id.mobile);
						if(moblie!=null){
							phone = moblie.getText().toString();
							if(CommonMethod.isMobile(phone) && !phone.equals(myPhone)){
								return phone;
							}
						}
					}
				}
				// Reached when no number in either section is a mobile number other than the
				// user's own; both callers treat null as the no-number toast.
				return null;
			}else{
				return shortPhone;
			}
		}else{
			return phone;
		}
	}
	@Override
	public boolean onLongClick(View v) {
		ClipboardManager c = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		switch (v.getId()){
			case R.id.phoneContainer:
				c.setText(((TextView) rootView.findViewById(R.id.phone)).getText().toString());
				ToastUtil.showShortToast(mActivity, "号码复制成功");
				break;
			case R.id.shortPhoneContainer:
				c.setText(((TextView) rootView.findViewById(R.id.shortPhone)).getText().toString());
				ToastUtil.showShortToast(mActivity,"号码复制成功");
				break;
			case R.id.emailContainer:
				c.setText(((TextView) rootView.findViewById(R.id.mail)).getText().toString());
				ToastUtil.showShortToast(mActivity,"邮箱复制成功");
				break;
			case R.id.more_layout:
				// The pressed row's own number, not the first added row's.
				c.setText(((TextView) ((View) v.getParent()).findViewById(R.id.mobile)).getText().toString());
				ToastUtil.showShortToast(mActivity,"号码复制成功");
				break;
		}
		// Returning true consumes the long press, so a click isn't also fired and dials or opens
		// the popup after copying.
		return true;
	}
}
