/*
 * Declares a binder call that returns the layout map. Stub answers the interface query with
 * DESCRIPTOR, and for TRANSACTION_getLayouts it checks the token, calls getLayouts and writes the
 * map with writeMap, so keys and values must be types a Parcel can write. Subclasses supply
 * getLayouts.
 */
package com.garsabex.macarthurstudybible.biblereader.xml;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * A binder interface with one call, getLayouts, that returns the map of layouts.
 */
public interface ILayoutService extends IInterface {
    String DESCRIPTOR = "com.garsabex.macarthurstudybible.biblereader.xml.ILayoutService";

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements ILayoutService {
        static final int TRANSACTION_getLayouts = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object in the same
            // process.
            attachInterface(this, DESCRIPTOR);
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
                case TRANSACTION_getLayouts: {
                    // Rejects a call whose interface token doesn't match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    Map _result = this.getLayouts();
                    reply.writeNoException();
                    reply.writeMap(_result);
                    return true;
                }
            }
            // Codes not handled here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

    Map getLayouts() throws RemoteException;
}
