package dev.synoria.magnet;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
    }

    public static final class style {
        private style() {}

        public static int Theme = 2131361797;

    }

    public static final class xml {
        private xml() {}

        public static int paths = 2131492864;

    }
}
