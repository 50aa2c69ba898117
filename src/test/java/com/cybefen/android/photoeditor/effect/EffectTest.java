package com.cybefen.android.photoeditor.effect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the effects on real bitmaps through the native library.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectTest {
	private static final int RED = 0xffff0000;
	private static final int GREEN = 0xff00ff00;
	private static final int GREY = 0xff808080;
	private static final int BLUE = 0xff0000ff;

	private static Bitmap bitmap(int w, int h, int[] pixels) {
		final Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.setPixels(pixels, 0, w, 0, 0, w, h);
		return b;
	}

	/** An opaque colour gradient, different in every channel. */
	private static Bitmap gradient() {
		final int w = 160, h = 120;
		final int[] px = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Red follows x, green follows y and blue follows x + y, so every channel varies.
				// For example, x = 80 gives red 80 * 255 / 159 = 128. Pixel (0,0) is black and
				// (159,119) is white.
				px[y * w + x] = 0xff000000 | (x * 255 / (w - 1)) << 16
					| (y * 255 / (h - 1)) << 8 | (x + y) * 255 / (w + h - 2);
			}
		}
		return bitmap(w, h, px);
	}

	private static int[] pixels(Bitmap b) {
		final int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return px;
	}

	@Test
	public void everyEffectChangesThePicture() {
		final Context context = RuntimeEnvironment.getApplication();
		int count = 0;
		for (EffectCategory category : EffectManager.enumAllEffects(context)) {
			for (EffectParam param : category.effects) {
				final Bitmap b = gradient();
				final int[] before = pixels(b);
				EffectManager.apply(context, b, param);
				assertFalse("effect id " + param.effectId, Arrays.equals(before, pixels(b)));
				count++;
			}
		}
		// 11 listed effects: 4 colour, 3 special and 4 border. Adding or removing an effect
		// changes this count.
		assertEquals(11, count);

		// Effects reached only by direct calls, not through EffectManager's list.
		final List<Consumer<Bitmap>> direct = Arrays.asList(
			Effect::pencil,
			Effect::retro,
			b -> Effect.gaussianBlur(b, 3, 1.5f),
			b -> Effect.frameMuseum(context, b, 5, 5));
		for (int i = 0; i < direct.size(); i++) {
			final Bitmap b = gradient();
			final int[] before = pixels(b);
			direct.get(i).accept(b);
			assertFalse("direct call " + i, Arrays.equals(before, pixels(b)));
		}
	}

	@Test
	public void neutralSettingsLeaveThePictureUnchanged() {
		final Bitmap b = gradient();
		final int[] before = pixels(b);
		Effect.brightnessAndContrast(b, 0, 0);
		assertArrayEquals(before, pixels(b));
		Effect.hls(b, 0, 0, 0);
		assertArrayEquals(before, pixels(b));
	}

	@Test
	public void thresholdSplitsAtTheGivenLuminanceAndKeepsAlpha() {
		// 0x80 is 128, at the threshold, so it turns white. 0x7f is 127, below it, so it turns
		// black. The alpha bytes 0x80 and 0x40 must pass through unchanged.
		final Bitmap b = bitmap(4, 1, new int[] {
			0xff808080, 0xff7f7f7f, 0x80c0c0c0, 0x40303030 });
		Effect.threshold(b, 128);
		assertArrayEquals(new int[] {
			0xffffffff, 0xff000000, 0x80ffffff, 0x40000000 }, pixels(b));
	}

	/**
	 * The drop shadow shrinks the photo to fit inside its margin on both axes, so on the long axis
	 * white shows between the shadow border (20 px) and the photo.
	 */
	@Test
	public void dropShadowFitsThePhotoInsideTheMargin() {
		final Context context = RuntimeEnvironment.getApplication();
		final Bitmap portrait = Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888);
		portrait.eraseColor(RED);
		Effect.frameDropshadow(context, portrait, 20);
		// The short axis sets the shrink, so on the long axis white shows past the 20 px border,
		// at y = 30.
		assertEquals(RED, portrait.getPixel(50, 200));
		assertEquals(0xffffffff, portrait.getPixel(50, 30));
		final Bitmap landscape = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
		landscape.eraseColor(RED);
		Effect.frameDropshadow(context, landscape, 5);
		assertEquals(RED, landscape.getPixel(200, 50));
		assertEquals(0xffffffff, landscape.getPixel(30, 50));
	}

	/**
	 * Marks the top-left (red) and top-right (green) corners of a trim rectangle inside a blue
	 * source; dst is sized as PictureInfo sizes it, the trim size with w and h swapped for 90 and
	 * 270, so the copy is exact and the two marks show a clockwise turn rather than a mirror.
	 */
	@Test
	public void resizeTurnsTheTrimRectangleClockwise() {
		final Rect trim = new Rect(5, 4, 25, 16);
		final Bitmap src = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		src.eraseColor(BLUE);
		for (int y = trim.top; y < trim.bottom; y++) {
			for (int x = trim.left; x < trim.right; x++) {
				src.setPixel(x, y, GREY);
			}
		}
		src.setPixel(trim.left, trim.top, RED);
		src.setPixel(trim.right - 1, trim.top, GREEN);

		// For 90 and 270, dst has the trim's sides swapped: trim 20 x 12 gives a 12 x 20 dst.
		for (int rotation = 0; rotation < 360; rotation += 90) {
			final boolean turned = rotation == 90 || rotation == 270;
			final int w = turned ? trim.height() : trim.width();
			final int h = turned ? trim.width() : trim.height();
			final Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Effect.resize(dst, src, trim.left, trim.top, trim.width(), trim.height(), rotation);

			// Corners clockwise from the top-left; a clockwise turn moves each mark one step on.
			final int[][] corners = { { 0, 0 }, { w - 1, 0 }, { w - 1, h - 1 }, { 0, h - 1 } };
			// At 90 the red mark lands on corner 1, top-right (w-1, 0), and green on corner 2,
			// bottom-right.
			final int[] red = corners[rotation / 90];
			final int[] green = corners[(rotation / 90 + 1) % 4];
			final int[] expected = new int[w * h];
			Arrays.fill(expected, GREY);
			expected[red[1] * w + red[0]] = RED;
			expected[green[1] * w + green[0]] = GREEN;
			assertArrayEquals("rotation " + rotation, expected, pixels(dst));
		}
	}
}
