/*
 * Exercises Schedule1UnityActivity under Robolectric by reading back what it hands to the native
 * runtime: native calls show up as log messages under the "il2cpp" tag, and nativeLog joins them
 * so tests can search them, split them or match the last lines. The tests cover how intent extras
 * become Vulkan, multiplayer and game-path configuration, the defaults when extras are missing,
 * and OBB extraction. They also cover the engine command line, gamepad key and axis mapping, and
 * the pause and destroy sequence. The static helpers zip, read and mountStorage are shared with
 * LauncherActivityTest for building driver archives and Steam folders.
 */
package com.mivilin.recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Schedule1UnityActivityTest {

    /**
     * The Robolectric application, used to resolve the same external-files and temp paths that the
     * activity uses.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** What the native runtime stand-in was given, one call a line. */
    static String nativeLog() {
        // One message per line, each ending in a newline; the endsWith checks in the lifecycle
        // test rely on that trailing newline.
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("il2cpp")) sb.append(item.msg).append('\n');
        return sb.toString();
    }

    /** Robolectric's device has no storage volume, and so no OBB dir, until one is mounted. */
    static void mountStorage() throws Exception {
        // LauncherActivityTest calls this before a Steam import, because the OBB path needs a
        // storage volume.
        ShadowEnvironment.addExternalDir(Files.createTempDirectory("storage").toString());
    }

    /**
     * Takes alternating entry names and UTF-8 texts, so the argument count must be even; with an
     * odd count the loop reads past the end and throws. The parent dir is created first, so
     * callers can point into new folders.
     */
    static void zip(File file, String... namesAndTexts) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * setup drives the activity through create, start and resume, so the native configure calls
     * are already logged when it returns.
     */
    private ActivityController<Schedule1UnityActivity> start(Intent intent) {
        return Robolectric.buildActivity(Schedule1UnityActivity.class, intent).setup();
    }

    private Intent intent() {
        return new Intent(context, Schedule1UnityActivity.class);
    }

    @Test
    public void startHandsExtrasToTheNativeRuntime() {
        File data = new File(context.getExternalFilesDir(null), "Schedule I_Data");
        // Every extra is set, including the join lobby that LauncherActivity never sends, so each
        // field of the multiplayer line can be checked.
        Schedule1UnityActivity activity = start(intent()
                .putExtra("s1_dll", "/game/GameAssembly.dll").putExtra("s1_data", data.getPath())
                .putExtra("s1_vk_mode", "custom").putExtra("s1_vk_dir", "/drivers/active")
                .putExtra("s1_vk_lib", "libvulkan_x.so").putExtra("s1_vk_name", "X")
                .putExtra("s1_mp_mode", Schedule1Bridge.MP_MODE_RELAY).putExtra("s1_mp_name", "Ann")
                .putExtra("s1_mp_relay_host", "relay.local").putExtra("s1_mp_relay_port", 4000)
                .putExtra("s1_mp_join_host", "host.test").putExtra("s1_mp_join_port", 5000)
                .putExtra("s1_mp_join_lobby", 77L)).get();

        String log = nativeLog();
        assertTrue(log, log.contains("nativeConfigureVulkanDriver mode=custom dir=/drivers/active"
                + " lib=libvulkan_x.so name=X tmp=" + VulkanDriverManager.tempDir(context).getAbsolutePath()));
        // mode=2 is the int value of MP_MODE_RELAY as passed here; host and port are joined as
        // host:port for both relay and join.
        assertTrue(log, log.contains(
                "nativeConfigureMultiplayer mode=2 name=Ann relay=relay.local:4000 join=host.test:5000 lobby=77"));
        assertTrue(log, log.contains("nativeConfigure dll=/game/GameAssembly.dll data=" + data.getPath()));
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void startWithoutExtrasUsesDefaultsAndSkipsConfigure() {
        start(intent());
        String log = nativeLog();
        assertTrue(log, log.contains("nativeConfigureVulkanDriver mode=auto dir= lib= name= tmp="));
        // With no extras, the multiplayer defaults are mode 1, the name Player, empty hosts and
        // port 27060, the same port LauncherActivity falls back to. Without s1_dll, the
        // nativeConfigure call is skipped altogether.
        assertTrue(log, log.contains("nativeConfigureMultiplayer mode=1 name=Player relay=:27060 join=:27060 lobby=0"));
        assertFalse(log, log.contains("nativeConfigure dll="));
    }

    @Test
    public void obbExtractionRules() throws Exception {
        File dir = Files.createTempDirectory("obb").toFile();
        File data = new File(dir, "Schedule I_Data");
        File obb = new File(dir, "main.obb");
        // The OBB mixes a GameAssembly entry, data files under assets/bin/Data, and an entry whose
        // path climbs out of StreamingAssets with "..".
        zip(obb, "schedule1_recomp/GameAssembly.dll", "new dll",
                "assets/bin/Data/il2cpp_data/Metadata/global-metadata.dat", "meta from il2cpp_data",
                "assets/bin/Data/StreamingAssets/aa/Android/catalog.json", "catalog",
                "assets/bin/Data/StreamingAssets/../escaped.txt", "x");
        // An assembly already on disk must win over the one in the OBB, as the next check shows.
        Files.write(new File(dir, "GameAssembly.dll").toPath(), "old dll".getBytes(StandardCharsets.UTF_8));

        assertTrue(Schedule1UnityActivity.ensureRuntimeFilesFromObb(obb, dir));
        assertEquals("old dll", read(new File(dir, "GameAssembly.dll")));
        assertEquals("meta from il2cpp_data", read(new File(data, "il2cpp_data/Metadata/global-metadata.dat")));
        assertEquals("catalog", read(new File(data, "StreamingAssets/aa/Android/catalog.json")));
        // The ".." entry resolves to Schedule I_Data/escaped.txt, and nothing may be written
        // there.
        assertFalse(new File(data, "escaped.txt").exists());

        File empty = Files.createTempDirectory("obb").toFile();
        File noAssembly = new File(empty, "main.obb");
        zip(noAssembly, "assets/bin/Data/Managed/Metadata/global-metadata.dat", "meta");
        // This OBB has no GameAssembly entry and the folder has no dll, and extraction returns
        // false.
        assertFalse(Schedule1UnityActivity.ensureRuntimeFilesFromObb(noAssembly, empty));
    }

    @Test
    public void engineCommandLineGetsForceVulkanOnce() {
        // -force-vulkan is appended to an existing command line, left alone when it is already
        // present, and used on its own when there is no "unity" extra.
        assertEquals("-a -force-vulkan",
                start(intent().putExtra("unity", "-a")).get().getIntent().getStringExtra("unity"));
        assertEquals("-force-vulkan -b",
                start(intent().putExtra("unity", "-force-vulkan -b")).get().getIntent().getStringExtra("unity"));
        assertEquals("-force-vulkan", start(intent()).get().getIntent().getStringExtra("unity"));
    }

    private static KeyEvent key(int action, int code, int repeat, int source) {
        // The arguments are down time, event time, action, key code, repeat count, meta state,
        // device id 1, scan code, flags and the input source under test.
        return new KeyEvent(0, 0, action, code, repeat, 0, 1, 0, 0, source);
    }

    private static String lastGamepadPush() {
        // Walks the log backwards to find the latest gamepad push; an empty string means none was
        // sent.
        String[] lines = nativeLog().split("\n");
        for (int i = lines.length - 1; i >= 0; i--) {
            if (lines[i].startsWith("nativeUpdateGamepad")) return lines[i];
        }
        return "";
    }

    @Test
    public void gamepadKeysSetTheirBits() {
        Schedule1UnityActivity activity = start(intent()).get();
        // Each pair is a key code and the single button bit it must set when pressed alone.
        int[][] keys = {
            {KeyEvent.KEYCODE_DPAD_UP, 0x1}, {KeyEvent.KEYCODE_DPAD_RIGHT, 0x8},
            {KeyEvent.KEYCODE_BUTTON_START, 0x10}, {KeyEvent.KEYCODE_BACK, 0x20},
            {KeyEvent.KEYCODE_BUTTON_THUMBR, 0x80}, {KeyEvent.KEYCODE_BUTTON_L1, 0x100},
            {KeyEvent.KEYCODE_BUTTON_R1, 0x200}, {KeyEvent.KEYCODE_BUTTON_A, 0x1000},
            {KeyEvent.KEYCODE_BUTTON_Y, 0x8000},
        };
        for (int[] k : keys) {
            assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, k[0], 0, InputDevice.SOURCE_GAMEPAD)));
            // The trailing space in the prefix stops a wrong mask that merely starts with the same
            // digits, such as 0x10 against 0x1, from passing. Integer.toHexString prints 0x1000 as
            // "1000", with no padding.
            assertTrue(lastGamepadPush(), lastGamepadPush().startsWith(
                    "nativeUpdateGamepad buttons=0x" + Integer.toHexString(k[1]) + " "));
            activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, k[0], 0, InputDevice.SOURCE_GAMEPAD));
            assertTrue(lastGamepadPush().startsWith("nativeUpdateGamepad buttons=0x0 "));
        }

        // An auto-repeat is consumed but leaves the state.
        int pushes = nativeLog().split("nativeUpdateGamepad").length;
        // Pushes are counted by splitting the log on the call name, so an unchanged count shows
        // that the repeat sent nothing.
        assertTrue(activity.dispatchKeyEvent(
                key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 1, InputDevice.SOURCE_GAMEPAD)));
        assertEquals(pushes, nativeLog().split("nativeUpdateGamepad").length);

        // L2 and R2 arrive as keys yet set the triggers to a full 255 instead of a button bit, and
        // R2 counts even when it comes from a joystick source.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2, 0, InputDevice.SOURCE_GAMEPAD));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R2, 0, InputDevice.SOURCE_JOYSTICK));
        assertTrue(lastGamepadPush(), lastGamepadPush().startsWith("nativeUpdateGamepad buttons=0x0 lt=255 rt=255 "));

        // A keyboard shares the button class bit but is not a gamepad.
        pushes = nativeLog().split("nativeUpdateGamepad").length;
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, InputDevice.SOURCE_KEYBOARD));
        assertEquals(pushes, nativeLog().split("nativeUpdateGamepad").length);
    }

    /**
     * The arguments are pairs of axis id and value, with the id carried as a float and cast back;
     * the event has a single pointer and a joystick source.
     */
    private static MotionEvent joystick(float... axisValues) {
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        props.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        for (int i = 0; i < axisValues.length; i += 2) coords.setAxisValue((int) axisValues[i], axisValues[i + 1]);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {props}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1f, 1f, 1, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void gamepadSticksTriggersAndHat() {
        Schedule1UnityActivity activity = start(intent()).get();
        assertTrue(activity.dispatchGenericMotionEvent(joystick(
                MotionEvent.AXIS_X, 0.5f, MotionEvent.AXIS_Y, -1f, MotionEvent.AXIS_Z, -2f, MotionEvent.AXIS_RZ, 0.25f,
                MotionEvent.AXIS_LTRIGGER, 0.2f, MotionEvent.AXIS_BRAKE, 0.6f,
                MotionEvent.AXIS_RTRIGGER, 1f, MotionEvent.AXIS_GAS, 0f,
                MotionEvent.AXIS_HAT_X, -1f, MotionEvent.AXIS_HAT_Y, -1f)));
        // lx is 0.5 of 32767, which is 16383.5, expected as 16384. Y and RZ come out negated: -1
        // gives 32767 and 0.25 gives -8192. Z at -2 is held at -1, giving -32767. lt=153 matches
        // the 0.6 brake (0.6 × 255) rather than the 0.2 trigger, and rt=255 matches the full
        // trigger rather than the gas at 0. Hat left and up give 0x4 | 0x1 = 0x5.
        assertEquals("nativeUpdateGamepad buttons=0x5 lt=153 rt=255 lx=16384 ly=32767 rx=-32767 ry=-8192",
                lastGamepadPush());

        activity.dispatchGenericMotionEvent(joystick(MotionEvent.AXIS_HAT_Y, 1f));
        // Hat down on its own maps to 0x2 and clears the earlier left and up bits.
        assertTrue(lastGamepadPush(), lastGamepadPush().startsWith("nativeUpdateGamepad buttons=0x2 "));
        activity.dispatchGenericMotionEvent(joystick());
        // An event with no axes set reads every axis as zero, so the whole gamepad state resets.
        assertEquals("nativeUpdateGamepad buttons=0x0 lt=0 rt=0 lx=0 ly=0 rx=0 ry=0", lastGamepadPush());
    }

    /** Turns the activity's System.exit into an exception that the test can catch. */
    @SuppressWarnings("removal")
    private static final class ExitTrap extends SecurityManager {
        /**
         * Allowing every permission lets the manager be installed and the rest of the test run
         * unaffected; only exit is blocked.
         */
        @Override public void checkPermission(java.security.Permission perm) {}
        @Override public void checkExit(int status) {
            // The status goes into the message, so the test can check that it was 0.
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void pauseFlushesAndDestroyShutsDownAndExits() {
        ActivityController<Schedule1UnityActivity> controller = start(intent());
        controller.pause();
        // Pausing must flush the JIT cache as its last native call.
        assertTrue(nativeLog().endsWith("nativeFlushJitCache\n"));

        String exit = null;
        // Installed only around stop and destroy and always removed in finally, so later tests run
        // without it.
        System.setSecurityManager(new ExitTrap());
        try {
            controller.stop().destroy();
        } catch (Throwable t) {
            // The SecurityException may arrive wrapped by the lifecycle calls, so the whole cause
            // chain is searched.
            for (Throwable c = t; c != null; c = c.getCause()) {
                if (c instanceof SecurityException) exit = c.getMessage();
            }
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals("exit 0", exit);
        // Shutdown must be the last native call and must come right after a flush.
        assertTrue(nativeLog(), nativeLog().endsWith("nativeFlushJitCache\nnativeShutdownMultiplayer\n"));
    }
}
