package com.daldabex.app;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int colorAccent = 2131099692;
        public static int colorPrimary = 2131099693;
        public static int colorPrimaryDark = 2131099694;
        public static int ic_launcher_background = 2131099716;
        public static int splash_background = 2131099745;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131230842;
        public static int ic_launcher_foreground = 2131230843;
        public static int ic_stat_daldabex = 2131230844;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131492892;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_monochrome = 2131558402;
        public static int ic_launcher_round = 2131558403;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689502;
        public static int custom_url_scheme = 2131689529;
        public static int package_name = 2131689542;
        public static int title_activity_main = 2131689545;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131886081;
        public static int file_paths = 2131886082;
    }
}
