/** Replacement for BGA QRCode's QRCodeView (cn.bingoogolapple.qrcode, not served): only the members this app calls. */
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.DecodeHintType;

import java.util.Map;

/**
 * A scanner view: decodes a picture handed to {@link #decodeQRCode(Bitmap)} and reports the text through its
 * {@link Delegate}. This replacement has no camera preview; the camera calls only keep the state the app asks for.
 */
public abstract class QRCodeView extends FrameLayout {

    public interface Delegate {
        /** The decoded text, or null when the picture holds no readable code. */
        void onScanQRCodeSuccess(String result);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }

    protected Delegate mDelegate;
    protected BarcodeType mBarcodeType = BarcodeType.ALL;
    protected Map<DecodeHintType, Object> mHintMap;
    private boolean mSpotting;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /** hintMap: extra zxing hints, or null for the defaults of barcodeType. */
    public void setType(BarcodeType barcodeType, Map<DecodeHintType, Object> hintMap) {
        mBarcodeType = barcodeType;
        mHintMap = hintMap;
    }

    public void startCamera() {
    }

    public void stopCamera() {
        mSpotting = false;
    }

    public void startSpotAndShowRect() {
        mSpotting = true;
    }

    public void onDestroy() {
        stopCamera();
        mDelegate = null;
    }

    /** Decodes the picture and reports the result (null when nothing is found or bitmap is null). */
    public void decodeQRCode(Bitmap bitmap) {
        String result = bitmap == null ? null : processBitmapData(bitmap);
        if (mDelegate != null) {
            mDelegate.onScanQRCodeSuccess(result);
        }
    }

    protected abstract String processBitmapData(Bitmap bitmap);
}
