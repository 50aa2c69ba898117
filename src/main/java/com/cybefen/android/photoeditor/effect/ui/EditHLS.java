/*
 * Edits hue, lightness and saturation with all three seek bars of the standard layout, so no bar
 * is hidden. setEffect must come first, because initActivity parses params 0, 1 and 2 to place the
 * sliders. Each slider's release listener rewrites only its own slot, as a decimal string, in the
 * shared EffectParam. It then calls changedEffectParameter on the activity, so getEffect returns
 * the values as of the last release.
 */
package com.cybefen.android.photoeditor.effect.ui;

import com.cybefen.android.photoeditor.R;
import com.cybefen.android.photoeditor.effect.EffectManager;
import com.cybefen.android.photoeditor.effect.EffectParam;
import com.cybefen.android.photoeditor.ui.activity.EffectEditActivity;
import com.cybefen.android.photoeditor.ui.view.EffectParamSeekBarView;

public class EditHLS implements EffectEditor  {
    private EffectParam effect;
    private EffectParamSeekBarView hView;
    private EffectParamSeekBarView lView;
    private EffectParamSeekBarView sView;
    private EffectEditActivity activity;

    @Override
    public void setEffect(EffectParam effect) {
        // A new effect gets three zeros, the centre of each scale: hue in -180..180, lightness and
        // saturation in -100..100.
        if (effect == null) {
            this.effect = new EffectParam();
            this.effect.effectId = EffectManager.EID_HLS;
            this.effect.params.add("0");
            this.effect.params.add("0");
            this.effect.params.add("0");
        } else {
            this.effect = effect;
        }
    }

    private EffectParamSeekBarView.OnStopTrackingTouchListener onHStopTrackingTouchListener = new EffectParamSeekBarView.OnStopTrackingTouchListener() {
        @Override
        public void onStopTrackingTouch() {
            // Slot 0 holds hue; the two listeners below write lightness to slot 1 and saturation
            // to slot 2.
            effect.params.set(0, String.valueOf(hView.getValue()));
            activity.changedEffectParameter();
        }
    };

    private EffectParamSeekBarView.OnStopTrackingTouchListener onLStopTrackingTouchListener = new EffectParamSeekBarView.OnStopTrackingTouchListener() {
        @Override
        public void onStopTrackingTouch() {
            effect.params.set(1, String.valueOf(lView.getValue()));
            activity.changedEffectParameter();
        }
    };

    private EffectParamSeekBarView.OnStopTrackingTouchListener onSStopTrackingTouchListener = new EffectParamSeekBarView.OnStopTrackingTouchListener() {
        @Override
        public void onStopTrackingTouch() {
            effect.params.set(2, String.valueOf(sView.getValue()));
            activity.changedEffectParameter();
        }
    };

    @Override
    public void initActivity(EffectEditActivity activity) {
        // Saved for the listeners, which can only fire once they are registered further down.
        this.activity = activity;

        // Unlike the one- and two-slider editors, all three bars stay visible here.
        hView = (EffectParamSeekBarView) activity.findViewById(R.id.effectSeekBar1);
        lView = (EffectParamSeekBarView) activity.findViewById(R.id.effectSeekBar2);
        sView = (EffectParamSeekBarView) activity.findViewById(R.id.effectSeekBar3);

        hView.setCaption(activity.getText(R.string.hue));
        lView.setCaption(activity.getText(R.string.lightness));
        sView.setCaption(activity.getText(R.string.saturation));

        hView.setScale(-180, 180);
        lView.setScale(-100, 100);
        sView.setScale(-100, 100);

        hView.setOnStopTrackingTouchListener(onHStopTrackingTouchListener);
        lView.setOnStopTrackingTouchListener(onLStopTrackingTouchListener);
        sView.setOnStopTrackingTouchListener(onSStopTrackingTouchListener);

        // A passed-in effect must hold three integer strings, or parseInt or the index lookup
        // fails.
        hView.setValue(Integer.parseInt(effect.params.get(0)));
        lView.setValue(Integer.parseInt(effect.params.get(1)));
        sView.setValue(Integer.parseInt(effect.params.get(2)));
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
