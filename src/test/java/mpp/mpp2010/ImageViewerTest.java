/*
 * Robolectric tests of ImageViewer opened on a file given in the extra "path". They check that the
 * picture shows at its own size and is announced to the media scanner. On delete, No keeps the
 * file and the screen, while Yes deletes the file and finishes. Share goes through a chooser
 * around ACTION_SEND, and home returns to mpp2010 with CLEAR_TOP. open() runs the full activity
 * start-up, and picture() writes a 64x48 JPEG into the app's files directory.
 */
package mpp.mpp2010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** ImageViewer: view, delete, share, go home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {

	private ImageViewer open(File picture) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewer.class).putExtra("path", picture.getPath());
		return Robolectric.buildActivity(ImageViewer.class, intent).setup().get();
	}

	private File picture(String name) throws Exception {
		return Pictures.jpeg(new File(RuntimeEnvironment.getApplication().getFilesDir(), name), 64, 48);
	}

	@Test
	public void showsPictureAndDeletesOnlyOnYes() throws Exception {
		File kept = picture("kept.jpg");
		ImageViewer viewer = open(kept);
		// A width of 64 shows that the bitmap is the file's own, not scaled.
		assertEquals(64, ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.test_image)).getDrawable()).getBitmap().getWidth());
		// Robolectric gives each test a fresh application, so the first recorded broadcast is this
		// viewer's scan request.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(kept), scan.getData());
		viewer.findViewById(R.id.image2).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to delete the file ?", shadowOf(ask).getMessage());
		// The click only posts the dismissal, so the main looper is idled before isShowing is
		// checked.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertTrue(kept.exists());
		assertFalse(viewer.isFinishing());

		File gone = picture("gone.jpg");
		// A second viewer on another file. The first stays open and is not used again.
		viewer = open(gone);
		viewer.findViewById(R.id.image2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(gone.exists());
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void sharesTheFileAndGoesHome() throws Exception {
		File file = picture("share.jpg");
		ImageViewer viewer = open(file);
		viewer.findViewById(R.id.image1).performClick();
		// getNextStartedActivity takes the oldest started intent, so the chooser is read before
		// the home intent.
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual share intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));

		viewer.findViewById(R.id.image0).performClick();
		Intent home = shadowOf(viewer).getNextStartedActivity();
		assertEquals(mpp2010.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
