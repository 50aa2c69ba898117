/*
 * Offers the apps that can receive the given image file by ACTION_SEND, headed by a Save row. show
 * runs the lookup as a ProcessingDialog BackgroundWork: execute builds the rows into list off the
 * UI thread, and onFinished binds them to the ListView and shows the dialog. A tap dismisses it
 * and reports either the save choice or the chosen ResolveInfo to the listener.
 */
package com.cybefen.android.photoeditor.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cybefen.android.photoeditor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 공유 화면
 * 
 */
public class ShareSelectDialog {
	public interface OnItemSelectedListener {
		public void onItemSelected(ResolveInfo info);

		public void onSaveSelected();
	}

	private OnItemSelectedListener onItemSelectedListener;

	/**
	 * Rebuilt on each show by execute; the adapter and the click handler both index into this same
	 * list, so row positions match.
	 */
	private List<RowData> list;

	private AlertDialog dialog;
	private Activity activity;
	private ListView listView;
	private File file;
	private PackageManager packageManager;

	private ProcessingDialog.BackgroundWork backgroundWork = new ProcessingDialog.BackgroundWork() {

		public void execute() {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			// Activities are matched on the action and this type; the attached stream does not
			// change which ones are found.
			intent.setType("image/jpeg");

			// 이하 첨부 파일
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

			list = new ArrayList<RowData>();

			{
				// The Save row is always first, at position 0, ahead of the sorted app rows.
				RowData rowData = new RowData();
				rowData.save = true;
				list.add(rowData);
			}

			List<ResolveInfo> resolveInfoList = packageManager
					.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

			// Sorted by each activity's visible label before this app's own activities are
			// filtered out.
			Collections.sort(resolveInfoList, new ResolveInfo.DisplayNameComparator(
					packageManager));

			for (ResolveInfo resolveInfo : resolveInfoList) {
				// 자신 제외
				if (!activity.getPackageName().equals(resolveInfo.activityInfo.packageName)) {
					RowData rowData = new RowData();
					rowData.save = false;
					rowData.resolveInfo = resolveInfo;
					list.add(rowData);
				}
			}
		}

		// Runs on the UI thread after execute, so list is complete when the adapter is built.
		public void onFinished() {
			ListAdapter adapter = new ListAdapter(activity,
					R.layout.list_item_share, list);

			listView.setAdapter(adapter);
			dialog.show();
		}
	};

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Dismissed first, then exactly one of the two listener methods is called for the
			// tapped row.
			dialog.dismiss();

			if (list.get(position).save) {
				onItemSelectedListener.onSaveSelected();
			} else {
				onItemSelectedListener.onItemSelected(list.get(position).resolveInfo);
			}
		}
	};

	public ShareSelectDialog(Activity activity) {
		this.activity = activity;
		packageManager = activity.getPackageManager();
		LayoutInflater inflater = LayoutInflater.from(activity);

		// 이하 초기화
		View view = inflater.inflate(R.layout.list_dialog, null);
		listView = (ListView) view.findViewById(R.id.listView);
		dialog = new AlertDialog.Builder(activity).setView(view).create();

		listView.setOnItemClickListener(onItemClick);
	}

	public void show(File file, OnItemSelectedListener listener) {
		onItemSelectedListener = listener;
		this.file = file;

		ProcessingDialog processingDialog = new ProcessingDialog(activity);
		processingDialog.show(activity.getText(R.string.processing),
				backgroundWork);
	}

	/**
	 * save is true only for the Save row, whose resolveInfo stays null; app rows have save false
	 * and a resolveInfo.
	 */
	private class RowData {
		public ResolveInfo resolveInfo;
		public boolean save;
	}

	private class ListAdapter extends ArrayAdapter<RowData> {
		private LayoutInflater inflater;

		public ListAdapter(Context context, int textViewResourceId,
				List<RowData> objects) {
			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Both branches below set the icon and the label, so a recycled convertView never
			// keeps a previous row's content.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_share,
						null);
			}

			RowData rowData = list.get(position);
			ResolveInfo info = rowData.resolveInfo;

			if (rowData.save) {
				((ImageView) convertView.findViewById(R.id.iconView))
						.setImageResource(R.drawable.save_to_sdcard);
				((TextView) convertView.findViewById(R.id.labelView))
						.setText(getContext().getText(R.string.save));
			} else {
				((ImageView) convertView.findViewById(R.id.iconView))
						.setImageDrawable(info.loadIcon(packageManager));
				((TextView) convertView.findViewById(R.id.labelView))
						.setText(info.loadLabel(packageManager));
			}

			return convertView;
		}
	}
}
