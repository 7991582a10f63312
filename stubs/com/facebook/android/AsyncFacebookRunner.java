/*
 * Stand-in for the Facebook Android SDK's AsyncFacebookRunner: Graph API requests answered on a worker thread.
 * A photo upload (params "picture" and "message") is kept in the app's files under facebook/ as <id>.jpg and
 * <id>.txt, and answered with the new photo's id as JSON; without an access token it answers onFacebookError, and
 * when the folder can't be written, onIOException.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
	private final Context _context;
	private final Facebook _facebook;

	public AsyncFacebookRunner(Context context, Facebook facebook) {
		_context = context;
		_facebook = facebook;
	}

	public void request(String graphPath, final Bundle parameters, String httpMethod, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				if (_facebook.getAccessToken() == null) {
					listener.onFacebookError(new FacebookError("No valid access token"), null);
					return;
				}
				try {
					File folder = new File(_context.getFilesDir(), "facebook");
					folder.mkdirs();
					String id = String.valueOf(System.currentTimeMillis());
					FileOutputStream picture = new FileOutputStream(new File(folder, id + ".jpg"));
					picture.write(parameters.getByteArray("picture"));
					picture.close();
					FileOutputStream message = new FileOutputStream(new File(folder, id + ".txt"));
					message.write(parameters.getString("message").getBytes("UTF-8"));
					message.close();
					listener.onComplete("{\"id\":\"" + id + "\"}", null);
				} catch (IOException e) {
					listener.onIOException(e, null);
				}
			}
		}.start();
	}

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}
}
