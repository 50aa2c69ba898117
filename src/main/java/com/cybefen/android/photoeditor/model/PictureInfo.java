/*
 * Holds the edit settings for one image file (decode scale, rotation, crop rectangle, output size,
 * JPEG quality and an effect list) and renders them into a saved JPEG. The file constructor
 * measures the image and picks defaults, and setters then change rotation, crop and output size.
 * createAndSaveResizedImage decodes the file at the stored scale, crops and rotates it into a
 * bitmap of the output size, runs each effect and compresses the result to disk. As a Parcelable,
 * it writes and reads all fields in one fixed order.
 */
package com.cybefen.android.photoeditor.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.cybefen.android.photoeditor.effect.Effect;
import com.cybefen.android.photoeditor.effect.EffectManager;
import com.cybefen.android.photoeditor.effect.EffectParam;
import com.cybefen.android.photoeditor.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PictureInfo implements Parcelable {

    /**
     * Bound on the long side, used when picking the decode scale and the default output size.
     */
    public static final int MAX_SIZE = 1280;
    /**
     * Default JPEG quality on the 0 to 100 scale passed to Bitmap.compress.
     */
    public static final int DEFAULT_COMPRESSION_RATIO = 80;

    // 元画像ファイル
    private File originalImageFile;
    // 読み込み時のスケール
    private int loadScale;

    // 回転角度
    private int rotate;
    // トリミングアスペクト比
    private int trimAspectRatio;
    // トリミング領域
    private Rect trimRect;

    // リサイズ
    // 長辺
    private int resizeLongSide;
    // 短辺
    private int resizeShortSide;
    // 圧縮率
    private int compressRatio;

    // パラメータ
    private List<EffectParam> effects = new ArrayList<EffectParam>();

    public PictureInfo() {
    }

    /**
     * Picks a power-of-two decode scale and a default crop and output size from the image bounds
     * alone.
     */
    public PictureInfo(Context context, File imageFile) {
        this.originalImageFile = imageFile;

        Options opt = getOriginalBitmapSize(context, imageFile, 1);
        final int originalWidth = opt.outWidth;
        final int originalHeight = opt.outHeight;
        int longSide = Math.max(opt.outWidth, opt.outHeight);
        int shortSide = Math.min(opt.outWidth, opt.outHeight);

        // The scale doubles while half the long side still exceeds MAX_SIZE, and the bounds are
        // read again each time; e.g. 5000x3750 gives 2500 > 1280, so the scale becomes 2 and the
        // bounds about 2500x1875, then 1250 ends the loop.
        loadScale = 1;
        while (longSide / 2 > MAX_SIZE) {
            loadScale *= 2;
            opt = getOriginalBitmapSize(context, imageFile, loadScale);
            longSide = Math.max(opt.outWidth, opt.outHeight);
            shortSide = Math.min(opt.outWidth, opt.outHeight);
        }

        rotate = 0;
        if (rotate == 0 || rotate == 180) {
            trimAspectRatio = AspectRatio.calc(opt.outWidth, opt.outHeight);
        } else {
            trimAspectRatio = AspectRatio.calc(opt.outHeight, opt.outWidth);
        }

        // The crop starts as the whole image, in the coordinates of the bitmap decoded at
        // loadScale, which is what loadOriginal later returns.
        trimRect = new Rect(0, 0, opt.outWidth, opt.outHeight);

        // Keeps the aspect ratio: continuing the example, the long side is min(2500, 1280) = 1280
        // and the short side is 1875 * 1280 / 2500 = 960.
        resizeLongSide = Math.min(longSide, MAX_SIZE);
        resizeShortSide = shortSide * resizeLongSide / longSide;

        compressRatio = DEFAULT_COMPRESSION_RATIO;

        Log.debug("new PictureInfo : %s, original=(%d, %d), size=(%d, %d), scale=%d, scaled=(%d, %d), resize=(%d, %d)",
                imageFile.getAbsolutePath(),
                originalWidth, originalHeight,
                opt.outWidth, opt.outHeight,
                loadScale,
                trimRect.width(), trimRect.height(),
                resizeLongSide, resizeShortSide);

        effects = new ArrayList<EffectParam>();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with compressRatio before the
     * two resize sides; changing one order without the other shifts every later field.
     */
    private PictureInfo(Parcel in) {
        originalImageFile = new File(in.readString());
        loadScale = in.readInt();

        rotate = in.readInt();
        trimAspectRatio = in.readInt();
        trimRect = new Rect(in.readInt(), in.readInt(), in.readInt(), in.readInt());

        compressRatio = in.readInt();
        resizeLongSide = in.readInt();
        resizeShortSide = in.readInt();

        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
            EffectParam p = new EffectParam();
            p.effectId = in.readInt();
            // readStringList fills the existing p.params list in place instead of returning a new
            // one.
            in.readStringList(p.params);
            effects.add(p);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(originalImageFile.getAbsolutePath());
        dest.writeInt(loadScale);

        dest.writeInt(rotate);
        dest.writeInt(trimAspectRatio);
        dest.writeInt(trimRect.left);
        dest.writeInt(trimRect.top);
        dest.writeInt(trimRect.right);
        dest.writeInt(trimRect.bottom);

        dest.writeInt(compressRatio);
        dest.writeInt(resizeLongSide);
        dest.writeInt(resizeShortSide);

        // The count goes first so the reading constructor knows how many id and string-list pairs
        // follow.
        final int count = effects.size();
        dest.writeInt(count);
        for (EffectParam p : effects) {
            dest.writeInt(p.effectId);
            dest.writeStringList(p.params);
        }
    }

    public Rect getTrimRect() {
        return trimRect;
    }

    public int getRotate() {
        return rotate;
    }

    public int getTrimAspectRatio() {
        return trimAspectRatio;
    }

    public int getResizeLongSide() {
        return resizeLongSide;
    }

    public int getResizeShortSide() {
        return resizeShortSide;
    }

    public int getCompressRatio() {
        return compressRatio;
    }

    public List<EffectParam> getEffects() {
        return effects;
    }

    public void setEffects(List<EffectParam> effects) {
        this.effects = effects;
    }

    /**
     * Long and short sides of the crop in decoded-bitmap pixels, regardless of rotation.
     */
    public int getTrimLongSide() {
        return (trimRect.width() < trimRect.height()) ? trimRect.height() : trimRect.width();
    }

    public int getTrimShortSide() {
        return (trimRect.width() < trimRect.height()) ? trimRect.width() : trimRect.height();
    }

    /**
     * The crop's orientation decides which resize side becomes the width, and 90 and 270 degrees
     * swap them; e.g. a 1280x960 crop turned 90 gives width 960 and height 1280. A square crop
     * counts as landscape.
     */
    public int getResizeWidth() {
        if (rotate == 0 || rotate == 180) {
            return (trimRect.width() < trimRect.height()) ? resizeShortSide : resizeLongSide;
        } else {
            return (trimRect.width() < trimRect.height()) ? resizeLongSide : resizeShortSide;
        }
    }

    public int getResizeHeight() {
        if (rotate == 0 || rotate == 180) {
            return (trimRect.width() < trimRect.height()) ? resizeLongSide : resizeShortSide;
        } else {
            return (trimRect.width() < trimRect.height()) ? resizeShortSide : resizeLongSide;
        }
    }

    /**
     * Steps by 90 degrees and keeps the angle in 0 to 270; e.g. 0 turned negative gives -90, then
     * (-90 + 360) % 360 = 270. The aspect code flips along with it.
     */
    public void rotate(int orientation) {
        rotate += (orientation > 0) ? 90 : -90;
        rotate = (rotate + 360) % 360;

        trimAspectRatio = AspectRatio.rotate(trimAspectRatio, orientation);
    }

    /**
     * Resets the output size to the crop's own long and short sides, so any earlier setOutputSize
     * values are replaced and it must be called again to scale the crop.
     */
    public void setTrimRect(Rect rect, int aspectRatio) {
        trimRect = rect;
        trimAspectRatio = aspectRatio;
        resizeLongSide = (trimRect.width() < trimRect.height()) ? trimRect.height() : trimRect.width();
        resizeShortSide = (trimRect.width() < trimRect.height()) ? trimRect.width() : trimRect.height();
    }

    /**
     * Nothing here ties the sides to the crop's ratio; they become the output bitmap's dimensions
     * as given.
     */
    public void setOutputSize(int compressRatio, int resizeLongSide, int resizeShortSide) {
        this.compressRatio = compressRatio;
        this.resizeLongSide = resizeLongSide;
        this.resizeShortSide = resizeShortSide;
    }

    public Bitmap loadOriginal(Context context) {
        return loadOriginal(context, originalImageFile, loadScale);
    }

    /**
     * Uses the caller's size and effects in place of the stored ones, while sharing the stored
     * file, scale, crop and rotation.
     */
    public Bitmap createResizedImage(Context context, int maxLongSide, int maxShortSide, List<EffectParam> effects) {
        return createResizedImage(context, originalImageFile, loadScale, trimRect, rotate, maxLongSide, maxShortSide, effects);
    }

    /**
     * Returns false when the output file could not be opened or written.
     */
    public boolean createAndSaveResizedImage(Context context, String outputPath) {
        // Renders with the stored output size, effects and rotation.
        Bitmap original = createResizedImage(context, originalImageFile, loadScale, trimRect, rotate, resizeLongSide, resizeShortSide, effects);
        FileOutputStream fos = null;
        boolean saved = false;
        try {
            fos = new FileOutputStream(outputPath);
            saved = original.compress(Bitmap.CompressFormat.JPEG, compressRatio, fos);

        } catch (IOException e) {
            Log.error(outputPath);

        } finally {
            // Close failures are ignored, so a stream that fails only on close still reports the
            // compress result.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
            }
        }
        // The rendered bitmap is recycled whether or not saving worked, since it only serves this
        // write.
        original.recycle();
        return saved;
    }

    /**
     * Output dimensions follow the crop's orientation, with long and short swapped for 90 and 270
     * degrees, in the same way as getResizeWidth and getResizeHeight.
     */
    public static Bitmap createResizedImage(Context context, File imageFile, int loadScale, Rect trimRect, int rotation, int maxLongSide, int maxShortSide, List<EffectParam> effects) {
        Bitmap original = loadOriginal(context, imageFile, loadScale);
        int outputWidth, outputHeight;
        if (rotation == 0 || rotation == 180) {
            outputWidth = (trimRect.width() < trimRect.height()) ? maxShortSide : maxLongSide;
            outputHeight = (trimRect.width() < trimRect.height()) ? maxLongSide : maxShortSide;
        } else {
            outputWidth = (trimRect.width() < trimRect.height()) ? maxLongSide : maxShortSide;
            outputHeight = (trimRect.width() < trimRect.height()) ? maxShortSide : maxLongSide;
        }
        Bitmap resized = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        // Draws the crop of the decoded bitmap into the output with the rotation, then recycles
        // the decoded bitmap to free its memory before the effects run.
        Effect.resize(resized, original, trimRect.left, trimRect.top, trimRect.width(), trimRect.height(), rotation);
        if (original != null) {
            original.recycle();
        }

        // Effects run one after another on the same bitmap in list order, so reordering the list
        // can change the result.
        if (effects != null && effects.size() > 0) {
            for (EffectParam effect : effects) {
                EffectManager.apply(context, resized, effect);
            }
        }

        return resized;
    }

    /**
     * inSampleSize is set only when the scale is not 1; decodeFile returns null when the file
     * cannot be decoded, and that null is passed on to the caller.
     */
    private static Bitmap loadOriginal(Context context, File imageFile, int loadScale) {
        Bitmap original = null;
        if (loadScale != 1) {
            Options opt = new Options();
            opt.inSampleSize = loadScale;
            original = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opt);
        } else {
            original = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        }
        if (original == null) {
            Log.debug("loadOriginal : null");
        } else {
            Log.debug("loadOriginal : %s, scale=%d, scaled=(%d, %d)",
                    imageFile.getAbsolutePath(),
                    loadScale,
                    original.getWidth(),
                    original.getHeight());
        }
        return original;
    }

    /**
     * With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are allocated;
     * with inSampleSize set, they give the size after sampling.
     */
    private static Options getOriginalBitmapSize(Context context, File imageFile, int scale) {
        Options opt = new Options();
        opt.inJustDecodeBounds = true;
        opt.inSampleSize = scale;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opt);
        return opt;
    }

    /**
     * Parcelable needs this to rebuild instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<PictureInfo> CREATOR = new Parcelable.Creator<PictureInfo>() {
        @Override
        public PictureInfo createFromParcel(Parcel in) {
            return new PictureInfo(in);
        }

        @Override
        public PictureInfo[] newArray(int size) {
            return new PictureInfo[size];
        }
    };

    /**
     * Builds a content URI for a media row by appending the id as the last path segment of
     * MediaStore's external images URI.
     */
    public static Uri getUri(long id) {
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    }
}
