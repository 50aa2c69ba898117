/*
 * Lets the user pick a picture from the device media store and opens it in MainActivity for
 * editing. After the storage permission is granted, a background load reads the id and date taken
 * of every image, newest first. createPage then builds one page of up to PAGE_SIZE pictures into
 * date header rows and rows of four thumbnails, and showPage binds them to the list. The previous
 * and next buttons move offset by one page and rebuild it the same way. When this screen was
 * started for GET_CONTENT, the file that MainActivity returns is passed back to the caller as a
 * file Uri.
 */
package com.cybefen.android.photoeditor.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Thumbnails;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cybefen.android.photoeditor.R;
import com.cybefen.android.photoeditor.ui.dialog.PictureInfoDialog;
import com.cybefen.android.photoeditor.ui.dialog.ProcessingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PicturePickActivity
	extends Activity
{
	private static final int PERMISSIONS_REQUEST = 1;
	private static final int REQUEST_MAIN = 1;

	/**
	 * Pictures per page, and also the step by which offset moves on each page button.
	 */
	private static final int PAGE_SIZE = 100;

	/**
	 * One media-store image: its _ID and its DATE_TAKEN in milliseconds.
	 */
	private class PictureData
	{
		public long id;
		public long date;
	}

	/**
	 * Either a date header (isDateHeader true, date set, all slots null) or a row of up to four
	 * pictures in slots 0 to 3 with their thumbnails; trailing slots stay null when a day ends
	 * mid-row.
	 */
	private class RowData
	{
		public boolean isDateHeader;
		public String date;

		public PictureData data0;
		public PictureData data1;
		public PictureData data2;
		public PictureData data3;

		public Bitmap bitmap0;
		public Bitmap bitmap1;
		public Bitmap bitmap2;
		public Bitmap bitmap3;
	}

	/**
	 * Every image in the store, newest first; loaded once and then paged through by offset.
	 */
	private List<PictureData> pictures;
	/**
	 * Rows of the current page only; rebuilt by createPage and bound to the list by showPage.
	 */
	private List<RowData> list;

	/**
	 * Index in pictures of the first picture on the current page, always a multiple of PAGE_SIZE.
	 */
	private int offset;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		checkPermissions();
	}

	private void checkPermissions()
	{
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST);
			return;
		}

		run();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		if (requestCode == PERMISSIONS_REQUEST) {
			boolean allGranted = grantResults.length > 0;

			for (int i = 0; i < permissions.length; i++) {
				allGranted = allGranted && grantResults[i] == PackageManager.PERMISSION_GRANTED;
			}

			if (allGranted) {
				run();
			}
			else {
				Toast.makeText(this, R.string.permission_error, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	private void run()
	{
		setContentView(R.layout.activity_picture_pick);

		findViewById(R.id.prev_page).setOnClickListener(
			new OnClickListener()
			{
				public void onClick(View v)
				{
					// Detaching the adapter and disabling both buttons before the background
					// rebuild keeps the old rows, whose bitmaps are about to be recycled, from
					// being drawn and blocks a second page change.
					resetPage();
					// Prev is enabled only when offset is above 0, so offset never drops below 0.
					offset -= PAGE_SIZE;
					ProcessingDialog processingDialog = new ProcessingDialog(PicturePickActivity.this);
					processingDialog.show(getText(R.string.loading), backgroundWork);
				}
			}
		);

		findViewById(R.id.next_page).setOnClickListener(
			new OnClickListener()
			{
				public void onClick(View v)
				{
					resetPage();
					offset += PAGE_SIZE;
					ProcessingDialog processingDialog = new ProcessingDialog(PicturePickActivity.this);
					processingDialog.show(getText(R.string.loading), backgroundWork);
				}
			}
		);

		ProcessingDialog processingDialog = new ProcessingDialog(this);
		processingDialog.show(getText(R.string.loading), onCreateBackgroundWork);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Runs once: loads all ids and dates, resets offset to 0 and builds the first page. Later page
	 * changes use backgroundWork, which only rebuilds the page.
	 */
	private ProcessingDialog.BackgroundWork onCreateBackgroundWork = new ProcessingDialog.BackgroundWork()
	{
		public void execute()
		{
			list = new ArrayList<RowData>();
			pictures = new ArrayList<PictureData>();

			final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			// A null projection returns all columns; sorting by date taken, newest first, keeps
			// each day's pictures together for the headers.
			Cursor cursor = getContentResolver().query(contentUri, null, null, null, "datetaken DESC");

			// A null cursor or an empty result leaves pictures empty, which gives an empty page
			// with both buttons disabled.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					for (int i = 0; i < cursor.getCount(); i++) {
						PictureData pd = new PictureData();
						pd.id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
						pd.date = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN));
						pictures.add(pd);
						cursor.moveToNext();
					}
				}

				cursor.close();
			}

			offset = 0;
			createPage();
		}

		public void onFinished()
		{
			showPage();
		}
	};

	private ProcessingDialog.BackgroundWork backgroundWork = new ProcessingDialog.BackgroundWork()
	{
		public void execute()
		{
			createPage();
		}

		public void onFinished()
		{
			showPage();
		}
	};

	/**
	 * Frees the previous page's thumbnails, then walks at most PAGE_SIZE pictures starting at
	 * offset, loading a micro thumbnail for each and grouping them by formatted date.
	 */
	private void createPage()
	{
		// release previous bitmaps
		for (RowData data : list) {
			if (data.bitmap0 != null) {
				data.bitmap0.recycle();
			}

			if (data.bitmap1 != null) {
				data.bitmap1.recycle();
			}

			if (data.bitmap2 != null) {
				data.bitmap2.recycle();
			}

			if (data.bitmap3 != null) {
				data.bitmap3.recycle();
			}

			data.bitmap0 = null;
			data.bitmap1 = null;
			data.bitmap2 = null;
			data.bitmap3 = null;
		}

		list.clear();

		RowData data = null;
		String lastDate = null;
		ContentResolver contentResolver = getContentResolver();
		// Starting at 4 forces a new row for the first picture.
		int subIndex = 4;

		// Example: if a page's first six pictures share one date and the seventh has another, the
		// rows become header, four pictures, two pictures, header, one picture.
		for (int index = offset; index < offset + PAGE_SIZE && index < pictures.size(); index++) {
			PictureData pd = pictures.get(index);
			// May return null; getView then shows the loading drawable in that slot.
			Bitmap bitmap = Thumbnails.getThumbnail(contentResolver, pd.id, Thumbnails.MICRO_KIND, null);
			final String date = DateUtils.formatDateTime(PicturePickActivity.this, pd.date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);

			// Pictures are compared by their formatted day string, so a new header starts whenever
			// that string changes.
			if (!date.equals(lastDate)) {
				RowData header = new RowData();
				header.isDateHeader = true;
				header.date = date;
				list.add(header);
				lastDate = date;
				// Resetting to 4 makes the next check open a fresh row, so a row never mixes two
				// days.
				subIndex = 4;
			}

			if (subIndex == 4) {
				data = new RowData();
				data.isDateHeader = false;
				list.add(data);
				subIndex = 0;
			}

			if (subIndex == 0) {
				data.data0 = pd;
				data.bitmap0 = bitmap;
			}

			if (subIndex == 1) {
				data.data1 = pd;
				data.bitmap1 = bitmap;
			}

			if (subIndex == 2) {
				data.data2 = pd;
				data.bitmap2 = bitmap;
			}

			if (subIndex == 3) {
				data.data3 = pd;
				data.bitmap3 = bitmap;
			}

			subIndex++;
		}
	}

	/**
	 * Row views are reused, so every branch sets visibility, images and click listeners again
	 * rather than relying on the row's earlier state.
	 */
	private class ListAdapter
		extends ArrayAdapter<RowData>
	{
		private LayoutInflater inflater;
		private List<RowData> list;

		public ListAdapter(Context context, int textViewResourceId, List<RowData> list)
		{
			super(context, textViewResourceId, list);
			this.list = list;
			inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View row = convertView;

			if (row == null) {
				row = inflater.inflate(R.layout.list_item_picture_pick, null);
			}

			RowData data = list.get(position);

			if (data.isDateHeader) {
				row.findViewById(R.id.date).setVisibility(View.VISIBLE);
				row.findViewById(R.id.thumnails).setVisibility(View.GONE);
				((TextView) row.findViewById(R.id.date)).setText(data.date);
			}
			else {
				final ImageView iv0 = (ImageView) row.findViewById(R.id.thumnail0);
				final ImageView iv1 = (ImageView) row.findViewById(R.id.thumnail1);
				final ImageView iv2 = (ImageView) row.findViewById(R.id.thumnail2);
				final ImageView iv3 = (ImageView) row.findViewById(R.id.thumnail3);
				row.findViewById(R.id.date).setVisibility(View.GONE);
				row.findViewById(R.id.thumnails).setVisibility(View.VISIBLE);
				// INVISIBLE keeps an empty slot's space, so partial rows stay aligned with full
				// ones.
				iv0.setVisibility(data.data0 != null ? View.VISIBLE : View.INVISIBLE);
				iv1.setVisibility(data.data1 != null ? View.VISIBLE : View.INVISIBLE);
				iv2.setVisibility(data.data2 != null ? View.VISIBLE : View.INVISIBLE);
				iv3.setVisibility(data.data3 != null ? View.VISIBLE : View.INVISIBLE);

				if (data.data0 != null && data.bitmap0 != null) {
					iv0.setImageBitmap(data.bitmap0);
				}

				if (data.data1 != null && data.bitmap1 != null) {
					iv1.setImageBitmap(data.bitmap1);
				}

				if (data.data2 != null && data.bitmap2 != null) {
					iv2.setImageBitmap(data.bitmap2);
				}

				if (data.data3 != null && data.bitmap3 != null) {
					iv3.setImageBitmap(data.bitmap3);
				}

				// A slot with a picture but no thumbnail shows a placeholder instead of the image
				// left from the row's previous use.
				if (data.data0 != null && data.bitmap0 == null) {
					iv0.setImageResource(R.drawable.thumbnail_loading);
				}

				if (data.data1 != null && data.bitmap1 == null) {
					iv1.setImageResource(R.drawable.thumbnail_loading);
				}

				if (data.data2 != null && data.bitmap2 == null) {
					iv2.setImageResource(R.drawable.thumbnail_loading);
				}

				if (data.data3 != null && data.bitmap3 == null) {
					iv3.setImageResource(R.drawable.thumbnail_loading);
				}

				// Clears listeners left from a previous use of this row, since setupListener
				// installs nothing for an empty slot.
				iv0.setOnClickListener(null);
				iv1.setOnClickListener(null);
				iv2.setOnClickListener(null);
				iv3.setOnClickListener(null);

				setupListener(iv0, data.data0);
				setupListener(iv1, data.data1);
				setupListener(iv2, data.data2);
				setupListener(iv3, data.data3);
			}

			return(row);
		}
	}

	/**
	 * Example with 250 pictures: offsets are 0, 100 and 200. At 200, next is disabled because 300
	 * < 250 fails, and prev is enabled because 200 > 0.
	 */
	private void showPage()
	{
		ListAdapter adapter = new ListAdapter(this, R.layout.list_item_picture_pick, list);
		((ListView) findViewById(R.id.listView)).setAdapter(adapter);
		findViewById(R.id.prev_page).setEnabled(offset > 0);
		findViewById(R.id.next_page).setEnabled(offset + PAGE_SIZE < pictures.size());
	}

	private void resetPage()
	{
		((ListView) findViewById(R.id.listView)).setAdapter(null);
		findViewById(R.id.prev_page).setEnabled(false);
		findViewById(R.id.next_page).setEnabled(false);
	}

	/**
	 * Empty slots get no listeners. A tap opens the picture for editing, and a long press shows
	 * its info and returns true so the press is consumed and no tap follows.
	 */
	private void setupListener(ImageView imageView, PictureData pd)
	{
		if (pd != null) {
			imageView.setOnClickListener(
				new OnClickListener()
				{
					public void onClick(View v)
					{
						startMain(pd);
					}
				}
			);

			imageView.setOnLongClickListener(
				new OnLongClickListener()
				{
					public boolean onLongClick(View v)
					{
						new PictureInfoDialog(PicturePickActivity.this).show(pd.id);
						return true;
					}
				}
			);
		}
	}

	/**
	 * Marks a GET_CONTENT launch so MainActivity shows OK instead of share and returns the
	 * published file path.
	 */
	private void startMain(PictureData data)
	{
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.putExtra("id", data.id);

		if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
			intent.putExtra("actionGetContent", true);
		}

		startActivityForResult(intent, REQUEST_MAIN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only a result carrying a file path ends this screen; a back press from MainActivity
		// returns no data and leaves the picker open.
		if ((requestCode == REQUEST_MAIN) && (data != null)) {
			String fileName = data.getStringExtra("file");

			if (fileName != null) {
				Intent intent = new Intent();
				// The caller receives a file Uri built from the path that MainActivity's OK button
				// published.
				intent.setData(Uri.fromFile(new File(fileName)));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
	}
}
