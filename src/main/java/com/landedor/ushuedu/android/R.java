package com.landedor.ushuedu.android;

public final class R {
    private R() {}
    public static final class color {
        public static final int black = 0x7f050021;
        public static final int purple_200 = 0x7f0502d7;
        public static final int purple_500 = 0x7f0502d8;
        public static final int purple_700 = 0x7f0502d9;
        public static final int teal_200 = 0x7f0502e6;
        public static final int teal_700 = 0x7f0502e7;
        public static final int white = 0x7f0502eb;
        private color() {}
    }
    public static final class dimen {
        public static final int fab_margin = 0x7f060090;
        private dimen() {}
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f0d0000;
        private mipmap() {}
    }
    public static final class string {
        public static final int app_name = 0x7f10001d;
        public static final int appdebug = 0x7f10001f;
        public static final int appscheme = 0x7f100020;
        public static final int data_hash = 0x7f10002b;
        public static final int guestaccount_hash = 0x7f100031;
        public static final int identifier = 0x7f100034;
        public static final int loginnative = 0x7f100036;
        public static final int paynative = 0x7f1000a3;
        public static final int serverinfo_url = 0x7f1000a8;
        public static final int usertag = 0x7f1000ba;
        public static final int weixin_appid = 0x7f1000bb;
        private string() {}
    }
    public static final class style {
        public static final int Theme_Ushuedu = 0x7f11026a;
        public static final int Theme_Ushuedu_AppBarOverlay = 0x7f11026b;
        public static final int Theme_Ushuedu_NoActionBar = 0x7f11026c;
        public static final int Theme_Ushuedu_PopupOverlay = 0x7f11026d;
        private style() {}
    }
    public static final class xml {
        public static final int backup_rules = 0x7f130000;
        public static final int data_extraction_rules = 0x7f130001;
        public static final int provider_paths = 0x7f130002;
        private xml() {}
    }
}
