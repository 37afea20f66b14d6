package com.obvizo.v2.core.common.utils;

import android.os.Build;

public final class Utils {

    private Utils() {
    }

    public static boolean isStringValid(String value) {
        return value != null && !value.trim().isEmpty();
    }

    public static boolean hasPie_API28() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }
}
