/*
 * Adds the mutability flag that Android 12 requires to PendingIntent flags.
 */
package com.obvizo.v2.core.common.utils;

import android.app.PendingIntent;
import android.os.Build;

public final class IntentUtils {

    private IntentUtils() {
    }

    /**
     * Returns the given flags, plus FLAG_IMMUTABLE from Android 12 on, which requires every
     * PendingIntent to say whether it is mutable.
     */
    public static int getPendingIntentFlags(int flags) {
        // Build.VERSION_CODES.S is API level 31, Android 12.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }
}
