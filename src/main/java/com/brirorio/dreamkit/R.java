package com.brirorio.dreamkit;

/**
 * Wrapper class for attributes and resources that surfaces them as constants.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black=0x7f050023;
        public static int white=0x7f0503c8;
        public static int tool_accent = 0x7f0503c2;
        public static int tool_accent_warm = 0x7f0503c3;
        public static int tool_primary = 0x7f0503c4;
        public static int tool_primary_dark = 0x7f0503c5;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background=0x7f0700ab;
        public static int ic_launcher_foreground=0x7f0700ac;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher=0x7f0d0000;
        public static int ic_launcher_round=0x7f0d0001;
    }

    public static final class string {
        private string() {}

        public static int app_name=0x7f0f001c;
    }

    public static final class style {
        private style() {}

        public static int Theme_MyApplication=0x7f1002ba;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules=0x7f120000;
        public static int data_extraction_rules=0x7f120001;
    }
}
