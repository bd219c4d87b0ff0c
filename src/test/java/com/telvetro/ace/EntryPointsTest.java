/*
 * Checks the app's entry points under Robolectric. The shortcut proxy forwards an action and
 * finishes, and a bbs shortcut resolved to SplashActivity opens the welcome URL in a browser. A
 * push-open payload either starts the splash, opens a bbs URL or is refused. The push service is
 * declared non-exported and can be created, and the channel product config is read from the
 * manifest and kept. Each test starts from TestSupport.resetStatics, and the state a flow reads is
 * written beforehand as shared prefs through AceUtils.
 */
package com.telvetro.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.telvetro.TestSupport;
import com.telvetro.acesdk.R;
import com.telvetro.product.xiaomi.CpConfig;
import com.telvetro.product.xiaomi.SplashActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.jiguang.unity.push.JPushActoin;
import cn.jiguang.unity.push.JPushService;

/** Shortcut proxy, BBS shortcut at the splash, push open, push service, CpConfig. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    private static final String PREFIX = "com.telvetro.p1001.xiaomi.";
    /**
     * Stored as welcome_url; every browser URL checked below is this address followed by a
     * bbs_email and re_url query.
     */
    private static final String WELCOME = "http://127.0.0.1:18080/bbs/welcome";
    private Application app;

    @Before
    public void setUp() {
        // Statics are reset before the application is fetched, so nothing cached by an earlier
        // test reaches this one.
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Creates the proxy with the given intent, requires that it already finished during create,
     * and returns the action of the activity it started.
     */
    private static String proxy(Intent in) {
        AceShotcutProxyActivity activity = Robolectric.buildActivity(AceShotcutProxyActivity.class, in).create().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity().getAction();
    }

    @Test
    public void shortcutProxyForwardsItsAction() {
        // Three cases: an intent with no action forwards the default shortcut action, an action
        // prefixed "AceShotcutProxy." loses that prefix, and any other action passes through
        // unchanged.
        assertEquals(PREFIX + "ACE_SHORTCUT_DEFAULT", proxy(new Intent()));
        assertEquals(PREFIX + "ACE_SHORTCUT_OPEN_BBS", proxy(new Intent("AceShotcutProxy." + PREFIX + "ACE_SHORTCUT_OPEN_BBS")));
        assertEquals("some.Action", proxy(new Intent("some.Action")));
    }

    /**
     * Asks the package manager which activity declares a matching filter; if none matches,
     * resolveActivity yields null and the test fails with an exception.
     */
    private String resolve(Intent intent) {
        return app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    @Test
    public void splashWithBbsShortcutOpensWelcomeUrlInBrowser() {
        // Stored agreement and a granted storage permission take the splash past its consent and
        // permission steps, and the two bbs prefs supply the URL parts.
        AceUtils.SetSharedPrefs_WithDes("PRIVACY_AGREE_OK", "true");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AceUtils.SetSharedPrefs_WithDes("bbs_email", "a@b");
        AceUtils.SetSharedPrefs_WithDes("welcome_url", WELCOME);

        Intent shortcut = new Intent(PREFIX + "ACE_SHORTCUT_OPEN_BBS");
        assertEquals(SplashActivity.class.getName(), resolve(shortcut));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, shortcut).setup().get();

        Intent browser = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Worked value: the email "a@b" is URL-encoded to a%40b, and re_url is empty because the
        // shortcut names no target page.
        assertEquals(WELCOME + "?bbs_email=a%40b&re_url=", browser.getDataString());
        assertTrue(splash.isFinishing());
    }

    private List<String> ntuParams() {
        List<String> messages = TestSupport.unityMessages();
        String last = messages.get(messages.size() - 1);
        assertTrue(last, last.startsWith("NtuListener.Ntu_OnMessage: "));
        // The message is "NtuListener.Ntu_OnMessage: " followed by JSON, so everything after the
        // first space is parsed as the object.
        JsonObject msg = new Gson().fromJson(last.substring(last.indexOf(' ') + 1), JsonObject.class);
        assertEquals("type_open_bbs_url", msg.get("type").getAsString());
        // param_array is read back as a plain list so it can be compared with List.of below.
        return new Gson().fromJson(msg.get("param_array"), List.class);
    }

    @Test
    public void pushOpenStartsSplashOrOpensBbs() {
        // push_src_id 1 counts as handled and starts the splash through the push action.
        assertTrue(JPushActoin.OnUserOpenNotify(app, "{\"push_src_id\":1}"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PREFIX + "ACE_JPUSH_ACTOIN", started.getAction());
        assertEquals(SplashActivity.class.getName(), resolve(started));

        assertFalse(JPushActoin.OnUserOpenNotify(app, "{\"push_src_id\":7}"));
        assertFalse(JPushActoin.OnUserOpenNotify(app, "{}"));
        assertFalse(JPushActoin.OnUserOpenNotify(app, ""));
        assertFalse(JPushActoin.OnUserOpenNotify(app, "not json"));
        assertNull(shadowOf(app).getNextStartedActivity());

        String bbsPush = "{\"push_src_id\":10,\"url\":\"http://127.0.0.1:18080/t?id=5&p=1\"}";
        // No bbs_email stored yet: the toast asks for a role first.
        assertFalse(JPushActoin.OnUserOpenNotify(app, bbsPush));
        // With no bbs_email stored, the bbs push only shows this toast and opens nothing.
        assertEquals(app.getString(R.string.ace_bbs_need_create_role), ShadowToast.getTextOfLatestToast());

        AceUtils.SetSharedPrefs_WithDes("bbs_email", "a@b");
        AceUtils.SetSharedPrefs_WithDes("welcome_url", WELCOME);
        // re_url is the push's url percent-encoded: ':' becomes %3A, '/' %2F, '?' %3F, '=' %3D and
        // '&' %26.
        String expected = WELCOME + "?bbs_email=a%40b&re_url=http%3A%2F%2F127.0.0.1%3A18080%2Ft%3Fid%3D5%26p%3D1";
        // Without an engine activity the browser opens it, which is not counted as handled.
        assertFalse(JPushActoin.OnUserOpenNotify(app, bbsPush));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(expected, browser.getDataString());
        // The browser is started from the application context, where Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Once an engine activity is set, the URL goes to it as a type_open_bbs_url message, the
        // call returns true and no activity is started.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).get();
        assertTrue(JPushActoin.OnUserOpenNotify(app, bbsPush));
        assertEquals(List.of(expected), ntuParams());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pushServiceIsCreatedAsDeclared() throws Exception {
        // The manifest declares the service with exported false; creating it must still succeed.
        assertFalse(app.getPackageManager().getServiceInfo(new ComponentName(app, JPushService.class), 0).exported);
        assertNotNull(Robolectric.buildService(JPushService.class).create().get());
    }

    @Test
    public void channelProductConfigComesFromManifest() {
        // The config fields come from manifest metadata, and the second call returns the same
        // instance, so the config is built once and cached.
        CpConfig cp = AceMdc.CpConfig(CpConfig.class);
        assertEquals("1000001", cp.app_id);
        assertEquals("stand-in-app-key", cp.app_key);
        assertSame(cp, AceMdc.CpConfig(CpConfig.class));
    }
}
