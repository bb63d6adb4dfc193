/*
 * Launches mpp2010 under Robolectric and prints its view tree from the content view down, with
 * sizes and id names. It also prints the latest toast text, which is null if none was shown. It
 * saves a PNG of the whole decor view to target/main-screen.png, so the target directory must
 * already exist.
 */
package mpp.mpp2010;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: runs the launcher activity mpp2010 under Robolectric, which plays the phone,
 * prints the views of its main screen and draws it into target/main-screen.png. Not one of the
 * tests (its name is left out of surefire's patterns).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		mpp2010 main = Robolectric.buildActivity(mpp2010.class).setup().get();
		View screen = main.getWindow().getDecorView();
		print(screen.findViewById(android.R.id.content), "");
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		// The bitmap takes the decor view's own laid-out size, including everything around the
		// content view.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/main-screen.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static void print(View v, String indent) {
		// Views without an id return View.NO_ID, which is -1, so they print no name. Positive ids
		// are shown by their resource entry name.
		String id = v.getId() > 0 ? " " + v.getResources().getResourceEntryName(v.getId()) : "";
		System.out.println(indent + v.getClass().getSimpleName() + id + " " + v.getWidth() + "x" + v.getHeight());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
