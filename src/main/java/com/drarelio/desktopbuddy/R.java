package com.drarelio.desktopbuddy;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher_fox = 0x7f0c0003;
        public static int ic_launcher_fox_round = 0x7f0c0005;
        public static int ic_launcher_fox_foreground = 0x7f0c0004;
        public static int ic_launcher_pair = 0x7f0c0006;
        public static int ic_launcher_pair_round = 0x7f0c0008;
        public static int ic_launcher_pair_foreground = 0x7f0c0007;
        public static int ic_launcher_duo = 0x7f0c0000;
        public static int ic_launcher_duo_round = 0x7f0c0002;
        public static int ic_launcher_duo_foreground = 0x7f0c0001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f07005e;
        public static int ic_pet = 0x7f07005f;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int app_title = 0x7f0d001d;
    }

    public static final class style {
        private style() {}
        public static int Theme_DesktopBuddy = 0x7f0e010a;
    }
}
