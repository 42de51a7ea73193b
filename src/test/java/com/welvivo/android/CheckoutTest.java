/*
 * Drives the checkout screen end to end on top of the AppTestBase helpers: a cart is seeded in
 * preferences, then the cart tab's checkout button is clicked, then the screen's figures,
 * sub-screens and submission are checked. Sub-screens opened for a result go through forResult,
 * which answers them the way the user would and feeds their result back. Each test then checks the
 * outcome in two places: the local cart preferences, and the server, which is read back through
 * ask and lastOrder.
 */
package com.welvivo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.activity.AddAddressActivity;
import com.welvivo.android.activity.GoodsListActivity;
import com.welvivo.android.activity.MyAddressActivity;
import com.welvivo.android.activity.MyCouponActivity;
import com.welvivo.android.activity.PayResultActivity;
import com.welvivo.android.activity.ShopActivity;
import com.welvivo.android.activity.ToPayActivity;
import com.welvivo.android.host.Host;
import com.welvivo.android.util.DesUtil;
import com.welvivo.android.util.InterfaceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public class CheckoutTest extends AppTestBase {
	/**
	 * Address the logged-in customer's order screen starts with; waiting for it shows the
	 * consignee has arrived.
	 */
	private static final String DEFAULT_ADDRESS = "湖北省武汉市江汉区解放大道100号";

	@Test
	public void cartToPayResultSendsTheCheckedGoodsToTheChosenAddress() {
		loginAs(0);
		// Goods 5 (one, checked) and goods 7 (two, unchecked): only checked goods belong to the
		// order, so the total is goods 5 alone.
		cart(1, 5, 1, true);
		cart(1, 7, 2, false);
		ToPayActivity pay = toPay();
		// The consignee loads asynchronously, so the address must appear before the name is read.
		await(() -> text(pay, R.id.address).equals(DEFAULT_ADDRESS));
		assertEquals("张三      13800000001", text(pay, R.id.name));
		assertEquals("￥128.0", text(pay, R.id.tv_goods_total));
		Spinner modes = (Spinner) pay.findViewById(R.id.pay_mode0);
		// A customer gets four pay modes; the courier test below expects twelve.
		assertEquals(4, modes.getCount());
		assertEquals("现金", modes.getSelectedItem());

		// The goods list shows the checked goods 5 and leaves out the unchecked goods 7.
		click(pay, R.id.goodsList);
		List<String> shown = texts(next(pay, GoodsListActivity.class));
		assertTrue(shown.contains("浓香喜宴 42度 500ml"));
		assertFalse(shown.contains("梅洛干红 750ml"));

		click(pay, R.id.address);
		// Request code 1 picks an address; position 1 is the second of the two listed, replacing
		// the default.
		forResult(pay, MyAddressActivity.class, 1, a -> {
			ListView lv = (ListView) a.findViewById(R.id.lv);
			await(() -> lv.getAdapter() != null && lv.getCount() == 2);
			lv.performItemClick(null, 1, 0);
		});
		assertEquals("湖北省武汉市武昌区中北路8号", text(pay, R.id.address));
		((EditText) pay.findViewById(R.id.edt_beizu)).setText("下午送");
		PayResultActivity result = submit(pay);

		// Submitting removes only the checked goods: the set keeps goods 7 alone and goodsSum
		// falls from 1 + 2 = 3 to 2.
		SharedPreferences cart = prefs("shopInfo1");
		Set<String> left = cart.getStringSet("goodsSet", null);
		assertEquals(1, left.size());
		assertEquals(7, JSONObject.parseObject(left.iterator().next()).getIntValue("id"));
		assertEquals(2, cart.getInt("goodsSum", 0));
		assertEquals("订单提交成功", text(result, R.id.tip));
		assertEquals("￥128.0", text(result, R.id.orderPrice));
		assertEquals("专人派送", text(result, R.id.orderMode));
		// The first entry of the server's order list is taken as the one just submitted, so its
		// number must match the result screen.
		JSONObject order = lastOrder(1);
		assertEquals(text(result, R.id.orderNum), order.getString("number"));
		assertEquals("2", order.getString("payment"));
		assertEquals("128.00", order.getString("total_money"));
		assertEquals("湖北省武汉市武昌区中北路8号", order.getString("address"));
		assertEquals("下午送", order.getString("remark"));
		assertEquals(1, order.getJSONArray("goods").size());
		assertEquals(5, order.getJSONArray("goods").getJSONObject(0).getIntValue("goods_id"));
	}

	@Test
	public void pointsAndCouponLowerTheTotalAndAreSpentAtTheServer() {
		loginAs(0);
		cart(1, 5, 1, true);
		ToPayActivity pay = toPay();
		// 500 points are offered, worth 5.0 off.
		await(() -> text(pay, R.id.tv_integral).equals("可用500积分"));
		assertEquals("抵扣：5.0元", text(pay, R.id.tv_integral_money));
		// Each click toggles the points: 128 − 5 = 123, then back to 128, and the third click
		// leaves them applied for submission.
		click(pay, R.id.my);
		assertEquals("¥123.0", text(pay, R.id.sumprice));
		click(pay, R.id.my);
		assertEquals("¥128.0", text(pay, R.id.sumprice));
		click(pay, R.id.my);

		click(pay, R.id.iv);
		// Backing out of the coupon screen without a pick leaves the total at 123.
		forResult(pay, MyCouponActivity.class, 0, c -> click(c, R.id.back));
		assertEquals("¥123.0", text(pay, R.id.sumprice));
		click(pay, R.id.iv);
		forResult(pay, MyCouponActivity.class, 0, c -> {
			ListView lv = (ListView) c.findViewById(R.id.lv);
			// Waits until at least one coupon row exists beyond the list's header and footer rows;
			// exactly one fits this order, and its position is the header count.
			await(() -> lv.getAdapter() != null && lv.getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount());
			assertEquals(1, lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());
			lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
		});
		// The 10-yuan coupon lowers 123 to 113.
		assertEquals("113.0", text(pay, R.id.sumprice));
		assertEquals("-¥10", text(pay, R.id.tv_favourable));

		assertEquals("￥113.0", text(submit(pay), R.id.orderPrice));
		assertEquals("113.00", lastOrder(1).getString("total_money"));
		// The user id is sent encrypted, as the app sends it; afterwards the points are spent (0)
		// and the coupon is marked used.
		String id = DesUtil.encrypt("1", "YOUR_KEY");
		assertEquals("0", ask("myInfo", "id", id, "type", "0").getJSONArray("myInfo").getJSONObject(0).getString("integral"));
		assertEquals("Y", ask("mysecurity", "userId", "1").getJSONArray("data").getJSONObject(0).getString("isUse"));
	}

	@Test
	public void weChatPayThenPickUpReachesWeChatAndIsLeftUnpaid() {
		loginAs(0);
		cart(1, 5, 1, true);
		ToPayActivity pay = toPay();
		await(() -> text(pay, R.id.address).equals(DEFAULT_ADDRESS));
		((Spinner) pay.findViewById(R.id.pay_mode0)).setSelection(3);
		settle();
		// the tip follows the transport mode only
		assertEquals("武汉市三环内30分钟内送货上门", text(pay, R.id.show_tips));
		((Spinner) pay.findViewById(R.id.pay_mode1)).setSelection(1);
		settle();
		assertEquals("自提请联系客服电话 00000", text(pay, R.id.show_tips));
		PayResultActivity result = submit(pay);
		assertEquals("微信支付未完成", toast());
		// The result screen is opened with flag 2, the unpaid state, so its tip says payment is
		// still pending.
		assertEquals(2, result.getIntent().getIntExtra("flag", 0));
		assertEquals("订单提交成功，等待支付", text(result, R.id.tip));
		assertEquals("上门提货", text(result, R.id.orderMode));
		assertEquals("12", lastOrder(1).getString("payment"));
	}

	@Test
	public void guestNeedsAConsigneeAndAddsOneThroughAddAddress() {
		// No loginAs, so user 0's cart is used as a guest; the points row stays hidden.
		cart(0, 5, 1, true);
		ToPayActivity pay = toPay();
		assertEquals(View.GONE, pay.findViewById(R.id.ll_integral).getVisibility());
		// Submitting with no consignee is refused with a toast.
		click(pay, R.id.payit);
		assertEquals("请填写收货人", toast());

		click(pay, R.id.name);
		// Request code 2 opens the add-address form; the ids and values arrays are filled pairwise
		// by index.
		forResult(pay, AddAddressActivity.class, 2, a -> {
			int[] ids = { R.id.et_name, R.id.et_phone, R.id.id_province, R.id.id_city, R.id.id_district, R.id.et_address };
			String[] values = { "李四", "13600000000", "湖北省", "武汉市", "洪山区", "珞喻路2号" };
			for (int i = 0; i < ids.length; i++) {
				((EditText) a.findViewById(ids[i])).setText(values[i]);
			}
			click(a, R.id.btn_confirm);
		});
		assertEquals("李四      13600000000", text(pay, R.id.name));
		assertEquals("湖北省武汉市洪山区珞喻路2号", text(pay, R.id.address));
		assertEquals("订单提交成功", text(submit(pay), R.id.tip));
		// The guest cart is emptied but kept: the set exists and has no entries.
		assertTrue(prefs("shopInfo0").getStringSet("goodsSet", null).isEmpty());
	}

	@Test
	public void goodsListShowsEachLineTotalInYuanAndFen() {
		loginAs(0);
		// Replaces the cart with a single entry priced 19.90 with buyCount 3, so the line total is
		// 19.90 × 3 = 59.7.
		JSONObject goods = ask("goodsInfo", "id", "5").getJSONArray("goodsInfo").getJSONObject(0);
		goods.put("price", "19.90");
		goods.put("buyCount", 3);
		goods.put("checked", true);
		prefs("shopInfo1").edit().putStringSet("goodsSet", Collections.singleton(goods.toJSONString())).commit();
		ToPayActivity pay = toPay();
		click(pay, R.id.goodsList);
		assertTrue(texts(next(pay, GoodsListActivity.class)).contains("￥ 59.7"));
	}

	@Test
	public void courierChoosesFromAllPayModes() {
		// A courier (loginAs(1)) checking out from cart 2 is offered all twelve pay modes.
		loginAs(1);
		cart(2, 5, 1, true);
		Spinner modes = (Spinner) toPay().findViewById(R.id.pay_mode0);
		assertEquals(12, modes.getCount());
		assertEquals("签字", modes.getItemAtPosition(4));
	}

	/** Puts goods into user's cart as DetailKindActivity stores them (the server's goodsInfo plus buyCount, checked). */
	private static void cart(int user, int goodsId, int count, boolean checked) {
		// Builds the entry from the server's goods record, so the fields match what the app
		// stores. The stored set is copied before adding, since Android forbids changing the set
		// getStringSet returns. goodsSum grows by count even when an identical entry was already
		// in the set.
		JSONObject goods = ask("goodsInfo", "id", goodsId + "").getJSONArray("goodsInfo").getJSONObject(0);
		goods.put("buyCount", count);
		goods.put("checked", checked);
		SharedPreferences sp = prefs("shopInfo" + user);
		Set<String> set = new HashSet<String>(sp.getStringSet("goodsSet", new HashSet<String>()));
		set.add(goods.toJSONString());
		sp.edit().putStringSet("goodsSet", set).putInt("goodsSum", sp.getInt("goodsSum", 0) + count).commit();
	}

	/** The cart tab's checkout button, as the app opens ToPayActivity. */
	private static ToPayActivity toPay() {
		// Tab 3 of the main screen is the cart.
		ShopActivity shop = tab(startMain(3), "购物车");
		click(shop, R.id.topay);
		return next(shop, ToPayActivity.class);
	}

	/** Confirms the order and opens the result screen ToPayActivity asks for. */
	private static PayResultActivity submit(ToPayActivity pay) {
		click(pay, R.id.payit);
		// The confirmation dialog must be accepted; the result screen is only read once the order
		// screen finishes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(pay::isFinishing);
		return next(pay, PayResultActivity.class);
	}

	/** Runs the screen {@code from} asked a result of, as the user works it, and hands its result back. */
	private static <T extends Activity> void forResult(Activity from, Class<T> type, int requestCode, Consumer<T> act) {
		// Checks the request code and target class, then builds the screen from the very intent
		// that was asked for. After the action the screen must have finished; its result code and
		// data are handed back to the caller, and settle lets the caller react.
		IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(requestCode, asked.requestCode);
		assertEquals(type.getName(), asked.intent.getComponent().getClassName());
		T screen = Robolectric.buildActivity(type, asked.intent).setup().get();
		settle();
		act.accept(screen);
		assertTrue(screen.isFinishing());
		shadowOf(from).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		settle();
	}

	private static JSONObject lastOrder(int user) {
		return ask("order", "id", DesUtil.encrypt(user + "", "YOUR_KEY")).getJSONArray("orders").getJSONObject(0);
	}

	private static JSONObject ask(String method, String... params) {
		HashMap<String, String> p = new HashMap<String, String>();
		// Parameters alternate key and value; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			p.put(params[i], params[i + 1]);
		}
		return InterfaceUtil.remoteImpCall(false, p, method);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static List<String> texts(Activity activity) {
		List<String> into = new ArrayList<String>();
		// Host.texts gathers into the list the texts found under the window's decor view.
		Host.texts(activity.getWindow().getDecorView(), into);
		return into;
	}
}
