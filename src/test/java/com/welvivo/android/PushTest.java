/*
 * Robolectric tests of the floating order window that a courier sees when a push arrives while
 * Home is in front. push() delivers a message through JPushInterface, lets Home react, and takes
 * the intent it used to start FloatingWindowService; the tests then run that service and read its
 * list from the window manager's views. Robbing a row is checked at the server through
 * OrderTest.state, and each row's timer thread is found by its stack frames so a test can end it
 * early by interrupting it.
 */
package com.welvivo.android;

import static com.welvivo.android.OrderTest.state;
import static com.welvivo.android.OrderTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.welvivo.android.activity.HomeActivity;
import com.welvivo.android.base.FloatingWindowService;
import com.welvivo.android.base.MainActivity;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

public class PushTest extends AppTestBase {
	/**
	 * Push extras as JSON: the order id and the detail text its row shows.
	 */
	private static final String ORDER_101 = "{\"id\":\"101\",\"detail\":\"江汉区解放大道100号\"}";

	@Test
	public void pushedOrderIsListedAndRobbedFromTheWindow() {
		loginAs(1);
		startMain(0);
		ServiceController<FloatingWindowService> service = Robolectric.buildService(FloatingWindowService.class,
				push("新订单", ORDER_101)).create().startCommand(0, 1);
		ListView list = window();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("新订单", text(row, R.id.title));
		assertEquals("江汉区解放大道100号", text(row, R.id.detail));
		// Tapping qd removes the row at once, before the server's answer arrives as a toast.
		row.findViewById(R.id.qd).performClick();
		assertEquals(0, list.getAdapter().getCount());
		await(() -> "抢单成功".equals(toast()));
		assertEquals("6", state("101"));
		// the window goes with the service
		service.destroy();
		assertNull(window());
	}

	@Test
	public void rowsLeaveWhenTheirTimeIsUp() {
		loginAs(1);
		startMain(0);
		// Thread ids grow as threads are made, so timers() can skip any timer older than this
		// thread.
		Thread before = new Thread();
		ServiceController<FloatingWindowService> window = Robolectric.buildService(FloatingWindowService.class,
				push("新订单", ORDER_101)).create().startCommand(0, 1);
		// Only 101's timer exists yet.
		List<Thread> first = timers(before);
		// A second start on the same service adds 103 at the top of the list, as row 0 then shows.
		window.withIntent(push("新订单", "{\"id\":\"103\",\"detail\":\"送到前台\"}")).startCommand(0, 2);
		ListView list = window();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("送到前台", text(list.getAdapter().getView(0, null, list), R.id.detail));
		// 101's time is up: its row leaves, the window stays for 103
		first.get(0).interrupt();
		await(() -> list.getAdapter().getCount() == 1);
		assertEquals("送到前台", text(window().getAdapter().getView(0, null, list), R.id.detail));
		assertEquals(100, list.getRootView().getLayoutParams().height);
		// Ending every remaining timer empties the list, and the empty window is then removed.
		for (Thread t : timers(before)) {
			t.interrupt();
		}
		await(() -> list.getAdapter().getCount() == 0);
		assertNull(window());
	}

	/** The window's row timers started after {@code before} was made; waits for one. */
	private static List<Thread> timers(Thread before) {
		List<Thread> found = new ArrayList<>();
		// Each try clears the list and scans all live threads, keeping those newer than before
		// with a TimeThread frame on their stack; the wait lasts until one is found.
		await(() -> {
			found.clear();
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				for (StackTraceElement e : t.getStackTrace()) {
					if (t.getId() > before.getId() && e.getClassName().endsWith("FloatingWindowService$TimeThread")) {
						found.add(t);
					}
				}
			}
			return !found.isEmpty();
		});
		return found;
	}

	@Test
	public void noWindowForACustomerNorWhenHomeIsNotInFront() {
		loginAs(0);
		startMain(0);
		ServiceController<FloatingWindowService> service = Robolectric.buildService(FloatingWindowService.class,
				push("新订单", ORDER_101)).create().startCommand(0, 1);
		// A customer gets no window although Home is in front.
		assertNull(window());
		// the same service lists a push once a courier is logged in
		loginAs(1);
		service.withIntent(push("新订单", ORDER_101)).startCommand(0, 2);
		assertEquals(1, window().getAdapter().getCount());
		service.destroy();
		MainActivity main = startMain(0);
		// Switching to the Me tab takes Home out of front, as the isForeground check confirms.
		main.findViewById(R.id.main_tab_my).performClick();
		settle();
		assertFalse(HomeActivity.isForeground);
		JPushInterface.deliver(app(), "新订单", ORDER_101);
		settle();
		// With Home not in front, the push starts no window service.
		assertNull(floatingIntent());
	}

	/** Delivers a push as the push service would and returns the intent Home starts the window with. */
	private static Intent push(String message, String extras) {
		// settle lets Home handle the delivery before the started service is looked up.
		JPushInterface.deliver(app(), message, extras);
		settle();
		Intent intent = floatingIntent();
		assertNotNull("window not started", intent);
		return intent;
	}

	private static Intent floatingIntent() {
		Intent intent;
		// getNextStartedService removes each intent it returns, so other services' starts are
		// dropped and a later call sees only newer starts.
		while ((intent = shadowOf((Application) app()).getNextStartedService()) != null) {
			if (intent.getComponent() != null
					&& FloatingWindowService.class.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	/** The list of the floating window shown over the screen, or null. */
	private static ListView window() {
		ShadowWindowManagerImpl wm = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
		// Takes the first added view that holds jpushlistView; null once the window has been
		// removed.
		for (View view : wm.getViews()) {
			ListView list = (ListView) view.findViewById(R.id.jpushlistView);
			if (list != null) {
				return list;
			}
		}
		return null;
	}
}
