/*
 * Keeps a still image of a SurfaceView on screen while another activity of the app is in front. It
 * listens to lifecycle events for the whole application only when built with an Activity, and
 * remembers the most recently resumed activity weakly. When asked to snapshot while its own
 * activity is not the last resumed one, it creates an overlay view and copies the surface pixels
 * into a bitmap asynchronously, setting it as the background once the copy succeeds. Callers then
 * add the overlay to a view group and later remove it, which also discards it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

final class PersistentUnitySurface implements Application.ActivityLifecycleCallbacks {
    Activity activity;
    ViewImpl persistentUnitySurfaceView = null;
    /**
     * Weak so a finished activity is not kept alive; it starts empty, so get() yields null until
     * the first resume is reported.
     */
    WeakReference<Activity> lastResumedActivity = new WeakReference<>(null);

    class ViewImpl extends View implements PixelCopy.OnPixelCopyFinishedListener {
        Bitmap bitmap;

        ViewImpl(Context context) {
            super(context);
        }

        @Override
        public final void onPixelCopyFinished(int copyResult) {
            // On any other result the view gets no background, so the overlay draws nothing.
            if (copyResult == PixelCopy.SUCCESS) {
                ColorDrawable blackBackground = new ColorDrawable(Color.BLACK);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                // The black layer sits under the bitmap, so transparent pixels in the copy show
                // black rather than whatever lies behind the overlay.
                LayerDrawable layers = new LayerDrawable(new Drawable[]{blackBackground, bitmapDrawable});
                setBackground(layers);
            }
        }

        public final void CopyPixel(SurfaceView surfaceView) {
            // Sized to the surface's current dimensions; Bitmap.createBitmap throws if either is
            // zero.
            bitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
            // The main-looper handler makes onPixelCopyFinished run on the UI thread, where
            // setBackground may be called.
            PixelCopy.request(surfaceView, bitmap, this, new Handler(Looper.getMainLooper()));
        }
    }

    PersistentUnitySurface(Context context) {
        // With any other context, activity stays null, nothing is registered and unregistering
        // does nothing.
        if (context instanceof Activity) {
            activity = (Activity) context;
            activity.getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    public final void UnregisterActivityLifecycleCallbacks() {
        if (activity != null)
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    // Snapshots the surface into an overlay view when the owning activity is not the last resumed one.
    public final void PersistentUnitySurfaceViewCopyPixel(SurfaceView surfaceView) {
        // The null check keeps one snapshot per cover; repeat calls reuse it until
        // removeFromViewGroup clears the field.
        if ((PlatformSupport.NOUGAT_SUPPORT && lastResumedActivity.get() != activity) && persistentUnitySurfaceView == null) {
            persistentUnitySurfaceView = new ViewImpl(activity);
            persistentUnitySurfaceView.CopyPixel(surfaceView);
        }
    }

    public final void AddToViewGroup(ViewGroup viewGroup) {
        // The parent check avoids adding a view that already has a parent, which addView rejects
        // by throwing.
        if (persistentUnitySurfaceView != null && persistentUnitySurfaceView.getParent() == null) {
            viewGroup.addView(persistentUnitySurfaceView);
            viewGroup.bringChildToFront(persistentUnitySurfaceView);
        }
    }

    public final void removeFromViewGroup(ViewGroup viewGroup) {
        if (persistentUnitySurfaceView != null && persistentUnitySurfaceView.getParent() != null)
            viewGroup.removeView(persistentUnitySurfaceView);
        // Dropped, so the next cover takes a fresh snapshot instead of showing this one again.
        persistentUnitySurfaceView = null;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        // Every activity of the application reports here, so once another one resumes, this no
        // longer equals the owning activity.
        lastResumedActivity = new WeakReference<>(activity);
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
    }

    @Override
    public final void onActivityStopped(Activity activity) {
    }
}
