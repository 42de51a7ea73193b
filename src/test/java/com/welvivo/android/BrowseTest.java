/*
 * Robolectric tests of browsing goods from the 分类 tab: the category and sub-category lists, a
 * goods list with search, paging, pull-to-refresh, sort tabs and filters, then the detail screen
 * and adding to the cart kept in the shopInfo1 preferences. Each test walks the screens as a user
 * would, building whatever activity the previous one started and awaiting rows that come from
 * server requests. The expected names, counts and order follow the data the test server serves.
 */
package com.welvivo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.activity.DetailKindActivity;
import com.welvivo.android.activity.DivKindActivity;
import com.welvivo.android.activity.DivKindSubActivity;
import com.welvivo.android.activity.KindActivity;
import com.welvivo.android.activity.OneKindActivity;
import com.welvivo.android.activity.SubKindActivity;
import com.welvivo.android.base.BaseListView;
import com.welvivo.android.base.MainActivity;
import com.welvivo.android.host.Host;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class BrowseTest extends AppTestBase {
	/**
	 * The three goods of the first sub-category, used as expected row names.
	 */
	private static final String A = "酱香典藏 53度 500ml", B = "酱香年份 15年 53度", C = "酱香窖藏 53度 买一赠一";

	@Test
	public void categoriesTabOpensTheGoodsOfASubCategory() {
		// Tab index 1 opens MainActivity on 分类.
		OneKindActivity one = openSub(startMain(1));
		assertEquals("酱香型", ((TextView) one.findViewById(R.id.kind_title)).getText().toString());
		assertEquals(Arrays.asList(C, B, A), names(one));
	}

	@Test
	public void searchSortsPagesAndRefreshes() {
		MainActivity main = startMain(1);
		SubKindActivity sub = openKind(main);
		EditText search = (EditText) sub.findViewById(R.id.searchText);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// A search with an empty box starts nothing.
		assertNull(shadowNext(sub));
		OneKindActivity one = search(sub, "酒");
		// a sub-category tapped after the search opens that category, not the search again
		ListView pics = (ListView) sub.findViewById(R.id.subListView);
		settle();
		pics.performItemClick(pics.getChildAt(0), 0, 0);
		// A sub-category tap after the search carries no keyword extra.
		assertNull(shadowNext(sub).getStringExtra("keyword"));
		// The first page of the 酒 search holds 10 goods.
		await(() -> names(one).size() == 10);
		assertEquals("精酿小麦啤酒 6瓶装", names(one).get(0));
		BaseListView list = (BaseListView) one.findViewById(R.id.listView);
		// A second page adds 2 for 12 in all; a third brings none, shows the toast and leaves the
		// list as it was.
		loadMore(list);
		await(() -> names(one).size() == 12);
		loadMore(list);
		assertEquals("无更多商品", toast());
		assertEquals(12, names(one).size());
		// pull down from the top
		list.setSelection(0);
		settle();
		long down = SystemClock.uptimeMillis();
		// Each pair is action and y: DOWN (0) at 5, MOVE (2) to 300 and 900, UP (1) at 900; the
		// long pull is expected to reload the first page of 10.
		for (int[] e : new int[][] { { 0, 5 }, { 2, 300 }, { 2, 900 }, { 1, 900 } }) {
			list.onTouchEvent(MotionEvent.obtain(down, down, e[0], 10, e[1], 0));
		}
		await(() -> names(one).size() == 10);
		click(one, R.id.kind_tab_jiage);
		await(() -> names(one).get(0).startsWith("精酿小麦"));
		assertEquals("梅洛干红 750ml", names(one).get(1));
		// A second tap on the price tab reverses the order, putting A first.
		click(one, R.id.kind_tab_jiage);
		await(() -> names(one).get(0).equals(A));
		assertTrue(names(one).get(1).startsWith("浓香精酿"));
		click(one, R.id.kind_tab_dushu);
		await(() -> names(one).get(3).startsWith("浓香精酿"));
		click(one, R.id.kind_tab_xinpin);
		await(() -> names(one).get(1).startsWith("浓香喜宴"));
	}

	@Test
	public void aNextPageThatFailsKeepsTheGoodsShown() {
		OneKindActivity one = search(openKind(startMain(1)), "酒");
		await(() -> names(one).size() == 10);
		// With the server down the next page fails; the list keeps its 10 rows and shows the same
		// toast as an empty page.
		server.stop();
		loadMore((BaseListView) one.findViewById(R.id.listView));
		await(() -> "无更多商品".equals(toast()));
		assertEquals(10, names(one).size());
	}

	@Test
	public void filtersAreAppliedToTheNextList() {
		OneKindActivity one = openSub(startMain(1));
		// Price range 100~300 leaves only C; adding 送礼 on top leaves no goods.
		filter(one, "价格", "100~300");
		await(() -> names(one).equals(Arrays.asList(C)));
		filter(one, "用途", "送礼");
		await(() -> names(one).isEmpty());
		click(one, R.id.showdiv);
		DivKindActivity div = next(one, DivKindActivity.class);
		// The filter screen lists both picked values; reset drops them and OK brings back all
		// three goods.
		assertTrue(texts(div).containsAll(Arrays.asList("送礼", "100~300")));
		click(div, R.id.reset);
		assertFalse(texts(div).contains("送礼"));
		click(div, R.id.okbt);
		resume(one);
		await(() -> names(one).size() == 3);
	}

	@Test
	public void detailAddsTheGoodsToTheCart() {
		loginAs(0);
		MainActivity main = startMain(1);
		DetailKindActivity detail = detail(openSub(main), B);
		// The detail screen shows title, price and origin.
		assertTrue(texts(detail).containsAll(Arrays.asList(B, "￥468.00", "产地：贵州")));
		click(detail, R.id.addshop);
		assertEquals("已加入购物车", toast());
		// Customer id 1, so the cart is kept in shopInfo1.
		Set<String> set = prefs("shopInfo1").getStringSet("goodsSet", null);
		assertEquals(1, set.size());
		JSONObject item = JSONObject.parseObject(set.iterator().next());
		// The TreeMap sorts the keys, so the JSON text compares in a fixed order.
		assertEquals("{\"buyCount\":1,\"category_id\":\"11\",\"checked\":true,\"degree\":\"53\",\"id\":2,"
				+ "\"img_url\":\"upload/goods/2.png\",\"isPresent\":0,\"origin\":\"贵州\",\"price\":\"468.00\","
				+ "\"title\":\"" + B + "\"}", JSONObject.toJSONString(new TreeMap<>(item)));
		// goodsSum counts units and matches the tab badge.
		assertEquals(1, prefs("shopInfo1").getInt("goodsSum", 0));
		assertEquals("1", badge(main));
	}

	@Test
	public void addingAgainRaisesTheCountAndBuyNowOpensTheCart() {
		loginAs(0);
		MainActivity main = startMain(1);
		OneKindActivity one = openSub(main);
		DetailKindActivity b = detail(one, B);
		click(b, R.id.addshop);
		// Adding B twice raises its buyCount to 2 in one entry instead of storing a second entry.
		click(b, R.id.addshop);
		DetailKindActivity c = detail(one, C);
		// Buy-now on C adds one unit and asks MainActivity to open tab 3, the cart.
		click(c, R.id.viewshop);
		Map<Integer, Integer> counts = new TreeMap<>();
		for (String s : prefs("shopInfo1").getStringSet("goodsSet", null)) {
			JSONObject o = JSONObject.parseObject(s);
			counts.put(o.getIntValue("id"), o.getIntValue("buyCount"));
		}
		assertEquals("{2=2, 3=1}", counts.toString());
		assertEquals(3, prefs("shopInfo1").getInt("goodsSum", 0));
		assertEquals("3", badge(main));
		Intent cart = shadowNext(c);
		assertEquals(MainActivity.class.getName(), cart.getComponent().getClassName());
		assertEquals(3, cart.getIntExtra("tabHostValue", 0));
	}

	private static SubKindActivity openKind(MainActivity main) {
		KindActivity kind = tab(main, "分类");
		ListView list = (ListView) kind.findViewById(R.id.listView);
		// Five top-level categories, the first being 白酒.
		await(() -> list.getCount() == 5);
		assertEquals(Arrays.asList("白酒", "葡萄酒", "啤酒", "黄酒", "洋酒"), names(list));
		list.performItemClick(list.getChildAt(0), 0, 0);
		return next(kind, SubKindActivity.class);
	}

	/** Searches {@code word} from the sub-category screen's search box. */
	private static OneKindActivity search(SubKindActivity sub, String word) {
		EditText search = (EditText) sub.findViewById(R.id.searchText);
		search.setText(word);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return next(sub, OneKindActivity.class);
	}

	private static OneKindActivity openSub(MainActivity main) {
		SubKindActivity sub = openKind(main);
		ListView pics = (ListView) sub.findViewById(R.id.subListView);
		await(() -> pics.getCount() == 2);
		settle();
		pics.performItemClick(pics.getChildAt(0), 0, 0);
		OneKindActivity one = next(sub, OneKindActivity.class);
		// The first sub-category lists three goods.
		await(() -> names(one).size() == 3);
		return one;
	}

	private static DetailKindActivity detail(OneKindActivity one, String name) {
		clickRow((ListView) one.findViewById(R.id.listView), name);
		return next(one, DetailKindActivity.class);
	}

	/** Picks {@code value} for filter {@code type} as DivKindActivity and DivKindSubActivity show them. */
	private static void filter(OneKindActivity one, String type, String value) {
		// Each pick runs through the filter screen: type list, then value list, then a new
		// DivKindActivity started by the value list, then OK.
		click(one, R.id.showdiv);
		DivKindActivity div = next(one, DivKindActivity.class);
		clickRow((ListView) div.findViewById(R.id.listView), type);
		DivKindSubActivity sub = next(div, DivKindSubActivity.class);
		ListView list = (ListView) sub.findViewById(R.id.listView);
		await(() -> names(list).contains(value));
		clickRow(list, value);
		div = next(sub, DivKindActivity.class);
		click(div, R.id.okbt);
		resume(one);
	}

	static void resume(Activity activity) {
		// Pausing and resuming through Instrumentation runs the activity's onPause and onResume,
		// as on returning to it from the filter screen.
		Instrumentation in = InstrumentationRegistry.getInstrumentation();
		in.callActivityOnPause(activity);
		in.callActivityOnResume(activity);
		settle();
	}

	static void loadMore(BaseListView list) {
		// Selecting the last row and then reporting an idle scroll state is how these tests ask
		// the list for its next page.
		list.setSelection(list.getCount() - 1);
		settle();
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle();
	}

	private static void clickRow(ListView list, String text) {
		// indexOf counts data rows only, so header views are added to get the list position.
		int position = names(list).indexOf(text) + list.getHeaderViewsCount();
		// Selecting first scrolls the row into view, so getChildAt, which counts only visible
		// children, finds it.
		list.setSelection(position);
		settle();
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
	}

	private static List<String> names(Activity activity) {
		return names((ListView) activity.findViewById(R.id.listView));
	}

	/** The text_name of every data row, as the list's adapter binds it. */
	private static List<String> names(ListView list) {
		ListAdapter a = list.getAdapter();
		List<String> names = new ArrayList<>();
		// Unwrapping drops header and footer entries so indexes match data rows.
		if (a instanceof HeaderViewListAdapter) {
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		}
		for (int i = 0; a != null && i < a.getCount(); i++) {
			// Each row is bound fresh by the adapter, so rows off screen are read too.
			names.add(((TextView) a.getView(i, null, list).findViewById(R.id.text_name)).getText().toString());
		}
		return names;
	}

	private static List<String> texts(Activity activity) {
		List<String> t = new ArrayList<>();
		Host.texts(activity.getWindow().getDecorView(), t);
		return t;
	}

	private static String badge(MainActivity main) {
		View badge = main.findViewById(R.id.main_tab_new_message);
		// Empty string when the badge is hidden.
		return badge.getVisibility() == View.VISIBLE ? ((TextView) badge).getText().toString() : "";
	}

	private static Intent shadowNext(Activity activity) {
		return org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
	}
}
