/*
 * Helpers shared by the tests. bitmap() paints red with blue from w/2 on. jpeg() writes that
 * picture to a file at quality 90 and returns the file. waitFor() polls a condition while running
 * the work posted to the main looper.
 */
package mpp.mpp2010;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Test helpers: a real JPEG to play the gallery or the camera, and a wait for the app's workers. */
public class Pictures {
	/** A w x h picture, left half red and right half blue. */
	public static Bitmap bitmap(int w, int h) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.RED);
		Paint blue = new Paint();
		blue.setColor(Color.BLUE);
		// For an odd w the blue part is one column wider: with w = 5, blue covers columns 2 to 4
		// and red covers 0 and 1.
		canvas.drawRect(w / 2, 0, w, h, blue);
		return bmp;
	}

	public static File jpeg(File file, int w, int h) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		bitmap(w, h).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** Runs the main looper until done holds, for at most 30 s. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The condition is checked once more after the loop, so one met right at the deadline
		// still passes.
		assertTrue("timed out", done.getAsBoolean());
	}
}
