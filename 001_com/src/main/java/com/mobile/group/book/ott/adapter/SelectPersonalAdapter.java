/*
 * Shows the phone's local contacts as expandable groups, one group per contact with that contact's
 * numbers as children, and records picks in the shared static `selectList` keyed by the group's
 * number. Checking a group stores a map with "name", "mobile" and "type" = "local". Multi mode
 * caps the selection at a fixed 200; otherwise, checking replaces the whole selection. `refresh`
 * swaps in a new group list and redraws.
 */
package com.mobile.group.book.ott.adapter;

import static com.mobile.group.book.ott.activity.SelectContactsActivity.choiceMode;
import static com.mobile.group.book.ott.activity.SelectContactsActivity.selectList;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.ott.activity.SelectContactsActivity;
import com.mobile.group.book.ott.tools.LocalContactsGroup;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.widget.AlertUtils;

import java.util.HashMap;
import java.util.List;

public class SelectPersonalAdapter extends BaseExpandableListAdapter {
	private SelectContactsActivity mContext;
	private List<LocalContactsGroup> list;
	private boolean binding;

	public SelectPersonalAdapter(SelectContactsActivity context, List<LocalContactsGroup> list) {
		super();
		this.list = list;
		this.mContext = context;
	}
	
	@Override
	public int getGroupCount() {
		return list.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each group's children are its numbers, as listed by `getNumbers()`.
		return list.get(groupPosition).getNumbers().size();
	}

	@Override
	public LocalContactsGroup getGroup(int groupPosition) {
		return list.get(groupPosition);
	}

	@Override
	public String getChild(int groupPosition, int childPosition) {
		return list.get(groupPosition).getNumbers().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return list.get(groupPosition).getId();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions within their group; group ids come from the contact id, which
		// `hasStableIds` declares stable.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		final int index = groupPosition;
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.layout_select_contact_person_item, null);
			viewHolder.name = (TextView) convertView.findViewById(R.id.item_company_name);
			viewHolder.count = (TextView) convertView.findViewById(R.id.item_company_count);
			viewHolder.duty =  (TextView) convertView.findViewById(R.id.item_company_duty);
			//设置头像
			viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A new listener replaces the recycled view's old one before the state is synced, so
		// syncing never runs a listener bound to another group's index.
		viewHolder.checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if ("multi".equals(choiceMode)) {//多选
					if (isChecked) {
						// The limit is fixed at 200 here, whatever screen opened the picker;
						// re-checking an already selected number is still allowed at the limit.
						if (selectList.size() >= 200 && !selectList.containsKey(list.get(index).getNumber())) {
							buttonView.setChecked(false);
							AlertUtils.showMessageAlert(mContext, "最多选择200个联系人!");
							return;
						}
						HashMap<String, String> item = new HashMap<String, String>();
						item.put("name", list.get(index).getName());
						item.put("mobile", list.get(index).getNumber());
						item.put("type", "local");
						selectList.put(list.get(index).getNumber(), item);
					} else {
						if (selectList.containsKey(list.get(index).getNumber())) {
							selectList.remove(list.get(index).getNumber());
						}
					}
					
					mContext.setButtonText();
				} else {//单选
					// Unchecking in this mode leaves `selectList` untouched; only checking changes
					// it, by replacing the whole selection.
					if (isChecked) {
						selectList.clear();
						HashMap<String, String> item = new HashMap<String, String>();
						item.put("name", list.get(index).getName());
						item.put("mobile", list.get(index).getNumber());
						item.put("type", "local");
						selectList.put(list.get(index).getNumber(), item);
					}
					//更新UI
					if (!binding) {
						notifyDataSetChanged();
					}
				}
			}
		});
		viewHolder.checkbox.setVisibility(View.VISIBLE);
		final String id = list.get(groupPosition).getId()+"";
		final String mobile = list.get(groupPosition).getNumber();
		// Syncs the checkbox from `selectList`; in multi mode the listener still fires, re-putting
		// an entry that is already present or removing a key that is absent.
		binding = true;
		if (selectList.containsKey(mobile)) {
			viewHolder.checkbox.setChecked(true);
		} else {
			viewHolder.checkbox.setChecked(false);
		}
		binding = false;
		//显示头像
		((View) viewHolder.avatar.getParent()).setVisibility(View.VISIBLE);
		// Made visible here only to be hidden again below; local contacts never show the duty
		// line.
		viewHolder.duty.setVisibility(View.VISIBLE);
		String name = list.get(groupPosition).getName();			
		if (!StringUtils.isEmpty(name)) {
			viewHolder.name.setText(name);
			viewHolder.name.setVisibility(View.VISIBLE);
		} else {
			viewHolder.name.setVisibility(View.GONE);
		}
		
		if (StringUtils.isEmpty(mobile)) {
			viewHolder.count.setVisibility(View.GONE);
		} else {
			viewHolder.count.setText(mobile);
			viewHolder.count.setVisibility(View.VISIBLE);
		}
		
		viewHolder.duty.setVisibility(View.GONE);
		viewHolder.id = id;
		CommonMethod.setAvatarAuto(mContext, viewHolder.avatar, viewHolder.name, name, id,true);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Child rows are inflated on every call without using `convertView`, and show each number
		// after a fixed "手机" label.
		View v = LayoutInflater.from(mContext).inflate(R.layout.layout_local_child_textview, null);
		final TextView tv = (TextView) v.findViewById(R.id.textview);
		tv.setText("手机    "+getChild(groupPosition, childPosition));
		return v;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	public static class ViewHolder {
		public TextView name;
		public TextView count;
		public TextView duty;
		public CheckBox checkbox;
		public ImageView avatar;
		public String id;
	}

	public void refresh(List<LocalContactsGroup> list) {
		this.list = list;
		notifyDataSetChanged();
	}
}
