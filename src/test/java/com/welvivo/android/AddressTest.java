/*
 * Robolectric tests of the address screens reached from the 我的 tab: listing, swipe-delete, adding,
 * changing the default, refusing empty fields, and picking an address for an order. They drive
 * real activities against the ShopServer that AppTestBase starts per test, and check both the
 * server-backed list and the default address kept locally by AddressDao. Helpers chain screens by
 * building whatever activity the previous one started, and wait on the list's child count because
 * the rows arrive after requests.
 */
package com.welvivo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.welvivo.android.activity.AddAddressActivity;
import com.welvivo.android.activity.MyActivity;
import com.welvivo.android.activity.MyAddressActivity;
import com.welvivo.android.activity.UpdateAddressActivity;
import com.welvivo.android.bean.AddressInfo;
import com.welvivo.android.db.dao.AddressDao;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AddressTest extends AppTestBase {
	/**
	 * fill writes its values into these fields in this order: name, phone, province, city,
	 * district, street.
	 */
	private static final int[] FIELDS = {R.id.et_name, R.id.et_phone, R.id.id_province, R.id.id_city, R.id.id_district, R.id.et_address};

	/** Me → addresses: swipe one away, add one, make it the default (server and local AddressDao). */
	@Test
	public void listDeleteAddAndChangeDefault() {
		// Type 0 logs in as the customer.
		loginAs(0);
		// Tab index 4 opens MainActivity on 我的.
		MyActivity my = tab(startMain(4), "我的");
		MyAddressActivity list = open(my, 2);
		assertEquals("湖北省武汉市江汉区", defaultAddress().getSsq());
		// 0.8 of the width passes the half-width mark, which is expected to delete the row.
		swipe(lv(list), 1, 0.8f);
		await(() -> lv(list).getAdapter().getCount() == 1);
		// A freshly opened list shows only the street of the remaining address.
		assertEquals("解放大道100号", row(open(my, 1), 0).userAddress);

		click(list, R.id.add);
		AddAddressActivity add = next(list, AddAddressActivity.class);
		fill(add, "李四", "13600000006", "湖北省", "武汉市", "洪山区", "珞喻路2号");
		click(add, R.id.btn_confirm);
		await(add::isFinishing);
		MyAddressActivity list2 = open(my, 2);
		// A newly added address is not the default.
		assertEquals("N", row(list2, 1).isCheck);

		// Tapping the new row opens the edit screen filled with its fields.
		lv(list2).performItemClick(lv(list2).getChildAt(1), 1, 0);
		UpdateAddressActivity edit = next(list2, UpdateAddressActivity.class);
		assertEquals("珞喻路2号", ((EditText) edit.findViewById(R.id.et_address)).getText().toString());
		((CheckBox) edit.findViewById(R.id.checkbox)).setChecked(true);
		click(edit, R.id.btn_confirm);
		await(edit::isFinishing);
		MyAddressActivity list3 = open(my, 2);
		// After ticking the default box, the old default loses its flag and the new one gains it,
		// both in the list and in AddressDao.
		assertEquals("N", row(list3, 0).isCheck);
		assertEquals("Y", row(list3, 1).isCheck);
		assertEquals("珞喻路2号", defaultAddress().getAddress());
		assertEquals("湖北省武汉市洪山区", defaultAddress().getSsq());
	}

	/** Empty fields are refused, a short swipe deletes nothing, and picking for an order returns the row. */
	@Test
	public void emptyFieldsShortSwipeAndPickForOrder() {
		loginAs(0);
		AddAddressActivity add = Robolectric.buildActivity(AddAddressActivity.class).setup().get();
		// District left empty.
		fill(add, "李四", "13600000006", "湖北省", "武汉市", "", "珞喻路2号");
		click(add, R.id.btn_confirm);
		assertEquals("请填写完整的收货信息", toast());
		// The screen stays open after the refusal.
		assertFalse(add.isFinishing());

		// flag true opens the list for picking, where a row tap returns the address instead of
		// editing it.
		Intent intent = new Intent(app(), MyAddressActivity.class).putExtra("flag", true);
		MyAddressActivity list = Robolectric.buildActivity(MyAddressActivity.class, intent).setup().get();
		ListView lv = lv(list);
		await(() -> lv.getChildCount() == 2);
		// 0.3 of the width stays under half, so both rows remain.
		swipe(lv, 1, 0.3f);
		settle();
		assertEquals(2, lv.getAdapter().getCount());
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// The pick comes back as a Serializable under "address" inside a "bundle" extra.
		AddressInfo.Address picked = (AddressInfo.Address) shadowOf(list).getResultIntent().getBundleExtra("bundle").getSerializable("address");
		assertEquals("中北路8号", picked.userAddress);
	}

	/**
	 * Each call clicks the address line on 我的, builds the list activity it started, and waits for
	 * the expected number of rows.
	 */
	private static MyAddressActivity open(MyActivity my, int rows) {
		click(my, R.id.line_address);
		MyAddressActivity list = next(my, MyAddressActivity.class);
		await(() -> lv(list).getChildCount() == rows);
		return list;
	}

	private static ListView lv(Activity a) {
		return (ListView) a.findViewById(R.id.lv);
	}

	private static AddressInfo.Address row(Activity a, int i) {
		return (AddressInfo.Address) lv(a).getAdapter().getItem(i);
	}

	/**
	 * The default address stored locally for the seeded customer's phone number.
	 */
	private static com.welvivo.android.db.bean.Address defaultAddress() {
		return new AddressDao(app()).getAddressForDefault("13800000001");
	}

	/**
	 * values needs at least six entries; extra ones are ignored.
	 */
	private static void fill(Activity a, String... values) {
		for (int i = 0; i < FIELDS.length; i++) {
			((EditText) a.findViewById(FIELDS[i])).setText(values[i]);
		}
	}

	/** Drags row {@code i} sideways by {@code part} of its width. */
	private static void swipe(ListView lv, int i, float part) {
		View v = lv.getChildAt(i);
		// The touch starts 5 px from the row's left edge at its middle height; for a 400-px row
		// and part 0.8, x = 325, a 320-px drag.
		float y = v.getTop() + v.getHeight() / 2f, x = v.getWidth() * part + 5;
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		// A midway move first lets the swipe start before the final move drags the row to x.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x / 2, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}
}
