package kr.evdevel.moonlittiles;

public final class R {
    private R(){}
    public static final class drawable {
        public static int avatar_crane=0x7f040000, avatar_lotus=0x7f040001, avatar_moon=0x7f040002;
        public static int garden_blossom=0x7f040003, garden_bridge=0x7f040004, garden_ground=0x7f040005;
        public static int garden_lantern=0x7f040006, garden_pavilion=0x7f040007, garden_pine=0x7f040008;
        public static int garden_pond=0x7f040009, home_garden=0x7f04000a, home_wordmark=0x7f04000b;
        public static int ic_launcher=0x7f040012, launcher_art=0x7f040013;
        public static int tile_bamboo_1=0x7f040021, tile_bamboo_2=0x7f040022, tile_bamboo_3=0x7f040023;
        public static int tile_bamboo_4=0x7f040024, tile_bamboo_5=0x7f040025, tile_bamboo_6=0x7f040026;
        public static int tile_bamboo_7=0x7f040027, tile_bamboo_8=0x7f040028, tile_bamboo_9=0x7f040029;
        public static int tile_dot_1=0x7f04002a, tile_dot_2=0x7f04002b, tile_dot_3=0x7f04002c;
        public static int tile_dot_4=0x7f04002d, tile_dot_5=0x7f04002e, tile_dot_6=0x7f04002f;
        public static int tile_dot_7=0x7f040030, tile_dot_8=0x7f040031, tile_dot_9=0x7f040032;
        public static int tile_east=0x7f040033, tile_green=0x7f040034, tile_man_1=0x7f040035;
        public static int tile_man_2=0x7f040036, tile_man_3=0x7f040037, tile_man_4=0x7f040038;
        public static int tile_man_5=0x7f040039, tile_man_6=0x7f04003a, tile_man_7=0x7f04003b;
        public static int tile_man_8=0x7f04003c, tile_man_9=0x7f04003d, tile_north=0x7f04003e;
        public static int tile_red=0x7f04003f, tile_south=0x7f040040, tile_west=0x7f040041;
        public static int tile_white=0x7f040042;
        private drawable(){}
    }
    public static final class raw {
        public static int bgm_moonlit_garden=0x7f080000, sfx_blocked=0x7f080001, sfx_deselect=0x7f080002;
        public static int sfx_hint=0x7f080003, sfx_lose=0x7f080004, sfx_match=0x7f080005;
        public static int sfx_mismatch=0x7f080006, sfx_select=0x7f080007, sfx_shuffle=0x7f080008;
        public static int sfx_timeout=0x7f080009, sfx_ui=0x7f08000a, sfx_win=0x7f08000b;
        private raw(){}
    }
    public static final class xml { public static int update_paths=0x7f0c0000; private xml(){} }
    public static final class style { public static int AppTheme=0x7f0a0000; private style(){} }
}
