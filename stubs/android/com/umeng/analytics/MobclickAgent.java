/** Stand-in for Umeng analytics (not rebuilt here): only the members this app calls; it records nothing. */
package com.umeng.analytics;

public class MobclickAgent {
    public enum PageMode { AUTO, MANUAL, LEGACY_AUTO, LEGACY_MANUAL }

    private static boolean catchUncaughtExceptions;
    private static PageMode pageMode = PageMode.AUTO;

    public static void setCatchUncaughtExceptions(boolean enable) { catchUncaughtExceptions = enable; }

    public static void setPageCollectionMode(PageMode mode) { pageMode = mode; }
}
