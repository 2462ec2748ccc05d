/*
 * Receives a search keyword, the time the search took, and its result rows as key-value maps.
 */
package com.mobile.group.book.search;

import java.util.List;
import java.util.Map;

public interface SearchCallback {
	public void onSearchResult(String keyword, long takeupTime, List<Map<String, Object>> result);
}
