/*
 * Renders pickable company contacts and departments for the selection screens, storing picks in
 * the static `selectList` map owned by `SelectContactsActivity`. That map is keyed by mobile
 * number and shared with the host activity. Each checkbox listener adds or removes entries
 * according to the static `choiceMode` ("multi" or otherwise). In multi mode, a size cap fixed in
 * the constructor bounds the map. A department row adds or removes all of its members, which it
 * fetches from `DepartmentDao`. Any change to the data or the selection goes through the
 * overridden `notifyDataSetChanged`, which refreshes the host activity's button text before
 * redrawing.
 */
package com.mobile.group.book.ott.adapter;

import static com.mobile.group.book.ott.activity.SelectContactsActivity.choiceMode;
import static com.mobile.group.book.ott.activity.SelectContactsActivity.selectList;

import android.app.Activity;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.database.DepartmentDao;
import com.mobile.group.book.meeting.activity.MeetingCallActivity;
import com.mobile.group.book.ott.activity.SelectCompanyActivity;
import com.mobile.group.book.ott.activity.SelectContactsActivity;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.widget.AlertUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Rows are maps from `swapCursor` or the caller; "type" "1" is a person, "2" is a department, and
 * the "id", "mobile", "title" and "short" keys carry row data.
 */
public class SelectPersonAdapter extends BaseAdapter{
	public  List<HashMap<String, String>> list = null;
	/**
	 * The host activity's flags are copied once here, so later changes to them on the activity are
	 * not seen.
	 */
	private boolean is_from_meeting = false, is_from_chat = false, is_from_manycall = false;
	private int selectLimit = 200;
	private Activity mContext;
	/**
	 * Entry stored in `selectList` for a typed number that matches no contact; rebuilt by
	 * `setEmptyNumber`.
	 */
	private HashMap<String, String> emptyMap = new HashMap<String, String>();
	private String emptyNumber = "";
	private int type_format=0;//1local
	/**
	 * True while `getView` syncs a person checkbox from `selectList`, so the single-mode listener
	 * does not trigger a redraw during binding.
	 */
	private boolean binding;
	ExecutorService mExecutorService = Executors.newFixedThreadPool(1);
	
	public SelectPersonAdapter(Activity context, ArrayList<HashMap<String, String>> arrayList,int type_format) {
		super();
		this.type_format = type_format;
		this.mContext = context;
		list = arrayList;
		
		if (mContext instanceof SelectCompanyActivity) {
			is_from_meeting = ((SelectCompanyActivity) mContext).is_from_meeting;
			is_from_chat = ((SelectCompanyActivity) mContext).is_from_chat;
			is_from_manycall = ((SelectCompanyActivity) mContext).is_from_manycall;
		} else if (mContext instanceof SelectContactsActivity) {
			is_from_meeting = ((SelectContactsActivity) mContext).is_from_meeting;
			is_from_manycall = ((SelectContactsActivity) mContext).is_from_manycall;
		}

		// Picks the cap once at construction. For example, with 3 users already online in a
		// many-call, the cap is 9 - 3 = 6; meeting or chat allows 8; any other caller allows 200.
		if (is_from_meeting || is_from_chat || is_from_manycall) {
			if(is_from_manycall) {
				selectLimit = 9 - MeetingCallActivity.onLineUserSize;
			} else {
				selectLimit = 8;
			}
		} else {
			selectLimit = 200;
		}
	}

	/**
	 * The map is replaced even for an empty string, but the list is only refreshed for a non-empty
	 * one.
	 */
	public void setEmptyNumber(String str) {
		this.emptyNumber = str;
		emptyMap = new HashMap<String, String>();
		if (!StringUtils.isEmpty(str)) {
			emptyMap.put("name", str);
			emptyMap.put("mobile", str);
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {
		// With no rows but a typed number set, one synthetic row is reported, and `getView` draws
		// it at position 0 without calling `getItem`.
		if (list.size() == 0 && !StringUtils.isEmpty(emptyNumber)) {
			return 1;
		}
		return list.size();
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position,
			View convertView, ViewGroup parent) {
		View view = null;
		//手机通讯录号码
		if (position == 0 && list.size() == 0) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.layout_empty_contact__item, null);
			TextView name = (TextView) view.findViewById(R.id.number);
			name.setText(emptyNumber);
			CheckBox mCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
			mCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if ("multi".equals(choiceMode)) {
						if (isChecked) {
							// Re-checking a number that is already selected is allowed even at the
							// cap, since it replaces the entry rather than growing the map.
							if (selectList.size() >= selectLimit && !selectList.containsKey(emptyNumber)) {
								buttonView.setChecked(false);
								AlertUtils.showMessageAlert(mContext, "最多选择" + selectLimit + "个联系人!");
								return;
							}
							selectList.put(emptyNumber, emptyMap);
						} else {
							if (selectList.containsKey(emptyNumber)) {
								selectList.remove(emptyNumber);
							}
						}
						
						if (mContext instanceof SelectCompanyActivity) {
							((SelectCompanyActivity) mContext).setButtonText();
						} else if (mContext instanceof SelectContactsActivity) {
							((SelectContactsActivity) mContext).setButtonText();
						}
					} else {
						if (isChecked) {
							// Single mode keeps at most one selection, so earlier picks are
							// dropped first.
							selectList.clear();
							selectList.put(emptyNumber, emptyMap);
						} else {
							if (selectList.containsKey(emptyNumber)) {
								selectList.remove(emptyNumber);
							}
						}
					}

				}
			});
		//网络通讯录号码
		} else{
			// Captured so the listener reads the row from `list` when it fires, not at bind time.
			final int index = position;
			ViewHolder viewHolder = null;
			if (convertView == null || convertView.getTag() == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.layout_contact_person__item, null);
				viewHolder.name = (TextView) convertView.findViewById(R.id.item_company_name);
				viewHolder.count = (TextView) convertView.findViewById(R.id.item_company_count);
				viewHolder.duty =  (TextView) convertView.findViewById(R.id.item_company_duty);
				//设置头像
				viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
				viewHolder.print = (ImageView)convertView.findViewById(R.id.print);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if(type_format==1){
				viewHolder.print.setImageResource(R.drawable.icon_biaoqian_bendi);
			}else{
				viewHolder.print.setImageResource(R.drawable.icon_biaoqian_gongsi);
			}
			
			final HashMap<String, String> item = getItem(position);
			final OnCheckedChangeListener checkListener = new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if ("multi".equals(choiceMode)) {//多选
						// Person rows toggle one entry keyed by "mobile"; other row types are
						// handled as departments.
						if (Integer.parseInt(list.get(index).get("type")) == 1) {//联系人
							if (isChecked) {
								if (selectList.size() >= selectLimit && !selectList.containsKey(list.get(index).get("mobile"))) {
									buttonView.setChecked(false);
									AlertUtils.showMessageAlert(mContext, "最多选择" + selectLimit + "个联系人!");
									return;
								}
								selectList.put(list.get(index).get("mobile"), list.get(index));
							} else {
								if (selectList.containsKey(list.get(index).get("mobile"))) {
									selectList.remove(list.get(index).get("mobile"));
								}
							}
						} else {//部门
							// Member rows are queried on every toggle, and the same list is used
							// for both adding and removing.
							List<HashMap<String, String>> re = DepartmentDao.getIntance(mContext).queryPersonByDepId(list.get(index).get("id"));
							if (isChecked) {
								int size = re.size();
								// Uses the raw sum first, then only the members not yet selected
								// are counted against the limit.
								if (selectList.size()+size > selectLimit) {
									//判断选中的是否有存在选中的
									int count = 0;
									for (int i=0; i<size; i++) {
										if (selectList.containsKey(re.get(i).get("mobile"))) {
											count++;
										}
									}
									if (selectList.size() + size - count > selectLimit) {
										buttonView.setChecked(false);
										AlertUtils.showMessageAlert(mContext, "最多选择" + selectLimit + "个联系人!");
										return;
									}
								}
								for (HashMap<String, String> child : re) {
									selectList.put(child.get("mobile"), child);
								}
							} else {
								for (HashMap<String, String> child : re) {
									if (selectList.containsKey(child.get("mobile"))) {
										selectList.remove(child.get("mobile"));
									}
								}
							}
						}
						if (mContext instanceof SelectCompanyActivity) {
							((SelectCompanyActivity) mContext).setButtonText();
						} else if (mContext instanceof SelectContactsActivity) {
							((SelectContactsActivity) mContext).setButtonText();
						}
					} else {//单选
						// In single mode, department toggles change nothing in `selectList`,
						// though the list is still redrawn.
						if (Integer.parseInt(list.get(index).get("type")) == 1) {
							if (isChecked) {
								selectList.clear();
								selectList.put(list.get(index).get("mobile"), list.get(index));
							} else {
								if (selectList.containsKey(list.get(index).get("mobile"))) {
									selectList.remove(list.get(index).get("mobile"));
								}
							}
						}
						//更新UI
						if (!binding) {
							notifyDataSetChanged();
						}
					}
				}
			};
			// The listener for this row is attached before the checkbox is synced, so a recycled
			// checkbox never fires a listener captured for a previous row's index.
			viewHolder.checkbox.setOnCheckedChangeListener(checkListener);
			int type = Integer.parseInt(item.get("type"));
			if (type == 1) {//personnel
				viewHolder.checkbox.setVisibility(View.VISIBLE);
				final String id = item.get("id");
				final String mobile = item.get("mobile");
				binding = true;
				// In multi mode this sync still runs the listener: re-checking re-puts the same
				// entry and unchecking an absent key removes nothing, so only the button text is
				// refreshed.
				if (selectList.containsKey(mobile)) {
					viewHolder.checkbox.setChecked(true);
				} else {
					viewHolder.checkbox.setChecked(false);
				}
				binding = false;
				//显示头像
				((View) viewHolder.avatar.getParent()).setVisibility(View.VISIBLE);
				viewHolder.duty.setVisibility(View.VISIBLE);
				String name = item.get("name");
				if (!StringUtils.isEmpty(name)) {
					viewHolder.name.setText(name);
					viewHolder.name.setVisibility(View.VISIBLE);
				} else {
					viewHolder.name.setVisibility(View.GONE);
				}
				
				String shortphone = item.get("short");
				if (StringUtils.isEmpty(mobile) && StringUtils.isEmpty(shortphone)) {
					viewHolder.count.setVisibility(View.GONE);
				} else {
					// Shows "mobile  /  short" when both numbers exist, and only the one present
					// otherwise.
					viewHolder.count.setText(mobile + (StringUtils.isEmpty(mobile) || StringUtils.isEmpty(shortphone) ? "" : "  /  ") + shortphone);
					viewHolder.count.setVisibility(View.VISIBLE);
				}
				
				String title = item.get("title");			
				if(!StringUtils.isEmpty(title)) {
					viewHolder.duty.setText(title);
					viewHolder.duty.setVisibility(View.VISIBLE);
				} else {
					viewHolder.duty.setVisibility(View.GONE);
				}
				
				viewHolder.id = id;
				CommonMethod.setAvatarAuto(mContext, viewHolder.avatar, viewHolder.name, name, id,true);				
			} else if (type == 2) {//文件夹			
					if ("single".equals(choiceMode)) {
						viewHolder.checkbox.setVisibility(View.GONE);
					} else {
						viewHolder.checkbox.setVisibility(View.VISIBLE);
					}
					//不显示头像
					((View) viewHolder.avatar.getParent()).setVisibility(View.GONE);
					viewHolder.duty.setVisibility(View.GONE);
					//显示子部门个数 子成员部数
					int count = Integer.parseInt(item.get("title"));
					int dep = Integer.parseInt(item.get("mobile"));
					// The listener is detached while the state is restored, so binding does not
					// run the department query or change the selection.
					viewHolder.checkbox.setOnCheckedChangeListener(null);
					// Shown as checked when at least as many selected entries match this
					// department as it has members; an empty department is never checked.
					viewHolder.checkbox.setChecked(dep > 0 && hasRetainAll(item.get("id")) >= dep);
					viewHolder.checkbox.setOnCheckedChangeListener(checkListener);
					StringBuilder str = new StringBuilder();
					if (count != 0 ) {
						// For example, 3 sub-departments and 12 members give "3部门    12人"; both
						// zero leave the label empty.
						str.append(count).append("部门");
						str.append("    ");
					}
					if (dep !=0) {
						str.append(dep).append("人");						
					}else{
						str.append("");
					}
					if (count == 0 && dep == 0) {
						str.append("");
					}
					viewHolder.count.setText(str.toString());
					viewHolder.count.setVisibility(View.VISIBLE);

					viewHolder.name.setPadding(0, 0, 0, 10);
					String dep_name = item.get("name").trim();
					if (!StringUtils.isEmpty(dep_name)) {
						// Keeps only the last path segment, so "A/B/C" shows "C".
						dep_name = dep_name.substring(dep_name.lastIndexOf("/") + 1);
					}
					viewHolder.name.setText(dep_name);	
					viewHolder.name.setVisibility(View.VISIBLE);
					viewHolder.name.setPadding(0, 10, 0, 0);
					
				viewHolder.id = item.get("id");
			}
			view = convertView;
		}
		return view;
	}
	
	/**
	 * Counts selected entries whose "dept_id" contains the given id as a substring; entries
	 * without "dept_id", such as typed numbers, are skipped.
	 */
	public int hasRetainAll(String id) {
		int count = 0;
		for (Map.Entry<String, HashMap<String, String>> entry : selectList.entrySet()) {
			HashMap<String, String> hs = entry.getValue();
			if (hs.containsKey("dept_id") && hs.get("dept_id").contains(id)) {
				count ++;
			}
		}
		return count;
	}
	
	public static class ViewHolder {
		public TextView name;
		public TextView count;
		public TextView duty;
		public CheckBox checkbox;
		public ImageView avatar;
		public String id;
		public ImageView print;
	}
	
	class CheckItem {
		public static final int TYPE_CHECKED = 1;
		public static final int TYPE_NOCHECKED = 0;
		String name;
		int type;
		
		public CheckItem(String name, int type) {
			this.name = name;
			this.type = type;
		}
	}
	
	/**
	 * Rebuilds the rows in place from fixed column names, marks each row "checked" = "0", closes
	 * the cursor, and then redraws.
	 */
	public void swapCursor(Cursor cursor) {
		list.clear();
		while (cursor.moveToNext()) {
			HashMap<String, String> item = new HashMap<String, String>();
			String id = cursor.getString(cursor.getColumnIndex("id"));
			item.put("id", id);
			item.put("type", cursor.getString(cursor.getColumnIndex("type")));
			item.put("name", cursor.getString(cursor.getColumnIndex("name")));
			item.put("mobile", cursor.getString(cursor.getColumnIndex("mobile")));
			item.put("title", cursor.getString(cursor.getColumnIndex("title")));
			item.put("short", cursor.getString(cursor.getColumnIndex("short")));
			item.put("dept_id", cursor.getString(cursor.getColumnIndex("dept_id")));
			item.put("checked", "0");
			list.add(item);
		}
		cursor.close();
		notifyDataSetChanged();
	}
	
	/**
	 * Empties the current list object before switching to the new one, so any holder of the old
	 * list sees it emptied.
	 */
	public void swapSearchCursor(List<HashMap<String, String>> li) {
		list.clear();
		list = li;
		notifyDataSetChanged();
	}
	
	/**
	 * Toggles the row's mobile in `selectList`. The cap is checked in either mode, but only for
	 * numbers not already selected; in single mode the map is cleared before adding.
	 */
	public void setChecked(int pos) {
		if (selectList.size() >= selectLimit && !selectList.containsKey(list.get(pos).get("mobile"))) {
			AlertUtils.showMessageAlert(mContext, "最多选择" + selectLimit + "个联系人!");
		} else {
			if (selectList.containsKey(list.get(pos).get("mobile"))) {
				selectList.remove(list.get(pos).get("mobile"));
			} else {
				if ("multi".equals(choiceMode)) {
					selectList.put(list.get(pos).get("mobile"), list.get(pos));
				} else {
					selectList.clear();
					selectList.put(list.get(pos).get("mobile"), list.get(pos));
				}
			}
			
			notifyDataSetChanged();
		}
	}
	
	public void swapData(ArrayList<HashMap<String, String>> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		if (mContext instanceof SelectCompanyActivity) {
			((SelectCompanyActivity) mContext).setButtonText();
		} else if (mContext instanceof SelectContactsActivity) {
			((SelectContactsActivity) mContext).setButtonText();
		}
		super.notifyDataSetChanged();
	}
	
}
