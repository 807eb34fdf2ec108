/** Stand-in for Umeng push (not rebuilt here): only the members this app calls. */
package com.umeng.message;

public class UTrack {
    public interface ICallBack {
        void onMessage(boolean success, String message);
    }
}
