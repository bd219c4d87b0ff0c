/*
 * Stand-in for the game engine's player view; see README. It shows an empty view, keeps the
 * current activity, and logs every message sent to the engine under the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static final String MESSAGE_TAG = "Unity";
    public static Activity currentActivity = null;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    /**
     * Delivers the message to the game object's method; here it is only logged.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(MESSAGE_TAG, gameObject + "." + method + ": " + message);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public boolean injectEvent(KeyEvent event) {
        return false;
    }

    public void destroy() {
        if (currentActivity == getContext()) {
            currentActivity = null;
        }
    }
}
