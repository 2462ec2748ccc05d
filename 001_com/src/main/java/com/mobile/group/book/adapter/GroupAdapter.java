/*
 * Binds enterprise rows from a cursor into the company-list row layout, showing the EC_NAME column
 * with a count summary and keeping EC_ID in the holder. newView inflates the row and tags it with
 * a ViewHolder, which bindView then fills for each cursor row.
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

public class GroupAdapter extends CursorAdapter {

	private Context mContext;
	
	public GroupAdapter(Context context, Cursor c) {
		super(context, c);
		mContext = context;
	}

	@Override
	public void bindView(View view, Context arg1, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		int subdepcount = cursor.getInt(cursor.getColumnIndex(
				"subdepcount"));
		int personcount = cursor.getInt(cursor.getColumnIndex(
				"personcount"));
		StringBuilder sb = new StringBuilder();
		// Non-zero counts are appended with their own suffixes, so 2 sub-departments and 5 people
		// give two parts separated by four spaces. With both counts zero, only 0 and the person
		// suffix are written, so the text is never empty.
		if(subdepcount != 0){
			sb.append(subdepcount).append("部门");
			sb.append("    ");
		}
		if(personcount != 0){
			sb.append(personcount).append("人");
		}
		if(subdepcount == 0&personcount ==0){
			sb.append(personcount).append("人");
		}
		holder.count.setText(sb.toString());
		holder.name.setText(cursor.getString(cursor.getColumnIndex(
				"EC_NAME")));
		holder.ecId = cursor.getString(cursor.getColumnIndex("EC_ID")); 
	}

	@SuppressLint("InflateParams")
	@Override
	public View newView(Context arg0, Cursor arg1, ViewGroup arg2) {
		View rowView = null;
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			rowView = inflater.inflate(R.layout.layout_contact_company_item,
					null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.name = (TextView) rowView
					.findViewById(R.id.item_company_name);
			viewHolder.count = (TextView) rowView
					.findViewById(R.id.item_company_count);
			rowView.setTag(viewHolder);
		}
		return rowView;
	}

	public static class ViewHolder {
		public TextView name;
		public TextView count;
		public String ecId;
	}

}
