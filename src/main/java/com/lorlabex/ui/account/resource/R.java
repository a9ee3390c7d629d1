package com.lorlabex.ui.account.resource;

public final class R {
    
    private R() {
    }
    
    public static final class drawable {
        
        public static final int kg_ui_account__def_kg_avatar = 0x7f080131;
        public static final int kg_ui_account__def_role_avatar = 0x7f080132;
        public static final int kg_ui_account__icon_check = 0x7f080139;
        public static final int kg_ui_account__icon_close = 0x7f08013a;
        public static final int kg_ui_account__icon_off = 0x7f08013c;
        public static final int kg_ui_account__icon_on = 0x7f08013d;
        public static final int kg_ui_account__bg_account = 0x7f08011d;
        public static final int kg_ui_account__btn_back = 0x7f080129;
        public static final int kg_ui_account__btn_green = 0x7f08012d;
        public static final int kg_ui_account__bg_account_name = 0x7f08011e;
        public static final int kg_ui_account__bg_account_panel = 0x7f08011f;
        public static final int kg_ui_account__bg_check = 0x7f080120;
        public static final int kg_ui_account__bg_list_1 = 0x7f080121;
        public static final int kg_ui_account__bg_list_2 = 0x7f080122;
        public static final int kg_ui_account__bg_popup = 0x7f080123;
        public static final int kg_ui_account__bg_popup_title = 0x7f080124;
        public static final int kg_ui_account__bg_roles_tips = 0x7f080125;
        public static final int kg_ui_account__bg_tips = 0x7f080126;
        public static final int kg_ui_account__bg_toast = 0x7f080127;
        public static final int kg_ui_account__bg_top_title = 0x7f080128;
        public static final int kg_ui_account__btn_blue = 0x7f08012a;
        public static final int kg_ui_account__btn_blue_small = 0x7f08012b;
        public static final int kg_ui_account__btn_close = 0x7f08012c;
        public static final int kg_ui_account__btn_green_small = 0x7f08012e;
        public static final int kg_ui_account__btn_popup_close = 0x7f08012f;
        public static final int kg_ui_account__btn_popup_red = 0x7f080130;
        public static final int kg_ui_account__icon_account_facebook = 0x7f080133;
        public static final int kg_ui_account__icon_account_frame = 0x7f080134;
        public static final int kg_ui_account__icon_account_google = 0x7f080135;
        public static final int kg_ui_account__icon_account_wechat = 0x7f080138;
        public static final int kg_ui_account__icon_account_kg = 0x7f080136;
        public static final int kg_ui_account__icon_account_vk = 0x7f080137;
        public static final int kg_ui_account__icon_list_check = 0x7f08013b;
        public static final int kg_ui_account__account_name_line = 0x7f08011a;
        public static final int kg_ui_account__account_name_panel = 0x7f08011b;
        public static final int kg_ui_account__account_name_panel_select = 0x7f08011c;
        public static final int kg_ui_account__role_list_bg = 0x7f08013e;
        public static final int kg_ui_account__title_kg_bg = 0x7f08013f;
        public static final int kg_ui_account__title_kglogo = 0x7f080140;
        public static final int kg_ui_account__title_other_divider = 0x7f080141;
        
        private drawable() {
        }
    }
    
    public static final class color {
        
        public static final int kg_ui_account__title = 0x7f06013a;
        public static final int kg_ui_account__content = 0x7f060137;
        public static final int kg_ui_account__btn_text = 0x7f060136;
        public static final int kg_ui_account__pop_title = 0x7f060138;
        public static final int kg_ui_account__small_title = 0x7f060139;
        
        private color() {
        }
    }
    
}
