/*
 * Edits a threshold level with the first seek bar of the standard layout and hides bars 2 and 3.
 * initActivity parses params[0] to place the slider, so setEffect must be called first. After each
 * drag ends, the listener stores the value as a decimal string in the shared EffectParam and
 * notifies the activity, which can then read it through getEffect.
 */
package com.cybefen.android.photoeditor.effect.ui;

import android.view.View;

import com.cybefen.android.photoeditor.R;
import com.cybefen.android.photoeditor.effect.EffectManager;
import com.cybefen.android.photoeditor.effect.EffectParam;
import com.cybefen.android.photoeditor.ui.activity.EffectEditActivity;
import com.cybefen.android.photoeditor.ui.view.EffectParamSeekBarView;

public class EditThreshold implements EffectEditor  {
    private EffectParam effect;
    private EffectParamSeekBarView thresholdView;
    private EffectEditActivity activity;

    @Override
    public void setEffect(EffectParam effect) {
        // A fresh effect uses threshold 128, near the middle of the 0..255 scale set below.
        if (effect == null) {
            this.effect = new EffectParam();
            this.effect.effectId = EffectManager.EID_THRESHOLD;
            this.effect.params.add("128");
        } else {
            this.effect = effect;
        }
    }

    private EffectParamSeekBarView.OnStopTrackingTouchListener onThresholdStopTrackingTouchListener = new EffectParamSeekBarView.OnStopTrackingTouchListener() {
        @Override
        public void onStopTrackingTouch() {
            // Overwrites slot 0 instead of adding, keeping a single threshold entry.
            effect.params.set(0, String.valueOf(thresholdView.getValue()));
            activity.changedEffectParameter();
        }
    };

    @Override
    public void initActivity(EffectEditActivity activity) {
        this.activity = activity;

        activity.findViewById(R.id.effectSeekBar3).setVisibility(View.GONE);
        activity.findViewById(R.id.effectSeekBar2).setVisibility(View.GONE);
        thresholdView = (EffectParamSeekBarView) activity.findViewById(R.id.effectSeekBar1);

        thresholdView.setCaption(activity.getText(R.string.threshold));
        thresholdView.setScale(0, 255);
        thresholdView.setOnStopTrackingTouchListener(onThresholdStopTrackingTouchListener);
        // Requires an integer string at index 0 of any passed-in effect.
        thresholdView.setValue(Integer.parseInt(effect.params.get(0)));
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
