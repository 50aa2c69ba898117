/*
 * Asks for an output long side and short side and reports them through OnSizeSelectedListener. For
 * the 4:3 and 16:9 aspect ratios it shows a list of the original trim size, six preset long sides
 * with short sides computed from the ratio, and an Other row; any other aspect ratio goes straight
 * to a NumPadView input dialog. Both dialogs are built once in the constructor, and the values
 * from the latest show are kept in fields so the Other row can open the number pad with them.
 * Cancelling either dialog reports nothing.
 */
package com.cybefen.android.photoeditor.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cybefen.android.photoeditor.R;
import com.cybefen.android.photoeditor.model.AspectRatio;
import com.cybefen.android.photoeditor.ui.view.NumPadView;

import java.util.ArrayList;
import java.util.List;

/**
 * 크기 선택 화면
 * 
 */
public class SizeSelectDialog {
	public interface OnSizeSelectedListener {
		public void onSizeSelected(int longSide, int shortSide);
	}

	private OnSizeSelectedListener onSizeSelectedListener;
	private List<RowData> list;
	private Activity activity;
	private ListView listView;
	private AlertDialog listDialog;
	private AlertDialog inputDialog;
	private NumPadView numPadView;

	/**
	 * Kept from the latest show for the Other row, which opens the number pad after show has
	 * returned.
	 */
	private int aspectRatio;

	private int trimLongSide;

	private int trimShortSide;

	private AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			listDialog.dismiss();
			RowData rowData = list.get(position);

			// Other has no size of its own, so it switches to the number pad; every other row
			// reports its stored sizes.
			if (rowData.type == RowType.OTHER) {
				numPadView.show(aspectRatio, trimLongSide, trimShortSide);
				inputDialog.show();
			} else {
				onSizeSelectedListener.onSizeSelected(rowData.longSide, rowData.shortSide);
			}
		}
	};

	private DialogInterface.OnClickListener onNumPadOkClickListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			inputDialog.dismiss();

			// An empty number pad closes without calling the listener, the same as Go back.
			if (!numPadView.isEmpty()) {
				onSizeSelectedListener.onSizeSelected(numPadView.getLongSide(),
						numPadView.getShortSide());
			}
		}

	};

	public SizeSelectDialog(Activity activity) {
		this.activity = activity;
		LayoutInflater inflater = LayoutInflater.from(activity);

		// 이하 초기화
		{
			View view = inflater.inflate(R.layout.list_dialog, null);
			listView = (ListView) view.findViewById(R.id.listView);
			listDialog = new AlertDialog.Builder(activity)
					.setView(view)
					.create();

			listView.setOnItemClickListener(onListItemClickListener);
		}

		{
			View view = inflater.inflate(R.layout.dialog_size_input, null);
			numPadView = (NumPadView) view.findViewById(R.id.NumPad);
			inputDialog = new AlertDialog.Builder(activity)
					.setView(view)
					.setPositiveButton(activity.getText(R.string.ok),
							onNumPadOkClickListener)
					.setNegativeButton(activity.getText(R.string.goback), null)
					.create();

		}
	}

	public void show(int aspectRatio, int trimLongSide, int trimShortSide, OnSizeSelectedListener listener) {
		onSizeSelectedListener = listener;
		this.aspectRatio = aspectRatio;
		this.trimLongSide = trimLongSide;
		this.trimShortSide = trimShortSide;

		// -1 marks an aspect ratio with no preset list; only the four cases below set a real
		// ratio.
		int ratioWidth = -1;
		int ratioHeight = -1;

		// 고정 비율이면 목록 선택, 아니면 직접 입력
		switch (aspectRatio) {
		case AspectRatio.A4X3_PORTLAIT:
		case AspectRatio.A4X3_LANDSCAPE:
			ratioWidth = 4;
			ratioHeight = 3;
			break;
		case AspectRatio.A16X9_PORTLAIT:
		case AspectRatio.A16X9_LANDSCAPE:
			ratioWidth = 16;
			ratioHeight = 9;
			break;
		default:
			break;
		}

		if (ratioWidth != -1) {
			list = new ArrayList<RowData>();

			{
				RowData originalRowData = new RowData();
				originalRowData.type = RowType.ORIGINAL;
				originalRowData.longSide = trimLongSide;
				originalRowData.shortSide = trimShortSide;
				list.add(originalRowData);
			}

			// Short side is longSide * ratioHeight / ratioWidth in integer math: at 4:3, 1280
			// gives 960 and 320 gives 240; at 16:9, 1280 gives 720 and 400 gives 225. Portrait and
			// landscape share a ratio because the sizes are long and short sides, not width and
			// height.
			final int[] sizeList = { 1280, 1024, 800, 640, 400, 320 };

			for (int size : sizeList) {
				RowData rowData = new RowData();
				rowData.type = RowType.RESIZE;
				rowData.longSide = size;
				rowData.shortSide = rowData.longSide * ratioHeight / ratioWidth;
				list.add(rowData);
			}

			{
				RowData otherRowData = new RowData();
				otherRowData.type = RowType.OTHER;
				list.add(otherRowData);
			}

			ListAdapter adapter = new ListAdapter(activity,
					R.layout.list_item_size_select, list);

			listView.setAdapter(adapter);
			listDialog.show();
		} else {
			numPadView.show(aspectRatio, trimLongSide, trimShortSide);
			inputDialog.show();
		}
	}

	private class RowData {
		public int longSide;
		public int shortSide;
		public RowType type;
	}

	private enum RowType {
		ORIGINAL,
		RESIZE,
		OTHER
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
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_size_select,
						null);
			}

			RowData rowData = list.get(position);

			// Every case sets both text views, including the empty comment, because a recycled
			// convertView would otherwise keep the comment of the row it showed before.
			switch (rowData.type) {
			case ORIGINAL:
				// Only the Original row gets the aspect ratio's extra size text appended.
				String sizeString = String.format("%d x %d", rowData.longSide,
						rowData.shortSide)
						+ AspectRatio.getSizeAdditionString(aspectRatio);
				((TextView) convertView.findViewById(R.id.size))
						.setText(sizeString);
				((TextView) convertView.findViewById(R.id.comment))
						.setText(activity.getText(R.string.orignal_size));
				break;
			case RESIZE:
				((TextView) convertView.findViewById(R.id.size))
						.setText(String.format("%d x %d", rowData.longSide,
								rowData.shortSide));
				((TextView) convertView.findViewById(R.id.comment))
						.setText("");
				break;
			case OTHER:
				((TextView) convertView.findViewById(R.id.size))
						.setText(activity.getText(R.string.other));
				((TextView) convertView.findViewById(R.id.comment))
						.setText("");
				break;
			}

			return convertView;
		}
	}
}
