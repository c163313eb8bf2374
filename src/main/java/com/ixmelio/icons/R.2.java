package com.ixmelio.icons;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int send_icon = 2131231266;
  }
}
