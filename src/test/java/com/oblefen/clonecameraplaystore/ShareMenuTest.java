/*
 * Tests the share menu on the result screen of two solid shots. Each button is clicked and its
 * outcome checked: the saved file and its media scan, the mail chooser, the Instagram send or
 * store prompt, the Facebook sign-in and upload popup, and closing the menu. Results are read from
 * the files on disk, the toast text and the intents Robolectric records. Helpers click inside the
 * activity's container and then run the main looper, so posted UI work is done before any
 * assertion.
 */
package com.oblefen.clonecameraplaystore;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.facebook.android.FacebookEngine;
import com.oblefen.clonecameraplaystore.toolbar.Share_TextNImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareMenuTest {
	private ResultActivity _activity;
	private Bitmap _result;
	/**
	 * Root of external storage, where the save folder and clonecamera.png are expected.
	 */
	private final File _external = Environment.getExternalStorageDirectory();

	// the result screen of two shots, with its share menu opened by the navigation bar's share button
	@Before
	public void openShareMenu() {
		DataManager data = Shots.take(Color.RED, Color.BLUE);
		data.makeBitmapResized();
		data.doProcess();
		_activity = Robolectric.buildActivity(ResultActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		_activity.findViewById(R.id.navi_edit).performClick();
		// Read after the menu opens; saved and attached pictures are checked against this bitmap's
		// width and height.
		_result = _activity.getResultBitmapImage();
	}

	private void click(int id) {
		// The share menu and the Facebook popup are both looked up in _container, so buttons are
		// found there rather than in the whole window.
		_activity._container.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	// idles the main looper until the app's worker thread has posted its toast
	private String awaitToast() throws InterruptedException {
		// Up to 500 tries 20 ms apart, about ten seconds, for the worker thread to finish; the
		// loop stops as soon as any toast exists.
		for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Only the dimensions are compared; decodeFile gives null for a file it cannot decode, so a
	 * missing or broken file fails here.
	 */
	private void assertResultPicture(File file) {
		Bitmap saved = BitmapFactory.decodeFile(file.getPath());
		assertEquals(_result.getWidth(), saved.getWidth());
		assertEquals(_result.getHeight(), saved.getHeight());
	}

	/**
	 * The first Share_TextNImage child of _container, or null once the popup has been removed;
	 * tests use the null to prove it closed.
	 */
	private Share_TextNImage popup() {
		for (int i = 0; i < _activity._container.getChildCount(); i++) {
			if (_activity._container.getChildAt(i) instanceof Share_TextNImage) {
				return (Share_TextNImage) _activity._container.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * The application's recorded broadcasts, kept only if they ask the media scanner to scan a
	 * file.
	 */
	private List<Intent> scans() {
		return shadowOf(_activity.getApplication()).getBroadcastIntents().stream()
				.filter(it -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(it.getAction())).toList();
	}

	@Test
	public void saveWritesThePictureUnderCloneCameraAndScansIt() throws Exception {
		click(R.id.share_menu_save_btn);
		// While saving, the progress view sits two levels inside the share menu.
		assertSame(_activity._shareMenu, PVProgress.sInstance.getParent().getParent());
		assertEquals("Image saved", awaitToast());
		File[] saved = new File(_external, "CloneCamera").listFiles();
		assertEquals(1, saved.length);
		assertResultPicture(saved[0]);
		assertEquals(Uri.fromFile(saved[0]), scans().get(0).getData());
		// Advances the clock five seconds so the delayed removal of the progress view runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(PVProgress.sInstance.getParent());
	}

	@Test
	public void saveThatCannotWriteSaysSo() throws Exception {
		// A plain file named CloneCamera takes the folder's path, so the save cannot make its
		// folder.
		assertTrue(new File(_external, "CloneCamera").createNewFile());
		click(R.id.share_menu_save_btn);
		assertEquals("Failed to save the image\n", awaitToast());
		// A failed save broadcasts no scan.
		assertTrue(scans().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(PVProgress.sInstance.getParent());
	}

	@Test
	public void mailAttachesTheSavedPicture() {
		click(R.id.share_menu_mail_btn);
		// Mail is sent through a chooser that wraps the ACTION_SEND intent.
		Intent chooser = shadowOf(_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The stream extra is a file Uri, so its path is the attached file on disk.
		File attached = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(_external, "clonecamera.png"), attached);
		assertResultPicture(attached);
	}

	@Test
	public void instagramGetsThePictureWhenInstalled() {
		// Registering a package named com.instagram.android lets the app's package lookup find
		// Instagram.
		PackageInfo instagram = new PackageInfo();
		instagram.packageName = "com.instagram.android";
		instagram.applicationInfo = new ApplicationInfo();
		instagram.applicationInfo.packageName = instagram.packageName;
		shadowOf(_activity.getPackageManager()).installPackage(instagram);
		click(R.id.share_menu_insta_btn);
		Intent send = shadowOf(_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.instagram.android", send.getPackage());
		assertEquals(Uri.fromFile(new File(_external, "clonecamera.png")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertResultPicture(new File(_external, "clonecamera.png"));
	}

	@Test
	public void instagramMissingOffersTheStore() {
		click(R.id.share_menu_insta_btn);
		// With no Instagram installed, a dialog appears and no activity starts until its positive
		// button is pressed.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertNull(shadowOf(_activity).getNextStartedActivity());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent store = shadowOf(_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.instagram.android", store.getDataString());
	}

	@Test
	public void facebookSignsInThenUploadsPictureAndMessage() throws Exception {
		assertFalse(FacebookEngine.getInstance().isLogin());
		// Sign-in completes within this click, so the same click opens the upload popup.
		click(R.id.share_menu_facebook_btn);
		assertTrue(FacebookEngine.getInstance().isLogin());
		Share_TextNImage popup = popup();
		assertEquals(View.INVISIBLE, _activity._shareMenu.getVisibility());
		View confirm = popup.findViewById(R.id.share_textnimage_confirm);
		// Confirm stays disabled until the message field holds text.
		assertFalse(confirm.isEnabled());
		((EditText) popup.findViewById(R.id.share_textnimage_edittext)).setText("Two of me");
		assertTrue(confirm.isEnabled());
		confirm.performClick();
		assertEquals("Image was uploaded successfully.\n", awaitToast());
		assertNull(popup());
		assertEquals(View.VISIBLE, _activity._shareMenu.getVisibility());
		// The upload keeps each post under files/facebook as <id>.jpg and <id>.txt with the same
		// id, so the picture is found by swapping the extension.
		File[] kept = new File(_activity.getFilesDir(), "facebook").listFiles((dir, name) -> name.endsWith(".txt"));
		assertEquals("Two of me", new String(Files.readAllBytes(kept[0].toPath()), StandardCharsets.UTF_8));
		assertResultPicture(new File(kept[0].getPath().replace(".txt", ".jpg")));
	}

	@Test
	public void facebookSignedInOpensAtOnceAndAFailedUploadSaysSo() throws Exception {
		// The first click signs in, cancel closes the popup, and the second click opens it again
		// at once because the session is still signed in.
		click(R.id.share_menu_facebook_btn);
		click(R.id.share_textnimage_cancel);
		assertNull(popup());
		click(R.id.share_menu_facebook_btn);
		// A plain file named facebook takes the upload folder's path, so writing the picture
		// throws and the listener reports an I/O error.
		assertTrue(new File(_activity.getFilesDir(), "facebook").createNewFile());
		((EditText) popup().findViewById(R.id.share_textnimage_edittext)).setText("Two of me");
		click(R.id.share_textnimage_confirm);
		assertEquals("Failed to upload Image\n", awaitToast());
		assertNull(popup());
	}

	@Test
	public void facebookLogoutSignsOut() {
		click(R.id.share_menu_facebook_btn);
		click(R.id.share_textnimage_logout_btn);
		assertFalse(FacebookEngine.getInstance().isLogin());
		assertNull(popup());
	}

	@Test
	public void closeClosesTheMenu() {
		click(R.id.share_menu_close_btn);
		// Closing detaches the share menu from its parent.
		assertNull(_activity._shareMenu.getParent());
	}
}
