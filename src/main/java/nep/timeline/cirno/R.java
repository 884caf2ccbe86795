package nep.timeline.cirno;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 2130837506;

    public static int ic_logo_background = 2130837509;

    public static int ic_logo_foreground = 2130837510;

    public static int purple_200 = 2130837513;

    public static int purple_500 = 2130837514;

    public static int purple_700 = 2130837515;

    public static int teal_200 = 2130837516;

    public static int teal_700 = 2130837517;

    public static int white = 2130837520;

    private color() {}
  }

  public static final class drawable {
    public static int ic_logo_art = 2130968583;

    public static int moon = 2130968584;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_logo_snowflake = 2131230720;

    public static int ic_logo_snowflake_round = 2131230721;

    private mipmap() {}
  }

  public static final class string {
    public static int app_author = 2131296259;

    public static int app_description = 2131296260;

    public static int app_name = 2131296261;

    public static int app_version = 2131296262;

    public static int package_name = 2131296345;

    private string() {}
  }

  public static final class style {
    public static int Theme_Cirno = 2131361801;

    private style() {}
  }
}
