package androidx.core;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int alpha = 2130903086;
    public static int font = 2130903602;
    public static int fontProviderAuthority = 2130903604;
    public static int fontProviderCerts = 2130903605;
    public static int fontProviderFallbackQuery = 2130903606;
    public static int fontProviderFetchStrategy = 2130903607;
    public static int fontProviderFetchTimeout = 2130903608;
    public static int fontProviderPackage = 2130903609;
    public static int fontProviderQuery = 2130903610;
    public static int fontProviderSystemFontFamily = 2130903611;
    public static int fontStyle = 2130903612;
    public static int fontVariationSettings = 2130903613;
    public static int fontWeight = 2130903614;
    public static int lStar = 2130903734;
    public static int nestedScrollViewStyle = 2130903992;
    public static int queryPatterns = 2130904054;
    public static int shortcutMatchRequired = 2130904115;
    public static int ttcIndex = 2130904406;
  }

  public static final class color {
    private color() {}

    public static int androidx_core_ripple_material_light = 2131034139;
    public static int androidx_core_secondary_text_default_material_light = 2131034140;
    public static int call_notification_answer_color = 2131034157;
    public static int call_notification_decline_color = 2131034158;
    public static int notification_action_color_filter = 2131035051;
    public static int notification_icon_bg_color = 2131035052;
  }

  public static final class dimen {
    private dimen() {}

    public static int compat_button_inset_horizontal_material = 2131099736;
    public static int compat_button_inset_vertical_material = 2131099737;
    public static int compat_button_padding_horizontal_material = 2131099738;
    public static int compat_button_padding_vertical_material = 2131099739;
    public static int compat_control_corner_material = 2131099740;
    public static int compat_notification_large_icon_max_height = 2131099741;
    public static int compat_notification_large_icon_max_width = 2131099742;
    public static int notification_action_icon_size = 2131100658;
    public static int notification_action_text_size = 2131100659;
    public static int notification_big_circle_margin = 2131100660;
    public static int notification_content_margin_start = 2131100661;
    public static int notification_large_icon_height = 2131100662;
    public static int notification_large_icon_width = 2131100663;
    public static int notification_main_column_padding_top = 2131100664;
    public static int notification_media_narrow_margin = 2131100665;
    public static int notification_right_icon_size = 2131100666;
    public static int notification_right_side_padding_top = 2131100667;
    public static int notification_small_icon_background_padding = 2131100668;
    public static int notification_small_icon_size_as_large = 2131100669;
    public static int notification_subtext_size = 2131100670;
    public static int notification_top_pad = 2131100671;
    public static int notification_top_pad_large_text = 2131100672;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_call_answer = 2131165343;
    public static int ic_call_answer_low = 2131165344;
    public static int ic_call_answer_video = 2131165345;
    public static int ic_call_answer_video_low = 2131165346;
    public static int ic_call_decline = 2131165347;
    public static int ic_call_decline_low = 2131165348;
    public static int notification_action_background = 2131165427;
    public static int notification_bg = 2131165428;
    public static int notification_bg_low = 2131165429;
    public static int notification_bg_low_normal = 2131165430;
    public static int notification_bg_low_pressed = 2131165431;
    public static int notification_bg_normal = 2131165432;
    public static int notification_bg_normal_pressed = 2131165433;
    public static int notification_icon_background = 2131165434;
    public static int notification_oversize_large_icon_bg = 2131165435;
    public static int notification_template_icon_bg = 2131165436;
    public static int notification_template_icon_low_bg = 2131165437;
    public static int notification_tile_bg = 2131165438;
    public static int notify_panel_notification_icon_bg = 2131165439;
  }

  public static final class id {
    private id() {}

    public static int accessibility_action_clickable_span = 2131230737;
    public static int accessibility_custom_action_0 = 2131230738;
    public static int accessibility_custom_action_1 = 2131230739;
    public static int accessibility_custom_action_10 = 2131230740;
    public static int accessibility_custom_action_11 = 2131230741;
    public static int accessibility_custom_action_12 = 2131230742;
    public static int accessibility_custom_action_13 = 2131230743;
    public static int accessibility_custom_action_14 = 2131230744;
    public static int accessibility_custom_action_15 = 2131230745;
    public static int accessibility_custom_action_16 = 2131230746;
    public static int accessibility_custom_action_17 = 2131230747;
    public static int accessibility_custom_action_18 = 2131230748;
    public static int accessibility_custom_action_19 = 2131230749;
    public static int accessibility_custom_action_2 = 2131230750;
    public static int accessibility_custom_action_20 = 2131230751;
    public static int accessibility_custom_action_21 = 2131230752;
    public static int accessibility_custom_action_22 = 2131230753;
    public static int accessibility_custom_action_23 = 2131230754;
    public static int accessibility_custom_action_24 = 2131230755;
    public static int accessibility_custom_action_25 = 2131230756;
    public static int accessibility_custom_action_26 = 2131230757;
    public static int accessibility_custom_action_27 = 2131230758;
    public static int accessibility_custom_action_28 = 2131230759;
    public static int accessibility_custom_action_29 = 2131230760;
    public static int accessibility_custom_action_3 = 2131230761;
    public static int accessibility_custom_action_30 = 2131230762;
    public static int accessibility_custom_action_31 = 2131230763;
    public static int accessibility_custom_action_4 = 2131230764;
    public static int accessibility_custom_action_5 = 2131230765;
    public static int accessibility_custom_action_6 = 2131230766;
    public static int accessibility_custom_action_7 = 2131230767;
    public static int accessibility_custom_action_8 = 2131230768;
    public static int accessibility_custom_action_9 = 2131230769;
    public static int action_container = 2131230780;
    public static int action_divider = 2131230782;
    public static int action_image = 2131230783;
    public static int action_text = 2131230789;
    public static int actions = 2131230790;
    public static int async = 2131230807;
    public static int blocking = 2131230822;
    public static int chronometer = 2131230850;
    public static int dialog_button = 2131230889;
    public static int edit_text_id = 2131230912;
    public static int forever = 2131230941;
    public static int hide_ime_id = 2131230955;
    public static int icon = 2131230962;
    public static int icon_group = 2131230963;
    public static int info = 2131230974;
    public static int italic = 2131230977;
    public static int line1 = 2131230987;
    public static int line3 = 2131230988;
    public static int normal = 2131231067;
    public static int notification_background = 2131231069;
    public static int notification_main_column = 2131231070;
    public static int notification_main_column_container = 2131231071;
    public static int right_icon = 2131231123;
    public static int right_side = 2131231124;
    public static int tag_accessibility_actions = 2131231192;
    public static int tag_accessibility_clickable_spans = 2131231193;
    public static int tag_accessibility_heading = 2131231194;
    public static int tag_accessibility_pane_title = 2131231195;
    public static int tag_compat_insets_dispatch = 2131231196;
    public static int tag_on_apply_window_listener = 2131231197;
    public static int tag_on_receive_content_listener = 2131231198;
    public static int tag_on_receive_content_mime_types = 2131231199;
    public static int tag_screen_reader_focusable = 2131231200;
    public static int tag_state_description = 2131231201;
    public static int tag_system_bar_state_monitor = 2131231202;
    public static int tag_transition_group = 2131231203;
    public static int tag_unhandled_key_event_manager = 2131231204;
    public static int tag_unhandled_key_listeners = 2131231205;
    public static int tag_window_insets_animation_callback = 2131231206;
    public static int text = 2131231207;
    public static int text2 = 2131231208;
    public static int time = 2131231224;
    public static int title = 2131231225;
  }

  public static final class integer {
    private integer() {}

    public static int status_bar_notification_info_maxnum = 2131296328;
  }

  public static final class layout {
    private layout() {}

    public static int custom_dialog = 2131427363;
    public static int ime_base_split_test_activity = 2131427380;
    public static int ime_secondary_split_test_activity = 2131427381;
    public static int notification_action = 2131427436;
    public static int notification_action_tombstone = 2131427437;
    public static int notification_template_custom_big = 2131427438;
    public static int notification_template_icon_group = 2131427439;
    public static int notification_template_part_chronometer = 2131427440;
    public static int notification_template_part_time = 2131427441;
  }

  public static final class string {
    private string() {}

    public static int call_notification_answer_action = 2131755043;
    public static int call_notification_answer_video_action = 2131755044;
    public static int call_notification_decline_action = 2131755045;
    public static int call_notification_hang_up_action = 2131755046;
    public static int call_notification_incoming_text = 2131755047;
    public static int call_notification_ongoing_text = 2131755048;
    public static int call_notification_screening_text = 2131755049;
    public static int status_bar_notification_info_overflow = 2131755213;
  }

  public static final class style {
    private style() {}

    public static int TextAppearance_Compat_Notification = 2131821043;
    public static int TextAppearance_Compat_Notification_Info = 2131821044;
    public static int TextAppearance_Compat_Notification_Line2 = 2131821045;
    public static int TextAppearance_Compat_Notification_Time = 2131821046;
    public static int TextAppearance_Compat_Notification_Title = 2131821047;
    public static int Widget_Compat_NotificationActionContainer = 2131821447;
    public static int Widget_Compat_NotificationActionText = 2131821448;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] Capability = {2130904054, 2130904115};
    public static int Capability_queryPatterns;
    public static int Capability_shortcutMatchRequired = 1;
    public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130903086, 2130903734};
    public static int ColorStateListItem_alpha = 3;
    public static int ColorStateListItem_android_alpha = 1;
    public static int ColorStateListItem_android_color;
    public static int ColorStateListItem_android_lStar = 2;
    public static int ColorStateListItem_lStar = 4;
    public static int[] FontFamily = {2130903604, 2130903605, 2130903606, 2130903607, 2130903608, 2130903609,
        2130903610, 2130903611};
    public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903602, 2130903612,
        2130903613, 2130903614, 2130904406};
    public static int FontFamilyFont_android_font;
    public static int FontFamilyFont_android_fontStyle = 2;
    public static int FontFamilyFont_android_fontVariationSettings = 4;
    public static int FontFamilyFont_android_fontWeight = 1;
    public static int FontFamilyFont_android_ttcIndex = 3;
    public static int FontFamilyFont_font = 5;
    public static int FontFamilyFont_fontStyle = 6;
    public static int FontFamilyFont_fontVariationSettings = 7;
    public static int FontFamilyFont_fontWeight = 8;
    public static int FontFamilyFont_ttcIndex = 9;
    public static int[] FontFamilyProviderFallback = {2130903610, 2130903611, 2130903613};
    public static int FontFamilyProviderFallback_fontProviderQuery;
    public static int FontFamilyProviderFallback_fontProviderSystemFontFamily = 1;
    public static int FontFamilyProviderFallback_fontVariationSettings = 2;
    public static int FontFamily_fontProviderAuthority;
    public static int FontFamily_fontProviderCerts = 1;
    public static int FontFamily_fontProviderFallbackQuery = 2;
    public static int FontFamily_fontProviderFetchStrategy = 3;
    public static int FontFamily_fontProviderFetchTimeout = 4;
    public static int FontFamily_fontProviderPackage = 5;
    public static int FontFamily_fontProviderQuery = 6;
    public static int FontFamily_fontProviderSystemFontFamily = 7;
    public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
        16843275, 16844048, 16844049, 16844050, 16844051};
    public static int[] GradientColorItem = {16843173, 16844052};
    public static int GradientColorItem_android_color;
    public static int GradientColorItem_android_offset = 1;
    public static int GradientColor_android_centerColor = 7;
    public static int GradientColor_android_centerX = 3;
    public static int GradientColor_android_centerY = 4;
    public static int GradientColor_android_endColor = 1;
    public static int GradientColor_android_endX = 10;
    public static int GradientColor_android_endY = 11;
    public static int GradientColor_android_gradientRadius = 5;
    public static int GradientColor_android_startColor;
    public static int GradientColor_android_startX = 8;
    public static int GradientColor_android_startY = 9;
    public static int GradientColor_android_tileMode = 6;
    public static int GradientColor_android_type = 2;
  }
}
