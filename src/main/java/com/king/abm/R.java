package com.king.abm;

public final class R {
    private R() {}

    public static final class anim {
        public static int dialog_fade_in = 2130772000;
        public static int dialog_fade_out = 2130772001;
        public static int dialog_slide_down = 2130772002;
        public static int dialog_slide_left = 2130772003;
        public static int dialog_slide_right = 2130772004;
        public static int dialog_slide_up = 2130772005;

        private anim() {}
    }

    public static final class color {
        public static int black = 2131099705;
        public static int blue = 2131099707;
        public static int grey = 2131099832;
        public static int king_green = 2131099838;
        public static int king_green_pill_btn = 2131099839;
        public static int king_green_pill_btn_secondary = 2131099840;
        public static int king_grey = 2131099841;
        public static int king_orange_dark = 2131099842;
        public static int king_orange_light = 2131099843;
        public static int pink = 2131100507;
        public static int ripple_color = 2131100518;
        public static int semiTransparentColor = 2131100525;
        public static int transparent = 2131100537;
        public static int white = 2131100541;

        private color() {}
    }

    public static final class dimen {
        public static int indicator_size = 2131165420;

        private dimen() {}
    }

    public static final class drawable {
        public static int ad_choices_icon = 2131230849;
        public static int circular_progress_bar = 2131230914;
        public static int circular_shape = 2131230915;
        public static int indicator_active = 2131231084;
        public static int indicator_inactive = 2131231085;
        public static int king_holo_pill_btn_default = 2131231087;
        public static int king_holo_pill_btn_pressed = 2131231088;
        public static int king_holo_pill_btn_selector = 2131231089;
        public static int king_pill_btn_bg = 2131231090;
        public static int player_advertiser_icon_bg = 2131231213;
        public static int player_close_btn = 2131231214;
        public static int player_progressbar_bg = 2131231215;
        public static int player_prompt_dialog_bg = 2131231216;
        public static int player_prompt_dialog_close_btn_color_selector = 2131231217;
        public static int player_screen_gradient = 2131231218;
        public static int selectable_item_background = 2131231221;
        public static int translucent_icon = 2131231229;

        private drawable() {}
    }

    public static final class font {
        public static int king = 2131296256;
        public static int king_thin = 2131296257;

        private font() {}
    }

    public static final class id {
        public static int abm_ad_layout = 2131361830;
        public static int abm_html_layout = 2131361831;
        public static int abm_image_layout = 2131361832;
        public static int abm_video_layout = 2131361833;
        public static int ad_choices_icon = 2131361896;
        public static int advertiser_frame = 2131361906;
        public static int advertiser_icon = 2131361907;
        public static int chapter_image_view = 2131362045;
        public static int chapter_indicator_view = 2131362046;
        public static int chapter_view = 2131362047;
        public static int circular_progress_bar = 2131362052;
        public static int close_button = 2131362060;
        public static int continue_button = 2131362172;
        public static int cta_button = 2131362185;
        public static int description = 2131362198;
        public static int dialog_bg = 2131362205;
        public static int dim_background = 2131362207;
        public static int fragment_container = 2131362337;
        public static int image_view = 2131362405;
        public static int load_spinner = 2131362449;
        public static int lower_screen_gradient = 2131362451;
        public static int message_text = 2131362486;
        public static int mixed_chapter_fragment_container = 2131362489;
        public static int no_icon_view = 2131362544;
        public static int progress_bar = 2131362743;
        public static int progress_bg = 2131362744;
        public static int time_remaining_view = 2131362943;
        public static int title = 2131362946;
        public static int title_text = 2131362950;
        public static int upper_screen_gradient = 2131363060;
        public static int video_player_view = 2131363094;
        public static int webview_container = 2131363124;

        private id() {}
    }

    public static final class layout {
        public static int abm_ad_activity = 2131558428;
        public static int abm_chapter_fragment = 2131558429;
        public static int abm_chapter_video_fragment = 2131558430;
        public static int abm_html_fragment = 2131558431;
        public static int abm_image_fragment = 2131558432;
        public static int abm_mixed_chapter_ad_item = 2131558433;
        public static int abm_video_fragment = 2131558434;
        public static int browser_component_activity = 2131558441;
        public static int prompt_dialog_view = 2131558665;

        private layout() {}
    }

    public static final class raw {
        public static int abm_mraid = 2131886080;
        public static int omsdk_v1 = 2131886087;

        private raw() {}
    }

    public static final class string {
        public static int cta_default_text = 2131951714;
        public static int media_player_prompt_dialog_close_button_text = 2131951831;
        public static int media_player_prompt_dialog_continue_button_text = 2131951832;
        public static int media_player_prompt_dialog_default_message = 2131951833;
        public static int media_player_prompt_dialog_default_title = 2131951834;
        public static int reward_granted = 2131951975;
        public static int reward_in = 2131951976;

        private string() {}
    }

    public static final class style {
        public static int EndCardAnimation = 2132017607;
        public static int MediaPlayerEndCard = 2132017662;
        public static int MediaPlayerPromptDialog = 2132017663;
        public static int PromptDialogAnimation = 2132017721;
        public static int Theme_Transparent = 2132018035;

        private style() {}
    }

    public static final class styleable {
        public static int[] AbmWebView = new int[0];

        private styleable() {}
    }
}
