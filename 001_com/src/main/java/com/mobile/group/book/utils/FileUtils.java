/*
 * Manages avatar files on local storage and general file chores: building an avatar path under
 * GroupBook.PHOTOPATH, decoding it to a Bitmap, unpacking an avatar zip, recursive delete, copy
 * and size, and formatting a byte count. The recursive helpers walk directories depth-first and
 * treat a null listFiles result as empty. unpackAvatarZip and copyFolder share the private copy
 * loop.
 */
package com.mobile.group.book.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mobile.group.book.GroupBook;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 头像文件、解压、删除、拷贝与文件大小
 */
public class FileUtils {

	/**
	 * 头像文件路径: PHOTOPATH/ecId/文件名, 文件名取自小写的 logo 地址, 与 AvatarLoader 下载时保存的路径一致
	 */
	public static String getAvatarFilePath(String ecId, String logo) {
		return GroupBook.PHOTOPATH + "/" + ecId + "/" + Utils.getFileName(logo.toLowerCase(Locale.CHINESE));
	}

	/**
	 * @return 头像图片, 文件不存在或不是图片时为 null
	 */
	public static Bitmap getAvatarFile(String path) {
		return parseBitmapByPath(path);
	}

	/**
	 * @return 图片, 文件不存在或不是图片时为 null
	 */
	public static Bitmap parseBitmapByPath(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * 头像目录下是否有头像文件
	 */
	public static boolean hasPhoto() {
		return hasFile(new File(GroupBook.PHOTOPATH));
	}

	private static boolean hasFile(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return false;
		}
		for (File f : files) {
			// Returns as soon as a regular file is found at any depth, so a tree of only empty
			// subdirectories gives false.
			if (f.isFile() || hasFile(f)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 把 zipPath 解压到 destDir (以 "/" 结尾); 落在 destDir 之外的条目不解压
	 */
	public static void unpackAvatarZip(String destDir, String zipPath) throws IOException {
		File dest = new File(destDir).getCanonicalFile();
		ZipFile zip = new ZipFile(zipPath);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Canonical paths resolve ".." and links, so an entry such as "../x" lands outside
				// dest and is skipped. Appending the separator stops a sibling such as dest-other
				// from matching the prefix.
				File out = new File(dest, entry.getName()).getCanonicalFile();
				if (!out.getPath().startsWith(dest.getPath() + File.separator)) {
					continue;
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Directory entries may be absent or come later in the zip, so each file creates
				// its own parents.
				out.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				OutputStream os = new FileOutputStream(out);
				try {
					copy(in, os);
				} finally {
					in.close();
					os.close();
				}
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * 删除文件, 目录连同其下所有文件
	 */
	public static void recusionDelFile(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					recusionDelFile(f);
				}
			}
		}
		// Children go first because File.delete does not remove a non-empty directory. A failed
		// delete is not reported.
		file.delete();
	}

	/**
	 * 把目录 from 下的所有文件拷贝到目录 to; from 不存在时不做
	 */
	public static void copyFolder(String from, String to) {
		File src = new File(from);
		File[] files = src.listFiles();
		if (files == null) {
			return;
		}
		// The target is created only once the source lists. A failed file copy is logged and
		// skipped, so the remaining files still copy.
		new File(to).mkdirs();
		for (File f : files) {
			String target = to + "/" + f.getName();
			if (f.isDirectory()) {
				copyFolder(f.getPath(), target);
			} else {
				try {
					InputStream in = new FileInputStream(f);
					try {
						OutputStream os = new FileOutputStream(target);
						try {
							copy(in, os);
						} finally {
							os.close();
						}
					} finally {
						in.close();
					}
				} catch (IOException e) {
					Log.e("FileUtils", "copy " + f + " failed: " + e.getMessage());
				}
			}
		}
	}

	private static void copy(InputStream in, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			os.write(buffer, 0, len);
		}
	}

	/**
	 * 文件或目录 (含其下所有文件) 的字节数
	 */
	public static long getFileSizes(File f) throws Exception {
		if (!f.exists()) {
			throw new IOException("file not found: " + f);
		}
		if (f.isFile()) {
			return f.length();
		}
		long size = 0;
		File[] files = f.listFiles();
		if (files != null) {
			for (File child : files) {
				size += getFileSizes(child);
			}
		}
		return size;
	}

	/**
	 * 字节数转为显示: 0B, 512B, 2.3KB, 1.5MB, 1.02GB
	 */
	public static String formatFileSize(long size) {
		DecimalFormat df = new DecimalFormat("#.##");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			// Example: 2355 bytes is 2.2998 KB, shown as "2.3KB", since the pattern keeps at most
			// two decimals and drops trailing zeros.
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		}
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}
}
