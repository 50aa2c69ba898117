/*
 * Monochrome editor with nothing to adjust. A missing effect becomes a new EffectParam carrying
 * just the monochrome id and no parameters, and initActivity hides every seek bar of the standard
 * layout.
 */
package com.cybefen.android.photoeditor.effect.ui;

import android.view.View;

import com.cybefen.android.photoeditor.R;
import com.cybefen.android.photoeditor.effect.EffectManager;
import com.cybefen.android.photoeditor.effect.EffectParam;
import com.cybefen.android.photoeditor.ui.activity.EffectEditActivity;

public class EditMonochrome implements EffectEditor  {
    private EffectParam effect;

    @Override
    public void setEffect(EffectParam effect) {
        if (effect == null) {
            this.effect = new EffectParam();
            this.effect.effectId = EffectManager.EID_MONOCHROME;
        } else {
            this.effect = effect;
        }
    }

    @Override
    public void initActivity(EffectEditActivity activity) {
        // The activity reference is not stored because no control here can report a change back to
        // it.
        activity.findViewById(R.id.effectSeekBar3).setVisibility(View.GONE);
        activity.findViewById(R.id.effectSeekBar2).setVisibility(View.GONE);
        activity.findViewById(R.id.effectSeekBar1).setVisibility(View.GONE);
    }

    @Override
    public EffectParam getEffect() {
        return effect;
    }

    @Override
    public int getLayout() {
        return R.layout.activity_effect_edit_standard;
    }
}
