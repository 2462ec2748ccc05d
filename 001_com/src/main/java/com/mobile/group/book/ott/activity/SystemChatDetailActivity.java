/*
 * Looks up the local message named by the "id" extra and puts its stored address into the "url"
 * extra before the parent's onCreate runs. It then marks that message read.
 */
package com.mobile.group.book.ott.activity;

import android.os.Bundle;

import com.mobile.group.book.activity.NewsContentNextActivity;
import com.mobile.group.book.ott.database.ChatMessageDao;
import com.mobile.group.book.ott.types.Message;

/**
 * 新闻消息/系统消息的详情: extra "id" 是本地消息的 _id, 打开该消息的网址 (存在 TERMINAL_ID),
 * 页面与资讯详情相同. 打开后这条消息记为已读.
 */
public class SystemChatDetailActivity extends NewsContentNextActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String id = getIntent().getStringExtra("id");
		ChatMessageDao dao = ChatMessageDao.getIntance(this);
		getIntent().putExtra("url", dao.getUrlById(id));
		Message message = dao.getMessageById(id);
		// The message is marked read only when the looked-up message carries an id.
		if (message.getId() != null) {
			dao.updateReadStatusById(message.getId());
		}
		super.onCreate(savedInstanceState);
	}
}
