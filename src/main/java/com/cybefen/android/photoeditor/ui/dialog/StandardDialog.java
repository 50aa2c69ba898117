/*
 * Shows a plain single-choice list of text items and reports the tapped position to a listener.
 * show copies the items into list, binds them through ListAdapter and opens the dialog; a tap
 * dismisses the dialog before calling the listener.
 */
package com.cybefen.android.photoeditor.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cybefen.android.photoeditor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 선택을 위한 화면
 * 
 */
public class StandardDialog {
	public interface OnItemSelectedListener {
		public void onItemSelected(int position);
	}

	private OnItemSelectedListener onItemSelectedListener;

	private List<CharSequence> list;

	private AlertDialog listDialog;
	private Activity activity;
	private ListView listView;

	private AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			listDialog.dismiss();
			// position is the index into the items array given to show, since list keeps their
			// order.
			onItemSelectedListener.onItemSelected(position);
		}
	};

	public StandardDialog(Activity activity) {
		this.activity = activity;
		LayoutInflater inflater = LayoutInflater.from(activity);

		// 이하 초기화
		View view = inflater.inflate(R.layout.list_dialog, null);
		listView = (ListView) view.findViewById(R.id.listView);
		listDialog = new AlertDialog.Builder(activity).setView(view).create();

		listView.setOnItemClickListener(onListItemClickListener);
	}

	/**
	 * Each call replaces the listener and the list, so one instance can be shown again with new
	 * items; an empty array gives an empty list dialog.
	 */
	public void show(CharSequence[] items, OnItemSelectedListener listener) {
		onItemSelectedListener = listener;
		list = new ArrayList<CharSequence>();

		for (CharSequence item : items) {
			list.add(item);
		}

		ListAdapter adapter = new ListAdapter(activity,
				R.layout.list_item_standard, list);

		listView.setAdapter(adapter);
		listDialog.show();
	}

	private class ListAdapter extends ArrayAdapter<CharSequence> {
		private LayoutInflater inflater;

		public ListAdapter(Context context, int textViewResourceId,
				List<CharSequence> objects) {
			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when the ListView supplies one; the text is set on every call, so
			// a recycled row shows the current item.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_standard, null);
			}

			((TextView) convertView.findViewById(R.id.string))
					.setText(list.get(position));

			return convertView;
		}
	}
}
