/*
 * Checks the home tab: the banner pager, the five brand pictures and what each tap opens. Most
 * tests start from home, which waits until every brand image shows the exact bitmap cached for its
 * URL and the pager has an adapter. Started screens are read from the shadow's started-intent
 * queue, one intent per action, so the order of taps matters.
 */
package com.welvivo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivo.android.activity.CaptureActivity;
import com.welvivo.android.activity.DetailKindActivity;
import com.welvivo.android.activity.HomeActivity;
import com.welvivo.android.activity.HuoDongActivity;
import com.welvivo.android.activity.OneKindActivity;
import com.welvivo.android.activity.SubKindActivity;
import com.welvivo.android.base.MainActivity;
import com.welvivo.android.util.GlobalUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends AppTestBase {
	/**
	 * BRANDS and PICS are parallel: view i must show picture i.
	 */
	private static final int[] BRANDS = { R.id.topL, R.id.topR, R.id.center, R.id.bottomL, R.id.bottomR };
	private static final String[] PICS = { "brand13a", "brand13b", "brand14", "brand15a", "brand15b" };

	/** Home after its banner and brand pictures came in. */
	private static HomeActivity home() {
		HomeActivity home = tab(startMain(0), "首页");
		await(() -> {
			for (int i = 0; i < BRANDS.length; i++) {
				ImageView v = (ImageView) home.findViewById(BRANDS[i]);
				// Compares bitmaps by identity with the memory-cache entry, so only a picture
				// loaded through the cache passes.
				if (!(v.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) v.getDrawable()).getBitmap()
						!= GlobalUtil.getBitmapFromMemCache(GlobalUtil.convertImgUrl("upload/ad/" + PICS[i] + ".png")))
					return false;
			}
			return ((ViewPager) home.findViewById(R.id.vp)).getAdapter() != null;
		});
		return home;
	}

	private static void tapBanner(HomeActivity home, int item) {
		ViewPager pager = (ViewPager) home.findViewById(R.id.vp);
		// Jumps without animation so that the page tagged with item exists when it is clicked.
		pager.setCurrentItem(item, false);
		pager.findViewWithTag(item).performClick();
		settle();
	}

	@Test
	public void homeShowsBannerAndBrandsAndABannerOpensItsGoods() {
		HomeActivity home = home();
		// Three banner pages.
		assertEquals(3, ((ViewPager) home.findViewById(R.id.vp)).getAdapter().getCount());
		assertEquals(View.VISIBLE, home.findViewById(R.id.v2).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.v3).getVisibility());
		// Banner 0 opens the details of its goods.
		tapBanner(home, 0);
		DetailKindActivity detail = next(home, DetailKindActivity.class);
		assertEquals("酱香典藏 53度 500ml", ((TextView) detail.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void promotionPicturesSearchAndScanOpenTheirScreens() {
		HomeActivity home = home();
		// Banner 1 opens the promotion page with its URL.
		tapBanner(home, 1);
		Intent promo = shadowOf(home).getNextStartedActivity();
		assertEquals(HuoDongActivity.class.getName(), promo.getComponent().getClassName());
		assertEquals("http://www.shop.example/huodong/duanwu.html", promo.getStringExtra("detail_url"));

		click(home, R.id.topL);
		Intent sub = shadowOf(home).getNextStartedActivity();
		assertEquals(SubKindActivity.class.getName(), sub.getComponent().getClassName());
		// The top-left brand opens sub-kind position 2 with kind data that includes the wine
		// category.
		assertEquals(2, sub.getSerializableExtra("position"));
		assertTrue(sub.getStringExtra("jsonObject").contains("葡萄酒"));

		EditText search = (EditText) home.findViewById(R.id.searchText);
		// Searching with an empty box starts nothing; a keyword is passed on to the result screen.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertNull(shadowOf(home).getNextStartedActivity());
		search.setText("干红");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent kind = shadowOf(home).getNextStartedActivity();
		assertEquals(OneKindActivity.class.getName(), kind.getComponent().getClassName());
		assertEquals("干红", kind.getStringExtra("keyword"));

		click(home, R.id.code);
		assertEquals(CaptureActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backAsksBeforeLeaving() {
		MainActivity main = startMain(0);
		HomeActivity home = tab(main, "首页");
		// Waits until a dialog has been shown before pressing back.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// A full back press (down and up) only asks; the negative button closes the question and
		// the home screen stays.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("你确定退出吗？", shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertFalse(ask.isShowing());
		assertFalse(home.isFinishing());
	}
}
