/*
 * Builds Universal Image Loader DisplayImageOptions for list and chat images. Each set caches in
 * memory and on disk, honours EXIF orientation and decodes to RGB_565, which uses two bytes per
 * pixel and no alpha. Every call builds a new options object.
 */
package com.mobile.group.book.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Universal Image Loader 的显示参数
 */
public class Options {

	/**
	 * 列表图片 (新闻、分享): 内存与磁盘缓存
	 */
	public static DisplayImageOptions getListOptions() {
		// IN_SAMPLE_POWER_OF_2 shrinks only by powers of two, so list images may stay somewhat
		// larger than their view, while the chat sets use EXACTLY.
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	/**
	 * 聊天图片
	 */
	public static DisplayImageOptions getChatOptions() {
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	/**
	 * 聊天图片, 加载中、失败与空地址时显示 drawable
	 */
	public static DisplayImageOptions getChatOptions(Drawable drawable) {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(drawable)
				.showImageOnFail(drawable)
				.showImageForEmptyUri(drawable)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}
}
