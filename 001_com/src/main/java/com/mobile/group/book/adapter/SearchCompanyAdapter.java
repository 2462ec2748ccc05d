/*
 * Shows company-contact search results from a cursor and marks the current query inside the name,
 * mobile number and short number. setQueryStr stores the query, and each bindView uses highlight
 * to wrap the first match in a blue font tag before Html.fromHtml renders it. Duty and EC_NAME are
 * shown plain, and the avatar is requested by the row's "_id". newView inflates the row once and
 * caches its child views in a ViewHolder tag that bindView reads back.
 */
package com.mobile.group.book.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;

/**
 * 公司联系人搜索结果Cursor Adapter
 */
public class SearchCompanyAdapter extends CursorAdapter {

    protected static final String PRE_TAG = "<font color='#168de2'>";
    protected static final String POST_TAG = "</font>";

    private Activity mContext;

    /**
     * Null until setQueryStr is called; a null or empty query leaves every text unmarked.
     */
    private String mQuery;

    public SearchCompanyAdapter(Activity context, Cursor c) {
        super(context, c);
        mContext = context;
    }

    /**
     * Marks only the first case-sensitive match: src "13812345678" with query "123" gives "138" +
     * PRE_TAG + "123" + POST_TAG + "45678". With a non-empty query, src must not be null, since
     * contains is called on it.
     */
    protected String highlight(String src, String query) {
        if (!StringUtils.isEmpty(query) && src.contains(query)) {
            int index = src.indexOf(query);
            if (index != -1) {
                StringBuilder highlightSource = new StringBuilder();
                highlightSource.append(src.substring(0, index));
                highlightSource.append(PRE_TAG).append(query).append(POST_TAG)
                        .append(src.substring(index + query.length()));
                return highlightSource.toString();
            }
        }

        return src;
    }

    /**
     * Only rows bound after this call show the new query; nothing here asks the list to redraw.
     */
    public void setQueryStr(String query) {
        mQuery = query;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder) view.getTag();

        String name = cursor
                .getString(cursor.getColumnIndex("display_name"));
        String mobile = cursor.getString(cursor
                .getColumnIndex("data1"));
        String sNum = cursor.getString(cursor.getColumnIndex("shortNum"));

        holder.name.setText(Html.fromHtml(highlight(name, mQuery)));
        holder.count.setText(Html.fromHtml(highlight(mobile, mQuery)));

        if (StringUtils.isEmpty(sNum)) {
            holder.shortNum.setVisibility(View.GONE);
        } else {
            holder.shortNum.setVisibility(View.VISIBLE);
            // The separator is part of the highlighted text, so short number "6601" with query
            // "66" renders " / ", then a marked "66", then "01".
            holder.shortNum.setText(Html.fromHtml(highlight(" / " + sNum, mQuery)));
        }

        holder.duty.setText(cursor.getString(cursor
                .getColumnIndex("DUTY")));
        holder.ecName.setText(cursor.getString(cursor
                .getColumnIndex("EC_NAME")));

        // The avatar is looked up by the "_id" column and the unmarked name.
        downImage(holder, cursor.getString(cursor
                .getColumnIndex("_id")), holder.avatar, holder.nameText, name);

    }

    private void downImage(final ViewHolder holder, String personId,
                           ImageView image, TextView nameText, String name1) {
        CommonMethod.setAvatarAuto(mContext, image, holder.name, name1, personId, true);

    }

    /**
     * Posts to the UI thread, and a null bitmap leaves the row untouched. Otherwise the initials
     * text is hidden and the image is shown with 5 dp rounded corners.
     */
    private void updateAvatarUI(final Bitmap b, final ImageView image,
                                final TextView nameText) {

        mContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (null != b) {

                    nameText.setVisibility(View.GONE);
                    image.setVisibility(View.VISIBLE);

                    int pixels = CommonMethod.dp2px(mContext, 5);
                    image.setImageBitmap(CommonMethod.toRoundCorner(b, pixels));

                    image.setPadding(0, 0, 0, 0);
                }
            }
        });

    }

    @Override
    public Object getItem(int i) {
        return super.getItem(i);
    }

    @SuppressLint("InflateParams")
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View rowView = null;
        if (rowView == null) {
            // Inflated without a parent, so the layout root's own layout parameters are not
            // applied.
            rowView = LayoutInflater.from(mContext).inflate(R.layout.layout_contact_person_item, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = (TextView) rowView.findViewById(R.id.item_company_name);
            viewHolder.count = (TextView) rowView.findViewById(R.id.item_company_count);
            viewHolder.duty = (TextView) rowView.findViewById(R.id.item_company_duty);
            viewHolder.avatar = (ImageView) rowView.findViewById(R.id.avatar);
            viewHolder.shortNum = (TextView) rowView.findViewById(R.id.item_company_shortNum);
            viewHolder.ecName = (TextView) rowView.findViewById(R.id.item_ec_name);
            viewHolder.nameText = (TextView) rowView.findViewById(R.id.name_text);
            rowView.setTag(viewHolder);

        }
        return rowView;
    }

    /**
     * Child views of one result row, filled once by newView.
     */
    private static class ViewHolder {
        public TextView name;
        public TextView count;
        public TextView duty;
        public ImageView avatar;
        private TextView shortNum;
        private TextView ecName;
        public TextView nameText;
    }

}
