/*
 * Shows a share overlay for the result image held in DataManager._resultActivity, with buttons to
 * close, post to Facebook, send to Instagram, attach to an email or save to the gallery. One click
 * listener routes every button to onButtonClicked, which branches on the clicked view. The
 * Instagram and mail paths first write the bitmap to one fixed PNG on external storage and then
 * hand its Uri to another app. The save path writes a timestamped JPEG on a worker thread and
 * reports back through a Handler. Facebook posting happens in a Share_TextNImage popup added next
 * to this view, which hides the menu until the popup is dismissed.
 */
package com.oblefen.clonecameraplaystore.toolbar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookEngine;
import com.facebook.android.FacebookError;
import com.bellato.android.FlickrEngine;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oblefen.clonecameraplaystore.DataManager;
import com.oblefen.clonecameraplaystore.PVProgress;
import com.oblefen.clonecameraplaystore.R;
import com.oblefen.clonecameraplaystore.settings.PVSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;

public class ShareMenu extends FrameLayout implements View.OnTouchListener { 

	ImageButton _btnClose = null;
	ImageButton _btnSave = null;
	ImageButton _btnFacebook = null;
	ImageButton _btnFlickr = null;
	ImageButton _btnInsta = null;
	ImageButton _btnMail = null;
	/**
	 * Kept from the constructor because toasts, dialogs, popups and startActivity calls here all
	 * need it.
	 */
	Context _context = null;
	FrameLayout _container = null;
	
	/**
	 * Each constructor inflates share_menu into this view and then wires it up; if no inflater
	 * service is returned, nothing is inflated and every view field stays null.
	 */
	public ShareMenu(Context context) {
		super(context);
		_context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.share_menu, this);
            initialize();
        }
	}

	public ShareMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.share_menu, this);
            initialize();
        }
	}
	
	public ShareMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.share_menu, this);
            initialize();
        }
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
     * Initializes the share menu.
     */
	public void initialize() {
		
		OnClickListener ButtonClickListener = new OnClickListener() {
			public void onClick(View v) {
				onButtonClicked(v);
			}
		};
		
		// Each lookup expects its id in the share_menu layout; a missing id leaves a null field,
		// and the setOnClickListener calls below then throw.
		_container   = (FrameLayout) findViewById(R.id.share_menu_container);
		_btnClose    = (ImageButton) findViewById(R.id.share_menu_close_btn);
	 	_btnFacebook = (ImageButton) findViewById(R.id.share_menu_facebook_btn);
	 	_btnInsta    = (ImageButton) findViewById(R.id.share_menu_insta_btn);
	 	_btnMail     = (ImageButton) findViewById(R.id.share_menu_mail_btn);
	 	_btnSave     = (ImageButton) findViewById(R.id.share_menu_save_btn);
	 	
	 	_btnClose.setOnClickListener(ButtonClickListener);
	 	_btnFacebook.setOnClickListener(ButtonClickListener);
	 	_btnInsta.setOnClickListener(ButtonClickListener);
	 	_btnMail.setOnClickListener(ButtonClickListener);
	 	_btnSave.setOnClickListener(ButtonClickListener);
	 	
	 	// onTouch returns true, so touches on the overlay are consumed and do not reach the views
	 	// under it.
	 	this.setOnTouchListener(this);
	 	
	 	// Create an ad.
	 	if( DataManager.sharedManager().isAdsRemoved() == false ){
    	    // The ad is requested only while ads have not been removed; otherwise the AdView is
    	    // left without a request.
    	    AdView adView = (AdView) this.findViewById(R.id.share_adView);
    	    AdRequest adRequest = new AdRequest.Builder().build();
    	    adView.loadAd(adRequest);
	 	}
	}
		
	private void showFBInputDialog(){
		Share_TextNImage oFBPopup = new Share_TextNImage(_context);
		
		// This must be set before setType, because setType reads this view's parent to place its
		// dimmed background.
		oFBPopup._paranetView = this;
		oFBPopup.setType(Share_TextNImage.E_SHARE_TEXTNIMAGE_TYPE.E_SHARE_TEXTNIMAGE_TYPE_FACEBOOK);		
		((ViewGroup) this.getParent()).addView(oFBPopup);
		
		// The menu is hidden rather than removed, so the popup's dismiss can make it visible again
		// through _paranetView.
		this.setVisibility(View.INVISIBLE);
	}
	
	private void showTWInputDialog(){
		Share_TextNImage oTWPopup = new Share_TextNImage(_context);
		
		oTWPopup._paranetView = this;
		oTWPopup.setType(Share_TextNImage.E_SHARE_TEXTNIMAGE_TYPE.E_SHARE_TEXTNIMAGE_TYPE_TWITTER);
		((ViewGroup) this.getParent()).addView(oTWPopup);			

		this.setVisibility(View.INVISIBLE);
	}
	
    /**
     * Receives the result of a Facebook login started from the Facebook button; a successful login
     * goes straight on to the post popup.
     */
    public class FBAuthorizeListener implements Facebook.DialogListener {

		
		public void onComplete(Bundle values) {
			showFBInputDialog();
		}


		public void onFacebookError(FacebookError e) {
            // The dialog is built on the result activity, not on this view's context.
            AlertDialog.Builder builder = new AlertDialog.Builder(DataManager._resultActivity);
            builder.setTitle("Facebook");
            builder.setMessage(e.toString());
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
		}


		public void onError(DialogError e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(DataManager._resultActivity);
            builder.setTitle("Facebook");
            builder.setMessage(e.toString());            
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();            
		}


		/**
		 * A cancelled login shows nothing, and the menu stays as it was.
		 */
		public void onCancel() {
		}
		
	}
	
    /**
     * Listener for a Flickr login; on success it calls showFlickrDialog, and on failure it shows
     * the error in an alert titled "Flickr".
     */
    public class FlickrAuthorizeListener implements FlickrEngine.FlickrEngineListener {

		
		public void onLoginSuccess() {
			showFlickrDialog();
		}

		
		public void onLoginFailed(Exception error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(DataManager._resultActivity);
            builder.setTitle("Flickr");
            builder.setMessage(error.toString());
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();			
		}
		
	}
	
	private void showFlickrDialog(){
	}
	
	private void onButtonClicked(View v) {
		
		// Close removes the whole menu from its parent, not just hides it.
		if( _btnClose == v ){
			((ViewGroup) this.getParent()).removeView(this);			
		}
		else if( _btnFacebook == v ){

			// When already logged in, the analytics event is sent (if enabled) and the post popup
			// opens at once.
			if( FacebookEngine.getInstance().isLogin() == true ){				
				if( PVSettings.B_GOOGLE_ANALYTICS_ON == true ){
					EasyTracker.getTracker().sendEvent("result_action", "share", "share_FB", 0L);
				}
			
				showFBInputDialog();
			}
			else{
				// When not logged in, the popup opens later from FBAuthorizeListener.onComplete.
				// No analytics event is sent on that path.
				FacebookEngine.getInstance().login(DataManager._resultActivity, new FBAuthorizeListener());
			}
		}
		else if( _btnInsta == v ){
			
			if( PVSettings.B_GOOGLE_ANALYTICS_ON == true ){
				EasyTracker.getTracker().sendEvent("result_action", "share", "share_insta", 0L);
			}	
           // The image must be on disk before Instagram can read it, so a failed write shows a
           // toast and returns without sharing.
           if( !SaveImagefileForInstagram(DataManager._resultActivity.getResultBitmapImage()) ){
				Toast.makeText(_context,"Failed to save the image\n", Toast.LENGTH_SHORT).show();
				return;
           }
            // This is the same fixed path that SaveImagefileForInstagram has just written.
            File fileCache = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/clonecamera.png");
            Uri uri = Uri.fromFile(fileCache);
            shareInstagram(uri);
		}
		else if( _btnMail == v ){
			// Mail reuses the Instagram PNG writer, so both paths share and overwrite one file.
			if( !SaveImagefileForInstagram(DataManager._resultActivity.getResultBitmapImage()) ){
				Toast.makeText(_context,"Failed to save the image\n", Toast.LENGTH_SHORT).show();
				return;
			}
            _context.getFilesDir();
            File fileCache = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/clonecamera.png");
            Uri uri = Uri.fromFile(fileCache);
            Intent it = new Intent(Intent.ACTION_SEND);
			it.putExtra(Intent.EXTRA_EMAIL, "");
			it.putExtra(Intent.EXTRA_SUBJECT, "[CloneCamera-Android]");
			it.putExtra(Intent.EXTRA_TEXT, "");
			// The PNG is attached as a stream, and a chooser lets the user pick any app that
			// handles ACTION_SEND for image/png.
			it.putExtra(Intent.EXTRA_STREAM, uri);
			it.setType("image/png");
			_context.startActivity(Intent.createChooser(it, "Choose Email Client"));		
		}
		else if( _btnSave == v ){
			// make progress.
			PVProgress.getInstance(_context).setDelegate(DataManager._resultActivity);
			// The progress view goes into this menu's container and animates from 0 toward 99
			// while the save runs; 100 is set only once the save has finished.
			PVProgress.getInstance(_context).showProgress(_container);
			PVProgress.getInstance(_context).setProgress(0);
			PVProgress.getInstance(_context).updateProgressTo(99);
			
			// The Handler is created in the click callback, so it is bound to the main thread, and
			// the posted result below runs there.
			final Handler h = new Handler();
			Thread thread = new Thread(new Runnable() {

				public void run() {
					// The JPEG is compressed on the worker thread to keep the UI responsive; the
					// result is null on any failure.
					final File file = SaveImagefile(DataManager._resultActivity.getResultBitmapImage());

					h.post(new Runnable() {

						public void run() {
							PVProgress.getInstance(_context).updateProgressTo(100);
							if( file == null ){
								Toast.makeText(_context,"Failed to save the image\n", Toast.LENGTH_SHORT).show();
							}
							else{
								// The media scanner broadcast lets gallery apps find the new file
								// without waiting for a full rescan.
								DataManager._resultActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
								Toast.makeText(_context,"Image saved", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});
			thread.start();
		}
	}

	/**
	 * Writes the bitmap as a JPEG at quality 90 into a CloneCamera folder on external storage and
	 * returns the file, or null if creating, compressing or closing fails. Any exception,
	 * including one from a null bitmap, also leads to null.
	 */
	public File SaveImagefile(Bitmap a_Bitmap) {
		Calendar c = Calendar.getInstance();

		File DirPath = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath()+"/CloneCamera/");

		// The name is the local time to the second. Calendar.MONTH is zero-based, hence the +1: a
		// MONTH of 0 is written as "01". Two saves in the same second get the same name and write
		// to the same file.
		File filePath = new File(DirPath, 
				String.format(Locale.US, "%04d%02d%02d%02d%02d%02d.jpg",
				c.get(Calendar.YEAR),
				c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE),
				c.get(Calendar.SECOND)));

        OutputStream out = null;

        try {
        	// mkdir's result is not checked: if the folder already exists it returns false, and
        	// the write below goes ahead anyway.
        	DirPath.mkdir();
        		
			filePath.createNewFile();
			out = new FileOutputStream(filePath);
			// compress returns false when the encoder fails; the file may still exist, but null is
			// returned.
			if( !a_Bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out) ) filePath = null;
        } catch (Exception e) {
            filePath = null;
        } finally {
        	if( out != null ){
	        try{
	            out.close();
	        }catch(IOException e){
	        	// A failed close can lose buffered data, so the file is reported as not saved.
	        	filePath = null;
	        }
        	}
        }

		return filePath;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returning true consumes every touch on the menu, so it acts as a modal layer.
		return true;
	}

	private boolean appInstalledOrNot() {
	    boolean app_installed = false;

	    try {
	        // getApplicationInfo throws NameNotFoundException when the package is absent, which
	        // leaves app_installed false.
	        _context.getPackageManager().getApplicationInfo("com.instagram.android", 0);
            app_installed = true;
	    } catch (PackageManager.NameNotFoundException ignored) {
	    }

	    return app_installed;
	}

	private void shareInstagram(Uri uri) {
	    if (appInstalledOrNot()) {
	        // Create the new Intent using the 'Send' action.
	        Intent shareIntent = new Intent("android.intent.action.SEND");

	        // Set the MIME type
	        shareIntent.setType("image/*");

	        // Add the URI to the Intent.
	        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

	        // Restrict the Intent to Instagram.
	        shareIntent.setPackage("com.instagram.android");

	        // setPackage limits the intent to the Instagram app, so no chooser is shown.
	        _context.startActivity(shareIntent);
	    } else {
	        // Without Instagram, a dialog offers to open its store listing or to cancel.
	        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
	        builder.setTitle("Instagram");
	        builder.setMessage("You need to install Instagram");

	        builder.setPositiveButton("Install",
	                new DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.instagram.android");
	                        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
	                        // The store page is opened with ACTION_VIEW, and the dialog is
	                        // dismissed after the activity is started.
	                        _context.startActivity(intent);
	                        dialog.dismiss();
	                    }
	                });

	        builder.setNegativeButton("Cancel",
	                new DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        // Do nothing but close the dialog

	                        dialog.dismiss();
	                    }
	                });

	        builder.show();
	    }
	}

	/**
	 * Writes the bitmap as a PNG to one fixed path on external storage, overwriting any earlier
	 * copy, and returns true only if compress succeeded and the stream closed cleanly. Exceptions
	 * are logged and leave the result false.
	 */
	public boolean SaveImagefileForInstagram(Bitmap a_Bitmap) {
        _context.getFilesDir();
        File fileCache = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/clonecamera.png");
        OutputStream outStream = null;
        boolean bSaved = false;
        try{
            try {
                fileCache.createNewFile();

                outStream = new FileOutputStream(fileCache);
                // The result comes from compress; an exception before this point leaves it false.
                bSaved = a_Bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            } catch (Exception e) {
                Log.e("", e.toString());
            }
        }
        finally{
            if( outStream != null ){
            try{
                outStream.close();
            }catch(IOException e){
                // A close failure overrides a successful compress, because the file may be
                // incomplete.
                bSaved = false;
            }
            }
        }
        return bSaved;
	}
}
