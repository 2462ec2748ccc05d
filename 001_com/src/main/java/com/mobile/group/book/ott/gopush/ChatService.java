/*
 * Keeps one worker thread looping for as long as a channel key exists. On each round with a
 * network it gets a comet address from the web node, pulls the messages after the saved mid, and
 * then holds a TCP subscription until it fails. It sleeps one heartbeat period between rounds.
 * Every push goes through store, which updates the group tables and inserts the message, and then
 * saveMid, which keeps the highest mid per phone number in private preferences. exit() ends the
 * loop by setting the flag, closing the socket and interrupting the thread.
 */
package com.mobile.group.book.ott.gopush;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.mobile.group.book.Preferences;
import com.mobile.group.book.ServerConfig;
import com.mobile.group.book.database.PersonDao;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.MessageHttpAsyncTask;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.ott.activity.DialogActivity;
import com.mobile.group.book.ott.communication.NewsConstant;
import com.mobile.group.book.ott.database.ChatGroupDao;
import com.mobile.group.book.ott.database.ChatMessageDao;
import com.mobile.group.book.ott.interfaces.IPushListener;
import com.mobile.group.book.ott.types.ChatGroup;
import com.mobile.group.book.ott.types.Message;
import com.mobile.group.book.ott.types.PushMessage;
import com.mobile.group.book.utils.CommonMethod;
import com.mobile.group.book.utils.Constants;
import com.mobile.group.book.utils.Log;
import com.mobile.group.book.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送服务: 握手取得 channel_key 后启动, 注销时停止.
 * 先向推送服务器 (NewsConstant.KS_SOCKET_ADDRESS) 的 web 节点要 comet 地址 (/1/server/get) 和离线消息 (/1/msg/get),
 * 再与 comet 保持一条 TCP 长连接: 订阅 sub (channel_key, 最后收到的 mid, 心跳秒数), 每 HEART_BEAT_RATE 发一次心跳 "h".
 * 收到的每条推送 ({msg, mid, gid}) 先存入本地库, 再发广播 ott_online (OTTReceiver 与聊天界面据此刷新或提醒);
 * 连接的状态发 ott_open / ott_close / ott_error. 连接断了隔一个心跳周期重连.
 */
public class ChatService extends Service implements IPushListener {

	private static final String TAG = "ChatService";

	/** 记录每个号码最后收到的推送 mid, 重连与重启后从这里接着收 */
	private static final String MID_PREFERENCES = "chat_service_mid";

	/** comet 地址的协议: 2 为 TCP */
	private static final int PROTOCOL_TCP = 2;

	/**
	 * Volatile because exit() runs on the main thread while the push thread reads the flag.
	 */
	private volatile boolean exit = false;
	/**
	 * Non-null from start until exit(). onStartCommand checks it so a second thread is never
	 * started.
	 */
	private Thread pushThread;
	/**
	 * The socket and stream of the current connection. The push thread sets them, and exit() and
	 * the heartbeat timer use them from other threads.
	 */
	private Socket socket;
	private OutputStream out;
	private Timer heartbeatTimer;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 已在连接时, 再次启动 (每次回到拨号页都会启动) 不做什么
		if (pushThread == null) {
			exit = false;
			pushThread = new Thread(new Runnable() {

				@Override
				public void run() {
					connect();
				}
			}, TAG);
			pushThread.start();
		}
		// START_STICKY makes the system restart a killed service, which runs onStartCommand again
		// and starts a new thread.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		exit();
		super.onDestroy();
	}

	/**
	 * 连接循环: 没有 channel_key (未握手或已注销) 时停止服务
	 */
	private void connect() {
		while (!exit) {
			String key = Preferences.getChannelKey(this);
			// stopSelf leads to onDestroy, which calls exit and ends any later loop round.
			if ("".equals(key)) {
				stopSelf();
				break;
			}
			// Without a network the round is skipped, and the loop only sleeps and checks again.
			if (isNetworkConnected()) {
				try {
					String server = getServer(key);
					getOfflineMessages(key);
					subscribe(server, key);
				} catch (Exception e) {
					// Errors caused by exit() closing the socket are expected during shutdown, so
					// they are not broadcast.
					if (!exit) {
						Log.e(TAG, "推送连接出错: " + e);
						onError(e, e.getMessage());
					}
				}
			}
			try {
				// An interrupt from exit() wakes this sleep and ends the loop.
				Thread.sleep(NewsConstant.HEART_BEAT_RATE);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	/**
	 * web 节点的 GET 请求, 返回回复中的 data; ret 不为 0 时抛出
	 */
	private JSONObject webGet(String path) throws Exception {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, Constants.HTTP_TIME_OUT);
		HttpConnectionParams.setSoTimeout(params, Constants.HTTP_TIME_OUT);
		DefaultHttpClient httpClient = new DefaultHttpClient(params);
		try {
			HttpResponse response = httpClient.execute(new HttpGet("http://" + ServerConfig.url(NewsConstant.KS_SOCKET_ADDRESS) + path));
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
			}
			JSONObject object = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
			// A reply whose ret is not KS_NET_STATE_OK throws an IOException carrying the path,
			// ret and ret_msg. The connect loop catches it and broadcasts ott_error.
			if (object.getInt(NewsConstant.KS_NET_JSON_KEY_RET) != NewsConstant.KS_NET_STATE_OK) {
				throw new IOException(path + " ret=" + object.getInt(NewsConstant.KS_NET_JSON_KEY_RET) + " " + object.optString("ret_msg"));
			}
			return object.getJSONObject(NewsConstant.KS_NET_JSON_KEY_DATA);
		} finally {
			// A new client is built for each request and shut down in finally, even when the
			// request throws.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * @return comet 的地址 "ip:port"
	 */
	private String getServer(String key) throws Exception {
		JSONObject data = webGet("/1/server/get?k=" + key + "&p=" + PROTOCOL_TCP);
		return data.getString(NewsConstant.KS_NET_JSON_KEY_SERVER);
	}

	/**
	 * 取上次收到的 mid 之后的离线消息 (群 msgs 与私人 pmsgs), 按 mid 先后交给 onOfflineMessage
	 */
	private void getOfflineMessages(String key) throws Exception {
		// Only messages after the saved mid are requested, so a number never seen before starts
		// from Constants.KS_MID.
		JSONObject data = webGet("/1/msg/get?k=" + key + "&m=" + getMid());
		ArrayList<PushMessage> list = new ArrayList<PushMessage>();
		addMessages(list, data.optJSONArray(Constants.KS_NET_JSON_KEY_MESSAGES));
		addMessages(list, data.optJSONArray(Constants.KS_NET_JSON_KEY_PMESSAGES));
		// Group and private messages come in two arrays. Merging them and sorting by mid stores
		// them in server order, so mids 7, 5, 9 are handled as 5, 7, 9. The comparator compares
		// the longs instead of subtracting them, so it cannot overflow.
		Collections.sort(list, new Comparator<PushMessage>() {

			@Override
			public int compare(PushMessage lhs, PushMessage rhs) {
				return lhs.getMid() < rhs.getMid() ? -1 : (lhs.getMid() == rhs.getMid() ? 0 : 1);
			}
		});
		if (!list.isEmpty()) {
			onOfflineMessage(list);
		}
	}

	private static void addMessages(List<PushMessage> list, JSONArray array) throws JSONException {
		if (array == null) {
			return;
		}
		for (int i = 0; i < array.length(); i++) {
			list.add(toPushMessage(array.getJSONObject(i)));
		}
	}

	private static PushMessage toPushMessage(JSONObject item) throws JSONException {
		return new PushMessage(item.getString(Constants.KS_NET_JSON_KEY_MESSAGE_MSG),
				item.getLong(Constants.KS_NET_JSON_KEY_MESSAGE_MID),
				item.optInt(Constants.KS_NET_JSON_KEY_MESSAGE_GID, Constants.KS_NET_MESSAGE_PRIVATE_GID));
	}

	/**
	 * 连上 comet 并订阅, 一直读到连接断开. 回复的格式: "$长度\r\n内容\r\n", 内容 "h" 是心跳应答, 其余是一条推送的 JSON;
	 * "-错误" 是服务器拒绝订阅.
	 */
	private void subscribe(String server, String key) throws Exception {
		int colon = server.lastIndexOf(':');
		// Splits at the last colon, so "h:8080" gives host "h" and port 8080, and a host part that
		// itself contains colons stays whole.
		Socket s = new Socket(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
		// 两个心跳周期收不到任何回复即认为连接已断
		s.setSoTimeout((int) (NewsConstant.HEART_BEAT_RATE * 2));
		// Published before the read loop so that exit() on another thread can close it and break a
		// blocked read.
		socket = s;
		out = s.getOutputStream();
		InputStream in = new BufferedInputStream(s.getInputStream());
		boolean open = false;
		try {
			// exit() may have run while the connect was blocking, before there was a socket for it
			// to close, so the flag is checked again.
			if (exit) {
				return;
			}
			// With a heartbeat period of 30000 ms the last argument is "30", the period in
			// seconds. The mid tells comet where to resume.
			write(command("sub", key, String.valueOf(getMid()), String.valueOf(NewsConstant.HEART_BEAT_RATE / 1000)));
			while (!exit) {
				String reply = readReply(in);
				// The first "h" after subscribing counts as acceptance, and only then is ott_open
				// sent and our own heartbeats started. Every later "h" is a reply that keeps the
				// read timeout from firing.
				if ("h".equals(reply)) {
					if (!open) {
						open = true;
						onOpen();
						startHeartbeat();
					}
				} else {
					onOnlineMessage(toPushMessage(new JSONObject(reply)));
				}
			}
		} finally {
			// Runs on every way out, read errors included, so the timer never outlives the socket.
			// ott_close is sent only if ott_open was.
			stopHeartbeat();
			try {
				s.close();
			} catch (IOException e) {
			}
			if (open) {
				onClose();
			}
		}
	}

	/** 一条命令: "*参数个数\r\n" 后每个参数 "$字节数\r\n参数\r\n" */
	private static byte[] command(String... args) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// For example, command("sub", "ab") gives "*2\r\n$3\r\nsub\r\n$2\r\nab\r\n". Lengths count
		// UTF-8 bytes, so non-ASCII arguments are still framed correctly.
		bytes.write(("*" + args.length + "\r\n").getBytes("UTF-8"));
		for (String arg : args) {
			byte[] b = arg.getBytes("UTF-8");
			bytes.write(("$" + b.length + "\r\n").getBytes("UTF-8"));
			bytes.write(b);
			bytes.write("\r\n".getBytes("UTF-8"));
		}
		return bytes.toByteArray();
	}

	/**
	 * Synchronized because the heartbeat timer thread and the push thread write to the same
	 * stream, and without it their frames could interleave.
	 */
	private synchronized void write(byte[] data) throws IOException {
		out.write(data);
		out.flush();
	}

	private static String readReply(InputStream in) throws IOException {
		String line = readLine(in);
		if (line.startsWith("-")) {
			throw new IOException(line.substring(1));
		}
		if (!line.startsWith("$")) {
			throw new IOException("无法识别的回复: " + line);
		}
		// Reads exactly the announced number of bytes, looping because read may return fewer; "$5"
		// reads 5 bytes, and the following "\r\n" line is then consumed. A non-numeric length
		// throws NumberFormatException, which connect reports like any other error.
		byte[] data = new byte[Integer.parseInt(line.substring(1))];
		int read = 0;
		while (read < data.length) {
			int n = in.read(data, read, data.length - read);
			if (n < 0) {
				throw new EOFException();
			}
			read += n;
		}
		readLine(in);
		return new String(data, "UTF-8");
	}

	/** 读到 "\n" 为止的一行, 去掉 "\r\n"; 连接关闭时抛出 EOFException */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		// Reads one byte at a time so nothing past the newline is taken from the stream; any "\r"
		// inside the line is dropped as well.
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				throw new EOFException();
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString("UTF-8");
	}

	private void startHeartbeat() {
		// A daemon timer, so it never keeps the process alive. The first beat comes after one
		// period, then one follows every period.
		heartbeatTimer = new Timer(TAG + "-heartbeat", true);
		heartbeatTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				try {
					write("h\r\n".getBytes("UTF-8"));
				} catch (IOException e) {
					// 读的一方会发现连接已断
					Log.e(TAG, "心跳发送失败: " + e);
				}
			}
		}, NewsConstant.HEART_BEAT_RATE, NewsConstant.HEART_BEAT_RATE);
	}

	private void stopHeartbeat() {
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
	}

	private SharedPreferences getMidPreferences() {
		return getSharedPreferences(MID_PREFERENCES, Context.MODE_PRIVATE);
	}

	private long getMid() {
		// Keyed by phone number, so each number keeps its own position.
		return getMidPreferences().getLong(Preferences.getPhone(this), Constants.KS_MID);
	}

	private void saveMid(long mid) {
		// The saved mid only moves forward: if 10 is saved and 8 arrives, 10 stays, so a replayed
		// or out-of-order push never rewinds it. commit writes synchronously on the push thread.
		if (mid > getMid()) {
			getMidPreferences().edit().putLong(Preferences.getPhone(this), mid).commit();
		}
	}

	// ---------------------------------------------------------------- IPushListener

	@Override
	public void onOpen() {
		sendBroadcast(new Intent("ott_open"));
	}

	@Override
	public void onClose() {
		sendBroadcast(new Intent("ott_close"));
	}

	@Override
	public void onError(Throwable cause, String errorMsg) {
		Intent intent = new Intent("ott_error");
		intent.putExtra("ott_error", errorMsg);
		sendBroadcast(intent);
	}

	/**
	 * 先存入本地库, 再广播 (各界面收到广播后重读库). 已存过的推送 (同一 mid) 不再广播.
	 */
	@Override
	public void onOnlineMessage(PushMessage onlineMessage) {
		// Broadcasts only when store returns true, but the mid is saved either way, so a push that
		// could not be parsed or was already stored is not requested again.
		if (store(onlineMessage)) {
			ArrayList<PushMessage> list = new ArrayList<PushMessage>();
			list.add(onlineMessage);
			Intent intent = new Intent("ott_online");
			intent.putParcelableArrayListExtra("ott_online", list);
			sendBroadcast(intent);
		}
		saveMid(onlineMessage.getMid());
	}

	/**
	 * 离线消息逐条按在线消息处理 (收广播的界面都只看列表的第一条), 最后发一次 ott_offline
	 */
	@Override
	public void onOfflineMessage(ArrayList<PushMessage> offlineMessageList) {
		for (PushMessage message : offlineMessageList) {
			// Each offline message also gets its own ott_online broadcast. One ott_offline then
			// carries the whole sorted list.
			onOnlineMessage(message);
		}
		Intent intent = new Intent("ott_offline");
		intent.putParcelableArrayListExtra("ott_offline", offlineMessageList);
		sendBroadcast(intent);
	}

	@Override
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	@Override
	public void exit() {
		exit = true;
		// A local copy, because the push thread may replace the socket field at any moment.
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
		if (pushThread != null) {
			// The interrupt ends a sleep in connect, while a blocked read is ended by closing the
			// socket above. The thread field is cleared so a later onStartCommand can start a new
			// thread.
			pushThread.interrupt();
			pushThread = null;
		}
	}

	// ---------------------------------------------------------------- 存储

	/**
	 * 把一条推送存入本地库, 并把群的变化 (加入, 改名, 解散, 踢出, 退出) 写到会话表.
	 * @return 是否要广播: 新存下的消息和不存的 update 为 true; 已存过的, 认不出的和 login 为 false
	 */
	private boolean store(PushMessage pushMessage) {
		Message message;
		try {
			message = ParseUtils.parseMessage(pushMessage.getMsg());
		} catch (JSONException e) {
			Log.e(TAG, "推送无法解析: " + pushMessage.getMsg());
			return false;
		}
		String eventType = message.getEventType();
		if (eventType == null) {
			return false;
		}
		ChatGroupDao groupDao = ChatGroupDao.getIntance(this);
		String groupId = message.getGroupId();
		// The server's mid becomes the local message id, so the same push arriving twice maps to
		// the same id.
		message.setId(String.valueOf(pushMessage.getMid()));
		message.setReadStatus(0);
		message.setSendStatus(NewsConstant.MESSAGE_SEND_SUCCESS);
		if (eventType.equals(NewsConstant.MESSAGE_TYPE_CHAT) || eventType.equals(NewsConstant.MESSAGE_TYPE_PRIVATE_CHAT)) {
			// A chat for a conversation that is not stored yet first creates it: a private chat
			// from the local person table, a group chat by fetching the group from the server.
			if (!groupDao.hasExistGroupByGroupId(groupId)) {
				if (eventType.equals(NewsConstant.MESSAGE_TYPE_PRIVATE_CHAT)) {
					// 一对一会话以对方号码为 ID
					ChatGroup chatGroup = new ChatGroup();
					chatGroup.setId(groupId);
					String name = PersonDao.getIntance(this).getNameByTerminalId(groupId);
					// Falls back to the number itself when the person table has no name.
					chatGroup.setName("".equals(name) ? groupId : name);
					chatGroup.setGroupType(NewsConstant.GROUP_TYPE_SINGLE);
					groupDao.createChatGroup(chatGroup);
				} else {
					saveGroupInfo(groupId);
				}
			}
		} else if (eventType.startsWith("group_")) {
			String alert = message.getAlert();
			if (eventType.equals(NewsConstant.MESSAGE_TYPE_GROUP_JOIN)) {
				// 新加入的群或群成员变了: 从服务器取群的全部信息
				saveGroupInfo(groupId);
				groupDao.updateGroupEffectToTrue(groupId);
			} else if (eventType.equals(NewsConstant.MESSAGE_TYPE_GROUP_EDIT)) {
				groupDao.updateNameAndAvator(groupId, message.getContent(), message.getMsgType());
			} else if (eventType.equals(NewsConstant.MESSAGE_TYPE_GROUP_DISSOLVE)) {
				groupDao.updateGroupEffectToFalse(groupId);
			} else if (eventType.equals(NewsConstant.MESSAGE_TYPE_GROUP_KICK) && "true".equals(message.getMsgType())) {
				groupDao.updateGroupEffectToFalse(groupId);
			} else if (eventType.equals(NewsConstant.MESSAGE_TYPE_GROUP_KICK) || eventType.equals(NewsConstant.MESSAGE_TYPE_GROUP_EXIT)) {
				removeUser(groupId, message.getTerminalId());
			}
			// 群的通知在会话里按 msgType 显示提示文字
			message.setMsgType(eventType);
			message.setContent(alert);
		} else if (eventType.equals(NewsConstant.MESSAGE_TYPE_NEWS) || eventType.equals(NewsConstant.MESSAGE_TYPE_SYSMSG)) {
			// 新闻/系统消息各有一个会话, 其 ID 就是它的 _id
			int type = eventType.equals(NewsConstant.MESSAGE_TYPE_NEWS) ? 1 : 2;
			long id = groupDao.isSystemChatExists(type);
			if (id == 0) {
				ChatGroup chatGroup = new ChatGroup();
				chatGroup.setName(type == 1 ? "新闻消息" : "系统消息");
				chatGroup.setGroupType(eventType);
				id = groupDao.createChatGroupReturnId(chatGroup);
				groupDao.updateIdColumn(String.valueOf(id));
			}
			groupId = String.valueOf(id);
			message.setGroupId(groupId);
			// 系统消息列表按 MSG_TYPE 查, 从 EVENT_TYPE 读 logo
			message.setEventType(message.getMsgType());
			message.setMsgType(eventType);
		} else if (eventType.equals(NewsConstant.MESSAGE_TYPE_LOGIN)) {
			// 同一号码在别的设备上登录: 提示后清除本机的登录信息
			if (!Utils.getImei(this).equals(message.getTerminalId())) {
				Intent intent = new Intent(this, DialogActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("alert", message.getAlert());
				startActivity(intent);
			}
			return false;
		} else {
			// update: 不存, 只广播
			return true;
		}
		// 删掉的会话有了新消息时重新显示
		if (groupId != null && groupDao.isNeedToUpdateDeleteFlag(groupId)) {
			groupDao.updateDeleteFlag("0", groupId);
		}
		// -1 means no row was added, and then no broadcast is sent.
		return ChatMessageDao.getIntance(this).insertMessage(message) != -1;
	}

	/**
	 * 用 GROUP_INFO 取群信息, 本地没有的群新建, 有的更新
	 */
	private void saveGroupInfo(String groupId) {
		try {
			// MessageHttpAsyncTask.webGet is called directly on the push thread and returns the
			// response, so the group is saved before the message is stored and broadcast.
			MessageHttpAsyncTask task = new MessageHttpAsyncTask(null, HttpInterface.GROUP_INFO, false, this, null);
			HttpResponse response = task.webGet(ParamUtils.groupInfo(Preferences.getPhone(this), Preferences.getUserToken(this), groupId));
			if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e(TAG, "取群信息失败: " + groupId);
				return;
			}
			String result = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (new JSONObject(result).getInt("ret") != 0) {
				Log.e(TAG, "取群信息失败: " + result);
				return;
			}
			ChatGroup chatGroup = ParseUtils.parseChatGroup(result);
			ChatGroupDao groupDao = ChatGroupDao.getIntance(this);
			if (groupDao.hasExistGroupByGroupId(chatGroup.getId())) {
				groupDao.updateGroupInfo(chatGroup);
			} else {
				groupDao.createChatGroup(chatGroup);
			}
		} catch (Exception e) {
			Log.e(TAG, "取群信息失败: " + e);
		}
	}

	/**
	 * 从群成员中去掉一个号码
	 */
	private void removeUser(String groupId, String user) {
		ChatGroupDao groupDao = ChatGroupDao.getIntance(this);
		Cursor cursor = groupDao.getChatGroupByGroupId(groupId);
		String users = null;
		if (cursor.moveToFirst()) {
			users = cursor.getString(cursor.getColumnIndex("USERS"));
		}
		cursor.close();
		if (users == null || user == null) {
			return;
		}
		StringBuilder builder = new StringBuilder();
		// For example, USERS "a, b,c" with user "b" becomes "a,c". Entries are trimmed, blanks are
		// dropped, and the result goes through CommonMethod.sortString before it is saved.
		for (String item : users.split(",")) {
			if (!item.trim().equals(user) && item.trim().length() > 0) {
				builder.append(builder.length() > 0 ? "," : "").append(item.trim());
			}
		}
		groupDao.updateUsersById(groupId, CommonMethod.sortString(builder.toString()));
	}
}
