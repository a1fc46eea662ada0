package com.nordevik.tools;

public final class R {

    private R() {
    }

    public static final class color {

        public static int black = 0x7f020002;

        public static int purple_200 = 0x7f020007;

        public static int purple_500 = 0x7f020008;

        public static int purple_700 = 0x7f020009;

        public static int teal_200 = 0x7f02000a;

        public static int teal_700 = 0x7f02000b;

        public static int white = 0x7f02000e;

        private color() {
        }
    }

    public static final class drawable {

        public static int ic_launcher_background = 0x7f040008;

        public static int ic_launcher_foreground = 0x7f040009;

        private drawable() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f080000;

        public static int ic_launcher_foreground = 0x7f080001;

        public static int ic_launcher_round = 0x7f080002;

        private mipmap() {
        }
    }

    public static final class string {

        public static int accessibility_desc = 0x7f090000;

        public static int app_name = 0x7f090002;

        private string() {
        }
    }

    public static final class style {

        public static int Theme_环域工具箱 = 0x7f0a000a;

        private style() {
        }
    }

    public static final class xml {

        public static int backup_rules = 0x7f0c0000;

        public static int data_extraction_rules = 0x7f0c0001;

        public static int volume_accessibility_config = 0x7f0c0002;

        private xml() {
        }
    }
}
