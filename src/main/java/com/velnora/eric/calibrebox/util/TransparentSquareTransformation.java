/*
 * Picasso transformation that centers a non-square bitmap on a transparent square whose side is
 * its longer side.
 */
package com.velnora.eric.calibrebox.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

final class TransparentSquareTransformation implements Transformation {

    @Override
    public final Bitmap transform(Bitmap source) {
        if (source.getWidth() == source.getHeight()) {
            return source;
        }
        // For 200x300, dim is 300, offsetX 50 and offsetY 0.
        int dim = Math.max(source.getWidth(), source.getHeight());
        int offsetX = (dim - source.getWidth()) / 2;
        int offsetY = (dim - source.getHeight()) / 2;
        Bitmap dest = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(dest);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(source, offsetX, offsetY, paint);
        // When a different bitmap is returned, Picasso expects the input to be recycled.
        if (dest != source) {
            source.recycle();
        }
        return dest;
    }

    @Override
    public final String key() {
        return "transparentsquare";
    }
}
