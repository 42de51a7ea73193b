/*
 * Follows a courier through rob, ship, sign-off and give-back using the order-list helpers from
 * OrderTest. Every step opens a fresh list from the Me tab; list waits for the expected row count,
 * which changes as orders move between lists. The server-side state is checked through
 * OrderTest.state after sign-off.
 */
package com.welvivo.android;

import static com.welvivo.android.OrderTest.open;
import static com.welvivo.android.OrderTest.row;
import static com.welvivo.android.OrderTest.rows;
import static com.welvivo.android.OrderTest.state;
import static com.welvivo.android.OrderTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.welvivo.android.activity.DivCodeActivity;
import com.welvivo.android.activity.MyActivity;
import com.welvivo.android.activity.MyOrderActivity;
import com.welvivo.android.activity.MyOrderDetailActivity;
import com.welvivo.android.activity.OrderActivity;
import com.welvivo.android.base.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CourierTest extends AppTestBase {
	@Test
	public void courierRobsShipsAndSignsOffAnOrder() {
		MyActivity my = courier();
		// The rob list starts with one order, 0001, and shows its address.
		MyOrderActivity rob = list(my, R.id.line_qdlist, 1);
		View row = row(rob, R.id.listView, "0001");
		assertEquals("湖北省武汉市江汉区解放大道100号", text(row, R.id.address));
		assertEquals(View.VISIBLE, row.findViewById(R.id.addresslayout).getVisibility());
		row.findViewById(R.id.qdButton).performClick();
		// A robbed order leaves the rob list; the list then asks for a main-screen start on tab 2.
		await(() -> rows(rob, R.id.listView) == 0);
		assertEquals("抢单成功", toast());
		assertEquals(2, shadowOf(rob).getNextStartedActivity().getIntExtra("tabHostValue", 0));
		// The robbed list now holds three orders; 0001 offers the ship action.
		MyOrderActivity robbed = list(my, R.id.line_orderlist, 3);
		row = row(robbed, R.id.listView, "0001");
		assertEquals("已抢单", text(row, R.id.status));
		assertEquals("湖北省武汉市江汉区解放大道100号", text(row, R.id.address));
		assertEquals("出库", text(row, R.id.qdButton));
		row.findViewById(R.id.qdButton).performClick();
		await(() -> "已出库".equals(text(row(robbed, R.id.listView, "0001"), R.id.status)));
		assertEquals("出库成功", toast());
		// Two orders are being delivered, and 0002 is not one of them.
		MyOrderActivity sending = list(my, R.id.paisong, 2);
		assertNull(row(sending, R.id.listView, "0002"));
		open(sending, "0001");
		MyOrderDetailActivity detail = next(sending, MyOrderDetailActivity.class);
		// The sign-off button appears only after the detail screen loads.
		await(() -> detail.findViewById(R.id.qrsh).getVisibility() == View.VISIBLE);
		click(detail, R.id.qrsh);
		DivCodeActivity div = next(detail, DivCodeActivity.class);
		((EditText) div.findViewById(R.id.code)).setText("1234");
		click(div, R.id.ok);
		await(div::isFinishing);
		assertEquals("签收成功", toast());
		assertEquals("3", state("101"));
	}

	@Test
	public void signOffRefusesAnEmptyOrWrongCode() {
		MyOrderActivity sending = list(courier(), R.id.paisong, 1);
		open(sending, "0003");
		MyOrderDetailActivity detail = next(sending, MyOrderDetailActivity.class);
		await(() -> detail.findViewById(R.id.qrsh).getVisibility() == View.VISIBLE);
		click(detail, R.id.qrsh);
		DivCodeActivity div = next(detail, DivCodeActivity.class);
		// An empty code is refused locally; "1234" is refused by the server for this order, which
		// stays open with state "2".
		click(div, R.id.ok);
		assertEquals("请输入验证码", toast());
		((EditText) div.findViewById(R.id.code)).setText("1234");
		click(div, R.id.ok);
		await(() -> "验证失败".equals(toast()));
		assertFalse(div.isFinishing());
		assertEquals("2", state("103"));
	}

	@Test
	public void givenBackOrderIsRobbableAgain() {
		MyActivity my = courier();
		MyOrderActivity robbed = list(my, R.id.line_orderlist, 2);
		View row = row(robbed, R.id.listView, "0002");
		assertEquals(View.VISIBLE, row.findViewById(R.id.tdButton).getVisibility());
		// The give-back button asks for confirmation; accepting drops the robbed list from two
		// rows to one and puts 0002 back in the rob list.
		row.findViewById(R.id.tdButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> rows(robbed, R.id.listView) == 1);
		assertEquals("退单成功！", toast());
		MyOrderActivity rob = list(my, R.id.line_qdlist, 2);
		assertTrue(row(rob, R.id.listView, "0002") != null);
	}

	@Test
	public void robbingAnOrderAlreadyTakenFails() {
		MyActivity my = courier();
		// Both lists are loaded before either rob, so the second still shows 0001 after the first
		// takes it; robbing from it fails and the list refreshes to empty.
		MyOrderActivity first = list(my, R.id.line_qdlist, 1);
		MyOrderActivity second = list(my, R.id.line_qdlist, 1);
		row(first, R.id.listView, "0001").findViewById(R.id.qdButton).performClick();
		await(() -> rows(first, R.id.listView) == 0);
		row(second, R.id.listView, "0001").findViewById(R.id.qdButton).performClick();
		await(() -> rows(second, R.id.listView) == 0);
		assertEquals("抢单失败", toast());
	}

	@Test
	public void orderTrackTabShowsTheOrderFollowedFromItsRow() {
		MyActivity my = courier();
		// With no order followed, the track tab shows its text and hides the map.
		OrderActivity none = tab(startMain(2), "订单足迹");
		assertEquals(View.VISIBLE, none.findViewById(R.id.text).getVisibility());
		assertEquals(View.GONE, none.findViewById(R.id.map_layout).getVisibility());
		MyOrderActivity robbed = list(my, R.id.line_orderlist, 2);
		// The follow button closes the list and starts the main screen on tab 2, where the map
		// shows order 102's positions.
		row(robbed, R.id.listView, "0002").findViewById(R.id.funButton).performClick();
		assertTrue(robbed.isFinishing());
		Intent intent = shadowOf(robbed).peekNextStartedActivity();
		assertEquals(2, intent.getIntExtra("tabHostValue", 0));
		OrderActivity track = tab(next(robbed, MainActivity.class), "订单足迹");
		assertEquals(View.VISIBLE, track.findViewById(R.id.map_layout).getVisibility());
		assertEquals("订单号：102", text(track, R.id.number));
		assertEquals("收货位置：纬度 30.55，经度 114.34", text(track, R.id.address));
		assertEquals("配送员位置：纬度 30.60，经度 114.30", text(track, R.id.deliverymans));
	}

	private MyActivity courier() {
		loginAs(1);
		return tab(startMain(4), "我的");
	}

	/** Opens one of the courier's lists from the Me tab and waits for its rows. */
	private static MyOrderActivity list(MyActivity my, int line, int count) {
		click(my, line);
		MyOrderActivity list = next(my, MyOrderActivity.class);
		await(() -> rows(list, R.id.listView) == count);
		return list;
	}
}
