package eu.vellerix.dpc;

public final class R {

    private R() {
    }

    public static final class color {

        public static int ic_launcher_background = 2130771968;

        private color() {
        }
    }

    public static final class drawable {

        public static int ic_launcher_foreground = 2130837504;

        public static int ic_telefon = 2130837505;

        private drawable() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 2130903040;

        private mipmap() {
        }
    }

    public static final class string {

        public static int app_name = 2130968576;

        private string() {
        }
    }

    public static final class xml {

        public static int device_admin = 2131034112;

        private xml() {
        }
    }
}
