package com.velnora.eric.calibrebox.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.util.TypedValue;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.velnora.eric.calibrebox.R;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Cover colours: extracts a palette from a book's cover and keeps it per book id. The mode picks
 * the palette: 0 muted, 1 vivid, 2 mono muted, 3 mono vivid, 4 none (covers give no colours).
 */
public final class ColorUtils {
    private final Context context;
    private final SparseArray<CoverPalette> palettes = new SparseArray<>();
    /** Picasso holds targets weakly; these stay reachable until their cover arrives. */
    private final HashSet<CoverTarget> pendingTargets = new HashSet<>();
    public int mode;

    public ColorUtils(Context context) {
        this.context = context;
        mode = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("coverColorMode", 0);
    }

    /**
     * Stores the mode; palettes extracted under the old mode are dropped.
     */
    public void setMode(int mode) {
        this.mode = mode;
        palettes.clear();
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("coverColorMode", mode).apply();
    }

    public boolean isEnabled() {
        return mode < 4;
    }

    public CoverPalette getCachedPalette(int id) {
        return palettes.get(id);
    }

    /**
     * Keeps the palette of a cover already loaded, unless one is cached or colours are off.
     */
    public void saveCover(int id, Bitmap bitmap, PaletteListener listener) {
        if (isEnabled() && bitmap != null && getCachedPalette(id) == null) extractPalette(id, bitmap, listener);
    }

    /**
     * Extracts the palette off the main thread, caches it and hands it to the listener (which may
     * be null) on the main thread.
     */
    public void extractPalette(final int id, final Bitmap bitmap, final PaletteListener listener) {
        final int extractMode = mode;
        new AsyncTask<Void, Void, CoverPalette>() {
            @Override
            protected CoverPalette doInBackground(Void... voids) {
                return extract(bitmap, extractMode);
            }

            @Override
            protected void onPostExecute(CoverPalette palette) {
                if (extractMode == mode) palettes.put(id, palette);
                if (listener != null) listener.onPalette(palette);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The current theme's colours.
     */
    public CoverPalette getDefaultPalette() {
        Context themed = AppHolder.getCurrentActivity() != null ? AppHolder.getCurrentActivity() : context;
        int primary = themeColor(themed, R.attr.colorPrimary);
        int accent = themeColor(themed, R.attr.colorAccent);
        return new CoverPalette(primary, themeColor(themed, R.attr.colorPrimaryDark), Color.WHITE, accent);
    }

    private static int themeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * Muted modes take the average colour of the cover, vivid modes the average of its most
     * saturated tenth. The accent is the other of the two, or in mono modes a shade of the primary.
     */
    static CoverPalette extract(Bitmap bitmap, int mode) {
        // Every pixel of a cover scaled to at most 64 px a side counts.
        float scale = Math.min(1f, 64f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        int[] pixels = new int[small.getWidth() * small.getHeight()];
        small.getPixels(pixels, 0, small.getWidth(), 0, 0, small.getWidth(), small.getHeight());

        float[] hsv = new float[3];
        float[] saturation = new float[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            Color.colorToHSV(pixels[i], hsv);
            // Near-black pixels carry no usable hue.
            saturation[i] = hsv[2] < 0.2f ? 0 : hsv[1];
        }
        float[] sorted = saturation.clone();
        Arrays.sort(sorted);
        float threshold = sorted[sorted.length - 1 - sorted.length / 10];

        int muted = average(pixels, saturation, -1);
        int vivid = average(pixels, saturation, threshold);
        Color.colorToHSV(muted, hsv);
        hsv[1] = Math.min(hsv[1], 0.4f);
        muted = Color.HSVToColor(hsv);

        boolean isVivid = mode == 1 || mode == 3;
        int primary = isVivid ? vivid : muted;
        int accent = mode >= 2 ? shade(primary, isLight(primary) ? -0.4f : 0.4f) : (isVivid ? muted : vivid);
        return new CoverPalette(primary, shade(primary, -0.2f), isLight(primary) ? Color.BLACK : Color.WHITE, accent);
    }

    private static int average(int[] pixels, float[] saturation, float threshold) {
        long r = 0, g = 0, b = 0, count = 0;
        for (int i = 0; i < pixels.length; i++) {
            if (saturation[i] >= threshold && Color.alpha(pixels[i]) > 0) {
                r += Color.red(pixels[i]);
                g += Color.green(pixels[i]);
                b += Color.blue(pixels[i]);
                count++;
            }
        }
        if (count == 0) return Color.GRAY;
        return Color.rgb((int) (r / count), (int) (g / count), (int) (b / count));
    }

    private static boolean isLight(int color) {
        return 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color) > 160;
    }

    /**
     * Moves the colour towards black (fraction below 0) or white (above 0) by that fraction.
     */
    public static int shade(int color, float fraction) {
        int target = fraction < 0 ? 0 : 255;
        float f = Math.abs(fraction);
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) + (target - Color.red(color)) * f),
                Math.round(Color.green(color) + (target - Color.green(color)) * f),
                Math.round(Color.blue(color) + (target - Color.blue(color)) * f));
    }

    public static final class CoverPalette {
        public final int primaryColor;
        public final int primaryDarkColor;
        public final int titleColor;
        public final int fabToggleColor;
        public final int fabBackgroundColor;
        public final int fabContentColor;
        public final int zoomBackgroundColor;

        CoverPalette(int primary, int primaryDark, int title, int accent) {
            primaryColor = primary;
            primaryDarkColor = primaryDark;
            titleColor = title;
            fabToggleColor = accent;
            fabBackgroundColor = accent;
            fabContentColor = isLight(accent) ? Color.BLACK : Color.WHITE;
            // The dark colour at about half alpha.
            zoomBackgroundColor = (primaryDark & 0x00ffffff) | 0x7f000000;
        }
    }

    public interface PaletteListener {
        void onPalette(CoverPalette palette);
    }

    /**
     * Keeps the palette of a cover Picasso loads for the book id.
     */
    public final class CoverTarget implements Target {
        private final int id;

        public CoverTarget(int id) {
            this.id = id;
            pendingTargets.add(this);
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            pendingTargets.remove(this);
            saveCover(id, bitmap, null);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            pendingTargets.remove(this);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    }
}
