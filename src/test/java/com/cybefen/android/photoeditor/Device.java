package com.cybefen.android.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cybefen.android.photoeditor.service.FileManagementService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The device's part for the tests and the start: its media store, the user's answer to the
 * permission request, the binding of FileManagementService that Android does, the hand-back of
 * activity results, and waiting for the app's background work.
 */
public class Device {
	/**
	 * Counts background tasks handed to the pool and not yet finished; settle() waits for this to
	 * reach zero.
	 */
	private static final AtomicInteger running = new AtomicInteger();
	/**
	 * Background tasks run on real threads, so their results reach the paused main looper only as
	 * posted work.
	 */
	private static final ExecutorService pool = Executors.newCachedThreadPool();
	/**
	 * Maps each activity started by follow() to its request, so back() can return the right
	 * request code.
	 */
	private static final Map<Activity, ShadowActivity.IntentForResult> callers = new HashMap<>();
	private static Application serviceApp;
	public static ServiceController<FileManagementService> service;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A picture with a gradient and a red top-left corner, so turns and trims can be seen. */
	public static Bitmap picture(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				boolean corner = x < width / 4 && y < height / 4;
				// Green follows x and blue follows y. At width 640, x = 320 gives green 320 * 255
				// / 640 = 127. At 640 x 480 the red corner covers x < 160 and y < 120.
				bitmap.setPixel(x, y, corner ? 0xffff0000 : 0xff000000 | (x * 255 / width) << 8 | (y * 255 / height));
			}
		}
		return bitmap;
	}

	/** Puts a JPEG of the bitmap into the media store, as a camera or a download would. */
	public static Uri addPicture(String name, long dateTaken, Bitmap bitmap) throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		return addFile(name, "image/jpeg", dateTaken, jpeg.toByteArray());
	}

	/**
	 * Creates only the media row; its content stays empty until bytes are written.
	 */
	public static Uri addFile(String name, String mimeType, long dateTaken) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
		values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
		return app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/** Starts an activity as Android does, answers its permission request with Allow, and waits. */
	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		return launch(type, intent, true);
	}

	public static <T extends Activity> T launch(Class<T> type, Intent intent, boolean allow) {
		// Replaces the AsyncTask executor. The count rises before the task is queued, so settle()
		// never sees zero while a task waits to start.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			running.incrementAndGet();
			pool.execute(() -> {
				try {
					task.run();
				} finally {
					running.decrementAndGet();
				}
			});
		});
		// Each test gets a new application, so the service is rebuilt and rebound whenever the
		// application changes. Otherwise bindService would reach a service of an earlier test.
		if (serviceApp != app()) {
			serviceApp = app();
			service = Robolectric.buildService(FileManagementService.class).create();
			shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), FileManagementService.class), service.get().onBind(null));
		}
		// setup() runs create, start and resume, so any permission request has already been made
		// here.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request != null) {
			int[] results = new int[request.requestedPermissions.length];
			Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
			if (allow) {
				// Granted in the application before the callback, so a later permission check
				// agrees with the result.
				shadowOf(app()).grantPermissions(request.requestedPermissions);
			}
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		}
		settle();
		return activity;
	}

	/** Starts the activity that caller asked for with startActivityForResult. */
	public static <T extends Activity> T follow(Activity caller, Class<T> type) {
		ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(type.getName(), next.intent.getComponent().getClassName());
		T activity = launch(type, next.intent);
		// The entry stays until back() removes it. back() on an activity not started by follow()
		// finds no entry and throws.
		callers.put(activity, next);
		return activity;
	}

	/** Hands a finished activity's result back to the activity that started it. */
	public static void back(Activity activity, Activity caller) {
		assertEquals(true, activity.isFinishing());
		shadowOf(caller).callOnActivityResult(callers.remove(activity).requestCode,
			shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		settle();
	}

	/** Runs the main looper until the app's background work and what it posted are done. */
	public static void settle() {
		// 6000 rounds with 10 ms sleeps gives about a minute before failing. Both conditions are
		// checked because a finished task may post more work.
		for (int i = 0; i < 6000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("background work did not finish");
	}

	/** Puts a file's bytes into the media store as they are, image or not. */
	public static Uri addFile(String name, String mimeType, long dateTaken, byte[] bytes) throws Exception {
		Uri uri = addFile(name, mimeType, dateTaken);
		try (OutputStream out = app().getContentResolver().openOutputStream(uri)) {
			out.write(bytes);
		}
		return uri;
	}

	/** Taps a row of a list as a user does, and waits for what it starts. */
	public static void click(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		// A fresh row view is built for the click because no convert view is passed.
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
		settle();
	}
}
