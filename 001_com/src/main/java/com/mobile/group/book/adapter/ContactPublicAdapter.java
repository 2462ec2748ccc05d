/*
 * Lists one row per cursor record, showing the "type" column as a name and the "count" column as a
 * count. newView inflates the row and stores its two TextViews in a ViewHolder tag, which bindView
 * reads back.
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

public class ContactPublicAdapter extends CursorAdapter {

	private Context mContext;

	public ContactPublicAdapter(Context context, Cursor c) {
		super(context, c);
		this.mContext = context;
	}

	@Override
	public void bindView(View view, Context arg1, Cursor cursor) {
		// Works only on views built by newView, since the cast needs the ViewHolder tag set there.
		ViewHolder holder = (ViewHolder) view.getTag();
		String subdepcount = cursor.getString(cursor.getColumnIndex("count"));
		holder.count.setText(subdepcount);
		holder.name.setText(cursor.getString(cursor.getColumnIndex("type")));
	}

	@SuppressLint("InflateParams")
	@Override
	public View newView(Context arg0, Cursor arg1, ViewGroup arg2) {
		// Each call inflates a new row; the null check always passes because rowView has just been
		// set to null.
		View rowView = null;
		if (rowView == null) {
			rowView = LayoutInflater.from(mContext).inflate(R.layout.layout_contact_company_item, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.name = (TextView) rowView.findViewById(R.id.item_company_name);
			viewHolder.count = (TextView) rowView.findViewById(R.id.item_company_count);
			rowView.setTag(viewHolder);
		}
		return rowView;
	}

	public static class ViewHolder {
		public TextView name;
		public TextView count;
	}

}
