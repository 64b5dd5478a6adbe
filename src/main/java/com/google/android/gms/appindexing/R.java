package com.google.android.gms.appindexing;

public final class R {
    public static final class attr {
        public static final int adSize = 2130771968;
        public static final int adSizes = 2130771969;
        public static final int adUnitId = 2130771970;
        public static final int circleCrop = 2130771980;
        public static final int imageAspectRatio = 2130771979;
        public static final int imageAspectRatioAdjust = 2130771978;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131361813;
        public static final int common_signin_btn_dark_text_default = 2131361814;
        public static final int common_signin_btn_dark_text_disabled = 2131361815;
        public static final int common_signin_btn_dark_text_focused = 2131361816;
        public static final int common_signin_btn_dark_text_pressed = 2131361817;
        public static final int common_signin_btn_default_background = 2131361818;
        public static final int common_signin_btn_light_text_default = 2131361819;
        public static final int common_signin_btn_light_text_disabled = 2131361820;
        public static final int common_signin_btn_light_text_focused = 2131361821;
        public static final int common_signin_btn_light_text_pressed = 2131361822;
        public static final int common_signin_btn_text_dark = 2131361859;
        public static final int common_signin_btn_text_light = 2131361860;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837576;
        public static final int common_ic_googleplayservices = 2130837577;
        public static final int common_signin_btn_icon_dark = 2130837578;
        public static final int common_signin_btn_icon_disabled_dark = 2130837579;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837580;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837581;
        public static final int common_signin_btn_icon_disabled_light = 2130837582;
        public static final int common_signin_btn_icon_focus_dark = 2130837583;
        public static final int common_signin_btn_icon_focus_light = 2130837584;
        public static final int common_signin_btn_icon_light = 2130837585;
        public static final int common_signin_btn_icon_normal_dark = 2130837586;
        public static final int common_signin_btn_icon_normal_light = 2130837587;
        public static final int common_signin_btn_icon_pressed_dark = 2130837588;
        public static final int common_signin_btn_icon_pressed_light = 2130837589;
        public static final int common_signin_btn_text_dark = 2130837590;
        public static final int common_signin_btn_text_disabled_dark = 2130837591;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837592;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837593;
        public static final int common_signin_btn_text_disabled_light = 2130837594;
        public static final int common_signin_btn_text_focus_dark = 2130837595;
        public static final int common_signin_btn_text_focus_light = 2130837596;
        public static final int common_signin_btn_text_light = 2130837597;
        public static final int common_signin_btn_text_normal_dark = 2130837598;
        public static final int common_signin_btn_text_normal_light = 2130837599;
        public static final int common_signin_btn_text_pressed_dark = 2130837600;
        public static final int common_signin_btn_text_pressed_light = 2130837601;
    }

    public static final class id {
        public static final int adjust_height = 2131492871;
        public static final int adjust_width = 2131492872;
        public static final int none = 2131492873;
        public static final int normal = 2131492884;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131427328;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131099648;
    }

    public static final class string {
        public static final int accept = 2131165681;
        public static final int auth_google_play_services_client_facebook_display_name = 2131165688;
        public static final int auth_google_play_services_client_google_display_name = 2131165689;
        public static final int common_android_wear_notification_needs_update_text = 2131165184;
        public static final int common_android_wear_update_text = 2131165185;
        public static final int common_android_wear_update_title = 2131165186;
        public static final int common_google_play_services_api_unavailable_text = 2131165187;
        public static final int common_google_play_services_enable_button = 2131165188;
        public static final int common_google_play_services_enable_text = 2131165189;
        public static final int common_google_play_services_enable_title = 2131165190;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131165191;
        public static final int common_google_play_services_install_button = 2131165192;
        public static final int common_google_play_services_install_text_phone = 2131165193;
        public static final int common_google_play_services_install_text_tablet = 2131165194;
        public static final int common_google_play_services_install_title = 2131165195;
        public static final int common_google_play_services_invalid_account_text = 2131165196;
        public static final int common_google_play_services_invalid_account_title = 2131165197;
        public static final int common_google_play_services_needs_enabling_title = 2131165198;
        public static final int common_google_play_services_network_error_text = 2131165199;
        public static final int common_google_play_services_network_error_title = 2131165200;
        public static final int common_google_play_services_notification_needs_update_title = 2131165201;
        public static final int common_google_play_services_notification_ticker = 2131165202;
        public static final int common_google_play_services_sign_in_failed_text = 2131165203;
        public static final int common_google_play_services_sign_in_failed_title = 2131165204;
        public static final int common_google_play_services_unknown_issue = 2131165205;
        public static final int common_google_play_services_unsupported_text = 2131165206;
        public static final int common_google_play_services_unsupported_title = 2131165207;
        public static final int common_google_play_services_update_button = 2131165208;
        public static final int common_google_play_services_update_text = 2131165209;
        public static final int common_google_play_services_update_title = 2131165210;
        public static final int common_google_play_services_updating_text = 2131165211;
        public static final int common_google_play_services_updating_title = 2131165212;
        public static final int common_open_on_phone = 2131165213;
        public static final int common_signin_button_text = 2131165701;
        public static final int common_signin_button_text_long = 2131165702;
        public static final int create_calendar_message = 2131165703;
        public static final int create_calendar_title = 2131165704;
        public static final int decline = 2131165705;
        public static final int store_picture_message = 2131165733;
        public static final int store_picture_title = 2131165734;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131296260;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {
                2130771968,
                2130771969,
                2130771970
        };
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = {
                2130771978,
                2130771979,
                2130771980
        };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    }
}
