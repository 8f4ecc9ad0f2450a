package net.talteren.wkt9;

public final class R {
  private R() {}

  public static final class array {
    public static int camera_apps = 2130903040;

    public static int input_mode_numeric = 2130903041;

    private array() {}
  }

  public static final class color {
    public static int black = 2131099681;

    public static int button = 2131099688;

    public static int button_text = 2131099691;

    public static int current_suggestion = 2131099698;

    public static int purple_200 = 2131100382;

    public static int purple_500 = 2131100383;

    public static int purple_700 = 2131100384;

    public static int suggestion = 2131100391;

    public static int suggestion_text = 2131100392;

    public static int teal_200 = 2131100399;

    public static int teal_700 = 2131100400;

    public static int white = 2131100403;

    private color() {}
  }

  public static final class drawable {
    public static int alpha_en_us_cap = 2131230840;

    public static int alpha_en_us_lower = 2131230841;

    public static int alpha_en_us_upper = 2131230842;

    public static int blue_radius = 2131230845;

    public static int button_radius = 2131230854;

    public static int fn_en_us_na = 2131230860;

    public static int ic_launcher_background = 2131230872;

    public static int ic_launcher_foreground = 2131230873;

    public static int idle_en_us_na = 2131230882;

    public static int mic = 2131230905;

    public static int numeric_en_us_num = 2131230957;

    public static int wkt9 = 2131230962;

    public static int word_en_us_cap = 2131230963;

    public static int word_en_us_lower = 2131230964;

    public static int word_en_us_upper = 2131230965;

    public static int yellow_radius = 2131230966;

    private drawable() {}
  }

  public static final class id {
    public static int current_suggestion = 2131296373;

    public static int loading_container = 2131296471;

    public static int message_container = 2131296500;

    public static int preferences_container = 2131296580;

    public static int rvContacts = 2131296600;

    public static int suggestion = 2131296659;

    public static int suggestion_container = 2131296660;

    public static int suggestion_text = 2131296661;

    public static int suggestions = 2131296662;

    private id() {}
  }

  public static final class layout {
    public static int current_suggestion = 2131492892;

    public static int message = 2131492932;

    public static int preferences_container = 2131492987;

    public static int suggestion = 2131492991;

    public static int suggestions = 2131492992;

    public static int symbols = 2131492994;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131755036;

    public static int app_preferences_name = 2131755037;

    public static int overlay_cat = 2131755167;

    public static int overlay_key = 2131755168;

    public static int overlay_summary = 2131755169;

    public static int overlay_title = 2131755170;

    public static int speech_to_text_cat = 2131755183;

    public static int speech_to_text_key = 2131755184;

    public static int speech_to_text_summary = 2131755185;

    public static int speech_to_text_title = 2131755186;

    public static int whisper_url_key = 2131755191;

    public static int whisper_url_summary = 2131755192;

    public static int whisper_url_title = 2131755193;

    private string() {}
  }

  public static final class style {
    public static int Theme_WKT9 = 2131821201;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131951616;

    public static int data_extraction_rules = 2131951617;

    public static int method = 2131951618;

    public static int preferences = 2131951619;

    private xml() {}
  }
}
