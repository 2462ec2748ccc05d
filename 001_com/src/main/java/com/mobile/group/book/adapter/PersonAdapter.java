/*
 * Turns cursor rows into contact-list rows. The integer "type" column picks the drawing: 1 draws a
 * person with avatar, name, phone numbers and title, and 2 draws a department with its name and
 * member counts. newView inflates a row once and stores its child views in a ViewHolder tag.
 * bindView reads that tag back on every bind, recycled rows included. Person avatars go to
 * CommonMethod.setAvatarAuto with the row's id and name.
 */
package com.mobile.group.book.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PersonAdapter extends CursorAdapter {
  /**
   * Activity used to inflate rows and passed to the avatar helper.
   */
  private Activity mContext;
  ExecutorService mExecutorService = Executors.newFixedThreadPool(1);

  public PersonAdapter(Activity context, Cursor c) {
    super(context, c);
    this.mContext = context;
  }

  public long getItemId(int position) {
    return super.getItemId(position);
  }

  public void bindView(View view, final Context context, Cursor cursor) {
    final ViewHolder holder = (ViewHolder) view.getTag();
    // Only types 1 and 2 change the row; a row of any other type keeps exactly what its previous
    // bind set.
    int type = cursor.getInt(cursor.getColumnIndex("type"));

    if (type == 1) {
      ((View) holder.avatar.getParent()).setVisibility(View.VISIBLE);
      holder.duty.setVisibility(View.VISIBLE);
      // Trimming before the emptiness check hides the name view for a name made only of spaces.
      String name = cursor.getString(cursor.getColumnIndex("name")).trim();
      if (!StringUtils.isEmpty(name)) {
        holder.name.setText(name);
        holder.name.setVisibility(View.VISIBLE);
      } else {
        holder.name.setVisibility(View.GONE);
      }
      String tel = cursor.getString(cursor.getColumnIndex("mobile")).trim();
      String sTel = cursor.getString(cursor.getColumnIndex("short")).trim();

      if (StringUtils.isEmpty(tel) && StringUtils.isEmpty(sTel)) {
        holder.count.setVisibility(View.GONE);
      } else {
        // The separator appears only when both numbers are present: mobile "13800000000" and short
        // "6601" give "13800000000  /  6601", while an empty mobile gives just "6601".
        holder.count.setText(tel
            + ((StringUtils.isEmpty(tel) || StringUtils.isEmpty(sTel)) ? ""
                : "  /  ") + sTel);
        holder.count.setVisibility(View.VISIBLE);
      }

      String title_str = cursor.getString(cursor.getColumnIndex("title"));
      if (!StringUtils.isEmpty(title_str)) {
        holder.duty.setText(title_str);
        holder.duty.setVisibility(View.VISIBLE);
      } else {
        holder.duty.setVisibility(View.GONE);
      }
      // The person id is trimmed and kept on the holder; the department branch stores it
      // untrimmed.
      holder.id = cursor.getString(cursor.getColumnIndex("id")).trim();
      holder.avatar.setVisibility(View.VISIBLE);
      loadImage(holder, holder.id, holder.avatar, holder.nameText, name);
    } else if (type == 2) {
      // Department row: "title" holds the sub-department count, "mobile" the person count
      ((View) holder.avatar.getParent()).setVisibility(View.GONE);
      holder.duty.setVisibility(View.GONE);
      int count = cursor.getInt(cursor.getColumnIndex("title"));
      int personcount = cursor.getInt(cursor.getColumnIndex("mobile"));
      StringBuilder sb = new StringBuilder();
      if (count != 0) {
        // With 3 sub-departments and 12 people the line reads "3部门    12人". With no
        // sub-departments it reads "12人", and with both counts at 0 it is empty, since the appends
        // of "" add nothing.
        sb.append(count).append("部门");
        sb.append("    ");
      }

      if (personcount != 0) {
        sb.append(personcount).append("人");
      } else {
        sb.append("");
      }
      if (count == 0 && personcount == 0) {
        sb.append("");
      }

      holder.count.setText(sb.toString());
      holder.count.setVisibility(View.VISIBLE);
      holder.name.setPadding(0, 0, 0, 10);
      String text = cursor.getString(cursor.getColumnIndex("name")).trim();
      if (!StringUtils.isEmpty(text)) {
        // Keeps the text after the last slash, so "Head/Sales/East" shows "East"; a name without a
        // slash stays whole because lastIndexOf returns -1.
        text = text.substring(text.lastIndexOf("/") + 1);
      }
      holder.name.setText(text);
      holder.name.setVisibility(View.VISIBLE);
      // Replaces the padding set above, so the name ends with 10 px of top padding and none below.
      holder.name.setPadding(0, 10, 0, 0);
      holder.id = cursor.getString(cursor.getColumnIndex("id"));
    }
  }

  @SuppressLint("InflateParams")
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    View rowView = null;
    if (rowView == null) {
      ViewHolder viewHolder = new ViewHolder();
      rowView = LayoutInflater.from(mContext).inflate(
          R.layout.layout_contact_person_item, null);
      viewHolder.name = (TextView) rowView.findViewById(R.id.item_company_name);
      viewHolder.count = (TextView) rowView
          .findViewById(R.id.item_company_count);
      viewHolder.duty = (TextView) rowView.findViewById(R.id.item_company_duty);
      viewHolder.avatar = (ImageView) rowView.findViewById(R.id.avatar);
      viewHolder.nameText = (TextView) rowView.findViewById(R.id.name_text);
      // The initials view is hidden when the row is created, and bindView itself never touches it.
      viewHolder.nameText.setVisibility(View.GONE);
      rowView.setTag(viewHolder);
    }
    return rowView;
  }

  private void loadImage(final ViewHolder holder, String personId,
                         ImageView image, TextView nameText, String name) {
    // Forwards holder.name, not the nameText parameter, with the trimmed name, the person id and
    // the flag true.
    CommonMethod.setAvatarAuto(mContext, image, holder.name, name, personId,
        true);
  }

  private void updateAvatarUI(Bitmap b, ImageView image, TextView nameText,
                              String personId) {
    // A null bitmap changes nothing; otherwise the image gets 5 dp rounded corners, centre-crop
    // scaling and no padding.
    int pixels = CommonMethod.dp2px(mContext, 5);
    if (b != null) {
      image.setImageBitmap(CommonMethod.toRoundCorner(b, pixels));
      image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      image.setPadding(0, 0, 0, 0);
    }
  }

  /**
   * Child views cached per row by newView, plus the id of the row last bound into it.
   */
  public static class ViewHolder {
    public TextView name;
    public TextView count;
    public TextView duty;
    public ImageView avatar;
    public TextView nameText;
    public String id;
  }

}
