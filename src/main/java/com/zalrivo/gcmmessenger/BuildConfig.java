package com.zalrivo.gcmmessenger;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
