/*
 * Exposes a layouts map through a binder stub and a direct getter. The only value the field is
 * ever given is Collections.EMPTY_MAP, so both paths return that same immutable empty map.
 */
package com.garsabex.macarthurstudybible.biblereader.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.garsabex.macarthurstudybible.biblereader.xml.ILayoutService;

import java.util.Collections;
import java.util.Map;

/**
 * An Android Service component that returns the map of layouts.
 * 
 *
 */
public class LayoutService extends Service implements ILayoutService {

	/**
	 * This is a raw Map, and it is immutable, so any put through it throws
	 * UnsupportedOperationException.
	 */
	private Map layouts = Collections.EMPTY_MAP;

	private final ILayoutService.Stub binder = new ILayoutService.Stub() {
		public Map getLayouts() throws RemoteException {
			return LayoutService.this.layouts;
		}
	};

	public class LayoutBinder extends Binder {
		public LayoutService getService() {
			return LayoutService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.asBinder();
	}

	@Override
	public IBinder asBinder() {
		return binder;
	}

	@Override
	public Map getLayouts() throws RemoteException {
		return this.layouts;
	}

}
