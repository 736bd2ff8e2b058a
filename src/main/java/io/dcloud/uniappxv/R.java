package io.dcloud.uniappxv;

public final class R {
  private R() {}

  public static final class anim {
    public static int uni_app_x_fade_in_d150 = 2130772019;
    public static int uni_app_x_fade_in_d300 = 2130772020;
    public static int uni_app_x_fade_in_d50 = 2130772021;
    public static int uni_app_x_fade_out_d150 = 2130772022;
    public static int uni_app_x_fade_out_d300 = 2130772023;
    public static int uni_app_x_fade_out_d50 = 2130772024;
    public static int uni_app_x_fade_static_d150 = 2130772025;
    public static int uni_app_x_fade_static_d300 = 2130772026;
    public static int uni_app_x_fade_static_d50 = 2130772027;
    public static int uni_app_x_pop_in_enter_d150 = 2130772028;
    public static int uni_app_x_pop_in_enter_d300 = 2130772029;
    public static int uni_app_x_pop_in_enter_d50 = 2130772030;
    public static int uni_app_x_pop_in_exit_d150 = 2130772031;
    public static int uni_app_x_pop_in_exit_d300 = 2130772032;
    public static int uni_app_x_pop_in_exit_d50 = 2130772033;
    public static int uni_app_x_pop_out_reenter_d150 = 2130772034;
    public static int uni_app_x_pop_out_reenter_d300 = 2130772035;
    public static int uni_app_x_pop_out_reenter_d50 = 2130772036;
    public static int uni_app_x_pop_out_return_d150 = 2130772037;
    public static int uni_app_x_pop_out_return_d300 = 2130772038;
    public static int uni_app_x_pop_out_return_d50 = 2130772039;
    public static int uni_app_x_slide_in_bottom_d150 = 2130772040;
    public static int uni_app_x_slide_in_bottom_d300 = 2130772041;
    public static int uni_app_x_slide_in_bottom_d50 = 2130772042;
    public static int uni_app_x_slide_in_left_d150 = 2130772043;
    public static int uni_app_x_slide_in_left_d300 = 2130772044;
    public static int uni_app_x_slide_in_left_d50 = 2130772045;
    public static int uni_app_x_slide_in_right_d150 = 2130772046;
    public static int uni_app_x_slide_in_right_d300 = 2130772047;
    public static int uni_app_x_slide_in_right_d50 = 2130772048;
    public static int uni_app_x_slide_in_top_d150 = 2130772049;
    public static int uni_app_x_slide_in_top_d300 = 2130772050;
    public static int uni_app_x_slide_in_top_d50 = 2130772051;
    public static int uni_app_x_slide_out_bottom_d150 = 2130772052;
    public static int uni_app_x_slide_out_bottom_d300 = 2130772053;
    public static int uni_app_x_slide_out_bottom_d50 = 2130772054;
    public static int uni_app_x_slide_out_left_d150 = 2130772055;
    public static int uni_app_x_slide_out_left_d300 = 2130772056;
    public static int uni_app_x_slide_out_left_d50 = 2130772057;
    public static int uni_app_x_slide_out_right_d150 = 2130772058;
    public static int uni_app_x_slide_out_right_d300 = 2130772059;
    public static int uni_app_x_slide_out_right_d50 = 2130772060;
    public static int uni_app_x_slide_out_top_d150 = 2130772061;
    public static int uni_app_x_slide_out_top_d300 = 2130772062;
    public static int uni_app_x_slide_out_top_d50 = 2130772063;
    public static int uni_app_x_slide_static_d150 = 2130772064;
    public static int uni_app_x_slide_static_d300 = 2130772065;
    public static int uni_app_x_slide_static_d50 = 2130772066;
    public static int uni_app_x_zoom_fade_in_d150 = 2130772067;
    public static int uni_app_x_zoom_fade_in_d300 = 2130772068;
    public static int uni_app_x_zoom_fade_in_d50 = 2130772069;
    public static int uni_app_x_zoom_fade_out_d150 = 2130772070;
    public static int uni_app_x_zoom_fade_out_d300 = 2130772071;
    public static int uni_app_x_zoom_fade_out_d50 = 2130772072;
    public static int uni_app_x_zoom_in_d150 = 2130772073;
    public static int uni_app_x_zoom_in_d300 = 2130772074;
    public static int uni_app_x_zoom_in_d50 = 2130772075;
    public static int uni_app_x_zoom_out_d150 = 2130772076;
    public static int uni_app_x_zoom_out_d300 = 2130772077;
    public static int uni_app_x_zoom_out_d50 = 2130772078;
    public static int uni_app_x_zoom_static_d150 = 2130772079;
    public static int uni_app_x_zoom_static_d300 = 2130772080;
    public static int uni_app_x_zoom_static_d50 = 2130772081;

    private anim() {}
  }

  public static final class drawable {
    public static int uni_app_x_tabbar_badge = 2131165518;
    public static int uni_app_x_tabbar_dot = 2131165519;

    private drawable() {}
  }

  public static final class id {
    public static int bgImg = 2131230838;
    public static int contentWrapper = 2131230888;
    public static int iconfontTV = 2131231008;
    public static int itemBadge = 2131231026;
    public static int itemDot = 2131231027;
    public static int tabIV = 2131231273;
    public static int tabIconTV = 2131231274;
    public static int tabTV = 2131231276;
    public static int uni_overflow_clip_chain_count = 2131231340;
    public static int uni_overflow_registered_parent = 2131231341;
    public static int uni_overflow_saved_clip_children = 2131231342;
    public static int uni_overflow_saved_clip_to_outline = 2131231343;
    public static int uni_overflow_saved_clip_to_padding = 2131231344;
    public static int uni_overflow_touch_target = 2131231345;
    public static int uni_overflow_visible_child_count = 2131231346;
    public static int uni_overflow_visible_children = 2131231347;

    private id() {}
  }

  public static final class layout {
    public static int uni_app_x_tabbar_item = 2131427477;
    public static int uni_app_x_tabbar_mid = 2131427478;

    private layout() {}
  }

  public static final class string {
    public static int dcloud_feature_error_tips2 = 2131820622;
    public static int uniappx_app_load_error_tips = 2131820805;
    public static int uniappx_compiler_rule_version_mismatch = 2131820806;
    public static int uniappx_confirm = 2131820807;

    private string() {}
  }

  public static final class style {
    public static int UniAppX_Activity_DefaultTheme = 2131886832;
    public static int UniAppX_Activity_ProxyTheme = 2131886833;
    public static int UniAppX_Activity_TransparentTheme = 2131886835;

    private style() {}
  }

  public static final class xml {
    public static int dc_file_provider = 2132017152;

    private xml() {}
  }
}
