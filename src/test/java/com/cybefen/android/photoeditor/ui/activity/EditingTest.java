/*
 * Shares a synthetic picture into MainActivity and drives the editor through its buttons, its
 * dialogs and the child activities it starts for a result. Device.follow launches each child from
 * the intent its caller sent, and Device.back hands the child's result to the caller. Both must be
 * called in the order the activities were stacked. After each step the tests check the views and
 * the one reduced JPEG that the file service writes, so every check sees the editor's latest
 * render.
 */
package com.cybefen.android.photoeditor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cybefen.android.photoeditor.Device;
import com.cybefen.android.photoeditor.R;
import com.cybefen.android.photoeditor.ui.view.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The editor's jobs run as a user runs them: a shared picture, then the editor's buttons. */
@RunWith(RobolectricTestRunner.class)
public class EditingTest {
	/**
	 * The picture's red top-left quarter shows how it was turned; the share intent reaches the
	 * editor as another app's share would, and launch grants the permission and waits.
	 */
	private static MainActivity open(int width, int height) throws Exception {
		Uri uri = Device.addPicture("p.jpg", 1_700_000_000_000L, Device.picture(width, height));
		return Device.launch(MainActivity.class, new Intent(Intent.ACTION_SEND)
			.setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri));
	}

	/** The reduced JPEG the editor shows (TPEnnnnn.jpg in the service's work folder). */
	private static File reducedFile() {
		// The folder is .work under the app's external files folder; only names with TPE, five
		// digits and .jpg count.
		File[] files = new File(Device.app().getExternalFilesDir(null), ".work")
			.listFiles((dir, name) -> name.matches("TPE\\d{5}\\.jpg"));
		// If none or more than one file matches, the test fails, so every check reads a single
		// current render.
		assertEquals(1, files.length);
		return files[0];
	}

	private static Bitmap reduced() {
		return BitmapFactory.decodeFile(reducedFile().getPath());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Taps a row of the list in the newest dialog, which is the chooser that the last click
	 * opened.
	 */
	private static void pick(int position) {
		Device.click(ShadowDialog.getLatestDialog().findViewById(R.id.listView), position);
	}

	/**
	 * The three events share one down time and are 50 ms apart, so the view sees them as one
	 * gesture.
	 */
	private static void drag(View view, float x, float y, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	/**
	 * The thresholds allow for JPEG loss; the gradient outside the corner has no red channel and
	 * fails the test.
	 */
	private static boolean red(int pixel) {
		return (pixel >> 16 & 0xff) > 200 && (pixel >> 8 & 0xff) < 60;
	}

	@Test
	public void cropReshapesMovesAndResizesTheTrimAndTheEditorRendersIt() throws Exception {
		MainActivity editor = open(640, 480);
		assertEquals("640 x 480 (4:3)", text(editor, R.id.picture_size).substring(0, 15));
		editor.findViewById(R.id.crop).performClick();
		CropActivity crop = Device.follow(editor, CropActivity.class);
		CropImageView view = crop.findViewById(R.id.picture);
		assertTrue(view.getWidth() > 0);
		assertEquals("4:3 landscape", text(crop, R.id.aspect_ratio));
		// The trim starts as the whole picture.
		assertEquals(new Rect(0, 0, 640, 480), view.getTrimRect());
		// A crop view that is laid out before it gets the picture shows it once it does.
		CropImageView early = new CropImageView(crop);
		early.layout(0, 0, view.getWidth(), view.getHeight());
		// The extra is the PictureInfo the editor sent; the view is given a size before it gets
		// the picture.
		early.show(crop.getIntent().getParcelableExtra("pictureInfo"));
		assertEquals(new Rect(0, 0, 640, 480), early.getTrimRect());

		crop.findViewById(R.id.aspect_ratio).performClick();
		// Row 4 of the chooser is 1:1; the largest centred square in 640 x 480 is 480 wide, so its
		// left edge is (640 - 480) / 2 = 80.
		pick(4);
		assertEquals("1:1", text(crop, R.id.aspect_ratio));
		assertEquals(new Rect(80, 0, 560, 480), view.getTrimRect());

		// The picture fills the view's width less 10 px each side; a move stops at the image edge.
		float scale = 640f / (view.getWidth() - 20);
		float midY = view.getHeight() / 2f;
		// A 200-pixel move would put the right edge at 760, so the trim stops at the image edge:
		// 160 to 640.
		drag(view, view.getWidth() / 2f, midY, view.getWidth() / 2f + 200 / scale, midY);
		assertEquals(new Rect(160, 0, 640, 480), view.getTrimRect());
		// Dragging the left edge in keeps 1:1, the bottom right corner fixed.
		float left = 10 + 160 / scale;
		drag(view, left, midY, left + 64 / scale, midY);
		Rect trim = view.getTrimRect();
		assertEquals(640, trim.right);
		assertEquals(480, trim.bottom);
		assertEquals(224, trim.left, 1);
		assertEquals(trim.width(), trim.height(), 1);

		crop.findViewById(R.id.ok).performClick();
		Device.back(crop, editor);
		// The editor's label and the reduced JPEG are both checked against the trim's size.
		String size = trim.width() + " x " + trim.height();
		assertTrue(text(editor, R.id.picture_size), text(editor, R.id.picture_size).startsWith(size + " (1:1)"));
		Bitmap picture = reduced();
		assertEquals(size, picture.getWidth() + " x " + picture.getHeight());
	}

	@Test
	public void rotateRightAndLeftTurnTheRenderedPicture() throws Exception {
		MainActivity editor = open(640, 480);
		// A clockwise turn makes 640 x 480 into 480 x 640 and moves the red top-left corner to the
		// top right.
		editor.findViewById(R.id.rotate_right).performClick();
		Device.settle();
		Bitmap right = reduced();
		assertEquals(480, right.getWidth());
		assertEquals(640, right.getHeight());
		assertTrue(red(right.getPixel(470, 10)));
		assertFalse(red(right.getPixel(10, 10)));

		editor.findViewById(R.id.rotate_left).performClick();
		Device.settle();
		// One right turn and two left turns make one left turn from the start, so the red corner
		// ends at the bottom left.
		editor.findViewById(R.id.rotate_left).performClick();
		Device.settle();
		Bitmap left = reduced();
		assertEquals(480, left.getWidth());
		assertEquals(640, left.getHeight());
		assertTrue(red(left.getPixel(10, 630)));
		assertFalse(red(left.getPixel(10, 10)));
	}

	private static Bitmap preview(View row, int id) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap();
	}

	/** Taps the add row (always last) and returns the chooser it opens. */
	private static EffectListActivity add(EffectActivity effects) {
		ListView rows = effects.findViewById(R.id.effects);
		// The add row is the last row, so its index is the count minus one.
		int last = rows.getAdapter().getCount() - 1;
		assertEquals(View.VISIBLE, rows.getAdapter().getView(last, null, rows).findViewById(R.id.addButton).getVisibility());
		Device.click(rows, last);
		return Device.follow(effects, EffectListActivity.class);
	}

	/**
	 * Taps one effect slot of a chooser row and follows the edit activity it starts.
	 */
	private static EffectEditActivity cell(EffectListActivity chooser, int row, int slot) {
		ListView cells = chooser.findViewById(R.id.listView);
		cells.getAdapter().getView(row, null, cells).findViewById(slot).performClick();
		return Device.follow(chooser, EffectEditActivity.class);
	}

	/**
	 * The third child of the first seek-bar group shows the current value as text.
	 */
	private static String value(EffectEditActivity edit) {
		return ((TextView) ((ViewGroup) edit.findViewById(R.id.effectSeekBar1)).getChildAt(2)).getText().toString();
	}

	@Test
	public void effectChainIsAddedEditedDeletedAndRendered() throws Exception {
		MainActivity editor = open(640, 480);
		// The centre pixel before any effect, kept to compare with the final render.
		int plain = reduced().getPixel(320, 240);
		editor.findViewById(R.id.effect).performClick();
		EffectActivity effects = Device.follow(editor, EffectActivity.class);
		ListView rows = effects.findViewById(R.id.effects);
		// The first row shows the unedited picture and the last row is the add row; effects appear
		// between them.
		assertEquals(2, rows.getAdapter().getCount());

		// The chooser lists every effect under its category, each with a thumbnail.
		EffectListActivity chooser = add(effects);
		ListView cells = chooser.findViewById(R.id.listView);
		List<String> listed = new ArrayList<>();
		int[][] slots = { { R.id.effectName1, R.id.preview1 }, { R.id.effectName2, R.id.preview2 },
			{ R.id.effectName3, R.id.preview3 } };
		for (int i = 0; i < cells.getAdapter().getCount(); i++) {
			View row = cells.getAdapter().getView(i, null, cells);
			// A visible category view marks a header row; other rows hold up to three effect
			// slots, and hidden slots are skipped.
			if (row.findViewById(R.id.category).getVisibility() == View.VISIBLE) {
				listed.add("[" + ((TextView) row.findViewById(R.id.category)).getText() + "]");
				continue;
			}
			for (int s = 0; s < 3; s++) {
				if (((ViewGroup) row.findViewById(R.id.effects)).getChildAt(s).getVisibility() == View.VISIBLE) {
					assertNotNull(preview(row, slots[s][1]));
					listed.add(((TextView) row.findViewById(slots[s][0])).getText().toString());
				}
			}
		}
		assertEquals("[[Color], Brightness / Contrast, Hue / Lightness / Saturation, Monochrome, Threshold, "
			+ "[Special], Sepia, Soft focus, Lomo, [Border], Drop shadow, Black vignette, White vignette 1, "
			+ "White vignette 2]", listed.toString());

		// A new brightness effect: no delete, its seek bars, a preview; drag the first bar.
		EffectEditActivity edit = cell(chooser, 1, R.id.effect1);
		assertEquals("Brightness / Contrast", text(edit, R.id.titleBar));
		assertEquals(View.GONE, edit.findViewById(R.id.delete).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.effectSeekBar3).getVisibility());
		assertTrue(edit.findViewById(R.id.effectPreview).getWidth() > 0);
		assertEquals("0", value(edit));
		View bar = ((ViewGroup) edit.findViewById(R.id.effectSeekBar1)).getChildAt(1);
		// The drag runs from the middle of the bar to 90 percent of its width, which is expected
		// to give a value above 50.
		drag(bar, bar.getWidth() / 2f, bar.getHeight() / 2f, bar.getWidth() * 0.9f, bar.getHeight() / 2f);
		Device.settle();
		String brightness = value(edit);
		assertTrue(brightness, Integer.parseInt(brightness) > 50);
		edit.findViewById(R.id.ok).performClick();
		Device.back(edit, chooser);
		Device.back(chooser, effects);
		// Three rows: the unedited picture, the new effect numbered 1, and the add row.
		assertEquals(3, rows.getAdapter().getCount());
		View first = rows.getAdapter().getView(1, null, rows);
		assertEquals("1", ((TextView) first.findViewById(R.id.numberView)).getText().toString());
		assertEquals("Brightness / Contrast", ((TextView) first.findViewById(R.id.effectNameView)).getText().toString());
		// The new effect's thumbnail must differ from the unedited one at the same point.
		assertNotEquals(preview(rows.getAdapter().getView(0, null, rows), R.id.imageView).getPixel(80, 60),
			preview(first, R.id.imageView).getPixel(80, 60));

		// Four monochromes make five: no add row any more.
		for (int i = 0; i < 4; i++) {
			chooser = add(effects);
			// Slot 3 of row 1 is Monochrome, added with its default settings.
			edit = cell(chooser, 1, R.id.effect3);
			edit.findViewById(R.id.ok).performClick();
			Device.back(edit, chooser);
			Device.back(chooser, effects);
		}
		// Five effects plus the first row make six rows, and the last row no longer shows the add
		// button.
		assertEquals(6, rows.getAdapter().getCount());
		assertEquals(View.GONE, rows.getAdapter().getView(5, null, rows).findViewById(R.id.addButton).getVisibility());

		// A tap on the listed brightness edits it as set; delete removes it, the add row returns.
		Device.click(rows, 1);
		edit = Device.follow(effects, EffectEditActivity.class);
		// The edit screen opens with the value that was set before.
		assertEquals(brightness, value(edit));
		edit.findViewById(R.id.delete).performClick();
		Device.back(edit, effects);
		// Deleting the brightness leaves four effects, so the add row returns and the count stays
		// at six.
		assertEquals(6, rows.getAdapter().getCount());
		assertEquals("Monochrome", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.effectNameView)).getText().toString());
		// The delete icon on a row removes that effect without opening the edit screen.
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.deleteImageView).performClick();
		Device.settle();
		assertEquals(5, rows.getAdapter().getCount());

		effects.findViewById(R.id.ok).performClick();
		Device.back(effects, editor);
		// The three remaining monochromes make the centre grey: all three channels lie within 2 of
		// each other.
		int grey = reduced().getPixel(320, 240);
		assertNotEquals(plain, grey);
		assertEquals(grey & 0xff, grey >> 8 & 0xff, 2);
		assertEquals(grey & 0xff, grey >> 16 & 0xff, 2);
	}

	@Test
	public void resizeDialogRendersAtTheChosenSizeAndQuality() throws Exception {
		MainActivity editor = open(640, 480);
		editor.findViewById(R.id.resize).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.size).performClick();
		ListView sizes = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		List<String> offered = new ArrayList<>();
		for (int i = 0; i < sizes.getAdapter().getCount(); i++) {
			offered.add(((TextView) sizes.getAdapter().getView(i, null, sizes).findViewById(R.id.size)).getText().toString());
		}
		// The first entry is the current size with its ratio, then come fixed sizes and Other, so
		// row 5 is 400 x 300.
		assertEquals("[640 x 480 (4:3), 1280 x 960, 1024 x 768, 800 x 600, 640 x 480, 400 x 300, 320 x 240, Other]",
			offered.toString());
		pick(5);
		assertEquals("400 x 300 (4:3)", text(dialog, R.id.size));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.settle();
		Bitmap picture = reduced();
		assertEquals(400, picture.getWidth());
		assertEquals(300, picture.getHeight());
		assertTrue(text(editor, R.id.picture_size).startsWith("400 x 300 (4:3)"));
		// The file size at the default 80% quality, kept for the comparison below.
		long at80 = reducedFile().length();

		editor.findViewById(R.id.resize).performClick();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("80%", text(dialog, R.id.compress_ratio));
		dialog.findViewById(R.id.compress_ratio).performClick();
		// Row 5 of the quality list shows 50%; the same size at a lower quality must give a
		// smaller file.
		pick(5);
		assertEquals("50%", text(dialog, R.id.compress_ratio));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.settle();
		assertEquals(400, reduced().getWidth());
		assertTrue(reducedFile().length() < at80);
	}

	/**
	 * The same lookup as above, for views inside a dialog.
	 */
	private static String text(android.app.Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
