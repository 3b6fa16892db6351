/*
 * Builds a Picasso transformation that recolors bitmaps by the hue, saturation and lightness
 * difference between a given background color and the reference color 0xFF0F78DF. The constructor
 * computes those deltas and builds a ColorMatrixColorFilter that chains a hue rotation, a
 * saturation scale and a brightness offset. transform draws the source through that filter into a
 * new bitmap and recycles the source. When no filter was built, transform returns the source
 * unchanged, and key encodes the three deltas so Picasso caches differently tinted results
 * separately.
 */
package com.velnora.eric.calibrebox.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

public final class HueTransform implements Transformation
{
    /**
     * Hue delta in degrees, kept within -180..180 by the constructor; the other two deltas are in
     * percentage points.
     */
    private float hue = 0;
    private float saturation = 0;
    private float lightness = 0;

    /**
     * Stays null when all three deltas are zero, which transform treats as "no change".
     */
    private ColorMatrixColorFilter colorFilter = null;

    public HueTransform()
    {

    }

    /**
     * The reference color itself leaves every delta at zero, so no filter is built.
     */
    public HueTransform(int bgColor)
    {
        // 0xFF0F78DF is the reference background color
        if (bgColor == 0xFF0F78DF)
        {
            // Reference color: nothing to shift
        }
        else
        {
            float[] hsv = new float[3];

            Color.colorToHSV(bgColor, hsv);

            hue = hsv[0];
            // HSV saturation and value come in 0..1; scaling by 100 matches the ±100 clamps in
            // applySaturation and applyLightness.
            saturation = hsv[1] * 100;
            lightness = hsv[2] * 100;

            Color.colorToHSV(0xFF0F78DF, hsv);

            hue -= hsv[0];

            // Wraps the difference so the rotation takes the shorter way round: a delta of 200
            // becomes -160, and -200 becomes 160.
            if (hue < -180)
                hue += 360;
            else if (hue > 180)
                hue -= 360;

            saturation -= hsv[1] * 100;
            lightness -= hsv[2] * 100;

            // Built eagerly because transform reads the field directly instead of calling this
            // method.
            getColorFilter();
        }
    }

    public ColorMatrixColorFilter getColorFilter()
    {
        // Built at most once; later calls return the cached filter, or null when all deltas are
        // zero.
        if (colorFilter == null && (hue != 0 || saturation != 0 || lightness != 0))
        {
            ColorMatrix cm = new ColorMatrix();

            // Each step uses postConcat, so colors are hue-rotated first, then saturated, then
            // brightened.
            applyHue(cm, hue);
            applySaturation(cm, saturation);
            applyLightness(cm, lightness);

            colorFilter = new ColorMatrixColorFilter(cm);
        }

        return colorFilter;
    }

    @Override
    public Bitmap transform(Bitmap source)
    {
        // Returning the same bitmap, not recycled, is how Picasso expects a no-op transformation
        // to behave.
        if (colorFilter == null)
            return source;

        // Same size and config as the source; the source is recycled after drawing, as Picasso
        // requires when a new bitmap is returned, so it must not be used afterwards.
        Bitmap finalBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        Canvas canvas = new Canvas(finalBitmap);

        Paint paint = new Paint();

        paint.setColorFilter(colorFilter);
        canvas.drawBitmap(source, new Matrix(), paint);
        source.recycle();

        return finalBitmap;
    }

    private static float clamp(float x, float limit)
    {
        // Symmetric clamp to [-limit, limit]; for example clamp(250, 180) gives 180.
        return Math.min(limit, Math.max(-limit, x));
    }

    private static void applyHue(ColorMatrix m, float hue)
    {
        // Clamps to ±180 degrees and converts to radians, so 90 becomes π/2.
        hue = clamp(hue, 180) / 180 * (float) Math.PI;

        if (hue == 0)
            return;

        float cosVal = (float) Math.cos(hue);
        float sinVal = (float) Math.sin(hue);
        // Rec. 709 luma weights; rotating around the gray axis with them keeps perceived
        // brightness roughly constant.
        float lumR = 0.213f;
        float lumG = 0.715f;
        float lumB = 0.072f;
        float[] mat = new float[]
                {
                        lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                        lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                        lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
                        0, 0, 0, 1, 0
                };

        m.postConcat(new ColorMatrix(mat));
    }

    private static void applySaturation(ColorMatrix m, float saturation)
    {
        saturation = clamp(saturation, 100);

        if (saturation == 0)
            return;

        // Positive values are amplified threefold: +50 gives x = 2.5, while -50 gives x = 0.5 and
        // -100 gives x = 0, which is full grayscale.
        float x = 1 + ((saturation > 0) ? (3 * saturation / 100) : (saturation / 100));
        float lumR = 0.3086f;
        float lumG = 0.6094f;
        float lumB = 0.0820f;
        float[] mat = new float[]
                {
                        lumR * (1 - x) + x, lumG * (1 - x), lumB * (1 - x), 0, 0,
                        lumR * (1 - x), lumG * (1 - x) + x, lumB * (1 - x), 0, 0,
                        lumR * (1 - x), lumG * (1 - x), lumB * (1 - x) + x, 0, 0,
                        0, 0, 0, 1, 0
                };

        m.postConcat(new ColorMatrix(mat));
    }

    private static void applyLightness(ColorMatrix m, float lightness)
    {
        lightness = clamp(lightness, 100);

        if (lightness == 0)
            return;

        // Adds the delta straight to each color channel on the 0..255 scale, so +20 lifts every
        // channel by 20 levels while alpha stays untouched.
        float[] mat = {
                1, 0, 0, 0, lightness,
                0, 1, 0, 0, lightness,
                0, 0, 1, 0, lightness,
                0, 0, 0, 1, 0,
        };

        m.postConcat(new ColorMatrix(mat));
    }

    @Override
    public String key()
    {
        return "HueTransform(hue=" + hue + ",saturation=" + saturation + ",lightness=" + lightness + ")";
    }
}
