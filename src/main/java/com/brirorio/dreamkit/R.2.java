package com.brirorio.dreamkit;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2131165355;
        public static int ic_launcher_foreground = 2131165356;
        private drawable() {}
    }

    public static final class color {
        public static int black = 2131034145;
        public static int tool_accent = 2131035070;
        public static int tool_accent_warm = 2131035071;
        public static int tool_primary = 2131035072;
        public static int tool_primary_dark = 2131035073;
        public static int white = 2131035076;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        private string() {}
    }

    public static final class style {
        public static int Theme_MyApplication = 2131755705;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        private xml() {}
    }
}
