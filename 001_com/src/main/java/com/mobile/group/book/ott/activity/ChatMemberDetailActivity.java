/*
 * Shows the details of a chat member picked by the "phone" intent extra. When local person rows
 * exist, it shows one swipeable page per row. Otherwise it shows a single member card filled from
 * the local member table or, failing that, from an INFO server request answered in handle.
 * onCreate first computes countStatus from the dual-SIM and net-call preferences; that value
 * decides whether tapping a number dials at once or opens a popup of dial buttons placed by
 * showPopView and answered by onClick. The number views carry comma-joined tags that their
 * listeners split to rebuild the number, person id and name. Avatars loaded in initImage are kept
 * in avators so a tap can show them full screen.
 */
package com.mobile.group.book.ott.activity;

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
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.activity.BaseHttpActivity;
import com.mobile.group.book.activity.MainTabActivity;
import com.mobile.group.book.database.CommonContactsDao;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.ott.database.ChatMemberDao;
import com.mobile.group.book.ott.types.Member;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.DualsimPartial;
import com.mobile.group.book.utils.FileUtils;
import com.mobile.group.book.utils.LocalContactsUtil;
import com.mobile.group.book.utils.Log;
import com.mobile.group.book.utils.ToastUtil;
import com.mobile.group.book.voip.activity.CallActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the popup dial buttons itself; every other view gets its own anonymous
 * listener.
 */
public class ChatMemberDetailActivity extends BaseHttpActivity implements OnClickListener{

	/**
	 * One inflated activity_contacts_detail page per person row, built once in initViewPagerViews
	 * and handed out again by the adapter for the life of the activity.
	 */
	private List<View> viewpagerViews = null;
	/**
	 * Has one slot per page, but the slots are filled only when there are at least two pages.
	 */
	private ImageView[] mDotsImage = null;
	private ViewPager mViewPager = null;
	/**
	 * Created only when countStatus is above 1; its content layout and width depend on
	 * countStatus.
	 */
	private PopupWindow popupWindowToPhone;
	private LinearLayout dotsLayout = null;
	/**
	 * A value of 1 makes the chat button return result code 1889 and close instead of opening a
	 * chat.
	 */
	private int launchMode = 0;
	private String phone;
	/**
	 * Type key passed to CommonContactsDao when checking whether the person is marked as a common
	 * contact.
	 */
	private String commonContactsDataType = "1";
	/**
	 * Reset per page in initData and bumped after each extra number, so it ends one above the
	 * number of rows added; aboutShareToOther uses it as a loop bound.
	 */
	private int phoneCount = 1;
	/**
	 * Starts at 1 and becomes 2 when a page has a vipshort value.
	 */
	private int shortNumCount = 1;
	/**
	 * Sum of 1 or 2 for the SIM count and 0 or 2 for net calling, giving 1 to 4; see
	 * initCurrentStatus.
	 */
	private int countStatus;

	private Map<String, Integer> urlToItem = new HashMap<String, Integer>();
	/**
	 * Rounded avatar bitmaps keyed by person id, written by the avatar callback and read when the
	 * avatar is tapped.
	 */
	private Map<String, Bitmap> avators = new HashMap<String, Bitmap>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When an extra is absent, phone stays null and launchMode stays 0.
		if (getIntent() != null) {
			phone = getIntent().getStringExtra("phone");
			launchMode = getIntent().getIntExtra("launchmode", 0);
		}
		// countStatus must be known before the popup is built and before any page is filled, since
		// the number listeners and initBtnClick read it.
		initCurrentStatus();
		if (countStatus > 1) {
			initPhonePopupWindow();
		}

		// Each returned row becomes one pager page.
		Cursor personCursor = PersonDao.getIntance(this).getPersonDetailByTerminalId(phone);
		if (personCursor != null && personCursor.getCount() > 0) {
			setContentView(R.layout.chat_member_detail_activity);
			mViewPager = (ViewPager) findViewById(R.id.pager);
			dotsLayout = (LinearLayout) findViewById(R.id.linearlayout);
			// Pages are built before the adapter is set, because getCount reads viewpagerViews.
			initViewPagerViews(personCursor);
			initDots(personCursor.getCount());
			mViewPager.setAdapter(new MoreFragmentPagerAdapter());
			mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		} else {
			// No person row: use the single member layout, filled first from the locally stored
			// member and otherwise from the server.
			setContentView(R.layout.chat_member_detail_activity_item_member);
			Cursor cursor = ChatMemberDao.getIntance(this).getPersonInfoByUsers(phone);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					String name = cursor.getString(cursor.getColumnIndex("NAME"));
					String ecId = cursor.getString(cursor.getColumnIndex("EC_ID"));
					String logo = cursor.getString(cursor.getColumnIndex("LOGO"));
					initChatMemberData(name, ecId, logo);
				}
			} else {
				// The INFO reply is processed in handle, which stores the member and fills the
				// same name and avatar views.
				paramaters = ParamUtils.userInfo(Preferences.getPhone(this),Preferences.getUserToken(this),
						phone);
				sendRequest(HttpInterface.INFO, true, "查询中");
			}
			cursor.close();
		}
		personCursor.close();
		initActionBar("详细信息", 0);
		setBtnLeftOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Picks the popup layout and width from countStatus: 2 and 3 use 97dp, 4 uses 145.6dp, and all
	 * are 48dp high. Any other value leaves view null, so the only caller runs this when
	 * countStatus is above 1.
	 */
	private void initPhonePopupWindow() {
		View view = null;
		int height = CommonMethod.dp2px(this, 48.0F);
		int width = 0;
		if (countStatus == 2) {
			view = LayoutInflater.from(this).inflate(R.layout.tooltip_2, null);
			width = CommonMethod.dp2px(this, 97.0F);
		} else if (countStatus == 3) {
			view = LayoutInflater.from(this).inflate(R.layout.tooltip_3, null);
			width = CommonMethod.dp2px(this, 97.0F);
		} else if (countStatus == 4) {
			view = LayoutInflater.from(this).inflate(R.layout.tooltip_4, null);
			width = CommonMethod.dp2px(this, 145.6F);
		}
		popupWindowToPhone = new PopupWindow(view, width, height);
		// A background drawable is set so that, together with setOutsideTouchable, a touch outside
		// the popup dismisses it.
		popupWindowToPhone.setBackgroundDrawable(new BitmapDrawable());
		popupWindowToPhone.setOutsideTouchable(true);

		// Tapping the popup outside its buttons also dismisses it; the dial buttons get their own
		// listener in showPopView.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindowToPhone != null&& popupWindowToPhone.isShowing()) {
					popupWindowToPhone.dismiss();
				}
			}
		});
	}

	/**
	 * 弹出pop,三种情况住号和vip短号 如果不是住号，则显示两种选择 1,都显示2种 2,都显示3种 3,都显示4种
	 * 
	 */
	private void showPopView(View v, String number, String shortNumber,
			boolean shouldCallShort, String personId, String name) {

		// The popup is placed above the anchor and shifted left by the anchor's width plus a
		// margin.
		int[] location = new int[2];
		v.getLocationOnScreen(location);

		int x;
		// The four-button layout is wider, so it is pulled 25dp left instead of 5dp. For example,
		// an anchor at x=600 px that is 100 px wide gives x = 500 minus the margin in pixels.
		if (countStatus < 4) {
			int plus = CommonMethod.dp2px(this, 5.0F);
			x = location[0] - v.getWidth() - plus;
		} else {
			int plus = CommonMethod.dp2px(this, 25.0F);
			x = location[0] - v.getWidth() - plus;
		}
		// The popup's top sits its own height plus 20 px above the anchor's top edge.
		popupWindowToPhone.showAtLocation(v, Gravity.NO_GRAVITY, x, location[1]
				- popupWindowToPhone.getHeight() - 20);

		// 按钮的tag：拨打的号码,号码,姓名,人员id
		View view = popupWindowToPhone.getContentView();

		// Every button's tag is "dialNumber,number,name,personId". The dial number is the short
		// number only when shouldCallShort is true; every caller that passes a null shortNumber
		// also passes false, so a literal "null" never becomes the dial number.
		ImageButton btn1 = (ImageButton) view.findViewById(R.id.dianhua1);
		btn1.setTag((shouldCallShort ? shortNumber : number) + "," + number
				+ "," + name + "," + personId);
		btn1.setOnClickListener(this);
		// Status 2 is two SIMs without net calling, so the second button dials through SIM slot 1
		// in onClick.
		if (countStatus == 2) {

			ImageButton btn2 = (ImageButton) view.findViewById(R.id.dianhua2);
			btn2.setTag((!shouldCallShort ? number : shortNumber) + "," + number
					+ "," + name + "," + personId);
			btn2.setOnClickListener(this);
		} else if (countStatus == 3) {
			ImageButton netPhone = (ImageButton) view.findViewById(R.id.net_phone);
			netPhone.setTag((!shouldCallShort ? number : shortNumber) + "," + number
					+ "," + name + "," + personId);
			netPhone.setOnClickListener(this);
			
		} else if (countStatus == 4) {
			ImageButton btn2 = (ImageButton) view.findViewById(R.id.dianhua2);
			btn2.setTag((shouldCallShort ? shortNumber : number) + "," + number
					+ "," + name + "," + personId);
			btn2.setOnClickListener(this);

			ImageButton netPhone = (ImageButton) view.findViewById(R.id.net_phone);
			netPhone.setTag((!shouldCallShort ? number : shortNumber) + "," + number
					+ "," + name + "," + personId);
			netPhone.setOnClickListener(this);
		}
	}

	/**
	 * 初始化当前状态：是否双卡、是否可用网络电话
	 */
	private void initCurrentStatus() {
		// Resulting values: 1 is a single SIM without net calls, 2 is dual SIM, 3 is a single SIM
		// with net calls, and 4 is dual SIM with net calls.
		int simStatus = 1;
		if (Preferences.getDoubelSimStatus(this) == 1) {
			simStatus = 2;
		}
		int netCallStatus = 0;
		if (Preferences.getAreaFlag(this) == 1) {
			netCallStatus = 2;
		}
		countStatus = simStatus + netCallStatus;
	}

	/**
	 * 初始化用户信息（打开工作详细信息界面专用）
	 */
	private void initChatMemberData(String name, String ecId, String logo) {
		((TextView) findViewById(R.id.name)).setText(name);
		
		// Both logo and ecId are needed to build the avatar path. If either is empty or no file
		// loads, the layout's default image stays.
		if (!StringUtils.isEmpty(logo) && !StringUtils.isEmpty(ecId)) {
			Bitmap b = FileUtils.getAvatarFile(FileUtils.getAvatarFilePath(ecId, logo));
			if (b != null) {
				int pixels = CommonMethod.dp2px(this, 5);
				b = CommonMethod.toRoundCorner(b, pixels);
				((ImageView) findViewById(R.id.header_title)).setImageBitmap(b);
			}
		}
	}

	/**
	 * 初始化ViewPager的View列表
	 */
	private void initViewPagerViews(Cursor cursor) {
		viewpagerViews = new ArrayList<View>();
		// moveToNext starts from before the first row, so the cursor must not have been moved
		// since the query. initData reads the row while the cursor sits on it.
		while (cursor.moveToNext()) {

			View container = LayoutInflater.from(this).inflate(
					R.layout.activity_contacts_detail, null);
			initData(cursor, container);
			viewpagerViews.add(container);
		}
	}

	/**
	 * 初始化数据
	 * 
	 * @param personCursor
	 * @param container
	 */
	private void initData(Cursor personCursor, View container) {

		// getColumnIndex returns -1 for a missing column and getString then fails, so the person
		// query must supply all of these column names.
		String name = personCursor.getString(personCursor.getColumnIndex("name"));
		String title = personCursor.getString(personCursor.getColumnIndex("title"));
		String mobile = personCursor.getString(personCursor.getColumnIndex("mobile"));
		String shortPhone = personCursor.getString(personCursor.getColumnIndex("short"));
		String office = personCursor.getString(personCursor.getColumnIndex("office"));
		String mail = personCursor.getString(personCursor.getColumnIndex("mail"));
		String phone1 = personCursor.getString(personCursor.getColumnIndex("phone1"));
		String phone2 = personCursor.getString(personCursor.getColumnIndex("phone2"));
		String phone3 = personCursor.getString(personCursor.getColumnIndex("phone3"));
		String vipshort = personCursor.getString(personCursor.getColumnIndex("vipshort"));
		String personId = personCursor.getString(personCursor.getColumnIndex("id"));
		((TextView) container.findViewById(R.id.name)).setText(name);
		((TextView) container.findViewById(R.id.duty)).setText(title);
		((TextView) container.findViewById(R.id.dep)).setText(personCursor.getString(personCursor.getColumnIndex("full")));
		// The main mobile and the short number fill fixed views on the page; the extra numbers
		// further down are added as rows.
		if (!StringUtils.isEmpty(mobile)) {
			initPhone(container, mobile, personId, name);
		}
		if (!StringUtils.isEmpty(shortPhone)) {
			initShortPhone(container, shortPhone, personId, mobile, name);
		}

		if (!StringUtils.isEmpty(mail)) {
			// Mail is shown in lower case, and Locale.CHINA fixes the case rules regardless of the
			// device locale.
			mail = mail.toLowerCase(Locale.CHINA);
			initEmail(container, mail);
		}

		String gender = personCursor.getString(personCursor.getColumnIndex("gender"));
		TextView tvName = (TextView) container.findViewById(R.id.name);
		// The gender icon is drawn to the right of the name. setBounds is needed because
		// setCompoundDrawables uses the drawable's bounds as given. Any value other than the two
		// checked leaves no icon.
		if (!StringUtils.isEmpty(gender)) {
			if (gender.equals("男")) {

				Drawable nav_up = getResources().getDrawable(R.drawable.ic_man);
				nav_up.setBounds(0, 0, nav_up.getMinimumWidth(),nav_up.getMinimumHeight());
				tvName.setCompoundDrawables(null, null, nav_up, null);

			}
			if (gender.equals("女")) {
				Drawable nav_up = getResources().getDrawable(R.drawable.ic_female);
				nav_up.setBounds(0, 0, nav_up.getMinimumWidth(),nav_up.getMinimumHeight());
				tvName.setCompoundDrawables(null, null, nav_up, null);

			}

		}

		// phoneCount and shortNumCount are reset for each pager page, so numbering starts again on
		// every page.
		// For a page with office and phone1, addphone gets 1 and then 2, producing the titles
		// "固定电话" and "联系方式1", and phoneCount ends at 3.
		phoneCount = 1;
		shortNumCount = 1;
		// When office is present it gets index 1 and the title 固定电话. Each number is spaced by
		// mobileAppendWrap before it is shown.
		if (!StringUtils.isEmpty(office)) {

			addphone(mobileAppendWrap(office), phoneCount, container, personId,
					name);
			phoneCount++;

		}

		// If office is empty, phone1 takes index 1 and is titled 固定电话 instead.
		if (!StringUtils.isEmpty(phone1)) {

			addphone(mobileAppendWrap(phone1), phoneCount, container, personId,
					name);
			phoneCount++;

		}

		if (!StringUtils.isEmpty(phone2)) {

			addphone(mobileAppendWrap(phone2), phoneCount, container, personId,
					name);
			phoneCount++;

		}

		if (!StringUtils.isEmpty(phone3)) {

			addphone(mobileAppendWrap(phone3), phoneCount, container, personId,
					name);
			phoneCount++;

		}

		// shortNumCount becomes 2, so aboutShareToOther reads one VIP row.
		if (!StringUtils.isEmpty(vipshort)) {
			shortNumCount++;
			addShortNumber(vipshort, container, personId, name);
		}

		// 常用联系人标识
		initCommonContacts(personId, container);

		// 显示头像
		initImage(personId, container);

		// Chat, call and add-group buttons are wired with the main mobile alone; a null mobile
		// becomes the text "null" in their tags.
		initBtnClick(mobile, name, personId, container);
	}

	/**
	 * 初始化点击事件
	 * 
	 * @param mobile
	 * @param name
	 * @param id
	 * @param container
	 */
	private void initBtnClick(final String mobile, final String name,
			final String id, View container) {

		View chat = container.findViewById(R.id.add_chat);

		// The tag carries "mobile,name", so each page's button knows its own person.
		chat.setTag(mobile+","+name);
		chat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				String tag=v.getTag().toString();
				String phone = tag.split(",")[0];
				String name = tag.split(",")[1];
				
				// launchMode 1 returns result code 1889 to the caller and closes instead of
				// starting a new chat.
				if (launchMode == 1) {
					setResult(1889);
					finish();

				} else {
					Intent intentTemp = new Intent(ChatMemberDetailActivity.this,ChatActivity.class);
					// A chat is refused when the target number equals the logged-in phone from
					// Preferences.
					if (Preferences.getPhone(ChatMemberDetailActivity.this).equals(phone)) {
						
						ToastUtil.showShortToast(ChatMemberDetailActivity.this,"不可以与本人聊天");
					} else {
						
						intentTemp.putExtra("phone", phone);
						intentTemp.putExtra("phoneName", name);
						startActivity(intentTemp);
					}

				}

			}
		});

		// The net call button is shown only for countStatus 3 and 4, the values that include net
		// calling.
		if (countStatus < 3) {
			View call = container.findViewById(R.id.call_layout);
			call.setVisibility(View.GONE);
		} else {
			View call = container.findViewById(R.id.call_layout);
			call.setTag(mobile+","+name+","+id);
			call.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					String tag=v.getTag().toString();
					String phone = tag.split(",")[0];
					String name = tag.split(",")[1];
					String id = tag.split(",")[2];

					Intent intent = new Intent(ChatMemberDetailActivity.this,CallActivity.class);
					intent.putExtra("tel", phone);
					intent.putExtra("name", name);
					intent.putExtra("person_id", id);
					startActivity(intent);

				}
			});
		}

		// Opens multi-choice contact selection with this person passed as otherPhone and
		// otherName.
		View add = container.findViewById(R.id.add_group);
		add.setTag(mobile+","+name);
		add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String[] tag=v.getTag().toString().split(",");
				Intent addGroupIntent = new Intent(ChatMemberDetailActivity.this, SelectContactsActivity.class);
				addGroupIntent.putExtra("choice_mode", "multi");
				addGroupIntent.putExtra("otherPhone", tag[0]);
				addGroupIntent.putExtra("otherName",tag[1]);
				startActivity(addGroupIntent);

			}

		});

	}

	/**
	 * 加载头像
	 * 
	 * @param personId
	 */		
	private void initImage(String personId, View container) {

		// Without a person id, the layout's default avatar and name text stay.
		if (!StringUtils.isEmpty(personId)) {
			final ImageView imageView = (ImageView) container.findViewById(R.id.header_title);
			// The person id in the tag keys the avators map, both in the callback and in the click
			// listener.
			imageView.setTag(personId);

			((TextView) container.findViewById(R.id.name_text)).setVisibility(View.GONE);

			// setAvatarAuto gets the shown name and the person id and delivers a bitmap through
			// updateAvatarOnUiThread.
			CommonMethod.setAvatarAuto(this, imageView, null,
					((TextView) container.findViewById(R.id.name)).getText().toString(),
					personId, true, new CommonMethod.AvatarUpdateHandler() {

						@Override
						public void updateAvatarOnUiThread(Bitmap b, ImageView image, boolean isLocalPhoto) {

							// The bitmap's corners are rounded by 3dp, it is shown cropped, and
							// the rounded copy is stored under the tag id; the static
							// MainTabActivity flag is set as well.
							String id = image.getTag().toString();
							int pixels = CommonMethod.dp2px(ChatMemberDetailActivity.this, 3);
							Bitmap bitmap = CommonMethod.toRoundCorner(b, pixels);
							imageView.setImageBitmap(bitmap);
							imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							imageView.setPadding(0, 0, 0, 3);
							imageView.setBackgroundColor(Color.TRANSPARENT);

							avators.put(id, bitmap);
							MainTabActivity.isDownloadCompanyLogo = true;

						}

					});

			// A tap opens the full-screen dialog only after a bitmap has been stored, so before
			// the callback runs the tap does nothing.
			imageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					String id = v.getTag().toString();
					if (avators.get(id) != null) {
						showDialog(avators.get(id));
					}

				}
			});

		}

	}

	private void showDialog(Bitmap b) {

		final Dialog dialog = new Dialog(this);
		// requestFeature must come before setContentView, or the platform throws.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_avatar_dialog);
		ImageView image = (ImageView) dialog.findViewById(R.id.image);
		image.setImageBitmap(b);
		image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		dialog.show();

		// The window's attributes are copied and widened to fill the screen after show, on a black
		// background; tapping the image closes the dialog.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.FILL_PARENT;

		window.setBackgroundDrawableResource(R.drawable.black_color);
		window.setAttributes(lp);

	}

	/**
	 * 添加邮箱地址
	 * 
	 * @param email
	 */
	private void initEmail(View container, String email) {
		// The mail row (the text's parent), the text itself and the mail icon all open the mail
		// composer with the same address; the text's listener reads the shown text instead of a
		// tag.
		LinearLayout emailContainer = (LinearLayout) container.findViewById(R.id.mail).getParent();
		emailContainer.setTag(email);
		emailContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				String email = v.getTag().toString();
				CommonMethod.sendEmail(ChatMemberDetailActivity.this, email);
			}
		});

		((TextView) container.findViewById(R.id.mail)).setText(email);
		((TextView) container.findViewById(R.id.mail)).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						CommonMethod.sendEmail(ChatMemberDetailActivity.this,
								((TextView) v).getText().toString().trim());

					}

				});
		container.findViewById(R.id.mail_icon).setVisibility(View.VISIBLE);
		container.findViewById(R.id.mail_icon).setTag(email);
		container.findViewById(R.id.mail_icon).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonMethod.sendEmail(ChatMemberDetailActivity.this, v.getTag().toString());
			}
		});
	}

	/**
	 * 
	 * 初始化短号码
	 * 
	 * @param shortNum
	 * @param personId
	 * @param mobileStr
	 * @param name
	 */
	private void initShortPhone(View container, String shortNum, String personId, String mobileStr, String name) {

		container.findViewById(R.id.shortNumberContainer).setTag(shortNum+","+personId+","+mobileStr+","+name);
		// The container and the number text both pass the icon to processShortNumClick, so all
		// three act on the icon's "shortNum,personId,mobile,name" tag.
		container.findViewById(R.id.shortNumberContainer).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				processShortNumClick(container.findViewById(R.id.shortPhone_icon));
			}
		});
		TextView mobile = (TextView) container.findViewById(R.id.shortPhone);
		mobile.setText(shortNum);
		mobile.setTag(shortNum+","+personId+","+mobileStr+","+name);
		mobile.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				processShortNumClick(container.findViewById(R.id.shortPhone_icon));
			}
		});
		ImageButton phoneIcon = (ImageButton) container.findViewById(R.id.shortPhone_icon);
		phoneIcon.setVisibility(View.VISIBLE);
		phoneIcon.setTag(shortNum+","+personId+","+mobileStr+","+name);
		
		phoneIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				processShortNumClick(v);
			}
		});

	}

	private void processShortNumClick(View v) {
		
		// The tag must hold four comma-separated fields; a comma inside any field would shift the
		// fields that follow it.
		String tag=v.getTag().toString();
		String shortNum = tag.split(",")[0];
		String personId = tag.split(",")[1];
		String mobile = tag.split(",")[2];
		String name = tag.split(",")[3];
		// With one SIM and no net calling the number is dialled directly. Otherwise the popup is
		// offered, and its buttons dial the short number only when isVIdEqualsToLogger returns
		// true.
		if (countStatus == 1) {
			callShortNumber(shortNum, personId, mobile);
		} else {

			// v is the icon itself, and findViewById on a view returns that view when its own id
			// matches.
			showPopView(v.findViewById(R.id.shortPhone_icon),mobile, shortNum, ContactsDao
					.getIntance(ChatMemberDetailActivity.this)
					.isVIdEqualsToLogger(personId,
							Preferences.getPhone(ChatMemberDetailActivity.this)),
					personId, name);
		}
	}

	/**
	 * 短号码的拨打
	 * 
	 * @param shortNum
	 * @param personId
	 * @param mobile
	 */
	private void callShortNumber(String shortNum, String personId,
			String mobile) {
		// ACTION_CALL places the call at once. The short number is used when the ContactsDao check
		// is true and the mobile otherwise.
		boolean callshort = ContactsDao.getIntance(this).isVIdEqualsToLogger(
				personId, Preferences.getPhone(ChatMemberDetailActivity.this));
		if (callshort) {
			Uri uri = Uri.parse("tel:" + shortNum);
			Intent intent = new Intent(Intent.ACTION_CALL, uri);
			startActivity(intent);
		} else {
			Uri uri = Uri.parse("tel:" + mobile);
			Intent intent = new Intent(Intent.ACTION_CALL, uri);
			startActivity(intent);
		}
	}

	/**
	 * 初始化手机号码信息
	 * 
	 * @param container
	 * @param mobile
	 * @param personId
	 * @param name
	 */
	private void initPhone(View container, String mobile, String personId, String name) {
		// The row, the number text and the phone icon all behave the same way: dial directly when
		// countStatus is 1, else show the popup anchored at the phone icon with no short number.
		container.findViewById(R.id.phoneContainer).setTag(mobile+","+personId+","+name);
		container.findViewById(R.id.phoneContainer).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				String tag=v.getTag().toString();
				String phone=tag.split(",")[0];
				String personId = tag.split(",")[1];
				String name = tag.split(",")[2];
				
				if (countStatus == 1) {
					CommonMethod.call(ChatMemberDetailActivity.this, phone);
				} else {
					showPopView(container.findViewById(R.id.phone_icon), phone,
							null, false, personId, name);
				}

			}
		});

		((TextView) container.findViewById(R.id.phone)).setText(mobile);
		((TextView) container.findViewById(R.id.phone)).setTag(mobile+","+personId+","+name);
		((TextView) container.findViewById(R.id.phone)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String tag=v.getTag().toString();
				String phone=tag.split(",")[0];
				String personId = tag.split(",")[1];
				String name = tag.split(",")[2];
				
				if (countStatus == 1) {
					CommonMethod.call(ChatMemberDetailActivity.this,phone);
				} else {

					showPopView(container.findViewById(R.id.phone_icon), phone,
							null, false, personId, name);

				}

			}
		});

		// The SMS button sends to the plain mobile without going through the popup.
		ImageButton sendSms = (ImageButton) container.findViewById(R.id.sendSms);
		sendSms.setVisibility(View.VISIBLE);
		sendSms.setTag(mobile);
		sendSms.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String number=v.getTag().toString();
				CommonMethod.sendMsg(ChatMemberDetailActivity.this, number);

			}
		});

		ImageButton phoneIcon = (ImageButton) container.findViewById(R.id.phone_icon);
		phoneIcon.setVisibility(View.VISIBLE);
		phoneIcon.setTag(mobile+","+personId+","+name);
		phoneIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				String tag=v.getTag().toString();
				String phone = tag.split(",")[0];
				String personId = tag.split(",")[1];
				String name = tag.split(",")[2];
				if (countStatus == 1) {
					CommonMethod.call(ChatMemberDetailActivity.this,phone);
				} else {

					showPopView(container.findViewById(R.id.phone_icon), phone,
							null, false, personId, name);

				}
			}
		});

	}

	/**
	 * 转发名片
	 */
	private void aboutShareToOther(View container) {

		// Builds a plain-text card from the texts the page's views show, joining non-empty fields
		// with the system line separator, and passes it to CommonMethod.shareToOther.
		container.findViewById(R.id.shareToClick).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String newLine = System.getProperty("line.separator");// 换行符
				View rootView = v.getRootView();
				String name = ((TextView) rootView.findViewById(R.id.name)).getText().toString().trim();
				String mobile = ((TextView) rootView.findViewById(R.id.phone)).getText().toString().trim();
				String duty = ((TextView) rootView.findViewById(R.id.duty)).getText().toString().trim();
				String shortNumber = ((TextView) rootView.findViewById(R.id.shortPhone)).getText().toString().trim();
				String email = ((TextView) rootView.findViewById(R.id.mail)).getText().toString().trim();
				String company = "";
				String department = "";
				String depTemp = ((TextView) rootView.findViewById(R.id.dep)).getText().toString().trim();
				if (!StringUtils.isEmpty(depTemp)) {
					// The department path is split on "/": the first part is the company and the
					// last the department, so "Corp/Sales/East" gives Corp and East. A path
					// without "/" gives the same text for both.
					String[] dep = depTemp.split("/");
					if (dep != null && dep.length > 0) {
						company = dep[0];
						department = dep[dep.length - 1];
					}
				}

				String gender = "";
				// Gender is taken from the name view's tag, and its line is skipped when that tag
				// is null or empty.
				Object obj = ((TextView) rootView.findViewById(R.id.name)).getTag();
				if (obj != null) {
					gender = obj.toString().trim();
				}
				StringBuffer text = new StringBuffer();
				if (!StringUtils.isEmpty(name)) {

					text.append("名字:" + name);
				}
				if (!StringUtils.isEmpty(gender)) {

					// A separator is added only once text exists, so the card never starts with an
					// empty line.
					text.append((text.length() > 0 ? newLine : "") + "性别:" + gender);
				}
				if (!StringUtils.isEmpty(company)) {

					text.append((text.length() > 0 ? newLine : "") + "单位:" + company);
				}
				if (!StringUtils.isEmpty(department)) {

					text.append((text.length() > 0 ? newLine : "") + "部门:" + department);
				}

				if (!StringUtils.isEmpty(duty)) {
					text.append((text.length() > 0 ? newLine : "") + "职位:" + duty);
				}

				if (!StringUtils.isEmpty(mobile)) {

					text.append((text.length() > 0 ? newLine : "") + "手机:" + mobile);
				}

				if (!StringUtils.isEmpty(shortNumber)) {

					text.append((text.length() > 0 ? newLine : "") + "短号:" + shortNumber);
				}

				// The counts are activity fields, so they hold what the most recent initData call
				// left. The loop reads rows from child index 2 of short_layout and takes the
				// number text from each row's first child.
				if (shortNumCount > 1) {

					LinearLayout container = (LinearLayout) rootView.findViewById(R.id.short_layout);
					for (int i = 2; i <= shortNumCount; i++) {

						String phone = ((TextView) ((LinearLayout) ((LinearLayout) container.getChildAt(i)).getChildAt(0)).getChildAt(1)).getText().toString();
						text.append((text.length() > 0 ? newLine : "") + "VIP短号:" + phone);
					}
				}

				if (!StringUtils.isEmpty(email)) {
					text.append((text.length() > 0 ? newLine : "") + "邮箱:" + email);
				}

				// Labels follow addphone: index i-1 of 1 is 固定电话 and later ones are 联系方式1, 联系方式2
				// and so on. With phoneCount 3, i=2 gives 固定电话 and i=3 gives 联系方式1.
				if (phoneCount > 1) {

					LinearLayout container = (LinearLayout) rootView.findViewById(R.id.morePhoneContainer);
					for (int i = 2; i <= phoneCount; i++) {

						String phone = ((TextView) ((LinearLayout) ((LinearLayout) container.getChildAt(i)).getChildAt(0)).getChildAt(1)).getText().toString();
						int index = i - 1;
						if (index == 1) {
							text.append((text.length() > 0 ? newLine : "")+ "固定电话:" + phone);
						} else {
							text.append((text.length() > 0 ? newLine : "") + "联系方式"+ (index - 1) + ":" + phone);

						}
					}
				}
				CommonMethod.shareToOther(ChatMemberDetailActivity.this,text.toString(), 1);

			}

		});

	}

	/**
	 * 保存名片
	 */
	private void aboutCarte(View container) {

		// Saves the person into the system contacts. The clicked view's tag is the person id
		// looked up in ContactsDao, and nothing happens when no row is found.
		container.findViewById(R.id.saveToLocalClick).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, Object> baseData = null;
				LocalContactsUtil localContactsUtil = new LocalContactsUtil();
				ContactsDao contactsDao = ContactsDao.getIntance(ChatMemberDetailActivity.this);
				Cursor cursor = contactsDao.getPersonInfoById(v.getTag().toString());
				if (cursor.moveToFirst()) {

					baseData = localContactsUtil.parseDataBaseDataToMap(cursor);
				}

				if(cursor != null) cursor.close();
				if (baseData == null) {
					return;
				}
				// Contacts are grouped under the EC_NAME value, and the group is created when the
				// lookup finds none.
				String groupId = localContactsUtil.getGroupIdByName(getContentResolver(), baseData.get(
								"EC_NAME").toString());
				if (StringUtils.isEmpty(groupId)) {
					groupId = localContactsUtil.getGroupIdByInsert(
							getContentResolver(), baseData.get(
									"EC_NAME").toString());
				}
				try {
					String rawContactId;
					// A stored CONTACT_ID points at a raw contact saved earlier, and its data rows
					// are read. If none remain, the person is saved anew; if their TERMINAL_ID
					// matches, that contact is updated; otherwise a new contact is saved.
					if (baseData.containsKey("CONTACT_ID")) {
						rawContactId = baseData.get("CONTACT_ID").toString();
						Cursor phoneCursor = getContentResolver().query(Uri.parse("content://com.android.contacts/data"), null,"raw_contact_id = ?",new String[] {rawContactId }, null);
						Map<String, Object> sysContactData = localContactsUtil.parseSysCursorToMap(phoneCursor);
						if(phoneCursor != null) phoneCursor.close();
						if (sysContactData.isEmpty()) {
							rawContactId = localContactsUtil.saveDataToLocalByMap(groupId, baseData,getBaseContext().getContentResolver(), "0");
							
						} else if (sysContactData.containsKey("TERMINAL_ID")
										&& sysContactData.get("TERMINAL_ID").toString().equals(baseData.get("TERMINAL_ID").toString())) {
							ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
							localContactsUtil.produceAvatar(ops, baseData,sysContactData);
							localContactsUtil.processMap(groupId, ops,baseData, sysContactData, "0");
							// Avatar and field operations go to the contacts provider in one
							// applyBatch call; in this branch rawContactId keeps the stored id.
							getContentResolver().applyBatch("com.android.contacts", ops);
						} else {
							rawContactId = localContactsUtil.saveDataToLocalByMap(groupId, baseData,getBaseContext().getContentResolver(), "0");
						}
					} else {
						rawContactId = localContactsUtil.saveDataToLocalByMap(groupId, baseData,getBaseContext().getContentResolver(), "0");
					}
					// The raw contact id is written back to the person row, so the next save finds
					// it through CONTACT_ID.
					if (!StringUtils.isEmpty(rawContactId)) {

						ContentValues values = new ContentValues();
						values.put("CONTACT_ID", rawContactId);
						contactsDao.updateContactId(values, baseData.get("id").toString());
					}

					// The toast appears only when neither exception was thrown; the refresh flag
					// below is set in either case.
					Toast.makeText(ChatMemberDetailActivity.this, "保存名片成功!",Toast.LENGTH_SHORT).show();

				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}
				if (!MainTabActivity.isNeedToRefreshLocalPerson) {
					MainTabActivity.isNeedToRefreshLocalPerson = true;
				}
			}
		});
	}

	/**
	 * Description:动态的添加电话-----固定电话
	 * 
	 */
	@SuppressLint("InflateParams")
	private void addphone(String value, int i, View containerAll,
			String personId, String name) {

		View view = getLayoutInflater().inflate(R.layout.local_contacts_detail_more_options, null);
		TextView mobile_title = (TextView) view.findViewById(R.id.mobile_title);
		// i is the row's 1-based position on the page: 1 titles it 固定电话, and later values give
		// 联系方式(i-1), so i=3 gives 联系方式2.
		if (i == 1) {

			mobile_title.setText("固定电话");
		} else {

			mobile_title.setText("联系方式" + (i - 1));
		}
		// The row, number and icon tags are "value,personId,name". value has already been spaced
		// by mobileAppendWrap, so that space is part of the dialled string.
		view.setTag(value+","+personId+","+name);
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String tag=v.getTag().toString();
				String mobile = tag.split(",")[0];
				String personId = tag.split(",")[1];
				String name = tag.split(",")[2];
				if (countStatus == 1) {
					CommonMethod.call(ChatMemberDetailActivity.this, mobile);
				} else {

					// v is the row here, so the popup is anchored at the row's own icon.
					showPopView(v.findViewById(R.id.office_icon), mobile, null,false, personId, name);

				}

			}
		});
		TextView mobile = (TextView) view.findViewById(R.id.mobile);
		mobile.setText(value);
		mobile.setTag(value+","+personId+","+name);
		mobile.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String tag=v.getTag().toString();
				String mobile = tag.split(",")[0];
				String personId = tag.split(",")[1];
				String name = tag.split(",")[2];
				if (countStatus == 1) {
					CommonMethod.call(ChatMemberDetailActivity.this, mobile);
				} else {

					// The icon is looked up through the number text's parent row.
					showPopView(((LinearLayout) v.getParent()).findViewById(R.id.office_icon), mobile,null, false, personId, name);

				}

			}
		});

		ImageButton sendSms = (ImageButton) view.findViewById(R.id.sendSms);
		sendSms.setVisibility(View.VISIBLE);
		sendSms.setTag(value);
		sendSms.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String number=v.getTag().toString();
				CommonMethod.sendMsg(ChatMemberDetailActivity.this, number);
			}
		});

		ImageButton phoneIcon = (ImageButton) view.findViewById(R.id.office_icon);
		phoneIcon.setVisibility(View.VISIBLE);
		phoneIcon.setTag(value+","+personId+","+name);
		phoneIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String tag=v.getTag().toString();
				String mobile = tag.split(",")[0];
				String personId = tag.split(",")[1];
				String name = tag.split(",")[2];

				if (countStatus == 1) {
					CommonMethod.call(ChatMemberDetailActivity.this, mobile);
				} else {
					showPopView(v,mobile, null, false, personId, name);
				}

			}

		});

		// Rows are appended to morePhoneContainer in call order.
		LinearLayout container = (LinearLayout) containerAll.findViewById(R.id.morePhoneContainer);
		container.addView(view);
	}

	/**
	 * Description:动态的添加电话-----vip短号
	 * 
	 */
	@SuppressLint("InflateParams")
	private void addShortNumber(String value, View containerAll,
			String personId, String name) {

		View view = getLayoutInflater().inflate(R.layout.local_contacts_detail_more_options, null);
		TextView mobile_title = (TextView) view.findViewById(R.id.mobile_title);
		// Uses the same row layout and listeners as addphone, titled VIP短号 and appended to
		// shortNumberContainer; unlike addphone, its SMS button is neither shown nor wired.
		mobile_title.setText("VIP短号");

		view.setTag(value+","+personId+","+name);
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String tag=v.getTag().toString();
				String mobile = tag.split(",")[0];
				String personId = tag.split(",")[1];
				String name = tag.split(",")[2];
				
				if (countStatus == 1) {
					CommonMethod.call(ChatMemberDetailActivity.this, mobile);
				} else {

					showPopView(v.findViewById(R.id.office_icon), mobile, null,false, personId, name);

				}
			}
		});
		TextView mobile = (TextView) view.findViewById(R.id.mobile);
		mobile.setText(value);
		mobile.setTag(value+","+personId+","+name);
		mobile.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String tag=v.getTag().toString();
				String mobile = tag.split(",")[0];
				String personId = tag.split(",")[1];
				String name = tag.split(",")[2];
				if (countStatus == 1) {
					CommonMethod.call(ChatMemberDetailActivity.this, mobile);
				} else {

					showPopView(((LinearLayout) v.getParent()).findViewById(R.id.office_icon), mobile,null, false, personId, name);

				}

			}
		});

		ImageButton phoneIcon = (ImageButton) view.findViewById(R.id.office_icon);
		phoneIcon.setVisibility(View.VISIBLE);
		phoneIcon.setTag(value+","+personId+","+name);
		phoneIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String tag=v.getTag().toString();
				String mobile = tag.split(",")[0];
				String personId = tag.split(",")[1];
				String name = tag.split(",")[2];

			
				if (countStatus == 1) {
					CommonMethod.call(ChatMemberDetailActivity.this, mobile);
				} else {

					showPopView(v, mobile, null, false, personId, name);

				}

			}
		});

		LinearLayout container = (LinearLayout) containerAll.findViewById(R.id.shortNumberContainer);
		container.addView(view);
	}

	/**
	 * 是不是常用联系人
	 * 
	 * @param personId
	 * @param containerAll
	 */
	private void initCommonContacts(String personId, View containerAll) {

		// The marker is only ever made visible; a page for a person who is not marked keeps the
		// layout's visibility.
		if (CommonContactsDao.getIntance(this).isCommonUser(commonContactsDataType, personId)) {

			containerAll.findViewById(R.id.isCommon).setVisibility(View.VISIBLE);
		}

	}
	/**
	 * Inserts a space after the area code, judged by the first two digits: 1 or 2 split after
	 * three characters, 3 to 9 after four. So "01012345678" becomes "010 12345678", while
	 * "13800138000" (13) and "00…" (0) stay unchanged. A non-numeric start or input too short to
	 * split throws, is logged, and the input is returned as it was.
	 */
	private String mobileAppendWrap(String mobile) {
		if (StringUtils.isEmpty(mobile)) {
			mobile = "";
		} else {
			try {
				int sub = Integer.parseInt(mobile.substring(0, 2));
				if (sub > 0 && sub < 3) {
					mobile = mobile.substring(0, 3) + " "
							+ mobile.substring(3);
				} else if (sub >= 3 && sub <= 9) {
					mobile = mobile.substring(0, 4) + " "
							+ mobile.substring(4);
				}

			} catch (Exception e) {
				Log.e("ContactsDetailActivity", mobile + "号码格式有问题"
						+ e.getMessage());
			}
		}
		return mobile;
	}
	
	/**
	 * 初始化底下的点点的个数
	 */
	private void initDots(int count) {
		// Dots are drawn only for two or more pages, with the first highlighted to match the first
		// page and a 20 px left margin between them.
		mDotsImage = new ImageView[count];
		dotsLayout.removeAllViews();

		if (count > 1) {
			for (int i = 0; i < count; i++) {
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				param.leftMargin = 20;
				imageView.setLayoutParams(param);
				mDotsImage[i] = imageView;
				if (i == 0) {
					mDotsImage[i].setBackgroundResource(R.drawable.btn_huaye_click);
				} else {
					mDotsImage[i].setBackgroundResource(R.drawable.btn_huaye_normal);
				}
				dotsLayout.addView(mDotsImage[i]);
			}
		}
	}
	
	/**
	 * Serves the prebuilt views instead of creating new ones. instantiateItem adds the stored view
	 * for a position and destroyItem removes it, so a page keeps its filled data when it scrolls
	 * out and back.
	 */
	class MoreFragmentPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return viewpagerViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The identity check works because instantiateItem returns the view itself as the key.
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(viewpagerViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(viewpagerViews.get(position));
			return viewpagerViews.get(position);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returns null, so the pager saves no adapter state.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {

		}
	}
	
	public class MyOnPageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			// Single-page screens have no dots, so the loop is skipped; otherwise only the
			// selected dot gets the highlighted drawable.
			if (mDotsImage.length > 1) {

				for (int i = 0; i < mDotsImage.length; i++) {
					if (position == i) {
						mDotsImage[position].setBackgroundResource(R.drawable.btn_huaye_click);
					} else {
						mDotsImage[i].setBackgroundResource(R.drawable.btn_huaye_normal);
					}
				}

			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	@Override
	public void handle(HttpInterface httpInterface, String data)throws JSONException {
		// Reads only the first key of the reply's "users" object and parses the first element of
		// that key's array into a Member. The member is stored through ChatMemberDao and shown
		// with initChatMemberData. An empty object changes nothing, and a JSON error is only
		// printed.
		if (httpInterface == HttpInterface.INFO) {
		
			try {
				JSONObject usersObject=new JSONObject(data).getJSONObject("users");
				Iterator<String> iterator = usersObject.keys();
				if (iterator.hasNext()) {
					String key = iterator.next();
					String member = usersObject.getJSONArray(key).get(0).toString();
					Member m = ParseUtils.parseUserInfo(member);
					ChatMemberDao.getIntance(this).insertMember(m);
					initChatMemberData(m.getName(), m.getEcId(), m.getLogo());
					
				}
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			
		}

	}

	@Override
	public void onClick(View v) {
		// Popup buttons: dianhua1 and dianhua2 dial tag field 0 through SIM slots 0 and 1, and
		// net_phone starts CallActivity with fields 1 to 3, the plain number, name and person id.
		switch (v.getId()) {
		case R.id.dianhua1:
			String phone = v.getTag().toString().split(",")[0];
			DualsimPartial.dialDualSim(this, phone, 0);
			break;

		case R.id.dianhua2:
			String phone1 = v.getTag().toString().split(",")[0];
			DualsimPartial.dialDualSim(this, phone1, 1);
			break;

		case R.id.net_phone:

			String tag = v.getTag().toString();
			Intent intent = new Intent(this, CallActivity.class);
			intent.putExtra("tel", tag.split(",")[1]);
			intent.putExtra("name", tag.split(",")[2]);
			intent.putExtra("person_id", tag.split(",")[3]);
			// Without Wi-Fi the intent goes to showWiFiTipDialog instead of being started
			// directly.
			if (!CommonMethod.isWifiConnected(this)) {
				CommonMethod.showWiFiTipDialog(this, intent);
			} else {
				startActivity(intent);
			}

			break;

		default:
			break;
		}

	}

}
