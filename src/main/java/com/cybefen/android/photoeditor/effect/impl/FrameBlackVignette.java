/*
 * Darkens the bitmap's edges. A vignette drawable is scaled to a square whose side is the bitmap's
 * longer dimension, centered on the photo, and drawn over it with the caller's alpha.
 */
package com.cybefen.android.photoeditor.effect.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.cybefen.android.photoeditor.effect.R;

public class FrameBlackVignette {
	public static void apply(
		final Context context,
		final Bitmap bitmap,
		final int alphaLevel)
	{
		// The longer side keeps the overlay square and covering; for an 800x600 bitmap L is 800, y
		// is (600-800)/2 = -100, and the 100 rows above and below are clipped.
		final int L = Math.max(bitmap.getWidth(), bitmap.getHeight());

		final Bitmap srcVignette = BitmapFactory.decodeResource(
			context.getResources(), R.drawable.frame_black_vignette);
		final Bitmap vignette = Bitmap.createBitmap(L, L, Bitmap.Config.ARGB_8888);

		{
			final Paint paint = new Paint();
			paint.setFilterBitmap(true);
			final Canvas canvas = new Canvas(vignette);
			canvas.drawBitmap(
				srcVignette,
				new Rect(
					0,
					0,
					srcVignette.getWidth(),
					srcVignette.getHeight()),
				new Rect(
					0,
					0,
					L,
					L),
				paint);
		}

		{
			final Paint paint = new Paint();
			paint.setFilterBitmap(true);
			// 0 leaves the photo unchanged and 255 draws the vignette at full strength.
			paint.setAlpha(alphaLevel);
			final Canvas canvas = new Canvas(bitmap);
			final int x = (bitmap.getWidth() - L) / 2;
			final int y = (bitmap.getHeight() - L) / 2;
			canvas.drawBitmap(
				vignette,
				new Rect(0, 0, L, L),
				new Rect(x, y, x + L, y + L),
				paint);
		}

		// Only the two temporary bitmaps are freed; the caller's bitmap keeps the result.
		vignette.recycle();
		srcVignette.recycle();
	}
}
