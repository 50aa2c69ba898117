/*
 * Exposes image operations as static methods on Android bitmaps. The color and filter operations
 * are native methods from the library loaded when the class initializes. The frame operations
 * forward to Java implementations that draw onto the given bitmap through a Canvas. Every method
 * returns void, so any result has to land in a bitmap the caller passes in. For resize, that
 * bitmap is the separate dst argument.
 */
package com.cybefen.android.photoeditor.effect;

import android.content.Context;
import android.graphics.Bitmap;

import com.cybefen.android.photoeditor.effect.impl.FrameBlackVignette;
import com.cybefen.android.photoeditor.effect.impl.FrameDropshadow;
import com.cybefen.android.photoeditor.effect.impl.FrameMuseum;
import com.cybefen.android.photoeditor.effect.impl.FrameWhiteVignette;

public class Effect {
	static {
		// Runs once, on first use of the class; if the library cannot be loaded, class
		// initialization fails and every method here becomes unusable, the Java frame methods
		// included.
		System.loadLibrary("photoeditoreffect");
	}

	public native static void resize(Bitmap dst, Bitmap src,
		int offset_x, int offset_y, int width, int height,
		int mode);

	public native static void brightnessAndContrast(
		final Bitmap bitmap, final int brightness, final int contrast);

	public native static void hls(
		final Bitmap bitmap, final int hMove, final int lMul, final int sMul);

	public native static void monochrome(final Bitmap bitmap);

	public native static void sepia(final Bitmap bitmap);

	public native static void threshold(final Bitmap bitmap, final int threshold);

	public native static void gaussianBlur(
		final Bitmap bitmap, final int blurSize, final float sigma);

	public native static void softfocus(final Bitmap bitmap, final int blurSize);

	public native static void lomo(final Bitmap bitmap);
	public native static void pencil(final Bitmap bitmap);
	public native static void retro(final Bitmap bitmap);

	/**
	 * Frame methods take a Context because their implementations decode drawable resources through
	 * it.
	 */
	public static void frameDropshadow(
		final Context context,
		final Bitmap bitmap,
		final int shadowPercent)
	{
		FrameDropshadow.apply(context, bitmap, shadowPercent);
	}

	public static void frameMuseum(
		final Context context,
		final Bitmap bitmap,
		final int photoPercent,
		final int innerFramePercent)
	{
		FrameMuseum.apply(context, bitmap, photoPercent, innerFramePercent);
	}

	public static void frameBlackVignette(
		final Context context,
		final Bitmap bitmap,
		final int alphaLevel)
	{
		FrameBlackVignette.apply(context, bitmap, alphaLevel);
	}

	public static void frameWhiteVignette1(
		final Context context,
		final Bitmap bitmap,
		final int percent)
	{
		FrameWhiteVignette.apply1(context, bitmap, percent);
	}

	public static void frameWhiteVignette2(
		final Context context,
		final Bitmap bitmap,
		final int pixel)
	{
		FrameWhiteVignette.apply2(context, bitmap, pixel);
	}
}
