package com.welvevan.rutapro;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_fondo = 0x7f04000f;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_rutapro = 0x7f06001b;
        public static int logo_rutapro = 0x7f06001c;
    }

    public static final class font {
        private font() {}
        public static int barlow_bold     = 0x7f070000;
        public static int barlow_regular  = 0x7f070001;
        public static int barlow_semibold = 0x7f070002;
        public static int bebas_neue      = 0x7f070003;
        public static int great_vibes     = 0x7f070004;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher            = 0x7f0b0000;
        public static int ic_launcher_foreground = 0x7f0b0001;
        public static int ic_launcher_round      = 0x7f0b0002;
    }

}
