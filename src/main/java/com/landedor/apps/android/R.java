package com.landedor.apps.android;

public final class R {
    private R() { }

    public static final class color {
        private color() { }

        public static final int black = 0x7f050021;
        public static final int purple_200 = 0x7f0502d7;
        public static final int purple_500 = 0x7f0502d8;
        public static final int purple_700 = 0x7f0502d9;
        public static final int teal_200 = 0x7f0502e6;
        public static final int teal_700 = 0x7f0502e7;
        public static final int transparent = 0x7f0502ea;
        public static final int white = 0x7f0502eb;
    }

    public static final class drawable {
        private drawable() { }

        public static final int backgroup = 0x7f070079;
        public static final int backgroup2 = 0x7f07007a;
    }

    public static final class id {
        private id() { }

        public static final int buttonDone = 0x7f080062;
        public static final int imageViewBackgroud = 0x7f0800db;
        public static final int progressBarShow = 0x7f080153;
        public static final int relativeLayout = 0x7f080159;
        public static final int rootLayout = 0x7f08015f;
        public static final int textViewInfo = 0x7f0801c2;
        public static final int webview = 0x7f0801ea;
    }

    public static final class layout {
        private layout() { }

        public static final int activity_main = 0x7f0b001c;
        public static final int activity_update = 0x7f0b001d;
    }

    public static final class raw {
        private raw() { }

        public static final int musicexamination = 0x7f0f0000;
        public static final int sttunchess = 0x7f0f0001;
        public static final int ushuedu = 0x7f0f0002;
    }

    public static final class string {
        private string() { }

        public static final int ServerInfoFailed = 0x7f100000;
        public static final int nowifi_dialog_cancel = 0x7f10009a;
        public static final int nowifi_dialog_content = 0x7f10009b;
        public static final int nowifi_dialog_ok = 0x7f10009c;
        public static final int nowifi_dialog_title = 0x7f10009d;
        public static final int umcsdk_clause = 0x7f1000ac;
        public static final int update_begin = 0x7f1000ad;
        public static final int update_compare_meta = 0x7f1000ae;
        public static final int update_down_hashmeta = 0x7f1000af;
        public static final int update_download_begin = 0x7f1000b0;
        public static final int update_download_process = 0x7f1000b1;
        public static final int update_error = 0x7f1000b2;
        public static final int update_repair_begin = 0x7f1000b3;
        public static final int update_repair_done = 0x7f1000b4;
        public static final int update_repaire_process = 0x7f1000b5;
        public static final int update_unzip_local = 0x7f1000b6;
        public static final int update_update_begin = 0x7f1000b7;
        public static final int update_update_done = 0x7f1000b8;
        public static final int update_update_process = 0x7f1000b9;
    }

    public static final class style {
        private style() { }

        public static final int Theme_ActivityTransparentStyle = 0x7f110202;
        public static final int Theme_LandedorApp = 0x7f110269;
    }
}
