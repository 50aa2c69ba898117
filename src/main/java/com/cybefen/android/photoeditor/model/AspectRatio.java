/*
 * Maps small integer codes for crop aspect ratios to x:y proportions, display labels and size
 * suffixes. It also sorts a width and height into one of those codes and swaps a code between
 * portrait and landscape. The codes are plain int constants shared by every method, so their
 * values serve both as switch keys and as array indexes.
 */
package com.cybefen.android.photoeditor.model;

import android.content.Context;
import android.graphics.Point;

import com.cybefen.android.photoeditor.R;

public class AspectRatio {

    public static final int A4X3_PORTLAIT = 0;
    public static final int A4X3_LANDSCAPE = 1;
    public static final int A16X9_PORTLAIT = 2;
    public static final int A16X9_LANDSCAPE = 3;
    public static final int A1X1 = 4;
    public static final int FREE = 5;

    /**
     * Returns the ratio as x:y in a new Point, e.g. A16X9_PORTLAIT gives (9, 16); FREE and any
     * unknown code give (-1, -1).
     */
    public static Point getAspectRatio(int type) {
        Point p = new Point();
        switch(type) {
        case A4X3_PORTLAIT:
            p.x = 3;
            p.y = 4;
            break;
        case A4X3_LANDSCAPE:
            p.x = 4;
            p.y = 3;
            break;
        case A16X9_PORTLAIT:
            p.x = 9;
            p.y = 16;
            break;
        case A16X9_LANDSCAPE:
            p.x = 16;
            p.y = 9;
            break;
        case A1X1:
            p.x = 1;
            p.y = 1;
            break;
        default:
            p.x = -1;
            p.y = -1;
        }
        return p;
    }

    /**
     * The code is used directly as the array index, so the resource array's order must match the
     * constants 0 to 5, and a code past its length throws.
     */
    public static CharSequence getLabel(Context context, int aspectRatio) {
        final String[] labels = context.getResources().getStringArray(R.array.aspect_ratio);
        return labels[aspectRatio];
    }

    public static String getSizeAdditionString(int aspectRatio) {
        switch(aspectRatio) {
        case A4X3_PORTLAIT:
        case A4X3_LANDSCAPE:
            return " (4:3)";
        case A16X9_PORTLAIT:
        case A16X9_LANDSCAPE:
            return " (16:9)";
        case A1X1:
            return " (1:1)";
        case FREE:
        default:
            return "";
        }
    }

    /**
     * Scales the short side by each ratio in integer math and accepts a difference under 3 pixels
     * from the long side; e.g. 1080x1920 gives 1080*16/9 = 1920, so A16X9_PORTLAIT. 4:3 is tested
     * before 16:9 and 1:1.
     */
    public static int calc(int width, int height) {
        final int w = width < height ? width : height;
        final int h = width < height ? height : width;
        if (Math.abs(w * 4 / 3 - h) < 3) {
            return width < height ? A4X3_PORTLAIT : A4X3_LANDSCAPE;
        } else if (Math.abs(w * 16 / 9 - h) < 3) {
            return width < height ? A16X9_PORTLAIT : A16X9_LANDSCAPE;
        } else if (w == h) {
            return A1X1;
        } else {
            return FREE;
        }
    }

    /**
     * The direction is not read: a quarter turn either way swaps the sides, so portrait and
     * landscape codes are exchanged while 1:1 and FREE stay as they are.
     */
    public static int rotate(int aspectRatio, int orienration) {
        switch(aspectRatio) {
        case A4X3_PORTLAIT:
            return A4X3_LANDSCAPE;
        case A4X3_LANDSCAPE:
            return A4X3_PORTLAIT;
        case A16X9_PORTLAIT:
            return A16X9_LANDSCAPE;
        case A16X9_LANDSCAPE:
            return A16X9_PORTLAIT;
        default:
            return aspectRatio;
        }
    }
}
