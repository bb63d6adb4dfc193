/*
 * Uploads the image file at uri to a processing server and loads the results. get9Image posts to
 * uploadfile2.php, treats the reply as one URL, keeps it in url9 and loads it as a Drawable.
 * process9_Drawable posts to uploadfile.php, splits the reply into URLs, keeps the first in url9,
 * and downloads each one as a Bitmap, turning landscape images upright. processe1 needs url9 from
 * one of these two calls and downloads one variant to a file. On failure, each method logs the
 * exception, and the first two return null.
 */
package mpp.mpp2010.algo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import mpp.mpp2010.Tool;
import mpp.mpp2010.net.SendImage;

public class NetProcess {

	private Uri uri;
	private int displayH, displayW;
	private String url9;
	private String urls[];
	private boolean rotate;

	/**
	 * The processing server's address. The system property "mpp.server" points it elsewhere, e.g.
	 * at the stand-in on this machine.
	 */
	private static String server() {
		return System.getProperty("mpp.server", "http://203.0.113.10/~user/mpp/");
	}

	public NetProcess(Uri _uri, int h, int w , String r) {

		uri = _uri;
		Log.d("NetProcess", uri.toString());
		displayH = h;
		displayW = w;

		if("true".equals(r)){ rotate = true;} 
		else {rotate = false;}
	}

	public Drawable get9Image() {
		Log.d("NetProcess", "process9_Drawable start");

		Drawable image = null;

		try {
			SendImage sender = new SendImage(
					server() + "uploadfile2.php");

			File f = new File(uri.getPath());
			FileInputStream fin = new FileInputStream(f);
			sender.setFileInputStream(fin);
			// Both sizes are a third of the display by integer division, so a width of 1080 sends
			// 360.
			sender.addTextParameter("width", "" + displayW / 3);
			sender.addTextParameter("height", "" + (displayH / 3));

			Log.d("NetProcess", "displayH=" + displayH);
			Log.d("NetProcess", "displayW=" + displayW);
			byte[] b = sender.send();

			// The whole reply body becomes one URL, decoded with the platform default charset.
			this.url9 = new String(b);


			// process URL to InputStream
			InputStream stream = Tool.UrlToInputStream(url9);
			image = Drawable.createFromStream(stream, "image9");
			stream.close();

		} catch (Exception e) {
			Log.d("NetProcess", e.toString());
			e.printStackTrace();
			image = null;
		}

		return image;
	
	}
	

	public Bitmap[] process9_Drawable() {
		Log.d("NetProcess", "process9_Drawable start");

		Matrix mtx = new Matrix();
		// Sets up a clockwise quarter turn, which the loop applies only when a result is wider
		// than it is tall.
		mtx.postRotate(90);

		try {
			SendImage sender = new SendImage(
					server() + "uploadfile.php");

			File f = new File(uri.getPath());
			FileInputStream fin = new FileInputStream(f);
			sender.setFileInputStream(fin);
			sender.addTextParameter("width", "" + displayW / 3);
			sender.addTextParameter("height", "" + displayH / 3);

			Log.d("NetProcess", "displayH=" + displayH);
			Log.d("NetProcess", "displayW=" + displayW);
			byte[] b = sender.send();

			// The reply is split on each single space or newline, so "a b\nc" gives three URLs.
			urls = new String(b).split(" |\n");
			// processe1 fetches variant k by renaming big-0 in the first url.
			url9 = urls[0];

			// There are nine slots, so a tenth URL throws; a stream that fails to decode leaves a
			// null that throws at getHeight. In both cases the catch returns null.
			Bitmap[] bmps = new Bitmap[9];
			for (int i = 0; i < urls.length; i++) {
				Log.d("NetProcess", urls[i]);

				InputStream in = Tool.UrlToInputStream(urls[i]);
				bmps[i] = BitmapFactory.decodeStream(in);
				in.close();

				// rotate landscape images to portrait
				if (bmps[i].getHeight() < bmps[i].getWidth()) {
					bmps[i] = Bitmap
							.createBitmap(bmps[i], 0, 0, bmps[i].getWidth(),
									bmps[i].getHeight(), mtx, true);
				}

				Log.d("NetProcess", "[image size] w=" + bmps[i].getWidth()
						+ " h=" + bmps[i].getHeight());

			}
			return bmps;
		} catch (Exception e) {
			Log.d("NetProcess", e.toString());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Requires url9 from get9Image or process9_Drawable, or the null is caught and logged. Variant
	 * k is fetched by renaming "big-0" to "big-" + k, so k 3 gives "big-3". It is then copied to
	 * path in 1024-byte chunks. Always returns null.
	 */
	public Bitmap processe1(int k, String path) {

		Log.d("NetProcess", "processe1 start");
		Log.d("NetProcess", "url9= " +url9);
		Log.d("ppqq", "Path in Net : "+path);

		try {
			// Opening the stream creates or empties the file at path before any byte is
			// downloaded.
			FileOutputStream outstream = new FileOutputStream(new File(path));

			InputStream img = Tool.UrlToInputStream(
					url9.replace("big-0", "big-" + k));
 
			Log.d("NetProcess", url9.replace("big-0", "big-" + k));
			
			// Each pass writes only the len bytes that were read, because the last chunk is
			// usually shorter than 1024. A read of -1 marks the end of the stream.
			byte[] buffer = new byte[1024];
			while (true) {
				int len = img.read(buffer);
				if (len == -1)
					break;
				outstream.write(buffer, 0, len);
			}
			outstream.flush();
			outstream.close();
			img.close();

		} catch (Exception e) {
			e.printStackTrace();
			Log.d("NetProcess", "Exception " + e.toString());
		}

		Log.d("NetProcess", "processe1 end");
		return null;
	}

	

}
