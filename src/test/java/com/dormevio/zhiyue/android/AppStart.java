/*
 * Every wait goes through waitUntil, which drives Robolectric's main looper so that posted results
 * of background work run on the test thread. launchMain drives two real activities in order: it
 * sets up the launcher activity, waits until that activity asks to start another, then builds and
 * sets up the activity it named. The server starts once per class, and its base url reaches the
 * app through a system property before any activity is built.
 */
package com.dormevio.zhiyue.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormevio.stub.ContentServer;
import com.dormevio.zhiyue.android.view.activity.BaseMainActivity;
import com.dormevio.zhiyue.android.view.widget.MenuItemView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * The start command (README): starts the content server stand-in with its sample data, starts the
 * app through its manifest launcher in Robolectric with zhiyue.server pointed at the stand-in, lets
 * the splash hand over, prints what the main screen shows (title, menu items, first cards) and saves
 * a picture of it (the cover story tapped away) as target/main-screen.png. Run with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * The tests reuse launchMain and waitUntil.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AppStart {

	static ContentServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ContentServer(0);
		server.start();
		// Set before any activity runs, so the app built by launchMain reads this address.
		System.setProperty("zhiyue.server", server.getBaseUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void start() throws Exception {
		BaseMainActivity main = launchMain();
		final ViewPager pager = (ViewPager) main.findViewById(R.id.main_pic);
		// The screen counts as ready once the pager has an adapter or the empty message shows. The
		// result is not checked, so a timeout still goes on to print.
		waitUntil(() -> pager.getAdapter() != null || main.findViewById(R.id.no_item_msg).isShown(), 15000);
		// A condition that never holds turns waitUntil into a plain two-second run of the looper.
		waitUntil(() -> false, 2000); // lets the pictures arrive

		System.out.println("Server: " + server.getBaseUrl());
		System.out.println("Title: " + main.getMainTitle());
		View cover = main.findViewById(R.id.cover_story);
		// The cover is tapped only when it shows, and the looper then runs for half a second so
		// the tap's effects settle.
		if (cover.isShown()) {
			System.out.println("Cover story: " + ((TextView) main.findViewById(R.id.cover_title)).getText()
					+ " (tapped away)");
			cover.performClick();
			waitUntil(() -> false, 500);
		}
		ViewGroup menu = (ViewGroup) main.findViewById(R.id.menu_list);
		StringBuilder items = new StringBuilder("Menu:");
		for (int i = 0; i < menu.getChildCount(); i++) {
			MenuItemView item = (MenuItemView) menu.getChildAt(i);
			// Only visible items are printed: titles are bracketed and the others are preceded by
			// bars, e.g. "Menu: [A] | b | c".
			if (item.getVisibility() == View.VISIBLE) {
				items.append(item.getType() == MenuItemView.MenuItemType.MENU_TITLE ? " [" : " | ")
						.append(((TextView) item.findViewById(R.id.item_title)).getText())
						.append(item.getType() == MenuItemView.MenuItemType.MENU_TITLE ? "]" : "");
			}
		}
		System.out.println(items);
		System.out.println("Cards: " + (pager.getAdapter() == null ? 0 : pager.getAdapter().getCount()));
		// Only the card views the pager has created are listed, which can be fewer than the
		// adapter count printed above.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View card = pager.getChildAt(i);
			System.out.println("  " + ((TextView) card.findViewById(R.id.card_title)).getText() + " / "
					+ ((TextView) card.findViewById(R.id.card_source)).getText());
		}

		View root = main.getWindow().getDecorView();
		// The decor view is drawn into a bitmap of its own size; NATIVE graphics mode is what
		// makes this draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/main-screen.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	/** Starts the manifest's launcher activity and the main screen its splash hands over to. */
	public static BaseMainActivity launchMain() throws Exception {
		return launchMain(new Intent());
	}

	/** As launchMain(), the launcher intent carrying the given intent's extras. */
	public static BaseMainActivity launchMain(Intent extras) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The launcher comes from the manifest, so changing the splash class needs no change here;
		// the given extras are copied onto it.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		launch.putExtras(extras);
		final Activity splash = Robolectric
				.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		// peek leaves the intent in place, so getNextStartedActivity can take it below.
		if (!waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 15000)) {
			throw new AssertionError("the splash did not hand over");
		}
		Intent main = shadowOf(splash).getNextStartedActivity();
		// Robolectric records a started intent without starting it, so the named activity is built
		// here. It must be a BaseMainActivity, or asSubclass throws ClassCastException.
		return Robolectric.buildActivity(
				Class.forName(main.getComponent().getClassName()).asSubclass(BaseMainActivity.class), main).setup()
				.get();
	}

	/** Runs the main looper (and so the results of background work) until the condition holds. */
	public static boolean waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		// idle runs every task due on the main looper, and the sleep gives background threads time
		// to post results. The deadline is checked before the first try, so a millis of 0 returns
		// false without running anything.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}
}
