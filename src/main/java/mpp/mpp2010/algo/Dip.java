/*
 * Runs a per-pixel contrast enhancement on a bitmap scaled to a third of the display and produces
 * one output image per entry of _C. The pipeline order is getRGBArray, which fills RGB and the
 * global min/max, then local_normalization, which fills temp, then count_gray_level, which fills
 * Gray, aft_gra and max_aft, then count_cmap, which fills c_map, and finally getNewImage. All
 * stages share the arrays sized by init, so init must run whenever bmp changes size and before the
 * next getRGBArray pass. process9_Cache writes the results to numbered cache files.
 * process9_Drawable returns them as bitmaps, and storeProcessedImage repeats one of them at the
 * original resolution.
 */
package mpp.mpp2010.algo;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.Display;

import java.io.File;
import java.io.FileOutputStream;

public class Dip {
	
	/**
	 * These indices select the first dimension of RGB and temp and the slots of min and max.
	 */
	final static int RED = 2;
	final static int BLUE = 0;
	final static int GREEN = 1;
	
	// 各輸出圖片所用的 c 參數
	final static double _C[] = 
		{
			0.1, 0.23, 0.36, 0.49, 0.61, 0.74, 0.87, 0.92, 0
		 };
	
	/**
	 * Holds one exponent per pixel in row-major order, so pixel (i, j) sits at i*W+j.
	 */
	double[] c_map;
	double[][] Gray;
	/**
	 * Holds the per-channel values after stretching; _normalization overwrites them in place.
	 */
	private double[][][] temp;
	private int[][][] RGB;
	/**
	 * These are whole-image channel extremes; they are only valid after init resets them and one
	 * getRGBArray pass has run.
	 */
	private int[]  min = new int[3];
	private int[]  max = new int[3];

	double[][] aft_gra;
	double max_aft = 0;
	
	private Bitmap bmp;
	private Display display;
	private Bitmap obmp;
	private String cache_path;
	
	private int H;
	private int W;
	
	public Dip(Bitmap _bmp, Display _display, String _cache) {
		display= _display;
		obmp = _bmp;
		cache_path = _cache;

		// The working size is a third of the display; for example, a 480x800 display gives
		// 160x266, because integer division drops the fraction.
		bmp = Bitmap.createScaledBitmap(obmp, display.getWidth()/3,display.getHeight()/3, true);
		init();
		Log.d("debug", "[DIP] contruct done");
	}

		
	/**
	 * Each helper takes an ARGB color int; for example, 0xFF336699 gives b=0x99, g=0x66 and
	 * r=0x33.
	 */
	private int getB(int c){
		return c & 0xff; 
	}
	
	private int getG(int c){
		return (c & 0x0000ff00) >> 8; 
	}
	
	private int getR(int c){
		return (c & 0x00ff0000) >> 16; 
	}

	
	/**
	 * Every array is sized from the current bmp, and min and max start at opposite extremes so the
	 * first pixel read sets both.
	 */
	private void init(){
		H = bmp.getHeight();
		W = bmp.getWidth();
		Log.d("debug", "[DIP] construct H=" + H +"\n");
		Log.d("debug", "[DIP] construct W=" + W +"\n");
		
		//  3 channel bmp
		temp = new double[3][H][W];
		
		RGB = new int[3][H][W];
		Gray = new double[H][W];
		aft_gra = new double[H][W];
		c_map = new double[H*W];
		
		min[0] = min[1] = min[2] = 255;
		max[0] = max[1] = max[2] = 0;
		max_aft = 0;
	}

	private void getRGBArray(){
		int y,x, b, g, r,color;
		
		//RGB 二維陣列, 之後取值用
		
		for(y = 0; y < H; ++y){// 直
			
			for(x = 0; x < W; ++x){// 橫
				
				color = bmp.getPixel(x,y); 

				b = getB(color);
				g = getG(color);
				r = getR(color);
				
				if(b<min[BLUE]) min[BLUE] = b;
				if(b>max[BLUE]) max[BLUE] = b;
				
				if(g<min[GREEN]) min[GREEN] = g;
				if(g>max[GREEN]) max[GREEN] = g;
				
				if(r<min[RED]) min[RED] = r;
				if(r>max[RED]) max[RED] = r;
				
				
				RGB[BLUE][y][x] = b;
				RGB[GREEN][y][x] = g;
				RGB[RED][y][x] = r;
			}
		}
	}
	
	// 做將三個 channel 正規畫	
	private void _normalization(int color){
		for(int i =0; i<H; i++){
			for(int j=0; j<W; j++){			
				// The first pass stretches the channel to 0..255; with min 20 and max 220, a value
				// of 120 becomes 100*255/200 = 127.5.
				temp[color][i][j] = ((double)RGB[color][i][j]-min[color])*255.0/(max[color]-min[color]); //將資料正規化
			}
		}
		           // 找 local min & local max 並做 normalization	
		        for(int i =0; i<H; i++){
		            for(int j=0; j<W; j++){
		                // The bottom-right pixel is skipped, so it keeps its globally stretched
		                // value.
		                if (i==H-1 && j ==W-1)	continue;
		                
		                // The window offsets are clipped at the borders so the 3x3 window stays
		                // inside the image; a corner pixel uses only a 2x2 window.
		                int i_1 = -1, i1 = 1, j_1 = -1, j1 = 1;
		                if(i==0) i_1 = 0;
		                else if (i==H-1) i1 = 0;
		                if(j==0) j_1 = 0;
		                else if (j==W-1) j1 = 0;
		                
		                double v_bimg = temp[color][i][j] / max[color];
						double kk = 0.03096* v_bimg + 5.737; 
						double v_R = Math.pow(2, kk);
		                
		                double localmin = 500, localmax= -2.3;
		                for(int p=i_1; p<=i1; p++){
		                	for(int q=j_1; q<=j1; q++){
		                		// The neighbour values are recomputed from RGB rather than read
		                		// from temp, because temp entries above and to the left have
		                		// already been replaced during this pass.
		                		double d = ((double)RGB[color][i+p][j+q]-min[color])*255.0/(max[color]-min[color]);
		                		if(d<localmin) localmin = d; 
		                		if(d>localmax) localmax = d; 
		                	}
		                }
		                double inverse = 1/(temp[color][i][j]+1.0);
		                double img_new   = 255*( (temp[color][i][j])-0.5*localmin )/ (localmax - 0.5*localmin + ( inverse-1.0/max[color])*v_R + 0.1/v_R); 
		                double r = img_new/(temp[color][i][j]+0.001); //avoid denominator to be zero   
		                // The ratio is clamped into 0..255 before it is stored back into temp.
		                if(r>255.0) temp[color][i][j] = 255.0; 
		                else if(r<0.0) temp[color][i][j] = 0; 
		                else temp[color][i][j] = r;
		                
		              
		            }
		        }
		        	
	}
	
	/**
	 * The order of the channels does not matter, because each call touches only its own slice of
	 * temp.
	 */
	private void local_normalization() {
		_normalization(Dip.BLUE);
		_normalization(Dip.GREEN);
		_normalization(Dip.RED);
	}
	
	
	
	// 將 local_normalization 完的資料轉成 gray level
	private void count_gray_level() {
		//normalize 完的資料轉成 gray level 存在一個二維陣列
		for(int i =0; i<H; i++){
			for(int j=0; j<W; j++){
				// Gray is the plain mean of the three stretched channels.
				Gray[i][j] = (temp[BLUE][i][j]+temp[GREEN][i][j]+temp[RED][i][j])/3.0; //gray_level計算與存入
            }
		}
		for(int i =0; i<H; i++){
			for(int j=0; j<W; j++){
				//Sobel operator
				int i_n1 = i-1; if(i_n1<0) i_n1=1;
				int i_p1 = i+1; if(i_p1>=H) i_p1=H-2;
				int j_n1 = j-1; if(j_n1<0) j_n1=1;
				int j_p1 = j+1; if(j_p1>=W) j_p1=W-2;
				
				// gc is the right column minus the left column, and gr is the top row minus the
				// bottom row, each divided by 4.
				double gc = ( (Gray[i_n1][j_p1]+Gray[i][j_p1]+Gray[i_p1][j_p1]) -
				(Gray[i_n1][j_n1]+Gray[i][j_n1]+Gray[i_p1][j_n1]) )/4.0;
				double gr = ( (Gray[i_n1][j_n1]+Gray[i_n1][j]+Gray[i_n1][j_p1]) -
				(Gray[i_p1][j_n1]+Gray[i_p1][j]+Gray[i_p1][j_p1]) )/4.0;
				aft_gra[i][j] = Math.sqrt(gc*gc+gr*gr);
	                // init resets max_aft, so it is the largest gradient of the current image.
	                if( aft_gra[i][j] > max_aft ) max_aft = aft_gra[i][j];
            }
		}
	}
	

	
	/**
	 * The gradient is blended toward the maximum by C; with C=0.5 and a gradient of a quarter of
	 * max_aft, (0.25+0.75*0.5) gives 0.625. A pixel at max_aft gets 1, and a flat pixel gets C.
	 */
	private void count_cmap(double C) {
		int a=0;
        for(int i =0; i<H; i++)
            for(int j=0; j<W; j++){
                c_map[a] =  ( aft_gra[i][j]  + ( max_aft-aft_gra[i][j])*C ) / max_aft; 
                a=a+1;
            }
	}
	
	private Bitmap getNewImage(){
		Log.d("iforests", "W="+Integer.toString(W) + "H="+Integer.toString(H));
		Bitmap res_bmp = Bitmap.createBitmap(W, H, Bitmap.Config.RGB_565);
		int c = 0;
		int b, g, r, total;
		
		for(int i = 0; i < H; ++i){
			for(int j = 0; j < W; ++j){
				// Each channel becomes temp raised to the per-pixel exponent, times the raw value,
				// capped at 255; with temp 4, c 0.5 and raw 100 this gives 200, while c 1 would
				// give 400, capped to 255.
				b = Math.min(255, (int) ((Math.pow(temp[BLUE][i][j], c_map[c]))*(RGB[BLUE][i][j]))); 
                g = Math.min(255, (int) ((Math.pow(temp[GREEN][i][j], c_map[c]))*(RGB[GREEN][i][j]))); 
                r = Math.min(255, (int) ((Math.pow(temp[RED][i][j], c_map[c]))*(RGB[RED][i][j]))); 
				total = 0;
                total+= b;
                total+= g<<8;
                total+= r<<16;
                // c advances in the same row-major order that count_cmap used to fill c_map.
                c = c+1;
				try {
					res_bmp.setPixel(j, i, total);
					
				} catch (Exception e) {
					Log.d("debug", e.toString());
					// A failing setPixel aborts the whole image and returns null instead of a
					// partial bitmap.
					return null;
				}

			}
		}
		
		Log.d("srx", Integer.toString(res_bmp.getWidth()));
		return res_bmp;
	}
	
	/**
	 * This rescales the current bmp, not obmp, to a third of the display.
	 */
	public void resize() {

		int width = display.getWidth();
		int height = display.getHeight();
		Log.d("srx", Integer.toString(width));
		
		// H, W and the arrays follow the new size.
		bmp = Bitmap.createScaledBitmap(bmp, width/3, height/3, true);
		init();
		
		Log.d("srx", Integer.toString(bmp.getWidth()));
	}
	
public void _write(Bitmap _bmp, String _cache) {
	
		
		Log.d("ggm", _cache);
		File file = new File(_cache);
		FileOutputStream fout;
		try {
			fout = new FileOutputStream(file);
			
			_bmp.compress(Bitmap.CompressFormat.PNG, 77, fout);
			fout.flush();
			fout.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
	// 作1~9個圖片處理
	// 輸出他們在 cache 中的 path 去放 imageview 吧
	public String[] process9_Cache() {
		
		// The steps must run in this order because each stage reads the arrays filled by the one
		// before it.
		getRGBArray();
		Log.d("debug", "[DIP] getRGBArray done");
		local_normalization();
		Log.d("debug", "[DIP] local_normalization done");
		count_gray_level();
		Log.d("debug", "[DIP] count_gray_level done");
		
		/////////////////////////////////////////////////////////////
		String[] path = new String[_C.length]; 
		Bitmap[] tmp = new Bitmap[_C.length];
		
		// For each C, c_map is rebuilt and a fresh image is built from the shared temp and RGB
		// arrays, then written to cache_path/index.
		for(int i =0; i< _C.length; i++) {
			count_cmap(_C[i]);
			tmp[i] = getNewImage();
			
			path[i] = cache_path + "/" + Integer.toString(i);
			_write(tmp[i], path[i]);
			Log.d("debug", path[i]);
		}
		
		
		/////////////////////////////////////////////////////////////
		
		return path;
	}
	
	/**
	 * This runs the same pipeline as process9_Cache but keeps the bitmaps in memory; any entry can
	 * be null if getNewImage aborted.
	 */
	public Bitmap[] process9_Drawable() {
		
		getRGBArray();
		Log.d("debug", "[DIP] getRGBArray done");
		local_normalization();
		Log.d("debug", "[DIP] local_normalization done");
		count_gray_level();
		Log.d("debug", "[DIP] count_gray_level done");
		
		/////////////////////////////////////////////////////////////
		
		Bitmap[] maps = new Bitmap[_C.length]; 
		
		for(int i =0; i< _C.length; i++) {
			count_cmap(_C[i]);
			maps[i] = getNewImage();
		}
		
		Log.d("debug", "[DIP] Loop done");
		
		/////////////////////////////////////////////////////////////

		return maps;
	}
	
	
	
	
	/**
	 * This fills c_map but builds no bitmap; getNewImage must be called afterwards to get the
	 * image.
	 */
	public void process(double C) {
		long stt = System.nanoTime();
		getRGBArray();
		Log.d("debug", "[DIP] getRGBArray done");
		local_normalization();
		Log.d("debug", "[DIP] local_normalization done");
		count_gray_level();
		Log.d("debug", "[DIP] count_gray_level done");
		count_cmap(C);
		Log.d("debug", "[DIP] count_cmap done");
		
		
		long end = System.nanoTime() - stt;
		Log.d("debug", "[DIP] time:" + end/(1000*1000));
	}
	
	/**
	 * This switches to the full-size obmp and re-inits, so the arrays grow to the original
	 * resolution; k indexes _C, so it must be in 0..8.
	 */
	public Bitmap storeProcessedImage(int k, String path) {
		Log.d("debug", "storeProcessedImage\n");
		Log.d("debug", "k="+k);
		bmp = obmp;
		init();
		process(_C[k]);
		Bitmap res = getNewImage();
		_write(res, path);
		return res;
	}
	
	public static void main(String[] argv) {
		
	}
}
