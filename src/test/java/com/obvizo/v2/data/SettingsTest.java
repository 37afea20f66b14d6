/*
 * Reads the settings resource through Robolectric and checks the defaults. A flag that a section
 * leaves out reads false, an unknown section reads as no type and false flags, and a null id reads
 * the same.
 */
package com.obvizo.v2.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void missingSectionOrFlagReadsAsNotLiveAndOff() {
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("radio"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("podcast"));
        assertNull(Settings.getGbsettingsSectionsType("unknown"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("unknown"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped(null));
    }
}
