package com.zalrivio.app;

/** Generated resource IDs. */
public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f05005f;
        public static int vocab_blue = 0x7f050306;
        public static int vocab_cream = 0x7f050307;
        public static int vocab_ink = 0x7f050308;
        public static int vocab_ink_soft = 0x7f050309;
        public static int vocab_mint = 0x7f05030a;
        public static int vocab_night = 0x7f05030b;
        public static int vocab_white = 0x7f05030c;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070090;
        public static int ic_launcher_monochrome = 0x7f070091;
        public static int widget_background_cream = 0x7f0700e6;
        public static int widget_background_mint = 0x7f0700e7;
        public static int widget_background_night = 0x7f0700e8;

        private drawable() {}
    }

    public static final class id {
        public static int widget_brand = 0x7f0801c0;
        public static int widget_example = 0x7f0801c1;
        public static int widget_meaning = 0x7f0801c2;
        public static int widget_next = 0x7f0801c3;
        public static int widget_previous = 0x7f0801c4;
        public static int widget_root = 0x7f0801c5;
        public static int widget_word = 0x7f0801c6;

        private id() {}
    }

    public static final class layout {
        public static int widget_vocabulary = 0x7f0b006b;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {}
    }

    public static final class style {
        public static int Theme_ZalriVio = 0x7f100274;

        private style() {}
    }

    public static final class xml {
        public static int vocabulary_widget_info = 0x7f120000;

        private xml() {}
    }
}
