/*
 * Binds a chat conversation's messages to a RecyclerView, picking one of six row layouts from each
 * message's msgType and filling it as an outgoing right-side bubble or an incoming left-side one.
 * getItemViewType and onBindViewHolder classify the same type strings, onCreateViewHolder inflates
 * the matching layout, and a per-type handle method fills the views, stores ids or paths in view
 * tags, and wires click and long-press handlers that later read those tags back. Failed outgoing
 * messages get a warning icon that resends through the owning ChatActivity, and long-press opens a
 * shared popup offering delete or resend. One MediaPlayer is shared by all audio rows, and tapping
 * an image opens a full-screen pager over every image row the database holds for the group.
 */
package com.mobile.group.book.ott.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.R;
import com.mobile.group.book.bean.Avatar;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.http.DownloadManagerAsync;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.ott.activity.ChatActivity;
import com.mobile.group.book.ott.activity.ChatMemberDetailActivity;
import com.mobile.group.book.ott.activity.ChatMemberDetailFragmentActivity;
import com.mobile.group.book.ott.activity.ShareActivity;
import com.mobile.group.book.ott.communication.NewsConstant;
import com.mobile.group.book.ott.database.ChatFileDao;
import com.mobile.group.book.ott.database.ChatMessageDao;
import com.mobile.group.book.ott.tools.ExpressionUtil;
import com.mobile.group.book.ott.types.Message;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.DateTool;
import com.mobile.group.book.utils.FileUtils;
import com.mobile.group.book.utils.Options;
import com.mobile.group.book.utils.ToastUtil;
import com.mobile.group.book.utils.Utils;
import com.mobile.group.book.widget.CircleProgressBarWithoutText;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加载消息列表
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MyViewHolder> {

    /**
     * Contents of image messages for this group. The background query in initData fills it, and so
     * does addBackData; clearData empties it before that query runs again.
     */
    private List<String> urls = new ArrayList<>();

    /**
     * Maps a message _id, as a string, to the number of entries the map held when it was added, so
     * the first image gets 0 and the second gets 1.
     */
    private Map<String, Integer> _idToPosition = new HashMap<String, Integer>();

    /**
     * Messages in display order: index 0 is the top row, and every adapter position indexes this
     * list directly.
     */
    private List<Message> data;

    private ImageLoader mImageLoader;

    /**
     * The owning activity, which also sends and uploads messages, finds view holders, supplies the
     * group type and starts other screens.
     */
    private ChatActivity context;

    // 长按popupwindow
    private PopupWindow popupWindowToPhone;

    /**
     * A long-press on a text bubble that has not failed copies its displayed text here.
     */
    private ClipboardManager clip;

    /**
     * The group whose image messages are queried for the full-screen image viewer.
     */
    private String groupId;

    /**
     * Label shown over outgoing bubbles, resolved once in the constructor.
     */
    private String myName;

    @Override
    public int getItemCount() {
        // Reports zero rows while the list is null instead of throwing.
        return data != null ? data.size() : 0;
    }

    /**
     * Row kinds returned by getItemViewType; onCreateViewHolder maps each one to its own layout.
     */
    public static final int VIEW_TYPE_IMAGE   = 1;
    public static final int VIEW_TYPE_TEXT    = 2;
    public static final int VIEW_TYPE_AUDIO   = 3;
    public static final int VIEW_TYPE_FILE    = 4;
    public static final int VIEW_TYPE_CONTACTS = 5;
    public static final int VIEW_TYPE_SYSTEM = 6;

    /**
     * Image, text and audio are tested with contains on a literal, so a type matches when it
     * appears anywhere in that literal, such as "jpg" or "PNG" in the image list. The five group
     * event types become system rows, and anything unmatched, such as "pdf" or "video", falls
     * through to the file layout. onBindViewHolder classifies again in the same order, so the two
     * chains must change together or a row is bound against the wrong layout.
     */
    @Override
    public int getItemViewType(int position) {
        Message message = data.get(position);
        String msgType = message.getMsgType();
        if ("png,jpg,jpeg,bmp,JPG,PNG,JPEG,BMP".contains(msgType)) {
            return VIEW_TYPE_IMAGE;
        } else if ("msg".contains(msgType)) {
            return VIEW_TYPE_TEXT;
        } else if ("audio".contains(msgType)) {
            return VIEW_TYPE_AUDIO;
        }else if ("vcard".equals(msgType)){
            return VIEW_TYPE_CONTACTS;
        }else if ("group_edit".equals(msgType) || "group_dissolve".equals(msgType) || "group_exit".equals(msgType) || "group_join".equals(msgType) || "group_kick".equals(msgType)){
            return VIEW_TYPE_SYSTEM;
        }else{
            return VIEW_TYPE_FILE;
        }
    }

    /**
     * Every layout root is a RelativeLayout, which MyViewHolder requires. The handle methods later
     * look up ids that exist only in the layout chosen here. A viewType outside the six constants
     * leaves the holder null.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup arg0, int viewType) {
        RelativeLayout rl = null;
        MyViewHolder myViewHolder = null;
        if (viewType == VIEW_TYPE_IMAGE) {
            rl = (RelativeLayout) LayoutInflater.from(context).inflate(
                    R.layout.recycler_view_chat_image_item, arg0, false);
            myViewHolder = new MyViewHolder(rl);
        } else if (viewType == VIEW_TYPE_TEXT) {
            rl = (RelativeLayout) LayoutInflater.from(context).inflate(
                    R.layout.recycler_view_chat_item, arg0, false);
            myViewHolder = new MyViewHolder(rl);
        } else if (viewType == VIEW_TYPE_AUDIO) {
            rl = (RelativeLayout) LayoutInflater.from(context).inflate(
                    R.layout.recycler_view_chat_audio_item, arg0, false);
            myViewHolder = new MyViewHolder(rl);
        } else if (viewType == VIEW_TYPE_FILE) {
            rl = (RelativeLayout) LayoutInflater.from(context).inflate(
                    R.layout.recycler_view_chat_file_item, arg0, false);
            myViewHolder = new MyViewHolder(rl);
        } else if (viewType == VIEW_TYPE_CONTACTS) {
            rl = (RelativeLayout) LayoutInflater.from(context).inflate(
                    R.layout.recycler_view_chat_contacts_item, arg0, false);
            myViewHolder = new MyViewHolder(rl);
        }else if (viewType == VIEW_TYPE_SYSTEM) {
            rl = (RelativeLayout) LayoutInflater.from(context).inflate(
                    R.layout.recycler_view_chat_system_item, arg0, false);
            myViewHolder = new MyViewHolder(rl);
        }
        return myViewHolder;
    }

    /**
     * The order of these steps matters. options and groupId are assigned before initData starts
     * its query thread, which reads groupId. The popup build is started before any long-press can
     * reach showPopView.
     */
    public ChatAdapter(ChatActivity context, String groupId) {
        this.context = context;
        this.mImageLoader = ImageLoader.getInstance();
        // The image loader singleton is initialised with its default configuration so that the
        // displayImage and loadImage calls below have a configured loader.
        mImageLoader.init(ImageLoaderConfiguration.createDefault(context));
        this.options = Options.getChatOptions();
        this.data = new ArrayList<>();
        this.groupId = groupId;
        initData();
        initSendErrorPopupWindow();
        serMyName(context);
        // This is the older text ClipboardManager, whose setText takes a CharSequence, so the
        // spanned message text can be copied as is.
        clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Finds the current user's row by the phone number stored in Preferences and reads its name
     * column. The cursor is closed whether or not a row was found. When no row exists or the name
     * is empty, the label falls back to "我".
     */
    private void serMyName(ChatActivity context) {
        PersonDao dao = PersonDao.getIntance(context);
        Cursor cursor = dao.getPersonDetailByTerminalId(Preferences.getPhone(context));
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            myName = cursor.getString(cursor.getColumnIndex("name"));
        }
        cursor.close();
        if (StringUtils.isEmpty(myName)) {
            myName = "我";
        }
    }

    /**
     * 创建消息发送异常弹框
     */
    private void initSendErrorPopupWindow() {
        // Builds the long-press popup on a separate thread. popupWindowToPhone stays null until
        // that thread has assigned it.
        new Thread() {
            @Override
            public void run() {
                // The popup is 97 by 48 dp, converted to pixels for the device density.
                int height = CommonMethod.dp2px(context,48);
                final View view = LayoutInflater.from(context).inflate(R.layout.tooltip_send_error, null);
                int width = CommonMethod.dp2px(context,97);
                popupWindowToPhone = new PopupWindow(view, width,
                        height);
                // PopupWindow dismisses on an outside touch only when it has a background
                // drawable, so an empty BitmapDrawable is set.
                popupWindowToPhone.setBackgroundDrawable(new BitmapDrawable());
                popupWindowToPhone.setOutsideTouchable(true);
                // Tapping the popup content outside its two items closes the popup.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (popupWindowToPhone != null && popupWindowToPhone.isShowing()) {
                            popupWindowToPhone.dismiss();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * 消息长按框
     *
     * @param position 消息下标
     * @param v        view
     */
    private void showPopView(final String position, View v) {
        // The position argument holds the message _id taken from the long-pressed view's tag. Both
        // menu items store it as their own tag and later search data for the row with that _id.
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        int x = location[0];
        // Places the popup above the pressed view, overlapping it by 10 px. For example, a view
        // whose top is at y 500 and a 144 px popup (48 dp at density 3) give y 366.
        int y = location[1] - popupWindowToPhone.getHeight() + 10;
        popupWindowToPhone.showAtLocation(v, Gravity.NO_GRAVITY, x, y);
        View view = popupWindowToPhone.getContentView();
        view.findViewById(R.id.del_item).setTag(position);
        view.findViewById(R.id.del_item).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Delete closes the popup, removes the matching row from the adapter, and
                        // then asks the activity to delete the stored message with the same _id.
                        popupWindowToPhone.dismiss();
                        long _id = Long.parseLong(arg0.getTag().toString());
                        int temp = 0;
                        for (int i = 0; i < data.size(); i++) {
                            final Message m = data.get(i);
                            if (m.get_id() == _id) {
                                temp = i;
                                break;
                            }
                        }
                        delData(temp);
                        context.delData(_id);
                    }
                });

        view.findViewById(R.id.re_send_item).setTag(position);
        view.findViewById(R.id.re_send_item).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Resend closes the popup, finds the row by _id, clears the warning icon
                        // on that row's time view, and then routes by message type.
                        popupWindowToPhone.dismiss();
                        // 取消当前窗口
                        long _id = Integer.parseInt(arg0.getTag().toString());
                        Message temp = null;
                        int position = 0;
                        for (int i = 0; i < data.size(); i++) {
                            final Message m = data.get(i);
                            if (m.get_id() == _id) {
                                temp = m;
                                position = i;
                                break;
                            }
                        }
                        // The holder is looked up at the found position so the warning icon can be
                        // removed from the visible row before the resend starts.
                        MyViewHolder myViewHolder = (MyViewHolder) context.getRecyclerView().findViewHolderForPosition(position);
                        TextView timeTv = (TextView) myViewHolder.container.findViewById(R.id.item_right_time);
                        timeTv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        // Text goes to reSendText and vcards go to reSendContact. Other content
                        // that already starts with http was uploaded earlier and is resent as a
                        // message. A local file is marked sending and uploaded again through the
                        // activity.
                        if ("msg".contains(temp.getMsgType())) {
                            reSendText(temp);
                        } else if ("vcard".contains(temp.getMsgType())) {
                            reSendContact(temp);
                        } else if (temp.getContent().startsWith("http")) {
                            reSendContact(temp);
                        } else {
                            temp.setSendStatus(NewsConstant.MESSAGE_SENDING);
                            context.uploadFileAndSend(temp);
                        }
                    }
                });
    }

    /**
     * 在列表头部添加消息
     *
     * @param dataTemp 需要加载的数据
     */
    public void addBackData(Message dataTemp) {
        // Inserts at the top, for loading older history. An image message also has its content
        // added to urls and its _id recorded in _idToPosition. No notify call is made here.
        this.data.add(0, dataTemp);
        String msg = dataTemp.getMsgType();
        if ("png,jpg,jpeg,bmp,JPG,PNG,JPEG,BMP".contains(msg)) {
            urls.add(dataTemp.getContent());
            _idToPosition.put(String.valueOf(dataTemp.get_id()), _idToPosition.size());
        }
    }

    /**
     * 在列表末尾添加消息
     * @param dataTemp 需要添加的数据
     */
    public void addForwardData(Message dataTemp) {
        // Appends at the bottom; index data.size() gives the same result as a plain add. No notify
        // call is made here.
        this.data.add(data.size(), dataTemp);
    }

    /**
     * 删除数据
     *
     * @param position 需要删除的消息的下标
     */
    public void delData(int position) {
        // Tells the RecyclerView that exactly one item left at this index, so the rows after it
        // shift up by one.
        data.remove(position);
        notifyItemRangeRemoved(position, 1);
    }

    /**
     * 清除数据
     */
    public void clearData() {
        // Empties the rows and the image list, then reloads the image list from the database on a
        // background thread.
        data.clear();
        urls.clear();
        initData();
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Classifies the message as getItemViewType does, so the holder already has the layout for
        // this type. Every type except system rows first goes through handleAvatar, which sets the
        // side, avatar and name views before the content is filled.
        Message message = data.get(position);
        String msgType = message.getMsgType();
        if ("png,jpg,jpeg,bmp,JPG,PNG,JPEG,BMP".contains(msgType)) {
            handleAvatar(message, holder);
            handleImageContent(message, holder, message.get_id());
        } else if ("msg".contains(msgType)) {
            handleAvatar(message, holder);
            handleTextContent(message, holder);
        } else if ("audio".contains(msgType)) {
            handleAvatar(message, holder);
            handleAudioContent(message, holder);
        }else if ("vcard".contains(msgType)){
            handleAvatar(message, holder);
            handleContactsContent(message, holder);
        }else if(("group_edit".equals(msgType) || "group_dissolve".equals(msgType)) || "group_exit".equals(msgType) || "group_join".equals(msgType) || "group_kick".equals(msgType)){
            handleSystemContent(message, holder);
        }else{
            handleAvatar(message, holder);
            handleFileContent(message, holder);
        }
    }

    /**
     * 文本消息
     *
     * @param message 消息
     * @param holder  view
     */
    private void handleTextContent(final Message message, MyViewHolder holder) {
        // Fills a text bubble. Outgoing messages, with event type my_private_chat or my_chat, use
        // the right-side views; incoming ones use the left-side views.
        String content = message.getContent();
        Date date = DateTool.strToTime(message.getCreated());
        // Matches bracketed tokens such as "[smile]": the first character inside the brackets is a
        // letter or CJK character, and any further characters are letters, digits or CJK
        // characters. ExpressionUtil builds the displayed SpannableString from the content using
        // this pattern.
        String regulation = "\\[[[a-zA-Z\\u4e00-\\u9fa5][a-zA-Z0-9\\u4e00-\\u9fa5]]*\\]";
        final SpannableString resultString = ExpressionUtil.getExpressionString(context, content, regulation);
        // For outgoing text, the bubble is tagged with the message _id, which the long-press popup
        // reads back to find this message.
        if ("my_private_chat".equals(message.getEventType()) || "my_chat".equals(message.getEventType())) {
            ((EmojiconTextView) holder.container.findViewById(R.id.item_right)).setText(resultString);
            ((EmojiconTextView) holder.container.findViewById(R.id.item_right)).setTag(message.get_id());
            TextView timeTv = (TextView) holder.container.findViewById(R.id.item_right_time);
            // Only the hour and minute of the creation time are shown, such as "09:05".
            timeTv.setText(DateTool.dateToStr("HH:mm", date));
            // A failed send gets a warning icon to the left of the time. Tapping the time clears
            // the icon and resends.
            if (message.getSendStatus() == NewsConstant.MESSAGE_SEND_FAILED) {
                Drawable d = context.getResources().getDrawable(R.drawable.icon_warning);
                timeTv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                timeTv.setCompoundDrawablePadding(5);
                timeTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        reSendText(message);
                    }
                });
            } else {
                // Rows are recycled, so a message that did not fail must clear any warning icon
                // and click handler left by a failed message bound to this holder earlier.
                timeTv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                timeTv.setOnClickListener(null);
            }
            // Long-press opens the delete/resend popup for a failed message and otherwise copies
            // the text to the clipboard with a short toast.
            holder.container.findViewById(R.id.item_right).setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View arg0) {
                            if (message.getSendStatus() == NewsConstant.MESSAGE_SEND_FAILED) {
                                String position = arg0.getTag().toString();
                                showPopView(position, arg0);
                            } else {
                                clip.setText(resultString);
                                ToastUtil.showShortToast(context, "复制成功");
                            }
                            return true;
                        }
                    });
        } else {
            ((EmojiconTextView) holder.container.findViewById(R.id.item_left)).setText(resultString);
            // Incoming text uses the same time format and the same long-press choice, but never
            // shows a warning icon.
            TextView timeTv = (TextView) holder.container.findViewById(R.id.item_left_time);
            timeTv.setText(DateTool.dateToStr("HH:mm", date));
            holder.container.findViewById(R.id.item_left).setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View arg0) {
                            if (message.getSendStatus() == NewsConstant.MESSAGE_SEND_FAILED) {
                                String position = arg0.getTag().toString();
                                showPopView(position, arg0);
                            } else {
                                clip.setText(resultString);
                                ToastUtil.showShortToast(context, "复制成功");
                            }
                            return true;
                        }
                    });
        }
    }

    /**
     * 消息重发(文本)
     * @param message 要重发的消息
     */
    private void reSendText(Message message) {
        // Uses the group send endpoint when the chat's group type is "multi" and the private
        // endpoint otherwise. reSendContact makes the same choice.
        if ("multi".equals(context.mGroupType)) {
            context.sendChatMessageByMid(HttpInterface.CHAT_SEND, message);
        } else {
            context.sendChatMessageByMid(HttpInterface.CHAT_SEND_PRIVATE, message);
        }
    }

    /**
     * 个人名片消息
     *
     * @param message 消息
     * @param holder  view
     */
    private void handleContactsContent(final Message message, MyViewHolder holder) {
        // The content is a JSON object holding at least name and mobile. If parsing fails, the
        // error is printed and the name and number views keep whatever text they already had.
        final String content = message.getContent();

        Date date = DateTool.strToTime(message.getCreated());
        if ("my_private_chat".equals(message.getEventType()) || "my_chat".equals(message.getEventType())) {
            TextView timeTv = (TextView) holder.container.findViewById(R.id.item_right_time);
            timeTv.setText(DateTool.dateToStr("HH:mm", date));
            final TextView nameText = (TextView) holder.container.findViewById(R.id.item_right_name);
            final TextView mobileText = (TextView) holder.container.findViewById(R.id.item_right_status);
            final ImageView avatarImage = (ImageView) holder.container.findViewById(R.id.item_type);
            final LinearLayout clickLayout = (LinearLayout) holder.container.findViewById(R.id.item_right);
            try {
                JSONObject object = new JSONObject(content);
                final String name = object.getString("name");
                final String mobile = object.getString("mobile");
                // The tag is "mobile,_id"; the click handler below opens the detail screen with
                // the part before the comma.
                clickLayout.setTag(new StringBuilder(String.valueOf(mobile)).append(",").append(message.get_id()).toString());
                nameText.setText(name);
                mobileText.setText(mobile);
                CommonMethod.getAvatorByPhone(context,mobile, name, avatarImage, nameText);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Opens the member detail screen with the phone number from the tag and the displayed
            // name.
            clickLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent detailIntent = new Intent(context, ChatMemberDetailFragmentActivity.class);
                    Bundle detailBundle = new Bundle();
                    detailBundle.putString("phone", view.getTag().toString().split(",")[0]);
                    detailBundle.putString("name", nameText.getText().toString());
                    detailIntent.putExtras(detailBundle);
                    context.startActivity(detailIntent);
                }
            });

            // A failed card gets the warning icon, and a tap on the time resends through
            // reSendContact. A long-press on the card container opens the popup using its _id tag.
            if (message.getSendStatus() == NewsConstant.MESSAGE_SEND_FAILED) {
                Drawable d = context.getResources().getDrawable(R.drawable.icon_warning);
                timeTv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                timeTv.setCompoundDrawablePadding(5);
                timeTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        reSendContact(message);
                    }
                });

                holder.container.findViewById(R.id.item_contacts_right).setTag(message.get_id());
                holder.container.findViewById(R.id.item_contacts_right).setOnLongClickListener(
                        new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View arg0) {
                                String position = arg0.getTag().toString();
                                showPopView(position, arg0);
                                return true;
                            }
                        });
            } else {
                timeTv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                timeTv.setOnClickListener(null);
            }
            // Forward rebuilds a card from the displayed name and number. It adds the ecId and
            // logo that PersonDao returns for that number, at index 0 and 1, and hands the card to
            // ShareActivity as a "vcard" extra.
            holder.container.findViewById(R.id.forward_right_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String mobile = mobileText.getText().toString();
                    String name = nameText.getText().toString();
                    PersonDao dao = PersonDao.getIntance(context);
                    String[] tempArr = dao.getLogoByTerminalId(mobile);
                    String logo = tempArr[1];
                    String ecId = tempArr[0];
                    try {
                        JSONObject object = new JSONObject();
                        object.put("name", name);
                        object.put("mobile", mobile);
                        object.put("logo", logo);
                        object.put("ecId", ecId);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setClass(context, ShareActivity.class);
                        intent.setType("vcard");
                        intent.putExtra("vcard", object.toString());
                        context.startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Save rereads the original JSON, which here must also contain logo and ecId. The
            // system insert-contact screen opens unless ecId is "-1" and logo is empty together;
            // in that case only a toast is shown.
            holder.container.findViewById(R.id.save_right_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject object = new JSONObject(content);
                        String name = object.getString("name");
                        String mobile = object.getString("mobile");
                        String logo = object.getString("logo");
                        if (!object.getString("ecId").equals("-1") || !logo.equals("")) {
                            Intent intent = new Intent(Intent.ACTION_INSERT);
                            intent.setType("vnd.android.cursor.dir/contact");
                            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
                            intent.putExtra(ContactsContract.Intents.Insert.PHONE, mobile);
                            context.startActivity(intent);
                        }else{
                            ToastUtil.showShortToast(context,"保存成功！");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Incoming cards use their own view ids and tag the container with the bare mobile
            // number, so their click handler reads the tag without splitting it.
            TextView timeTv = (TextView) holder.container.findViewById(R.id.item_left_time);
            timeTv.setText(DateTool.dateToStr("HH:mm", date));
            final TextView nameText = (TextView) holder.container.findViewById(R.id.item_left_contacts_name);
            final TextView mobileText = (TextView) holder.container.findViewById(R.id.item_left_status);
            final ImageView avatarImage = (ImageView) holder.container.findViewById(R.id.item_left_type);
            final LinearLayout clickLayout = (LinearLayout) holder.container.findViewById(R.id.item_left);
            try {
                JSONObject object = new JSONObject(content);
                final String name = object.getString("name");
                final String mobile = object.getString("mobile");
                clickLayout.setTag(mobile);
                nameText.setText(name);
                mobileText.setText(mobile);
                CommonMethod.getAvatorByPhone(context,mobile, name, avatarImage, nameText);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            clickLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent detailIntent = new Intent(context, ChatMemberDetailFragmentActivity.class);
                    Bundle detailBundle = new Bundle();
                    detailBundle.putString("phone", view.getTag().toString());
                    detailBundle.putString("name", nameText.getText().toString());
                    detailIntent.putExtras(detailBundle);
                    context.startActivity(detailIntent);
                }
            });

            // Incoming forward builds the same card as the outgoing one, using PersonDao's ecId
            // and logo for the displayed number.
            holder.container.findViewById(R.id.forward_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String mobile = mobileText.getText().toString();
                    String name = nameText.getText().toString();
                    PersonDao dao = PersonDao.getIntance(context);
                    String[] tempArr = dao.getLogoByTerminalId(mobile);
                    String logo = tempArr[1];
                    String ecId = tempArr[0];
                    try {
                        JSONObject object = new JSONObject();
                        object.put("name", name);
                        object.put("mobile", mobile);
                        object.put("logo", logo);
                        object.put("ecId", ecId);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setClass(context, ShareActivity.class);
                        intent.setType("vcard");
                        intent.putExtra("vcard", object.toString());
                        context.startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            });

            // Incoming save always opens the insert-contact screen with the displayed name and
            // number.
            holder.container.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String mobile = mobileText.getText().toString();
                    String name = nameText.getText().toString();
                    Intent intent = new Intent(Intent.ACTION_INSERT);
                    intent.setType("vnd.android.cursor.dir/contact");
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, mobile);
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * 消息重发(个人名片)
     * @param message 要重发的消息
     */
    private void reSendContact(Message message) {
        if ("multi".equals(context.mGroupType)) {
            context.sendChatMessageByMid(HttpInterface.CHAT_SEND, message);
        } else {
            context.sendChatMessageByMid(HttpInterface.CHAT_SEND_PRIVATE, message);
        }
    }

    /**
     * 系统提示消息
     *
     * @param message 消息
     * @param holder  view
     */
    private void handleSystemContent(Message message, MyViewHolder holder) {
        // System rows show only the alert text; they set no avatar, time or handlers.
        TextView systemMsgTextView = (TextView) holder.container.findViewById(R.id.system_message);
        systemMsgTextView.setText(message.getAlert());
    }

    /**
     * 文件消息
     *
     * @param message 消息
     * @param holder  view
     */
    private void handleFileContent(final Message message, MyViewHolder holder) {
        // Fills a file row. msgType holds the file extension, which picks the icon: outgoing rows
        // use white icons and incoming rows use black ones.
        final String content = message.getContent();
        Date date = DateTool.strToTime(message.getCreated());
        if ("my_private_chat".equals(message.getEventType()) || "my_chat".equals(message.getEventType())) {
            TextView timeTv = (TextView) holder.container.findViewById(R.id.item_right_time);
            timeTv.setText(DateTool.dateToStr("HH:mm", date));
            final ImageView fileType = (ImageView) holder.container.findViewById(R.id.item_type);
            final String extension = message.getMsgType();
            // MimeTypeMap returns null for an extension it does not know, and that case gets the
            // unknown icon.
            final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // The literal type "video" is checked before the MIME type is consulted.
            if (extension.equals("video")) {
                fileType.setImageResource(R.drawable.icon_file_movie_white);
            } else if (mimeType != null) {
                // The order of tests decides the icon. The MIME tests run first, and the Office
                // extension lists are checked only when a MIME type exists but matched none of
                // them. Those lists use contains, so both "doc" and "docx" match the Word list.
                if (mimeType.contains("video")) {
                    fileType.setImageResource(R.drawable.icon_file_movie_white);
                } else if (mimeType.equals("text/plain")) {
                    fileType.setImageResource(R.drawable.icon_file_txt_white);
                } else if (mimeType.equals("application/zip")) {
                    fileType.setImageResource(R.drawable.icon_file_zip_white);
                } else if (mimeType.contains("vedio")) {
                    fileType.setImageResource(R.drawable.icon_file_movie_white);
                } else if (mimeType.equals("application/pdf")) {
                    fileType.setImageResource(R.drawable.icon_file_pdf_white);
                } else if (mimeType.contains("audio")) {
                    fileType.setImageResource(R.drawable.icon_file_music_white);
                } else if ("doc,docx,dotx,dot,docm,dotm".contains(extension)) {
                    fileType.setImageResource(R.drawable.icon_file_doc_white);
                } else if ("ppt,pptx,pot,potx,ppsx,pps,pptm,potm,ppsm".contains(extension)) {
                    fileType.setImageResource(R.drawable.icon_file_ppt_white);
                } else if ("xls,xlsx,xltx,xlt,xlsb,xlsm".contains(extension)) {
                    fileType.setImageResource(R.drawable.icon_file_xls_white);
                } else {
                    fileType.setImageResource(R.drawable.icon_file_unkown_white);
                }
            } else {
                fileType.setImageResource(R.drawable.icon_file_unkown_white);
            }

            TextView fileName = (TextView) holder.container.findViewById(R.id.item_right_name);
            TextView status = (TextView) holder.container.findViewById(R.id.item_right_status);

            // An uploaded file keeps an http address as its content; ChatFileDao maps it back to
            // the local copy so its name and size can be shown.
            String path = message.getContent();
            if (path.startsWith("http")) {
                ChatFileDao dao = ChatFileDao.getIntance(context);
                path = dao.getPathByHttpUrl(path);
            }

            // While sending, the status shows the progress percent, five spaces, then the
            // formatted size. If the size lookup throws, "0B" is shown instead. A failed message
            // leaves the status text unchanged.
            if (message.getSendStatus() == NewsConstant.MESSAGE_SENDING) {
                int progress = message.getProgress();
                File f = new File(path);
                String fileSize = "0B";
                try {
                    fileSize = FileUtils.formatFileSize(FileUtils.getFileSizes(f));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                status.setText(progress + "%     " + fileSize);
            } else if (message.getSendStatus() == NewsConstant.MESSAGE_SEND_SUCCESS) {
                File f = new File(path);
                String fileSize = "0B";
                try {
                    fileSize = FileUtils.formatFileSize(FileUtils.getFileSizes(f));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                status.setText("已发送     " + fileSize);
            }

            // The row shows only the last path segment of the local file.
            File f = new File(path);
            fileName.setText(f.getName());

            final File finalFile = f;
            LinearLayout clickLayout = (LinearLayout) holder.container.findViewById(R.id.click_right_layout);
            // Tapping opens the local file with ACTION_VIEW and the MIME type derived from the
            // extension.
            clickLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(finalFile), mimeType);
                    context.startActivity(intent);
                }
            });

            // The long-press popup reads this _id tag when an upload has failed.
            clickLayout.setTag(message.get_id());

            if (message.getSendStatus() == NewsConstant.MESSAGE_SEND_FAILED) {
                Drawable d = context.getResources().getDrawable(R.drawable.icon_warning);
                timeTv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                timeTv.setCompoundDrawablePadding(5);
                // On resend, content that already starts with http goes through reSendContact, and
                // anything else is uploaded again.
                timeTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        if (message.getContent().startsWith("http")) {
                            reSendContact(message);
                        } else {
                            context.uploadFileAndSend(message);
                        }
                    }
                });

                clickLayout.setOnLongClickListener(
                        new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View arg0) {
                                String position = arg0.getTag().toString();
                                showPopView(position, arg0);
                                return true;
                            }
                        });
            } else {
                // Clearing both the icon and the handler stops a recycled holder from keeping a
                // failed row's resend action.
                timeTv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                timeTv.setOnClickListener(null);
            }
        } else {
            TextView timeTv = (TextView) holder.container.findViewById(R.id.item_left_time);
            timeTv.setText(DateTool.dateToStr("HH:mm", date));
            // Incoming rows test the icon in the same order, with the null MIME case folded into
            // the main chain.
            final ImageView fileType = (ImageView) holder.container.findViewById(R.id.item_left_type);
            final String extension = message.getMsgType();
            final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (extension.equals("video")) {
                fileType.setImageResource(R.drawable.icon_file_movie_black);
            } else if (mimeType == null) {
                fileType.setImageResource(R.drawable.icon_file_unkown_black);
            } else if (mimeType.contains("video")) {
                fileType.setImageResource(R.drawable.icon_file_movie_black);
            } else if (mimeType.equals("text/plain")) {
                fileType.setImageResource(R.drawable.icon_file_txt_black);
            } else if (mimeType.equals("application/zip")) {
                fileType.setImageResource(R.drawable.icon_file_zip_black);
            } else if (mimeType.contains("vedio")) {
                fileType.setImageResource(R.drawable.icon_file_movie_black);
            } else if (mimeType.equals("application/pdf")) {
                fileType.setImageResource(R.drawable.icon_file_pdf_black);
            } else if (mimeType.contains("audio")) {
                fileType.setImageResource(R.drawable.icon_file_music_black);
            } else if ("doc,docx,dotx,dot,docm,dotm".contains(extension)) {
                fileType.setImageResource(R.drawable.icon_file_doc_black);
            } else if ("ppt,pptx,pot,potx,ppsx,pps,pptm,potm,ppsm".contains(extension)) {
                fileType.setImageResource(R.drawable.icon_file_ppt_black);
            } else if ("xls,xlsx,xltx,xlt,xlsb,xlsm".contains(extension)) {
                fileType.setImageResource(R.drawable.icon_file_xls_black);
            } else {
                fileType.setImageResource(R.drawable.icon_file_unkown_black);
            }

            TextView fileName = (TextView) holder.container.findViewById(R.id.item_left_file_name);

            // Incoming file content is a URL. When present, its filename and filesize query
            // parameters give the shown name and size. Without filename, Utils.getFileName derives
            // the name from the URL; without filesize, the size stays 0.
            Uri uri = Uri.parse(content);
            String filename = uri.getQueryParameter("filename");   //根据参数key获取value
            if (filename == null) {
                filename = Utils.getFileName(content);
            }
            String fileSizeUri = uri.getQueryParameter("filesize");   //根据参数key获取value
            long filesizeLong = 0;
            if (fileSizeUri != null) {
                // Long.parseLong throws NumberFormatException if filesize is not a plain integer.
                filesizeLong = Long.parseLong(fileSizeUri);
            }
            fileName.setText(filename);

            final TextView status = (TextView) holder.container.findViewById(R.id.item_left_status);
            // Downloads go to the chat file folder under the name's last segment, so "docs/a.pdf"
            // is saved as "a.pdf".
            final File f = new File(GroupBook.CHAT_FILE_PATH + "/" + localFileName(filename));
            final String fileSizeStr = FileUtils.formatFileSize(filesizeLong);

            LinearLayout clickLayout = (LinearLayout) holder.container.findViewById(R.id.click_layout);

            // The Boolean tag records whether the file is on disk: true opens it and false starts
            // a download. The tag is set below, before any tap can happen.
            clickLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    boolean b = (boolean) v.getTag();
                    if (b) {
                        String mt = mimeType;
                        // For the literal "video" type the lookup gave null, so the MIME type for
                        // "mp4" is used to open the file.
                        if (mt == null && "video".equals(extension)) {
                            mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp4");
                        }
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(f), mt);
                        context.startActivity(intent);
                    } else {
                        // Download progress updates this row's status text. Completion marks the
                        // file downloaded and sets the tag to true, so the next tap opens it.
                        // Errors are ignored, which leaves the tag false, so a later tap starts
                        // another download.
                        final DownloadManagerAsync manager = new DownloadManagerAsync();
                        manager.setDownloadListener(new DownloadManagerAsync.DownloadListener() {

                            @Override
                            public void onDownloadUpdate(DownloadManagerAsync manager, int percent, int position) {
                                status.setText(percent + "%    " + fileSizeStr);
                            }

                            @Override
                            public void onDownloadError(DownloadManagerAsync manager, Exception exception) {
                            }

                            @Override
                            public void onDownloadConnect(DownloadManagerAsync manager) {
                            }

                            @Override
                            public void onDownloadComplete(DownloadManagerAsync manager, Avatar result, int position) {
                                status.setText("已下载     " + fileSizeStr);
                                v.setTag(true);
                            }
                        });
                        manager.download(content, f.getAbsolutePath());
                    }
                }
            });

            // The initial state comes from the disk: "未下载" when the file is missing and "已下载" when
            // it exists, each followed by the size.
            if (!f.exists()) {
                clickLayout.setTag(false);
                status.setText("未下载     " + fileSizeStr);
            } else {
                clickLayout.setTag(true);
                status.setText("已下载     " + fileSizeStr);
            }
        }

    }

    /**
     * One player is shared by every audio row and is null when nothing is loaded. mPlayingTv and
     * mPlayingType record the row and icon side of the current clip so it can be reset when
     * stopped.
     */
    public MediaPlayer mPlayer;

    private TextView mPlayingTv;

    private int mPlayingType;

    /**
     * 音频消息
     *
     * @param message 消息
     * @param holder  view
     */
    private void handleAudioContent(final Message message, MyViewHolder holder) {
        // Outgoing audio content is a local path. Incoming content is a URL that is cached under
        // the recorder folder.
        Date date = DateTool.strToTime(message.getCreated());
        if ("my_private_chat".equals(message.getEventType()) || "my_chat".equals(message.getEventType())) {
            final TextView textview = (TextView) holder.container.findViewById(R.id.item_right);
            TextView timeTv = (TextView) holder.container.findViewById(R.id.item_right_time);
            timeTv.setText(DateTool.dateToStr("HH:mm", date));
            String path = message.getContent();
            // The tag is "path,_id": the click handler plays the part before the comma, and the
            // long-press handler passes the part after it to the popup.
            textview.setTag(new StringBuilder(String.valueOf(path)).append(",").append(message.get_id()).toString());
            Uri uri = Uri.fromFile(new File(path));
            // A throwaway player is created only to read the duration and is released at once. If
            // it cannot be created, the text is left unchanged.
            MediaPlayer mp = MediaPlayer.create(context, uri);
            if (mp != null) {
                int duration = mp.getDuration();
                // The duration is shown in whole seconds plus one. For example, 2500 ms becomes 2
                // + 1 and is shown as "3s ".
                textview.setText(new StringBuilder(String.valueOf(duration / 1000 + 1)).append("s ").toString());
                mp.release();
            }
            // The white animation sits on the left, which is why playback here uses type 1 and
            // drawable slot 0.
            Drawable drawable = context.getResources().getDrawable(R.drawable.play_audio_white_animation);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
            textview.setCompoundDrawables(drawable, null, null, null);
            textview.setCompoundDrawablePadding(10);
            textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null) {
                        String path = v.getTag().toString().split(",")[0];
                        TextView tv = (TextView) v;
                        Drawable[] ds = tv.getCompoundDrawables();
                        Drawable d = ds[0];
                        startPlaying(1, tv, d, path);
                    }
                }
            });
            if (message.getSendStatus() == NewsConstant.MESSAGE_SEND_FAILED) {
                Drawable d = context.getResources().getDrawable(R.drawable.icon_warning);
                timeTv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                timeTv.setCompoundDrawablePadding(5);
                timeTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        if (message.getContent().startsWith("http")) {
                            reSendContact(message);
                        } else {
                            context.uploadFileAndSend(message);
                        }
                    }
                });
                textview.setOnLongClickListener(
                        new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View arg0) {
                                String position = arg0.getTag().toString().split(",")[1];
                                showPopView(position, arg0);
                                return true;
                            }
                        });
            } else {
                timeTv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                timeTv.setOnClickListener(null);
            }
        } else {
            final TextView textview = (TextView) holder.container.findViewById(R.id.item_left);
            TextView timeTv = (TextView) holder.container.findViewById(R.id.item_left_time);
            timeTv.setText(DateTool.dateToStr("HH:mm", date));

            final String url = message.getContent();

            String lastName = Utils.getFileName(url);

            // The cache file is named after the URL's last segment, with any directories removed.
            final File f = new File(GroupBook.RECORDER_PATH + "/" + localFileName(lastName));

            // A missing file starts downloading while the row is shown at once with a null path,
            // so a tap before the download finishes plays straight from the URL. On completion,
            // the tag becomes the saved path read from the result's getEcLogo value.
            if (!f.exists()) {
                final DownloadManagerAsync manager = new DownloadManagerAsync();
                manager.setDownloadListener(new DownloadManagerAsync.DownloadListener() {

                    @Override
                    public void onDownloadUpdate(DownloadManagerAsync manager, int percent, int position) {
                    }

                    @Override
                    public void onDownloadError(DownloadManagerAsync manager, Exception exception) {
                    }

                    @Override
                    public void onDownloadConnect(DownloadManagerAsync manager) {
                    }

                    @Override
                    public void onDownloadComplete(DownloadManagerAsync manager, Avatar result, int position) {
                        String savePath = result.getEcLogo();
                        textview.setTag(savePath);
                    }
                });
                manager.download(url, f.getAbsolutePath());
                showAudioItem(url, null, textview);
            } else {
                // When the file is already cached, the row plays it from disk.
                showAudioItem(url, f.getAbsolutePath(), textview);
            }
        }

    }

    /**
     * 设置音频消息view的样式
     * @param url 消息url
     * @param savePath 保存路径
     * @param textview 消息view
     */
    private void showAudioItem(final String url, String savePath, final TextView textview) {
        // The text shows the filesize query parameter followed by "s": "7s " for filesize=7, or
        // "0s " when the parameter is absent.
        Uri uri = Uri.parse(url);
        String fileSizeUri = uri.getQueryParameter("filesize");   //根据参数key获取value
        long filesizeLong = 0;
        if (fileSizeUri != null) {
            filesizeLong = Long.parseLong(fileSizeUri);
        }
        textview.setText(new StringBuilder(String.valueOf(filesizeLong)).append("s ").toString());
        // The black animation sits on the right, so playback here uses type 2 and drawable slot 2.
        final Drawable drawable = context.getResources().getDrawable(R.drawable.play_audio_black_animation);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        textview.setCompoundDrawablePadding(10);
        textview.setCompoundDrawables(null, null, drawable, null);
        textview.setTag(savePath);
        textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null tag is a local path; otherwise the URL itself is handed to the
                // player.
                if (v.getTag() != null) {
                    String path = v.getTag().toString();
                    TextView tv = (TextView) v;
                    Drawable[] ds = tv.getCompoundDrawables();
                    Drawable d = ds[2];
                    startPlaying(2, tv, d, path);
                } else {
                    TextView tv = (TextView) v;
                    Drawable[] ds = tv.getCompoundDrawables();
                    Drawable d = ds[2];
                    startPlaying(2, tv, d, url);
                }
            }
        });
    }

    /**
     * 播放音频消息
     * @param type 动画图标位置（1:左侧 2:右侧）
     * @param tv 需要播放的消息view
     * @param drawable 动画
     * @param mFileName 路径
     */
    private void startPlaying(final int type, final TextView tv, final Drawable drawable, String mFileName) {
        // A tap while any clip is playing only stops and resets that clip, so another tap is
        // needed to start this one. The player is created on first use.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.stop();
            releaseAudio(mPlayingType, mPlayingTv);
        } else {
            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
            }
            try {
                // setDataSource, prepare and start run synchronously on the calling thread. On any
                // failure, the error is printed, the row icon is reset and the player is released.
                mPlayer.setDataSource(mFileName);
                mPlayer.prepare();
                mPlayer.start();
                // The playing view and its icon side are recorded so a later tap on any row can
                // reset this row's icon.
                mPlayingTv = tv;
                mPlayingType = type;
                ((AnimationDrawable) drawable).start();
                // When playback ends, the animation stops and both the row and the player are
                // reset.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        ((AnimationDrawable) drawable).stop();
                        releaseAudio(type, tv);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                releaseAudio(type, tv);
            }
        }
    }

    /**
     * 设置音频播放控件样式，释放资源
     * @param type 动画图标位置（1:左侧 2:右侧）
     * @param tv tv
     */
    private void releaseAudio(int type, TextView tv) {
        // A fresh drawable replaces the animated one, so the icon returns to its first frame: on
        // the left for type 1 and on the right for type 2. The player is then released and nulled,
        // so the next startPlaying builds a new one.
        if (type == 1) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.play_audio_white_animation);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
            tv.setCompoundDrawablePadding(10);
            tv.setCompoundDrawables(drawable, null, null, null);
        } else if (type == 2) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.play_audio_black_animation);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
            tv.setCompoundDrawablePadding(10);
            tv.setCompoundDrawables(null, null, drawable, null);

        }
        mPlayer.release();
        mPlayer = null;
    }

    /**
     * 图片消息
     *
     * @param message 消息
     * @param holder  view
     * @param _id     数据库_id
     */
    private void handleImageContent(final Message message, final MyViewHolder holder, final long _id) {
        // Outgoing images are shown from the local file; http content is first mapped back to its
        // local path.
        Date date = DateTool.strToTime(message.getCreated());
        if ("my_private_chat".equals(message.getEventType()) || "my_chat".equals(message.getEventType())) {
            ImageView imageView = (ImageView) holder.container.findViewById(R.id.item_chat_image_right);
            ImageView arrowImageView = (ImageView) holder.container.findViewById(R.id.xiazai_arrow);
            CircleProgressBarWithoutText progressBar = (CircleProgressBarWithoutText) holder.container.findViewById(R.id.downloadImageProgressBar);

            String path = message.getContent();
            if (path.startsWith("http")) {
                ChatFileDao dao = ChatFileDao.getIntance(context);
                path = dao.getPathByHttpUrl(path);
            }

            // Progress 0 or 100 hides the overlay. Any value in between shows the overlay only
            // while the message is sending, with the bar at that percent.
            if (message.getProgress() == 100 || message.getProgress() == 0) {
                progressBar.setVisibility(View.GONE);
                arrowImageView.setVisibility(View.GONE);
            } else {
                if (message.getSendStatus() == NewsConstant.MESSAGE_SENDING) {
                    progressBar.setVisibility(View.VISIBLE);
                    arrowImageView.setVisibility(View.VISIBLE);
                    progressBar.setProgress(message.getProgress());
                }
            }
            ImageLoader.getInstance().displayImage("file://" + path, imageView);
            // The tag is "_id,path". showDialog takes the _id before the comma to pick the
            // starting page, and the long-press handler passes the same _id to the popup.
            imageView.setTag(new StringBuilder(String.valueOf(_id)).append(",").append(path).toString());

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String path = view.getTag().toString();
                    showDialog(path, message.getId());
                }
            });
            TextView timeTv = (TextView) holder.container.findViewById(R.id.item_right_time);
            timeTv.setText(DateTool.dateToStr("HH:mm", date));
            // For a failed image, a tap on the time resends. http content is sent as a message; a
            // local file is marked sending and uploaded again.
            if (message.getSendStatus() == NewsConstant.MESSAGE_SEND_FAILED) {
                Drawable d = context.getResources().getDrawable(R.drawable.icon_warning);
                timeTv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                timeTv.setCompoundDrawablePadding(5);
                timeTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        if (message.getContent().startsWith("http")) {
                            reSendContact(message);
                        } else {
                            message.setSendStatus(NewsConstant.MESSAGE_SENDING);
                            context.uploadFileAndSend(message);
                        }
                    }
                });
                imageView.setOnLongClickListener(
                        new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View arg0) {
                                String position = arg0.getTag().toString().split(",")[0];
                                showPopView(position, arg0);
                                return true;
                            }
                        });
            } else {
                timeTv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                timeTv.setOnClickListener(null);
            }
        } else {
            // The click listener reads the tag only when the image is tapped, and the tag is set
            // just below, before any tap can happen.
            ImageView imageView = (ImageView) holder.container.findViewById(R.id.item_image_left);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String path = view.getTag().toString();
                    showDialog(path, message.getId());
                }
            });
            final String url = message.getContent();
            imageView.setTag(new StringBuilder(String.valueOf(_id)).append(",").append(url).toString());
            // The thumbnail address appends "_300x300." and the text from the last dot onward to
            // the full URL, and it loads with the shared chat options.
            String extension = url.substring(url.lastIndexOf("."));
            String smallUrl = url + "_300x300." + extension;
            mImageLoader.displayImage(smallUrl, imageView, options);
            TextView timeTv = (TextView) holder.container.findViewById(R.id.item_left_time);
            timeTv.setText(DateTool.dateToStr("HH:mm", date));
        }
    }

    /**
     * 设置消息头像姓名是否显示
     *
     * @param message      消息
     * @param myViewHolder view
     */
    private void handleAvatar(Message message, MyViewHolder myViewHolder) {
        // Outgoing rows show the right side and hide the left. The unused avatar is INVISIBLE
        // rather than GONE, so it still takes up its space in the layout.
        if ("my_private_chat".equals(message.getEventType()) || "my_chat".equals(message.getEventType())) {
            myViewHolder.container.findViewById(R.id.item_right).setVisibility(View.VISIBLE);
            myViewHolder.container.findViewById(R.id.item_right_avator).setVisibility(View.VISIBLE);
            ImageView avator = (ImageView) myViewHolder.container.findViewById(R.id.item_right_avator);
            myViewHolder.container.findViewById(R.id.item_left).setVisibility(View.GONE);
            myViewHolder.container.findViewById(R.id.item_left_avatar).setVisibility(View.INVISIBLE);
            myViewHolder.container.findViewById(R.id.item_right_time).setVisibility(View.VISIBLE);
            myViewHolder.container.findViewById(R.id.item_left_time).setVisibility(View.GONE);
            myViewHolder.container.findViewById(R.id.item_left_name).setVisibility(View.GONE);
            TextView name = (TextView) myViewHolder.container.findViewById(R.id.item_right_name_chat);
            name.setText(myName);
            // The avatar is tagged with the sender's terminal id, which the click handler passes
            // as "phone" to the member detail screen.
            avator.setTag(message.getTerminalId());
            avator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String tag = view.getTag().toString();

                    Intent detailIntent = new Intent(context, ChatMemberDetailActivity.class);
                    Bundle detailBundle = new Bundle();
                    detailBundle.putString("phone", tag);
                    detailIntent.putExtras(detailBundle);
                    context.startActivity(detailIntent);
                }
            });
            CommonMethod.setAvatarAuto(context,avator, name,"", message.getTerminalId(), true);
        } else {
            myViewHolder.container.findViewById(R.id.item_left).setVisibility(View.VISIBLE);
            myViewHolder.container.findViewById(R.id.item_left_avatar).setVisibility(View.VISIBLE);
            final ImageView imageView = (ImageView) myViewHolder.container.findViewById(R.id.item_left_avatar);
            myViewHolder.container.findViewById(R.id.item_right).setVisibility(View.GONE);
            myViewHolder.container.findViewById(R.id.item_right_avator).setVisibility(View.INVISIBLE);
            myViewHolder.container.findViewById(R.id.item_right_time).setVisibility(View.GONE);
            myViewHolder.container.findViewById(R.id.item_left_time).setVisibility(View.VISIBLE);
            TextView name = (TextView) myViewHolder.container.findViewById(R.id.item_left_name);
            // Sender names over incoming bubbles are shown only in "multi" group chats.
            if ("multi".equals(context.mGroupType)) {
                name.setVisibility(View.VISIBLE);
            }else{
                name.setVisibility(View.GONE);
            }

            imageView.setTag(message.getTerminalId());
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String tag = view.getTag().toString();

                    Intent detailIntent = new Intent(context, ChatMemberDetailActivity.class);
                    Bundle detailBundle = new Bundle();
                    detailBundle.putString("phone", tag);
                    detailIntent.putExtras(detailBundle);
                    context.startActivity(detailIntent);
                }
            });
            CommonMethod.getAvatorByPhone(context,message.getTerminalId(), null, imageView, name);
        }
    }

    private void getAvatorByPhone(String mPhone, ImageView avatarImageView, TextView name) {
    }

    /**
     * 取文件名的最后一段，去掉其中的目录部分
     * @param name 文件名
     * @return 不含目录的文件名
     */
    private static String localFileName(String name) {
        // Null stays null. Otherwise the method returns the last path segment, so "a/b/c.pdf"
        // gives "c.pdf".
        if (name == null) {
            return null;
        }
        return new File(name).getName();
    }

    /**
     * 展示原图，支持滑动查看
     *
     * @param path      图片路径，云端或本地
     * @param messageId 消息id
     */
    private void showDialog(String path, String messageId) {
        // Queries every image row of the group again on each call, keeping contents and _ids in
        // matching order so that a page index also indexes its _id.
        final List<String> urls = new ArrayList<>();
        final List<String> ids = new ArrayList<>();
        ChatMessageDao dao = ChatMessageDao.getIntance(context);
        Cursor cursor = dao.getGroupImageData(groupId);
        while (cursor.moveToNext()) {
            urls.add(cursor.getString(cursor.getColumnIndex("CONTENT")));
            ids.add(cursor.getString(cursor.getColumnIndex("_id")));
        }
        cursor.close();

        final Dialog dialog = new Dialog(context);
        // requestFeature must run before setContentView, because Android rejects feature requests
        // once content has been added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_avatar_dialog_viewpager);
        ViewPager mViewPager = (ViewPager) dialog.findViewById(R.id.pager);
        mViewPager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // Each page object is the view that instantiateItem added.
                return arg0 == arg1;
            }

            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView((View) object);
            }

            @Override
            public Object instantiateItem(View container, int position) {
                // Each page inflates its own view and adds it to the pager. Tapping the image
                // closes the dialog.
                View v = context.getLayoutInflater().inflate(R.layout.layout_avatar_dialog, null);
                final ImageView image = (ImageView) v.findViewById(R.id.image);
                final String url = urls.get(position);
                if (url.startsWith("http")) {
                    String extension = url.substring(url.lastIndexOf("."));
                    String smallUrl = url + "_300x300." + extension;
                    // The thumbnail is loaded asynchronously and used as the placeholder while the
                    // full image loads. If it cannot be loaded, the shared chat options are used
                    // instead.
                    mImageLoader.loadImage(smallUrl, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap b) {
                            if (b != null) {
                                Drawable drawable = new BitmapDrawable(b);
                                DisplayImageOptions optionsTemp = Options.getChatOptions(drawable);
                                mImageLoader.displayImage(url, image, optionsTemp);
                            } else {
                                mImageLoader.displayImage(url, image, options);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            mImageLoader.displayImage(url, image, options);
                        }
                    });
                } else {
                    ImageLoader.getInstance().displayImage("file://" + url, image);
                }
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                ((ViewPager) container).addView(v);
                return v;
            }

            @Override
            public void restoreState(Parcelable state, ClassLoader loader) {
            }

            @Override
            public Parcelable saveState() {
                return null;
            }

            @Override
            public void startUpdate(View container) {
            }

            @Override
            public void finishUpdate(View container) {
            }
        });

        // The first part of the tag is the _id. A value of "0" is resolved from the message id
        // through ChatMessageDao.
        String _id = path.split(",")[0];
        if ("0".equals(_id)) {
            _id = messageId;
            ChatMessageDao messageDao = ChatMessageDao.getIntance(context);
            _id = String.valueOf(messageDao.get_IdByMessageId(_id));
        }
        // indexOf returns -1 when the _id is not among the queried rows.
        int index = ids.indexOf(_id);
        mViewPager.setCurrentItem(index);
        dialog.show();
        // After show(), the window is stretched to full screen and given a black background.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setBackgroundDrawableResource(R.drawable.black_color);
        window.setAttributes(lp);
    }

    /**
     * Chat display options, used for incoming thumbnails and as the viewer's fallback options.
     */
    DisplayImageOptions options;

    /**
     * Runs the group image query on a new thread and appends to urls and _idToPosition, so both
     * fill in some time after the caller returns.
     */
    private void initData() {
        new Thread() {
            @Override
            public void run() {
                ChatMessageDao dao = ChatMessageDao.getIntance(context);
                Cursor cursor = dao.getGroupImageData(groupId);
                while (cursor.moveToNext()) {
                    urls.add(cursor.getString(cursor.getColumnIndex("CONTENT")));
                    _idToPosition.put(cursor.getString(cursor.getColumnIndex("_id")), _idToPosition.size());
                }
                cursor.close();
            }

        }.start();
    }

    /**
     * Holds the inflated RelativeLayout root; every handler finds its views through container.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;

        public MyViewHolder(RelativeLayout itemView) {
            super(itemView);
            this.container = itemView;
        }
    }
}
