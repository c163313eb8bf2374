package com.garsavan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int profile_picture___logo = 2131231265;
  }
}
