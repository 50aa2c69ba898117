/*
 * Robolectric tests that seed the device's picture store, open the editor either through the
 * picker or from a share intent, and then check four things: the bitmap it shows, the files it
 * writes in the ".work" folder under the app's external files directory, the copies it publishes
 * under external storage, and the intents it starts. The helpers open the picker, tap the first
 * thumbnail and follow into the editor. Each test adds its pictures before opening anything,
 * because the picker lists what is in the store at launch. The TPE number grows by one for each
 * editor opened, so file names in later steps depend on how many editors came before.
 */
package com.cybefen.android.photoeditor.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cybefen.android.photoeditor.Device;
import com.cybefen.android.photoeditor.R;
import com.cybefen.android.photoeditor.service.FileManagementService;
import com.cybefen.android.photoeditor.ui.view.ZoomImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * One fixed time in milliseconds for every picture, so all of them fall on one day and sit
	 * under a single date header.
	 */
	private static final long DATE = 1_700_000_000_000L;

	private static File work(String name) {
		return new File(new File(Device.app().getExternalFilesDir(null), ".work"), name);
	}

	/** The saved file in the public folder: the one folder under external storage that holds it. */
	private static File published(String name) {
		// Only one level below the storage root is searched, and the first folder holding a file
		// of that name wins; a miss fails the test.
		for (File dir : Environment.getExternalStorageDirectory().listFiles()) {
			if (new File(dir, name).isFile()) {
				return new File(dir, name);
			}
		}
		throw new AssertionError(name + " is not in the public folder");
	}

	/** Opens the picker, taps its first thumbnail and starts the editor it asks for. */
	private static MainActivity open(String action) {
		return open(Device.launch(PicturePickActivity.class, new Intent(action)));
	}

	private static MainActivity open(PicturePickActivity picker) {
		ListView list = picker.findViewById(R.id.listView);
		// Row 1, because row 0 of the picker list is the date header; thumnail0 is the first
		// picture in that row.
		list.getAdapter().getView(1, null, list).findViewById(R.id.thumnail0).performClick();
		return Device.follow(picker, MainActivity.class);
	}

	private static Bitmap shown(Activity editor) {
		// Assumes the zoom view holds a BitmapDrawable; any other drawable throws
		// ClassCastException.
		return ((BitmapDrawable) ((ZoomImageView) editor.findViewById(R.id.picture)).getDrawable()).getBitmap();
	}

	@Test
	public void tapOpensThePictureReducedInTheEditor() throws Exception {
		// 2800 x 2100 is 4:3, so reducing the long side to 1280 gives 2100 * 1280 / 2800 = 960 for
		// the short side.
		Uri uri = Device.addPicture("a.jpg", DATE, Device.picture(2800, 2100));
		MainActivity editor = open(Intent.ACTION_MAIN);
		try (InputStream in = Device.app().getContentResolver().openInputStream(uri)) {
			// The original bytes are copied unchanged into the -original work file.
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(work("TPE00001-original.jpg").toPath()));
		}
		File reduced = work("TPE00001.jpg");
		assertEquals(1280, shown(editor).getWidth());
		assertEquals(960, shown(editor).getHeight());
		// The pixel at (10, 10) must still be strongly red after reduction, so the content was
		// kept and not just the size.
		assertTrue(Color.red(shown(editor).getPixel(10, 10)) > 200 && Color.green(shown(editor).getPixel(10, 10)) < 60);
		// The file length is rounded up to whole kilobytes: 1025 bytes gives (1025 + 1023) / 1024
		// = 2, printed as "  2" by %,3d.
		assertEquals(String.format("1280 x 960 (4:3)  %,3dk", (reduced.length() + 1023) / 1024),
			((TextView) editor.findViewById(R.id.picture_size)).getText().toString());
		// Opened from the launcher, the editor offers share and hides OK; a GET_CONTENT pick shows
		// the reverse.
		assertEquals(View.VISIBLE, editor.findViewById(R.id.share).getVisibility());
		assertEquals(View.GONE, editor.findViewById(R.id.ok).getVisibility());
	}

	/**
	 * xy holds x, y pairs, one per pointer, and pointer ids run 0..n-1; with an odd count the last
	 * value is dropped. Precision is 1 and every other obtain argument is 0.
	 */
	private static MotionEvent touch(int action, float... xy) {
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			points[i] = new MotionEvent.PointerCoords();
			points[i].x = xy[i * 2];
			points[i].y = xy[i * 2 + 1];
		}
		return MotionEvent.obtain(0, 0, action, ids.length, ids, points, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * The X scale of the image matrix, which is the zoom factor the view applies.
	 */
	private static float scale(ImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** On a tall screen the reduced portrait, 1280 px tall, fits taller than the 1280 px zoom cap. */
	@Test
	@Config(qualifiers = "w1080dp-h1920dp-mdpi")
	public void pinchingAPortraitFittedPastTheZoomCapKeepsItsFit() throws Exception {
		// Portrait 2100 x 2800 reduces to 960 x 1280.
		Device.addPicture("a.jpg", DATE, Device.picture(2100, 2800));
		ZoomImageView view = open(Intent.ACTION_MAIN).findViewById(R.id.picture);
		float fit = scale(view);
		assertTrue(fit > 1);
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x - 50, y));
		// The second pointer goes down at index 1, which is shifted into the pointer-index bits of
		// the action; the two fingers start 100 px apart.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
			x - 50, y, x + 50, y));
		// The spread grows from 100 to 200 px, a pinch that would zoom in, yet the scale has to
		// stay at the fit.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x - 100, y, x + 100, y));
		assertEquals(fit, scale(view), 0.0001f);
	}

	@Test
	public void aFileThatIsNotAnImageClosesTheEditor() throws Exception {
		// The file has an image MIME type but content that cannot be decoded.
		Device.addFile("notes.jpg", "image/jpeg", DATE, "not a picture".getBytes());
		MainActivity editor = open(Intent.ACTION_MAIN);
		assertEquals(Device.app().getString(R.string.load_error), ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isFinishing());
	}

	@Test
	public void aPictureSharedFromAnotherAppOpensInTheEditor() throws Exception {
		Uri uri = Device.addPicture("b.jpg", DATE, Device.picture(300, 400));
		// A second picture, so the editor cannot show the shared one by chance.
		Device.addPicture("c.jpg", DATE, Device.picture(400, 300));
		// The editor is launched directly with ACTION_SEND and EXTRA_STREAM, with no picker in
		// between.
		MainActivity editor = Device.launch(MainActivity.class, new Intent(Intent.ACTION_SEND)
			.setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri));
		// At 300 x 400 the picture is smaller than the reduction size, so it is shown at its own
		// dimensions.
		assertEquals(300, shown(editor).getWidth());
		assertEquals(400, shown(editor).getHeight());
	}

	@Test
	public void pickingForAnotherAppReturnsThePublishedFile() throws Exception {
		Device.addPicture("a.jpg", DATE, Device.picture(400, 300));
		PicturePickActivity picker = Device.launch(PicturePickActivity.class,
			new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
		MainActivity editor = open(picker);
		assertEquals(View.GONE, editor.findViewById(R.id.share).getVisibility());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.ok).getVisibility());
		editor.findViewById(R.id.ok).performClick();
		Device.back(editor, picker);
		// The picker, not the editor, carries the result: the file URI of the published copy.
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(Uri.fromFile(published("TPE00001.jpg")), shadowOf(picker).getResultIntent().getData());
		assertArrayEquals(Files.readAllBytes(work("TPE00001.jpg").toPath()),
			Files.readAllBytes(published("TPE00001.jpg").toPath()));
		assertTrue(picker.isFinishing());
	}

	/**
	 * Taps share, lets pending work run, then returns the list inside the dialog that opened.
	 */
	private static ListView share(MainActivity editor) {
		editor.findViewById(R.id.share).performClick();
		Device.settle();
		return ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.listView);
	}

	@Test
	public void saveAndShareTheReducedPicture() throws Exception {
		ComponentName other = new ComponentName("org.example.mail", "org.example.mail.Send");
		shadowOf(Device.app().getPackageManager()).addActivityIfNotPresent(other);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		shadowOf(Device.app().getPackageManager()).addIntentFilterForActivity(other, filter);
		Device.addPicture("a.jpg", DATE, Device.picture(400, 300));
		// A first save makes the public folder; a TPE00007.jpg put there moves the next number past it.
		Device.click(share(open(Intent.ACTION_MAIN)), 0);
		Files.write(new File(published("TPE00001.jpg").getParentFile(), "TPE00007.jpg").toPath(), new byte[] {1});
		MainActivity editor = open(Intent.ACTION_MAIN);
		// Without the file written above, this second editor would be number 00002.
		byte[] reduced = Files.readAllBytes(work("TPE00008.jpg").toPath());

		// Save, then the other app; this app's own editor also takes a JPEG but is left out.
		ListView list = share(editor);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(Device.app().getString(R.string.save),
			((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.labelView)).getText().toString());
		Device.click(list, 0);
		assertEquals(Device.app().getString(R.string.saved, published("TPE00008.jpg").getAbsolutePath()),
			ShadowToast.getTextOfLatestToast());
		assertArrayEquals(reduced, Files.readAllBytes(published("TPE00008.jpg").toPath()));
		// Saving a second time reports the same published path, so no new number is taken.
		Device.click(share(editor), 0);
		assertEquals(Device.app().getString(R.string.saved, published("TPE00008.jpg").getAbsolutePath()),
			ShadowToast.getTextOfLatestToast());

		// Row 1 is the registered app; it is started for a result with an explicit component and a
		// content URI.
		Device.click(share(editor), 1);
		Intent sent = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(other, sent.getComponent());
		Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		try (InputStream in = Device.app().getContentResolver().openInputStream(uri)) {
			assertArrayEquals(reduced, in.readAllBytes());
		}
	}

	@Test
	public void infoOpensThePrivacyPolicy() throws Exception {
		Device.addPicture("a.jpg", DATE, Device.picture(400, 300));
		MainActivity editor = open(Intent.ACTION_MAIN);
		editor.findViewById(R.id.info).performClick();
		// Item 0 of the info dialog opens the policy page.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent intent = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Only the https scheme and the ending of the path are checked, not the host.
		assertTrue(intent.getData().toString().startsWith("https://") && intent.getData().getPath().endsWith("privacy-policy.html"));
	}

	@Test
	public void workFilesGoWhenTheEditorClosesAndTheServiceStartsOrStops() throws Exception {
		work("TPE00003.jpg").getParentFile().mkdirs();
		Files.write(work("TPE00003.jpg").toPath(), new byte[] {1});
		// Creating the service already deletes the leftover TPE00003 work file.
		ServiceController<FileManagementService> service = Robolectric.buildService(FileManagementService.class).create();
		assertFalse(work("TPE00003.jpg").exists());

		Device.addPicture("a.jpg", DATE, Device.picture(400, 300));
		MainActivity editor = open(Intent.ACTION_MAIN);
		assertTrue(work("TPE00001.jpg").exists());
		editor.finish();
		// The work files are deleted by onDestroy after finish, not by finish alone.
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(editor);
		assertFalse(work("TPE00001-original.jpg").exists());
		assertFalse(work("TPE00001.jpg").exists());
		// The number stays taken (prefs) though its files are gone.
		open(Intent.ACTION_MAIN);
		assertTrue(work("TPE00002.jpg").exists());

		Files.write(work("TPE00005.jpg").toPath(), new byte[] {1});
		// Destroying the service clears work files written after it started.
		service.destroy();
		assertFalse(work("TPE00005.jpg").exists());
	}
}
