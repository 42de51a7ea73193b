/*
 * Starts MainActivity against the shop server and checks what reaches the user: five tabs with a
 * home pager filled from the server, an update offer that downloads an apk and starts its install,
 * badges for unread messages and cart count, location saving and posting that depends on the login
 * type, and a polling service that notifies a message once. Services are built and started
 * directly, and each test then waits until they stop themselves. Results depend on what the server
 * answers.
 */
package com.welvivo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.activity.HomeActivity;
import com.welvivo.android.base.MainActivity;
import com.welvivo.android.util.DesUtil;
import com.welvivo.android.util.InterfaceUtil;
import com.welvivo.android.util.LocationPost;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestBase {
	@Test
	public void startShowsFiveTabsAndHomeFromTheServer() {
		MainActivity main = startMain(0);
		assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
		HomeActivity home = tab(main, "首页");
		assertNotNull(home);
		ViewPager pager = (ViewPager) home.findViewById(R.id.vp);
		// The home pages arrive asynchronously, so the test waits until the adapter has at least
		// one.
		await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
		assertTrue(home.getWindow().getDecorView().isShown());
	}

	@Test
	public void newVersionIsOfferedDownloadedAndInstalled() {
		MainActivity main = startMain(0);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// The offer only appears once the update check answers, so the test waits for it before
		// reading the message.
		assertEquals("有最新的软件包，是否更新？", shadowOf(offer).getMessage());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Intent[] install = new Intent[1];
		// getNextStartedActivity hands out each started intent only once, so the lambda keeps it
		// in a one-element array.
		await(() -> (install[0] = shadowOf((Application) app()).getNextStartedActivity()) != null);
		// The install intent carries the APK MIME type, and its data path is the downloaded file,
		// which must be named jiulide_v11.apk and be non-empty.
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		assertEquals("jiulide_v11.apk", apk.getName());
		assertTrue(apk.length() > 0);
	}

	@Test
	public void badgesShowUnreadMessageAndCartCount() {
		loginAs(0);
		// The cart count is stored before start so the badge reads 3.
		prefs("shopInfo1").edit().putInt("goodsSum", 3).commit();
		MainActivity main = startMain(0);
		View bt = main.findViewById(R.id.bt);
		// The unread badge is the second child of bt's parent; it turns visible only after the
		// message count arrives.
		View badge = ((ViewGroup) bt.getParent()).getChildAt(1);
		await(() -> badge.getVisibility() == View.VISIBLE);
		TextView cart = (TextView) main.findViewById(R.id.main_tab_new_message);
		assertEquals(View.VISIBLE, cart.getVisibility());
		assertEquals("3", cart.getText().toString());
		// The count is read again when the kind tab is clicked, so 0 hides the badge.
		prefs("shopInfo1").edit().putInt("goodsSum", 0).commit();
		click(main, R.id.main_tab_kind);
		assertEquals(View.GONE, cart.getVisibility());
	}

	@Test
	public void locationIsSavedAndPostedOnlyForACourier() {
		loginAs(1);
		MainActivity main = startMain(0);
		Location at = new Location(LocationManager.NETWORK_PROVIDER);
		at.setLongitude(114.31);
		at.setLatitude(30.61);
		// The simulated fix comes from the network provider, the one AMap's network provider name
		// maps to here.
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at);
		settle();
		assertEquals("114.31", prefs("loginInfo").getString("lng", ""));
		assertEquals("30.61", prefs("loginInfo").getString("lat", ""));
		Intent post = shadowOf((Application) app()).getNextStartedService();
		assertEquals("postService", post.getAction());
		// The postService intent is run by building LocationPost directly, which stops itself once
		// the post is done.
		Service courier = Robolectric.buildService(LocationPost.class, post).create().startCommand(0, 1).get();
		await(() -> shadowOf(courier).isStoppedBySelf());
		assertEquals("114.31", order103().getString("delivery_lng"));

		// As type 0, the service must stop at once and post nothing: the server keeps 114.31, not
		// the 114.40 now stored.
		prefs("loginInfo").edit().putInt("type", 0).putString("lng", "114.40").commit();
		Service customer = Robolectric.buildService(LocationPost.class, post).create().startCommand(0, 2).get();
		assertTrue(shadowOf(customer).isStoppedBySelf());
		settle();
		assertEquals("114.31", order103().getString("delivery_lng"));
	}

	/**
	 * Sends the id through DesUtil.encrypt and returns the order object from the orderDetail
	 * answer.
	 */
	private static JSONObject order103() {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", DesUtil.encrypt("103", "YOUR_KEY"));
		return InterfaceUtil.remoteImpCall(false, p, "orderDetail").getJSONObject("order");
	}

	@Test
	public void pollingNotifiesAnUnreadMessageOnceWhenLoggedIn() {
		loginAs(0);
		MainActivity main = startMain(0);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// The poll repeats every 5000 ms, and its PendingIntent targets MessageService.
		assertEquals(5000, alarm.getIntervalMs());
		Intent poll = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(MessageService.class.getName(), poll.getComponent().getClassName());
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Service first = Robolectric.buildService(MessageService.class, poll).create().startCommand(0, 1).get();
		await(() -> shadowOf(first).isStoppedBySelf());
		Notification n = shadowOf(nm).getNotification(1);
		// The first poll posts notification 1 with the message text.
		assertEquals("端午节优惠", n.extras.getString(Notification.EXTRA_TEXT));
		nm.cancelAll();
		// After cancelAll, a second poll finds the message already seen and posts nothing.
		Service again = Robolectric.buildService(MessageService.class, poll).create().startCommand(0, 2).get();
		await(() -> shadowOf(again).isStoppedBySelf());
		assertEquals(0, shadowOf(nm).size());

		// messageInfo is cleared so the message would count as new again; being logged out alone
		// must keep the service from notifying.
		prefs("messageInfo").edit().clear().commit();
		prefs("loginInfo").edit().putBoolean("logined", false).commit();
		Service out = Robolectric.buildService(MessageService.class, poll).create().startCommand(0, 3).get();
		assertTrue(shadowOf(out).isStoppedBySelf());
		settle();
		assertEquals(0, shadowOf(nm).size());
	}
}
