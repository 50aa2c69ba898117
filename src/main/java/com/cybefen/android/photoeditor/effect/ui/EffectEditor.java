/*
 * Contract for effect editors: take an EffectParam, configure an activity's controls, return the
 * effect and layout.
 */
package com.cybefen.android.photoeditor.effect.ui;

import com.cybefen.android.photoeditor.effect.EffectParam;
import com.cybefen.android.photoeditor.ui.activity.EffectEditActivity;

public interface EffectEditor {
    void setEffect(EffectParam effect);
    void initActivity(EffectEditActivity activity);
    EffectParam getEffect();
    int getLayout();
}
