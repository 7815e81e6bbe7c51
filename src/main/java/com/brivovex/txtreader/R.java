package com.brivovex.txtreader;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent = 0x7f050019;
    public static int accent_12 = 0x7f05001a;
    public static int accent_pressed = 0x7f05001d;
    public static int bg_card = 0x7f050024;
    public static int bg_dark = 0x7f050025;
    public static int divider = 0x7f05005e;
    public static int paper_bg = 0x7f0502f6;
    public static int paper_bg_edge = 0x7f0502f7;
    public static int play_icon_on_accent = 0x7f0502f8;
    public static int scrim = 0x7f050303;
    public static int sentence_highlight = 0x7f050308;
    public static int text_fade = 0x7f05030f;
    public static int text_primary = 0x7f050310;
    public static int text_secondary = 0x7f050311;
    public static int timer_color = 0x7f050312;
    public static int track_active = 0x7f050315;
    public static int track_inactive = 0x7f050316;
  }

  public static final class dimen {
    private dimen() {}

    public static int bottom_safe_padding = 0x7f060052;
    public static int btn_action_drawable_padding = 0x7f060053;
    public static int btn_action_icon_size = 0x7f060054;
    public static int btn_icon_size = 0x7f060055;
    public static int btn_more_size = 0x7f060056;
    public static int btn_nav_size = 0x7f060057;
    public static int btn_play_size = 0x7f060058;
    public static int header_top_padding = 0x7f06009a;
    public static int progress_height = 0x7f060323;
    public static int progress_thumb_size = 0x7f060324;
    public static int radius_menu = 0x7f060325;
    public static int radius_sheet = 0x7f060326;
    public static int reading_margin_h = 0x7f060327;
    public static int screen_margin_h = 0x7f060328;
    public static int text_action = 0x7f060329;
    public static int text_book_progress = 0x7f06032a;
    public static int text_book_title = 0x7f06032b;
    public static int text_chapter = 0x7f06032c;
    public static int text_paragraph = 0x7f06032d;
    public static int text_timestamp = 0x7f06032e;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_play_button = 0x7f070079;
    public static int ic_fast_forward = 0x7f070090;
    public static int ic_fast_rewind = 0x7f070091;
    public static int ic_forward = 0x7f070092;
    public static int ic_list = 0x7f070094;
    public static int ic_more_vert = 0x7f070098;
    public static int ic_next = 0x7f07009d;
    public static int ic_pause = 0x7f07009e;
    public static int ic_play = 0x7f07009f;
    public static int ic_prev = 0x7f0700a0;
    public static int ic_rewind = 0x7f0700a1;
    public static int ic_skip_next = 0x7f0700a3;
    public static int ic_skip_prev = 0x7f0700a4;
    public static int ic_theme_auto = 0x7f0700a5;
    public static int ic_theme_day = 0x7f0700a6;
    public static int ic_theme_night = 0x7f0700a7;
    public static int ic_timer = 0x7f0700a8;
    public static int progress_bar = 0x7f0700f2;
    public static int progress_thumb = 0x7f0700f3;
    public static int ripple_nav = 0x7f0700f4;
  }

  public static final class font {
    private font() {}

    public static int wenkai = 0x7f080000;
    public static int wenkai_regular = 0x7f080001;
  }

  public static final class id {
    private id() {}

    public static int actions_row = 0x7f090046;
    public static int book_progress = 0x7f09005f;
    public static int book_title = 0x7f090060;
    public static int btn_back = 0x7f090066;
    public static int btn_chapters = 0x7f090067;
    public static int btn_chapters_icon = 0x7f090068;
    public static int btn_forward = 0x7f090069;
    public static int btn_more = 0x7f09006a;
    public static int btn_next = 0x7f09006b;
    public static int btn_play = 0x7f09006c;
    public static int btn_prev = 0x7f09006d;
    public static int btn_rewind = 0x7f09006e;
    public static int btn_theme = 0x7f09006f;
    public static int btn_theme_icon = 0x7f090070;
    public static int btn_timer = 0x7f090071;
    public static int btn_timer_icon = 0x7f090072;
    public static int btn_timer_text = 0x7f090073;
    public static int chapter_title = 0x7f090082;
    public static int controls_row = 0x7f090095;
    public static int current_paragraph = 0x7f09009b;
    public static int loading_overlay = 0x7f090109;
    public static int progress_bar = 0x7f09017e;
    public static int rv_books = 0x7f09018c;
    public static int rv_chapters = 0x7f09018d;
    public static int time_current = 0x7f0901eb;
    public static int time_total = 0x7f0901ec;
    public static int tv_book_progress = 0x7f0901ff;
    public static int tv_book_title = 0x7f090200;
    public static int tv_book_uri = 0x7f090201;
    public static int tv_chapter_title = 0x7f090202;
    public static int tv_loading = 0x7f090203;
    public static int tv_title = 0x7f090204;
  }

  public static final class layout {
    private layout() {}

    public static int activity_chapter_list = 0x7f0c001c;
    public static int activity_player = 0x7f0c001d;
    public static int activity_recent_books = 0x7f0c001e;
    public static int item_chapter = 0x7f0c0031;
    public static int item_recent_book = 0x7f0c0032;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
  }

  public static final class string {
    private string() {}

    public static int action_chapters = 0x7f10001b;
    public static int action_timer = 0x7f10001c;
    public static int app_name = 0x7f10001e;
    public static int book_progress_format = 0x7f100020;
    public static int cd_forward = 0x7f10002e;
    public static int cd_more = 0x7f10002f;
    public static int cd_next_chapter = 0x7f100030;
    public static int cd_pause = 0x7f100031;
    public static int cd_play = 0x7f100032;
    public static int cd_prev_chapter = 0x7f100033;
    public static int cd_rewind = 0x7f100034;
    public static int channel_id = 0x7f100035;
    public static int channel_name = 0x7f100036;
    public static int chapter_list = 0x7f100037;
    public static int loading = 0x7f100044;
    public static int menu_about = 0x7f10006b;
    public static int menu_open = 0x7f10006c;
    public static int menu_settings = 0x7f10006d;
    public static int no_book = 0x7f1000ac;
    public static int notification_title = 0x7f1000ad;
    public static int open_file = 0x7f1000ae;
    public static int theme_auto = 0x7f1000bb;
    public static int theme_day = 0x7f1000bc;
    public static int theme_night = 0x7f1000bd;
    public static int timer_15 = 0x7f1000be;
    public static int timer_30 = 0x7f1000bf;
    public static int timer_60 = 0x7f1000c0;
    public static int timer_90 = 0x7f1000c1;
    public static int timer_cancel = 0x7f1000c2;
    public static int timer_off = 0x7f1000c3;
    public static int timer_restart_msg = 0x7f1000c4;
    public static int timer_restart_title = 0x7f1000c5;
  }

  public static final class style {
    private style() {}

    public static int Btn = 0x7f11011f;
    public static int Btn_Action = 0x7f110120;
    public static int Btn_Nav = 0x7f110121;
    public static int Btn_Play = 0x7f110122;
    public static int Text = 0x7f110197;
    public static int Text_BookProgress = 0x7f110198;
    public static int Text_BookTitle = 0x7f110199;
    public static int Text_Chapter = 0x7f11019a;
    public static int Text_Paragraph = 0x7f11019b;
    public static int Text_Timestamp = 0x7f11019c;
    public static int Theme_TxtReader = 0x7f110283;
  }
}
