/*
 * Runs the splash's strap loader end to end against a local GameServer that serves domain,
 * maintenance and HotSo repo files and logs every request line it serves. SplashFlow.Start passes
 * the consent and permission gates, and SplashFlow.WaitForward waits until the splash finishes and
 * returns its MainActivity intent. Tests edit server files to cause maintenance, missing splits or
 * unreadable entries, then check the request log, the loader's views, mounted payloads and
 * dialogs. restart() gives a later splash the same server, files and prefs, while the thread named
 * Thread-Resolve_HotSo is waited out before its results are checked.
 */
package com.telvetro.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.telvetro.TestSupport;
import com.telvetro.acesdk.R;
import com.telvetro.cupinfohelper.CupInfoHelper;
import com.telvetro.hotso.HotSoResolver;
import com.telvetro.jean.FileHelper;
import com.telvetro.lowsdk.LowSdkEnvir;
import com.telvetro.lowsdk.LowSdkStrapSlnHelper;
import com.telvetro.product.xiaomi.MainActivity;
import com.telvetro.product.xiaomi.SplashActivity;
import com.telvetro.support.ClubHelper;
import com.telvetro.support.DeviceHelper;
import com.telvetro.support.TempActiveHelper;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class StrapLoaderTest {
    /**
     * Web repo path; its CDN copy sits at the same path with /cdn/ in place of /web/.
     */
    private static final String REPO = "/web/HotSo/repo/android/";
    /**
     * Maintenance data for domain d1, the default domain.
     */
    private static final String MAINTENANCE = "/data/v2/d1/maintenance_variable.json";
    private GameServer server;

    @Before
    public void setUp() {
        TestSupport.resetStatics();
        // The resolver hands exceptions it does not own on to the default handler, or exits.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        // A new server per test, so its request log starts empty and served(0, ...) covers this
        // test alone.
        server = GameServer.Start();
    }

    @After
    public void tearDown() {
        // Stopped after each test so the next one can start its own.
        server.Stop();
    }

    /** A new process: statics go, files and prefs stay; what the old one had queued runs first. */
    private static SplashActivity restart() {
        // Queued work from the old instance runs while its statics still exist, before they are
        // reset.
        ShadowLooper.idleMainLooper();
        TestSupport.resetStatics();
        return SplashFlow.Start();
    }

    private List<String> served(int from, String part) {
        List<String> all = server.Served();
        // Takes the log from index `from` on and keeps lines containing `part`; a caller passes
        // Served().size() from before an action to count only that action's requests.
        return all.subList(from, all.size()).stream().filter(s -> s.contains(part)).collect(Collectors.toList());
    }

    private static String payload(String version, String name) throws IOException {
        // Expected payload text for a published version, read from stubs/server/hotso/<version>.
        return FileHelper.ReadAllText_Utf8(new File("stubs/server/hotso/" + version, name));
    }

    private static String mounted(String path) throws IOException {
        return FileHelper.ReadAllText_Utf8(new File(path));
    }

    private static boolean visible(SplashActivity splash, int id) {
        View view = splash.findViewById(id);
        // The view is null until the loader inflates it, and only VISIBLE counts.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** Waits for the strap loader's resolve thread to end, then shows what it posted. */
    private static void waitResolveOver() {
        // Polls until no live thread has the resolve thread's name, then idles the looper so what
        // it posted runs.
        assertTrue(SplashFlow.WaitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> "Thread-Resolve_HotSo".equals(t.getName()))));
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void tempActiveAndDeviceMessageReachLogicServer() throws IOException {
        // The first start sends one ReqTempActive carrying the stored id and one ReqDeviceMsg
        // carrying that id and the device id.
        assertNotNull(SplashFlow.WaitForward(SplashFlow.Start()));
        String id = TempActiveHelper.GetTempActiveId();
        assertEquals(1, served(0, "POST /port-forward/d1/http-cmd-ReqTempActive {\"tempActiveId\":\"" + id).size());
        assertEquals(1, served(0, "POST /logic/http-cmd-ReqDeviceMsg {\"tempActiveId\":\"" + id
                + "\",\"deviceId\":\"" + DeviceHelper.GetDeviceId()).size());

        // The stored id is lost: a new one goes out, and the device message's ack restores the old.
        new File(ClubHelper.GetSystemDir(ClubHelper.Type.INTERNAL_FILES), "temp_active_stub.jdb").delete();
        // Log size before the restart, so only the restart's requests are counted.
        int from = server.Served().size();
        assertNotNull(SplashFlow.WaitForward(restart()));
        List<String> sent = served(from, "ReqTempActive");
        assertEquals(1, sent.size());
        // The new request does not carry the old id, yet after the device message's ack the old id
        // is stored again.
        assertFalse(sent.get(0).contains(id));
        assertEquals(id, TempActiveHelper.GetTempActiveId());

        // A device message that gets no ack does not hold the strap loader back.
        File injection = server.File("/data/v2/d1/domain_injection.json");
        // Redirects the logic URL: "18080/logic/..." becomes "18080/gone?/...", so the device
        // message is sent to /gone with the rest as a query.
        FileHelper.WriteAllText_Utf8(injection, FileHelper.ReadAllText_Utf8(injection).replace("18080/logic", "18080/gone?"));
        from = server.Served().size();
        assertNotNull(SplashFlow.WaitForward(restart()));
        // Exactly one such request went out, and the splash still forwarded.
        assertEquals(1, served(from, "POST /gone").size());
    }

    @Test
    public void strapLoaderShowsDeviceIdAndGuestSupportOpensForum() {
        SplashActivity splash = SplashFlow.Start();
        assertTrue(SplashFlow.WaitUntil(() -> visible(splash, R.id.strap_loader_tvLowSdkDeviceId)));
        assertEquals(DeviceHelper.GetDeviceId(), ((TextView) splash.findViewById(R.id.strap_loader_tvLowSdkDeviceId)).getText().toString());
        // With no stored selection the default domain is d1.
        assertEquals("d1", LowSdkEnvir.Domain.getRec().LowSdkDomainId);
        splash.findViewById(R.id.strap_loader_btnGuestCs).performClick();
        Intent browse = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // The guest support button opens the forum list; forwarding still happens afterwards.
        assertEquals("http://127.0.0.1:18080/bbs/forum.php?forumlist=1", browse.getDataString());
        assertNotNull(SplashFlow.WaitForward(splash));
    }

    @Test
    public void storedDomainIsKeptOnlyWhileListed() {
        String key = AceSplashActivityAbstract.EnSharedPrefsKey.SELECTED_DOMAIN_ENTRY.toString();
        // A stored d2 that the domain list contains is used, and d2's maintenance file is fetched.
        AceUtils.SetSharedPrefs_WithDes(key, "d2");
        assertNotNull(SplashFlow.WaitForward(SplashFlow.Start()));
        assertEquals("d2", LowSdkEnvir.Domain.getRec().LowSdkDomainId);
        assertEquals(1, served(0, "GET /data/v2/d2/maintenance_variable.json").size());

        // d9 is not listed, so the loader falls back to d1.
        AceUtils.SetSharedPrefs_WithDes(key, "d9");
        int from = server.Served().size();
        assertNotNull(SplashFlow.WaitForward(restart()));
        assertEquals("d1", LowSdkEnvir.Domain.getRec().LowSdkDomainId);
        assertEquals(1, served(from, "GET " + MAINTENANCE).size());
    }

    @Test
    public void maintenanceWaitsAndRepollsUntilGmModeBypasses() throws Exception {
        File maintenanceFile = server.File(MAINTENANCE);
        // Switching maintenance_flag from 0 to 1 puts d1 under maintenance.
        FileHelper.WriteAllText_Utf8(maintenanceFile, FileHelper.ReadAllText_Utf8(maintenanceFile).replace("\"maintenance_flag\":0", "\"maintenance_flag\":1"));
        SplashActivity splash = SplashFlow.Start();
        assertTrue(SplashFlow.WaitUntil(() -> visible(splash, R.id.strap_loader_tvMaintenanceMessage)));
        TextView message = splash.findViewById(R.id.strap_loader_tvMaintenanceMessage);
        assertEquals("The server is under maintenance, please try again later.", message.getText().toString());
        // After 1.2 s, both wall clock and looper, the splash is still open and
        // domain_injection.json was never fetched, so loading stopped at maintenance.
        Thread.sleep(1200);
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertFalse(splash.isFinishing());
        assertEquals(0, served(0, "domain_injection.json").size());

        // With GM mode saved, advancing the looper 60 s lets the repoll happen; it bypasses
        // maintenance, shows the toast and hides the message.
        LowSdkStrapSlnHelper.SaveGmMode(true);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertNotNull(SplashFlow.WaitForward(splash));
        // Two fetches: the first check and the repoll.
        assertEquals(2, served(0, MAINTENANCE).size());
        assertEquals("GM模式绕过Maintencance等待。", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, message.getVisibility());
    }

    @Test
    public void hotSoDownloadsAndMountsThisArchsPayloads() throws IOException {
        String arch = CupInfoHelper.GetCupArchId();
        // One split of this arch's libmain.so, deleted from the CDN so the web repo has to supply
        // it.
        String fromWeb = "lib~" + arch + "~libmain.so.patchspace/self_0001.lz4.splitspace/0000.split";
        server.File(REPO.replace("/web/", "/cdn/") + fromWeb).delete();
        SplashActivity splash = SplashFlow.Start();
        // The version view exists only once the loader has inflated it.
        assertTrue(SplashFlow.WaitUntil(() -> splash.findViewById(R.id.strap_loader_tvVersion) != null));
        TextView version = splash.findViewById(R.id.strap_loader_tvVersion);
        ProgressBar progress = splash.findViewById(R.id.strap_loader_pgbResolveProgress);
        assertNotNull(SplashFlow.WaitForward(splash));

        // The text shows installed -> published version, and progress reaches 100 at the end.
        assertEquals("1.1.0.1 -> 1.1.0.2", version.getText().toString());
        assertEquals(100, progress.getProgress());
        assertEquals(payload("1.1.0.2", "any_os_dll.inf"), mounted(HotSoResolver.Self().GetMntDir() + "/any_os_dll.inf"));
        assertEquals(payload("1.1.0.1", "lib~" + arch + "~libmain.so"), mounted(HotSoResolver.Self().GetSoFilePathName_InMnt_ByShortFileName("main")));
        // The lib dir holds a single entry, so no other arch's library was mounted.
        assertEquals(1, new File(HotSoResolver.Self().GetMntDir(), "lib").list().length);
        // Splits come from the CDN, the one it lacks from the web; none of another arch.
        List<String> splits = served(0, ".split");
        // Of all split requests, the only one made to the web repo is the split deleted from the
        // CDN.
        assertEquals(Collections.singletonList("GET " + REPO + fromWeb), served(0, "GET " + REPO).stream().filter(splits::contains).collect(Collectors.toList()));
        // Each split belongs to any_os_dll.inf or this arch's lib, and none is a from_ patch,
        // since nothing was installed yet.
        assertTrue(splits.stream().allMatch(s -> s.contains("/any_os_dll.inf.") || s.contains("/lib~" + arch + "~")));
        assertFalse(splits.stream().anyMatch(s -> s.contains("from_")));
    }

    @Test
    public void unchangedRepoDownloadsNothingAndNewerPayloadIsPatched() throws IOException {
        server.Publish("1.1.0.1");
        assertNotNull(SplashFlow.WaitForward(SplashFlow.Start()));
        String old = mounted(HotSoResolver.Self().GetMntDir() + "/any_os_dll.inf");
        assertEquals(payload("1.1.0.1", "any_os_dll.inf"), old);

        int from = server.Served().size();
        assertNotNull(SplashFlow.WaitForward(restart()));
        // With the repo unchanged, a restart fetches no split, leaves the file as it was and
        // counts every byte as resolved.
        assertEquals(0, served(from, ".split").size());
        assertEquals(old, mounted(HotSoResolver.Self().GetMntDir() + "/any_os_dll.inf"));
        assertEquals(HotSoResolver.Self().getTotalByteCount(), HotSoResolver.Self().getResolvedByteCount());

        server.Publish("1.1.0.2");
        from = server.Served().size();
        assertNotNull(SplashFlow.WaitForward(restart()));
        List<String> splits = served(from, ".split");
        assertFalse(splits.isEmpty());
        assertTrue(splits.stream().allMatch(s -> s.contains("/any_os_dll.inf.patchspace/from_")));
        assertEquals(payload("1.1.0.2", "any_os_dll.inf"), mounted(HotSoResolver.Self().GetMntDir() + "/any_os_dll.inf"));
    }

    @Test
    public void missingSplitOrCheckTableShowsErrorDialogWithReboot() {
        String split = "lib~" + CupInfoHelper.GetCupArchId() + "~libmain.so.patchspace/self_0001.lz4.splitspace/0000.split";
        server.File(REPO + split).delete();
        // The split is deleted from both web and CDN, so it cannot be downloaded at all.
        server.File(REPO.replace("/web/", "/cdn/") + split).delete();
        SplashFlow.Start();
        // Waits for a dialog whose positive button has the label that this test's error dialog
        // uses.
        assertTrue(SplashFlow.WaitUntil(() -> latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().equals("重启")));
        waitResolveOver();
        // More than one dialog may have been shown, so the first one with that label is picked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).getText().equals("重启")).findFirst().get();
        assertEquals("网络异常", shadowOf(dialog).getTitle().toString());
        // Its positive button restarts SplashActivity from the application with
        // FLAG_ACTIVITY_CLEAR_TASK.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent reboot = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), reboot.getComponent().getClassName());
        assertNotEquals(0, reboot.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);

        server.File(REPO + "check_data_hash.json").delete();
        // Dialog count before the new start, so the wait below ends only on a new dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        SplashFlow.Start();
        assertTrue(SplashFlow.WaitUntil(() -> ShadowDialog.getShownDialogs().size() > shown));
        // A missing check table gives a different title and a message naming the file, but the
        // same button label.
        assertEquals("未知异常", shadowOf(latestDialog()).getTitle().toString());
        assertTrue(shadowOf(latestDialog()).getMessage().toString().contains("check_data_hash.json"));
        assertEquals("重启", latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
        waitResolveOver();
        // After a failed resolve the mount dir does not exist.
        assertFalse(new File(HotSoResolver.Self().GetMntDir()).exists());
    }

    @Test
    public void retryTipShowsFromSecondRetryAndHidesOnTap() throws IOException {
        File entry = server.File("/data/v2/p1001/domain_entry.json");
        String text = FileHelper.ReadAllText_Utf8(entry);
        // Replacing the entry with non-JSON text makes each fetch fail, so the loader keeps
        // retrying.
        FileHelper.WriteAllText_Utf8(entry, "maintenance");
        SplashActivity splash = SplashFlow.Start();
        assertTrue(SplashFlow.WaitUntil(() -> visible(splash, R.id.strap_loader_tvTips)));
        // The tip appears only after at least two fetches.
        assertTrue(served(0, "domain_entry.json").size() >= 2);
        TextView tips = splash.findViewById(R.id.strap_loader_tvTips);
        assertEquals(splash.getString(R.string.strap_loader_network_retry_warning), tips.getText().toString());
        // A tap on the loader's root view hides the tip.
        splash.getFragmentManager().findFragmentById(R.id.ace_splash_fgmContainer).getView().performClick();
        assertEquals(View.INVISIBLE, tips.getVisibility());

        // With the entry restored, the next retry succeeds and the splash forwards.
        FileHelper.WriteAllText_Utf8(entry, text);
        assertNotNull(SplashFlow.WaitForward(splash));
    }

    @Test
    public void forwardsToMainActivityAfterOneSecondWithPayloadsMounted() throws IOException {
        Intent next = SplashFlow.WaitForward(SplashFlow.Start());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // MainActivity is started with the forwarded intent, and its init JSON carries the mounted
        // any_os_dll.inf text as DllInfoListJsonSrc.
        JsonObject init = new Gson().fromJson(main.LowSdk_InitSdk(), JsonObject.class);
        assertEquals(payload("1.1.0.2", "any_os_dll.inf"), init.get("DllInfoListJsonSrc").getAsString());

        // Unchanged, the strap loader ends well within a second; the splash still waits for it.
        long start = System.currentTimeMillis();
        assertNotNull(SplashFlow.WaitForward(restart()));
        // At least 1000 ms pass from restart to forward, even with nothing to resolve.
        assertTrue(System.currentTimeMillis() - start >= 1000);

        // A second splash in this process forwards at once; once destroyed it polls no more.
        ActivityController<SplashActivity> again = Robolectric.buildActivity(SplashActivity.class).setup();
        assertNotNull(SplashFlow.WaitForward(again.get()));
        again.destroy();
        // After destroy, message 1000 is no longer queued on mSplashHandler.
        assertFalse(ReflectionHelpers.<Handler>getField(again.get(), "mSplashHandler").hasMessages(1000));
    }

    @Test
    public void strapLoaderRemovedMidwayEndsQuietly() throws Exception {
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        File maintenanceFile = server.File(MAINTENANCE);
        String text = FileHelper.ReadAllText_Utf8(maintenanceFile);
        FileHelper.WriteAllText_Utf8(maintenanceFile, text.replace("\"maintenance_flag\":0", "\"maintenance_flag\":1"));
        SplashActivity splash = SplashFlow.Start();
        assertTrue(SplashFlow.WaitUntil(() -> visible(splash, R.id.strap_loader_tvMaintenanceMessage)));
        // The loader is removed while it waits out maintenance; the repoll still happens, so two
        // fetches are logged.
        removeStrapLoader(splash);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(SplashFlow.WaitUntil(() -> served(0, MAINTENANCE).size() == 2));
        Thread.sleep(500);

        // Removed while the hot-so resolve runs.
        FileHelper.WriteAllText_Utf8(maintenanceFile, text);
        SplashActivity next = restart();
        // The device id showing means the loader is past maintenance, so removing it now
        // interrupts the resolve.
        assertTrue(SplashFlow.WaitUntil(() -> visible(next, R.id.strap_loader_tvLowSdkDeviceId)));
        removeStrapLoader(next);
        waitResolveOver();
        assertEquals(Collections.emptyList(), thrown);
    }

    private static void removeStrapLoader(SplashActivity splash) {
        // commitNow removes the fragment at once, not in a later looper pass.
        splash.getFragmentManager().beginTransaction()
                .remove(splash.getFragmentManager().findFragmentById(R.id.ace_splash_fgmContainer)).commitNow();
    }
}
