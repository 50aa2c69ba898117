/*
 * Edits a brightness effect with the first two seek bars of the shared standard layout and hides
 * the third. setEffect must run before initActivity, because initActivity reads the stored
 * parameters to place the sliders. When a drag ends, each slider writes its value back into that
 * same EffectParam and tells the activity. Parameters are kept as decimal strings: index 0 is
 * brightness and index 1 is contrast.
 */
package com.cybefen.android.photoeditor.effect.ui;

import android.view.View;

import com.cybefen.android.photoeditor.R;
import com.cybefen.android.photoeditor.effect.EffectManager;
import com.cybefen.android.photoeditor.effect.EffectParam;
import com.cybefen.android.photoeditor.ui.activity.EffectEditActivity;
import com.cybefen.android.photoeditor.ui.view.EffectParamSeekBarView;

public class EditBrightness implements EffectEditor  {
    private EffectParam effect;
    private EffectParamSeekBarView brightnessView;
    private EffectParamSeekBarView contrastView;
    private EffectEditActivity activity;

    @Override
    public void setEffect(EffectParam effect) {
        // With no effect given, a new one starts at zero brightness and zero contrast, the centre
        // of the -127..127 scale both sliders use.
        if (effect == null) {
            this.effect = new EffectParam();
            this.effect.effectId = EffectManager.EID_BRIGHTNESS;
            this.effect.params.add("0");
            this.effect.params.add("0");
        } else {
            this.effect = effect;
        }
    }

    private EffectParamSeekBarView.OnStopTrackingTouchListener onBrightnessStopTrackingTouchListener = new EffectParamSeekBarView.OnStopTrackingTouchListener() {
        @Override
        public void onStopTrackingTouch() {
            // Overwrites slot 0 with the slider value as text, then lets the activity react;
            // getEffect hands back this same object.
            effect.params.set(0, String.valueOf(brightnessView.getValue()));
            activity.changedEffectParameter();
        }
    };

    private EffectParamSeekBarView.OnStopTrackingTouchListener onContrastStopTrackingTouchListener = new EffectParamSeekBarView.OnStopTrackingTouchListener() {
        @Override
        public void onStopTrackingTouch() {
            effect.params.set(1, String.valueOf(contrastView.getValue()));
            activity.changedEffectParameter();
        }
    };

    @Override
    public void initActivity(EffectEditActivity activity) {
        // Kept for the listeners, which can only fire after they are registered below.
        this.activity = activity;

        activity.findViewById(R.id.effectSeekBar3).setVisibility(View.GONE);
        brightnessView = (EffectParamSeekBarView) activity.findViewById(R.id.effectSeekBar1);
        contrastView = (EffectParamSeekBarView) activity.findViewById(R.id.effectSeekBar2);

        brightnessView.setCaption(activity.getText(R.string.brightness));
        contrastView.setCaption(activity.getText(R.string.contrast));

        brightnessView.setScale(-127, 127);
        contrastView.setScale(-127, 127);

        brightnessView.setOnStopTrackingTouchListener(onBrightnessStopTrackingTouchListener);
        contrastView.setOnStopTrackingTouchListener(onContrastStopTrackingTouchListener);

        // A passed-in effect must already hold two integer strings, or parseInt or the index
        // lookup fails here.
        brightnessView.setValue(Integer.parseInt(effect.params.get(0)));
        contrastView.setValue(Integer.parseInt(effect.params.get(1)));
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
