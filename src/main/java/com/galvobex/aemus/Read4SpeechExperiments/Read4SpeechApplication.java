/*
 * Sets the app-wide night mode from the stored theme preference when the process starts, using
 * "system" when none is stored.
 */
package com.galvobex.aemus.Read4SpeechExperiments;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

/**
 * Application object of the app.
 * <p>
 * Applies the saved theme at process start.
 */
public class Read4SpeechApplication extends Application {

    /** The preference key of the theme: "system", "light" or "dark". */
    static final String THEME = "theme";

    @Override
    public void onCreate() {
        super.onCreate();
        applyTheme(PreferenceManager.getDefaultSharedPreferences(this)
                .getString(THEME, "system"));
    }

    /** Applies a theme value. */
    static void applyTheme(String value) {
        AppCompatDelegate.setDefaultNightMode(nightMode(value));
    }

    /** Maps a theme value to the matching night mode. */
    static int nightMode(String value) {
        // A null or any value not matched here, "system" included, falls through to following the
        // system setting.
        if ("light".equals(value)) {
            return AppCompatDelegate.MODE_NIGHT_NO;
        }
        if ("dark".equals(value)) {
            return AppCompatDelegate.MODE_NIGHT_YES;
        }
        return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
    }
}
