/*
 * Shows the recent-chat list in a RecyclerView, each row with a title, a last-message preview, a
 * time, an unread badge and an avatar. onBindViewHolder picks the texts from the group type and
 * the message type, then builds the avatar: single chats go through processSingleAvator, and multi
 * chats through processGroupDefaultAvator, which either loads a stored group icon or inflates a
 * grid for up to nine members. Both paths end in initImageView, which resolves each member number
 * in turn through the person table, the chat member table and the device contacts, and falls back
 * to a generated default picture. Because holders are recycled, each bind first restores the saved
 * container background and drops container children added by an earlier multi-chat bind.
 */
package com.mobile.group.book.ott.adapter;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.R;
import com.mobile.group.book.activity.MainTabActivity;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.ott.database.ChatMemberDao;
import com.mobile.group.book.ott.fragment.ChatRecentFragment;
import com.mobile.group.book.ott.tools.AvatorDownLoadThread;
import com.mobile.group.book.ott.tools.ExpressionUtil;
import com.mobile.group.book.ott.types.ChatGroup;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.AvatarLoader;
import com.mobile.group.book.utils.AvatarLoader.AvatarHolder;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.DateTool;
import com.mobile.group.book.utils.FileUtils;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatRecentAdapter extends RecyclerView.Adapter<ChatRecentAdapter.ViewHolder>{
	
	/**
	 * Rows are read from this list on every bind and count; setList stores the caller's reference,
	 * and a null list yields zero items.
	 */
	private List<ChatGroup> list;
	private MainTabActivity activity = null;
	
	/**
	 * Static, so one value is shared by every adapter instance.
	 */
	public static boolean isOnTouchConsume = false;

	/**
	 * Only the activity is kept; it is the Context for inflation, the DAOs and the contacts
	 * resolver.
	 */
	public ChatRecentAdapter(MainTabActivity context, ChatRecentFragment chatRecentFragment) {
		this.activity = context;
	}
	
	public void setList(List<ChatGroup> list) {
		this.list = list;
	}

	@Override
	public int getItemCount() {
		return list == null ? 0 : list.size();
	}

	/**
	 * The id trim below writes back into the ChatGroup in the list, so later binds and avatar
	 * lookups see the trimmed id; for example "13800001234," becomes "13800001234".
	 */
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		ChatGroup chatGroup = null;
		chatGroup = list.get(position);
		if(chatGroup.getId().endsWith(",")) {
			chatGroup.setId(chatGroup.getId().substring(0, chatGroup.getId().length() - 1));
		}
		// The row's tag is reset to this row's group type because onCreateViewHolder tagged it
		// with a possibly different entry's type.
		holder.chatRecentSlideView.setTag(chatGroup.getGroupType());
		// Restore the background saved at holder creation, since a multi-chat bind replaces it
		// with the group shape and a recycled holder would otherwise keep it.
		holder.imageContainer.setBackgroundDrawable(holder.containerBackground);
		if ("news".equals(chatGroup.getGroupType())) {
			holder.title.setText("新闻消息");
		} else if ("sysmsg".equals(chatGroup.getGroupType())) {
			holder.title.setText("系统消息");
		} else {
			holder.title.setText(chatGroup.getName());
		}
		if(!StringUtils.isEmpty(chatGroup.getLastMessage()))  {
			String msgType = chatGroup.getMsgType();
			// String.contains on the literal means a msgType matches when it is any substring of
			// "msg", "msg" itself included; the same holds for "vcard", "audio" and "video" below.
			if ("msg".contains(msgType)) {
				String showstr = chatGroup.getLastMessage();
				String zhengze = "\\[[\u4E00-\u9FA5]*\\]";
				// The pattern matches bracketed runs of CJK ideographs such as "[微笑]", which
				// ExpressionUtil turns into expression spans.
				SpannableString resultString = ExpressionUtil.getExpressionString(activity, showstr, zhengze);
				holder.desc.setText(resultString);
			}else if ("vcard".contains(msgType)) {// 名片
				holder.desc.setText("[名片]");
			}
			else if ("audio".contains(msgType)) {// 录音
				holder.desc.setText("[语音]");
			}else if("png,jpg,jpeg,bmp,JPG,PNG,JPEG,BMP".contains(msgType)){
				holder.desc.setText("[图片]");
			}else if(msgType.equals("group_edit")||msgType.equals("group_dissolve")
					||msgType.equals("group_join")||msgType.equals("group_exit")
					||msgType.equals("group_kick")){
				holder.desc.setText(chatGroup.getLastMessage());
			}else if ("video".contains(msgType)) {
				holder.desc.setText("[视频]");
			} else if ("news".equals(msgType) || "sysmsg".equals(msgType)) {
				holder.desc.setText(chatGroup.getAlert());
			} else {
				// Unknown types are treated as file extensions and looked up in Android's
				// MimeTypeMap; "mp4" maps to "video/mp4" and shows as video, while an extension
				// with no mapping gives null and shows as a file.
				String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(msgType);
				if(mime != null && mime.contains("video")) {
					holder.desc.setText("[视频]");
				}else {
					holder.desc.setText("[文件]");
				}
			}
		}else {
			holder.desc.setText("");
		}
		if(!StringUtils.isEmpty(chatGroup.getLastMessageCreated())) {
			// The stored creation time is parsed to a Date and its milliseconds are formatted for
			// display; when it is empty the text view is left unchanged.
			holder.timeText.setText(DateTool.convertDitalDateToString(DateTool.strToTime(chatGroup.getLastMessageCreated()).getTime()));
		}
		// Each avatar branch first removes every container child after the first, which drops a
		// grid view appended by an earlier multi-chat bind of this recycled holder.
		if ("single".equals(chatGroup.getGroupType())) {
			if (holder.imageContainer.getChildCount() > 1) {
				holder.imageContainer.removeViews(1, holder.imageContainer.getChildCount() - 1);
			}
			holder.image.setVisibility(View.VISIBLE);
			processSingleAvator(holder, chatGroup);
		} else if ("multi".equals(chatGroup.getGroupType())) {
			// The single image is hidden because the multi-chat path draws either the inflated
			// grid or, when a group icon exists, sets holder.image visible again itself.
			holder.image.setVisibility(View.GONE);
			if (holder.imageContainer.getChildCount() > 1) {
				holder.imageContainer.removeViews(1, holder.imageContainer.getChildCount() - 1);
			}
			processGroupDefaultAvator(holder, chatGroup);
		} else if ("news".equals(chatGroup.getGroupType()) || "sysmsg".equals(chatGroup.getGroupType())) {
			if (holder.imageContainer.getChildCount() > 1) {
				holder.imageContainer.removeViews(1, holder.imageContainer.getChildCount() -1);
			}
			holder.image.setVisibility(View.VISIBLE);
			if ("news".equals(chatGroup.getGroupType())) {
				holder.image.setImageResource(R.drawable.chat_recent_news_info);
			} else {
				holder.image.setImageResource(R.drawable.chat_recent_system_info);
			}
		}
		// Counts above 99 are capped in the badge, so 150 shows as "99+" and 7 shows as "7"; zero
		// or less hides it.
		if(chatGroup.getUnReadCount() > 0) {
			if(chatGroup.getUnReadCount() > 99) {
				holder.pop.setText("99+");
			}else {
				holder.pop.setText(chatGroup.getUnReadCount() + "");
			}
			holder.pop.setVisibility(View.VISIBLE);
		}else {
			holder.pop.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * 处理单聊头像
	 */
	private void processSingleAvator(ViewHolder holder, ChatGroup chatGroup) {	
		List<String> userList = new ArrayList<String>();
		List<ImageView> imageViews = new ArrayList<ImageView>();
		userList.add(chatGroup.getId());
		imageViews.add(holder.image);
		initImageView(holder.title, userList, imageViews, true);
	}
	
	
	/**
	 * 处理群聊默认头像
	 */
	private void processGroupDefaultAvator(ViewHolder holder, ChatGroup chatGroup) {
		if(StringUtils.isEmpty(chatGroup.getAvatarUrl().trim()) || chatGroup.getAvatarUrl().trim().equals("null")) {
			List<String> userList = new ArrayList<String>();
			List<ImageView> imageViews = new ArrayList<ImageView>();
			String [] users = chatGroup.getUsers().split(",");
			View mView = null;
			ImageView mImageView = null, mImageViewTwo = null, mImageViewThree = null, mImageViewFour = null, mImageViewFive = null, mImageViewSix = null, mImageViewSeven = null, 
					mImageViewEight = null, mImageViewNine = null;
			// Members come from the comma-separated user string, with empty and repeated entries
			// skipped; the size check runs before adding, so the list stops at nine. For example
			// "a,b,,a" gives [a, b] and selects case 2.
			for(String user : users) {
				if(userList.size() > 8) {
					break;
				}
				if(!StringUtils.isEmpty(user)) {
					if(!userList.contains(user)) {
						userList.add(user);
					}
				}
				
			}
			// Each case inflates the layout built for that member count and collects its image
			// views in order, so imageViews.get(i) pairs with userList.get(i); an empty member
			// list matches no case and leaves mView null.
			switch (userList.size()) {
				case 1:
					mView = View.inflate(activity, R.layout.char_group_default_avator_1, null);
					mImageView = (ImageView) mView.findViewById(R.id.image_view);
					imageViews.add(mImageView);
					initImageView(holder.title, userList, imageViews);
					break;
				case 2:
					mView = View.inflate(activity, R.layout.char_group_default_avator_2, null);
					mImageView = (ImageView) mView.findViewById(R.id.image_view);
					imageViews.add(mImageView);
					mImageViewTwo = (ImageView) mView.findViewById(R.id.image_view_two);
					imageViews.add(mImageViewTwo);
					initImageView(holder.title, userList, imageViews);
					break;
				case 3:
					mView = View.inflate(activity, R.layout.char_group_default_avator_3, null);
					mImageView = (ImageView) mView.findViewById(R.id.image_view);
					imageViews.add(mImageView);
					mImageViewTwo = (ImageView) mView.findViewById(R.id.image_view_two);
					imageViews.add(mImageViewTwo);
					mImageViewThree = (ImageView) mView.findViewById(R.id.image_view_three);
					imageViews.add(mImageViewThree);
					initImageView(holder.title, userList, imageViews);
					break;
				case 4:
					mView = View.inflate(activity, R.layout.char_group_default_avator_4, null);
					mImageView = (ImageView) mView.findViewById(R.id.image_view);
					imageViews.add(mImageView);
					mImageViewTwo = (ImageView) mView.findViewById(R.id.image_view_two);
					imageViews.add(mImageViewTwo);
					mImageViewThree = (ImageView) mView.findViewById(R.id.image_view_three);
					imageViews.add(mImageViewThree);
					mImageViewFour = (ImageView) mView.findViewById(R.id.image_view_four);
					imageViews.add(mImageViewFour);
					initImageView(holder.title, userList, imageViews);
					break;
				case 5:
					mView = View.inflate(activity, R.layout.char_group_default_avator_5, null);
					mImageView = (ImageView) mView.findViewById(R.id.image_view);
					imageViews.add(mImageView);
					mImageViewTwo = (ImageView) mView.findViewById(R.id.image_view_two);
					imageViews.add(mImageViewTwo);
					mImageViewThree = (ImageView) mView.findViewById(R.id.image_view_three);
					imageViews.add(mImageViewThree);
					mImageViewFour = (ImageView) mView.findViewById(R.id.image_view_four);
					imageViews.add(mImageViewFour);
					mImageViewFive = (ImageView) mView.findViewById(R.id.image_view_five);
					imageViews.add(mImageViewFive);
					initImageView(holder.title, userList, imageViews);
					break;
				case 6:
					mView = View.inflate(activity, R.layout.char_group_default_avator_6, null);
					mImageView = (ImageView) mView.findViewById(R.id.image_view);
					imageViews.add(mImageView);
					mImageViewTwo = (ImageView) mView.findViewById(R.id.image_view_two);
					imageViews.add(mImageViewTwo);
					mImageViewThree = (ImageView) mView.findViewById(R.id.image_view_three);
					imageViews.add(mImageViewThree);
					mImageViewFour = (ImageView) mView.findViewById(R.id.image_view_four);
					imageViews.add(mImageViewFour);
					mImageViewFive = (ImageView) mView.findViewById(R.id.image_view_five);
					imageViews.add(mImageViewFive);
					mImageViewSix = (ImageView) mView.findViewById(R.id.image_view_six);
					imageViews.add(mImageViewSix);
					initImageView(holder.title, userList, imageViews);
					break;
				case 7:
					mView = View.inflate(activity, R.layout.char_group_default_avator_7, null);
					mImageView = (ImageView) mView.findViewById(R.id.image_view);
					imageViews.add(mImageView);
					mImageViewTwo = (ImageView) mView.findViewById(R.id.image_view_two);
					imageViews.add(mImageViewTwo);
					mImageViewThree = (ImageView) mView.findViewById(R.id.image_view_three);
					imageViews.add(mImageViewThree);
					mImageViewFour = (ImageView) mView.findViewById(R.id.image_view_four);
					imageViews.add(mImageViewFour);
					mImageViewFive = (ImageView) mView.findViewById(R.id.image_view_five);
					imageViews.add(mImageViewFive);
					mImageViewSix = (ImageView) mView.findViewById(R.id.image_view_six);
					imageViews.add(mImageViewSix);
					mImageViewSeven = (ImageView) mView.findViewById(R.id.image_view_seven);
					imageViews.add(mImageViewSeven);
					initImageView(holder.title, userList, imageViews);
					break;
				case 8:
					mView = View.inflate(activity, R.layout.char_group_default_avator_8, null);
					mImageView = (ImageView) mView.findViewById(R.id.image_view);
					// Only the eight-member layout tags its image views, with their position
					// numbers 1 to 8.
					mImageView.setTag(1);
					imageViews.add(mImageView);
					mImageViewTwo = (ImageView) mView.findViewById(R.id.image_view_two);
					mImageViewTwo.setTag(2);
					imageViews.add(mImageViewTwo);
					mImageViewThree = (ImageView) mView.findViewById(R.id.image_view_three);
					mImageViewThree.setTag(3);
					imageViews.add(mImageViewThree);
					mImageViewFour = (ImageView) mView.findViewById(R.id.image_view_four);
					mImageViewFour.setTag(4);
					imageViews.add(mImageViewFour);
					mImageViewFive = (ImageView) mView.findViewById(R.id.image_view_five);
					mImageViewFive.setTag(5);
					imageViews.add(mImageViewFive);
					mImageViewSix = (ImageView) mView.findViewById(R.id.image_view_six);
					mImageViewSix.setTag(6);
					imageViews.add(mImageViewSix);
					mImageViewSeven = (ImageView) mView.findViewById(R.id.image_view_seven);
					mImageViewSeven.setTag(7);
					imageViews.add(mImageViewSeven);
					mImageViewEight = (ImageView) mView.findViewById(R.id.image_view_eight);
					mImageViewEight.setTag(8);
					imageViews.add(mImageViewEight);
					initImageView(holder.title, userList, imageViews);
					break;
				case 9:
					mView = View.inflate(activity, R.layout.char_group_default_avator_9, null);
					mImageView = (ImageView) mView.findViewById(R.id.image_view);
					imageViews.add(mImageView);
					mImageViewTwo = (ImageView) mView.findViewById(R.id.image_view_two);
					imageViews.add(mImageViewTwo);
					mImageViewThree = (ImageView) mView.findViewById(R.id.image_view_three);
					imageViews.add(mImageViewThree);
					mImageViewFour = (ImageView) mView.findViewById(R.id.image_view_four);
					imageViews.add(mImageViewFour);
					mImageViewFive = (ImageView) mView.findViewById(R.id.image_view_five);
					imageViews.add(mImageViewFive);
					mImageViewSix = (ImageView) mView.findViewById(R.id.image_view_six);
					imageViews.add(mImageViewSix);
					mImageViewSeven = (ImageView) mView.findViewById(R.id.image_view_seven);
					imageViews.add(mImageViewSeven);
					mImageViewEight = (ImageView) mView.findViewById(R.id.image_view_eight);
					imageViews.add(mImageViewEight);
					mImageViewNine = (ImageView) mView.findViewById(R.id.image_view_nine);
					imageViews.add(mImageViewNine);
					initImageView(holder.title, userList, imageViews);
					break;
			}
			// The grid is appended after the existing first child; the next bind of this holder
			// removes it again.
			if (mView != null) {
				holder.imageContainer.addView(mView);
			}
			holder.imageContainer.setBackgroundResource(R.drawable.chat_group_default_avator_shape);
		}else {
			String avatorPath = GroupBook.CHAT_GROUP_ICON + chatGroup.getId();
			Bitmap b = FileUtils.parseBitmapByPath(avatorPath);
			// With no cached bitmap the download thread is given holder.image and the activity,
			// and the image is not made visible here.
			if(b == null) {
				if(!StringUtils.isEmpty(chatGroup.getAvatarUrl()) && chatGroup.getAvatarUrl().startsWith("http")) {
					AvatorDownLoadThread downloadThread = new AvatorDownLoadThread();
					downloadThread.downloadLogoFile(chatGroup.getAvatarUrl(), "chatgroup", chatGroup.getId(), holder.image, activity);
				}
			}else {
				// Corners are rounded with a 5 dp radius converted to pixels for the current
				// screen density.
				int pixels = CommonMethod.dp2px(activity, 5);
				b = CommonMethod.toRoundCorner(b, pixels);
				holder.image.setImageBitmap(b);
				holder.image.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	/**
	 * 初始化头像展示图片
	 * @param isSingle 是否为单聊会话
	 */
	private void initImageView(final TextView title, final List<String> userList, final List<ImageView> imageViews, boolean... isSingle) {
		List<String> userTemp = new ArrayList<String>();
		userTemp.addAll(userList);
		Map<String, Integer> phoneToType = new HashMap<String, Integer>();
		Map<String, AvatarHolder> phoneToParam = new HashMap<String, AvatarHolder>();
		// List.toString gives "[a, b]"; stripping the brackets leaves "a, b", which is the id
		// string passed to the DAO.
		Cursor cursor = PersonDao.getIntance(activity).getPersonInfoByTerminalIds(userTemp.toString().substring(1, userTemp.toString().length() - 1));
		while(cursor.moveToNext()) {
			setPersonParam(cursor, phoneToType, phoneToParam, userTemp);
		}
		cursor.close();
		if(!userTemp.isEmpty()) {
			// Only numbers the person table did not resolve reach the chat member table.
			cursor = ChatMemberDao.getIntance(activity).getPersonInfoByUsers(userTemp.toString().substring(1, userTemp.toString().length() - 1));
			while(cursor.moveToNext()) {
				setChatMemberParam(cursor, phoneToType, phoneToParam, userTemp);
			}
			cursor.close();
		}
		if(!userTemp.isEmpty()) {
			// bind the numbers as arguments instead of splicing them into the selection
			String[] selectionArgs = userTemp.toArray(new String[0]);
			// One placeholder per remaining number, e.g. three numbers give "?,?,?"; the phone
			// MIME type filter limits Data rows to phone-number entries.
			StringBuilder placeholders = new StringBuilder();
			for(int j = 0; j < selectionArgs.length; j++) {
				placeholders.append(j == 0 ? "?" : ",?");
			}
			cursor = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.NUMBER + " in(" + placeholders + ")"
			+ " and mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'", selectionArgs, null);
			while(cursor.moveToNext()) {
				setLocalParam(cursor, phoneToType, phoneToParam, userTemp);
			}
			cursor.close();
		}
		// Numbers found nowhere are marked for a generated default avatar.
		if(!userTemp.isEmpty()) {
			for(String phone : userTemp) {
				phoneToType.put(phone, 3);
			}
		}
		// Index i links each number to the image view at the same position; each branch fills the
		// AvatarHolder built by the matching setter and hands it to AvatarLoader.
		for(int i = 0; i < userList.size(); i++) {
			String phone = userList.get(i);
			if(phoneToType.get(phone) == 1) {
				AvatarHolder holder = phoneToParam.get(phone);
				holder.targetImage = imageViews.get(i);
				holder.uiNameHolder = title;
				holder.downAvatarAuto = true;
				// Group calls omit the varargs flag, so an empty array turns on isTextSizePlus;
				// single calls pass true and leave the holder's own value.
				if(isSingle == null || isSingle.length == 0) {
					holder.isTextSizePlus = true;
				}
				// For single chats the display name is taken from the row title when the two
				// differ, so the title text the adapter already set becomes the holder's name.
				if(!holder.uiNameHolder.getText().toString().equals(holder.personname) && !holder.isTextSizePlus) {
					holder.personname = holder.uiNameHolder.getText().toString();
				}
				AvatarLoader.getInstance().processAvator(activity, holder);
			}else if(phoneToType.get(phone) == 2) {
				AvatarHolder holder = phoneToParam.get(phone);
				holder.targetImage = imageViews.get(i);
				holder.uiNameHolder = title;
				// Device-contact avatars are loaded with automatic download turned off, unlike the
				// app-table branch above.
				holder.downAvatarAuto = false;
				if(isSingle == null || isSingle.length == 0) {
					holder.isTextSizePlus = true;
				}
				AvatarLoader.getInstance().processAvator(activity, holder);
			}else if(phoneToType.get(phone) == 3) {
				Bitmap bitmap;  
				if(userList.size() == 1) {
					// The default picture is drawn from the last four digits, e.g. "13800001234"
					// uses "1234", while shorter numbers are used whole; the four-argument
					// overload with true is used when more than one member shares the grid.
					bitmap = CommonMethod.getAndCacheDefaultAvatar(activity, phone.length() > 4 ? phone.substring(phone.length() - 4) : phone, imageViews.get(i));
				}else {
					bitmap = CommonMethod.getAndCacheDefaultAvatar(activity, phone.length() > 4 ? phone.substring(phone.length() - 4) : phone, imageViews.get(i), true);	
				}
				int pixels = CommonMethod.dp2px(activity, 5);
				// Square grid cells get a square crop before the rounded corners are applied, and
				// the view's padding and background are cleared so the bitmap fills it.
				if(CommonMethod.isSquareImageView(imageViews.get(i))) {
					bitmap = CommonMethod.cropToSquare(bitmap);
				}
				bitmap = CommonMethod.toRoundCorner(bitmap, pixels);
				imageViews.get(i).setScaleType(ScaleType.CENTER_CROP);
				imageViews.get(i).setImageBitmap(bitmap);
				imageViews.get(i).setPadding(0, 0, 0, 0);
				imageViews.get(i).setBackgroundColor(0x00000000);
				imageViews.get(i).setImageBitmap(bitmap);
			}
		}
	}
	

	
	/**
	 * 获取手机号对应本地通讯录DBCT参数
	 */
	private void setLocalParam(Cursor cursor, Map<String, Integer> phoneToType, Map<String, AvatarHolder> phoneToParam, List<String> userTemp) {
		AvatarHolder holder = new AvatarHolder();
		String contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
		String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		holder.personOrContactId = contactId;
		holder.personname = name;
		holder.ctx = activity;
		phoneToType.put(phone, 2);
		phoneToParam.put(phone, holder);
		userTemp.remove(phone);
	}
	
	
	/**
	 * 获取手机号对应的BTCT参数（群成员）
	 */
	private void setChatMemberParam(Cursor cursor, Map<String, Integer> phoneToType, Map<String, AvatarHolder> phoneToParam, List<String> userTemp) {
		AvatarHolder holder = new AvatarHolder();
		String phone = cursor.getString(cursor.getColumnIndex("TERMINAL_ID"));
		String name = cursor.getString(cursor.getColumnIndex("NAME"));
		String [] avator = new String[]{cursor.getString(cursor.getColumnIndex("EC_ID")), cursor.getString(cursor.getColumnIndex("LOGO"))};
		holder.personOrContactId = phone;
		holder.personname = name;
		holder.datas = avator;
		holder.ctx = activity;
		phoneToType.put(phone, 1);
		phoneToParam.put(phone, holder);
		userTemp.remove(phone);
	}
	
	
	/**
	 * 获取手机号对应的BTCT参数（同事录）
	 */
	private void setPersonParam(Cursor cursor, Map<String, Integer> phoneToType, Map<String, AvatarHolder> phoneToParam, List<String> userTemp) {
		AvatarHolder holder = new AvatarHolder();
		String terminalId = cursor.getString(cursor.getColumnIndex("TERMINAL_ID"));
		String id = cursor.getString(cursor.getColumnIndex("ID"));
		String name = cursor.getString(cursor.getColumnIndex("NAME"));
		String [] avator = new String[]{cursor.getString(cursor.getColumnIndex("EC_ID")), cursor.getString(cursor.getColumnIndex("LOGO"))};
		holder.personOrContactId = id;
		holder.personname = name;
		holder.datas = avator;
		holder.ctx = activity;
		phoneToType.put(terminalId, 1);
		phoneToParam.put(terminalId, holder);
		userTemp.remove(terminalId);
	}
	
	
	/**
	 * 获取电话号码对应的企业id和logo路径
	 */
	private String [] getLogoArray(String otherPhone) {
		String [] logoPath = PersonDao.getIntance(activity).getLogoByTerminalId(otherPhone);
		if(logoPath == null || StringUtils.isEmpty(logoPath[0]) || StringUtils.isEmpty(logoPath[1])) {
			Cursor cursor = ChatMemberDao.getIntance(activity).getAvatorInfoByPhone(otherPhone);
			if(cursor.moveToFirst()) {
				if(logoPath == null) {
					logoPath = new String[2];
				}
				logoPath[0] = cursor.getString(cursor.getColumnIndex("EC_ID"));
				logoPath[1] = cursor.getString(cursor.getColumnIndex("LOGO"));
			}
			cursor.close();
		}
		return logoPath;
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
		FrameLayout view = null;
		LayoutInflater inflater = LayoutInflater.from(activity);
		view = (FrameLayout) inflater.inflate(R.layout.chat_recent_item, null);
		view.setTag(list.get(position).getGroupType());
		return new ViewHolder(view);
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		TextView title;
		EmojiconTextView desc;
		ImageView image;
		TextView pop;
		TextView timeText;
		LinearLayout imageContainer;
		FrameLayout chatRecentSlideView;
		Drawable containerBackground;

		public ViewHolder(FrameLayout view) {
			super(view);
			title = (TextView)view.findViewById(R.id.title);
			desc = (EmojiconTextView)view.findViewById(R.id.desc);
			image = (ImageView)view.findViewById(R.id.image);
			pop = (TextView)view.findViewById(R.id.pop);
			timeText = (TextView)view.findViewById(R.id.time_text);
			imageContainer = (LinearLayout)view.findViewById(R.id.image_container);
			// The container's inflated background is kept so that each bind can restore it after a
			// multi-chat bind has replaced it.
			containerBackground = imageContainer.getBackground();
			chatRecentSlideView = view;
		}
	}

	/**
	 * Multi-chat rows report false and every other group type reports true.
	 */
	public boolean isEnabled(int position) {
		return !"multi".equals(list.get(position).getGroupType());
	}
}
