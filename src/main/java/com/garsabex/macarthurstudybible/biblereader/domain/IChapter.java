/*
 * Binder IPC interface exposing a chapter's text and formatting list, following the Android AIDL
 * pattern. Stub is the service side: onTransact checks the interface token and dispatches each
 * transaction code to the local implementation, writing a no-exception header before the result.
 * Proxy is the client side: each method writes the token, calls transact, rethrows any remote
 * exception through readException and then reads the result. Both sides must agree on the
 * transaction codes, and reply contents are read in the same order they are written. Default
 * returns null from every method.
 */
package com.garsabex.macarthurstudybible.biblereader.domain;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IChapter extends IInterface {
    /**
     * Token written by Proxy and checked by Stub; both ends must use the same string or
     * enforceInterface rejects the call.
     */
    String DESCRIPTOR = "com.garsabex.macarthurstudybible.biblereader.domain.IChapter";

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IChapter {
        static final int TRANSACTION_getText = IBinder.FIRST_CALL_TRANSACTION;

        /**
         * Codes are positional from FIRST_CALL_TRANSACTION, so reordering them breaks calls from
         * any peer using a different numbering.
         */
        static final int TRANSACTION_getReaderFormats = IBinder.FIRST_CALL_TRANSACTION + 1;

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IChapter interface,
         * generating a proxy if needed.
         */
        public static IChapter asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // When the binder lives in this process, the local object is returned directly so
            // calls skip marshalling; otherwise a Proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IChapter))) {
                return ((IChapter) iin);
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user-defined call codes carry the interface token; system codes such as
            // INTERFACE_TRANSACTION are handled without the check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getText: {
                    String _result = this.getText();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getReaderFormats: {
                    java.util.List _result = this.getReaderFormats();
                    reply.writeNoException();
                    // writeList serializes each element by its runtime type, so every object in
                    // the list must be a type Parcel can write, or writing throws.
                    reply.writeList(_result);
                    return true;
                }
            }
            // Codes not handled above fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Proxy implementation of the interface on the client side of
         * the IPC.
         */
        private static class Proxy implements IChapter {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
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
            public String getText() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getText, _data, _reply, 0);
                    // Rethrows any exception the remote side recorded before reading the result.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // Both parcels are recycled in finally so they go back to the pool even if
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.util.List getReaderFormats() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getReaderFormats, _data, _reply, 0);
                    _reply.readException();
                    // This class's loader is used to recreate the list elements read from the
                    // reply.
                    ClassLoader cl = this.getClass().getClassLoader();
                    _result = _reply.readArrayList(cl);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    String getText() throws RemoteException;

    List getReaderFormats() throws RemoteException;

    /**
     * Fallback implementation returning null from every method, including asBinder.
     */
    class Default implements IChapter {
        @Override public String getText() throws RemoteException { return null; }

        @Override public List getReaderFormats() throws RemoteException {
            return null;
        }

        @Override public IBinder asBinder() {
            return null;
        }
    }
}
