/*
 * Runs the main activity against the HTTP server of stubs/Sunucular.java, started as a separate
 * Java process on a free loopback port. The app finds it through the vakit.sunucu and hicri.sunucu
 * system properties, and the default time zone is Europe/Istanbul for the whole class. Each test
 * opens the activity, then yanitiBekle idles the main looper until either the city or an error
 * message shows. The activity's timer is cancelled after each test so its ticks cannot reach the
 * next one.
 */
package prayer.times;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.TimerTask;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The times and the Hijri date, against the stand-in of stubs/ started on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class SunucuTest {
	/**
	 * Static, so one server process serves every test; it is destroyed in sunucuyuDurdur.
	 */
	static Process sunucu;
	static String adres;
	/**
	 * Captured when the class loads, so the zone can be restored after it is overridden.
	 */
	static TimeZone eskiBolge = TimeZone.getDefault();
	/**
	 * Set through kayitliKonumlaAc or directly, so sayaciDurdur can reach the timer.
	 */
	PrayerTimesActivity a;

	@BeforeClass
	public static void sunucuyuBaslat() throws Exception {
		int port = bosPort();
		// Uses the running JVM's own java launcher in single-file source mode; all output goes to
		// target/sunucular.log.
		sunucu = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Sunucular.java", "" + port)
				.redirectErrorStream(true).redirectOutput(new File("target/sunucular.log")).start();
		// Polls up to 600 times, 100 ms apart, about a minute in all; if the port never opens the
		// loop simply ends and the tests fail later.
		for (int i = 0; i < 600; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		adres = "http://127.0.0.1:" + port;
		// Both point at the same server, which answers the times paths and /hicri.php.
		System.setProperty("vakit.sunucu", adres);
		System.setProperty("hicri.sunucu", adres);
		// Fixes the expected zone offset (trTimeZone 3) and the clock times set by tik.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Istanbul"));
	}

	@AfterClass
	public static void sunucuyuDurdur() {
		sunucu.destroy();
		TimeZone.setDefault(eskiBolge);
	}

	@After
	public void sayaciDurdur() {
		// cancel stops the timer's thread; without it, ticks would keep running into later tests.
		if (a != null && a.timer != null)
			a.timer.cancel();
	}

	static int bosPort() throws Exception {
		// Port 0 makes the OS choose a free port; closing the socket frees it for the server or
		// for a connection that must fail.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	PrayerTimesActivity kayitliKonumlaAc() {
		// Istanbul with accuracy 10 is saved, so the activity can fetch without waiting for a fix.
		RuntimeEnvironment.getApplication().getSharedPreferences("PrayerTimesActivity", 0).edit()
				.putFloat("latitude", 41.0082f).putFloat("longitude", 28.9784f).putFloat("accuracy", 10).commit();
		return a = PrayerTimesActivityTest.izinliAc();
	}

	boolean gorunur(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Runs the main looper until the fetch's thread has handed over the times or the error. */
	void yanitiBekle() throws InterruptedException {
		// At most 200 rounds of 50 ms, about 10 s; the loop ends once city_name or tvMesaj is
		// visible.
		for (int i = 0; i < 200 && !gorunur(R.id.city_name) && !gorunur(R.id.tvMesaj); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String yazi(PrayerTimesActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int dakika(PrayerTimesActivity a, int id) {
		return a.hourtomin(yazi(a, id));
	}

	static String saat(int dk) {
		// The hour wraps past midnight: 1520 minutes gives "01:20".
		return String.format("%02d:%02d", dk / 60 % 24, dk % 60);
	}

	@Test
	public void kayitliKonumVakitleriHemenGetirir() throws Exception {
		kayitliKonumlaAc();
		yanitiBekle();
		assertEquals("İstanbul", yazi(a, R.id.city_name));
		assertEquals("", yazi(a, R.id.state_name));
		assertEquals(3, a.trTimeZone); // the zone offset of now, not of 1970 (2 hours in Istanbul)
		// The day's times must strictly increase in this order of views.
		int[] gunSirasi = {R.id.v1, R.id.v7, R.id.v2, R.id.v3, R.id.v4, R.id.v5, R.id.v6};
		for (int i = 1; i < gunSirasi.length; i++)
			assertTrue(dakika(a, gunSirasi[i - 1]) < dakika(a, gunSirasi[i]));
		// Day, a month name in Latin letters, and a year from 1400 to 1499.
		assertTrue(yazi(a, R.id.hicriTarih), yazi(a, R.id.hicriTarih).matches("\\d{1,2} [A-Za-z -]+ 14\\d\\d"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.kalan_zaman).getVisibility());
		assertNotNull(a.findViewById(R.id.details).getBackground());

		// For aksam 18:00 (1080) and imsak 05:00 (300), gece is 660, so dv14 = 11:30, dv18 =
		// 23:30, dv15 = 01:20 and dv16 = 03:10.
		int aksam = dakika(a, R.id.dv10), imsak = dakika(a, R.id.dv1), gece = imsak + 1440 - aksam;
		assertEquals(yazi(a, R.id.v5), yazi(a, R.id.dv10));
		assertEquals(saat((aksam + imsak) / 2), yazi(a, R.id.dv14));
		assertEquals(saat(aksam + gece / 2), yazi(a, R.id.dv18));
		assertEquals(saat(aksam + gece * 2 / 3), yazi(a, R.id.dv15));
		assertEquals(saat(aksam + gece * 5 / 6), yazi(a, R.id.dv16));
	}

	@Test
	public void ilkKonumSaklanirVeVakitleriGetirir() throws Exception {
		// Only coarse permission is granted and no position is saved, so the activity waits for a
		// fix with tvKonum shown.
		ActivityController<PrayerTimesActivity> c = Robolectric.buildActivity(PrayerTimesActivity.class);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
		a = c.setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.tvKonum).getVisibility());
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(a.locationListener));
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(a.locationListener));
		Location konum = new Location(LocationManager.GPS_PROVIDER);
		konum.setLatitude(50.94);
		konum.setLongitude(6.96);
		konum.setAccuracy(8);
		// simulateLocation hands the fix to the registered listeners, which save it and start a
		// fetch.
		shadowOf(lm).simulateLocation(konum);
		yanitiBekle();
		assertEquals(50.94f, a.getPreferences(0).getFloat("latitude", 0), 0);
		// The server answers with its nearest listed place, and 50.94, 6.96 is nearest Köln.
		assertEquals("Köln", yazi(a, R.id.city_name));
		assertEquals("/ Nordrhein-Westfalen", yazi(a, R.id.state_name));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.tvKonum).getVisibility());
		// Pausing must remove every location listener on every provider.
		c.pause();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		c.stop().destroy();
		// A java.util.Timer throws IllegalStateException on schedule once it has been cancelled,
		// so this proves destroy cancelled it.
		assertThrows(IllegalStateException.class, () -> a.timer.schedule(new TimerTask() {
			public void run() {}
		}, 0)); // the timer ends with its activity
	}

	/** Opens with vakit.sunucu at the given address, which answers with no times or not at all. */
	void bozukSunucuylaAc(String sunucuAdresi) {
		// Restored in finally, so later opens use the real server even if this one throws.
		System.setProperty("vakit.sunucu", sunucuAdresi);
		try {
			kayitliKonumlaAc();
		} finally {
			System.setProperty("vakit.sunucu", adres);
		}
	}

	void sistemHatasiBekle() throws InterruptedException {
		yanitiBekle();
		assertEquals(a.getString(R.string.eSystem), yazi(a, R.id.tvMesaj));
	}

	@Test
	public void sunucuYokYaDaYanitBozukkenSistemHatasiTekrarDeneIleDolar() throws Exception {
		// This address puts the app's request on another path, so the reply is not in the times
		// format.
		bozukSunucuylaAc(adres + "/hicri.php?tarih=2026-01-01&");
		sistemHatasiBekle();
		// A fresh free port with nothing listening, so the connection is refused.
		bozukSunucuylaAc("http://127.0.0.1:" + bosPort());
		sistemHatasiBekle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.bTekrarDene).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.city_name).getVisibility());
		// Retrying hides the message at once and fetches again from the address restored by
		// bozukSunucuylaAc.
		a.findViewById(R.id.bTekrarDene).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.tvMesaj).getVisibility());
		yanitiBekle();
		assertEquals("İstanbul", yazi(a, R.id.city_name));
	}

	@Test
	public void yavasSunucuEkraniBekletmez() throws Exception {
		// The port accepts connections into its backlog, but nothing ever answers them.
		ServerSocket yavas = new ServerSocket(0);
		// Nobody accepts, so the request waits until the socket closes, 3 s on at the latest.
		new Thread(() -> {
			try {
				Thread.sleep(3000);
				yavas.close();
			} catch (Exception e) {
			}
		}).start();
		bozukSunucuylaAc("http://127.0.0.1:" + yavas.getLocalPort());
		// Just after setup there is no error yet: the fetch waits off the main thread, so the
		// screen was not blocked.
		assertEquals(View.GONE, a.findViewById(R.id.tvMesaj).getVisibility());
		// Closing the socket makes the waiting request fail, which then shows the system error.
		yavas.close();
		sistemHatasiBekle();
	}

	/** Sets the shown clock to hh:mm:ss today and ticks once. */
	void tik(int hh, int mm, int ss) throws InterruptedException {
		// Waits while more than 800 ms of the current second have passed, so the offset below and
		// the tick fall in the same second.
		while (System.currentTimeMillis() % 1000 > 800)
			Thread.sleep(10);
		Calendar k = Calendar.getInstance();
		k.set(Calendar.HOUR_OF_DAY, hh);
		k.set(Calendar.MINUTE, mm);
		k.set(Calendar.SECOND, ss);
		k.set(Calendar.MILLISECOND, 0);
		// With diff set to the whole-second now minus the target plus 1000 ms, the tick is
		// expected to show exactly hh:mm:ss (12:00:30 below).
		a.milisecondDifference = System.currentTimeMillis() / 1000 * 1000 - k.getTimeInMillis() + 1000;
		a.TimerMethod();
	}

	@Test
	public void saatTikirtisiKalanZamanVeSonrakiVakit() throws Exception {
		kayitliKonumlaAc();
		yanitiBekle();
		// With arti 5, ogle is the time counted down to. Part minutes round up: from 12:00:30,
		// 12:01 leaves "1 dakika" and 14:45 leaves 2 h 44 min 30 s, shown as "2 saat 45 dakika".
		a.arti = 5;
		a.ogle = "12:30";
		tik(12, 0, 30);
		assertEquals("12:00:30", yazi(a, R.id.saat));
		assertEquals("30 dakika", yazi(a, R.id.kalan_zaman));
		// Only the row being counted down to, tr2, gets a background.
		assertNotNull(a.findViewById(R.id.tr2).getBackground());
		assertNull(a.findViewById(R.id.tr3).getBackground());
		a.ogle = "12:01";
		tik(12, 0, 30);
		assertEquals("1 dakika", yazi(a, R.id.kalan_zaman));
		a.ogle = "14:45";
		tik(12, 0, 30);
		assertEquals("2 saat 45 dakika", yazi(a, R.id.kalan_zaman));

		// With gunes 11:00 already passed at 12:00:30, the tick moves arti from 2 to 3 and
		// switches the label to kOglen.
		a.arti = 2;
		a.gunes = "11:00";
		tik(12, 0, 30);
		assertEquals(3, a.arti);
		assertEquals(a.getString(R.string.kOglen), yazi(a, R.id.kalan_zaman_yazisi));

		((TextView) a.findViewById(R.id.city_name)).setText("");
		a.findViewById(R.id.city_name).setVisibility(View.GONE);
		tik(0, 1, 0);
		yanitiBekle();
		assertEquals("İstanbul", yazi(a, R.id.city_name));
	}
}
