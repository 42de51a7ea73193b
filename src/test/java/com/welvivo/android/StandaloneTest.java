/*
 * Tests UI pieces that run without a server, under Robolectric: SecondMainActivity going back to
 * its tab by fling or button, BaseDialogActivity closing on OK, the pull-to-refresh lists
 * RefreshListView and BaseListView, and MyToggleButton's drags and taps. Gestures are built from
 * MotionEvents by drag() and event(). Lists are hosted in a bare Activity by list(). idle() sends
 * the end of a scroll, which is what asks a list for its next page.
 */
package com.welvivo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welvivo.android.base.BaseDialogActivity;
import com.welvivo.android.base.BaseListView;
import com.welvivo.android.base.MainActivity;
import com.welvivo.android.base.SecondMainActivity;
import com.welvivo.android.view.MyToggleButton;
import com.welvivo.android.view.RefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StandaloneTest extends AppTestBase {
	/** Sends a press at {@code from}, moves through {@code to} and, unless up is false, lets go at the last one. */
	private static void drag(View v, boolean x, boolean up, int from, int... to) {
		// Every event shares the down time t, and each move comes 10 ms after the one before it.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, x, from));
		// at keeps the last position so the up lands where the pointer stopped; with no to points,
		// down and up both fall at from, which makes a tap.
		int at = from;
		for (int p : to) {
			v.dispatchTouchEvent(event(t, t += 10, MotionEvent.ACTION_MOVE, x, at = p));
		}
		if (up) {
			v.dispatchTouchEvent(event(t, t + 10, MotionEvent.ACTION_UP, x, at));
		}
	}

	/**
	 * x picks the axis: with x true, p is the x coordinate and y stays at 300 (true, 250 gives
	 * 250,300); otherwise p is y and x stays at 40.
	 */
	private static MotionEvent event(long down, long t, int action, boolean x, int p) {
		return MotionEvent.obtain(down, t, action, x ? p : 40, x ? 300 : p, 0);
	}

	/**
	 * The three-row adapter and setContentView give the list rows and a window, and settle lets
	 * layout run before tests touch it; the generic return keeps the caller's subtype.
	 */
	private static <T extends ListView> T list(T lv) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		lv.setAdapter(new ArrayAdapter<String>(host, android.R.layout.simple_list_item_1, new String[] { "a", "b", "c" }));
		host.setContentView(lv);
		settle();
		return lv;
	}

	/** The list stops scrolling. */
	private static void idle(AbsListView lv) {
		((AbsListView.OnScrollListener) lv).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/**
	 * Throws ClassCastException when the view under id is not a TextView.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void secondMainGoesBackToItsTabByButtonOrRightFling() {
		Intent in = new Intent(app(), SecondMainActivity.class).putExtra("tabHostValue", 2);
		SecondMainActivity second = Robolectric.buildActivity(SecondMainActivity.class, in).setup().get();
		// tabHostValue 2 is the tab the later checks expect to come back to.
		assertTrue(second.findViewById(R.id.second_main_tab_top).isShown());
		View content = second.getWindow().getDecorView();
		// A leftward drag (250 to 50) must start nothing.
		drag(content, true, true, 250, 150, 50);
		assertNull(shadowOf(second).getNextStartedActivity());
		// A rightward drag (50 to 250) finishes the activity, and the MainActivity it starts has
		// the order tab checked.
		drag(content, true, true, 50, 150, 250);
		assertTrue(second.isFinishing());
		MainActivity main = next(second, MainActivity.class);
		assertTrue(((RadioButton) main.findViewById(R.id.main_tab_order)).isChecked());

		// A fresh activity is needed because the first one is finishing.
		second = Robolectric.buildActivity(SecondMainActivity.class, in).setup().get();
		click(second, R.id.second_main_bt_top_left);
		// The default -1 makes a missing extra fail rather than pass.
		assertEquals(2, shadowOf(second).getNextStartedActivity().getIntExtra("tabHostValue", -1));
	}

	@Test
	public void dialogActivityShowsAndClosesOnOk() {
		BaseDialogActivity dialog = Robolectric.buildActivity(BaseDialogActivity.class).setup().get();
		assertTrue(dialog.findViewById(R.id.comm_ok).isShown());
		click(dialog, R.id.comm_ok);
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void refreshListViewPullsToRefreshAndLoadsMoreOnce() {
		// Index 0 counts header refreshes and index 1 counts footer loads; an array lets the
		// anonymous listener change them.
		int[] calls = new int[2];
		RefreshListView lv = list(new RefreshListView(app()));
		lv.setOnRefreshListViewLoadDataListener(new RefreshListView.OnRefreshListViewLoadDataListener() {
			public void addHeaderData() {
				calls[0]++;
			}

			public void addFooterData() {
				calls[1]++;
			}
		});
		// The second idle comes while the first load is still pending, so only one footer load may
		// happen.
		idle(lv);
		idle(lv);
		assertEquals(1, calls[1]);
		// With no release, the header stays pulled and shows the release prompt.
		drag(lv, false, false, 10, 400);
		assertEquals("释放刷新", text(lv, R.id.tv_state));
		// Pulling to 400 and going back to 12 before letting go drops the header to its pull text,
		// and no refresh fires.
		drag(lv, false, true, 10, 400, 12);
		assertEquals("下拉刷新", text(lv, R.id.tv_state));
		assertEquals(0, calls[0]);
		drag(lv, false, true, 10, 400);
		assertEquals("正在加载", text(lv, R.id.tv_state));
		lv.hideFooter();
		// no next page while the header refreshes
		idle(lv);
		// A second full pull while the header is still refreshing must not add a refresh; the
		// count is checked only after the looper settles.
		drag(lv, false, true, 10, 400);
		settle();
		assertEquals(1, calls[0]);
		assertEquals(1, calls[1]);
		// Ending the refresh resets the prompt and fills in a time text, and only after that may
		// idle load the next page.
		lv.hideHeader(true);
		assertEquals("下拉刷新", text(lv, R.id.tv_state));
		assertFalse(text(lv, R.id.tv_time).isEmpty());
		idle(lv);
		assertEquals(2, calls[1]);
	}

	@Test
	public void baseListViewRefreshesOnPullAndLoadsOnceUntilComplete() {
		int[] calls = new int[2];
		BaseListView lv = list(new BaseListView(app()));
		lv.setOnRefreshListener(new BaseListView.OnRefreshListener() {
			public void onRefresh() {
				calls[0]++;
			}

			public void onLoad() {
				calls[1]++;
			}
		});
		idle(lv);
		idle(lv);
		assertEquals(1, calls[1]);
		// Pulling and going back to 12 before release fires no refresh.
		drag(lv, false, true, 10, 400, 12);
		assertEquals(0, calls[0]);
		// Unlike RefreshListView, onRefresh is counted right at release, with no settle.
		drag(lv, false, true, 10, 400);
		assertEquals(1, calls[0]);
		assertEquals(app().getString(R.string.pull_to_refresh_refreshing_label), text(lv, R.id.head_tipsTextView));
		// loadComplete alone is not enough: while the header is refreshing, idle still loads
		// nothing.
		lv.loadComplete();
		idle(lv);
		assertEquals(1, calls[1]);
		lv.onRefreshComplete();
		assertEquals(app().getString(R.string.pull_to_refresh_pull_label), text(lv, R.id.head_tipsTextView));
		// Once both the load and the refresh are complete, idle loads the next page.
		idle(lv);
		assertEquals(2, calls[1]);
	}

	@Test
	public void toggleFlipsOnATapAndSnapsOpenPastHalfAndBackOtherwise() {
		// Holds the last state the listener was given.
		boolean[] told = new boolean[1];
		MyToggleButton toggle = new MyToggleButton(app());
		toggle.setOnStateChangeListener(open -> told[0] = open);
		// Zero specs are UNSPECIFIED, so the toggle takes its natural width.
		toggle.measure(0, 0);
		// max is how far the slider can travel: the toggle's width minus the slider bitmap's
		// width.
		int max = toggle.getMeasuredWidth()
				- BitmapFactory.decodeResource(app().getResources(), R.drawable.slide_button_background).getWidth();
		// half rounds up: max 61 gives 31, max 60 gives 30.
		int half = (max + 1) / 2;
		// Ending one pixel short of half leaves it closed, and reaching half opens it; the same
		// boundary holds when dragging back from max.
		drag(toggle, true, true, 0, half - 1);
		assertFalse(toggle.isOpen());
		drag(toggle, true, true, 0, half);
		assertTrue(toggle.isOpen() && told[0]);
		drag(toggle, true, true, max, half);
		assertTrue(toggle.isOpen());
		drag(toggle, true, true, max, half - 1);
		assertFalse(toggle.isOpen() || told[0]);
		// a tap (down and up at one x) flips it
		drag(toggle, true, true, 5);
		assertTrue(toggle.isOpen() && told[0]);
		drag(toggle, true, true, 5);
		assertFalse(toggle.isOpen() || told[0]);
	}
}
