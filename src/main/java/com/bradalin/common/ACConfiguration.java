/*
 * Holds fixed service names and versions, storage key names and the mutable static settings that
 * choose which server addresses the client uses. setMode and setRegional change process-wide state
 * that the address getters read on every call, so addresses follow the latest setting. Mode 0
 * selects the sandbox host for every address and turns debug logging on. Any other mode selects a
 * host by region code, and unlisted codes fall back to the mainland China hosts.
 */
package com.bradalin.common;

import com.bradalin.utils.LogUtil;

/**
 * <pre>
 * Cloud service configurations.
 * </pre>
 */
public class ACConfiguration {
    /**
     * Each service name is paired with a version constant; all of them are 1.
     */
    public static final String BLOBSTORE_SERVICE_NAME = "zc-blobstore";
    public static final int BLOBSTORE_SERVICE_VERSION = 1;

    public static final String BIND_SERVICE_NAME = "zc-bind";
    public static final int BIND_SERVICE_VERSION = 1;

    public static final String ACCOUNT_SERVICE_NAME = "zc-account";
    public static final int ACCOUNT_SERVICE_VERSION = 1;

    public static final String FEEDBACK_SERVICE_NAME = "zc-feedback";
    public static final int FEEDBACK_SERVICE_VERSION = 1;

    public static final String PRODUCT_SERVICE_NAME = "zc-product";
    public static final int PRODUCT_SERVICE_VERSION = 1;

    public static final String WAREHOUSE_SERVICE_NAME = "zc-warehouse";
    public static final int WAREHOUSE_SERVICE_VERSION = 1;

    public static final String RANKING_SERVICE_NAME = "zc-ranking";
    public static final int RANKING_SERVICE_VERSION = 1;

    public static final String OTA_SERVICE_NAME = "zc-ota";
    public static final int OTA_SERVICE_VERSION = 1;

    public static final String TIMER_SERVICE_NAME = "zc-timer-task";
    public static final int TIMER_SERVICE_VERSION = 1;

    public static final String PM25_SERVICE_NAME ="zc-pm25";
    public static final int PM25_SERVICE_VERSION=1;

    /**
     * The storage key names all share this prefix followed by a suffix.
     */
    public static final String KEY_HEAD = "ablecloud_private";
    public static final String KEY_TOKEN = KEY_HEAD + "_token";
    public static final String KEY_REFRESH_TOKEN = KEY_HEAD + "_refresh_token";
    public static final String KEY_TOKEN_EXPIRE = KEY_HEAD + "_token_expire";
    public static final String KEY_REFRESH_TOKEN_EXPIRE = KEY_HEAD + "_fefresh_token_expire";
    public static final String KEY_USERID = KEY_HEAD + "_userId";

    /**
     * Gateway constants already include their port 9006, while router constants are bare hosts to
     * which the getters add the scheme and port 9005.
     */
    private static final String ONLINE_APP_GATEWAY_ADDR_CHINA = "https://ws.cloudvendor.example" + ":9006";
    private static final String ONLINE_APP_GATEWAY_ADDR_SOUTHEAST = "https://eaws.cloudvendor.example" + ":9006";
    private static final String ONLINE_APP_GATEWAY_ADDR_EAST_CHINA = "https://ecws.cloudvendor.example" + ":9006";
    private static final String ONLINE_APP_GATEWAY_ADDR_NORTH_AMERICA = "https://usws.cloudvendor.example" + ":9006";
    private static final String ONLINE_APP_GATEWAY_ADDR_CENTERAL_EUPOPE = "https://euws.cloudvendor.example" + ":9006";

    private static final String ONLINE_ROUTER_ADDR_CHINA = "router.cloudvendor.example";
    private static final String ONLINE_ROUTER_ADDR_SOUTHEAST = "earouter.cloudvendor.example";
    private static final String ONLINE_ROUTER_ADDR_NORTH_AMERICA = "usrouter.cloudvendor.example";
    private static final String ONLINE_ROUTER_ADDR_CENTERAL_EUPOPE = "eurouter.cloudvendor.example";

    /**
     * Used for both router and gateway addresses, but only in mode 0.
     */
    private static String SANDBOX_ROUTER_ADDR = "test.cloudvendor.example";

    // mode: 0 is sandbox, otherwise formal
    private static int MODE = 1;

    // Default regional China mainland
    private static int REGIONAL = 0;

    // timeout parameter
    public static int AUTH_TIMEOUT = 300;
    public static int CONNECT_TIMEOUT = 5;
    public static int READ_TIMEOUT = 5;

    /**
     * Any value other than 0, for example 2, counts as formal mode and turns debug logging off.
     */
    public static void setMode(int mode) {
        MODE = mode;
        if (mode == 0) {
            LogUtil.setDebug(true);
        } else {
            LogUtil.setDebug(false);
        }
    }

    public static void setRegional(int regional) {
        REGIONAL = regional;
    }

    public static int getMode() {
        return MODE;
    }

    public static int getRegional() {
        return REGIONAL;
    }

    public static void setRouterAddr(String addr) {
        SANDBOX_ROUTER_ADDR = addr;
    }

    /**
     * Region 4, 3 and 1 have their own routers. Region 2 and any unlisted code fall to the China
     * router, so mode 1 with region 2 gives the China router here but the east China gateway in
     * getAppGatewayAddr.
     */
    public static String getRouterAddr() {
        if (getMode() == 0) {
            return "https://" + SANDBOX_ROUTER_ADDR + ":9005";
        } else {
            if (getRegional() == 4) {
                return "https://" + ONLINE_ROUTER_ADDR_CENTERAL_EUPOPE + ":9005";
            } else if (getRegional() == 3) {
                return "https://" + ONLINE_ROUTER_ADDR_NORTH_AMERICA + ":9005";
            } else if (getRegional() == 1) {
                return "https://" + ONLINE_ROUTER_ADDR_SOUTHEAST + ":9005";
            } else {
                return "https://" + ONLINE_ROUTER_ADDR_CHINA + ":9005";
            }
        }
    }

    /**
     * Applies the same mapping as getRouterAddr, so both return identical strings for every mode
     * and region.
     */
    public static String getHttpsRouterAddr() {
        if (getMode() == 0) {
            return "https://" + SANDBOX_ROUTER_ADDR + ":9005";
        } else {
            if (getRegional() == 4) {
                return "https://" + ONLINE_ROUTER_ADDR_CENTERAL_EUPOPE + ":9005";
            } else if (getRegional() == 3) {
                return "https://" + ONLINE_ROUTER_ADDR_NORTH_AMERICA + ":9005";
            } else if (getRegional() == 1) {
                return "https://" + ONLINE_ROUTER_ADDR_SOUTHEAST + ":9005";
            } else {
                return "https://" + ONLINE_ROUTER_ADDR_CHINA + ":9005";
            }
        }
    }

    /**
     * Unlike the router getters, region 2 has its own gateway here, and sandbox mode uses the
     * sandbox host on port 9006 rather than 9005.
     */
    public static String getAppGatewayAddr() {
        if (getMode() == 0) {
            return "https://" + SANDBOX_ROUTER_ADDR + ":9006";
        } else {
            if (getRegional() == 4) {
                return ONLINE_APP_GATEWAY_ADDR_CENTERAL_EUPOPE;
            } else if (getRegional() == 3) {
                return ONLINE_APP_GATEWAY_ADDR_NORTH_AMERICA;
            } else if (getRegional() == 1) {
                return ONLINE_APP_GATEWAY_ADDR_SOUTHEAST;
            } else if (getRegional() == 2) {
                return ONLINE_APP_GATEWAY_ADDR_EAST_CHINA;
            } else {
                return ONLINE_APP_GATEWAY_ADDR_CHINA;
            }
        }
    }

}
