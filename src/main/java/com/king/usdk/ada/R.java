package com.king.usdk.ada;

public final class R {
    private R() {}

    public static final class menu {
        private menu() {}

        public static int ada_activity_menu = 0x7f0f0000;
    }

    public static final class id {
        private id() {}

        public static int action_done = 0x7f0a005d;
    }

    public static final class style {
        private style() {}

        public static int ThemeOverlay_Ada_Toolbar = 0x7f140374;
    }
}
