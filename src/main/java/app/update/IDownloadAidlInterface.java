/*
 * Defines the binder contract of a download service: start downloading a url into a file path with
 * a progress callback, and ask for a url's progress as a string. Stub is the service-side base
 * class. Its onTransact unpacks each incoming parcel and calls download or getProgress on the
 * implementation. Clients call asInterface and get either the Stub itself, when it lives in their
 * process, or a Proxy that packs the arguments into parcels and sends them with transact. Proxy
 * and Stub must agree on the descriptor, the transaction codes and the order in which arguments
 * are written and read.
 */
package app.update;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * service对外提供的接口
 */
public interface IDownloadAidlInterface extends IInterface {
    /**
     * 开始下载，如果下载已经开始，则不再重头开始下载，而是接着上次进度通知
     *
     * @param url               apk下载的路径
     * @param file              下载之后apk存放的绝对路径
     * @param progressAidlInterface 下载的进度回调
     */
    void download(String url, String file, IProgressAidlInterface progressAidlInterface) throws RemoteException;


    /**
     * 获取进度
     */
    String getProgress(String url) throws RemoteException;

    abstract class Stub extends android.os.Binder implements app.update.IDownloadAidlInterface {
        /**
         * Proxy writes this token into every call and onTransact checks it with enforceInterface,
         * so both ends must use the same string or each call fails with a SecurityException.
         */
        public static final java.lang.String DESCRIPTOR = "com.six.baseapkupdate.IMyAidlInterface";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR makes queryLocalInterface return it, which
            // lets asInterface skip the Proxy inside the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an app.update.IDownloadAidlInterface interface,
         * generating a proxy if needed.
         */
        public static app.update.IDownloadAidlInterface asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Inside the service's own process this finds the Stub, so calls are direct method
            // calls; across processes it is null and a Proxy is built instead.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof app.update.IDownloadAidlInterface))) {
                return ((app.update.IDownloadAidlInterface) iin);
            }
            return new app.update.IDownloadAidlInterface.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android
                .os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_download: {
                    // The arguments are read in the order Proxy.download wrote them: url, then
                    // file, then the callback binder.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    app.update.IProgressAidlInterface _arg2;
                    _arg2 = app.update.IProgressAidlInterface.Stub.asInterface(data.readStrongBinder());
                    this.download(_arg0, _arg1, _arg2);
                    // The no-exception marker must come first in the reply, because the proxy's
                    // readException reads it before any result.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _result = this.getProgress(_arg0);
                    reply.writeNoException();
                    // The result is written after the marker, matching the order in which
                    // Proxy.getProgress reads the reply.
                    reply.writeString(_result);
                    return true;
                }
            }
            // Unknown codes fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements app.update.IDownloadAidlInterface {
            public android.os.IBinder mRemote;

            public Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void download(java.lang.String url, java.lang.String file, app.update.IProgressAidlInterface
                    progressAidlInterface2) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(url);
                    _data.writeString(file);
                    // A null callback is sent as a null binder.
                    _data.writeStrongBinder((((progressAidlInterface2 != null)) ? (progressAidlInterface2.asBinder()) :
                            (null)));
                    // Flag 0 makes this a two-way call that blocks until the service has replied.
                    mRemote.transact(Stub.TRANSACTION_download, _data, _reply, 0);
                    // This rethrows, on the caller's side, an exception that the service wrote
                    // into the reply.
                    _reply.readException();
                } finally {
                    // Both parcels are recycled in finally, so they are released even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.lang.String getProgress(java.lang.String url) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(url);
                    mRemote.transact(Stub.TRANSACTION_getProgress, _data, _reply, 0);
                    _reply.readException();
                    // The result is read inside the try because the reply parcel is recycled in
                    // finally.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * The codes are offsets from FIRST_CALL_TRANSACTION, with download at +0 and getProgress
         * at +1; Stub and Proxy both switch on these constants, so both sides must share the same
         * values.
         */
        public static final int TRANSACTION_download = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        public static final int TRANSACTION_getProgress = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    }
}
