package com.mobile.group.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.mobile.group.book.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A call-log row with neither name nor number opens the hidden-number screen, which has
 * nothing to call or save, and its title button closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class HiddenNumberTest {

	@Test
	public void hiddenNumberOffersNoCallOrSave() {
		DialogUnknowNumberActivity activity = Robolectric.buildActivity(DialogUnknowNumberActivity.class).setup().get();
		assertEquals("未知号码", ((TextView) activity.findViewById(R.id.phone)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.callClick).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.saveToLocalClick).getVisibility());
		activity.findViewById(R.id.btn_title_left).performClick();
		assertTrue(activity.isFinishing());
	}
}
