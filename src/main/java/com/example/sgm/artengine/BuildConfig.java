package com.example.sgm.artengine;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
