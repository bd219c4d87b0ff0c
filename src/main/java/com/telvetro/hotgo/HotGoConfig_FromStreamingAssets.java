/*
 * Serves the same config tables and split files from the app's bundled assets instead of the
 * network. Every path is the resolver's ReadFromStreamingAssets root, then "/", then a name,
 * opened through the application's AssetManager. A config file that cannot be opened or read is
 * replaced by "[]", so its table simply stays empty. Each split file is copied into the client
 * data directory on every call, with no md5 or stamp check.
 */
package com.telvetro.hotgo;

import android.util.Log;

import com.telvetro.abrepo.AbRepoRemoteType;
import com.telvetro.jean.Do;
import com.telvetro.jean.StreamHelper;
import com.telvetro.jean.android.ApplicationHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 本地配置文件
 *
 */
class HotGoConfig_FromStreamingAssets extends HotGoConfigAbstract {
    //region log tag
    private static final String TAG = HotGoConfig.class.getSimpleName();
    //endregion

    @Override
    public boolean IsMustHasSplitFile() {
        // Returning false marks split files as optional for this source.
        return false;
    }

    @Override
    public boolean HasPatchFile() {
        return false;
    }

    /**
     * 构造函数
     *
     * @param repoResolver 仓库解析器
     */
    public HotGoConfig_FromStreamingAssets(HotGoResolverAbstract repoResolver) {
        super(repoResolver);
    }

    private String GetFilePathName(String strSplitFileIdentifyPath) {
        // For example, a name "a.json" becomes "<streaming assets root>/a.json", and that string
        // is used directly as the asset path.
        return String.format("%s/%s", getResolver().Repo_GetRemoteRepoUrl(AbRepoRemoteType.ReadFromStreamingAssets), strSplitFileIdentifyPath);
    }

    /**
     * 载入配置文件
     *
     * @param strConfigFilePathName 配置文件名
     * @param doAction              回调
     */
    @Override
    void SyncLoadConfigFile(String strConfigFilePathName, Do.V1<String> doAction) {
        //region init
        String strFilePathName = GetFilePathName(strConfigFilePathName);
        String strJsonArraySrc;
        //endregion

        //region load
        try (InputStream is = ApplicationHelper.getApp().getAssets().open(strFilePathName)) {
            // The inner catch covers read failures and the outer one covers open failures, such as
            // a missing asset; both fall back to "[]". An asset that exists but is empty still
            // yields "", which LoadTable rejects with ParseMalformationException.
            try (ByteArrayOutputStream ms = new ByteArrayOutputStream()) {
                StreamHelper.Write(is, ms);
                strJsonArraySrc = new String(ms.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException ex) {
                strJsonArraySrc = "[]";
                Log.d(TAG, "Use \"[]\" in JsonArray for strConfigFilePathName: " + strFilePathName);
            }
        } catch (IOException ex) {
            // 文件不存在时使用空数组
            strJsonArraySrc = "[]";
            Log.d(TAG, "Use \"[]\" in JsonArray for strConfigFilePathName: " + strFilePathName);
        }
        //endregion

        doAction.Do(strJsonArraySrc);
    }

    /**
     * 检查切割文件版本，并按需下载
     *
     * @param strSplitFileIdentifyKey       切割文件业务主键
     * @param startCallback                 开始回调
     * @param finishedCallback              完成回调
     * @param performRetryWarningCountDelta 发生重试时回调
     */
    @Override
    void SyncCheckOrCreateSplitFile(//
                                    String strSplitFileIdentifyKey,
                                    Do.V1<CheckHashItem> startCallback,
                                    Do.V1<CheckHashItem> finishedCallback,
                                    Do.V1<Integer> performRetryWarningCountDelta) {
        //region init
        CheckHashItem rec = CheckDataHashTable.get(strSplitFileIdentifyKey);
        //region client file path
        String strFilePathName_ForClient = String.format("%s/%s", getResolver().Repo_GetClientDataRepoDir(), rec.pathname);
        // An unknown key gives a null rec, and the rec.pathname dereference above throws
        // NullPointerException before startCallback runs.
        File file_ForClient = new File(strFilePathName_ForClient);
        //endregion

        String strFilePathName = GetFilePathName(strSplitFileIdentifyKey);
        //endregion

        startCallback.Do(rec);

        //region copy data file from repository to client
        try (InputStream is = ApplicationHelper.getApp().getAssets().open(strFilePathName)) {
            // Overwrites the client file on each call. The asset path is built from the key and
            // the client path from rec.pathname; these match because the table is keyed by
            // pathname. On IOException, startCallback has already fired but finishedCallback never
            // does.
            try (FileOutputStream fs = new FileOutputStream(file_ForClient)) {
                StreamHelper.Write(is, fs);
            }
        } catch (IOException ex) {
            throw new HotGoException_File(ex);
        }

        //endregion
        finishedCallback.Do(rec);
    }
}
