/*
 * Shows one row per AvatarList group with the first avatar's company name, the group's pending
 * update size and its download progress. setData swaps in a new list and asks the list view to
 * redraw, and getView then reads the size and progress of each group at that position. A progress
 * value of zero or more shows the progress bar and caption in place of the update label, and a
 * negative value does the reverse.
 */
package com.mobile.group.book.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.bean.Avatar;
import com.mobile.group.book.bean.AvatarList;

import java.util.ArrayList;
import java.util.List;

public class AvatarDownloadAdapter extends BaseAdapter {
    private Context context;

    private List<AvatarList> dataList;

    public AvatarDownloadAdapter(Context context) {
        this.context = context;
        // Starts empty, so getCount is 0 until setData is called.
        dataList = new ArrayList<AvatarList>();
    }

    @Override
    public int getCount() {

        return dataList.size();
    }

    @Override
    public List<Avatar> getItem(int postion) {

        // Returns the group's inner avatar list rather than the AvatarList itself.
        return dataList.get(postion).getList();
    }

    @Override
    public long getItemId(int postion) {
        return postion;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup root) {
        // A recycled row already carries its holder in the tag, so views are looked up only when a
        // new row is inflated.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(
                    R.layout.layout_avatardownload_listitem, null);
            ViewHolder holder = new ViewHolder();
            holder.companyName = (TextView) view
                    .findViewById(R.id.company_name);
            holder.imageSize = (TextView) view.findViewById(R.id.image_size);
            holder.status = (TextView) view
                    .findViewById(R.id.download_status);
            holder.progress = (ProgressBar) view.findViewById(R.id.progress);
            holder.progressText = (TextView) view
                    .findViewById(R.id.progress_text);
            view.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        // The group's list must hold at least one avatar, because only the first one's company
        // name is shown.
        Avatar avatar = getItem(position).get(0);
        holder.companyName.setText(avatar.getEcName());
        long zipSize = dataList.get(position).getTotalSize();
        // Sizes use integer division and drop the remainder: 500 gives "有500B数据更新", 2048 gives
        // "有2KB数据更新", and 3,500,000 gives 3500000/1024 = 3417, then 3417/1024 = 3, so "有3M数据更新".
        // Zero shows the up-to-date message.
        if (zipSize < 1024) {
            if (zipSize == 0) {
                holder.imageSize.setText("当前已是最新版本");
            } else {
                holder.imageSize.setText("有" + zipSize + "B数据更新");
            }
        } else if (zipSize < 1024 * 1024) {
            holder.imageSize.setText("有" + zipSize / 1024 + "KB数据更新");
        } else {
            holder.imageSize
                    .setText("有" + zipSize / 1024 / 1024 + "M数据更新");
        }
        // With nothing to update, the status label is left blank instead of showing the update
        // prompt.
        if (zipSize == 0) {
            holder.status.setText("");
        } else {
            holder.status.setText("更新");
        }
        int progress = dataList.get(position).getProgress();
        holder.progress.setProgress(progress);
        // For example, progress 45 sets the bar to 45 and the caption to "已完成：45% \n 点击取消".
        holder.progressText.setText("已完成：" + progress + "% \n 点击取消");
        // Because recycled rows keep their old visibility, both branches set every view
        // explicitly, including the caption's parent container.
        if (progress >= 0) {
            ((View) holder.progressText.getParent()).setVisibility(View.VISIBLE);
            holder.progress.setVisibility(View.VISIBLE);
            holder.progressText.setVisibility(View.VISIBLE);
            holder.status.setVisibility(View.GONE);
        } else {
            ((View) holder.progressText.getParent()).setVisibility(View.GONE);
            holder.progress.setVisibility(View.GONE);
            holder.progressText.setVisibility(View.GONE);
            holder.status.setVisibility(View.VISIBLE);
        }

        return view;
    }

    public void setData(List<AvatarList> list) {
        // The caller's list is kept by reference, so later changes to it show up only after
        // another notifyDataSetChanged.
        dataList = list;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        public TextView companyName;
        public TextView imageSize;
        public TextView status;
        public ProgressBar progress;
        public TextView progressText;
    }

}
