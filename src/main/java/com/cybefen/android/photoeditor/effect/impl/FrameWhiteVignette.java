/*
 * Offers two ways to lay a white vignette drawable over the bitmap, without erasing the photo.
 * apply1 scales the drawable to a square of 2*margin+1 pixels and stretches its corners and 1-px
 * middle strips along the edges with Util.draw8parts. Its border is margin pixels thick whatever
 * the bitmap's shape. apply2 crops pixel pixels off each side of the drawable and stretches the
 * rest over the whole bitmap, so its border grows with the bitmap.
 */
package com.cybefen.android.photoeditor.effect.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.cybefen.android.photoeditor.effect.R;

public class FrameWhiteVignette {
	public static void apply1(
		final Context context,
		final Bitmap bitmap,
		final int percent)
	{
		final Paint paint = new Paint();
		paint.setFilterBitmap(true);

		// Derived from width only; 800 wide at 10 percent gives 80 and a 161-px square. Its
		// corners span 0 to 80 and 81 to 161, with the middle strips at 80.
		final int margin = bitmap.getWidth() * percent / 100;
		final int w = bitmap.getWidth();
		final int h = bitmap.getHeight();

		final Bitmap srcVignette = BitmapFactory.decodeResource(
			context.getResources(), R.drawable.frame_white_vignette);
		final Bitmap vignette = Bitmap.createBitmap(
			margin * 2 + 1, margin * 2 + 1, Bitmap.Config.ARGB_8888);
		{
			final Canvas canvas = new Canvas(vignette);
			canvas.drawBitmap(srcVignette,
				new Rect(0, 0, srcVignette.getWidth(), srcVignette.getHeight()),
				new Rect(0, 0, vignette.getWidth(), vignette.getHeight()),
				paint);
		}

		{
			// Split the scaled vignette into a 1px wide middle strip on each side and four corners
			final int s_w = vignette.getWidth();
			final int s_h = vignette.getHeight();
			final int s_l = margin;
			final int s_t = s_l + 1;
			final int s_r = s_w - margin;
			final int s_b = s_h - margin;
			final Canvas canvas = new Canvas(bitmap);
			Util.draw8parts(
				canvas,
				vignette,
				new Rect(
					0, 0,
					w, h),
				new Rect(
					s_l, 0,
					s_t, margin),
				new Rect(
					s_l, s_b,
					s_t, s_h),
				new Rect(
					0, s_l,
					margin, s_t),
				new Rect(
					s_r, s_l,
					s_w, s_t),

				new Rect(
					0, 0,
					margin, margin),
				new Rect(
					s_r, 0,
					s_w, margin),
				new Rect(
					0, s_b,
					margin, s_h),
				new Rect(
					s_r, s_b,
					s_w, s_h),
				paint);
		}

		// Frees both temporary bitmaps.
		vignette.recycle();
		srcVignette.recycle();
	}

	public static void apply2(
		final Context context,
		final Bitmap bitmap,
		final int pixel)
	{
		final Paint paint = new Paint();
		paint.setFilterBitmap(true);

		final Bitmap srcVignette = BitmapFactory.decodeResource(
			context.getResources(), R.drawable.frame_white_vignette);

		{
			final Canvas canvas = new Canvas(bitmap);
			// A larger pixel trims more of the drawable's outer edge, so the stretched border
			// looks thinner. A pixel of half the drawable's size or more makes the source
			// rectangle empty or inverted.
			canvas.drawBitmap(srcVignette,
				new Rect(
					pixel,
					pixel,
					srcVignette.getWidth() - pixel,
					srcVignette.getHeight() - pixel),
				new Rect(
					0, 0,
					bitmap.getWidth(), bitmap.getHeight()),
				paint);
		}

		// Frees the decoded drawable.
		srcVignette.recycle();
	}
}
