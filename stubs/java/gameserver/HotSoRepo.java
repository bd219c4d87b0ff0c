/*
 * Stand-in for the game's server (part of GameServer); see README. Publishes the hot-so repo from
 * the plain payload files in stubs/server/hotso/<version>/, in the layout HotGoResolverAbstract
 * reads: check_variable.json, check_data_hash.json (pathname, md5, size of every item), each
 * payload cut into <payload>.patchspace/self_NNNN.lz4 pieces (Lz4Helper), a
 * <payload>.patchspace/from_<old md5>.patch (Debian's bsdiff) for each older version of it, and
 * every piece and patch cut into <item>.splitspace/NNNN.split files; only the tables and the splits
 * are served.
 */
package gameserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvetro.hotgo.VerInfo;
import com.telvetro.jean.FileHelper;
import com.telvetro.jean.FsHelper;
import com.telvetro.jean.Md5Helper;

import net.jpountz.lz4.Lz4Helper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class HotSoRepo {
    private static final String CHECK_VAR_FILE = "check_variable.json";
    private static final String CHECK_HASH_FILE = "check_data_hash.json";
    /** The domain this repo is published for (domain_entry.json's default). */
    private static final String DOMAIN_ID = "d1";
    private static final int PIECE_SIZE = 64;
    private static final int SPLIT_SIZE = 48;

    private final File payloadRoot;
    private final File repoDir;
    private JsonArray checkDataHash;

    HotSoRepo(File payloadRoot, File repoDir) {
        this.payloadRoot = payloadRoot;
        this.repoDir = repoDir;
    }

    /** Publishes the given version, or the newest one for null. */
    void Publish(String version) throws IOException {
        List<File> versionDirs = new ArrayList<>(Arrays.asList(payloadRoot.listFiles(File::isDirectory)));
        versionDirs.sort((a, b) -> VerInfo.OpLessThan(VerInfo.Parse(a.getName()), VerInfo.Parse(b.getName())) ? -1 : 1);
        if (version != null) {
            versionDirs.removeIf(dir -> VerInfo.OpGreaterThan(VerInfo.Parse(dir.getName()), VerInfo.Parse(version)));
        }
        // A version folder holds only the payloads that changed since the one before.
        Map<String, File> payloads = new TreeMap<>();
        for (File dir : versionDirs) {
            for (File file : dir.listFiles()) {
                payloads.put(file.getName(), file);
            }
        }

        if (repoDir.exists()) {
            FsHelper.Delete(repoDir);
        }
        repoDir.mkdirs();
        checkDataHash = new JsonArray();
        for (File payload : payloads.values()) {
            String name = payload.getName();
            byte[] data = FileHelper.ReadAllByte(payload);
            Item(name, data);
            for (int i = 0; i * PIECE_SIZE < data.length; i++) {
                byte[] piece = Arrays.copyOfRange(data, i * PIECE_SIZE, Math.min(data.length, (i + 1) * PIECE_SIZE));
                Splits(String.format("%s.patchspace/self_%04d.lz4", name, i), Lz4(piece));
            }
            Set<String> knownMd5s = new HashSet<>(Arrays.asList(Md5Helper.md5(data)));
            for (File dir : versionDirs) {
                File old = new File(dir, name);
                String oldMd5 = old.isFile() ? Md5Helper.md5(old) : null;
                if (oldMd5 != null && knownMd5s.add(oldMd5)) {
                    Splits(name + ".patchspace/from_" + oldMd5 + ".patch", BsDiff(old, payload));
                }
            }
        }
        FileHelper.WriteAllText_Utf8(new File(repoDir, CHECK_HASH_FILE), new Gson().toJson(checkDataHash));

        JsonObject checkVarEntry = new JsonObject();
        checkVarEntry.addProperty("id", "hotso");
        checkVarEntry.addProperty("buildtime_version", versionDirs.get(versionDirs.size() - 1).getName());
        checkVarEntry.addProperty("domain_id", DOMAIN_ID);
        JsonArray checkVar = new JsonArray();
        checkVar.add(checkVarEntry);
        FileHelper.WriteAllText_Utf8(new File(repoDir, CHECK_VAR_FILE), new Gson().toJson(checkVar));
    }

    private void Item(String pathname, byte[] data) {
        JsonObject item = new JsonObject();
        item.addProperty("pathname", pathname);
        item.addProperty("md5", Md5Helper.md5(data));
        item.addProperty("size", data.length);
        checkDataHash.add(item);
    }

    /** Lists the item and writes it as split files. */
    private void Splits(String pathname, byte[] data) throws IOException {
        Item(pathname, data);
        for (int i = 0; i * SPLIT_SIZE < data.length; i++) {
            String splitPathName = String.format("%s.splitspace/%04d.split", pathname, i);
            byte[] split = Arrays.copyOfRange(data, i * SPLIT_SIZE, Math.min(data.length, (i + 1) * SPLIT_SIZE));
            Item(splitPathName, split);
            FileHelper.WriteAllByte(new File(repoDir, splitPathName), split);
        }
    }

    private static byte[] Lz4(byte[] data) throws IOException {
        File in = Files.createTempFile("piece", "").toFile();
        File out = new File(in.getPath() + ".lz4");
        try {
            FileHelper.WriteAllByte(in, data);
            Lz4Helper.CompressFile(in, out);
            return FileHelper.ReadAllByte(out);
        } finally {
            in.delete();
            out.delete();
        }
    }

    private static byte[] BsDiff(File oldFile, File newFile) throws IOException {
        File patch = Files.createTempFile("patch", "").toFile();
        try {
            Process process = new ProcessBuilder("bsdiff", oldFile.getPath(), newFile.getPath(), patch.getPath())
                    .inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IOException("bsdiff failed: " + newFile);
            }
            return FileHelper.ReadAllByte(patch);
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            patch.delete();
        }
    }
}
