package com.almetor.sharkagent;

public final class R {
    private R() { }

    public static final class drawable {
        public static int shark_app_icon = 0x7f04000c;
        public static int shark_ic_call = 0x7f04000d;
        public static int shark_ic_chevron = 0x7f04000e;
        public static int shark_ic_image = 0x7f04000f;
        public static int shark_ic_menu = 0x7f040010;
        public static int shark_ic_minimize = 0x7f040011;
        public static int shark_ic_phone = 0x7f040012;
        public static int shark_ic_plus = 0x7f040013;
        public static int shark_ic_settings = 0x7f040014;
        public static int shark_ic_stop = 0x7f040015;
        public static int shark_ic_write = 0x7f040016;
        public static int shark_logo = 0x7f040017;
        private drawable() { }
    }

    public static final class color {
        public static int shark_background = 0x7f020004;
        public static int shark_blue = 0x7f020005;
        public static int shark_border = 0x7f020006;
        public static int shark_error = 0x7f020007;
        public static int shark_header_glow = 0x7f020008;
        public static int shark_muted = 0x7f020009;
        public static int shark_ripple = 0x7f02000a;
        public static int shark_shadow = 0x7f02000b;
        public static int shark_surface = 0x7f02000c;
        public static int shark_text = 0x7f02000d;
        public static int shark_tint = 0x7f02000e;
        public static int shark_warning = 0x7f02000f;
        public static int shark_warning_surface = 0x7f020010;
        private color() { }
    }

    public static final class string {
        public static int accessibility_service_description = 0x7f080000;
        public static int accessibility_service_name = 0x7f080001;
        public static int app_name = 0x7f080002;
        public static int shark_build_revision = 0x7f08000c;
        private string() { }
    }

    public static final class style {
        public static int AppTheme = 0x7f090000;
        private style() { }
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f0b0000;
        public static int edit_paths = 0x7f0b0001;
        public static int network_security_config = 0x7f0b0002;
        private xml() { }
    }
}
