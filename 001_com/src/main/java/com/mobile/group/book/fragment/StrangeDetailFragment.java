/*
 * Shows a member who is not in the contacts. The label is the last four digits of the phone
 * argument. The avatar is a default one generated from the name, or from the phone's tail when the
 * name is empty. It is cropped to a square when the view is square, then given 5dp rounded
 * corners.
 */
package com.mobile.group.book.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;

public class StrangeDetailFragment extends Fragment{
    private ChatMemberDetailFragmentActivity mActivity;
    private String nameStr,phoneStr;
    @Override
    public void onAttach(Activity activity) {
        // The cast requires the host to be ChatMemberDetailFragmentActivity.
        mActivity = (ChatMemberDetailFragmentActivity) activity;

        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = mActivity.getLayoutInflater().inflate(R.layout.chat_member_detail_activity_item_member, null);
        if (getArguments()!=null){
            nameStr = getArguments().getString("name");
            phoneStr = getArguments().getString("phone");
        }
        if (StringUtils.isEmpty(nameStr)){
            // An empty name falls back to the phone tail: "13800001234" becomes "1234".
            nameStr = (phoneStr.length() > 4? phoneStr.substring(phoneStr.length() - 4):phoneStr);
        }
        ImageView avatarImageView = (ImageView) rootView.findViewById(R.id.header_title);
        TextView name = (TextView) rootView.findViewById(R.id.name);
        // The label always shows the phone tail; nameStr only feeds the avatar.
        name.setText(phoneStr.length() > 4 ? phoneStr.substring(phoneStr.length() - 4) : phoneStr);
        Bitmap bitmap = CommonMethod.getAndCacheDefaultAvatar(mActivity, nameStr, avatarImageView);
        // The corner radius is 5dp, converted to pixels for this screen.
        int pixels = CommonMethod.dp2px(mActivity, 5.0F);

        if (CommonMethod.isSquareImageView(avatarImageView)){
            // The bitmap is cropped only when the view is square, so the rounded avatar fills it
            // evenly.
            bitmap = CommonMethod.cropToSquare(bitmap);
        }

        Bitmap bitmap1 = CommonMethod.toRoundCorner(bitmap, pixels);
        avatarImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarImageView.setImageBitmap(bitmap1);
        avatarImageView.setPadding(0, 0, 0, 0);
        avatarImageView.setBackgroundColor(Color.TRANSPARENT);
        avatarImageView.setImageBitmap(bitmap1);
        return rootView;
    }
}
