/*
 * Exercises UnityPlayer and its helpers through MainActivity's lifecycle under Robolectric. setUp
 * clears static state, builds and resumes MainActivity and keeps its mUnityPlayer. Each test then
 * drives focus, pause, resume, stop and restart through the ActivityController. The tests check
 * UnityPlayerState, the splash view, volume logging and the surface snapshot.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.telvetro.TestSupport;
import com.telvetro.abrepo.IAbRepoInjection;
import com.telvetro.hotso.HotSoResolver;
import com.telvetro.jean.FileHelper;
import com.telvetro.product.xiaomi.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The engine-side classes as the engine stand-in drives them under MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class EnginePlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private UnityPlayer player;

    @Before
    public void setUp() {
        // Cleared before the activity is built, because the player's constructor reads static
        // state: HotSoResolver.Self and UnityPlayerState.
        TestSupport.resetStatics();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        player = main.get().mUnityPlayer;
        // Runs the work queued during setup before any test asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void splashCoversPlayerUntilMountHoldsEngine() throws Exception {
        main.windowFocusChanged(true);
        // Nothing exists at the mount path, so the engine is unloaded and the splash stays on top.
        // The test expects the player not to be ready to run even though it has focus.
        assertFalse(UnityPlayerState.IsLoaded());
        assertSame(player, player.splashScreen.getParent());
        assertTrue(player.splashScreen.getBackground() instanceof LayerDrawable);
        assertFalse(player.state.isReadyToRun(false));

        HotSoResolver.New(new IAbRepoInjection() {
            public String getWebUrl() { return "http://127.0.0.1:18080/web"; }
            public String getCdnUrl() { return "http://127.0.0.1:18080/cdn"; }
            public String getLowSdkDomainId() { return "d1"; }
        }, null);
        File so = new File(HotSoResolver.Self().GetSoFilePathName_InMnt_ByShortFileName("main"));
        // checkNativeLoaded only tests that the file exists, so any content will do.
        FileHelper.WriteAllText_Utf8(so, "ELF");
        main.pause();
        assertTrue(player.state.isPaused());
        // resume re-runs checkNativeLoaded, which now finds the file. The engine counts as loaded,
        // the splash is removed, and only the surface view is left as a child.
        main.resume();
        assertTrue(UnityPlayerState.IsLoaded());
        assertNull(player.splashScreen);
        assertEquals(1, player.getChildCount());
        assertTrue(player.state.isReadyToRun(false));
        main.windowFocusChanged(false);
        assertFalse(player.state.isReadyToRun(false));
    }

    private List<String> volumeLogs(int volume) {
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        // Notifies observers of the music volume setting's URI, and the idle delivers the
        // notification. Warnings tagged "Unity" build up over the whole test, so each call returns
        // the full list so far.
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        ShadowLooper.idleMainLooper();
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.type == Log.WARN) out.add(item.msg);
        }
        return out;
    }

    @Test
    public void volumeChangesAreLoggedOnlyWhileResumed() {
        List<String> expected = new ArrayList<>();
        expected.add("onAudioVolumeChanged: 3");
        assertEquals(expected, volumeLogs(3));
        // A repeated value of 3 adds no entry. While paused the listener is unregistered, so 9 is
        // never logged. After resume, 4 is logged.
        assertEquals(expected, volumeLogs(3));
        main.pause();
        assertEquals(expected, volumeLogs(9));
        main.resume();
        expected.add("onAudioVolumeChanged: 4");
        assertEquals(expected, volumeLogs(4));
        // The test expects volume changes to send no messages to the engine.
        assertTrue(TestSupport.unityMessages().isEmpty());
    }

    @Test
    public void surfaceIsSnapshotWhileAnotherActivityCoversIt() {
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class);
        main.pause();
        other.setup();
        // Stopping while another activity is on top copies the surface into a snapshot view, which
        // becomes the player's top child.
        main.stop();
        View snapshot = player.persistentUnitySurface.persistentUnitySurfaceView;
        assertSame(player, snapshot.getParent());
        assertSame(snapshot, player.getChildAt(player.getChildCount() - 1));
        // The snapshot's background is checked only after the looper is idled.
        ShadowLooper.idleMainLooper();
        assertTrue(snapshot.getBackground() instanceof LayerDrawable);

        other.pause().stop();
        // resume takes the snapshot out of the player.
        main.restart().resume();
        assertNull(snapshot.getParent());

        main.pause();
        Robolectric.buildActivity(Activity.class).setup();
        main.stop();
        // Each time the activity is covered again, a new snapshot view is made.
        assertNotSame(snapshot, player.persistentUnitySurface.persistentUnitySurfaceView);
        main.restart().resume();

        main.pause().stop();
        // The test expects no snapshot when the activity stops without another activity started
        // over it.
        assertNull(player.persistentUnitySurface.persistentUnitySurfaceView);
    }
}
