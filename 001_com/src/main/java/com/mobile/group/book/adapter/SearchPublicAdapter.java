/*
 * Shows search results from a cursor with "NAME" and "NUMBER" columns, using the same row layout
 * as the personal search adapter but hiding the avatar block. newView inflates the row and caches
 * its views in a ViewHolder tag, and bindView fills the two lines with the query match coloured by
 * highlight. Because bindView sets padding on every row, the text starts at the photo margin even
 * though no photo is shown.
 */
package com.mobile.group.book.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.search.utils.StringUtils;

public class SearchPublicAdapter extends CursorAdapter
{

    private Context mContext = null;

    /**
     * Html.fromHtml renders this tag pair as a coloured span around the match.
     */
    protected static final String PRE_TAG = "<font color='#168de2'>";
    protected static final String POST_TAG = "</font>";

    private String mQuery;

    public SearchPublicAdapter(Context context, Cursor c)
    {
        super(context, c);
        mContext = context;
    }

    /**
     * Colours only the first case-sensitive match. For example, "Bank Service" with the keyword
     * "Bank" becomes PRE_TAG + "Bank" + POST_TAG + " Service". A non-empty keyword requires a
     * non-null sourceString.
     */
    protected String highlight(String sourceString, String keyword)
    {
        if (!StringUtils.isEmpty(keyword))
        {
            if (sourceString.contains(keyword))
            {
                int index = sourceString.indexOf(keyword);
                if (index != -1)
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append(sourceString.substring(0, index));
                    sb.append(PRE_TAG).append(keyword).append(POST_TAG).append(sourceString.substring(index + keyword.length()));
                    sourceString = sb.toString();
                }
            }
        }
        return sourceString;
    }

    public void setQueryStr(String str)
    {
        mQuery = str;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        ViewHolder holder = (ViewHolder) view.getTag();

        // The cursor must contain columns named exactly "NAME" and "NUMBER".
        String name = cursor.getString(cursor.getColumnIndex("NAME"));
        String number = cursor.getString(cursor.getColumnIndex("NUMBER"));
        // getDimension returns pixels as a float, and the cast drops the fraction.
        int marginLeft = (int) mContext.getResources().getDimension(R.dimen.company_person_photo__margin_left);

        // The top padding of 20 px and bottom padding of 5 px here, together with the number's
        // bottom padding of 20 px below, are raw pixels and do not scale with screen density.
        holder.name.setPadding(marginLeft, 20, 0, 5);
        holder.name.setText(Html.fromHtml(highlight(name, mQuery)));
        holder.count.setText(Html.fromHtml(highlight(number, mQuery)));
        holder.count.setPadding(marginLeft, 0, 0, 20);

        // Hides the whole avatar container that the shared layout provides.
        holder.image.setVisibility(View.GONE);

    }

    @SuppressLint("InflateParams")
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        View rowView = null;

        if (rowView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Inflating with a null parent skips the parent's layout params, which is why
            // InflateParams is suppressed.
            rowView = inflater.inflate(R.layout.layout_contact_local_item, null);

            final ViewHolder holder = new ViewHolder();
            holder.name = (TextView) rowView.findViewById(R.id.item_company_name);
            holder.count = (TextView) rowView.findViewById(R.id.item_company_count);
            holder.image = (RelativeLayout) rowView.findViewById(R.id.avatar_layout);

            rowView.setTag(holder);
        }
        return rowView;
    }

    private static class ViewHolder
    {
        public TextView name;
        public TextView count;
        public RelativeLayout image;
    }

}
