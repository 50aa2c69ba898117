/*
 * Checks how PictureInfo sizes a picture on load, that its edits survive a parcel, and how
 * AspectRatio names a width and height. Each picture is a solid-colour JPEG written to the cache
 * folder, and PictureInfo reads it from that file. The size test traces one picture that is
 * decoded at a reduced scale, one that is only capped, and one that is left as it is.
 */
package com.cybefen.android.photoeditor.model;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Parcel;

import com.cybefen.android.photoeditor.Device;
import com.cybefen.android.photoeditor.effect.EffectParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PictureInfoTest {
	/**
	 * The file is named by its size, so a second call with the same size overwrites the same file.
	 */
	private static File jpeg(int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff336699);
		File file = new File(Device.app().getCacheDir(), width + "x" + height + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** The decode scale halves while half the long side is over 1280; the output is capped at 1280. */
	@Test
	public void capsTheOutputAt1280AndDecodesLargePicturesAtAReducedScale() throws Exception {
		// Half of 2600 is 1300, over 1280, so the picture decodes at half scale to 1300 x 975; the
		// trim is in decoded pixels, and 975 x 1280 / 1300 gives the 960 short side.
		PictureInfo large = new PictureInfo(Device.app(), jpeg(2600, 1950));
		assertEquals(new Rect(0, 0, 1300, 975), large.getTrimRect());
		assertEquals(1280, large.getResizeLongSide());
		assertEquals(960, large.getResizeShortSide());
		assertEquals(AspectRatio.A4X3_LANDSCAPE, large.getTrimAspectRatio());

		// Half of 2000 is 1000, not over 1280, so the picture decodes at full size; the long side
		// caps at 1280 and 1125 x 1280 / 2000 gives 720.
		PictureInfo tall = new PictureInfo(Device.app(), jpeg(1125, 2000));
		assertEquals(new Rect(0, 0, 1125, 2000), tall.getTrimRect());
		assertEquals(1280, tall.getResizeLongSide());
		assertEquals(720, tall.getResizeShortSide());
		assertEquals(AspectRatio.A16X9_PORTLAIT, tall.getTrimAspectRatio());

		PictureInfo small = new PictureInfo(Device.app(), jpeg(400, 300));
		assertEquals(400, small.getResizeLongSide());
		assertEquals(300, small.getResizeShortSide());
	}

	/** Activities hand PictureInfo on in intents, so every edit must survive a parcel. */
	@Test
	public void parcelRoundTripKeepsTrimRotationSizeQualityAndEffects() throws Exception {
		PictureInfo info = new PictureInfo(Device.app(), jpeg(400, 300));
		// One clockwise step; the copy is expected to report 90 degrees.
		info.rotate(+1);
		info.setTrimRect(new Rect(10, 20, 330, 260), AspectRatio.A4X3_PORTLAIT);
		// The copy is expected to give 70 as the quality, 200 as the height and 150 as the width.
		info.setOutputSize(70, 200, 150);
		EffectParam brightness = new EffectParam();
		brightness.effectId = 0;
		// Effect parameters travel as strings, in order.
		brightness.params.addAll(Arrays.asList("10", "-5"));
		EffectParam sepia = new EffectParam();
		sepia.effectId = 3;
		info.setEffects(Arrays.asList(brightness, sepia));

		Parcel parcel = Parcel.obtain();
		info.writeToParcel(parcel, 0);
		// Rewinding to the start is needed; otherwise the read would begin after the written data.
		parcel.setDataPosition(0);
		PictureInfo copy = PictureInfo.CREATOR.createFromParcel(parcel);

		assertEquals(new Rect(10, 20, 330, 260), copy.getTrimRect());
		assertEquals(90, copy.getRotate());
		assertEquals(AspectRatio.A4X3_PORTLAIT, copy.getTrimAspectRatio());
		assertEquals(70, copy.getCompressRatio());
		assertEquals(150, copy.getResizeWidth());
		assertEquals(200, copy.getResizeHeight());
		assertEquals(2, copy.getEffects().size());
		assertEquals(0, copy.getEffects().get(0).effectId);
		assertEquals(Arrays.asList("10", "-5"), copy.getEffects().get(0).params);
		assertEquals(3, copy.getEffects().get(1).effectId);
		// Width 400 shows that the copy still opens the source file and that loadOriginal ignores
		// the rotation.
		assertEquals(400, copy.loadOriginal(Device.app()).getWidth());
	}

	@Test
	public void aspectRatioTellsRatioAndOrientationWithinThreePixels() {
		assertEquals(AspectRatio.A4X3_LANDSCAPE, AspectRatio.calc(640, 480));
		// 479 is one pixel off the 480 that 640 x 3 / 4 gives, so it still counts as 4:3.
		assertEquals(AspectRatio.A4X3_PORTLAIT, AspectRatio.calc(479, 640));
		assertEquals(AspectRatio.A16X9_LANDSCAPE, AspectRatio.calc(1920, 1080));
		// 360 x 16 / 9 is 640, so 641 lies within the tolerance.
		assertEquals(AspectRatio.A16X9_PORTLAIT, AspectRatio.calc(360, 641));
		assertEquals(AspectRatio.A1X1, AspectRatio.calc(500, 500));
		// 470 is ten pixels off 480, so no named ratio fits.
		assertEquals(AspectRatio.FREE, AspectRatio.calc(640, 470));
		// A step of plus or minus one swaps landscape and portrait; 1:1 has no orientation and
		// stays as it is.
		assertEquals(AspectRatio.A4X3_PORTLAIT, AspectRatio.rotate(AspectRatio.A4X3_LANDSCAPE, 1));
		assertEquals(AspectRatio.A16X9_LANDSCAPE, AspectRatio.rotate(AspectRatio.A16X9_PORTLAIT, -1));
		assertEquals(AspectRatio.A1X1, AspectRatio.rotate(AspectRatio.A1X1, 1));
	}
}
