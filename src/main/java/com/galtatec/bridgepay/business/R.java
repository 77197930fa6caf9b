package com.galtatec.bridgepay.business;

public final class R {

    private R() {}

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623938;
        public static int ic_launcher_foreground = 2131623937;
    }

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_foreground = 2131230843;
        public static int pb_lockup = 2131230857;
        public static int welcome_m1 = 2131230860;
        public static int welcome_m2 = 2131230861;
        public static int welcome_m3 = 2131230862;
        public static int welcome_m4 = 2131230863;
    }

    public static final class string {

        private string() {}

        public static int gcm_defaultSenderId = 2131755079;
        public static int google_storage_bucket = 2131755086;
        public static int firebase_database_url = 2131755078;
        public static int google_app_id = 2131755084;
        public static int app_name = 2131755036;
        public static int default_web_client_id = 2131755068;
        public static int google_api_key = 2131755083;
        public static int project_id = 2131755148;
        public static int google_crash_reporting_api_key = 2131755085;
    }

    public static final class color {

        private color() {}

        public static int ic_launcher_background = 2131099715;
        public static int biz_teal = 2131099683;
        public static int biz_bg = 2131099682;
    }

    public static final class font {

        private font() {}

        public static int inter_variable = 2131296256;
    }

    public static final class xml {

        private xml() {}

        public static int file_paths = 2131951616;
    }

    public static final class style {

        private style() {}

        public static int Theme_BridgePayBusiness = 2131820815;
    }
}
