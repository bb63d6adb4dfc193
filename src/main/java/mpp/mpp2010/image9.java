/*
 * Builds a three-by-three grid of nine picture tiles, and turns a tapped tile into a saved file
 * shown in ImageViewer. onCreate shows pd and hands run to a worker thread. run creates the
 * NetProcess and fills ocl with nine click listeners, then fetches the tiles into draw and signals
 * pdh. pdh lays the tiles and listeners out on the main thread. A tile click sets path and
 * viewerIntent, then starts a thread that sends 765, calls processe1 for that tile and sends -765
 * to pddh, which starts the viewer.
 */
package mpp.mpp2010;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import mpp.mpp2010.algo.NetProcess;

public class image9 extends Activity implements Runnable {
	Intent viewerIntent;
	NetProcess netProcess;
	Context ctx = this;
	/**
	 * Nine tiles; pdh places index 8 in the centre cell.
	 */
	Bitmap[] draw;
	String path;
	/**
	 * ocl[i] is the listener for draw[i]. All nine are filled in run before pdh reads them.
	 */
	View.OnClickListener[] ocl = new View.OnClickListener[9];
	ProgressDialog pd,pdd;
	final Handler pdh = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Closed first, so the dialog goes away even when draw is null.
			pd.cancel();
			// process9_Drawable gives null when the upload or a picture fails: no tiles then.
			if (draw == null)
				return;
			
			TableLayout tl = (TableLayout) findViewById(R.id.myTableLayout);

			//弄第1行
			TableRow tr = new TableRow(ctx);

			tr.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			

			for(int i1=0;i1<3;i1++){
				
				ImageView iv11 = new ImageView(ctx);
				// The top row holds draw[0] to draw[2] in order.
				iv11.setImageBitmap(draw[i1]);
				iv11.setOnClickListener(ocl[i1]);
				
				tr.addView(iv11);
			}
			tl.addView(tr, new TableLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			
			tr = new TableRow(ctx);
			//弄中間行


			tr.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			
			// The middle row is draw[3], draw[8], draw[4], so draw[8] is the centre cell.
			ImageView iv33 = new ImageView(ctx);
			iv33.setImageBitmap(draw[3]);
			iv33.setOnClickListener(ocl[3]);
			tr.addView(iv33);
			
			ImageView iv88 = new ImageView(ctx);
			iv88.setImageBitmap(draw[8]);
			iv88.setOnClickListener(ocl[8]);
			tr.addView(iv88);
			
			ImageView iv44 = new ImageView(ctx);
			iv44.setImageBitmap(draw[4]);
			iv44.setOnClickListener(ocl[4]);
			tr.addView(iv44);
			
			tl.addView(tr, new TableLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			tr = new TableRow(ctx);
			//弄第3行
			
			tr.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			
			// The bottom row holds draw[5] to draw[7].
			ImageView iv55 = new ImageView(ctx);
			iv55.setImageBitmap(draw[5]);
			iv55.setOnClickListener(ocl[5]);
			tr.addView(iv55);
			
			ImageView iv66 = new ImageView(ctx);
			iv66.setImageBitmap(draw[6]);
			iv66.setOnClickListener(ocl[6]);
			tr.addView(iv66);
			
			ImageView iv77 = new ImageView(ctx);
			iv77.setImageBitmap(draw[7]);
			iv77.setOnClickListener(ocl[7]);
			tr.addView(iv77);
			
			tl.addView(tr, new TableLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			super.handleMessage(msg);
		}
	};
	/**
	 * Same codes as ImageSelect: 765 shows the dialog and -765 dismisses it and starts viewerIntent.
	 */
	final Handler pddh = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 765){
				pdd.show();
			}else if(msg.what == -765){
				pdd.cancel();
				startActivity(viewerIntent);
			}
			super.handleMessage(msg);
		}
		
	};
	/**
	 * Extras and the display are read in run, on the worker thread, not here.
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image9);

		pd = new ProgressDialog(image9.this);
		pd.setMessage("Now Loading...");
		pd.show();
		
		pdd = new ProgressDialog(image9.this);
		pdd.setMessage("Now Loading...");
		
		Thread thread = new Thread(this);

		thread.start();
	}
	
	public void run() {
		Bundle bundle = getIntent().getExtras();
		Uri uri = Uri.parse(bundle.getString("uri"));
		// Holds the source picture's path until the first tile click overwrites it.
		path = uri.getPath();
		Log.d("XD", path);
		String portrait = bundle.getString("r");
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();  
		int width = display.getWidth();
		Log.d("desure",Integer.toString(width));
		
		Log.d("srx", path);
		// Height before width, the same argument order as in ImageSelect.
		netProcess = new NetProcess(uri, display.getHeight(),display.getWidth(), portrait);
		Log.d("XD","XD");
		for(int my_i=0;my_i<9;my_i++){
			// An anonymous class can capture only a final local, so the loop index is copied into
			// tile.
			final int tile = my_i;
			ocl[my_i] = new View.OnClickListener() {
				
				public void onClick(View v) {
					
					Bundle bundle = new Bundle();
					// Unlike ImageSelect, this name has no extension.
					path = Environment.getExternalStorageDirectory().toString()+"/DCIM/"+Long.toString(System.currentTimeMillis()); 

					Log.d("iii", "before store");
					Thread my2ndThread = new Thread() {
						  
						public void run() { 
							Message msg = new Message();
							msg.what=765;
							pddh.sendMessage(msg);
								Log.d("Flash", "iii"+Integer.toString(tile)); 
								// tile runs from 0 to 8 here, where ImageSelect passes 1 to 9.
								// path is read from the field when the thread runs.
								netProcess.processe1(tile, path);
								Message mmsg = new Message();
								mmsg.what=-765;
								pddh.sendMessage(mmsg);
						}
					};
					my2ndThread.start(); 
					Log.d("iii", "after  store");
					// This runs on the UI thread before onClick returns. The -765 message cannot
					// be handled until then, so viewerIntent is always set before it is started.
					bundle.putString("path", path);
					Log.d("srx", "oncl" + Integer.toString(tile));
					viewerIntent = new Intent();
					viewerIntent.putExtras(bundle);
					viewerIntent.setClass(image9.this, ImageViewer.class);
					
				}
			};
		}
		// Called after the loop, so ocl is complete before pdh wires the listeners to the tiles.
		draw = netProcess.process9_Drawable();		
		pdh.sendEmptyMessage(0);

		
	}
	
	   
	
}
