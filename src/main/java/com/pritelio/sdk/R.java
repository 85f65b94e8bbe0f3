package com.pritelio.sdk;

public final class R {
    public static final class string {
        public static int date_timestamp = 2131820641;
        public static int day_ago = 2131820642;
        public static int days_ago = 2131820643;
        public static int error_signing_transaction = 2131820647;
        public static int error_updating_token = 2131820648;
        public static int hour_ago = 2131820670;
        public static int hours_ago = 2131820671;
        public static int minute_ago = 2131820726;
        public static int minutes_ago = 2131820727;
        public static int seconds_ago = 2131820805;
        public static int signing_cancelled = 2131820808;
        public static int signing_timeout = 2131820809;
        public static int today = 2131820828;
        public static int transaction_cancelled = 2131820830;
        public static int transaction_cancelled_remotely = 2131820831;
        public static int unexpected_request = 2131820832;
        public static int yesterday = 2131820833;
    }

    public static final class xml {
        public static int pritelio_file_paths = 2132082689;
    }
}
