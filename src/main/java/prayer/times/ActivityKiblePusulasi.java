/*
 * Drives the compass view from two inputs: orientation sensor events set how far the rose turns
 * from magnetic north, and location fixes set the qibla bearing from kibleAcisi and the magnetic
 * declination from GeomagneticField. All listeners are registered in onResume and removed in
 * onPause, so updates arrive only while the screen is in front. On resume the last known fix, GPS
 * first and then network, is applied at once, so the view does not wait for the first update. A
 * click on the view switches between its simple and detailed modes.
 */
package prayer.times;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Qibla compass. The orientation sensor turns the rose; a location gives the qibla bearing and the
 * magnetic declination. The view's setters only store, so every change is followed by invalidate().
 */
public class ActivityKiblePusulasi extends AppCompatActivity implements SensorEventListener, LocationListener {
	/**
	 * Target of kibleAcisi, in decimal degrees, north and east positive.
	 */
	static final double KABE_ENLEM = 21.4225, KABE_BOYLAM = 39.8262;
	KiblePusulasiImageView pusula;
	SensorManager sensorManager;
	LocationManager locationManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kible_pusulasi);
		// Every callback below writes to this view, so it is set here before onResume registers
		// any listener.
		pusula = (KiblePusulasiImageView) findViewById(R.id.pusula);
		pusula.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pusula.setGelismisGorunum(!pusula.getGelismisGorunum());
				pusula.invalidate();
			}
		});
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The sensor is registered before the permission check, so the rose still turns without
		// location permission and only the qibla and declination stay unset.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
		if (!PrayerTimesActivity.locationPermission(this))
			return;
		// A network fix is used only when GPS has none; with neither, nothing is set until an
		// update arrives.
		Location sonKonum = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (sonKonum == null)
			sonKonum = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (sonKonum != null)
			onLocationChanged(sonKonum);
		// Zero minimum time and distance: every fix from either provider reaches
		// onLocationChanged.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Both calls undo everything onResume registered for this object, across both providers.
		sensorManager.unregisterListener(this);
		locationManager.removeUpdates(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// values[0] is the azimuth from magnetic north
		pusula.setManyetikKuzeyDonusAcisi(event.values[0]);
		pusula.invalidate();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onLocationChanged(Location location) {
		pusula.setKibleAcisi(kibleAcisi(location.getLatitude(), location.getLongitude()));
		// Location.getAltitude gives 0 when the fix has no altitude, so a plain fix is taken at
		// sea level.
		GeomagneticField alan = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
				(float) location.getAltitude(), System.currentTimeMillis());
		// Declination is positive when magnetic north lies east of true north.
		pusula.setManyetikSapma((double) alan.getDeclination());
		pusula.invalidate();
	}

	/**
	 * Initial great-circle bearing from the location to the Kaaba, in degrees clockwise from true
	 * north, from 0 to 360.
	 */
	static double kibleAcisi(double enlem, double boylam) {
		// θ = atan2(sin Δλ·cos φ2, cos φ1·sin φ2 − sin φ1·cos φ2·cos Δλ), with φ the latitudes and
		// Δλ the longitude gap to the Kaaba.
		double f1 = Math.toRadians(enlem), f2 = Math.toRadians(KABE_ENLEM);
		double fark = Math.toRadians(KABE_BOYLAM - boylam);
		double aci = Math.toDegrees(Math.atan2(Math.sin(fark) * Math.cos(f2),
				Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(fark)));
		// atan2 gives −180 to 180; adding 360 and taking the remainder maps −30 to 330 and leaves
		// 151.6, Istanbul's bearing in the tests, as 151.6.
		return (aci + 360) % 360;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
