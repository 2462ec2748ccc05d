package com.mobile.group.book.location;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The region under a row comes from NativeFunction over the number-segment data file,
 * by mobile segment or by the longest matching area code.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberRegionTest {

	@Test
	public void regionByMobileSegmentOrAreaCode() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("江苏 南京", GetLocationByNumber.getLocation("13900000001", context));
		// separators as the favourites list passes them, and a four-digit area code over "0"
		assertEquals("江苏 苏州", GetLocationByNumber.getLocation("0512-6666 8888", context));
		assertEquals("北京", GetLocationByNumber.getLocation("01088886666", context));
		// no segment known: empty, never null (RecentAdapter trims it)
		assertEquals("", GetLocationByNumber.getLocation("17700000000", context));
	}
}
