package com.mobile.group.book;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow puts the tab indicators into the TabHost instead of its TabWidget
 * and keeps its own current tab. These shadows replace it and its TabSpec with nothing, so the framework's TabHost
 * runs as on a device (the main screen's tabs, the unread badge and the dialer's tab click read the
 * TabWidget). Use with {@code @Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })}.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** the framework's TabSpec, which keeps the indicator for TabHost.addTab */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
