/*
 * Stand-in for the game engine's player view; see README. It cannot load the engine's .so here, so
 * it counts the engine as loaded when the hot-so mount holds libmain.so. It drives the engine-side
 * classes as a player would: UnityPlayerState, SplashScreen until loaded, AudioManagerWapper while
 * resumed, PersistentUnitySurface while covered. Every message sent to the engine is logged under
 * the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.telvetro.hotso.HotSoResolver;

import java.io.File;

public class UnityPlayer extends FrameLayout {
    public static final String MESSAGE_TAG = "Unity";
    public static Activity currentActivity = null;

    final UnityPlayerState state = new UnityPlayerState();
    final SurfaceView surfaceView;
    SplashScreen splashScreen;
    final AudioManagerWapper audioManagerWapper;
    final PersistentUnitySurface persistentUnitySurface;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        surfaceView = new SurfaceView(context);
        addView(surfaceView);
        splashScreen = new SplashScreen(context, SplashScreen.ScaleType.FIT.value);
        addView(splashScreen);
        audioManagerWapper = new AudioManagerWapper(context);
        persistentUnitySurface = new PersistentUnitySurface(context);
        checkNativeLoaded();
    }

    /**
     * Delivers the message to the game object's method; here it is only logged.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(MESSAGE_TAG, gameObject + "." + method + ": " + message);
    }

    /**
     * The engine counts as loaded once the hot-so mount holds libmain.so; the splash goes then.
     */
    private void checkNativeLoaded() {
        HotSoResolver resolver = HotSoResolver.Self();
        if (resolver != null && new File(resolver.GetSoFilePathName_InMnt_ByShortFileName("main")).isFile()) {
            UnityPlayerState.SetNativeLoaded_True();
        } else {
            UnityPlayerState.SetNativeLoaded_False();
        }
        if (UnityPlayerState.IsLoaded() && splashScreen != null) {
            removeView(splashScreen);
            splashScreen = null;
        }
    }

    public void pause() {
        state.setPaused(true);
        audioManagerWapper.unregisterVolumeListener();
    }

    public void resume() {
        state.setPaused(false);
        checkNativeLoaded();
        persistentUnitySurface.removeFromViewGroup(this);
        audioManagerWapper.registerVolumeListener(new AudioManagerWapper.IAudioVolumeChangeListener() {
            @Override
            public void onAudioVolumeChanged(int newVolume) {
                UnityLogger.Log(Log.WARN, "onAudioVolumeChanged: " + newVolume);
            }
        });
    }

    public void start() {
        state.setInForeground(true);
    }

    /**
     * When another activity covers this one, the player's surface is kept as a snapshot; a surface
     * never laid out has nothing to keep.
     */
    public void stop() {
        state.setInForeground(false);
        if (surfaceView.getWidth() > 0 && surfaceView.getHeight() > 0) {
            persistentUnitySurface.PersistentUnitySurfaceViewCopyPixel(surfaceView);
            persistentUnitySurface.AddToViewGroup(this);
        }
    }

    public void windowFocusChanged(boolean hasFocus) {
        state.setHasFocus(hasFocus);
    }

    public boolean injectEvent(KeyEvent event) {
        return false;
    }

    public void destroy() {
        audioManagerWapper.unregisterVolumeListener();
        persistentUnitySurface.UnregisterActivityLifecycleCallbacks();
        if (currentActivity == getContext()) {
            currentActivity = null;
        }
    }
}
