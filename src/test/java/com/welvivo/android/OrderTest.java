/*
 * Robolectric tests of the order screens for a customer (loginAs(0)) and a courier (loginAs(1)):
 * the order list, its detail, its goods and the signed-order history. Rows are made by calling the
 * list adapter's getView with no convertView, offset past the header views, so checks do not
 * depend on what is laid out on screen. Order rows are found by the suffix of their number text.
 * PushTest and ScanTest import the static text helpers, and PushTest also imports state(), which
 * asks the server for an order's state directly.
 */
package com.welvivo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvivo.android.activity.GoodsListActivity;
import com.welvivo.android.activity.MyActivity;
import com.welvivo.android.activity.MyOrderActivity;
import com.welvivo.android.activity.MyOrderDetailActivity;
import com.welvivo.android.activity.MyOrderHistory;
import com.welvivo.android.base.BaseListView;
import com.welvivo.android.util.DesUtil;
import com.welvivo.android.util.InterfaceUtil;

import org.junit.Test;

import java.util.HashMap;

public class OrderTest extends AppTestBase {
	@Test
	public void customerListsOrdersOpensDetailAndGoods() {
		loginAs(0);
		MyActivity my = tab(startMain(4), "我的");
		click(my, R.id.line_order);
		MyOrderActivity orders = next(my, MyOrderActivity.class);
		// Rows are found by number suffix, so the order in which the list shows them is never
		// assumed.
		await(() -> rows(orders, R.id.listView) == 4);
		assertEquals("已分仓", text(row(orders, R.id.listView, "0001"), R.id.status));
		assertEquals("已签收", text(row(orders, R.id.listView, "0004"), R.id.status));
		View row = row(orders, R.id.listView, "0002");
		assertEquals("已抢单", text(row, R.id.status));
		assertEquals("￥ 426.00", text(row, R.id.total_money));
		// The rob button is INVISIBLE, keeping its space in the row, while the two other buttons
		// are GONE.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.qdButton).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.funButton).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.tdButton).getVisibility());
		open(orders, "0002");
		MyOrderDetailActivity detail = next(orders, MyOrderDetailActivity.class);
		// The detail fills in after the screen opens, so a non-empty status marks that it has
		// loaded.
		await(() -> text(detail, R.id.status).length() > 0);
		assertEquals("20240609153000002", text(detail, R.id.number));
		assertEquals("已抢单", text(detail, R.id.status));
		assertEquals("湖北省武汉市武昌区中北路8号", text(detail, R.id.address));
		assertEquals(View.GONE, detail.findViewById(R.id.qrsh).getVisibility());
		click(detail, R.id.goodsList);
		GoodsListActivity goods = next(detail, GoodsListActivity.class);
		assertEquals(2, rows(goods, R.id.listView));
		// Row 0 is the gift line: its price and the zengsong block are shown, unlike row 1.
		View gift = row(goods, R.id.listView, 0);
		assertEquals("酱香窖藏 53度 买一赠一", text(gift, R.id.text_name));
		assertEquals("￥ 298.0", text(gift, R.id.text_price));
		assertEquals(View.VISIBLE, gift.findViewById(R.id.zengsong).getVisibility());
		assertEquals("￥ 128.0", text(row(goods, R.id.listView, 1), R.id.text_price));
		assertEquals(View.GONE, row(goods, R.id.listView, 1).findViewById(R.id.zengsong).getVisibility());
		// the gift row's view reused for the other goods hides the gift block
		ListView list = (ListView) goods.findViewById(R.id.listView);
		// Passing the gift row as convertView for position 1 makes the adapter reuse it, so
		// zengsong must be set back to GONE rather than kept from the gift row.
		View reused = list.getAdapter().getView(1 + list.getHeaderViewsCount(), gift, list);
		assertEquals(View.GONE, reused.findViewById(R.id.zengsong).getVisibility());
	}

	/** Twenty orders in two pages: back from a detail the list starts again at page 1; an empty page 3 keeps them. */
	@Test
	public void customerPagesThroughHisOrders() {
		loginAs(0);
		// Sixteen more orders on top of the customer's four make 20, two full pages of 10; each
		// gets a distinct number.
		for (int i = 0; i < 16; i++) {
			HashMap<String, String> p = new HashMap<String, String>();
			p.put("id", "1");
			p.put("number", "2024070100000" + (100 + i));
			p.put("goods", "[{\"goods_id\":\"5\",\"goods_quantity\":\"1\"}]");
			// submitOrder goes straight to the server; a null answer fails the test before any
			// screen opens.
			assertNotNull(InterfaceUtil.remoteImpCall(false, p, "submitOrder"));
		}
		MyActivity my = tab(startMain(4), "我的");
		click(my, R.id.line_order);
		MyOrderActivity orders = next(my, MyOrderActivity.class);
		BaseListView list = (BaseListView) orders.findViewById(R.id.listView);
		await(() -> rows(orders, R.id.listView) == 10);
		BrowseTest.loadMore(list);
		await(() -> rows(orders, R.id.listView) == 20);
		// After resume the list is back to 10 rows, so returning to the screen reloads page 1
		// instead of keeping page 2.
		BrowseTest.resume(orders);
		await(() -> rows(orders, R.id.listView) == 10);
		BrowseTest.loadMore(list);
		await(() -> rows(orders, R.id.listView) == 20);
		// A third page is empty; the count stays 20 after settle, so an empty page neither clears
		// nor duplicates rows.
		BrowseTest.loadMore(list);
		settle();
		assertEquals(20, rows(orders, R.id.listView));
	}

	@Test
	public void customerHistoryListsSignedOrdersWithPayNameAndGoods() {
		loginAs(0);
		MyActivity my = tab(startMain(4), "我的");
		click(my, R.id.line_orderhis);
		MyOrderHistory his = next(my, MyOrderHistory.class);
		await(() -> rows(his, R.id.mlistView) == 1);
		View row = row(his, R.id.mlistView, 0);
		assertEquals("现金支付", text(row, R.id.paytype));
		assertEquals("￥998.00", text(row, R.id.total_money));
		LinearLayout lines = (LinearLayout) row.findViewById(R.id.goods_list_layout);
		// The goods layout holds four children, the first showing a goods title and its price
		// total.
		assertEquals(4, lines.getChildCount());
		assertEquals("酱香典藏 53度 500ml", text(lines.getChildAt(0), R.id.goods_title));
		assertEquals("￥899.0", text(lines.getChildAt(0), R.id.goods_pricetotal));
	}

	@Test
	public void courierListsTheOrdersHeCarriesAndHisSignedOnes() {
		loginAs(1);
		MyActivity my = tab(startMain(4), "我的");
		click(my, R.id.line_order);
		MyOrderActivity orders = next(my, MyOrderActivity.class);
		await(() -> rows(orders, R.id.listView) == 4);
		assertEquals("已签收", text(row(orders, R.id.listView, "0005"), R.id.status));
		// The customer's order 0001 is not in the courier's list, where row() answers null.
		assertNull(row(orders, R.id.listView, "0001"));
		click(my, R.id.line_orderhis);
		MyOrderHistory his = next(my, MyOrderHistory.class);
		await(() -> rows(his, R.id.mlistView) == 2);
		View row = row(his, R.id.mlistView, 0);
		assertEquals("王五", text(row, R.id.clientelename));
		assertEquals("刷卡支付", text(row, R.id.paytype));
	}

	/** Number of rows the list's adapter holds (its pull-refresh header left out). */
	static int rows(Activity activity, int listId) {
		ListView list = (ListView) activity.findViewById(listId);
		// With headers, the adapter's count includes them, so subtracting getHeaderViewsCount
		// leaves data rows; no adapter yet counts as 0 so awaits keep waiting.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount();
	}

	/** The row view the list's adapter makes for row {@code i}. */
	static View row(Activity activity, int listId, int i) {
		ListView list = (ListView) activity.findViewById(listId);
		// A null convertView makes the adapter inflate a new view on each call, so two calls never
		// share one view.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	/** The order row whose number ends with {@code suffix}, or null. */
	static View row(Activity activity, int listId, String suffix) {
		int i = index(activity, listId, suffix);
		// Returns null instead of asking for position -1 when no number matches.
		return i < 0 ? null : row(activity, listId, i);
	}

	private static int index(Activity activity, int listId, String suffix) {
		// rows() is read again on each pass and each row is built afresh; the first match wins.
		for (int i = 0; i < rows(activity, listId); i++) {
			if (text(row(activity, listId, i), R.id.number).endsWith(suffix)) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the order row whose number ends with {@code suffix}, as the list does. */
	static void open(Activity activity, String suffix) {
		ListView list = (ListView) activity.findViewById(R.id.listView);
		int i = index(activity, R.id.listView, suffix);
		// The item position includes the headers, as a real tap reports it, while the id passed is
		// the data row index.
		list.performItemClick(row(activity, R.id.listView, i), i + list.getHeaderViewsCount(), i);
	}

	/** The order's state as the server answers orderDetail. */
	static String state(String id) {
		HashMap<String, String> params = new HashMap<String, String>();
		// orderDetail takes the id DES-encrypted with the key shown.
		params.put("id", DesUtil.encrypt(id, "YOUR_KEY"));
		// Reads order.state from the JSON answer; PushTest compares it after robbing an order.
		return InterfaceUtil.remoteImpCall(false, params, "orderDetail").getJSONObject("order").getString("state");
	}

	static String text(Activity activity, int id) {
		// Searches the whole window's decor view, so views outside the content layout are found
		// too.
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View view, int id) {
		TextView text = (TextView) view.findViewById(id);
		// A missing view fails with its id instead of a NullPointerException.
		assertNotNull("no view " + id, text);
		return text.getText().toString();
	}
}
