/*
 * Keeps a local data repository in line with two hash manifests, one labelled "Web" and one
 * bundled as streaming assets ("Sa"), rebuilding each top-level payload file whose local MD5
 * differs from its manifest entry. SyncSetUp must run first: it installs the class as the default
 * uncaught-exception handler, imports the repo directory from the swap location and loads both
 * configs. The check methods then pick a target config, select payloads and rebuild each one. A
 * rebuild either applies a bsdiff patch to the current local file or decompresses and concatenates
 * numbered LZ4 parts. Patch files and parts are in turn assembled from split files that the config
 * fetches or checks. Worker threads share the byte counters and the millisecond totals, which
 * change only through synchronized methods.
 */
package com.telvetro.hotgo;

import android.util.Log;

import com.demo.bsdiff.BsDiffUtil;
import com.telvetro.jean.Box;
import com.telvetro.jean.CollectionHelper;
import com.telvetro.jean.DateHelper;
import com.telvetro.jean.Do;
import com.telvetro.jean.FsHelper;
import com.telvetro.jean.MathEx;
import com.telvetro.jean.ParameterizedRunnable;
import com.telvetro.jean.StreamHelper;
import com.telvetro.jean.StringHelper;
import com.telvetro.jean.ThreadHelper;
import com.telvetro.metafile.HashFileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import net.jpountz.lz4.Lz4Helper;

/**
 * Subclasses decide which payloads are wanted through IsCheckHashFilter. Being an
 * UncaughtExceptionHandler lets HotGo exceptions thrown on any thread reach the listener instead
 * of ending the app.
 */
public abstract class HotGoResolverAbstract implements Thread.UncaughtExceptionHandler {
    private static final String TAG = HotGoResolverAbstract.class.getSimpleName();

    /**
     * Holds the handler that was the default before SyncSetUp replaced it, so exceptions that are
     * not HotGo exceptions can still be passed on to it.
     */
    private Thread.UncaughtExceptionHandler existedDefaultExceptionHandler;

    private String strTaskName;

    private com.telvetro.support.ClubHelper.Type clubType;


    protected final String Repo_GetRemoteRepoUrl(com.telvetro.abrepo.AbRepoRemoteType remoteType) {
        return com.telvetro.abrepo.AbRepoResolverHelper.GetRemoteRepoUrl(remoteType, strTaskName, abRepoInjection);
    }
    protected final String Repo_GetClientDataRepoDir() {
        return Repo_GetClientDataRelatedDir("");
    }
    /**
     * The suffix is appended to the task name with no separator, so a caller must include any
     * leading slash itself; an empty suffix yields the repo root.
     */
    protected final String Repo_GetClientDataRelatedDir(String strRelatedDirPathName) {
        return com.telvetro.abrepo.AbRepoResolverHelper.GetClientDataRepoDir(clubType, strTaskName + strRelatedDirPathName, abRepoInjection);
    }

    /**
     * Always resolves on external storage, whatever clubType is. Import uses it as the source and
     * export uses it as the destination.
     */
    private String Repo_GetClientDataRepoDir_OfSwap() {
        return com.telvetro.abrepo.AbRepoResolverHelper.GetClientDataRepoDir(com.telvetro.support.ClubHelper.Type.EXTERNAL_STORAGE, strTaskName, abRepoInjection);
    }


    private HotGoConfig repoConfig;
    private HotGoConfig_FromStreamingAssets repoConfig_FromSa;
    /**
     * The handler is installed before anything else so that exceptions from the import and config
     * setup already go through it. The repo directory is imported before the configs are built,
     * and both config fields stay null until this method has run.
     */
    public final void SyncSetUp() {
        existedDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        TryImportClientDataRepoDir();

        repoConfig = new HotGoConfig(this);
        repoConfig_FromSa = new HotGoConfig_FromStreamingAssets(this);

        repoConfig.SyncSetUp();
        repoConfig_FromSa.SyncSetUp();
    }

    private com.telvetro.abrepo.IAbRepoInjection abRepoInjection;
    private IListener listener;
    /**
     * Assumed bytes per second for the payload currently in flight; used only to make the
     * displayed progress move between finished payloads.
     */
    private float fPrettyShowVirtualSpeedByte;
    protected HotGoResolverAbstract(String strTaskName, com.telvetro.support.ClubHelper.Type clubType, com.telvetro.abrepo.IAbRepoInjection abRepoInjection, HotGoResolverAbstract.IListener listener, float fPrettyShowVirtualSpeedByte) {
        this.strTaskName = strTaskName;
        this.clubType = clubType;

        this.abRepoInjection = abRepoInjection;
        this.listener = listener;
        this.fPrettyShowVirtualSpeedByte = fPrettyShowVirtualSpeedByte;
    }




    /**
     * Cumulative milliseconds spent patching, decompressing and downloading splits, summed over
     * all worker threads, so a total can exceed wall-clock time.
     */
    private long lTotalPatchSpms;
    private long lTotalUnzipSpms;
    private long lTotalDownloadSpms;

    public final long getTotalPatchSpms() {
        return lTotalPatchSpms;
    }

    private synchronized void IncTotalPatchSpms(long lSpmsInc) {
        lTotalPatchSpms += lSpmsInc;
    }

    public final long getTotalUnzipSpms() {
        return lTotalUnzipSpms;
    }

    private synchronized void IncTotalUnzipSpms(long lSpmsInc) {
        lTotalUnzipSpms += lSpmsInc;
    }

    public final long getTotalDownloadSpms() {
        return lTotalDownloadSpms;
    }

    private synchronized void IncTotalDownloadSpms(long lSpmsInc) {
        lTotalDownloadSpms += lSpmsInc;
    }





    /**
     * lTotalByteCount is only ever added to, in CheckOrCreateData_ByConcurrent.
     * lastFinishResolveCheckItemPayloadUtcTsms marks when the latest payload finished and anchors
     * the virtual byte count.
     */
    private long lTotalByteCount;
    private long lResolvedByteCount;
    private long lResolveStartUtcTsms;
    private long lastFinishResolveCheckItemPayloadUtcTsms;

    public final long getTotalByteCount() {
        return lTotalByteCount;
    }
    public final long getResolvedByteCount() {
        return lResolvedByteCount;
    }

    public final long getResolveStartUtcTsms() {
        return lResolveStartUtcTsms;
    }

    /**
     * Divides the resolved bytes by the seconds since the resolve started; for example, 5,000,000
     * bytes after 2.5 s gives 2,000,000 bytes per second.
     */
    public final float getResolvedSpeedByte() {
        float fSpeedElapsedSecond = (DateHelper.getCurUtcMs() - getResolveStartUtcTsms()) / 1000f;
        return getResolvedByteCount() / fSpeedElapsedSecond;
    }

    /**
     * Stamping the finish time restarts the virtual count for the next payload at zero, while the
     * real count grows by the item's size.
     */
    private synchronized void UpdateProgress(CheckHashItem item) {
        lastFinishResolveCheckItemPayloadUtcTsms = DateHelper.getCurUtcMs();
        lResolvedByteCount = lResolvedByteCount + item.size;
    }

    /**
     * Measures from the last finished payload, or from the resolve start if none has finished yet,
     * and returns 0 when neither time is set. For example, 1.5 s at 200,000 bytes per second gives
     * 300,000 virtual bytes.
     */
    private float getNextPayloadVirtualResolvedByteCount() {
        if (lastFinishResolveCheckItemPayloadUtcTsms <= 0) {
            lastFinishResolveCheckItemPayloadUtcTsms = lResolveStartUtcTsms;
        }
        if (lastFinishResolveCheckItemPayloadUtcTsms <= 0) {
            return 0f;
        }

        // Track virtual speed.
        float fSpeedElapsedSecond = (DateHelper.getCurUtcMs() - lastFinishResolveCheckItemPayloadUtcTsms) / 1000f;
        return fSpeedElapsedSecond * fPrettyShowVirtualSpeedByte;
    }

    private float fLastPrettyShowResolvedByteCount = 0f;

    /**
     * Real plus virtual bytes, kept from ever going down by raising the remembered value only when
     * the new sum is larger, then clamped to the range from 0 to the total. For example, 1,000,000
     * real plus 300,000 virtual against a total of 1,200,000 shows 1,200,000. When a payload then
     * finishes and the virtual part drops to zero, the display holds steady instead of falling
     * back.
     */
    public final float getPrettyShowResolvedByteCount() {
        float fResolvedByteCount = getResolvedByteCount();
        float fNextPayloadVirtualResolvedByteCount = getNextPayloadVirtualResolvedByteCount();

        float fNowPrettyShowResolvedByteCount = fResolvedByteCount + fNextPayloadVirtualResolvedByteCount;
        if (fNowPrettyShowResolvedByteCount > fLastPrettyShowResolvedByteCount) {
            fLastPrettyShowResolvedByteCount = fNowPrettyShowResolvedByteCount;
        }

        fLastPrettyShowResolvedByteCount = MathEx.Clamp(fLastPrettyShowResolvedByteCount, 0f, (float)getTotalByteCount()).floatValue();

        return fLastPrettyShowResolvedByteCount;
    }



    /**
     * ReportCurrentCheckHashItem receives each item as it starts to be rebuilt, and also null from
     * the periodic ticker thread in CheckOrCreateData_ByConcurrent.
     */
    public interface IListener {
        void ReportUrlRetry(int nLastRetryCount);
        void ReportCheckOrCreatePayloadResult(CheckOrCreatePayloadResult result);
        void ReportCurrentCheckHashItem(CheckHashItem item);

        void CatchHotGoException(Thread t, HotGoExceptionAbstract hotGoException);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // HotGo exceptions go to the listener only when one is set; everything else is passed on
        // to the previous default handler, and if there is none the process exits with status 1.
        if (e instanceof HotGoExceptionAbstract && IsListenerExist()) {
            HotGoExceptionAbstract hotGoException = (HotGoExceptionAbstract) e;
            listener.CatchHotGoException(t, hotGoException);
        } else {
            if (existedDefaultExceptionHandler != null) {
                existedDefaultExceptionHandler.uncaughtException(t, e);
            } else {
                Log.e(TAG, "No Default ExceptionHandler, App will Exit.");
                System.exit(1);
            }
        }
    }



    /**
     * Pairs an item with whether its payload had to be rebuilt (true) or already matched (false);
     * both fields are set only in the constructor.
     */
    public static class CheckOrCreatePayloadResult {
        public CheckOrCreatePayloadResult(CheckHashItem item, boolean bHasChange)
        {
            setItem(item);
            setHasChange(bHasChange);
        }


        private CheckHashItem item;
        public final CheckHashItem getItem()
        {
            return item;
        }
        private void setItem(CheckHashItem item)
        {
            this.item = item;
        }




        private boolean bHasChange;
        public final boolean getHasChange()
        {
            return bHasChange;
        }
        private void setHasChange(boolean bHasChange)
        {
            this.bHasChange = bHasChange;
        }
    }


    /**
     * Keeps an item only if its pathname contains every include substring and none of the exclude
     * substrings. An empty include array keeps everything, so with no includes and the exclude
     * "/", "a.bin" is kept and "dir/a.bin" is dropped.
     */
    private static List<CheckHashItem> SelectCheckHashList_ByInclude_ByExclude(HashMap<String, CheckHashItem> dataHashTable, String[] strIncludeArr, String[] strExcludeArr) {
        List<CheckHashItem> selectedItem = new ArrayList<>();
        for (CheckHashItem item : dataHashTable.values()) {

            boolean bHit = true;
            for (String strInclude : strIncludeArr) {
                if (false == item.pathname.contains(strInclude)) {
                    bHit = false;
                    break;
                }
            }
            if (false == bHit) {
                continue;
            }


            // %ATTENTION% exclude 优先于 include
            for (String strExclude : strExcludeArr) {
                if (true == item.pathname.contains(strExclude)) {
                    bHit = false;
                    break;
                }
            }

            if (false == bHit) {
                continue;
            }


            selectedItem.add(item);
        }
        return selectedItem;
    }


    /**
     * Bounds for the ticker's random sleep in seconds and for the number of threads used to
     * decompress parts.
     */
    private static final float UPDATE_RESOLVED_BYTE_INTERVAL_SEC_MIN = 0.2f;
    private static final float UPDATE_RESOLVED_BYTE_INTERVAL_SEC_MAX = 1.0f;
    private static final int ZIP_CONCURRENT_COUNT_MIN = 1;
    private static final int ZIP_CONCURRENT_COUNT_MAX = 5;

    /**
     * When the target has patch files, a first pass may rebuild the payload from the bundled
     * config without reporting progress. The runtime pass then always runs on the target config.
     * If the first pass produced the target MD5, the second pass finds no change; otherwise it can
     * patch forward from the bundled version.
     */
    private void CheckOrCreatePayloadFile(HotGoConfigAbstract targetRepoConfig, String strPayloadPathName) {

        if (targetRepoConfig.HasPatchFile()) {
            CheckOrCreatePayloadFile_FromSa(targetRepoConfig, strPayloadPathName);
        }
        CheckOrCreatePayloadFile_FromRuntimeType(targetRepoConfig, strPayloadPathName, true);
    }

    public CheckVarItem GetRepoCheckVarItem_FromWeb() {
        return GetRepoCheckVarItem(repoConfig.CheckVarTable);
    }

    public CheckVarItem GetRepoCheckVarItem_FromSa() {
        return GetRepoCheckVarItem(repoConfig_FromSa.CheckVarTable);
    }


    private static CheckVarItem GetRepoCheckVarItem(HashMap<String, CheckVarItem> checkVarTable) {
        return CollectionHelper.Fr(checkVarTable.values());
    }

    /**
     * Returns true only when a bundled entry exists with the same domain_id and the web
     * buildtime_version compares less than the bundled one under VerInfo. In that case the bundled
     * config becomes the target.
     */
    private boolean IsNeedTargetToSa() {

        CheckVarItem c_web = GetRepoCheckVarItem_FromWeb();
        CheckVarItem c_sa = GetRepoCheckVarItem_FromSa();

        boolean bTargetToSa = false;
        if (c_sa != null && c_web.domain_id.equals(c_sa.domain_id)) {
            bTargetToSa = VerInfo.OpLessThan(VerInfo.Parse(c_web.buildtime_version), VerInfo.Parse(c_sa.buildtime_version));
        }

        if (bTargetToSa) {
            Log.w(TAG, "bTargetToSa: " + bTargetToSa);
        }
        return bTargetToSa;
    }

    /**
     * Always selects from the web config, regardless of IsNeedTargetToSa.
     */
    protected List<CheckHashItem> SelectCheckHashList_OfFilterOkPayload_InRepoConfig() {
        return SelectCheckHashList_OfFilterOkPayload_InTargetRepoConfig(repoConfig);
    }

    protected abstract boolean IsCheckHashFilter(CheckHashItem item);

    /**
     * Excluding "/" keeps only top-level payload entries. Patch and split entries are built with a
     * "/" after the workspace directory, so they are never chosen as payloads here.
     */
    private List<CheckHashItem> SelectCheckHashList_OfFilterOkPayload_InTargetRepoConfig(HotGoConfigAbstract targetRepoConfig) {
        String[] strIncludes = new String[] {};
        String[] strExcludes = new String[] {
                "/",
        };

        List<CheckHashItem> pathSelectedItems = SelectCheckHashList_ByInclude_ByExclude(targetRepoConfig.CheckDataHashTable, strIncludes, strExcludes);
        List<CheckHashItem> filteredItems = new ArrayList<>();
        for (CheckHashItem item : pathSelectedItems) {

            boolean bHit = IsCheckHashFilter(item);
            if (!bHit) {
                continue;
            }

            filteredItems.add(item);
        }
        return filteredItems;
    }


    /**
     * Records the start time, starts a progress ticker, sums the selected sizes into the total,
     * then runs one rebuild task per payload with zip_concurrent_count as the concurrency
     * argument.
     */
    public final void CheckOrCreateData_ByConcurrent(int zip_concurrent_count) {

        lResolveStartUtcTsms = DateHelper.getCurUtcMs();


        Thread updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // A new Random is made on each tick. For example, a draw of 0.5 gives 0.5
                        // * 0.8 + 0.2 = 0.6 s, which is a 600 ms sleep.
                        float secInterval = new Random().nextFloat() * (UPDATE_RESOLVED_BYTE_INTERVAL_SEC_MAX - UPDATE_RESOLVED_BYTE_INTERVAL_SEC_MIN) + UPDATE_RESOLVED_BYTE_INTERVAL_SEC_MIN;
                        Thread.sleep((long) (1000 * secInterval));
                        if (IsListenerExist()) {
                            // A null item is only a refresh signal, so the listener can redraw the
                            // virtual progress between real items.
                            listener.ReportCurrentCheckHashItem(null);
                        }
                    }
                } catch (InterruptedException e) {
                    Log.d(TAG, "updateThread Interrupted.");
                }
            }
        });
        updateThread.start();


        boolean bTargetToSa = IsNeedTargetToSa();

        // The target is decided once per run, so all tasks in this run rebuild against the same
        // config.
        List<CheckHashItem> selectedItem = SelectCheckHashList_OfFilterOkPayload_InTargetRepoConfig(bTargetToSa? repoConfig_FromSa: repoConfig);

        for (CheckHashItem item : selectedItem) {
            lTotalByteCount += item.size;
        }

        List<Runnable> runnableList = new ArrayList<>();
        for (CheckHashItem item : selectedItem) {
            // Each task captures its pathname as p1, because the loop variable changes as the loop
            // goes on.
            Runnable task = bTargetToSa?
                    new ParameterizedRunnable.P1<String>(item.pathname) {
                        @Override
                        public void run() {
                            CheckOrCreatePayloadFile(repoConfig_FromSa, p1);
                        }
                    }
                :
                    new ParameterizedRunnable.P1<String>(item.pathname) {
                        @Override
                        public void run() {
                            CheckOrCreatePayloadFile(repoConfig, p1);
                        }
                    };
            runnableList.add(task);
        }
        ThreadHelper.RunConcurrent(runnableList, zip_concurrent_count);


        // The ticker is interrupted after RunConcurrent returns; the InterruptedException from its
        // sleep ends its loop.
        updateThread.interrupt();
    }



    private boolean IsListenerExist() {
        return listener != null;
    }


    /**
     * The indent shows nesting depth: 0 for a payload, 1 for a zip part or patch file, 2 for a
     * split. The source label is "Web", "Sa" or, for any other config type, its class name.
     */
    private void LogTargetRec(HotGoConfigAbstract targetRepoConfig, CheckHashItem rec, int indentLevel) {

        String strIndent = "";
        for (int i=0; i<indentLevel; ++i) {
            strIndent += "\t";
        }


        String strRepoConfigSource;
        if (targetRepoConfig instanceof HotGoConfig) {
            strRepoConfigSource = "Web";
        } else if (targetRepoConfig instanceof HotGoConfig_FromStreamingAssets) {
            strRepoConfigSource = "Sa";
        } else {
            strRepoConfigSource = targetRepoConfig.getClass().getName();
        }
        Log.i(TAG, strTaskName + " - " + strIndent + "[" + strRepoConfigSource + "]" + " => pathname: " + rec.pathname + ", md5: " + rec.md5);

        if (IsListenerExist()) {
            listener.ReportCurrentCheckHashItem(rec);
        }
    }

    /**
     * Does anything only when the local payload is missing or stale. If the target offers no patch
     * from the current local MD5, it falls back to the bundled entry. When that entry already has
     * the target MD5, or the target has a patch starting from the bundled MD5, the payload is
     * first rebuilt from the bundled config.
     */
    private void CheckOrCreatePayloadFile_FromSa(HotGoConfigAbstract targetRepoConfig, String strPayloadPathName) {
        try {
            CheckHashItem rec = targetRepoConfig.CheckDataHashTable.get(strPayloadPathName);

            String repoDir = this.Repo_GetClientDataRepoDir();
            String strLocalPayloadFilePathName = repoDir + "/" + strPayloadPathName;
            File localPayloadFile = new File(strLocalPayloadFilePathName);
            HashFileHelper.HashStamp localPayloadFileMetaStamp = HashFileHelper.Self().GetMetaStamp(localPayloadFile, localPayloadFile);


            if (localPayloadFileMetaStamp == null || !rec.md5.equals(localPayloadFileMetaStamp.md5)) {
                // Check From Patch File.
                String patchSpaceRelatedDir = strPayloadPathName + HotGoConst.BsDiff_WorkspaceDirSuffix;

                // The patch name embeds the MD5 of the current local file, so the patch chosen
                // always starts from exactly that file. A missing local file gives an empty MD5
                // part.
                String patchFilePathName = patchSpaceRelatedDir + "/" + HotGoConst.BsDiff_PatchFileNamePrefix + (localPayloadFileMetaStamp == null? "": localPayloadFileMetaStamp.md5) + HotGoConst.BsDiff_PatchFileNameExtend;
                boolean target_IsExistPatchFile = targetRepoConfig.CheckDataHashTable.containsKey(patchFilePathName);


                // Check Depend Patch File。
                if (false == target_IsExistPatchFile) {
                    CheckHashItem sa_rec = this.repoConfig_FromSa.CheckDataHashTable.get(strPayloadPathName);

                    if (sa_rec != null) {
                        boolean sa_IsExistPatchFile;
                        // If the bundled version equals the target version, rebuilding from the
                        // bundled config alone reaches the target, so no patch is needed.
                        boolean bArriveDirectly = sa_rec.md5.equals(rec.md5);
                        if (bArriveDirectly) {
                            sa_IsExistPatchFile = true;
                        } else {
                            String sa_dependPatchFilePathName = patchSpaceRelatedDir + "/" + HotGoConst.BsDiff_PatchFileNamePrefix + sa_rec.md5 + HotGoConst.BsDiff_PatchFileNameExtend;
                            sa_IsExistPatchFile = targetRepoConfig.CheckDataHashTable.containsKey(sa_dependPatchFilePathName);
                        }

                        if (sa_IsExistPatchFile) {
                            // 直接使用 sa 包。
                            CheckOrCreatePayloadFile_FromRuntimeType(repoConfig_FromSa, strPayloadPathName, false);
                        }
                    }
                }
            }

        } catch (IOException e) {
            // Runnable tasks cannot throw checked exceptions, so IOException is wrapped in the
            // unchecked HotGoException_File.
            throw new HotGoException_File(e);
        }
    }

    /**
     * Rebuilds one payload from the given config. It tries a patch from the current local MD5
     * first; failing that, it merges decompressed parts. The workspace is then cleaned up and,
     * when bCallBackListener is set, progress and the result are reported.
     */
    private void CheckOrCreatePayloadFile_FromRuntimeType(HotGoConfigAbstract targetRepoConfig, String strPayloadPathName, boolean bCallBackListener) {
        try {
            CheckHashItem rec = targetRepoConfig.CheckDataHashTable.get(strPayloadPathName);
            // A pathname that the target config lacks builds nothing.
            if (rec == null) {
                if (bCallBackListener && IsListenerExist()) {
                    UpdateProgress(rec);
                    listener.ReportCheckOrCreatePayloadResult(new CheckOrCreatePayloadResult(rec, false));
                }
                return;
            }



            String repoDir = this.Repo_GetClientDataRepoDir();
            String strLocalPayloadFilePathName = repoDir + "/" + rec.pathname;
            File localPayloadFile = new File(strLocalPayloadFilePathName);
            HashFileHelper.HashStamp localPayloadFileMetaStamp = HashFileHelper.Self().GetMetaStamp(localPayloadFile, localPayloadFile);


            // The workspace folder next to the payload holds the temp delivery file. It is deleted
            // at the end whether or not anything changed.
            String strLocalPayloadFolder = strLocalPayloadFilePathName + HotGoConst.BsDiff_WorkspaceDirSuffix;
            File localPayloadFolder = new File(strLocalPayloadFolder);

            boolean bHasChange = localPayloadFileMetaStamp == null || !rec.md5.equals(localPayloadFileMetaStamp.md5);
            if (bHasChange) {


                LogTargetRec(targetRepoConfig, rec, 0);

                String payload_relatedDir = rec.pathname + HotGoConst.BsDiff_WorkspaceDirSuffix;

                String self_tempDeliveryFilePathName = strLocalPayloadFolder + "/" + HotGoConst.Zip_SelfTempFileName;
                localPayloadFolder.mkdirs();



                boolean bCanApplyPatchFile = false;


                // 尝试使用 Patch File 升级 Payload File。
                if (targetRepoConfig.HasPatchFile() && localPayloadFileMetaStamp != null && ! StringHelper.IsNullOrEmpty(localPayloadFileMetaStamp.md5)) {
                    String patchFilePathName = payload_relatedDir + "/" + HotGoConst.BsDiff_PatchFileNamePrefix + (localPayloadFileMetaStamp == null? "": localPayloadFileMetaStamp.md5) + HotGoConst.BsDiff_PatchFileNameExtend;

                    if (targetRepoConfig.CheckDataHashTable.containsKey(patchFilePathName)) {
                        // The patch file must be assembled and checked locally before it can be
                        // applied.
                        CheckOrCreateZipOrPatchFile(targetRepoConfig, patchFilePathName);

                        // Apply Patch.
                        String localPatchFilePathName = repoDir + "/" + patchFilePathName;

                        long patchSpms0 = DateHelper.getCurUtcMs();

                        // Writes the patched result into the temp delivery file and leaves the
                        // existing payload in place until the move below.
                        BsDiffUtil.PatchFile(localPayloadFile, new File(self_tempDeliveryFilePathName), new File(localPatchFilePathName));

                        long patchSpms = DateHelper.getCurUtcMs() - patchSpms0;
                        this.IncTotalPatchSpms(patchSpms);



                        bCanApplyPatchFile = true;
                    }
                }



                File self_tempdeliveryFile = new File(self_tempDeliveryFilePathName);
                // With no applicable patch, the payload is rebuilt from its numbered compressed
                // parts.
                if (!bCanApplyPatchFile) {
                    // Parallel Unzip NonZip File.
                    List<String> zipFilePathNameList = new ArrayList<>();
                    int i_nonzip = 0;
                    // Probes the part template with indexes 0, 1, 2 and so on, and stops at the
                    // first name the config lacks. Entries for 0 and 1 only give a two-part list.
                    while (true) {

                        String zipFilePathName = String.format(HotGoConst.Zip_NonZipFilePathNameTemplate_InConfig, payload_relatedDir, i_nonzip);
                        if (targetRepoConfig.CheckDataHashTable.containsKey(zipFilePathName)) {
                            zipFilePathNameList.add(zipFilePathName);
                        } else {
                            break;
                        }


                        // Check Validate.
                        for (int i_item=0; i_item<zipFilePathNameList.size(); ++i_item) {
                            String strItem = zipFilePathNameList.get(i_item);

                            int nItemIndex = zipFilePathNameList.indexOf(strItem);
                            if (i_item != nItemIndex) {
                                throw new HotGoException_Biz("存在重复的zipFilePathName: " + strItem);
                            }
                        }


                        ++i_nonzip;
                    }


                    List<Runnable> runnableList = new ArrayList<>();
                    for (String zipFilePathName : zipFilePathNameList) {
                        Runnable task = new ParameterizedRunnable.P1<String>(zipFilePathName) {
                            @Override
                            public void run() {
                                DecompressZipFile_FromRuntimeType(targetRepoConfig, p1);
                            }
                        };
                        runnableList.add(task);
                    }
                    // Thread count is the processor count clamped to 1 through 5; 8 cores give 5
                    // threads and 1 core gives 1.
                    ThreadHelper.RunConcurrent(runnableList, MathEx.Clamp(Runtime.getRuntime().availableProcessors(), ZIP_CONCURRENT_COUNT_MIN, ZIP_CONCURRENT_COUNT_MAX).intValue());



                    // Merge NonZip File.
                    try (final FileOutputStream foutTempDeliveryFile = new FileOutputStream(self_tempdeliveryFile);) {

                        for (String zipFilePathName : zipFilePathNameList) {
                            String localZipFilePathName = repoDir + "/" + zipFilePathName;

                            String nonZipFilePathName = localZipFilePathName.substring(0, localZipFilePathName.length() - HotGoConst.Zip_FileExt.length());

                            File nonZipFile = new File(nonZipFilePathName);

                            // Stop merging at the first missing optional file.
                            if (!targetRepoConfig.IsMustHasSplitFile() && !nonZipFile.exists()) {
                                break;
                            }
                            try (final FileInputStream finNonZipFile = new FileInputStream(nonZipFile)) {
                                StreamHelper.Write(finNonZipFile, foutTempDeliveryFile);
                            }
                            nonZipFile.delete();
                        }
                    } catch (IOException e) {
                        throw new HotGoException_File(e);
                    }
                }



                // The old payload is removed, then the temp file is moved into its place.
                try {
                    localPayloadFile.delete();
                    FsHelper.Move(self_tempdeliveryFile, localPayloadFile, true);
                } catch (IOException e) {
                    throw new HotGoException_File(e);
                }



                HashFileHelper.HashStamp newLocalPayloadStamp = HashFileHelper.Self().GetMetaStamp(localPayloadFile, localPayloadFile, true);
                // The MD5 recheck runs only when split files are mandatory; otherwise a payload
                // merged from fewer parts is accepted without comparison.
                if (targetRepoConfig.IsMustHasSplitFile()) {
                    boolean bRecheckFailed = false;
                    if (newLocalPayloadStamp == null || !rec.md5.equals(newLocalPayloadStamp.md5)) {
                        bRecheckFailed = true;
                    }
                    if (bRecheckFailed) {
                        throw new HotGoException_Biz("不应该来到这里(CheckOrCreatePayloadFile_FromRuntimeType): " + rec.pathname + ", strOldPayloadHash: " + (localPayloadFileMetaStamp == null? "null": localPayloadFileMetaStamp.md5) + ", strNewPayloadHash: " + (newLocalPayloadStamp == null? "null": newLocalPayloadStamp.md5) + ", rec.md5: " + rec.md5);
                    } else {
                        Log.i(TAG, "recheck payload file: " + rec.pathname + ", strNewPayloadHash: " + (newLocalPayloadStamp == null? "null": newLocalPayloadStamp.md5) + ", rec.md5: " + rec.md5);
                    }
                }



            } else {
                // The payload already matches, so it counts as resolved with no change.
                if (bCallBackListener && IsListenerExist()) {
                    UpdateProgress(rec);
                    listener.ReportCheckOrCreatePayloadResult(new CheckOrCreatePayloadResult(rec, false));
                }
            }



            if (localPayloadFolder.exists()) {
                FsHelper.Delete(localPayloadFolder);
            }


            // Reported after the workspace cleanup, so a listener that sees true will find the
            // payload in its final state.
            if (bHasChange && bCallBackListener && IsListenerExist()) {
                UpdateProgress(rec);
                listener.ReportCheckOrCreatePayloadResult(new CheckOrCreatePayloadResult(rec, true));
            }

        } catch (IOException e) {
            throw new HotGoException_File(e);
        }
    }

    /**
     * Makes sure the part's zip file is assembled, decompresses it next to itself without the
     * Zip_FileExt suffix and adds the time to the unzip total. When split files are mandatory it
     * then checks the zip file's MD5, not that of the output.
     */
    private void DecompressZipFile_FromRuntimeType(HotGoConfigAbstract targetRepoConfig, String strZipFilePathName) {
        try {
            CheckHashItem rec = targetRepoConfig.CheckDataHashTable.get(strZipFilePathName);

            CheckOrCreateZipOrPatchFile(targetRepoConfig, strZipFilePathName);


            String repoDir = this.Repo_GetClientDataRepoDir();
            String strLocalZipFilePathName = repoDir + "/" + strZipFilePathName;
            File localZipFile = new File(strLocalZipFilePathName);
            String strNonZipFilePathName = strLocalZipFilePathName.substring(0, strLocalZipFilePathName.length() - HotGoConst.Zip_FileExt.length());
            File nonZipFile = new File(strNonZipFilePathName);



            long unzipSpms0 = DateHelper.getCurUtcMs();

            Lz4Helper.DecompressFile(localZipFile, nonZipFile);

            long unzipSpms = DateHelper.getCurUtcMs() - unzipSpms0;
            this.IncTotalUnzipSpms(unzipSpms);




            HashFileHelper.HashStamp newZipFileHash = HashFileHelper.Self().GetMetaStamp(localZipFile, localZipFile, true);
            if (targetRepoConfig.IsMustHasSplitFile()) {
                if (newZipFileHash == null || !newZipFileHash.md5.equals(rec.md5)) {
                    throw new HotGoException_Biz("newZipFileHash == null || !newZipFileHash.md5.equals(rec.md5)");
                }
            }


        } catch (IOException e) {
            throw new HotGoException_File(e);
        }
    }

    /**
     * Serves both zip parts and patch files. If the local copy is missing or stale, it
     * concatenates numbered split files into it, checks the MD5 when split files are mandatory,
     * then removes the split folder.
     */
    private void CheckOrCreateZipOrPatchFile(HotGoConfigAbstract targetRepoConfig, String strZipFilePathName) {
        try {
            CheckHashItem rec = targetRepoConfig.CheckDataHashTable.get(strZipFilePathName);

            String repoDir = this.Repo_GetClientDataRepoDir();
            String strLocalZipFilePathName = repoDir + "/" + rec.pathname;
            File localZipFile = new File(strLocalZipFilePathName);
            HashFileHelper.HashStamp localZipFileStamp = HashFileHelper.Self().GetMetaStamp(localZipFile, localZipFile);
            if (localZipFileStamp == null || !rec.md5.equals(localZipFileStamp.md5)) {

                LogTargetRec(targetRepoConfig, rec, 1);

                // / 创建

                String splitFolderPathName = repoDir + "/" + rec.pathname + HotGoConst.Split_WorkspaceDirSuffix;
                File splitFolder = new File(splitFolderPathName);
                splitFolder.mkdirs();



                // Opening FileOutputStream truncates any stale copy, so the file is rebuilt from
                // its splits alone.
                try (FileOutputStream foutLocalZipFile = new FileOutputStream(localZipFile);) {

                    String splitRelatedDir = rec.pathname + HotGoConst.Split_WorkspaceDirSuffix;
                    // Has no upper bound; it ends at the first split index missing from the
                    // config, or at a missing optional local split.
                    for (int i=0; true; ++i) {

                        String splitFileName = String.format(HotGoConst.Split_FileNameCorePattern, i) + HotGoConst.Split_FileNameExtend;
                        String splitFilePathName = splitRelatedDir + "/" + splitFileName;



                        // Start: Each item 核心代码段
                        if (targetRepoConfig.CheckDataHashTable.containsKey(splitFilePathName)) {
                            // The config fetches or checks the split first, so the file read below
                            // is expected to be current.
                            CheckOrCreateSplitFile(targetRepoConfig, splitFilePathName);
                        } else {
                            break;
                        }


                        String splitLocalFilePathName = splitFolderPathName + "/" + splitFileName;
                        File splitLocalFile = new File(splitLocalFilePathName);
                        // Stop merging at the first missing optional file.
                        if (!targetRepoConfig.IsMustHasSplitFile() && !splitLocalFile.exists()) {
                            break;
                        }
                        try (FileInputStream finLocalSplitFile = new FileInputStream(splitLocalFile)) {
                            StreamHelper.Write(finLocalSplitFile, foutLocalZipFile);
                        }
                        // End: Each item 核心代码段

                    }


                } catch (IOException e) {
                    throw new HotGoException_File(e);
                }




                HashFileHelper.HashStamp newLocalZipFileStamp = HashFileHelper.Self().GetMetaStamp(localZipFile, localZipFile, true);
                if (targetRepoConfig.IsMustHasSplitFile()) {
                    boolean bRecheckFailed = false;
                    if (newLocalZipFileStamp == null || !rec.md5.equals(newLocalZipFileStamp.md5)) {
                        bRecheckFailed = true;
                    }
                    if (bRecheckFailed) {
                        throw new HotGoException_Biz("不应该来到这里(CheckOrCreateZipOrPatchFile): " + rec.pathname
                                + ", strOldPatchFileHash: " + (localZipFileStamp == null? "null": localZipFileStamp.md5)
                                + ", strNewPatchFileHash: " + (newLocalZipFileStamp == null? "null": newLocalZipFileStamp.md5)
                                + ", rec.md5: " + rec.md5);
                    }
                }



                FsHelper.Delete(splitFolder);
            }

        } catch (IOException e) {
            throw new HotGoException_File(e);
        }
    }

    private void CheckOrCreateSplitFile(HotGoConfigAbstract targetRepoConfig, String splitFilePathName) {
        // The box shares a start time between callbacks. The first logs the split and records the
        // time. The second adds the elapsed time to the download total, so it depends on the first
        // having run. The third forwards retry counts to the listener.
        Box.B1<Long> lStartUtcTsmsBox = new Box.B1<>();

        targetRepoConfig.SyncCheckOrCreateSplitFile(splitFilePathName, new Do.V1<CheckHashItem>() {
            @Override
            public void Do(CheckHashItem rec) {
                LogTargetRec(targetRepoConfig, rec, 2);

                lStartUtcTsmsBox.content = DateHelper.getCurUtcMs();
            }
        }, new Do.V1<CheckHashItem>() {
            @Override
            public void Do(CheckHashItem splitNeedUpdate_rec) {
                IncTotalDownloadSpms(DateHelper.getCurUtcMs() - lStartUtcTsmsBox.content);
            }
        }, new Do.V1<Integer>() {
            @Override
            public void Do(Integer nLastRetryCount) {
                if (IsListenerExist()) {
                    listener.ReportUrlRetry(nLastRetryCount);
                }
            }
        });
    }



    // 单enter入口。
    public void CheckOrCreateData_InSingleMode_ByName(String strPatchName) {
        if (strPatchName.contains("/")) {
            throw new RuntimeException("子目录访问被拒绝。");
        }

        boolean bTargetToSa = IsNeedTargetToSa();
        CheckHashItem rec = (bTargetToSa? repoConfig_FromSa: repoConfig).CheckDataHashTable.get(strPatchName);
        if (rec != null) {

            if (bTargetToSa) {
                CheckOrCreatePayloadFile(repoConfig_FromSa, rec.pathname);
            } else {
                CheckOrCreatePayloadFile(repoConfig, rec.pathname);
            }

        } else {
            throw new RuntimeException("strPatchName not found: " + strPatchName);
        }
    }




    /**
     * Imports from the external-storage swap directory into the client data directory through the
     * helper; SyncSetUp calls this before loading the configs.
     */
    public boolean TryImportClientDataRepoDir() {
        File dstRepoDir = new File(this.Repo_GetClientDataRepoDir());

        File srcRepoDir = new File(this.Repo_GetClientDataRepoDir_OfSwap());

        return com.telvetro.abrepo.AbRepoResolverHelper.TryImportRepoDirRaw(srcRepoDir, dstRepoDir);
    }

    /**
     * Reverse of the import: copies the client data directory out to the swap directory and
     * returns the helper's result.
     */
    public boolean TryExportClientDataRepoDirMtor() {
        File dstRepoDir = new File(this.Repo_GetClientDataRepoDir_OfSwap());

        File srcRepoDir = new File(this.Repo_GetClientDataRepoDir());

        return com.telvetro.abrepo.AbRepoResolverHelper.TryExportRepoDirRaw(srcRepoDir, dstRepoDir);
    }
}
