/*
 * Robolectric tests of the launcher activity mpp2010. They cover start-up, with three
 * state-drawable buttons, a logged page view and no toast when a network is present, and the toast
 * when no network is up. They also cover Button1 picking from the gallery, Button2 taking a photo,
 * and Button3 going on to ImageSelect. Gallery and camera answers are played back with
 * receiveResult on the intent the activity asked for. The picture is expected to be shrunk and
 * copied to mpp_pic.png in the cache directory, the file Button3 hands on. ProcessingTest reuses
 * pickFromGallery.
 */
package mpp.mpp2010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The main screen, the gallery, the camera and going on to ImageSelect. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

	@Test
	public void mainScreenOpensWithButtonsAndPageView() {
		mpp2010 main = Robolectric.buildActivity(mpp2010.class).setup().get();
		assertNotNull(main.findViewById(R.id.ImgView));
		for (int id : new int[] { R.id.Button1, R.id.Button2, R.id.Button3 })
			assertTrue(((ImageButton) main.findViewById(id)).getDrawable() instanceof StateListDrawable);
		// The tracker logs under "Analytics", and its first entry is expected to be the main
		// screen's page view.
		assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.endsWith("page view /main"));
		// The test environment's default network state is expected to give no toast.
		assertNull(ShadowToast.getLatestToast());
	}

	/** Neither network is available; a wifi-only tablet has no mobile network at all (null). */
	@Test
	public void noNetworkShowsToast() {
		// Runs twice: once with both networks reported disconnected, and once with the mobile
		// entry removed, as on a wifi-only tablet.
		for (boolean tablet : new boolean[] { false, true }) {
			ActivityController<mpp2010> controller = Robolectric.buildActivity(mpp2010.class);
			ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
			for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE })
				shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
						type, 0, false, NetworkInfo.State.DISCONNECTED));
			if (tablet)
				shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
			// reset drops the toast from the previous pass, so the assert sees only this
			// start-up's toast.
			ShadowToast.reset();
			// The network info is set before setup(), because the toast is expected during
			// start-up.
			controller.setup();
			assertEquals("No Network !", ShadowToast.getTextOfLatestToast());
		}
	}

	/** Plays the gallery: Button1's request answered with a picture of w x h; answers the main screen. */
	static mpp2010 pickFromGallery(int w, int h) throws Exception {
		// Writes gallery.jpg into the files directory and plays it back as the gallery's answer.
		return pickFromGallery(Pictures.jpeg(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gallery.jpg"), w, h));
	}

	static mpp2010 pickFromGallery(File picture) {
		mpp2010 main = Robolectric.buildActivity(mpp2010.class).setup().get();
		main.findViewById(R.id.Button1).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		assertEquals("image/*", request.intent.getType());
		// RESULT_OK with the file URI as its data, as a gallery answers.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		return main;
	}

	@Test
	public void galleryPictureBecomesShrunkCacheCopy() throws Exception {
		mpp2010 main = pickFromGallery(1500, 1000);
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) main.findViewById(R.id.ImgView)).getDrawable();
		// A 1500x1000 pick is expected to show 375 wide, and the camera test expects 600 wide to
		// show 300.
		assertEquals(375, shown.getBitmap().getWidth());
		assertTrue(new File(main.getCacheDir(), "mpp_pic.png").length() > 0);
		// The copy is also expected to be inserted into MediaStore's external images and sent to
		// the media scanner.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				shadowOf(main.getContentResolver()).getInsertStatements().get(0).getUri());
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void undecodablePickKeepsNoPicture() throws Exception {
		File note = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note.txt");
		// A text file makes a pick that BitmapFactory cannot decode.
		Files.write(note.toPath(), "not a picture".getBytes());
		mpp2010 main = pickFromGallery(note);
		assertNull(((ImageView) main.findViewById(R.id.ImgView)).getDrawable());
		// Button3 then refuses to go on, as when nothing was picked.
		main.findViewById(R.id.Button3).performClick();
		assertEquals("Please select one picture or take photo", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraPhotoBecomesCacheCopyAndTempIsDeleted() throws Exception {
		mpp2010 main = Robolectric.buildActivity(mpp2010.class).setup().get();
		main.findViewById(R.id.Button2).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		// The request names its output file in EXTRA_OUTPUT, and the test writes the photo there
		// itself before answering.
		File photo = new File(((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Pictures.jpeg(photo, 600, 800);
		// The data is null, so the photo can only be found through the EXTRA_OUTPUT file.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) main.findViewById(R.id.ImgView)).getDrawable();
		assertEquals(300, shown.getBitmap().getWidth());
		// The camera's file is expected to be deleted once it is copied to the cache.
		assertFalse(photo.exists());
		assertTrue(new File(main.getCacheDir(), "mpp_pic.png").length() > 0);
	}

	/** The system recreates the main screen while the camera is open. */
	@Test
	public void cameraPhotoSurvivesRecreation() throws Exception {
		ActivityController<mpp2010> controller = Robolectric.buildActivity(mpp2010.class).setup();
		controller.get().findViewById(R.id.Button2).performClick();
		ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
		// recreate() replaces the activity with a new instance. The new instance still has to know
		// the output path to find the photo when the result arrives.
		controller.recreate();
		Pictures.jpeg(new File(((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 600, 800);
		shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertNotNull(((ImageView) controller.get().findViewById(R.id.ImgView)).getDrawable());
	}

	@Test
	public void cameraWithNoPhotoAndNoDataFails() {
		mpp2010 main = Robolectric.buildActivity(mpp2010.class).setup().get();
		main.findViewById(R.id.Button2).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		// No photo was written and no data came back, so nothing can be loaded.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals("Failed to load", ShadowToast.getTextOfLatestToast());
		assertNull(((ImageView) main.findViewById(R.id.ImgView)).getDrawable());
	}

	@Test
	public void goOnNeedsAPictureThenStartsImageSelect() throws Exception {
		mpp2010 empty = Robolectric.buildActivity(mpp2010.class).setup().get();
		empty.findViewById(R.id.Button3).performClick();
		assertEquals("Please select one picture or take photo", ShadowToast.getTextOfLatestToast());
		// getNextStartedActivity gives null when nothing was started.
		assertNull(shadowOf(empty).getNextStartedActivity());

		mpp2010 main = pickFromGallery(300, 400);
		main.findViewById(R.id.Button3).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ImageSelect.class.getName(), next.getComponent().getClassName());
		// ImageSelect receives the cache copy's file URI as text under "uri", and "true" under
		// "r".
		assertEquals(Uri.fromFile(new File(main.getCacheDir(), "mpp_pic.png")).toString(), next.getStringExtra("uri"));
		assertEquals("true", next.getStringExtra("r"));
	}
}
