/* Stand-in for the channel game SDK (sign-in, exit dialog, billing); see README. */
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
