/*
 * Shows a static splash image, found by resource name, as this view's background, scaled to the
 * view size in one of three modes. The constructor looks up the drawable and forces a layout.
 * onLayout then decodes the bitmap once, works out the target size and sets a black-backed layered
 * background. It rebuilds the scaled copy only when its size changes. Detaching from the window
 * recycles both bitmaps.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;

public final class SplashScreen extends View
{
    /**
     * The value of each constant is the scaleMode number that selects it; onLayout indexes
     * values() with scaleMode-1, so scaleMode must be 1, 2 or 3.
     */
    enum ScaleType
    {
        CENTER(1), FIT(2), FILL(3);

        int value;

        private ScaleType(int v) { value = v; }
    }

    Bitmap splashBitmap;
    Bitmap scaledBitmap;
    final int scaleMode;
    final int splashResId;

    public SplashScreen(Context context, int scaleMode)
    {
        super(context);
        this.scaleMode    = scaleMode;
        // An id of 0 means no drawable of that name exists, and onLayout then does nothing.
        this.splashResId  = getResources().getIdentifier("unity_static_splash", "drawable", getContext().getPackageName());
        if (this.splashResId != 0) {
            forceLayout();
        }
    }

    @Override
    public final void onLayout (boolean changed, int l, int t, int r, int b)
    {
        if (this.splashResId == 0) {
            return;
        }
        if (this.splashBitmap == null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Turning off density scaling decodes the resource at its raw pixel size, so all later
            // sizing is in real pixels.
            opts.inScaled = false;
            this.splashBitmap = BitmapFactory.decodeResource(getResources(), this.splashResId, opts);
        }

        int bw = this.splashBitmap.getWidth();
        int bh = this.splashBitmap.getHeight();

        int w = getWidth();
        int h = getHeight();

        // This skips layout passes before the view has a size, which would otherwise yield a
        // zero-sized scaled bitmap.
        if (w == 0 || h == 0) {
            return;
        }

        float ratio = (float)bw / (float)bh;

        // Bitmap has a wider aspect ratio
        boolean landscapeRatio = (float)w / (float)h <= ratio;

        switch (ScaleType.values()[this.scaleMode-1]) {
            case CENTER:
                // CENTER only shrinks, keeping aspect: a 400x200 bitmap in a 300x600 view becomes
                // 300x150, and a smaller bitmap keeps its size.
                if (w < bw) {
                    bw = w;
                    bh = (int) ((float)bw / ratio);
                }
                if (h < bh) {
                    bh = h;
                    bw = (int) ((float)bh * ratio);
                }
                break;
            case FILL:
            case FIT: {
                // With a 1000x2000 view and a 400x200 bitmap, landscapeRatio is true, so FIT
                // matches the width (1000x500) while FILL matches the height (4000x2000) and
                // overflows.
                if (scaleMode == ScaleType.FILL.value ^ landscapeRatio) {
                    bw = w;
                    bh = (int) ((float)bw / ratio);
                } else {
                    bh = h;
                    bw = (int) ((float)bh * ratio);
                }
                break;
            }
        }

        // The same target size keeps the existing scaled bitmap; the old one is not recycled when
        // it is the source itself.
        if (this.scaledBitmap != null) {
            if (this.scaledBitmap.getWidth() == bw && this.scaledBitmap.getHeight() == bh) {
                return;
            }
            if (this.scaledBitmap != this.splashBitmap) {
                this.scaledBitmap.recycle();
            }
            this.scaledBitmap = null;
        }

        this.scaledBitmap = Bitmap.createScaledBitmap(this.splashBitmap, bw, bh, true);

        Resources res = getResources();
        // Giving the bitmap the display density stops BitmapDrawable from rescaling it, so it
        // draws at the computed pixel size.
        this.scaledBitmap.setDensity(res.getDisplayMetrics().densityDpi);

        // The black layer fills whatever the centered bitmap leaves uncovered.
        Drawable bg = new ColorDrawable(Color.BLACK);
        BitmapDrawable bmp = new BitmapDrawable(res, this.scaledBitmap);
        bmp.setGravity(Gravity.CENTER);
        Drawable[] layers = {bg, bmp};

        setBackground(new LayerDrawable(layers));
    }

    @Override
    public final void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (this.splashBitmap != null) {
            this.splashBitmap.recycle();
            this.splashBitmap = null;
        }
        if (this.scaledBitmap != null) {
            this.scaledBitmap.recycle();
            this.scaledBitmap = null;
        }
    }

}
