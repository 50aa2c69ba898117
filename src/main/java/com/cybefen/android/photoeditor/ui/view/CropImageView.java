/*
 * Shows a photo scaled and rotated to fit the view, darkens everything outside an adjustable crop
 * rectangle, and lets the user drag or resize that rectangle by touch. show loads the picture's
 * rotation, ratio and trim rectangle, and onSizeChanged supplies the view size; each of them runs
 * createImage and then initCropRect, which does nothing until both have run. The crop lives in
 * screen coordinates in screenCropRect while editing. getScreenX/Y and getImageX/Y convert between
 * screen and original-image pixels for each rotation. getTrimRect converts the crop back to
 * original pixels for the caller.
 */
package com.cybefen.android.photoeditor.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cybefen.android.photoeditor.model.AspectRatio;
import com.cybefen.android.photoeditor.model.PictureInfo;
import com.cybefen.android.photoeditor.util.Log;

public class CropImageView extends View {
    private final static int MARGIN = 10;
    private final static int GRAB_THRETHOLD = 20;
    private final static int MIN_SIZE = 30;

    private enum GrabType {
        NONE,
        MOVE,
        TOP,
        LEFT,
        RIGHT,
        BOTTOM
    }

    private GrabType grabType = GrabType.NONE;
    private float grabX;
    private float grabY;
    /**
     * Copy of screenCropRect taken on ACTION_DOWN; each ACTION_MOVE rebuilds the crop from this
     * copy plus the total finger offset, so small deltas never accumulate drift.
     */
    private RectF beforeTrimRect;

    private PictureInfo pictureInfo;
    private Bitmap bitmap;
    /**
     * Screen bounds of the drawn, already rotated bitmap, centred in the view; every coordinate
     * conversion is relative to it.
     */
    private RectF screenImageRect;
    /**
     * Crop in original-image pixels, taken from the picture on show and read only when the screen
     * crop is rebuilt.
     */
    private Rect trimRect;
    private RectF screenCropRect;
    private Paint shadowPaint;
    private Paint borderPaint;
    private int width;
    private int height;
    /**
     * Pixel size of the unrotated original, set by createImage; the conversions divide by these,
     * so they are only valid after a picture has been loaded.
     */
    private int originalWidth;
    private int originalHeight;
    private int aspectRatioX;
    private int aspectRatioY;
    /**
     * Ratio id passed to AspectRatio.getAspectRatio; aspectRatioX and aspectRatioY hold the Point
     * it returns.
     */
    private int aspectRatio;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(onTouchListener);
        pictureInfo = null;
        bitmap = null;
        width = 0;
        height = 0;
        screenImageRect = new RectF(0,0,0,0);
        screenCropRect = new RectF(0,0,0,0);
        shadowPaint = new Paint();
        shadowPaint.setColor(0x80000000);
        shadowPaint.setStyle(Paint.Style.FILL);
        borderPaint = new Paint();
        borderPaint.setColor(0xffffa600);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(5);
    }

    public void show(PictureInfo pictureInfo) {
        this.pictureInfo = pictureInfo;

        aspectRatio = pictureInfo.getTrimAspectRatio();
        Point point = AspectRatio.getAspectRatio(aspectRatio);
        aspectRatioX = point.x;
        aspectRatioY = point.y;

        // Copied so later edits to trimRect do not touch the Rect that pictureInfo returned.
        trimRect = new Rect(pictureInfo.getTrimRect());

        // createImage must run first, since initCropRect needs the bitmap and originalWidth and
        // originalHeight.
        createImage();
        initCropRect();
        invalidate();
    }

    //アスペクト比が変更されたときに呼ばれる
    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        Point ratio = AspectRatio.getAspectRatio(aspectRatio);
        aspectRatioX = ratio.x;
        aspectRatioY = ratio.y;

        // Fits the largest rectangle of the new ratio inside the displayed image and centres it,
        // discarding the previous crop; e.g. a 980x735 image with 1:1 gives sw=980, sh=980>735, so
        // sh=735, sw=735, and left=10+(980-735)/2=132.5 when the image starts at 10.
        float w = screenImageRect.width();
        float h = screenImageRect.height();
        float sw;
        float sh;

        // An x of -1 from getAspectRatio selects the whole image rather than a ratio.
        if (aspectRatioX == -1) {
            sw = w;
            sh = h;
        }
        else {
            sw = w;
            sh =  sw * aspectRatioY / aspectRatioX;
            if (sh > h) {
                sh = h;
                sw =  sh * aspectRatioX / aspectRatioY;
            }
        }

        float left = screenImageRect.left + (w - sw) / 2;
        float top = screenImageRect.top + (h - sh) / 2;
        screenCropRect.set(left, top, left + sw, top + sh);

        invalidate();
    }

    public Rect getTrimRect() {
        //rectを作成
        int trimX1 = getImageX(screenCropRect.left, screenCropRect.top);
        int trimY1 = getImageY(screenCropRect.left, screenCropRect.top);
        int trimX2 = getImageX(screenCropRect.right, screenCropRect.bottom);
        int trimY2 = getImageY(screenCropRect.right, screenCropRect.bottom);

        // Float rounding at the image edge can step one pixel outside, so each value is clamped to
        // 0..size; the right and bottom edges may reach originalWidth and originalHeight.
        if (trimX1 < 0) {
            trimX1 = 0;
        }
        if (trimX2 < 0) {
            trimX2 = 0;
        }
        if (trimY1 < 0) {
            trimY1 = 0;
        }
        if (trimY2 < 0) {
            trimY2 = 0;
        }
        if (trimX1 > originalWidth) {
            trimX1 = originalWidth;
        }
        if (trimX2 > originalWidth) {
            trimX2 = originalWidth;
        }
        if (trimY1 > originalHeight) {
            trimY1 = originalHeight;
        }
        if (trimY2 > originalHeight) {
            trimY2 = originalHeight;
        }

        // min and max put the corners back in order, because a 90, 180 or other rotation swaps
        // which image corner the screen top-left maps to.
        return new Rect(
                Math.min(trimX1, trimX2),
                Math.min(trimY1, trimY2),
                Math.max(trimX1, trimX2),
                Math.max(trimY1, trimY2)
        );
    }

    public int getTrimAspectRatio() {
        return aspectRatio;
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldw, int oldh) {
        super.onSizeChanged(newWidth, newHeight, oldw, oldh);
        width = newWidth;
        height = newHeight;
        createImage();
        initCropRect();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }

        // The shadow is drawn over the image with the crop area clipped out, so only the outside
        // is darkened; save and restore keep that clip from cutting off the border drawn
        // afterwards.
        canvas.drawBitmap(bitmap, screenImageRect.left, screenImageRect.top, null);
        canvas.save();
        canvas.clipRect(screenCropRect, Region.Op.DIFFERENCE);
        canvas.drawRect(screenImageRect, shadowPaint);
        canvas.restore();
        canvas.drawRect(screenCropRect, borderPaint);
    }

    private void createImage() {
        // Before the first layout the size is 0, so no bitmap can be sized yet; onSizeChanged
        // calls this again later.
        if (width == 0) {
            return;
        }

        // The previous display bitmap is recycled on every call so a resize or a new picture does
        // not keep two copies alive.
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;

        if (pictureInfo == null) {
            return;
        }

        Bitmap original = pictureInfo.loadOriginal(getContext());
        originalWidth = original.getWidth();
        originalHeight = original.getHeight();
        int rotate = pictureInfo.getRotate();

        // Fits the image into the view minus MARGIN on each side using integer math; e.g. a
        // 1000x800 view and 4000x3000 original at rotation 0 gives 980 wide and 980*3000/4000=735
        // high, which fits under 780.
        int drawWidth;
        int drawHeight;
        if (rotate == 0 || rotate == 180) {
            drawWidth = width - MARGIN * 2;
            drawHeight = drawWidth * originalHeight / originalWidth;
            if (drawHeight > height - MARGIN * 2) {
                drawHeight = height - MARGIN * 2;
                drawWidth = drawHeight * originalWidth / originalHeight;
            }
        }
        else {
            // the bitmap is rotated afterwards, so its width must fit the view height
            drawWidth = height - MARGIN * 2;
            drawHeight = drawWidth * originalHeight / originalWidth;
            if (drawHeight > width - MARGIN * 2) {
                drawHeight = width - MARGIN * 2;
                drawWidth = drawHeight * originalWidth / originalHeight;
            }
        }

        // RGB_565 stores no alpha; the scaled copy is drawn with bitmap filtering so the downscale
        // is smoothed.
        bitmap = Bitmap.createBitmap(drawWidth, drawHeight, Bitmap.Config.RGB_565);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        new Canvas(bitmap).drawBitmap(
                original,
                new Rect(0, 0, originalWidth, originalHeight),
                new Rect(0, 0, drawWidth, drawHeight),
                paint
        );

        if (rotate != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotate);
            // Rotation produces a new bitmap, so the unrotated scaled copy is recycled and
            // replaced.
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, drawWidth, drawHeight, matrix, true);
            bitmap.recycle();
            bitmap =null;
            bitmap = rotated;
        }
        // The full-size original is only needed for scaling and is released here; it is loaded
        // again on every createImage call.
        original.recycle();
    }

    private void initCropRect() {
        // Waits for both a size and a picture; show and onSizeChanged may come in either order.
        if (width == 0 || bitmap == null) {
            return;
        }

        // Centres the rotated bitmap; e.g. width 1000 and bitmap 980 gives left 10.
        float left = (float)(width - bitmap.getWidth()) / 2;
        float top = (float)(height - bitmap.getHeight()) / 2;
        screenImageRect = new RectF(
                left,
                top,
                left + bitmap.getWidth(),
                top + bitmap.getHeight()
        );

        screenCropRect = new RectF();
        float x1 = getScreenX(trimRect.left, trimRect.top);
        float y1 = getScreenY(trimRect.left, trimRect.top);
        float x2 = getScreenX(trimRect.right, trimRect.bottom);
        float y2 = getScreenY(trimRect.right, trimRect.bottom);
        screenCropRect.set(
                Math.min(x1, x2),
                Math.min(y1, y2),
                Math.max(x1, x2),
                Math.max(y1, y2)
        );

        Log.debug("initTrimRect1 : %f, %f, %f, %f", screenImageRect.left, screenImageRect.top, screenImageRect.right, screenImageRect.bottom);
        Log.debug("initTrimRect2 : %f, %f, %f, %f", screenCropRect.left, screenCropRect.top, screenCropRect.right, screenCropRect.bottom);
    }

    /**
     * Maps an original-image point to a screen x; rotation 0 scales x, 90 uses the flipped y, 180
     * the flipped x, and any other rotate value uses y. E.g. rotation 0, original 4000 wide, image
     * 980 wide at left 10: x=2000 gives 2000*980/4000+10=500.
     */
    private float getScreenX(int x, int y) {
        if (pictureInfo.getRotate() == 0) {
            return x * screenImageRect.width() / originalWidth + screenImageRect.left;
        }
        else if (pictureInfo.getRotate() == 90) {
            return (originalHeight - y) * screenImageRect.width() / originalHeight + screenImageRect.left;
        }
        else if (pictureInfo.getRotate() == 180) {
            return (originalWidth - x) * screenImageRect.width() / originalWidth + screenImageRect.left;
        }
        else {
            return y * screenImageRect.width() / originalHeight + screenImageRect.left;
        }
    }

    /**
     * Maps an original-image point to a screen y with the same four cases as getScreenX; at 90 the
     * image's x runs down the screen, at any other non-zero, non-180 value it runs up.
     */
    private float getScreenY(int x, int y) {
        if (pictureInfo.getRotate() == 0) {
            return y * screenImageRect.height() / originalHeight + screenImageRect.top;
        }
        else if (pictureInfo.getRotate() == 90) {
            return x * screenImageRect.height() / originalWidth + screenImageRect.top;
        }
        else if (pictureInfo.getRotate() == 180) {
            return (originalHeight - y) * screenImageRect.height() / originalHeight + screenImageRect.top;
        }
        else {
            return (originalWidth - x) * screenImageRect.height() / originalWidth + screenImageRect.top;
        }
    }

    /**
     * Inverse of getScreenX/getScreenY for the x axis; casting truncates, so a point on the far
     * edge can come out one pixel off, which getTrimRect clamps.
     */
    private int getImageX(float x, float y) {
        float xx = x - screenImageRect.left;
        float yy = y - screenImageRect.top;
        if (pictureInfo.getRotate() == 0) {
            return (int)(xx * originalWidth / screenImageRect.width());
        }
        else if (pictureInfo.getRotate() == 90) {
            return (int)(yy * originalWidth / screenImageRect.height());
        }
        else if (pictureInfo.getRotate() == 180) {
            return (int)((screenImageRect.width() - xx) * originalWidth / screenImageRect.width());
        }
        else {
            return (int)((screenImageRect.height() - yy) * originalWidth / screenImageRect.height());
        }
    }

    /**
     * Inverse for the y axis; at 90 a screen x of 0 inside the image maps to originalHeight and
     * the right edge maps to 0.
     */
    private int getImageY(float x, float y) {
        float xx = x - screenImageRect.left;
        float yy = y - screenImageRect.top;
        if (pictureInfo.getRotate() == 0) {
            return (int)(yy * originalHeight / screenImageRect.height());
        }
        else if (pictureInfo.getRotate() == 90) {
            return (int)((screenImageRect.width() - xx) * originalHeight / screenImageRect.width());
        }
        else if (pictureInfo.getRotate() == 180) {
            return (int)((screenImageRect.height() - yy) * originalHeight / screenImageRect.height());
        }
        else {
            return (int)(xx * originalHeight / screenImageRect.width());
        }
    }

    private OnTouchListener onTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN :
                    float x = event.getX();
                    float y = event.getY();
                    // The hit area is the crop grown by GRAB_THRETHOLD on each side; a touch
                    // outside it grabs nothing and later moves are ignored.
                    if (x > screenCropRect.left - GRAB_THRETHOLD &&
                            x < screenCropRect.right + GRAB_THRETHOLD &&
                            y > screenCropRect.top - GRAB_THRETHOLD &&
                            y < screenCropRect.bottom + GRAB_THRETHOLD) {

                        // Edges are tested left, right, top, bottom, so a corner resolves to the
                        // left or right edge; a crop narrower than two thresholds always grabs
                        // LEFT near either side.
                        if (screenCropRect.left - GRAB_THRETHOLD < x && x < screenCropRect.left + GRAB_THRETHOLD) {
                            grabType = GrabType.LEFT;
                        }
                        else if (screenCropRect.right - GRAB_THRETHOLD < x && x < screenCropRect.right + GRAB_THRETHOLD) {
                            grabType = GrabType.RIGHT;
                        }
                        else if (screenCropRect.top - GRAB_THRETHOLD < y && y < screenCropRect.top + GRAB_THRETHOLD) {
                            grabType = GrabType.TOP;
                        }
                        else if (screenCropRect.bottom - GRAB_THRETHOLD < y && y < screenCropRect.bottom + GRAB_THRETHOLD) {
                            grabType = GrabType.BOTTOM;
                        }
                        else {
                            grabType = GrabType.MOVE;
                        }
                        grabX = x;
                        grabY = y;
                        beforeTrimRect = new RectF(screenCropRect);
                    }
                    else {
                        grabType = GrabType.NONE;
                    }

                    break;

                case MotionEvent.ACTION_MOVE :
                    if (grabType == GrabType.NONE) {
                        return true;
                    }

                    float dx = event.getX() - grabX;
                    float dy = event.getY() - grabY;
                    RectF rect = new RectF(beforeTrimRect);

                    switch (grabType) {
                        case MOVE :
                            // 移動
                            rect.left += dx;
                            rect.top += dy;
                            rect.right += dx;
                            rect.bottom += dy;

                            // Moving keeps the size: any edge pushed past the image shifts the
                            // whole rectangle back inside instead of shrinking it.
                            if (rect.left < screenImageRect.left) {
                                rect.right += screenImageRect.left - rect.left;
                                rect.left = screenImageRect.left;
                            }
                            if (rect.top < screenImageRect.top) {
                                rect.bottom += screenImageRect.top - rect.top;
                                rect.top = screenImageRect.top;
                            }
                            if (rect.right > screenImageRect.right) {
                                rect.left += screenImageRect.right - rect.right;
                                rect.right = screenImageRect.right;
                            }
                            if (rect.bottom > screenImageRect.bottom) {
                                rect.top += screenImageRect.bottom - rect.bottom;
                                rect.bottom = screenImageRect.bottom;
                            }
                            break;

                        case LEFT :
                            rect.left += dx;
                            // FREE is left unconstrained here. For any other ratio the opposite
                            // side is recomputed, with the bottom or right edge staying fixed.
                            if (aspectRatio != AspectRatio.FREE) {
                                // Worked case: ratio 4:3 and a width of 400 after the drag gives a
                                // height of 300, so top becomes bottom - 300.
                                rect.top = rect.bottom - rect.width() * aspectRatioY / aspectRatioX;
                            }
                            break;

                        case RIGHT :
                            rect.right += dx;
                            if (aspectRatio != AspectRatio.FREE) {
                                rect.bottom = rect.top + rect.width() * aspectRatioY / aspectRatioX;
                            }
                            break;

                        case TOP :
                            rect.top += dy;
                            if (aspectRatio != AspectRatio.FREE) {
                                rect.left = rect.right - rect.height() * aspectRatioX / aspectRatioY;
                            }
                            break;

                        case BOTTOM :
                            rect.bottom += dy;
                            if (aspectRatio != AspectRatio.FREE) {
                                rect.right = rect.left + rect.height() * aspectRatioX / aspectRatioY;
                            }
                            break;
                    }

                    // A resized rectangle thinner than MIN_SIZE or reaching outside the image is
                    // dropped, leaving the last accepted crop; since each move starts again from
                    // beforeTrimRect, dragging back makes it valid again.
                    if (rect.right - rect.left > MIN_SIZE && rect.bottom - rect.top > MIN_SIZE) {
                        if (screenImageRect.left <= rect.left && rect.right <= screenImageRect.right &&
                                screenImageRect.top <= rect.top && rect.bottom <= screenImageRect.bottom) {
                            screenCropRect = rect;
                            invalidate();
                        }
                    }

                    break;

                case MotionEvent.ACTION_CANCEL :
                case MotionEvent.ACTION_UP :
                    grabType = GrabType.NONE;
                    break;
            }

            // Returning true for every event, even an ungrabbed down, keeps the following move and
            // up events coming to this listener.
            return true;
        }
    };

}
