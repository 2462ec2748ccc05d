/*
 * Turns a list of menu labels, optionally headed by a title, into rows for a dialog list. The
 * constructor copies the labels and builds a parallel array of row types. getCount and getItem
 * read the label list, and isEnabled blocks the title row. getView uses the type at each position
 * to decide whether a recycled row can be reused and how to style it, and a few known labels get
 * an icon.
 */
package com.mobile.group.book.widget;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mobile.group.book.R;

import java.util.ArrayList;
import java.util.List;

/**
 * <br>类描述: 选择模式适配器, 分享
 */
class AlertAdapter extends BaseAdapter {
    /**
     * Row kinds stored in types; the default value 0 means an ordinary button row.
     */
    public static final int TYPE_BUTTON = 0;
    public static final int TYPE_TITLE = 1;
    public static final int TYPE_EXIT = 2;
    public static final int TYPE_CANCEL = 3;
    private Context context;
    /**
     * Labels in display order; when a title is given it sits at index 0 and the labels follow it.
     */
    private List<String> items = new ArrayList<String>();
    /**
     * True only when a non-empty title was inserted at position 0.
     */
    private boolean isTitle = false;
    private int[] types;
    public AlertAdapter(Context context, String title, String[] items) {
        for (int i = 0; i < items.length; i++) {
            this.items.add(items[i]);
        }


        // Sized from the label count before any title is added, so it always covers every row with
        // spare slots. For 2 labels and a title, types has length 5 while items has 3. Unset
        // entries stay 0, which is TYPE_BUTTON.
        this.types = new int[this.items.size() + 3];

            this.context = context;
            // A null or empty title adds no header row, so position 0 is the first label.
            if (title != null && !title.equals("")) {
                types[0] = TYPE_TITLE;
                isTitle = true;
                // Inserting shifts every label up one position, so the title lines up with
                // types[0].
                this.items.add(0, title);
            }


    }

    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }
    @Override
    public boolean isEnabled(int position) {
        if (position == 0 && isTitle)
            return false;
        return super.isEnabled(position);
    }
    /**
     * Cached in each row view's tag together with the row type, so a recycled view is reused only
     * for a row of the same kind.
     */
    static class ViewHolder {
        TextView text;
        int type;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String textString = (String) getItem(position);
        ViewHolder holder = null;
        int type = types[position];
        // A recycled view is replaced when its type differs, since title and button rows are
        // styled differently; a view built for the title is never reused for a button label.
        if (((convertView == null)) || (((ViewHolder) convertView.getTag()).type != type)) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.alert_dialog_menu_item_layout, null);
            holder.text = (TextView) convertView.findViewById(R.id.popup_text);
            holder.type = type;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (type == TYPE_BUTTON) {
            // Exact label matches, plus a substring match for the frequent-contacts label, pick a
            // leading icon with 30 pixels of padding. Every branch sets both the drawable and the
            // text colour, so a reused button row keeps no icon from an earlier label.
            if (textString.equals("发送短信")) {
                holder.text.setCompoundDrawablePadding(30);
                holder.text.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.btn_message_normal),null,null,null);
                holder.text.setTextColor(context.getResources().getColor(R.color.dialog_item_text_color));
            }else if(textString.indexOf("常用联系人") != -1){
                holder.text.setCompoundDrawablePadding(30);
                holder.text.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.btn_save_normal),null,null,null);
                holder.text.setTextColor(context.getResources().getColor(R.color.dialog_item_text_color));
            }else if(textString.equals("分享名片")){
                holder.text.setCompoundDrawablePadding(30);
                holder.text.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.btn_share_normal),null,null,null);
                holder.text.setTextColor(context.getResources().getColor(R.color.dialog_item_text_color));
            }else if(textString.equals("保存到现有联系人")){
                holder.text.setCompoundDrawablePadding(30);
                holder.text.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.btn_keep_normal),null,null,null);
                holder.text.setTextColor(context.getResources().getColor(R.color.dialog_item_text_color));
            }else if(textString.equals("新建联系人")){
                holder.text.setCompoundDrawablePadding(30);
                holder.text.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.btn_add_blue_normal),null,null,null);
                holder.text.setTextColor(context.getResources().getColor(R.color.dialog_item_text_color));
            }
            else {
                holder.text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.text.setTextColor(context.getResources().getColor(R.color.black));
            }
            holder.text.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);//左对齐, 垂直居中
            // A left padding of 175 pixels indents the text and any icon from the row's start
            // edge.
            holder.text.setPadding(175, 20, 0, 20);
        } else if (type == TYPE_TITLE) {
            holder.text.setGravity(Gravity.CENTER);//居中
            holder.text.setTextColor(context.getResources().getColor(R.color.button_text));
        }
        // Labels and the title are parsed as HTML, so markup inside them is rendered rather than
        // shown as text.
        holder.text.setText(Html.fromHtml(textString));
        return convertView;
    }

}
