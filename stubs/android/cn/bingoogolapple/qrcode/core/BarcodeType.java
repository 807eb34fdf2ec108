/** Replacement for BGA QRCode's BarcodeType (cn.bingoogolapple.qrcode, not served): only the members this app calls. */
package cn.bingoogolapple.qrcode.core;

/** The kinds of codes a {@link QRCodeView} looks for. */
public enum BarcodeType {
    /** Every format zxing core can read. */
    ALL
}
