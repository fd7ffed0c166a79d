package com.cynoria.mkxpz;

public final class R {
    public static final class drawable {
        public static final int vx_icon = 0x7f010000;
    }

    public static final class string {
        public static final int app_name = 0x7f020000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f030000;
        public static final int GamepadButton = 0x7f030001;
    }
}
