package com.melnoto.twa;

public final class R {
    private R() {}

    public static final class drawable {
        public static int splash = 2131165291;
        public static int splash_blank = 2131165292;

        private drawable() {}
    }

    public static final class style {
        public static int Theme_LauncherActivity = 2131624203;

        private style() {}
    }

    public static final class string {
        public static int app_name = 2131558429;
        public static int asset_statements = 2131558430;

        /**
         * The hostname of the url that this app should be a trusted web activity for.
         */
        public static int hostName = 2131558442;

        public static int launchUrl = 2131558443;

        // Auto-update
        public static int updateCheckUrl = 2131558456;
        public static int updateTitle = 2131558464;
        public static int updateMessage = 2131558461;
        public static int updateAction = 2131558454;
        public static int updateDownloading = 2131558457;
        public static int updateInstall = 2131558460;
        public static int updateReady = 2131558462;
        public static int updateFailed = 2131558459;
        public static int updateRetry = 2131558463;
        public static int updateExit = 2131558458;
        public static int updateAllowInstalls = 2131558455;

        private string() {}
    }

    public static final class color {
        public static int colorPrimary = 2131034160;
        public static int backgroundColor = 2131034141;
        public static int iconBackground = 2131034171;

        private color() {}
    }

    public static final class xml {
        public static int filepaths = 2131755008;

        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {}
    }
}
