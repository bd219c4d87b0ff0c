/*
 * Keeps a JSON stamp beside a file, at the file's path plus the subclass suffix, and reuses it
 * while the stamp's recorded modify time matches the file's lastModified. GetMetaStamp chooses
 * between reusing and rebuilding the stamp. CreateMetaStampFile builds a fresh stamp by
 * reflection, lets the subclass fill it from the content file, and writes it back as UTF-8 JSON.
 */
package com.telvetro.metafile;

import com.telvetro.hotgo.HotGoException_Biz;
import com.telvetro.jean.DateHelper;
import com.telvetro.jean.FileHelper;
import com.telvetro.jean.FsHelper;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;

public abstract class MetaFileHelperAbstract<T extends MetaStampAbstract> {



    /** 得到这个具体类的类对象 */
    protected abstract Class<T> getClassOfMetaStamp();

    public abstract String getMetaFileNameExt();

    /**
     * Matches when the file's extension, with a leading dot added, equals the subclass suffix.
     */
    public final boolean IsMetaFile(File file) {
        String ext = "." + FsHelper.GetExtension(file);
        if (getMetaFileNameExt().equals(ext)) {
            return true;
        } else {
            return false;
        }
    }

    public final T GetMetaStamp(File file, File contentFile) throws IOException {
        return GetMetaStamp(file, contentFile, false);
    }

    /**
     * Returns null for a sidecar file itself or for a missing file. The timestamp and sidecar
     * location come from file, while the stored content comes from contentFile.
     */
    public final T GetMetaStamp(File file, File contentFile, boolean force) throws IOException {
        if (true == IsMetaFile(file)) {
            return null;
        }
        if (!file.exists()) {
            return null;
        }

        // For example, "a.png" maps to "a.png.hash".
        String assetHashInfoFsPathFilePath = file.getPath() + getMetaFileNameExt();
        File assetHashInfoFsPathFile = new File(assetHashInfoFsPathFilePath);
        if (force) {
            return CreateMetaStampFile(file, contentFile, assetHashInfoFsPathFile);
        }
        if (!assetHashInfoFsPathFile.exists()) {
            return CreateMetaStampFile(file, contentFile, assetHashInfoFsPathFile);
        }

        T metaStamp = null;
        final long hashedUtcTime;
        // An unreadable sidecar, malformed JSON, or a null result from Gson all fall through to a
        // rebuild.
        try {
            String json = FileHelper.ReadAllText_Utf8(assetHashInfoFsPathFile);
            metaStamp = new Gson().fromJson(json, getClassOfMetaStamp());
            if (metaStamp == null) {
                throw new IOException();
            }
            hashedUtcTime = metaStamp.last_hashed_modify_utc_time;
        } catch (IOException | JsonParseException e) {
            return CreateMetaStampFile(file, contentFile, assetHashInfoFsPathFile);
        }
        // Any differing time, earlier or later, counts as stale.
        if (hashedUtcTime != file.lastModified()) {
            return CreateMetaStampFile(file, contentFile, assetHashInfoFsPathFile);
        }


        return metaStamp;
    }



    /**
     * newInstance needs an accessible no-argument constructor on the stamp class. Reflection
     * failures are wrapped in HotGoException_Biz, while an IOException from filling or writing
     * propagates.
     */
    private T CreateMetaStampFile(File file, File contentFile, File assetHashInfoFsPathFile) throws IOException {
        long lastModifiedUtcTime = file.lastModified();
        try {
            T nowMetaStamp = getClassOfMetaStamp().newInstance();
            nowMetaStamp.last_hashed_modify_utc_time = lastModifiedUtcTime;
            nowMetaStamp.time_for_show = DateHelper.getDtzYyyyMMddHHmmss_FromUtcMs(lastModifiedUtcTime);
            nowMetaStamp.FillMetaFileContent(contentFile);

            String jsonDbContent = new Gson().toJson(nowMetaStamp);
            FileHelper.WriteAllText_Utf8(assetHashInfoFsPathFile, jsonDbContent);
            return nowMetaStamp;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new HotGoException_Biz(e);
        }

    }







    public MetaFileHelperAbstract() {
    }

}
