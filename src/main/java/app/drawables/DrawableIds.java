/*
 * Maps each drawable name to a fixed int ID, held as a public static final constant, with no
 * methods and no state beyond the constants. The 268 constants are declared in character-code
 * order of their names, and each value is exactly one more than the one before it, from 2131230726
 * to 2131230993, so declaration order and numeric order agree. Callers read a constant by name
 * wherever an int ID is needed. Each field is a compile-time constant, so the Java compiler copies
 * its value into every calling class, and those classes keep the old number until they are
 * recompiled.
 */
package app.drawables;

/**
 * Holds one int constant per drawable name.
 */
public final class DrawableIds {

    /**
     * First and smallest ID. Each later constant equals this value plus its zero-based position in
     * the list: alipay, the 85th name, is 2131230726 + 84 = 2131230810.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230726;

    /**
     * Every value differs from every other, so any of these constants can serve together as case
     * labels in one switch. Two constants with the same value in one switch would stop it from
     * compiling.
     */
    public static final int abc_action_bar_item_background_material = 2131230727;

    public static final int abc_btn_borderless_material = 2131230728;

    public static final int abc_btn_check_material = 2131230729;

    /**
     * The _000 and _015 suffixes compare as strings, and '0' sorts before '1', so this name comes
     * first and takes the smaller ID, 2131230730 against 2131230731.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230730;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131230731;

    public static final int abc_btn_colored_material = 2131230732;

    public static final int abc_btn_default_mtrl_shape = 2131230733;

    public static final int abc_btn_radio_material = 2131230734;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230735;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230736;

    /**
     * The zero-padded suffixes _00001 and _00012 make string order match numeric order, so the
     * pair keeps consecutive IDs 2131230737 and 2131230738.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230737;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230738;

    public static final int abc_cab_background_internal_bg = 2131230739;

    public static final int abc_cab_background_top_material = 2131230740;

    public static final int abc_cab_background_top_mtrl_alpha = 2131230741;

    public static final int abc_control_background_material = 2131230742;

    public static final int abc_dialog_material_background = 2131230743;

    public static final int abc_edit_text_material = 2131230744;

    public static final int abc_ic_ab_back_material = 2131230745;

    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230746;

    public static final int abc_ic_clear_material = 2131230747;

    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230748;

    public static final int abc_ic_go_search_api_material = 2131230749;

    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230750;

    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230751;

    public static final int abc_ic_menu_overflow_material = 2131230752;

    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230753;

    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230754;

    public static final int abc_ic_menu_share_mtrl_alpha = 2131230755;

    public static final int abc_ic_search_api_material = 2131230756;

    public static final int abc_ic_star_black_16dp = 2131230757;

    public static final int abc_ic_star_black_36dp = 2131230758;

    public static final int abc_ic_star_black_48dp = 2131230759;

    public static final int abc_ic_star_half_black_16dp = 2131230760;

    public static final int abc_ic_star_half_black_36dp = 2131230761;

    public static final int abc_ic_star_half_black_48dp = 2131230762;

    public static final int abc_ic_voice_search_api_material = 2131230763;

    /**
     * Within this dark and light pair, "dark" sorts before "light", so the dark name holds
     * 2131230764 and the light name 2131230765. The same ordering repeats in the list_pressed,
     * selector_disabled and selector pairs below.
     */
    public static final int abc_item_background_holo_dark = 2131230764;

    public static final int abc_item_background_holo_light = 2131230765;

    public static final int abc_list_divider_material = 2131230766;

    public static final int abc_list_divider_mtrl_alpha = 2131230767;

    public static final int abc_list_focused_holo = 2131230768;

    public static final int abc_list_longpressed_holo = 2131230769;

    public static final int abc_list_pressed_holo_dark = 2131230770;

    public static final int abc_list_pressed_holo_light = 2131230771;

    public static final int abc_list_selector_background_transition_holo_dark = 2131230772;

    public static final int abc_list_selector_background_transition_holo_light = 2131230773;

    public static final int abc_list_selector_disabled_holo_dark = 2131230774;

    public static final int abc_list_selector_disabled_holo_light = 2131230775;

    /**
     * Follows the two selector_disabled names because 'd' sorts before 'h' at the first differing
     * character, which places it at 2131230776 rather than ahead of them.
     */
    public static final int abc_list_selector_holo_dark = 2131230776;

    public static final int abc_list_selector_holo_light = 2131230777;

    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230778;

    public static final int abc_popup_background_mtrl_mult = 2131230779;

    public static final int abc_ratingbar_indicator_material = 2131230780;

    public static final int abc_ratingbar_material = 2131230781;

    public static final int abc_ratingbar_small_material = 2131230782;

    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230783;

    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230784;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230785;

    public static final int abc_scrubber_primary_mtrl_alpha = 2131230786;

    public static final int abc_scrubber_track_mtrl_alpha = 2131230787;

    public static final int abc_seekbar_thumb_material = 2131230788;

    public static final int abc_seekbar_tick_mark_material = 2131230789;

    public static final int abc_seekbar_track_material = 2131230790;

    public static final int abc_spinner_mtrl_am_alpha = 2131230791;

    public static final int abc_spinner_textfield_background_material = 2131230792;

    public static final int abc_switch_thumb_material = 2131230793;

    public static final int abc_switch_track_mtrl_alpha = 2131230794;

    public static final int abc_tab_indicator_material = 2131230795;

    public static final int abc_tab_indicator_mtrl_alpha = 2131230796;

    public static final int abc_text_cursor_material = 2131230797;

    /**
     * The six text_select_handle names run left, middle, right, and dark before light within each,
     * giving consecutive IDs 2131230798 through 2131230803.
     */
    public static final int abc_text_select_handle_left_mtrl_dark = 2131230798;

    public static final int abc_text_select_handle_left_mtrl_light = 2131230799;

    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230800;

    public static final int abc_text_select_handle_middle_mtrl_light = 2131230801;

    public static final int abc_text_select_handle_right_mtrl_dark = 2131230802;

    public static final int abc_text_select_handle_right_mtrl_light = 2131230803;

    public static final int abc_textfield_activated_mtrl_alpha = 2131230804;

    public static final int abc_textfield_default_mtrl_alpha = 2131230805;

    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230806;

    public static final int abc_textfield_search_default_mtrl_alpha = 2131230807;

    public static final int abc_textfield_search_material = 2131230808;

    /**
     * Last name in the abc_ prefixed run, at 2131230809. If a name is inserted and the one-step,
     * name-ordered pattern is kept, every constant after the insertion point changes value, which
     * matters for any class compiled against the old numbers.
     */
    public static final int abc_vector_test = 2131230809;

    public static final int alipay = 2131230810;

    public static final int android_share = 2131230811;

    public static final int avd_hide_password = 2131230812;

    public static final int avd_show_password = 2131230813;

    public static final int bg_custom_incoming_message = 2131230814;

    public static final int bg_custom_layout_send = 2131230815;

    public static final int bg_custom_outcoming_message = 2131230816;

    public static final int bg_preview = 2131230817;

    public static final int bg_preview_attrs_styling = 2131230818;

    public static final int bg_preview_custom_holder = 2131230819;

    public static final int bg_preview_custom_layout = 2131230820;

    public static final int bg_preview_default_design = 2131230821;

    public static final int booking_logo = 2131230822;

    public static final int bubble_circle = 2131230823;

    public static final int business_icon = 2131230824;

    public static final int cc = 2131230825;

    /**
     * Names with the prefix com_ sort before those starting common_ because '_' (code 95) comes
     * before 'm' (code 109). This run therefore ends at 2131230843, and the common_ names start at
     * 2131230844.
     */
    public static final int com_facebook_button_background = 2131230826;

    public static final int com_facebook_button_icon = 2131230827;

    public static final int com_facebook_button_like_background = 2131230828;

    public static final int com_facebook_button_like_icon_selected = 2131230829;

    public static final int com_facebook_button_login_silver_background = 2131230830;

    public static final int com_facebook_button_send_background = 2131230831;

    public static final int com_facebook_button_send_icon = 2131230832;

    public static final int com_facebook_close = 2131230833;

    public static final int com_facebook_profile_picture_blank_portrait = 2131230834;

    public static final int com_facebook_profile_picture_blank_square = 2131230835;

    public static final int com_facebook_tooltip_black_background = 2131230836;

    public static final int com_facebook_tooltip_black_bottomnub = 2131230837;

    public static final int com_facebook_tooltip_black_topnub = 2131230838;

    public static final int com_facebook_tooltip_black_xout = 2131230839;

    public static final int com_facebook_tooltip_blue_background = 2131230840;

    public static final int com_facebook_tooltip_blue_bottomnub = 2131230841;

    public static final int com_facebook_tooltip_blue_topnub = 2131230842;

    public static final int com_facebook_tooltip_blue_xout = 2131230843;

    public static final int common_full_open_on_phone = 2131230844;

    /**
     * The common_google_signin_btn_ names form an icon set and a text set of nine names each. The
     * icon set comes first because 'i' sorts before 't', spanning 2131230845 to 2131230853, and
     * the text set spans 2131230854 to 2131230862.
     */
    public static final int common_google_signin_btn_icon_dark = 2131230845;

    public static final int common_google_signin_btn_icon_dark_focused = 2131230846;

    public static final int common_google_signin_btn_icon_dark_normal = 2131230847;

    public static final int common_google_signin_btn_icon_dark_normal_background = 2131230848;

    public static final int common_google_signin_btn_icon_disabled = 2131230849;

    public static final int common_google_signin_btn_icon_light = 2131230850;

    public static final int common_google_signin_btn_icon_light_focused = 2131230851;

    public static final int common_google_signin_btn_icon_light_normal = 2131230852;

    public static final int common_google_signin_btn_icon_light_normal_background = 2131230853;

    public static final int common_google_signin_btn_text_dark = 2131230854;

    public static final int common_google_signin_btn_text_dark_focused = 2131230855;

    public static final int common_google_signin_btn_text_dark_normal = 2131230856;

    public static final int common_google_signin_btn_text_dark_normal_background = 2131230857;

    public static final int common_google_signin_btn_text_disabled = 2131230858;

    public static final int common_google_signin_btn_text_light = 2131230859;

    public static final int common_google_signin_btn_text_light_focused = 2131230860;

    public static final int common_google_signin_btn_text_light_normal = 2131230861;

    public static final int common_google_signin_btn_text_light_normal_background = 2131230862;

    public static final int contact_id_highlight = 2131230863;

    public static final int credit_friends = 2131230864;

    /**
     * Java resolves fields by exact spelling, so callers must write this name exactly as declared.
     */
    public static final int curved_drawble = 2131230865;

    public static final int design_bottom_navigation_item_background = 2131230866;

    public static final int design_fab_background = 2131230867;

    /**
     * A name sorts before any longer name that begins with it, so design_ic_visibility
     * (2131230868) precedes design_ic_visibility_off (2131230869).
     */
    public static final int design_ic_visibility = 2131230868;

    public static final int design_ic_visibility_off = 2131230869;

    public static final int design_password_eye = 2131230870;

    /**
     * This snackbar background and mtrl_snackbar_background further down are separate constants
     * with different IDs, 2131230871 and 2131230945. A caller gets whichever one it names.
     */
    public static final int design_snackbar_background = 2131230871;

    public static final int drawer_legal = 2131230872;

    public static final int drawer_manage_account = 2131230873;

    public static final int drawer_reset_tooltips = 2131230874;

    public static final int edit_text_grey_border = 2131230875;

    public static final int facebook = 2131230876;

    public static final int filled_circle = 2131230877;

    public static final int globe_2 = 2131230878;

    public static final int googleg_disabled_color_18 = 2131230879;

    public static final int googleg_standard_color_18 = 2131230880;

    public static final int gps_2 = 2131230881;

    public static final int grey_border = 2131230882;

    public static final int home_icon = 2131230883;

    /**
     * Start of the ic_ run. Its 37 names hold IDs 2131230884 to 2131230920 in string order.
     */
    public static final int ic_action_copy = 2131230884;

    public static final int ic_action_delete = 2131230885;

    public static final int ic_action_name = 2131230886;

    public static final int ic_add_attachment = 2131230887;

    public static final int ic_amex = 2131230888;

    public static final int ic_attach_file_black_48dp = 2131230889;

    public static final int ic_camera = 2131230890;

    public static final int ic_check_circle_black_48dp = 2131230891;

    public static final int ic_contacts = 2131230892;

    public static final int ic_cvc = 2131230893;

    public static final int ic_cvc_amex = 2131230894;

    public static final int ic_delete_sweep_black_48dp = 2131230895;

    public static final int ic_diners = 2131230896;

    public static final int ic_discover = 2131230897;

    public static final int ic_done_black_24dp = 2131230898;

    public static final int ic_error = 2131230899;

    public static final int ic_error_amex = 2131230900;

    public static final int ic_gallery = 2131230901;

    public static final int ic_group_add_black_24dp = 2131230902;

    /**
     * The black and white variants of the same icon sit next to each other because the names
     * differ only in the colour word. Black comes first, 2131230903 before 2131230904.
     */
    public static final int ic_home_black_48dp = 2131230903;

    public static final int ic_home_white_48dp = 2131230904;

    public static final int ic_jcb = 2131230905;

    public static final int ic_mastercard = 2131230906;

    public static final int ic_mtrl_chip_checked_black = 2131230907;

    public static final int ic_mtrl_chip_checked_circle = 2131230908;

    public static final int ic_mtrl_chip_close_circle = 2131230909;

    public static final int ic_new_chat = 2131230910;

    public static final int ic_notification = 2131230911;

    public static final int ic_people_black_48dp = 2131230912;

    public static final int ic_person_add_black = 2131230913;

    public static final int ic_person_black_48dp = 2131230914;

    public static final int ic_search = 2131230915;

    public static final int ic_send = 2131230916;

    public static final int ic_unknown = 2131230917;

    public static final int ic_visa = 2131230918;

    public static final int ic_work_black_48dp = 2131230919;

    public static final int ic_work_white_48dp = 2131230920;

    /**
     * icon_phone sorts after every ic_ name because '_' (code 95) comes before 'o' (code 111). It
     * takes 2131230921, the ID right after ic_work_white_48dp.
     */
    public static final int icon_phone = 2131230921;

    /**
     * The suffixes 2x, 3x and std sort with digits ahead of letters, giving 2131230922, 2131230923
     * and 2131230924 in that order.
     */
    public static final int legend_2x = 2131230922;

    public static final int legend_3x = 2131230923;

    public static final int legend_std = 2131230924;

    public static final int linkedin = 2131230925;

    public static final int loading = 2131230926;

    public static final int logo = 2131230927;

    /**
     * mask precedes mask_active as a prefix of it, so the two hold consecutive IDs 2131230928 and
     * 2131230929.
     */
    public static final int mask = 2131230928;

    public static final int mask_active = 2131230929;

    public static final int material_drawer_badge = 2131230930;

    public static final int material_drawer_circle_mask = 2131230931;

    public static final int material_drawer_shadow_bottom = 2131230932;

    public static final int material_drawer_shadow_left = 2131230933;

    public static final int material_drawer_shadow_right = 2131230934;

    public static final int material_drawer_shadow_top = 2131230935;

    /**
     * The messenger_bubble names order large before small and blue before white, so large blue is
     * 2131230936 and small white is 2131230939.
     */
    public static final int messenger_bubble_large_blue = 2131230936;

    public static final int messenger_bubble_large_white = 2131230937;

    public static final int messenger_bubble_small_blue = 2131230938;

    public static final int messenger_bubble_small_white = 2131230939;

    public static final int messenger_button_blue_bg_round = 2131230940;

    public static final int messenger_button_blue_bg_selector = 2131230941;

    public static final int messenger_button_send_round_shadow = 2131230942;

    public static final int messenger_button_white_bg_round = 2131230943;

    public static final int messenger_button_white_bg_selector = 2131230944;

    public static final int mtrl_snackbar_background = 2131230945;

    public static final int mtrl_tabs_default_indicator = 2131230946;

    public static final int navigation_empty_icon = 2131230947;

    /**
     * The notification_ names run from 2131230948 to 2131230958. Shorter prefixes such as
     * notification_bg come before their longer forms, for example notification_bg_low and
     * notification_bg_low_normal.
     */
    public static final int notification_action_background = 2131230948;

    public static final int notification_bg = 2131230949;

    public static final int notification_bg_low = 2131230950;

    public static final int notification_bg_low_normal = 2131230951;

    public static final int notification_bg_low_pressed = 2131230952;

    public static final int notification_bg_normal = 2131230953;

    public static final int notification_bg_normal_pressed = 2131230954;

    public static final int notification_icon_background = 2131230955;

    public static final int notification_template_icon_bg = 2131230956;

    public static final int notification_template_icon_low_bg = 2131230957;

    public static final int notification_tile_bg = 2131230958;

    /**
     * notify_panel_notification_icon_bg comes after every notification_ name because, after the
     * shared "notif", 'y' sorts after 'i'.
     */
    public static final int notify_panel_notification_icon_bg = 2131230959;

    public static final int part_globe = 2131230960;

    public static final int pin = 2131230961;

    public static final int progress_animation = 2131230962;

    public static final int pulse_image = 2131230963;

    public static final int right_arrow = 2131230964;

    public static final int rounded_filled_rectangle = 2131230965;

    public static final int shape_incoming_message = 2131230966;

    public static final int shape_outcoming_message = 2131230967;

    public static final int share = 2131230968;

    /**
     * The slide names hold consecutive IDs 2131230969 to 2131230973 in suffix order, 2 through 6.
     * The single-digit suffixes keep string order and numeric order the same here.
     */
    public static final int slide2 = 2131230969;

    public static final int slide3 = 2131230970;

    public static final int slide4 = 2131230971;

    public static final int slide5 = 2131230972;

    public static final int slide6 = 2131230973;

    public static final int square = 2131230974;

    /**
     * The t names sort as strings, not as numbers, so t10 and t11 come between t0 and t3. Worked
     * through: t0 is 2131230975, t10 is 2131230976, t11 is 2131230977 and t3 is 2131230978.
     */
    public static final int t0 = 2131230975;

    public static final int t10 = 2131230976;

    public static final int t11 = 2131230977;

    public static final int t3 = 2131230978;

    public static final int t4 = 2131230979;

    public static final int t5 = 2131230980;

    public static final int t7 = 2131230981;

    public static final int t9 = 2131230982;

    /**
     * tab_text_color comes after t9 because, at the second character, '9' (code 57) sorts before
     * 'a' (code 97).
     */
    public static final int tab_text_color = 2131230983;

    public static final int text_color = 2131230984;

    /**
     * As with the pairs above, the dark tooltip frame takes the smaller ID, 2131230985, and the
     * light one takes 2131230986.
     */
    public static final int tooltip_frame_dark = 2131230985;

    public static final int tooltip_frame_light = 2131230986;

    public static final int twitter = 2131230987;

    public static final int white_radius = 2131230988;

    public static final int wm_active_icon = 2131230989;

    /**
     * Keep the spelling as declared. Any caller that names this constant must match it character
     * for character.
     */
    public static final int wm_not_registsered_icon = 2131230990;

    public static final int world_credit_icon = 2131230991;

    /**
     * world_map precedes worldphone_title because '_' (code 95) sorts before 'p' (code 112),
     * although both names begin with "world".
     */
    public static final int world_map = 2131230992;

    /**
     * Last and largest ID, 2131230726 + 267 = 2131230993. It is still below Integer.MAX_VALUE
     * (2147483647) by 16252654.
     */
    public static final int worldphone_title = 2131230993;
}
