/*
 * Holds one process-wide last known location, read from the network provider each time start is
 * called. The value does not refresh on its own, so isAvailable and getLocation report what the
 * latest start found.
 */
package com.qualara.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

public enum LocationProvider {
	instance;

	private Location location;

	public static boolean isEnabled(Context context) {
		return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Permission is not checked here. A null from the provider replaces any earlier location,
	 * while a SecurityException or other runtime failure keeps it and only logs a warning.
	 */
	public synchronized void start(Context context) {
		final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (RuntimeException e) {
			Log2.logWarning(e, "No location available");
		}
	}

	public static boolean isAvailable() {
		return instance.getLocation() != null;
	}

	public synchronized Location getLocation() {
		return location;
	}
}
