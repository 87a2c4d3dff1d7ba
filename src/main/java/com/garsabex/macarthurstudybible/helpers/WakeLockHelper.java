package com.garsabex.macarthurstudybible.helpers;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockHelper {

	public static final String TAG = "GTY_WAKE_LOCK_TAG";
	
	private static PowerManager.WakeLock mWakeLock;

    /**
     * Keep the device from going to sleep while the app is in use
     * @param context is a reference to Activity or Service
     */
    public static void acquire(Context context){
        
        // Releases any lock already held, so repeated calls never leave more than one lock
        // acquired.
        if (mWakeLock != null) {
        	mWakeLock.release();
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
        // Held with no timeout until release() is called.
        mWakeLock.acquire();
    }

    public static void release() {
        if (mWakeLock != null) {
        	mWakeLock.release();
        }
        mWakeLock = null;
    }
}
