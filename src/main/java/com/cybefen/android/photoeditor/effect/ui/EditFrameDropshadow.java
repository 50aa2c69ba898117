/*
 * Edits the drop-shadow frame width with the first seek bar of the standard layout and hides the
 * other two bars. initActivity reads params[0] to place the slider, so setEffect has to come
 * first. On each release the listener stores the new width as a decimal string in the shared
 * EffectParam and calls changedEffectParameter on the activity that initActivity saved.
 */
package com.cybefen.android.photoeditor.effect.ui;

import android.view.View;

import com.cybefen.android.photoeditor.R;
import com.cybefen.android.photoeditor.effect.EffectManager;
import com.cybefen.android.photoeditor.effect.EffectParam;
import com.cybefen.android.photoeditor.ui.activity.EffectEditActivity;
import com.cybefen.android.photoeditor.ui.view.EffectParamSeekBarView;

public class EditFrameDropshadow implements EffectEditor  {
    private EffectParam effect;
    private EffectParamSeekBarView widthView;
    private EffectEditActivity activity;

    @Override
    public void setEffect(EffectParam effect) {
        // With no effect given, the width defaults to 5, inside the 1..20 range the slider is
        // given below.
        if (effect == null) {
            this.effect = new EffectParam();
            this.effect.effectId = EffectManager.EID_FRAME_DROPSHADOW;
            this.effect.params.add("5");
        } else {
            this.effect = effect;
        }
    }

    private EffectParamSeekBarView.OnStopTrackingTouchListener onWidthStopTrackingTouchListener = new EffectParamSeekBarView.OnStopTrackingTouchListener() {
        @Override
        public void onStopTrackingTouch() {
            // Only slot 0 is used; set keeps a single width entry rather than adding a new one.
            effect.params.set(0, String.valueOf(widthView.getValue()));
            activity.changedEffectParameter();
        }
    };

    @Override
    public void initActivity(EffectEditActivity activity) {
        this.activity = activity;

        activity.findViewById(R.id.effectSeekBar2).setVisibility(View.GONE);
        activity.findViewById(R.id.effectSeekBar3).setVisibility(View.GONE);
        widthView = (EffectParamSeekBarView) activity.findViewById(R.id.effectSeekBar1);

        widthView.setCaption(activity.getText(R.string.effect_frame_dropshadow_width));
        widthView.setScale(1,20);
        widthView.setOnStopTrackingTouchListener(onWidthStopTrackingTouchListener);
        // A passed-in effect must carry an integer string at index 0, or parseInt throws.
        widthView.setValue(Integer.parseInt(effect.params.get(0)));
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
