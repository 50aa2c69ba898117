/*
 * Shrinks the photo onto a white background and draws a shadow border around it. The shadow
 * drawable is first scaled to a square of 2*shadowSize+1 pixels. That square is cut into four
 * shadowSize corners and four 1-pixel middle strips, which Util.draw8parts stretches along the
 * bitmap's edges. The bitmap is both source and target, so the photo is copied before it is
 * erased.
 */
package com.cybefen.android.photoeditor.effect.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.cybefen.android.photoeditor.effect.R;

public class FrameDropshadow {
	public static void apply(
		final Context context,
		final Bitmap bitmap,
		final int shadowPercent)
	{
		final Paint paint = new Paint();
		paint.setFilterBitmap(true);

		// Derived from width only; 1000 px wide at 5 percent gives 50, so the scaled shadow is 101
		// px square.
		final int shadowSize = bitmap.getWidth() * shadowPercent / 100;
		final int w = bitmap.getWidth();
		final int h = bitmap.getHeight();
		// Copy taken before eraseColor wipes the pixels; without it the scaled draw below would
		// read white.
		final Bitmap srcPhoto = Bitmap.createBitmap(bitmap);

		final Bitmap srcShadow = BitmapFactory.decodeResource(
			context.getResources(), R.drawable.frame_dropshadow);
		final Bitmap shadow = Bitmap.createBitmap(
			shadowSize * 2 + 1, shadowSize * 2 + 1, Bitmap.Config.ARGB_8888);
		{
			final Canvas canvas = new Canvas(shadow);
			canvas.drawBitmap(srcShadow,
				new Rect(0, 0, srcShadow.getWidth(), srcShadow.getHeight()),
				new Rect(0, 0, shadow.getWidth(), shadow.getHeight()),
				paint);
		}

		{
			final Canvas canvas = new Canvas(bitmap);
			bitmap.eraseColor(Color.WHITE);
			// Total margin across both sides for the photo. With shadowSize 50, W is (25-1)*2 =
			// 48. A 1000x750 photo first fits to width as 952x714. 714 exceeds 750-48 = 702, so it
			// is refit to height as 702x936, placed at x 32, y 24.
			final int W = (shadowSize / 2 - 1) * 2;
			int width = w - W;
			int height = width * h / w;
			// Falls back to fitting by height when the width fit leaves less than W vertically,
			// keeping the aspect ratio.
			if (height > h - W) {
				height = h - W;
				width = height * w / h;
			}
			final int x = (w - width) / 2;
			final int y = (h - height) / 2;
			canvas.drawBitmap(
				srcPhoto,
				new Rect(0, 0, w, h),
				new Rect(x, y, x + width, y + height),
				paint);
		}

		{
			// Split the scaled shadow into a 1px wide middle strip on each side and four corners
			final int s_w = shadow.getWidth();
			final int s_h = shadow.getHeight();
			// s_t is one past s_l, so each middle strip is the single row or column at index
			// shadowSize, the center of the square. With shadowSize 50, the strips sit at 50 and
			// the corners span 0 to 50 and 51 to 101.
			final int s_l = shadowSize;
			final int s_t = s_l + 1;
			final int s_r = s_w - shadowSize;
			final int s_b = s_h - shadowSize;
			final Canvas canvas = new Canvas(bitmap);
			Util.draw8parts(
				canvas,
				shadow,
				new Rect(
					0, 0,
					w, h),
				new Rect(
					s_l, 0,
					s_t, shadowSize),
				new Rect(
					s_l, s_b,
					s_t, s_h),
				new Rect(
					0, s_l,
					shadowSize, s_t),
				new Rect(
					s_r, s_l,
					s_w, s_t),

				new Rect(
					0, 0,
					shadowSize, shadowSize),
				new Rect(
					s_r, 0,
					s_w, shadowSize),
				new Rect(
					0, s_b,
					shadowSize, s_h),
				new Rect(
					s_r, s_b,
					s_w, s_h),
				paint);
		}

		// Frees the three temporary bitmaps; the result stays in the caller's bitmap.
		shadow.recycle();
		srcShadow.recycle();
		srcPhoto.recycle();
	}
}
