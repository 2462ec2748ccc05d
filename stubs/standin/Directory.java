package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * 替身服务器 (代替公司的服务器) 的数据: 从数据文件 standin-data.txt 读出企业, 部门, 人员, 版本, 密钥, IMS 账号和资讯,
 * 在内存里保存客户端送来的改动, 并据此生成通讯录数据包.
 */
public class Directory {

	/** 企业 */
	public static class Company {
		public String ecId;
		public String name;
		public int oid;
		/** 当前数据版本, 每次人员改动加 1 */
		public int version;
		/** 文件里的初始版本: 客户端版本比它旧时发全量数据包 */
		public int baseVersion;
		/** 每个版本改动过的人员 ID (版本号 -> 人员 ID) */
		public Map<Integer, String> changes = new LinkedHashMap<Integer, String>();
	}

	/** 资讯 */
	public static class News {
		public String groupId;
		public String id;
		public String time;
		public String title;
		public String desc;
	}

	public final List<Company> companies = new ArrayList<Company>();
	/** 部门: T_EC_DEPT 的列 -> 值 */
	public final List<Map<String, String>> depts = new ArrayList<Map<String, String>>();
	/** 人员: T_EC_ADDR 的列 -> 值 */
	public final List<Map<String, String>> persons = new ArrayList<Map<String, String>>();
	/** 开通 IMS 的号码 -> SIP 密码 */
	public final Map<String, String> sipAccounts = new LinkedHashMap<String, String>();
	/** 资讯频道 ID -> 名称 */
	public final Map<String, String> newsGroups = new LinkedHashMap<String, String>();
	public final List<News> news = new ArrayList<News>();
	/** 网页: 路径 -> {标题, 正文} */
	public final Map<String, String[]> pages = new LinkedHashMap<String, String[]>();

	public int versionCode;
	public String versionName;
	public String versionInfo;
	public boolean versionForce;
	public boolean versionIgnorePush;

	/** RSA 密钥对: 公钥指数 (加密用), 私钥指数 (给应用解密), 模数 */
	public String keyPublic;
	public String keyPrivate;
	public String keyModulus;
	public int keyLength;

	public static Directory read(File file) throws IOException {
		Directory d = new Directory();
		for (String line : Files.readAllLines(file.toPath(), Charset.forName("UTF-8"))) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			String kind = f[0];
			if (kind.equals("version")) {
				d.versionCode = Integer.parseInt(f[1]);
				d.versionName = f[2];
				d.versionInfo = f[3];
				d.versionForce = Boolean.parseBoolean(f[4]);
				d.versionIgnorePush = Boolean.parseBoolean(f[5]);
			} else if (kind.equals("key")) {
				d.keyPublic = f[1];
				d.keyPrivate = f[2];
				d.keyModulus = f[3];
				d.keyLength = Integer.parseInt(f[4]);
			} else if (kind.equals("company")) {
				Company c = new Company();
				c.ecId = f[1];
				c.name = f[2];
				c.oid = Integer.parseInt(f[3]);
				c.version = Integer.parseInt(f[4]);
				c.baseVersion = c.version;
				d.companies.add(c);
			} else if (kind.equals("dept")) {
				Map<String, String> dept = new LinkedHashMap<String, String>();
				dept.put("ID", f[2]);
				dept.put("EC_ID", f[1]);
				dept.put("PPDPT_ID", f[3]);
				dept.put("DEPT_NAME", f[4]);
				dept.put("SORT_NUMBER", f[5]);
				d.depts.add(dept);
			} else if (kind.equals("person")) {
				Map<String, String> p = new LinkedHashMap<String, String>();
				p.put("ID", f[2]);
				p.put("EC_ID", f[1]);
				p.put("DEPT_ID", f[3]);
				p.put("NAME", f[4]);
				p.put("GENDER", f[5]);
				p.put("DUTY", f[6]);
				p.put("TERMINAL_ID", f[7]);
				p.put("PHONE1", f[8]);
				p.put("PHONE2", "");
				p.put("PHONE3", "");
				p.put("PHONE4", "");
				p.put("EMAIL", f[9]);
				p.put("SORT_NUMBER", f[10]);
				p.put("LOGO", "");
				p.put("IS_BE_OPEN", "1");
				// 目录包里每个人员都带全部号码列, 网号和隐藏标志, 没有的为 "" (应用读短号和绑定本人的 V_ID 时不判空, 按号码搜索时比较隐藏标志)
				p.put("V_TERMINAL_ID", f[11]);
				p.put("V_ID", f[12]);
				p.put("VIP_TERMINAL_ID", "");
				p.put("VIP_ID", "");
				for (String hidden : new String[] { "DUTY", "TERMINAL", "EC_PHONE", "EMAIL", "PHONE1", "PHONE2", "PHONE3", "PHONE4" }) {
					p.put("IS_" + hidden + "_HIDDEN", "0");
				}
				d.persons.add(p);
			} else if (kind.equals("sip")) {
				d.sipAccounts.put(f[1], f[2]);
			} else if (kind.equals("newsgroup")) {
				d.newsGroups.put(f[1], f[2]);
			} else if (kind.equals("news")) {
				News n = new News();
				n.groupId = f[1];
				n.id = f[2];
				n.time = f[3];
				n.title = f[4];
				n.desc = f[5];
				d.news.add(n);
			} else if (kind.equals("page")) {
				d.pages.put(f[1], new String[] { f[2], f[3] });
			}
		}
		return d;
	}

	public Company company(String ecId) {
		for (Company c : companies) {
			if (c.ecId.equals(ecId)) {
				return c;
			}
		}
		return null;
	}

	/** 号码所在的企业 (按 EC_OID 排序) */
	public List<Company> companiesOf(String phone) {
		List<Company> list = new ArrayList<Company>();
		for (Company c : companies) {
			for (Map<String, String> p : persons) {
				if (p.get("EC_ID").equals(c.ecId) && phone.equals(p.get("TERMINAL_ID"))) {
					list.add(c);
					break;
				}
			}
		}
		return list;
	}

	public boolean hasPhone(String phone) {
		return findPerson(phone) != null;
	}

	/** 号码对应的第一条人员记录 */
	public Map<String, String> findPerson(String phone) {
		for (Map<String, String> p : persons) {
			if (phone.equals(p.get("TERMINAL_ID"))) {
				return p;
			}
		}
		return null;
	}

	public Map<String, String> person(String ecId, String id) {
		for (Map<String, String> p : persons) {
			if (p.get("EC_ID").equals(ecId) && p.get("ID").equals(id)) {
				return p;
			}
		}
		return null;
	}

	/** 改人员的列, 企业数据版本加 1 并记下改动 */
	public synchronized void updatePerson(Map<String, String> person, Map<String, String> columns) {
		person.putAll(columns);
		Company c = company(person.get("EC_ID"));
		c.version++;
		c.changes.put(c.version, person.get("ID"));
	}

	/**
	 * 从客户端的版本 fromVersion 到当前版本的数据包文本 (ContactsDao.readFileExeSQL 读的行格式).
	 * 客户端没有数据或版本早于文件里的版本时, 先删后插全部部门和人员; 否则只给改过的人员的 U 行.
	 */
	public synchronized String packageText(Company c, int fromVersion) {
		StringBuilder sb = new StringBuilder();
		if (fromVersion <= 0 || fromVersion < c.baseVersion) {
			sb.append("D|T_EC_DEPT|EC_ID=").append(c.ecId).append("\r\n");
			sb.append("D|T_EC_ADDR|EC_ID=").append(c.ecId).append("\r\n");
			for (Map<String, String> dept : depts) {
				if (!dept.get("EC_ID").equals(c.ecId)) {
					continue;
				}
				sb.append("I|T_EC_DEPT");
				appendColumns(sb, dept);
				sb.append("|DCOUNT=").append(childCount(dept.get("ID")));
				sb.append("|PCOUNT=").append(personCount(c.ecId, dept.get("ID")));
				sb.append("\r\n");
			}
			for (Map<String, String> p : persons) {
				if (p.get("EC_ID").equals(c.ecId)) {
					sb.append("I|T_EC_ADDR");
					appendColumns(sb, p);
					sb.append("\r\n");
				}
			}
		} else {
			List<String> done = new ArrayList<String>();
			for (Map.Entry<Integer, String> change : c.changes.entrySet()) {
				if (change.getKey() > fromVersion && !done.contains(change.getValue())) {
					done.add(change.getValue());
					Map<String, String> p = person(c.ecId, change.getValue());
					sb.append("U|T_EC_ADDR|ID=").append(p.get("ID"));
					for (Map.Entry<String, String> column : p.entrySet()) {
						if (!column.getKey().equals("ID")) {
							sb.append('|').append(column.getKey()).append('=').append(value(column));
						}
					}
					sb.append("\r\n");
				}
			}
		}
		return sb.toString();
	}

	private static void appendColumns(StringBuilder sb, Map<String, String> row) {
		for (Map.Entry<String, String> column : row.entrySet()) {
			sb.append('|').append(column.getKey()).append('=').append(value(column));
		}
	}

	/**
	 * 数据包里的值. 性别在服务器上是代码 (1 男, 2 女, 0 保密, UPDATEUSERINFO 送来的也是代码),
	 * 客户端库里是文字: 名片页 (MoreCarteActivityTemp) 按 男/女/保密 显示和比较, 改名片时才换成代码发来.
	 */
	private static String value(Map.Entry<String, String> column) {
		if (column.getKey().equals("GENDER")) {
			String code = column.getValue();
			return code.equals("1") ? "男" : code.equals("2") ? "女" : code.equals("0") ? "保密" : code;
		}
		return column.getValue();
	}

	/** 直属下级部门数 */
	private int childCount(String deptId) {
		int count = 0;
		for (Map<String, String> dept : depts) {
			if (dept.get("PPDPT_ID").equals(deptId)) {
				count++;
			}
		}
		return count;
	}

	/** 部门及其所有下级部门里的人数 */
	private int personCount(String ecId, String deptId) {
		int count = 0;
		for (Map<String, String> p : persons) {
			if (p.get("EC_ID").equals(ecId) && p.get("DEPT_ID").equals(deptId)) {
				count++;
			}
		}
		for (Map<String, String> dept : depts) {
			if (dept.get("PPDPT_ID").equals(deptId)) {
				count += personCount(ecId, dept.get("ID"));
			}
		}
		return count;
	}

	/** 企业标志: 96x96 的单色方块, 颜色由企业 ID 算出 (数据里没有图片) */
	public static byte[] logoPng(String ecId) throws IOException {
		BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		int rgb = 0x204080 + (Math.abs(ecId.hashCode()) % 0x60) * 0x010203;
		for (int x = 0; x < 96; x++) {
			for (int y = 0; y < 96; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/** 数据包: 一个 zip, 里面一个 GB2312 文本文件 &lt;ecId&gt;.txt */
	public static byte[] zip(String entryName, String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry(entryName));
		zip.write(text.getBytes("GB2312"));
		zip.closeEntry();
		zip.close();
		return bytes.toByteArray();
	}
}
