/*
 * Uses the same binder pattern for the picker's book list. asInterface returns the local service
 * in the same process or else a Proxy, which sends TRANSACTION_getBooks carrying only the
 * interface token. onTransact calls getBooks and writes the list with writeList, and the proxy
 * reads it back with readArrayList. The list is raw, so its element types are not checked at
 * compile time.
 */
package com.garsabex.macarthurstudybible.biblereader.xml;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * A binder interface with one call, getBooks, that returns the book list of books.xml.
 */
public interface IBookPickerService extends IInterface {
    String DESCRIPTOR = "com.garsabex.macarthurstudybible.biblereader.xml.IBookPickerService";

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IBookPickerService {
        /**
         * The proxy and onTransact must agree on this code.
         */
        static final int TRANSACTION_getBooks = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering under DESCRIPTOR lets asInterface return this object directly in the
            // same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IBookPickerService interface, generating a proxy if
         * needed. In the same process the local object is returned.
         */
        public static IBookPickerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IBookPickerService) {
                return (IBookPickerService) iin;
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
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getBooks: {
                    data.enforceInterface(DESCRIPTOR);
                    List _result = this.getBooks();
                    reply.writeNoException();
                    // The elements must be types that Parcel.writeList accepts.
                    reply.writeList(_result);
                    return true;
                }
            }
            // Codes not handled here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBookPickerService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public List getBooks() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getBooks, _data, _reply, 0);
                    // Rethrows any exception the service wrote to the reply before the list is
                    // read.
                    _reply.readException();
                    // Elements are read with this interface's class loader, so Parcelable elements
                    // must be classes it can load; a null list written by writeList reads back as
                    // null.
                    _result = _reply.readArrayList(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws.
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    List getBooks() throws RemoteException;
}
