package mpp.mpp2010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

/** Jobs 9 and 10: local enhancement (Dip) and local flash correction (Flash) on a decoded picture. */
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
		picture = BitmapFactory.decodeFile(Pictures.jpeg(new File(dir, "pic.jpg"), 120, 90).getPath());
	}

	private void assertThirdOfDisplay(Bitmap bmp) {
		assertEquals(display.getWidth() / 3, bmp.getWidth());
		assertEquals(display.getHeight() / 3, bmp.getHeight());
	}

	/** A PNG of the picture's size, red on the left and blue on the right as the picture is. */
	private Bitmap assertFollowsPicture(String path) {
		Bitmap out = BitmapFactory.decodeFile(path);
		assertEquals(120, out.getWidth());
		assertEquals(90, out.getHeight());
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
			assertEquals(dir.getPath() + "/" + i, paths[i]);
			assertThirdOfDisplay(BitmapFactory.decodeFile(paths[i]));
		}
		String stored = new File(dir, "stored.png").getPath();
		dip.storeProcessedImage(3, stored);
		assertFollowsPicture(stored);
	}

	@Test
	public void flashGivesNineVariantsAndWritesOne() {
		Bitmap[] nine = new Flash(picture, display.getHeight(), display.getWidth()).process9_Drawable();
		assertEquals(9, nine.length);
		for (Bitmap bmp : nine)
			assertThirdOfDisplay(bmp);
		Bitmap preview = Bitmap.createScaledBitmap(picture, display.getWidth() / 3, display.getHeight() / 3, true);
		assertEquals(preview.getPixel(80, 60), nine[8].getPixel(80, 60));

		String processed = new File(dir, "flash3.png").getPath();
		new Flash(picture, display.getHeight(), display.getWidth()).processe1(3, processed);
		assertFollowsPicture(processed);

		String unprocessed = new File(dir, "flash8.png").getPath();
		new Flash(picture, display.getHeight(), display.getWidth()).processe1(8, unprocessed);
		assertEquals(picture.getPixel(100, 45), assertFollowsPicture(unprocessed).getPixel(100, 45));
	}
}
