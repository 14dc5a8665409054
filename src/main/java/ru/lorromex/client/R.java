package ru.lorromex.client;

/** Application resources. */
public final class R {
    private R() {}

    public static final class mipmap {
        public static int lorromex_launcher = 2131296256;

        private mipmap() {}
    }

    public static final class drawable {
        public static int brand_launcher_background = 2131034113;
        public static int brand_launcher_foreground = 2131034114;
        public static int brand_launcher_monochrome = 2131034115;
        public static int ic_order_notification    = 2131034162;
        public static int client_bay = 2131034116;
        public static int client_brakes = 2131034117;
        public static int client_brand = 2131034118;
        public static int client_diag = 2131034119;
        public static int client_engine = 2131034120;
        public static int client_family = 2131034121;
        public static int client_history = 2131034123;
        public static int client_mileage = 2131034124;
        public static int client_motor = 2131034125;
        public static int client_oil = 2131034126;
        public static int client_oilfilter = 2131034127;
        public static int client_rental = 2131034129;
        public static int client_repair = 2131034130;
        public static int client_suspension = 2131034131;
        public static int client_parts = 2131034128;
        public static int client_garage_x5 = 2131034122;
        public static int client_x5 = 2131034134;
        public static int client_tow = 2131034132;
        public static int client_wash = 2131034133;
        public static int vehicle_camry = 2131034178;
        public static int vehicle_corolla = 2131034179;
        public static int vehicle_rav4 = 2131034181;
        public static int vehicle_bmw5 = 2131034176;
        public static int vehicle_bmwx3 = 2131034177;
        public static int vehicle_granta = 2131034180;
        public static int vehicle_vesta = 2131034185;
        public static int vehicle_solaris = 2131034182;
        public static int vehicle_sportage = 2131034183;
        public static int vehicle_tiguan = 2131034184;

        private drawable() {}
    }

    public static final class raw {
        public static int poedet_notification = 2131361793;
        private raw() {}
    }

    public static final class xml {
        public static int customer_files = 2131623936;
        private xml() {}
    }
}
