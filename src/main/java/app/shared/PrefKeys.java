/*
 * Preference key names sit alongside default values of several types for reads whose key is
 * absent.
 */
package app.shared;

public class PrefKeys {

    public static final String rememberPassword = "is_remember_password";
    public static final String userInfoKey = "KEY_USER_INFO";
    /**
     * Both names refer to the empty string.
     */
    public static final String emptyString = "", defaultText = "";
    public static final boolean defaultFlag = true;
    public static final int defaultInt = 0;
    public static final long defaultLong = 0;
    /**
     * These two are null String defaults for reads that should yield null when the key is absent.
     */
    public static final String nullString = null;
    public static final String nullObject = null;

    public static final String pushClientId = "push_client_id";
    public static final String pushTime = "push_time";
    public static final String phoneNumber = "phone_number";

    public static final String updateVersion = "update_version";
    public static final String updateDownloadId = "update_version_download_id";
    public static final String newFollowerTime = "new_follower_time";
}
