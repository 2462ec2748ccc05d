/*
 * Lists local contacts below a fixed first row that opens ContactsPublicActivity. The data is a
 * list whose first element is itself a list of PersonalInformation, and list position n shows
 * element n-1 of that inner list. Contact rows show name, phone and an avatar, whose label falls
 * back to part of the phone number when the name is empty.
 */
package com.mobile.group.book.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.activity.ContactsPublicActivity;
import com.mobile.group.book.bean.PersonalInformation;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;

import java.util.List;

public class LocalContactsAdapter extends BaseAdapter {

	private Context mContext;
	private List<Object> allData;

	public LocalContactsAdapter(Context mContext, List<Object> allData) {
		this.mContext = mContext;
		this.allData = allData;
	}

	public void setData(List<Object> allData) {
		this.allData = allData;
	}

	@Override
	public int getCount() {
		// first row is the public contacts entry
		if (allData != null && allData.size() >= 1) {
			// A null or empty outer list still yields 1, so the fixed entry row always shows.
			return ((List<?>) allData.get(0)).size() + 1;
		}
		return 1;
	}

	@Override
	public Object getItem(int position) {
		// Valid only for positions from 1 upward; position 0 is the entry row and has no item.
		return ((List<?>) allData.get(0)).get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			// The entry row is inflated fresh on every call and never tagged, which keeps it out
			// of the holder path below.
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.layout_contact_personsonal_item_public, null);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,
							ContactsPublicActivity.class);
					mContext.startActivity(intent);
				}
			});
		} else {
			ViewHolder viewHolder;
			// A recycled view without a tag is the untagged entry row, so it is replaced rather
			// than reused as a contact row.
			if (convertView == null || convertView.getTag() == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.layout_contact_personsonal_item, null);
				viewHolder = new ViewHolder();
				viewHolder.avatar = (ImageView) convertView
						.findViewById(R.id.avatar);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.contacts_name);
				viewHolder.phone = (TextView) convertView
						.findViewById(R.id.contacts_phone);
				viewHolder.nameText = (TextView) convertView
						.findViewById(R.id.name_text);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			String nameString = ((PersonalInformation) ((List<?>) allData.get(0))
					.get(position - 1)).getName();
			String phone = ((PersonalInformation) ((List<?>) allData.get(0))
					.get(position - 1)).getPhone();
			viewHolder.name.setText(nameString);
			viewHolder.phone.setText(phone);
			viewHolder.contactId = ((PersonalInformation) ((List<?>) allData.get(0))
					.get(position - 1)).getContactId();

			// Avatar label fallback: phone 13800001234 gives its last four digits, 1234. A phone
			// of four or fewer characters is used whole. With neither name nor phone, the fixed
			// placeholder text is used.
			if (StringUtils.isEmpty(nameString)) {
				if (!StringUtils.isEmpty(phone)) {
					if (phone.length() > 4) {
						nameString = phone.substring(phone.length() - 4);
					} else {
						nameString = phone;
					}
				} else {
					nameString = "未知";
				}
			}
			CommonMethod.setAvatarAuto(mContext, viewHolder.avatar,
					viewHolder.name, nameString, viewHolder.contactId, false);
		}
		return convertView;
	}

	public static class ViewHolder {
		public ImageView avatar;
		public TextView name;
		public TextView phone;
		public TextView nameText;
		public String contactId;
	}

}
