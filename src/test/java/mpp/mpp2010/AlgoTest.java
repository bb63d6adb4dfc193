/*
 * Robolectric tests that run Dip and Flash on a decoded 120x90 JPEG, red on the left and blue on
 * the right, and check the sizes and pixels of the outputs. The nine previews are expected at a
 * third of the display in each direction. Stored or written results keep the picture's own size
 * and its red/blue split. decodePicture runs before each test and sets the shared display, cache
 * directory and picture. The two assert helpers hold those two size rules.
 */
package mpp.mpp2010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import mpp.mpp2010.algo.Dip;
import mpp.mpp2010.algo.Flash;

/** Local enhancement (Dip) and local flash correction (Flash) on a decoded picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlgoTest {
	private Display display;
	private File dir;
	private Bitmap picture;

	@Before
	public void decodePicture() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		dir = ctx.getCacheDir();
		// Pictures.jpeg writes the file and returns it, so the decode reads back the 120x90 test
		// picture.
		picture = BitmapFactory.decodeFile(Pictures.jpeg(new File(dir, "pic.jpg"), 120, 90).getPath());
	}

	private void assertThirdOfDisplay(Bitmap bmp) {
		// This is integer division: a 320-wide display expects width 106, not 106.67.
		assertEquals(display.getWidth() / 3, bmp.getWidth());
		assertEquals(display.getHeight() / 3, bmp.getHeight());
	}

	/** A PNG of the picture's size, red on the left and blue on the right as the picture is. */
	private Bitmap assertFollowsPicture(String path) {
		Bitmap out = BitmapFactory.decodeFile(path);
		assertEquals(120, out.getWidth());
		assertEquals(90, out.getHeight());
		// Columns 20 and 100 lie 40 pixels from the seam at 60, inside the red and blue halves,
		// clear of JPEG blur along the seam.
		int left = out.getPixel(20, 45), right = out.getPixel(100, 45);
		assertTrue(Color.red(left) > Color.blue(left));
		assertTrue(Color.blue(right) > Color.red(right));
		return out;
	}

	@Test
	public void dipGivesNineVariantsAndStoresOne() {
		Dip dip = new Dip(picture, display, dir.getPath());
		Bitmap[] nine = dip.process9_Drawable();
		assertEquals(9, nine.length);
		for (Bitmap bmp : nine)
			assertThirdOfDisplay(bmp);
		String[] paths = dip.process9_Cache();
		for (int i = 0; i < 9; i++) {
			// process9_Cache is expected to name its files 0 to 8, directly under the directory
			// given to Dip.
			assertEquals(dir.getPath() + "/" + i, paths[i]);
			assertThirdOfDisplay(BitmapFactory.decodeFile(paths[i]));
		}
		String stored = new File(dir, "stored.png").getPath();
		// Index 3 picks one of the nine variants. The stored file is expected at the full 120x90
		// size, not the preview size.
		dip.storeProcessedImage(3, stored);
		assertFollowsPicture(stored);
	}

	/** Grey bands 100, 150 and 200 side by side, at Dip's working size. */
	@Test
	public void dipKeepsABandFlatAwayFromItsEdgesAndBrightensIt() {
		// w and h are the preview size, so the bands already have the size Dip works at. middle
		// falls inside the 150 band, which spans w/3 to 2w/3.
		int w = display.getWidth() / 3, h = display.getHeight() / 3, y = h / 2, middle = w / 2;
		Bitmap bands = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < w; x++)
			for (int i = 0; i < h; i++)
				bands.setPixel(x, i, x < w / 3 ? Color.rgb(100, 100, 100) : x < 2 * w / 3 ? Color.rgb(150, 150, 150) : Color.rgb(200, 200, 200));
		Bitmap[] nine = new Dip(bands, display, dir.getPath()).process9_Drawable();
		// the edge at 2w/3 reaches back to the column two before it, no further
		assertEquals(nine[0].getPixel(middle, y), nine[0].getPixel(2 * w / 3 - 3, y));
		// the strongest variant brightens the middle band; it does not wrap round to dark
		assertTrue(Color.blue(nine[7].getPixel(middle, y)) > 150);
	}

	@Test
	public void dipFollowsTheDisplayWhenItTurns() {
		Dip dip = new Dip(picture, display, dir.getPath());
		// The +land qualifier switches the emulated configuration to landscape, which swaps the
		// display's width and height.
		RuntimeEnvironment.setQualifiers("+land");
		SystemClock.sleep(100); // a Display reads its size again after a moment
		// resize() is expected to take the new display size, so the variants follow the landscape
		// thirds.
		dip.resize();
		for (Bitmap bmp : dip.process9_Drawable())
			assertThirdOfDisplay(bmp);
	}

	@Test
	public void flashGivesNineVariantsAndWritesOne() {
		// Flash takes the display height before the width, the reverse of the width, height order
		// used elsewhere in these tests.
		Bitmap[] nine = new Flash(picture, display.getHeight(), display.getWidth()).process9_Drawable();
		assertEquals(9, nine.length);
		for (Bitmap bmp : nine)
			assertThirdOfDisplay(bmp);
		// Variant 8 is expected to be the unprocessed preview, equal at (80, 60) to a filtered
		// scale of the picture to a third of the display.
		Bitmap preview = Bitmap.createScaledBitmap(picture, display.getWidth() / 3, display.getHeight() / 3, true);
		assertEquals(preview.getPixel(80, 60), nine[8].getPixel(80, 60));

		String processed = new File(dir, "flash3.png").getPath();
		new Flash(picture, display.getHeight(), display.getWidth()).processe1(3, processed);
		assertFollowsPicture(processed);

		String unprocessed = new File(dir, "flash8.png").getPath();
		new Flash(picture, display.getHeight(), display.getWidth()).processe1(8, unprocessed);
		// With index 8, the blue pixel at (100, 45) is written unchanged at full size, so that
		// variant applies no correction.
		assertEquals(picture.getPixel(100, 45), assertFollowsPicture(unprocessed).getPixel(100, 45));
	}

	/** Flash's tone curve for a channel value c of luminance ex, against that channel's average avg. */
	private static double tone(double c, double ex, double avg) {
		// Worked example with ex 0.0721 and avg 0.3216: for c = 1 the mix is 0.4503, its 0.09th
		// power is 0.931, and the tone is 1/1.931 = 0.518.
		return c / (c + Math.pow(0.6 * (0.5 * c + 0.5 * ex) + 0.4 * avg, 0.09));
	}

	/** Each channel is mapped against its own average: here blue's, 0.6, pulled halfway to the mean luminance. */
	@Test
	public void flashMapsBlueAgainstTheBlueAverage() {
		Bitmap blues = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		blues.setPixel(0, 0, Color.rgb(0, 0, 255));
		// 51 is a fifth of 255, so this pixel has c = 0.2 relative to the full blue beside it.
		blues.setPixel(1, 0, Color.rgb(0, 0, 51));
		blues.setHasAlpha(false);
		String path = new File(dir, "blues.png").getPath();
		new Flash(blues, display.getHeight(), display.getWidth()).processe1(0, path);
		// ex is the luminance the test takes for full blue, and 0.2·ex for the darker pixel. avg
		// halves blue's mean of 0.6 with the mean luminance 0.6·ex, which gives 0.3216.
		double ex = 0.0721, avg = 0.5 * 0.6 + 0.5 * 0.6 * ex;
		// Traced: tone(0.2) = 0.2/1.0624 = 0.188, and 0.188/0.518 × 255 ≈ 93 is expected in the
		// blue channel.
		double expected = tone(0.2, 0.2 * ex, avg) / tone(1, ex, avg) * 255;
		// The tolerance of 1 allows for rounding to an 8-bit channel.
		assertEquals(expected, Color.blue(BitmapFactory.decodeFile(path).getPixel(1, 0)), 1);
	}
}
