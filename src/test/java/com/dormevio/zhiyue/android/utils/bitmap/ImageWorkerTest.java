/*
 * Checks that ImageWorker keeps the new result when an ImageView is reused for a new query before
 * its old load finishes. processBitmap is overridden to block on a latch for each URL. It returns
 * a bitmap whose width tells the queries apart: 1 for "a", 2 for "b". The download and HTTP cache
 * checks are overridden to return false. The test releases "a" and waits until the first view
 * shows it. It then releases "b" and expects the reused row and its callback to hold only width 2.
 */
package com.dormevio.zhiyue.android.utils.bitmap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageWorkerTest {

	@Test
	public void reusedRowKeepsItsNewQueryWhenTheOldQueryFinishes() throws Exception {
		final CountDownLatch gateA = new CountDownLatch(1);
		final CountDownLatch gateB = new CountDownLatch(1);
		Context context = RuntimeEnvironment.getApplication();
		ImageWorker worker = new ImageWorker(context) {
			@Override
			protected Bitmap processBitmap(ImageQuery query) {
				try {
					(query.getUrl().equals("a") ? gateA : gateB).await();
				} catch (InterruptedException e) {
					// An interrupted wait yields no bitmap.
					return null;
				}
				return Bitmap.createBitmap(query.getUrl().equals("a") ? 1 : 2, 1, Bitmap.Config.ARGB_8888);
			}

			@Override
			protected boolean download2Local(String url) {
				return false;
			}

			@Override
			protected boolean httpCacheExsit(String url) {
				return false;
			}
		};
		// Fade-in is turned off so the views' drawables can be cast straight to BitmapDrawable
		// below.
		worker.setImageFadeIn(false);
		final List<Integer> widths = new ArrayList<Integer>();
		ImageView first = new ImageView(context);
		ImageView row = new ImageView(context);
		worker.loadImage(new ImageWorker.ImageQuery("a", 0, 0, null), first);
		worker.loadImage(new ImageWorker.ImageQuery("a", 0, 0, null), row);
		// the row is reused for another query before "a" finishes
		worker.loadImage(new ImageWorker.ImageQuery("b", 0, 0, new ImageWorker.ImageQuery.Callback() {
			@Override
			public void handle(ImageWorker.ImageQuery query, Bitmap bitmap) {
				widths.add(bitmap.getWidth());
			}
		}), row);
		// Releasing "a" first gives the old query a chance to land on the reused row before "b"
		// does.
		gateA.countDown();
		// Waits up to 500 rounds of 10 ms for "a" to reach the first view, idling the main looper
		// so posted results are delivered.
		for (int i = 0; i < 500 && ((BitmapDrawable) first.getDrawable()).getBitmap() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		gateB.countDown();
		for (int i = 0; i < 500 && widths.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Exactly one callback must fire, for "b" with width 2, and the reused row must show "b"
		// rather than "a".
		assertEquals(Arrays.asList(2), widths);
		assertEquals(2, ((BitmapDrawable) row.getDrawable()).getBitmap().getWidth());
	}
}
