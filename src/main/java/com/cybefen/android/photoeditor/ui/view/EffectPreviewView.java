/*
 * Shows an effect preview: a resized base image built for the current view size and a mutable copy
 * of it with one effect applied. onSizeChanged tells a listener once a non-zero size is known,
 * createBeforeImage then builds the base image, and createAfterPreview makes the copy that onDraw
 * paints centred. Neither create method invalidates the view itself.
 */
package com.cybefen.android.photoeditor.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.cybefen.android.photoeditor.effect.EffectManager;
import com.cybefen.android.photoeditor.effect.EffectParam;
import com.cybefen.android.photoeditor.model.PictureInfo;

import java.util.List;

public class EffectPreviewView extends View {
    private static final int MARGIN = 10;
    private int width;
    private int height;
    private int imageLeft;
    private int imageTop;
    private Bitmap bitmapBefore;
    private Bitmap bitmapAfter;
    private OnSizeChangedListener onSizeChangedListener;

    public interface OnSizeChangedListener {
        void onSizeChanged();
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        onSizeChangedListener = listener;
    }

    public EffectPreviewView(Context context) {
        this(context, null);
    }

    public EffectPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldw, int oldh) {
        super.onSizeChanged(newWidth, newHeight, oldw, oldh);
        width = newWidth;
        height = newHeight;
        // A zero width means the view has not been laid out, and createBeforeImage would return
        // early.
        if (width != 0 && onSizeChangedListener != null) {
            onSizeChangedListener.onSizeChanged();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmapAfter == null) {
            return;
        }

        canvas.drawBitmap(bitmapAfter, imageLeft, imageTop, null);
    }

    public void createBeforeImage(PictureInfo pictureInfo, List<EffectParam> params) {
        if (width == 0) {
            return;
        }

        if (pictureInfo == null) {
            return;
        }

        if (bitmapBefore != null) {
            bitmapBefore.recycle();
        }
        bitmapBefore = null;

        // Fits the resized picture inside the view minus MARGIN; e.g. 1000x800 with a 4000x3000
        // resize gives 980x735.
        int drawWidth = width - MARGIN * 2;
        int drawHeight = drawWidth * pictureInfo.getResizeHeight() / pictureInfo.getResizeWidth();
        if (drawHeight > height - MARGIN * 2) {
            drawHeight = height - MARGIN * 2;
            drawWidth = drawHeight * pictureInfo.getResizeWidth() / pictureInfo.getResizeHeight();
        }
        // The longer drawn side is passed first and the shorter second, whatever the image's
        // orientation.
        bitmapBefore = pictureInfo.createResizedImage(
                getContext(),
                Math.max(drawWidth, drawHeight),
                Math.min(drawWidth, drawHeight),
                params);

        // The offsets centre the drawn size; e.g. (1000-980)/2=10 and (800-735)/2=32.
        imageLeft = (width - drawWidth) / 2;
        imageTop = (height - drawHeight) / 2;
    }

    public void createAfterPreview(EffectParam effectParam) {
        if (bitmapAfter != null) {
            bitmapAfter.recycle();
        }
        // Each preview starts from a fresh mutable copy, so bitmapBefore is never altered and many
        // parameter sets can be tried on it; a null effectParam shows the copy unchanged.
        bitmapAfter = bitmapBefore.copy(bitmapBefore.getConfig(), true);
        if (effectParam != null) {
            EffectManager.apply(getContext(), bitmapAfter, effectParam);
        }
    }
}
