/*
 * Keeps avatars in a static map keyed by person id, drops recycled bitmaps when they are read, and
 * empties the whole map once it grows past 200 entries.
 */
package com.mobile.group.book.utils;

import android.graphics.Bitmap;

import java.util.HashMap;

public class AvatarCache {
	private static HashMap<String, Bitmap> _cache = new HashMap<String, Bitmap>();

	public static Bitmap getAvatar(String personId) {
		Bitmap b = _cache.get(personId);
		if (b != null && b.isRecycled()) {
			_cache.remove(personId);
			b = null;
		}
		return b;
	}
	
	public static void updateAvatar(String personId, Bitmap avatar) {
		// The size check runs before the put, so the map can hold 201 entries. The next insert
		// clears it and leaves one.
		if (_cache.size() > 200) {
			_cache.clear();
		}
		_cache.put(personId, avatar);
	}
}
