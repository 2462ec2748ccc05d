/*
 * Shows a form that creates a device contact or edits an existing one, and writes it to the
 * contacts provider. onCreate fills the form from intent extras (add) or from every data row of
 * the contact id (edit). It then builds the gender, extra-field and photo popups, merges an
 * optional extraMobile, and starts the name watcher that redraws a generated avatar. Extra phone,
 * short number and email rows are inflated into containers and counted by phoneIndex,
 * shortPhoneIndex and emaiIndex, and saving reads the rows back by those counters, so counters and
 * container children must stay in step. A photo comes from the gallery or camera, passes through a
 * crop activity, and is saved only when isHeaderNeedToSave is set; saving applies one operation
 * list, returns a result and raises refresh flags on MainTabActivity.
 */
package com.mobile.group.book.activity;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.group.book.R;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.LocalContactsUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

/**
 * Screen for adding a local contact, or editing one when the "id" extra is present. Every field is
 * written through a single applyBatch. When editing, the existing rows of the kinds shown in the form
 * are deleted at the start of that batch and then inserted again from the form.
 */
@SuppressLint({"InlinedApi", "InflateParams"}) public class AddLoacalPersonActivity extends BaseActionBarActivity implements OnClickListener {
	// Gender picker popup, built in initPopupWindow and toggled by a tap on, or focus entering,
	// the gender field.
	private PopupWindow popupWindow = null;
	// Options popup for adding phone, short number and email rows; it stays null until
	// addMoreOptions runs in onCreate, which is after initData.
	private PopupWindow addMoreOptionsPopupWindow = null;
	private TextView gender = null;
	// Contact id from the "id" extra; it stays "" when the intent has no extras, and initActionbar
	// checks it to choose the edit title.
	private String contactId = "";
	private boolean isEdit = false;
	// Starts at 1 and stays one more than the number of extra phone rows; it is also the child
	// index in phoneContainer of the last extra row. For example, two extra rows give 3 and sit at
	// children 2 and 3.
	private int phoneIndex = 1;
	// Same counting rule as phoneIndex, for rows in shortPhoneContainer.
	private int shortPhoneIndex = 1;
	private int officePhoneIndex = 1;
	// Same counting rule as phoneIndex, for rows in emailContainer.
	private int emaiIndex = 1;
	// True when the header shows a real photo, loaded from the contact or from the crop result.
	// While it is false the name watcher keeps redrawing a generated avatar, and saving writes no
	// photo row.
	private boolean isHeaderNeedToSave = false;
	// The three request codes tell apart the gallery pick, camera capture and crop results in
	// onActivityResult.
	private static final int PIC_CUT_REQUESTCODE = 514;
	private static final int CHOOSE_FROM_PHONE_REQUESTCODE = 513;
	private static final int TAKE_PICTURE_REQUESTCODE = 515;
	private PopupWindow imagePopupWindow = null;
	/**查询联系人*/
	private LocalContactsUtil util = new LocalContactsUtil();
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_local_person);
		Bundle bundle = getIntent().getExtras();
		// With no extras neither branch runs and contactId stays "". An empty "id" means add mode,
		// where the other extras prefill the form.
		if (bundle != null) {
			contactId = bundle.getString("id");
			if (StringUtils.isEmpty(contactId)) {// 添加
				initSaveData();
			} else {// 编辑
				isEdit = true;
				initData();
			}
		}
		// These calls need the form already filled: initActionbar reads contactId,
		// addMobileToExists checks whether the first mobile field is taken, and
		// initNametextViewChangerListener reads the isHeaderNeedToSave value set by initData.
		initActionbar();
		initPopupWindow();
		initGenderListener();
		addMoreOptions();
		initImagePopupWindow();
		addMobileToExists();
		initNametextViewChangerListener();
	}
	
	@Override protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause below so the analytics library sees each visible
		// period of this screen.
		MobclickAgent.onResume(this);
	}

	@Override protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void addMobileToExists() {
		// Merges an extraMobile extra into the form. It fills the first mobile field when that
		// field is empty, and otherwise appends an extra phone row holding the number.
		if (getIntent().getExtras() != null) {
			String extraMobile = getIntent().getExtras().getString("extraMobile");
			if (!StringUtils.isEmpty(extraMobile)) {
				TextView phone = (TextView) findViewById(R.id.mobile);
				if (StringUtils.isEmpty(phone.getText().toString())) {
					phone.setText(extraMobile);
				} else {
					addphone(extraMobile, null);
				}
			}
		}
	}

	// Builds the full-screen photo-source popup and makes a tap on the header toggle it; its
	// gallery and camera buttons are handled in onClick.
	@SuppressWarnings("deprecation")
	@SuppressLint({"InflateParams", "ClickableViewAccessibility"}) private void initImagePopupWindow() {
		View view = getLayoutInflater().inflate(R.layout.add_local_person_image_popup_window, null);
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final View realContent = v.findViewById(R.id.realContent);
				// The raw screen point is tested against realContent's on-screen rectangle, and a
				// touch outside it, on the rest of the full-screen view, closes the popup.
				// Returning false leaves the event unconsumed.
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
		imagePopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		// A background drawable is set so the popup responds to outside touches and the back key,
		// which older PopupWindow versions handle only when a background is present.
		imagePopupWindow.setBackgroundDrawable(new BitmapDrawable());
		imagePopupWindow.setOutsideTouchable(true);
		view.findViewById(R.id.choose_from_phone).setOnClickListener(this);
		view.findViewById(R.id.take_picture).setOnClickListener(this);
		findViewById(R.id.header_container).setOnClickListener(this);
	}

	// Same full-screen popup pattern for adding extra rows. Its three buttons reach addphone,
	// addShortPhone and addEmail through onClick with a null value, and that null value makes
	// those methods close this popup.
	@SuppressWarnings("deprecation") private void addMoreOptions() {
		View view = getLayoutInflater().inflate(R.layout.add_more_options_popup_window, null);
		view.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility") @Override public boolean onTouch(View v, MotionEvent event) {
				final View realContent = v.findViewById(R.id.realContent);
				int x = (int) event.getRawX();
				int y = (int) event.getRawY();
				Rect rect = new Rect();
				realContent.getGlobalVisibleRect(rect);
				if (!rect.contains(x, y)) {
					addMoreOptionsPopupWindow.dismiss();
				}
				return false;
			}
		});
		addMoreOptionsPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		addMoreOptionsPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		addMoreOptionsPopupWindow.setOutsideTouchable(true);
		view.findViewById(R.id.addphone).setOnClickListener(this);
		view.findViewById(R.id.addShortPhone).setOnClickListener(this);
		view.findViewById(R.id.addEmail).setOnClickListener(this);
		findViewById(R.id.add_more_options).setOnClickListener(this);
	}

	private void initGenderListener() {
		gender = (TextView) findViewById(R.id.gender);
		// Both a focus listener and a click listener toggle the picker. In touch mode the first
		// tap on a focusable field only gives it focus and delivers no click, so the focus
		// listener covers that tap and the click listener covers later ones.
		gender.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override public void onFocusChange(View v, boolean hasFocus) {
				if (v.getId() == R.id.gender && hasFocus) {
					if (popupWindow.isShowing()) {
						popupWindow.dismiss();
					} else {
						popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
						popupWindow.update();
						// Hides the keyboard that focus on the field would otherwise bring up
						// while the picker is shown.
						CommonMethod.hideSystemKeyBoard(AddLoacalPersonActivity.this, v);
					}
				}
			}
		});
		gender.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				} else {
					popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
					popupWindow.update();
					CommonMethod.hideSystemKeyBoard(AddLoacalPersonActivity.this, v);
				}
			}
		});
	}

	/**
	 * 关闭输入板
	 * @param mcontext
	 */
	public static void closeBoard(Context mcontext) {
		InputMethodManager imm = (InputMethodManager) mcontext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard's current state, so it hides the keyboard only when
		// the keyboard is showing.
		if (imm.isActive()) {
			imm.toggleSoftInput(1, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**添加联系人时填入传入的联系人数据*/
	private void initSaveData() {
		// Prefills add mode from extras. A missing key gives null, which setText shows as an empty
		// field.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String name = bundle.getString("name");
			String gender = bundle.getString("gender");
			String company = bundle.getString("company");
			String duty = bundle.getString("duty");
			String department = bundle.getString("department");
			String mobile = bundle.getString("mobile");
			String shortNumber = bundle.getString("shortNumber");
			String email = bundle.getString("email");
			((EditText)findViewById(R.id.name)).setText(name);
			((EditText)findViewById(R.id.gender)).setText(gender);
			((EditText)findViewById(R.id.company)).setText(company);
			((EditText)findViewById(R.id.duty)).setText(duty);
			((EditText)findViewById(R.id.department)).setText(department);
			((EditText)findViewById(R.id.mobile)).setText(mobile);
			((EditText)findViewById(R.id.shortNumber)).setText(shortNumber);
			((EditText)findViewById(R.id.email)).setText(email);
		}
	}
	
	/**编辑联系人时先删除联系人数据*/
	private void deleteData() {
		ContentResolver cResolver = this.getContentResolver();
		String where = ContactsContract.Data.CONTACT_ID + " = ?";
		cResolver.delete(ContactsContract.Data.CONTENT_URI, where, new String[] {contactId});
	}
	
	/**编辑联系人初始化数据*/
	private void initData() {
		String where = ContactsContract.Data.CONTACT_ID + " = ?";
		// Dispatches each data row of the contact by mimetype. The first value of each repeating
		// kind fills the fixed field and any later value is appended as an extra row. The data13
		// label is kept as the view's tag so saving writes it back.
		Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, new String[] {contactId}, null);
		while (cursor.moveToNext()) {
			// data1 holds the main value for every kind handled below: address, number, display
			// name, company or group id.
			String datanum = cursor.getString(cursor.getColumnIndex("data1"));
			String type = cursor.getString(cursor.getColumnIndex("mimetype"));
			if (Email.CONTENT_ITEM_TYPE.equals(type)) {// 电子邮件
				String tag = cursor.getString(cursor.getColumnIndex("data13"));
				TextView emailTextView = (TextView) findViewById(R.id.email);
				if (StringUtils.isEmpty(emailTextView.getText().toString())) {
					emailTextView.setText(datanum);
					if (!StringUtils.isEmpty(tag)) {
						emailTextView.setTag(tag);
					}
				} else {
					addEmail(datanum, tag);
				}
			} else if (Phone.CONTENT_ITEM_TYPE.equals(type)) {// 电话
				String typeName = cursor.getString(cursor.getColumnIndex("data13"));
				// A phone row labelled 短号, V_TERMINAL_ID or VIP_TERMINAL_ID in data13 is shown as
				// a short number; a row with any other label, or none, goes to the mobile fields.
				if (!StringUtils.isEmpty(typeName) && (typeName.equals("短号") || typeName.equals("V_TERMINAL_ID") || typeName.equals("VIP_TERMINAL_ID"))) {
					TextView emailTextView = (TextView) findViewById(R.id.shortNumber);
					if (StringUtils.isEmpty(emailTextView.getText().toString())) {
						emailTextView.setText(datanum);
						emailTextView.setTag(typeName);
					} else {
						addShortPhone(datanum, typeName);
					}
				} else {
					TextView phone = (TextView) findViewById(R.id.mobile);
					if (StringUtils.isEmpty(phone.getText().toString())) {
						phone.setText(datanum);
						if (!StringUtils.isEmpty(typeName)) {
							phone.setTag(typeName);
						}
					} else {
						addphone(datanum, typeName);
					}
				}
			} else if (StructuredName.CONTENT_ITEM_TYPE.equals(type)) {// 姓名
				TextView tvName = (TextView) findViewById(R.id.name);
				tvName.setText(datanum);
				// Gender is read from data12 of the name row, the same row that saving writes it
				// into together with the name.
				String gender = cursor.getString(cursor.getColumnIndex("data12"));
				if (!StringUtils.isEmpty(gender)) {
					((TextView) findViewById(R.id.gender)).setText(gender);
				}
			} else if (Organization.CONTENT_ITEM_TYPE.equals(type)) {// 公司
				String title = cursor.getString(cursor.getColumnIndex("data12"));
				if (!StringUtils.isEmpty(title)) {
					((TextView) findViewById(R.id.duty)).setText(title);
				}
				// When a row has both data12 and data13, data13 replaces data12 in the duty field.
				String titleNewer = cursor.getString(cursor.getColumnIndex("data13"));
				if (!StringUtils.isEmpty(titleNewer)) {
					((TextView) findViewById(R.id.duty)).setText(titleNewer);
				}
				// The department field is filled from data4 of the organization row.
				String dep = cursor.getString(cursor.getColumnIndex("data4"));
				((TextView) findViewById(R.id.department)).setText(dep);
				((TextView) findViewById(R.id.company)).setText(datanum);
			} else if (type.equals(Photo.CONTENT_ITEM_TYPE)) {
				ImageView genderImage = (ImageView) findViewById(R.id.header_title);
				String tag = cursor.getString(cursor.getColumnIndex("data13"));
				// The photo blob in data15 is decoded, rounded with a 5 dp corner radius and
				// shown. Setting isHeaderNeedToSave makes saving write the picture again, because
				// the save batch's delete removes the old photo row; it also stops the name
				// watcher from replacing the picture.
				byte[] pigbyte = cursor.getBlob(cursor.getColumnIndex("data15"));
				if (pigbyte != null && pigbyte.length > 0) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(pigbyte, 0, pigbyte.length);
					int pixels = CommonMethod.dp2px(this, 5);
					bitmap = CommonMethod.toRoundCorner(bitmap, pixels);
					genderImage.setImageBitmap(bitmap);
					genderImage.setPadding(0, 0, 0, 0);
					// The drawing cache must be on, because saving takes the bitmap through
					// getDrawingCache.
					genderImage.setDrawingCacheEnabled(true);
					isHeaderNeedToSave = true;
				}
				if (!StringUtils.isEmpty(tag)) {
					genderImage.setTag(tag);
				}
			} else if (type.equals(util.groupMimeType)) {// 群组
				// The group id, data12 and data13 are stored as one comma-joined tag on the name
				// view. This mimetype is not in the save batch's delete selection, so group rows
				// stay on the contact across edits.
				String groupId = cursor.getString(cursor.getColumnIndex("data1"));
				String saveToLocalType = cursor.getString(cursor.getColumnIndex("data12"));
				String ecId = cursor.getString(cursor.getColumnIndex("data13"));
				findViewById(R.id.name).setTag(groupId + "," + saveToLocalType + "," + ecId);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	
	/**名字输入框监听*/
	private void initNametextViewChangerListener() {
		// When no real photo was loaded, shows an avatar generated from the name, with 空 used for
		// an empty name. The avatar is redrawn on every name edit until a real photo sets
		// isHeaderNeedToSave. The generated image is only displayed: with the flag false, saving
		// adds no photo row.
		final ImageView genderImage = (ImageView) findViewById(R.id.header_title);
		final TextView view = (TextView) findViewById(R.id.name_text);
		if (!isHeaderNeedToSave) {
			String name = ((TextView) findViewById(R.id.name)).getText().toString();
			if (StringUtils.isEmpty(name)) {
				name = "空";
			}
			CommonMethod.setAvatarAuto(this, genderImage, null, name, null, false);
			genderImage.setDrawingCacheEnabled(true);
			isHeaderNeedToSave = false;
		}
		((EditText)findViewById(R.id.name)).addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override public void afterTextChanged(Editable s) {
				if (!isHeaderNeedToSave) {
					Bitmap b = CommonMethod.getAndCacheDefaultAvatar(AddLoacalPersonActivity.this, s.toString(), genderImage);
					if (b != null) {
						int pixels = CommonMethod.dp2px(AddLoacalPersonActivity.this, 5);
						final Bitmap bitmap = CommonMethod.toRoundCorner(b, pixels);
						// afterTextChanged already runs on the UI thread, so runOnUiThread runs
						// this block at once.
						runOnUiThread(new Runnable() {
							public void run() {
								genderImage.setImageBitmap(bitmap);
								genderImage.setPadding(0, 0, 0, 0);
								genderImage.setDrawingCacheEnabled(true);
								isHeaderNeedToSave = false;
							}
						});
					}
				}
			}
		});
	}
	
	// One click handler serves the action bar buttons, the popup choices and the delete buttons of
	// extra rows, with each view id mapped to one action.
	@Override public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_container:
			if (imagePopupWindow.isShowing()) {
				imagePopupWindow.dismiss();
			} else {
				imagePopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
				imagePopupWindow.update();
				CommonMethod.hideSystemKeyBoard(AddLoacalPersonActivity.this, v);
			}
			break;
		case R.id.mobile_del:
			// The tag is "index,label". For example "3,短号" removes the tapped row from the
			// short number container and lowers shortPhoneIndex.
			String[] tags = v.getTag().toString().split(",");
			LinearLayout container = null;
			if (tags[1].equals("手机")) {
				container = (LinearLayout) findViewById(R.id.phoneContainer);
				// Decrementing keeps the counter at row count plus one, so the remaining rows
				// still occupy children 2 through the counter after the removal.
				phoneIndex--;
			} else if (tags[1].equals("短号")) {
				container = (LinearLayout) findViewById(R.id.shortPhoneContainer);
				shortPhoneIndex--;
			} else if (tags[1].equals("邮箱")) {
				container = (LinearLayout) findViewById(R.id.emailContainer);
				emaiIndex--;
			}
			// Walks up from the tapped delete button to the container's direct child, which is the
			// whole inflated row. Only the label part of the tag is used, so index numbers left
			// stale by earlier deletions do no harm.
			View view = v;
			while (view.getParent() != container) {
				view = (View) view.getParent();
			}
			container.removeView(view);
			break;
		case R.id.add_more_options:
			if (addMoreOptionsPopupWindow.isShowing()) {
				addMoreOptionsPopupWindow.dismiss();
			} else {
				addMoreOptionsPopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
				addMoreOptionsPopupWindow.update();
				CommonMethod.hideSystemKeyBoard(AddLoacalPersonActivity.this, v);
			}
			break;
		case R.id.add_local_person_quit:
			// Quitting returns RESULT_OK with no extras; a save is told apart by its isSaveSuccess
			// or contactId extra.
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.add_local_person_ok:
			// When editing, the old data rows are removed inside the save batch before the form
			// contents are inserted, so every field is not duplicated on the same raw contact.
			saveToLoacalContacts();
			break;
		case R.id.choose_from_phone:
			// The popup is closed before the picker or camera activity covers the screen.
			imagePopupWindow.dismiss();
			chooseFromPhone();
			break;
		case R.id.take_picture:
			imagePopupWindow.dismiss();
			takePictures();
			break;
		case R.id.addphone:
			// A null value marks a tap from the options menu, which makes the add method close
			// that popup.
			addphone(null, null);
			break;
		case R.id.addShortPhone:
			addShortPhone(null, null);
			break;
		case R.id.addEmail:
			addEmail(null, null);
			break;
		case R.id.male:
			// The three choices write fixed labels into the gender field; saving stores that text
			// in the name row.
			gender.setText("男");
			popupWindow.dismiss();
			break;
		case R.id.female:
			gender.setText("女");
			popupWindow.dismiss();
			break;
		case R.id.secrect:
			gender.setText("保密");
			popupWindow.dismiss();
			break;
		}
	}
	
	/**从本地图库中获取照片*/
	private void chooseFromPhone() {
	    try {
			// Opens the gallery picker. onActivityResult passes the chosen image URI to picCut,
			// and a failure to start the picker becomes a toast.
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			intent.putExtra("return-data", true);
			startActivityForResult(intent, CHOOSE_FROM_PHONE_REQUESTCODE);
		} catch (Exception e) {
			Toast.makeText(AddLoacalPersonActivity.this, "从本地相册选择图片出现错误", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**拍摄照片*/
	private void takePictures() {
		//获取到缓存图片对象
	    try {
			// Any earlier capture is deleted first, so the file exists after return only if the
			// camera wrote a new one. onActivityResult relies on this instead of the result code
			// to tell a capture from a cancel.
			File file = new File(Environment.getExternalStorageDirectory(), "xiaoma.jpg");
			if (file.exists()) {
				file.delete();
			}
		    Intent intent = new Intent();
		    intent.setAction("android.media.action.IMAGE_CAPTURE");
		    // EXTRA_OUTPUT makes the camera write the full image to this file rather than return a
		    // thumbnail.
		    intent.putExtra(MediaStore.EXTRA_OUTPUT,  Uri.fromFile(file));
		    startActivityForResult(intent, TAKE_PICTURE_REQUESTCODE);
		} catch (Exception e) {
			Toast.makeText(AddLoacalPersonActivity.this, "调用系统摄像头失败", Toast.LENGTH_SHORT).show();
		}
	}

	private void addphone(String value, String typeName) {
		// Appends one extra phone row. value and typeName prefill it when loading existing data,
		// while a null value means a menu tap and closes the options popup. The row is inserted at
		// child index phoneIndex after the increment, the place saveToLoacalContacts reads, so the
		// first extra row lands at 2.
		phoneIndex++;
		View view = getLayoutInflater().inflate(R.layout.add_more_options_local_person, null);
		view.setTag("ID:" + phoneIndex);
		((TextView) view.findViewById(R.id.mobile_title)).setText("手机");
		LinearLayout imageView = (LinearLayout) view.findViewById(R.id.mobile_del);
		// The delete button's tag is "index,手机"; onClick uses the label part to pick the container
		// and the counter to lower.
		imageView.setTag(phoneIndex + ",手机");
		imageView.setOnClickListener(this);
		EditText mobile = (EditText) view.findViewById(R.id.mobile);
		if (!StringUtils.isEmpty(value)) {
			mobile.setText(value);
		}
		if (!StringUtils.isEmpty(typeName)) {
			// The label stays on the field as its tag; saving reads it back and uses 手机 when no
			// tag is set.
			mobile.setTag(typeName);
		}
		LinearLayout container = (LinearLayout) findViewById(R.id.phoneContainer);
		container.addView(view, phoneIndex);
		if (value == null) {
			addMoreOptionsPopupWindow.dismiss();
		}
	}

	private void addShortPhone(String value, String typeName) {
		// Same steps as addphone for short numbers, counted by shortPhoneIndex in
		// shortPhoneContainer; a row with no label is saved as 短号.
		shortPhoneIndex++;
		View view = getLayoutInflater().inflate(R.layout.add_more_options_local_person, null);
		view.setTag("ID:" + shortPhoneIndex);
		((TextView) view.findViewById(R.id.mobile_title)).setText("短号");
		LinearLayout imageView = (LinearLayout) view.findViewById(R.id.mobile_del);
		imageView.setTag(shortPhoneIndex + ",短号");
		imageView.setOnClickListener(this);
		EditText mobile = (EditText) view.findViewById(R.id.mobile);
		if (!StringUtils.isEmpty(value)) {
			mobile.setText(value);
		}
		if (!StringUtils.isEmpty(typeName)) {
			mobile.setTag(typeName);
		}
		LinearLayout container = (LinearLayout) findViewById(R.id.shortPhoneContainer);
		container.addView(view, shortPhoneIndex);
		if (value == null) {
			addMoreOptionsPopupWindow.dismiss();
		}
	}
	
	private void addEmail(String value, String tag) {
		// Same steps as addphone for emails, counted by emaiIndex in emailContainer; the input
		// type below switches the keyboard to email entry.
		emaiIndex++;
		View view = getLayoutInflater().inflate(R.layout.add_more_options_local_person, null);
		view.setTag("ID:" + emaiIndex);
		((TextView) view.findViewById(R.id.mobile_title)).setText("邮箱");
		LinearLayout imageView = (LinearLayout) view.findViewById(R.id.mobile_del);
		imageView.setTag(emaiIndex + ",邮箱");
		imageView.setOnClickListener(this);
		EditText mobile = (EditText) view.findViewById(R.id.mobile);
		if (!StringUtils.isEmpty(value)) {
			mobile.setText(value);
		}
		if (!StringUtils.isEmpty(tag)) {
			mobile.setTag(tag);
		}
		mobile.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);  
		LinearLayout container = (LinearLayout) findViewById(R.id.emailContainer);
		container.addView(view, emaiIndex);
		// initData can call this before addMoreOptions has created the popup, hence the null
		// check.
		if (value == null && addMoreOptionsPopupWindow != null) {
			addMoreOptionsPopupWindow.dismiss();
		}
	}
	
	/**
	 * 保存编辑联系人到本地
	 */
	@SuppressWarnings("deprecation")
	private void saveToLoacalContacts() {
		// Collects the form into one operation list and applies it with a single call. Add mode
		// begins with the raw contact insert from util. Edit mode begins with a delete of the
		// contact's name, phone, email, organization and photo rows and reuses the existing raw
		// contact id. Each later insert receives both rawContactId, which is null in add mode, and
		// the back reference.
		ContentResolver resolver = getBaseContext().getContentResolver();
		ArrayList<ContentProviderOperation> dataList = new ArrayList<ContentProviderOperation>();
		String name = ((EditText)findViewById(R.id.name)).getEditableText().toString();
		String gender = ((EditText)findViewById(R.id.gender)).getEditableText().toString();
		String company = ((EditText)findViewById(R.id.company)).getEditableText().toString();
		String duty = ((EditText)findViewById(R.id.duty)).getEditableText().toString();
		String department = ((EditText)findViewById(R.id.department)).getEditableText().toString();
		EditText mobileEditText = (EditText)findViewById(R.id.mobile);
		String mobile = mobileEditText.getEditableText().toString();
		EditText shortNumberEditText = (EditText)findViewById(R.id.shortNumber);
		String shortNumber = shortNumberEditText.getEditableText().toString();
		EditText emailEditText = (EditText)findViewById(R.id.email);
		String email = emailEditText.getEditableText().toString();
		String rawContactId = null;
		// Captured while the list is empty, so it is 0, the index that the first operation, the
		// raw contact insert in add mode, takes.
		int rawContactIdBackReference = dataList.size();
		// 编辑时取已有的rawContactId，添加时向raw_contacts表插入一条空数据
		if (isEdit) {
			rawContactId = util.getRawContactIdByContactId(resolver, contactId);
			String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " IN (?,?,?,?,?)";
			// Six selection arguments: the contact id for CONTACT_ID, then the five mimetypes for
			// the IN list.
			dataList.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(where, new String[] {contactId, StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE, Photo.CONTENT_ITEM_TYPE}).build());
		} else {// 添加通讯成员
			ContentProviderOperation rawContactIdTemp = util.addPerGetRawContacctId();
			dataList.add(rawContactIdTemp);
		}
		// A name row is written when either name or gender is set, because gender is carried in
		// the name row.
		if (!StringUtils.isEmpty(name) || !StringUtils.isEmpty(gender)) {// name和gender
			util.addNameAndGender(name, gender, rawContactId, rawContactIdBackReference, dataList);
		}
		if (!StringUtils.isEmpty(mobile)) {// 第一个手机号
			String tag;
			if (mobileEditText.getTag() == null) {
				tag = "手机";
			} else {
				tag = mobileEditText.getTag().toString();
			}
			util.addMobile(mobile, rawContactId, rawContactIdBackReference, dataList, tag);
		}
		if (phoneIndex > 1) {// 多个手机号
			LinearLayout container = (LinearLayout) findViewById(R.id.phoneContainer);
			for(int i = 2; i <= phoneIndex; i++) {
				// Extra rows sit at children 2 through phoneIndex; for example phoneIndex 3 reads
				// children 2 and 3. In each row the second child is a layout whose third child is
				// the number field, so changing that inflated layout or the container's fixed
				// children breaks these casts.
				EditText temp = (EditText)((LinearLayout) ((LinearLayout) container.getChildAt(i)).getChildAt(1)).getChildAt(2);
				String phone = temp.getEditableText().toString();
				String tag;
				if (temp.getTag() == null) {
					tag = "手机";
				} else {
					tag = temp.getTag().toString();
				}
				// Rows left empty are skipped, so a blank extra row adds nothing to the batch.
				if (!StringUtils.isEmpty(phone)) {
					util.addMobile(phone, rawContactId, rawContactIdBackReference, dataList, tag);
				}
			}
		}
		if (!StringUtils.isEmpty(shortNumber)) {// 第一个短号
			String tag;
			if (shortNumberEditText.getTag() == null) {
				tag = "短号";
			} else {
				tag = shortNumberEditText.getTag().toString();
			}
			util.addShortNum(shortNumber, rawContactId, rawContactIdBackReference, dataList, tag);
		}
		if (shortPhoneIndex > 1) {// 多个短号
			LinearLayout container = (LinearLayout) findViewById(R.id.shortPhoneContainer);
			for(int i = 2; i <= shortPhoneIndex; i++) {
				EditText temp = (EditText)((LinearLayout) ((LinearLayout) container.getChildAt(i)).getChildAt(1)).getChildAt(2);
				String phone = temp.getEditableText().toString();
				String tag;
				if (temp.getTag() == null) {
					tag = "短号";
				} else {
					tag = temp.getTag().toString();
				}
				if (!StringUtils.isEmpty(phone)) {
					util.addShortNum(phone, rawContactId, rawContactIdBackReference, dataList, tag);
				}
			}
		}
		if (!StringUtils.isEmpty(email)) {// 第一个email
			String tag;
			if (emailEditText.getTag() == null) {
				// Emails with no stored label are saved with an empty label, unlike phones, which
				// fall back to a fixed one.
				tag = "";
			} else {
				tag = emailEditText.getTag().toString();
			}
			util.addEmail(email, rawContactId, rawContactIdBackReference, dataList, tag);
		}
		if (emaiIndex > 1) {// 多个email
			LinearLayout container = (LinearLayout) findViewById(R.id.emailContainer);
			for(int i = 2; i <= emaiIndex; i++) {
				EditText temp = (EditText)((LinearLayout) ((LinearLayout) container.getChildAt(i)).getChildAt(1)).getChildAt(2);
				String phone = temp.getEditableText().toString();
				String s = (temp.getTag() == null) ?  "" : temp.getTag().toString();
				if (!StringUtils.isEmpty(phone)) {
					util.addEmail(phone, rawContactId, rawContactIdBackReference, dataList, s);
				}
			}
		}
		if (!StringUtils.isEmpty(company) || !StringUtils.isEmpty(duty) || !StringUtils.isEmpty(department)) {// 公司，职位，部门
			util.addOrganization(company, duty, department, rawContactId, rawContactIdBackReference, dataList);
		}
		if (isHeaderNeedToSave) {
			ImageView avatarImageView = (ImageView) findViewById(R.id.header_title);
			// getDrawingCache returns the header as drawn, with rounded corners. Every path that
			// sets isHeaderNeedToSave enables the cache first so this call has a bitmap.
			Bitmap bitmap = avatarImageView.getDrawingCache();
			String s = (avatarImageView.getTag() == null) ?  "" : avatarImageView.getTag().toString();
			util.addAvatar(bitmap, rawContactId, rawContactIdBackReference, dataList, s);
			((ImageView) findViewById(R.id.header_title)).setDrawingCacheEnabled(false);
		}
		// 将上面内容添加到ContentProvider中
		try {
			// The authority string is the contacts provider's. On failure the error is shown in a
			// toast and the activity stays open with the form intact.
			resolver.applyBatch("com.android.contacts", dataList);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(AddLoacalPersonActivity.this, "出现错误", Toast.LENGTH_SHORT).show();
			return;
		}
		if (isEdit) {
			Toast.makeText(AddLoacalPersonActivity.this, "联系人更新成功！", Toast.LENGTH_SHORT).show();
			// An edit also raises the common-user flag on MainTabActivity.
			if (!MainTabActivity.isCommonUserChanged) {
				MainTabActivity.isCommonUserChanged = true;
			}
		} else {
			Toast.makeText(AddLoacalPersonActivity.this, "联系人保存成功！", Toast.LENGTH_SHORT).show();
		}
		Intent intent = new Intent();
		// An edit that carries a photo returns the contact id; every other save returns
		// isSaveSuccess true.
		if (isHeaderNeedToSave && isEdit) {
			Bundle bundle = new Bundle();
			bundle.putString("contactId", contactId);
			intent.putExtras(bundle);
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("isSaveSuccess", true);
			intent.putExtras(bundle);
		}
		setResult(RESULT_OK, intent);
		if (!MainTabActivity.isNeedToRefreshLocalPerson) {
			// The static flag tells MainTabActivity to reload local contacts after any successful
			// save.
			MainTabActivity.isNeedToRefreshLocalPerson = true;
		}
		finish();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns RESULT_OK with no extras, like the quit button; super still receives the
		// key afterward.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("ClickableViewAccessibility") private void initPopupWindow() {
		// Gender picker popup. Unlike the other two popups it is not outside-touchable, so a tap
		// beside the choices closes it only through the realContent test in the touch listener.
		View view = getLayoutInflater().inflate(R.layout.gender_popup_window, null);
		view.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility") @Override public boolean onTouch(View v, MotionEvent event) {
				final View realContent = v.findViewById(R.id.realContent);
				int x = (int) event.getRawX();
				int y = (int) event.getRawY();
				Rect rect = new Rect();
				realContent.getGlobalVisibleRect(rect);
				if (!rect.contains(x, y)) {
					popupWindow.dismiss();
				}
				return false;
			}
		});
		popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(false);
		// Each choice reaches onClick, which writes 男, 女 or 保密 into the gender field and closes
		// the picker.
		view.findViewById(R.id.male).setOnClickListener(this);
		view.findViewById(R.id.female).setOnClickListener(this);
		view.findViewById(R.id.secrect).setOnClickListener(this);
	}

	private void initActionbar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		// setDisplayOptions replaces every display flag set before it, so only the custom view is
		// shown.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
		View view = getLayoutInflater().inflate(R.layout.add_local_person_action_bar, null);
		actionBar.setCustomView(view, lp);
		// A non-empty contactId means edit mode, so the custom title is switched to the edit
		// wording.
		if (!StringUtils.isEmpty(contactId)) {
			((TextView)view.findViewById(R.id.add_local_person_title)).setText("编辑联系人");
		}
		view.findViewById(R.id.add_local_person_quit).setOnClickListener(this);
		view.findViewById(R.id.add_local_person_ok).setOnClickListener(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data) {
		// responseCode is not checked; each branch relies on returned data or on the capture file
		// being present. Gallery and camera results both go to picCut, and only the crop result
		// changes the header.
		switch (requestCode) {
		case CHOOSE_FROM_PHONE_REQUESTCODE:
			if (data != null) {
				picCut(data.getData());
			}
			break;
		case TAKE_PICTURE_REQUESTCODE:
			File temp = new File(Environment.getExternalStorageDirectory() + "/xiaoma.jpg");
			if (temp.exists()) {
				picCut(Uri.fromFile(temp));
			}
			break;
		case PIC_CUT_REQUESTCODE:
			// 取消裁剪时没有返回数据
			if (data != null) {
				setImageView(data);
			}
			break;
		default:
			break;
		}
	}
	
	private void setImageView(Intent data) {
		// Shows the cropped picture, trying the result URI first and falling back to the bitmap in
		// the data extra. Either path hides name_text, rounds the corners by 5 dp, enables the
		// drawing cache for saving, and sets isHeaderNeedToSave so the name watcher stops
		// redrawing.
		Uri mImageCaptureUri = data.getData();
		boolean shown = false;
		if (mImageCaptureUri != null) {
			try {
				Bitmap image = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageCaptureUri);
				if (image != null) {
					int pixels = CommonMethod.dp2px(this, 5);
					image = CommonMethod.toRoundCorner(image, pixels);
					findViewById(R.id.header_title).setVisibility(View.VISIBLE);
					findViewById(R.id.name_text).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.header_title)).setDrawingCacheEnabled(true);
					((ImageView) findViewById(R.id.header_title)).setPadding(0, 0, 0, 0);
					((ImageView) findViewById(R.id.header_title)).setImageBitmap(image);
					isHeaderNeedToSave = true;
					shown = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Falls back to the extras when no URI came back or when loading the URI failed or
		// returned null.
		if (!shown) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				Bitmap image = extras.getParcelable("data");
				if (image != null) {
					int pixels = CommonMethod.dp2px(this, 5);
					image = CommonMethod.toRoundCorner(image, pixels);
					findViewById(R.id.header_title).setVisibility(View.VISIBLE);
					findViewById(R.id.name_text).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.header_title)).setDrawingCacheEnabled(true);
					((ImageView) findViewById(R.id.header_title)).setPadding(0, 0, 0, 0);
					((ImageView) findViewById(R.id.header_title)).setImageBitmap(image);
					isHeaderNeedToSave = true;
				}
			}
		}
	}
	
	/**裁剪照片*/
	private void picCut(Uri uri) {
		// Starts the crop activity on the image URI; its result returns under PIC_CUT_REQUESTCODE
		// and goes to setImageView.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		//下面这个crop=true是设置在开启的Intent中设置显示的View可以剪裁  
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);  
		intent.putExtra("aspectY", 1);  
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 150);  
		intent.putExtra("outputY", 150);
		intent.putExtra("outputFormat", "JPEG");
		// return-data asks the crop activity to put the bitmap in the result's data extra, which
		// setImageView reads when no URI comes back.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PIC_CUT_REQUESTCODE);
	}
}
