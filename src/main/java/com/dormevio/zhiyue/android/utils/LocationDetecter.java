/*
 * Finds a position without waiting for a fix: detect asks the GPS and network providers for their
 * cached locations and keeps the newer one as text.
 */
package com.dormevio.zhiyue.android.utils;

import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the last known position from the system's location providers; no updates are requested.
 */
public class LocationDetecter {

	static final String TAG = "LocationDetecter";

	final LocationManager locationManager;

	public LocationDetecter(LocationManager locationManager) {
		this.locationManager = locationManager;
	}

	/**
	 * Returns "latitude,longitude" of the newest last-known fix of the GPS or network provider, or
	 * null when there is none or location access is not allowed.
	 */
	public String detect() {
		if (locationManager == null)
			return null;
		Location best = null;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				Location l = locationManager.getLastKnownLocation(provider);
				// The newest fix wins by getTime, whatever its accuracy or provider.
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			} catch (SecurityException e) {
				// A denied permission or an absent provider only skips that provider; the other
				// one is still asked.
				Log.d(TAG, "no location permission for " + provider);
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "no provider " + provider);
			}
		}
		return best == null ? null : best.getLatitude() + "," + best.getLongitude();
	}
}
