package de.be10.carbcam;

public final class R {

    private R() {}

    public static final class string {
        public static int app_name = 2131689500;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131689510;
        public static int feedback_empty = 2131689532;
        public static int feedback_hint = 2131689533;
        public static int feedback_title = 2131689534;
        public static int gcm_defaultSenderId = 2131689535;
        public static int google_api_key = 2131689536;
        public static int google_app_id = 2131689537;
        public static int google_crash_reporting_api_key = 2131689538;
        public static int google_storage_bucket = 2131689539;
        public static int project_id = 2131689601;
        public static int scan_analyze = 2131689604;
        public static int scan_analyzing = 2131689605;
        public static int scan_from_gallery = 2131689606;
        public static int scan_new_photo = 2131689607;
        public static int scan_save_ns = 2131689608;
        public static int scan_saved = 2131689609;
        public static int scan_take_photo = 2131689610;
        public static int settings_api_secret = 2131689613;
        public static int settings_display = 2131689614;
        public static int settings_language = 2131689615;
        public static int settings_ns_connection = 2131689616;
        public static int settings_ns_url = 2131689617;
        public static int settings_subdomain = 2131689618;
        public static int settings_tabs_bottom = 2131689619;
        public static int settings_test_connection = 2131689620;
        public static int settings_use_10be = 2131689621;
        public static int tab_feedback = 2131689628;
        public static int tab_scan = 2131689629;
        public static int tab_settings = 2131689630;
        public static int tab_verlauf = 2131689631;
        public static int verlauf_no_meals = 2131689643;
        public static int verlauf_refresh = 2131689644;
        public static int verlauf_title = 2131689645;
        public static int widget_description = 2131689646;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 2131886081;
        private xml() {}
    }

    public static final class drawable {
        public static int ic_notification = 2131165300;
        private drawable() {}
    }

    public static final class color {
        public static int carbcam_accent = 2131034155;
        public static int carbcam_accent_cyan = 2131034156;
        public static int carbcam_bg = 2131034157;
        public static int carbcam_card = 2131034158;
        public static int carbcam_warning = 2131034161;
        public static int carbcam_danger = 2131034159;
        public static int carbcam_jump = 2131034160;
        public static int ic_launcher_background = 2131034183;
        private color() {}
    }

    public static final class layout {
        public static int widget_preview = 2131427379;
        private layout() {}
    }

    public static final class style {
        public static int Theme_CarbCam = 2131755279;
        public static int Theme_CarbCam_UCrop = 2131755280;
        private style() {}
    }

}
