/*
 * Binder contract the download service uses to report progress and errors back to the update
 * dialog. Stub is the receiving side: onTransact unpacks each parcel and dispatches to onProgress
 * or onError. Proxy is the sending side: it writes the interface token and the argument, then
 * waits for the reply. asInterface returns the object itself inside the same process and a Proxy
 * otherwise. Both ends must agree on DESCRIPTOR and on the transaction codes.
 */
package app.update;

import android.os.RemoteException;

/**
 * 用来给Service回调下载进度的接口
 */
 public interface IProgressAidlInterface extends android.os.IInterface{
    /**
     * 下载的进度回调
     */
    void onProgress(double progress) throws RemoteException;

    /**
     * 下载异常回调
     */
    void onError(String message) throws RemoteException;

    /**
     * Subclasses implement onProgress and onError; a Stub instance is what gets passed to the
     * service.
     */
    public abstract static class Stub extends android.os.Binder implements app.update.IProgressAidlInterface {
        /**
         * This string must match exactly on both ends, because enforceInterface compares it
         * against the token the Proxy writes.
         */
        public static final java.lang.String DESCRIPTOR = "com.six.baseapkupdate.IProgresssAidlInterface";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object, so in-process
            // callers skip marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an app.update.IProgressAidlInterface interface,
         * generating a proxy if needed.
         */
        public static app.update.IProgressAidlInterface asInterface(android.os.IBinder obj) {
            // A null binder yields null, not a proxy.
            if ((obj == null)) {
                return null;
            }
            // A local match returns the real implementation and calls go straight to it; otherwise
            // every call is marshalled through a Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof app.update.IProgressAidlInterface))) {
                return ((app.update.IProgressAidlInterface) iin);
            }
            return new app.update.IProgressAidlInterface.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android
                .os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with this interface's name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onProgress: {
                    // Rejects the call when the caller's interface token does not match
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    double _arg0;
                    _arg0 = data.readDouble();
                    this.onProgress(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.onError(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed here fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Each method fills a parcel in a fixed order that the matching case in onTransact reads
         * back in the same order.
         */
        public static class Proxy implements app.update.IProgressAidlInterface {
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
            public void onProgress(double progress) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeDouble(progress);
                    // Flag 0 makes the call synchronous: it blocks until the remote side returns,
                    // and readException rethrows any exception raised there.
                    mRemote.transact(Stub.TRANSACTION_onProgress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels are recycled in finally, so they go back to the pool even when
                    // the transaction throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onError(java.lang.String message) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_onError, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION; both ends need the same assignment, or
         * calls reach the wrong method.
         */
        public static final int TRANSACTION_onProgress = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        public static final int TRANSACTION_onError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    }
}
