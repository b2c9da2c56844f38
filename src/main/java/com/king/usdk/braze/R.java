package com.king.usdk.braze;

public final class R {
    private R() { }

    public static final class bool {
        public static int usdk_promotions_braze_delayed_initialization = 2131034123;

        private bool() { }
    }

    public static final class color {
        public static int NotificationBackground = 2131099648;

        private color() { }
    }

    public static final class id {
        public static int background_image = 2131361964;
        public static int notification_image = 2131362549;
        public static int notification_large_image = 2131362550;
        public static int notification_text = 2131362553;
        public static int notification_time = 2131362554;
        public static int notification_title = 2131362555;

        private id() { }
    }

    public static final class layout {
        public static int king_notification_large = 2131558512;
        public static int king_notification_small = 2131558513;

        private layout() { }
    }

    public static final class string {
        public static int app_name = 2131951651;
        public static int notification_channel_description = 2131951904;
        public static int notification_channel_name = 2131951905;
        public static int notification_title = 2131951906;

        private string() { }
    }

    public static final class style {
        public static int NotificationText = 2132017664;
        public static int NotificationTitle = 2132017665;

        private style() { }
    }
}
