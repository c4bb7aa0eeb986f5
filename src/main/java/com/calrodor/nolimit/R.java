package com.calrodor.nolimit;

/* AAPT generated resource IDs — do not edit */
public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int colorPrimary = 0x7f060032;
        public static int colorPrimaryDark = 0x7f060033;
        public static int iconBackground = 0x7f060064;
        public static int splashscreen_background = 0x7f060304;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 0x7f080093;
        public static int rn_edit_text_material = 0x7f0800ea;
        public static int splashscreen_logo = 0x7f0800eb;
    }

    public static final class integer {
        private integer() {
        }

        public static int react_native_dev_server_port = 0x7f0a0042;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f10001d;
        public static int expo_splash_screen_resize_mode = 0x7f100054;
        public static int expo_splash_screen_status_bar_translucent = 0x7f100055;
        public static int react_native_dev_server_ip = 0x7f1000d8;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f11000d;
        public static int Theme_App_SplashScreen = 0x7f11021b;
    }
}
