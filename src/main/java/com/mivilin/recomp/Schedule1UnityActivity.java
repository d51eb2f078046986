/*
 * Runs the Unity game activity and prepares the native runtime before Unity starts. onCreate reads
 * launch settings from intent extras and hands the Vulkan driver and multiplayer settings to
 * Schedule1Bridge. It then extracts any missing runtime files from the main OBB into the parent of
 * the data path and configures the runtime. Only after that does it call super.onCreate, so all
 * native setup comes before Unity's own startup. Controller key and motion events update a shared
 * button mask and axis fields, which are pushed whole to native code on each change. Pausing
 * flushes the JIT cache; destroying also shuts down multiplayer and ends the process.
 */
package com.mivilin.recomp;

import android.content.Context;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

/**
 * Unity activity: configures the native runtime from intent extras and forwards
 * gamepad input to it.
 */
public class Schedule1UnityActivity extends UnityPlayerActivity {

    private static final String TAG = "ScheduleI-Recomp";

    // The runtime files' names in the data dir; the launcher builds s1_dll and s1_data from them.
    static final String GAME_DATA_FOLDER = "Schedule I_Data";
    /**
     * Both names are resolved against the parent directory of the s1_data path during extraction.
     */
    static final String GAME_ASSEMBLY = "GameAssembly.dll";

    // Маска текущих кнопок геймпада.
    private int gpButtons = 0;

    // Состояние аналоговых триггеров (0..255) и стиков (-32768..32767),
    // читается из MotionEvent и пушится в рантайм.
    private int gpLT = 0;
    private int gpRT = 0;
    /**
     * Stick Y values are stored already inverted, so a positive value means up.
     */
    private int gpLX = 0;
    private int gpLY = 0;
    private int gpRX = 0;
    private int gpRY = 0;

    // Был ли hat (D-pad через оси) отклонён в предыдущем событии.
    private boolean gpHatActive = false;

    // Логируются только первые 8 нажатий, чтобы не спамить logcat
    private int gpKeyLogs = 0;

    /* ===== single-OBB runtime extraction =====
     *
     * Extracts missing runtime files from the OBB:
     *   schedule1_recomp/GameAssembly.dll                         -> GameAssembly.dll
     *   assets/bin/Data/Managed/Metadata/global-metadata.dat      -> Schedule I_Data/il2cpp_data/Metadata/
     *     (or assets/bin/Data/il2cpp_data/Metadata/global-metadata.dat)
     *   assets/bin/Data/StreamingAssets/*                         -> Schedule I_Data/StreamingAssets/
     *
     * Returns true when GameAssembly.dll and global-metadata.dat are present.
     */
    static boolean ensureRuntimeFilesFromObb(File obbFile, File dataDir) {
        // Returns false without touching the disk when the OBB is absent or no data dir is given.
        if (obbFile == null || !obbFile.exists() || dataDir == null) return false;
        File gameData     = new File(dataDir, GAME_DATA_FOLDER);
        File gameAssembly = new File(dataDir, GAME_ASSEMBLY);
        File metaDat      = new File(gameData, "il2cpp_data/Metadata/global-metadata.dat");
        File timeJson     = new File(gameData, "StreamingAssets/DefaultSave/Time.json");
        // Fast path for a later launch. Time.json is the only StreamingAssets file checked, so its
        // presence is taken to mean the whole tree was extracted.
        if (gameAssembly.exists() && gameAssembly.length() > 0
                && metaDat.exists() && metaDat.length() > 0
                && timeJson.exists() && timeJson.length() > 0) {
            return true;
        }

        // A single 64 KiB copy buffer is reused for every entry extracted below.
        byte[] buf = new byte[64 * 1024];
        // Each of the three parts is extracted only when its target is missing or empty. A partial
        // earlier run is therefore completed rather than redone.
        try (java.util.zip.ZipFile zf = new java.util.zip.ZipFile(obbFile)) {
            if (!gameAssembly.exists() || gameAssembly.length() == 0) {
                java.util.zip.ZipEntry e = zf.getEntry("schedule1_recomp/GameAssembly.dll");
                // A missing entry is skipped silently; the return check at the end reports the
                // failure.
                if (e != null) {
                    extractEntry(zf, e, gameAssembly, buf);
                    android.util.Log.i(TAG, "Extracted GameAssembly.dll ("
                            + gameAssembly.length() + " B) from OBB");
                }
            }
            if (!metaDat.exists() || metaDat.length() == 0) {
                java.util.zip.ZipEntry e =
                    zf.getEntry("assets/bin/Data/Managed/Metadata/global-metadata.dat");
                if (e == null) {
                    // Fallback: alternative il2cpp_data location inside the OBB.
                    e = zf.getEntry("assets/bin/Data/il2cpp_data/Metadata/global-metadata.dat");
                }
                if (e != null) {
                    extractEntry(zf, e, metaDat, buf);
                    android.util.Log.i(TAG, "Extracted global-metadata.dat ("
                            + metaDat.length() + " B) from OBB");
                }
            }
            if (!timeJson.exists() || timeJson.length() == 0) {
                // Extract the whole assets/bin/Data/StreamingAssets/ tree from the OBB,
                // skipping entries whose relative path contains "..".
                int extractionCount = 0;
                java.util.Enumeration<? extends java.util.zip.ZipEntry> ents =
                    zf.entries();
                while (ents.hasMoreElements()) {
                    java.util.zip.ZipEntry e = ents.nextElement();
                    String name = e.getName();
                    String prefix = "assets/bin/Data/StreamingAssets/";
                    if (name.startsWith(prefix) && !e.isDirectory()) {
                        String relative = name.substring(prefix.length());
                        // Skipping relative paths that contain ".." keeps every write under the
                        // StreamingAssets folder. An empty relative path would name the folder
                        // itself. Every other matching file is rewritten, even if it already
                        // exists.
                        if (relative.isEmpty() || relative.contains("..")) continue;
                        File target = new File(gameData, "StreamingAssets/" + relative);
                        extractEntry(zf, e, target, buf);
                        extractionCount++;
                    }
                }
                android.util.Log.i(TAG, "Extracted " + extractionCount
                        + " StreamingAssets files from OBB");
            }
            // Success depends only on the DLL and the metadata. An OBB with no StreamingAssets
            // entries still returns true.
            return gameAssembly.exists() && gameAssembly.length() > 0
                    && metaDat.exists() && metaDat.length() > 0;
        } catch (Throwable t) {
            android.util.Log.w(TAG, "Single-OBB runtime extraction failed: " + t);
            return false;
        }
    }

    /**
     * Copies the entry into a sibling .tmp file and then renames it over dest. An interrupted copy
     * leaves at most a .tmp file, never a truncated dest that the non-empty length checks would
     * accept. Throws IOException if the rename fails.
     */
    private static void extractEntry(java.util.zip.ZipFile zf,
                                     java.util.zip.ZipEntry e,
                                     File dest, byte[] buf) throws Exception {
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        File tmp = new File(parent, dest.getName() + ".tmp");
        try (java.io.InputStream in = zf.getInputStream(e);
             java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
            int r;
            while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
        }
        // The old file is deleted first because File.renameTo is not guaranteed to replace an
        // existing target.
        if (dest.exists()) dest.delete();
        if (!tmp.renameTo(dest)) throw new java.io.IOException("Failed to rename "
                + tmp + " -> " + dest);
    }

    /** main.1.<package>.obb in the OBB dir: the launcher's Steam import writes it, onCreate reads it. */
    static File obbFile(Context context) {
        // For a package named p, the result is getObbDir()/main.1.p.obb.
        return new File(context.getObbDir(), "main.1." + context.getPackageName() + ".obb");
    }

    /**
     * Extract missing runtime files (GameAssembly, global-metadata, StreamingAssets)
     * into the parent directory of dataPath from main.1.<package>.obb.
     */
    private void ensureRuntimeFilesExtracted(String dataPath) {
        // A null or empty path skips extraction; onCreate calls this only when both path extras
        // are present.
        if (dataPath == null || dataPath.isEmpty()) return;
        File obb = obbFile(this);
        // Example: a dataPath of .../files/Schedule I_Data gives a dataDir of .../files, so
        // GameAssembly.dll is written to .../files/GameAssembly.dll.
        File dataDir = new File(dataPath).getParentFile();
        if (dataDir != null) {
            // The result is ignored; nativeConfigure runs whether or not extraction succeeded.
            ensureRuntimeFilesFromObb(obb, dataDir);
        }
    }

    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        // Adds -force-vulkan once. Null gives "-force-vulkan", "-foo" gives "-foo -force-vulkan",
        // and arguments that already contain it come back unchanged.
        String args = cmdLine == null ? "" : cmdLine;
        if (!args.contains("-force-vulkan")) {
            args = args.isEmpty() ? "-force-vulkan" : args + " -force-vulkan";
        }
        return args;
    }

    /** Returns true for gamepad/joystick/D-pad event sources. */
    private static boolean isGamepadEvent(int source) {
        // Each test requires every bit of the source constant, since a device's source value
        // combines class bits and device bits.
        return ((source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
            || ((source & InputDevice.SOURCE_GAMEPAD)  == InputDevice.SOURCE_GAMEPAD)
            || ((source & InputDevice.SOURCE_DPAD)     == InputDevice.SOURCE_DPAD);
    }

    /** Clamp + convert a [-1..1] MotionEvent axis value to Int16 (-32768..32767). */
    private static int axisToShort(float v) {
        // Example: 0.5 gives round(16383.5) = 16384, and -1 gives -32767.
        if (v > 1f) v = 1f;
        else if (v < -1f) v = -1f;
        int r = Math.round(v * 32767f);
        return r > 32767 ? 32767 : (r < -32768 ? -32768 : r);
    }

    /** Clamp [0..1] MotionEvent axis to byte (0..255). */
    private static int triggerToByte(float v) {
        // Example: 0.5 gives round(127.5) = 128; values outside 0..1 become 0 or 255.
        if (v < 0f) v = 0f; else if (v > 1f) v = 1f;
        return Math.round(v * 255f);
    }

    /**
     * Sends the whole state every time, so native code receives full snapshots rather than
     * changes, and the latest push replaces the earlier ones.
     */
    private void pushGamepadState() {
        Schedule1Bridge.nativeUpdateGamepad(gpButtons, gpLT, gpRT, gpLX, gpLY, gpRX, gpRY);
    }

    /**
     * Пробежать по подключенным input-девайсам; на первом найденном игровом
     * контроллере залогировать его и запушить текущее состояние геймпада.
     *
     * Вызывается из onCreate.
     */
    private void detectInitialGamepad() {
        try {
            // Negative ids are skipped. Unlike isGamepadEvent, a device with only D-pad sources
            // does not count. Only the first match is logged, and the push sends the untouched
            // initial state.
            for (int id : InputDevice.getDeviceIds()) {
                if (id < 0) continue;
                InputDevice dev = InputDevice.getDevice(id);
                if (dev == null) continue;
                int src = dev.getSources();
                boolean isGamepad = (src & InputDevice.SOURCE_JOYSTICK)  == InputDevice.SOURCE_JOYSTICK
                                  || (src & InputDevice.SOURCE_GAMEPAD)  == InputDevice.SOURCE_GAMEPAD;
                if (isGamepad) {
                    android.util.Log.i(TAG,
                        "Detected Android gamepad at startup: id=" + id
                        + " name='" + dev.getName() + "'");
                    pushGamepadState();
                    return;
                }
            }
        } catch (Throwable t) {
            // The failure is only logged, so startup continues.
            android.util.Log.w(TAG, "detectInitialGamepad failed: " + t);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only controller sources are handled here. Other sources, and controller keys missing
        // from the switch, go to super.
        if (isGamepadEvent(event.getSource())) {
            int action = event.getAction();
            boolean pressed  = (action == KeyEvent.ACTION_DOWN);
            boolean released = (action == KeyEvent.ACTION_UP);
            if (pressed || released) {
                int keyCode = event.getKeyCode();
                int bit = 0;
                // Mask layout: bits 0-3 are D-pad up/down/left/right, bit 4 is Start, 5 is
                // Back/Select, 6-7 are stick clicks, and 8-9 are shoulders. 0x1000 to 0x8000 are
                // A, B, X and Y.
                switch (keyCode) {
                    // D-pad
                    case KeyEvent.KEYCODE_DPAD_UP:    bit = 1 << 0; break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:  bit = 1 << 1; break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:  bit = 1 << 2; break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT: bit = 1 << 3; break;
                    // Face buttons
                    case KeyEvent.KEYCODE_BUTTON_A:     bit = 0x1000; break;
                    case KeyEvent.KEYCODE_BUTTON_B:     bit = 0x2000; break;
                    case KeyEvent.KEYCODE_BUTTON_X:     bit = 0x4000; break;
                    case KeyEvent.KEYCODE_BUTTON_Y:     bit = 0x8000; break;
                    case KeyEvent.KEYCODE_BUTTON_START: bit = 1 << 4; break;
                    case KeyEvent.KEYCODE_BUTTON_L1:    bit = 1 << 8; break;
                    case KeyEvent.KEYCODE_BUTTON_R1:    bit = 1 << 9; break;
                    // Back / Select
                    case KeyEvent.KEYCODE_BACK:
                    // BACK from a controller source is treated as Select and consumed, so it never
                    // reaches super.
                    case KeyEvent.KEYCODE_BUTTON_SELECT: bit = 1 << 5; break;
                    // L3/R3
                    case KeyEvent.KEYCODE_BUTTON_THUMBL: bit = 1 << 6; break;
                    case KeyEvent.KEYCODE_BUTTON_THUMBR: bit = 1 << 7; break;
                    // L2/R2 as digital triggers
                    case KeyEvent.KEYCODE_BUTTON_L2:    gpLT = pressed ? 0xFF : 0; pushGamepadState(); return true;
                    case KeyEvent.KEYCODE_BUTTON_R2:    gpRT = pressed ? 0xFF : 0; pushGamepadState(); return true;
                    default: break;
                }
                if (bit != 0) {
                    // Auto-repeat events change nothing and push nothing, but are still consumed.
                    if (event.getRepeatCount() == 0) {
                        // Example: pressing A and then Up gives 0x1001; releasing A leaves 0x0001.
                        if (pressed) gpButtons |= bit;
                        else         gpButtons &= ~bit;
                        // Only the first 8 mask changes are logged for each activity instance.
                        if (gpKeyLogs < 8) {
                            gpKeyLogs++;
                            android.util.Log.i(TAG, "[gamepad] Java key kc=" + keyCode
                                    + " down=" + pressed + " btn=0x" + Integer.toHexString(gpButtons));
                        }
                        pushGamepadState();
                    }
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Only joystick MOVE events are read; other motion, such as touch, goes to super.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
            && event.getAction() == MotionEvent.ACTION_MOVE) {
            // Sticks: AXIS_X/Y (left) + AXIS_Z/RZ (right).
            float lx = event.getAxisValue(MotionEvent.AXIS_X);
            // Example: a raw AXIS_Y of -1 (stick pushed up) stores 32767 in gpLY.
            float ly = -event.getAxisValue(MotionEvent.AXIS_Y); // Android: up = -1, inverted here
            float rx = event.getAxisValue(MotionEvent.AXIS_Z);
            float ry = -event.getAxisValue(MotionEvent.AXIS_RZ);
            // Using the larger value of each pair covers devices that report triggers on BRAKE or
            // GAS.
            float lt = Math.max(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                                event.getAxisValue(MotionEvent.AXIS_BRAKE));
            float rt = Math.max(event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                                event.getAxisValue(MotionEvent.AXIS_GAS));

            // Android D-pad may come as HAT_X / HAT_Y (15/16)
            float hx = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            float hy = event.getAxisValue(MotionEvent.AXIS_HAT_Y);

            gpLX = axisToShort(lx);
            gpLY = axisToShort(ly);
            gpRX = axisToShort(rx);
            gpRY = axisToShort(ry);
            // These overwrite any full value set by an L2/R2 key event with the current axis
            // reading.
            gpLT = triggerToByte(lt);
            gpRT = triggerToByte(rt);

            // HAT (D-pad via axes): update the D-pad bits only while the hat is
            // offset or has just returned to center, so stick-only events don't
            // clear D-pad bits set by key events.
            boolean hatNow = (hx != 0f) || (hy != 0f);
            // Example: a hat pushed left gives hx = -1, sets bit 2 and marks gpHatActive. The next
            // centered event clears bits 0-3 once and resets the flag. Later stick-only events
            // then leave D-pad key bits untouched.
            if (hatNow || gpHatActive) {
                gpButtons &= ~((1<<0)|(1<<1)|(1<<2)|(1<<3));
                if (hy < -0.5f) gpButtons |= (1 << 0); // up
                if (hy >  0.5f) gpButtons |= (1 << 1); // down
                if (hx < -0.5f) gpButtons |= (1 << 2); // left
                if (hx >  0.5f) gpButtons |= (1 << 3); // right
                gpHatActive = hatNow;
            }
            // Pushes on every MOVE, even when no value changed.
            pushGamepadState();
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All extras are read before any native call. The relay and join ports default to 27060
        // and the lobby id to 0.
        String dllPath = getIntent().getStringExtra("s1_dll");
        String dataPath = getIntent().getStringExtra("s1_data");
        int mpMode = getIntent().getIntExtra("s1_mp_mode", Schedule1Bridge.MP_MODE_LAN);
        String playerName = getIntent().getStringExtra("s1_mp_name");
        String mpMaster = getIntent().getStringExtra("s1_mp_relay_host");
        int mpMasterPort = getIntent().getIntExtra("s1_mp_relay_port", 27060);
        String mpDirect = getIntent().getStringExtra("s1_mp_join_host");
        int mpDirectPort = getIntent().getIntExtra("s1_mp_join_port", 27060);
        long joinLobbyId = getIntent().getLongExtra("s1_mp_join_lobby", 0L);

        String vkMode = getIntent().getStringExtra("s1_vk_mode");
        String vkDir = getIntent().getStringExtra("s1_vk_dir");
        String vkLib = getIntent().getStringExtra("s1_vk_lib");
        String vkName = getIntent().getStringExtra("s1_vk_name");
        // The driver temp dir comes from VulkanDriverManager and is passed along with the driver
        // settings.
        String vkTmpDir = VulkanDriverManager.tempDir(this).getAbsolutePath();

        // Preload libunity.so before configuring the native runtime.
        try { System.loadLibrary("unity"); } catch (Throwable t) {
            // A failed preload is only logged, and startup continues.
            android.util.Log.w(TAG, "Preload libunity failed: " + t);
        }

        try {
            // Missing driver extras become "auto" mode and empty strings. A failure here or in
            // either summary call is logged without stopping startup.
            Schedule1Bridge.nativeConfigureVulkanDriver(
                vkMode != null ? vkMode : "auto",
                vkDir != null ? vkDir : "",
                vkLib != null ? vkLib : "",
                vkName != null ? vkName : "",
                vkTmpDir);
            android.util.Log.i(TAG, Schedule1Bridge.nativeGetVulkanDriverSummary()
                + " | GPU: " + Schedule1Bridge.nativeGetGpuSummary());
        } catch (Throwable t) {
            android.util.Log.w(TAG, "nativeConfigureVulkanDriver failed: " + t);
        }

        // This call is not wrapped in a try, so a native failure aborts onCreate. A missing name
        // defaults to "Player" and missing hosts to empty strings.
        Schedule1Bridge.nativeConfigureMultiplayer(
            mpMode,
            playerName != null ? playerName : "Player",
            mpMaster != null ? mpMaster : "",
            mpMasterPort,
            mpDirect != null ? mpDirect : "",
            mpDirectPort,
            joinLobbyId);

        // Without both path extras, this activity neither extracts files nor configures the
        // runtime.
        if (dllPath != null && dataPath != null) {
            // Extract missing runtime files from main.1.<pkg>.obb.
            // No-op if they already exist from a previous launch.
            ensureRuntimeFilesExtracted(dataPath);
            Schedule1Bridge.nativeConfigure(dllPath, dataPath);
        }

        detectInitialGamepad();

        // super.onCreate runs last, so Unity starts only after the driver, multiplayer, runtime
        // and initial gamepad state are set.
        super.onCreate(savedInstanceState);
        // Keeps the display on while the game window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        // Flush the JIT cache before going to the background.
        try { Schedule1Bridge.nativeFlushJitCache(); }
        catch (Throwable t) { android.util.Log.w(TAG, "nativeFlushJitCache onPause failed: " + t); }
        // The flush happens before super.onPause; a failure is logged and pausing continues.
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // flush + multiplayer shutdown.
        try {
            // The flush runs first; if it throws, the multiplayer shutdown is skipped.
            Schedule1Bridge.nativeFlushJitCache();
            Schedule1Bridge.nativeShutdownMultiplayer();
        } catch (Throwable t) {
            android.util.Log.w(TAG, "cleanup onDestroy failed: " + t);
        }
        // System.exit then ends the process, so native library state is discarded and the next
        // launch loads it fresh.
        super.onDestroy();
        // Terminate the process.
        System.exit(0);
    }
}
