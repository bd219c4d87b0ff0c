/*
 * Calls MainActivity's engine-facing LowSdk_ and Ace_ methods under Robolectric and reads the
 * results the way the engine would: return values, messages to engine objects logged by the player
 * class, toasts, started intents and permission requests. Each test resets the app's static caches
 * and builds a fresh MainActivity through setup(). Messages to the engine are queued on the main
 * looper, so messages() idles it before reading, and await() idles it between polls for work done
 * off the main thread. Each message is an "object.method: json" string that json() splits and
 * parses.
 */
package com.telvetro.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvetro.TestSupport;
import com.telvetro.abrepo.IAbRepoInjection;
import com.telvetro.hotso.HotSoResolver;
import com.telvetro.jean.FileHelper;
import com.telvetro.lowsdk.LowSdkStrapSlnHelper;
import com.telvetro.product.xiaomi.MainActivity;
import com.telvetro.product.xiaomi.SplashActivity;
import com.telvetro.support.ClubHelper;
import com.telvetro.support.DeviceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** The engine's calls on MainActivity, answers read as the engine reads them. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {
    /**
     * Prefix of every notice sent to the engine's NtuListener object; the JSON that ntu() builds
     * follows it.
     */
    private static final String NTU = "NtuListener.Ntu_OnMessage: ";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.resetStatics();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Each round runs the main looper's queued tasks before checking, because answers from
     * background work are posted there; 200 rounds of 100 ms give about 20 seconds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private static List<String> messages() {
        ShadowLooper.idleMainLooper();
        return TestSupport.unityMessages();
    }

    /**
     * Adds param_array before type, the field order of the app's own notices, so whole strings can
     * be compared. For example, ntu("T", "7") gives {"param_array":["7"],"type":"T"}.
     */
    private static String ntu(String type, String... params) {
        JsonObject message = new JsonObject();
        message.add("param_array", new com.google.gson.Gson().toJsonTree(Arrays.asList(params)));
        message.addProperty("type", type);
        return message.toString();
    }

    private static JsonObject json(String message, String prefix) {
        // Fails with the whole message when the prefix differs, then parses the rest as one JSON
        // object.
        assertTrue(message, message.startsWith(prefix));
        return JsonParser.parseString(message.substring(prefix.length())).getAsJsonObject();
    }

    @Test
    public void lowSdkCallsReportEnvironmentMountAndRethrow() throws Exception {
        // The resolver must exist for domain d1 first, because the mount dir returned below lies
        // under the internal club root in that domain's folder.
        HotSoResolver.New(new IAbRepoInjection() {
            public String getWebUrl() { return "http://127.0.0.1:18080/web"; }
            public String getCdnUrl() { return "http://127.0.0.1:18080/cdn"; }
            public String getLowSdkDomainId() { return "d1"; }
        }, null);
        String mnt = main.LowSdk_GetHotSoMntDir();
        assertTrue(mnt, mnt.startsWith(ClubHelper.GetClubRootDir(ClubHelper.Type.INTERNAL_FILES) + "/d1/HotSo-mnt/"));
        // The content of any_os_dll.inf in the mount dir comes back unchanged as
        // DllInfoListJsonSrc.
        FileHelper.WriteAllText_Utf8(new File(mnt, "any_os_dll.inf"), "[{\"name\":\"libmain.so\"}]");
        new File(ClubHelper.GetSystemDir(ClubHelper.Type.EXTERNAL_STORAGE)).mkdirs();
        // An enter_debug.jdb file in the external system dir is what turns NeedEnterDebugConsole
        // on.
        new File(ClubHelper.GetSystemDir(ClubHelper.Type.EXTERNAL_STORAGE), "enter_debug.jdb").createNewFile();

        JsonObject param = JsonParser.parseString(main.LowSdk_InitSdk()).getAsJsonObject();
        // Matches the id that DeviceHelper caches, so the device id is created once and reused
        // within the process.
        assertEquals(DeviceHelper.GetDeviceId(), param.get("DeviceId").getAsString());
        assertEquals(0, param.get("StrapSlnIndex").getAsInt());
        assertFalse(param.get("GmMode").getAsBoolean());
        assertTrue(param.get("NeedEnterDebugConsole").getAsBoolean());
        assertTrue(param.get("ProductJsonSrc").getAsString().contains("p1001"));
        assertTrue(param.get("JointJsonSrc").getAsString().contains("xiaomi"));
        // This test never calls LowSdkEnvir.Domain.SetUp, and the init JSON then has no
        // DomainJsonSrc key.
        assertFalse(param.has("DomainJsonSrc"));
        assertEquals("[{\"name\":\"libmain.so\"}]", param.get("DllInfoListJsonSrc").getAsString());

        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // The error is rethrown on an uncaught path rather than inside the call, so a default
        // handler captures it. The old handler is put back in finally so that later tests are
        // unaffected.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.set(e));
        try {
            main.LowSdk_HandleSystemException("NullReferenceException", "at Game.Update()", "");
            await(() -> thrown.get() != null);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        // The rethrown message labels the condition as strCondition and includes the stack trace
        // text.
        assertTrue(thrown.get().getMessage().contains("strCondition: NullReferenceException"));
        assertTrue(thrown.get().getMessage().contains("at Game.Update()"));
    }

    @Test
    public void backIsLockedUntilBound() {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // Before any Ace_Bind, Back does not finish the activity.
        main.dispatchKeyEvent(down);
        main.dispatchKeyEvent(up);
        assertFalse(main.isFinishing());
        main.Ace_Bind("Game");
        // Ace_UnBind locks Back again; only a current binding lets it through.
        main.Ace_UnBind();
        main.dispatchKeyEvent(down);
        main.dispatchKeyEvent(up);
        assertFalse(main.isFinishing());
        main.Ace_Bind("Game");
        main.dispatchKeyEvent(down);
        main.dispatchKeyEvent(up);
        assertTrue(main.isFinishing());
    }

    @Test
    public void loginEchoesCustomParamsAndJointIds() {
        main.Ace_Bind("Game");
        main.Ace_Login("cp-1");
        // Idling first delivers the login answer, which must be the only message.
        List<String> got = messages();
        assertEquals(1, got.size());
        JsonObject ack = json(got.get(0), "Game.AceAck_Login: ");
        assertTrue(ack.get("login_success").getAsBoolean());
        assertEquals("cp-1", ack.get("custom_params").getAsString());
        JsonObject user = ack.getAsJsonObject("userinfo");
        assertEquals("p1001", user.get("joint_product_id").getAsString());
        assertEquals("xiaomi", user.get("joint_channel_id").getAsString());
        assertFalse(user.get("channel_user_id").getAsString().isEmpty());
        assertFalse(user.get("channel_token").getAsString().isEmpty());
    }

    @Test
    public void failedSignInReportsFailureAndEchoOnlyOnce() {
        main.Ace_Bind("Game");
        main.Ace_Login("cp-2");
        // Feeds the sign-in callback a failure code with no account, ahead of the answer that
        // Ace_Login has already queued.
        main.finishLoginProcess(-18006, null);
        List<String> got = messages();
        assertEquals(2, got.size());
        JsonObject failed = json(got.get(0), "Game.AceAck_Login: ");
        assertFalse(failed.get("login_success").getAsBoolean());
        assertEquals("cp-2", failed.get("custom_params").getAsString());
        // A failed login sends a userinfo object without the joint ids.
        assertFalse(failed.getAsJsonObject("userinfo").has("joint_product_id"));
        // The stand-in's own answer comes second: no request is pending any more.
        assertFalse(json(got.get(1), "Game.AceAck_Login: ").has("custom_params"));
    }

    @Test
    public void logoutIsNotSupported() {
        main.Ace_Bind("Game");
        main.Ace_Logout("lp");
        // Logout shows the not-supported toast, then answers false while echoing the caller's
        // params.
        assertEquals(app.getString(com.telvetro.acesdk.R.string.ace_main_not_support_logout), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Game.AceAck_Logout: {\"logout_success\":false,\"custom_params\":\"lp\"}"), messages());
    }

    @Test
    public void exitGoesThroughSdkOnlyAfterLogin() {
        main.Ace_Bind("Game");
        // Before a login, Exit sends the engine nothing.
        main.Ace_Exit();
        assertEquals(0, messages().size());
        main.Ace_Login("cp");
        // Drains the login's answer so that the last message below is the one from the exit.
        messages();
        main.Ace_Exit();
        List<String> got = messages();
        assertEquals("Game.AceAck_Exit: {\"exit_success\":true,\"channel_support_exit_dialog\":true}", got.get(got.size() - 1));
    }

    @Test
    public void payUnpaidReportsFailureWithFancyId() {
        main.Ace_Bind("Game");
        // With no paid answer, the engine gets a failure that carries the fancy id.
        main.Ace_Pay("fancy-6", 1999, "gems", 60, "order-42", "http://127.0.0.1:18080/pay");
        assertEquals(Arrays.asList("Game.AceAck_Pay: {\"pay_success\":false,\"fancy_id\":\"fancy-6\"}"), messages());
        // 1999 pennies is logged as amount 19, the whole-unit part only.
        assertEquals("miUniPay order order-42, amount 19", ShadowLog.getLogsForTag("MiCommplatform").get(0).msg);
    }

    @Test
    public void fancyInfoRoleDataConfigAndAntiAddictionAsTheCodeHasThem() {
        main.Ace_Bind("Game");
        main.Ace_PrepareFancyShowInfoMap("[\"fancy-6\",\"fancy-7\"]");
        // After the map is prepared, the getter still returns null. None of the calls in this test
        // sends a message to the engine.
        assertNull(main.Ace_GetFancyShowInfoJsonArraySrc());
        main.Ace_SubmitRoleData("levelUp", "r1", "Hero", 1L, 10, 3, "S3", 100, 2, "U");
        // Only channel_rec is given, so var_rec is still null after parsing.
        main.Ace_SubmitGameConfig("{\"channel_rec\":{\"review_hide_five_star_from_version\":7}}");
        assertEquals(7, main.getGameConfig().channel_rec.review_hide_five_star_from_version);
        assertNull(main.getGameConfig().var_rec);
        assertFalse(main.Ace_IsMeetAntiAddictionCondition());
        assertEquals(0, messages().size());
    }

    @Test
    public void prefsMetaDataClubDirDiskStatAndToast() {
        main.Ace_SetSharedPrefs("k", "v1");
        assertEquals("v1", main.Ace_GetSharedPrefs("k"));
        assertNull(main.Ace_GetSharedPrefs("missing"));
        // Reads the raw prefs file, whose name is the Ace layer's file name. The one stored value
        // must not contain the plain text.
        String stored = app.getSharedPreferences("ace_prefs", Context.MODE_PRIVATE).getAll().values().iterator().next().toString();
        assertFalse(stored.contains("v1"));

        assertEquals("nr", main.Ace_GetMetaDataString("otpvah_xksnk_yrr_eoll_svx"));
        // A meta-data key the manifest lacks gives null rather than throwing.
        assertNull(main.Ace_GetMetaDataString("no_such_key"));

        // Type 0 is the internal files root. Types 9 and -1 both fall back to the external storage
        // root, so an unknown type does not throw.
        assertEquals(app.getFilesDir().getAbsolutePath() + "/DotSearchGame", main.Ace_GetClubRootDir(0));
        assertEquals(ClubHelper.GetClubRootDir(ClubHelper.Type.EXTERNAL_STORAGE), main.Ace_GetClubRootDir(9));
        assertEquals(ClubHelper.GetClubRootDir(ClubHelper.Type.EXTERNAL_STORAGE), main.Ace_GetClubRootDir(-1));

        // With Robolectric's 4096-byte blocks, 512, 256 and 128 blocks are 2097152, 1048576 and
        // 524288 bytes. The formatter shows 2.00 MB but shows exactly 1 MB as 1024.00 KB, so it
        // switches to MB only above 1 MB; each value has a leading space.
        ShadowStatFs.registerStats("/disk", 512, 256, 128);
        JsonObject stat = JsonParser.parseString(main.Ace_GetDiskStat("/disk")).getAsJsonObject();
        assertEquals("/disk", stat.get("path").getAsString());
        assertEquals(" 2.00 MB", stat.get("total_size").getAsString());
        assertEquals(" 1024.00 KB", stat.get("free_size").getAsString());
        assertEquals(" 512.00 KB", stat.get("available_size").getAsString());

        main.Ace_ShowOsToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void externalAppsAndRestart() throws Exception {
        // With activity checking on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, so the false result can be seen.
        shadowOf(app).checkActivities(true);
        assertFalse(main.Ace_TryStartExternalApp_ByUri("game://open"));
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "com.other.game";
        viewer.activityInfo.name = "com.other.game.Main";
        // Registers a handler for exactly this VIEW intent, so the same call now succeeds.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open")), viewer);
        assertTrue(main.Ace_TryStartExternalApp_ByUri("game://open"));
        assertEquals("game://open", shadowOf(main).getNextStartedActivity().getDataString());
        // Switched off so that the later starts need no resolving entries.
        shadowOf(app).checkActivities(false);

        // The installed check goes through getPackageInfo, so installing a bare PackageInfo is
        // enough to flip it.
        assertFalse(main.Ace_IsAppInstalled("com.other.game"));
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.game";
        shadowOf(app.getPackageManager()).installPackage(other);
        assertTrue(main.Ace_IsAppInstalled("com.other.game"));
        // getLaunchIntentForPackage resolves a MAIN/LAUNCHER intent limited to the package, so
        // this entry supplies the activity it launches.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.other.game");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, viewer);
        main.Ace_StartExternalApp_ByPackageName("com.other.game");
        assertEquals("com.other.game.Main", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // An unknown package has no launch intent: nothing is started and nothing is thrown.
        main.Ace_StartExternalApp_ByPackageName("com.none");
        assertNull(shadowOf(main).getNextStartedActivity());

        // A path with no file returns false before any provider uri is made.
        assertFalse(main.Ace_TryInstallApk(app.getFilesDir() + "/none.apk"));
        File apk = new File(app.getFilesDir(), "update.apk");
        FileHelper.WriteAllText_Utf8(apk, "apk");
        assertTrue(main.Ace_TryInstallApk(apk.getPath()));
        Intent sent = shadowOf(main).getNextStartedActivity();
        // A file in getFilesDir() maps to the provider's files path under the authority built from
        // the package name.
        assertEquals("content://com.telvetro.product.xiaomi.AceFileProvider/files/update.apk", sent.getDataString());
        assertEquals("application/vnd.android.package-archive", sent.getType());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The relaunch starts from the application context and then kills the process. Robolectric
        // records the kill instead of ending the test run.
        main.Ace_RestartThisApp();
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        // For this product the launcher activity is the splash activity.
        assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, relaunch.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** The system's answer to a permission request, as Android delivers it to the activity. */
    private void answerPermission(int code, String permission, int result) {
        // Android passes request results to dispatchRequestPermissionsResult under these two
        // extras. Calling it directly replays the system's answer through to
        // onRequestPermissionsResult.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, code), ClassParameter.from(Intent.class, data));
    }

    @Test
    public void permissionsReportNtuWithCallersIdBothWays() {
        // The short name is expanded to the full android.permission name before the request is
        // made.
        main.Ace_TryAsyncGrabPermission(7, "RECORD_AUDIO");
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        answerPermission(7, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        main.Ace_TryAsyncGrabPermission(8, "CAMERA");
        assertEquals(Arrays.asList("android.permission.CAMERA"), Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        answerPermission(8, "android.permission.CAMERA", PackageManager.PERMISSION_DENIED);
        // A permission that is already granted is answered at once without any request, still with
        // a notice that carries true.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        main.Ace_TryAsyncGrabPermission(9, "READ_PHONE_STATE");
        // Every answer reaches NtuListener in order, each carrying the caller's id, the short name
        // and the result as text.
        assertEquals(Arrays.asList(
                NTU + ntu("NTU_TYPE_TRY_ASYNC_GRAB_PERMISSION", "7", "RECORD_AUDIO", "true"),
                NTU + ntu("NTU_TYPE_TRY_ASYNC_GRAB_PERMISSION", "8", "CAMERA", "false"),
                NTU + ntu("NTU_TYPE_TRY_ASYNC_GRAB_PERMISSION", "9", "READ_PHONE_STATE", "true")), messages());

        // The check takes the same short names and follows the current grant state.
        assertTrue(main.Ace_CheckPermission("READ_PHONE_STATE"));
        assertFalse(main.Ace_CheckPermission("CAMERA"));
        shadowOf(app).grantPermissions("android.permission.CAMERA");
        assertTrue(main.Ace_CheckPermission("CAMERA"));
    }

    @Test
    public void osSettingsAndAppDetails() {
        main.Ace_OpenOsSetting("ADD_ACCOUNT");
        // A short name gets the _SETTINGS suffix, while a name that already ends in it is used
        // unchanged.
        assertEquals("android.settings.ADD_ACCOUNT_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
        main.Ace_OpenOsSetting("VPN_SETTINGS");
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
        main.Ace_OpenAppDetailSetting();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", detail.getAction());
        // The app detail screen is aimed at this package through a package: uri.
        assertEquals("package:com.telvetro.product.xiaomi", detail.getDataString());

        // A settings screen the device lacks is skipped, not a crash.
        shadowOf(app).checkActivities(true);
        // With checking on, neither screen resolves. Both calls return without starting anything
        // or throwing.
        main.Ace_OpenOsSetting("FOO");
        main.Ace_OpenAppDetailSetting();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** MediaStore's images table, newest row first, notifying its observers on insert. */
    public static class MediaRows extends ContentProvider {
        /**
         * Keeps rows in insert order; a query answers with the last row only.
         */
        final List<ContentValues> rows = new ArrayList<>();
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (!rows.isEmpty()) {
                ContentValues row = rows.get(rows.size() - 1);
                // Fills the first two projected columns from that row; a column the row lacks
                // comes back null.
                cursor.addRow(new Object[]{row.get(projection[0]), row.get(projection[1])});
            }
            return cursor;
        }
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The change notice on the images uri is what wakes the app's content observer.
            RuntimeEnvironment.getApplication().getContentResolver().notifyChange(uri, null);
            return uri;
        }
    }

    @Test
    public void newScreenshotRowSendsOneNtuMessage() throws Exception {
        // Registered under the MediaStore authority, so the app's observer and its query both
        // reach these rows.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaRows());
        String[] paths = {"/sdcard/DCIM/IMG_1.jpg", "/sdcard/Pictures/Screenshots/Screenshot_1.png", "/sdcard/Pictures/Screenshots/Screenshot_1.png"};
        for (int i = 0; i < paths.length; i++) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.ImageColumns.DATA, paths[i]);
            row.put(MediaStore.Images.ImageColumns.DATE_TAKEN, 1700000000123L);
            // Waiting for one handler log line per row keeps each insert's change from merging
            // with the next one.
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
            int seen = i + 1;
            await(() -> ShadowLog.getLogsForTag("ScreenShotHandler").stream().filter(l -> l.msg.contains("data: ")).count() == seen);
        }
        // Only the first screenshot path is reported. The camera image does not count and the
        // repeated path is dropped; the date taken is sent as millisecond text.
        assertEquals(Arrays.asList(NTU + ntu("NTU_TYPE_NEW_SCREENSHOT", paths[1], "1700000000123")), messages());
    }
}
