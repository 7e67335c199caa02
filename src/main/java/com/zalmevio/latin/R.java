package com.zalmevio.latin;

public final class R {

    public static final class array {
        public static final int keyboards = 2131296256;
        public static final int layouts = 2131296257;
        public static final int themes = 2131296258;
    }

    public static final class attr {
    }

    public static final class bool {
        public static final int fullscreen = 2131165184;
        public static final int portrait = 2131165185;
    }

    public static final class color {
        public static final int item_background = 2131361792;
        public static final int item_background2 = 2131361793;
        public static final int item_desc = 2131361794;
        public static final int item_title = 2131361795;
    }

    public static final class dimen {
        public static final int candidate_font_size = 2131230721;
        public static final int key_height = 2131230720;
    }

    public static final class drawable {
        public static final int add_word = 2130837504;
        public static final int awareness_dotsweep = 2130837505;
        public static final int awareness_keyboardbg = 2130837506;
        public static final int candidate_color = 2130837507;
        public static final int classic_dotsweep = 2130837508;
        public static final int classic_keybg = 2130837509;
        public static final int classic_keybg_checked = 2130837510;
        public static final int classic_keybg_default = 2130837511;
        public static final int classic_keybg_pressed = 2130837512;
        public static final int classic_keyboardbg = 2130837513;
        public static final int clean_keybg = 2130837514;
        public static final int clean_keybg_checked = 2130837515;
        public static final int clean_keybg_default = 2130837516;
        public static final int clean_keybg_pressed = 2130837517;
        public static final int ice_cream_dotsweep = 2130837518;
        public static final int ice_cream_keyboardbg = 2130837519;
        public static final int icon = 2130837520;
        public static final int marker = 2130837521;
        public static final int purple_dotsweep = 2130837522;
        public static final int purple_keyboardbg = 2130837523;
        public static final int selected_state = 2130837524;
        public static final int sym_keyboard_delete = 2130837525;
        public static final int sym_keyboard_delete_rtl = 2130837526;
        public static final int sym_keyboard_info = 2130837527;
        public static final int sym_keyboard_mic = 2130837528;
        public static final int sym_keyboard_return = 2130837529;
        public static final int sym_keyboard_search = 2130837530;
        public static final int sym_keyboard_shift = 2130837531;
        public static final int sym_keyboard_space = 2130837532;
        public static final int t01_intro = 2130837533;
        public static final int t02_make = 2130837534;
        public static final int t03_make_m = 2130837535;
        public static final int t04_make_a = 2130837536;
        public static final int t05_make_k = 2130837537;
        public static final int t06_make_e = 2130837538;
        public static final int t07_make_raise = 2130837539;
        public static final int t08_make_done = 2130837540;
        public static final int t09_make_tip1 = 2130837541;
        public static final int t10_make_tip2 = 2130837542;
        public static final int t10_make_tip2b = 2130837543;
        public static final int t11_make_tip3 = 2130837544;
        public static final int t12_me = 2130837545;
        public static final int t13_me_m = 2130837546;
        public static final int t14_me_e = 2130837547;
        public static final int t15_me_raise = 2130837548;
        public static final int t16_laugh = 2130837549;
        public static final int t17_laugh_la = 2130837550;
        public static final int t18_laugh_ugh = 2130837551;
        public static final int t19_laugh_raise = 2130837552;
        public static final int t20_again = 2130837553;
        public static final int t21_again_a = 2130837554;
        public static final int t22_again_gin = 2130837555;
        public static final int t23_again_raise = 2130837556;
        public static final int t24_again_done = 2130837557;
        public static final int t25_end = 2130837558;
    }

    public static final class id {
        public static final int add_word = 2131427332;
        public static final int add_word_image = 2131427330;
        public static final int add_word_text = 2131427331;
        public static final int candidates = 2131427334;
        public static final int cbEnableZalmevio = 2131427356;
        public static final int cbSelectZalmevio = 2131427360;
        public static final int checkBoxSelectLanguage = 2131427338;
        public static final int gallery = 2131427363;
        public static final int itemBlessing = 2131427361;
        public static final int itemEnableZalmevio = 2131427353;
        public static final int itemPrivacy = 2131427351;
        public static final int itemSelectZalmevio = 2131427357;
        public static final int itemSelectLanguage = 2131427336;
        public static final int itemSettingsAutoCap = 2131427345;
        public static final int itemSettingsAutoCorrect = 2131427346;
        public static final int itemSettingsAutoSpace = 2131427344;
        public static final int itemSettingsBeep = 2131427348;
        public static final int itemSettingsHideCandidates = 2131427347;
        public static final int itemSettingsLanguages = 2131427340;
        public static final int itemSettingsLayout = 2131427341;
        public static final int itemSettingsThemes = 2131427342;
        public static final int itemSettingsUpgrade = 2131427343;
        public static final int itemSettingsVibrate = 2131427349;
        public static final int itemSettingsWrapper = 2131427339;
        public static final int keyboard = 2131427335;
        public static final int labelSelectLanguage = 2131427337;
        public static final int new_word = 2131427329;
        public static final int no_words = 2131427333;
        public static final int scroll_view = 2131427328;
        public static final int textEnableZalmevio = 2131427355;
        public static final int textEnableZalmevioTitle = 2131427354;
        public static final int textPrivacy = 2131427352;
        public static final int textSelectZalmevio = 2131427359;
        public static final int textSelectZalmevioTitle = 2131427358;
        public static final int textSetupTitle = 2131427350;
        public static final int textTip = 2131427362;
    }

    public static final class layout {
        public static final int candidates_view = 2130903040;
        public static final int classic_input_view = 2130903041;
        public static final int clean_input_view = 2130903042;
        public static final int language_row = 2130903043;
        public static final int language_selector = 2130903044;
        public static final int settings = 2130903045;
        public static final int setup_helper = 2130903046;
        public static final int tip = 2130903047;
        public static final int tutorial = 2130903048;
    }

    public static final class raw {
        public static final int de_100k = 2131034112;
        public static final int en_100k = 2131034113;
        public static final int es_150k = 2131034114;
        public static final int eula = 2131034115;
        public static final int fr_150k = 2131034116;
        public static final int he_200k = 2131034117;
        public static final int it_100k = 2131034118;
    }

    public static final class string {
        public static final int browser_app_url = 2131099649;
        public static final int browser_app_url_free = 2131099650;
        public static final int confirm_add_word = 2131099663;
        public static final int default_keyboard = 2131099651;
        public static final int eula_accept = 2131099709;
        public static final int eula_refuse = 2131099710;
        public static final int eula_title = 2131099708;
        public static final int google_play_app_url = 2131099648;
        public static final int ime_lang = 2131099656;
        public static final int ime_name = 2131099652;
        public static final int ime_name_demo = 2131099654;
        public static final int ime_setup = 2131099653;
        public static final int ime_setup_demo = 2131099655;
        public static final int ime_tutorial = 2131099657;
        public static final int info_settings = 2131099715;
        public static final int info_share = 2131099714;
        public static final int info_share2 = 2131099716;
        public static final int info_share3 = 2131099717;
        public static final int info_share4 = 2131099718;
        public static final int info_title = 2131099712;
        public static final int info_tutorial = 2131099713;
        public static final int language_selector_description = 2131099685;
        public static final int language_selector_title = 2131099684;
        public static final int layout_default = 2131099711;
        public static final int no_candidates = 2131099662;
        public static final int recommend_button = 2131099661;
        public static final int recommend_message = 2131099660;
        public static final int settings_auto_cap = 2131099698;
        public static final int settings_auto_cap_desc = 2131099699;
        public static final int settings_auto_correct = 2131099700;
        public static final int settings_auto_correct_desc = 2131099701;
        public static final int settings_auto_space = 2131099696;
        public static final int settings_auto_space_desc = 2131099697;
        public static final int settings_beep = 2131099704;
        public static final int settings_beep_desc = 2131099705;
        public static final int settings_description = 2131099687;
        public static final int settings_hide_candidates = 2131099702;
        public static final int settings_hide_candidates_desc = 2131099703;
        public static final int settings_languages = 2131099688;
        public static final int settings_languages_desc = 2131099689;
        public static final int settings_layout = 2131099690;
        public static final int settings_layout_desc = 2131099691;
        public static final int settings_theme = 2131099692;
        public static final int settings_theme_desc = 2131099693;
        public static final int settings_title = 2131099686;
        public static final int settings_upgrade = 2131099694;
        public static final int settings_upgrade_desc = 2131099695;
        public static final int settings_vibrate = 2131099706;
        public static final int settings_vibrate_desc = 2131099707;
        public static final int setup_blessing = 2131099667;
        public static final int setup_blessing_title = 2131099666;
        public static final int setup_description = 2131099665;
        public static final int setup_enable = 2131099669;
        public static final int setup_enable_demo = 2131099678;
        public static final int setup_enable_old = 2131099670;
        public static final int setup_enable_old_demo = 2131099679;
        public static final int setup_enable_title = 2131099668;
        public static final int setup_enable_title_demo = 2131099677;
        public static final int setup_enabled = 2131099671;
        public static final int setup_enabled_demo = 2131099680;
        public static final int setup_select = 2131099674;
        public static final int setup_select_demo = 2131099682;
        public static final int setup_select_title = 2131099673;
        public static final int setup_select_title_demo = 2131099681;
        public static final int setup_selected = 2131099675;
        public static final int setup_selected_demo = 2131099683;
        public static final int setup_title = 2131099664;
        public static final int setup_title_demo = 2131099676;
        public static final int setup_warning = 2131099672;
        public static final int tip_123 = 2131099722;
        public static final int tip_del = 2131099721;
        public static final int tip_dot = 2131099719;
        public static final int tip_lang = 2131099723;
        public static final int tip_ret = 2131099720;
        public static final int tip_tutorial = 2131099724;
        public static final int upgrade_button = 2131099659;
        public static final int upgrade_message = 2131099658;
    }

    public static final class styleable {
        public static final int Tutorial_android_galleryItemBackground = 0;
        public static final int[] Tutorial = {16842828};
    }

    public static final class xml {
        public static final int kbd_alt = 2130968576;
        public static final int kbd_alt2 = 2130968577;
        public static final int kbd_azerty_alpha = 2130968578;
        public static final int kbd_azerty_fr = 2130968579;
        public static final int kbd_dvorak = 2130968580;
        public static final int kbd_dvorak_alpha = 2130968581;
        public static final int kbd_emo1 = 2130968582;
        public static final int kbd_emo2 = 2130968583;
        public static final int kbd_numbers = 2130968584;
        public static final int kbd_phone = 2130968585;
        public static final int kbd_phone_alt = 2130968586;
        public static final int kbd_qwerty = 2130968587;
        public static final int kbd_qwerty_all = 2130968588;
        public static final int kbd_qwerty_alpha = 2130968589;
        public static final int kbd_qwerty_alpha_he = 2130968590;
        public static final int kbd_qwerty_es = 2130968591;
        public static final int kbd_qwerty_he = 2130968592;
        public static final int kbd_qwerty_it = 2130968593;
        public static final int kbd_qwerty_latin = 2130968594;
        public static final int kbd_qwertz_all = 2130968595;
        public static final int kbd_qwertz_alpha = 2130968596;
        public static final int kbd_qwertz_de = 2130968597;
        public static final int kbd_qwertz_hu = 2130968598;
        public static final int keyboard_de = 2130968599;
        public static final int keyboard_en = 2130968600;
        public static final int keyboard_es = 2130968601;
        public static final int keyboard_fr = 2130968602;
        public static final int keyboard_he = 2130968603;
        public static final int keyboard_hu = 2130968604;
        public static final int keyboard_it = 2130968605;
        public static final int layout_default = 2130968606;
        public static final int layout_dvorak = 2130968607;
        public static final int layout_qwerty = 2130968608;
        public static final int layout_qwertz = 2130968609;
        public static final int method = 2130968610;
        public static final int theme_awareness = 2130968611;
        public static final int theme_classic = 2130968612;
        public static final int theme_ice_cream = 2130968613;
        public static final int theme_purple = 2130968614;
    }
}
