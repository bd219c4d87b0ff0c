/*
 * Moves native library files between a repo directory and a mount directory. Unmounted files have
 * flat names in which '~' marks a path level. Mounting replaces each '~' with '/' under
 * GetMntDir(), so lib~X~libfoo.so lands at <mnt>/lib/X/libfoo.so. That is the same path
 * GetSoFilePathName_InMnt_ByShortFileName builds for "foo" when the CPU arch id is X. MountAll and
 * UnMountAll walk the list from the inherited SelectCheckHashList_OfFilterOkPayload_InRepoConfig.
 * IsCheckHashFilter overrides the base filter hook and rejects .so entries whose arch piece
 * differs from the current arch. The single instance is held in _Self and set by New.
 */
package com.telvetro.hotso;

import com.telvetro.abrepo.IAbRepoInjection;
import com.telvetro.cupinfohelper.CupInfoHelper;
import com.telvetro.hotgo.CheckHashItem;
import com.telvetro.hotgo.HotGoException_File;
import com.telvetro.hotgo.HotGoResolverAbstract;
import com.telvetro.jean.FileHelper;
import com.telvetro.jean.FsHelper;
import com.telvetro.jean.RegexHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class HotSoResolver extends HotGoResolverAbstract {

    final private static String TAG = HotSoResolver.class.getSimpleName();

    // region singleton

    public static HotSoResolver _Self = null;

    public static HotSoResolver Self() {
        // Null until New has been called; each later New call replaces the previous instance.
        return _Self;
    }

    public static void New(
            IAbRepoInjection iAbRepoInjection
            , IListener iListener
    ) {
        _Self = new HotSoResolver(
                iAbRepoInjection
                , iListener);
    }

    // endregion singleton

    private HotSoResolver(
            IAbRepoInjection abRepoInjection
            , IListener listener
    ) {
        super(
                HotSoConst.TaskName
                , HotSoConst.ClubType
                , abRepoInjection
                , listener
                , HotSoConst.PRETTY_SHOW_VIRTUAL_SPEED_BYTE);
    }

    private static String MakeSoLongFileName(String shortNameWoExt) {
        // For example, "foo" becomes "libfoo.so".
        return "lib" + shortNameWoExt + "." + HotSoConst.So_ExtName;
    }

    // region MNT

    // region source

    public String GetSoDir_InMnt() {
        // Result is <mnt>/lib/<arch id>, with the arch id read from CupInfoHelper at call time.
        return this.GetMntDir()
                        + '/' + HotSoConst.MNT_SoSubDir
                        + '/' + CupInfoHelper.GetCupArchId();
    }

    public String GetSoFilePathName_InMnt_ByShortFileName(String shortNameWoExt) {
        return this.GetSoDir_InMnt()
                        + '/' + MakeSoLongFileName(shortNameWoExt);
    }

    // endregion source

    // region dll info

    public String GetDllInfoJsonSrc_InMnt() {
        // The info file name contains no '~', so it resolves directly under GetMntDir().
        String path_inMnt =
                this.GetFilePathName_OfMounted_InMnt_ByUnMountedFileName(
                        HotSoConst.AnyOsDllInfo_FileName);

        File file = new File(path_inMnt);
        try {
            return FileHelper.ReadAllText_Utf8(file);
        }
        catch (IOException e) {
            // I/O failures surface as HotGoException_File, with the original exception as the
            // cause.
            throw new HotGoException_File(e);
        }
    }

    // endregion dll info

    // endregion

    // region IAbstract

    @Override
    protected boolean IsCheckHashFilter(CheckHashItem checkHashItem) {
        File file = new File(checkHashItem.pathname);
        String fileName = file.getName();

        // '~' is escaped so that split treats it as a literal separator.
        String sp = RegexHelper.Escape(String.valueOf(HotSoConst.MNT_UnMountedSp));
        String cupArchId = CupInfoHelper.GetCupArchId();

        // Only .so names are checked; every other file is kept.
        if (fileName.endsWith("." + HotSoConst.So_ExtName)) {
            String[] spPieces = fileName.split(sp);
            if (spPieces.length >= 2) {
                // The arch piece is second to last. For example, lib~X~libfoo.so splits into lib,
                // X and libfoo.so, and is kept only when the current arch id equals X. A .so name
                // with no '~' gives one piece and is kept.
                String archInfo = spPieces[spPieces.length - 2];
                if (cupArchId.equals(archInfo)) {
                    return true;
                }
                else {
                    return false;
                }
            }
        }

        return true;
    }

    // endregion IAbstract

    // region repo

    private String GetFilePathName_OfUnMounted_InRepo_ByUnMountedFileName(
            String unMountedFileName
    ) {
        return this.Repo_GetClientDataRepoDir()
                        + '/' + unMountedFileName;
    }

    // endregion repo

    // region mnt

    /**
     * The client data related directory with the mount suffix.
     */
    public String GetMntDir() {
        return this.Repo_GetClientDataRelatedDir(HotSoConst.MNT_MntDirSuffix);
    }

    // region single file

    /**
     * Maps an unmounted file name to its path in the mount directory,
     * turning each unmounted separator into a directory separator.
     *
     * @param unMountedFileName
     */
    private String GetFilePathName_OfMounted_InMnt_ByUnMountedFileName(String unMountedFileName) {
        // Every '~' becomes '/', so lib~X~libfoo.so maps to lib/X/libfoo.so.
        String mountedFileName =
                unMountedFileName.replace(
                        HotSoConst.MNT_UnMountedSp
                        , '/');

        return this.GetMntDir()
                        + '/' + mountedFileName;
    }

    // endregion single file

    public void MountAll() {
        List<CheckHashItem> checkHashItemList =
                this.SelectCheckHashList_OfFilterOkPayload_InRepoConfig();

        // Stops at the first failed move with HotGoException_File; files moved before the failure
        // stay in the mount directory.
        for (CheckHashItem checkHashItemTmp : checkHashItemList) {
            String fileName_tmp = checkHashItemTmp.pathname;

            File file_mounted_inMnt =
                    new File(
                            this.GetFilePathName_OfMounted_InMnt_ByUnMountedFileName(fileName_tmp));

            File file_unMounted_InRepo =
                    new File(
                            this.GetFilePathName_OfUnMounted_InRepo_ByUnMountedFileName(fileName_tmp));

            try {
                FsHelper.Move(file_unMounted_InRepo, file_mounted_inMnt, true);
            }
            catch (IOException e) {
                throw new HotGoException_File(e);
            }
        }
    }

    public void UnMountAll() {
        List<CheckHashItem> checkHashItemList =
                this.SelectCheckHashList_OfFilterOkPayload_InRepoConfig();

        for (CheckHashItem checkHashItemTmp : checkHashItemList) {
            String fileName_tmp = checkHashItemTmp.pathname;

            File file_mounted_inMnt =
                    new File(
                            this.GetFilePathName_OfMounted_InMnt_ByUnMountedFileName(fileName_tmp));
            File file_unMounted_inRepo =
                    new File(
                            this.GetFilePathName_OfUnMounted_InRepo_ByUnMountedFileName(fileName_tmp));

            // Moves a file back only when the mounted file exists and the repo copy does not, so
            // entries already unmounted or never mounted are skipped.
            if (
                    file_mounted_inMnt.exists()
                            && false == file_unMounted_inRepo.exists()
                    ) {
                try {
                    FsHelper.Move(file_mounted_inMnt, file_unMounted_inRepo, false);
                }
                catch (IOException e) {
                    // Unlike MountAll, failures here are wrapped in a plain RuntimeException.
                    throw new RuntimeException(e);
                }
            }
            else {
                continue;
            }
        }
    }

    // endregion mnt
}
