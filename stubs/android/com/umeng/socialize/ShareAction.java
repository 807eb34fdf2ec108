/** Stand-in for Umeng share/login (not served): only the members this app calls. There is no Umeng service here: a share goes to the system share sheet. */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    private final Activity activity;
    private Object media;
    private String text;
    private SHARE_MEDIA platform;
    private UMShareListener callback;

    public ShareAction(Activity activity) { this.activity = activity; }

    public ShareAction withMedia(UMWeb web) { media = web; return this; }

    public ShareAction withMedia(UMImage image) { media = image; return this; }

    public ShareAction withText(String text) { this.text = text; return this; }

    public ShareAction setPlatform(SHARE_MEDIA platform) { this.platform = platform; return this; }

    public ShareAction setCallback(UMShareListener callback) { this.callback = callback; return this; }

    /** Hands the link (title and address) or the image, with the text, to the system share sheet. */
    public void share() {
        if (callback != null) callback.onStart(platform);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        String words = media instanceof UMWeb ? media.toString() : text;
        Uri image = media instanceof UMImage ? ((UMImage) media).toUri(activity) : null;
        if (image != null) send.setType("image/png").putExtra(Intent.EXTRA_STREAM, image).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send.putExtra(Intent.EXTRA_TEXT, words), null));
        if (callback != null) callback.onResult(platform);
    }
}
