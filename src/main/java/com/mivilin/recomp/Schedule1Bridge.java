/*
 * Declares the JNI entry points into the native il2cpp library, which the static initializer loads
 * when the class is first used. Configuration calls pass in paths, the Vulkan driver choice and
 * multiplayer settings. Summary, build and status calls return strings. nativeUpdateGamepad
 * receives the full controller state each time input changes.
 */
package com.mivilin.recomp;

public final class Schedule1Bridge {

    /**
     * Mode codes for the first argument of nativeConfigureMultiplayer; the activity uses LAN when
     * the intent carries no mode.
     */
    public static final int MP_MODE_OFFLINE = 0;
    public static final int MP_MODE_LAN = 1;
    public static final int MP_MODE_RELAY = 2;

    static {
        System.loadLibrary("il2cpp");
    }

    /**
     * The class cannot be instantiated; every member is static.
     */
    private Schedule1Bridge() {}

    public static native void nativeConfigure(String dllPath, String dataPath);
    public static native void nativeConfigureVulkanDriver(
        String mode, String customDir, String libName, String entryName, String tempDir);
    public static native String nativeGetVulkanDriverSummary();
    public static native boolean nativeIsLazyJit();
    public static native String nativeGetBuildInfo();
    public static native String nativeRunBootSelfTest(String dataPath, String gameAssemblyPath);
    public static native void nativeFlushJitCache();
    /**
     * The activity passes a joinLobbyId of 0 when no lobby extra is set.
     */
    public static native void nativeConfigureMultiplayer(
        int mode, String playerName, String masterHost, int masterPort, String directHost, int directPort, long joinLobbyId);
    public static native String nativeGetMultiplayerStatus();
    public static native void nativeShutdownMultiplayer();
    public static native String nativeGetGpuSummary();
    public static native void nativeUpdateGamepad(int buttons, int leftTrigger, int rightTrigger,
                                                  int leftStickX, int leftStickY,
                                                  int rightStickX, int rightStickY);
}
