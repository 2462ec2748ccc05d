/*
 * Shows dialer search results, where each item is a map with string keys such as "name", "number",
 * "hl_number", "pinyin", "duty", "call_type", "date", "type" and "id". setItems swaps in the
 * caller's list, and getView builds each row from its map: name and pinyin line, number line,
 * location found from the number, call-type icon, date, tag icon and avatar. The avatar's click
 * listener reads the row's "type" and opens the matching detail screen or number dialog. The
 * history icon's listener reads the row's displayed text and opens a detail dialog. Only getCount
 * and setItems are synchronized; getItem and getView read the list without the lock.
 */
package com.mobile.group.book.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.activity.ContactsDetailActivity;
import com.mobile.group.book.activity.DialogDetailActivity;
import com.mobile.group.book.activity.DialogStrangeNumberActivity;
import com.mobile.group.book.activity.DialogUnknowNumberActivity;
import com.mobile.group.book.activity.LocalContactsDetailActivity;
import com.mobile.group.book.activity.PublicContactsDetailActivity;
import com.mobile.group.book.database.ContactsDao;
import com.mobile.group.book.location.GetLocationByNumber;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.DateTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class T9Adapter extends BaseAdapter
{
	private Activity context;
	/**
	 * Every map must hold "number" and "type", because getView calls toString on both without
	 * checking.
	 */
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

	public T9Adapter(Activity context)
	{
		this.context = context;
	}

	@Override
	public synchronized int getCount()
	{
		return items.size();
	}

	/**
	 * Keeps the caller's list itself, not a copy, and does not notify observers; the list
	 * refreshes only once notifyDataSetChanged is triggered.
	 */
	public synchronized void setItems(List<Map<String, Object>> items)
	{
		this.items = items;
	}
	
	@Override
	public Map<String, Object> getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the position, so it changes whenever setItems reorders the list.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		final Map<String, Object> searchRes = items.get(position);

		if (rowView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.layout_dialer_list_item, parent, false);

			final ViewHolder holder = new ViewHolder();
			holder.name = (TextView) rowView.findViewById(R.id.item_name);
			holder.number = (TextView) rowView.findViewById(R.id.item_number);
			holder.time = (TextView) rowView.findViewById(R.id.item_time);
			holder.duty = (TextView) rowView.findViewById(R.id.item_duty);
			holder.location = (TextView) rowView.findViewById(R.id.item_location);
			holder.avatar = (ImageView) rowView.findViewById(R.id.avatar);
			holder.print = (ImageView) rowView.findViewById(R.id.print);
			holder.nameText = (TextView) rowView.findViewById(R.id.name_text);
			holder.history = (ImageView) rowView.findViewById(R.id.image);
			// Hidden when the row is inflated, and nothing in getView shows it again, though its
			// click listener is still attached below.
			holder.history.setVisibility(View.GONE);
			rowView.setTag(holder);
		}

		final ViewHolder holder = (ViewHolder) rowView.getTag();
		StringBuilder numberText = new StringBuilder();
		// A "hl_number" value is used before the plain "number" and is rendered as HTML.
		if (searchRes.containsKey("hl_number"))
		{
			numberText.append(searchRes.get("hl_number").toString());
		}
		else if (searchRes.containsKey("number"))
		{
			numberText.append(searchRes.get("number"));
		}

		StringBuilder nameText = new StringBuilder();
		if (searchRes.containsKey("name"))
		{
			nameText.append(searchRes.get("name").toString());
		}
		else
		{
			// Without a name, the number moves to the name line and the number line is left empty.
			// For example, {number: "10086"} shows "10086 " as the name and nothing as the number,
			// which the click listeners later read.
			nameText.append(numberText.toString());
			numberText = new StringBuilder();
		}
		// The space separates the name from the pinyin and is also appended when no pinyin
		// follows.
		nameText.append(' ');

		if (searchRes.containsKey("pinyin"))
		{
			nameText.append(searchRes.get("pinyin").toString());
		}
		holder.name.setText(Html.fromHtml(nameText.toString()));


		holder.number.setText(Html.fromHtml(numberText.toString()));

		// The raw number, not the highlighted text, is what the location lookup and the intents
		// use.
		final String number = searchRes.get("number").toString();

		if (searchRes.containsKey("duty") && searchRes.get("duty").toString().trim().length() > 0)
		{
			holder.duty.setVisibility(View.VISIBLE);
			holder.duty.setText(searchRes.get("duty").toString());
		}
		else
		{
			holder.duty.setVisibility(View.GONE);
		}

		String tempNum = number;
		// "+8613800138000" becomes "13800138000" before the location lookup.
		if (tempNum.startsWith("+86"))
		{
			tempNum = tempNum.substring(3);
		}

		String location = GetLocationByNumber.getLocation(tempNum, context);

		if (TextUtils.isEmpty(location))
		{
			location = "未知";
		}

		holder.location.setText(location);

		if (searchRes.containsKey("call_type"))
		{
			// call_type must be a numeric string or parsing throws. Only type 3 turns the number
			// red. Values outside 1 to 3 clear the icon and use the default colour.
			int mCallTpye = Integer.parseInt(searchRes.get("call_type").toString());
			// Sets 12 px between the call-type icon and the number text.
			holder.number.setCompoundDrawablePadding(12);

			switch (mCallTpye)
			{
			case 1:
				holder.number.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.icon_receiced), null, null, null);
				holder.number.setTextColor(context.getResources().getColor(R.color.company_contacts_small_dep_text_color));
				break;
			case 2:
				holder.number.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.icon_call), null, null, null);
				holder.number.setTextColor(context.getResources().getColor(R.color.company_contacts_small_dep_text_color));
				break;
			case 3:
				holder.number.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.icon_missed), null, null, null);
				holder.number.setTextColor(Color.RED);
				break;
			default:
				holder.number.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				holder.number.setTextColor(context.getResources().getColor(R.color.company_contacts_small_dep_text_color));
				break;
			}
		}
		else
		{
			// Clears the icon and colour that a reused row may still carry from an earlier item.
			holder.number.setTextColor(context.getResources().getColor(R.color.company_contacts_small_dep_text_color));
			holder.number.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}

		if (searchRes.containsKey("date"))
		{
			// "date" must be a numeric string, since parseLong throws otherwise.
			long date = Long.parseLong(searchRes.get("date").toString());
			holder.time.setVisibility(View.VISIBLE);
			holder.time.setText(Html.fromHtml(DateTool.convertDitalDateToString(date)));
		}
		else
		{
			holder.time.setVisibility(View.GONE);
		}

		// CONTACT maps to 1, COMPANY to 2, PUBLIC to 3, and any other type, such as CALLLOG, stays
		// at 4. The tag icon is hidden only for 3, and only type 1 shows the local icon.
		int userType = 4;
		String user = searchRes.get("type").toString();

		if (user.equals("COMPANY"))
		{
			userType = 2;
		}
		else if (user.equals("PUBLIC"))
		{
			userType = 3;
		}
		else if (user.equals("CONTACT"))
		{
			userType = 1;
		}

		holder.print.setVisibility(userType == 3 ? View.GONE : View.VISIBLE);
		holder.print.setImageResource(userType == 1 ? R.drawable.icon_biaoqian_bendi : R.drawable.icon_biaoqian_gongsi);
		holder.nameText.setVisibility(View.GONE);
		holder.avatar.setVisibility(View.VISIBLE);

		String name = "未知";

		if (searchRes.containsKey("name"))
		{
			name = searchRes.get("name").toString();
		}

		// Parsing the name as HTML and taking its plain text removes any highlight tags before the
		// avatar code sees it.
		name = Html.fromHtml(name).toString();

		// The id is passed only for contact and company rows, and the last flag is true only for
		// company rows.
		CommonMethod.setAvatarAuto(context, holder.avatar, holder.name, name, userType < 3 ? (String) searchRes.get("id") : null, userType == 2);

		// Stores the text actually shown, after the name and number swap, so the click listener
		// can tell rows without a name from the rest.
		holder.avatar.setTag(R.id.name, holder.name.getText().toString());
		holder.avatar.setTag(R.id.number, holder.number.getText().toString());

		if (searchRes.containsKey("id"))
		{
			holder.avatar.setTag(R.id.contacts_id, searchRes.get("id").toString());
		}

		// A new listener is created on each getView call, so a reused view captures the current
		// row's map and number.
		holder.avatar.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				String config = searchRes.get("type").toString();


				if (config.equals("CALLLOG"))
				{
					// If both tags are empty, the unknown-number dialog opens. An empty number tag
					// with a non-empty name tag means the number moved to the name line, so the raw
					// number is passed as "mobile". Any other combination opens nothing.
					String name = v.getTag(R.id.name).toString();
					String mobile = v.getTag(R.id.number).toString();
					if (StringUtils.isEmpty(name) && StringUtils.isEmpty(mobile))
					{
						context.startActivity(new Intent(context, DialogUnknowNumberActivity.class));
					}
					else if (StringUtils.isEmpty(mobile) && !StringUtils.isEmpty(name))
					{

						Intent intentStrange = new Intent(context, DialogStrangeNumberActivity.class);
						Bundle bundleStrange = new Bundle();
						bundleStrange.putString("mobile", number);
						intentStrange.putExtras(bundleStrange);
						context.startActivity(intentStrange);
					}
				}
				else if (config.equals("COMPANY"))
				{
					// Company rows must carry "id"; the parentId always sent is "-2".
					String id = searchRes.get("id").toString();

					Intent it = new Intent(context, ContactsDetailActivity.class);
					it.putExtra("id", id);
					it.putExtra("parentId", "-2");
					context.startActivity(it);
				}
				else if (config.equals("CONTACT"))
				{
					String name = v.getTag(R.id.name).toString();
					// Looks up a local contact by the raw number. An id above zero opens its
					// detail; otherwise the stranger dialog gets the raw number.
					int id = ContactsDao.getContactIDFromNumber(number, context);
					if (id > 0)
					{
						Intent it = new Intent(context, LocalContactsDetailActivity.class);
						it.putExtra("id", id + "");
						context.startActivity(it);
					}
					else
					{
						Intent intent = new Intent(context, DialogStrangeNumberActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("mobile", number);
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
				}
				else if (config.equals("PUBLIC"))
				{
					String id = searchRes.get("id").toString();
					String number = searchRes.get("number").toString();
					Bundle bundle = new Bundle();
					bundle.putString("_id", id);
					bundle.putString("number", number);
					Intent intent = new Intent();
					intent.setClass(context, PublicContactsDetailActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			}
		});

		holder.history.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Reads the texts back through the parent, which must be a RelativeLayout or the
				// cast throws. The name text includes the trailing space and any pinyin.
				String phoneNum = ((TextView) ((RelativeLayout) (v.getParent())).findViewById(R.id.item_number)).getText().toString();
				String nameNum = ((TextView) ((RelativeLayout) (v.getParent())).findViewById(R.id.item_name)).getText().toString();

				if (StringUtils.isEmpty(phoneNum) && StringUtils.isEmpty(nameNum))
				{
					return;
				}
				else if (StringUtils.isEmpty(phoneNum) && !StringUtils.isEmpty(nameNum))
				{
					// This is a row whose number moved to the name line, so that text is used as
					// the number.
					phoneNum = nameNum;
				}
				Bundle bd = new Bundle();
				bd.putString("number", phoneNum);
				bd.putString("name", nameNum);
				Intent it = new Intent(context, DialogDetailActivity.class);
				it.putExtras(bd);
				context.startActivity(it);
			}
		});
		return rowView;
	}

	/**
	 * Holds a row's child views between inflation and each later getView call.
	 */
	private static class ViewHolder
	{
		public TextView name;
		public TextView number;
		public TextView duty;
		public TextView time;
		public TextView location;

		public ImageView avatar;
		public TextView nameText;
		public ImageView print;
		public ImageView history;
	}
}
