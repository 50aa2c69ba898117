/*
 * Robolectric tests of the picture picker. They cover the list, which groups pictures by day with
 * the newest day first, puts a date header row above each day and holds up to four thumbnails per
 * row, and its pages of one hundred pictures. They also cover the toast and close that follow a
 * refused or interrupted permission request, and the details dialog opened by a long press or by
 * an id. launch passes the allow flag to Device.launch; the refusal test passes false and expects
 * the permission error.
 */
package com.cybefen.android.photoeditor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cybefen.android.photoeditor.Device;
import com.cybefen.android.photoeditor.R;
import com.cybefen.android.photoeditor.ui.dialog.PictureInfoDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PicturePickActivityTest {
	private static final long DAY_A = 1_700_000_000_000L;
	/**
	 * One day later than DAY_A: 86,400,000 ms.
	 */
	private static final long DAY_B = DAY_A + 86_400_000L;
	/**
	 * View ids of the four thumbnail slots in a row, left to right.
	 */
	private static final int[] SLOTS = {R.id.thumnail0, R.id.thumnail1, R.id.thumnail2, R.id.thumnail3};

	private static PicturePickActivity launch(boolean allow) {
		return Device.launch(PicturePickActivity.class,
			new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), allow);
	}

	private static View row(PicturePickActivity activity, int position) {
		ListView list = activity.findViewById(R.id.listView);
		// A null convertView makes the adapter build a fresh row each time.
		return list.getAdapter().getView(position, null, list);
	}

	private static View dialogView(int id) {
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	private static Bitmap bitmap(View imageView) {
		return ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap();
	}

	@Test
	public void listsDaysNewestFirstInRowsOfFour() throws Exception {
		// Five pictures one minute apart on DAY_A, plus one undecodable file on DAY_B.
		for (int i = 0; i < 5; i++) {
			Device.addPicture("a" + i + ".jpg", DAY_A + i * 60_000L, Device.picture(40, 30));
		}
		Device.addFile("b.jpg", "image/jpeg", DAY_B, "not a picture".getBytes());
		PicturePickActivity activity = launch(true);
		// Five rows: DAY_B header, a row holding the one bad file, DAY_A header, a row of four and
		// a row of one.
		assertEquals(5, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
		int[] shown = {-1, 1, -1, 4, 1}; // -1: a date header
		for (int i = 0; i < shown.length; i++) {
			View row = row(activity, i);
			// A header row shows its date; in a picture row, slots below the count are visible and
			// the rest are not.
			assertEquals(shown[i] < 0, row.findViewById(R.id.date).getVisibility() == View.VISIBLE);
			for (int k = 0; shown[i] > 0 && k < 4; k++) {
				assertEquals(k < shown[i], row.findViewById(SLOTS[k]).getVisibility() == View.VISIBLE);
			}
		}
		int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY;
		assertEquals(DateUtils.formatDateTime(activity, DAY_B, flags), ((TextView) row(activity, 0).findViewById(R.id.date)).getText());
		assertEquals(DateUtils.formatDateTime(activity, DAY_A, flags), ((TextView) row(activity, 2).findViewById(R.id.date)).getText());
		ImageView noThumbnail = row(activity, 1).findViewById(R.id.thumnail0);
		// The undecodable file never replaces the loading drawable.
		assertEquals(R.drawable.thumbnail_loading, shadowOf(noThumbnail.getDrawable()).getCreatedFromResId());
		assertNotNull(bitmap(row(activity, 3).findViewById(R.id.thumnail0)));
	}

	@Test
	public void pagesHoldAHundredPictures() throws Exception {
		// 101 files one second apart, all on the same day.
		for (int i = 0; i < 101; i++) {
			Device.addFile("p" + i + ".jpg", "image/jpeg", DAY_A + i * 1000L);
		}
		PicturePickActivity activity = launch(true);
		View prev = activity.findViewById(R.id.prev_page);
		View next = activity.findViewById(R.id.next_page);
		// 1 header plus 25 rows of four makes 100 pictures and 26 rows; the next page holds a
		// header plus one row, so 2.
		assertEquals(26, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
		assertFalse(prev.isEnabled());
		assertTrue(next.isEnabled());
		next.performClick();
		Device.settle();
		assertEquals(2, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
		assertTrue(prev.isEnabled());
		assertFalse(next.isEnabled());
	}

	@Test
	public void refusedOrInterruptedPermissionToastsAndCloses() {
		PicturePickActivity activity = launch(false);
		assertEquals(activity.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());

		// An interrupted request is answered with no permissions and no results.
		activity = Robolectric.buildActivity(PicturePickActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
			new String[0], new int[0]);
		// Two toasts in all: one from the refused launch above and one from this answer.
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void longPressShowsPictureDetails() throws Exception {
		Uri uri = Device.addPicture("a.jpg", DAY_A, Device.picture(200, 150));
		PicturePickActivity activity = launch(true);
		assertTrue(row(activity, 1).findViewById(R.id.thumnail0).performLongClick());
		String path;
		// The path comes from the DATA column of the media store row, to compare it with the
		// dialog.
		try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
			cursor.moveToFirst();
			path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		}
		assertEquals(path, ((TextView) dialogView(R.id.fullPath)).getText().toString());
		assertTrue(((TextView) dialogView(R.id.fileDate)).getText().toString().contains(
			DateUtils.formatDateTime(activity, DAY_A, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR)));
		// %,3d groups thousands, so 12345 bytes reads "12,345bytes".
		assertEquals(String.format("%,3dbytes", new File(path).length()), ((TextView) dialogView(R.id.fileSize)).getText().toString());
		assertEquals("200 x 150", ((TextView) dialogView(R.id.pixels)).getText().toString());
		assertEquals(200, bitmap(dialogView(R.id.imageView)).getWidth());

		// With the file deleted, the dialog is shown again by id; the preview shows the deleted
		// drawable and the size and pixel fields are hidden.
		assertTrue(new File(path).delete());
		new PictureInfoDialog(activity).show(ContentUris.parseId(uri));
		ImageView preview = (ImageView) dialogView(R.id.imageView);
		assertEquals(R.drawable.deleted, shadowOf(preview.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, dialogView(R.id.fileSize).getVisibility());
		assertEquals(View.GONE, dialogView(R.id.pixels).getVisibility());
	}

	@Test
	public void unknownIdAlertsNotFound() {
		PicturePickActivity activity = launch(true);
		// 9999 matches no picture, so an alert shows the id_not_found message.
		new PictureInfoDialog(activity).show(9999);
		assertEquals(activity.getString(R.string.id_not_found, 9999),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
