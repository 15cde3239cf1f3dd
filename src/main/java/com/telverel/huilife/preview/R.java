package com.telverel.huilife.preview;

public final class R {
    private R() {}

    public static final class xml {
        public static int data_extraction_rules = 0x7f040000;
        private xml() {}
    }

    public static final class string {
        public static int connected_count = 0x7f030000;
        private string() {}
    }

    public static final class drawable {
        public static int brand = 0x7f010000;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        private mipmap() {}
    }
}
