/*
 * Shows phone-contact search results from a cursor, one row per phone entry, with the name and the
 * number each drawn as HTML so that the current query appears in a colour. newView inflates the
 * row and stores a ViewHolder of its child views as the view's tag. bindView reads that tag back,
 * fills in the two text lines through highlight, and passes the avatar to
 * CommonMethod.setAvatarAuto along with the row's contact id. setQueryStr changes only rows bound
 * after the call.
 */
package com.mobile.group.book.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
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

public class SearchPersonalAdapter extends CursorAdapter
{
    /**
     * Used both to inflate rows and to load avatars.
     */
    private Context mContext = null;

    /**
     * Opens the span that wraps the match, and POST_TAG closes it. Html.fromHtml then turns the
     * pair into a coloured span.
     */
    protected static final String PRE_TAG = "<font color='#168de2'>";
    protected static final String POST_TAG = "</font>";

    private String mQuery;

    public SearchPersonalAdapter(Context context, Cursor c)
    {
        super(context, c);
        mContext = context;
    }

    /**
     * Wraps only the first, case-sensitive match in the colour tags. For example,
     * highlight("13800138000", "800") finds index 2 and gives "13" + PRE_TAG + "800" + POST_TAG +
     * "138000". sourceString must not be null when keyword is non-empty, because contains is
     * called on it. If there is no match, or StringUtils.isEmpty reports the keyword empty, the
     * input comes back unchanged.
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

        // The cursor must include the DISPLAY_NAME, NUMBER and CONTACT_ID columns of the Phone
        // table.
        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

        holder.name.setText(Html.fromHtml(highlight(name, mQuery)));
        holder.count.setText(Html.fromHtml(highlight(number, mQuery)));


        // Every bind sets the local-contact tag icon, hides nameText and shows the avatar, so a
        // reused row never keeps settings from an earlier one.
        holder.print.setImageResource(R.drawable.icon_biaoqian_bendi);
        holder.nameText.setVisibility(View.GONE);
        holder.avatar.setVisibility(View.VISIBLE);

        CommonMethod.setAvatarAuto(mContext, holder.avatar, holder.name, name, cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID)), false);

    }

    @SuppressLint("InflateParams")
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        View rowView = null;

        if (rowView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Inflates with a null parent, so the parent does not apply the root's layout params;
            // the SuppressLint above silences the lint warning about this.
            rowView = inflater.inflate(R.layout.layout_contact_local_item, null);

            final ViewHolder holder = new ViewHolder();
            holder.name = (TextView) rowView.findViewById(R.id.item_company_name);
            holder.count = (TextView) rowView.findViewById(R.id.item_company_count);

            holder.avatar = (ImageView) rowView.findViewById(R.id.avatar);
            holder.print = (ImageView) rowView.findViewById(R.id.print);
            holder.nameText = (TextView) rowView.findViewById(R.id.name_text);

            // bindView gets the cached views back from this tag.
            rowView.setTag(holder);
        }
        return rowView;
    }

    private static class ViewHolder
    {
        public TextView name;
        public TextView count;

        public ImageView avatar;
        public TextView nameText;
        public ImageView print;
    }

}
