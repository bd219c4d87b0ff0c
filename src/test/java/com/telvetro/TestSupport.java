package com.telvetro;

import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric keeps one class loader for all tests of a sandbox, so the app's static caches
 * outlive a test; each test starts from a clean slate through resetStatics().
 */
public final class TestSupport {
    private TestSupport() {
    }

    private static final String[][] STATICS = {
            {"com.telvetro.lowsdk.LowSdkStrapSlnHelper", "_iStrapSlnIndexCache", "_bGmModeCache", "_bOverwriteTokenModeCache", "bReviewSpyFlag"},
            {"com.telvetro.ace.AceSplashActivityAbstract", "bHasStartStrapConsoleFragment", "bHasStartForwardActivity"},
            {"com.telvetro.support.TempActiveHelper", "_TempActiveStub"},
            {"com.telvetro.support.DeviceHelper", "_DeviceStub"},
            {"com.telvetro.hotso.HotSoResolver", "_Self"},
            {"com.telvetro.metafile.HashFileHelper", "_Self"},
            {"com.telvetro.lowsdk.LowSdkEnvir$DomainEntryVar", "rec", "strRecJsonSrc"},
            {"com.telvetro.lowsdk.LowSdkEnvir$Domain", "rec", "strRecJsonSrc"},
            {"com.telvetro.product.xiaomi.MainActivity", "accountInfo"},
            {"com.unity3d.player.UnityPlayer", "currentActivity"},
            {"com.telvetro.ace.AceMdc", "channelCache"},
    };

    public static void resetStatics() {
        try {
            for (String[] entry : STATICS) {
                Class<?> cls = Class.forName(entry[0]);
                for (int i = 1; i < entry.length; i++) {
                    Field field = cls.getDeclaredField(entry[i]);
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The messages the engine stand-in received, as "object.method: message", oldest first.
     */
    public static List<String> unityMessages() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.MESSAGE_TAG)) {
            // UnityLogger's warnings and errors share the tag; messages are logged at INFO.
            if (item.type == android.util.Log.INFO) {
                out.add(item.msg);
            }
        }
        return out;
    }
}
