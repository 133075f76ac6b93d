package com.welrivio.sdk;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
