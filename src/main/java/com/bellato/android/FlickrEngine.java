/*
 * Wraps the flickrj-android library in a single per-process engine that signs a user in to Flickr
 * through OAuth, keeps the resulting credentials in private SharedPreferences and uploads bitmaps
 * with metadata taken from its public fields. Login asks for a request token on a worker thread,
 * stores only its secret, then opens a dialog holding a WebView at the authorization URL on the UI
 * thread. When that WebView finishes loading the callback URL, the token, the verifier and the
 * stored secret are exchanged for an access token on another worker thread. The access token is
 * then saved and the listener is told on the UI thread. isLogin and uploadPhoto read those saved
 * credentials later, and the parent activity must be set before any method that touches
 * preferences or views.
 */
package com.bellato.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.REST;
import com.googlecode.flickrjandroid.RequestContext;
import com.googlecode.flickrjandroid.Transport;
import com.googlecode.flickrjandroid.auth.Permission;
import com.googlecode.flickrjandroid.interestingness.InterestingnessInterface;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthInterface;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.User;
import com.googlecode.flickrjandroid.photos.PhotosInterface;
import com.googlecode.flickrjandroid.uploader.UploadMetaData;
import com.googlecode.flickrjandroid.uploader.Uploader;
import com.googlecode.flickrjandroid.uploader.UploaderResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class FlickrEngine  {

    
	/**
	 * Created lazily by getInstance, with no locking, so callers are expected to reach it from one
	 * thread.
	 */
	private static FlickrEngine instance = null;
	/**
	 * Built on first use by getFlickr and left null if the REST transport cannot be created, which
	 * is why the interface getters check for null.
	 */
	Flickr  _flickr = null;
	Activity _parentActivity = null;
	WebView _loginWebview = null;
	
	/**
	 * Told the outcome of the WebView login on the UI thread, but told synchronously on the
	 * caller's thread when Logout fails.
	 */
	FlickrEngineListener _listener = null;
    
	private Transport _transport = null;
	
	/**
	 * Upload metadata read by uploadPhoto at the moment of each call. The values stay in place
	 * across uploads until resetParams restores them.
	 */
	public String 	_title = null;
	public String 	_description = null;
	public String 	_tags = null;
	public boolean 	_isPublic = true;
	public boolean 	_isFamily = true;
	public boolean 	_isFriend = true;

	boolean _isAsync = false;
	private Dialog _loginView = null;

	private FlickrEngine()
	{
		
		try {
			_transport = new REST();
			_transport.setResponseClass(UploaderResponse.class);

		} catch (ParserConfigurationException e) {
			// A parser setup failure is rethrown unchecked, so the first getInstance call fails
			// instead of returning an engine without a transport.
			throw new RuntimeException(e.getMessage(), e);
		}
	}


	public static FlickrEngine getInstance()
	{
		if( instance == null )
		{
			instance =	new FlickrEngine(); 
		}
		
		return instance;
	}
	
	public Flickr getFlickr()
	{
		// Errors while building the client are swallowed, so every later call retries and may
		// still return null.
		if( _flickr == null )
			try {
				_flickr = new Flickr("YOUR_FLICKR_API_KEY", "YOUR_FLICKR_API_SECRET", new REST());
			} catch (ParserConfigurationException e) {
				

			}
		
		return _flickr;
	}
	
	
	public void setFlickrListener(FlickrEngineListener a_listener)
	{
		_listener = a_listener;
	}
	
	public void resetParams()
	{
		// Defaults are all three visibility flags on and no title, description or tags.
		_isPublic = true;
		_isFamily = true;
		_isFriend = true;
		_title = null;
		_description = null;
		_tags = null;
	}
	
	/**
	 * The token pair goes into the RequestContext rather than into the Flickr object, so it
	 * applies to requests that read that context.
	 */
	public Flickr getFlickrAuthed(String token, String secret) {
		Flickr f = getFlickr();
		RequestContext requestContext = RequestContext.getRequestContext();
	    OAuth auth = new OAuth();
	    auth.setToken(new OAuthToken(token, secret));	      
	    requestContext.setOAuth(auth);
	    return f;
	}

	
	public OAuthInterface getoAuthInterface() {
		Flickr f = getFlickr();
		return f != null ? f.getOAuthInterface() : null;
	}

	
	public InterestingnessInterface getInterestingInterface() {
		Flickr f = getFlickr();
		return f != null ? f.getInterestingnessInterface() : null;
	}


	public PhotosInterface getPhotosInterface() {
		Flickr f = this.getFlickr();
		return f != null ? f.getPhotosInterface() : null;
	}

	public void setParenetActicity(Activity a_pParent)
	{
		_parentActivity = a_pParent;
	}
	
	 /**
	  * Android's putString with a null value removes the key, so passing nulls clears the stored
	  * entries instead of storing empty text.
	  */
	 public void saveOAuthToken( String userName, String userId, String token, String tokenSecret) {
		 
		 	SharedPreferences sp = _parentActivity.getSharedPreferences("flickrj-android-pref", Context.MODE_PRIVATE);
		    Editor editor = sp.edit();
		    
		    editor.putString("flickrj-android-oauthToken", token);
		    editor.putString("flickrj-android-tokenSecret", tokenSecret);
		    editor.putString("flickrj-android-userName", userName);
		    editor.putString("flickrj-android-userId", userId);
		    editor.commit();
	  }
	  
	  public OAuth getOAuthToken() {
	    OAuth oauth = null;
	    SharedPreferences settings = _parentActivity.getSharedPreferences("flickrj-android-pref", Context.MODE_PRIVATE);
	    String oauthTokenString = settings.getString("flickrj-android-oauthToken", null);
	    String tokenSecret = settings.getString("flickrj-android-tokenSecret", null);
	    // Either value is enough here. During a login only the request-token secret is stored, so
	    // this returns an OAuth holding just that secret, which the WebView callback needs.
	    if (null != oauthTokenString || null != tokenSecret) {
	      oauth = new OAuth();
	      String userName = settings.getString("flickrj-android-userName", null);
	      String userId = settings.getString("flickrj-android-userId", null);
	      // The user is attached only when an id was stored, so right after Login the returned
	      // OAuth has no user.
	      if (null != userId) {
	    	  User user = new User();
	    	  user.setUsername(userName);
	    	  user.setId(userId);
	    	  oauth.setUser(user);
	      }
	      
	      OAuthToken oauthToken = new OAuthToken();
	      oauth.setToken(oauthToken);
	      oauthToken.setOauthToken(oauthTokenString);
	      oauthToken.setOauthTokenSecret(tokenSecret);
	    }
	    
	    return oauth;
	  }
	  
	  public boolean isLogin() {
		    SharedPreferences settings = _parentActivity.getSharedPreferences("flickrj-android-pref", Context.MODE_PRIVATE);
		    String oauthTokenString = settings.getString("flickrj-android-oauthToken", null);
		    String tokenSecret = settings.getString("flickrj-android-tokenSecret", null);
		    // Needs both values. While a login is in progress only the secret exists, so this
		    // stays false until the access-token exchange succeeds.
		    return null != oauthTokenString && null != tokenSecret;
	}
	  
	  
/**
 * Must run on the UI thread. Login reaches it through runOnUiThread.
 */
private void showLoginView(String a_URL){
		
		_loginView = new Dialog(_parentActivity);
		_loginWebview = new WebView(_parentActivity);
		_loginWebview.setFocusable(true);
		_loginWebview.getSettings().setJavaScriptEnabled(true);
		WindowManager wm = (WindowManager) _parentActivity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay(); 
		// Sizes the WebView to the whole default display so the sign-in page fills the dialog.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(display.getWidth(),display.getHeight()); 

		_loginWebview.setLayoutParams(lp);
				
		_loginView.requestWindowFeature(Window.FEATURE_NO_TITLE);
		_loginView.setContentView(_loginWebview, lp);
		_loginView.show();

		
		// The client is installed before loadUrl, so the callback redirect of the first navigation
		// is already seen.
		_loginWebview.setWebViewClient(new WebViewClient() {
			
	 		@Override
		        public void onPageFinished(WebView view, String url) {
		            super.onPageFinished(view, url);
		            
		            // The OAuth callback redirect carries the token and verifier as query parameters
		            if(url != null && url.startsWith("flickrj-android-oauth")){
		            	
		            	String[] data = url.split("&");
		            	if(data != null && data.length >= 2){
			            	String oauthToken = data[0].substring(data[0].indexOf("=")+1);
			            	String oauthVerifier = data[1].substring(data[1].indexOf("=")+1);

			            	OAuth oauth = getOAuthToken();

			            	// Without the secret that Login saved, the exchange is skipped and
			            	// neither listener method is called.
			            	if(oauth != null && oauth.getToken() != null && oauth.getToken().getOauthTokenSecret() != null ){
				            	OAuthInterface oauthApi = getoAuthInterface();
				            	// the token exchange goes to the network: off the UI thread, its outcome back on it
				            	new Thread(new Runnable() { public void run() {
				            	try {
				            		// This is a blocking network call, which is why it runs on its
				            		// own thread.
				            		OAuth oauth1 = oauthApi.getAccessToken(oauthToken, oauth.getToken().getOauthTokenSecret(), oauthVerifier);
									_parentActivity.runOnUiThread(new Runnable() { public void run() {
									User user = oauth1.getUser();
									OAuthToken token = oauth1.getToken();
									// A reply missing any of the user id, token or secret counts
									// as failure. It shows a toast, leaves the dialog open and
									// does not notify the listener.
									if (user == null || user.getId() == null || 
											token == null || token.getOauthToken() == null || token.getOauthTokenSecret() == null) {
										Toast.makeText(_parentActivity, "Authorization failed", Toast.LENGTH_LONG).show();
									}
									else {
										saveOAuthToken(
												user.getUsername(), 
												user.getId(), 
												token.getOauthToken(), 
												token.getOauthTokenSecret());
										// Credentials are saved before the dialog closes and the
										// listener is told, so isLogin is already true inside
										// onLoginSuccess.
										dismissLogingView();
										
										if(_listener != null)
											_listener.onLoginSuccess();
									}
									}});
								} catch (Exception e) {
									// Any exception from the exchange closes the dialog and is
									// passed to onLoginFailed on the UI thread.
									Log.d("", e.toString());
									_parentActivity.runOnUiThread(new Runnable() { public void run() {
									dismissLogingView();
									if(_listener != null)
										_listener.onLoginFailed(e);
									}});
								}
				            	}}).start();

			            	}
		            	}
		            }
		        }
	 		
	 	});

	    _loginWebview.loadUrl(a_URL);
	    _loginWebview.requestFocus(View.FOCUS_DOWN);
}

public void dismissLogingView()
{
	if(_loginView != null)
	{
		// The WebView is detached from its parent before the dialog is dismissed. This assumes it
		// is still attached.
		if(_loginWebview != null){
			((ViewGroup) _loginWebview.getParent()).removeView(_loginWebview);
			 _loginWebview = null;
		}
		 _loginView.dismiss();
	}
}
  
	public void Logout(){

		 try {
			 
			// Writing nulls removes all four stored keys, so isLogin returns false afterwards.
			saveOAuthToken(null, null, null, null);
			 
			FlickrEngine.getInstance().getFlickr();
			 
		} catch (Exception e) {
			 if(_listener != null)
				 _listener.onLoginFailed(e);
		}
	}


	/**
	 * Network work runs on a new thread, and everything touching views or the listener is posted
	 * back to the UI thread.
	 */
	public void Login(){

		new Thread(new Runnable() { public void run() {
		 try {

			 Flickr f = FlickrEngine.getInstance().getFlickr();
			 OAuthToken oauthToken = f.getOAuthInterface().getRequestToken(FlickrConst.OAUTH_CALLBACK_URI.toString());
			 // Only the request-token secret is kept, and the other keys are cleared. The callback
			 // later pairs this secret with the token and verifier from the redirect URL.
			 saveOAuthToken(null, null, null, oauthToken.getOauthTokenSecret());
			 // WRITE permission is requested because uploadPhoto posts photos to the account.
			 URL oauthUrl = f.getOAuthInterface().buildAuthenticationUrl(Permission.WRITE, oauthToken);
			 _parentActivity.runOnUiThread(new Runnable() { public void run() { showLoginView( oauthUrl.toString() ); } });
			 
		} catch (Exception e) {
			_parentActivity.runOnUiThread(new Runnable() { public void run() {
			if(_listener != null)
				_listener.onLoginFailed(e);
			}});
		}
		}}).start();
		
	}
		
		/**
		 * Writes a lossless PNG to one fixed file in the app's private files directory, replacing
		 * it each time. It returns null if writing or closing fails.
		 */
		private File SaveImagefile(Bitmap a_Bitmap )
		{
			File DirPath = _parentActivity.getFilesDir();
			File fileCache = new File(DirPath, "CloneCamera_Android.png");

			OutputStream out = null;
			try {
				fileCache.createNewFile();
				 out = new FileOutputStream(fileCache);
				 a_Bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (Exception e) {
				Log.e("", e.toString());
				fileCache = null;
			}finally {
		           try { if (out != null) out.close(); } catch (IOException e) { fileCache = null; }
			}

			return fileCache;
		}
		
		// returns the new photo's id, or null when the upload failed
		public String uploadPhoto(Bitmap a_bitmap)
	 	{
			
			RequestContext requestContext = RequestContext.getRequestContext();
	        // Installs the saved access credentials before the upload. If nothing is stored,
	        // getOAuthToken returns null and that null is set.
	        requestContext.setOAuth(getOAuthToken());
	        
	        Uploader up = new Uploader("YOUR_FLICKR_API_KEY", "YOUR_FLICKR_API_SECRET");
	        
	        UploadMetaData uploadMetaData = new UploadMetaData(); 
	        uploadMetaData.setTitle(_title);
	        uploadMetaData.setDescription(_description);
	        // Tags are split on single spaces, so "cat dog" becomes two tags.
	        if(_tags != null) uploadMetaData.setTags(Arrays.asList(_tags.split(" ")));
        	uploadMetaData.setFamilyFlag(_isFamily);
        	uploadMetaData.setFriendFlag(_isFriend);
        	uploadMetaData.setPublicFlag(_isPublic);
	 		
	        try {
	        	
	           
	        	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	        	// The bitmap is encoded as a JPEG at quality 100 entirely in memory, and no
	        	// temporary file is written.
	        	a_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
	        	byte[] bitmapdata = stream.toByteArray();

				// Blocks on the network, so callers are expected to run uploadPhoto off the UI
				// thread.
				return up.upload("Image from CloneCamera", bitmapdata, uploadMetaData);
	        } catch (FlickrException e) {
	            e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			return null;
		    
	 	}

	/**
	 * Callbacks reach this interface on the UI thread when the WebView login finishes, but on the
	 * caller's thread from Logout.
	 */
	public interface FlickrEngineListener {
		public void	onLoginSuccess();
		public void onLoginFailed(Exception e);
	}

}
