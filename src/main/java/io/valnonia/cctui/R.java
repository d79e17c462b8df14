package io.valnonia.cctui;

/** Android resource identifiers. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f05001b;

        private drawable() {}
    }

    public static final class array {
        public static int bundled_libs = 0x7f010000;
        public static int load_local_libs = 0x7f010001;
        public static int qt_libs = 0x7f010002;

        private array() {}
    }

    public static final class string {
        public static int bundle_local_qt_libs = 0x7f090001;
        public static int fatal_error_msg = 0x7f09001b;
        public static int static_init_classes = 0x7f09001c;
        public static int system_libs_prefix = 0x7f09001e;
        public static int unsupported_android_version = 0x7f09001f;
        public static int use_local_qt_libs = 0x7f090020;

        private string() {}
    }

    public static final class xml {
        public static int qtprovider_paths = 0x7f0c0000;

        private xml() {}
    }

}
