package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

/**
 * 替身服务器 (代替公司的 OTT 群聊服务器 :8080) 的握手, 用户信息, 群组和消息部分. 回复里带 ret (0 成功).
 * 群, 消息和要推送给各号码的事件 ({"E":类型,"D":{...}}) 都存在内存里; 离线事件可用 /1/msg/get?k=channel_key&amp;m=mid 取.
 * 调用者已对 StandInServer 加锁.
 */
class Ott {

	/** 一个群 */
	static class Group {
		String id;
		String name;
		String avatar;
		String admin;
		String accessKey;
		String time;
		Set<String> users = new TreeSet<String>();
		/** 关了消息提醒的成员: 群消息 (chat) 不推给他们, 群事件照推 */
		Set<String> muted = new HashSet<String>();
	}

	private final StandInServer server;
	private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	/** 群消息 (gm_id 递增) */
	private final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
	/** 私聊消息 (pm_id 递增) */
	private final List<Map<String, Object>> privateMessages = new ArrayList<Map<String, Object>>();
	/** 号码 -> 群 -> 删到的 gm_id */
	private final Map<String, Map<String, Integer>> cleared = new HashMap<String, Map<String, Integer>>();
	/** 号码 -> 待推送的事件 {msg, mid, gid} */
	final Map<String, List<Map<String, Object>>> pushes = new HashMap<String, List<Map<String, Object>>>();
	/** 群 ID, gm_id 和 pm_id 取自同一序列, 互不相同 (客户端把它们同存在消息的 ID 列, 建群通知用群 ID) */
	private int nextId = 1;
	/** 推送的 mid 像 gopush 那样取自时间, 与 gm_id/pm_id (客户端同存在消息的 ID 列) 不会相同 */
	private long nextMid = System.currentTimeMillis() * 1000;

	Ott(StandInServer server) {
		this.server = server;
	}

	private static Reply ret(int ret, String message) {
		Map<String, Object> m = StandInServer.map("ret", ret);
		if (message != null) {
			m.put("ret_msg", message);
		}
		return Reply.json(m);
	}

	private static Map<String, Object> ok() {
		return StandInServer.map("ret", 0);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
	}

	Reply answer(Request req) {
		if (req.path.equals("/1/msg/get")) {
			return offlineMessages(req);
		}
		String phone = req.s("terminal_id");
		if (!phone.equals(server.phoneOfToken(req.s("access_token")))) {
			return ret(2000, "access_token 无效");
		}
		switch (req.path) {
		case "/user/hand_shake":
			String channelKey = server.newKey();
			server.channelKeys.put(phone, channelKey);
			Map<String, Object> m = ok();
			m.put("channel_key", channelKey);
			return Reply.json(m);
		case "/user/info":
			return info(req);
		case "/group/create":
			return create(req, phone);
		case "/group/join":
			return join(req, phone);
		case "/group/info":
			return groupInfo(req, phone);
		case "/chat/send_private":
			return sendPrivate(req, phone);
		default:
			break;
		}
		Group g = groups.get(req.s("group_id"));
		if (g == null) {
			return ret(3002, "群组不存在");
		}
		if (!g.users.contains(phone)) {
			return ret(3007, "不在群组中");
		}
		switch (req.path) {
		case "/group/kick":
			return kick(req, phone, g);
		case "/group/add":
			return add(req, phone, g);
		case "/group/edit":
			return edit(req, phone, g);
		case "/group/exit":
			return exit(phone, g);
		case "/group/notify_switch":
			if (req.s("method").equals("off")) {
				g.muted.add(phone);
			} else {
				g.muted.remove(phone);
			}
			return Reply.json(ok());
		case "/group/dissolve":
			return dissolve(phone, g);
		case "/chat/send":
			return send(req, phone, g);
		case "/chat/history":
			return history(req, phone, g);
		case "/chat/delete_history":
			Map<String, Integer> mine = cleared.get(phone);
			if (mine == null) {
				mine = new HashMap<String, Integer>();
				cleared.put(phone, mine);
			}
			mine.put(g.id, StandInServer.parseInt(req.s("gm_id")));
			return Reply.json(ok());
		default:
			return Reply.notFound();
		}
	}

	/** 号码在通讯录里的名字, 没有时就是号码 */
	private String nameOf(String phone) {
		Map<String, String> p = server.data.findPerson(phone);
		return p == null ? phone : p.get("NAME");
	}

	private static List<String> split(String list) {
		List<String> result = new ArrayList<String>();
		for (String s : list.split(",")) {
			if (s.trim().length() > 0 && !result.contains(s.trim())) {
				result.add(s.trim());
			}
		}
		return result;
	}

	/** 把事件排进这些号码 (除 except 外) 的推送队列 */
	void push(Iterable<String> phones, String except, String event, Map<String, Object> d) {
		Map<String, Object> payload = StandInServer.map("E", event);
		payload.put("D", d);
		String msg = Json.write(payload);
		for (String phone : phones) {
			if (phone.equals(except)) {
				continue;
			}
			List<Map<String, Object>> queue = pushes.get(phone);
			if (queue == null) {
				queue = new ArrayList<Map<String, Object>>();
				pushes.put(phone, queue);
			}
			Map<String, Object> item = StandInServer.map("msg", msg);
			item.put("mid", nextMid++);
			item.put("gid", 0);
			queue.add(item);
		}
	}

	/** 离线事件: channel_key 的号码中 mid 大于 m 的 */
	private Reply offlineMessages(Request req) {
		String phone = null;
		for (Map.Entry<String, String> e : server.channelKeys.entrySet()) {
			if (e.getValue().equals(req.s("k"))) {
				phone = e.getKey();
			}
		}
		if (phone == null) {
			return ret(65535, "channel_key 无效");
		}
		long after = StandInServer.parseLong(req.s("m"));
		List<Object> msgs = new ArrayList<Object>();
		List<Map<String, Object>> queue = pushes.get(phone);
		if (queue != null) {
			for (Map<String, Object> item : queue) {
				if ((Long) item.get("mid") > after) {
					msgs.add(item);
				}
			}
		}
		Map<String, Object> data = StandInServer.map("msgs", msgs);
		data.put("pmsgs", new ArrayList<Object>());
		Map<String, Object> m = ok();
		m.put("data", data);
		return Reply.json(m);
	}

	/** 用户信息: 每个号码在各企业里的记录, 通讯录里没有的号码不给 */
	private Reply info(Request req) {
		Map<String, Object> users = new LinkedHashMap<String, Object>();
		for (String number : split(req.s("users"))) {
			List<Object> records = new ArrayList<Object>();
			for (Map<String, String> p : server.data.persons) {
				if (number.equals(p.get("TERMINAL_ID"))) {
					Map<String, Object> r = StandInServer.map("ec_id", p.get("EC_ID"));
					r.put("name", p.get("NAME"));
					r.put("logo", p.get("LOGO").length() > 0 ? req.base() + "/files/" + p.get("LOGO") : "");
					r.put("terminal_id", number);
					records.add(r);
				}
			}
			if (!records.isEmpty()) {
				users.put(number, records);
			}
		}
		Map<String, Object> m = ok();
		m.put("users", users);
		return Reply.json(m);
	}

	private Map<String, Object> groupJson(Group g, String viewer) {
		Map<String, Object> m = ok();
		m.put("group_id", g.id);
		m.put("name", g.name);
		m.put("group_type", "multi");
		m.put("access_key", g.accessKey);
		m.put("is_admin", viewer.equals(g.admin));
		m.put("avatar_url", g.avatar);
		m.put("users", String.join(",", g.users));
		m.put("time", g.time);
		return m;
	}

	private Map<String, Object> joinEvent(Group g, String alert, List<String> joined) {
		Map<String, Object> d = StandInServer.map("alert", alert);
		d.put("group_id", g.id);
		d.put("group_name", g.name);
		d.put("group_avatar", g.avatar);
		d.put("time", g.time);
		d.put("terminal_id", new ArrayList<Object>(joined));
		return d;
	}

	private Reply create(Request req, String phone) {
		List<String> members = split(req.s("members"));
		if (!members.contains(phone)) {
			members.add(phone);
		}
		if (members.size() < 2) {
			return ret(3000, "群成员不足两人");
		}
		if (members.size() > 200) {
			return ret(3008, "群成员超过 200 人");
		}
		Group g = new Group();
		g.id = String.valueOf(nextId++);
		g.name = req.s("name");
		g.avatar = req.s("avatar_url");
		g.admin = phone;
		g.accessKey = server.newKey();
		g.time = now();
		g.users.addAll(members);
		groups.put(g.id, g);
		push(g.users, phone, "group_join", joinEvent(g, nameOf(phone) + "邀请你加入了群聊" + g.name, members));
		return Reply.json(groupJson(g, phone));
	}

	private Reply join(Request req, String phone) {
		for (Group g : groups.values()) {
			if (g.accessKey.equals(req.s("access_key"))) {
				if (g.users.contains(phone)) {
					return ret(3004, "已在群组中");
				}
				if (g.users.size() >= 200) {
					return ret(3003, "群组已满");
				}
				g.users.add(phone);
				List<String> joined = new ArrayList<String>();
				joined.add(phone);
				push(g.users, phone, "group_join", joinEvent(g, nameOf(phone) + "加入了群聊", joined));
				return Reply.json(groupJson(g, phone));
			}
		}
		return ret(3002, "群组不存在");
	}

	/** 群信息: groups 是逗号分开的群 ID; 第一个群的字段放在最外层, 全部放在 groups 里 */
	private Reply groupInfo(Request req, String phone) {
		List<Object> found = new ArrayList<Object>();
		for (String id : split(req.s("groups"))) {
			Group g = groups.get(id);
			if (g != null && g.users.contains(phone)) {
				found.add(groupJson(g, phone));
			}
		}
		if (found.isEmpty()) {
			return ret(3002, "群组不存在");
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> m = new LinkedHashMap<String, Object>((Map<String, Object>) found.get(0));
		m.put("groups", found);
		return Reply.json(m);
	}

	private Reply kick(Request req, String phone, Group g) {
		if (!phone.equals(g.admin)) {
			return ret(3005, "不是群管理员");
		}
		List<String> users = split(req.s("users"));
		for (String user : users) {
			if (user.equals(g.admin)) {
				return ret(3006, "不能踢出管理员");
			}
			if (!g.users.contains(user)) {
				return ret(3007, "不在群组中");
			}
		}
		for (String user : users) {
			for (String member : g.users) {
				Map<String, Object> d = StandInServer.map("alert", nameOf(user) + "被移出了群聊");
				d.put("group_id", g.id);
				d.put("time", now());
				d.put("self", String.valueOf(member.equals(user)));
				d.put("terminal_id", user);
				List<String> one = new ArrayList<String>();
				one.add(member);
				push(one, phone, "group_kick", d);
			}
			g.users.remove(user);
		}
		Map<String, Object> m = ok();
		m.put("users", new ArrayList<Object>(g.users));
		return Reply.json(m);
	}

	private Reply add(Request req, String phone, Group g) {
		List<String> added = new ArrayList<String>();
		for (String user : split(req.s("users"))) {
			if (!g.users.contains(user)) {
				added.add(user);
			}
		}
		if (g.users.size() + added.size() > 200) {
			return ret(3008, "群成员超过 200 人");
		}
		g.users.addAll(added);
		push(g.users, phone, "group_join", joinEvent(g, nameOf(phone) + "邀请新成员加入了群聊", added));
		Map<String, Object> m = ok();
		m.put("users", new ArrayList<Object>(g.users));
		return Reply.json(m);
	}

	private Reply edit(Request req, String phone, Group g) {
		if (req.params.containsKey("name")) {
			g.name = req.s("name");
		}
		if (req.params.containsKey("avatar_url")) {
			g.avatar = req.s("avatar_url");
		}
		Map<String, Object> d = StandInServer.map("alert", nameOf(phone) + "修改了群资料");
		d.put("group_id", g.id);
		d.put("name", g.name);
		d.put("avatar_url", g.avatar);
		d.put("time", now());
		push(g.users, phone, "group_edit", d);
		return Reply.json(ok());
	}

	private Reply exit(String phone, Group g) {
		g.users.remove(phone);
		g.muted.remove(phone);
		if (g.users.isEmpty()) {
			groups.remove(g.id);
		} else if (phone.equals(g.admin)) {
			// 管理员退出后由剩下的第一个成员管理
			g.admin = g.users.iterator().next();
		}
		Map<String, Object> d = StandInServer.map("alert", nameOf(phone) + "退出了群聊");
		d.put("group_id", g.id);
		d.put("time", now());
		d.put("terminal_id", phone);
		push(g.users, phone, "group_exit", d);
		return Reply.json(ok());
	}

	private Reply dissolve(String phone, Group g) {
		if (!phone.equals(g.admin)) {
			return ret(3005, "不是群管理员");
		}
		groups.remove(g.id);
		Map<String, Object> d = StandInServer.map("alert", "群聊" + g.name + "已解散");
		d.put("group_id", g.id);
		d.put("time", now());
		push(g.users, phone, "group_dissolve", d);
		return Reply.json(ok());
	}

	private Reply send(Request req, String phone, Group g) {
		Map<String, Object> d = StandInServer.map("alert", nameOf(phone) + ":" + req.s("content"));
		d.put("content", req.s("content"));
		d.put("created", now());
		int gmId = nextId++;
		d.put("gm_id", String.valueOf(gmId));
		d.put("group_id", g.id);
		d.put("msg_type", req.s("msg_type"));
		d.put("terminal_id", phone);
		messages.add(d);
		g.time = (String) d.get("created");
		Set<String> receivers = new TreeSet<String>(g.users);
		receivers.removeAll(g.muted);
		push(receivers, phone, "chat", d);
		Map<String, Object> m = ok();
		m.put("gm_id", gmId);
		m.put("time", d.get("created"));
		return Reply.json(m);
	}

	private Reply sendPrivate(Request req, String phone) {
		String to = req.s("to_terminal_id");
		if (!server.data.hasPhone(to)) {
			return ret(3007, "对方不在通讯录中");
		}
		Map<String, Object> d = StandInServer.map("alert", nameOf(phone) + ":" + req.s("content"));
		d.put("content", req.s("content"));
		d.put("created", now());
		int pmId = nextId++;
		d.put("pm_id", String.valueOf(pmId));
		d.put("from_terminal_id", phone);
		d.put("msg_type", req.s("msg_type"));
		d.put("to_terminal_id", to);
		privateMessages.add(d);
		List<String> one = new ArrayList<String>();
		one.add(to);
		push(one, phone, "private_chat", d);
		Map<String, Object> m = ok();
		m.put("pm_id", pmId);
		m.put("time", d.get("created"));
		return Reply.json(m);
	}

	/** 群历史消息: gm_id 之前 (gm_id 为空时从最新) 的至多 limit 条, 新的在前, 不含自己删掉的 */
	private Reply history(Request req, String phone, Group g) {
		int before = StandInServer.parseInt(req.s("gm_id"));
		int limit = StandInServer.parseInt(req.s("limit"));
		Map<String, Integer> mine = cleared.get(phone);
		int clearedTo = mine != null && mine.get(g.id) != null ? mine.get(g.id) : 0;
		List<Object> list = new ArrayList<Object>();
		for (int i = messages.size() - 1; i >= 0 && (limit <= 0 || list.size() < limit); i--) {
			Map<String, Object> message = messages.get(i);
			int gmId = StandInServer.parseInt((String) message.get("gm_id"));
			if (message.get("group_id").equals(g.id) && gmId > clearedTo && (before <= 0 || gmId < before)) {
				list.add(message);
			}
		}
		Map<String, Object> m = ok();
		m.put("messages", list);
		return Reply.json(m);
	}
}
