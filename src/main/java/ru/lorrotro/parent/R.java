package ru.lorrotro.parent;

public final class R {

    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int package_name = 0x7f0d0026;
        public static int custom_url_scheme = 0x7f0d0024;
        public static int title_activity_main = 0x7f0d0029;

        // диалог обновлений оболочки
        public static int update_optional_title = 0x7f0d0030;
        public static int update_now = 0x7f0d002e;
        public static int update_later = 0x7f0d002d;
        public static int update_downloading = 0x7f0d002b;
        public static int update_forced_text = 0x7f0d002c;
        public static int update_permission_text = 0x7f0d0031;
        public static int update_open_settings = 0x7f0d002f;
        public static int update_download_failed = 0x7f0d002a;
        public static int update_retry = 0x7f0d0032;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0005;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;

        private style() {
        }
    }

    public static final class color {
        public static int brand_blue = 0x7f050021;
        public static int brand_blue_pressed = 0x7f050022;
        public static int selected = 0x7f05005d;
        public static int scrim = 0x7f050058;
        public static int graphite_800 = 0x7f05003b;
        public static int graphite_600 = 0x7f05003a;
        public static int paper = 0x7f05004d;
        public static int dialog_stroke = 0x7f050031;
        public static int dialog_button_secondary_text = 0x7f050030;
        public static int ic_launcher_background = 0x7f05003e;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_monochrome = 0x7f070062;
        public static int splash = 0x7f070071;

        public static int dialog_background = 0x7f070059;

        public static int dialog_button_primary = 0x7f07005a;
        public static int dialog_button_secondary = 0x7f07005b;

        private drawable() {
        }
    }

    public static final class id {
        public static int update_title = 0x7f0800bf;
        public static int update_message = 0x7f0800bb;
        public static int update_progress = 0x7f0800bd;
        public static int update_primary = 0x7f0800bc;
        public static int update_secondary = 0x7f0800be;

        private id() {
        }
    }

    public static final class layout {
        public static int update_overlay = 0x7f0b002e;
        public static int activity_main = 0x7f0b001c;
        public static int dialog_update = 0x7f0b001f;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f100001;
        public static int config = 0x7f100000;
        public static int file_paths = 0x7f100002;

        private xml() {
        }
    }
}
