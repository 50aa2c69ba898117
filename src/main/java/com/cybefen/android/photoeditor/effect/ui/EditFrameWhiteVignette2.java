/*
 * Edits the strength of the second white vignette frame with seek bar 1 of the standard layout and
 * hides bars 2 and 3. initActivity depends on setEffect having run, since it parses params[0] to
 * position the slider. Each release writes the slider value back into the shared EffectParam as
 * text and calls changedEffectParameter, so getEffect reflects the last released value.
 */
package com.cybefen.android.photoeditor.effect.ui;

import android.view.View;

import com.cybefen.android.photoeditor.R;
import com.cybefen.android.photoeditor.effect.EffectManager;
import com.cybefen.android.photoeditor.effect.EffectParam;
import com.cybefen.android.photoeditor.ui.activity.EffectEditActivity;
import com.cybefen.android.photoeditor.ui.view.EffectParamSeekBarView;

public class EditFrameWhiteVignette2 implements EffectEditor  {
    private EffectParam effect;
    private EffectParamSeekBarView strengthView;
    private EffectEditActivity activity;

    @Override
    public void setEffect(EffectParam effect) {
        // Without an incoming effect the strength defaults to 50, inside the 1..70 range used
        // below.
        if (effect == null) {
            this.effect = new EffectParam();
            this.effect.effectId = EffectManager.EID_FRAME_WHITE_VIGNETTE2;
            this.effect.params.add("50");
        } else {
            this.effect = effect;
        }
    }

    private EffectParamSeekBarView.OnStopTrackingTouchListener onStrengthStopTrackingTouchListener = new EffectParamSeekBarView.OnStopTrackingTouchListener() {
        @Override
        public void onStopTrackingTouch() {
            // Writes slot 0 in place, so the parameter list keeps its length.
            effect.params.set(0, String.valueOf(strengthView.getValue()));
            activity.changedEffectParameter();
        }
    };

    @Override
    public void initActivity(EffectEditActivity activity) {
        this.activity = activity;

        activity.findViewById(R.id.effectSeekBar3).setVisibility(View.GONE);
        activity.findViewById(R.id.effectSeekBar2).setVisibility(View.GONE);
        strengthView = (EffectParamSeekBarView) activity.findViewById(R.id.effectSeekBar1);

        strengthView.setCaption(activity.getText(R.string.effect_frame_white_vignette2));
        strengthView.setScale(1,70);
        strengthView.setOnStopTrackingTouchListener(onStrengthStopTrackingTouchListener);
        // A passed-in effect must hold an integer string at index 0 for this parse to succeed.
        strengthView.setValue(Integer.parseInt(effect.params.get(0)));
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
