package com.mivilin.recomp;

/**
 * Идентификаторы ресурсов приложения.
 */
public final class R {

    public static final class id {
        public static final int unitySurfaceView = 0x7f030000;
    }

    public static final class color {
        public static final int staticSplashScreenBackgroundColor = 0x7f010000;
    }

    /**
     * Строки UI лаунчера.
     */
    public static final class string {
        public static final int app_name                       = 0x7f050000;
        public static final int launcher_title                 = 0x7f05001d;
        public static final int launcher_subtitle_aot          = 0x7f05001b;
        public static final int launcher_subtitle_lazy         = 0x7f05001c;
        public static final int section_status                 = 0x7f05003e;
        public static final int section_multiplayer            = 0x7f05003d;
        public static final int state_ready                    = 0x7f050043;
        public static final int state_missing_obb              = 0x7f050041;
        public static final int state_missing_runtime          = 0x7f050042;
        public static final int value_missing                  = 0x7f050048;
        public static final int value_load_error               = 0x7f050047;
        public static final int value_auto_extract             = 0x7f050044;
        public static final int value_size_kb                  = 0x7f050049;
        public static final int value_size_mb                  = 0x7f05004a;
        public static final int value_cache_empty              = 0x7f050045;
        public static final int value_cache_stats              = 0x7f050046;
        public static final int label_game_assembly            = 0x7f050011;
        public static final int label_metadata                 = 0x7f050014;
        public static final int label_obb_path                 = 0x7f050018;
        public static final int label_obb_file                 = 0x7f050017;
        public static final int label_lan_ip                   = 0x7f050013;
        public static final int label_mode_aot                 = 0x7f050015;
        public static final int label_mode_lazy                = 0x7f050016;
        public static final int label_state                    = 0x7f05001a;
        public static final int label_runtime                  = 0x7f050019;
        public static final int label_jit_cache                = 0x7f050012;
        public static final int mp_label_mode                  = 0x7f050024;
        public static final int mp_label_name                  = 0x7f050025;
        public static final int mp_label_addr_relay            = 0x7f050023;
        public static final int mp_label_addr_lan              = 0x7f050022;
        public static final int mp_hint_addr_relay             = 0x7f050021;
        public static final int mp_hint_addr_lan               = 0x7f050020;
        public static final int mp_mode_offline                = 0x7f050028;
        public static final int mp_mode_lan                    = 0x7f050027;
        public static final int mp_mode_relay                  = 0x7f050029;
        public static final int mp_btn_scan                    = 0x7f05001f;
        public static final int mp_btn_direct_join             = 0x7f05001e;
        public static final int mp_scanning                    = 0x7f05002e;
        public static final int mp_no_lobbies                  = 0x7f05002c;
        public static final int mp_lobby_found_btn             = 0x7f050026;
        public static final int mp_scan_error                  = 0x7f05002d;
        public static final int mp_need_host_ip                = 0x7f05002a;
        public static final int mp_need_server                 = 0x7f05002b;
        public static final int vk_section_title               = 0x7f050053;
        public static final int vk_mode_system                 = 0x7f050051;
        public static final int vk_mode_auto                   = 0x7f05004f;
        public static final int vk_mode_turnip                 = 0x7f050052;
        public static final int vk_mode_custom                 = 0x7f050050;
        public static final int vk_btn_import                  = 0x7f05004b;
        public static final int vk_btn_remove                  = 0x7f05004c;
        public static final int vk_status_imported             = 0x7f050054;
        public static final int vk_status_removed              = 0x7f050055;
        public static final int vk_err_invalid_driver          = 0x7f05004e;
        public static final int vk_err_import_failed           = 0x7f05004d;
        public static final int btn_play                       = 0x7f050005;
        public static final int btn_rescan                     = 0x7f050006;
        public static final int btn_import_zip_obb             = 0x7f050004;
        public static final int btn_import_folder              = 0x7f050003;
        public static final int btn_selftest                   = 0x7f050007;
        public static final int btn_copy_log                   = 0x7f050002;
        public static final int btn_clear_cache                = 0x7f050001;
        public static final int msg_log_copied                 = 0x7f05002f;
        public static final int cache_cleared                  = 0x7f05000a;
        public static final int cache_already_empty            = 0x7f050009;
        public static final int byog_notice                    = 0x7f050008;
        public static final int selftest_header                = 0x7f05003f;
        public static final int selftest_running               = 0x7f050040;
        public static final int game_view_content_description  = 0x7f050010;
        public static final int progress_picker_unavailable    = 0x7f05003c;
        public static final int progress_importing_obb_unknown = 0x7f05003b;
        public static final int progress_import_error          = 0x7f050033;
        public static final int progress_import_folder_missing = 0x7f050035;
        public static final int progress_import_folder_scanning = 0x7f050036;
        public static final int progress_import_folder_copying = 0x7f050034;
        public static final int progress_import_obb_done       = 0x7f050037;
        public static final int progress_import_obb_done_partial = 0x7f050038;
        public static final int progress_import_steam_done     = 0x7f050039;
        public static final int progress_importing_obb         = 0x7f05003a;
        public static final int progress_detecting_archive     = 0x7f050030;
        public static final int progress_extracting_obb        = 0x7f050031;
        public static final int progress_extracting_zip        = 0x7f050032;
        public static final int convert_phase_1                = 0x7f05000b;
        public static final int convert_phase_2                = 0x7f05000c;
        public static final int convert_phase_3                = 0x7f05000d;
        public static final int convert_phase_4                = 0x7f05000e;
        public static final int convert_phase_5                = 0x7f05000f;
    }

    public static final class drawable {
        public static final int ic_launcher_bg                 = 0x7f020000;
        public static final int ic_launcher_fg                 = 0x7f020001;
    }

    public static final class mipmap {
        public static final int ic_launcher                    = 0x7f040000;
    }
}
