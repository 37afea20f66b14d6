/*
 * Names the section types that the settings data may give, matched by exact constant name.
 */
package com.obvizo.v2.data;

public final class SettingsConstants {

    private SettingsConstants() {
    }

    /** The type of a section, as the settings data names it. */
    public enum ModuleType {
        LIVE,
        AUDIO
    }
}
