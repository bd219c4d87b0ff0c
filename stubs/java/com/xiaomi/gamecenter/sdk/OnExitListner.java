/* Stand-in for the channel game SDK (sign-in, exit dialog, billing); see README. */
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {
    void onExit(int code);
}
