/*
 * Shows a decoded bitmap through an image matrix that the user drags and pinch-zooms, then
 * animates it back into place after release. onTouch edits the shared Matrix directly and records
 * the last finger movement as speed. setMatrix pushes the matrix to the view and recomputes the
 * derived scale, image bounds, allowed screen bounds and four edge-gap flags. A Runnable posted on
 * a Handler, started by start and stopped by pause, calls redraw every REFRESH ms; redraw uses
 * those flags to close gaps or, when there are none, carries the image on with decaying speed.
 * displayFirst fits the image to the view once both a bitmap and a view size are known.
 */
package com.cybefen.android.photoeditor.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * 原寸のビットマップを表示して、画像をオーバライドして操作します。
 */
public class ZoomImageView extends ImageView implements View.OnTouchListener {
    /** 画面の更新速度 */
    private static final int REFRESH = 20;
    /** スピードを殺す感度 */
    private static final float SPEED_DEC_RATIO = 0.8f;
    /** はみ出た時に戻す1回あたりの移動量の上限 */
    private static final int SUITSUKI_SPEED = 80;
    /** Bitmap */
    private Bitmap bitmap = null;
    /**
     * This Handler is bound to the looper of the thread that constructs the view, and the redraw
     * loop runs there.
     */
    private Handler handler = new Handler();
    private Runnable runnable;
    /** マトリックス */
    private Matrix matrix = new Matrix();
    /** 前回の2点間距離 */
    private float prevDist = 0;
    /** 前回のタッチ位置 */
    private PointF prevPos = new PointF();
    /** 移動速度 */
    private PointF speed = new PointF();

    /** 現在のスケール */
    private float currentScale;
    /** 現在のイメージの左端 */
    private float currentLeft;
    /** 現在のイメージの上端 */
    private float currentTop;
    /** 現在の画像幅 */
    private float currentImageWidth;
    /** 現在の画像高さ */
    private float currentImageHeight;
    private float currentScreenLeft;
    private float currentScreenRight;
    private float currentScreenTop;
    private float currentScreenBottom;
    /** 画像左端のはみ出し後 */
    private boolean currentHamidashiLeft;
    /** はみ出し右 */
    private boolean currentHamidashiRight;
    /** はみ出し上 */
    private boolean currentHamidashiTop;
    /** はみ出し下 */
    private boolean currentHamidashiBottom;
    /** 横幅 */
    private int width = 0;
    /** 長さ */
    private int height = 0;
    /** 最大値 */
    private float maxRatio;
    /** 最小値 */
    private float minRatio;

    /** タッチの状態 */
    private Touch touch = Touch.NONE;

    public ZoomImageView(Context context){
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors chain here, so initView runs whichever constructor is used.
     */
    public ZoomImageView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    /**
     * 初期化を行います。<br>
     * タッチリスナーの追加、runnableの初期化。スケールタイプの設定など。
     * @param context コンテキスト
     * @param attrs アトリビュート
     * @param defStyle スタイル
     */
    private void initView(Context context, AttributeSet attrs, int defStyle){
        // マトリックスで表示
        setScaleType(ScaleType.MATRIX);
        // タッチリスナーの設定
        setOnTouchListener(this);
        // runnableの設定
        runnable = new Runnable() {
            @Override
            public void run(){
                redraw();
                // Reposting after each redraw keeps the loop alive until pause removes the pending
                // callback.
                handler.postDelayed(this, REFRESH);
            }
        };
        // 縮小率の設定
        minRatio = 0.1f;
        // These limits hold only until displayFirst recomputes both from the bitmap and the view
        // size.
        maxRatio = 1.0f;
    }

    /**
     * ビットマップイメージのセット。
     *
     * @param file ファイル名。
     */
    public synchronized void setBitmapFile(String file){
        // 過去のビットマップの削除
        if (bitmap != null) { bitmap.recycle(); }
        // The old bitmap is recycled and detached before decoding. This method holds the same lock
        // as redraw, so a redraw tick cannot run between the recycle and the new bitmap being set.
        bitmap = null;
        setImageBitmap(null);

        // ビットマップの読み込み
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel with no alpha, half the memory of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // decodeFile returns null when the file cannot be decoded; bitmap then stays null, and
        // displayFirst, redraw and onTouch all return early.
        bitmap = BitmapFactory.decodeFile(file, options);

        // ビットマップのセット
        setImageBitmap(bitmap);
        // 最初の表示処理
        displayFirst();
    }

    /**
     * 動き始めます
     */
    public void start() {
        // Removing any pending callback first means that calling start twice still leaves a single
        // loop running.
        pause();
        handler.postDelayed(runnable, REFRESH);
    }

    /**
     * 動きを止めます。
     */
    public void pause() {
        handler.removeCallbacks(runnable);
    }

    /**
     * 再描画を行います。
     */
    private synchronized void redraw() {
        if (bitmap == null) { return; }
        // Redraw is skipped while a finger is down, so the animation does not fight the drag.
        if (touch != Touch.NONE) { return; }

        // A flag is set when an image edge sits inside its allowed screen bound and leaves a gap;
        // closing gaps takes priority over inertia.
        if (currentHamidashiLeft || currentHamidashiRight
                || currentHamidashiTop || currentHamidashiBottom) {
            // はみ出た状態
            float x = (!currentHamidashiLeft && !currentHamidashiRight) ? speed.x : 0f;
            float y = (!currentHamidashiTop && !currentHamidashiBottom) ? speed.y : 0f;
            speed.set(x, y);

            // はみ出した分を移動
            float scrollX = 0f;
            if (currentHamidashiLeft) {
                // Each tick moves the image at most SUITSUKI_SPEED px, and on the final step only
                // the remaining distance, so the edge lands exactly: a left edge at 200 with a
                // bound of 0 moves -80, -80, then -40.
                if (currentLeft + -SUITSUKI_SPEED < currentScreenLeft) {
                    scrollX = currentScreenLeft - currentLeft;
                } else {
                    scrollX = -SUITSUKI_SPEED;
                }
            } else if (currentHamidashiRight) {
                // This mirrors the left case: the right edge is moved out to currentScreenRight by
                // at most SUITSUKI_SPEED px per tick.
                if (currentLeft + currentImageWidth + SUITSUKI_SPEED > currentScreenRight) {
                    scrollX = currentScreenRight - currentLeft - currentImageWidth;
                } else {
                    scrollX = SUITSUKI_SPEED;
                }
            }

            // はみ出した分を移動
            float scrollY = 0f;
            if (currentHamidashiTop) {
                // The same capped step applies vertically for a gap above the image; a gap below
                // is handled in the else branch.
                if (currentTop + -SUITSUKI_SPEED < currentScreenTop) {
                    scrollY = currentScreenTop - currentTop;
                } else {
                    scrollY = -SUITSUKI_SPEED;
                }
            } else if (currentHamidashiBottom) {
                if (currentTop + currentImageHeight + SUITSUKI_SPEED > currentScreenBottom) {
                    scrollY = currentScreenBottom - currentTop - currentImageHeight;
                } else {
                    scrollY = SUITSUKI_SPEED;
                }
            }

            // postTranslate applies after the existing scale, so the shift is in screen pixels.
            matrix.postTranslate(scrollX, scrollY);

            // マトリックスの設定
            setMatrix();
        } else if (speed.x != 0 || speed.y != 0) {
            // スピードが出ている場合は移動
            matrix.postTranslate(speed.x, speed.y);
            // Speed decays by SPEED_DEC_RATIO each tick and snaps to zero below 1 px: a 10 px
            // fling moves 10, 8, 6.4 and so on, and stops after eleven ticks.
            speed.set(speed.x * SPEED_DEC_RATIO , speed.y * SPEED_DEC_RATIO);
            if (-1 < speed.x && speed.x < 1) { speed.x = 0; }
            if (-1 < speed.y && speed.y < 1) { speed.y = 0; }

            // マトリックスの設定
            setMatrix();
        }
    }

    /**
     * ビューのサイズが変わった時に呼び出されます。
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The size is cached because displayFirst and setMatrix compute bounds from these fields.
        width = w;
        height = h;
        // Refitting on every size change resets any zoom or pan the user made.
        displayFirst();
    }

    /**
     * 初期表示用処理
     */
    private void displayFirst() {
        // 幅のチェック
        if (bitmap == null) { return; }
        // A width of zero means the view has not been laid out yet; onSizeChanged calls back here
        // once it has.
        if (width == 0) { return; }

        // 画像の位置調整
        int y = bitmap.getHeight() * width / bitmap.getWidth();
        int x = width;
        if (y > height) {
            // 縦が長すぎる場合は調整
            x = bitmap.getWidth() * height / bitmap.getHeight();
            y = height;
            // 縮小率の設定
            minRatio = (float) y / (float) bitmap.getHeight();
            // maxRatio lets the bitmap's height reach 1280 px on screen, whichever side the fit
            // used.
            maxRatio = 1280.0f / (float) bitmap.getHeight();
        } else {
            // 縮小率の設定
            minRatio = (float) y / (float) bitmap.getHeight();
            maxRatio = 1280.0f / (float) bitmap.getHeight();
        }
        // A fit already past the cap is kept as it is, so a pinch never shrinks the image below it.
        maxRatio = Math.max(maxRatio, minRatio);

        // マトリックスの設定
        matrix.setScale(minRatio, minRatio, (width - x) / 2, (height - y) / 2);
        // setScale replaces any earlier matrix and keeps the pivot fixed, so the image's corner
        // lands at pivot × (1 − minRatio). With a pivot of (0, 690) at 0.54 the top is at 317.4,
        // against bounds of 690 to 1230. That leaves a gap below, which the redraw loop then
        // closes.
        setMatrix();
    }

    // OnTouchListener
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false when there is no bitmap lets the event pass to other handlers.
        if (bitmap == null) { return false; }

        // Masking strips the pointer index, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match for
        // any finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // 最初のタッチ
                speed.set(0, 0);
                // Zeroing the speed on touch stops any fling that is in progress.
                prevPos.set(event.getX(), event.getY());
                touch = Touch.ONE_POINT;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // 離したとき
                touch = Touch.NONE;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // 指が離れたとき
                touch = Touch.NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // 2本目の指がタッチされた時
                prevPos.set(event.getX(), event.getY());
                prevDist = spacing(event);
                // A pinch starts only when the fingers are more than 10 px apart, which keeps
                // prevDist away from zero for the later division; otherwise the state stays
                // ONE_POINT.
                if (prevDist > 10f) {
                    // prevPos becomes the midpoint, so the first move measures the pan from the
                    // pinch centre rather than from the first finger.
                    midPoint(prevPos, event);
                    touch = Touch.TWO_POINT;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // 画面を押しながら移動
                PointF curPos = new PointF();
                if (touch == Touch.ONE_POINT) {
                    // 指が一本の場合
                    curPos.set(event.getX(), event.getY());
                } else if (touch == Touch.TWO_POINT) {
                    // 指が2本の場合
                    midPoint(curPos, event);
                } else {
                    return false;
                }

                // The pan is applied before the scale, so the zoom pivots about the current
                // midpoint.
                matrix.postTranslate(curPos.x - prevPos.x, curPos.y - prevPos.y);

                if (touch == Touch.TWO_POINT) {
                    // 2本目の指が触れていた場合の拡大・縮小を処理
                    float values[] = new float[9];
                    matrix.getValues(values);
                    float curDist = spacing(event);
                    // This is the ratio of finger spacing since the last move, e.g. going from 200
                    // to 300 px gives 1.5.
                    float scale = curDist / prevDist;
                    prevDist = curDist;
                    float nowScale = values[Matrix.MSCALE_X];

                    // 範囲オーバーする場合調整
                    float newScale = Math.min(Math.max(minRatio, scale * nowScale), maxRatio);
                    scale = newScale / nowScale;
                    if (newScale != nowScale) {
                        matrix.postScale(scale, scale, curPos.x, curPos.y);
                    }
                }

                // The delta of the last move becomes the fling speed that redraw uses after
                // release.
                speed.set(curPos.x - prevPos.x, curPos.y - prevPos.y);
                prevPos.set(curPos.x, curPos.y);

                break;
        }

        // マトリックスの設定
        setMatrix();

        // イベントを処理済みとする
        return true;
    }

    /**
     * マトリックスを設定します。
     */
    private void setMatrix() {
        setImageMatrix(matrix);

        float values[] = new float[9];
        matrix.getValues(values);

        // Only scale and translate are ever applied to the matrix, so MSCALE_X is the uniform
        // scale and MTRANS_X/Y give the image's top-left corner.
        currentScale = values[Matrix.MSCALE_X];
        currentLeft = values[Matrix.MTRANS_X];
        currentTop = values[Matrix.MTRANS_Y];
        currentImageWidth = currentScale * bitmap.getWidth();
        currentImageHeight = currentScale * bitmap.getHeight();
        // On each axis, an image smaller than the view must sit centred, and a larger one must
        // cover the view. E.g. a view 1080 wide with an image 540 wide gives bounds of 270 to 810.
        currentScreenLeft = (currentImageWidth < width) ? (width - currentImageWidth) / 2 : 0;
        currentScreenRight = (currentImageWidth < width) ? currentScreenLeft + currentImageWidth : width;
        currentScreenTop = (currentImageHeight < height) ? (height - currentImageHeight) / 2 : 0;
        currentScreenBottom = (currentImageHeight < height) ? currentScreenTop + currentImageHeight : height;

        // Each flag is true when that image edge sits inside its bound and leaves a gap, which
        // redraw then closes.
        currentHamidashiLeft = (currentScreenLeft < currentLeft) ? true : false;
        currentHamidashiRight = (currentLeft + currentImageWidth < currentScreenRight) ? true : false;
        currentHamidashiTop = (currentScreenTop < currentTop) ? true : false;
        currentHamidashiBottom = (currentTop + currentImageHeight < currentScreenBottom) ? true : false;
    }

    /**
     * 2点間距離
     *
     * @param event マルチタッチイベント
     */
    private float spacing(MotionEvent event) {
        // Only pointers 0 and 1 are read; this is called only while at least two pointers are
        // down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);

        return (float) Math.sqrt(x * x + y * y);
     }

    /**
     * 2点の中間の座標
     *
     * @param point 格納先
     * @param event マルチタッチイベント
     */
    private void midPoint(PointF point, MotionEvent event) {
        // The result is written into the given PointF instead of being returned as a new object.
        point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }

    /**
     * タッチの状態
     */
    private enum Touch {
        /** なにも触れていない状態 */
        NONE,
        /** 指が1本触れている状態 */
        ONE_POINT,
        /** 指が2本触れている状態 */
        TWO_POINT,
    }

}
