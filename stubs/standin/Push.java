package standin;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

/**
 * 替身服务器的推送部分 (代替 gopush 推送服务器): web 节点的 /1/server/get 给出 comet 的地址, comet 是本机的一个 TCP 端口.
 * 客户端在 comet 上订阅: "*4\r\n$3\r\nsub\r\n$n\r\nchannel_key\r\n$n\r\nmid\r\n$n\r\n心跳秒数\r\n";
 * 服务器先答 "$1\r\nh\r\n", 再把该号码推送队列 (Ott 按 channel_key 对应的号码排队) 中 mid 大于所给 mid 的事件
 * 逐条以 "$字节数\r\n{"msg":..,"mid":..,"gid":..}\r\n" 发出, 之后排进来的也随即发出.
 * 客户端每个心跳周期发 "h\r\n", 服务器答 "$1\r\nh\r\n"; 两个周期收不到心跳就断开. channel_key 无效时答 "-错误" 并断开.
 */
class Push {

	/** 查推送队列的间隔 (毫秒) */
	private static final long POLL_INTERVAL = 100;

	private final StandInServer server;
	private ServerSocket comet;
	private final List<Socket> connections = new ArrayList<Socket>();

	Push(StandInServer server) {
		this.server = server;
	}

	/** /1/server/get?k=channel_key&amp;p=协议: comet 的地址, 第一次请求时开启 comet 端口. 调用者已对 StandInServer 加锁. */
	Reply serverGet(Request req) throws IOException {
		if (phoneOfKey(req.s("k")) == null) {
			Map<String, Object> m = StandInServer.map("ret", 65535);
			m.put("ret_msg", "channel_key 无效");
			return Reply.json(m);
		}
		if (comet == null) {
			comet = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			Thread accept = new Thread(new Runnable() {

				@Override
				public void run() {
					accept();
				}
			}, "standin-comet");
			accept.setDaemon(true);
			accept.start();
		}
		Map<String, Object> data = StandInServer.map("server", "127.0.0.1:" + comet.getLocalPort());
		Map<String, Object> m = StandInServer.map("ret", 0);
		m.put("data", data);
		return Reply.json(m);
	}

	/**
	 * 资讯推送: 数据文件里的一条资讯以 news 事件排进每个握手过的号码的推送队列. 调用者已对 StandInServer 加锁.
	 * @return 没有这条资讯时为 false
	 */
	boolean news(String newsId) throws java.text.ParseException {
		for (Directory.News n : server.data.news) {
			if (n.id.equals(newsId)) {
				Map<String, Object> d = StandInServer.map("news_id", n.id);
				d.put("news_title", n.title);
				d.put("news_logo", "");
				d.put("news_desc", n.desc);
				d.put("news_url", "http://" + server.address() + "/news/" + n.id + ".html");
				d.put("time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA)
						.format(new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.CHINA).parse(n.time)));
				// 通知栏的提示文字
				d.put("alert", n.title);
				server.ott.push(new ArrayList<String>(server.channelKeys.keySet()), null, "news", d);
				return true;
			}
		}
		return false;
	}

	/** 号码在设备 deviceId 上登录了: login 事件排进该号码的推送队列, 其它设备上的客户端据此下线. 调用者已对 StandInServer 加锁. */
	void login(String phone, String deviceId) {
		Map<String, Object> d = StandInServer.map("device_id", deviceId);
		d.put("time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA).format(new java.util.Date()));
		d.put("alert", "您的账号已在另一台设备上登录");
		server.ott.push(java.util.Collections.singletonList(phone), null, "login", d);
	}

	/** StandInServer.stop 时关掉 comet 端口和所有连接 */
	void stop() {
		synchronized (server) {
			try {
				if (comet != null) {
					comet.close();
				}
				for (Socket s : connections) {
					s.close();
				}
			} catch (IOException e) {
				// 关闭时的错误不用处理
			}
		}
	}

	/** 握手发给号码的 channel_key 对应的号码, 没有时为 null. 调用者已对 StandInServer 加锁. */
	private String phoneOfKey(String key) {
		for (Map.Entry<String, String> e : server.channelKeys.entrySet()) {
			if (e.getValue().equals(key)) {
				return e.getKey();
			}
		}
		return null;
	}

	private void accept() {
		while (true) {
			final Socket socket;
			try {
				socket = comet.accept();
			} catch (IOException e) {
				return;
			}
			synchronized (server) {
				connections.add(socket);
			}
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						serve(socket);
					} catch (IOException e) {
						System.out.println("[standin] comet 连接断开: " + e);
					} finally {
						synchronized (server) {
							connections.remove(socket);
						}
						try {
							socket.close();
						} catch (IOException e) {
							// 已关闭
						}
					}
				}
			}, "standin-comet-connection");
			t.setDaemon(true);
			t.start();
		}
	}

	/** 一条 comet 连接: 读订阅, 然后在发推送与收心跳之间轮流 */
	private void serve(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		List<String> command = readCommand(in);
		String phone;
		synchronized (server) {
			phone = command.size() == 4 && command.get(0).equals("sub") ? phoneOfKey(command.get(1)) : null;
		}
		if (phone == null) {
			out.write(StandInServer.utf8("-无效的订阅\r\n"));
			out.flush();
			return;
		}
		long mid = StandInServer.parseLong(command.get(2));
		long heartbeat = Math.max(1, StandInServer.parseLong(command.get(3))) * 1000;
		System.out.println("[standin] comet 订阅 " + phone + " mid>" + mid);
		write(out, "h");
		socket.setSoTimeout((int) POLL_INTERVAL);
		long lastHeartbeat = System.currentTimeMillis();
		StringBuilder line = new StringBuilder();
		while (true) {
			for (Map<String, Object> item : queued(phone, mid)) {
				write(out, Json.write(item));
				mid = (Long) item.get("mid");
			}
			try {
				int c = in.read();
				if (c < 0) {
					return;
				}
				if (c == '\n') {
					if (line.toString().trim().equals("h")) {
						lastHeartbeat = System.currentTimeMillis();
						write(out, "h");
					}
					line.setLength(0);
				} else {
					line.append((char) c);
				}
			} catch (SocketTimeoutException e) {
				// 没有收到什么, 接着查队列
			}
			if (System.currentTimeMillis() - lastHeartbeat > 2 * heartbeat) {
				System.out.println("[standin] comet 心跳超时 " + phone);
				return;
			}
		}
	}

	/** 号码的推送队列中 mid 大于 after 的事件 */
	private List<Map<String, Object>> queued(String phone, long after) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		synchronized (server) {
			List<Map<String, Object>> queue = server.ott.pushes.get(phone);
			if (queue != null) {
				for (Map<String, Object> item : queue) {
					if ((Long) item.get("mid") > after) {
						result.add(item);
					}
				}
			}
		}
		return result;
	}

	private static void write(OutputStream out, String payload) throws IOException {
		byte[] data = StandInServer.utf8(payload);
		out.write(StandInServer.utf8("$" + data.length + "\r\n"));
		out.write(data);
		out.write(StandInServer.utf8("\r\n"));
		out.flush();
	}

	/** 读一条命令 "*个数\r\n" 加每个参数 "$字节数\r\n参数\r\n" */
	private static List<String> readCommand(InputStream in) throws IOException {
		List<String> args = new ArrayList<String>();
		String head = readLine(in);
		if (!head.startsWith("*")) {
			return args;
		}
		int count = StandInServer.parseInt(head.substring(1));
		for (int i = 0; i < count; i++) {
			String size = readLine(in);
			if (!size.startsWith("$")) {
				return args;
			}
			byte[] data = new byte[StandInServer.parseInt(size.substring(1))];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					throw new EOFException();
				}
				read += n;
			}
			readLine(in);
			args.add(new String(data, "UTF-8"));
		}
		return args;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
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
}
