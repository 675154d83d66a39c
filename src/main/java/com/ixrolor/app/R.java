package com.ixrolor.app;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class id {
        private id() {}
        public static int root = 0x7f08007e;
        public static int swipeRefresh = 0x7f08009c;
        public static int webView = 0x7f0800be;
        public static int offlineView = 0x7f080074;
        public static int retryButton = 0x7f08007b;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_live_audio = 0x7f070074;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0002;
        public static int ic_launcher_foreground = 0x7f0c0001;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f110001;
        public static int file_paths = 0x7f110000;
    }

    public static final class color {
        private color() {}
        public static int brand_blue = 0x7f050021;
        public static int brand_blue_dark = 0x7f050022;
        public static int brand_gold = 0x7f050023;
        public static int white = 0x7f050067;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
        public static int site_url = 0x7f0e004a;
        public static int offline_title = 0x7f0e0045;
        public static int offline_message = 0x7f0e0044;
        public static int retry = 0x7f0e0048;
        public static int file_chooser_title = 0x7f0e003a;
        public static int press_back_again = 0x7f0e0046;
        public static int download_started = 0x7f0e0038;
        public static int download_saved = 0x7f0e0037;
        public static int download_failed = 0x7f0e0036;
        /* Google Services */
        public static int gcm_defaultSenderId = 0x7f0e003b;
        public static int google_api_key = 0x7f0e003c;
        public static int google_app_id = 0x7f0e003d;
        public static int google_crash_reporting_api_key = 0x7f0e003e;
        public static int google_storage_bucket = 0x7f0e003f;
        public static int project_id = 0x7f0e0047;
        /* Áudio ao vivo */
        public static int live_audio_channel = 0x7f0e0040;
        public static int live_audio_channel_hint = 0x7f0e0041;
        public static int live_audio_playing = 0x7f0e0042;
        public static int live_audio_playing_hint = 0x7f0e0043;
    }

    public static final class style {
        private style() {}
        public static int Theme_IxroLor = 0x7f0f0111;
        public static int Theme_IxroLor_Splash = 0x7f0f0112;
    }
}
