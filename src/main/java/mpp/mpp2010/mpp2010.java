/*
 * Provides the start screen, where the user picks a gallery image or takes a photo and then opens
 * ImageSelect with it. Whichever source is used, onActivityResult passes the image through
 * makeDuplicatePicture, which writes a reduced copy into the cache and sets pictureUri and
 * portrait. The third button reads those two fields. imageUri and tmpPhoto carry the camera target
 * across a possible recreation of the activity through the saved instance state.
 */
package mpp.mpp2010;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

public class mpp2010 extends Activity {
	final String LOGTAG = "debug";
	/**
	 * The request codes are matched in onActivityResult to tell a camera result from a picker
	 * result.
	 */
	final int TAKE_PICTURE	=	12345;
	private File tmpPhoto;
	private Uri imageUri;
	final int SELECT_PICTURE	=	54321;
	private Uri pictureUri =null;
	Context ctx = this;
	ImageView pictureImageView;
	// true when the picture is taller than it is wide
	private boolean portrait;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);      
        // Recreated while the camera was open: the photo still comes into the same file.
        if (savedInstanceState != null)
        	imageUri = savedInstanceState.getParcelable("imageUri");
        // tmpPhoto is rebuilt from the restored uri so that the TAKE_PICTURE branch can check the
        // file length.
        if (imageUri != null)
        	tmpPhoto = new File(imageUri.getPath());
        // At this point the result is ignored; only the toast for the offline case matters.
        CheckNetwork();
      	  GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
      		 tracker.start("UA-00000000-0" , this);
      		 tracker.trackPageView("/main");
      		 tracker.dispatch();
      		 tracker.stop();
        ImageButton btn1 = (ImageButton) findViewById(R.id.Button1);
        btn1.setOnClickListener(new ImageButton.OnClickListener() {
        	public void onClick(View arg0) {
	  			Intent intent_01	=	new Intent(Intent.ACTION_GET_CONTENT);
	  			intent_01.setType("image/*");
	  			startActivityForResult(intent_01, SELECT_PICTURE);
	  			
        	}
        });
        ImageButton btn2 = (ImageButton) findViewById(R.id.Button2);
        btn2.setOnClickListener(new ImageButton.OnClickListener() {
        	public void onClick(View arg0) {
        		Intent intent	=	new Intent("android.media.action.IMAGE_CAPTURE");
        		// The camera always writes to the same file name on external storage, so each
        		// capture replaces the previous one.
        		tmpPhoto	=	new File(Environment.getExternalStorageDirectory(),  "pictemp937942.jpg");
        		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpPhoto));
  			imageUri	=	Uri.fromFile(tmpPhoto);
  			startActivityForResult(intent, TAKE_PICTURE);
        	}
        });
        
        
        
        ImageButton btn3 = (ImageButton) findViewById(R.id.Button3);
        btn3.setOnClickListener(new ImageButton.OnClickListener() {
        	public void onClick(View arg0) {
        		// ImageSelect only starts when a network is available and a picture has been
        		// loaded.
        		if(CheckNetwork())
  			{
  				if (pictureUri==null)
  				{
  					Toast.makeText(ctx, "Please select one picture or take photo", Toast.LENGTH_LONG).show();
  				}
  				else
  				{

  					Bundle bundle	=	new	Bundle();
  					String uri = pictureUri.toString();
  					Log.d(LOGTAG, "pictureUri="+uri);
  					bundle.putString("uri", uri);
					// Orientation is passed as the string "true" or "false" under the key "r".
					if(portrait)
	  					bundle.putString("r", "true");
					else
						bundle.putString("r", "false");
  					Intent intent	=	new	Intent();
  					intent.putExtras(bundle);
  					intent.setClass(mpp2010.this, ImageSelect.class);
  					startActivity(intent);
  				}
  			}	
        	}
        });
    	  pictureImageView = (ImageView) findViewById(R.id.ImgView);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the camera target if the activity is recreated while
        // the camera is open.
        outState.putParcelable("imageUri", imageUri);
    }
    
    /**
     * Returns true if either the wifi or the mobile network reports itself available; otherwise it
     * shows a toast and returns false.
     */
    boolean CheckNetwork()		//check Internet
	{
		ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		// A device without a radio of that type, such as a wifi-only tablet, gives null.
		if((wifi != null && wifi.isAvailable()) || (mobile != null && mobile.isAvailable()))
			return true;

		Toast.makeText(this, "No Network !", Toast.LENGTH_LONG).show();
		return false;
	}
    
    /**
     * Decodes the uri at a reduced size and writes it as JPEG at quality 85 into one cache file.
     * It then points pictureUri at that file, sets portrait, adds the bitmap to the MediaStore and
     * returns it.
     */
    private  Bitmap	makeDuplicatePicture(Uri uri)	throws IOException,	URISyntaxException
	{
		Intent mediaScanIntent =	null;
		Bitmap bmp=null;
		File	cacheDir	=	ctx.getCacheDir();
		File	file	=	new File(cacheDir.getAbsolutePath()+File.separator	+	"mpp_pic.png");

		InputStream is=null;
		FileOutputStream fos=null;
		//log the file size, then pick the sample size from the width
		ParcelFileDescriptor parcelFileDescriptor;
		parcelFileDescriptor	=	ctx.getContentResolver().openFileDescriptor(uri, "r");

		
		if	(parcelFileDescriptor	!=	null){
			Log.d(LOGTAG, "  originalUri file size = " +( parcelFileDescriptor.getStatSize()/1024) +" KBs");
			parcelFileDescriptor.close();
		}		

		is = ctx.getContentResolver().openInputStream(uri);			
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The bounds-only decode fills outWidth and outHeight without building a bitmap, but it
		// reads the stream.
		opts.inJustDecodeBounds	=	true;
		BitmapFactory.decodeStream(is, null, opts);
		
		// A square picture also sets portrait, because equal sides count as tall.
		if (opts.outHeight>=opts.outWidth)
			portrait=true;
		else
			portrait=false;
		
		// The sample size is the smallest power of two from 1 to 16 that brings widths up to 4096
		// within roughly 512; for example, a width of 3000 falls in the 2049..4096 band, so it
		// gets 8 and decodes about 375 pixels wide.
		int mySize=512;
		if (opts.outWidth<=mySize)
		{
			opts.inSampleSize=1;
		}
		else if (opts.outWidth<=mySize*2)
		{
			opts.inSampleSize=2;
		}
		else if (opts.outWidth<=mySize*4)
		{
			opts.inSampleSize=4;
		}
		else if (opts.outWidth<=mySize*8)
		{
			opts.inSampleSize=8;
		}
		else
		{
			opts.inSampleSize=16;
		}
		// The stream is closed and reopened because the bounds pass has already consumed it.
		is.close();
		is = ctx.getContentResolver().openInputStream(uri);
		opts.inJustDecodeBounds=false;
		bmp	=	BitmapFactory.decodeStream(is,null,opts);
		// null when the item is no picture or memory runs out
		if	(bmp	==	null)
			throw	new	IOException("cannot decode " + uri);

		Log.d("XD", "my_w="+Integer.toString(bmp.getWidth())+"  my_h="+Integer.toString(bmp.getHeight()));
		if	(file.exists())
			file.delete();	//delete	current	file	if	exist
		fos	=	new	FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.JPEG, 85,	fos);
		is.close();
		fos.close();
		pictureUri	=	Uri.fromFile(file);
		parcelFileDescriptor	=	ctx.getContentResolver().openFileDescriptor(pictureUri, "r");
		Log.d(LOGTAG, "  new saved picture file size = "+parcelFileDescriptor.getStatSize()/1024 +"KBs");
		parcelFileDescriptor.close();
		// Besides the cache file, the bitmap is also inserted into the shared media store.
		android.provider.MediaStore.Images.Media.insertImage(ctx.getContentResolver(), bmp, "", "");			
		mediaScanIntent	=	new	Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		// Asks the media scanner to scan the storage root; MEDIA_MOUNTED is the system's alone.
		mediaScanIntent.setData(Uri.parse("file://"	+	Environment.getExternalStorageDirectory()));
		sendBroadcast(mediaScanIntent);
		return bmp;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)	{
			
			// Show the image after taking photo
			case TAKE_PICTURE:
			if	(resultCode	==	Activity.RESULT_OK)	{
				// Notifies observers of the camera file's uri that its content has changed.
				getContentResolver().notifyChange(imageUri,	null);
				System.gc();
				try	{
					// A non-empty tmpPhoto means the camera wrote to the requested file; otherwise
					// the uri returned in the result intent is used.
					if	(tmpPhoto.length()	>	0)	{
						Log.d(LOGTAG,	"Uri="+imageUri.toString());
						// The value set here is replaced by makeDuplicatePicture with the uri of
						// the cache copy.
						pictureUri	=	imageUri;
						Log.d(LOGTAG,	"picUri="+pictureUri.toString());
						pictureImageView.setImageBitmap(makeDuplicatePicture(imageUri));
						// The camera file is deleted only after the cache copy has been written.
						tmpPhoto.delete();
					} 
					else {
						pictureImageView.setImageBitmap(makeDuplicatePicture(data.getData()));
					} 
				} 
				catch	(Exception e) {
					Toast.makeText(this,	"Failed to load", Toast.LENGTH_SHORT).show();
					Log.e("Camera",	e.toString());
				} 
			}
			
			break;	//case	TAKE_PICTURE

			
			case SELECT_PICTURE:{

				// Only IOException and URISyntaxException are caught in this branch; failures are
				// logged and no toast is shown.
				if	(resultCode	==	Activity.RESULT_OK)	{
	


					Log.d(LOGTAG, "Select Picture");				
					Log.d(LOGTAG, "\t data.toURI() = " + data.toURI());				
					Log.d(LOGTAG, "\t data.getData() = " + data.getData());
					System.gc();
					try {
						pictureImageView.setImageBitmap(makeDuplicatePicture(data.getData()));
					}catch (IOException e){
						Log.e(LOGTAG, "iv.setImageBitmap(makeDuplicatePicture(data.getData())); fail!!!", e);
					} catch (URISyntaxException e) {
						Log.e(LOGTAG, "iv.setImageBitmap(makeDuplicatePicture(data.getData())); fail!!!", e);
					}


				}		
			} // case	SELECT_PICTURE
			break; 

			
			// Request codes other than the two above are passed on to Activity.
			default:super.onActivityResult(requestCode,	resultCode,	data);
			break;
		}
	}


}
