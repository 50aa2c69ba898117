package com.cybefen.android.photoeditor.effect.ui;

/**
 * This class has no members and does not implement EffectEditor.
 */
public class EditRetro  {
}
