/*
 * Backs a list whose first row is a fixed entry and whose other rows each show one phone group
 * read from a cursor. getView reads each group's id, name, avatar value and comma-separated member
 * numbers. processGroupDefaultAvator then shows either the group's stored or downloaded picture,
 * or a grid of up to nine member tiles. For the grid, initImageView resolves each member in
 * stages: PersonDao, then ChatMemberDao, then the system contacts provider, then a generated
 * default. The set* helpers record a type and an AvatarHolder per number and remove that number
 * from a pending list, so each later stage queries only numbers still unresolved.
 */
package com.mobile.group.book.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.R;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.ott.database.ChatMemberDao;
import com.mobile.group.book.ott.tools.AvatorDownLoadThread;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.AvatarLoader;
import com.mobile.group.book.utils.AvatarLoader.AvatarHolder;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.FileUtils;
import com.mobile.group.book.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactPhoneGroupAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Group rows are read by moving this cursor inside getView. The adapter does not close or
	 * replace it, and getData hands out this same instance.
	 */
	private Cursor data;

	public ContactPhoneGroupAdapter(Context context, Cursor cursor) {
		super();
		mContext = context;
		data = cursor;
	}

	/**
	 * Adds one row for the fixed entry at position 0, so a cursor with 3 groups gives 4 rows. A
	 * null or empty cursor still gives the single fixed row.
	 */
	@Override
	public int getCount() {
		if (data != null && data.getCount() > 0) {
			return data.getCount() + 1;
		} else {
			return 1;
		}
	}

	/**
	 * Returns the whole cursor for every position, not a per-row value. It is left at whatever row
	 * was last bound.
	 */
	@Override
	public Object getItem(int position) {
		return data;
	}

	/**
	 * Every row reports id 0, so row ids cannot tell groups apart.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The fixed row is inflated fresh each time and never gets a tag. If it is later recycled
		// for a group row, the null-tag check below forces a fresh group layout instead of a
		// ViewHolder cast.
		if (position == 0) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_phone_group_add, null);
		} else {
			ViewHolder holoder;
			if (convertView == null || convertView.getTag() == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_phone_group_item, null);
				holoder = new ViewHolder();
				holoder.avator = (ImageView) convertView.findViewById(R.id.avator);
				holoder.title = (TextView) convertView.findViewById(R.id.title);
				holoder.desc = (TextView) convertView.findViewById(R.id.desc);
				holoder.sendMessage = (ImageView) convertView.findViewById(R.id.send_message);
				holoder.imageContainer = (LinearLayout) convertView.findViewById(R.id.image_container);
				convertView.setTag(holoder);
			} else {
				holoder = (ViewHolder) convertView.getTag();
			}
			// Shifts by one because position 0 is the fixed row, so position 1 reads cursor row 0.
			data.moveToPosition(position - 1);
			String _id = data.getString(data.getColumnIndex("_id"));
			String name = data.getString(data.getColumnIndex("phone_group_name"));
			String avator = data.getString(data.getColumnIndex("phone_group_avator"));
			String users = data.getString(data.getColumnIndex("phone_group_users"));

			// Removes a single trailing comma, e.g. "a,b,c," becomes "a,b,c". A value of just ","
			// becomes empty and is then treated as having no members.
			if (!TextUtils.isEmpty(users)) {
				if (users.endsWith(",")) {
					users = users.substring(0, users.length() - 1);
				}
			}

			holoder._id = _id;
			holoder.title.setText(name);
			if (!TextUtils.isEmpty(users)) {
				// Shows the number of comma-separated entries followed by a fixed suffix, e.g.
				// "a,b,c" gives 3. Duplicates and empty middle entries such as in "a,,b" are
				// counted here, but the avatar grid skips them.
				holoder.desc.setText(new StringBuilder(String.valueOf(users.split(",").length)).append("人").toString());
			} else {
				holoder.desc.setText("");
			}
			holoder.sendMessage.setTag(_id);
			// A new listener is set on each bind. It only shows a short toast and does not read
			// the tag set above.
			holoder.sendMessage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ToastUtil.showShortToast(mContext, "即将上线,敬请期待");
				}
			});

			// Keeps the container's first child and removes everything after it, i.e. a member
			// grid added by an earlier bind of this recycled row, so grids do not pile up.
			if (holoder.imageContainer.getChildCount() > 1) {
				holoder.imageContainer.removeViews(1, holoder.imageContainer.getChildCount() - 1);
			}

			processGroupDefaultAvator(holoder, _id, users, avator);
		}
		return convertView;
	}

	/**
	 * An empty avatar value or the literal text "null" selects the member grid; any other value
	 * selects the group's own picture.
	 */
	private void processGroupDefaultAvator(ViewHolder parent, String _id, String users, String avator) {
		if (StringUtils.isEmpty(avator) || avator.trim().equals("null")) {
			parent.avator.setVisibility(View.GONE);
			// Collects distinct non-empty numbers in split order. The size check runs before each
			// add, so the list stops at nine; e.g. twelve distinct members yield the first nine.
			List<String> userList = new ArrayList<String>();
			List<ImageView> imageViews = new ArrayList<ImageView>();
			if (!TextUtils.isEmpty(users)) {
				for (String user : users.split(",")) {
					if (userList.size() > 8) {
						break;
					}
					if (!StringUtils.isEmpty(user) && !userList.contains(user)) {
						userList.add(user);
					}
				}
			}
			View mView = null;
			// Inflates a layout with exactly as many image slots as members, so imageViews and
			// userList have equal length and initImageView can pair them by index. With no
			// members, no case matches and no grid is built.
			switch (userList.size()) {
			case 1:
				mView = View.inflate(mContext, R.layout.char_group_default_avator_1, null);
				ImageView mImageView = (ImageView) mView.findViewById(R.id.image_view);
				imageViews.add(mImageView);
				initImageView(parent.title, userList, imageViews);
				break;
			case 2:
				mView = View.inflate(mContext, R.layout.char_group_default_avator_2, null);
				ImageView mImageView2 = (ImageView) mView.findViewById(R.id.image_view);
				imageViews.add(mImageView2);
				ImageView mImageView_two = (ImageView) mView.findViewById(R.id.image_view_two);
				imageViews.add(mImageView_two);
				initImageView(parent.title, userList, imageViews);
				break;
			case 3:
				mView = View.inflate(mContext, R.layout.char_group_default_avator_3, null);
				ImageView mImageView3 = (ImageView) mView.findViewById(R.id.image_view);
				imageViews.add(mImageView3);
				ImageView mImageView_two3 = (ImageView) mView.findViewById(R.id.image_view_two);
				imageViews.add(mImageView_two3);
				ImageView mImageView_three3 = (ImageView) mView.findViewById(R.id.image_view_three);
				imageViews.add(mImageView_three3);
				initImageView(parent.title, userList, imageViews);
				break;
			case 4:
				mView = View.inflate(mContext, R.layout.char_group_default_avator_4, null);
				ImageView mImageView4 = (ImageView) mView.findViewById(R.id.image_view);
				imageViews.add(mImageView4);
				ImageView mImageView_two4 = (ImageView) mView.findViewById(R.id.image_view_two);
				imageViews.add(mImageView_two4);
				ImageView mImageView_three4 = (ImageView) mView.findViewById(R.id.image_view_three);
				imageViews.add(mImageView_three4);
				ImageView mImageView_four4 = (ImageView) mView.findViewById(R.id.image_view_four);
				imageViews.add(mImageView_four4);
				initImageView(parent.title, userList, imageViews);
				break;
			case 5:
				mView = View.inflate(mContext, R.layout.char_group_default_avator_5, null);
				ImageView mImageView5 = (ImageView) mView.findViewById(R.id.image_view);
				imageViews.add(mImageView5);
				ImageView mImageView_two5 = (ImageView) mView.findViewById(R.id.image_view_two);
				imageViews.add(mImageView_two5);
				ImageView mImageView_three5 = (ImageView) mView.findViewById(R.id.image_view_three);
				imageViews.add(mImageView_three5);
				ImageView mImageView_four5 = (ImageView) mView.findViewById(R.id.image_view_four);
				imageViews.add(mImageView_four5);
				ImageView mImageView_five5 = (ImageView) mView.findViewById(R.id.image_view_five);
				imageViews.add(mImageView_five5);
				initImageView(parent.title, userList, imageViews);
				break;
			case 6:
				mView = View.inflate(mContext, R.layout.char_group_default_avator_6, null);
				ImageView mImageView6 = (ImageView) mView.findViewById(R.id.image_view);
				imageViews.add(mImageView6);
				ImageView mImageView_two6 = (ImageView) mView.findViewById(R.id.image_view_two);
				imageViews.add(mImageView_two6);
				ImageView mImageView_three6 = (ImageView) mView.findViewById(R.id.image_view_three);
				imageViews.add(mImageView_three6);
				ImageView mImageView_four6 = (ImageView) mView.findViewById(R.id.image_view_four);
				imageViews.add(mImageView_four6);
				ImageView mImageView_five6 = (ImageView) mView.findViewById(R.id.image_view_five);
				imageViews.add(mImageView_five6);
				ImageView mImageView_six6 = (ImageView) mView.findViewById(R.id.image_view_six);
				imageViews.add(mImageView_six6);
				initImageView(parent.title, userList, imageViews);
				break;
			case 7:
				mView = View.inflate(mContext, R.layout.char_group_default_avator_7, null);
				ImageView mImageView7 = (ImageView) mView.findViewById(R.id.image_view);
				imageViews.add(mImageView7);
				ImageView mImageView_two7 = (ImageView) mView.findViewById(R.id.image_view_two);
				imageViews.add(mImageView_two7);
				ImageView mImageView_three7 = (ImageView) mView.findViewById(R.id.image_view_three);
				imageViews.add(mImageView_three7);
				ImageView mImageView_four7 = (ImageView) mView.findViewById(R.id.image_view_four);
				imageViews.add(mImageView_four7);
				ImageView mImageView_five7 = (ImageView) mView.findViewById(R.id.image_view_five);
				imageViews.add(mImageView_five7);
				ImageView mImageView_six7 = (ImageView) mView.findViewById(R.id.image_view_six);
				imageViews.add(mImageView_six7);
				ImageView mImageView_seven7 = (ImageView) mView.findViewById(R.id.image_view_seven);
				imageViews.add(mImageView_seven7);
				initImageView(parent.title, userList, imageViews);
				break;
			case 8:
				mView = View.inflate(mContext, R.layout.char_group_default_avator_8, null);
				ImageView mImageView8 = (ImageView) mView.findViewById(R.id.image_view);
				// Only the eight-member layout gives its slots numeric tags, 1 to 8; nothing in
				// this adapter reads them.
				mImageView8.setTag(1);
				imageViews.add(mImageView8);
				ImageView mImageView_two8 = (ImageView) mView.findViewById(R.id.image_view_two);
				mImageView_two8.setTag(2);
				imageViews.add(mImageView_two8);
				ImageView mImageView_three8 = (ImageView) mView.findViewById(R.id.image_view_three);
				mImageView_three8.setTag(3);
				imageViews.add(mImageView_three8);
				ImageView mImageView_four8 = (ImageView) mView.findViewById(R.id.image_view_four);
				mImageView_four8.setTag(4);
				imageViews.add(mImageView_four8);
				ImageView mImageView_five8 = (ImageView) mView.findViewById(R.id.image_view_five);
				mImageView_five8.setTag(5);
				imageViews.add(mImageView_five8);
				ImageView mImageView_six8 = (ImageView) mView.findViewById(R.id.image_view_six);
				mImageView_six8.setTag(6);
				imageViews.add(mImageView_six8);
				ImageView mImageView_seven8 = (ImageView) mView.findViewById(R.id.image_view_seven);
				mImageView_seven8.setTag(7);
				imageViews.add(mImageView_seven8);
				ImageView mImageView_eight8 = (ImageView) mView.findViewById(R.id.image_view_eight);
				mImageView_eight8.setTag(8);
				imageViews.add(mImageView_eight8);
				initImageView(parent.title, userList, imageViews);
				break;
			case 9:
				mView = View.inflate(mContext, R.layout.char_group_default_avator_9, null);
				ImageView mImageView9 = (ImageView) mView.findViewById(R.id.image_view);
				imageViews.add(mImageView9);
				ImageView mImageView_two9 = (ImageView) mView.findViewById(R.id.image_view_two);
				imageViews.add(mImageView_two9);
				ImageView mImageView_three9 = (ImageView) mView.findViewById(R.id.image_view_three);
				imageViews.add(mImageView_three9);
				ImageView mImageView_four9 = (ImageView) mView.findViewById(R.id.image_view_four);
				imageViews.add(mImageView_four9);
				ImageView mImageView_five9 = (ImageView) mView.findViewById(R.id.image_view_five);
				imageViews.add(mImageView_five9);
				ImageView mImageView_six9 = (ImageView) mView.findViewById(R.id.image_view_six);
				imageViews.add(mImageView_six9);
				ImageView mImageView_seven9 = (ImageView) mView.findViewById(R.id.image_view_seven);
				imageViews.add(mImageView_seven9);
				ImageView mImageView_eight9 = (ImageView) mView.findViewById(R.id.image_view_eight);
				imageViews.add(mImageView_eight9);
				ImageView mImageView_nine9 = (ImageView) mView.findViewById(R.id.image_view_nine);
				imageViews.add(mImageView_nine9);
				initImageView(parent.title, userList, imageViews);
				break;
			default:
				break;
			}
			// mView is null only when the member list was empty, which leaves the container with
			// just its first child.
			if (mView != null) {
				parent.imageContainer.addView(mView);
				parent.imageContainer.setBackgroundResource(R.drawable.chat_group_default_avator_shape);
			}
		} else {
			// The group picture is read from a file whose path is GroupBook.CHAT_GROUP_ICON
			// followed by the group id.
			String avatorPath = GroupBook.CHAT_GROUP_ICON + _id;
			Bitmap b = FileUtils.parseBitmapByPath(avatorPath);
			if (b == null) {
				// A recycled row is reset to the layout's placeholder until the download arrives.
				parent.avator.setImageResource(R.drawable.placeholder_image);
				parent.avator.setVisibility(View.VISIBLE);
				// Only an avatar value starting with "http" starts a download, which receives the
				// ImageView and the group id. Other non-empty values leave the placeholder
				// showing.
				if (!StringUtils.isEmpty(avator) && avator.startsWith("http")) {
					new AvatorDownLoadThread().downloadLogoFile(avator, "chatgroup", _id, parent.avator, mContext);
				}
			} else {
				// Rounds the corners with a 5 dp radius converted to pixels for this device.
				int pixels = CommonMethod.dp2px(mContext, 5);
				b = CommonMethod.toRoundCorner(b, pixels);
				parent.avator.setImageBitmap(b);
				parent.avator.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * userTemp starts as a copy of all members and shrinks as each lookup stage matches numbers.
	 * phoneToType records 1 for a PersonDao or ChatMemberDao match, 2 for a contacts-provider
	 * match and 3 for no match; phoneToParam holds the matching AvatarHolder.
	 */
	private void initImageView(TextView title, List<String> userList, List<ImageView> imageViews) {
		List<String> userTemp = new ArrayList<String>();
		userTemp.addAll(userList);
		Map<String, Integer> phoneToType = new HashMap<String, Integer>();
		Map<String, AvatarHolder> phoneToParam = new HashMap<String, AvatarHolder>();
		// The id list is built by stripping the brackets from List.toString, so [a, b] becomes "a,
		// b" with comma-space separators.
		Cursor personCursor = PersonDao.getIntance(mContext).getPersonInfoByTerminalIds(userTemp.toString().substring(1, userTemp.toString().length() - 1));
		while (personCursor.moveToNext()) {
			setPersonParam(personCursor, phoneToType, phoneToParam, userTemp);
		}
		personCursor.close();

		// Runs only if PersonDao left some numbers unmatched, and queries just those numbers.
		if (!userTemp.isEmpty()) {
			Cursor chatMemberCursor = ChatMemberDao.getIntance(mContext).getPersonInfoByUsers(
					userTemp.toString().substring(1, userTemp.toString().length() - 1));
			while (chatMemberCursor.moveToNext()) {
				setChatMemberParam(chatMemberCursor, phoneToType, phoneToParam, userTemp);
			}
			chatMemberCursor.close();
		}

		if (!userTemp.isEmpty()) {
			// Builds one ? per pending number, e.g. three numbers give "?,?,?". The numbers
			// themselves go in as selection arguments, not inlined into the SQL.
			StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < userTemp.size(); i++) {
				if (i > 0) {
					placeholders.append(",");
				}
				placeholders.append("?");
			}
			String[] selectionArgs = userTemp.toArray(new String[userTemp.size()]);
			// Matches phone-mimetype rows whose data1 equals a pending number exactly, so a number
			// stored in a different format in contacts does not match.
			Cursor localCursor = mContext.getContentResolver().query(Data.CONTENT_URI, null, "data1 in(" + placeholders.toString() + ") and mimetype = '"
					+ Phone.CONTENT_ITEM_TYPE + "'", selectionArgs, null);
			while (localCursor.moveToNext()) {
				setLocalParam(localCursor, phoneToType, phoneToParam, userTemp);
			}
			localCursor.close();
		}

		// Numbers no stage matched are marked type 3. Every member in userList therefore ends with
		// a type, and the unboxing comparisons below never get null.
		if (!userTemp.isEmpty()) {
			for (String phone : userTemp) {
				phoneToType.put(phone, 3);
			}
		}

		// Pairs the member at each index with the slot at the same index, so grid order follows
		// each number's first appearance in the member string.
		for (int index = 0; index < userList.size(); index++) {
			String phone = userList.get(index);
			// Type 1 holders are handed to AvatarLoader with downAvatarAuto true, and the group
			// title view is attached as uiNameHolder.
			if (phoneToType.get(phone) == 1) {
				AvatarHolder holder = phoneToParam.get(phone);
				holder.targetImage = imageViews.get(index);
				holder.uiNameHolder = title;
				holder.downAvatarAuto = true;
				holder.isTextSizePlus = true;
				if (!holder.uiNameHolder.getText().toString().equals(holder.personname) && !holder.isTextSizePlus) {
					holder.personname = holder.uiNameHolder.getText().toString();
				}
				AvatarLoader.getInstance().processAvator(mContext, holder);
			} else if (phoneToType.get(phone) == 2) {
				AvatarHolder holder = phoneToParam.get(phone);
				holder.targetImage = imageViews.get(index);
				holder.uiNameHolder = title;
				holder.downAvatarAuto = false;
				holder.isTextSizePlus = true;
				AvatarLoader.getInstance().processAvator(mContext, holder);
			} else if (phoneToType.get(phone) == 3) {
				ImageView avatarImageView = imageViews.get(index);
				Bitmap bitmap = CommonMethod.getAndCacheDefaultAvatar(mContext, phone, imageViews.get(index), true);
				int pixels = CommonMethod.dp2px(mContext, 5);
				if (CommonMethod.isSquareImageView(avatarImageView)) {
					bitmap = CommonMethod.cropToSquare(bitmap);
				}
				Bitmap bitmap1 = CommonMethod.toRoundCorner(bitmap, pixels);
				avatarImageView.setScaleType(ScaleType.CENTER_CROP);
				avatarImageView.setImageBitmap(bitmap1);
				avatarImageView.setPadding(0, 0, 0, 0);
				avatarImageView.setBackgroundColor(Color.TRANSPARENT);
				avatarImageView.setImageBitmap(bitmap1);
			}
		}
	}

	/**
	 * Records a contacts-provider match as type 2, keyed by the number. If several rows share a
	 * number the last one wins, and removing it from userTemp again has no effect.
	 */
	private void setLocalParam(Cursor cursor, Map<String, Integer> phoneToType, Map<String, AvatarHolder> phoneToParam, List<String> userTemp) {
		AvatarHolder holder = new AvatarHolder();
		String contactId = cursor.getString(cursor.getColumnIndex(Data.CONTACT_ID));
		String name = cursor.getString(cursor.getColumnIndex(Data.DISPLAY_NAME));
		String phone = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
		holder.personOrContactId = contactId;
		holder.personname = name;
		holder.ctx = mContext;
		phoneToType.put(phone, 2);
		phoneToParam.put(phone, holder);
		userTemp.remove(phone);
	}

	/**
	 * Records a ChatMemberDao match as type 1. Here the holder id is the number itself, and datas
	 * carries the EC_ID and LOGO columns in that order.
	 */
	private void setChatMemberParam(Cursor cursor, Map<String, Integer> phoneToType, Map<String, AvatarHolder> phoneToParam, List<String> userTemp) {
		AvatarHolder holder = new AvatarHolder();
		String phone = cursor.getString(cursor.getColumnIndex("TERMINAL_ID"));
		String name = cursor.getString(cursor.getColumnIndex("NAME"));
		String[] avator = new String[] { cursor.getString(cursor.getColumnIndex("EC_ID")), cursor.getString(cursor.getColumnIndex("LOGO")) };
		holder.personOrContactId = phone;
		holder.personname = name;
		holder.datas = avator;
		holder.ctx = mContext;
		phoneToType.put(phone, 1);
		phoneToParam.put(phone, holder);
		userTemp.remove(phone);
	}

	/**
	 * Records a PersonDao match as type 1, keyed by TERMINAL_ID. The holder id comes from the ID
	 * column rather than the number, and datas carries EC_ID then LOGO.
	 */
	private void setPersonParam(Cursor cursor, Map<String, Integer> phoneToType, Map<String, AvatarHolder> phoneToParam, List<String> userTemp) {
		AvatarHolder holder = new AvatarHolder();
		String terminalId = cursor.getString(cursor.getColumnIndex("TERMINAL_ID"));
		String id = cursor.getString(cursor.getColumnIndex("ID"));
		String name = cursor.getString(cursor.getColumnIndex("NAME"));
		String[] avator = new String[] { cursor.getString(cursor.getColumnIndex("EC_ID")), cursor.getString(cursor.getColumnIndex("LOGO")) };
		holder.personOrContactId = id;
		holder.personname = name;
		holder.datas = avator;
		holder.ctx = mContext;
		phoneToType.put(terminalId, 1);
		phoneToParam.put(terminalId, holder);
		userTemp.remove(terminalId);
	}

	/**
	 * Cached views of a group row, stored as the row's tag so a recycled row skips the
	 * findViewById calls.
	 */
	public static class ViewHolder {
		public ImageView avator;
		public TextView title;
		public TextView desc;
		public ImageView sendMessage;
		public LinearLayout imageContainer;
		/**
		 * Id of the group currently bound to this row, also set as the tag of sendMessage.
		 */
		public String _id;
	}

	/**
	 * Exposes the same cursor the adapter reads, positioned wherever the last bind left it.
	 */
	public Cursor getData() {
		return data;
	}

}
