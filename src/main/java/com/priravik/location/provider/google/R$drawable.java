/*
 * Holds a third set of named int constants in the same package, each read elsewhere by name as a
 * plain number; nothing here computes or changes them. Every value shown starts with 0x7f08, and
 * each value is larger than the one on the line before, so no two names share a number and any of
 * them can sit together as case labels in one switch. Being compile-time constants, they are
 * copied into each class that uses them, and those classes must be recompiled to see a changed
 * value.
 */
package com.priravik.location.provider.google;

/**
 * The dollar sign is part of this top-level class's name, so source code refers to it as
 * R$drawable.
 */
public final class R$drawable {
    /**
     * Private and empty, so the class cannot be instantiated and its members are used only through
     * static access.
     */
    private R$drawable() {}

    /**
     * This is the lowest value in the class. From here through abc_vector_test the values run from
     * 0x7f080048 to 0x7f080096, one per line with no gaps, 79 constants in all.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080048;
    public static final int abc_action_bar_item_background_material = 0x7f080049;
    public static final int abc_btn_borderless_material = 0x7f08004a;
    public static final int abc_btn_check_material = 0x7f08004b;
    public static final int abc_btn_check_material_anim = 0x7f08004c;
    /**
     * The digits ending names such as _000 or _015 belong to the name only and do not track the
     * value: this constant is 0x7f08004d and the next line's is 0x7f08004e.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08004d;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08004e;
    public static final int abc_btn_colored_material = 0x7f08004f;
    public static final int abc_btn_default_mtrl_shape = 0x7f080050;
    public static final int abc_btn_radio_material = 0x7f080051;
    public static final int abc_btn_radio_material_anim = 0x7f080052;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080053;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080054;
    /**
     * The same holds for the longer suffixes 00001 and 00012: these two constants sit on adjacent
     * values, 0x7f080055 and 0x7f080056, whatever digits their names carry.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080055;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080056;
    public static final int abc_cab_background_internal_bg = 0x7f080057;
    public static final int abc_cab_background_top_material = 0x7f080058;
    public static final int abc_cab_background_top_mtrl_alpha = 0x7f080059;
    public static final int abc_control_background_material = 0x7f08005a;
    public static final int abc_dialog_material_background = 0x7f08005b;
    public static final int abc_edit_text_material = 0x7f08005c;
    public static final int abc_ic_ab_back_material = 0x7f08005d;
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08005e;
    public static final int abc_ic_clear_material = 0x7f08005f;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f080060;
    public static final int abc_ic_go_search_api_material = 0x7f080061;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080062;
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080063;
    public static final int abc_ic_menu_overflow_material = 0x7f080064;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080065;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080066;
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080067;
    public static final int abc_ic_search_api_material = 0x7f080068;
    public static final int abc_ic_voice_search_api_material = 0x7f080069;
    public static final int abc_item_background_holo_dark = 0x7f08006a;
    public static final int abc_item_background_holo_light = 0x7f08006b;
    public static final int abc_list_divider_material = 0x7f08006c;
    public static final int abc_list_divider_mtrl_alpha = 0x7f08006d;
    public static final int abc_list_focused_holo = 0x7f08006e;
    public static final int abc_list_longpressed_holo = 0x7f08006f;
    public static final int abc_list_pressed_holo_dark = 0x7f080070;
    public static final int abc_list_pressed_holo_light = 0x7f080071;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f080072;
    public static final int abc_list_selector_background_transition_holo_light = 0x7f080073;
    public static final int abc_list_selector_disabled_holo_dark = 0x7f080074;
    public static final int abc_list_selector_disabled_holo_light = 0x7f080075;
    public static final int abc_list_selector_holo_dark = 0x7f080076;
    public static final int abc_list_selector_holo_light = 0x7f080077;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f080078;
    public static final int abc_popup_background_mtrl_mult = 0x7f080079;
    public static final int abc_ratingbar_indicator_material = 0x7f08007a;
    public static final int abc_ratingbar_material = 0x7f08007b;
    public static final int abc_ratingbar_small_material = 0x7f08007c;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f08007d;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f08007e;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f08007f;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080080;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f080081;
    public static final int abc_seekbar_thumb_material = 0x7f080082;
    public static final int abc_seekbar_tick_mark_material = 0x7f080083;
    public static final int abc_seekbar_track_material = 0x7f080084;
    public static final int abc_spinner_mtrl_am_alpha = 0x7f080085;
    public static final int abc_spinner_textfield_background_material = 0x7f080086;
    public static final int abc_star_black_48dp = 0x7f080087;
    public static final int abc_star_half_black_48dp = 0x7f080088;
    public static final int abc_switch_thumb_material = 0x7f080089;
    public static final int abc_switch_track_mtrl_alpha = 0x7f08008a;
    public static final int abc_tab_indicator_material = 0x7f08008b;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f08008c;
    public static final int abc_text_cursor_material = 0x7f08008d;
    public static final int abc_text_select_handle_left_mtrl = 0x7f08008e;
    public static final int abc_text_select_handle_middle_mtrl = 0x7f08008f;
    public static final int abc_text_select_handle_right_mtrl = 0x7f080090;
    public static final int abc_textfield_activated_mtrl_alpha = 0x7f080091;
    public static final int abc_textfield_default_mtrl_alpha = 0x7f080092;
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080093;
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f080094;
    public static final int abc_textfield_search_material = 0x7f080095;
    public static final int abc_vector_test = 0x7f080096;
    /**
     * The values jump from 0x7f080096 to 0x7f08009b here, so they do not form a dense sequence;
     * find an ID by its name rather than by adding an offset to a neighbour.
     */
    public static final int avd_hide_password = 0x7f08009b;
    public static final int avd_show_password = 0x7f08009c;
    /**
     * Four adjacent values, 0x7f0800a2 to 0x7f0800a5, are followed by a jump to 0x7f0800ad on
     * btn_radio_off_mtrl.
     */
    public static final int btn_checkbox_checked_mtrl = 0x7f0800a2;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f0800a3;
    public static final int btn_checkbox_unchecked_mtrl = 0x7f0800a4;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f0800a5;
    public static final int btn_radio_off_mtrl = 0x7f0800ad;
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7f0800ae;
    public static final int btn_radio_on_mtrl = 0x7f0800af;
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7f0800b0;
    /**
     * This starts an unbroken run from 0x7f0800c4 to 0x7f0800db, 24 constants across the common_
     * and design_ names.
     */
    public static final int common_full_open_on_phone = 0x7f0800c4;
    /**
     * Names in this block differ by a single word, yet each has its own value: icon_dark is
     * 0x7f0800c5 and icon_light is 0x7f0800ca. Swapping one such word still compiles but quietly
     * selects another entry, so check the full name when editing callers.
     */
    public static final int common_google_signin_btn_icon_dark = 0x7f0800c5;
    public static final int common_google_signin_btn_icon_dark_focused = 0x7f0800c6;
    public static final int common_google_signin_btn_icon_dark_normal = 0x7f0800c7;
    public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f0800c8;
    public static final int common_google_signin_btn_icon_disabled = 0x7f0800c9;
    public static final int common_google_signin_btn_icon_light = 0x7f0800ca;
    public static final int common_google_signin_btn_icon_light_focused = 0x7f0800cb;
    public static final int common_google_signin_btn_icon_light_normal = 0x7f0800cc;
    public static final int common_google_signin_btn_icon_light_normal_background = 0x7f0800cd;
    public static final int common_google_signin_btn_text_dark = 0x7f0800ce;
    public static final int common_google_signin_btn_text_dark_focused = 0x7f0800cf;
    public static final int common_google_signin_btn_text_dark_normal = 0x7f0800d0;
    public static final int common_google_signin_btn_text_dark_normal_background = 0x7f0800d1;
    public static final int common_google_signin_btn_text_disabled = 0x7f0800d2;
    public static final int common_google_signin_btn_text_light = 0x7f0800d3;
    public static final int common_google_signin_btn_text_light_focused = 0x7f0800d4;
    public static final int common_google_signin_btn_text_light_normal = 0x7f0800d5;
    public static final int common_google_signin_btn_text_light_normal_background = 0x7f0800d6;
    public static final int design_fab_background = 0x7f0800d7;
    public static final int design_ic_visibility = 0x7f0800d8;
    public static final int design_ic_visibility_off = 0x7f0800d9;
    public static final int design_password_eye = 0x7f0800da;
    public static final int design_snackbar_background = 0x7f0800db;
    /**
     * These two values, 0x7f0800e2 and 0x7f0800e3, are adjacent and come after a gap from
     * design_snackbar_background at 0x7f0800db.
     */
    public static final int googleg_disabled_color_18 = 0x7f0800e2;
    public static final int googleg_standard_color_18 = 0x7f0800e3;
    /**
     * The ic_ names are widely spaced in value (0x7f0800f0, then 0x7f080112, 0x7f080113 and
     * 0x7f080166), yet they still rise line by line, keeping the ordering that holds across the
     * whole class.
     */
    public static final int ic_arrow_back_black_24 = 0x7f0800f0;
    public static final int ic_clear_black_24 = 0x7f080112;
    public static final int ic_clock_black_24dp = 0x7f080113;
    public static final int ic_keyboard_black_24dp = 0x7f080166;
    /**
     * Three adjacent values, 0x7f08016e to 0x7f080170, are followed by a jump to 0x7f08017d for
     * the next four ic_mtrl names.
     */
    public static final int ic_m3_chip_check = 0x7f08016e;
    public static final int ic_m3_chip_checked_circle = 0x7f08016f;
    public static final int ic_m3_chip_close = 0x7f080170;
    public static final int ic_mtrl_checked_circle = 0x7f08017d;
    public static final int ic_mtrl_chip_checked_black = 0x7f08017e;
    public static final int ic_mtrl_chip_checked_circle = 0x7f08017f;
    public static final int ic_mtrl_chip_close_circle = 0x7f080180;
    /**
     * In this list, 0x7f0801a8 is the only value between 0x7f080180 and 0x7f0801e1.
     */
    public static final int ic_search_black_24 = 0x7f0801a8;
    /**
     * The values 0x7f0801e1 and 0x7f0801e2 are followed by 0x7f0801e4 on m3_password_eye, so even
     * neighbouring names that share a prefix can skip a number.
     */
    public static final int m3_avd_hide_password = 0x7f0801e1;
    public static final int m3_avd_show_password = 0x7f0801e2;
    public static final int m3_password_eye = 0x7f0801e4;
    public static final int m3_popupmenu_background_overlay = 0x7f0801e5;
    public static final int m3_radiobutton_ripple = 0x7f0801e6;
    public static final int m3_selection_control_ripple = 0x7f0801e7;
    public static final int m3_tabs_background = 0x7f0801e8;
    public static final int m3_tabs_line_indicator = 0x7f0801e9;
    public static final int m3_tabs_rounded_line_indicator = 0x7f0801ea;
    public static final int m3_tabs_transparent_background = 0x7f0801eb;
    /**
     * The material_ names run from 0x7f0801ed to 0x7f0801f6, and the next line continues straight
     * on at 0x7f0801f7.
     */
    public static final int material_cursor_drawable = 0x7f0801ed;
    public static final int material_ic_calendar_black_24dp = 0x7f0801ee;
    public static final int material_ic_clear_black_24dp = 0x7f0801ef;
    public static final int material_ic_edit_black_24dp = 0x7f0801f0;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f0801f1;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f0801f2;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f0801f3;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f0801f4;
    public static final int material_ic_menu_arrow_down_black_24dp = 0x7f0801f5;
    public static final int material_ic_menu_arrow_up_black_24dp = 0x7f0801f6;
    /**
     * This starts the longest unbroken run, from 0x7f0801f7 through 0x7f080224 on
     * notification_icon_background: 46 constants, one value apart.
     */
    public static final int mtrl_bottomsheet_drag_handle = 0x7f0801f7;
    /**
     * Word order inside these names matters: the icon_unchecked_checked and icon_checked_unchecked
     * names are separate constants, 0x7f0801ff and 0x7f0801fc. Reversing the two words picks a
     * different value with no compile error.
     */
    public static final int mtrl_checkbox_button = 0x7f0801f8;
    public static final int mtrl_checkbox_button_checked_unchecked = 0x7f0801f9;
    public static final int mtrl_checkbox_button_icon = 0x7f0801fa;
    public static final int mtrl_checkbox_button_icon_checked_indeterminate = 0x7f0801fb;
    public static final int mtrl_checkbox_button_icon_checked_unchecked = 0x7f0801fc;
    public static final int mtrl_checkbox_button_icon_indeterminate_checked = 0x7f0801fd;
    public static final int mtrl_checkbox_button_icon_indeterminate_unchecked = 0x7f0801fe;
    public static final int mtrl_checkbox_button_icon_unchecked_checked = 0x7f0801ff;
    public static final int mtrl_checkbox_button_icon_unchecked_indeterminate = 0x7f080200;
    public static final int mtrl_checkbox_button_unchecked_checked = 0x7f080201;
    public static final int mtrl_dialog_background = 0x7f080202;
    public static final int mtrl_dropdown_arrow = 0x7f080203;
    public static final int mtrl_ic_arrow_drop_down = 0x7f080204;
    public static final int mtrl_ic_arrow_drop_up = 0x7f080205;
    public static final int mtrl_ic_cancel = 0x7f080206;
    public static final int mtrl_ic_check_mark = 0x7f080207;
    public static final int mtrl_ic_checkbox_checked = 0x7f080208;
    public static final int mtrl_ic_checkbox_unchecked = 0x7f080209;
    public static final int mtrl_ic_error = 0x7f08020a;
    public static final int mtrl_ic_indeterminate = 0x7f08020b;
    public static final int mtrl_navigation_bar_item_background = 0x7f08020c;
    public static final int mtrl_popupmenu_background = 0x7f08020d;
    public static final int mtrl_popupmenu_background_overlay = 0x7f08020e;
    /**
     * The same holds for the thumb names: checked_pressed is 0x7f080211 while pressed_checked is
     * 0x7f080214, and unchecked_pressed (0x7f080218) differs from pressed_unchecked (0x7f080215).
     */
    public static final int mtrl_switch_thumb = 0x7f08020f;
    public static final int mtrl_switch_thumb_checked = 0x7f080210;
    public static final int mtrl_switch_thumb_checked_pressed = 0x7f080211;
    public static final int mtrl_switch_thumb_checked_unchecked = 0x7f080212;
    public static final int mtrl_switch_thumb_pressed = 0x7f080213;
    public static final int mtrl_switch_thumb_pressed_checked = 0x7f080214;
    public static final int mtrl_switch_thumb_pressed_unchecked = 0x7f080215;
    public static final int mtrl_switch_thumb_unchecked = 0x7f080216;
    public static final int mtrl_switch_thumb_unchecked_checked = 0x7f080217;
    public static final int mtrl_switch_thumb_unchecked_pressed = 0x7f080218;
    /**
     * The two track names take 0x7f080219 and 0x7f08021a, directly after the last thumb value,
     * 0x7f080218.
     */
    public static final int mtrl_switch_track = 0x7f080219;
    public static final int mtrl_switch_track_decoration = 0x7f08021a;
    public static final int mtrl_tabs_default_indicator = 0x7f08021b;
    public static final int navigation_empty_icon = 0x7f08021c;
    /**
     * The notification_ names share the long run with the mtrl_ names, from 0x7f08021d to
     * 0x7f080224. The run breaks only after notification_icon_background.
     */
    public static final int notification_action_background = 0x7f08021d;
    public static final int notification_bg = 0x7f08021e;
    public static final int notification_bg_low = 0x7f08021f;
    public static final int notification_bg_low_normal = 0x7f080220;
    public static final int notification_bg_low_pressed = 0x7f080221;
    public static final int notification_bg_normal = 0x7f080222;
    public static final int notification_bg_normal_pressed = 0x7f080223;
    public static final int notification_icon_background = 0x7f080224;
    /**
     * The values skip from 0x7f080224 to 0x7f080226 here, ending the run that began at
     * mtrl_bottomsheet_drag_handle, then continue one apart to 0x7f080229 on
     * notify_panel_notification_icon_bg.
     */
    public static final int notification_template_icon_bg = 0x7f080226;
    public static final int notification_template_icon_low_bg = 0x7f080227;
    public static final int notification_tile_bg = 0x7f080228;
    public static final int notify_panel_notification_icon_bg = 0x7f080229;
    /**
     * The values jump to 0x7f08024b after 0x7f080229, then go to 0x7f08024d and finally 0x7f08024e
     * on tooltip_frame_light.
     */
    public static final int test_level_drawable = 0x7f08024b;
    public static final int tooltip_frame_dark = 0x7f08024d;
    /**
     * This is the highest value in the class, 0x7f08024e, so every constant above it lies between
     * 0x7f080048 and this one, each with its own number.
     */
    public static final int tooltip_frame_light = 0x7f08024e;
}
