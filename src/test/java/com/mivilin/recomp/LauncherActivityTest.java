package com.mivilin.recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

    /** Every text on the screen, one view a line. */
    static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
        }
    }

    static TextView find(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) fail("no view shows " + text + " in\n" + screen(activity));
        return (TextView) view;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void press(Activity activity, int label) {
        find(activity, activity.getString(label)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work done off the main thread to show text on the screen. */
    static void waitForText(Activity activity, String text) throws InterruptedException {
        for (int i = 0; i < 1000 && !screen(activity).contains(text); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen(activity), screen(activity).contains(text));
    }

    private EditText fieldAfter(int label) {
        ViewGroup column = (ViewGroup) find(launcher, launcher.getString(label)).getParent();
        return (EditText) column.getChildAt(column.indexOfChild(find(launcher, launcher.getString(label))) + 1);
    }

    private Intent played(int button) {
        press(launcher, button);
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** The start of an ELF file: long enough to pass the driver import's ELF check. */
    static final String ELF = "\u007FELF\u0002\u0001\u0001\0\0\0\0\0\0\0\0\0\u0003";

    static File elf(File dir, String name) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), ELF.getBytes("ISO-8859-1"));
        return file;
    }

    private void importDriver(File file) throws Exception {
        press(launcher, R.string.vk_btn_import);
        ShadowActivity.IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void playStartsTheGameWithItsExtras() {
        fieldAfter(R.string.mp_label_name).setText("Ann");
        Intent game = played(R.string.btn_play);
        File data = context.getExternalFilesDir(null);
        assertEquals(Schedule1UnityActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(new File(data, "GameAssembly.dll").getAbsolutePath(), game.getStringExtra("s1_dll"));
        assertEquals(new File(data, "Schedule I_Data").getAbsolutePath(), game.getStringExtra("s1_data"));
        assertEquals("auto", game.getStringExtra("s1_vk_mode"));
        assertEquals("", game.getStringExtra("s1_vk_lib"));
        assertEquals(Schedule1Bridge.MP_MODE_LAN, game.getIntExtra("s1_mp_mode", -1));
        assertEquals("Ann", game.getStringExtra("s1_mp_name"));
        assertFalse(game.hasExtra("s1_mp_join_host") || game.hasExtra("s1_mp_relay_host"));

        fieldAfter(R.string.mp_label_addr_lan).setText("peer.test:4000");
        game = played(R.string.mp_btn_direct_join);
        assertEquals("peer.test", game.getStringExtra("s1_mp_join_host"));
        assertEquals(4000, game.getIntExtra("s1_mp_join_port", 0));

        press(launcher, R.string.mp_mode_relay);
        fieldAfter(R.string.mp_label_addr_relay).setText("relay.test");
        game = played(R.string.btn_play);
        assertEquals(Schedule1Bridge.MP_MODE_RELAY, game.getIntExtra("s1_mp_mode", -1));
        assertEquals("relay.test", game.getStringExtra("s1_mp_relay_host"));
        assertEquals(27060, game.getIntExtra("s1_mp_relay_port", 0));
    }

    @Test
    public void directJoinNeedsAHostAndRelayNeedsAServer() {
        assertNull(played(R.string.mp_btn_direct_join));
        assertTrue(screen(launcher).contains(launcher.getString(R.string.mp_need_host_ip)));

        press(launcher, R.string.mp_mode_relay);
        assertEquals(launcher.getString(R.string.mp_hint_addr_relay),
                fieldAfter(R.string.mp_label_addr_relay).getHint().toString());
        assertNull(played(R.string.btn_play));
        assertTrue(screen(launcher).contains(launcher.getString(R.string.mp_need_server)));
    }

    @Test
    public void importedSoIsListedChosenAndNamed() throws Exception {
        importDriver(elf(Files.createTempDirectory("pick").toFile(), "libvulkan_test.so"));
        waitForText(launcher, "Driver imported: libvulkan_test");

        assertTrue(((Checkable) find(launcher, "Custom: libvulkan_test")).isChecked());
        assertTrue(screen(launcher), screen(launcher).contains("Custom (libvulkan_test)"));
        Intent game = played(R.string.btn_play);
        assertEquals("custom", game.getStringExtra("s1_vk_mode"));
        assertEquals("libvulkan_test.so", game.getStringExtra("s1_vk_lib"));

        press(launcher, R.string.vk_btn_remove);
        assertTrue(screen(launcher).contains(launcher.getString(R.string.vk_status_removed)));
        assertFalse(screen(launcher).contains("Custom: "));
        assertEquals("auto", VulkanDriverManager.load(context, LauncherActivity.PREFS).mode);
    }

    @Test
    public void importedZipUsesItsMetaJson() throws Exception {
        File dir = Files.createTempDirectory("pick").toFile();
        File zip = new File(dir, "drivers.zip");
        Schedule1UnityActivityTest.zip(zip, "lib/libvulkan_a.so", ELF, "lib/libmain.so", ELF,
                "meta.json", "{\"libraryName\": \"libmain.so\", \"name\": \"Main Driver\"}");
        importDriver(zip);
        waitForText(launcher, "Driver imported: Main Driver");
        assertEquals("libmain.so", played(R.string.btn_play).getStringExtra("s1_vk_lib"));
    }

    @Test
    public void importOfAnotherFileShowsTheErrorAndKeepsNothing() throws Exception {
        File notes = new File(Files.createTempDirectory("pick").toFile(), "notes.txt");
        Files.write(notes.toPath(), "plain text".getBytes("UTF-8"));
        importDriver(notes);
        waitForText(launcher, launcher.getString(R.string.vk_err_import_failed,
                launcher.getString(R.string.vk_err_invalid_driver)));
        assertFalse(new File(VulkanDriverManager.driversRoot(context), "active").exists());
        assertEquals("auto", VulkanDriverManager.load(context, LauncherActivity.PREFS).mode);
    }

    @Test
    public void choosingAModeStoresIt() {
        press(launcher, R.string.vk_mode_system);
        assertEquals("system", VulkanDriverManager.load(context, LauncherActivity.PREFS).mode);
        assertTrue(screen(launcher).contains("System\n"));
    }

    @Test
    public void selfTestShowsTheNativeRuntimeReport() throws Exception {
        press(launcher, R.string.btn_selftest);
        waitForText(launcher, launcher.getString(R.string.selftest_header) + "\n");
        String screen = screen(launcher);
        assertTrue(screen, screen.contains(Schedule1Bridge.nativeGetBuildInfo()));
        assertTrue(screen, screen.contains("Boot self-test failed: missing "
                + new File(context.getExternalFilesDir(null), "GameAssembly.dll").getAbsolutePath()));
        assertTrue(screen, screen.contains(Schedule1Bridge.nativeGetMultiplayerStatus()));
    }

    private File steamFolder(boolean withAssembly) throws Exception {
        Schedule1UnityActivityTest.mountStorage();
        File steam = new File(context.getExternalFilesDir(null), "steam");
        File data = new File(steam, "Schedule I_Data");
        new File(data, "il2cpp_data/Metadata").mkdirs();
        new File(data, "StreamingAssets/DefaultSave").mkdirs();
        if (withAssembly) Files.write(new File(steam, "GameAssembly.dll").toPath(), "dll".getBytes("UTF-8"));
        Files.write(new File(data, "il2cpp_data/Metadata/global-metadata.dat").toPath(), "meta".getBytes("UTF-8"));
        Files.write(new File(data, "StreamingAssets/DefaultSave/Time.json").toPath(), "{}".getBytes("UTF-8"));
        return steam;
    }

    @Test
    public void steamFolderBecomesTheObbThatPlayExtracts() throws Exception {
        steamFolder(true);
        press(launcher, R.string.btn_import_folder);
        waitForText(launcher, launcher.getString(R.string.progress_import_steam_done));
        assertTrue(new File(context.getObbDir(), "main.1.com.mivilin.recomp.obb").isFile());

        Robolectric.buildActivity(Schedule1UnityActivity.class, played(R.string.btn_play)).setup();
        File dataDir = context.getExternalFilesDir(null);
        assertEquals("dll", Schedule1UnityActivityTest.read(new File(dataDir, "GameAssembly.dll")));
        assertEquals("meta", Schedule1UnityActivityTest.read(
                new File(dataDir, "Schedule I_Data/il2cpp_data/Metadata/global-metadata.dat")));
        assertEquals("{}", Schedule1UnityActivityTest.read(
                new File(dataDir, "Schedule I_Data/StreamingAssets/DefaultSave/Time.json")));
        assertTrue(Schedule1UnityActivityTest.nativeLog().contains("nativeConfigure dll="));
    }

    @Test
    public void steamImportWithoutTheFolderOrTheAssemblyShowsWhy() throws Exception {
        press(launcher, R.string.btn_import_folder);
        File steam = new File(context.getExternalFilesDir(null), "steam");
        assertTrue(screen(launcher).contains(
                launcher.getString(R.string.progress_import_folder_missing, steam.getAbsolutePath())));

        steamFolder(false);
        press(launcher, R.string.btn_import_folder);
        waitForText(launcher, launcher.getString(R.string.progress_import_error));
        assertFalse(new File(context.getObbDir(), "main.1.com.mivilin.recomp.obb").exists());
    }
}
