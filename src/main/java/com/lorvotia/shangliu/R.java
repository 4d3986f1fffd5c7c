package com.lorvotia.shangliu;

public final class R {

    private R() {}

    public static final class color {
        public static int bg_bottom = 2131034145;
        public static int bg_top = 2131034146;
        public static int card = 2131034157;
        public static int divider = 2131034204;
        public static int state_disconnected = 2131035052;
        public static int text_hint = 2131035059;
        public static int text_primary = 2131035060;
        public static int text_secondary = 2131035061;
        public static int theme_red = 2131035062;
        public static int theme_red_dark = 2131035063;

        private color() {}
    }

    public static final class drawable {
        public static int bg_card = 2131165305;
        public static int bg_window = 2131165306;
        public static int dot = 2131165320;

        private drawable() {}
    }

    public static final class id {
        public static int btnConnect = 2131230822;
        public static int btnUnlock = 2131230823;
        public static int etDeviceToken = 2131230905;
        public static int etUnlockPassword = 2131230906;
        public static int swSmartSplit = 2131231162;
        public static int tvDetail = 2131231215;
        public static int tvHost = 2131231216;
        public static int tvPort = 2131231217;
        public static int tvStatus = 2131231218;
        public static int tvTitle = 2131231219;
        public static int tvUnlockError = 2131231220;
        public static int viewDot = 2131231227;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_unlock = 2131427357;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int connect = 2131689518;
        public static int footnote = 2131689524;
        public static int port = 2131689640;
        public static int server = 2131689645;
        public static int smart_split = 2131689648;
        public static int subtitle = 2131689650;

        private string() {}
    }

    public static final class style {
        public static int Theme_Shangliu = 2131755704;

        private style() {}
    }
}
