/*
 * Lets the user pick a compression ratio and an output size for a PictureInfo, then writes both
 * back on OK. The picks live in the three selected fields, seeded from pictureInfo on each show,
 * changed by the StandardDialog and SizeSelectDialog opened from the two buttons, and mirrored
 * onto the button labels by showButtons. Go back leaves pictureInfo untouched, and the next show
 * reseeds the fields from it.
 */
package com.cybefen.android.photoeditor.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.cybefen.android.photoeditor.R;
import com.cybefen.android.photoeditor.model.AspectRatio;
import com.cybefen.android.photoeditor.model.PictureInfo;

/**
 * 압축, 리사이즈를 위한 화면
 * 
 */
public class ResizeDialog {
	public interface OnSizeSelectedListener {
		public void onSizeSelected();
	}

	/**
	 * Working copies of the user's choices; they reach pictureInfo only through onOkClickListener.
	 */
	private int selectedCompressRatio;
	private int selectedResizeLongSide;
	private int selectedResizeShortSide;

	private OnSizeSelectedListener sizeSelectedListener;
	private Button compressRatioView;
	private Button sizeView;
	private Activity activity;
	private PictureInfo pictureInfo;
	private AlertDialog dialog;

	private View.OnClickListener onCompressRatioClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			final CharSequence[] ratioNames = activity.getResources()
					.getTextArray(R.array.compress_ratio);
			new StandardDialog(activity).show(ratioNames,
					new StandardDialog.OnItemSelectedListener() {
						public void onItemSelected(int position) {
							String value = ratioNames[position].toString();
							// Drops the last character of the entry and parses the rest, so an
							// entry written like the button label, e.g. "80%", gives 80.
							selectedCompressRatio = Integer.parseInt(value
									.substring(0, value.length() - 1));
							showButtons();
						}
					});
		}
	};
	private View.OnClickListener onSizeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int trimAspectRatio = pictureInfo.getTrimAspectRatio();
			int trimLongSide = pictureInfo.getTrimLongSide();
			int trimShortSide = pictureInfo.getTrimShortSide();

			// Caps the offered long side at PictureInfo.MAX_SIZE and scales the short side by the
			// same factor, multiplying before dividing to keep integer precision; e.g. a trim
			// twice MAX_SIZE long and 3000 short becomes MAX_SIZE by 1500.
			if (trimLongSide > PictureInfo.MAX_SIZE) {
				trimShortSide = pictureInfo.getTrimShortSide() * PictureInfo.MAX_SIZE
						/ pictureInfo.getTrimLongSide();
				trimLongSide = PictureInfo.MAX_SIZE;
			}

			new SizeSelectDialog(activity).show(trimAspectRatio, trimLongSide,
					trimShortSide, new SizeSelectDialog.OnSizeSelectedListener() {
						public void onSizeSelected(int longSide, int shortSide) {
							selectedResizeLongSide = longSide;
							selectedResizeShortSide = shortSide;
							showButtons();
						}
					});
		}
	};

	private DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Reached only through OK, so sub-dialog picks followed by Go back never reach
			// pictureInfo.
			pictureInfo.setOutputSize(selectedCompressRatio,
					selectedResizeLongSide, selectedResizeShortSide);
			// Notified after setOutputSize, so the listener reads the new output size from
			// pictureInfo.
			sizeSelectedListener.onSizeSelected();
			dialog.dismiss();
		}
	};

	public ResizeDialog(Activity activity) {
		this.activity = activity;
		LayoutInflater inflater = LayoutInflater.from(activity);

		View view = inflater.inflate(R.layout.dialog_resize, null);

		compressRatioView = ((Button) view.findViewById(R.id.compress_ratio));
		sizeView = ((Button) view.findViewById(R.id.size));

		compressRatioView.setOnClickListener(onCompressRatioClickListener);
		sizeView.setOnClickListener(onSizeClickListener);

		dialog = new AlertDialog.Builder(activity)
				.setView(view)
				.setPositiveButton(activity.getText(R.string.ok),
						onOkClickListener)
				.setNegativeButton(activity.getText(R.string.goback), null)
				.create();
	}

	public void show(PictureInfo pictureInfo, OnSizeSelectedListener listener) {
		sizeSelectedListener = listener;
		// pictureInfo must be set before showButtons, which reads its trim aspect ratio for the
		// size label suffix.
		this.pictureInfo = pictureInfo;

		selectedCompressRatio = pictureInfo.getCompressRatio();
		selectedResizeLongSide = pictureInfo.getResizeLongSide();
		selectedResizeShortSide = pictureInfo.getResizeShortSide();

		showButtons();
		dialog.show();
	}

	private void showButtons() {
		compressRatioView.setText(selectedCompressRatio + "%");
		String sizeString = String.format("%d x %d", selectedResizeLongSide,
				selectedResizeShortSide)
				+ AspectRatio.getSizeAdditionString(pictureInfo
						.getTrimAspectRatio());

		sizeView.setText(sizeString);
	}
}
