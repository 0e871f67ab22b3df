package com.melvifen.codexnative;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int codex_ink = 0x7f020004;
    public static int codex_paper = 0x7f020005;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_logo = 0x7f040007;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f080001;
  }

  public static final class style {
    private style() {}

    public static int Theme_CodexNative = 0x7f09000a;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0b0000;
    public static int file_paths = 0x7f0b0001;
    public static int network_security_config = 0x7f0b0002;
  }
}
