package com.cybefen.android.photoeditor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.ListView;

import com.cybefen.android.photoeditor.Device;
import com.cybefen.android.photoeditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PicturePickActivityTest {
	@Test
	public void listsThePicturesOfTheMediaStore() throws Exception {
		Device.addPicture("a.jpg", 1_700_000_000_000L, Device.picture(200, 150));
		PicturePickActivity activity = Device.launch(PicturePickActivity.class,
			new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		ListView list = activity.findViewById(R.id.listView);
		assertNotNull(list.getAdapter());
		assertEquals(2, list.getAdapter().getCount());
		assertFalse(activity.findViewById(R.id.next_page).isEnabled());
	}
}
