/*
 * Draws a border like a nine-patch without its center. Four corner pieces are copied at their
 * source size into the corners of a destination rectangle. Four edge pieces are stretched between
 * the corners, so the border thickness follows the source pieces, not the destination size.
 */
package com.cybefen.android.photoeditor.effect.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class Util {
	/**
	 * Edges are drawn first and corners last, so corners cover any overlap. With a 1000x750
	 * destination and 50-px corners, the top edge stretches from x 50 to 950. Both vertical edges
	 * use the heights of rectSrcTL and rectSrcBL, so the right edge meets the right corners only
	 * when those heights match; each caller here passes equal sizes.
	 */
	public static void draw8parts(
		final Canvas canvas,
		final Bitmap bitmap,

		final Rect rectDst,

		// 上下左右
		final Rect rectSrcT,
		final Rect rectSrcB,
		final Rect rectSrcL,
		final Rect rectSrcR,

		// 4 corners
		final Rect rectSrcTL,
		final Rect rectSrcTR,
		final Rect rectSrcBL,
		final Rect rectSrcBR,

		final Paint paint)
	{
		// t
		canvas.drawBitmap(bitmap, rectSrcT, new Rect(
			rectDst.left + rectSrcTL.width(),
			rectDst.top,
			rectDst.right - rectSrcTR.width(),
			rectDst.top + rectSrcT.height()), paint);
		// b
		canvas.drawBitmap(bitmap, rectSrcB, new Rect(
			rectDst.left + rectSrcBL.width(),
			rectDst.bottom - rectSrcB.height(),
			rectDst.right - rectSrcBR.width(),
			rectDst.bottom), paint);
		// l
		canvas.drawBitmap(bitmap, rectSrcL, new Rect(
			rectDst.left,
			rectDst.top + rectSrcTL.height(),
			rectDst.left + rectSrcL.width(),
			rectDst.bottom - rectSrcBL.height()), paint);
		// r
		canvas.drawBitmap(bitmap, rectSrcR, new Rect(
			rectDst.right - rectSrcR.width(),
			rectDst.top + rectSrcTL.height(),
			rectDst.right,
			rectDst.bottom - rectSrcBL.height()), paint);

		// Corners are drawn at their exact source size, with no scaling.
		canvas.drawBitmap(bitmap, rectSrcTL, new Rect(
			rectDst.left,
			rectDst.top,
			rectDst.left + rectSrcTL.width(),
			rectDst.top + rectSrcTL.height()),
			paint);
		canvas.drawBitmap(bitmap, rectSrcTR, new Rect(
			rectDst.right - rectSrcTR.width(),
			rectDst.top,
			rectDst.right,
			rectDst.top + rectSrcTR.height()),
			paint);
		canvas.drawBitmap(bitmap, rectSrcBL, new Rect(
			rectDst.left,
			rectDst.bottom - rectSrcBL.height(),
			rectDst.left + rectSrcBL.width(),
			rectDst.bottom),
			paint);
		canvas.drawBitmap(bitmap, rectSrcBR, new Rect(
			rectDst.right - rectSrcBR.width(),
			rectDst.bottom - rectSrcBR.height(),
			rectDst.right,
			rectDst.bottom),
			paint);
	}
}
