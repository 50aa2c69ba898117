/*
 * Shows a dialog describing one image in the external media store: full path, date taken, a
 * preview, byte size and pixel dimensions. The layout and AlertDialog are built once in the
 * constructor, and each show call looks the row up by id, refills those same views and shows the
 * dialog again. If no row has the id, a separate message dialog is shown instead.
 */
package com.cybefen.android.photoeditor.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybefen.android.photoeditor.R;

import java.io.File;

/**
 * Picture Info 화면.
 * 
 */
public class PictureInfoDialog {

	private AlertDialog dialog;
	private Activity activity;
	private View view;

	public PictureInfoDialog(Activity activity) {
		this.activity = activity;
		LayoutInflater inflater = LayoutInflater.from(activity);

		// 이하 초기화
		view = inflater.inflate(R.layout.dialog_picture_info, null);
		dialog = new AlertDialog.Builder(activity)
				.setView(view)
				.setPositiveButton(activity.getText(R.string.ok), null)
				.create();
	}

	public void show(long mediaId) {
		Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// Selects the row whose _ID equals mediaId; a null cursor and an empty result both go to
		// the not-found branch below.
		Cursor cursor = activity.getContentResolver().query(baseUri, null,
				MediaStore.Images.Media._ID + "=" + mediaId, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			String fileFullPath = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			// DATE_TAKEN holds milliseconds since the epoch, the unit DateUtils.formatDateTime
			// takes.
			long fileDate = cursor.getLong(cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN));
			cursor.close();

			((TextView) view.findViewById(R.id.fullPath))
					.setText(fileFullPath);

			String dateString = DateUtils.formatDateTime(activity, fileDate,
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_YEAR
							| DateUtils.FORMAT_SHOW_WEEKDAY);
			((TextView) view.findViewById(R.id.fileDate)).setText(dateString);

			File file = new File(fileFullPath);

			// When the file behind the row is gone, a placeholder image is shown and the size and
			// pixel rows are hidden; they show again for a file that exists.
			if (file.exists()) {
				// Bounds-only decode of the full file, so the pixel size shown below is the real
				// one and not that of the downsampled preview from loadBitmap.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(fileFullPath, options);

				Bitmap bitmap = loadBitmap(fileFullPath);
				((ImageView) view.findViewById(R.id.imageView))
						.setImageBitmap(bitmap);
				// The size format %,3d groups digits, so 1234567 shows as 1,234,567bytes.
				view.findViewById(R.id.fileSize).setVisibility(View.VISIBLE);
				view.findViewById(R.id.pixels).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.fileSize)).setText(String
						.format("%,3dbytes", file.length()));
				((TextView) view.findViewById(R.id.pixels)).setText(String
						.format("%d x %d", options.outWidth, options.outHeight));
			} else {
				((ImageView) view.findViewById(R.id.imageView))
						.setImageResource(R.drawable.deleted);
				view.findViewById(R.id.fileSize).setVisibility(View.GONE);
				view.findViewById(R.id.pixels).setVisibility(View.GONE);
			}

			dialog.show();
		} else {
			if (cursor != null)
				cursor.close();

			// Built fresh rather than reusing the info dialog; the id_not_found text is used as a
			// format string with mediaId as its argument.
			new AlertDialog.Builder(activity)
					.setMessage(
							String.format(activity.getText(R.string.id_not_found).toString(),
									mediaId))
					.setPositiveButton(activity.getText(R.string.ok), null)
					.create().show();
		}
	}

	/**
	 * Picks a power-of-two inSampleSize so the decoded long side is about 2049 pixels or less,
	 * doubling it and rereading the bounds on each pass. E.g. a 5000-pixel long side reads 2500 at
	 * 2, then 1250 at 4, where 1250 / 2 = 625 ends the loop and the bitmap is decoded at 4.
	 */
	private Bitmap loadBitmap(String fileName) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);
		int inSampleSize = 1;
		int length = Math.max(options.outWidth, options.outHeight);

		// 긴 변이 약 2048 이하가 될 때까지 샘플링 배율을 늘린다
		while (length / 2 > 1024) {
			inSampleSize *= 2;
			options.inSampleSize = inSampleSize;
			BitmapFactory.decodeFile(fileName, options);
			length = Math.max(options.outWidth, options.outHeight);
		}

		// Only this last decode allocates pixels; the earlier passes just filled the out fields of
		// options.
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeFile(fileName, options);
	}
}
