package com.obvizo.v2;

/**
 * Each field holds an Android string resource id, not the text itself; read the text with
 * Context.getString or Resources.getString.
 */
public final class R$string {
    /**
     * These fields are static but not final, so they aren't compile-time constants and can't be
     * switch case labels.
     */
    public static int app_domain = 0x7f0e001d;
    public static int app_id_facebook = 0x7f0e001e;
    public static int app_name = 0x7f0e001f;
    public static int apple_client_id = 0x7f0e0021;
    public static int base_url = 0x7f0e0022;
    public static int custom_settings_url = 0x7f0e005c;
    public static int deep_link_custom_scheme = 0x7f0e005d;
    public static int gcm_sender_id = 0x7f0e0084;
    public static int google_api_key = 0x7f0e0085;
    public static int google_app_id = 0x7f0e0086;
    public static int label_next = 0x7f0e008e;
    public static int label_pause = 0x7f0e008f;
    public static int label_play = 0x7f0e0090;
    public static int label_previous = 0x7f0e0091;
    public static int notification_background_icon_color = 0x7f0e00da;
    public static int ok_string = 0x7f0e00db;
    public static int project_id = 0x7f0e00e1;
    public static int secondary_app_domain = 0x7f0e00e4;
    public static int twitter_consumer_key = 0x7f0e00fb;
    public static int twitter_consumer_secret_key = 0x7f0e00fc;
    public static int wm_api_key = 0x7f0e00fd;
    public static int wm_api_secret = 0x7f0e00fe;
    public static int wm_webzine = 0x7f0e00ff;
}
