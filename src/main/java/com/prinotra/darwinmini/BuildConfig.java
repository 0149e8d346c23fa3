package com.prinotra.darwinmini;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
