package kr.bralavel.mydesk;

public final class R {
    private R() {}

    public static final class bool {
        public static int light_bars = 2130837504;

        private bool() {}
    }

    public static final class color {
        public static int launcher_bg = 2130903051;
        public static int shortcut_bg = 2130903056;
        public static int shortcut_fg = 2130903057;
        public static int w_accent = 2130903058;
        public static int w_bg = 2130903059;
        public static int w_chip = 2130903060;
        public static int w_late = 2130903061;
        public static int w_line = 2130903062;
        public static int w_on_accent = 2130903063;
        public static int w_routine = 2130903064;
        public static int w_sat = 2130903065;
        public static int w_sub = 2130903066;
        public static int w_sun = 2130903067;
        public static int w_text = 2130903068;
        public static int w_todo = 2130903069;

        private color() {}
    }

    public static final class drawable {
        public static int cal_row = 2131034112;
        public static int cal_today = 2131034113;
        public static int ev_bar = 2131034133;
        public static int ic_launcher_fg = 2131034136;
        public static int ic_notify = 2131034137;
        public static int ic_shortcut_docs = 2131034138;
        public static int ic_shortcut_docs_fg = 2131034139;
        public static int ic_shortcut_inbox = 2131034140;
        public static int ic_shortcut_inbox_fg = 2131034141;
        public static int ic_shortcut_mail = 2131034142;
        public static int ic_shortcut_mail_fg = 2131034143;
        public static int ic_shortcut_test = 2131034144;
        public static int ic_shortcut_test_fg = 2131034145;
        public static int ic_shortcut_todos = 2131034146;
        public static int ic_shortcut_todos_fg = 2131034147;
        public static int ic_tile_clip = 2131034148;
        public static int w_chip = 2131034161;
        public static int w_chip_accent = 2131034162;
        public static int widget_bg = 2131034163;

        private drawable() {}
    }

    public static final class id {
        public static int cal_head = 2131099691;
        public static int cal_next = 2131099692;
        public static int cal_prev = 2131099693;
        public static int cal_root = 2131099694;
        public static int cal_status = 2131099695;
        public static int cal_title = 2131099696;
        public static int cal_year = 2131099697;
        public static int cell_0 = 2131099698;
        public static int cell_1 = 2131099699;
        public static int cell_10 = 2131099700;
        public static int cell_11 = 2131099701;
        public static int cell_12 = 2131099702;
        public static int cell_13 = 2131099703;
        public static int cell_14 = 2131099704;
        public static int cell_15 = 2131099705;
        public static int cell_16 = 2131099706;
        public static int cell_17 = 2131099707;
        public static int cell_18 = 2131099708;
        public static int cell_19 = 2131099709;
        public static int cell_2 = 2131099710;
        public static int cell_20 = 2131099711;
        public static int cell_21 = 2131099712;
        public static int cell_22 = 2131099713;
        public static int cell_23 = 2131099714;
        public static int cell_24 = 2131099715;
        public static int cell_25 = 2131099716;
        public static int cell_26 = 2131099717;
        public static int cell_27 = 2131099718;
        public static int cell_28 = 2131099719;
        public static int cell_29 = 2131099720;
        public static int cell_3 = 2131099721;
        public static int cell_30 = 2131099722;
        public static int cell_31 = 2131099723;
        public static int cell_32 = 2131099724;
        public static int cell_33 = 2131099725;
        public static int cell_34 = 2131099726;
        public static int cell_35 = 2131099727;
        public static int cell_36 = 2131099728;
        public static int cell_37 = 2131099729;
        public static int cell_38 = 2131099730;
        public static int cell_39 = 2131099731;
        public static int cell_4 = 2131099732;
        public static int cell_40 = 2131099733;
        public static int cell_41 = 2131099734;
        public static int cell_5 = 2131099735;
        public static int cell_6 = 2131099736;
        public static int cell_7 = 2131099737;
        public static int cell_8 = 2131099738;
        public static int cell_9 = 2131099739;
        public static int day_0 = 2131099742;
        public static int day_1 = 2131099743;
        public static int day_10 = 2131099744;
        public static int day_11 = 2131099745;
        public static int day_12 = 2131099746;
        public static int day_13 = 2131099747;
        public static int day_14 = 2131099748;
        public static int day_15 = 2131099749;
        public static int day_16 = 2131099750;
        public static int day_17 = 2131099751;
        public static int day_18 = 2131099752;
        public static int day_19 = 2131099753;
        public static int day_2 = 2131099754;
        public static int day_20 = 2131099755;
        public static int day_21 = 2131099756;
        public static int day_22 = 2131099757;
        public static int day_23 = 2131099758;
        public static int day_24 = 2131099759;
        public static int day_25 = 2131099760;
        public static int day_26 = 2131099761;
        public static int day_27 = 2131099762;
        public static int day_28 = 2131099763;
        public static int day_29 = 2131099764;
        public static int day_3 = 2131099765;
        public static int day_30 = 2131099766;
        public static int day_31 = 2131099767;
        public static int day_32 = 2131099768;
        public static int day_33 = 2131099769;
        public static int day_34 = 2131099770;
        public static int day_35 = 2131099771;
        public static int day_36 = 2131099772;
        public static int day_37 = 2131099773;
        public static int day_38 = 2131099774;
        public static int day_39 = 2131099775;
        public static int day_4 = 2131099776;
        public static int day_40 = 2131099777;
        public static int day_41 = 2131099778;
        public static int day_5 = 2131099779;
        public static int day_6 = 2131099780;
        public static int day_7 = 2131099781;
        public static int day_8 = 2131099782;
        public static int day_9 = 2131099783;
        public static int dot_0 = 2131099785;
        public static int dot_1 = 2131099786;
        public static int dot_10 = 2131099787;
        public static int dot_11 = 2131099788;
        public static int dot_12 = 2131099789;
        public static int dot_13 = 2131099790;
        public static int dot_14 = 2131099791;
        public static int dot_15 = 2131099792;
        public static int dot_16 = 2131099793;
        public static int dot_17 = 2131099794;
        public static int dot_18 = 2131099795;
        public static int dot_19 = 2131099796;
        public static int dot_2 = 2131099797;
        public static int dot_20 = 2131099798;
        public static int dot_21 = 2131099799;
        public static int dot_22 = 2131099800;
        public static int dot_23 = 2131099801;
        public static int dot_24 = 2131099802;
        public static int dot_25 = 2131099803;
        public static int dot_26 = 2131099804;
        public static int dot_27 = 2131099805;
        public static int dot_28 = 2131099806;
        public static int dot_29 = 2131099807;
        public static int dot_3 = 2131099808;
        public static int dot_30 = 2131099809;
        public static int dot_31 = 2131099810;
        public static int dot_32 = 2131099811;
        public static int dot_33 = 2131099812;
        public static int dot_34 = 2131099813;
        public static int dot_35 = 2131099814;
        public static int dot_36 = 2131099815;
        public static int dot_37 = 2131099816;
        public static int dot_38 = 2131099817;
        public static int dot_39 = 2131099818;
        public static int dot_4 = 2131099819;
        public static int dot_40 = 2131099820;
        public static int dot_41 = 2131099821;
        public static int dot_5 = 2131099822;
        public static int dot_6 = 2131099823;
        public static int dot_7 = 2131099824;
        public static int dot_8 = 2131099825;
        public static int dot_9 = 2131099826;
        public static int ev_0_0 = 2131099827;
        public static int ev_0_1 = 2131099828;
        public static int ev_0_2 = 2131099829;
        public static int ev_10_0 = 2131099830;
        public static int ev_10_1 = 2131099831;
        public static int ev_10_2 = 2131099832;
        public static int ev_11_0 = 2131099833;
        public static int ev_11_1 = 2131099834;
        public static int ev_11_2 = 2131099835;
        public static int ev_12_0 = 2131099836;
        public static int ev_12_1 = 2131099837;
        public static int ev_12_2 = 2131099838;
        public static int ev_13_0 = 2131099839;
        public static int ev_13_1 = 2131099840;
        public static int ev_13_2 = 2131099841;
        public static int ev_14_0 = 2131099842;
        public static int ev_14_1 = 2131099843;
        public static int ev_14_2 = 2131099844;
        public static int ev_15_0 = 2131099845;
        public static int ev_15_1 = 2131099846;
        public static int ev_15_2 = 2131099847;
        public static int ev_16_0 = 2131099848;
        public static int ev_16_1 = 2131099849;
        public static int ev_16_2 = 2131099850;
        public static int ev_17_0 = 2131099851;
        public static int ev_17_1 = 2131099852;
        public static int ev_17_2 = 2131099853;
        public static int ev_18_0 = 2131099854;
        public static int ev_18_1 = 2131099855;
        public static int ev_18_2 = 2131099856;
        public static int ev_19_0 = 2131099857;
        public static int ev_19_1 = 2131099858;
        public static int ev_19_2 = 2131099859;
        public static int ev_1_0 = 2131099860;
        public static int ev_1_1 = 2131099861;
        public static int ev_1_2 = 2131099862;
        public static int ev_20_0 = 2131099863;
        public static int ev_20_1 = 2131099864;
        public static int ev_20_2 = 2131099865;
        public static int ev_21_0 = 2131099866;
        public static int ev_21_1 = 2131099867;
        public static int ev_21_2 = 2131099868;
        public static int ev_22_0 = 2131099869;
        public static int ev_22_1 = 2131099870;
        public static int ev_22_2 = 2131099871;
        public static int ev_23_0 = 2131099872;
        public static int ev_23_1 = 2131099873;
        public static int ev_23_2 = 2131099874;
        public static int ev_24_0 = 2131099875;
        public static int ev_24_1 = 2131099876;
        public static int ev_24_2 = 2131099877;
        public static int ev_25_0 = 2131099878;
        public static int ev_25_1 = 2131099879;
        public static int ev_25_2 = 2131099880;
        public static int ev_26_0 = 2131099881;
        public static int ev_26_1 = 2131099882;
        public static int ev_26_2 = 2131099883;
        public static int ev_27_0 = 2131099884;
        public static int ev_27_1 = 2131099885;
        public static int ev_27_2 = 2131099886;
        public static int ev_28_0 = 2131099887;
        public static int ev_28_1 = 2131099888;
        public static int ev_28_2 = 2131099889;
        public static int ev_29_0 = 2131099890;
        public static int ev_29_1 = 2131099891;
        public static int ev_29_2 = 2131099892;
        public static int ev_2_0 = 2131099893;
        public static int ev_2_1 = 2131099894;
        public static int ev_2_2 = 2131099895;
        public static int ev_30_0 = 2131099896;
        public static int ev_30_1 = 2131099897;
        public static int ev_30_2 = 2131099898;
        public static int ev_31_0 = 2131099899;
        public static int ev_31_1 = 2131099900;
        public static int ev_31_2 = 2131099901;
        public static int ev_32_0 = 2131099902;
        public static int ev_32_1 = 2131099903;
        public static int ev_32_2 = 2131099904;
        public static int ev_33_0 = 2131099905;
        public static int ev_33_1 = 2131099906;
        public static int ev_33_2 = 2131099907;
        public static int ev_34_0 = 2131099908;
        public static int ev_34_1 = 2131099909;
        public static int ev_34_2 = 2131099910;
        public static int ev_35_0 = 2131099911;
        public static int ev_35_1 = 2131099912;
        public static int ev_35_2 = 2131099913;
        public static int ev_36_0 = 2131099914;
        public static int ev_36_1 = 2131099915;
        public static int ev_36_2 = 2131099916;
        public static int ev_37_0 = 2131099917;
        public static int ev_37_1 = 2131099918;
        public static int ev_37_2 = 2131099919;
        public static int ev_38_0 = 2131099920;
        public static int ev_38_1 = 2131099921;
        public static int ev_38_2 = 2131099922;
        public static int ev_39_0 = 2131099923;
        public static int ev_39_1 = 2131099924;
        public static int ev_39_2 = 2131099925;
        public static int ev_3_0 = 2131099926;
        public static int ev_3_1 = 2131099927;
        public static int ev_3_2 = 2131099928;
        public static int ev_40_0 = 2131099929;
        public static int ev_40_1 = 2131099930;
        public static int ev_40_2 = 2131099931;
        public static int ev_41_0 = 2131099932;
        public static int ev_41_1 = 2131099933;
        public static int ev_41_2 = 2131099934;
        public static int ev_4_0 = 2131099935;
        public static int ev_4_1 = 2131099936;
        public static int ev_4_2 = 2131099937;
        public static int ev_5_0 = 2131099938;
        public static int ev_5_1 = 2131099939;
        public static int ev_5_2 = 2131099940;
        public static int ev_6_0 = 2131099941;
        public static int ev_6_1 = 2131099942;
        public static int ev_6_2 = 2131099943;
        public static int ev_7_0 = 2131099944;
        public static int ev_7_1 = 2131099945;
        public static int ev_7_2 = 2131099946;
        public static int ev_8_0 = 2131099947;
        public static int ev_8_1 = 2131099948;
        public static int ev_8_2 = 2131099949;
        public static int ev_9_0 = 2131099950;
        public static int ev_9_1 = 2131099951;
        public static int ev_9_2 = 2131099952;
        public static int progress = 2131099967;
        public static int wd_0 = 2131099983;
        public static int wd_1 = 2131099984;
        public static int wd_2 = 2131099985;
        public static int wd_3 = 2131099986;
        public static int wd_4 = 2131099987;
        public static int wd_5 = 2131099988;
        public static int wd_6 = 2131099989;
        public static int web = 2131099990;
        public static int week_0 = 2131099991;
        public static int week_1 = 2131099992;
        public static int week_2 = 2131099993;
        public static int week_3 = 2131099994;
        public static int week_4 = 2131099995;
        public static int week_5 = 2131099996;
        public static int widget_add = 2131099998;
        public static int widget_body = 2131099999;
        public static int widget_date = 2131100000;
        public static int widget_head = 2131100001;
        public static int widget_line = 2131100002;
        public static int widget_refresh = 2131100003;
        public static int widget_root = 2131100004;
        public static int widget_status = 2131100005;
        public static int widget_title = 2131100006;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131230720;
        public static int widget_calendar = 2131230728;
        public static int widget_today = 2131230729;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131427328;
        public static int calendar_widget_description = 2131427329;
        public static int calendar_widget_label = 2131427330;
        public static int clip_tile_label = 2131427331;
        public static int downloading = 2131427350;
        public static int gcm_defaultSenderId = 2131427352;
        public static int google_api_key = 2131427353;
        public static int google_app_id = 2131427354;
        public static int no_app = 2131427355;
        public static int process_text_label = 2131427356;
        public static int project_id = 2131427357;
        public static int send_to_pc_label = 2131427358;
        public static int share_label = 2131427359;
        public static int shortcut_docs = 2131427360;
        public static int shortcut_inbox = 2131427361;
        public static int shortcut_mail = 2131427362;
        public static int shortcut_test = 2131427363;
        public static int shortcut_todos = 2131427364;
        public static int test_started = 2131427366;
        public static int widget_description = 2131427367;
        public static int widget_label = 2131427368;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131492864;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131623936;
        public static int shortcuts = 2131623937;
        public static int widget_calendar = 2131623938;
        public static int widget_today = 2131623939;

        private xml() {}
    }
}
