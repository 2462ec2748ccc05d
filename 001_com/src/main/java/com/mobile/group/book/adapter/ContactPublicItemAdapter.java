/*
 * Lists public numbers, one row per cursor record, showing the NAME column and a formatted NUMBER
 * column. newView inflates the row and caches its two TextViews in a ViewHolder tag, which
 * bindView reads back to fill them.
 */
package com.mobile.group.book.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.search.utils.StringUtils;

public class ContactPublicItemAdapter extends CursorAdapter {

	private Context mContext;

	public ContactPublicItemAdapter(Context context, Cursor c) {
		super(context, c);
		this.mContext = context;
	}

	@Override
	public void bindView(View view, Context arg1, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.name.setText(cursor.getString(cursor.getColumnIndex("NAME")));

		String mobile = cursor.getString(cursor.getColumnIndex("NUMBER"));
		// A null or empty number is shown as empty text; otherwise the trimmed number is used.
		String text = "";
		if (!StringUtils.isEmpty(mobile)) {
			text = mobile.trim();
		}
		// A number longer than six characters that starts with 4 or 8 gets two spaces. E.g.
		// 4001234567 becomes 400 1234567, then 400 123 4567, since the second index already counts
		// the first space.
		if (text.length() > 6 && (text.startsWith("4") || text.startsWith("8"))) {
			StringBuffer sb = new StringBuffer(text);
			sb.insert(3, " ");
			sb.insert(7, " ");
			text = sb.toString();
		}
		holder.phone.setText(text);
	}

	@SuppressLint("InflateParams")
	@Override
	public View newView(Context arg0, Cursor arg1, ViewGroup arg2) {
		View rowView = null;
		if (rowView == null) {
			rowView = LayoutInflater.from(mContext).inflate(R.layout.layout_contact_public_item, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.name = (TextView) rowView.findViewById(R.id.public_name);
			viewHolder.phone = (TextView) rowView.findViewById(R.id.public_phone);
			rowView.setTag(viewHolder);
		}
		return rowView;
	}

	public static class ViewHolder {
		public TextView name;
		public TextView phone;
	}

}
