package standin;

import cmcc.js.rdc.common.cipher.Crypt_RSA;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 替身服务器: 代替公司的服务器 (登录平台 :8080, 通讯录/资讯平台 :8010, OTT 群聊平台 :8080, 推送 :8090 (见 Push), 上传 :8899, 意见反馈),
 * 只用 JDK (com.sun.net.httpserver). 一个端口答应用用到的所有路径; 应用的设置 groupbook.server=127.0.0.1:端口 把每个地址指到这里.
 * 回复从数据文件 standin-data.txt 和客户端送来的内容算出, 送来的内容 (验证码, 令牌, 分组, 群, 消息, 上传, 反馈 ...) 存在内存里.
 *
 * 启动: java -cp &lt;classes&gt; standin.StandInServer [端口, 默认 8080] [数据文件, 默认 stubs/standin/standin-data.txt]
 * 测试: StandInServer server = StandInServer.start(0); ... server.stop();
 */
public class StandInServer implements HttpHandler {

	public static final String DATA_FILE = "stubs/standin/standin-data.txt";

	/** 两次获取验证码的最小间隔 (毫秒), 与登录页的倒计时相同 */
	static final long SMS_INTERVAL = 60 * 1000L;

	/** 签名用的密钥, 与 ParamUtils 中的占位串相同 */
	static final String AUTH_KEY = "AUTH_KEY_PLACEHOLDER";

	/** 每月网络电话分钟数 */
	static final int VOIP_MINUTES_PER_MONTH = 300;

	final Directory data;
	private final HttpServer server;
	private final ExecutorService executor;
	final Ott ott = new Ott(this);
	final Push push = new Push(this);
	private final SecureRandom random = new SecureRandom();

	/** 号码 -> 最近发出的验证码 */
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	/** 号码 -> 最近发出验证码的时间 */
	private final Map<String, Long> smsTimes = new HashMap<String, Long>();
	/** 号码 -> 最近登录的设备 */
	private final Map<String, String> loginDevices = new HashMap<String, String>();
	/** 号码 -> 选了自动登录的设备 */
	private final Map<String, String> autoLoginDevices = new HashMap<String, String>();
	/** userToken -> 号码 */
	private final Map<String, String> tokens = new HashMap<String, String>();
	/** 号码 -> 握手发出的 channel_key */
	final Map<String, String> channelKeys = new HashMap<String, String>();
	/** 号码 -> 用户的电话分组 (SAVEUSERGROUP / QUERYUSERGROUP) */
	private final Map<String, List<Map<String, Object>>> phoneGroups = new HashMap<String, List<Map<String, Object>>>();
	/** 号码 -> 本月已用的网络电话分钟 */
	private final Map<String, Integer> voipUsed = new HashMap<String, Integer>();
	/** 号码 -> 本月的 yyyyMM (跨月清零用) */
	private final Map<String, String> voipMonth = new HashMap<String, String>();
	/** 文件名 -> 内容: 上传的文件, 头像, 生成的数据包 */
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** 企业 -> 头像版本 (每次 UPDATEUSERLOGO 加 1) */
	private final Map<String, Integer> imageVersions = new HashMap<String, Integer>();
	/** 创建的会议 */
	final List<Map<String, Object>> meetings = new ArrayList<Map<String, Object>>();
	/** 收到的意见反馈 */
	final List<Map<String, Object>> feedbacks = new ArrayList<Map<String, Object>>();
	private int nextId = 1;

	private StandInServer(int port, Directory data) throws IOException {
		this.data = data;
		// The server listens only on the loopback address. Every code, token, group, upload and
		// feedback it receives is kept in the in-memory maps of this object, so all of it is lost
		// when the process stops.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	/** 在本机端口 port (0 = 任一空闲端口) 启动, 用默认数据文件 */
	public static StandInServer start(int port) throws IOException {
		return start(port, new File(DATA_FILE));
	}

	public static StandInServer start(int port, File dataFile) throws IOException {
		return new StandInServer(port, Directory.read(dataFile));
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
		push.stop();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** 应用设置 groupbook.server 的值 */
	public String address() {
		return "127.0.0.1:" + getPort();
	}

	/** 号码最近收到的验证码 (没有短信可发, 测试从这里读) */
	public synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	/** 应用设置 groupbook.sip.key 的值: 本服务器密钥对的另一半 "私钥指数:模数", 用于解密 IMSCHECK 的账号密码 */
	public String sipKey() {
		return data.keyPrivate + ":" + data.keyModulus;
	}

	/** 人员 (T_EC_ADDR 的列名 -> 服务器上的值, 改名片后的也在内); 没有时为 null */
	public synchronized Map<String, String> person(String ecId, String id) {
		Map<String, String> person = data.person(ecId, id);
		return person == null ? null : new LinkedHashMap<String, String>(person);
	}

	/** 收到的意见反馈 (每条是 CommFeedBack 送来的 JSON) */
	public synchronized List<Map<String, Object>> feedbacks() {
		return new ArrayList<Map<String, Object>>(feedbacks);
	}

	/** 设置服务器上的当前版本 (CHECK 据此回答) */
	public synchronized void setVersion(int versionCode, String versionName, String info, boolean force) {
		data.versionCode = versionCode;
		data.versionName = versionName;
		data.versionInfo = info;
		data.versionForce = force;
	}

	/** 推送一条资讯 (数据文件里的 ID) 给每个握手过的号码, 像资讯平台发布新资讯时那样; 没有这条资讯时为 false */
	public synchronized boolean pushNews(String newsId) throws java.text.ParseException {
		return push.news(newsId);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dataFile = new File(args.length > 1 ? args[1] : DATA_FILE);
		StandInServer s = start(port, dataFile);
		System.out.println("[standin] 替身服务器已启动, 应用设置: -Dgroupbook.server=" + s.address()
				+ " -Dgroupbook.sip.key=" + s.sipKey());
	}

	// ---------------------------------------------------------------- 请求与回复

	/** 一个请求: 路径, 参数 (表单, JSON 或查询串), 原始内容 */
	static class Request {
		HttpExchange exchange;
		String path;
		String method;
		byte[] body;
		Map<String, Object> params = new LinkedHashMap<String, Object>();

		String s(String key) {
			Object value = params.get(key);
			return value == null ? "" : String.valueOf(value);
		}

		String header(String name) {
			String value = exchange.getRequestHeaders().getFirst(name);
			return value == null ? "" : value;
		}

		/** 本服务器在请求里的地址, 用于回复中的文件地址 */
		String base() {
			String host = header("Host");
			if (host.length() == 0) {
				host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
			}
			return "http://" + host;
		}
	}

	static class Reply {
		int status = 200;
		String contentType = "application/json; charset=UTF-8";
		byte[] body;
		Map<String, String> headers = new LinkedHashMap<String, String>();

		static Reply json(Map<String, Object> map) {
			Reply r = new Reply();
			r.body = utf8(Json.write(map));
			return r;
		}

		static Reply notFound() {
			Reply r = new Reply();
			r.status = 404;
			r.contentType = "text/plain; charset=UTF-8";
			r.body = utf8("not found");
			return r;
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Request req = read(exchange);
			System.out.println("[standin] " + req.method + " " + req.path + " " + Json.write(req.params));
			synchronized (this) {
				reply = answer(req);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply();
			reply.status = 500;
			reply.contentType = "text/plain; charset=UTF-8";
			reply.body = utf8(String.valueOf(e));
		}
		for (Map.Entry<String, String> h : reply.headers.entrySet()) {
			exchange.getResponseHeaders().add(h.getKey(), h.getValue());
		}
		exchange.getResponseHeaders().add("Content-Type", reply.contentType);
		exchange.sendResponseHeaders(reply.status, reply.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply.body);
		out.close();
	}

	private Request read(HttpExchange exchange) throws IOException {
		Request req = new Request();
		req.exchange = exchange;
		req.method = exchange.getRequestMethod();
		req.path = exchange.getRequestURI().getRawPath();
		req.body = readAll(exchange.getRequestBody());
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			// 应用的 GET 参数值已按 UTF-8 编码 (HttpAsyncTask.webGetUrl, MessageHttpAsyncTask.webGetUrl)
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					req.params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
				}
			}
		}
		String type = req.header("Content-Type");
		String text = new String(req.body, "UTF-8");
		if (req.path.equals("/feedback/report")) {
			// 反馈的内容是 "msg=" 加未编码的 JSON
			if (text.startsWith("msg=")) {
				req.params.put("msg", Json.parse(text.substring(4)));
			}
		} else if (type.startsWith("application/x-www-form-urlencoded")) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					req.params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		} else if (text.trim().startsWith("{")) {
			// 通讯录平台: 正文是一个 JSON 对象, 签名在 sign 头里
			req.params.putAll(Json.parseObject(text));
		}
		return req;
	}

	private Reply answer(Request req) throws Exception {
		String path = req.path;
		switch (path) {
		case "/GABTerminalAccess/api/terminal/verifySms":
			return verifySms(req);
		case "/GABTerminalAccess/api/terminal/login":
			return login(req);
		case "/update/check":
			return check(req);
		case "/user/hand_shake":
		case "/user/info":
		case "/group/create":
		case "/group/info":
		case "/group/join":
		case "/group/kick":
		case "/group/add":
		case "/group/edit":
		case "/group/exit":
		case "/group/notify_switch":
		case "/group/dissolve":
		case "/chat/send":
		case "/chat/send_private":
		case "/chat/history":
		case "/chat/delete_history":
		case "/1/msg/get":
			return ott.answer(req);
		case "/1/server/get":
			return push.serverGet(req);
		case "/getTerminalIdArea":
			return getTerminalIdArea(req);
		case "/upload":
			return upload(req);
		case "/feedback/report":
			return feedback(req);
		default:
			break;
		}
		if (req.method.equals("GET")) {
			return file(req);
		}
		// 其余通讯录/资讯平台的接口都要有效的 userToken
		String phone = tokens.get(req.s("userToken"));
		if (phone == null) {
			return flag("1");
		}
		switch (path) {
		case "/groupTransfer":
			return groupTransfer(req, phone);
		case "/dataTransfer":
			return dataTransfer(req, phone);
		case "/logoTransfer":
			return logoTransfer(req, phone);
		case "/queryUserGroup":
			return queryUserGroup(phone);
		case "/saveUserGroup":
			return saveUserGroup(req, phone);
		case "/imsCheck":
			return imsCheck(req);
		case "/translates":
			return translates(req);
		case "/newGroupList":
			return newGroupList();
		case "/newList":
			return newList(req);
		case "/oneNew":
			return oneNew(req);
		case "/updateUserInfo":
			return updateUserInfo(req, phone);
		case "/updateUserLogo":
			return updateUserLogo(req, phone);
		case "/getVoipTime":
			return voipTime(req, phone, 0);
		case "/saveVoipTime":
			return voipTime(req, phone, parseInt(req.s("useMinute")));
		case "/createMeeting":
			return createMeeting(req, phone);
		default:
			return Reply.notFound();
		}
	}

	// ---------------------------------------------------------------- 登录平台: 回复头 Statuscode

	private Reply statusError(int statuscode) {
		Map<String, Object> exception = new LinkedHashMap<String, Object>();
		exception.put("statuscode", String.valueOf(statuscode));
		Reply r = Reply.json(map("serviceException", exception));
		r.headers.put("Statuscode", String.valueOf(statuscode));
		return r;
	}

	private Reply statusOk(Map<String, Object> body) {
		Reply r = Reply.json(body);
		r.headers.put("Statuscode", "0");
		return r;
	}

	/** authentication 头: timestamp=..;sign=MD5(路径+时间戳+排序后去掉 = 的 key=value 串+密钥); */
	private boolean signValid(Request req) {
		String auth = req.header("authentication");
		String timestamp = between(auth, "timestamp=", ";");
		String sign = between(auth, "sign=", ";");
		List<String> list = new ArrayList<String>();
		for (Map.Entry<String, Object> e : req.params.entrySet()) {
			list.add(e.getKey() + "=" + e.getValue());
		}
		Collections.sort(list);
		StringBuilder sb = new StringBuilder();
		for (String s : list) {
			sb.append(s);
		}
		String total = req.path + timestamp + sb.toString().replace("=", "") + AUTH_KEY;
		return md5(total).equals(sign);
	}

	private Reply verifySms(Request req) {
		if (!signValid(req)) {
			return statusError(1001);
		}
		String phone = req.s("userTel");
		if (!data.hasPhone(phone)) {
			return statusError(2001);
		}
		Long last = smsTimes.get(phone);
		long now = System.currentTimeMillis();
		if (last != null && now - last < SMS_INTERVAL) {
			return statusError(2002);
		}
		// No SMS is sent. The six-digit code (100000 to 999999) is only printed to the console and
		// kept in smsCodes, where tests read it through smsCode.
		String code = String.valueOf(100000 + random.nextInt(900000));
		smsCodes.put(phone, code);
		smsTimes.put(phone, now);
		System.out.println("[standin] 短信验证码 " + phone + ": " + code);
		return statusOk(map("userTel", phone));
	}

	private Reply login(Request req) {
		if (!signValid(req)) {
			return statusError(1001);
		}
		String phone = req.s("userTel");
		String deviceId = req.s("deviceId");
		String nonce = req.s("nonce");
		String credentials = req.s("credentials");
		if (!data.hasPhone(phone)) {
			return statusError(2001);
		}
		if (deviceId.length() == 0) {
			return statusError(2005);
		}
		String code = smsCodes.get(phone);
		boolean valid = code != null && md5(phone + deviceId + nonce + code).equals(credentials);
		// 自动登录: 此前在这台设备上选了自动登录时, 不带验证码也可以
		if (!valid && req.s("isManualLogin").equals("0") && deviceId.equals(autoLoginDevices.get(phone))) {
			valid = md5(phone + deviceId + nonce).equals(credentials);
		}
		if (!valid) {
			return statusError(2003);
		}
		if (req.s("isManualLogin").equals("0")) {
			autoLoginDevices.put(phone, deviceId);
		} else {
			autoLoginDevices.remove(phone);
		}
		// 换了设备登录: 原设备的 ChatService 收到 login 事件后提示下线
		String lastDevice = loginDevices.put(phone, deviceId);
		if (lastDevice != null && !lastDevice.equals(deviceId)) {
			push.login(phone, deviceId);
		}
		String token = newKey();
		tokens.put(token, phone);
		return statusOk(map("userToken", token));
	}

	/** 令牌对应的号码, 没有时为 null */
	String phoneOfToken(String token) {
		return tokens.get(token);
	}

	// ---------------------------------------------------------------- 版本检查 (GET, 不带 flag/ret 的判断)

	private Reply check(Request req) {
		int clientCode = parseInt(req.s("version_code"));
		Map<String, Object> m = map("ret", 0);
		if (data.versionCode > clientCode) {
			m.put("update", true);
			m.put("ignore_push", data.versionIgnorePush);
			m.put("version_code", String.valueOf(data.versionCode));
			m.put("info", data.versionInfo);
			m.put("url", req.base() + "/files/groupbook-" + data.versionName + ".apk");
			m.put("force", data.versionForce);
			m.put("version", data.versionName);
		} else {
			m.put("update", false);
		}
		return Reply.json(m);
	}

	// ---------------------------------------------------------------- 通讯录平台: 回复里带 flag

	private Reply flag(String flag) {
		return Reply.json(map("flag", flag));
	}

	private static Map<String, Object> ok() {
		return map("flag", "0");
	}

	/** 用户所在企业组成的组合标识; 企业组合变了, 客户端就整个重建通讯录 */
	private String groupIdOf(String phone) {
		StringBuilder sb = new StringBuilder("G");
		for (Directory.Company c : data.companiesOf(phone)) {
			sb.append('_').append(c.ecId);
		}
		return sb.toString();
	}

	private Reply groupTransfer(Request req, String phone) {
		List<Object> list = new ArrayList<Object>();
		for (Directory.Company c : data.companiesOf(phone)) {
			Map<String, Object> g = map("ecId", c.ecId);
			g.put("ecName", c.name);
			g.put("ecLogo", req.base() + "/logo/" + c.ecId + ".png");
			g.put("oid", c.oid);
			list.add(g);
		}
		Map<String, Object> m = ok();
		m.put("groupId", groupIdOf(phone));
		m.put("data", list);
		return Reply.json(m);
	}

	/** 客户端送来的 [{ecId, 版本键}] 中某企业的版本, 没有时为 0 */
	private static int clientVersion(Request req, String ecId, String versionKey) {
		Object list = req.params.get("data");
		if (list instanceof List) {
			for (Object o : (List<?>) list) {
				Map<?, ?> item = (Map<?, ?>) o;
				if (ecId.equals(String.valueOf(item.get("ecId")))) {
					return parseInt(String.valueOf(item.get(versionKey)));
				}
			}
		}
		return 0;
	}

	private Reply dataTransfer(Request req, String phone) throws IOException {
		// 分组标识不是用户当前的: flag 3, 客户端清空通讯录后重新 GROUPTRANSFER
		if (!req.s("groupId").equals(groupIdOf(phone))) {
			return flag("3");
		}
		List<Object> list = new ArrayList<Object>();
		for (Directory.Company c : data.companiesOf(phone)) {
			int from = clientVersion(req, c.ecId, "ecVersionId");
			if (from >= c.version) {
				continue;
			}
			String name = c.ecId + "_" + from + "_" + c.version + ".zip";
			byte[] zip = Directory.zip(c.ecId + ".txt", data.packageText(c, from));
			files.put(name, zip);
			Map<String, Object> item = map("dataUrl", req.base() + "/files/" + name);
			item.put("ecVersionId", String.valueOf(c.version));
			item.put("ecId", c.ecId);
			item.put("zipSize", String.valueOf(zip.length));
			list.add(item);
		}
		Map<String, Object> m = ok();
		m.put("data", list);
		return Reply.json(m);
	}

	/** 头像包: 企业内有头像的人员的头像文件, 以 LOGO 地址的文件名放在一个 zip 里 */
	private Reply logoTransfer(Request req, String phone) throws IOException {
		if (!req.s("groupId").equals(groupIdOf(phone))) {
			return flag("3");
		}
		List<Object> list = new ArrayList<Object>();
		for (Directory.Company c : data.companiesOf(phone)) {
			Integer version = imageVersions.get(c.ecId);
			if (version == null || clientVersion(req, c.ecId, "ecImageVersionId") >= version) {
				continue;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes);
			for (Map<String, String> p : data.persons) {
				// LOGO 是头像的地址, 包里的文件以地址的文件名命名 (客户端按 Utils.getFileName(LOGO) 找)
				String logo = p.get("LOGO");
				String file = logo.substring(logo.lastIndexOf('/') + 1);
				if (p.get("EC_ID").equals(c.ecId) && file.length() > 0 && files.containsKey(file)) {
					zip.putNextEntry(new java.util.zip.ZipEntry(file));
					zip.write(files.get(file));
					zip.closeEntry();
				}
			}
			zip.close();
			String name = c.ecId + "_logo_" + version + ".zip";
			files.put(name, bytes.toByteArray());
			Map<String, Object> item = map("ecId", c.ecId);
			item.put("ecImageVersionId", String.valueOf(version));
			item.put("dataImageUrl", req.base() + "/files/" + name);
			item.put("zipSize", String.valueOf(bytes.size()));
			list.add(item);
		}
		Map<String, Object> m = ok();
		m.put("data", list);
		return Reply.json(m);
	}

	private Reply getTerminalIdArea(Request req) {
		Map<String, Object> m = ok();
		m.put("areaFlag", data.sipAccounts.containsKey(req.s("terminalId")) ? 1 : 0);
		return Reply.json(m);
	}

	/** IMS 账号: 用服务器的公钥经 Crypt_RSA 加密, 应用以私钥 (设置 groupbook.sip.key) 解密 */
	private Reply imsCheck(Request req) {
		String terminalId = req.s("terminalId");
		String sipPass = data.sipAccounts.get(terminalId);
		Map<String, Object> m = ok();
		if (sipPass == null) {
			m.put("status", "301");
		} else {
			m.put("status", "200");
			m.put("sipName", Crypt_RSA.encrypt(terminalId, data.keyPublic, data.keyModulus, data.keyLength));
			m.put("sipPass", Crypt_RSA.encrypt(sipPass, data.keyPublic, data.keyModulus, data.keyLength));
		}
		return Reply.json(m);
	}

	/** 号码翻译: 通讯录里有的号码原样给回, 没有的给空串 */
	private Reply translates(Request req) {
		List<Object> list = new ArrayList<Object>();
		Object query = req.params.get("list");
		if (query instanceof List) {
			for (Object o : (List<?>) query) {
				String number = String.valueOf(((Map<?, ?>) o).get("queryTerminalId"));
				list.add(map("terminalId", data.hasPhone(number) ? number : ""));
			}
		}
		Map<String, Object> m = ok();
		m.put("list", list);
		return Reply.json(m);
	}

	private Reply queryUserGroup(String phone) {
		List<Object> gList = new ArrayList<Object>();
		List<Map<String, Object>> groups = phoneGroups.get(phone);
		if (groups != null) {
			gList.addAll(groups);
		}
		Map<String, Object> m = ok();
		m.put("gList", gList);
		return Reply.json(m);
	}

	/** 电话分组: operType 1 新建, 2 删除, 3 加成员, 5 删成员, 6 改名 */
	private Reply saveUserGroup(Request req, String phone) {
		List<Map<String, Object>> groups = phoneGroups.get(phone);
		if (groups == null) {
			groups = new ArrayList<Map<String, Object>>();
			phoneGroups.put(phone, groups);
		}
		String operType = req.s("operType");
		String groupId = req.s("groupId");
		Map<String, Object> group = null;
		for (Map<String, Object> g : groups) {
			if (g.get("groupId").equals(groupId)) {
				group = g;
			}
		}
		if (operType.equals("1")) {
			group = map("groupId", String.valueOf(nextId++));
			group.put("groupName", req.s("groupName"));
			group.put("uList", new ArrayList<Object>());
			groups.add(group);
		} else if (group == null) {
			return flag("5");
		}
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> members = (List<Map<String, Object>>) group.get("uList");
		Object list = req.params.get("list");
		if (operType.equals("2")) {
			groups.remove(group);
		} else if (operType.equals("6")) {
			group.put("groupName", req.s("groupName"));
		} else if ((operType.equals("1") || operType.equals("3") || operType.equals("5")) && list instanceof List) {
			for (Object o : (List<?>) list) {
				Map<?, ?> item = (Map<?, ?>) o;
				String memberPhone = String.valueOf(item.get("phone"));
				Map<String, Object> old = null;
				for (Map<String, Object> member : members) {
					if (member.get("phone").equals(memberPhone)) {
						old = member;
					}
				}
				if (operType.equals("5")) {
					members.remove(old);
				} else if (old == null) {
					Map<String, Object> member = map("id", String.valueOf(nextId++));
					member.put("name", String.valueOf(item.get("name")));
					member.put("oId", String.valueOf(item.get("oId")));
					member.put("phone", memberPhone);
					members.add(member);
				}
			}
		}
		Map<String, Object> m = ok();
		m.put("groupId", group.get("groupId"));
		return Reply.json(m);
	}

	private Reply newGroupList() {
		List<Object> list = new ArrayList<Object>();
		for (Map.Entry<String, String> g : data.newsGroups.entrySet()) {
			Map<String, Object> item = map("newGroupId", g.getKey());
			item.put("newGroupName", g.getValue());
			list.add(item);
		}
		Map<String, Object> m = ok();
		m.put("data", list);
		return Reply.json(m);
	}

	private Map<String, Object> newsItem(Request req, Directory.News n) {
		Map<String, Object> item = map("newId", n.id);
		item.put("newTitle", n.title);
		item.put("newLogo", "");
		item.put("newDesc", n.desc);
		item.put("newTime", n.time);
		item.put("newUrl", req.base() + "/news/" + n.id + ".html");
		return item;
	}

	/** 资讯列表: 频道内时间不晚于 Newstime 的, 新的在前, 最多 pageSize 条 */
	private Reply newList(Request req) {
		String groupId = req.s("newGroupId");
		long before = parseLong(req.s("Newstime"));
		int pageSize = parseInt(req.s("pageSize"));
		List<Directory.News> found = new ArrayList<Directory.News>();
		for (Directory.News n : data.news) {
			if (n.groupId.equals(groupId) && (before == 0 || parseLong(n.time) <= before)) {
				found.add(n);
			}
		}
		Collections.sort(found, (a, b) -> b.time.compareTo(a.time));
		List<Object> list = new ArrayList<Object>();
		for (Directory.News n : found) {
			if (list.size() < pageSize) {
				list.add(newsItem(req, n));
			}
		}
		Map<String, Object> m = ok();
		m.put("data", list);
		return Reply.json(m);
	}

	private Reply oneNew(Request req) {
		for (Directory.News n : data.news) {
			if (n.id.equals(req.s("Newsid"))) {
				Map<String, Object> m = ok();
				m.putAll(newsItem(req, n));
				return Reply.json(m);
			}
		}
		return flag("4");
	}

	/** 改自己的名片: 只能改号码与登录号码相同的人员记录 */
	private Reply updateUserInfo(Request req, String phone) {
		Map<String, String> person = data.person(req.s("ecId"), req.s("userId"));
		if (person == null || !phone.equals(person.get("TERMINAL_ID"))) {
			return flag("6");
		}
		Map<String, String> columns = new LinkedHashMap<String, String>();
		columns.put("NAME", req.s("NAME"));
		columns.put("EMAIL", req.s("EMAIL"));
		columns.put("PHONE1", req.s("PHONE1"));
		columns.put("PHONE2", req.s("PHONE2"));
		columns.put("PHONE3", req.s("PHONE3"));
		columns.put("PHONE4", req.s("PHONE4"));
		columns.put("GENDER", req.s("Gender"));
		columns.put("DUTY", req.s("duty"));
		data.updatePerson(person, columns);
		return Reply.json(ok());
	}

	/** 改自己的头像: 图片存成文件, 人员的 LOGO 列记它的地址, 企业头像版本加 1 */
	private Reply updateUserLogo(Request req, String phone) {
		String ecId = req.s("ecId");
		Map<String, String> person = data.person(ecId, req.s("userId"));
		if (person == null || !phone.equals(person.get("TERMINAL_ID"))) {
			return flag("6");
		}
		byte[] image = Base64.getMimeDecoder().decode(req.s("iStream"));
		Integer version = imageVersions.get(ecId);
		version = version == null ? 1 : version + 1;
		imageVersions.put(ecId, version);
		String name = ecId + "_" + person.get("ID") + "_" + version + "." + req.s("imgType");
		files.put(name, image);
		Map<String, String> columns = new LinkedHashMap<String, String>();
		columns.put("LOGO", req.base() + "/files/" + name);
		data.updatePerson(person, columns);
		Map<String, Object> m = ok();
		m.put("logoPath", req.base() + "/files/" + name);
		return Reply.json(m);
	}

	/** 网络电话时长: 每月 VOIP_MINUTES_PER_MONTH 分钟, SAVEVOIPTIME 记下用掉的 */
	private Reply voipTime(Request req, String phone, int useMinute) {
		// Every number gets the same fixed monthly allowance of VOIP_MINUTES_PER_MONTH minutes,
		// held only in memory. The count resets when the yyyyMM string changes. For example, using
		// 20 of the 300 minutes leaves lastMinute "280". Nothing stops the value from going
		// negative.
		String month = new SimpleDateFormat("yyyyMM", Locale.CHINA).format(new Date());
		if (!month.equals(voipMonth.get(phone))) {
			voipMonth.put(phone, month);
			voipUsed.put(phone, 0);
		}
		voipUsed.put(phone, voipUsed.get(phone) + useMinute);
		Map<String, Object> m = ok();
		m.put("lastMinute", String.valueOf(VOIP_MINUTES_PER_MONTH - voipUsed.get(phone)));
		return Reply.json(m);
	}

	private Reply createMeeting(Request req, String phone) {
		Map<String, Object> meeting = map("meetingId", String.valueOf(nextId++));
		meeting.put("creator", phone);
		meeting.put("userName", req.s("userName"));
		meeting.put("title", req.s("title"));
		List<Object> persons = new ArrayList<Object>();
		for (String p : req.s("persons").split(";")) {
			if (p.length() > 0) {
				persons.add(p);
			}
		}
		meeting.put("persons", persons);
		meetings.add(meeting);
		Map<String, Object> m = ok();
		m.putAll(meeting);
		return Reply.json(m);
	}

	// ---------------------------------------------------------------- 上传, 反馈, 文件

	/** 上传: multipart 的 file 部分存成文件, 回复文件地址; access_token 头要有效 */
	private Reply upload(Request req) throws IOException {
		if (!req.method.equals("POST")) {
			return Reply.json(map("ret", 105));
		}
		if (phoneOfToken(req.header("access_token")) == null) {
			return Reply.json(map("ret", 104));
		}
		String type = req.header("Content-Type");
		int b = type.indexOf("boundary=");
		if (b < 0) {
			return Reply.json(map("ret", 100));
		}
		// httpmime 在 boundary 后面还写 "; charset=..."
		String boundary = "--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim();
		// ISO-8859-1 把每个字节对应一个字符, 便于按分隔线切开
		String body = new String(req.body, "ISO-8859-1");
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0 || part.indexOf("name=\"file\"") < 0 || part.indexOf("name=\"file\"") > headerEnd) {
				continue;
			}
			String headers = part.substring(0, headerEnd);
			String fileName = between(headers, "filename=\"", "\"");
			String content = part.substring(headerEnd + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			if (content.length() == 0) {
				return Reply.json(map("ret", 100));
			}
			String ext = fileName.lastIndexOf('.') >= 0 ? fileName.substring(fileName.lastIndexOf('.')) : "";
			String name = newKey().substring(0, 16) + ext;
			files.put(name, content.getBytes("ISO-8859-1"));
			Map<String, Object> m = map("ret", 0);
			m.put("url", req.base() + "/files/" + name);
			return Reply.json(m);
		}
		return Reply.json(map("ret", 100));
	}

	/** 意见反馈: 存下, flag 非 0 表示收到 */
	@SuppressWarnings("unchecked")
	private Reply feedback(Request req) {
		Object msg = req.params.get("msg");
		if (!(msg instanceof Map)) {
			Map<String, Object> m = map("flag", 0);
			m.put("msg", "反馈内容格式错误");
			return Reply.json(m);
		}
		feedbacks.add((Map<String, Object>) msg);
		Map<String, Object> m = map("flag", 1);
		m.put("msg", "反馈已收到, 谢谢 (第 " + feedbacks.size() + " 条)");
		return Reply.json(m);
	}

	/** GET 的文件: /files/名 (数据包, 头像, 上传), /logo/企业.png, /news/ID.html, 数据文件里的网页 */
	private Reply file(Request req) throws IOException {
		String path = req.path;
		Reply r = new Reply();
		if (path.startsWith("/files/")) {
			String name = path.substring(7);
			// 聊天图片的缩略图以 "原地址_300x300.扩展名" 请求, 给原图
			int thumb = name.indexOf("_300x300.");
			if (thumb > 0 && !files.containsKey(name)) {
				name = name.substring(0, thumb);
			}
			byte[] content = files.get(name);
			if (content == null) {
				return Reply.notFound();
			}
			r.body = content;
			r.contentType = contentType(name);
			return r;
		}
		if (path.startsWith("/logo/") && path.endsWith(".png")) {
			Directory.Company c = data.company(path.substring(6, path.length() - 4));
			if (c == null) {
				return Reply.notFound();
			}
			r.body = Directory.logoPng(c.ecId);
			r.contentType = "image/png";
			return r;
		}
		if (path.startsWith("/news/") && path.endsWith(".html")) {
			String id = path.substring(6, path.length() - 5);
			for (Directory.News n : data.news) {
				if (n.id.equals(id)) {
					return page(n.title, data.newsGroups.get(n.groupId) + " " + n.time + "</p><p>" + n.desc);
				}
			}
		}
		String[] page = data.pages.get(path);
		if (page != null) {
			return page(page[0], page[1]);
		}
		return Reply.notFound();
	}

	private static Reply page(String title, String text) {
		Reply r = new Reply();
		r.contentType = "text/html; charset=UTF-8";
		r.body = utf8("<html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h3>" + title
				+ "</h3><p>" + text + "</p></body></html>");
		return r;
	}

	private static String contentType(String name) {
		if (name.endsWith(".zip")) {
			return "application/zip";
		} else if (name.endsWith(".png")) {
			return "image/png";
		} else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (name.endsWith(".amr")) {
			return "audio/amr";
		}
		return "application/octet-stream";
	}

	// ---------------------------------------------------------------- 小工具

	static Map<String, Object> map(String key, Object value) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(key, value);
		return m;
	}

	String newKey() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** 大写十六进制 MD5, 与 ParamUtils.hashKey 相同 */
	static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String between(String text, String start, String end) {
		int s = text.indexOf(start);
		if (s < 0) {
			return "";
		}
		s += start.length();
		int e = text.indexOf(end, s);
		return e < 0 ? text.substring(s) : text.substring(s, e);
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
