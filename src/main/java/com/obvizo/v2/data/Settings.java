/*
 * Every getter goes through section, which parses the raw settings resource on its first call and
 * keeps its "sections" object in a static field for all later calls. An id that the data lacks,
 * null included, gets an empty object, so each opt lookup falls back to its default. The first
 * call needs GBApplication's context, and a resource that cannot be read or parsed ends in
 * IllegalStateException.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;
import com.obvizo.v2.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The settings of each section, read once from the settings data that ships with the app
 * (res/raw/settings.json). A section that the data lacks, or a flag that it leaves out, reads as
 * not live and off.
 */
public final class Settings {

    private static JSONObject sSections;

    private Settings() {
    }

    /** Returns the section's type, or null when the section has none. */
    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        String type = section(sectionId).optString("type", null);
        // A type name outside ModuleType makes valueOf throw IllegalArgumentException; names must
        // match the constants exactly.
        return type == null ? null : SettingsConstants.ModuleType.valueOf(type);
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        return section(sectionId).optBoolean("disablenotificationplayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        return section(sectionId).optBoolean("livenobufferwhenstopped");
    }

    private static JSONObject section(String sectionId) {
        if (sSections == null) {
            try (InputStream in = GBApplication.getAppContext().getResources().openRawResource(R.raw.settings);
                 Scanner scanner = new Scanner(in, "UTF-8")) {
                // The "\\A" delimiter matches only the start of input, so next() returns the whole
                // resource as one string.
                sSections = new JSONObject(scanner.useDelimiter("\\A").next()).getJSONObject("sections");
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("The settings data cannot be read", e);
            }
        }
        JSONObject section = sSections.optJSONObject(sectionId);
        return section != null ? section : new JSONObject();
    }
}
