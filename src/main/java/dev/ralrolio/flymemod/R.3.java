package dev.ralrolio.flymemod;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int splash_background = 2131034193;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_flyme_home_apps = 2131165277;
        public static int ic_flyme_home_cleaner = 2131165278;
        public static int ic_flyme_home_disabled = 2131165279;
        public static int ic_flyme_home_gestures = 2131165280;
        public static int ic_flyme_home_install = 2131165281;
        public static int ic_flyme_home_notifications = 2131165282;
        public static int ic_flyme_home_security = 2131165283;
        public static int ic_flyme_home_storage = 2131165284;
        public static int ic_flyme_home_wireless = 2131165285;
        public static int ic_launcher_background = 2131165286;
        public static int ic_launcher_foreground = 2131165287;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558430;
        public static int xposed_description = 2131558461;
    }

    public static final class style {
        private style() {}

        public static int Theme_FlymeMod = 2131624204;
    }
}
