/*
 * Loads the native BsDiff library when the class initializes and exposes its bspatch routine,
 * passing absolute file paths through unchanged.
 */
package com.demo.bsdiff;

import java.io.File;

public class BsDiffUtil {

    //我们只需要在静态代码块去实现加载动态库就可以了
    static {
        System.loadLibrary("BsDiff");
    }

    //老的apk的路径 oldApk   打补丁  newApk
    public static int PatchFile(File oldFile, File newFile, File patchFile) {
        return bspatch(oldFile.getAbsolutePath(), newFile.getAbsolutePath(), patchFile.getAbsolutePath());
    }

    private static native int bspatch(String oldApkPath, String newApkPath, String patchPath);

}
