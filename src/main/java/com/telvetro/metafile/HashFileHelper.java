/*
 * Lazily creates one shared helper whose sidecar files use the ".hash" suffix and hold a
 * HashStamp. The base class decides when the stamp is stale, then calls FillMetaFileContent, which
 * stores the MD5 of the content file's bytes.
 */
package com.telvetro.metafile;

import com.telvetro.jean.Md5Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class HashFileHelper extends MetaFileHelperAbstract<HashFileHelper.HashStamp> {

    private static HashFileHelper _Self = null;

    /**
     * Uses double-checked locking on the class object so that concurrent first calls build only
     * one instance.
     */
    public static HashFileHelper Self() {
        if (null == _Self) {
            synchronized (HashFileHelper.class) {
                if (null == _Self) {
                    _Self = new HashFileHelper();
                }
            }
        }
        return _Self;
    }

    private HashFileHelper() {

    }


    @Override
    public String getMetaFileNameExt() {
        return ".hash";
    }

    @Override
    protected Class<HashStamp> getClassOfMetaStamp() {
        return HashStamp.class;
    }

    public static class HashStamp extends MetaStampAbstract {

        public String md5;

        @Override
        public void FillMetaFileContent(File contentFile) throws IOException {
            try (FileInputStream fs = new FileInputStream(contentFile)) {
                md5 = Md5Helper.md5(fs);
            }
        }

    }

}
