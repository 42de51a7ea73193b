/*
 * Tests the Me tab and the account screens. Logging in stores the account in the loginInfo
 * preferences, and the tab's entries then open their screens, which started reads one intent at a
 * time. Couriers get their own entries, and their info screen is read-only. Profile edits are
 * checked at the server through serverInfo, using the same encrypted id the app sends.
 */
package com.welvivo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.activity.MessageActivity;
import com.welvivo.android.activity.ModifyPassActivity;
import com.welvivo.android.activity.MyActivity;
import com.welvivo.android.activity.MyAddressActivity;
import com.welvivo.android.activity.MyCouponActivity;
import com.welvivo.android.activity.MyInfoActivity;
import com.welvivo.android.activity.MyOrderActivity;
import com.welvivo.android.activity.MyOrderHistory;
import com.welvivo.android.base.MainActivity;
import com.welvivo.android.util.DesUtil;
import com.welvivo.android.util.InterfaceUtil;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MeTest extends AppTestBase {
	@Test
	public void logInShowsAccountPageWhoseLinksOpenTheirScreensThenLogOut() {
		MyActivity my = tab(startMain(4), "我的");
		logIn(my, "13800000001");
		SharedPreferences sp = prefs("loginInfo");
		// Login completes asynchronously, so the stored flag is awaited before the fields are
		// read.
		await(() -> sp.getBoolean("logined", false));
		assertEquals(1, sp.getInt("id", 0));
		assertEquals("13800000001", sp.getString("username", null));
		assertEquals(0, sp.getInt("type", -1));
		assertEquals("张三", sp.getString("realname", null));
		// A customer has an empty storageID; the courier's is "1".
		assertEquals("", sp.getString("storageID", null));
		assertEquals("13800000001", text(my, R.id.userInfo));
		assertEquals(View.GONE, my.findViewById(R.id.psLine).getVisibility());
		// links and screens are parallel: each click must start the screen at the same index.
		int[] links = { R.id.line_info, R.id.line_order, R.id.line_orderhis, R.id.line_favourable,
				R.id.line_address, R.id.line_message, R.id.line_pass };
		Class<?>[] screens = { MyInfoActivity.class, MyOrderActivity.class, MyOrderHistory.class,
				MyCouponActivity.class, MyAddressActivity.class, MessageActivity.class, ModifyPassActivity.class };
		for (int i = 0; i < links.length; i++) {
			my.findViewById(links[i]).performClick();
			assertEquals(screens[i].getName(), started(my).getComponent().getClassName());
		}
		click(my, R.id.line_exit);
		assertNotNull(my.findViewById(R.id.login));
		// Logging out shows the login button again and removes the stored id.
		assertFalse(sp.contains("id"));
	}

	@Test
	public void badLogInStoresNothingAndCourierSeesCourierEntries() {
		MyActivity my = tab(startMain(4), "我的");
		click(my, R.id.login);
		// Both fields empty are refused locally; a wrong password is refused by the server and
		// nothing is stored.
		assertEquals("用户名和密码不能为空", toast());
		enter(my, R.id.password, "654321");
		enter(my, R.id.username, "13800000001");
		click(my, R.id.login);
		await(() -> "用户名或密码错误".equals(toast()));
		assertFalse(prefs("loginInfo").contains("id"));
		assertNotNull(my.findViewById(R.id.login));

		((RadioButton) my.findViewById(R.id.send)).setChecked(true);
		logIn(my, "13900000002");
		await(() -> prefs("loginInfo").getInt("type", 0) == 1);
		assertEquals("1", prefs("loginInfo").getString("storageID", null));
		assertEquals(View.VISIBLE, my.findViewById(R.id.psLine).getVisibility());
		int[] links = { R.id.line_qdlist, R.id.paisong, R.id.line_orderlist };
		String[] titles = { "抢单列表", "派送中的订单", "已抢订单" };
		for (int i = 0; i < links.length; i++) {
			my.findViewById(links[i]).performClick();
			Intent intent = started(my);
			assertEquals(MyOrderActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(titles[i], intent.getStringExtra("title"));
		}
	}

	@Test
	public void unreadPointClosesWhenMessagesAreRead() {
		loginAs(0);
		MainActivity main = startMain(0);
		View bt = main.findViewById(R.id.bt);
		// The unread badge is the second child of the bar button's parent.
		View badge = ((ViewGroup) bt.getParent()).getChildAt(1);
		await(() -> badge.getVisibility() == View.VISIBLE);
		((RadioButton) main.findViewById(R.id.main_tab_my)).setChecked(true);
		settle();
		MyActivity my = tab(main, "我的");
		View point = my.findViewById(R.id.point);
		assertEquals(View.VISIBLE, point.getVisibility());
		click(my, R.id.line_message);
		ActivityController<MessageActivity> messages = Robolectric.buildActivity(MessageActivity.class, started(my))
				.setup();
		ListView lv = (ListView) messages.get().findViewById(R.id.lv);
		await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 2);
		// Opening message 1 and then closing the screen through its whole lifecycle marks the
		// messages read, so both the badge and the Me tab's point hide.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
		messages.pause().stop().destroy();
		await(() -> badge.getVisibility() == View.GONE);
		assertEquals(View.GONE, point.getVisibility());
	}

	@Test
	public void myInfoSavesNameTelAndAddressAtTheServer() {
		loginAs(0);
		MyInfoActivity info = openInfo();
		enter(info, R.id.name, "王小明");
		enter(info, R.id.tel, "13811112222");
		enter(info, R.id.address, "汉口路1号");
		click(info, R.id.save);
		// Saving closes the screen once the server has answered; reopening shows the new name.
		await(info::isFinishing);
		JSONObject user = serverInfo();
		assertEquals("王小明", user.getString("realname"));
		assertEquals("13811112222", user.getString("tel"));
		assertEquals("汉口路1号", user.getString("address"));
		assertEquals("王小明", text(openInfo(), R.id.name));
	}

	@Test
	public void myInfoSendsNoEmptyFieldAndIsReadOnlyForCourier() {
		loginAs(0);
		MyInfoActivity info = openInfo();
		// Only the phone is typed in; the server keeps the earlier name and address, so empty
		// fields are not sent.
		enter(info, R.id.tel, "13811112222");
		click(info, R.id.save);
		await(info::isFinishing);
		JSONObject user = serverInfo();
		assertEquals("张三", user.getString("realname"));
		assertEquals("13811112222", user.getString("tel"));
		assertEquals("湖北省武汉市江汉区解放大道100号", user.getString("address"));

		loginAs(1);
		// As a courier, save is hidden and all three fields are disabled.
		info = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		assertEquals(View.GONE, info.findViewById(R.id.save).getVisibility());
		assertFalse(info.findViewById(R.id.name).isEnabled());
		assertFalse(info.findViewById(R.id.tel).isEnabled());
		assertFalse(info.findViewById(R.id.address).isEnabled());
	}

	private static MyInfoActivity openInfo() {
		MyActivity my = tab(startMain(4), "我的");
		click(my, R.id.line_info);
		MyInfoActivity info = next(my, MyInfoActivity.class);
		// isShown also requires the save button's parents to be visible, so this holds for a
		// customer only.
		assertTrue(info.findViewById(R.id.save).isShown());
		return info;
	}

	private static JSONObject serverInfo() {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", DesUtil.encrypt("1", "YOUR_KEY"));
		return InterfaceUtil.remoteImpCall(false, p, "myInfo").getJSONArray("myInfo").getJSONObject(0);
	}

	private static void logIn(MyActivity my, String username) {
		enter(my, R.id.username, username);
		// Every test account is logged in with the same password.
		enter(my, R.id.password, "123456");
		click(my, R.id.login);
	}

	private static Intent started(Activity a) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return intent;
	}

	private static void enter(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
