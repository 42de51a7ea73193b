/*
 * Robolectric tests of the cart tab (ShopActivity) for the customer: listed goods, totals and
 * checkout count, ticking, count changes, deletion and swipes. Results are read back from the
 * shopInfo1 preferences, where each cart item is a JSON string in goodsSet and goodsSum holds the
 * total units. fillCart seeds two units of goods 2 at 468.00 and one gift unit of goods 3 at
 * 298.00, so untouched totals are 2 × 468 + 298 = 1234 over 3 units. Rows are found by the goods
 * id in each delete button's tag, not by position.
 */
package com.welvivo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.activity.DivCartNumActivity;
import com.welvivo.android.activity.ShopActivity;
import com.welvivo.android.activity.ToPayActivity;
import com.welvivo.android.base.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CartTest extends AppTestBase {
	/**
	 * Set by openCart; reopen and the badge checks use it.
	 */
	private MainActivity main;

	/** User 1's cart as DetailKindActivity writes it: goods 2 (468.00) twice, gift goods 3 (298.00) once. */
	@Before
	public void fillCart() {
		loginAs(0);
		Set<String> set = new HashSet<>();
		set.add(item(2, "酱香年份 15年 53度", "468.00", 2));
		set.add(item(3, "酱香窖藏 53度 买一赠一", "298.00", 1));
		// goodsSum 3 matches the buy counts 2 + 1.
		prefs("shopInfo1").edit().putStringSet("goodsSet", set).putInt("goodsSum", 3).commit();
	}

	@Test
	public void cartTabListsTheGoodsAndChecksOutTheTickedOnes() {
		ShopActivity shop = openCart();
		// The list count includes one entry that is not a goods row, hence the minus one.
		assertEquals(2, rows(shop).getCount() - 1);
		assertTotals(shop, 1234, 3);
		// the tab badge counts units, as on the other tabs
		assertEquals("3", ((TextView) main.findViewById(R.id.main_tab_new_message)).getText().toString());
		// Only the gift item 3 (isPresent 1) shows the gift block.
		assertTrue(row(shop, 3).findViewById(R.id.zengsong).isShown());
		assertFalse(row(shop, 2).findViewById(R.id.zengsong).isShown());
		untick(shop, 3);
		click(shop, R.id.topay);
		ToPayActivity pay = next(shop, ToPayActivity.class);
		// With 3 unticked only 2 × 468 reaches checkout: 936.
		assertEquals("￥936.0", ((TextView) pay.findViewById(R.id.tv_goods_total)).getText().toString());
	}

	@Test
	public void tickingChangesTotalsAndTheStoredChecks() {
		ShopActivity shop = openCart();
		CheckBox all = (CheckBox) shop.findViewById(R.id.checkboxall);
		untick(shop, 3);
		// a goods picture arriving later redraws the rows
		((BaseAdapter) ((HeaderViewListAdapter) rows(shop).getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
		settle();
		assertTotals(shop, 936, 2);
		assertEquals("{2=true, 3=false}", stored("checked"));
		// the tick is written to the cart file, not only kept in memory
		assertTrue(onDisk().contains("&quot;checked&quot;:false"));
		untick(shop, 2);
		assertTotals(shop, 0, 0);
		assertFalse(all.isChecked());
		// With nothing ticked, checkout is refused with a toast and no activity starts.
		click(shop, R.id.topay);
		assertEquals("至少选择一件商品", toast());
		assertNull(shadowOf(shop).getNextStartedActivity());
		// Select-all ticks both items and stores true; a second click clears both and stores
		// false.
		all.performClick();
		settle();
		assertTotals(shop, 1234, 3);
		assertEquals("{2=true, 3=true}", stored("checked"));
		all.performClick();
		settle();
		assertTotals(shop, 0, 0);
		assertEquals("{2=false, 3=false}", stored("checked"));
	}

	@Test
	public void changedCountIsStoredAndShownOnReturn() {
		ShopActivity shop = openCart();
		// Tapping the count opens the count editor showing the current 2.
		row(shop, 2).findViewById(R.id.text_count).performClick();
		DivCartNumActivity num = next(shop, DivCartNumActivity.class);
		EditText count = (EditText) num.findViewById(R.id.count);
		assertEquals("2", count.getText().toString());
		// Two decrements from 2 stop at 1, not 0; two increments then give 3.
		click(num, R.id.sub);
		click(num, R.id.sub);
		assertEquals("1", count.getText().toString());
		click(num, R.id.add);
		click(num, R.id.add);
		assertEquals("3", count.getText().toString());
		// Cancel drops the edited 3; stored counts stay {2=2, 3=1}.
		click(num, R.id.btn_cancle);
		assertEquals("{2=2, 3=1}", stored("buyCount"));
		row(shop, 2).findViewById(R.id.text_count).performClick();
		num = next(shop, DivCartNumActivity.class);
		((EditText) num.findViewById(R.id.count)).setText("5");
		click(num, R.id.btn_confirm);
		assertEquals("{2=5, 3=1}", stored("buyCount"));
		shop = reopen();
		assertEquals("5", ((TextView) row(shop, 2).findViewById(R.id.text_count)).getText().toString());
		// Reopened totals: 5 × 468 + 298 = 2638 over 6 units, and goodsSum matches.
		assertTotals(shop, 2638, 6);
		assertEquals(6, prefs("shopInfo1").getInt("goodsSum", 0));
	}

	@Test
	public void deleteOneThenClearAllLeavesTheEmptyCart() {
		ShopActivity shop = openCart();
		// Deleting goods 2 leaves item 3 alone: total 298, 1 unit.
		row(shop, 2).findViewById(R.id.deleteOne).performClick();
		settle();
		assertEquals(1, rows(shop).getCount() - 1);
		assertEquals("{3=1}", stored("buyCount"));
		assertEquals(1, prefs("shopInfo1").getInt("goodsSum", 0));
		assertTotals(shop, 298, 1);
		click(shop, R.id.delete);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming clear-all removes goodsSet entirely, hides the badge and shows the
		// go-shopping button.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertNull(prefs("shopInfo1").getStringSet("goodsSet", null));
		assertEquals(View.GONE, main.findViewById(R.id.main_tab_new_message).getVisibility());
		click(shop, R.id.goShopping);
		Intent intent = shadowOf(shop).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// Go-shopping opens MainActivity on tab 1.
		assertEquals(1, intent.getIntExtra("tabHostValue", 0));
		assertTrue(reopen().findViewById(R.id.goShopping).isShown());
	}

	/** A row view reused for other goods shows that goods' gift block and leaves the earlier goods' tick alone. */
	@Test
	public void reusedRowViewShowsItsOwnGoods() {
		ShopActivity shop = openCart();
		untick(shop, 3);
		ListView list = rows(shop);
		BaseAdapter adapter = (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Finds which adapter position holds gift item 3 by its tag, since the stored set has no
		// fixed order.
		int gift = "3".equals(adapter.getView(0, null, list).findViewById(R.id.deleteOne).getTag()) ? 0 : 1;
		View view = adapter.getView(gift, null, list);
		// Rebinding the gift row's view to goods 2 must not write goods 2's tick over item 3's
		// stored false, and must hide the gift block.
		adapter.getView(1 - gift, view, list);
		assertEquals("{2=true, 3=false}", stored("checked"));
		assertEquals(View.GONE, view.findViewById(R.id.zengsong).getVisibility());
	}

	/** A quick sideways swipe deletes the row, as the row's delete button does. */
	@Test
	public void quickSwipeDeletesARow() {
		ShopActivity shop = openCart();
		ListView list = rows(shop);
		View row = row(shop, 2);
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down at mid-width, a move to x 40 and up at x 5 within 80 ms make a short, quick
		// leftward fling.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, list.getWidth() / 2, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 40, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 5, y, 0));
		settle();
		assertEquals("{3=1}", stored("buyCount"));
		assertEquals(1, rows(shop).getCount() - 1);
	}

	/**
	 * Builds one cart entry with the fields DetailKindActivity stores; only id 3 is marked as a
	 * gift.
	 */
	private static String item(int id, String title, String price, int count) {
		JSONObject o = new JSONObject();
		o.put("id", id);
		o.put("title", title);
		o.put("price", price);
		o.put("img_url", "upload/goods/" + id + ".png");
		o.put("category_id", "11");
		o.put("isPresent", id == 3 ? 1 : 0);
		o.put("buyCount", count);
		o.put("checked", true);
		return o.toJSONString();
	}

	/** Opens the cart tab from MainActivity's own tab bar. */
	private ShopActivity openCart() {
		main = startMain(1);
		return reopen();
	}

	private ShopActivity reopen() {
		// Switching to another tab and back shows the cart tab afresh with what is stored.
		main.findViewById(R.id.main_tab_kind).performClick();
		main.findViewById(R.id.main_tab_shop).performClick();
		settle();
		return tab(main, "购物车");
	}

	private static ListView rows(ShopActivity shop) {
		return (ListView) shop.findViewById(R.id.mlistView);
	}

	private static View row(ShopActivity shop, int id) {
		ListView list = rows(shop);
		for (int i = 0; i < list.getChildCount(); i++) {
			// The delete button's tag holds the goods id as a string; children without the button
			// are skipped.
			View button = list.getChildAt(i).findViewById(R.id.deleteOne);
			if (button != null && (id + "").equals(button.getTag())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + id);
	}

	private static void untick(ShopActivity shop, int id) {
		CheckBox box = (CheckBox) row(shop, id).findViewById(R.id.checkbox);
		// untick requires the box to start ticked.
		assertTrue(box.isChecked());
		box.performClick();
		settle();
	}

	private static void assertTotals(ShopActivity shop, float sum, int count) {
		String total = ((TextView) shop.findViewById(R.id.sumcount)).getText().toString();
		// The total text carries the prefix 总计：￥ and a space before the number, parsed as a float
		// with a small tolerance.
		assertEquals(sum, Float.parseFloat(total.replace("总计：￥ ", "")), 0.001);
		assertEquals("去结算(" + count + ")", ((TextView) shop.findViewById(R.id.topay)).getText().toString());
	}

	/** User 1's cart file as written to disk. */
	private static String onDisk() {
		// Reads the preferences XML straight from the app's data directory to prove the write
		// reached disk.
		try {
			return new String(Files.readAllBytes(new File(app().getDataDir(), "shared_prefs/shopInfo1.xml").toPath()),
					StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** id → the given field of each stored cart item. */
	private static String stored(String field) {
		// A TreeMap orders entries by id, so the string compares stably, e.g. {2=true, 3=false}.
		Map<Integer, Object> values = new TreeMap<>();
		// The empty default gives {} once the cart is cleared.
		for (String s : prefs("shopInfo1").getStringSet("goodsSet", new HashSet<String>())) {
			JSONObject o = JSONObject.parseObject(s);
			values.put(o.getIntValue("id"), o.get(field));
		}
		return values.toString();
	}
}
