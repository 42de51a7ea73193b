/*
 * Tests the coupon screen in two modes. Opened from the Me tab, it lists, redeems and gives away
 * coupons; opened with an orderMoney extra, it returns a pick for an order. The list has a header
 * row and a footer row around the coupons, so the helpers subtract 2 and count rows from 1. The
 * tall screen qualifier matters because rows requires every row to be laid out as a child view.
 * Server replies come as dialogs, which answer reads and dismisses before the next step.
 */
package com.welvivo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvivo.android.activity.MyActivity;
import com.welvivo.android.activity.MyCouponActivity;
import com.welvivo.android.bean.Coupon;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** A tall screen, so every coupon row is laid out. */
@Config(qualifiers = "h1600dp")
public class CouponTest extends AppTestBase {
	/** Me → coupons: list, redeem JLD8888, give one to customer 3. */
	@Test
	public void listRedeemAndGive() {
		loginAs(0);
		MyActivity my = tab(startMain(4), "我的");
		click(my, R.id.line_favourable);
		MyCouponActivity coupons = next(my, MyCouponActivity.class);
		// The customer starts with three coupons; the third has expired, so its give button is
		// disabled.
		rows(coupons, 3);
		assertEquals("已过期", text(coupons, 3, R.id.tv_isuse));
		assertFalse(row(coupons, 3).findViewById(R.id.bt_attorn).isEnabled());

		redeem(coupons, "JLD8888");
		assertEquals("成功兑换", answer());
		// Redeeming appends a fourth coupon at the end of the list.
		rows(coupons, 4);
		assertEquals("三十元代金券", titles(coupons).get(3));

		give(coupons, 1, "13700000003");
		assertEquals("成功转让给该用户", answer());
		// Giving coupon 1 away drops the count back to 3 and removes its title.
		rows(coupons, 3);
		assertFalse(titles(coupons).contains("十元代金券"));
	}

	/** Wrong code, unknown phone; for an order only coupons it reaches, an expired one refused, a good one returned. */
	@Test
	public void wrongCodeUnknownPhoneAndPickForOrder() {
		loginAs(0);
		MyCouponActivity coupons = Robolectric.buildActivity(MyCouponActivity.class).setup().get();
		rows(coupons, 3);
		redeem(coupons, "JLD0000");
		assertEquals("验证码不正确", answer());
		give(coupons, 1, "13000000000");
		assertEquals("转让的用户不存在", answer());
		// After both refusals the list still holds all three coupons.
		settle();
		assertEquals(3, items(coupons));

		// orderMoney is sent as the string "250.0"; for that sum only two coupons are listed.
		Intent intent = new Intent(app(), MyCouponActivity.class).putExtra("orderMoney", 250.0f + "");
		MyCouponActivity pick = Robolectric.buildActivity(MyCouponActivity.class, intent).setup().get();
		rows(pick, 2);
		ListView lv = (ListView) pick.findViewById(R.id.lv);
		// Position 2 is refused with a toast and the screen stays open; position 1 finishes it
		// with RESULT_OK, its value "10" and its id "1".
		lv.performItemClick(row(pick, 2), 2, 0);
		assertEquals("该代金卷无法使用", toast());
		assertFalse(pick.isFinishing());
		lv.performItemClick(row(pick, 1), 1, 0);
		assertTrue(pick.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		Intent data = shadowOf(pick).getResultIntent();
		assertEquals("10", data.getStringExtra("number"));
		assertEquals("1", data.getStringExtra("Secu_id"));
	}

	private static ListView lv(Activity a) {
		return (ListView) a.findViewById(R.id.lv);
	}

	/** Coupon rows shown (header and footer rows left out). */
	private static int items(Activity a) {
		// Subtracts the header row and the footer row.
		return lv(a).getAdapter().getCount() - 2;
	}

	private static void rows(Activity a, int n) {
		// Counting laid-out children as well as adapter items ensures row can reach every coupon.
		await(() -> items(a) == n && lv(a).getChildCount() == n + 2);
	}

	/** Row {@code i} of the list, 1 being the first coupon. */
	private static View row(Activity a, int i) {
		// Adjusts the index by the first visible position, since child views are indexed from the
		// top of the visible area.
		return lv(a).getChildAt(i - lv(a).getFirstVisiblePosition());
	}

	private static String text(Activity a, int i, int id) {
		return ((TextView) row(a, i).findViewById(id)).getText().toString();
	}

	private static List<String> titles(Activity a) {
		List<String> list = new ArrayList<String>();
		for (int i = 1; i <= items(a); i++) {
			// Adapter positions 1 to items line up with the coupons, so each one is read between
			// the header and the footer.
			list.add(((Coupon) lv(a).getAdapter().getItem(i)).getSecurityName());
		}
		return list;
	}

	private static void redeem(Activity a, String code) {
		((EditText) a.findViewById(R.id.et_coupon)).setText(code);
		click(a, R.id.bt_convert);
	}

	private static void give(Activity a, int i, String phone) {
		// The give dialog needs a phone number before its OK button is pressed.
		row(a, i).findViewById(R.id.bt_attorn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_phone)).setText(phone);
		dialog.findViewById(R.id.bt_ok).performClick();
		settle();
	}

	/** Waits for the answer dialog, returns its title and confirms it. */
	private static String answer() {
		// Waits for a dialog that is showing and has a title, which a reply dialog carries.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().length() > 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String title = shadowOf(dialog).getTitle().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		return title;
	}
}
