/*
 * Checks the hot-update file helpers under Robolectric, with each test building its inputs in a
 * fresh temporary folder and comparing results byte for byte or path for path. The LZ4 and bsdiff
 * tests confirm that packed or patched data restores exactly. The hash stamp test walks a cached
 * MD5 through its staleness rules. The remaining tests cover version parsing and ordering, repo
 * path building with swap and working folder moves, and moving an old club root into place.
 * TestSupport.resetStatics runs before every test so static state from one test does not carry
 * into the next.
 */
package com.telvetro.hotgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.demo.bsdiff.BsDiffUtil;
import com.telvetro.TestSupport;
import com.telvetro.abrepo.AbRepoRemoteType;
import com.telvetro.abrepo.AbRepoResolverHelper;
import com.telvetro.abrepo.IAbRepoInjection;
import com.telvetro.jean.FileHelper;
import com.telvetro.jean.Md5Helper;
import com.telvetro.metafile.HashFileHelper;
import com.telvetro.patch.Patch_ClubDir;
import com.telvetro.support.ClubHelper;

import net.jpountz.lz4.Lz4Helper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Random;

/** Lz4Helper, BsDiffUtil, HashFileHelper, VerInfo, AbRepoResolverHelper, Patch_ClubDir. */
@RunWith(RobolectricTestRunner.class)
public class HotFilesHelpersTest {
    /**
     * TemporaryFolder gives each test its own root and deletes it afterwards, so the fixed file
     * names below cannot clash across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        TestSupport.resetStatics();
    }

    /**
     * Bytes come from a seeded Random, then every even index is forced to 'x', so half the content
     * repeats and LZ4 can shrink it; for example, size 4 gives x, r1, x, r3. The same seed always
     * yields the same bytes.
     */
    private static byte[] data(long seed, int size) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        for (int i = 0; i < size; i += 2) bytes[i] = 'x';
        return bytes;
    }

    /**
     * The name may include a subfolder, as "swap/lib.so" does later; the tests rely on
     * WriteAllByte creating it.
     */
    private File file(String name, byte[] content) throws IOException {
        File f = new File(tmp.getRoot(), name);
        FileHelper.WriteAllByte(f, content);
        return f;
    }

    @Test
    public void lz4ArraysAndFilesRoundTrip() throws Exception {
        byte[] raw = data(1, 100_000);
        byte[] packed = Lz4Helper.CompressByteArray(raw);
        // With 50,000 of the 100,000 bytes set to 'x', the packed form must come out smaller.
        assertTrue(packed.length < raw.length);
        // The decompressor is passed raw.length, the size the packed block must expand back to.
        assertArrayEquals(raw, Lz4Helper.DecompressByteArray(packed, raw.length));

        File in = file("in.bin", raw);
        File lz4 = new File(tmp.getRoot(), "in.lz4");
        File out = new File(tmp.getRoot(), "out.bin");
        Lz4Helper.CompressFile(in, lz4);
        Lz4Helper.DecompressFile(lz4, out);
        assertTrue(lz4.length() < in.length());
        assertArrayEquals(raw, FileHelper.ReadAllByte(out));
    }

    @Test
    public void bsDiffAppliesPatchMadeByDebianBsdiff() throws Exception {
        // Both calls use seed 2, so the first 40,000 bytes of newer equal old, since nextBytes
        // draws from the same stream; the bit flip at index 100 then leaves one changed byte plus
        // 10,000 appended ones.
        byte[] newer = data(2, 50_000);
        File old = file("old.so", data(2, 40_000));
        newer[100] ^= 1;
        File expected = file("new.so", newer);
        File patch = new File(tmp.getRoot(), "so.patch");
        // This runs the bsdiff tool found on the PATH, so the test needs it installed; inheritIO
        // shows its output in the test log.
        Process bsdiff = new ProcessBuilder("bsdiff", old.getPath(), expected.getPath(), patch.getPath()).inheritIO().start();
        assertEquals(0, bsdiff.waitFor());

        File out = new File(tmp.getRoot(), "out.so");
        // PatchFile reports success as 0.
        assertEquals(0, BsDiffUtil.PatchFile(old, out, patch));
        assertArrayEquals(newer, FileHelper.ReadAllByte(out));
        // A patch file that does not exist must give a nonzero code rather than an exception.
        assertNotEquals(0, BsDiffUtil.PatchFile(old, out, new File(tmp.getRoot(), "missing.patch")));
    }

    @Test
    public void hashStampsGoStaleWithModifyTime() throws Exception {
        HashFileHelper helper = HashFileHelper.Self();
        File f = file("a.png", "one".getBytes());
        long time = f.lastModified();
        // The first call hashes the content and leaves a sidecar file named path + ".hash".
        assertEquals(Md5Helper.md5("one"), helper.GetMetaStamp(f, f).md5);
        File stamp = new File(f.getPath() + ".hash");
        assertTrue(stamp.exists());

        // Same modify time: the stored stamp is trusted.
        FileHelper.WriteAllText_Utf8(f, "two");
        f.setLastModified(time);
        assertEquals(Md5Helper.md5("one"), helper.GetMetaStamp(f, f).md5);
        // Passing true forces a rehash despite the matching time, so the MD5 of "two" comes back.
        assertEquals(Md5Helper.md5("two"), helper.GetMetaStamp(f, f, true).md5);
        FileHelper.WriteAllText_Utf8(f, "three");
        // A different modify time, here 2,000 ms earlier, marks the stamp stale; the rebuilt stamp
        // records that new time.
        f.setLastModified(time - 2000);
        HashFileHelper.HashStamp fresh = helper.GetMetaStamp(f, f);
        assertEquals(Md5Helper.md5("three"), fresh.md5);
        assertEquals(time - 2000, fresh.last_hashed_modify_utc_time);

        // An unreadable stamp is rebuilt; a stamp and a missing file get none.
        FileHelper.WriteAllText_Utf8(stamp, "");
        // Both an empty stamp and the cut-off JSON on the next line count as unreadable.
        assertEquals(Md5Helper.md5("three"), helper.GetMetaStamp(f, f).md5);
        FileHelper.WriteAllText_Utf8(stamp, "{\"md5\":");
        assertEquals(Md5Helper.md5("three"), helper.GetMetaStamp(f, f).md5);
        // Asking for the stamp of a .hash file itself gives null, and no .hash.hash file is
        // written.
        assertNull(helper.GetMetaStamp(stamp, stamp));
        assertFalse(new File(stamp.getPath() + ".hash").exists());
        // A missing first file gives null even though the second argument exists.
        assertNull(helper.GetMetaStamp(new File(tmp.getRoot(), "none"), f));
    }

    @Test
    public void verInfoOrder() {
        VerInfo v = VerInfo.Parse("1.2.3.4");
        // Each of the four fields is zero-padded to three digits.
        assertEquals("001.002.003.004", v.getFullString_WithAligned());
        assertEquals(2, v.getVersionCode());
        // Fields compare from the left, so 2 in the first field outranks the 9s that follow 1.
        assertTrue(VerInfo.OpGreaterThan(VerInfo.Parse("2.0.0.0"), VerInfo.Parse("1.9.9.9")));
        assertTrue(VerInfo.OpLessThan(v, VerInfo.Parse("1.2.3.5")));
        assertTrue(VerInfo.OpGreaterThan(v, VerInfo.Parse("1.2.2.9")));
        // A clone compares equal: >= and <= hold, and > does not.
        assertTrue(VerInfo.OpGreaterThanOrEqual(v, v.clone()));
        assertTrue(VerInfo.OpLessThanOrEqual(v, v.clone()));
        assertFalse(VerInfo.OpGreaterThan(v, v.clone()));
        assertEquals(v.hashCode(), VerInfo.Parse("1.2.3.4").hashCode());
        // Exactly four fields are required: three parts run past the array, and a trailing dot
        // leaves an empty fourth part that fails number parsing.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> VerInfo.Parse("1.2.3"));
        assertThrows(NumberFormatException.class, () -> VerInfo.Parse("1.2.3."));
    }

    @Test
    public void abRepoPathsImportAndExport() throws Exception {
        // Only paths are built from these fixed URLs and domain id, so nothing has to listen on
        // them.
        IAbRepoInjection injection = new IAbRepoInjection() {
            public String getWebUrl() { return "http://127.0.0.1:18080/web"; }
            public String getCdnUrl() { return "http://127.0.0.1:18080/cdn"; }
            public String getLowSdkDomainId() { return "d1"; }
        };
        // The CDN form is cdn URL + "/" + repo name + "/repo/android"; the streaming-assets form
        // is the same tail under a relative "AbRepo" folder.
        assertEquals("http://127.0.0.1:18080/cdn/hotso/repo/android", AbRepoResolverHelper.GetRemoteRepoUrl(AbRepoRemoteType.ReadFromCdn, "hotso", injection));
        assertEquals("AbRepo/hotso/repo/android", AbRepoResolverHelper.GetRemoteRepoUrl(AbRepoRemoteType.ReadFromStreamingAssets, "hotso", injection));
        // The client folder puts the domain id between the club root and the repo name.
        assertEquals(ClubHelper.GetClubRootDir(ClubHelper.Type.INTERNAL_FILES) + "/d1/hotso/repo/android",
                AbRepoResolverHelper.GetClientDataRepoDir(ClubHelper.Type.INTERNAL_FILES, "hotso", injection));

        File swap = new File(tmp.getRoot(), "swap");
        File working = new File(tmp.getRoot(), "working");
        // With no swap folder present, there is nothing to import.
        assertFalse(AbRepoResolverHelper.TryImportRepoDirRaw(swap, working));
        file("swap/lib.so", "so".getBytes());
        // A filled swap folder is moved into working and then removed.
        assertTrue(AbRepoResolverHelper.TryImportRepoDirRaw(swap, working));
        assertFalse(swap.exists());
        assertEquals("so", FileHelper.ReadAllText_Utf8(new File(working, "lib.so")));
        file("swap/other.so", "x".getBytes());
        // Once working exists, a further import is refused, and export onto the existing swap
        // folder is refused too.
        assertFalse(AbRepoResolverHelper.TryImportRepoDirRaw(swap, working));
        assertFalse(AbRepoResolverHelper.TryExportRepoDirRaw(working, swap));

        File export = new File(tmp.getRoot(), "export");
        // Exporting to a new folder copies, so working keeps lib.so.
        assertTrue(AbRepoResolverHelper.TryExportRepoDirRaw(working, export));
        assertTrue(new File(working, "lib.so").exists());
        assertEquals("so", FileHelper.ReadAllText_Utf8(new File(export, "lib.so")));
    }

    @Test
    public void patchClubDirMovesOldRootOnlyWhenNewIsAbsent() throws Exception {
        String internal = ClubHelper.GetClubRootDir(ClubHelper.Type.INTERNAL_FILES);
        String external = ClubHelper.GetClubRootDir(ClubHelper.Type.EXTERNAL_FILES);
        FileHelper.WriteAllText_Utf8(new File(internal + "_Internal/a.txt"), "old");
        FileHelper.WriteAllText_Utf8(new File(external + "_Internal/a.txt"), "old");
        FileHelper.WriteAllText_Utf8(new File(external + "/a.txt"), "new");
        // The internal root only has the old "_Internal" sibling, so that sibling is moved in and
        // removed. The external root already has content, so its old sibling stays and the new
        // files are untouched.
        Patch_ClubDir.Do();
        assertEquals("old", FileHelper.ReadAllText_Utf8(new File(internal, "a.txt")));
        assertFalse(new File(internal + "_Internal").exists());
        assertEquals("new", FileHelper.ReadAllText_Utf8(new File(external, "a.txt")));
        assertTrue(new File(external + "_Internal/a.txt").exists());
    }
}
