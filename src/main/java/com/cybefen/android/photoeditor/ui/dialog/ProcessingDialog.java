/*
 * Wraps a non-cancelable spinner dialog, optionally running a BackgroundWork while it is shown.
 * With work given, execute runs on an AsyncTask worker thread, then onFinished runs on the UI
 * thread from onPostExecute, and only after that is the spinner dismissed.
 */
package com.cybefen.android.photoeditor.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.cybefen.android.photoeditor.R;

/**
 * 처리 진행 상황 화면
 * 
 */
public class ProcessingDialog {

	public interface BackgroundWork {
		public void onFinished();

		public void execute();
	}

	private BackgroundWork backgroundWork;

	private ProgressDialog progressDialog;

	public ProcessingDialog(Context context) {
		// 이하 초기화
		progressDialog = new ProgressDialog(context);
		// プログレスダイアログの設定
		progressDialog.setIndeterminate(true); // 不定ダイアログにする
		// With back key and outside taps disabled, only a dismiss call closes the spinner.
		progressDialog.setCancelable(false); // キャンセルさせない
		progressDialog.setMessage(context.getText(R.string.processing));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // スピナー指定
	}

	/**
	 * Shows the spinner with the given message only; no task is started.
	 */
	public void show(CharSequence message) {
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	public void show(CharSequence message, BackgroundWork backgroundWork) {
		this.backgroundWork = backgroundWork;
		progressDialog.setMessage(message);
		progressDialog.show();

		AsyncTask<Long, Integer, Integer> task = new AsyncTask<Long, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Long... units) {
				if (ProcessingDialog.this.backgroundWork != null) {
					ProcessingDialog.this.backgroundWork.execute();
				}
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (ProcessingDialog.this.backgroundWork != null) {
					ProcessingDialog.this.backgroundWork.onFinished();
				}
				// Dismissed after onFinished, so the spinner stays up while onFinished updates the
				// UI.
				progressDialog.dismiss();
			}
		};

		task.execute();
	}
}
