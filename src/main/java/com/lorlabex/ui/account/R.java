package com.lorlabex.ui.account;

public final class R {
    private R() {
    }

    public static final class dimen {
        public static final int kg_ui_account__bind_and_unbind_item_margin_ver = 2131165497;
        public static final int kg_ui_account__kg_account_list_item_padding_hor = 2131165498;
        public static final int kg_ui_account__kg_role_avatar_margin = 2131165499;
        public static final int kg_ui_account__kg_role_item_margin_hor = 2131165500;
        public static final int kg_ui_account__kg_role_item_top_margin = 2131165501;

        private dimen() {
        }
    }

    public static final class id {
        public static final int kg_ui_account__btn_container = 2131296623;
        public static final int kg_ui_account__content_area = 2131296624;
        public static final int kg_ui_account__keep_login = 2131296625;
        public static final int kg_ui_account__keep_login_text = 2131296626;
        public static final int kg_ui_account__kg_account_and_arrow = 2131296627;
        public static final int kg_ui_account__kg_avatar = 2131296628;
        public static final int kg_ui_account__logo_and_lorlabex = 2131296629;
        public static final int kg_ui_account__one_key_binding = 2131296630;
        public static final int kg_ui_account__other_platform = 2131296631;
        public static final int kg_ui_account__other_platform_top_divider = 2131296632;
        public static final int kg_ui_account__role_avatar = 2131296633;
        public static final int kg_ui_account__role_count = 2131296634;
        public static final int kg_ui_account__role_king = 2131296635;
        public static final int kg_ui_account__role_level = 2131296636;
        public static final int kg_ui_account__role_name = 2131296637;
        public static final int kg_ui_account__start_new_game = 2131296638;
        public static final int kg_ui_account__switch_account_hint = 2131296639;
        public static final int kg_ui_account__tips = 2131296640;
        public static final int kg_ui_account__tips_bg = 2131296641;
        public static final int kg_ui_account__tips_dot_def = 2131296642;
        public static final int kg_ui_account__tips_dot_second = 2131296643;

        private id() {
        }
    }

    public static final class string {
        public static final int kg_ui_account__account = 2131821019;
        public static final int kg_ui_account__account_bind_hint = 2131821020;
        public static final int kg_ui_account__account_bind_or_unbind = 2131821021;
        public static final int kg_ui_account__account_manager = 2131821022;
        public static final int kg_ui_account__bind = 2131821023;
        public static final int kg_ui_account__bind_current_role = 2131821024;
        public static final int kg_ui_account__bind_failed = 2131821025;
        public static final int kg_ui_account__bind_failed_hint = 2131821026;
        public static final int kg_ui_account__bind_kg_account = 2131821027;
        public static final int kg_ui_account__bind_succeed = 2131821028;
        public static final int kg_ui_account__cancel = 2131821029;
        public static final int kg_ui_account__cancel_keep_login_status_hint = 2131821030;
        public static final int kg_ui_account__cancel_login_status = 2131821031;
        public static final int kg_ui_account__cannot_switch = 2131821032;
        public static final int kg_ui_account__closed = 2131821033;
        public static final int kg_ui_account__confirm = 2131821034;
        public static final int kg_ui_account__contact_customer_service = 2131821035;
        public static final int kg_ui_account__contact_the_game_moderator = 2131821036;
        public static final int kg_ui_account__current_account_already_login = 2131821037;
        public static final int kg_ui_account__current_account_in_use_and_cannot_delete = 2131821038;
        public static final int kg_ui_account__current_account_invalid_and_please_login_again = 2131821039;
        public static final int kg_ui_account__current_account_invalid_and_switch_to_recently_login = 2131821040;
        public static final int kg_ui_account__delete_succeed = 2131821041;
        public static final int kg_ui_account__dot = 2131821042;
        public static final int kg_ui_account__faq = 2131821043;
        public static final int kg_ui_account__fb_account = 2131821044;
        public static final int kg_ui_account__google_account = 2131821045;
        public static final int kg_ui_account__having_been_bound = 2131821046;
        public static final int kg_ui_account__keep_login = 2131821047;
        public static final int kg_ui_account__keep_login_status = 2131821048;
        public static final int kg_ui_account__keep_login_status_failed_hint = 2131821049;
        public static final int kg_ui_account__king = 2131821050;
        public static final int kg_ui_account__level = 2131821051;
        public static final int kg_ui_account__login = 2131821052;
        public static final int kg_ui_account__login_invalid_and_hide_account = 2131821053;
        public static final int kg_ui_account__login_more_account = 2131821054;
        public static final int kg_ui_account__name = 2131821055;
        public static final int kg_ui_account__no_bound_roles = 2131821056;
        public static final int kg_ui_account__not_bound = 2131821057;
        public static final int kg_ui_account__not_open_keep_login_status = 2131821058;
        public static final int kg_ui_account__not_switch_this_role = 2131821059;
        public static final int kg_ui_account__one_key_bind_failed_hint = 2131821060;
        public static final int kg_ui_account__one_key_binding = 2131821061;
        public static final int kg_ui_account__open = 2131821062;
        public static final int kg_ui_account__open_keep_login_hint = 2131821063;
        public static final int kg_ui_account__open_keep_login_status = 2131821064;
        public static final int kg_ui_account__open_succeed = 2131821065;
        public static final int kg_ui_account__other_platform_account = 2131821066;
        public static final int kg_ui_account__refresh = 2131821067;
        public static final int kg_ui_account__register = 2131821068;
        public static final int kg_ui_account__register_new_account = 2131821069;
        public static final int kg_ui_account__role_list_refresh_hint = 2131821070;
        public static final int kg_ui_account__role_list_tips = 2131821071;
        public static final int kg_ui_account__role_number = 2131821072;
        public static final int kg_ui_account__start_new_game = 2131821073;
        public static final int kg_ui_account__start_new_game_hint_1 = 2131821074;
        public static final int kg_ui_account__start_new_game_hint_2 = 2131821075;
        public static final int kg_ui_account__start_new_game_hint_3 = 2131821076;
        public static final int kg_ui_account__sure = 2131821077;
        public static final int kg_ui_account__sure_delete_account_hint = 2131821078;
        public static final int kg_ui_account__sure_one_key_bind_hint = 2131821079;
        public static final int kg_ui_account__sure_switch_role_1 = 2131821080;
        public static final int kg_ui_account__sure_switch_role_2 = 2131821081;
        public static final int kg_ui_account__sure_unbind_hint = 2131821082;
        public static final int kg_ui_account__switch_account = 2131821083;
        public static final int kg_ui_account__switch_account_failed = 2131821084;
        public static final int kg_ui_account__switch_account_hint = 2131821085;
        public static final int kg_ui_account__switch_account_to = 2131821086;
        public static final int kg_ui_account__switch_role_failed = 2131821087;
        public static final int kg_ui_account__switch_role_to_same_social_platform = 2131821088;
        public static final int kg_ui_account__this_account_no_role = 2131821089;
        public static final int kg_ui_account__tips = 2131821090;
        public static final int kg_ui_account__tips_status_0_0 = 2131821091;
        public static final int kg_ui_account__tips_status_0_1 = 2131821092;
        public static final int kg_ui_account__tips_status_1 = 2131821093;
        public static final int kg_ui_account__tips_status_2 = 2131821094;
        public static final int kg_ui_account__tips_status_3 = 2131821095;
        public static final int kg_ui_account__tips_status_4 = 2131821096;
        public static final int kg_ui_account__unbind = 2131821097;
        public static final int kg_ui_account__unbind_failed = 2131821098;
        public static final int kg_ui_account__unbind_social_platform_failed = 2131821099;
        public static final int kg_ui_account__unbind_succeed = 2131821100;
        public static final int kg_ui_account__vk_account = 2131821101;
        public static final int kg_ui_account__wechat_account = 2131821102;
        public static final int kg_ui_account__what_is_lorlabex = 2131821103;

        private string() {
        }
    }
}
