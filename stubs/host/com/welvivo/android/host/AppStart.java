package com.welvivo.android.host;

import android.view.View;

import com.welvivo.android.base.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start on its host here: the shop server stand-in, then MainActivity under
 * Robolectric. Prints the texts on screen and saves target/start.png. Not part of the test run:
 * {@code mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
	@Test
	public void start() throws Exception {
		ShopServer server = ShopServer.start();
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			Host.settle(4000);
			View screen = activity.getWindow().getDecorView();
			List<String> texts = new ArrayList<>();
			Host.texts(screen, texts);
			System.out.println("On screen: " + texts);
			Host.screenshot(screen, "target/start.png");
			System.out.println("Saved target/start.png");
		} finally {
			server.stop();
		}
	}
}
