package com.obvizo.v2.core.common.activities;

import android.app.Activity;

/**
 * The launcher screen, also opened by the music notification with a deep link to the playing
 * item.
 */
public class SplashscreenActivity extends Activity {
}
