package com.zalridex.whalepet;

public final class R {
    public static final class layout {
        public static int activity_main      = 2131427356;
        public static int overlay_bubble      = 2131427434;
        public static int overlay_whale       = 2131427436;
        public static int overlay_plugin_confirm = 2131427435;
        public static int item_line           = 2131427376;
        public static int page_home           = 2131427437;
        public static int page_lines          = 2131427438;
        public static int page_settings       = 2131427439;
        public static int dialog_about        = 2131427373;
        private layout() {}
    }
    public static final class id {
        public static int tv_balance     = 2131231193;
        public static int line_text      = 2131230950;
        public static int btn_del_line   = 2131230816;
        public static int ll_lines       = 2131230954;
        public static int et_api_key     = 2131230896;
        public static int btn_toggle     = 2131230821;
        public static int btn_check_balance = 2131230815;
        public static int btn_add_line   = 2131230813;
        // Bottom nav
        public static int tab_home       = 2131231134;
        public static int tab_lines      = 2131231135;
        public static int tab_settings   = 2131231136;
        public static int page_home      = 2131231047;
        public static int page_lines     = 2131231048;
        public static int page_settings  = 2131231049;
        // Settings page buttons
        public static int btn_overlay          = 2131230819;
        public static int btn_battery          = 2131230814;
        public static int btn_notif_settings   = 2131230818;
        public static int btn_about            = 2131230812;
        public static int btn_plugins          = 2131230820;
        // Bubble
        public static int bubble_text    = 2131230822;
        public static int badge_box      = 2131230801;
        public static int btn_edit_line  = 2131230817;
        public static int badge_text     = 2131230803;
        public static int badge_shadow_text = 2131230802;
        public static int root_layout    = 2131231075;
        public static int whale_img      = 2131231206;
        // Overlay plug-in confirm dialog
        public static int confirm_text   = 2131230846;
        public static int confirm_deny   = 2131230845;
        public static int confirm_allow  = 2131230842;
        public static int confirm_always = 2131230843;
        // About dialog text views
        public static int tv_about_version = 2131231192;
        public static int tv_about_desc = 2131231185;
        public static int tv_about_license_title = 2131231187;
        public static int tv_about_license_body = 2131231186;
        public static int tv_about_privacy_title = 2131231189;
        public static int tv_about_privacy_body = 2131231188;
        public static int tv_about_repo_title = 2131231191;
        public static int tv_about_repo_body = 2131231190;
        public static int bottom_bar     = 2131230810;
        private id() {}
    }
    public static final class drawable {
        public static int bubble_bg      = 2131165313;
        public static int whale          = 2131165414;
        public static int ic_launcher_foreground = 2131165329;
        private drawable() {}
    }
    public static final class color {
        public static int ic_launcher_background = 2131034207;
        private color() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 2131689513;
        public static int tab_home = 2131689709;
        public static int tab_lines = 2131689710;
        public static int tab_settings = 2131689711;
        public static int notif_channel_name = 2131689663;
        public static int notif_channel_desc = 2131689662;
        public static int cancel = 2131689535;
        public static int home_hint = 2131689553;
        public static int lines_hint = 2131689557;
        public static int lines_title = 2131689558;
        public static int settings_title = 2131689703;
        public static int settings_perm_hint = 2131689702;
        public static int plugins_title = 2131689696;
        public static int plugins_entry = 2131689695;
        public static int plugin_empty = 2131689683;
        public static int about_title = 2131689508;
        public static int about_entry = 2131689500;
        public static int plugin_delete_title = 2131689680;
        public static int plugin_delete_msg = 2131689679;
        // Misc
        public static int main_title = 2131689576;
        public static int start_service = 2131689706;
        public static int stop_service = 2131689708;
        public static int check_balance_now = 2131689539;
        public static int balance_hint = 2131689517;
        public static int api_key_hint = 2131689512;
        public static int no_api_key = 2131689661;
        public static int notif_title = 2131689666;
        public static int notif_text = 2131689665;
        public static int notif_settings = 2131689664;
        public static int add_line_hint = 2131689510;
        public static int line_empty_warn = 2131689556;
        public static int token_nibble_line = 2131689712;
        // Overlay / perms
        public static int grant_overlay = 2131689550;
        public static int overlay_granted = 2131689667;
        public static int auto_granted = 2131689516;
        public static int battery_whitelist = 2131689519;
        public static int battery_whitelisted = 2131689521;
        public static int save = 2131689697;
        // Plug-in
        public static int plugin_installed = 2131689689;
        public static int plugin_enable = 2131689684;
        public static int plugin_disable = 2131689682;
        public static int plugin_authorize = 2131689675;
        public static int plugin_caps_none = 2131689677;
        public static int plugin_confirm_format = 2131689678;
        public static int plugin_allow = 2131689673;
        public static int plugin_always_allow = 2131689674;
        public static int plugin_deny = 2131689681;
        public static int about_open_github = 2131689503;
        public static int about_version_format = 2131689509;
        public static int about_desc = 2131689499;
        public static int about_license_title = 2131689502;
        public static int about_license_body = 2131689501;
        public static int about_privacy_title = 2131689505;
        public static int about_privacy_body = 2131689504;
        public static int about_repo_title = 2131689507;
        public static int about_repo_body = 2131689506;
        public static int confirm_delete = 2131689541;
        public static int delete_line_title = 2131689543;
        public static int delete_line_msg = 2131689542;
        public static int low_battery_line = 2131689559;
        public static int edit_line_hint = 2131689544;
        public static int plugin_install = 2131689685;
        public static int plugin_install_hint = 2131689687;
        public static int plugin_install_sample = 2131689688;
        public static int plugin_install_failed = 2131689686;
        public static int plugin_none_selected = 2131689690;
        public static int plugin_state_on = 2131689694;
        public static int plugin_state_off = 2131689693;
        public static int plugin_notif_channel = 2131689691;
        public static int plugin_revoke = 2131689692;
        public static int plugin_authorized = 2131689676;
        public static int battery_granting = 2131689518;
        public static int granting_overlay = 2131689551;
        public static int auto_grant_failed = 2131689515;
        public static int battery_whitelist_failed = 2131689520;
        private string() {}
    }
    public static final class style {
        public static int Theme_WhalePet = 2131755636;
        private style() {}
    }
    private R() {}
}
