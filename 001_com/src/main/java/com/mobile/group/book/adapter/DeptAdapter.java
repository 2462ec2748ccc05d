/*
 * Binds department rows from a database cursor into a company-list row, showing each department's
 * name and a summary of its sub-department and person counts. CursorAdapter calls newView to
 * inflate a row and attach a ViewHolder in the view tag, then calls bindView, which reads that
 * holder back and fills it from the current cursor row.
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

public class DeptAdapter extends CursorAdapter {

	private Context mContext;
	
	public DeptAdapter(Context context, Cursor c) {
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
		// Each count is appended only when non-zero, with its own suffix. With 3 sub-departments
		// and 12 people, the two parts are joined by four spaces. A zero person count leaves the
		// sub-department part followed by trailing spaces.
		if(subdepcount != 0){
			sb.append(subdepcount).append("个部门");
			sb.append("    ");
		}
		if(personcount != 0){
			sb.append(personcount).append("个人");
		}
		// When both counts are zero, this appends 0 and the person suffix, so the count text is
		// never empty.
		if(subdepcount == 0&personcount ==0){
			sb.append(personcount).append("人");
		}
		holder.count.setText(sb.toString());
		
		String name = cursor.getString(cursor.getColumnIndex(
				"DEPT_NAME")).trim();
		// lastIndexOf returns -1 when the name has no slash, so the +1 gives 0 and the whole
		// trimmed name is kept.
		if(!StringUtils.isEmpty(name)){
			// show only the last segment of the department path
			name = name.substring(name.lastIndexOf("/")+1);
		}
		holder.name.setText(name);
		
		// Stores the row's ID column in the holder so that code holding the view can tell which
		// department it shows.
		holder.id = cursor.getString(cursor.getColumnIndex("ID"));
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
		public String id;
	}

}
