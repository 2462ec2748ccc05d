/*
 * Turns JSON strings from the server and the push channel into app objects: login tokens, news
 * channels and items, address-book groups with their members, chat groups, user info and push
 * messages. Each method is static and independent and builds fresh objects, so callers can use
 * them in any order. The list parsers walk a top-level array and map each element's keys onto
 * setters. parseMessage branches on an event type and reuses the same Message fields with a
 * different meaning per event. Missing keys read with get methods throw JSONException to the
 * caller, while keys read with opt methods fall back to empty strings.
 */
package com.mobile.group.book.http;

import com.mobile.group.book.bean.Channel;
import com.mobile.group.book.bean.NewsEntity;
import com.mobile.group.book.ott.tools.PhoneGroup;
import com.mobile.group.book.ott.tools.PhoneGroupMember;
import com.mobile.group.book.ott.types.ChatGroup;
import com.mobile.group.book.ott.types.Member;
import com.mobile.group.book.ott.types.Message;
import com.mobile.group.book.utils.CommonMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseUtils {

	/**
	 * 登陆解析
	 */
	public static final String parseLogin(String result) throws JSONException {
		// optString returns an empty string rather than throwing when userToken is absent;
		// malformed JSON still throws.
		JSONObject data = new JSONObject(result);
		String userToken = data.optString("userToken");
		return userToken;
	}

	/**
	 * 咨询频道解析
	 */
	public static List<Channel> parseNewsGroup(String result)
			throws JSONException {
		// getJSONArray throws JSONException when data is missing or is not an array, so an absent
		// list fails the whole parse instead of giving an empty list.
		JSONArray data = new JSONObject(result).getJSONArray("data");
		List<Channel> channelList = new ArrayList<Channel>();
		Channel channel;
		for (int i = 0; i < data.length(); i++) {
			JSONObject child = data.optJSONObject(i);
			channel = new Channel();
			channel.setChannelId(child.optString("newGroupId"));// 频道Id
			String channelName = child.optString("newGroupName");
			channel.setChannelName(channelName);// 频道名称
			// Position is the element's index in the server array, so channel order follows
			// response order.
			channel.setPosition(i);// 频道位置
			channelList.add(channel);
		}
		return channelList;
	}

	/**
	 * 咨询内容列表解析
	 */
	public static List<NewsEntity> parseNewsEntity(String result)
			throws JSONException {
		List<NewsEntity> newsList = new ArrayList<NewsEntity>();
		// Each field below is read with optString and defaults to an empty string when its key is
		// missing.
		JSONArray data = new JSONObject(result).getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			JSONObject child = data.optJSONObject(i);
			NewsEntity news = new NewsEntity();
			news.setNewId(child.optString("newId"));
			news.setNewDesc(child.optString("newDesc"));
			news.setNewLogo(child.optString("newLogo"));
			news.setNewTime(child.optString("newTime"));
			news.setNewTitle(child.optString("newTitle"));
			news.setNewUrl(child.optString("newUrl"));
			newsList.add(news);
		}
		return newsList;
	}

	/**
	 * 通讯录解析
	 */
	public static List<PhoneGroup> parsePhoneGroup(String data)
			throws JSONException {
		// Unlike the news parsers, every key here is read with a get method, so one missing
		// groupId, groupName, uList or member field aborts the whole address book with
		// JSONException.
		JSONArray gList = new JSONObject(data).getJSONArray("gList");
		List<PhoneGroup> phoneGroupList = new ArrayList<PhoneGroup>();
		for (int i = 0; i < gList.length(); i++) {
			PhoneGroup pg = new PhoneGroup();
			JSONObject jo = gList.optJSONObject(i);
			String groupId = jo.getString("groupId");
			pg.setGroupId(groupId);
			pg.setGroupName(jo.getString("groupName"));
			JSONArray uList = jo.getJSONArray("uList");
			List<PhoneGroupMember> Members = new ArrayList<PhoneGroupMember>();
			for (int j = 0; j < uList.length(); j++) {
				PhoneGroupMember pgm = new PhoneGroupMember();
				JSONObject obj = uList.getJSONObject(j);
				pgm.setId(obj.getString("id"));
				pgm.setName(obj.getString("name"));
				pgm.setOid(obj.getString("oId"));
				pgm.setPhone(obj.getString("phone"));
				Members.add(pgm);
			}
			pg.setuList(Members);
			phoneGroupList.add(pg);
		}
		return phoneGroupList;
	}

	/**
	 * 获取或创建群组解析
	 */
	public static ChatGroup parseChatGroup(String result) throws JSONException {
		JSONObject object = new JSONObject(result);
		ChatGroup chatGroup = new ChatGroup();
		// All six fields are required; any missing key throws JSONException before the group is
		// returned.
		chatGroup.setAccessKey(object.getString("access_key"));// 群组密钥
		chatGroup.setAdmin(object.getBoolean("is_admin"));// 是否是管理员
		chatGroup.setAvatarUrl(object.getString("avatar_url"));// 群组头像地址
		chatGroup.setGroupType(object.getString("group_type"));// 群组类型
		chatGroup.setId(object.getString("group_id"));// 群组id
		chatGroup.setName(object.getString("name"));// 群组名字
		/** 去掉成员列表首尾字符及多余的双引号 */
		String users = object.getString("users");// 群组成员列表
		// When users arrives as a JSON array, getString returns its text form. For example
		// ["a","b"] becomes "a","b" once the first and last characters are dropped, then a,b once
		// the quotes are removed. A value without quotes is kept as it is.
		if (users.indexOf("\"") != -1) {
			users = users.substring(1, users.length() - 1).replaceAll("\"", "");
		}
		users = CommonMethod.sortString(users);
		chatGroup.setUsers(users);
		// time is optional; without it lastMessageCreated is left at the ChatGroup default.
		if (object.has("time")) {// 最后一条消息的时间
			chatGroup.setLastMessageCreated(object.getString("time"));
		}
		return chatGroup;
	}

	/**
	 * 获取用户信息解析
	 */
	public static Member parseUserInfo(String result) throws JSONException {
		JSONObject object = new JSONObject(result);
		Member member = new Member();
		member.setEcId(object.getString("ec_id"));// 市场Id
		member.setEcName(object.getString("name"));// 市场名字
		member.setLogo(object.getString("logo"));// 市场头像
		member.setTerminalId(object.getString("terminal_id"));// 用户Id
		return member;
	}

	/**
	 * 消息解析
	 */
	public static Message parseMessage(String result) throws JSONException {
		Message message = new Message();
		JSONObject o = new JSONObject(result);
		// Push payloads are an envelope with the event type under E and the event data under D;
		// both must be present, or JSONException is thrown before any branch runs.
		String eventType = o.getString("E");
		JSONObject data = o.getJSONObject("D");
		// Each branch fills the same Message fields with different meanings, so consumers must
		// read content, msgType, gmId and terminalId according to eventType. An unrecognized E
		// matches no branch and returns a Message with no fields set, not even eventType.
		if (eventType.equals("chat")) {
			// 聊天消息
			message.setAlert(data.getString("alert"));
			message.setContent(data.getString("content"));
			message.setCreated(data.getString("created"));
			message.setGmId(data.getString("gm_id"));
			message.setGroupId(data.getString("group_id"));
			message.setEventType(eventType);
			message.setMsgType(data.getString("msg_type"));
			message.setTerminalId(data.getString("terminal_id"));
		} else if (eventType.equals("private_chat")) {
			// 私聊
			message.setAlert(data.getString("alert"));
			message.setContent(data.getString("content"));
			message.setCreated(data.getString("created"));
			// Private chats carry pm_id and from_terminal_id; the id goes into gmId, and the
			// sender's terminal id fills both groupId and terminalId.
			message.setGmId(data.getString("pm_id"));
			message.setGroupId(data.getString("from_terminal_id"));
			message.setEventType(eventType);
			message.setMsgType(data.getString("msg_type"));
			message.setTerminalId(data.getString("from_terminal_id"));
		} else if (eventType.equals("group_join")) {
			// 群聊参与
			message.setEventType(eventType);
			message.setAlert(data.getString("alert"));// 提示
			message.setGroupId(data.getString("group_id"));// 群组ID
			if (data.has("group_name")) {
				// The optional group name and avatar go into content and msgType; when they are
				// absent, those fields stay unset.
				message.setContent(data.getString("group_name"));// 群组名称
			}
			if (data.has("group_avatar")) {
				message.setMsgType(data.getString("group_avatar"));// 群组头像
			}
			message.setCreated(data.getString("time"));// 消息生成时间
			if (data.has("terminal_id")) {// 参与人
				String terminalId = "";
				try {
					// terminal_id may be an array of participants or a single value. An array is
					// joined with commas: ["t1","t2"] builds ",t1,t2", and substring(1) drops the
					// leading comma to give t1,t2. An empty array leaves an empty string. A
					// non-array value makes getJSONArray throw, and the catch reads it as one
					// string.
					JSONArray terminalIds = data.getJSONArray("terminal_id");
					if (terminalIds.length() > 0) {
						for (int g = 0; g < terminalIds.length(); g++) {
							terminalId += ",";
							terminalId += terminalIds.getString(g);
						}
						terminalId = terminalId.substring(1);
					}
				} catch (JSONException e) {
					// 不是数组时按单个参与人处理
					terminalId = data.getString("terminal_id");
				}
				message.setTerminalId(terminalId);
			}
		} else if (eventType.equals("group_edit")) {
			// 群聊管理 编辑
			message.setEventType(eventType);
			message.setAlert(data.getString("alert"));
			message.setGroupId(data.getString("group_id"));
			message.setContent(data.getString("name"));// 更新之后的群组名称
			message.setMsgType(data.getString("avatar_url"));// 更新之后的群组头像
			message.setCreated(data.getString("time"));
		} else if (eventType.equals("group_dissolve")) {
			// 群聊解散
			message.setEventType(eventType);
			message.setAlert(data.getString("alert"));
			message.setGroupId(data.getString("group_id"));
			message.setCreated(data.getString("time"));
		} else if (eventType.equals("group_kick")) {
			// 踢出群聊
			message.setEventType(eventType);
			message.setAlert(data.getString("alert"));
			message.setGroupId(data.getString("group_id"));
			message.setCreated(data.getString("time"));
			// self is stored in msgType as a string, not parsed as a boolean.
			message.setMsgType(data.getString("self"));// 是否是自己被踢
			message.setTerminalId(data.getString("terminal_id"));// 被踢者ID
		} else if (eventType.equals("group_exit")) {
			// 群聊退出
			message.setEventType(eventType);
			message.setAlert(data.getString("alert"));
			message.setGroupId(data.getString("group_id"));
			message.setCreated(data.getString("time"));
			message.setTerminalId(data.getString("terminal_id"));// 退出者用户Id
		} else if (eventType.equals("login")) {
			// 登陆
			message.setEventType(eventType);
			message.setAlert(data.getString("alert"));
			message.setCreated(data.getString("time"));
			message.setTerminalId(data.getString("device_id"));// 登陆设备ID
		} else if (eventType.equals("update")) {
			// 更新
			message.setEventType(eventType);
			// The whole D object is kept as JSON text in alert, so the receiver can read any
			// update field from it; ignore_push is required.
			message.setAlert(data.toString());
			message.setContent(data.getString("ignore_push"));
		} else if (eventType.equals("news")) {
			// 推送资讯
			message.setGmId(data.getString("news_id"));// 资讯Id
			message.setAlert(data.getString("news_title"));// 资讯标题
			message.setMsgType(data.getString("news_logo"));// 资讯Logo地址
			message.setContent(data.getString("news_desc"));// 资讯描述
			message.setTerminalId(data.getString("news_url"));// 资讯URL地址
			message.setCreated(data.getString("time"));// 资讯生成时间
			message.setEventType(eventType);
		} else if (eventType.equals("sysmsg")) {
			message.setGmId(data.getString("sysmsg_id"));// 系统消息id
			message.setAlert(data.getString("sysmsg_title"));// 系统消息标题
			message.setMsgType(data.getString("sysmsg_logo"));// 系统消息Logo地址
			message.setContent(data.getString("sysmsg_desc"));// 系统消息描述
			message.setTerminalId(data.getString("sysmsg_url"));// 系统消息URL地址
			message.setCreated(data.getString("time"));// 系统消息生成时间
			message.setEventType(eventType);
		}
		return message;
	}
}
