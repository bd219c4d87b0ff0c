/*
 * Base stamp stored as JSON, holding a display time, the source file's modify time, and content
 * filled in by a subclass.
 */
package com.telvetro.metafile;

import java.io.File;
import java.io.IOException;

public abstract class MetaStampAbstract {
    public String time_for_show;

    /** 最后计算哈希时，原始文件的时间戳(UTC毫秒数) */
    public long last_hashed_modify_utc_time;

    public abstract void FillMetaFileContent(File contentFile) throws IOException ;
}
