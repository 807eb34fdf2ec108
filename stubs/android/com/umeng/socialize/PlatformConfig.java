/** Stand-in for Umeng share/login (not served): only the members this app calls. There is no share or login service here. */
package com.umeng.socialize;

import java.util.HashMap;
import java.util.Map;

public class PlatformConfig {
    private static final Map<String, String[]> keys = new HashMap<>();

    public static void setWeixin(String appId, String appSecret) { keys.put("weixin", new String[]{appId, appSecret}); }

    public static void setSinaWeibo(String appKey, String appSecret, String redirectUrl) {
        keys.put("sina", new String[]{appKey, appSecret, redirectUrl});
    }

    public static void setQQZone(String appId, String appKey) { keys.put("qq", new String[]{appId, appKey}); }
}
