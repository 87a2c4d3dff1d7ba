/*
 * Defines a binder call that fetches a parsed chapter by file name, split into the service-side
 * Stub and the client-side Proxy. A client calls asInterface on the IBinder it holds and gets the
 * service object directly in the same process, otherwise a Proxy. The Proxy writes the file name
 * into a Parcel and sends TRANSACTION_getChapter; onTransact reads the name, calls getChapter and
 * writes the chapter back as a binder. Both sides must use the same DESCRIPTOR and transaction
 * code.
 */
package com.garsabex.macarthurstudybible.biblereader.xml;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.garsabex.macarthurstudybible.biblereader.domain.IChapter;

/**
 * A binder interface with one call, getChapter, that returns a parsed chapter file.
 */
public interface IBookParserService extends IInterface {
    /**
     * Sent as the interface token and checked by enforceInterface, so a call made for another
     * interface is rejected.
     */
    String DESCRIPTOR = "com.garsabex.macarthurstudybible.biblereader.xml.IBookParserService";

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IBookParserService {
        static final int TRANSACTION_getChapter = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface finds
            // it in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IBookParserService interface, generating a proxy if
         * needed. In the same process the local object is returned.
         */
        public static IBookParserService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IBookParserService) {
                return (IBookParserService) iin;
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a caller asking which interface this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getChapter: {
                    data.enforceInterface(DESCRIPTOR);
                    IChapter _result = this.getChapter(data.readString());
                    reply.writeNoException();
                    // A null chapter is written as a null binder, which the proxy passes to
                    // IChapter.Stub.asInterface.
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
            }
            // Codes not handled here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBookParserService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public IChapter getChapter(String filename) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IChapter _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(filename);
                    mRemote.transact(TRANSACTION_getChapter, _data, _reply, 0);
                    // Rethrows on the client any exception the service wrote to the reply, before
                    // the result is read.
                    _reply.readException();
                    _result = IChapter.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    IChapter getChapter(String filename) throws RemoteException;
}
