package com.zenvolor.gtavc;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int download_background = 0x7f08007e;

        public static int ic_launcher = 0x7f080089;
        public static int rockstarappicon = 0x7f0800b1;
        public static int xperiaicon = 0x7f0800ba;

        private drawable() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f060078;

        private color() {
        }
    }

    public static final class string {
        public static int asset_pack_main = 0x7f10001d;
        public static int google_app_id = 0x7f100057;

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {
        }
    }
}
