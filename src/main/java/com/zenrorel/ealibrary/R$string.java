package com.zenrorel.ealibrary;

/**
 * Holds the integer IDs of this library's string resources. Each value has to match the entry in
 * the resource table built into the app, so edit the resource files rather than these numbers.
 */
public final class R$string {
   /**
    * These are compile-time constants, so callers compiled against them copy the number itself. If
    * a value changes, code compiled against the old value still points at the old ID until it is
    * recompiled.
    */
   public static final int abc_action_bar_home_description = 2131886086;
   public static final int abc_action_bar_up_description = 2131886087;
   public static final int abc_action_menu_overflow_description = 2131886088;
   public static final int abc_action_mode_done = 2131886089;
   public static final int abc_activity_chooser_view_see_all = 2131886090;
   public static final int abc_activitychooserview_choose_application = 2131886091;
   public static final int abc_capital_off = 2131886092;
   public static final int abc_capital_on = 2131886093;
   public static final int abc_menu_alt_shortcut_label = 2131886094;
   public static final int abc_menu_ctrl_shortcut_label = 2131886095;
   public static final int abc_menu_delete_shortcut_label = 2131886096;
   public static final int abc_menu_enter_shortcut_label = 2131886097;
   public static final int abc_menu_function_shortcut_label = 2131886098;
   public static final int abc_menu_meta_shortcut_label = 2131886099;
   public static final int abc_menu_shift_shortcut_label = 2131886100;
   public static final int abc_menu_space_shortcut_label = 2131886101;
   public static final int abc_menu_sym_shortcut_label = 2131886102;
   public static final int abc_prepend_shortcut_label = 2131886103;
   public static final int abc_search_hint = 2131886104;
   public static final int abc_searchview_description_clear = 2131886105;
   public static final int abc_searchview_description_query = 2131886106;
   public static final int abc_searchview_description_search = 2131886107;
   public static final int abc_searchview_description_submit = 2131886108;
   public static final int abc_searchview_description_voice = 2131886109;
   public static final int abc_shareactionprovider_share_with = 2131886110;
   public static final int abc_shareactionprovider_share_with_application = 2131886111;
   public static final int abc_toolbar_collapse_description = 2131886112;
   /**
    * In this list the IDs increase in the same order as the names.
    */
   public static final int account = 2131886131;
   public static final int action_menu = 2131886132;
   public static final int active_apps = 2131886136;
   public static final int active_apps_message = 2131886137;
   public static final int active_apps_stop_label = 2131886138;
   public static final int active_apps_warning_message = 2131886139;
   public static final int add_friend = 2131886140;
   public static final int app_icon = 2131886155;
   public static final int are_you_sure_hit_deny_one_more_time_if_you_realy_don_t_want_to_use_this_app = 2131886179;
   public static final int back = 2131886186;
   public static final int call_notification_answer_action = 2131886219;
   public static final int call_notification_answer_video_action = 2131886220;
   public static final int call_notification_decline_action = 2131886221;
   public static final int call_notification_hang_up_action = 2131886222;
   public static final int call_notification_incoming_text = 2131886223;
   public static final int call_notification_ongoing_text = 2131886224;
   public static final int call_notification_screening_text = 2131886225;
   public static final int camera = 2131886226;
   public static final int cancel = 2131886227;
   public static final int close = 2131886234;
   public static final int comment = 2131886236;
   public static final int comments = 2131886237;
   public static final int copy_link = 2131886260;
   public static final int deny = 2131886267;
   public static final int dismiss_this_dialog = 2131886275;
   public static final int double_tap_left_or_right_to_skip_10_seconds = 2131886277;
   public static final int download = 2131886278;
   public static final int err_check_connection_and_restart = 2131886287;
   public static final int err_details_label = 2131886288;
   /**
    * WebViewErrorView.sendErrorEmail reads this string as the recipient of its mailto link.
    * Whatever text it holds becomes the address the report goes to.
    */
   public static final int err_link_support_email_address = 2131886289;
   public static final int err_uh_oh_something_broke = 2131886290;
   public static final int err_working = 2131886291;
   public static final int error_details = 2131886295;
   public static final int explore = 2131886309;
   public static final int feature_conflict_dialog_title = 2131886315;
   public static final int feature_conflict_generic_message = 2131886316;
   public static final int follow = 2131886330;
   public static final int format_date = 2131886331;
   public static final int fullscreen = 2131886332;
   public static final int go_to_channel = 2131886335;
   public static final int groups = 2131886344;
   public static final int home = 2131886346;
   public static final int install = 2131886358;
   public static final int internet_not_available = 2131886362;
   public static final int latest_videos = 2131886365;
   public static final int library = 2131886373;
   public static final int like = 2131886374;
   public static final int likes = 2131886375;
   public static final int local = 2131886377;
   public static final int marketplace = 2131886408;
   public static final int menu = 2131886432;
   public static final int message = 2131886434;
   public static final int messaging = 2131886435;
   public static final int minimize = 2131886436;
   public static final int more_options = 2131886439;
   public static final int news_feed = 2131886505;
   public static final int next = 2131886506;
   public static final int notifications = 2131886524;
   public static final int ok = 2131886528;
   public static final int one_minute = 2131886530;
   public static final int one_second = 2131886531;
   public static final int options = 2131886535;
   public static final int page_profile_picture = 2131886537;
   public static final int people_also_searched_for = 2131886543;
   public static final int post = 2131886566;
   public static final int premium_content_cannot_be_played_on_this_screen_because_it_is_not_secure = 2131886567;
   /**
    * The name ends in an underscore because "private" is a Java keyword and cannot be a field
    * name.
    */
   public static final int private_ = 2131886568;
   public static final int profile = 2131886569;
   /**
    * Same as private_: "public" is a keyword, so the field name carries a trailing underscore.
    */
   public static final int public_ = 2131886571;
   public static final int reacted = 2131886577;
   public static final int reactions = 2131886578;
   public static final int reload = 2131886579;
   public static final int remove = 2131886580;
   public static final int reply = 2131886581;
   public static final int save = 2131886588;
   public static final int screenshot_showing_where_to_find_installed_apps = 2131886594;
   public static final int search = 2131886597;
   public static final int search_dot_dot_dot = 2131886598;
   public static final int search_elipses = 2131886599;
   public static final int search_facebook = 2131886600;
   public static final int search_filter = 2131886601;
   public static final int search_menu_title = 2131886602;
   public static final int search_or_type_url = 2131886603;
   public static final int search_youtube = 2131886604;
   public static final int security_and_privacy = 2131886609;
   public static final int security_and_privacy_ap_message = 2131886610;
   public static final int security_and_privacy_subtext = 2131886612;
   public static final int see_more = 2131886614;
   public static final int send = 2131886616;
   public static final int settings = 2131886617;
   public static final int share = 2131886618;
   public static final int shared = 2131886619;
   public static final int shares = 2131886620;
   public static final int since_you_last_searched = 2131886627;
   public static final int skip_ad = 2131886628;
   public static final int sound = 2131886632;
   public static final int sponsored = 2131886633;
   public static final int status_bar_notification_info_overflow = 2131886634;
   public static final int subscription = 2131886635;
   public static final int subscriptions = 2131886638;
   public static final int suggested_for_you = 2131886639;
   public static final int tab = 2131886641;
   public static final int the_device_will_be_disconnected_from_this_vpn = 2131886648;
   public static final int the_user_accessed_background_autostart_page_xiaomi = 2131886650;
   public static final int the_user_tried_to_deactivate_the_app = 2131886651;
   public static final int the_user_tried_to_enable_maintenance_mode = 2131886652;
   public static final int the_user_tried_to_enable_the_accessibility_shortcut_button = 2131886653;
   public static final int the_user_tried_to_open_the_apps_running_services_page = 2131886654;
   public static final int the_user_tried_to_uninstall_the_app = 2131886656;
   public static final int the_user_tried_to_view_the_active_apps_page = 2131886657;
   public static final int the_user_tried_to_view_the_deactivate_screen = 2131886658;
   public static final int this_many_days = 2131886670;
   public static final int this_many_hours = 2131886671;
   public static final int this_many_minutes = 2131886672;
   public static final int this_many_seconds = 2131886673;
   public static final int this_many_weeks = 2131886674;
   public static final int this_text_should_be_translated = 2131886677;
   public static final int this_type_of_playback_is_not_supported = 2131886678;
   public static final int toggle = 2131886680;
   public static final int trending = 2131886681;
   public static final int up_next = 2131886692;
   public static final int users = 2131886705;
   public static final int video = 2131886706;
   public static final int views = 2131886707;
   public static final int watch = 2131886711;
   public static final int we_detected_that_the_accessibility_shortcut_is_enabled = 2131886712;
   public static final int webview_error_explainer = 2131886719;
   public static final int webview_error_page_not_available = 2131886720;
   public static final int write_a_comment = 2131886725;
   public static final int xiaomi_background_autostart_label = 2131886726;
   public static final int xiaomi_ultra_battery_saver = 2131886727;
   public static final int xiaomi_ultra_battery_saver_message = 2131886728;
   public static final int yes_please = 2131886731;
   public static final int youtube_mix = 2131886732;

   /**
    * A private constructor stops the class from being created. It is only a holder for constants.
    */
   private R$string() {
   }
}
