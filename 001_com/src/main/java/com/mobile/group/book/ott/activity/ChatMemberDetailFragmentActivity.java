/*
 * Shows every record that matches one phone number as swipeable detail pages, with a row of dots
 * marking the current page. onCreate reads the phone, name and launchmode extras. A lookup method
 * then fills positionToType and positionToParam, keyed by page index, while it advances count.
 * Server contacts, chat members and device contacts each add pages, and a single stranger page is
 * used when nothing matches or when the caller asks for it. initDots and the SectionsPagerAdapter
 * are created only after the maps are filled, since getCount returns count and getItem reads the
 * maps by position.
 */
package com.mobile.group.book.ott.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mobile.group.book.R;
import com.mobile.group.book.activity.BaseHttpActivity;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.fragment.ChatMemberDetailFragment;
import com.mobile.group.book.fragment.ContactsDetailFragment;
import com.mobile.group.book.fragment.LocalContactsDetailFragment;
import com.mobile.group.book.fragment.StrangeDetailFragment;
import com.mobile.group.book.ott.database.ChatMemberDao;

import java.util.HashMap;
import java.util.Map;

public class ChatMemberDetailFragmentActivity extends BaseHttpActivity {
	private ViewPager mViewPager;
	private LinearLayout dotsLayout;
	private ImageView[] mDotsImage;
	/**
	 * Number of pages; every match increments it, so it is also the next free index in both maps.
	 */
	private int count = 0;
	/**
	 * Maps each page index to its source: 1 server contact, 2 chat member, 3 device contact, 4
	 * stranger. getItem picks the fragment class from it.
	 */
	private Map<Integer, Integer> positionToType = new HashMap<Integer, Integer>();
	/**
	 * Maps each page index to the value handed to that page's fragment: a row id, a contact id or
	 * the raw phone number.
	 */
	private Map<Integer, String> positionToParam = new HashMap<Integer, String>();
	/**
	 * Forwarded to the fragments of types 1 to 3, but not to the stranger page.
	 */
	private int launchMode = 0;
	private String name = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_member_detail_activity);
		initActionBar("详细信息", 0);
		setBtnLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		mViewPager = (ViewPager) findViewById(R.id.pager);
		dotsLayout = (LinearLayout) findViewById(R.id.linearlayout);
		String phone = getIntent().getStringExtra("phone");
		name = getIntent().getStringExtra("name");
		launchMode = getIntent().getIntExtra("launchmode", 0);
		// The phone extra is either a bare number or number,type. For example 123,2 splits into
		// 123 and type 2, which limits the search to device contacts. Any other comma count takes
		// the default path, with the whole string used as the number.
		if (phone.split(",").length == 2) {
			// 有联系人类型
			// 1 全部查询，2 只查手机联系人，3 都没有，直接显示号码和名字
			String phoneStr = phone.split(",")[0];
			String type = phone.split(",")[1];
			processDataWithType(phoneStr, type);
		} else {
			// 联系人类型为默认
			processDataWithoutType(phone);
		}
		// Must follow the lookup, because both the dot count and the pager size come from count.
		initDots(count);
		mViewPager.setAdapter(new SectionsPagerAdapter(
				getSupportFragmentManager()));
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	private void processDataWithoutType(String phone) {
		// Stays true only while no source has returned a row; any match clears it, and then the
		// stranger page is skipped.
		boolean is_searched = true;
		Cursor personCursor = PersonDao.getIntance(this)
				.getPersonDetailByTerminalId(phone);
		// Server contacts take precedence: the chat-member table is queried only when PersonDao
		// finds no row for this number.
		if (personCursor.getCount() > 0) {
			// 进行到此，代表服务器通讯录有这个手机号的联系人
			while (personCursor.moveToNext()) {
				is_searched = false;

				String _id = personCursor.getString(personCursor
						.getColumnIndex("id"));
				positionToType.put(count, 1);
				positionToParam.put(count, _id);
				count++;
			}
		} else {
			Cursor cursor = ChatMemberDao.getIntance(this)
					.getPersonInfoByUsers(phone);
			while (cursor.moveToNext()) {
				is_searched = false;
				String _id = cursor.getString(cursor.getColumnIndex("_id"));
				positionToType.put(count, 2);
				positionToParam.put(count, _id);
				count++;
			}
			cursor.close();
		}
		personCursor.close();

		// 本地通讯录区域
		Cursor cursorLocal = getContentResolver().query(
				ContactsContract.Data.CONTENT_URI, null,
				ContactsContract.Data.DATA1 + " = ? and "
						+ ContactsContract.Data.MIMETYPE + " = '"
						+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
						+ "'", new String[] { phone }, null);
		// Device contacts are always searched and appended after the server or chat-member pages.
		// The selection matches phone data rows whose number equals the input exactly, and each
		// row contributes its contact_id.
		while (cursorLocal.moveToNext()) {
			is_searched = false;
			String contactId = cursorLocal.getString(cursorLocal
					.getColumnIndex("contact_id"));
			positionToType.put(count, 3);
			positionToParam.put(count, contactId);
			count++;
		}
		cursorLocal.close();
		// Reached only when no source matched, so count is still 0 and both maps use key 0; count
		// then becomes 1 for the single stranger page.
		if (is_searched) {
			positionToType.put(0, 4);
			positionToParam.put(count, phone);
			count = 1;
		}
	}

	private void processDataWithType(String phoneStr, String type) {
		// Type 1 runs the same three-source search as processDataWithoutType but has no stranger
		// fallback, so a number with no match leaves count at 0 and the pager empty.
		if (type.equals("1")) {
			// 1说明全部需要遍历
			Cursor personCursor = PersonDao.getIntance(this)
					.getPersonDetailByTerminalId(phoneStr);
			if (personCursor.getCount() > 0) {
				// 进行到此，代表服务器通讯录有这个手机号的联系人
				while (personCursor.moveToNext()) {
					String _id = personCursor.getString(personCursor
							.getColumnIndex("id"));
					positionToType.put(count, 1);
					positionToParam.put(count, _id);
					count++;
				}
			} else {
				Cursor cursor = ChatMemberDao.getIntance(this)
						.getPersonInfoByUsers(phoneStr);
				while (cursor.moveToNext()) {
					String _id = cursor.getString(cursor.getColumnIndex("_id"));
					positionToType.put(count, 2);
					positionToParam.put(count, _id);
					count++;
				}
				cursor.close();
			}
			personCursor.close();

			// 本地通讯录区域
			Cursor cursorLocal = getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					null,
					ContactsContract.Data.DATA1 + " = ? and "
							+ ContactsContract.Data.MIMETYPE + " = '"
							+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
							+ "'", new String[] { phoneStr }, null);
			while (cursorLocal.moveToNext()) {
				String contactId = cursorLocal.getString(cursorLocal
						.getColumnIndex("contact_id"));
				positionToType.put(count, 3);
				positionToParam.put(count, contactId);
				count++;
			}
			cursorLocal.close();
		} else if (type.equals("2")) {
			// 2说明只有手机联系人需要遍历
			Cursor cursor = getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, null,
					ContactsContract.Data.DATA1 + " = ? and "
							+ ContactsContract.Data.MIMETYPE + " = '"
							+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
							+ "'", new String[] { phoneStr }, null);
			while (cursor.moveToNext()) {
				String contactId = cursor.getString(cursor
						.getColumnIndex("contact_id"));
				positionToType.put(count, 3);
				positionToParam.put(count, contactId);
				count++;
			}
			cursor.close();
		} else if (type.equals("3")) {
			// 3说明联系人和信息的内容都是空
			positionToType.put(0, 4);
			// No other branch has run before this one, so count is 0 here and the stranger page
			// sits at index 0. A type other than 1, 2 or 3 adds no pages.
			positionToParam.put(count, phoneStr);
			count = 1;
		}
	}

	private void initDots(int length) {
		// The array is always sized to the page count, but dot views are created only for two or
		// more pages. With one page its single slot stays null, which onPageSelected avoids by
		// checking the length.
		mDotsImage = new ImageView[length];
		dotsLayout.removeAllViews();
		if (length > 1) {
			for (int i = 0; i < length; i++) {
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.leftMargin = 20;
				imageView.setLayoutParams(layoutParams);
				mDotsImage[i] = imageView;
				if (i == 0) {
					// 默认圆点是选中状态
					mDotsImage[i]
							.setBackgroundResource(R.drawable.btn_huaye_click);
				} else {
					mDotsImage[i]
							.setBackgroundResource(R.drawable.btn_huaye_normal);
				}
				dotsLayout.addView(mDotsImage[i]);
			}
		}
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			// Unboxing relies on every position below count having a type; the lookup methods fill
			// indices 0 to count-1.
			int type = positionToType.get(position);
			// Types 1 and 3 pass the stored value under id, and types 2 and 4 pass it under phone.
			// Only the stranger page also gets the caller's name, and it gets no launchMode.
			if (type == 1) {
				Bundle data = new Bundle();
				data.putString("id", positionToParam.get(position));
				data.putInt("launchMode", launchMode);
				fragment = Fragment.instantiate(
						ChatMemberDetailFragmentActivity.this,
						ContactsDetailFragment.class.getName(), data);
			} else if (type == 2) {
				Bundle data = new Bundle();
				data.putString("phone", positionToParam.get(position));
				data.putInt("launchMode", launchMode);
				fragment = Fragment.instantiate(
						ChatMemberDetailFragmentActivity.this,
						ChatMemberDetailFragment.class.getName(), data);
			} else if (type == 3) {
				Bundle data = new Bundle();
				data.putString("id", positionToParam.get(position));
				data.putInt("launchMode", launchMode);
				fragment = Fragment.instantiate(
						ChatMemberDetailFragmentActivity.this,
						LocalContactsDetailFragment.class.getName(), data);
			} else if (type == 4) {
				Bundle data = new Bundle();
				data.putString("phone", positionToParam.get(position));
				data.putString("name", name);
				fragment = Fragment.instantiate(
						ChatMemberDetailFragmentActivity.this,
						StrangeDetailFragment.class.getName(), data);
			} else {
				// Blank page for a type outside 1 to 4.
				fragment = new Fragment();
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return count;
		}

	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// Matches initDots: with fewer than two pages no dot views exist, so nothing changes.
			// Otherwise the selected dot is highlighted and every other dot is reset.
			if (mDotsImage.length > 1) {
				for (int i = 0; i < mDotsImage.length; i++) {
					if (position == i) {
						mDotsImage[position]
								.setBackgroundResource(R.drawable.btn_huaye_click);
					} else {
						mDotsImage[i]
								.setBackgroundResource(R.drawable.btn_huaye_normal);
					}
				}
			}
		}
	}
}
