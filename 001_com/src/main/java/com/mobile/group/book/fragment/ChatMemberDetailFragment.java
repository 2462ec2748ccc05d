/*
 * Shows one chat member's name and avatar, looked up through ChatMemberDao by the phone argument.
 * The avatar is the stored file for the member's EC_ID and LOGO when both are present and the file
 * loads; otherwise it is a default avatar built from the name. Either way its corners are rounded
 * by 5 dp.
 */
package com.mobile.group.book.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.ott.activity.ChatMemberDetailFragmentActivity;
import com.mobile.group.book.ott.database.ChatMemberDao;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.FileUtils;

public class ChatMemberDetailFragment extends Fragment{
	private ChatMemberDetailFragmentActivity mActivity;
	private int launchMode = 0;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a ChatMemberDetailFragmentActivity, or this cast throws
		// ClassCastException.
		mActivity = (ChatMemberDetailFragmentActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated without a parent, so layout parameters on the layout's root are not applied.
		View rootView = mActivity.getLayoutInflater().inflate(R.layout.chat_member_detail_activity_item_member,null);
		ImageView image = (ImageView) rootView.findViewById(R.id.header_title);
		String phone = getArguments().getString("phone");
		launchMode = getArguments().getInt("launchMode",0);
		Cursor cursor = ChatMemberDao.getIntance(mActivity).getPersonInfoById(phone);
		// With no matching row the views keep their layout defaults, and no name or avatar is set.
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			String name = cursor.getString(cursor
					.getColumnIndex("NAME"));
			String ecId = cursor.getString(cursor
					.getColumnIndex("EC_ID"));
			String logo = cursor.getString(cursor
					.getColumnIndex("LOGO"));
			((TextView)rootView.findViewById(R.id.name)).setText(name);
			if (!StringUtils.isEmpty(logo) && !StringUtils.isEmpty(ecId)) {
				Bitmap b = FileUtils.getAvatarFile(FileUtils
						.getAvatarFilePath(ecId, logo));
				// When getAvatarFile returns null, the generated default avatar is used instead,
				// as it is for a missing logo or ecId.
				if (b != null) {
					int pixels = CommonMethod.dp2px(mActivity, 5.0F);
					b = CommonMethod.toRoundCorner(b,
							pixels);
					image.setImageBitmap(b);
				} else {
					Bitmap temp = CommonMethod.getAndCacheDefaultAvatar(mActivity,
							name, image);
					int pixels = CommonMethod.dp2px(mActivity, 5.0F);
					temp = CommonMethod.toRoundCorner(
							temp, pixels);
					image.setImageBitmap(temp);
				}
			} else {
				Bitmap b = CommonMethod.getAndCacheDefaultAvatar(mActivity, name,
						image);
				int pixels = CommonMethod.dp2px(mActivity, 5.0F);
				b = CommonMethod.toRoundCorner(b, pixels);
				image.setImageBitmap(b);
			}
		}
		// Closed here because only the first row's values are needed, and they have already been
		// set on the views.
		if (cursor != null) {
			cursor.close();
		}
		return rootView;
	}
}
