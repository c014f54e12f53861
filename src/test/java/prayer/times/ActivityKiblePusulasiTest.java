/*
 * Checks the compass through Robolectric. telefon grants location permission, plants a last known
 * GPS fix and adds an orientation sensor; ac then builds the activity, whose onResume reads that
 * fix and registers for the sensor, and sends a 30-degree heading. The order matters: a sensor
 * added after setup would never be registered. Drawing goes to KayitTuvali, which records texts
 * and counts bitmaps instead of painting, so the tests read what the view would show.
 */
package prayer.times;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ActivityKiblePusulasiTest {

	/** Keeps the texts and counts the bitmaps that the compass draws. */
	static class KayitTuvali extends Canvas {
		/**
		 * Texts in drawing order; the tests read the last one as the degree label.
		 */
		List<String> yazilar = new ArrayList<>();
		int resimler;

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			yazilar.add(text);
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
			resimler++;
		}
	}

	/** The phone's part: the location permission, a last known fix (or none) and an orientation sensor. */
	static Sensor telefon(Location konum) {
		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// A null konum leaves GPS without a last fix, and the network provider has none either, so
		// onLocationChanged never runs.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, konum);
		Sensor yon = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensorManager()).addSensor(yon);
		return yon;
	}

	static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** The orientation sensor reports a heading of the given degrees from magnetic north. */
	static void yonVer(Sensor yon, float derece) {
		shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(yon).setValues(new float[] {derece, 0, 0}).setTimestamp(1).build());
	}

	/** Opens the screen with the given location (or none) and a heading of 30 degrees. */
	static ActivityKiblePusulasi ac(Location konum) {
		Sensor yon = telefon(konum);
		// setup runs create, start and resume, so the listeners exist before yonVer sends
		// anything.
		ActivityKiblePusulasi a = Robolectric.buildActivity(ActivityKiblePusulasi.class).setup().get();
		yonVer(yon, 30);
		return a;
	}

	static KayitTuvali ciz(ActivityKiblePusulasi a) {
		KayitTuvali t = new KayitTuvali();
		a.pusula.draw(t);
		return t;
	}

	@Test
	public void konumVeYonleDereceVeKabe() {
		Location istanbul = new Location(LocationManager.GPS_PROVIDER);
		istanbul.setLatitude(41.0082);
		istanbul.setLongitude(28.9784);
		ActivityKiblePusulasi a = ac(istanbul);
		// Computed the way the activity does it: same coordinates, altitude 0 (the fix has none)
		// and the current time.
		float sapma = new GeomagneticField(41.0082f, 28.9784f, 0, System.currentTimeMillis()).getDeclination();
		String derece = "°";

		KayitTuvali t = ciz(a);
		// With a location, exactly one bitmap is drawn; the test without one expects none.
		assertEquals(1, t.resimler);
		String son = t.yazilar.get(t.yazilar.size() - 1);
		assertTrue(son, son.endsWith(derece));
		// Expected label: qibla bearing from true north (151.6) minus the 30-degree magnetic
		// heading minus the declination. The simple view is allowed 0.55 off, the detailed view
		// below only 0.06.
		assertEquals(151.6 - 30 - sapma, Double.parseDouble(son.replace(derece, "")), 0.55);
		// The long magnetic-north label is absent from the simple view once a location is known.
		assertFalse(t.yazilar.contains(a.getString(R.string.manyetik_kuzey_uzun)));

		// performClick runs the activity's listener, which flips the mode and invalidates.
		a.pusula.performClick();
		t = ciz(a);
		son = t.yazilar.get(t.yazilar.size() - 1);
		assertEquals(151.6 - 30 - sapma, Double.parseDouble(son.replace(derece, "")), 0.06);
		assertTrue(t.yazilar.contains(a.getString(R.string.manyetik_kuzey_uzun)));
	}

	@Test
	public void konumsuzKabeVeDereceYok() {
		KayitTuvali t = ciz(ac(null));
		assertEquals(0, t.resimler);
		for (String yazi : t.yazilar)
			assertFalse(yazi, yazi.endsWith("°"));
		// Without a location, the long magnetic-north label is drawn even in the simple view.
		assertTrue(t.yazilar.contains(RuntimeEnvironment.getApplication().getString(R.string.manyetik_kuzey_uzun)));
	}
}
