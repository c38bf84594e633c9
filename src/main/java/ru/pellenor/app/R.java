package ru.pellenor.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 2130968582;
        public static int ic_recording = 2130968583;
        public static int ic_search = 2130968584;
        public static int ic_tab_account = 2130968585;
        public static int ic_tab_feed = 2130968586;
        public static int ic_tab_recording = 2130968587;
        public static int ic_tab_sections = 2130968588;
        public static int ic_tab_site = 2130968589;

        private drawable() {
        }
    }

    public static final class font {
        public static int oswald_bold = 2131034112;

        private font() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131492864;

        private xml() {
        }
    }
}
