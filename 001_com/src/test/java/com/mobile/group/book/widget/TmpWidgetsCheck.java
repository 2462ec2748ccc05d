package com.mobile.group.book.widget;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.mobile.group.book.R;
import com.mobile.group.book.widget.swipelist.*;

@RunWith(RobolectricTestRunner.class)
public class TmpWidgetsCheck {
	int[] st = {-1};
	int[] back = {-1};
	int[] click = {-1};

	@Test
	public void slide() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		SlideView sv = new SlideView(a);
		LinearLayout content = new LinearLayout(a);
		View inner = new LinearLayout(a); inner.setId(R.id.holder);
		TextView t = new TextView(a); t.setText("row"); content.addView(t); content.addView(inner);
		sv.setContentView(content);
		assertTrue(sv.findViewById(R.id.holder) == sv.getChildAt(0));
		sv.setOnSlideListener(new SlideView.OnSlideListener() { public void onSlide(View v, int s) { st[0] = s; } });
		FrameLayout root = new FrameLayout(a); root.addView(sv); a.setContentView(root);
		lay(root);
		drag(root, 400, 50, 200, 50);
		assertEquals(2, st[0]);
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		System.out.println("tx=" + sv.getChildAt(1).getTranslationX() + " h=" + sv.getHeight());
		sv.shrink();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(0f, sv.getChildAt(1).getTranslationX(), 0.1);
	}

	@Test
	public void swipe() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		final SwipeListView rv = new SwipeListView(a, null);
		rv.setLayoutManager(new LinearLayoutManager(a));
		rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int type) {
				FrameLayout row = new FrameLayout(p.getContext());
				TextView b = new TextView(p.getContext()); b.setText("del");
				row.addView(b, new FrameLayout.LayoutParams(100, 60, android.view.Gravity.RIGHT));
				TextView f = new TextView(p.getContext()); f.setText("front"); f.setBackgroundColor(0xffffffff);
				row.addView(f, new FrameLayout.LayoutParams(-1, 60));
				row.setLayoutParams(new RecyclerView.LayoutParams(-1, 60));
				return new RecyclerView.ViewHolder(row) {};
			}
			public void onBindViewHolder(RecyclerView.ViewHolder h, int p) {}
			public int getItemCount() { return 5; }
		});
		rv.setOffsetLeft(380);
		rv.addOnItemTouchListener(new RecyclerItemClickListener(a, new RecyclerItemClickListener.OnItemClickListener() {
			public void onItemClick(View v, int p) { click[0] = p; if (rv.isOpen(p)) rv.closeOpenedItems(); }
		}));
		rv.setSwipeListViewListener(new BaseSwipeListViewListener() {
			public void onClickBackView(int p) { back[0] = p; }
		});
		a.setContentView(rv);
		lay(rv);
		drag(rv, 400, 90, 150, 90);
		assertTrue(rv.isOpen(1));
		assertEquals(-1, click[0]);
		drag(rv, 450, 90, 450, 90);
		assertEquals(1, back[0]);
		assertEquals(-1, click[0]);
		drag(rv, 100, 90, 100, 90);
		assertEquals(1, click[0]);
		assertFalse(rv.isOpen(1));
	}

	static void lay(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	static void drag(View v, float x0, float y0, float x1, float y1) {
		long d = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(d, d, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(d, d + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(d, d + 120, MotionEvent.ACTION_UP, x1, y1, 0));
	}
}
