/*
 * Edits one picture through a working copy held by a bound FileManagementService. Once the storage
 * permission is granted, the service is started and bound, and only when it connects is the layout
 * set, the source Uri resolved and a work file created. A background load builds pictureInfo from
 * the original and writes a reduced image, which showImage then displays along with its size.
 * Rotate, resize, crop and effect each change pictureInfo and then rerun onEditBackgroundWork,
 * which rewrites the same reduced file and shows it again. Share and OK publish that file through
 * the service, and OK also returns its path to the caller.
 */
package com.cybefen.android.photoeditor.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.cybefen.android.photoeditor.R;
import com.cybefen.android.photoeditor.model.AspectRatio;
import com.cybefen.android.photoeditor.model.PictureInfo;
import com.cybefen.android.photoeditor.service.FileManagementService;
import com.cybefen.android.photoeditor.ui.dialog.ProcessingDialog;
import com.cybefen.android.photoeditor.ui.dialog.ProcessingDialog.BackgroundWork;
import com.cybefen.android.photoeditor.ui.dialog.ResizeDialog;
import com.cybefen.android.photoeditor.ui.dialog.ShareSelectDialog;
import com.cybefen.android.photoeditor.ui.view.ZoomImageView;
import com.cybefen.android.photoeditor.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MainActivity
    extends AdActivity
    implements ServiceConnection
{
	/**
	 * Permission answers arrive in onRequestPermissionsResult, not onActivityResult, so sharing
	 * the value 1 with REQUEST_EFFECT causes no clash.
	 */
	private static final int PERMISSIONS_REQUEST = 1;
	private static final int REQUEST_CROP = 0;
	private static final int REQUEST_EFFECT = 1;
	private static final int REQUEST_SEND = 2;

	/**
	 * Pair of files from the service: original is read once to build pictureInfo, while reduced is
	 * rewritten after each edit and is what gets shown, shared and published.
	 */
	private FileManagementService.WorkFile workFile;
	/**
	 * Result of the last publishFile call; it is handed back into the next call and replaced by
	 * that call's return value.
	 */
	private File savedFile = null;
	private FileManagementService fileManagementService = null;
	private boolean bound = false;
	/**
	 * Current edit state, created by initBackgroundWork. Rotate, resize and effect results change
	 * it in place, and a crop result replaces it whole.
	 */
	private PictureInfo pictureInfo;

	private ProcessingDialog processingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come before any setContentView, which here only happens once the service connects.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		checkPermissions();
	}

	/**
	 * Goes straight to run when write access is already held; otherwise the answer arrives in
	 * onRequestPermissionsResult, which either calls run or finishes.
	 */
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
			// An empty result array, as when the request is interrupted, counts as denied.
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
		Intent intent = new Intent(this, FileManagementService.class);
		// Starting as well as binding keeps the service running regardless of bindings until
		// onDestroy calls stopService.
		startService(intent);
		bindService(intent, this, Context.BIND_AUTO_CREATE);
		// Released in onDestroy whatever bindService returned, as Android asks.
		bound = true;
	}

	/**
	 * All UI setup waits for this callback, so no views exist before it; onPause and onResume
	 * check for a null view for that reason.
	 */
	@Override
	public void onServiceConnected(ComponentName className, IBinder rawBinder)
	{
		Log.debug("onServiceConnected");

		setContentView(R.layout.activity_main);

		initAd();

		FileManagementService.FileManagementServiceBinder b = (FileManagementService.FileManagementServiceBinder) rawBinder;
		fileManagementService = b.getService();
		processingDialog = new ProcessingDialog(this);

		findViewById(R.id.info).setOnClickListener(onInfoClickListener);
		findViewById(R.id.crop).setOnClickListener(onCropClickListener);
		findViewById(R.id.rotate_left).setOnClickListener(onRotateLeftClickListener);
		findViewById(R.id.rotate_right).setOnClickListener(onRotateRightClickListener);
		findViewById(R.id.effect).setOnClickListener(onEffectClickListener);
		findViewById(R.id.resize).setOnClickListener(onResizeClickListener);
		findViewById(R.id.share).setOnClickListener(onShareClickListener);
		findViewById(R.id.ok).setOnClickListener(onOkClickListener);

		// Set by PicturePickActivity when it was itself started for GET_CONTENT; it swaps the
		// share button for OK.
		final boolean actionGetContent = getIntent().getBooleanExtra("actionGetContent", false);

		// OK ボタン表示
		findViewById(R.id.share).setVisibility(actionGetContent ? View.GONE : View.VISIBLE);
		findViewById(R.id.ok).setVisibility(actionGetContent ? View.VISIBLE : View.GONE);

		((TextView) findViewById(R.id.picture_size)).setText("");

		Uri uri;

		if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
			// Shares from other apps carry the picture in EXTRA_STREAM; otherwise the picker
			// passed a media id, and -1 is used when the id is absent.
			uri = getIntent().<Uri>getParcelableExtra(Intent.EXTRA_STREAM);
		}
		else {
			uri = PictureInfo.getUri(getIntent().getLongExtra("id", -1));
		}

		// A null work file means the Uri could not be loaded, so the activity toasts and finishes
		// without starting the background load.
		workFile = fileManagementService.createWorkFile(uri);

		if (workFile == null) {
			Toast.makeText(this, R.string.load_error, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		processingDialog.show(getText(R.string.loading), initBackgroundWork);
	}

	@Override
	public void onServiceDisconnected(ComponentName className)
	{
		Log.debug("onServiceDisconnected");

		fileManagementService = null;
	}

	@Override
	protected void onDestroy()
	{
		// The work file is deleted only while the service is still connected. After a disconnect,
		// fileManagementService is null and deletion is skipped, but the binding is still released.
		if (fileManagementService != null) {
			fileManagementService.deleteWorkFile(workFile);
		}
		if (bound) {
			unbindService(this);
		}
		// Needed because run also started the service; unbinding alone leaves a started service
		// running.
		stopService(new Intent(this, FileManagementService.class));

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		Log.debug("onPause");

		super.onPause();
		ZoomImageView v = (ZoomImageView) findViewById(R.id.picture);

		if (v != null) {
			v.pause();
		}
	}

	@Override
	protected void onResume()
	{
		Log.debug("onResume");

		super.onResume();
		ZoomImageView v = (ZoomImageView) findViewById(R.id.picture);

		if (v != null) {
			v.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A crop result carries a whole new PictureInfo that replaces the current one before the
		// reduced image is regenerated.
		if ((requestCode == REQUEST_CROP) && (resultCode == RESULT_OK)) {
			pictureInfo = data.getParcelableExtra("pictureInfo");
			processingDialog.show(getText(R.string.processing), onEditBackgroundWork);
		}

		// An effect result carries only the effect list, which is set on the existing pictureInfo.
		// Cancelled requests and REQUEST_SEND results fall through both checks.
		if ((requestCode == REQUEST_EFFECT) && (resultCode == RESULT_OK)) {
			ArrayList effectList = data.getParcelableArrayListExtra("effects");
			pictureInfo.setEffects(effectList);
			processingDialog.show(getText(R.string.processing), onEditBackgroundWork);
		}
	}

	/**
	 * Shows the reduced file; saved is the result of writing it, and false toasts Failed first.
	 */
	private void showImage(boolean saved)
	{
		if (!saved) {
			Toast.makeText(this, "Failed", Toast.LENGTH_LONG).show();
		}
		((ZoomImageView) findViewById(R.id.picture)).setBitmapFile(workFile.reduced.getAbsolutePath());
		((ZoomImageView) findViewById(R.id.picture)).start();

		((TextView) findViewById(R.id.picture_size)).setText(String.format(
			"%d x %d%s  %,3dk",
			pictureInfo.getResizeLongSide(),
			pictureInfo.getResizeShortSide(),
			AspectRatio.getSizeAdditionString(pictureInfo.getTrimAspectRatio()),
			getFileSize(workFile.reduced.getAbsolutePath())
		));
	}

	/**
	 * Rounds the byte length up to whole kilobytes: 1500 bytes gives (1500 + 1023) / 1024 = 2,
	 * 1024 bytes gives 1, and an empty file gives 0.
	 */
	private static int getFileSize(String path)
	{
		return ((int) new File(path).length() + 1023) / 1024;
	}

	/**
	 * Builds pictureInfo from the original file and writes the first reduced image; the saved
	 * field carries the write result from execute to onFinished.
	 */
	private BackgroundWork initBackgroundWork = new BackgroundWork()
	{
		private boolean saved;
		public void execute()
		{
			pictureInfo = new PictureInfo(MainActivity.this, workFile.original);
			saved = pictureInfo.createAndSaveResizedImage(MainActivity.this, workFile.reduced.getAbsolutePath());
		}
		public void onFinished()
		{
			showImage(saved);
		}
	};

	private OnClickListener onInfoClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
			alertDialogBuilder.setItems(R.array.info,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Only index 0 of the info array has an action, opening the policy page
						// with ACTION_VIEW; picking any other item just closes the list.
						switch (which)
						{
						case 0:
							Uri uri = Uri.parse("https://app-vendor.example/photoeditor/privacy-policy.html");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
							break;
						}
					}
				});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	};

	private OnClickListener onCropClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			// The crop screen receives pictureInfo parceled into the intent and returns a full
			// replacement under the same key, which onActivityResult handles.
			Intent intent = new Intent(getApplicationContext(), CropActivity.class);
			intent.putExtra("pictureInfo", pictureInfo);
			startActivityForResult(intent, REQUEST_CROP);
		}
	};

	private OnClickListener onRotateLeftClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			// The direction is given only by sign, -1 for left and +1 for right; the reduced image
			// is then regenerated from the changed state.
			pictureInfo.rotate(-1);
			processingDialog.show(getText(R.string.processing), onEditBackgroundWork);
		}
	};

	private OnClickListener onRotateRightClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			pictureInfo.rotate(+1);
			processingDialog.show(getText(R.string.processing), onEditBackgroundWork);
		}
	};

	private OnClickListener onEffectClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			// Only the effect list comes back from this screen; the rest of pictureInfo stays as
			// it is here.
			Intent intent = new Intent(MainActivity.this, EffectActivity.class);
			intent.putExtra("pictureInfo", pictureInfo);
			startActivityForResult(intent, REQUEST_EFFECT);
		}
	};

	private OnClickListener onResizeClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			ResizeDialog resizeDialog = new ResizeDialog(MainActivity.this);
			// The callback receives no size; it only regenerates the reduced image from whatever
			// pictureInfo holds at that point.
			resizeDialog.show(pictureInfo, new ResizeDialog.OnSizeSelectedListener() {
				public void onSizeSelected()
				{
					processingDialog.show(getText(R.string.processing), onEditBackgroundWork);
				}
			});
		}
	};

	/**
	 * Shared by every edit action: rewrites the reduced file at the same path from the current
	 * pictureInfo, then shows it again.
	 */
	private BackgroundWork onEditBackgroundWork = new BackgroundWork()
	{
		private boolean saved;
		public void execute()
		{
			saved = pictureInfo.createAndSaveResizedImage(MainActivity.this, workFile.reduced.getAbsolutePath());
		}
		public void onFinished()
		{
			showImage(saved);
		}
	};

	private OnClickListener onShareClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			ShareSelectDialog shareSelectDialog = new ShareSelectDialog(MainActivity.this);
			shareSelectDialog.show(
				workFile.reduced,
				new ShareSelectDialog.OnItemSelectedListener()
				{
					public void onItemSelected(ResolveInfo info)
					{
						// FileProvider turns the private reduced file into a content Uri the
						// chosen app can read; the authority string must match a provider declared
						// for this app.
						Uri contentUri = FileProvider.getUriForFile(MainActivity.this, "com.cybefen.android.photoeditor", workFile.reduced);
						Intent intent = new Intent();
						// The intent targets the exact activity picked in the dialog, so no system
						// chooser appears; its result is ignored by onActivityResult.
						intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
						intent.setAction(Intent.ACTION_SEND);
						intent.setType("image/jpeg");
						intent.putExtra(Intent.EXTRA_STREAM, contentUri);
						startActivityForResult(intent, REQUEST_SEND);
					}

					public void onSaveSelected()
					{
						try {
							// Same publish path as OK: the previous savedFile is handed in, and
							// the returned file becomes the new one whose path the toast reports.
							savedFile = fileManagementService.publishFile(workFile, savedFile);
							String message = String.format(getText(R.string.saved).toString(), savedFile.getAbsolutePath());
							Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
						}
						catch (IOException e) {
							Toast.makeText(MainActivity.this, "Failed", Toast.LENGTH_LONG).show();
						}
					}
				}
			);
		}
	};

	private OnClickListener onOkClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			try {
				// Publishing must succeed before a result is set; on failure the activity stays
				// open so the user can retry.
				savedFile = fileManagementService.publishFile(workFile, savedFile);
			}
			catch (IOException e) {
				Toast.makeText(MainActivity.this, "Failed", Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent();
			// The path goes back to PicturePickActivity, which wraps it in a file Uri for its own
			// caller.
			intent.putExtra("file", savedFile.getAbsolutePath());
			setResult(RESULT_OK, intent);
			finish();
		}
	};
}
