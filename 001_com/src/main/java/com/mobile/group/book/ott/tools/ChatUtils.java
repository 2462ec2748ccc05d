package com.mobile.group.book.ott.tools;

import com.mobile.group.book.ott.communication.NewsConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * 聊天文件的小工具: 文件的 MD5 (已上传文件的去重) 与文件类型 (消息的 msg_type)
 */
public class ChatUtils {

	/**
	 * 文件内容的 MD5, 小写十六进制
	 * @param path 文件路径
	 */
	public static String getMD5Checksum(String path) throws Exception {
		InputStream in = new FileInputStream(path);
		MessageDigest digest = MessageDigest.getInstance("MD5");
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				digest.update(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest()) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/**
	 * 文件的类型, 即消息的 msg_type: 文件的扩展名 (jpg, pdf, mp4 ...), 没有扩展名时为 etc
	 * @param file 文件
	 */
	public static String getMimeType(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1) {
			return NewsConstant.CONTENT_TYPE_ETC;
		}
		return name.substring(dot + 1);
	}
}
