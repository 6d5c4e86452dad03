/*
 * Holds fixed integer resource identifiers, grouped into nested classes by kind: dimensions,
 * layouts, colours, drawables and view ids. Nothing here runs; code elsewhere reads these values
 * by name, for example Resources2.Layout.live_notification_t3. No two constants in this file share
 * a value.
 */
package com.lorvinor.connect;

/**
 * Declares no constructor and keeps no state; the nested classes are static, so they are reached
 * as Resources2.Dimen and so on without any instance.
 */
public final class Resources2 {

    /**
     * Each constant is an identifier for a dimension, not the dimension itself; a size has to be
     * resolved from the identifier at run time.
     */
    public static final class Dimen {

        /**
         * Static final ints set from literals are compile-time constants, so Java copies the value
         * into each class that reads them; a changed value here reaches callers only after they
         * are recompiled.
         */
        public static final int action_bar_height = 2131361792;

        public static final int action_bar_left_padding = 2131361793;

        public static final int content_left_margin = 2131361794;

        public static final int content_right_margin = 2131361795;

        public static final int corner_radius = 2131361796;

        /**
         * Top and bottom padding are separate identifiers, so each side needs its own look-up.
         */
        public static final int expanded_header_padding_bottom = 2131361799;
        public static final int expanded_header_padding_top = 2131361800;
        public static final int expanded_notif_line_2 = 2131361801;

        /**
         * font_14 holds 2131361802, not 14, so the number in a name must never be used as a size
         * directly.
         */
        public static final int font_14 = 2131361802;
        public static final int font_18 = 2131361803;

        public static final int in_app_dialog_width = 2131361804;
        public static final int in_app_image_height = 2131361805;


        /**
         * Likewise, margin_12, margin_16 and margin_24 are identifiers, and the margins come from
         * resolving them.
         */
        public static final int margin_12 = 2131361806;
        public static final int margin_16 = 2131361807;
        public static final int margin_24 = 2131361808;

        public static final int t5_big_image = 2131361809;
    }


    /**
     * Layout identifiers; the collapsed and expanded forms of a template are separate constants,
     * such as live_notification_t3 and live_notification_expanded_t3.
     */
    public static final class Layout {
        public static final int fragment_dialog_template_1 = 2130968577;

        public static final int fragment_dialog_template_3 = 2130968578;
        public static final int layout_notif_eta_marker = 2130968579;
        public static final int live_notification_expanded_t3 = 2130968580;
        public static final int live_notification_expanded_t4 = 2130968581;

        public static final int live_notification_t3 = 2130968582;
    }


    /**
     * Colour identifiers, not colour values; the ARGB colour comes from resolving the identifier.
     */
    public static final class Color {

        public static final int bg_eta = 2131296256;


        /**
         * The base name and its _default, _disabled, _focused and _pressed variants are all
         * distinct values, so a caller must name the exact variant it needs.
         */
        public static final int common_google_signin_btn_text_dark = 2131296279;
        public static final int common_google_signin_btn_text_dark_default = 2131296259;
        public static final int common_google_signin_btn_text_dark_disabled = 2131296260;
        public static final int common_google_signin_btn_text_dark_focused = 2131296261;
        public static final int common_google_signin_btn_text_dark_pressed = 2131296262;
        public static final int common_google_signin_btn_text_light = 2131296280;
        public static final int common_google_signin_btn_text_light_default = 2131296263;
        public static final int common_google_signin_btn_text_light_disabled = 2131296264;
        public static final int common_google_signin_btn_text_light_focused = 2131296265;
        public static final int common_google_signin_btn_text_light_pressed = 2131296266;
        public static final int common_google_signin_btn_tint = 2131296281;
        public static final int dodger_blue = 2131296267;
        public static final int grey_line = 2131296268;

        public static final int image_border = 2131296269;

        public static final int my_rides_opacity = 2131296270;
        public static final int ola_gray_light_disable_text = 2131296271;
        public static final int ola_light_grey_black = 2131296272;
        public static final int ola_pitch_black = 2131296273;
        public static final int ola_text_black_54 = 2131296274;
        public static final int ola_text_pitch_black_86 = 2131296275;
        public static final int ola_white = 2131296276;
        public static final int small_icon_bg = 2131296277;
        /**
         * transparent is an identifier like the rest, so passing it where a colour value is
         * expected gives an opaque colour, not a transparent one.
         */
        public static final int transparent = 2131296278;
    }


    /**
     * Drawable identifiers, resolved to images or shapes where they are used.
     */
    public static final class Drawable {

        public static final int bg_ctc_btn = 2130837505;

        public static final int bg_custom_view = 2130837506;
        public static final int bg_eta_circle = 2130837507;

        public static final int bg_textfield_border = 2130837508;
        public static final int bg_white_rounded = 2130837509;
        public static final int common_full_open_on_phone = 2130837510;

        /**
         * The dark and light icon variants, and the normal, focused and normal_background forms of
         * each, are separate constants with their own values.
         */
        public static final int common_google_signin_btn_icon_dark = 2130837511;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837512;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837513;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2130837514;
        public static final int common_google_signin_btn_icon_disabled = 2130837515;
        public static final int common_google_signin_btn_icon_light = 2130837516;
        public static final int common_google_signin_btn_icon_light_focused = 2130837517;
        public static final int common_google_signin_btn_icon_light_normal = 2130837518;
        public static final int common_google_signin_btn_icon_light_normal_background = 2130837519;
        public static final int common_google_signin_btn_text_dark = 2130837520;
        public static final int common_google_signin_btn_text_dark_focused = 2130837521;
        public static final int common_google_signin_btn_text_dark_normal = 2130837522;
        public static final int common_google_signin_btn_text_dark_normal_background = 2130837523;
        public static final int common_google_signin_btn_text_disabled = 2130837524;
        public static final int common_google_signin_btn_text_light = 2130837525;
        public static final int common_google_signin_btn_text_light_focused = 2130837526;
        public static final int common_google_signin_btn_text_light_normal = 2130837527;
        public static final int common_google_signin_btn_text_light_normal_background = 2130837528;
        public static final int googleg_disabled_color_18 = 2130837529;
        public static final int googleg_standard_color_18 = 2130837530;


        public static final int ic_cross = 2130837534;
        public static final int ic_logo = 2130837535;


        public static final int ic_tick = 2130837541;


        public static final int ola_icon = 2130837544;
        public static final int ola_push = 2130837545;
        public static final int splash_car = 2130837546;

    }


    /**
     * View identifiers, the integers that view look-ups and layout references compare against.
     */
    public static final class Id {

        public static final int action_layout = 2131558445;
        public static final int adjust_height = 2131558409;
        public static final int adjust_width = 2131558410;
        public static final int auto = 2131558414;
        public static final int btn_primary_action = 2131558431;
        public static final int btn_primary_secondary = 2131558432;
        public static final int category_line_view = 2131558440;
        public static final int dark = 2131558415;
        /**
         * The numbers in these names do not follow the values: displayTextView3 is 2131558443 but
         * displayTextView4 is 2131558450, so one id must never be computed from another by adding.
         */
        public static final int displayTextView1 = 2131558441;
        public static final int displayTextView2 = 2131558442;
        public static final int displayTextView3 = 2131558443;
        public static final int displayTextView4 = 2131558450;
        public static final int displayTextView5 = 2131558451;
        public static final int extended_display_text_layout = 2131558449;

        public static final int eta_frame_layout = 2131558433;

        public static final int eta_image = 2131558434;

        public static final int headerImageView = 2131558437;
        public static final int icon_only = 2131558411;
        public static final int image = 2131558427;
        public static final int imageView = 2131558444;
        public static final int item_message = 2131558428;
        public static final int light = 2131558416;
        public static final int line_view = 2131558448;
        /**
         * Short names such as none, auto, dark, light, standard and wide are ordinary id constants
         * here, like the rest of this class.
         */
        public static final int none = 2131558408;
        public static final int standard = 2131558412;
        public static final int textDesc = 2131558430;
        public static final int textHeader = 2131558429;
        public static final int textViewMessage = 2131558439;

        public static final int textViewTime = 2131558452;
        public static final int textViewTitle = 2131558438;
        public static final int time = 2131558435;
        /**
         * txtAction1 and txtAction2 are consecutive values, but they should still be used by name,
         * given the out-of-order ids above.
         */
        public static final int txtAction1 = 2131558446;
        public static final int txtAction2 = 2131558447;

        public static final int unit = 2131558436;
        public static final int wide = 2131558413;
    }
}
