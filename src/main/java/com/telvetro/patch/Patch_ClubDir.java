/*
 * Runs once for each storage type, internal files and then external files. It moves the old club
 * directory to the new path only when the old one exists and the new one does not.
 */
package com.telvetro.patch;

import android.util.Log;

import com.telvetro.jean.FsHelper;
import com.telvetro.support.ClubHelper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** 旧的 club 根目录为 {club根目录}_Internal, 若新目录尚不存在则将其移动到 {club根目录}
 * (内部 files 目录与外部 files 目录各处理一次) */
public class Patch_ClubDir {
    private static final String TAG = Patch_ClubDir.class.getSimpleName();

    public static void Do() {
        Log.d(TAG, "Patch_ClubDir.Do()");


        for (ClubHelper.Type type : Arrays.asList(ClubHelper.Type.INTERNAL_FILES, ClubHelper.Type.EXTERNAL_FILES)) {
            final String rootDir = ClubHelper.GetClubRootDir(type);

            // The single-pass loop lets break leave the block early. A failed move is only
            // printed, and the next type is still tried.
            do {

                final String oldClubRootDir = rootDir + "_Internal";
                File oldClubRootDirMd = new File(oldClubRootDir);
                File newClubRootDirMd = new File(rootDir);
                // An existing new directory is left untouched, so calling Do again after the move
                // does nothing.
                if (oldClubRootDirMd.exists() && !newClubRootDirMd.exists()) {
                    try {
                        Log.w(TAG, "MoveClubdir: " + oldClubRootDir + " -> " + rootDir);
                        FsHelper.Move(oldClubRootDirMd, newClubRootDirMd, false);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            } while (false);


        }




    }





}
