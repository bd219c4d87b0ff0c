package com.telvetro.cupinfohelper;

public class CupInfoHelper {
    public static final String CUP_ARCH_ID_ARM_32 = "armeabi-v7a";
    public static final String CUP_ARCH_ID_ARM_64 = "arm64-v8a";
    public static final String CUP_ARCH_ID_X86_32 = "x86";
    public static final String CUP_ARCH_ID_X86_64 = "x86_64";


    private static String _CupArchId = null;

    /**
     * @return The architecture of the CPU.
     */
    public static String GetCupArchId() {
        //! 使用缓存
        if (_CupArchId == null) {
            //! 从本地库中获取
            _CupArchId = getCupArchId_FromJNI();
        }
        return _CupArchId;
    }

    static {
        System.loadLibrary("cupinfo");
    }

    /**
     * "Return the architecture of the CPU."
     * <p>
     * This is a native function.
     *
     * @return String
     */
    private static native String getCupArchId_FromJNI();
}
