/** Stand-in for Umeng push (not rebuilt here): only the members this app calls. */
package com.umeng.message.entity;

public class UMessage {
    public String custom;
}
