/*
 * Robolectric tests of the message list, its detail screen and the polling service, run after
 * loginAs. The list screen is driven through its own ListView: rows are read by visible position,
 * the unread mark is the row's iv view, and the message count is the adapter's count less two.
 * Leaving a list sends a "send" broadcast whose status the tests read back, and the Me tab's point
 * is checked afterwards. poll() counts every notification shown so far, so a repeated total shows
 * nothing was notified twice.
 */
package com.welvivo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvivo.android.activity.DetailMessageActivity;
import com.welvivo.android.activity.MessageActivity;
import com.welvivo.android.activity.MyActivity;
import com.welvivo.android.view.RefreshListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MessageTest extends AppTestBase {
	/** Me → messages: the newest is unread; opening it marks it read at the server, the list then says so. */
	@Test
	public void openingAMessageMarksItRead() {
		loginAs(0);
		MyActivity my = tab(startMain(4), "我的");
		click(my, R.id.line_message);
		ActivityController<MessageActivity> list = open(my);
		assertEquals("端午节优惠", text(list.get(), 1, R.id.tv_title));
		assertEquals(View.VISIBLE, mark(list.get(), 1));
		assertEquals(View.INVISIBLE, mark(list.get(), 2));

		// Clicks at position 1, the newest message, as a tap would; this starts the detail screen
		// that next() then takes.
		lv(list.get()).performItemClick(row(list.get(), 1), 1, 0);
		DetailMessageActivity detail = next(list.get(), DetailMessageActivity.class);
		assertEquals("端午期间全场满300减30，详见首页活动。", ((TextView) detail.findViewById(R.id.content)).getText().toString());
		settle();
		// Destroying the list sends the status broadcast awaited next: close here, after the only
		// unread was read, while the second test expects open when one stays unread.
		list.pause().stop().destroy();
		await(() -> "close".equals(sent()));

		// A second list opened from Me loads afresh, so a hidden mark shows the read was stored at
		// the server.
		click(my, R.id.line_message);
		Activity again = open(my).get();
		assertEquals(View.INVISIBLE, mark(again, 1));
		assertEquals(0, poll());
	}

	/** Leaving with unread lights Me's point; the next page adds nothing twice; refresh shows what changed at the server. */
	@Test
	public void unreadPointRefreshAndPaging() {
		loginAs(0);
		MyActivity my = Robolectric.buildActivity(MyActivity.class).setup().get();
		ActivityController<MessageActivity> a = Robolectric.buildActivity(MessageActivity.class).setup();
		// items() is -1 until the list and its adapter exist, so this wait also covers inflation.
		await(() -> items(a.get()) == 2);
		assertEquals("欢迎使用酒水商城", text(a.get(), 2, R.id.tv_title));
		a.pause().stop().destroy();
		await(() -> "open".equals(sent()));
		settle();
		assertEquals(View.VISIBLE, my.findViewById(R.id.point).getVisibility());

		// b and c are two live list screens over the same data; c reads message 1 at the server
		// while b keeps its earlier rows.
		MessageActivity b = Robolectric.buildActivity(MessageActivity.class).setup().get();
		Activity c = Robolectric.buildActivity(MessageActivity.class).setup().get();
		await(() -> items(b) == 2 && items(c) == 2);
		lv(c).performItemClick(row(c, 1), 1, 0);
		next(c, DetailMessageActivity.class);
		RefreshListView lv = (RefreshListView) lv(b);
		// An idle scroll state asks b for the next page; a count still of 2 with the mark still
		// visible shows nothing was appended twice and page 1 was not reloaded.
		lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle();
		assertEquals(2, items(b));
		assertEquals(View.VISIBLE, mark(b, 1));
		// pull down and let go: the list is page 1 afresh, once
		long t = SystemClock.uptimeMillis();
		// Actions 0, 2 and 1 are DOWN, MOVE and UP: y goes 5, 300, 900 and is released at 900, a
		// 895 pixel pull at x 10.
		for (int[] e : new int[][] { { 0, 5 }, { 2, 300 }, { 2, 900 }, { 1, 900 } }) {
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
		}
		// The mark going invisible shows page 1 was fetched again with the read state c left at
		// the server.
		await(() -> mark(b, 1) == View.INVISIBLE);
		settle();
		assertEquals(2, items(b));
	}

	/** The polling service notifies an unread message once, and nothing when logged out. */
	@Test
	public void pollingNotifiesAnUnreadMessageOnce() {
		NotificationManager manager = app().getSystemService(NotificationManager.class);
		// Logged out, a run notifies nothing.
		assertEquals(0, poll());
		loginAs(0);
		assertEquals(1, poll());
		Notification n = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("端午节优惠", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(MessageActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// Clearing makes the next count only what that run adds, so 0 shows the same message is
		// not notified again.
		manager.cancelAll();
		assertEquals(0, poll());
	}

	/**
	 * Takes the intent the source activity last started, builds MessageActivity from it through
	 * setup, and waits until its two messages are listed.
	 */
	private static ActivityController<MessageActivity> open(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		ActivityController<MessageActivity> c = Robolectric.buildActivity(MessageActivity.class, intent).setup();
		await(() -> items(c.get()) == 2);
		return c;
	}

	/** Runs the polling service once; the notifications then shown. */
	private static int poll() {
		// Starts with flags 0 and start id 1; the wait ends once the service has called stopSelf.
		MessageService s = Robolectric.buildService(MessageService.class).create().startCommand(0, 1).get();
		await(() -> shadowOf(s).isStoppedBySelf());
		// Counts every notification now in the manager, not only those from this run.
		return shadowOf(app().getSystemService(NotificationManager.class)).size();
	}

	/** Status of the last "send" broadcast. */
	private static String sent() {
		List<Intent> sent = shadowOf((Application) app()).getBroadcastIntents();
		// Walks from the newest broadcast backwards so the latest send wins; null when none was
		// sent.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if ("send".equals(sent.get(i).getAction())) {
				return sent.get(i).getStringExtra("status");
			}
		}
		return null;
	}

	private static ListView lv(Activity a) {
		return (ListView) a.findViewById(R.id.lv);
	}

	private static int items(Activity a) {
		ListView lv = lv(a);
		// Subtracts 2 for the adapter's two non-message rows, so 4 adapter rows read as 2
		// messages; -1 while there is no list or adapter lets awaits keep waiting.
		return lv == null || lv.getAdapter() == null ? -1 : lv.getAdapter().getCount() - 2;
	}

	/** Row {@code i}, 1 being the first message. */
	private static View row(Activity a, int i) {
		// Children are indexed from the first visible position, so with first visible 0, row 1 is
		// child 1; a row scrolled out gives null.
		return lv(a).getChildAt(i - lv(a).getFirstVisiblePosition());
	}

	private static String text(Activity a, int i, int id) {
		return ((TextView) row(a, i).findViewById(id)).getText().toString();
	}

	private static int mark(Activity a, int i) {
		// VISIBLE here is what the tests take as unread.
		return row(a, i).findViewById(R.id.iv).getVisibility();
	}
}
