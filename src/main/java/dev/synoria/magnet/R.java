package dev.synoria.magnet;

public final class R {
    private R() {} // Private  constructor prevents instantiation of the R.java class.

    public static final class mipmap {
        private mipmap() {} // Private  constructor prevents instantiation of the mipmap class.

        public static int ic_launcher = 2131230720;
    }

    public static final class style {
        private style() {} // Private  constructor prevents instantiation of the style class.

        public static int Theme = 2131361797;

    }

    public static final class xml {
        private xml() {} // Private  constructor prevents instantiation of the xml class.

        public static int paths = 2131492864;

    }
}
