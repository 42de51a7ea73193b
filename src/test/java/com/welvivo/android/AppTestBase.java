package com.welvivo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.welvivo.android.base.MainActivity;
import com.welvivo.android.host.Host;
import com.welvivo.android.host.ShopServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Runs each test against a fresh shop server stand-in, with the app as MainActivity joins it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ShopServer server;

	@Before
	public void startServer() {
		// A new server for each test, so data changed by one test never reaches the next.
		server = ShopServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static SharedPreferences prefs(String name) {
		return app().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Logs in as the seeded customer (id 1) or courier (id 2), as MyActivity's login stores it. */
	protected static void loginAs(int type) {
		// Type 1 is the courier. Any other type logs in as the customer with id 1.
		boolean courier = type == 1;
		prefs("loginInfo").edit().putInt("id", courier ? 2 : 1)
				.putString("username", courier ? "13900000002" : "13800000001").putInt("type", type)
				.putString("realname", courier ? "李师傅" : "张先生").putString("storageID", "1")
				.putBoolean("logined", true).commit();
	}

	/** Waits (running the main looper) until the condition holds; fails after 8 s. */
	protected static void await(BooleanSupplier done) {
		// Host.settle returns false if the condition never held within the time.
		assertTrue("timed out", Host.settle(done, 8000));
	}

	/** Lets the app's requests and posts run for a while. */
	protected static void settle() {
		Host.settle(600);
	}

	protected static MainActivity startMain(int tab) {
		Intent intent = new Intent(app(), MainActivity.class).putExtra("tabHostValue", tab);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Lets the first tab's requests finish before the test looks at it.
		settle();
		return main;
	}

	/** The activity a tab of MainActivity hosts, by its tag (首页, 分类, 订单足迹, 购物车, 我的). */
	@SuppressWarnings({ "unchecked", "deprecation" })
	protected static <T extends Activity> T tab(MainActivity main, String tag) {
		return (T) main.getLocalActivityManager().getActivity(tag);
	}

	/** Starts, as the system would, the activity {@code from} asked for last; checks its class. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so each call needs a new start.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Built from the same intent, so its extras reach the new activity.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("no view " + id, view);
		view.performClick();
		settle();
	}

	protected static String toast() {
		// Null when no toast was shown.
		return ShadowToast.getTextOfLatestToast();
	}
}
