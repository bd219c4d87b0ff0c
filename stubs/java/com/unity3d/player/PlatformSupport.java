/* Stand-in for the engine's platform flags; see README. */
package com.unity3d.player;

import android.os.Build;

final class PlatformSupport {
    static final boolean NOUGAT_SUPPORT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
}
