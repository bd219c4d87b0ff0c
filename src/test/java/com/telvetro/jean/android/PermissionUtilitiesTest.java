/*
 * Checks the request, result and settings-dialog paths of the three permission helpers under
 * Robolectric. Each listener callback appends a "code permission pass" string or a keyword to
 * events, and each test compares the whole list, so both the order and the count of callbacks
 * matter. Results are fed back by calling onRequestPermissionsResult directly with chosen codes
 * and grant arrays, and the settings dialog is driven through the latest AlertDialog. Permissions
 * count as denied until grant() marks them granted, and failReVerify makes the re-verify callbacks
 * throw.
 */
package com.telvetro.jean.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Grant, deny and settings paths of PermissionUtils, NecessaryPermissionUtils and OptionalPermissionUtils. */
@RunWith(RobolectricTestRunner.class)
public class PermissionUtilitiesTest {
    private static final String MIC = Manifest.permission.RECORD_AUDIO;
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private static final String[] MIC_ONLY = {MIC};
    /**
     * One-element result arrays, lined up with MIC_ONLY.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    /**
     * Once set, the re-verify callbacks throw. JUnit builds a fresh instance for each test, so it
     * starts false in every test.
     */
    private boolean failReVerify;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it can show dialogs and
        // record permission requests.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void grant() {
        // Granted at the application level, so every later permission check in the same test sees
        // both permissions as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC, PHONE);
    }

    private ShadowActivity.PermissionsRequest lastRequest() {
        // Only the most recent request is kept, so an unchanged requestCode shows that no new
        // request was made.
        return shadowOf(activity).getLastRequestedPermission();
    }

    /** Clicks a button of the settings dialog; returns the dialog's message. */
    private String click(int which) {
        // The message is read before the click, because the click dismisses the dialog. Idling
        // afterwards runs whatever the click queued on the main looper before the caller asserts.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
        return message;
    }

    private void assertOpenedAppDetails() {
        // Takes the started intent off the queue and checks that it opens this package's
        // app-details page through a "package:" URI.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }

    private final PermissionUtils.IResultListener listener = new PermissionUtils.IResultListener() {
        @Override
        public void ReVerify() throws Exception {
            if (failReVerify) throw new Exception("cannot write");
        }

        @Override
        public void BeforeShowSystemPermissionSettingDialog() {
            events.add("settings");
        }

        @Override
        public void AfterResult(int code, String permission, boolean pass) {
            events.add(code + " " + permission + " " + pass);
        }
    };

    @Test
    public void permissionUtils() {
        PermissionUtils utils = new PermissionUtils(activity);
        utils.TryGrabPermission(new PermissionUtils.RequestInfo(5, MIC, listener, false));
        assertEquals(5, lastRequest().requestCode);
        assertArrayEquals(MIC_ONLY, lastRequest().requestedPermissions);
        // Code 9 matches no pending request, so it adds no event. The first result for code 5
        // reports the denial. The test expects the second result for code 5, a grant, to add
        // nothing.
        utils.onRequestPermissionsResult(9, MIC_ONLY, DENIED);
        utils.onRequestPermissionsResult(5, MIC_ONLY, DENIED);
        utils.onRequestPermissionsResult(5, MIC_ONLY, GRANTED);
        assertEquals(List.of("5 " + MIC + " false"), events);

        // Denied with the settings dialog: Cancel reports the denial, Settings opens the app details.
        PermissionUtils.RequestInfo withDialog = new PermissionUtils.RequestInfo(6, MIC, listener, true, "Set", "Cancel", "Need mic");
        events.clear();
        utils.TryGrabPermission(withDialog);
        utils.onRequestPermissionsResult(6, MIC_ONLY, DENIED);
        // Cancel reports "6 MIC false". On the second round, Settings adds only the "settings"
        // event and no AfterResult.
        assertEquals("Need mic", click(AlertDialog.BUTTON_NEGATIVE));
        utils.TryGrabPermission(withDialog);
        utils.onRequestPermissionsResult(6, MIC_ONLY, DENIED);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("6 " + MIC + " false", "settings"), events);
        assertOpenedAppDetails();

        // Granted: no request; the re-verify decides.
        grant();
        events.clear();
        // The permission is already held, so no request is made and the outcome comes from
        // ReVerify: code 7 passes. After failReVerify is set, code 8 reports false. lastRequest
        // still shows code 6.
        utils.TryGrabPermission(new PermissionUtils.RequestInfo(7, MIC, listener, false));
        failReVerify = true;
        utils.TryGrabPermission(new PermissionUtils.RequestInfo(8, MIC, listener, false));
        assertEquals(List.of("7 " + MIC + " true", "8 " + MIC + " false"), events);
        assertEquals(6, lastRequest().requestCode);
    }

    @Test
    public void necessaryPermissionUtils() {
        NecessaryPermissionUtils utils = new NecessaryPermissionUtils(activity, new NecessaryPermissionUtils.ITotalPermissionsResult() {
            @Override
            public void ReVerifyPermissons() throws Exception {
                if (failReVerify) throw new Exception("cannot write");
            }

            @Override
            public void AfterAllPermissonsPass() {
                events.add("pass");
            }

            @Override
            public void BeforeShowSystemPermissionsSettingDialog() {
                events.add("settings");
            }

            @Override
            public void AfterAnyPermissonsForbit() {
                events.add("forbid");
            }
        }, "Set", "Cancel", "Need all");
        String[] both = {PHONE, MIC};
        utils.TryGrabPermissions(both);
        // The helper uses code 100 for the whole set, as asserted, and requests the permissions in
        // the order it was given.
        assertEquals(100, lastRequest().requestCode);
        assertArrayEquals(both, lastRequest().requestedPermissions);
        utils.onRequestPermissionsResult(101, both, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // One denial out of two opens the settings dialog. Cancel gives "forbid". A later
        // all-granted result on code 100 still gives "pass".
        utils.onRequestPermissionsResult(100, both, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Need all", click(AlertDialog.BUTTON_NEGATIVE));
        utils.onRequestPermissionsResult(100, both, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("forbid", "pass"), events);

        grant();
        events.clear();
        utils.TryGrabPermissions(both);
        failReVerify = true;
        // With everything held but re-verify failing, this helper shows the settings dialog,
        // whereas PermissionUtils reports false. Choosing Settings logs "settings" and opens the
        // app details.
        utils.TryGrabPermissions(both);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("pass", "settings"), events);
        assertOpenedAppDetails();
    }

    @Test
    public void optionalPermissionUtils() {
        OptionalPermissionUtils utils = new OptionalPermissionUtils(activity,
                (code, permission, ok) -> events.add(code + " " + permission + " " + ok));
        utils.TryGrabPermission(3, MIC);
        assertEquals(3, lastRequest().requestCode);
        // Code 4 is ignored, the denial on code 3 is reported, and the later grant on code 3 adds
        // nothing. After grant(), code 5 passes without a request, so lastRequest stays at 3.
        utils.onRequestPermissionsResult(4, MIC_ONLY, GRANTED);
        utils.onRequestPermissionsResult(3, MIC_ONLY, DENIED);
        utils.onRequestPermissionsResult(3, MIC_ONLY, GRANTED);
        grant();
        utils.TryGrabPermission(5, MIC);
        assertEquals(List.of("3 " + MIC + " false", "5 " + MIC + " true"), events);
        assertEquals(3, lastRequest().requestCode);
    }
}
