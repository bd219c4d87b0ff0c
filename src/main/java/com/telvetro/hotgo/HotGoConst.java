/*
 * Names the two config table files and the name parts and patterns used for split, patch and lz4
 * zip files. The index patterns are built by StringHelper.MakeIntegerAlignPattern with a width
 * argument of 4.
 */
package com.telvetro.hotgo;

import com.telvetro.jean.StringHelper;

/**
 * Const
 * 常量
 *
 */
class HotGoConst {

    //region Manifest
    /**
     * 变量配置文件
     */
    public static final String REPO_CHECK_VAR_FILE_NAME = "check_variable.json";
    /**
     * 数据hash文件
     */
    public static final String REPO_CHECK_DATA_HASH_FILE_NAME = "check_data_hash.json";
    //endregion


    //region .split file
    public static final String Split_WorkspaceDirSuffix = ".splitspace";
    public static final String Split_FileNameCorePattern = StringHelper.MakeIntegerAlignPattern(4);
    public static final String Split_FileNameExtend = ".split";
    //endregion

    //region .patch file
    public static final String BsDiff_WorkspaceDirSuffix = ".patchspace";
    public static final String BsDiff_PatchFileNameExtend = ".patch";
    public static final String BsDiff_PatchFileNamePrefix = "from_";
    //endregion

    //region .zip file
    public static final String Zip_SelfFileNameIndexPattern = StringHelper.MakeIntegerAlignPattern(4);
    public static final String Zip_SelfFileNamePrefix = "self_";
    public static final String Zip_SelfTempFileName = "temp_self";
    public static final String Zip_FileExt = ".lz4";

    /**
     * The doubled %% survives this format as a literal %s, leaving the directory slot to be filled
     * later. The result is "%s/self_" followed by the index pattern and ".lz4".
     */
    public static final String Zip_NonZipFilePathNameTemplate_InConfig = String.format("%%s/%s%s%s", Zip_SelfFileNamePrefix, Zip_SelfFileNameIndexPattern, Zip_FileExt);
    //endregion
}
