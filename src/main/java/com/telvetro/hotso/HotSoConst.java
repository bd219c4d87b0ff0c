/*
 * Constants shared by the HotSo resolver: the task name, storage type and file names, plus the
 * mount directory suffix, the sub directory and the '~' separator that marks path levels in flat
 * unmounted file names.
 */
package com.telvetro.hotso;

import com.telvetro.support.ClubHelper;

class HotSoConst {

    public static final ClubHelper.Type ClubType = ClubHelper.Type.INTERNAL_FILES;

    public static final String TaskName = "HotSo";

    public static final String AnyOsDllInfo_FileName = "any_os_dll.inf";

    public static final String So_ExtName = "so";

    public static final String So_LibIl2Cpp_FileName = "libil2cpp.so";
    public static final String So_LibMain_FileName = "libmain.so";
    public static final String So_LibUnity_FileName = "libunity.so";

    public static final String MNT_MntDirSuffix = "-mnt";

    public static final String MNT_SoSubDir = "lib";
    public final static char MNT_UnMountedSp = '~';

    /**
     * Passed unchanged to the base resolver constructor.
     */
    public static final float PRETTY_SHOW_VIRTUAL_SPEED_BYTE = 1.232896E06F;
}
