/**
 * Stand-in for Umeng push (not rebuilt here): only the members this app calls. There is no push
 * service: aliases are kept locally, registration reports a failure, and no message ever arrives.
 */
package com.umeng.message;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PushAgent {
    private static PushAgent instance;

    private final Map<String, String> aliases = new HashMap<>();
    private boolean pushCheck;
    private String notificationChannelName;
    private UHandler notificationClickHandler;
    private int displayNotificationNumber;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void setAlias(String alias, String type, UTrack.ICallBack callBack) {
        aliases.put(type, alias);
        // Calls back at once, unlike Umeng, which answers only after its server replies.
        if (callBack != null) callBack.onMessage(true, "alias set locally");
    }

    public void deleteAlias(String alias, String type, UTrack.ICallBack callBack) {
        // Removes whatever alias this type holds and ignores the alias argument, whereas Umeng
        // deletes the named alias.
        aliases.remove(type);
        if (callBack != null) callBack.onMessage(true, "alias deleted locally");
    }

    public void setPushCheck(boolean pushCheck) { this.pushCheck = pushCheck; }

    public String getNotificationChannelName() { return notificationChannelName; }

    public void setNotificationChannelName(String name) { this.notificationChannelName = name; }

    public void register(IUmengRegisterCallback callback) {
        if (callback != null) callback.onFailure("-1", "push service not available");
    }

    public UHandler getNotificationClickHandler() { return notificationClickHandler; }

    public void setNotificationClickHandler(UHandler handler) { this.notificationClickHandler = handler; }

    public void setDisplayNotificationNumber(int number) { this.displayNotificationNumber = number; }

    public void onAppStart() { }
}
