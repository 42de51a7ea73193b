package com.welvivo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.welvivo.android.activity.HomeActivity;
import com.welvivo.android.base.MainActivity;

import org.junit.Test;

public class StartTest extends AppTestBase {
	@Test
	public void startShowsFiveTabsAndHomeFromTheServer() {
		MainActivity main = startMain(0);
		assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
		HomeActivity home = tab(main, "首页");
		assertNotNull(home);
		ViewPager pager = (ViewPager) home.findViewById(R.id.vp);
		await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
		assertTrue(home.getWindow().getDecorView().isShown());
	}
}
