/*
 * Builds one table row holding a caption, a stretching seek bar and a numeric value label, and
 * maps the bar's zero-based progress to a caller range through min. setScale sets the range and
 * setValue the position. The label follows every progress change, and the stop-tracking listener
 * is told only when a drag ends on a different value than before.
 */
package com.cybefen.android.photoeditor.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

public class EffectParamSeekBarView extends TableRow {
    private TextView caption;
    private SeekBar seekBar;
    private TextView value;
    private int min;
    /**
     * Progress at the last setValue or drag end; it starts at -1, so the first drag end notifies
     * even if nothing moved unless setValue ran first.
     */
    private int prevProgress = -1;
    private OnStopTrackingTouchListener onStopTrackingTouchListener;
    private OnProgressChangedListener onProgressChangedListener;

    public EffectParamSeekBarView(Context context) {
        super(context);
    }

    public EffectParamSeekBarView(Context context, AttributeSet attr) {
        super(context, attr);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(0, 0, 0, dp2px(20));

        caption = new TextView(context);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
        layoutParams.width = LayoutParams.WRAP_CONTENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        caption.setLayoutParams(layoutParams);
        // Reads an unnamespaced caption attribute straight from the XML attribute set.
        caption.setText(attr.getAttributeValue(null, "caption"));
        caption.setGravity(Gravity.RIGHT);
        caption.setPadding(dp2px(10), 0, dp2px(6), 0);
        addView(caption);

        seekBar = new SeekBar(context);
        layoutParams = new LayoutParams();
        layoutParams.width = LayoutParams.FILL_PARENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.weight = 1;
        seekBar.setLayoutParams(layoutParams);
        addView(seekBar);

        value = new TextView(context);
        layoutParams = new TableRow.LayoutParams();
        layoutParams.width = dp2px(45);
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        value.setLayoutParams(layoutParams);
        value.setText("-999");
        value.setPadding(dp2px(6), 0, 0, 0);
        addView(value);

        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    private int dp2px(float fValue ) {
        // Converts dp to pixels by display density, truncating; e.g. 20 dp at density 1.5 gives 30
        // px.
        return (int)(fValue * getContext().getResources().getDisplayMetrics().density);
    }

    public void setOnStopTrackingTouchListener(OnStopTrackingTouchListener listener) {
        onStopTrackingTouchListener = listener;
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        onProgressChangedListener = listener;
    }

    public void setCaption(CharSequence text) {
        caption.setText(text);
    }

    /**
     * The bar runs 0..max-min and min is added back on read; e.g. setScale(-100, 100) gives a bar
     * max of 200.
     */
    public void setScale(int min, int max) {
        this.min = min;
        seekBar.setMax(max - min);
    }

    public void setValue(int v) {
        // With min -100, setValue(0) puts the bar at 100; prevProgress is updated so the next drag
        // end only notifies on a real change.
        seekBar.setProgress(v - min);
        value.setText(String.format("%d", v));
        prevProgress =  seekBar.getProgress();
    }

    public int getValue() {
        return seekBar.getProgress() + min;
    }

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (  prevProgress !=  seekBar.getProgress() && onStopTrackingTouchListener != null) {
                onStopTrackingTouchListener.onStopTrackingTouch();
            }
            prevProgress =  seekBar.getProgress();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Runs for programmatic changes as well as drags, since fromUser is not checked, so
            // setValue also triggers the progress listener.
            value.setText(String.format("%d", progress + min));
            if (onProgressChangedListener != null) {
                onProgressChangedListener.onProgressChanged();
            }
        }
    };

    public interface OnStopTrackingTouchListener {
        void onStopTrackingTouch();
    }

    public interface OnProgressChangedListener {
        void onProgressChanged();
    }
}
