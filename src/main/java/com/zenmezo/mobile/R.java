package com.zenmezo.mobile;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_icon_background = 0x7f020004;
        private color() {}
    }

    public static final class drawable {
        public static int global_racing_icon = 0x7f040000;
        public static int global_racing_icon_launcher = 0x7f040001;
        public static int ic_launcher = 0x7f040008;
        public static int widget_race_background = 0x7f040016;
        private drawable() {}
    }

    public static final class id {
        public static int widget_countdown = 0x7f05004e;
        public static int widget_league = 0x7f05004f;
        public static int widget_local_time = 0x7f050050;
        public static int widget_name = 0x7f050051;
        public static int widget_root = 0x7f050052;
        private id() {}
    }

    public static final class layout {
        public static int widget_race_countdown = 0x7f070009;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f080001;
        public static int race_widget_description = 0x7f080009;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f090000;
        private style() {}
    }

    public static final class xml {
        public static int race_countdown_widget_info = 0x7f0b0000;
        private xml() {}
    }
}
