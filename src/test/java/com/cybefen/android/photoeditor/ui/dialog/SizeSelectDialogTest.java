/*
 * Robolectric tests of the size dialog: the preset list shown for 16:9, and numeric entry through
 * the pad for a free ratio and for the Other row of a 4:3 list. Each call to the listener is
 * recorded in chosen as "long x short", so a test checks both which calls happened and in what
 * order.
 */
package com.cybefen.android.photoeditor.ui.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cybefen.android.photoeditor.Device;
import com.cybefen.android.photoeditor.R;
import com.cybefen.android.photoeditor.model.AspectRatio;
import com.cybefen.android.photoeditor.ui.view.NumPadView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SizeSelectDialogTest {
	/**
	 * JUnit makes a new instance for each test, so chosen starts empty each time.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> chosen = new ArrayList<>();

	private SizeSelectDialog.OnSizeSelectedListener listener() {
		return (longSide, shortSide) -> chosen.add(longSide + "x" + shortSide);
	}

	private static void press(String... keys) {
		NumPadView pad = ShadowDialog.getLatestDialog().findViewById(R.id.NumPad);
		for (String key : keys) {
			ArrayList<View> found = new ArrayList<>();
			// FIND_VIEWS_WITH_TEXT matches text that contains the key, ignoring case, so the exact
			// check below keeps a key such as C from also clicking other labels.
			pad.findViewsWithText(found, key, View.FIND_VIEWS_WITH_TEXT);
			for (View view : found) {
				if (view instanceof Button && key.contentEquals(((Button) view).getText())) {
					view.performClick();
				}
			}
		}
	}

	private static String amount() {
		NumPadView pad = ShadowDialog.getLatestDialog().findViewById(R.id.NumPad);
		// The pad's display is the first child of its first child.
		return ((TextView) ((ViewGroup) pad.getChildAt(0)).getChildAt(0)).getText().toString();
	}

	private static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.settle();
	}

	@Test
	public void sixteenByNineListsItsPresetsAndReportsTheChosenRow() {
		// The current size is 1280 x 720, which heads the list as the original size.
		new SizeSelectDialog(activity).show(AspectRatio.A16X9_PORTLAIT, 1280, 720, listener());
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.size)).getText() + " " + ((TextView) row.findViewById(R.id.comment)).getText());
		}
		assertEquals("[1280 x 720 (16:9) Original size, 1280 x 720 , 1024 x 576 , 800 x 450 , 640 x 360 , "
			+ "400 x 225 , 320 x 180 , Other ]", rows.toString());
		// Position 3 is 800 x 450: original, 1280, 1024, then 800.
		list.performItemClick(null, 3, 3);
		assertEquals("[800x450]", chosen.toString());
	}

	/** The pad refuses a digit past 1280; BS drops one, C clears; the short side follows the ratio. */
	@Test
	public void numPadTakesFreeAndOtherSizes() {
		SizeSelectDialog dialog = new SizeSelectDialog(activity);
		dialog.show(AspectRatio.FREE, 1000, 400, listener());
		// 1, 2, 8 give 128 and a short side of 128 * 400 / 1000 = 51.2, shown as 51; the last 1
		// would make 1281 and is refused.
		press("1", "2", "8", "1");
		assertEquals("128 x 51", amount());
		// BS leaves 12 and two zeros make 1200, so the short side is 1200 * 400 / 1000 = 480.
		press("BS", "0", "0");
		assertEquals("1200 x 480", amount());
		ok();
		assertEquals("[1200x480]", chosen.toString());

		dialog.show(AspectRatio.FREE, 1000, 400, listener());
		press("5", "C");
		assertEquals("", amount());
		// OK with an empty amount calls no listener, so the count stays at 1.
		ok();
		assertEquals(1, chosen.size());

		dialog.show(AspectRatio.A4X3_LANDSCAPE, 640, 480, listener());
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		// Position 7 is taken as the Other row; 800 on the pad then gives 600 at 4:3.
		list.performItemClick(null, 7, 7);
		press("8", "0", "0");
		ok();
		assertEquals("[1200x480, 800x600]", chosen.toString());
	}
}
