package mpp.mpp2010.algo;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;


/**
 * The working bitmap starts as a same-size scaled bitmap, which for an immutable source is obmp
 * itself. getNewBitmap hands out a writable copy of it, so the processing never writes obmp.
 */
public class Algo {
	protected final Bitmap obmp;
	Bitmap bmp;
	
	final static int RED = 2;
	final static int BLUE = 0;
	final static int GREEN = 1;
	
	
	public Algo (Bitmap _bmp) {
		obmp = _bmp;

		bmp = Bitmap.createScaledBitmap(obmp, obmp.getWidth(), obmp.getHeight(), true);
		
	}
	
	// 0=blue=>> 1 = green >>2 = red
	protected int getRGB(int i, int j, int colour){
		// i is the row and j the column, so they are passed to getPixel as (j, i). An unknown
		// colour code returns -1.
		int pixel_color;
		switch(colour){
		case BLUE : 
			pixel_color =  bmp.getPixel(j, i) & 0xFF; 
			break;
		case GREEN : 
			pixel_color =(bmp.getPixel(j, i)  & 0xFF00) >> 8 ; 
			break;
		case RED: 
			pixel_color = (bmp.getPixel(j, i)  & 0xFF0000) >> 16;
			break;
		default: pixel_color = -1;
		}
		return pixel_color;
	}
	
	/**
	 * Height comes first here, while createScaledBitmap takes width first.
	 */
	public void reSize(int H, int W) {
		bmp = Bitmap.createScaledBitmap(bmp, W, H, true);
	}
	
	public Bitmap getNewBitmap() {
		return bmp.copy(bmp.getConfig(), true);
	}
	
	public Bitmap getBitmap() {
		return bmp;
	}
	
	public void writeToFile(Bitmap _bmp, String _cache) {
		
		Log.d("dip", this.getClass().toString()+" method : _write");
		File file = new File(_cache);
		FileOutputStream fout;
		try {
			fout = new FileOutputStream(file);
			
			// PNG is lossless, so the quality value 77 has no effect.
			_bmp.compress(Bitmap.CompressFormat.PNG, 77, fout);
			fout.flush();
			fout.close();

		} catch (Exception e) {
			Log.d("dip", e.toString());
			e.printStackTrace();
		}
		
		Log.d("dip", this.getClass().toString()+" method : _write done");
	}	
}
