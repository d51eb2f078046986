/*
 * Manages which Vulkan driver the app uses: auto, a bundled Turnip library, the system driver, or
 * a custom driver imported from a content URI. The choice lives in SharedPreferences.
 * importFromUri detects a raw ELF or a ZIP by its magic bytes and extracts ELF ".so" files into a
 * timestamped staging directory. It then picks one library, swaps staging into drivers/active and
 * records mode, directory, library and name. load reads these back and falls back to auto when the
 * chosen driver is gone; buildOptions and describeActive turn the resulting Config into picker
 * entries and a status string.
 */
package com.mivilin.recomp;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

final class VulkanDriverManager {
    /**
     * Mode values stored under PREF_MODE; load maps a custom or turnip mode whose driver is
     * missing back to MODE_AUTO.
     */
    static final String MODE_AUTO = "auto";
    static final String MODE_TURNIP = "turnip";
    static final String MODE_CUSTOM = "custom";
    static final String MODE_SYSTEM = "system";

    /**
     * Preference keys shared by load, setMode, removeCustomDriver and importFromUri.
     */
    private static final String PREF_MODE = "vk_driver_mode";
    private static final String PREF_DIR = "vk_driver_dir";
    private static final String PREF_LIB = "vk_driver_lib";
    private static final String PREF_NAME = "vk_driver_name";

    /**
     * Snapshot of the stored choice; load fills missing keys with empty strings, and an empty dir
     * or lib means no custom driver.
     */
    static final class Config {
        final String mode;
        final String dir;
        final String lib;
        final String name;

        Config(String mode, String dir, String lib, String name) {
            this.mode = mode;
            this.dir = dir;
            this.lib = lib;
            this.name = name;
        }
    }

    /**
     * Pairs a mode value with the localized label shown for it in a picker.
     */
    static final class Option {
        final String mode;
        final String label;

        Option(String mode, String label) {
            this.mode = mode;
            this.label = label;
        }
    }

    /**
     * Holds the staging and active driver directories; removeCustomDriver deletes the whole tree.
     */
    static File driversRoot(Context context) {
        return new File(context.getFilesDir(), "drivers");
    }

    /**
     * Scratch directory under the cache, created on each call if absent.
     */
    static File tempDir(Context context) {
        File dir = new File(context.getCacheDir(), "adrenotools_tmp");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    /**
     * A zero-length file counts as absent, so only a non-empty libvulkan_turnip.so in the native
     * library directory makes Turnip selectable.
     */
    static boolean hasBundledTurnip(Context context) {
        String nativeLibDir = context.getApplicationInfo().nativeLibraryDir;
        if (nativeLibDir == null || nativeLibDir.isEmpty()) return false;
        File lib = new File(nativeLibDir, "libvulkan_turnip.so");
        return lib.isFile() && lib.length() > 0L;
    }

    /**
     * Normalizes what it reads without writing it back. Example: mode "custom", dir "/x/active",
     * lib "libvulkan.so" whose file was deleted gives Config("auto", "", "", ""). A stored
     * "turnip" without the bundled library also becomes "auto".
     */
    static Config load(Context context, String prefsName) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String mode = prefs.getString(PREF_MODE, MODE_AUTO);
        String dir = prefs.getString(PREF_DIR, "");
        String lib = prefs.getString(PREF_LIB, "");
        String name = prefs.getString(PREF_NAME, "");

        if (!dir.isEmpty() && !lib.isEmpty()) {
            File libFile = new File(dir, lib);
            if (!libFile.isFile() || libFile.length() == 0L) {
                if (MODE_CUSTOM.equals(mode)) mode = MODE_AUTO;
                dir = "";
                lib = "";
                name = "";
            }
        } else if (MODE_CUSTOM.equals(mode)) {
            mode = MODE_AUTO;
        }

        if (MODE_TURNIP.equals(mode) && !hasBundledTurnip(context)) mode = MODE_AUTO;
        return new Config(mode, dir, lib, name);
    }

    /**
     * Checks only that the file exists, not its length as load does.
     */
    static boolean hasCustomDriver(Config cfg) {
        if (cfg == null || cfg.dir.isEmpty() || cfg.lib.isEmpty()) return false;
        File lib = new File(cfg.dir, cfg.lib);
        return lib.isFile();
    }

    /**
     * Stores the mode unchecked; load downgrades an unusable mode on the next read.
     */
    static void setMode(Context context, String prefsName, String mode) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_MODE, mode)
                .apply();
    }

    /**
     * Deletes every driver directory, staging ones included, then clears the stored paths; mode is
     * reset to auto only when it was custom, so turnip or system survive.
     */
    static void removeCustomDriver(Context context, String prefsName) {
        deleteRecursive(driversRoot(context));
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String mode = prefs.getString(PREF_MODE, MODE_AUTO);
        SharedPreferences.Editor editor = prefs.edit().remove(PREF_DIR).remove(PREF_LIB).remove(PREF_NAME);
        if (MODE_CUSTOM.equals(mode)) editor.putString(PREF_MODE, MODE_AUTO);
        editor.apply();
    }

    /**
     * Order is auto, turnip if bundled, system, then custom if its file exists; the custom label
     * shows the driver name, or the library file name when the name is empty.
     */
    static List<Option> buildOptions(Context context, Config cfg) {
        ArrayList<Option> options = new ArrayList<>();
        options.add(new Option(MODE_AUTO, context.getString(R.string.vk_mode_auto)));
        if (hasBundledTurnip(context)) {
            options.add(new Option(MODE_TURNIP, context.getString(R.string.vk_mode_turnip)));
        }
        options.add(new Option(MODE_SYSTEM, context.getString(R.string.vk_mode_system)));
        if (hasCustomDriver(cfg)) {
            String show = cfg.name.isEmpty() ? cfg.lib : cfg.name;
            options.add(new Option(MODE_CUSTOM, context.getString(R.string.vk_mode_custom, show)));
        }
        return options;
    }

    /**
     * Checked in priority order; custom with a missing file, turnip without the bundle, or an
     * unknown mode string all fall through to the auto description.
     */
    static String describeActive(Context context, Config cfg) {
        if (MODE_CUSTOM.equals(cfg.mode) && hasCustomDriver(cfg)) {
            String show = cfg.name.isEmpty() ? cfg.lib : cfg.name;
            String path = new File(cfg.dir, cfg.lib).getAbsolutePath();
            return "Custom (" + show + ") [" + path + "]";
        }
        if (MODE_TURNIP.equals(cfg.mode) && hasBundledTurnip(context)) {
            return "Bundled Turnip";
        }
        if (MODE_SYSTEM.equals(cfg.mode)) {
            return "System";
        }
        return hasBundledTurnip(context)
                ? "Auto (Adreno 6xx -> Turnip, else System)"
                : "Auto (System)";
    }

    /**
     * Returns the driver name it stores; on success the mode switches to custom.
     */
    static String importFromUri(Context context, String prefsName, Uri uri) throws Exception {
        String displayName = queryDisplayName(context, uri);
        if (displayName == null || displayName.isEmpty()) displayName = "driver";

        File stagingDir = new File(driversRoot(context), "staging_" + System.currentTimeMillis());
        File activeDir = new File(driversRoot(context), "active");

        deleteRecursive(stagingDir);
        if (!stagingDir.mkdirs()) throw new IOException("mkdir failed");

        String chosenLib;
        String driverName;
        try {
            boolean zip;
            boolean elf;
            // This first stream only sniffs four bytes; the URI is reopened for the copy because a
            // content stream cannot be rewound. "PK\3\4" is a ZIP local file header and 0x7F "ELF"
            // an ELF header.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException("openInputStream returned null");
                byte[] magic = new byte[4];
                int n = readFully(in, magic);
                if (n < 4) throw new IOException(context.getString(R.string.vk_err_invalid_driver));
                zip = magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4;
                elf = magic[0] == 0x7F && magic[1] == 'E' && magic[2] == 'L' && magic[3] == 'F';
            }

            // A raw library is named from the sanitized display name plus ".so" when missing, e.g.
            // "My Driver" becomes "My_Driver.so" and the driver name "My_Driver".
            if (elf) {
                String base = sanitizeFileName(displayName);
                if (!base.toLowerCase(Locale.ROOT).endsWith(".so")) base = base + ".so";
                File out = new File(stagingDir, base);
                try (InputStream in = context.getContentResolver().openInputStream(uri);
                     FileOutputStream fos = new FileOutputStream(out)) {
                    copyStream(in, fos);
                }
                //noinspection ResultOfMethodCallIgnored
                out.setReadable(true, false);
                //noinspection ResultOfMethodCallIgnored
                out.setExecutable(true, false);
                chosenLib = base;
                // The test is case-sensitive, so "LIB.SO" keeps ".SO" in the driver name.
                driverName = base.endsWith(".so") ? base.substring(0, base.length() - 3) : base;
            } else if (zip) {
                List<String> soNames = new ArrayList<>();
                String metaJson = null;
                String metaLibName = null;

                // Entries are flattened to their base names, so files with the same name in
                // different folders overwrite one another in staging; names containing ".." and
                // __MACOSX entries are skipped.
                try (InputStream in = context.getContentResolver().openInputStream(uri);
                     ZipInputStream zis = new ZipInputStream(new BufferedInputStream(in, 64 * 1024))) {
                    ZipEntry entry;
                    while ((entry = zis.getNextEntry()) != null) {
                        if (entry.isDirectory()) continue;
                        String raw = entry.getName().replace('\\', '/');
                        if (raw.contains("..") || raw.startsWith("__MACOSX/")) continue;
                        String base = raw.contains("/") ? raw.substring(raw.lastIndexOf('/') + 1) : raw;
                        if (base.isEmpty()) continue;

                        if (base.equalsIgnoreCase("meta.json")) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            copyStream(zis, baos);
                            // The raw meta.json text is parsed only after the archive has been
                            // fully read.
                            metaJson = new String(baos.toByteArray(), StandardCharsets.UTF_8);
                            continue;
                        }

                        // Each ".so" is written first, then kept only if its header checks out as
                        // ELF; otherwise the copy is deleted.
                        if (base.toLowerCase(Locale.ROOT).endsWith(".so")) {
                            File out = new File(stagingDir, base);
                            try (FileOutputStream fos = new FileOutputStream(out)) {
                                copyStream(zis, fos);
                            }
                            if (isElfFile(out)) {
                                //noinspection ResultOfMethodCallIgnored
                                out.setReadable(true, false);
                                //noinspection ResultOfMethodCallIgnored
                                out.setExecutable(true, false);
                                soNames.add(base);
                            } else {
                                //noinspection ResultOfMethodCallIgnored
                                out.delete();
                            }
                        }
                    }
                }

                // An archive without a usable library fails here, and the catch below removes the
                // staging directory.
                if (soNames.isEmpty()) {
                    throw new IOException(context.getString(R.string.vk_err_invalid_driver));
                }

                // A missing, blank or unparsable meta.json leaves both values null so the
                // fallbacks below apply.
                if (metaJson != null && !metaJson.trim().isEmpty()) {
                    try {
                        JSONObject json = new JSONObject(metaJson);
                        metaLibName = json.optString("libraryName", "").trim();
                        driverName = json.optString("name", "").trim();
                    } catch (Throwable ignored) {
                        metaLibName = null;
                        driverName = null;
                    }
                } else {
                    metaLibName = null;
                    driverName = null;
                }

                // libraryName is honoured only if it names an extracted ELF ".so". Otherwise the
                // first name containing "vulkan" is used, or else the first ELF ".so" in archive
                // order.
                if (metaLibName != null && !metaLibName.isEmpty() && soNames.contains(metaLibName)) {
                    chosenLib = metaLibName;
                } else {
                    // Example: with ["libadrenotools.so", "libvulkan_freedreno.so"] and no usable
                    // libraryName, the second is chosen.
                    chosenLib = soNames.get(0);
                    for (String s : soNames) {
                        if (s.toLowerCase(Locale.ROOT).contains("vulkan")) {
                            chosenLib = s;
                            break;
                        }
                    }
                }

                // Example: "turnip_v24.zip" gives the name "turnip_v24".
                if (driverName == null || driverName.isEmpty()) driverName = stripExt(displayName);
            } else {
                throw new IOException(context.getString(R.string.vk_err_invalid_driver));
            }

            // The old active directory goes first so the rename has a free target; preferences are
            // written only after the rename succeeds.
            deleteRecursive(activeDir);
            if (!stagingDir.renameTo(activeDir)) {
                throw new IOException("rename failed");
            }

            // apply() saves asynchronously; the stored dir is the absolute path of drivers/active.
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                    .edit()
                    .putString(PREF_MODE, MODE_CUSTOM)
                    .putString(PREF_DIR, activeDir.getAbsolutePath())
                    .putString(PREF_LIB, chosenLib)
                    .putString(PREF_NAME, driverName)
                    .apply();
            return driverName;
        } catch (Throwable t) {
            deleteRecursive(stagingDir);
            throw (t instanceof Exception) ? (Exception)t : new Exception(t);
        }
    }

    /**
     * Files shorter than 16 bytes, the size of the ELF identification block, are rejected before
     * the magic check; read errors also return false.
     */
    private static boolean isElfFile(File f) {
        if (!f.isFile()) return false;
        if (f.length() < 16) return false;
        byte[] magic = new byte[4];
        try (FileInputStream fis = new FileInputStream(f)) {
            int n = readFully(fis, magic);
            if (n != 4) return false;
            return magic[0] == 0x7F && magic[1] == 'E' && magic[2] == 'L' && magic[3] == 'F';
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Loops because read may return fewer bytes than asked; stops at end of stream and returns the
     * count, which can be below buf.length.
     */
    private static int readFully(InputStream in, byte[] buf) throws Exception {
        int total = 0;
        while (total < buf.length) {
            int r = in.read(buf, total, buf.length - total);
            if (r <= 0) break;
            total += r;
        }
        return total;
    }

    /**
     * Copies until read returns zero or -1; neither stream is closed here, since the callers' try
     * blocks own them.
     */
    private static void copyStream(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[64 * 1024];
        int r;
        while ((r = in.read(buf)) > 0) {
            out.write(buf, 0, r);
        }
    }

    /**
     * Prefers the provider's display name and swallows query errors; otherwise uses the part after
     * the last slash of the last path segment, or "" when there is none.
     */
    private static String queryDisplayName(Context context, Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0 && !c.isNull(idx)) return c.getString(idx);
            }
        } catch (Throwable ignored) {
        }
        String path = uri.getLastPathSegment();
        if (path == null) return "";
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * Each character outside letters, digits, dot, underscore and hyphen becomes one underscore,
     * so the length is kept; only empty input gets the default name.
     */
    private static String sanitizeFileName(String in) {
        String out = in.replaceAll("[^A-Za-z0-9._-]", "_");
        if (out.isEmpty()) out = "libvulkan_custom.so";
        return out;
    }

    /**
     * The dot must not be first, so ".hidden" stays whole while "a.b.zip" becomes "a.b".
     */
    private static String stripExt(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Children are removed before their directory because a non-empty directory cannot be deleted;
     * delete results are ignored.
     */
    private static void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) {
                for (File k : kids) deleteRecursive(k);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }
}
