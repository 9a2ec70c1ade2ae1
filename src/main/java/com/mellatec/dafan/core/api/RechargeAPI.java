/*
 * Builds payment page URLs but issues no requests itself, and unlike the other API classes it does
 * not extend BaseAPI. ePayUrl and aliWapPayUrl fill a map with the same user, amount and app
 * fields and let UrlUtils.buildUrl attach them to a fixed page address. The remaining methods
 * return fixed addresses for the success and failure pages.
 */
package com.mellatec.dafan.core.api;

import account.AccountManager;

import com.mellatec.common.AppInfo;
import com.mellatec.common.lib.utils.UrlUtils;

import java.util.HashMap;
import java.util.Map;

public class RechargeAPI {

    /**
     * Public key names for the app and session fields added to each payment URL.
     */
    public static final String PARAM_MAC = "mac";

    public static final String PARAM_DEVICE_ID = "device_id";

    public static final String PARAM_MQQ_VERSION = "MQQ_version";

    public static final String PARAM_MQQ_TOKEN = "MQQ_token";

    public static final String PARAM_CHANNEL = "source";
    
    public static final String PARAM_APP_VERSION = "version";
    
    /**
     * Private keys that only this class fills, with the user id and the amount.
     */
    private static final String PARAM_MONEY = "money";
    
    private static final String PARAM_USERID = "userid";

    /**
     * money is boxed as a Float in the map, so its text form in the URL depends on how buildUrl
     * turns values into strings. The token is added only while AccountManager reports a login;
     * otherwise the URL carries no token parameter at all.
     */
    public static String ePayUrl(String userId, float money) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(PARAM_USERID, userId);
        params.put(PARAM_MONEY, money);
        params.put(PARAM_MAC, AppInfo.appId);
        params.put(PARAM_DEVICE_ID, AppInfo.appId);
        // PARAM_MAC and PARAM_DEVICE_ID both receive AppInfo.appId, and the version key receives
        // AppInfo.appName.
        params.put(PARAM_MQQ_VERSION, AppInfo.appName);
        if (AccountManager.getInstance().isLoggedIn()) {
            params.put(PARAM_MQQ_TOKEN, AccountManager.getInstance().getUserInfo().getToken());
        }
        String url = UrlUtils.buildUrl("http://m.app.example/pay.php", params);
        return url;
    }

    public static String ePaySuccessUrl() {
        return "http://successpay.app.example/";
    }

    /**
     * Fills the same parameters as ePayUrl, but the base address already contains
     * "action=wapalipay" in its query, so buildUrl must attach the map to an address that has a
     * query string.
     */
    public static String aliWapPayUrl(String userId, float money) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(PARAM_USERID, userId);
        params.put(PARAM_MONEY, money);
        params.put(PARAM_MAC, AppInfo.appId);
        params.put(PARAM_DEVICE_ID, AppInfo.appId);
        params.put(PARAM_MQQ_VERSION, AppInfo.appName);
        if (AccountManager.getInstance().isLoggedIn()) {
            params.put(PARAM_MQQ_TOKEN, AccountManager.getInstance().getUserInfo().getToken());
        }
        String url = UrlUtils.buildUrl("http://m.app.example?action=wapalipay", params);
        return url;
    }

    /**
     * Unlike ePaySuccessUrl, this address has no trailing slash, so comparisons against it must
     * match that form exactly.
     */
    public static String aliWapPaySuccessUrl() {
        return "http://successpay.app.example";
    }

    public static String aliWapPayFailUrl() {
        return "http://m.app.example/wapfail.php";
    }
}
