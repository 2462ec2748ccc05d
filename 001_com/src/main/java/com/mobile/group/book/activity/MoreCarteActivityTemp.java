/*
 * Loads the person records tied to the stored phone number from the local database and shows them
 * in a pager, one fragment and one indicator dot per record. Each record becomes a Bundle in
 * dataMapList, and the current page's contact fields are copied into views on the activity itself.
 * Tapping a field opens either a text dialog or a gender popup. Confirming writes the new value
 * into the record, sends an update request, and writes the same value to the local database once
 * the response arrives. The share button joins every record into one block of text.
 */
package com.mobile.group.book.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.fragment.MoreCarteFragment;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.TimeUtils;
import com.mobile.group.book.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Serves as the click listener for every editable field and every dialog button. onClick tells
 * them apart by view id, so each layout id it handles must be unique across the activity, the
 * dialog and the popup.
 */
public class MoreCarteActivityTemp extends BaseHttpActivity implements
		View.OnClickListener {
	private ViewPager mViewPager;
	private LinearLayout dotsLayout;
	/**
	 * Never read or written after it is declared.
	 */
	private int count = 0;
	private ImageView[] mDotsImage;
	/**
	 * Holds one Bundle per database row, in cursor order, and a record's index is its pager
	 * position. The adapter, the dots, setPageData, resetData and the share text all read from
	 * this list.
	 */
	private List<Bundle> dataMapList = new ArrayList<Bundle>();
	/**
	 * Re-entry guard for the digit filter in initOtherWindow. setText inside afterTextChanged
	 * fires the watcher again, and this flag makes that nested call do nothing except clear the
	 * flag.
	 */
	private boolean isProcessed = false;
	/**
	 * Bundle key of the field open in the text dialog, for example "phone2". The
	 * confirm_button_other case passes it on to resetData.
	 */
	private String tempKey;
	private PopupWindow popupWindow = null;
	private Dialog otherDialog = null;
	private View dialogView = null;
	/**
	 * Shadowed by the local View of the same name inside initOtherWindow. This field is the
	 * activity's TextView that receives the confirmed dialog text.
	 */
	private TextView tempView = null;
	/**
	 * Gender picked in the popup but not yet confirmed. It is always one of "男", "女" or "保密"
	 * because the gender case normalises it when the popup opens.
	 */
	private String genderTemp = "";
	/**
	 * pendingKey, pendingValue and pendingId are set by resetData and read by handle. Only the
	 * most recent call's values are kept.
	 */
	private String pendingKey = "";
	private String pendingValue = "";
	private String pendingId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView, so initCustomActionBar and the listener setters do not
		// depend on this activity's layout.
		actionBarParse();
		setContentView(R.layout.more_carte_activity_temp);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		dotsLayout = (LinearLayout) findViewById(R.id.linearlayout);
		// Must come before initDots and the adapter, because both size themselves from
		// dataMapList.
		initData();
		initDots();
		mViewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		initGenderWindow();
		// Without this guard, setPageData(0) would throw on an empty list, which happens when no
		// phone is stored or the query returns no rows.
		if (dataMapList.size() > 0) {
			setPageData(0);
		}
	}

	/**
	 * Builds a new Dialog on every call, holding a title and an EditText prefilled with the
	 * current value. The initial setText runs before any watcher is attached, so an existing value
	 * is shown unfiltered.
	 */
	private void initOtherWindow(String title, String value) {
		otherDialog = new Dialog(this, R.style.carte_dialog);
		View tempView = getLayoutInflater().inflate(R.layout.more_other_window, null);
		((TextView) tempView.findViewById(R.id.title)).setText(title);
		((EditText) tempView.findViewById(R.id.result_text)).setText(value);
		// Every title other than the job and email ones belongs to a phone field, so only those
		// get the filter that keeps digits and dashes.
		if (!title.equals("修改职务") && !title.equals("修改邮箱")) {
			((EditText) tempView.findViewById(R.id.result_text)).addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Keep only the leading run of digits and dashes
					if (s.length() > 0 && !isProcessed) {
						isProcessed = true;
						String result = "";
						// Stops at the first character that is not allowed, so later digits are
						// lost too. For example, "12a3" becomes "12" and "ab12" becomes "".
						for (int i = 0; i < s.length(); i++) {
							String temp = s.charAt(i) + "";
							if ("01234567890-".contains(temp)) {
								result += temp;
							} else {
								break;
							}
						}
						EditText result_text = ((EditText) otherDialog
								.getWindow().findViewById(R.id.result_text));
						result_text.setText(result);
						result_text.requestFocus();
						// Moves the cursor to the end, because setText replaces the whole content.
						result_text.setSelection(result.length());
					} else {
						isProcessed = false;
					}
				}
			});
		}
		tempView.findViewById(R.id.quit_button_other).setOnClickListener(this);
		tempView.findViewById(R.id.confirm_button_other).setOnClickListener(
				this);
		otherDialog.setContentView(tempView);
	}

	/**
	 * The popup covers the whole screen so that a touch outside the visible card can be caught.
	 * The radio images and both buttons send their clicks to onClick.
	 */
	private void initGenderWindow() {
		View view = getLayoutInflater().inflate(R.layout.more_gender_window,
				null);
		view.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				View realContent = v.findViewById(R.id.realContent);
				// Raw coordinates are screen-based, which matches the global rect of realContent
				// used in the next step.
				int x = (int) event.getRawX();
				int y = (int) event.getRawY();
				Rect rect = new Rect();
				realContent.getGlobalVisibleRect(rect);
				if (!rect.contains(x, y)) {
					popupWindow.dismiss();
				}
				// Returning false lets the touch continue, so buttons inside realContent still get
				// their clicks.
				return false;
			}
		});
		popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(false);
		view.findViewById(R.id.male).setOnClickListener(this);
		view.findViewById(R.id.female).setOnClickListener(this);
		view.findViewById(R.id.secrect_gender).setOnClickListener(this);
		view.findViewById(R.id.quit_button).setOnClickListener(this);
		view.findViewById(R.id.confirm_button).setOnClickListener(this);
	}

	private void actionBarParse() {
		initCustomActionBar("个人信息", null, 0, "分享");
		setTextRightOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the platform line separator rather than a fixed "\n".
				String newLine = System.getProperty("line.separator");
				StringBuffer sb = new StringBuffer();
				for (Bundle map : dataMapList) {
					String name = map.getString("name");
					String gender = map.getString("gender");
					String title = map.getString("title");
					String mobile = map.getString("mobile");
					String shortNum = map.getString("shortNum");
					String office = map.getString("office");
					String mail = map.getString("mail");
					String phone1 = map.getString("phone1");
					String phone2 = map.getString("phone2");
					String phone3 = map.getString("phone3");
					String dep = map.getString("dep");
					if (!StringUtils.isEmpty(name)) {
						// Only the name line adds the blank line between records. A record with no
						// name has its first line start with a single newline directly after the
						// previous record's last line, and when the first record has no name the
						// text begins with a newline.
						sb.append((sb.length() > 0 ? newLine + newLine : "") + "名字:" + name);
					}
					if (!StringUtils.isEmpty(gender)) {
						sb.append(newLine + "性别:" + gender);
					}
					if (!StringUtils.isEmpty(dep)) {
						sb.append(newLine + "单位:" + dep);
					}
					if (!StringUtils.isEmpty(title)) {
						sb.append(newLine + "职位:" + title);
					}
					if (!StringUtils.isEmpty(mobile)) {
						sb.append(newLine + "手机:" + mobile);
					}
					if (!StringUtils.isEmpty(shortNum)) {
						sb.append(newLine + "短号:" + shortNum);
					}
					if (!StringUtils.isEmpty(mail)) {
						sb.append(newLine + "邮箱:" + mail);
					}
					if (!StringUtils.isEmpty(office)) {
						sb.append(newLine + "固定电话:" + office);
					}
					if (!StringUtils.isEmpty(phone1)) {
						sb.append(newLine + "联系方式1:" + phone1);
					}
					if (!StringUtils.isEmpty(phone2)) {
						sb.append(newLine + "联系方式2:" + phone2);
					}
					if (!StringUtils.isEmpty(phone3)) {
						sb.append(newLine + "联系方式3:" + phone3);
					}
				}
				// The text covers every loaded record, not just the page on screen.
				CommonMethod.shareToOther(MoreCarteActivityTemp.this,
						sb.toString(), 1);
			}
		});
		setBtnLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MoreCarteActivityTemp.this.finish();
			}
		});
	}

	private void initDots() {
		// The array is always sized to the list, but it is only filled when there are at least two
		// records. With one record, no dots are shown.
		mDotsImage = new ImageView[dataMapList.size()];
		dotsLayout.removeAllViews();
		if (dataMapList.size() > 1) {
			for (int i = 0; i < dataMapList.size(); i++) {
				ImageView imageView = new ImageView(this);
				// The dot size is converted from dp to pixels, while the 20 margin below is a raw
				// pixel value.
				int size = CommonMethod.dp2px(MoreCarteActivityTemp.this,
						10.6f);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						size, size);
				param.leftMargin = 20;
				imageView.setLayoutParams(param);
				mDotsImage[i] = imageView;
				// Highlights the first dot, matching the pager's starting page 0.
				if (i == 0) {
					mDotsImage[i].setBackgroundResource(R.drawable.btn_qiehuan_click);
				} else {
					mDotsImage[i].setBackgroundResource(R.drawable.btn_qiehuan_normal);
				}
				dotsLayout.addView(mDotsImage[i]);
			}
		}
	}

	private void initData() {
		String phone = Preferences.getPhone(this);
		if (!StringUtils.isEmpty(phone)) {
			// The cursor holds the person rows for the phone stored in Preferences. If no phone is
			// stored, the method leaves the list empty.
			Cursor cursor = PersonDao.getIntance(this).QueryPersonInfoByTerminalIdAndEcName(phone);
			if (cursor != null && cursor.getCount() > 0) {
				String id, name, title, mobile, shortNum, office, mail, phone1, phone2, phone3, logo, ec_id, companyName, gender, dep = "";
				while (cursor.moveToNext()) {
					id = cursor.getString(cursor.getColumnIndex("id"));
					gender = cursor.getString(cursor.getColumnIndex("gender"));
					name = cursor.getString(cursor.getColumnIndex("name"));
					title = cursor.getString(cursor.getColumnIndex("title"));
					mobile = cursor.getString(cursor.getColumnIndex("mobile"));
					// The database column "short" is stored under the bundle key "shortNum", which
					// is the key the share text reads.
					shortNum = cursor.getString(cursor.getColumnIndex("short"));
					office = cursor.getString(cursor.getColumnIndex("office"));
					mail = cursor.getString(cursor.getColumnIndex("mail"));
					phone1 = cursor.getString(cursor.getColumnIndex("phone1"));
					phone2 = cursor.getString(cursor.getColumnIndex("phone2"));
					phone3 = cursor.getString(cursor.getColumnIndex("phone3"));
					logo = cursor.getString(cursor.getColumnIndex("logo"));
					ec_id = cursor.getString(cursor.getColumnIndex("ec_id"));
					companyName = cursor.getString(cursor.getColumnIndex("companyName"));
					// Reset on each row, so a row with an empty id does not inherit the previous
					// row's department name.
					dep = "";
					if (!TextUtils.isEmpty(id)) {
						dep = PersonDao.getIntance(this).getDeptNameAndParDeptName(id);
					}
					Bundle temp = new Bundle();
					temp.putString("id", id);
					temp.putString("gender", gender);
					temp.putString("name", name);
					temp.putString("title", title);
					temp.putString("mobile", mobile);
					temp.putString("shortNum", shortNum);
					temp.putString("office", office);
					temp.putString("mail", mail);
					temp.putString("phone1", phone1);
					temp.putString("phone2", phone2);
					temp.putString("phone3", phone3);
					temp.putString("dep", dep);
					temp.putString("logo", logo);
					temp.putString("ec_id", ec_id);
					temp.putString("companyName", companyName);
					dataMapList.add(temp);
				}
			}
			// Closes the cursor even when it has zero rows, which the earlier branch skipped.
			if (cursor != null && cursor.isClosed() == false) {
				cursor.close();
			}
		}
	}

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

	public class MyOnPageChangeListener implements
			ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			// With one record there is no dot array to update, and page 0 was already filled in
			// onCreate, so nothing happens here.
			if (dataMapList.size() > 1) {
				for (int i = 0; i < mDotsImage.length; i++) {
					if (position == i) {
						// Indexing with position here is the same as indexing with i, because this
						// branch runs only when the two are equal.
						mDotsImage[position].setBackgroundResource(R.drawable.btn_qiehuan_click);
					} else {
						mDotsImage[i].setBackgroundResource(R.drawable.btn_qiehuan_normal);
					}
				}
				setPageData(position);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Bundle bundle = new Bundle();
			// Copies the record into new fragment arguments with its pager index added. Later
			// putString calls on the dataMapList entry leave those arguments unchanged.
			bundle.putAll(dataMapList.get(position));
			bundle.putInt("position", position);
			return Fragment.instantiate(MoreCarteActivityTemp.this,
					MoreCarteFragment.class.getName(), bundle);
		}

		@Override
		public int getCount() {
			return dataMapList.size();
		}
	}

	/**
	 * Copies one record's office, mail, gender, title and phone1 to phone3 into the activity's
	 * views and writes "" for missing values, so a previous page's text never stays on screen.
	 * Calling it again just reattaches the same click listeners.
	 */
	private void setPageData(int position) {
		Bundle temp = dataMapList.get(position);
		String gender = temp.getString("gender");
		String title = temp.getString("title");
		String office = temp.getString("office");
		String mail = temp.getString("mail");
		String phone1 = temp.getString("phone1");
		String phone2 = temp.getString("phone2");
		String phone3 = temp.getString("phone3");
		if (!StringUtils.isEmpty(office)) {
			((TextView) findViewById(R.id.address_phone_text)).setText(office);
		} else {
			((TextView) findViewById(R.id.address_phone_text)).setText("");
		}
		findViewById(R.id.address_phone).setOnClickListener(this);
		if (!StringUtils.isEmpty(mail)) {
			((TextView) findViewById(R.id.email_txt)).setText(mail
					.toLowerCase());
		} else {
			((TextView) findViewById(R.id.email_txt)).setText("");
		}
		findViewById(R.id.email_container).setOnClickListener(this);
		if (!StringUtils.isEmpty(gender)) {
			((TextView) findViewById(R.id.gender_txt)).setText(gender);
		} else {
			((TextView) findViewById(R.id.gender_txt)).setText("");
		}
		findViewById(R.id.gender).setOnClickListener(this);
		if (!StringUtils.isEmpty(title)) {
			((TextView) findViewById(R.id.title_txt)).setText(title);
		} else {
			((TextView) findViewById(R.id.title_txt)).setText("");
		}
		findViewById(R.id.title).setOnClickListener(this);
		if (!StringUtils.isEmpty(phone1)) {
			((TextView) findViewById(R.id.phone1_txt)).setText(phone1);
		} else {
			((TextView) findViewById(R.id.phone1_txt)).setText("");
		}
		findViewById(R.id.phone1).setOnClickListener(this);
		if (!StringUtils.isEmpty(phone2)) {
			((TextView) findViewById(R.id.phone2_txt)).setText(phone2);
		} else {
			((TextView) findViewById(R.id.phone2_txt)).setText("");
		}
		findViewById(R.id.phone2).setOnClickListener(this);
		if (!StringUtils.isEmpty(phone3)) {
			((TextView) findViewById(R.id.phone3_txt)).setText(phone3);
		} else {
			((TextView) findViewById(R.id.phone3_txt)).setText("");
		}
		findViewById(R.id.phone3).setOnClickListener(this);
	}

	/**
	 * Writes the value into the record first, so the request built from that record already
	 * carries the new value. It also records which key, value and person id handle should later
	 * persist.
	 */
	public void resetData(int position, String key, String value) {
		dataMapList.get(position).putString(key, value);
		Bundle bundle = dataMapList.get(position);
		String person_id = bundle.getString("id");
		String ec_id = bundle.getString("ec_id");
		pendingKey = key;
		pendingValue = value;
		pendingId = person_id;
		String gender = "";
		// Converts the gender label to the request code: "男" becomes "1", "女" becomes "2", "保密"
		// becomes "0", and anything else becomes "".
		if ("男".equals(bundle.getString("gender"))) {
			gender = "1";
		} else if ("女".equals(bundle.getString("gender"))) {
			gender = "2";
		} else if ("保密".equals(bundle.getString("gender"))) {
			gender = "0";
		}
		String email = bundle.getString("mail");
		String name = bundle.getString("name");
		// The request's phone slots are shifted by one from the bundle keys: office fills the
		// first slot, and phone1 to phone3 fill slots two to four. getColumnName uses the same
		// shift.
		String phone = bundle.getString("office");
		String phone2 = bundle.getString("phone1");
		String phone3 = bundle.getString("phone2");
		String phone4 = bundle.getString("phone3");
		String duty = bundle.getString("title");
		// Sends every field of the record each time, not just the changed one. The request is
		// built in paramaters before sendRequest.
		paramaters = ParamUtils.updateUserInfo(
				Preferences.getUserToken(MoreCarteActivityTemp.this),
				TimeUtils.getTimeStamp(), person_id, ec_id, gender, email,
				name, phone, phone2, phone3, phone4, duty);
		sendRequest(HttpInterface.UPDATEUSERINFO);
	}

	@Override
	public void handle(HttpInterface httpInterface, String data)
			throws JSONException {
		super.handle(httpInterface, data);
		// The local database is updated only after this response arrives, and the toast confirms
		// it. Other interfaces get only the base class handling.
		if (httpInterface == HttpInterface.UPDATEUSERINFO) {
			String columnName = getColumnName(pendingKey);
			// The column, value and row are those recorded by resetData when the request was
			// sent. An empty gender is stored as "保密".
			String value = "gender".equals(pendingKey) && StringUtils
					.isEmpty(pendingValue) ? "保密" : pendingValue;
			String id = pendingId;
			PersonDao.getIntance(this)
					.updateUserInfo(columnName, value, id);
			ToastUtil.showShortToast(this, "修改成功");
		}
	}

	/**
	 * Maps a bundle key to its database column, for example "phone1" to "PHONE2". Any key not
	 * listed, such as "name", gives "".
	 */
	private String getColumnName(String key) {
		String name = "";
		if (key.equals("office")) {
			name = "PHONE1";
		} else if (key.equals("mail")) {
			name = "EMAIL";
		} else if (key.equals("title")) {
			name = "duty";
		} else if (key.equals("phone1")) {
			name = "PHONE2";
		} else if (key.equals("phone2")) {
			name = "PHONE3";
		} else if (key.equals("phone3")) {
			name = "PHONE4";
		} else if (key.equals("gender")) {
			name = "gender";
		}
		return name;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each edit case records the target TextView and bundle key before opening the dialog. The
		// confirm handler depends on both; handle() uses what resetData recorded.
		case R.id.title:
			tempView = (TextView) findViewById(R.id.title_txt);
			tempKey = "title";
			initOtherWindow("修改职务", tempView.getText().toString());
			otherDialog.show();
			break;
		case R.id.gender:
			// The gender case uses the popup instead of initOtherWindow, so tempView is not
			// changed here. Confirming goes through confirm_button, which writes directly to
			// gender_txt.
			tempKey = "gender";
			View view = popupWindow.getContentView();
			String gender_txt = ((TextView) findViewById(R.id.gender_txt))
					.getText().toString();
			// Any label other than "男" or "女", including an empty one, is treated as "保密". That
			// way confirming without choosing anything still sends a valid value.
			genderTemp = gender_txt.equals("男") || gender_txt.equals("女") ? gender_txt : "保密";
			if (gender_txt.equals("男")) {
				((ImageView) view.findViewById(R.id.male))
						.setImageResource(R.drawable.btn_radio_pressed);
				((ImageView) view.findViewById(R.id.female))
						.setImageResource(R.drawable.btn_radio_normal);
				((ImageView) view.findViewById(R.id.secrect_gender))
						.setImageResource(R.drawable.btn_radio_normal);
			} else if (gender_txt.equals("女")) {
				((ImageView) view.findViewById(R.id.male))
						.setImageResource(R.drawable.btn_radio_normal);
				((ImageView) view.findViewById(R.id.female))
						.setImageResource(R.drawable.btn_radio_pressed);
				((ImageView) view.findViewById(R.id.secrect_gender))
						.setImageResource(R.drawable.btn_radio_normal);
			} else {
				((ImageView) view.findViewById(R.id.male))
						.setImageResource(R.drawable.btn_radio_normal);
				((ImageView) view.findViewById(R.id.female))
						.setImageResource(R.drawable.btn_radio_normal);
				((ImageView) view.findViewById(R.id.secrect_gender))
						.setImageResource(R.drawable.btn_radio_pressed);
			}
			popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);

			break;
		// The male, female and secrect_gender cases only change genderTemp and the radio images.
		// Nothing is saved until confirm_button is pressed.
		case R.id.male:
			genderTemp = "男";
			((ImageView) popupWindow.getContentView().findViewById(R.id.male))
					.setImageResource(R.drawable.btn_radio_pressed);
			((ImageView) popupWindow.getContentView().findViewById(R.id.female))
					.setImageResource(R.drawable.btn_radio_normal);
			((ImageView) popupWindow.getContentView().findViewById(
					R.id.secrect_gender))
					.setImageResource(R.drawable.btn_radio_normal);
			break;
		case R.id.female:
			genderTemp = "女";
			((ImageView) popupWindow.getContentView().findViewById(R.id.male))
					.setImageResource(R.drawable.btn_radio_normal);
			((ImageView) popupWindow.getContentView().findViewById(R.id.female))
					.setImageResource(R.drawable.btn_radio_pressed);
			((ImageView) popupWindow.getContentView().findViewById(
					R.id.secrect_gender))
					.setImageResource(R.drawable.btn_radio_normal);
			break;
		case R.id.phone1:
			tempView = (TextView) findViewById(R.id.phone1_txt);
			tempKey = "phone1";
			initOtherWindow("修改联系方式1", tempView.getText().toString());
			otherDialog.show();
			break;
		case R.id.phone2:
			tempView = (TextView) findViewById(R.id.phone2_txt);
			tempKey = "phone2";
			initOtherWindow("修改联系方式2", tempView.getText().toString());
			otherDialog.show();
			break;
		case R.id.phone3:
			tempView = (TextView) findViewById(R.id.phone3_txt);
			tempKey = "phone3";
			initOtherWindow("修改联系方式3", tempView.getText().toString());
			otherDialog.show();
			break;
		case R.id.address_phone:
			tempView = (TextView) findViewById(R.id.address_phone_text);
			tempKey = "office";
			initOtherWindow("修改固定电话", tempView.getText().toString());
			otherDialog.show();
			break;
		case R.id.email_container:
			tempView = (TextView) findViewById(R.id.email_txt);
			tempKey = "mail";
			initOtherWindow("修改邮箱", tempView.getText().toString());
			otherDialog.show();
			break;
		case R.id.secrect_gender:
			genderTemp = "保密";
			((ImageView) popupWindow.getContentView().findViewById(R.id.male))
					.setImageResource(R.drawable.btn_radio_normal);
			((ImageView) popupWindow.getContentView().findViewById(R.id.female))
					.setImageResource(R.drawable.btn_radio_normal);
			((ImageView) popupWindow.getContentView().findViewById(
					R.id.secrect_gender))
					.setImageResource(R.drawable.btn_radio_pressed);
			break;
		case R.id.quit_button:
			// Dismissing without confirming throws away the selection. genderTemp is set again the
			// next time the popup opens.
			popupWindow.dismiss();
			break;
		case R.id.confirm_button:
			((TextView) findViewById(R.id.gender_txt)).setText(genderTemp);
			// The target record is the pager's current page, which setPageData also used to fill
			// the views.
			resetData(mViewPager.getCurrentItem(), "gender", genderTemp);
			popupWindow.dismiss();
			break;
		case R.id.quit_button_other:
			otherDialog.dismiss();
			break;
		case R.id.confirm_button_other:
			// The dialog's findViewById searches its own content, where result_text lives.
			String temp = (((EditText) otherDialog
					.findViewById(R.id.result_text)).getText().toString());
			// Updates the TextView saved when the dialog opened, before the request is sent, so
			// the screen shows the new value even if the request never succeeds.
			tempView.setText(temp);
			resetData(mViewPager.getCurrentItem(), tempKey, temp);
			otherDialog.dismiss();
			break;
		}
	}

	/**
	 * Changes only the in-memory record. No request is sent and no database row is written.
	 */
	public void resetLogoData(int position, String logo) {
		dataMapList.get(position).putString("logo", logo);
	}

	/**
	 * Returns the live Bundle from the list, not a copy, so changes made to it change the record
	 * itself.
	 */
	public Bundle getData(int position) {
		return dataMapList.get(position);
	}
}
