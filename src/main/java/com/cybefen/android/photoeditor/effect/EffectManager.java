/*
 * Central registry keyed by integer effect ids. enumAllEffects builds the three categories with
 * default parameter presets. getEffectName and getEffectEditor map an id to a localized name and
 * an editor. apply parses the string parameters of an EffectParam and calls the matching Effect
 * method on the bitmap. Parameters are read by position with a fixed order and count per id, so
 * presets built here and anything else that fills EffectParam.params must follow that same order.
 */
package com.cybefen.android.photoeditor.effect;

import android.content.Context;
import android.graphics.Bitmap;

import com.cybefen.android.photoeditor.R;
import com.cybefen.android.photoeditor.effect.ui.EditBrightness;
import com.cybefen.android.photoeditor.effect.ui.EditFrameBlackVignette;
import com.cybefen.android.photoeditor.effect.ui.EditFrameDropshadow;
import com.cybefen.android.photoeditor.effect.ui.EditFrameWhiteVignette1;
import com.cybefen.android.photoeditor.effect.ui.EditFrameWhiteVignette2;
import com.cybefen.android.photoeditor.effect.ui.EditHLS;
import com.cybefen.android.photoeditor.effect.ui.EditLomo;
import com.cybefen.android.photoeditor.effect.ui.EditMonochrome;
import com.cybefen.android.photoeditor.effect.ui.EditSepia;
import com.cybefen.android.photoeditor.effect.ui.EditSoftfocus;
import com.cybefen.android.photoeditor.effect.ui.EditThreshold;
import com.cybefen.android.photoeditor.effect.ui.EffectEditor;

import java.util.ArrayList;
import java.util.List;

public class EffectManager {
	/**
	 * Stored in EffectCategory.category; they also equal each category's index in the list
	 * enumAllEffects returns, since the categories are added in this order.
	 */
	public static final int CATEGORY_COLOR = 0;
	public static final int CATEGORY_SPECIAL = 1;
	public static final int CATEGORY_BORDER = 2;

	/**
	 * Stored in EffectParam.effectId and matched by value in getEffectName, getEffectEditor and
	 * apply; a new id needs a case in all three, otherwise it gets a null name, a null editor, and
	 * apply leaves the bitmap untouched.
	 */
	public static final int EID_BRIGHTNESS = 0;
	public static final int EID_HLS = 1;
	public static final int EID_MONOCHROME = 2;
	public static final int EID_SEPIA = 3;
	public static final int EID_THRESHOLD = 4;
	public static final int EID_SOFTFOCUS = 5;
	public static final int EID_FRAME_DROPSHADOW = 6;
	public static final int EID_FRAME_BLACK_VIGNETTE = 8;
	public static final int EID_FRAME_WHITE_VIGNETTE1 = 9;
	public static final int EID_FRAME_WHITE_VIGNETTE2 = 10;
	public static final int EID_LOMO = 11;

	/**
	 * Builds a fresh list on every call: color, special, then border. Each of the eleven ids
	 * appears exactly once, with the default parameters apply expects for it.
	 */
	public static List<EffectCategory> enumAllEffects(final Context context) {
		final List<EffectCategory> result = new ArrayList<EffectCategory>();

		final EffectCategory categoryColor = new EffectCategory();
		categoryColor.category = CATEGORY_COLOR;
		categoryColor.categoryName = context.getText(
			R.string.category_color);
		result.add(categoryColor);

		{
			final EffectParam param = new EffectParam();
			param.effectId = EID_BRIGHTNESS;
			// In apply's order: params[0] is brightness (-50) and params[1] is contrast (50).
			param.params.add("-50");
			param.params.add("50");
			categoryColor.effects.add(param);
		}

		{
			final EffectParam param = new EffectParam();
			param.effectId = EID_HLS;
			// In apply's order hMove, lMul, sMul: the hue is moved by 50 and the other two are
			// left at 0.
			param.params.add("50");
			param.params.add("0");
			param.params.add("0");
			categoryColor.effects.add(param);
		}

		{
			// Effects without parameters leave params empty, and apply reads nothing for them.
			final EffectParam param = new EffectParam();
			param.effectId = EID_MONOCHROME;
			categoryColor.effects.add(param);
		}

		{
			final EffectParam param = new EffectParam();
			param.effectId = EID_THRESHOLD;
			// Threshold level 128.
			param.params.add("128");
			categoryColor.effects.add(param);
		}

		final EffectCategory categorySpecial = new EffectCategory();
		categorySpecial.category = CATEGORY_SPECIAL;
		categorySpecial.categoryName = context.getText(
			R.string.category_special);
		result.add(categorySpecial);

		{
			final EffectParam param = new EffectParam();
			param.effectId = EID_SEPIA;
			categorySpecial.effects.add(param);
		}

		{
			final EffectParam param = new EffectParam();
			param.effectId = EID_SOFTFOCUS;
			// Blur size 2, passed straight to Effect.softfocus.
			param.params.add("2");
			categorySpecial.effects.add(param);
		}

		{
			final EffectParam param = new EffectParam();
			param.effectId = EID_LOMO;
			categorySpecial.effects.add(param);
		}

		final EffectCategory categoryBorder = new EffectCategory();
		categoryBorder.category = CATEGORY_BORDER;
		categoryBorder.categoryName = context.getText(
			R.string.category_border);
		result.add(categoryBorder);

		{
			final EffectParam param = new EffectParam();
			param.effectId = EID_FRAME_DROPSHADOW;
			// Percent of bitmap width; a 1000 px wide bitmap gets shadowSize 1000*5/100 = 50 in
			// FrameDropshadow.
			param.params.add("5");
			categoryBorder.effects.add(param);
		}

		{
			final EffectParam param = new EffectParam();
			param.effectId = EID_FRAME_BLACK_VIGNETTE;
			// Used as Paint alpha on the 0 to 255 scale, so 128 draws the vignette at about half
			// strength.
			param.params.add("128");
			categoryBorder.effects.add(param);
		}

		{
			final EffectParam param = new EffectParam();
			param.effectId = EID_FRAME_WHITE_VIGNETTE1;
			// Border thickness as a percent of width; an 800 px wide bitmap gets an 80 px border.
			param.params.add("10");
			categoryBorder.effects.add(param);
		}

		{
			final EffectParam param = new EffectParam();
			param.effectId = EID_FRAME_WHITE_VIGNETTE2;
			// Number of pixels trimmed from each side of the source drawable before it is
			// stretched over the bitmap.
			param.params.add("50");
			categoryBorder.effects.add(param);
		}

		return result;
	}

	/**
	 * Returns null for any id without a case, so callers must handle null.
	 */
	public static CharSequence getEffectName(
		final Context context,
		final int effectId)
	{
		switch (effectId) {
		case EID_BRIGHTNESS:
			return context.getText(R.string.effect_brightness);
		case EID_HLS:
			return context.getText(R.string.effect_hls);
		case EID_MONOCHROME:
			return context.getText(R.string.effect_monochrome);
		case EID_SEPIA:
			return context.getText(R.string.effect_sepia);
		case EID_THRESHOLD:
			return context.getText(R.string.effect_threshold);
		case EID_SOFTFOCUS:
			return context.getText(R.string.effect_softfocus);
		case EID_FRAME_DROPSHADOW:
			return context.getText(R.string.effect_frame_dropshadow);
		case EID_FRAME_BLACK_VIGNETTE:
			return context.getText(R.string.effect_frame_black_vignette);
		case EID_FRAME_WHITE_VIGNETTE1:
			return context.getText(R.string.effect_frame_white_vignette1);
		case EID_FRAME_WHITE_VIGNETTE2:
			return context.getText(R.string.effect_frame_white_vignette2);
		case EID_LOMO:
			return context.getText(R.string.effect_lomo);
		default:
			return null;
		}
	}

	/**
	 * Creates a new editor on each call, or returns null for an unknown id.
	 */
	public static EffectEditor getEffectEditor(final int effectId) {
		switch (effectId) {
		case EID_BRIGHTNESS:
			return new EditBrightness();
		case EID_HLS:
			return new EditHLS();
		case EID_MONOCHROME:
			return new EditMonochrome();
		case EID_SEPIA:
			return new EditSepia();
		case EID_THRESHOLD:
			return new EditThreshold();
		case EID_SOFTFOCUS:
			return new EditSoftfocus();
		case EID_FRAME_DROPSHADOW:
			return new EditFrameDropshadow();
		case EID_FRAME_BLACK_VIGNETTE:
			return new EditFrameBlackVignette();
		case EID_FRAME_WHITE_VIGNETTE1:
			return new EditFrameWhiteVignette1();
		case EID_FRAME_WHITE_VIGNETTE2:
			return new EditFrameWhiteVignette2();
		case EID_LOMO:
			return new EditLomo();
		default:
			return null;
		}
	}

	/**
	 * Changes the bitmap in place, and the frame effects draw on it through a Canvas, which needs
	 * a mutable bitmap. Integer.parseInt throws NumberFormatException on a non-numeric string, and
	 * a params list shorter than the id needs throws IndexOutOfBoundsException. An unknown id
	 * matches no case and does nothing.
	 */
	public static void apply(
		final Context context,
		final Bitmap bitmap,
		final EffectParam param)
	{
		switch (param.effectId) {
		case EID_BRIGHTNESS:
			Effect.brightnessAndContrast(bitmap,
				Integer.parseInt(param.params.get(0)),
				Integer.parseInt(param.params.get(1)));
			break;
		case EID_HLS:
			Effect.hls(bitmap,
				Integer.parseInt(param.params.get(0)),
				Integer.parseInt(param.params.get(1)),
				Integer.parseInt(param.params.get(2)));
			break;
		case EID_MONOCHROME:
			Effect.monochrome(bitmap);
			break;
		case EID_SEPIA:
			Effect.sepia(bitmap);
			break;
		case EID_THRESHOLD:
			Effect.threshold(bitmap, Integer.parseInt(param.params.get(0)));
			break;
		case EID_SOFTFOCUS:
			Effect.softfocus(bitmap, Integer.parseInt(param.params.get(0)));
			break;
		case EID_FRAME_DROPSHADOW:
			Effect.frameDropshadow(
				context, bitmap, Integer.parseInt(param.params.get(0)));
			break;
		case EID_FRAME_BLACK_VIGNETTE:
			Effect.frameBlackVignette(
				context, bitmap, Integer.parseInt(param.params.get(0)));
			break;
		case EID_FRAME_WHITE_VIGNETTE1:
			Effect.frameWhiteVignette1(
				context, bitmap, Integer.parseInt(param.params.get(0)));
			break;
		case EID_FRAME_WHITE_VIGNETTE2:
			Effect.frameWhiteVignette2(
				context, bitmap, Integer.parseInt(param.params.get(0)));
			break;
		case EID_LOMO:
			Effect.lomo(bitmap);
			break;
		}
	}
}
