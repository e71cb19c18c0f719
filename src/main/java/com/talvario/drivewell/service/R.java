package com.talvario.drivewell.service;

public final class R {
    public static final class xml {
        public static final int network_security_config = 2132017153;
    }
    public static final class styleable {
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] FontFamily = {
                R.attr.fontProviderAuthority,
                R.attr.fontProviderCerts,
                R.attr.fontProviderFetchStrategy,
                R.attr.fontProviderFetchTimeout,
                R.attr.fontProviderPackage,
                R.attr.fontProviderQuery
        };
        public static final int[] FontFamilyFont = {
                android.R.attr.font,
                android.R.attr.fontWeight,
                android.R.attr.fontStyle,
                R.attr.font,
                R.attr.fontStyle,
                R.attr.fontWeight
        };
        public static final int[] LoadingImageView = {
                R.attr.circleCrop,
                R.attr.imageAspectRatio,
                R.attr.imageAspectRatioAdjust
        };
        public static final int[] SignInButton = {
                R.attr.buttonSize,
                R.attr.colorScheme,
                R.attr.scopeUris
        };
    }
    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131820857;
        public static final int TextAppearance_Compat_Notification_Info = 2131820858;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131820859;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131820860;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131820861;
        public static final int TextAppearance_Compat_Notification_Media = 2131820862;
        public static final int TextAppearance_Compat_Notification_Time = 2131820863;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131820864;
        public static final int TextAppearance_Compat_Notification_Title = 2131820865;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131820866;
        public static final int Widget_Compat_NotificationActionContainer = 2131821027;
        public static final int Widget_Compat_NotificationActionText = 2131821028;
    }
    public static final class string {
        public static final int app_name = 2131755241;
        public static final int common_google_play_services_enable_button = 2131755326;
        public static final int common_google_play_services_enable_text = 2131755327;
        public static final int common_google_play_services_enable_title = 2131755328;
        public static final int common_google_play_services_install_button = 2131755329;
        public static final int common_google_play_services_install_text = 2131755330;
        public static final int common_google_play_services_install_title = 2131755331;
        public static final int common_google_play_services_notification_channel_name = 2131755332;
        public static final int common_google_play_services_notification_ticker = 2131755333;
        public static final int common_google_play_services_unknown_issue = 2131755334;
        public static final int common_google_play_services_unsupported_text = 2131755335;
        public static final int common_google_play_services_update_button = 2131755336;
        public static final int common_google_play_services_update_text = 2131755337;
        public static final int common_google_play_services_update_title = 2131755338;
        public static final int common_google_play_services_updating_text = 2131755339;
        public static final int common_google_play_services_wear_update_text = 2131755340;
        public static final int common_open_on_phone = 2131755341;
        public static final int common_signin_button_text = 2131755342;
        public static final int common_signin_button_text_long = 2131755343;
        public static final int sdk_version_tag = 2131756153;
        public static final int status_bar_notification_info_overflow = 2131756224;
    }
    public static final class layout {
        public static final int notification_action = 2131558649;
        public static final int notification_action_tombstone = 2131558650;
        public static final int notification_media_action = 2131558651;
        public static final int notification_media_cancel_action = 2131558652;
        public static final int notification_template_big_media = 2131558653;
        public static final int notification_template_big_media_custom = 2131558654;
        public static final int notification_template_big_media_narrow = 2131558655;
        public static final int notification_template_big_media_narrow_custom = 2131558656;
        public static final int notification_template_custom_big = 2131558657;
        public static final int notification_template_icon_group = 2131558658;
        public static final int notification_template_lines_media = 2131558659;
        public static final int notification_template_media = 2131558660;
        public static final int notification_template_media_custom = 2131558661;
        public static final int notification_template_part_chronometer = 2131558662;
        public static final int notification_template_part_time = 2131558663;
    }
    public static final class integer {
        public static final int cancel_button_image_alpha = 2131492869;
        public static final int google_play_services_version = 2131492882;
        public static final int status_bar_notification_info_maxnum = 2131492944;
    }
    public static final class id {
        public static final int action0 = 2131427347;
        public static final int action_container = 2131427357;
        public static final int action_divider = 2131427359;
        public static final int action_image = 2131427363;
        public static final int action_text = 2131427371;
        public static final int actions = 2131427372;
        public static final int adjust_height = 2131427384;
        public static final int adjust_width = 2131427385;
        public static final int async = 2131427391;
        public static final int auto = 2131427393;
        public static final int blocking = 2131427417;
        public static final int cancel_action = 2131427445;
        public static final int chronometer = 2131427464;
        public static final int dark = 2131427521;
        public static final int end_padder = 2131427631;
        public static final int forever = 2131427672;
        public static final int icon = 2131427717;
        public static final int icon_group = 2131427718;
        public static final int icon_only = 2131427719;
        public static final int info = 2131427730;
        public static final int italic = 2131427749;
        public static final int light = 2131427822;
        public static final int line1 = 2131427826;
        public static final int line3 = 2131427827;
        public static final int media_actions = 2131427880;
        public static final int none = 2131427925;
        public static final int normal = 2131427926;
        public static final int notification_background = 2131427928;
        public static final int notification_main_column = 2131427929;
        public static final int notification_main_column_container = 2131427930;
        public static final int right_icon = 2131428082;
        public static final int right_side = 2131428083;
        public static final int standard = 2131428197;
        public static final int status_bar_latest_event_content = 2131428208;
        public static final int text = 2131428259;
        public static final int text2 = 2131428260;
        public static final int time = 2131428278;
        public static final int title = 2131428286;
        public static final int wide = 2131428400;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone = 2131230891;
        public static final int common_google_signin_btn_icon_dark = 2131230892;
        public static final int common_google_signin_btn_icon_dark_focused = 2131230893;
        public static final int common_google_signin_btn_icon_dark_normal = 2131230894;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131230895;
        public static final int common_google_signin_btn_icon_disabled = 2131230896;
        public static final int common_google_signin_btn_icon_light = 2131230897;
        public static final int common_google_signin_btn_icon_light_focused = 2131230898;
        public static final int common_google_signin_btn_icon_light_normal = 2131230899;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131230900;
        public static final int common_google_signin_btn_text_dark = 2131230901;
        public static final int common_google_signin_btn_text_dark_focused = 2131230902;
        public static final int common_google_signin_btn_text_dark_normal = 2131230903;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131230904;
        public static final int common_google_signin_btn_text_disabled = 2131230905;
        public static final int common_google_signin_btn_text_light = 2131230906;
        public static final int common_google_signin_btn_text_light_focused = 2131230907;
        public static final int common_google_signin_btn_text_light_normal = 2131230908;
        public static final int common_google_signin_btn_text_light_normal_background = 2131230909;
        public static final int googleg_disabled_color_18 = 2131230961;
        public static final int googleg_standard_color_18 = 2131230962;
        public static final int notification_action_background = 2131231148;
        public static final int notification_bg = 2131231149;
        public static final int notification_bg_low = 2131231150;
        public static final int notification_bg_low_normal = 2131231151;
        public static final int notification_bg_low_pressed = 2131231152;
        public static final int notification_bg_normal = 2131231153;
        public static final int notification_bg_normal_pressed = 2131231154;
        public static final int notification_icon_background = 2131231155;
        public static final int notification_template_icon_bg = 2131231156;
        public static final int notification_template_icon_low_bg = 2131231157;
        public static final int notification_tile_bg = 2131231158;
        public static final int notify_panel_notification_icon_bg = 2131231159;
    }
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165279;
        public static final int compat_button_inset_vertical_material = 2131165280;
        public static final int compat_button_padding_horizontal_material = 2131165281;
        public static final int compat_button_padding_vertical_material = 2131165282;
        public static final int compat_control_corner_material = 2131165283;
        public static final int notification_action_icon_size = 2131165706;
        public static final int notification_action_text_size = 2131165707;
        public static final int notification_big_circle_margin = 2131165708;
        public static final int notification_content_margin_start = 2131165709;
        public static final int notification_large_icon_height = 2131165710;
        public static final int notification_large_icon_width = 2131165711;
        public static final int notification_main_column_padding_top = 2131165712;
        public static final int notification_media_narrow_margin = 2131165713;
        public static final int notification_right_icon_size = 2131165714;
        public static final int notification_right_side_padding_top = 2131165715;
        public static final int notification_small_icon_background_padding = 2131165716;
        public static final int notification_small_icon_size_as_large = 2131165717;
        public static final int notification_subtext_size = 2131165718;
        public static final int notification_top_pad = 2131165719;
        public static final int notification_top_pad_large_text = 2131165720;
    }
    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131099769;
        public static final int common_google_signin_btn_text_dark_default = 2131099770;
        public static final int common_google_signin_btn_text_dark_disabled = 2131099771;
        public static final int common_google_signin_btn_text_dark_focused = 2131099772;
        public static final int common_google_signin_btn_text_dark_pressed = 2131099773;
        public static final int common_google_signin_btn_text_light = 2131099774;
        public static final int common_google_signin_btn_text_light_default = 2131099775;
        public static final int common_google_signin_btn_text_light_disabled = 2131099776;
        public static final int common_google_signin_btn_text_light_focused = 2131099777;
        public static final int common_google_signin_btn_text_light_pressed = 2131099778;
        public static final int common_google_signin_btn_tint = 2131099779;
        public static final int notification_action_color_filter = 2131099995;
        public static final int notification_icon_bg_color = 2131099996;
        public static final int notification_material_background_media_default_color = 2131099997;
        public static final int primary_text_default_material_dark = 2131100004;
        public static final int ripple_material_light = 2131100021;
        public static final int secondary_text_default_material_dark = 2131100025;
        public static final int secondary_text_default_material_light = 2131100026;
    }
    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;
    }
    public static final class attr {
        public static final int buttonSize = 2130968664;
        public static final int circleCrop = 2130968681;
        public static final int colorScheme = 2130968699;
        public static final int font = 2130968799;
        public static final int fontProviderAuthority = 2130968802;
        public static final int fontProviderCerts = 2130968803;
        public static final int fontProviderFetchStrategy = 2130968804;
        public static final int fontProviderFetchTimeout = 2130968805;
        public static final int fontProviderPackage = 2130968806;
        public static final int fontProviderQuery = 2130968807;
        public static final int fontStyle = 2130968808;
        public static final int fontWeight = 2130968809;
        public static final int imageAspectRatio = 2130968881;
        public static final int imageAspectRatioAdjust = 2130968882;
        public static final int scopeUris = 2130969136;
    }
}
