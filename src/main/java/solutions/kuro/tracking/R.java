package solutions.kuro.tracking;

public final class R {
    private R() { }

    public static final class color {
        private color() { }

        public static int kuro_icon_background = 2130837508;
    }

    public static final class drawable {
        private drawable() { }

        public static int ic_kuro_fg = 2130968582;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() { }

        public static int app_name = 2131296257;
    }
}
