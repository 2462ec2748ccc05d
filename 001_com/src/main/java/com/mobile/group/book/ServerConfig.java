package com.mobile.group.book;

/**
 * 服务器地址设置: 代码里写的每个服务器地址都经过 {@link #url(String)}.
 * 系统属性 groupbook.server ("host:port") 设了时, 地址的主机和端口换成它; 没设时原地址不变.
 */
public class ServerConfig {

	public static final String PROPERTY = "groupbook.server";

	/**
	 * @param address 代码里的地址, 如 "http://203.0.113.1:8080", "http://203.0.113.10:8818/help_miui.html" 或 "203.0.113.10:8090"
	 * @return 设置了 groupbook.server 时换成该主机和端口的地址, 协议和路径不变
	 */
	public static String url(String address) {
		String server = System.getProperty(PROPERTY);
		if (server == null || server.trim().length() == 0) {
			return address;
		}
		int start = address.indexOf("://");
		start = start < 0 ? 0 : start + 3;
		int end = address.indexOf('/', start);
		if (end < 0) {
			end = address.length();
		}
		return address.substring(0, start) + server.trim() + address.substring(end);
	}
}
