/*
 * Fills a list of recent calls and search hits, where each row is a map of string keys to values.
 * getView reads keys such as "name", "number", "hl_number", "pinyin", "duty", "call_type", "date",
 * "type" and "id". From them it sets highlighted text, a number location, a call-type icon, the
 * call time, a label icon and an avatar. On an avatar tap, jumpToDetail picks a detail screen by
 * "type", using tags getView stores on the avatar; the history icon opens DialogDetailActivity.
 * setItems swaps in a new list without notifying the view, so the caller chooses when to refresh.
 */
package com.mobile.group.book.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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

/**
 * 最近通话记录界面ListView适配器
 */
public class RecentAdapter extends BaseAdapter {
    /**
     * Row maps in display order. Every map needs "number" and "type", because getView calls
     * toString on both without a containsKey check.
     */
    private List<Map<String, Object>> items;
    private Activity context;

    public RecentAdapter(Activity context) {
        this.items = new ArrayList<Map<String, Object>>();
        this.context = context;
    }

    /**
     * getCount and setItems lock on the adapter, but getItem and getView read the list without the
     * lock.
     */
    public synchronized int getCount() {

        return items.size();
    }

    public synchronized void setItems(List<Map<String, Object>> items) {
        // Keeps the caller's list object itself, so later changes to that list appear on the next
        // redraw.
        this.items = items;
    }

    public Map<String, Object> getItem(int position) {

        return items.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the row id, so ids do not follow an entry across setItems calls.
        return position;
    }

    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        final Map<String, Object> searchRes = items.get(position);


        // Only a freshly inflated row gets a new ViewHolder; a recycled convertView already
        // carries one as its tag.
        if (rowView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.layout_dialer_list_item, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = (TextView) rowView.findViewById(R.id.item_name);
            viewHolder.number = (TextView) rowView.findViewById(R.id.item_number);
            viewHolder.time = (TextView) rowView.findViewById(R.id.item_time);
            viewHolder.duty = (TextView) rowView.findViewById(R.id.item_duty);
            viewHolder.location = (TextView) rowView.findViewById(R.id.item_location);
            viewHolder.avatar = (ImageView) rowView.findViewById(R.id.avatar);
            viewHolder.print = (ImageView) rowView.findViewById(R.id.print);
            viewHolder.history = (ImageView) rowView.findViewById(R.id.image);
            viewHolder.nameText = (TextView) rowView.findViewById(R.id.name_text);
            viewHolder.nameText.setVisibility(View.GONE);
            rowView.setTag(viewHolder);
        }
        final ViewHolder holder = (ViewHolder) rowView.getTag();

        StringBuilder highLightNumberBuilder = new StringBuilder();
        // A highlighted "hl_number" wins over the plain "number". Both end up in Html.fromHtml, so
        // any markup in them is rendered rather than shown.
        if (searchRes.containsKey("hl_number")) {
            highLightNumberBuilder.append(searchRes.get("hl_number").toString());
        } else if (searchRes.containsKey("number")) {
            highLightNumberBuilder.append(searchRes.get("number"));
        }

        StringBuilder highLightNameBuilder = new StringBuilder();
        if (searchRes.containsKey("name")) {
            highLightNameBuilder.append(searchRes.get("name").toString());
        } else {
            highLightNameBuilder.append(highLightNumberBuilder.toString());
            highLightNumberBuilder = new StringBuilder();
        }

        // The space separates the name from an optional pinyin suffix on the same line.
        highLightNameBuilder.append(' ');
        if (searchRes.containsKey("pinyin")) {
            highLightNameBuilder.append(searchRes.get("pinyin").toString());
        }
        holder.name.setText(Html.fromHtml(highLightNameBuilder.toString()));
        holder.number.setText(Html.fromHtml(highLightNumberBuilder.toString()));

        // The raw number, not the highlighted text, is what the location lookup and jumpToDetail
        // use.
        final String number = searchRes.get("number").toString();

        // DialerRecentFragment stores a missing duty as the text "null", which is not shown.
        if (searchRes.containsKey("duty") && searchRes.get("duty").toString().trim().length() > 0 && !"null".equals(searchRes.get("duty"))) {
            holder.duty.setVisibility(View.VISIBLE);
            holder.duty.setText(searchRes.get("duty").toString());
        } else {
            holder.duty.setVisibility(View.GONE);
        }

        String temp = number;
        // The "+86" prefix is dropped before measuring: "+8613800000000" becomes "13800000000",
        // which has 11 characters and gets a location lookup, while "10086" keeps an empty
        // location.
        if (temp.startsWith("+86")) {
            temp = temp.substring(3);
        }

        String loc = "";
        if (temp.length() >= 11) {
            loc = GetLocationByNumber.getLocation(temp, context).trim();
            // A blank lookup result becomes an empty location.
            if (TextUtils.isEmpty(loc)) {
                loc = "";
            }
        }

        holder.location.setText(loc);

        // 设置通话类型
        if (searchRes.containsKey("call_type")) {
            int callType = Integer.parseInt(searchRes.get("call_type")
                    .toString());
            // A 12 px gap sits between the call-type icon and the number text.
            holder.number.setCompoundDrawablePadding(12);
            // 1 is incoming, 2 outgoing, 3 missed. Any other value shows no icon and the default
            // colour.
            switch (callType) {
                case 1:// 来电
                    holder.number
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    context.getResources().getDrawable(
                                            R.drawable.icon_receiced), null,
                                    null, null);
                    holder.number.setTextColor(context.getResources()
                            .getColor(R.color.company_contacts_small_dep_text_color));

                    break;
                case 2:// 去电
                    holder.number
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    context.getResources().getDrawable(
                                            R.drawable.icon_call), null,
                                    null, null);
                    holder.number.setTextColor(context.getResources()
                            .getColor(R.color.company_contacts_small_dep_text_color));

                    break;
                case 3:// 未接
                    holder.number
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    context.getResources().getDrawable(
                                            R.drawable.icon_missed), null,
                                    null, null);
                    holder.number.setTextColor(Color.RED);
                    break;
                default:
                    holder.number
                            .setCompoundDrawablesWithIntrinsicBounds(null, null,
                                    null, null);
                    holder.number.setTextColor(context.getResources()
                            .getColor(R.color.company_contacts_small_dep_text_color));
                    break;
            }
        } else {
            holder.number.setTextColor(context.getResources()
                    .getColor(R.color.company_contacts_small_dep_text_color));
            holder.number
                    .setCompoundDrawablesWithIntrinsicBounds(null, null,
                            null, null);
        }
        // 设置时间
        if (searchRes.containsKey("date")) {
            // "date" is parsed as a long and formatted by DateTool; a row without it hides the
            // time view.
            long time = Long.parseLong(searchRes.get("date").toString());
            holder.time.setVisibility(View.VISIBLE);
            holder.time.setText(DateTool
                    .convertDitalDateToString(time));
        } else {

            holder.time.setVisibility(View.GONE);
        }

        // 设置名称
        String type = searchRes.get("type").toString();
        // Maps the row type to a code used below: COMPANY is 2, PUBLIC 3, CALLLOG 4, and anything
        // else, such as CONTACT, is 1.
        final int itemType;
        if (type.equals("COMPANY")) {
            itemType = 2;
        } else if (type.equals("PUBLIC")) {
            itemType = 3;
        } else if (type.equals("CALLLOG")) {
            itemType = 4;
        } else {
            itemType = 1;
        }

        final String name;
        // The avatar name falls back to the number's last four characters, so "13800001234" gives
        // "1234". A number of four or fewer characters is used whole, and an empty number gives
        // "未知".
        if (searchRes.containsKey("name")) {
            name = searchRes.get("name").toString();
        } else {
            String numStr = searchRes.get("number").toString();
            String nameStr;
            if (numStr.length() > 0) {
                if (numStr.length() > 4) {
                    nameStr = numStr.toString().substring(
                            numStr.toString().length() - 4);
                } else {
                    nameStr = numStr.toString();
                }
            } else {
                nameStr = "未知";
            }
            name = nameStr;
        }
        // The label icon shows only for codes 1 and 2: the local icon for 1 and the company icon
        // for 2.
        holder.print.setVisibility(itemType >= 3 ? View.GONE : View.VISIBLE);
        holder.print.setImageResource(itemType == 1
                ? R.drawable.icon_biaoqian_bendi
                : R.drawable.icon_biaoqian_gongsi);

        holder.nameText.setVisibility(View.GONE);
        holder.avatar.setVisibility(View.VISIBLE);

        // The contact id is passed only for codes 1 and 2, and the flag is true only for company
        // rows. The handler below draws the bitmap once it arrives.
        CommonMethod.setAvatarAuto(context, holder.avatar, null, name,
                itemType < 3 ? (String) searchRes.get("id") : null, itemType == 2,
                new CommonMethod.AvatarUpdateHandler() {

                    @Override
                    public void updateAvatarOnUiThread(Bitmap b,
                                                       ImageView image, boolean local) {
                        // Skip if the row has since been recycled for another entry
                        if (itemType == 4) {
                            if (!CommonMethod.isAllNumbers(holder.name.getText().toString())) {
                                return;
                            }
                        } else {
                            if (!holder.name.getText().toString().contains(name)) {
                                return;
                            }
                        }
                        // Corners are rounded by 3 dp when the helper reports a local image and by
                        // 5 dp otherwise. A square image view gets the bitmap cropped to a square
                        // first.
                        int pixels = CommonMethod.dp2px(context, local ? 3 : 5);

                        Bitmap ret = CommonMethod.toRoundCorner(CommonMethod.isSquareImageView(image) ?
                                CommonMethod.cropToSquare(b) : b, pixels);

                        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        image.setImageBitmap(ret);
                        image.setPadding(0, 0, 0, 0);

                        image.setBackgroundColor(Color.TRANSPARENT);
                    }
                });

        // These tags record the texts shown at bind time, and jumpToDetail reads them back from
        // the tapped view for CALLLOG and CONTACT rows.
        holder.avatar.setTag(R.id.name, holder.name.getText().toString());
        holder.avatar.setTag(R.id.number, holder.number.getText().toString());

        if (searchRes.containsKey("id")) {
            holder.avatar.setTag(R.id.contacts_id, searchRes.get("id").toString());
        }

        /***点击头像跳转联系人详细信息页***/
        holder.avatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Uses the map and number captured in this bind, so a tap routes by the entry the
                // row showed when last bound.
                jumpToDetail(searchRes, number, view);
            }
        });

        holder.history.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Reads the number and name from sibling TextViews in the icon's RelativeLayout
                // parent. It acts on the displayed text rather than the row map, and needs that
                // parent layout to hold both views.
                String number = ((TextView) ((RelativeLayout) v.getParent())
                        .findViewById(R.id.item_number)).getText().toString();
                String name = ((TextView) ((RelativeLayout) v.getParent())
                        .findViewById(R.id.item_name)).getText().toString();

                // Nothing opens when both the number and the name are empty.
                if (!StringUtils.isEmpty(number) || !StringUtils.isEmpty(name)) {
                    if (StringUtils.isEmpty(number)) {
                        // 号码为空时用名字代替号码
                        number = name;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("number", number);
                    bundle.putString("name", name);
                    Intent intent = new Intent(context,
                            DialogDetailActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }

            }
        });

        return rowView;
    }

    /**
     * Posts to the UI thread, crops the bitmap to a square and rounds it by 5 dp. The rounded
     * bitmap is also stored in the item map at position under "avatar".
     */
    private void updateAvatarUI(final Bitmap b, final ImageView image, final int position) {
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                {
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    int pixels = CommonMethod.dp2px(context, 5);
                    Bitmap ret = CommonMethod.toRoundCorner(CommonMethod.cropToSquare(b), pixels);
                    image.setImageBitmap(ret);
                    image.setPadding(0, 0, 0, 0);
                    image.setVisibility(View.VISIBLE);
                    items.get(position).put("avatar", ret);
                }
            }
        });
    }

    /**
     * Routes an avatar tap by the row's "type". CALLLOG and CONTACT rows use the tapped view's
     * tags and the bare number, COMPANY and PUBLIC rows use the map's id, and any other type
     * starts nothing.
     */
    private void jumpToDetail(final Map<String, Object> searchRes, String number, View view) {
        String type = searchRes.get("type").toString();

        // Name and mobile come from the avatar tags set during binding. Both empty opens the
        // unknown-number screen. Only a name opens the stranger screen with the row's bare
        // number. Anything else starts nothing.
        if (type.equals("CALLLOG")) {

            String name = view.getTag(R.id.name).toString();
            String mobile = view.getTag(R.id.number).toString();

            if (StringUtils.isEmpty(name) && StringUtils.isEmpty(mobile)) {
                // 直接跳转到未知来电
                context.startActivity(new Intent(context, DialogUnknowNumberActivity.class));
            } else if (StringUtils.isEmpty(mobile) && !StringUtils.isEmpty(name)) {
                // 跳到转到号码无备注的陌生来电
                Intent intent = new Intent(context, DialogStrangeNumberActivity.class);
                Bundle bs = new Bundle();
                bs.putString("mobile", number);
                intent.putExtras(bs);
                context.startActivity(intent);
            }
        } else if (type.equals("COMPANY")) {
            // Company details get the row's id and a fixed parentId of "-2".
            String companyContactId = searchRes.get("id").toString();
            Intent it = new Intent(context, ContactsDetailActivity.class);
            it.putExtra("id", companyContactId);
            it.putExtra("parentId", "-2");
            context.startActivity(it);
        } else if (type.equals("CONTACT")) {
            String name = view.getTag(R.id.name).toString();
            // The local contact is found by number. A positive id opens its detail page, and
            // otherwise the stranger screen gets the number.
            int id = ContactsDao.getContactIDFromNumber(number, context);

            if (id > 0) {
                Intent it = new Intent(context, LocalContactsDetailActivity.class);
                it.putExtra("id", id + "");
                context.startActivity(it);
            } else {
                // 跳到转到号码无备注的陌生来电
                Intent intent = new Intent(context, DialogStrangeNumberActivity.class);
                Bundle bs = new Bundle();
                bs.putString("mobile", number);
                intent.putExtras(bs);
                context.startActivity(intent);
            }
        } else if (type.equals("PUBLIC")) {
            // Public contacts pass the map's id under "_id" together with its number.
            String id = searchRes.get("id").toString();
            String number1 = searchRes.get("number").toString();

            Bundle bundle = new Bundle();
            bundle.putString("_id", id);
            bundle.putString("number", number1);
            Intent intent = new Intent();

            intent.setClass(context, PublicContactsDetailActivity.class);

            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }

    /**
     * Views of one row, cached in its tag: print is the local or company label icon, and history
     * is the icon that opens the call detail screen.
     */
    private static class ViewHolder {
        public TextView name;
        public TextView number;
        public ImageView print;
        public ImageView history;
        public TextView location;
        public TextView time;
        public TextView duty;
        public ImageView avatar;
        public TextView nameText;
    }
}
