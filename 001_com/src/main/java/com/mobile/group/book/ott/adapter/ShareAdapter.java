/*
 * Binds a list of chat groups to rows that show a name and an avatar area, and picks the avatar by
 * the group's type. getView recycles rows through ViewHolder and clears any member grid left from
 * an earlier bind. It then sends single chats to processSingleAvator and multi-member groups to
 * processGroupDefaultAvator. Both build parallel lists of user ids and image views for
 * initImageView, which looks up each id in the person table, then the chat member table, then the
 * device contacts, and otherwise falls back to a generated default avatar. The list starts empty,
 * so nothing shows until refresh supplies groups.
 */
package com.mobile.group.book.ott.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.R;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.ott.database.ChatMemberDao;
import com.mobile.group.book.ott.tools.AvatorDownLoadThread;
import com.mobile.group.book.ott.types.ChatGroup;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.AvatarLoader;
import com.mobile.group.book.utils.AvatarLoader.AvatarHolder;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.FileUtils;
import com.mobile.group.book.utils.Options;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareAdapter extends BaseAdapter {

	private ImageLoader mImageLoader;
	private DisplayImageOptions options;
	/**
	 * Starts empty, so getCount is 0 until refresh replaces this with the caller's list.
	 */
	private List<ChatGroup> mGroupList = new ArrayList<ChatGroup>();
	private Context context;

	/**
	 * Initializes the shared ImageLoader singleton with the default configuration for this context
	 * and loads the list display options.
	 */
	public ShareAdapter(Context context) {
		this.context = context;
		mImageLoader = ImageLoader.getInstance();
		mImageLoader.init(ImageLoaderConfiguration.createDefault(context));
		options = Options.getListOptions();
	}

	@Override
	public int getCount() {
		return mGroupList.size();
	}

	@Override
	public ChatGroup getItem(int position) {
		return mGroupList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so an id follows the position rather than the group
		// after a refresh.
		return position;
	}

	@SuppressWarnings("null")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;

		// Only a freshly inflated row does the findViewById lookups; recycled rows reuse the
		// ViewHolder stored in their tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_share_list_item,
					parent, false);
			viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.imageContainer = (LinearLayout) convertView.findViewById(R.id.image_container);
			// The container's own background is captured once at inflate time so each later bind
			// can restore it after the multi branch swaps in the group shape.
			viewHolder.containerBackground = viewHolder.imageContainer.getBackground();
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		ChatGroup chatGroup = getItem(position);
		// Strips one trailing comma from the id, so "13800000000," becomes "13800000000". This
		// writes back into the ChatGroup, so later binds, the single chat lookup and the group
		// icon path all see the trimmed id.
		if (chatGroup.getId().endsWith(",")) {
			chatGroup.setId(chatGroup.getId().substring(0, chatGroup.getId().length()-1));
		}
		viewHolder.name.setText(chatGroup.getName());
		// A recycled row may still show a member grid from an earlier bind, so the row is reset first.
		viewHolder.avatar.setVisibility(View.VISIBLE);
		if(viewHolder.imageContainer.getChildCount()>1){
			viewHolder.imageContainer.removeViews(1, viewHolder.imageContainer.getChildCount()-1);
		}
		viewHolder.imageContainer.setBackgroundDrawable(viewHolder.containerBackground);
		// Types are compared by calling equals on the constant, so a null type matches no branch
		// and the avatar keeps whatever image the recycled row had.
		if ("single".equals(chatGroup.getGroupType())) {
			processSingleAvator(viewHolder, chatGroup);
		}
		else if ("multi".equals(chatGroup.getGroupType())) {
			// Multi groups hide the single avatar view and draw member avatars into the container
			// instead.
			viewHolder.avatar.setVisibility(View.GONE);
			if(viewHolder.imageContainer.getChildCount()>1){
				viewHolder.imageContainer.removeViews(1, viewHolder.imageContainer.getChildCount()-1);
			}
			processGroupDefaultAvator(viewHolder, chatGroup);
		}
		else if ("news".equals(chatGroup.getGroupType())) {
			// News and system rows use fixed drawables and need no lookup.
			viewHolder.avatar.setImageResource(R.drawable.icon_xinwenxiaoxi);
		}
		else if ("system".equals(chatGroup.getGroupType())) {
			viewHolder.avatar.setImageResource(R.drawable.icon_system_mesage);
		}
		
		return convertView;
	}
	/**
	 * 单聊时
	 */
	private void processSingleAvator(ViewHolder viewHolder, ChatGroup chatGroup) {
		// Wraps the single id and the row's avatar view as one-element parallel lists. Passing
		// true marks the call as a single chat, so initImageView does not force isTextSizePlus on.
		List<String> userList=new ArrayList<String>();
		List<ImageView> imageViews=new ArrayList<ImageView>();
		userList.add(chatGroup.getId());
		imageViews.add(viewHolder.avatar);
		initImageView(viewHolder.name,userList,imageViews,true);
	}

	/**
	 * 群聊时
	 */
	private void processGroupDefaultAvator(final ViewHolder parent, final ChatGroup chatGroup) {
		// A blank URL, or the literal text "null", counts as having no group icon, so a composite
		// of member avatars is built; any other value goes to the icon branch below.
		if(StringUtils.isEmpty(chatGroup.getAvatarUrl().trim()) || chatGroup.getAvatarUrl().trim().equals("null")){
			List<String> userList=new ArrayList<String>();
			List<ImageView> imageViews=new ArrayList<ImageView>();
			View mView = null;
			// Worked example: users "a,,b,a,c," splits into "a", "", "b", "a", "c", because split
			// drops trailing empty strings. Skipping empties and repeats gives [a, b, c], which
			// selects case 3.
			String[] users = chatGroup.getUsers().split(",");
			for( String user : users) {
				// The size check runs before adding, so at most nine distinct members are kept:
				// once the ninth is added the size is 9 and the next iteration breaks.
				if(userList.size() > 8) {
					break;
				}
				
				if(!(StringUtils.isEmpty(user) || userList.contains(user))){
					userList.add(user);
				}
			}
			
			// Each case inflates the layout for that member count and adds exactly that many image
			// views in slot order, because initImageView pairs userList.get(i) with
			// imageViews.get(i).
			switch (userList.size()) {
			case 1:
				mView = View.inflate(context, R.layout.char_group_default_avator_1, null);
				ImageView mImageView = (ImageView)mView.findViewById(R.id.image_view);
				imageViews.add(mImageView);
				initImageView(parent.name,userList,imageViews);
				break;
			case 2:
				mView = View.inflate(context, R.layout.char_group_default_avator_2, null);
				 mImageView = (ImageView)mView.findViewById(R.id.image_view);
				imageViews.add(mImageView);
				 ImageView mImageViewTwo = (ImageView)mView.findViewById(R.id.image_view_two);
				imageViews.add(mImageViewTwo);
				initImageView(parent.name,userList,imageViews);
				break;
			case 3:
				mView = View.inflate(context, R.layout.char_group_default_avator_3, null);
				mImageView = (ImageView)mView.findViewById(R.id.image_view);
				imageViews.add(mImageView);
				mImageViewTwo = (ImageView)mView.findViewById(R.id.image_view_two);
				imageViews.add(mImageViewTwo);
				ImageView mImageViewThree = (ImageView)mView.findViewById(R.id.image_view_three);
				imageViews.add(mImageViewThree);
				initImageView(parent.name,userList,imageViews);
				break;
			case 4:
				mView = View.inflate(context, R.layout.char_group_default_avator_4, null);
				mImageView = (ImageView)mView.findViewById(R.id.image_view);
				imageViews.add(mImageView);
				mImageViewTwo = (ImageView)mView.findViewById(R.id.image_view_two);
				imageViews.add(mImageViewTwo);
				mImageViewThree = (ImageView)mView.findViewById(R.id.image_view_three);
				imageViews.add(mImageViewThree);
				ImageView mImageViewFour = (ImageView)mView.findViewById(R.id.image_view_four);
				imageViews.add(mImageViewFour);
				initImageView(parent.name,userList,imageViews);
				break;
			case 5:
				mView = View.inflate(context, R.layout.char_group_default_avator_5, null);
				mImageView = (ImageView)mView.findViewById(R.id.image_view);
				imageViews.add(mImageView);
				mImageViewTwo = (ImageView)mView.findViewById(R.id.image_view_two);
				imageViews.add(mImageViewTwo);
				mImageViewThree = (ImageView)mView.findViewById(R.id.image_view_three);
				imageViews.add(mImageViewThree);
				mImageViewFour = (ImageView)mView.findViewById(R.id.image_view_four);
				imageViews.add(mImageViewFour);
				ImageView mImageViewFive = (ImageView)mView.findViewById(R.id.image_view_five);
				imageViews.add(mImageViewFive);
				initImageView(parent.name,userList,imageViews);
				break;
			case 6:
				 mView = View.inflate(context, R.layout.char_group_default_avator_6, null);
				mImageView = (ImageView)mView.findViewById(R.id.image_view);
				imageViews.add(mImageView);
				mImageViewTwo = (ImageView)mView.findViewById(R.id.image_view_two);
				imageViews.add(mImageViewTwo);
				mImageViewThree = (ImageView)mView.findViewById(R.id.image_view_three);
				imageViews.add(mImageViewThree);
				mImageViewFour = (ImageView)mView.findViewById(R.id.image_view_four);
				imageViews.add(mImageViewFour);
				mImageViewFive = (ImageView)mView.findViewById(R.id.image_view_five);
				imageViews.add(mImageViewFive);
				ImageView mImageViewSix = (ImageView)mView.findViewById(R.id.image_view_six);
				imageViews.add(mImageViewSix);
				initImageView(parent.name,userList,imageViews);
				break;
			case 7:
				 mView = View.inflate(context, R.layout.char_group_default_avator_7, null);
				mImageView = (ImageView)mView.findViewById(R.id.image_view);
				imageViews.add(mImageView);
				mImageViewTwo = (ImageView)mView.findViewById(R.id.image_view_two);
				imageViews.add(mImageViewTwo);
				mImageViewThree = (ImageView)mView.findViewById(R.id.image_view_three);
				imageViews.add(mImageViewThree);
				mImageViewFour = (ImageView)mView.findViewById(R.id.image_view_four);
				imageViews.add(mImageViewFour);
				mImageViewFive = (ImageView)mView.findViewById(R.id.image_view_five);
				imageViews.add(mImageViewFive);
				mImageViewSix = (ImageView)mView.findViewById(R.id.image_view_six);
				imageViews.add(mImageViewSix);
				 ImageView mImageViewSeven = (ImageView)mView.findViewById(R.id.image_view_seven);
				imageViews.add(mImageViewSeven);
				initImageView(parent.name,userList,imageViews);
				break;
			case 8:
				 mView = View.inflate(context, R.layout.char_group_default_avator_8, null);
				mImageView = (ImageView)mView.findViewById(R.id.image_view);
				// Only the eight-member layout tags its views, with their 1-based slot numbers.
				mImageView.setTag(1);
				imageViews.add(mImageView);
				mImageViewTwo = (ImageView)mView.findViewById(R.id.image_view_two);
				mImageViewTwo.setTag(2);
				imageViews.add(mImageViewTwo);
				mImageViewThree = (ImageView)mView.findViewById(R.id.image_view_three);
				mImageViewThree.setTag(3);
				imageViews.add(mImageViewThree);
				mImageViewFour = (ImageView)mView.findViewById(R.id.image_view_four);
				mImageViewFour.setTag(4);
				imageViews.add(mImageViewFour);
				mImageViewFive = (ImageView)mView.findViewById(R.id.image_view_five);
				mImageViewFive.setTag(5);
				imageViews.add(mImageViewFive);
				mImageViewSix = (ImageView)mView.findViewById(R.id.image_view_six);
				mImageViewSix.setTag(6);
				imageViews.add(mImageViewSix);
				 mImageViewSeven = (ImageView)mView.findViewById(R.id.image_view_seven);
				mImageViewSeven.setTag(7);
				imageViews.add(mImageViewSeven);
				ImageView mImageViewEight = (ImageView)mView.findViewById(R.id.image_view_eight);
				mImageViewEight.setTag(8);
				imageViews.add(mImageViewEight);
				initImageView(parent.name,userList,imageViews);
				break;
			case 9:
				 mView = View.inflate(context, R.layout.char_group_default_avator_9, null);
				mImageView = (ImageView)mView.findViewById(R.id.image_view);
				imageViews.add(mImageView);
				mImageViewTwo = (ImageView)mView.findViewById(R.id.image_view_two);
				imageViews.add(mImageViewTwo);
				mImageViewThree = (ImageView)mView.findViewById(R.id.image_view_three);
				imageViews.add(mImageViewThree);
				mImageViewFour = (ImageView)mView.findViewById(R.id.image_view_four);
				imageViews.add(mImageViewFour);
				mImageViewFive = (ImageView)mView.findViewById(R.id.image_view_five);
				imageViews.add(mImageViewFive);
				mImageViewSix = (ImageView)mView.findViewById(R.id.image_view_six);
				imageViews.add(mImageViewSix);
				 mImageViewSeven = (ImageView)mView.findViewById(R.id.image_view_seven);
				imageViews.add(mImageViewSeven);
				mImageViewEight = (ImageView)mView.findViewById(R.id.image_view_eight);
				imageViews.add(mImageViewEight);
				ImageView mImageViewNine = (ImageView)mView.findViewById(R.id.image_view_nine);
				imageViews.add(mImageViewNine);
				initImageView(parent.name,userList,imageViews);
				break;
			default:
				break;
			}
			
			// 群成员为空时没有可添加的头像视图
			if (mView != null) {
				parent.imageContainer.addView(mView);
			}
			// The group shape background is applied even when no grid was added; getView restores
			// the original background on the next bind.
			parent.imageContainer.setBackgroundResource(R.drawable.chat_group_default_avator_shape);
		} else {
			// The group icon is read from a local file whose path is GroupBook.CHAT_GROUP_ICON
			// followed by the group id.
			String avatorPath = GroupBook.CHAT_GROUP_ICON + chatGroup.getId();
			Bitmap b = FileUtils.parseBitmapByPath(avatorPath);
			if (b == null) {
				// With no readable cached file, a download is started only when the URL begins
				// with "http". Otherwise the avatar view keeps its current image and stays hidden,
				// since the multi branch set it to GONE.
				if (!StringUtils.isEmpty(chatGroup.getAvatarUrl()) && chatGroup.getAvatarUrl().startsWith("http") ) {
					new AvatorDownLoadThread().downloadLogoFile(chatGroup.getAvatarUrl(), "chatgroup", chatGroup.getId(), parent.avatar,context);
				}
			} else {
				// Corners are rounded by 5 dp converted to pixels for the screen density. The view
				// is then made visible again because getView hid it for multi groups.
				int pixels = CommonMethod.dp2px(context, 5.0F);
				b = CommonMethod.toRoundCorner(b, pixels);
				parent.avatar.setImageBitmap(b);
				parent.avatar.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Holds the views found once per inflated row, stored in the row's tag.
	 */
	class ViewHolder {
		ImageView avatar;
		TextView name;
		LinearLayout imageContainer;
		Drawable containerBackground;
	}
	
	/**
	 * 给视图设置图片
	 */
	private void initImageView(TextView title,List<String> userList,List<ImageView> imageViews,boolean... isSingle){
		// userTemp is a working copy: each resolver removes the ids it finds, so later stages
		// query only unresolved ids, while userList keeps the original order for pairing with
		// imageViews.
		List<String> userTemp=new ArrayList<String>();
		userTemp.addAll(userList);
		// phoneToType records the source of each id: 1 for the person or chat member table, 2 for
		// device contacts, 3 for the default avatar. phoneToParam holds the AvatarHolder for types
		// 1 and 2.
		Map<String, Integer> phoneToType = new HashMap<String, Integer>();
		Map<String, AvatarHolder> phoneToParam = new HashMap<String, AvatarHolder>();
		
//先查人员表，再查聊天成员表，再查本地通讯录，最后返回默认头像
		Cursor cursor = PersonDao.getIntance(context).getPersonInfoByTerminalIds(userTemp.toString().substring(1, userTemp.toString().length()-1));
		while (cursor.moveToNext()) {//人员表
			setPersonParam(cursor, phoneToType, phoneToParam, userTemp);
        }
	    cursor.close();

		if(!userTemp.isEmpty()){//聊天成员表
			Cursor cursor2 = ChatMemberDao.getIntance(context).getPersonInfoByUsers(userTemp.toString().substring(1, userTemp.toString().length()-1));
			while(cursor2.moveToNext()){
				setChatMemberParam(cursor2, phoneToType, phoneToParam, userTemp);
			}
			cursor2.close();
		}

		if(!userTemp.isEmpty()){//本地通讯录
			// One "?" per remaining id, so three ids give "?,?,?". The ids travel as selection
			// arguments matched against data1 in phone-number rows.
			StringBuilder placeholders = new StringBuilder();
			for (int j = 0; j < userTemp.size(); j++) {
				placeholders.append(j == 0 ? "?" : ",?");
			}
			Cursor cursor3 = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,//系统方式
			        null, "data1 in(" + placeholders + ") and mimetype = 'vnd.android.cursor.item/phone_v2'",
			        userTemp.toArray(new String[userTemp.size()]), null);
			while(cursor3.moveToNext()){
				setLocalParam(cursor3, phoneToType, phoneToParam, userTemp);
			}
			cursor3.close();
		}
		
		// Any id that no source matched gets type 3.
		if(!userTemp.isEmpty()){//都没有，默认头像
			for (String key : userTemp) {
				phoneToType.put(key, 3);
			}
		}

		// Walks userList by index, so imageViews must hold at least as many views, in the same
		// order.
		for(int i=0;i < userList.size();i++) {
			String key = userList.get(i);
			if (phoneToType.get(key) == 1) {//人员表和聊天成员表
				AvatarHolder holder = phoneToParam.get(key);
				holder.targetImage = imageViews.get(i);
				holder.uiNameHolder = title;
				holder.downAvatarAuto = true;
				// Group calls pass no varargs, which gives an empty array, so isTextSizePlus is
				// set. The single chat call passes true and leaves the holder's own value.
				if(isSingle == null || isSingle.length == 0){
					holder.isTextSizePlus = true;
				}
				
				// When isTextSizePlus is not set, the title's current text replaces the table name
				// if they differ. For example, a title "Alice (work)" against a stored "Alice"
				// makes personname "Alice (work)".
				if(!holder.uiNameHolder.getText().toString().equals(holder.personname) && !holder.isTextSizePlus){
					holder.personname = holder.uiNameHolder.getText().toString();
				}
				
				AvatarLoader.getInstance().processAvator(context,holder);
			} else if (Integer.valueOf(phoneToType.get(key)).intValue() == 2) {//本地通讯录
				AvatarHolder holder = phoneToParam.get(key);
				holder.targetImage = imageViews.get(i);
				holder.uiNameHolder = title;
				// Contact holders set downAvatarAuto to false, while table holders set it to true.
				holder.downAvatarAuto = false;
				if(isSingle == null || isSingle.length == 0){
					holder.isTextSizePlus = true;
				}
				AvatarLoader.getInstance().processAvator(context,holder);
			} else if (phoneToType.get(key) == 3) {//默认头像
				// The default avatar is generated and cached per id, and the returned bitmap is
				// also set on the view directly.
				Bitmap bitmap=CommonMethod.getAndCacheDefaultAvatar(context,key,imageViews.get(i),true);
				imageViews.get(i).setImageBitmap(bitmap);
			}
		}
	}

	private void setLocalParam(Cursor cursor, Map<String, Integer> phoneToType,
			Map<String, AvatarHolder> phoneToParam, List<String> userTemp) {

		// The phone in data1 becomes the key, and contact_id and display_name fill the holder. A
		// phone stored in a different format from the requested id leaves that id pending, so it
		// falls to the default avatar. A second row for the same phone overwrites the first.
		AvatarHolder holder = new AvatarHolder();
		String contactId=cursor.getString(cursor.getColumnIndex("contact_id"));
		String name=cursor.getString(cursor.getColumnIndex("display_name"));
		String phone=cursor.getString(cursor.getColumnIndex("data1"));
		holder.personOrContactId = contactId;
		holder.personname=name;
		holder.ctx = context;
		phoneToType.put(phone, 2);
		phoneToParam.put(phone, holder);
		userTemp.remove(phone);
	}

	private void setChatMemberParam(Cursor cursor,
			Map<String, Integer> phoneToType,
			Map<String, AvatarHolder> phoneToParam, List<String> userTemp) {

		// Same pattern as the person table, except that personOrContactId is the TERMINAL_ID
		// itself; datas carries EC_ID and LOGO for the loader.
		AvatarHolder holder = new AvatarHolder();
		String phone=cursor.getString(cursor.getColumnIndex("TERMINAL_ID"));
		String name=cursor.getString(cursor.getColumnIndex("NAME"));
		String[] avator=new String[]{cursor.getString(cursor.getColumnIndex("EC_ID")),cursor.getString(cursor.getColumnIndex("LOGO"))};
		holder.personOrContactId = phone;
		holder.personname=name;
		holder.datas = avator;
		holder.ctx = context;
		phoneToType.put(phone, 1);
		phoneToParam.put(phone, holder);
		userTemp.remove(phone);
	}

	private void setPersonParam(Cursor cursor,
			Map<String, Integer> phoneToType,
			Map<String, AvatarHolder> phoneToParam, List<String> userTemp) {

		// Here personOrContactId comes from the ID column, not the terminal id. Because this table
		// is queried first, its match wins over the chat member table for the same id.
		AvatarHolder holder = new AvatarHolder();
		String phone=cursor.getString(cursor.getColumnIndex("TERMINAL_ID"));
		String id=cursor.getString(cursor.getColumnIndex("ID"));
		String name=cursor.getString(cursor.getColumnIndex("NAME"));
		String[] avator=new String[]{cursor.getString(cursor.getColumnIndex("EC_ID")),cursor.getString(cursor.getColumnIndex("LOGO"))};
		holder.personOrContactId = id;
		holder.personname=name;
		holder.datas = avator;
		holder.ctx = context;
		phoneToType.put(phone, 1);
		phoneToParam.put(phone, holder);
		userTemp.remove(phone);
	}
	
	public void refresh(List<ChatGroup> mGroupList) {
		// Keeps the caller's list reference rather than a copy, so later edits to that list show
		// after the next notify; notifyDataSetChanged makes the list view rebind its visible rows.
		this.mGroupList = mGroupList;
		notifyDataSetChanged();
	}
}
