/*
 * Builds a layered frame. The photo is copied, the bitmap is cleared to white, and the copy is
 * drawn shrunk in the center. Then three rings cut from fixed regions of a frame drawable are
 * drawn with Util.draw8parts, with solid bands between them filled in colors sampled from that
 * drawable. Each later draw covers earlier ones, so the step order decides which layer lies on
 * top.
 */
package com.cybefen.android.photoeditor.effect.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Region;

import com.cybefen.android.photoeditor.effect.R;

public class FrameMuseum {
	public static void apply(
		final Context context,
		final Bitmap bitmap,
		final int photoPercent,
		final int innerFramePercent)
	{
		final int w = bitmap.getWidth();
		final int h = bitmap.getHeight();
		// Distances measured inward from the edge. With w 1000, photoPercent 5 and
		// innerFramePercent 3, they are 66, 74 and 104. The added 16 and 8 equal the thickness of
		// the outer and middle ring pieces cut below.
		final int photoWidthTrimmed = w * photoPercent / 100 + 16;
		final int innerFrameWidth = photoWidthTrimmed + 8;
		final int outerFrameWidth =
			innerFrameWidth
				+ w * innerFramePercent / 100;

		final Bitmap srcPhoto = Bitmap.createBitmap(bitmap);

		final Bitmap srcFrame = BitmapFactory.decodeResource(
			context.getResources(), R.drawable.frame_museum);

		final Canvas canvas = new Canvas(bitmap);
		bitmap.eraseColor(Color.WHITE);

		final Paint paint = new Paint();
		paint.setFilterBitmap(true);

		final Paint paint1 = new Paint();
		// Fill colors for the two bands, sampled at fixed points of the drawable.
		paint1.setColor(srcFrame.getPixel(20, 20));
		paint1.setStyle(Style.FILL);

		final Paint paint2 = new Paint();
		paint2.setColor(srcFrame.getPixel(40, 40));
		paint2.setStyle(Style.FILL);

		{
			// With outerFrameWidth 104, W is 206. The photo is fit into a box 206 px smaller both
			// ways, by width or by height as in FrameDropshadow.
			final int W = (outerFrameWidth - 1) * 2;
			int width = w - W;
			int height = width * h / w;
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

		// Outer ring: 16-px corners and edges along the full bitmap border.
		Util.draw8parts(
			canvas,
			srcFrame,
			new Rect(
				0, 0,
				w, h),

			new Rect(65, 0, 66, 16),
			new Rect(65, 115, 66, 131),
			new Rect(0, 65, 16, 66),
			new Rect(115, 65, 131, 66),

			new Rect(0, 0, 16, 16),
			new Rect(115, 0, 131, 16),
			new Rect(0, 115, 16, 131),
			new Rect(115, 115, 131, 131),

			paint);

		canvas.save();
		// The DIFFERENCE clip excludes everything inside photoWidthTrimmed, so the fill paints
		// only the band from 16 px to photoWidthTrimmed. save and restore keep the clip from
		// reaching later draws.
		canvas.clipRect(
			photoWidthTrimmed, photoWidthTrimmed,
			w - photoWidthTrimmed, h - photoWidthTrimmed,
			Region.Op.DIFFERENCE);
		canvas.drawRect(16, 16, w - 16, h - 16, paint1);
		canvas.restore();

		// Middle ring: 8-px pieces on the rectangle inset by photoWidthTrimmed.
		Util.draw8parts(
			canvas,
			srcFrame,
			new Rect(
				photoWidthTrimmed, photoWidthTrimmed,
				w - photoWidthTrimmed, h - photoWidthTrimmed),

			new Rect(65, 26, 66, 34),
			new Rect(65, 97, 66, 105),
			new Rect(26, 65, 34, 66),
			new Rect(97, 65, 105, 66),

			new Rect(26, 26, 34, 34),
			new Rect(97, 26, 105, 34),
			new Rect(26, 97, 34, 105),
			new Rect(97, 97, 105, 105),

			paint);

		canvas.save();
		// Second band, from innerFrameWidth to outerFrameWidth, filled with the second sampled
		// color.
		canvas.clipRect(
			outerFrameWidth, outerFrameWidth,
			w - outerFrameWidth, h - outerFrameWidth,
			Region.Op.DIFFERENCE);
		canvas.drawRect(
			innerFrameWidth, innerFrameWidth,
			w - innerFrameWidth, h - innerFrameWidth,
			paint2);
		canvas.restore();

		// Innermost ring: 7-px pieces just inside outerFrameWidth, drawn last so it covers the
		// photo where they overlap.
		Util.draw8parts(
			canvas,
			srcFrame,
			new Rect(
				outerFrameWidth, outerFrameWidth,
				w - outerFrameWidth, h - outerFrameWidth),

			new Rect(65, 58, 66, 65),
			new Rect(65, 66, 66, 73),
			new Rect(58, 65, 65, 66),
			new Rect(66, 65, 73, 66),

			new Rect(58, 58, 65, 65),
			new Rect(66, 58, 73, 65),
			new Rect(58, 66, 65, 73),
			new Rect(66, 66, 73, 73),

			paint);

		// Frees the drawable and the photo copy.
		srcFrame.recycle();
		srcPhoto.recycle();
	}
}
