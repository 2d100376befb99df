package com.ralvator.edukit;

public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034865;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165344;
        public static int ic_launcher_foreground = 2131165345;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnAnswer = 2131230820;
        public static int btnDecline = 2131230821;
        public static int callBody = 2131230824;
        public static int callStatus = 2131230826;
        public static int callerName = 2131230827;
        public static int webView = 2131231215;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_incoming_call = 2131427356;
        public static int activity_main = 2131427357;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int school_ringtone = 2131689473;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int gcm_defaultSenderId = 2131755072;
        public static int google_api_key = 2131755073;
        public static int google_app_id = 2131755074;
        public static int google_crash_reporting_api_key = 2131755075;
        public static int google_storage_bucket = 2131755076;
        public static int project_id = 2131755185;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_CreativeEduKit = 2131820633;
        public static int Theme_CreativeEduKit = 2131821090;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }

    private R() {
    }
}
