package app.reshape.nutrition;

public final class R {
  private R() {}

  public static final class color {
    public static int activityBackground = 2131099675;
    public static int colorPrimary = 2131099703;
    public static int iconBackground = 2131099775;
    public static int splashscreen_background = 2131100618;

    private color() {}
  }

  public static final class drawable {
    public static int assets_logos_logomatcha = 2131230839;
    public static int assets_logos_logomidnight = 2131230840;
    public static int assets_logos_logoparchment = 2131230841;
    public static int assets_logos_logostardew = 2131230842;
    public static int assets_sprites_female01 = 2131230843;
    public static int assets_sprites_female02 = 2131230844;
    public static int assets_sprites_female03 = 2131230845;
    public static int assets_sprites_male01 = 2131230846;
    public static int assets_sprites_male02 = 2131230847;
    public static int assets_sprites_male03 = 2131230848;
    public static int ic_launcher_background = 2131230983;
    public static int node_modules_exporouter_assets_arrow_down = 2131231132;
    public static int node_modules_exporouter_assets_error = 2131231133;
    public static int node_modules_exporouter_assets_file = 2131231134;
    public static int node_modules_exporouter_assets_forward = 2131231135;
    public static int node_modules_exporouter_assets_pkg = 2131231136;
    public static int node_modules_exporouter_assets_sitemap = 2131231137;
    public static int node_modules_exporouter_assets_unmatched = 2131231138;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231139;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231140;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231141;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231142;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231143;
    public static int cysavan_ring_blue = 2131231157;
    public static int cysavan_ring_green = 2131231158;
    public static int cysavan_ring_orange = 2131231159;
    public static int cysavan_widget_background = 2131231160;
    public static int cysavan_widget_button = 2131231161;
    public static int rn_edit_text_material = 2131231166;
    public static int splashscreen_logo = 2131231168;

    private drawable() {}
  }

  public static final class id {
    public static int widget_ai = 2131362448;
    public static int widget_calories = 2131362449;
    public static int widget_calories_state = 2131362450;
    public static int widget_camera = 2131362451;
    public static int widget_fiber = 2131362452;
    public static int widget_fiber_state = 2131362453;
    public static int widget_protein = 2131362454;
    public static int widget_protein_state = 2131362455;
    public static int widget_root = 2131362456;
    public static int widget_voice = 2131362457;

    private id() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131427400;

    private integer() {}
  }

  public static final class layout {
    public static int cysavan_widget = 2131558541;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131755008;
    public static int ic_launcher_foreground = 2131755009;
    public static int ic_launcher_round = 2131755010;

    private mipmap() {}
  }

  public static final class raw {
    public static int keep = 2131886081;
    public static int node_modules_expogooglefonts_materialsymbols_100thin_filled_materialsymbols_100thin_filled = 2131886082;
    public static int node_modules_expogooglefonts_materialsymbols_100thin_materialsymbols_100thin = 2131886083;
    public static int node_modules_expogooglefonts_materialsymbols_200extralight_filled_materialsymbols_200extralight_filled = 2131886084;
    public static int node_modules_expogooglefonts_materialsymbols_200extralight_materialsymbols_200extralight = 2131886085;
    public static int node_modules_expogooglefonts_materialsymbols_300light_filled_materialsymbols_300light_filled = 2131886086;
    public static int node_modules_expogooglefonts_materialsymbols_300light_materialsymbols_300light = 2131886087;
    public static int node_modules_expogooglefonts_materialsymbols_400regular_filled_materialsymbols_400regular_filled = 2131886088;
    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131886089;
    public static int node_modules_expogooglefonts_materialsymbols_500medium_filled_materialsymbols_500medium_filled = 2131886090;
    public static int node_modules_expogooglefonts_materialsymbols_500medium_materialsymbols_500medium = 2131886091;
    public static int node_modules_expogooglefonts_materialsymbols_600semibold_filled_materialsymbols_600semibold_filled = 2131886092;
    public static int node_modules_expogooglefonts_materialsymbols_600semibold_materialsymbols_600semibold = 2131886093;
    public static int node_modules_expogooglefonts_materialsymbols_700bold_filled_materialsymbols_700bold_filled = 2131886094;
    public static int node_modules_expogooglefonts_materialsymbols_700bold_materialsymbols_700bold = 2131886095;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131951645;
    public static int expo_runtime_version = 2131951795;
    public static int expo_splash_screen_resize_mode = 2131951796;
    public static int cysavan_widget_description = 2131951942;
    public static int react_native_dev_server_ip = 2131951953;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2132017165;
    public static int Theme_App_SplashScreen = 2132017791;

    private style() {}
  }

  public static final class xml {
    public static int cysavan_widget_info = 2132148232;

    private xml() {}
  }
}
