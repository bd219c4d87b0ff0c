/*
 * Tests the general helpers in jean and jean.android under Robolectric. The HTTP helpers return a
 * background Thread and report through a callback; await joins that thread and reads the last
 * value the callback appended to a shared list. A local HttpServer echoes method, URI, content
 * type and body, so each test sees exactly what was sent. The server is stopped before the
 * no-listener retry check. Other tests cover the DES and alphabet codecs, encrypted shared prefs
 * with PrefsMap, intent extras, storage stats, file copy and move rules, and small math, date,
 * thread, locale and resource rules.
 */
package com.telvetro.jean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.telvetro.acesdk.R;
import com.telvetro.jean.android.DiskTool;
import com.telvetro.jean.android.IntentHelper;
import com.telvetro.jean.android.LocaleHelper;
import com.telvetro.jean.android.PrefsMap;
import com.telvetro.jean.android.ResourcesHelper;
import com.telvetro.jean.android.SharedPrefsHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The jean and jean.android helpers, each through its public calls. */
@RunWith(RobolectricTestRunner.class)
public class JeanHelpersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Waits up to 20 s and fails if the request is still running. If the callback never ran,
     * got.get(-1) throws IndexOutOfBoundsException, so a silent request fails loudly.
     */
    private static String await(Thread t, List<String> got) throws InterruptedException {
        t.join(20000);
        assertFalse("request still running", t.isAlive());
        return got.get(got.size() - 1);
    }

    @Test
    public void httpGetPostAndRetries() throws Exception {
        // Copy-on-write lists are used because the server handler and the helper threads append
        // while the test thread reads.
        List<String> seen = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, read back below; backlog 0 means the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The echo line has the form "METHOD URI Content-Type body". A GET sends no content
            // type, so that slot reads "null" and the body is empty.
            String line = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Content-Type")
                    + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen.add(line);
            byte[] out = line.getBytes(StandardCharsets.UTF_8);
            // Only /missing gets a 404; every other path answers 200 with the echo line as its
            // body.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        String root = "http://127.0.0.1:" + server.getAddress().getPort();
        List<String> got = new CopyOnWriteArrayList<>();
        List<Integer> warnings = new CopyOnWriteArrayList<>();
        try {
            String get = await(HttpClientHelper.Get_Utf8(root + "/g?a=1", got::add,
                    new HttpClientHelper.ReqOption().ChangeDisableProxyCache(true)), got);
            // The no-cache option appends disable-proxy-cache-mode=<digits> after the existing
            // query parameters.
            assertTrue(get, get.matches("GET /g\\?a=1&disable-proxy-cache-mode=\\d+ null "));

            // The map is sent as {"k":"v"} with a UTF-8 JSON content type.
            assertEquals("POST /p application/json; charset=UTF-8 {\"k\":\"v\"}",
                    await(HttpClientHelper.Post_Json(root + "/p", Collections.singletonMap("k", "v"), got::add), got));

            // A 404 ends at once with null, no retry.
            seen.clear();
            assertNull(await(HttpClientHelper.Get_Utf8(root + "/missing", got::add), got));
            assertEquals(1, seen.size());

            // A callback that cannot parse the answer makes the request go again.
            seen.clear();
            AtomicInteger calls = new AtomicInteger();
            // Allows up to 3 attempts with a 200 ms timeout, and warnings records the number of
            // each retry. Trace: call 1 throws, warning 1 is recorded, call 2 succeeds, so seen
            // holds 2 lines and warnings holds [1].
            HttpClientHelper.ReqOption quick = new HttpClientHelper.ReqOption().ChangeRetryCount(3).ChangeTimeOutMs(200)
                    .ChangeRetryWarningAction(warnings::add);
            String retried = await(HttpClientHelper.Post_PlainText(root + "/r", "x", s -> {
                if (calls.incrementAndGet() == 1) throw new ParseMalformationException("bad");
                got.add(s);
            }, quick), got);
            assertEquals("POST /r text/plain; charset=UTF-8 x", retried);
            assertEquals(2, seen.size());
            assertEquals(List.of(1), warnings);
        } finally {
            // stop(0) closes at once, so later requests to root find nothing listening.
            server.stop(0);
        }
        // Nothing listens any more: a failed transfer is tried again, up to the retry count.
        warnings.clear();
        got.clear();
        // With a retry count of 3 there are three attempts and warnings 1 and 2 before the second
        // and third; no warning follows the last failure.
        Thread down = HttpClientHelper.Get_Utf8(root + "/g", got::add, new HttpClientHelper.ReqOption()
                .ChangeRetryCount(3).ChangeTimeOutMs(200).ChangeRetryWarningAction(warnings::add));
        down.join(20000);
        assertFalse(down.isAlive());
        assertEquals(List.of(1, 2), warnings);
        // The caller then hears null, as it does at once when no attempt is allowed.
        assertEquals(Collections.singletonList(null), got);
        // A retry count of 0 makes no attempt, so got becomes [null, null].
        await(HttpClientHelper.Get_Utf8(root + "/g", got::add, new HttpClientHelper.ReqOption().ChangeRetryCount(0)), got);
        assertEquals(Arrays.asList(null, null), got);
    }

    @Test
    public void desAndAlphabetCodecsRoundTrip() throws Exception {
        String enc = DesUtil.encrypt_FromPlainText_ToEncryptedBase64("hello 世界", "key-1");
        // Same text and key give the same cipher text: encrypted prefs keys rely on it.
        assertEquals(enc, DesUtil.encrypt_FromPlainText_ToEncryptedBase64("hello 世界", "key-1"));
        assertEquals("hello 世界", DesUtil.decrypt_FromEncryptedBase64_ToPlainText(enc, "key-1"));
        // The one-argument forms use a built-in key and still round trip.
        assertEquals("x", DesUtil.decrypt_FromEncryptedBase64_ToPlainText(DesUtil.encrypt_FromPlainText_ToEncryptedBase64("x")));

        // A fixed worked case: key "b" maps "a" to "u".
        assertEquals("u", AlphabetEndec.KeyMode.Encrypt("a", "b"));
        // The key is the lowercase MD5 hex of a fixed string.
        String key = Md5Helper.md5("com.telvetro.product.xiaomi");
        String plain = "{\"Ab9_\":\"x y~\\\\\"}";
        String value = AlphabetEndec.ValueMode.Encrypt(plain, key);
        // Masking every character except quotes and backslashes to '.' shows that ValueMode keeps
        // the length and the position of each quote and backslash.
        assertEquals(plain.replaceAll("[^\"\\\\]", "."), value.replaceAll("[^\"\\\\]", "."));
        assertEquals(plain, AlphabetEndec.ValueMode.Decrypt(value, key));
        String name = AlphabetEndec.KeyMode.Encrypt("lowsdk_envir_ext_json_src", key);
        // KeyMode likewise keeps the length and the underscore positions of a name.
        assertEquals("lowsdk_envir_ext_json_src".replaceAll("[^_]", "."), name.replaceAll("[^_]", "."));
        assertEquals("lowsdk_envir_ext_json_src", AlphabetEndec.KeyMode.Decrypt(name, key));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Helper.md5("abc"));
    }

    /**
     * A plain public-field record for PrefsMap to hold as JSON.
     */
    public static class Rec {
        public String name;
        public int n;
    }

    @Test
    public void encryptedPrefsAndPrefsMap() {
        SharedPrefsHelper.SetSharedPrefs_WithDes("f1", "k", "v");
        assertEquals("v", SharedPrefsHelper.GetSharedPrefs_WithDes("f1", "k"));
        // Another prefs file with the same key holds nothing.
        assertNull(SharedPrefsHelper.GetSharedPrefs_WithDes("f2", "k"));
        Map<String, ?> raw = RuntimeEnvironment.getApplication().getSharedPreferences("f1", Context.MODE_PRIVATE).getAll();
        // The raw file exposes neither the key nor the value in plain form, since both are
        // encrypted.
        assertFalse(raw.containsKey("k"));
        assertFalse(raw.containsValue("v"));
        // GetAll decrypts both sides of every entry.
        assertEquals(Map.of("k", "v"), SharedPrefsHelper.GetAllSharedPrefs_WithDes("f1"));
        SharedPrefsHelper.RemoveSharedPrefs_WithDes("f1", "k");
        assertNull(SharedPrefsHelper.GetSharedPrefs_WithDes("f1", "k"));

        // Entries live in prefs file "m" under their own keys, which is why the encrypted write
        // further down reaches the map.
        PrefsMap<Rec> map = new PrefsMap<>("m", Rec.class);
        Rec rec = new Rec();
        rec.name = "a";
        rec.n = 3;
        map.Put("r1", rec);
        // The same object is stored under two keys; each is written independently.
        map.Put("r2", rec);
        assertEquals(3, map.Get("r1").n);
        assertEquals(Set.of("r1", "r2"), map.GetKeySet());
        assertEquals("a", map.GetMap().get("r2").name);
        map.Remove("r1");
        assertNull(map.Get("r1"));
        // A value that is no longer valid JSON reads as missing.
        SharedPrefsHelper.SetSharedPrefs_WithDes("m", "r2", "{broken");
        assertNull(map.Get("r2"));
    }

    @Test
    public void intentExtrasAndDiskStat() {
        // New stores "text" as one extra and PutExtra adds the Integer; GetExtra finds an extra by
        // its class, so a second String is rejected.
        Intent intent = IntentHelper.New("text");
        IntentHelper.PutExtra(intent, 7);
        assertEquals("text", IntentHelper.GetExtra(intent, String.class));
        assertEquals(Integer.valueOf(7), IntentHelper.GetExtra(intent, Integer.class));
        assertThrows(IllegalArgumentException.class, () -> IntentHelper.PutExtra(intent, "again"));

        // Arguments are block count, free blocks and available blocks, each scaled by
        // ShadowStatFs.BLOCK_SIZE of 4096. Worked: 1000 × 4096 = 4,096,000 B = 3.906 MB, shown as
        // " 3.91 MB", and 250 × 4096 = 1,024,000 B = 1000 KB.
        ShadowStatFs.registerStats("/disk", 1000, 500, 250);
        DiskTool.DiskStatInfo info = DiskTool.QueryStorage("/disk");
        assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, info.total_size);
        assertEquals(250L * ShadowStatFs.BLOCK_SIZE, info.available_size);
        assertEquals(Map.of("path", "/disk", "total_size", " 3.91 MB", "free_size", " 1.95 MB", "available_size", " 1000.00 KB"),
                new Gson().fromJson(DiskTool.QueryStorage_AsCompressNumber("/disk"), Map.class));
        // The output has a leading space and two decimals, and 1024 itself stays in bytes; 1536 is
        // over 1024, giving 1536 / 1024 = 1.50 KB.
        assertEquals(" 1024.00 B", DiskTool.MakeCompressNumber(1024));
        assertEquals(" 1.50 KB", DiskTool.MakeCompressNumber(1536));
    }

    @Test
    public void fsHelperCopyMoveAndNesting() throws Exception {
        File root = tmp.getRoot();
        File src = new File(root, "src");
        FileHelper.WriteAllText_Utf8(new File(src, "a.txt"), "A");
        FileHelper.WriteAllText_Utf8(new File(src, "sub/b.txt"), "B");
        assertTrue(FsHelper.IsNested(src, new File(src, "sub/b.txt")));
        // A sibling whose name merely shares the "src" prefix is not nested.
        assertFalse(FsHelper.IsNested(src, new File(root, "src2")));
        assertEquals("gz", FsHelper.GetExtension(new File("x.tar.gz")));
        // Only the last dot part counts, and a name that is only a leading dot plus text has no
        // extension.
        assertEquals("", FsHelper.GetExtension(new File(".hidden")));

        File copy = new File(root, "copy");
        FsHelper.Copy(src, copy, false);
        assertEquals("B", FileHelper.ReadAllText_Utf8(new File(copy, "sub/b.txt")));
        // Copying without overwrite onto an existing target throws, as does copying or moving a
        // folder into its own subtree.
        assertThrows(IOException.class, () -> FsHelper.Copy(src, copy, false));
        assertThrows(IOException.class, () -> FsHelper.Copy(src, new File(src, "sub/inner"), false));
        assertThrows(IOException.class, () -> FsHelper.Move(src, new File(src, "inner"), false));

        FileHelper.WriteAllText_Utf8(new File(copy, "a.txt"), "changed");
        // With overwrite set, the changed a.txt is replaced by the source copy.
        FsHelper.Copy(src, copy, true);
        assertEquals("A", FileHelper.ReadAllText_Utf8(new File(copy, "a.txt")));

        File moved = new File(root, "deep/moved");
        // The missing parent "deep" is created by the move.
        FsHelper.Move(copy, moved, false);
        assertFalse(copy.exists());
        assertEquals("B", FileHelper.ReadAllText_Utf8(new File(moved, "sub/b.txt")));
        // Moving a folder onto a file inside itself throws even with overwrite set.
        assertThrows(IOException.class, () -> FsHelper.Move(src, new File(src, "a.txt"), true));
        // With overwrite set, a single file replaces an existing one.
        FsHelper.Move(new File(moved, "a.txt"), new File(src, "sub/b.txt"), true);
        assertEquals("A", FileHelper.ReadAllText_Utf8(new File(src, "sub/b.txt")));
        // Delete removes the whole tree and reports true.
        assertTrue(FsHelper.Delete(src));
        assertFalse(src.exists());

        // Bare names lie in the working folder; the text keeps its line breaks.
        File bare = new File("jean-bare.txt"), bareMoved = new File("jean-bare-moved.txt");
        try {
            FileHelper.WriteAllText_Utf8(bare, "1\n2\r\n3\n");
            FsHelper.Move(bare, bareMoved, false);
            assertEquals("1\n2\r\n3\n", FileHelper.ReadAllText_Utf8(bareMoved));
        } finally {
            bare.delete();
            bareMoved.delete();
        }
    }

    @Test
    public void smallRules() throws Exception {
        // The argument order is value, upper, lower: 12 is cut to the upper bound of 10.
        assertEquals(Integer.valueOf(5), MathEx.Clamp(5, 10, 0));
        assertEquals(Integer.valueOf(10), MathEx.Clamp(12, 10, 0));
        assertEquals(0d, MathEx.Clamp01(-0.5d), 0d);
        // An empty array has no minimum and is rejected.
        assertThrows(IllegalArgumentException.class, () -> MathEx.Min(new Integer[0]));

        // Epoch 0 formats as 08:00, so the helper uses a zone eight hours ahead of UTC.
        assertEquals("1970-01-01 08:00:00", DateHelper.getDtzYyyyMMddHHmmss_FromUtcMs(0));
        // Parsing reverses that: 08:00 on the second day is exactly one day of ms.
        assertEquals(DateHelper.MS_PER_DAY, DateHelper.getUtcMs_FromDtzyyyyMMddHHmmss("1970-01-02 08:00:00"));
        // 09:00 in that zone on day 0 is 01:00 UTC, one hour after the epoch.
        assertEquals(DateHelper.MS_PER_HOUR, DateHelper.getFixedTimeUtcMs(0, "09:00:00"));

        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        List<Runnable> tasks = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            tasks.add(() -> {
                // most keeps the highest number of tasks seen running at once.
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                ThreadHelper.Sleep_ForSimple(100);
                running.decrementAndGet();
            });
        }
        // Five 100 ms tasks run with a limit of 2. A peak of exactly 2 shows the limit is reached
        // but never exceeded, and the call empties the list it is given.
        ThreadHelper.RunConcurrent(tasks, 2);
        assertTrue(tasks.isEmpty());
        assertEquals(2, most.get());

        Locale old = Locale.getDefault();
        try {
            // The helper reports true for this default and false for US English; the old default
            // is restored so later tests are unaffected.
            Locale.setDefault(Locale.TRADITIONAL_CHINESE);
            assertTrue(LocaleHelper.IsSimplifiedChineseRegion());
            Locale.setDefault(Locale.US);
            assertFalse(LocaleHelper.IsSimplifiedChineseRegion());
        } finally {
            Locale.setDefault(old);
        }

        assertEquals(R.string.app_name, ResourcesHelper.GetStringId("app_name"));
        // An unknown resource name gives id 0 rather than an exception.
        assertEquals(0, ResourcesHelper.GetStringId("no_such_string"));
        assertEquals("游戏", ResourcesHelper.GetString_ById(R.string.app_name));
    }
}
