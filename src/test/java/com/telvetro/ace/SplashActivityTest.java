/*
 * Drives SplashActivity through its start-up gates: the privacy consent dialog, the storage
 * permission request with its retry interval and first-start delay, the settings dialog shown when
 * the permission is mandatory, and the debug console that an enter_debug.jdb file unlocks. Consent
 * and the last permission failure time are shared prefs read and written through AceUtils, so one
 * test seeds them to skip or reach a gate. Every splash goes through launch(), which records its
 * controller so tearDown can destroy it. A StrapLoaderFragment in the container is the sign that
 * the splash has passed every gate.
 */
package com.telvetro.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telvetro.TestSupport;
import com.telvetro.acesdk.R;
import com.telvetro.jean.android.ApplicationHelper;
import com.telvetro.jean.android.PermissionUtils;
import com.telvetro.jean.android.SharedPrefsHelper;
import com.telvetro.lowsdk.LowSdkStrapSlnHelper;
import com.telvetro.jean.FileHelper;
import com.telvetro.product.xiaomi.SplashActivity;
import com.telvetro.support.ClubHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Privacy consent, storage permission and the debug console at the splash. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * The only permission these tests answer; answer() reports a result for it alone.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Enum names turned into strings, the same keys the splash uses in shared prefs.
     */
    private static final String AGREED = AceSplashActivityAbstract.EnSharedPrefsKey.PRIVACY_AGREE_OK.toString();
    private static final String FAIL_TSMS = AceSplashActivityAbstract.EnSharedPrefsKey.LAST_GRAB_PERMISSION_FAIL_TSMS.toString();
    /**
     * Static so the static launch() can add to it; tearDown destroys and clears it after each
     * test.
     */
    private static final List<ActivityController<SplashActivity>> started = new ArrayList<>();
    /**
     * Captured when the test instance is built, so tearDown can restore the default that one test
     * changes.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        TestSupport.resetStatics();
    }

    /** Destroyed, so the strap loader's request threads find no activity and end the chain. */
    @After
    public void tearDown() {
        // The locale is restored first, because the privacy-details test leaves it at Locale.US.
        Locale.setDefault(locale);
        // Each splash is destroyed, not only the last one, because several tests launch more than
        // once.
        for (ActivityController<SplashActivity> controller : started) {
            controller.destroy();
        }
        started.clear();
    }

    private static ActivityController<SplashActivity> launch() {
        // Uses the package's launch intent so the splash starts as the launcher would start it.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity to resumed, and idling the main looper then runs work the
        // splash posted, such as showing its dialog.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        started.add(controller);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static void click(AlertDialog dialog, int button) {
        // The looper is idled after the click so handlers the click posted have run before the
        // caller asserts.
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static boolean loaderShown(SplashActivity splash) {
        // The loader fragment being in the container is the sign that consent and permission
        // handling are over.
        return splash.getFragmentManager().findFragmentById(R.id.ace_splash_fgmContainer) instanceof StrapLoaderFragment;
    }

    /** Answers the pending permission request the way the system's request screen does. */
    private static void answer(SplashActivity splash, int result) {
        // Robolectric records a permission request as a started activity, and receiveResult feeds
        // back names and grant results as extras, the way the system screen replies.
        Intent request = shadowOf(splash).getNextStartedActivity();
        shadowOf(splash).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        ShadowLooper.idleMainLooper();
    }

    private static long ms(int sec) {
        // The multiplication is done in long, e.g. 5 gives 5000 ms, so large second counts do not
        // overflow an int.
        return sec * 1000L;
    }

    @Test
    public void privacyAgreeIsStoredAndContinuesToPermissionStep() {
        // Nothing is stored yet, so the consent dialog shows and the loader waits behind it.
        SplashActivity splash = launch().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(loaderShown(splash));

        // Agreeing stores "true" and goes straight on to request the storage permission.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("true", AceUtils.GetSharedPrefs_WithDes(AGREED));
        assertEquals(STORAGE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);

        // With the agreement stored, a second launch shows no new dialog, so the latest one is
        // still the first.
        launch();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void privacyDetailsOpensLocaleUrl_ResumeShowsAgain_RefuseExits() {
        ActivityController<SplashActivity> controller = launch();
        SplashActivity splash = controller.get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        // The details button opens the agreement URL for the current locale: privacy_agreement_url
        // for Chinese, privacy_agreement_url_en for US, each followed by a "?t=" query.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        Intent zh = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, zh.getAction());
        assertTrue(zh.getDataString().startsWith(AceMdc.O().privacy_agreement_url + "?t="));
        Locale.setDefault(Locale.US);
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(shadowOf(splash).getNextStartedActivity().getDataString().startsWith(AceMdc.O().privacy_agreement_url_en + "?t="));

        // Opening the details dismissed the dialog, and resuming the splash shows it again.
        assertFalse(dialog.isShowing());
        controller.pause().resume();
        assertTrue(dialog.isShowing());

        // Allows everything except exit, so the refusal's System.exit surfaces as an exception
        // instead of ending the test JVM.
        SecurityManager noExit = new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        };
        // The refusal's exit runs in posted work, so the manager is installed after the click and
        // the exception is raised by idling the looper.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        System.setSecurityManager(noExit);
        try {
            assertThrows(SecurityException.class, ShadowLooper::idleMainLooper);
        } finally {
            // Removed in finally so the manager stays only for this one call.
            System.setSecurityManager(null);
        }
        assertEquals(splash.getString(R.string.ace_splash_priv_dialog_refuse_tips), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        // Refusing stores nothing, so the next start asks again.
        assertNull(AceUtils.GetSharedPrefs_WithDes(AGREED));
    }

    @Test
    public void storagePermissionGrantedContinues_BackGoesHome() {
        // A failure time of 0 lies far in the past, so the retry interval has passed and the
        // prompt comes at once.
        AceUtils.SetSharedPrefs_WithDes(AGREED, "true");
        AceUtils.SetSharedPrefs_WithDes(FAIL_TSMS, "0");
        SplashActivity splash = launch().get();
        assertEquals(STORAGE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(loaderShown(splash));

        // Granted in the shadow application before answering, so the splash's own check also sees
        // it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        answer(splash, PackageManager.PERMISSION_GRANTED);
        // A grant leaves the failure time as it was.
        assertEquals("0", AceUtils.GetSharedPrefs_WithDes(FAIL_TSMS));
        assertTrue(loaderShown(splash));

        // Back sends a HOME intent and a toast but does not finish, so the splash keeps loading in
        // the background.
        splash.onBackPressed();
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertTrue(Intent.ACTION_MAIN.equals(home.getAction()) && home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(splash.getString(R.string.ace_splash_running_in_bg), ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void permissionPromptWaitsForIntervalAndFirstStartDelay() {
        AceUtils.SetSharedPrefs_WithDes(AGREED, "true");
        // Worked case: with a 5 s delay and no failure time stored, the first start back-dates the
        // stored time so the next prompt falls due 5 s later.
        AceMdc.C().retry_grab_permission_delay_sec = 5; // the manifest's delay is 0: first start prompts at once
        int interval = AceMdc.C().retry_grab_permission_interval_sec;
        // For an interval of 60 s the offset is 55000 ms; the stored time is now minus 55000, and
        // adding the interval gives now plus 5000.
        long offset = ms(interval - 5);
        long before = System.currentTimeMillis();
        SplashActivity first = launch().get();
        long stored = Long.parseLong(AceUtils.GetSharedPrefs_WithDes(FAIL_TSMS));
        // The stored time must lie between the times before and after launch, each shifted back by
        // the offset.
        assertTrue(stored >= before - offset && stored <= System.currentTimeMillis() - offset);
        // No request on this first start, yet the loader still goes ahead.
        assertNull(shadowOf(first).getLastRequestedPermission());
        assertTrue(loaderShown(first));

        // Stored as now minus the interval plus 2 s, the time leaves 2 s to wait, so no request
        // yet.
        AceUtils.SetSharedPrefs_WithDes(FAIL_TSMS, String.valueOf(System.currentTimeMillis() - ms(interval) + 2000));
        assertNull(shadowOf(launch().get()).getLastRequestedPermission());

        // Stored exactly one interval ago, the prompt is due and the request is made.
        AceUtils.SetSharedPrefs_WithDes(FAIL_TSMS, String.valueOf(System.currentTimeMillis() - ms(interval)));
        assertNotNull(shadowOf(launch().get()).getLastRequestedPermission());
    }

    @Test
    public void permissionDeniedWaitsAnInterval_MandatoryAsksUntilGranted_ReVerifyWritesFile() throws Exception {
        AceUtils.SetSharedPrefs_WithDes(AGREED, "true");
        AceUtils.SetSharedPrefs_WithDes(FAIL_TSMS, "0");
        int denied = PackageManager.PERMISSION_DENIED;
        SplashActivity splash = launch().get();
        // Taken after launch but before denial, since the stored time is the moment of denial.
        long before = System.currentTimeMillis();
        answer(splash, denied);
        long stored = Long.parseLong(AceUtils.GetSharedPrefs_WithDes(FAIL_TSMS));
        assertTrue(stored >= before && stored <= System.currentTimeMillis());
        // Without the mandatory flag, a denial is stored and the loader goes on.
        assertTrue(loaderShown(splash));

        AceUtils.SetSharedPrefs_WithDes(FAIL_TSMS, "0");
        // With the mandatory flag, a denial shows a dialog whose positive button leads to
        // settings.
        AceMdc.C().must_grab_permission_at_splash_activity = 1;
        ActivityController<SplashActivity> controller = launch();
        splash = controller.get();
        PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        answer(splash, denied);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.ace_splash_permission_setting), settings.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        click(settings, AlertDialog.BUTTON_NEGATIVE);
        // Its negative button asks again at once, as a new request, without storing a failure time
        // or showing the loader.
        assertNotSame(request, shadowOf(splash).getLastRequestedPermission());
        assertEquals("0", AceUtils.GetSharedPrefs_WithDes(FAIL_TSMS));
        assertFalse(loaderShown(splash));

        // After another denial, the positive button opens this package's app details settings.
        answer(splash, denied);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + splash.getPackageName(), intent.getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // The permission granted meanwhile is checked again on resume, which lets the splash go on
        // to the loader.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(loaderShown(splash));

        // AsyncGrabPermission never hands PermissionUtils a granted permission, so the splash's own
        // ReVerify is reached here through PermissionUtils directly.
        Field listener = AceSplashActivityAbstract.class.getDeclaredField("permissionResultListener");
        // The splash's private listener is read by reflection so PermissionUtils can be handed it
        // with the permission already granted, which leads to the splash's ReVerify.
        listener.setAccessible(true);
        new PermissionUtils(splash).TryGrabPermission(new PermissionUtils.RequestInfo(1, STORAGE,
                (PermissionUtils.IResultListener) listener.get(splash), true));
        // ReVerify's file lives in the external-storage temp dir and starts with the Android id
        // followed by ", ".
        File file = new File(ClubHelper.GetTempDir(ClubHelper.Type.EXTERNAL_STORAGE), "reverify_permission.txt");
        assertTrue(FileHelper.ReadAllText_Utf8(file).startsWith(ApplicationHelper.getAndroidId() + ", "));
    }

    private static SplashActivity launchConsole() throws Exception {
        File dir = new File(ClubHelper.GetSystemDir(ClubHelper.Type.EXTERNAL_STORAGE));
        assertTrue(dir.mkdirs() && new File(dir, "enter_debug.jdb").createNewFile());
        SplashActivity splash = launch().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ((EditText) splash.findViewById(R.id.strap_console_edtSelectedDomainEntry)).setText("d2");
        ((EditText) splash.findViewById(R.id.strap_console_edtStrapSlnIndex)).setText("1");
        ((CheckBox) splash.findViewById(R.id.strap_console_chkGmMode)).setChecked(true);
        ((CheckBox) splash.findViewById(R.id.strap_console_chkOverwriteToken)).setChecked(true);
        // Fields filled in: domain entry "d2", strap index "1", and both check boxes ticked.
        return splash;
    }

    private static String[] consoleValues() {
        // Order: the selected domain from AceUtils prefs, then index, GM mode and overwrite-token
        // from lowsdk_prefs; any unsaved entry is null.
        return new String[]{AceUtils.GetSharedPrefs_WithDes(AceSplashActivityAbstract.EnSharedPrefsKey.SELECTED_DOMAIN_ENTRY.toString()),
                SharedPrefsHelper.GetSharedPrefs_WithDes("lowsdk_prefs", "STRAP_SLN_INDEX"),
                SharedPrefsHelper.GetSharedPrefs_WithDes("lowsdk_prefs", "DEBUG_WHOISYOURDADDY"),
                SharedPrefsHelper.GetSharedPrefs_WithDes("lowsdk_prefs", "DEBUG_OVER_WRITE_TOKEN")};
    }

    private static void assertConsoleGoneAndPrivacyShown(SplashActivity splash) {
        // Once the console closes, its views are gone and the privacy dialog shows.
        assertNull(splash.findViewById(R.id.strap_console_btnOk));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void debugConsoleOkSavesFourValuesAndContinues() throws Exception {
        SplashActivity splash = launchConsole();
        splash.findViewById(R.id.strap_console_btnOk).performClick();
        ShadowLooper.idleMainLooper();
        // OK saves the four values as typed and ticked.
        assertEquals("[d2, 1, true, true]", Arrays.toString(consoleValues()));
        assertConsoleGoneAndPrivacyShown(splash);
    }

    @Test
    public void debugConsoleCancelContinuesWithoutSaving() throws Exception {
        SplashActivity splash = launchConsole();
        splash.findViewById(R.id.strap_console_btnCancel).performClick();
        ShadowLooper.idleMainLooper();
        // Cancel saves none of them, so all four read null.
        assertEquals("[null, null, null, null]", Arrays.toString(consoleValues()));
        assertConsoleGoneAndPrivacyShown(splash);
    }

    @Test
    public void strapSettingsSaveBeforeFirstRead() {
        // The three Save calls work with nothing read before, and leave the domain entry unset,
        // hence the leading null.
        LowSdkStrapSlnHelper.SaveIndex(2);
        LowSdkStrapSlnHelper.SaveGmMode(true);
        LowSdkStrapSlnHelper.SaveOverwriteTokenMode(true);
        assertEquals("[null, 2, true, true]", Arrays.toString(consoleValues()));
    }
}
