/*
 * Displays the image file named by the "path" extra and offers three buttons. Delete asks for
 * confirmation, then removes the file and closes the screen. Share sends the file through a
 * chooser of ACTION_SEND targets. Home returns to the mpp2010 activity.
 */
package mpp.mpp2010;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;

public class ImageViewer extends Activity{
	public Activity activity = this;
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageviewer);
        Bundle bun = getIntent().getExtras();
        // Final so that the delete and share listeners below can capture it.
        final String path = bun.getString("path");
        ImageView iv = (ImageView) findViewById(R.id.test_image);
        // Asks the media scanner to scan the newly written file, so the gallery sees it.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
        Log.d("ppqq",path);
        // decodeFile gives null when the file is missing or cannot be decoded. That case is only
        // logged, and the view is then given null, so it shows nothing.
        Bitmap bm = BitmapFactory.decodeFile(path);
        if(bm == null){
        	Log.d("ppqq","null");
        }
        iv.setImageBitmap(bm);
        // Built once; each delete click creates a fresh dialog from it. setCancelable(false) means
        // only Yes or No closes it.
        final AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(activity);
        deleteDialogBuilder.setMessage("Do you want to delete the file ?")
        	   .setCancelable(false)
        	   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        		   public void onClick(DialogInterface dialog, int id) {
        			   File file = new File(path);  
        			   // The result of delete is not checked; the activity finishes either way.
        			   file.delete();
        			   activity.finish();
        		   }
        	   })
        	   .setNegativeButton("No", new DialogInterface.OnClickListener() {
        		   public void onClick(DialogInterface dialog, int id) {
        			   dialog.cancel();
        		   }
        	   });
        View.OnClickListener deleteListener = new View.OnClickListener() {
			
			public void onClick(View v) {
				AlertDialog deleteDialog = deleteDialogBuilder.create();
				deleteDialog.setTitle("Deleting File");
				deleteDialog.show();
			}
		};
		ImageButton deleteButton = (ImageButton) findViewById(R.id.image2);
		deleteButton.setOnClickListener(deleteListener);
		
		
		View.OnClickListener shareListener = new View.OnClickListener() {
			
			public void onClick(View v) {
    			   // The file URI travels in EXTRA_STREAM, and createChooser makes the user pick a
    			   // target on every share.
    			   Intent picMessageIntent = new Intent(android.content.Intent.ACTION_SEND);
    			    picMessageIntent.setType("image/jpeg");
    			    picMessageIntent.putExtra(android.content.Intent.EXTRA_STREAM,
    			        Uri.fromFile(new File(path)));
    			    startActivity(Intent.createChooser(picMessageIntent, "Send your picture using:"));
			}
		};
		ImageButton shareButton = (ImageButton) findViewById(R.id.image1);
		shareButton.setOnClickListener(shareListener);
		
		View.OnClickListener homeListener = new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent();
				// With CLEAR_TOP, if mpp2010 is already in the task, the activities above it, this
				// one included, are removed and it comes to the front.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(ImageViewer.this, mpp2010.class);
				startActivity(intent);
			}
		};
		ImageButton homeButton = (ImageButton) findViewById(R.id.image0);
		homeButton.setOnClickListener(homeListener);
	}
}
