package me.quanebex.search;

public final class R {

    private R() {
    }

    public static final class string {

        public static int bing_desc = 2131951877;

        public static int click_to_get_api_key = 2131952013;

        public static int custom_js_desc = 2131952048;

        public static int searxng_desc_1 = 2131952653;

        public static int searxng_desc_2 = 2131952654;

        private string() {
        }
    }
}
