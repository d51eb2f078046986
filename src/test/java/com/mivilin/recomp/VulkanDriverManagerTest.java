/*
 * Checks how VulkanDriverManager imports custom Vulkan drivers and how load() reports the driver
 * in use through the mode, dir and lib fields of Config. Each test imports through importFromUri
 * with a file Uri made in a fresh temp directory, then reads the result back with load(). The
 * import and the load share the application context and the launcher's preference name, so they
 * see the same stored state.
 */
package com.mivilin.recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VulkanDriverManagerTest {

    private static final String PREFS = LauncherActivity.PREFS;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes an ELF-headed file under the given name, so the Uri's last path segment is that name.
     */
    private Uri file(String name) throws Exception {
        return Uri.fromFile(LauncherActivityTest.elf(Files.createTempDirectory("pick").toFile(), name));
    }

    /**
     * The arguments alternate entry name and entry text; the archive is always named pack.zip,
     * which is why the import reports the name pack.
     */
    private Uri zip(String... namesAndTexts) throws Exception {
        File zip = new File(Files.createTempDirectory("pick").toFile(), "pack.zip");
        Schedule1UnityActivityTest.zip(zip, namesAndTexts);
        return Uri.fromFile(zip);
    }

    @Test
    public void loadFallsBackToAutoWithoutAUsableDriver() throws Exception {
        VulkanDriverManager.importFromUri(context, PREFS, file("libvulkan_x.so"));
        VulkanDriverManager.Config cfg = VulkanDriverManager.load(context, PREFS);
        assertEquals("custom", cfg.mode);

        // A zero-length file at the active driver's path is enough for load() to fall back to
        // auto, and once the file is gone, lib is also cleared to an empty string.
        File lib = new File(cfg.dir, cfg.lib);
        new FileOutputStream(lib).close();
        assertEquals("auto", VulkanDriverManager.load(context, PREFS).mode);
        assertTrue(lib.delete());
        cfg = VulkanDriverManager.load(context, PREFS);
        assertEquals("auto", cfg.mode);
        assertEquals("", cfg.lib);

        // With no usable custom driver, a turnip request still loads as auto.
        VulkanDriverManager.setMode(context, PREFS, "turnip");
        assertEquals("auto", VulkanDriverManager.load(context, PREFS).mode);
    }

    @Test
    public void zipImportRules() throws Exception {
        String elf = LauncherActivityTest.ELF;
        // Of the six entries, only libfirst.so and libvulkan_real.so are kept: the __MACOSX entry,
        // the ../ path and the non-ELF file are dropped. Because meta.json names a library the zip
        // lacks, the active driver is libvulkan_real.so and not libfirst.so, which comes first.
        String name = VulkanDriverManager.importFromUri(context, PREFS, zip(
                "__MACOSX/libvulkan_mac.so", elf,
                "../libvulkan_up.so", elf,
                "a/libfake_vulkan.so", "not an ELF file at all",
                "libfirst.so", elf,
                "b/libvulkan_real.so", elf,
                "meta.json", "{\"libraryName\": \"libmissing.so\"}"));
        VulkanDriverManager.Config cfg = VulkanDriverManager.load(context, PREFS);
        assertEquals("pack", name);
        assertEquals("libvulkan_real.so", cfg.lib);
        String[] kept = new File(cfg.dir).list();
        Arrays.sort(kept);
        assertEquals(Arrays.asList("libfirst.so", "libvulkan_real.so"), Arrays.asList(kept));

        // A real ELF is placed where ../../outside.so would reach, so the assertion shows that a
        // traversing libraryName is ignored and not just unresolvable.
        LauncherActivityTest.elf(context.getFilesDir(), "outside.so");
        VulkanDriverManager.importFromUri(context, PREFS, zip(
                "libvulkan_real.so", elf, "meta.json", "{\"libraryName\": \"../../outside.so\"}"));
        assertEquals("libvulkan_real.so", VulkanDriverManager.load(context, PREFS).lib);
    }

    @Test
    public void failedImportKeepsTheActiveDriver() throws Exception {
        VulkanDriverManager.importFromUri(context, PREFS, file("libvulkan_x.so"));
        try {
            VulkanDriverManager.importFromUri(context, PREFS, zip("libvulkan_y.so", "no ELF here, too short"));
            fail("a zip without an ELF .so was imported");
        } catch (Exception expected) {
            assertEquals(context.getString(R.string.vk_err_invalid_driver), expected.getMessage());
        }
        VulkanDriverManager.Config cfg = VulkanDriverManager.load(context, PREFS);
        assertEquals("custom", cfg.mode);
        assertEquals("libvulkan_x.so", cfg.lib);
        // Only the active directory remains, so the failed import left no partial copy behind.
        assertEquals(Arrays.asList("active"), Arrays.asList(VulkanDriverManager.driversRoot(context).list()));
    }
}
