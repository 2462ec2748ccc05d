/*
 * Fills a favorites list from DialerFavoriteBean items, showing name, number, title, a location
 * looked up from the number, a tag icon and an avatar. The type given at construction picks the
 * row layout, the tag icon and whether it shows, the flag passed to avatar loading, and which
 * detail screen an avatar tap opens. Types 1, 2 and 3 each lead to a different activity, and any
 * other value opens nothing. Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.mobile.group.book.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.activity.ContactsDetailActivity;
import com.mobile.group.book.activity.LocalContactsDetailActivity;
import com.mobile.group.book.activity.PublicContactsDetailActivity;
import com.mobile.group.book.bean.DialerFavoriteBean;
import com.mobile.group.book.location.GetLocationByNumber;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;

import java.util.List;

public class DialerFavoriteAdapter extends BaseAdapter {

	private Context mContext;
	private List<DialerFavoriteBean> allData;
	private int type = 0;

	public DialerFavoriteAdapter(Context mContext, int type) {
		this.mContext = mContext;
		this.type = type;
	}

	/**
	 * Must be called before the list asks for its count, since getCount reads allData directly. It
	 * does not call notifyDataSetChanged itself.
	 */
	public void setData(List<DialerFavoriteBean> allData) {
		this.allData = allData;
	}

	@Override
	public int getCount() {
		return allData.size();
	}

	@Override
	public Object getItem(int position) {
		return allData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; rows are told apart by the bean id stored in the holder and the
		// avatar tag instead.
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		if (convertView == null) {
			// Type 1 inflates its own item layout, and all other types share the plain favorite
			// layout.
			if (type == 1) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.dialer_favorite_item_local, null);
			} else {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.dialer_favorite_item, null);
			}
			mViewHolder = new ViewHolder();
			mViewHolder.name = (TextView) convertView
					.findViewById(R.id.item_name);
			mViewHolder.number = (TextView) convertView
					.findViewById(R.id.item_number);
			mViewHolder.title = (TextView) convertView
					.findViewById(R.id.item_duty);
			mViewHolder.location = (TextView) convertView
					.findViewById(R.id.item_location);
			mViewHolder.avatar = (ImageView) convertView
					.findViewById(R.id.avatar);
			mViewHolder.print = (ImageView) convertView.findViewById(R.id.print);
			mViewHolder.nameText = (TextView) convertView.findViewById(R.id.name_text);
			// The separate name text view is hidden once at inflation and is not touched again by
			// this adapter.
			mViewHolder.nameText.setVisibility(View.GONE);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		final DialerFavoriteBean data = (DialerFavoriteBean) getItem(position);
		mViewHolder.id = data.getId();
		mViewHolder.type = type;
		if (StringUtils.isEmpty(data.getName())) {
			mViewHolder.name.setVisibility(View.GONE);
			mViewHolder.name.setText("");
		} else {
			mViewHolder.name.setVisibility(View.VISIBLE);
			mViewHolder.name.setText(data.getName());
		}
		if (StringUtils.isEmpty(data.getNumber())) {
			mViewHolder.number.setVisibility(View.GONE);
		} else {
			mViewHolder.number.setVisibility(View.VISIBLE);
			mViewHolder.number.setText(data.getNumber());
		}
		if (StringUtils.isEmpty(data.getTitle())) {
			mViewHolder.title.setVisibility(View.GONE);
		} else {
			mViewHolder.title.setVisibility(View.VISIBLE);
			mViewHolder.title.setText(data.getTitle());
		}
		// The location is cleared for an empty number so that a recycled row does not keep the
		// previous row's location.
		if (!StringUtils.isEmpty(data.getNumber())) {
			mViewHolder.location.setText(GetLocationByNumber.getLocation(
					data.getNumber(), mContext));
		} else {
			mViewHolder.location.setText("");
		}
		// The avatar's tag carries the bean id. The click listener reads it back from the clicked
		// view, so a tap uses the id of the row currently bound there.
		mViewHolder.avatar.setTag(mViewHolder.id);
		String personID = data.getId();
		// Type 3 hides the tag icon. Type 1 gets one icon, and every other type gets the other
		// icon. Only type 2 passes true to setAvatarAuto below.
		mViewHolder.print.setVisibility((type == 3)?View.GONE:View.VISIBLE);
		mViewHolder.print.setImageResource((type == 1)?R.drawable.icon_biaoqian_bendi:R.drawable.icon_biaoqian_gongsi);
		// The name is read back from the TextView, so it is the value just bound, or empty text
		// when the name was empty.
		CommonMethod.setAvatarAuto(mContext, mViewHolder.avatar,
				mViewHolder.name, mViewHolder.name.getText().toString(),
				personID,(type == 2)?true:false);
		// A new listener is attached on every bind, replacing the one left from the view's
		// previous row.
		mViewHolder.avatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Type 2 also sends parentId -2, and type 3 sends the id under the number key
				// instead of id.
				String id = v.getTag().toString();
				if (type == 1) { // 个人下的个人详细信息
					Intent it = new Intent(mContext,
							LocalContactsDetailActivity.class);
					it.putExtra("id", id);
					mContext.startActivity(it);
				} else if (type == 2) { // 公司下的信息
					Intent it = new Intent(mContext,
							ContactsDetailActivity.class);
					it.putExtra("id", id);
					it.putExtra("parentId", "-2");
					mContext.startActivity(it);
				} else if (type == 3) { // 个人下的公共联系人
					Intent it = new Intent(mContext,
							PublicContactsDetailActivity.class);
					it.putExtra("number", id);
					mContext.startActivity(it);
				}
			}
		});
		return convertView;
	}

	public class ViewHolder {
		public TextView name;
		public TextView number;
		public String id;
		private TextView title;
		public TextView nameText;
		private TextView location;
		private ImageView avatar;
		private ImageView print;
		public int type;
	}

	/**
	 * Posts its work to the UI thread by casting mContext to Activity, so it needs an Activity
	 * context. Type 1 crops the bitmap to a square and uses a 3 dp corner radius, while other
	 * types keep the bitmap's shape with 5 dp. The result is center-cropped, unpadded and set on a
	 * white background.
	 */
	private void updateAvatarUI(final Bitmap b, final ImageView image,
			final int type) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int pixels = CommonMethod.dp2px(mContext,(type == 1)?3:5); // 圆角弧度
				Bitmap bitmap = CommonMethod.toRoundCorner(
						(type == 1) ? CommonMethod.cropToSquare(b) : b, pixels); // 处理圆角的bitmap
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				image.setImageBitmap(bitmap);
				image.setPadding(0, 0, 0, 0);
				image.setBackgroundColor(Color.WHITE);
			}
		});
	}
}
