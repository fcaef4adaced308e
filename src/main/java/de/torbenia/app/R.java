package de.torbenia.app;

public final class R {

    private R() { }

    public static final class drawable {

        private drawable() { }

        public static int notification_background =
                0x7f040001;
    }

    public static final class mipmap {

        private mipmap() { }

        public static int ic_launcher =
                0x7f080000;
        public static int ic_launcher_round =
                0x7f080001;
    }

    public static final class string {

        private string() { }

        public static int app_name =
                0x7f090000;
        public static int link_open_failed =
                0x7f09000a;
        public static int notification_channel_name =
                0x7f09000b;
    }

    public static final class style {

        private style() { }

        public static int AppTheme =
                0x7f0a0000;
    }

    public static final class xml {

        private xml() { }

        public static int data_extraction_rules =
                0x7f0c0000;
        public static int network_security_config =
                0x7f0c0001;
        public static int update_paths =
                0x7f0c0002;
    }

    public static final class color {

        private color() { }

        public static int radio_accent =
                0x7f020004;
        public static int radio_background =
                0x7f020005;
        public static int radio_notification =
                0x7f020006;
    }
}
