/*
 * Holds one category id, its display name and the effect presets listed under it.
 */
package com.cybefen.android.photoeditor.effect;

import java.util.ArrayList;
import java.util.List;

public class EffectCategory {
	public int category = -1;
	public CharSequence categoryName;
	public List<EffectParam> effects = new ArrayList<EffectParam>();
}
