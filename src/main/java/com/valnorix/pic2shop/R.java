package com.valnorix.pic2shop;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int locales = 0x7f030000;
        public static int locales_codes = 0x7f030001;
        public static int locales_values = 0x7f030002;
    }

    public static final class color {
        private color() {}

        public static int background_green = 0x7f06001f;
        public static int dark_gray = 0x7f060039;
        public static int dark_green = 0x7f06003a;
        public static int ic_launcher_background = 0x7f060045;
        public static int scanner_text_background = 0x7f06005e;
        public static int text_light = 0x7f060069;
        public static int window_background = 0x7f06006c;
    }

    public static final class drawable {
        private drawable() {}

        public static int fg_scanner_frame = 0x7f08006c;
        public static int ic_menu_copy = 0x7f08006f;
        public static int ic_menu_home = 0x7f080070;
        public static int ic_menu_keypad = 0x7f080071;
        public static int ic_menu_scanner = 0x7f080072;
        public static int icon = 0x7f080073;
    }

    public static final class id {
        private id() {}

        public static int LinearLayout01 = 0x7f090003;
        public static int _0 = 0x7f090007;
        public static int _1 = 0x7f090008;
        public static int _2 = 0x7f090009;
        public static int _3 = 0x7f09000a;
        public static int _4 = 0x7f09000b;
        public static int _5 = 0x7f09000c;
        public static int _6 = 0x7f09000d;
        public static int _7 = 0x7f09000e;
        public static int _8 = 0x7f09000f;
        public static int _9 = 0x7f090010;
        public static int _978 = 0x7f090011;
        public static int adViewContainer = 0x7f090046;
        public static int button_copy = 0x7f090057;
        public static int button_home = 0x7f090058;
        public static int button_keypad = 0x7f090059;
        public static int button_scanner = 0x7f09005a;
        public static int buttons = 0x7f09005b;
        public static int ean_13_valid = 0x7f09006a;
        public static int ean_8_valid = 0x7f09006b;
        public static int key_clear = 0x7f09007c;
        public static int key_del = 0x7f09007d;
        public static int key_lookup = 0x7f09007e;
        public static int keypad = 0x7f09007f;
        public static int manual_barcode = 0x7f090086;
        public static int manual_barcode_label = 0x7f090087;
        public static int msg_auto_focus = 0x7f09008a;
        public static int msg_barcode_found = 0x7f09008b;
        public static int msg_decode = 0x7f09008c;
        public static int msg_qr_code_found = 0x7f09008d;
        public static int msg_quit = 0x7f09008e;
        public static int results_page = 0x7f09009c;
        public static int results_progress_bar = 0x7f09009d;
        public static int results_webview = 0x7f09009e;
        public static int scanner = 0x7f0900a1;
        public static int scanner_frame_overlay = 0x7f0900a2;
        public static int scanner_live_view = 0x7f0900a3;
        public static int scanner_text = 0x7f0900a4;
        public static int table = 0x7f0900c2;
        public static int toolbar = 0x7f0900d8;
        public static int upc_a_valid = 0x7f0900de;
        public static int upc_e_valid = 0x7f0900df;
    }

    public static final class layout {
        private layout() {}

        public static int activity_keypad = 0x7f0c001c;
        public static int activity_main = 0x7f0c001d;
        public static int activity_scanner = 0x7f0c001e;
        public static int view_keypad = 0x7f0c002d;
        public static int view_results_page = 0x7f0c002e;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class raw {
        private raw() {}

        public static int beep = 0x7f0e0000;
    }

    public static final class string {
        private string() {}

        public static int adMob_Id = 0x7f0f001b;
        public static int adSense_Id = 0x7f0f001c;
        public static int ad_network = 0x7f0f001d;
        public static int app_name = 0x7f0f001f;
        public static int camera_issue_msg = 0x7f0f0020;
        public static int camera_permission_required = 0x7f0f0021;
        public static int camera_permission_required_enable_in_android = 0x7f0f0022;
        public static int cannot_open_callback_url = 0x7f0f0023;
        public static int checkmark_ean_13 = 0x7f0f0024;
        public static int checkmark_ean_8 = 0x7f0f0025;
        public static int checkmark_upc_a = 0x7f0f0026;
        public static int checkmark_upc_e = 0x7f0f0027;
        public static int copied_to_clipboard_format = 0x7f0f0032;
        public static int copy = 0x7f0f0033;
        public static int default_web_client_id = 0x7f0f0035;
        public static int exit_warning = 0x7f0f0036;
        public static int gcm_defaultSenderId = 0x7f0f003a;
        public static int google_api_key = 0x7f0f003b;
        public static int google_app_id = 0x7f0f003c;
        public static int google_crash_reporting_api_key = 0x7f0f003d;
        public static int google_storage_bucket = 0x7f0f003e;
        public static int guid = 0x7f0f003f;
        public static int home = 0x7f0f0040;
        public static int key_clear = 0x7f0f0041;
        public static int key_del = 0x7f0f0042;
        public static int key_lookup = 0x7f0f0043;
        public static int keypad = 0x7f0f0044;
        public static int locale_option = 0x7f0f0045;
        public static int locale_option_summary = 0x7f0f0046;
        public static int locale_option_title = 0x7f0f0047;
        public static int manual_barcode_label = 0x7f0f0048;
        public static int my_id = 0x7f0f0049;
        public static int project_id = 0x7f0f0054;
        public static int results_page_error = 0x7f0f0055;
        public static int scanner = 0x7f0f005d;
        public static int scanner_text = 0x7f0f005e;
        public static int secret = 0x7f0f0060;
        public static int settings = 0x7f0f0061;
        public static int settings_title = 0x7f0f0062;
        public static int start_with_scan_option = 0x7f0f0063;
        public static int start_with_scan_option_summary = 0x7f0f0064;
        public static int start_with_scan_option_title = 0x7f0f0065;
        public static int use_sound_option = 0x7f0f0067;
        public static int use_sound_option_summary = 0x7f0f0068;
        public static int use_sound_option_title = 0x7f0f0069;
        public static int use_vibrator_option = 0x7f0f006a;
        public static int use_vibrator_option_summary = 0x7f0f006b;
        public static int use_vibrator_option_title = 0x7f0f006c;
    }

    public static final class style {
        private style() {}

        public static int Theme_AppCompat_NoActionBar_Black = 0x7f10010a;
    }

    public static final class xml {
        private xml() {}

        public static int preferences = 0x7f120001;
    }
}
