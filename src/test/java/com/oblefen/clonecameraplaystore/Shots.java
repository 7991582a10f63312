package com.oblefen.clonecameraplaystore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

// Test helper: camera JPEGs as a device hands them to CameraView's jpeg callback
final class Shots {
	// a landscape camera JPEG, its left half one colour and its right half another
	static byte[] jpeg(int width, int height, int left, int right) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		paint.setColor(left);
		// Split at width / 2: for 640, columns 0 to 319 take left and 320 to 639 take right.
		canvas.drawRect(0, 0, width / 2, height, paint);
		paint.setColor(right);
		canvas.drawRect(width / 2, 0, width, height, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100 keeps the colours close enough for near.
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	// forgets what was taken, then keeps one solid 640x480 shot per colour as the jpeg callback does
	static DataManager take(int... colors) {
		Context app = RuntimeEnvironment.getApplication();
		DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		DataManager data = DataManager.sharedManager();
		data.initPreference(app);
		data.cccore.setAppContext(app);
		DataManager.setWinWidth(metrics.widthPixels);
		DataManager.setWinHeight(metrics.heightPixels);
		data.clearMemory();
		for (int color : colors) {
			data.saveDataInMemory(jpeg(640, 480, color, color));
		}
		return data;
	}

	// JPEG keeps solid colours within a few steps per channel
	static boolean near(int expected, int actual) {
		// Each channel may differ by at most 7: red 255 against 248 passes, against 247 fails;
		// alpha is not compared.
		return Math.abs(Color.red(expected) - Color.red(actual)) < 8
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 8
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 8;
	}
}
