/*
 * Builds repository paths and moves repository directories on disk. Remote and client-data paths
 * share one layout, root/repoId/repo/android. The root is the injected web or CDN URL, the fixed
 * AbRepo directory, or the club root directory plus the injected domain id. The two Try methods
 * either move a swap directory into an empty working slot or copy the working directory out to an
 * empty swap slot. They return false rather than overwrite an existing target.
 */
package com.telvetro.abrepo;

import android.util.Log;

import com.telvetro.jean.FsHelper;
import com.telvetro.jean.StringHelper;
import com.telvetro.support.ClubHelper;

import java.io.File;
import java.io.IOException;

public class AbRepoResolverHelper {

    private static final String TAG = AbRepoResolverHelper.class.getSimpleName();

    /**
     * Chooses the root by source, then appends the common layout; e.g. ReadFromStreamingAssets
     * with repo "r1" yields "AbRepo/r1/repo/android".
     */
    public static String GetRemoteRepoUrl(AbRepoRemoteType abRepoRemoteType, String repo_id, IAbRepoInjection injection) {
        String strRemoteRootUrl = "";
        switch (abRepoRemoteType) {
            case ReadFromWeb: {
                strRemoteRootUrl = injection.getWebUrl();
                break;
            }
            case ReadFromCdn: {
                strRemoteRootUrl = injection.getCdnUrl();
                break;
            }
            case ReadFromStreamingAssets: {
                strRemoteRootUrl = AbRepoConst.SUB_ROOT_DIR;
                break;
            }
            default: {
                throw new RuntimeException("未知的类型");
            }
        }
        return GetRepoFullPath(strRemoteRootUrl, repo_id);
    }

    public static String GetClientDataRepoDir(ClubHelper.Type type, String repo_id, IAbRepoInjection injection) {
        String strRoot = ClubHelper.GetClubRootDir(type) + "/" + injection.getLowSdkDomainId();
        return GetRepoFullPath(strRoot, repo_id);
    }

    /**
     * When StringHelper.IsNullOrEmpty reports the root as empty, the root and its slash are
     * dropped, so repo "r1" yields "r1/repo/android".
     */
    private static String GetRepoFullPath(String strRoot, String repoId) {
        String ret = "";

        ret += StringHelper.IsNullOrEmpty(strRoot) ? "" : strRoot + "/";
        ret += repoId + "/";
        ret += AbRepoConst.RepoDir + "/";
        ret += AbRepoConst.Os;

        return ret;
    }

    /**
     * Returns true only after the move succeeds; a missing source, an existing target or an
     * IOException all return false, the last after printing the stack trace.
     */
    public static boolean TryImportRepoDirRaw(File swapRepoDir, File workingRepoDir) {
        if (false == swapRepoDir.exists()) {
            Log.i(TAG, "TryImportRepoDirRaw Skipped, Not Existed swapRepoDir: " + swapRepoDir);
            return false;
        }

        if (true == workingRepoDir.exists()) {
            Log.i(TAG, "TryImportRepoDirRaw Skipped, Existed workingRepoDir: " + workingRepoDir);
            return false;
        }

        Log.w(TAG, "TryImportRepoDirRaw: " + swapRepoDir + " -> " + workingRepoDir);
        try {
            FsHelper.Move(swapRepoDir, workingRepoDir, false);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Mirrors TryImportRepoDirRaw but copies, so the working directory stays in place; the same
     * false cases apply.
     */
    public static boolean TryExportRepoDirRaw(File workingRepoDir, File swapRepoDir) {
        if (false == workingRepoDir.exists()) {
            Log.i(TAG, "TryExportRepoDirRaw Skipped, Not Existed workingRepoDir: " + workingRepoDir);
            return false;
        }

        if (true == swapRepoDir.exists()) {
            Log.i(TAG, "TryExportRepoDirRaw Skipped, Existed swapRepoDir: " + swapRepoDir);
            return false;
        }

        Log.w(TAG, "TryExportRepoDirRaw: " + swapRepoDir + " -> " + workingRepoDir);
        try {
            FsHelper.Copy(workingRepoDir, swapRepoDir, false);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
