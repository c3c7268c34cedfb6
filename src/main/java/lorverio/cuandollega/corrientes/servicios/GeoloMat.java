/*
 * Reads a position as soon as it is built: the constructor registers this object for updates on
 * every enabled provider the granted permissions allow, then seeds the last known fix. A GPS fix,
 * when there is one, takes precedence over the network fix. Later fixes from either provider
 * arrive through onLocationChanged and replace the stored one. The registration lasts until
 * stopUsingGPS. The getters return 0 when there is no fix, so callers check canGetLocation first.
 */
package lorverio.cuandollega.corrientes.servicios;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

/**
 * Current position from the enabled providers (network, then GPS), kept up to date while in use.
 */
public class GeoloMat implements LocationListener {

	/**
	 * Updates come at most every 10000 ms and only after at least 10 m of movement.
	 */
	private static final long MIN_TIEMPO_ACTUALIZACION = 10000;
	private static final float MIN_DISTANCIA_ACTUALIZACION = 10;

	private LocationManager locationManager;
	private Location location;
	private boolean isGPSEnabled = false;
	private boolean isNetworkEnabled = false;

	public GeoloMat(Activity actividad) {

		locationManager = (LocationManager) actividad.getSystemService(Context.LOCATION_SERVICE);
		isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// GPS necesita la ubicacion precisa; la red se conforma con la aproximada
		boolean permisoFino = ActivityCompat.checkSelfPermission(actividad,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		// A fine grant also covers coarse access, so coarse is not checked again.
		boolean permisoGrueso = permisoFino || ActivityCompat.checkSelfPermission(actividad,
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

		if (isNetworkEnabled && permisoGrueso) {
			// Callbacks run on the activity's main looper, so location is written on the main
			// thread even if this object is built on another.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIEMPO_ACTUALIZACION,
					MIN_DISTANCIA_ACTUALIZACION, this, actividad.getMainLooper());
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		// Runs after the network block, so a last GPS fix overwrites the network one. A null GPS
		// fix leaves the network value in place.
		if (isGPSEnabled && permisoFino) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIEMPO_ACTUALIZACION,
					MIN_DISTANCIA_ACTUALIZACION, this, actividad.getMainLooper());
			Location ultimaGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (ultimaGPS != null) {
				location = ultimaGPS;
			}
		}
	}

	public boolean canGetLocation() {
		// An enabled provider is not enough: with permissions denied there are no updates and
		// location stays null, so this returns false.
		return (isGPSEnabled || isNetworkEnabled) && location != null;
	}

	public double getLatitude() {
		// 0 is also a real coordinate, so 0 here does not by itself mean "no fix".
		return location != null ? location.getLatitude() : 0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0;
	}

	public float getPrecision() {
		return location != null ? location.getAccuracy() : 0;
	}

	public boolean getIsGPSEnable() {
		return isGPSEnabled;
	}

	public void stopUsingGPS() {
		// Removes every registration of this listener, for both providers.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location nuevaUbicacion) {
		// Whichever provider reports last wins, so a network fix can replace a more precise GPS
		// one.
		location = nuevaUbicacion;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

}
