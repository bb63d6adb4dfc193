/*
 * Tone-maps the bitmap bmp channel by channel. preProcess stores a luminance value per pixel in
 * imageEX and a blended mean per channel in avg. getTemp turns these into a response for one pixel
 * and channel. mainProcess finds each channel's largest response, and normalization divides by it,
 * so preProcess must run before mainProcess. process9_Drawable builds nine bitmaps at a third of
 * the display size, and processe1 writes one variant to a file.
 */
package mpp.mpp2010.algo;

import android.graphics.Bitmap;
import android.util.Log;

public class Flash extends Algo {
	static final int _size = 9;
	/**
	 * These are the exponents for mainProcess. Each one fills two adjacent slots in
	 * process9_Drawable, and processe1 uses entry k / 2.
	 */
	static final double[] _M = { 0.09, 0.23, 0.46, 0.61 };

	private float factor = 1.0f;
	private float exponent = 0.462f;
	private float weight = 0.5f;
	private float alpha = 0.6f;

	private float temp_max[];
	private float imageEX[][];
	private float avgEX;
	private float avg[];

	private int displayH, displayW;

	public Flash(Bitmap _bmp, int h, int w) {
		super(_bmp);
		Log.d("Flash", "construct done" + "[H=" + _bmp.getHeight() + "W="
				+ _bmp.getWidth() + "]");
		displayH = h;
		displayW = w;
	}

	/**
	 * Takes one 8-bit channel from the pixel at row i, column j, and scales it to 0..1, so 0x33
	 * gives 0.2; any other color code gives 0.
	 */
	private float getRGB2(int i, int j, int color) {
		int k = 0;
		if (color == BLUE) {
			// blue
			k = bmp.getPixel(j, i) & 0xff;
		} else if (color == GREEN) {
			// green
			k = (bmp.getPixel(j, i) & 0xff00) >> 8;
		} else if (color == RED) {
			// red
			k = (bmp.getPixel(j, i) & 0xff0000) >> 16;
		}
		return k / 255f;
	}

	/**
	 * Returns color / (color + (factor * i_a)^exponent). With color 0.5, imageEX 0.3, avg 0.5 and
	 * the default fields, i_l is 0.4, i_a is 0.44, and the result is about 0.42.
	 */
	private float getTemp(int i, int j, int k) {
		float color = getRGB2(i, j, k);
		float i_l = weight * color + (1 - weight) * imageEX[i][j];
		float i_a = alpha * i_l + (1 - alpha) * avg[k];
		return color / ((float) (color + Math.pow(factor * i_a, exponent)));
	}

	private void preProcess() {
		int h = bmp.getHeight();
		int w = bmp.getWidth();

		imageEX = new float[h][w];
		avg = new float[3]; // by colour code: 0 blue, 1 green, 2 red

		avgEX = 0.0f;
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				float g = getRGB2(i, j, GREEN);
				float b = getRGB2(i, j, BLUE);
				float r = getRGB2(i, j, RED);
				avg[BLUE] += b;
				avg[GREEN] += g;
				avg[RED] += r;

				imageEX[i][j] = (float) (b * 0.0721 + g * 0.7154 + r * 0.2125);
				avgEX += imageEX[i][j];
			}
		}
		avgEX /= h * w;

		for (int i = 0; i < 3; i++) {
			avg[i] /= (h * w);
			// With weight 0.5, each channel average becomes the midpoint of that channel's mean
			// and the mean luminance.
			avg[i] = weight * avg[i] + (1 - weight) * avgEX;
		}

		Log.d("Flash", "pre-process done");
	}

	public void debug() {
		for (int i = 0; i < 10; i++)
			Log.d("debug", "BLUE=" + getRGB(0, i, BLUE));

		for (int i = 0; i < 10; i++)
			Log.d("debug", "BLUE/255=" + getRGB2(0, i, BLUE));

		for (int i = 0; i < 10; i++)
			Log.d("debug", "imageEX=" + imageEX[0][i]);

		Log.d("debug", "avg=" + avg[BLUE]);
		Log.d("debug", "avg=" + avg[GREEN]);
		Log.d("debug", "avg=" + avg[RED]);

		Log.d("debug", "avgEX=" + avgEX);
	}

	// slice R G B
	private Bitmap normalization() {
		Bitmap nbmp = getNewBitmap();
		int h = bmp.getHeight();
		int w = bmp.getWidth();

		for (int i = 0; i < h; i++)
			for (int j = 0; j < w; j++) {
				// Dividing by the channel maximum maps the strongest response to 255, so 0.3
				// against a maximum of 0.6 gives 127 after truncation.
				int blue = (int) (getTemp(i, j, BLUE) / temp_max[BLUE] * 255);
				int green = (int) (getTemp(i, j, GREEN) / temp_max[GREEN] * 255);
				int red = (int) (getTemp(i, j, RED) / temp_max[RED] * 255);
				nbmp.setPixel(j, i,
								blue  + (green << 8) + (red << 16));
			}

		Log.d("Flash", "normalization done");

		return nbmp;
	}

	public Bitmap mainProcess(float _c) {
		final long start = System.nanoTime();

		// Replacing the exponent field makes every later getTemp call use _c, including the calls
		// in normalization.
		exponent = _c;
		int h = bmp.getHeight();
		int w = bmp.getWidth();

		temp_max = new float[3];
		for (int k = 0; k < 3; k++) {
			for (int i = 0; i < h; i++)
				for (int j = 0; j < w; j++) {
					float temp = getTemp(i, j, k);
					if (temp > temp_max[k])
						temp_max[k] = temp;
				}
		}

		Log.d("Flash", "process done");
		final long duration = System.nanoTime() - start;
		Log.d("Flash", "[DIP] time:" + duration / (1000 * 1000));

		return normalization();
	}

	public Bitmap[] process9_Drawable() {

		 Bitmap[] bmps = new Bitmap[_size];

		// 預覽
		reSize(displayH / 3, displayW / 3);
		bmps[8] = getBitmap();
		preProcess();

		for (int i = 0; i < _M.length; i++) {
			// Both slots of pair i get _M[i], so i 3 fills slots 6 and 7.
			bmps[2 * i] = mainProcess((float) _M[i]);
			bmps[2 * i + 1] = mainProcess((float) _M[i]);
		}
		return bmps;
	}

	public Bitmap processe1(int k, String path) {
		Bitmap r;

		Log.d("Flash",String.valueOf(k));
		// Rebuilds bmp from obmp at obmp's own width and height.
		this.bmp = Bitmap.createScaledBitmap(obmp, obmp.getWidth(), obmp
				.getHeight(), true);

		preProcess();
		// k 8 returns the unprocessed bitmap; k 0 to 7 picks _M[k / 2], so k 5 uses _M[2].
		if (k == 8)
			r = getBitmap();
		else
			r = mainProcess((float) _M[k / 2]);

		// 實驗圖檔
		writeToFile(r, path);

		Log.d("Flash","" + r.getHeight()+r.getWidth());

		return getBitmap();
	}

}
