/*
 * Builds the launcher screen in code as one vertical column inside a ScrollView, then turns taps
 * into work: driver import and removal go through VulkanDriverManager under the PREFS preferences.
 * Self-test and the Steam conversion run on a background thread through inBackground. Play and
 * Direct join gather the stored driver config and the multiplayer fields into extras for
 * Schedule1UnityActivity. The column's child order is the order of the text, button and addView
 * calls in onCreate, so each label sits directly above the field it names. Every background result
 * lands in the shared status view and redraws the driver list.
 */
package com.mivilin.recomp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;

/**
 * The program's start: Vulkan driver choice and import, multiplayer settings, self-test, and
 * Play, which starts Schedule1UnityActivity with the extras it reads.
 */
public class LauncherActivity extends Activity {

    // Preferences that VulkanDriverManager keeps the driver choice in.
    static final String PREFS = "launcher";

    /**
     * Request code that onActivityResult matches to tell the document picker's reply apart from
     * any other result.
     */
    private static final int REQUEST_DRIVER = 1;
    /**
     * Port that putAddress uses when the typed address carries no valid port, so "relay.test"
     * becomes relay.test on 27060.
     */
    private static final int DEFAULT_PORT = 27060;
    /**
     * Progress texts for the Steam conversion, indexed by phase minus one: the converter counts
     * phases from 1, so phase 3 shows convert_phase_3 formatted with current, total and detail.
     */
    private static final int[] CONVERT_PHASES = {R.string.convert_phase_1, R.string.convert_phase_2,
            R.string.convert_phase_3, R.string.convert_phase_4, R.string.convert_phase_5};

    private LinearLayout column;
    private TextView status;
    private RadioGroup vkOptions;
    private TextView vkActive;
    private RadioGroup mpModes;
    private EditText nameField;
    private TextView addrLabel;
    private EditText addrField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);

        text(getString(R.string.launcher_title)).setTextSize(22);
        // The subtitle reflects whether the native runtime reports lazy JIT or ahead-of-time mode.
        text(getString(Schedule1Bridge.nativeIsLazyJit()
                ? R.string.launcher_subtitle_lazy : R.string.launcher_subtitle_aot));
        status = text("");

        // Vulkan driver.
        text(getString(R.string.vk_section_title));
        // Left empty here; showDrivers fills it from the stored config and runs again after each
        // import or removal.
        vkOptions = new RadioGroup(this);
        column.addView(vkOptions);
        vkActive = text("");
        button(R.string.vk_btn_import, v -> {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            try {
                // The picker's reply arrives in onActivityResult; on a device with no document
                // picker the status says so instead of the tap crashing.
                startActivityForResult(pick, REQUEST_DRIVER);
            } catch (ActivityNotFoundException e) {
                status.setText(R.string.progress_picker_unavailable);
            }
        });
        button(R.string.vk_btn_remove, v -> {
            VulkanDriverManager.removeCustomDriver(this, PREFS);
            status.setText(R.string.vk_status_removed);
            showDrivers();
        });
        showDrivers();

        // Multiplayer.
        text(getString(R.string.section_multiplayer));
        text(getString(R.string.mp_label_mode));
        mpModes = new RadioGroup(this);
        column.addView(mpModes);
        // modes and labels are parallel arrays, and each radio carries its mode as a boxed Integer
        // tag that mpMode casts back. LAN is checked at build time, so mpMode finds a checked
        // radio from the start.
        int[] modes = {Schedule1Bridge.MP_MODE_OFFLINE, Schedule1Bridge.MP_MODE_LAN, Schedule1Bridge.MP_MODE_RELAY};
        int[] labels = {R.string.mp_mode_offline, R.string.mp_mode_lan, R.string.mp_mode_relay};
        for (int i = 0; i < modes.length; i++) {
            RadioButton radio = new RadioButton(this);
            radio.setText(labels[i]);
            radio.setTag(modes[i]);
            mpModes.addView(radio);
            if (modes[i] == Schedule1Bridge.MP_MODE_LAN) mpModes.check(radio.getId());
        }
        text(getString(R.string.mp_label_name));
        nameField = new EditText(this);
        column.addView(nameField);
        addrLabel = text("");
        addrField = new EditText(this);
        column.addView(addrField);
        // Runs once before the listener is attached, so the address label and hint start in their
        // LAN form.
        showAddressMode();
        mpModes.setOnCheckedChangeListener((group, id) -> showAddressMode());
        button(R.string.mp_btn_direct_join, v -> play(true));

        // Play, self-test and the Steam folder import.
        button(R.string.btn_play, v -> play(false));
        button(R.string.btn_selftest, v -> {
            status.setText(R.string.selftest_running);
            // The whole report is built off the main thread, because the native self-test checks
            // the game files on disk; inBackground then shows it as one status text.
            inBackground(() -> getString(R.string.selftest_header)
                    + "\n" + Schedule1Bridge.nativeGetBuildInfo()
                    + "\n" + Schedule1Bridge.nativeRunBootSelfTest(
                            gameFile(Schedule1UnityActivity.GAME_DATA_FOLDER).getAbsolutePath(),
                            gameFile(Schedule1UnityActivity.GAME_ASSEMBLY).getAbsolutePath())
                    + "\n" + Schedule1Bridge.nativeGetMultiplayerStatus());
        });
        button(R.string.btn_import_folder, v -> importSteamFolder());
    }

    /** Converts the Steam install copied to <data dir>/steam into the OBB that the game reads. */
    private void importSteamFolder() {
        File steam = gameFile("steam");
        if (!steam.isDirectory()) {
            status.setText(getString(R.string.progress_import_folder_missing, steam.getAbsolutePath()));
            return;
        }
        // Scratch space for the converter, kept under the cache dir; the mkdirs result is ignored
        // because a dir that already exists is fine.
        File work = new File(getCacheDir(), "steam_convert");
        //noinspection ResultOfMethodCallIgnored
        work.mkdirs();
        inBackground(() -> {
            // The converter calls back from the background thread, so each progress update is
            // posted to the UI thread before it touches status. A null return means the conversion
            // failed.
            String obb = Schedule1Repacker.nativeConvertSteamDir(steam.getAbsolutePath(),
                    getApplicationInfo().nativeLibraryDir, work.getAbsolutePath(),
                    (phase, current, total, detail) -> runOnUiThread(() -> status.setText(
                            getString(CONVERT_PHASES[phase - 1], current, total, detail))));
            if (obb == null) return getString(R.string.progress_import_error);
            try {
                // Moving over an existing OBB replaces any earlier import; a failed move reports
                // the same error as a failed conversion.
                Files.move(new File(obb).toPath(), Schedule1UnityActivity.obbFile(this).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                return getString(R.string.progress_import_steam_done);
            } catch (IOException e) {
                return getString(R.string.progress_import_error);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled picker and a reply that has no URI.
        if (requestCode != REQUEST_DRIVER || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        inBackground(() -> {
            try {
                // Any exception from the import becomes the error status with its message.
                // inBackground redraws the driver list in either case, so a newly imported driver
                // shows up checked.
                return getString(R.string.vk_status_imported, VulkanDriverManager.importFromUri(this, PREFS, uri));
            } catch (Exception e) {
                return getString(R.string.vk_err_import_failed, e.getMessage());
            }
        });
    }

    private TextView text(CharSequence s) {
        TextView view = new TextView(this);
        view.setText(s);
        column.addView(view);
        return view;
    }

    private void button(int label, View.OnClickListener onClick) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(onClick);
        column.addView(button);
    }

    /** Runs work off the main thread, then shows its message and redraws the driver options. */
    private void inBackground(Supplier<String> work) {
        // Starts a new thread for each call. The message is shown on the UI thread, and
        // showDrivers then reloads the stored config, since the work may have changed it.
        new Thread(() -> {
            String message = work.get();
            runOnUiThread(() -> {
                status.setText(message);
                showDrivers();
            });
        }).start();
    }

    private void showDrivers() {
        VulkanDriverManager.Config cfg = VulkanDriverManager.load(this, PREFS);
        // The listener is detached while the list is rebuilt; otherwise the check() call that
        // restores the stored mode would call setMode again. It is reattached at the end.
        vkOptions.setOnCheckedChangeListener(null);
        vkOptions.removeAllViews();
        for (VulkanDriverManager.Option option : VulkanDriverManager.buildOptions(this, cfg)) {
            RadioButton radio = new RadioButton(this);
            radio.setText(option.label);
            radio.setTag(option.mode);
            vkOptions.addView(radio);
            if (option.mode.equals(cfg.mode)) vkOptions.check(radio.getId());
        }
        vkActive.setText(VulkanDriverManager.describeActive(this, cfg));
        vkOptions.setOnCheckedChangeListener((group, id) -> {
            // The tag is the option's mode string. The description is read back from the stored
            // config, so it shows what was actually saved.
            VulkanDriverManager.setMode(this, PREFS, (String) group.findViewById(id).getTag());
            vkActive.setText(VulkanDriverManager.describeActive(this, VulkanDriverManager.load(this, PREFS)));
        });
    }

    private int mpMode() {
        // Reads the boxed tag set in onCreate; it needs one radio to be checked, which the initial
        // LAN check provides.
        return (Integer) mpModes.findViewById(mpModes.getCheckedRadioButtonId()).getTag();
    }

    private void showAddressMode() {
        // Only relay changes the wording; offline and LAN both use the LAN label and hint.
        boolean relay = mpMode() == Schedule1Bridge.MP_MODE_RELAY;
        addrLabel.setText(relay ? R.string.mp_label_addr_relay : R.string.mp_label_addr_lan);
        addrField.setHint(relay ? R.string.mp_hint_addr_relay : R.string.mp_hint_addr_lan);
    }

    private File gameFile(String name) {
        // Game files live in the app's external files dir, which the native self-test and
        // Schedule1UnityActivity both receive as absolute paths.
        return new File(getExternalFilesDir(null), name);
    }

    private void play(boolean directJoin) {
        int mode = mpMode();
        String address = addrField.getText().toString().trim();
        // An address is needed for Direct join or for any relay play; plain Play in LAN or offline
        // mode starts without one. Direct join with an empty field shows mp_need_host_ip even in
        // relay mode.
        if (address.isEmpty() && (directJoin || mode == Schedule1Bridge.MP_MODE_RELAY)) {
            status.setText(directJoin ? R.string.mp_need_host_ip : R.string.mp_need_server);
            return;
        }
        VulkanDriverManager.Config vk = VulkanDriverManager.load(this, PREFS);
        Intent game = new Intent(this, Schedule1UnityActivity.class)
                .putExtra("s1_dll", gameFile(Schedule1UnityActivity.GAME_ASSEMBLY).getAbsolutePath())
                .putExtra("s1_data", gameFile(Schedule1UnityActivity.GAME_DATA_FOLDER).getAbsolutePath())
                .putExtra("s1_vk_mode", vk.mode)
                .putExtra("s1_vk_dir", vk.dir)
                .putExtra("s1_vk_lib", vk.lib)
                .putExtra("s1_vk_name", vk.name)
                .putExtra("s1_mp_mode", mode);
        String name = nameField.getText().toString().trim();
        // A blank name adds no extra, so the game falls back to its default name.
        if (!name.isEmpty()) game.putExtra("s1_mp_name", name);
        // In relay mode, Direct join puts the same address into both the relay extras and the join
        // extras.
        if (mode == Schedule1Bridge.MP_MODE_RELAY) putAddress(game, "s1_mp_relay_", address);
        if (directJoin) putAddress(game, "s1_mp_join_", address);
        startActivity(game);
    }

    /** "host" or "host:port" into the extras prefix + "host" and prefix + "port". */
    private static void putAddress(Intent game, String prefix, String address) {
        // The last colon splits off the port, so "peer.test:4000" gives host peer.test and port
        // 4000. colon > 0 keeps ":4000" whole as the host, and a suffix that is not one to five
        // digits, as in "host:abc", leaves the full text as the host with DEFAULT_PORT.
        int colon = address.lastIndexOf(':');
        boolean hasPort = colon > 0 && address.substring(colon + 1).matches("\\d{1,5}");
        game.putExtra(prefix + "host", hasPort ? address.substring(0, colon) : address)
                .putExtra(prefix + "port", hasPort ? Integer.parseInt(address.substring(colon + 1)) : DEFAULT_PORT);
    }
}
