package com.evririo.panicreset;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f05005f;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070090;

        private drawable() {}
    }

    public static final class id {
        public static int enableButton = 0x7f080098;
        public static int lockButton = 0x7f0800d6;
        public static int panicButton = 0x7f080133;
        public static int passwordField = 0x7f080139;
        public static int resetButton = 0x7f080149;
        public static int savePwButton = 0x7f080151;
        public static int statusText = 0x7f080185;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int admin_description = 0x7f0f001b;
        public static int app_name = 0x7f0f001d;
        public static int confirm_message = 0x7f0f0030;
        public static int confirm_no = 0x7f0f0031;
        public static int confirm_title = 0x7f0f0032;
        public static int confirm_yes = 0x7f0f0033;
        public static int enable_button = 0x7f0f0034;
        public static int lock_button = 0x7f0f003d;
        public static int panic_button = 0x7f0f00a2;
        public static int panic_section_hint = 0x7f0f00a3;
        public static int panic_section_title = 0x7f0f00a4;
        public static int pw_hint = 0x7f0f00aa;
        public static int reset_button = 0x7f0f00ab;
        public static int reset_hint = 0x7f0f00ac;
        public static int reset_holding = 0x7f0f00ad;
        public static int save_pw_button = 0x7f0f00ae;
        public static int status_ready = 0x7f0f00b6;
        public static int status_setup_needed = 0x7f0f00b7;
        public static int toast_enable_first = 0x7f0f00b8;
        public static int toast_no_browser = 0x7f0f00b9;
        public static int toast_no_permission = 0x7f0f00ba;
        public static int toast_pw_copied = 0x7f0f00bb;
        public static int toast_pw_saved = 0x7f0f00bc;
        public static int toast_set_pw_first = 0x7f0f00bd;

        private string() {}
    }

    public static final class style {
        public static int Theme_PanicReset = 0x7f100274;

        private style() {}
    }

    public static final class xml {
        public static int device_admin = 0x7f120000;

        private xml() {}
    }
}
