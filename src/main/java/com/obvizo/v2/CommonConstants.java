/*
 * Holds the deep-link scheme, read from resources at class load, which needs GBApplication's
 * context to be set first.
 */
package com.obvizo.v2;

public final class CommonConstants {

    public static final String DEEP_LINKING_CUSTOM_SCHEME =
            GBApplication.getAppContext().getString(R.string.deep_link_custom_scheme);

    private CommonConstants() {
    }
}
