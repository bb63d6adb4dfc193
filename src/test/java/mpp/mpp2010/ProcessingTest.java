/*
 * Robolectric tests of ImageSelect and image9 against a ProcessServer started on loopback before
 * each test. Its address reaches the app through the system property mpp.server, which is cleared
 * afterwards. goOn() plays the main screen up to the intent for ImageSelect. The tests wait with
 * Pictures.waitFor, then check the mosaic, the tiles, and the saved variant's size and folder.
 * They also check that both screens stay up with nothing shown when the server is stopped.
 */
package mpp.mpp2010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import processserver.ProcessServer;

/** The nine variants from the processing server (its stand-in on loopback). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProcessingTest {
	private ProcessServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, and base() reports the chosen one.
		server = new ProcessServer(0);
		System.setProperty("mpp.server", server.base());
		// a phone has DCIM on its external storage
		new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs();
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("mpp.server");
	}

	/** The intent with which mpp2010's Button3 starts ImageSelect, after a 120 x 90 picture from the gallery. */
	private Intent goOn() throws Exception {
		mpp2010 main = MainScreenTest.pickFromGallery(120, 90);
		main.findViewById(R.id.Button3).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		shadowOf(main).clearNextStartedActivities();
		return intent;
	}

	private static Bitmap saved(Intent viewer) {
		assertEquals(ImageViewer.class.getName(), viewer.getComponent().getClassName());
		return BitmapFactory.decodeFile(viewer.getStringExtra("path"));
	}

	@Test
	public void imageSelectShowsMosaicAndSavesTappedVariant() throws Exception {
		ImageSelect select = Robolectric.buildActivity(ImageSelect.class, goOn()).setup().get();
		// Waits up to 30 s, running main-looper work, until the check in the lambda holds.
		Pictures.waitFor(() -> !select.pd.isShowing());
		Bitmap mosaic = ((BitmapDrawable) select.findViewById(R.id.tl).getBackground()).getBitmap();
		// Three tiles of width/3 each: a 320-wide display gives 3 × 106 = 318, not 320.
		assertEquals(3 * (select.display.getWidth() / 3), mosaic.getWidth());
		assertEquals(3 * (select.display.getHeight() / 3), mosaic.getHeight());

		// A tap is expected to save that variant under DCIM and open ImageViewer on it, at the
		// picture's own 120x90 rather than the tile size.
		select.findViewById(R.id.img33).performClick();
		Pictures.waitFor(() -> shadowOf(select).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(select).getNextStartedActivity();
		assertTrue(viewer.getStringExtra("path").startsWith(Environment.getExternalStorageDirectory() + "/DCIM/"));
		Bitmap variant = saved(viewer);
		assertEquals(120, variant.getWidth());
		assertEquals(90, variant.getHeight());
	}

	/** NetProcess answers null, and ImageSelect and image9 close their dialogs and stay up. */
	@Test
	public void serverDownGivesNoMosaicAndScreenStays() throws Exception {
		Intent intent = goOn();
		// The picture is already in the cache, but every request the screens make afterwards fails
		// to connect.
		server.stop();
		ImageSelect select = Robolectric.buildActivity(ImageSelect.class, intent).setup().get();
		Pictures.waitFor(() -> !select.pd.isShowing());
		assertNull(select.findViewById(R.id.tl).getBackground());
		assertFalse(select.isFinishing());

		// image9 is given the same extras as ImageSelect.
		image9 nine = Robolectric.buildActivity(image9.class, new Intent(intent).setClass(select, image9.class)).setup().get();
		Pictures.waitFor(() -> !nine.pd.isShowing());
		assertEquals(0, ((TableLayout) nine.findViewById(R.id.myTableLayout)).getChildCount());
		assertFalse(nine.isFinishing());
	}

	@Test
	public void image9ShowsNineTilesAndSavesTappedOne() throws Exception {
		// The JPEG is written under the cache copy's name mpp_pic.png, and its content stays JPEG
		// despite the name.
		File picture = Pictures.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "mpp_pic.png"), 120, 90);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), image9.class)
				.putExtra("uri", Uri.fromFile(picture).toString()).putExtra("r", "false");
		image9 nine = Robolectric.buildActivity(image9.class, intent).setup().get();
		Pictures.waitFor(() -> !nine.pd.isShowing());
		TableLayout table = (TableLayout) nine.findViewById(R.id.myTableLayout);
		assertEquals(3, table.getChildCount());
		for (int i = 0; i < 3; i++)
			assertEquals(3, ((TableRow) table.getChildAt(i)).getChildCount());

		((TableRow) table.getChildAt(1)).getChildAt(1).performClick();
		Pictures.waitFor(() -> shadowOf(nine).peekNextStartedActivity() != null);
		Bitmap tile = saved(shadowOf(nine).getNextStartedActivity());
		// The tapped middle tile is expected to be saved from draw[8], compared by width and at
		// one pixel.
		assertEquals(nine.draw[8].getWidth(), tile.getWidth());
		assertEquals(nine.draw[8].getPixel(5, 5), tile.getPixel(5, 5));
	}
}
