package com.pelvotra.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_stat_message = 2131034119;
        public static int logo = 2131034120;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131296256;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131361793;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Pelvotra = 2131427338;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131558400;
    }
}
