package com.mivilin.recomp;

/**
 * JNI-обёртка над нативным конвертером Steam -> OBB (библиотека {@code s1repack}).
 */
public final class Schedule1Repacker {

    /**
     * Колбэк прогресса из нативного конвертера.
     */
    public interface ProgressCallback {
        void onProgress(int phase, int current, int total, String detail);
    }

    static {
        // Runs on first use of this class. A load failure makes class initialization fail before
        // any conversion can start.
        System.loadLibrary("s1repack");
    }

    private Schedule1Repacker() {}

    /**
     * Конвертирует Steam-установку в OBB.
     */
    public static native String nativeConvertSteamDir(String scheduleIDir,
                                                      String il2cppBundleDir,
                                                      String workDir,
                                                      ProgressCallback progress);
}
