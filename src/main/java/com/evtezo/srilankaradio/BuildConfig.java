package com.evtezo.srilankaradio;

/**
 * Build-time settings: the radio API's app and version ids, and whether the ad banner is loaded.
 */
public final class BuildConfig {
  public static final int api_app_id = 7;
  public static final int api_version_id = 3;
  public static final boolean show_ads = true;
}
