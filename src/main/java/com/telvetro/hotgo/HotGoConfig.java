/*
 * Fetches the two JSON config tables and the split data files for the client from remote
 * repositories. Config tables come from the web repository URL. Each split file is first requested
 * from the CDN URL with its md5 as a query, and then from the web URL if the CDN gave no verified
 * data. Downloads are checked against the md5 in CheckDataHashTable and written into the client
 * data directory. FailedTimesForUseCdn counts failed CDN attempts across calls on one instance,
 * and it turns the CDN off after six. SyncSetUp must fill CheckDataHashTable before
 * SyncCheckOrCreateSplitFile runs, because each call looks its record up there.
 */
package com.telvetro.hotgo;

import android.util.Log;

import com.telvetro.abrepo.AbRepoRemoteType;
import com.telvetro.jean.Box;
import com.telvetro.jean.Do;
import com.telvetro.jean.FileHelper;
import com.telvetro.jean.HttpClientHelper;
import com.telvetro.jean.Md5Helper;
import com.telvetro.jean.ParseMalformationException;
import com.telvetro.jean.ThreadHelper;
import com.telvetro.metafile.HashFileHelper;

import java.io.File;
import java.io.IOException;

/**
 * Config file
 *
 */
class HotGoConfig extends HotGoConfigAbstract {
    private static final String TAG = HotGoConfig.class.getSimpleName();
    private static final int DISABLE_CDN_WHEN_FAILED_COUNT = 6;
    /**
     * Appended to the CDN file URL with the expected md5, giving for example "<cdn
     * root>/<pathname>?hash=<md5>", so a changed file also gets a changed URL.
     */
    private static final String Download_CdnPattern = "?hash=%s";

    /**
     * Shared by every SyncCheckOrCreateSplitFile call on this instance and never reset in this
     * class. Once it reaches DISABLE_CDN_WHEN_FAILED_COUNT, every later split file goes straight
     * to the web URL.
     */
    private int FailedTimesForUseCdn = 0;

    
    //region virtual          

    //是否支持从CDN加载
    private boolean IsSupportCdn() {
        // Because this returns true, strUrl_ForCdn is always built and the CDN is always tried
        // first, until the failure limit is reached.
        return true;
    }

    private AbRepoRemoteType GetRepoCdnRuntimeType() {
        return AbRepoRemoteType.ReadFromCdn;
    }

    private AbRepoRemoteType GetRepoWebRuntimeType() {
        return AbRepoRemoteType.ReadFromWeb;
    }

    //是否必须加载块文件（非空）
    @Override
    public boolean IsMustHasSplitFile() {
        // Returning true makes the web download require a non-null body with a matching md5. A
        // missing file therefore becomes an exception, not a skip.
        return true;
    }

    //是否需要加载增量包文件。即.patch文件
    @Override
    public boolean HasPatchFile() {
        return true;
    }

    private long GetLoadConfigFileRetryIntervalMs() {
        // Passed to ReqOption.ChangeTimeOutMs for the config table request only.
        return -1;
    }

    private int GetLoadConfigFileRetryCount() {
        // Passed to ReqOption.ChangeRetryCount for the config table request only.
        return -1;
    }

    private long GetLoadSplitFileRetryIntervalMs() {
        // 16 * 1000 = 16000, passed to ChangeTimeOutMs for both the CDN and the web split-file
        // requests.
        return 16 * 1000;
    }

    private int GetLoadSplitFileRetryCount() {
        // Passed to ChangeRetryCount for both the CDN and the web split-file requests.
        return -1;
    }

    /**
     * 构造函数
     *
     * @param repoResolver 仓库解析器
     */
    public HotGoConfig(HotGoResolverAbstract repoResolver) {
        super(repoResolver);
    }

    /**
     * 下载远端配置表文件
     *
     * @param strConfigFilePathName 配置表文件名
     * @param doAction              下载成功的完成回调
     */
    @Override
    void SyncLoadConfigFile(String strConfigFilePathName, Do.V1<String> doAction) {
        //region init
        AbRepoRemoteType remoteType = GetRepoWebRuntimeType();
        String server4Web = getResolver().Repo_GetRemoteRepoUrl(remoteType);
        String strUrl = String.format("%s/%s", server4Web, strConfigFilePathName);
        //endregion

        //region load
        final HttpClientHelper.ReqOption ReqOpt = new HttpClientHelper.ReqOption();
        ReqOpt.ChangeDisableProxyCache(false)
                .ChangeRetryCount(GetLoadConfigFileRetryCount())
                .ChangeTimeOutMs(GetLoadConfigFileRetryIntervalMs());

        // The URL is the web repository root, then "/", then the table file name. A null body
        // throws HotGoException_Biz with that URL. Any other body, including an empty one, is
        // handed to doAction unchanged.
        ThreadHelper.Join_ForSimple(HttpClientHelper.Get_Utf8(strUrl, new Do.V1<String>() {
            @Override
            public void Do(String www) {
                if (www == null) {
                    throw new HotGoException_Biz(String.format("RepoConfigAbstract.AsyncLoadMap.www == null, strUrl: %s", strUrl));
                }
                doAction.Do(www);
            }
        }, ReqOpt));
        //endregion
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
                                    final Do.V1<CheckHashItem> startCallback,
                                    final Do.V1<CheckHashItem> finishedCallback,
                                    Do.V1<Integer> performRetryWarningCountDelta) {
        // The lookup below needs SyncSetUp to have filled CheckDataHashTable, which is keyed by
        // pathname. An unknown key yields null, and rec.pathname then throws NullPointerException.
        // IOException from the GetMetaStamp calls is caught at the end.
        try {
            //region init
            final CheckHashItem rec = CheckDataHashTable.get(strSplitFileIdentifyKey);

            //region client file path
            String strFilePathName_ForClient = String.format("%s/%s", getResolver().Repo_GetClientDataRepoDir(), rec.pathname);
            final File file_ForClient = new File(strFilePathName_ForClient);
            //endregion


            //region server file path
            //region cdn
            String strUrl_ForCdn = null;
            if (IsSupportCdn()) {
                AbRepoRemoteType remoteType = GetRepoCdnRuntimeType();
                String CDNServer = getResolver().Repo_GetRemoteRepoUrl(remoteType);
                String strFilePathName_ForCdn = String.format("%s/%s", CDNServer, rec.pathname);
                strUrl_ForCdn = strFilePathName_ForCdn + String.format(Download_CdnPattern, rec.md5);
            }
            //endregion


            //region web
            AbRepoRemoteType webRemoteType = GetRepoWebRuntimeType();
            String WebServer = getResolver().Repo_GetRemoteRepoUrl(webRemoteType);
            // Unlike the CDN URL, the web URL carries no hash query.
            final String strUrl_ForWeb = String.format("%s/%s", WebServer, rec.pathname);
            //endregion
            //endregion


            //region skip if unchanged
            HashFileHelper.HashStamp hashStamp_ForClient = HashFileHelper.Self().GetMetaStamp(file_ForClient, file_ForClient);
            // If the stamp stored for the client file already has the expected md5, the method
            // returns early, and neither startCallback nor finishedCallback fires.
            if (hashStamp_ForClient != null && rec.md5.equals(hashStamp_ForClient.md5)) {
                return;
            }
            //endregion
            //endregion

            startCallback.Do(rec);


            //region load
            final Box.B1<Boolean> loadFinishedBox = new Box.B1<>(false);

            //region cdn
            if (strUrl_ForCdn != null && FailedTimesForUseCdn < DISABLE_CDN_WHEN_FAILED_COUNT) {
                // The CDN is tried only while fewer than six CDN failures have been counted. A
                // null body leaves loadFinishedBox false. A body with a different md5 throws
                // ParseMalformationException rather than being written. Only a verified body is
                // written and marks the load finished.
                ThreadHelper.Join_ForSimple(HttpClientHelper.Get(strUrl_ForCdn, new Do.V1<byte[]>() {
                    @Override
                    public void Do(byte[] abyDownload) {
                        if (abyDownload != null) {
                            try {
                                String strMd5 = Md5Helper.md5(abyDownload);
                                if (!rec.md5.equals(strMd5)) {//md5 Consistency check
                                    throw new ParseMalformationException(String.format("CDN数据畸变： %s, rec.md5: %s, strMd5: %s, abyDownload.Length: %s",//
                                            rec.pathname,//
                                            rec.md5,//
                                            strMd5,//
                                            abyDownload.length));
                                } else {
                                    FileHelper.WriteAllByte(file_ForClient, abyDownload);
                                    loadFinishedBox.content = true;
                                }
                            } catch (IOException ex) {
                                throw new HotGoException_Net(ex);
                            }
                        }
                    }
                }, //
                        new HttpClientHelper.ReqOption().ChangeTimeOutMs(GetLoadSplitFileRetryIntervalMs()).ChangeRetryCount(GetLoadSplitFileRetryCount())));

                // loadFinishedBox is read right after the join, so this relies on the callback
                // having run by then. Each unfinished CDN attempt adds one. For example, the sixth
                // failure raises the counter to 6, logs an error, and disables the CDN for later
                // calls.
                if (!loadFinishedBox.content) {
                    FailedTimesForUseCdn++;
                    Log.i(TAG, "FailedTimesForUseCdn: " + FailedTimesForUseCdn + ", strUrl_ForCdn: " + strUrl_ForCdn);
                    if (FailedTimesForUseCdn >= DISABLE_CDN_WHEN_FAILED_COUNT) {
                        Log.e(TAG, "FailedTimesForUseCdn >= DISABLE_CDN_WHEN_FAILED_COUNT");
                    }
                }
            }
            //endregion

            //region web
            if (!loadFinishedBox.content) {
                // Logging only. The threshold of 3 just picks which message is printed before the
                // web fallback.
                if (strUrl_ForCdn != null) {// Printing runtime log
                    if (FailedTimesForUseCdn >= 3) {
                        Log.i(TAG, "FailedTimesForUseCdn==>" + FailedTimesForUseCdn + ",  Load From Web===>" + strUrl_ForWeb);
                    } else {
                        Log.i(TAG, "Again Load From Web===>" + strUrl_ForWeb);
                    }
                }
                boolean isdisableProxyCache = false;
                // GetRepoWebRuntimeType always returns ReadFromWeb here, so web split downloads
                // always ask to disable the proxy cache.
                if (GetRepoWebRuntimeType() == AbRepoRemoteType.ReadFromWeb) {
                    isdisableProxyCache = true;
                }

                // This web fallback runs whenever the CDN was skipped or did not finish. A null
                // body throws HotGoException_Net. An md5 mismatch throws
                // ParseMalformationException. A write IOException is wrapped in
                // HotGoException_File, whereas in the CDN branch it becomes HotGoException_Net.
                // The non-mandatory branch writes only a non-null body.
                ThreadHelper.Join_ForSimple(HttpClientHelper.Get(strUrl_ForWeb, new Do.V1<byte[]>() {
                    @Override
                    public void Do(byte[] abyDownload) {
                        try {
                            if (IsMustHasSplitFile()) {
                                if (abyDownload == null) {
                                    throw new HotGoException_Net("strUrl_ForWeb: " + strUrl_ForWeb);
                                }
                                String strMd5 = Md5Helper.md5(abyDownload);
                                if (!rec.md5.equals(strMd5)) {//md5 Consistency check
                                    throw new ParseMalformationException(String.format("Web数据畸变： %s, rec.md5: %s, strMd5: %s, abyDownload.Length: %s",//
                                            rec.pathname,//
                                            rec.md5,//
                                            strMd5,//
                                            abyDownload.length));
                                } else {
                                    FileHelper.WriteAllByte(file_ForClient, abyDownload);
                                }
                            } else {//文件可能不存在，或者为空
                                if (abyDownload != null) {//非空才落盘。不支持写入空文件
                                    FileHelper.WriteAllByte(file_ForClient, abyDownload);
                                }
                            }
                        } catch (IOException ex) {
                            throw new HotGoException_File(ex);
                        }

                    }
                }, //
                        new HttpClientHelper.ReqOption().ChangeTimeOutMs(GetLoadSplitFileRetryIntervalMs()).ChangeRetryCount(GetLoadSplitFileRetryCount()).ChangeDisableProxyCache(isdisableProxyCache).ChangeRetryWarningAction(new Do.V1<Integer>() {
                            @Override
                            public void Do(Integer retryCount) {
                                // Forwards each retry count reported by HttpClientHelper to the
                                // caller's warning callback unchanged.
                                performRetryWarningCountDelta.Do(retryCount);
                            }
                        })));
            }
            //endregion
            //endregion


            finishedCallback.Do(rec);

            //块文件签名校验
            HashFileHelper.Self().GetMetaStamp(file_ForClient, file_ForClient, true);
        } catch (IOException ex) {
            // Wraps an IOException from either GetMetaStamp call into HotGoException_File. That
            // includes the final call made with true, which runs only after finishedCallback has
            // already fired.
            throw new HotGoException_File(ex);
        }
    }
}
