package me.quanebex.highlight;

public final class R {

    private R() {
    }

    public static final class raw {

        public static int prism = 2131886084;

        private raw() {
        }
    }
}
