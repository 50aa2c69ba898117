/*
 * Loads every image file of one folder into the media store and keeps each file name under the row
 * id the store gave it. It then launches the picker as the launcher would and prints its list.
 * Date header rows print their date. Each other row prints the file names of the pictures it
 * holds, read through reflection, and flags those whose thumbnail is still null. Last, it prints
 * the state of the paging buttons and draws the laid-out window into a PNG.
 */
package com.cybefen.android.photoeditor;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cybefen.android.photoeditor.ui.activity.PicturePickActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app from its launcher with the images of a folder in the media store (the host's
 * part only): mvn -B -q test -Dtest=Start -Dpictures=DIR. Prints the list, writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Map<Long, String> names = new HashMap<>();
		// The property defaults to the working folder; the sort by name makes the files enter the
		// store in a fixed order.
		File[] files = new File(System.getProperty("pictures", ".")).listFiles();
		Arrays.sort(files);
		for (File file : files) {
			String mime = URLConnection.guessContentTypeFromName(file.getName());
			// The MIME type is guessed from the file extension alone, so files with no known image
			// extension are skipped.
			if (file.isFile() && mime != null && mime.startsWith("image/")) {
				// The row id parsed from the inserted URI keys the name, so a row's picture id can
				// be printed as its file name.
				names.put(ContentUris.parseId(Device.addFile(file.getName(), mime, file.lastModified(),
					Files.readAllBytes(file.toPath()))), file.getName());
			}
		}
		PicturePickActivity activity = Device.launch(PicturePickActivity.class,
			new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		ListView list = activity.findViewById(R.id.listView);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// A visible date view marks a header row, which holds no pictures.
			if (row.findViewById(R.id.date).getVisibility() == View.VISIBLE) {
				System.out.println(((TextView) row.findViewById(R.id.date)).getText());
				continue;
			}
			StringBuilder line = new StringBuilder(" ");
			for (int k = 0; k < 4; k++) {
				// A row holds up to four pictures in the fields data0 to data3; an empty slot is
				// null and is skipped.
				Object data = field(adapter.getItem(i), "data" + k);
				if (data != null) {
					line.append(' ').append(names.get((Long) field(data, "id")))
						.append(field(adapter.getItem(i), "bitmap" + k) == null ? " (thumbnail_loading)" : "");
				}
			}
			System.out.println(line);
		}
		System.out.println("Prev " + (activity.findViewById(R.id.prev_page).isEnabled() ? "enabled" : "disabled")
			+ ", Next " + (activity.findViewById(R.id.next_page).isEnabled() ? "enabled" : "disabled"));

		View decor = activity.getWindow().getDecorView();
		// The window is measured and laid out at its current size before drawing.
		decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, decor.getWidth(), decor.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window written to target/start.png");
	}

	/**
	 * Only fields declared on the object's own class are found; a missing name throws
	 * NoSuchFieldException.
	 */
	private static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
