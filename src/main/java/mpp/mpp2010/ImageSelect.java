/*
 * Shows a picture as the background of a three-by-three grid of empty cells, and turns a tapped
 * cell into a saved file that opens in ImageViewer. onCreate reads the "uri" and "r" extras, shows
 * pd and starts run on a worker thread. run builds a NetProcess, fetches the background drawable
 * with get9Image, and signals pdh, which applies the drawable on the main thread. Each cell click
 * starts its own thread. That thread picks a timestamped .png path under DCIM and brackets
 * processe1 with the messages 765 and -765 to pddh. On -765, pddh opens ImageViewer with that
 * path. netProcess, path and bun are shared between these threads and the handlers.
 */
package mpp.mpp2010;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableLayout;

import mpp.mpp2010.algo.NetProcess;

/**
 * Implements Runnable so that onCreate can pass the activity itself to a Thread; run is the
 * background load.
 */
public class ImageSelect extends Activity implements Runnable {
	
	private Context ctx = this;
	private Intent intent;
	private NetProcess netProcess;
	/**
	 * In click order, img11 to img33 pass the cell numbers 1 to 9 to processe1.
	 */
	private ImageView img11,img12,img13,img21,img22,img23,img31,img32,img33;
	Display display;
	Bundle bundle;
	ProgressDialog pd,pdd;
	Uri uri;
	Drawable imgDrawable;
	Bundle bun;
	/**
	 * A single field shared by all nine cells: each click thread overwrites it, and pddh reads
	 * whatever was last written when -765 arrives.
	 */
	private String path;
	/**
	 * Created as a field while the activity is built on the main thread, so it is bound to the
	 * main looper and handleMessage runs where dialogs and views may be touched. Any message
	 * closes pd and sets the background.
	 */
	final Handler pdh = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			pd.cancel();
			TableLayout tl = (TableLayout) findViewById(R.id.tl);
	    	tl.setBackgroundDrawable(imgDrawable);
			super.handleMessage(msg);
		}
	};
    /**
     * Worker threads only send 765 or -765 here and never touch pdd themselves. 765 shows the
     * dialog; -765 closes it and starts ImageViewer with the current path.
     */
    final Handler pddh = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 765){
				pdd.show();
			}else if(msg.what == -765){
				pdd.cancel();
				// bun is the one Bundle made in onCreate, so each -765 replaces the previous
				// "path" entry before the intent is built.
				bun.putString("path", path);
				intent = new Intent();
				intent.putExtras(bun);
				intent.setClass(ImageSelect.this, ImageViewer.class);
				Log.d("i","path : " + path);
				startActivity(intent);
			}
			super.handleMessage(msg);
		}
		
	};
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageselect);

        // Kept in a field because run reads it on the worker thread; it is assigned before that
        // thread starts at the end of onCreate.
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Integer division: a 480 by 800 display gives 160 by 266 cells.
        int thumb_width = display.getWidth()/3;
		int thumb_height = display.getHeight()/3;
		// One bitmap is shared by all nine views and only gives each cell its size.
		Bitmap bm = Bitmap.createBitmap(thumb_width,thumb_height, Bitmap.Config.ARGB_8888);
		Log.d("i",Integer.toString(display.getWidth()));
		Log.d("i",Integer.toString(display.getHeight()));
		
		img11 = (ImageView) findViewById(R.id.img11);
		img12 = (ImageView) findViewById(R.id.img12);
		img13 = (ImageView) findViewById(R.id.img13);
		img21 = (ImageView) findViewById(R.id.img21);
		img22 = (ImageView) findViewById(R.id.img22);
		img23 = (ImageView) findViewById(R.id.img23);
		img31 = (ImageView) findViewById(R.id.img31);
		img32 = (ImageView) findViewById(R.id.img32);
		img33 = (ImageView) findViewById(R.id.img33);
		
		img11.setImageBitmap(bm);
		img12.setImageBitmap(bm);
		img13.setImageBitmap(bm);
		img21.setImageBitmap(bm);
		img22.setImageBitmap(bm);
		img23.setImageBitmap(bm);
		img31.setImageBitmap(bm);
		img32.setImageBitmap(bm);
		img33.setImageBitmap(bm);
		// Must exist before any click can lead to a -765 message, which writes into it.
		bun = new Bundle();
		
		img11.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// processe1 runs off the main thread so the UI stays responsive. The nine
				// listeners differ only in the cell number passed.
				Thread my2ndThread = new Thread() {
					  
					public void run() { 
						// The path is chosen inside the worker thread before 765 is sent, with
						// milliseconds since the epoch as the file name.
						path = Environment.getExternalStorageDirectory().toString()+"/DCIM/"+Long.toString(System.currentTimeMillis())+".png";
						Message msg = new Message();
						msg.what=765;
						// 765 is queued before processe1 starts and -765 only after it returns, so
						// ImageViewer opens after processe1 has finished with the path.
						pddh.sendMessage(msg);
						// netProcess is assigned only in run, so this call relies on the
						// background load having completed.
						netProcess.processe1(1,path);
						Message mmsg = new Message();
						mmsg.what=-765;
						pddh.sendMessage(mmsg);
					}
				};
				my2ndThread.start(); 
			}
		});
		
		img12.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Thread my2ndThread = new Thread() {
					  
					public void run() { 
						path = Environment.getExternalStorageDirectory().toString()+"/DCIM/"+Long.toString(System.currentTimeMillis())+".png";
						Message msg = new Message();
						msg.what=765;
						pddh.sendMessage(msg);
						netProcess.processe1(2,path);
						Message mmsg = new Message();
						mmsg.what=-765;
						pddh.sendMessage(mmsg);
					}
				};
				my2ndThread.start(); 
			}
		});
		
		img13.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Thread my2ndThread = new Thread() {
					  
					public void run() { 
						path = Environment.getExternalStorageDirectory().toString()+"/DCIM/"+Long.toString(System.currentTimeMillis())+".png";
						Message msg = new Message();
						msg.what=765;
						pddh.sendMessage(msg);
						netProcess.processe1(3,path);
						Message mmsg = new Message();
						mmsg.what=-765;
						pddh.sendMessage(mmsg);
					}
				};
				my2ndThread.start(); 
			}
		});
		
		img21.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Thread my2ndThread = new Thread() {
					  
					public void run() { 
						path = Environment.getExternalStorageDirectory().toString()+"/DCIM/"+Long.toString(System.currentTimeMillis())+".png";
						Message msg = new Message();
						msg.what=765;
						pddh.sendMessage(msg);
						netProcess.processe1(4,path);
						Message mmsg = new Message();
						mmsg.what=-765;
						pddh.sendMessage(mmsg);
					}
				};
				my2ndThread.start(); 
			}
		});
		
		img22.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Thread my2ndThread = new Thread() {
					  
					public void run() { 
						path = Environment.getExternalStorageDirectory().toString()+"/DCIM/"+Long.toString(System.currentTimeMillis())+".png";
						Message msg = new Message();
						msg.what=765;
						pddh.sendMessage(msg);
						netProcess.processe1(5,path);
						Message mmsg = new Message();
						mmsg.what=-765;
						pddh.sendMessage(mmsg);
					}
				};
				my2ndThread.start(); 
			}
		});
		
		img23.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Thread my2ndThread = new Thread() {
					  
					public void run() { 
						path = Environment.getExternalStorageDirectory().toString()+"/DCIM/"+Long.toString(System.currentTimeMillis())+".png";
						Message msg = new Message();
						msg.what=765;
						pddh.sendMessage(msg);
						netProcess.processe1(6,path);
						Message mmsg = new Message();
						mmsg.what=-765;
						pddh.sendMessage(mmsg);
					}
				};
				my2ndThread.start(); 
			}
		});
		img31.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Thread my2ndThread = new Thread() {
					  
					public void run() { 
						path = Environment.getExternalStorageDirectory().toString()+"/DCIM/"+Long.toString(System.currentTimeMillis())+".png";
						Message msg = new Message();
						msg.what=765;
						pddh.sendMessage(msg);
						netProcess.processe1(7,path);
						Message mmsg = new Message();
						mmsg.what=-765;
						pddh.sendMessage(mmsg);
					}
				};
				my2ndThread.start(); 
			}
		});
		
		img32.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Thread my2ndThread = new Thread() {
					  
					public void run() { 
						path = Environment.getExternalStorageDirectory().toString()+"/DCIM/"+Long.toString(System.currentTimeMillis())+".png";
						Message msg = new Message();
						msg.what=765;
						pddh.sendMessage(msg);
						netProcess.processe1(8,path);
						Message mmsg = new Message();
						mmsg.what=-765;
						pddh.sendMessage(mmsg);
					}
				};
				my2ndThread.start(); 
			}
		});
		
		img33.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Thread my2ndThread = new Thread() {
					  
					public void run() { 
						path = Environment.getExternalStorageDirectory().toString()+"/DCIM/"+Long.toString(System.currentTimeMillis())+".png";
						Message msg = new Message();
						msg.what=765;
						pddh.sendMessage(msg);
						netProcess.processe1(9,path);
						Message mmsg = new Message();
						mmsg.what=-765;
						pddh.sendMessage(mmsg);
					}
				};
				my2ndThread.start(); 
			}
		});
         
		// The extras must hold "uri" and "r". The bundle is kept in a field because run reads "r"
		// from it later.
		bundle = getIntent().getExtras();
		
		uri = Uri.parse(bundle.getString("uri"));
		pd = new ProgressDialog(ImageSelect.this);
		pd.setMessage("Now Loading...");
		// Stays up until pdh receives run's message.
		pd.show();
		
		pdd = new ProgressDialog(ImageSelect.this);
		// Only configured here; pddh shows it on 765.
		pdd.setMessage("Now Loading...");
		
		Thread thread = new Thread(this);

		thread.start();
	}
	
	/**
	 * Runs on the worker thread. It passes height before width, plus the "r" extra, to NetProcess.
	 * The drawable is stored in a field before pdh is signalled, so the handler reads it only
	 * after it is set.
	 */
	public void run() {
		netProcess = new NetProcess(uri, display.getHeight(),display.getWidth(), bundle.getString("r"));
		
		imgDrawable = netProcess.get9Image(); 
		Log.d("NetProcess","done");
		// The message carries nothing; pdh acts on its arrival alone.
		pdh.sendEmptyMessage(0);

	}  
}
