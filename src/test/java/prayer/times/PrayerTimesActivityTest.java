/*
 * Each test builds PrayerTimesActivity through Robolectric's full lifecycle with setup, mostly
 * through izinliAc. The assertions read views by id, the window flags, and Robolectric's records
 * of permission requests, started activities and killed processes, so no server is involved.
 */
package prayer.times;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

/** What needs no server: the start, the permission, no network, the pages, the menu, the back key and the device ID. */
@RunWith(RobolectricTestRunner.class)
public class PrayerTimesActivityTest {

	static PrayerTimesActivity izinliAc() {
		// Granted before building, so the permission check during setup already passes.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		return Robolectric.buildActivity(PrayerTimesActivity.class).setup().get();
	}

	@Test
	public void anaEkranAcilir() {
		PrayerTimesActivity a = izinliAc();
		assertTrue(a.findViewById(R.id.details) instanceof ViewFlipper);
		assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals(View.GONE, a.findViewById(R.id.tvMesaj).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.tvKonum).getVisibility());
	}

	@Test
	public void konumIzniIstenirReddiVeKapatilmasiTekrarSormaz() {
		// Nothing is granted here, so setup has to ask for location permission.
		PrayerTimesActivity a = Robolectric.buildActivity(PrayerTimesActivity.class).setup().get();
		ShadowActivity s = shadowOf(a);
		ShadowActivity.PermissionsRequest ilk = s.getLastRequestedPermission();
		// The request code must be 123, because the callback below is invoked with that code.
		assertEquals(123, ilk.requestCode);
		// Robolectric models the permission dialog as an activity started for result; sending back
		// both permissions as denied completes it.
		s.receiveResult(s.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", ilk.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
						new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED}));
		// A second callback with empty arrays must not start another request: the last request
		// stays the very same object.
		a.onRequestPermissionsResult(123, new String[0], new int[0]);
		assertSame(ilk, s.getLastRequestedPermission());
	}

	@Test
	public void internetYokkenMesajVeTekrarDene() {
		// Only an accuracy is saved, no position.
		RuntimeEnvironment.getApplication().getSharedPreferences("PrayerTimesActivity", 0).edit()
				.putFloat("accuracy", 10).commit();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline to the activity.
		shadowOf(cm).setActiveNetworkInfo(null);
		PrayerTimesActivity a = izinliAc();
		TextView mesaj = a.findViewById(R.id.tvMesaj);
		assertEquals(View.VISIBLE, mesaj.getVisibility());
		assertEquals(a.getString(R.string.eInternet), mesaj.getText().toString());
		View tekrar = a.findViewById(R.id.bTekrarDene);
		assertEquals(View.VISIBLE, tekrar.getVisibility());
		// While still offline, retrying brings the same message back.
		tekrar.performClick();
		assertEquals(View.VISIBLE, mesaj.getVisibility());
	}

	@Test
	public void oklarVeKaydirmaSayfaCevirir() {
		PrayerTimesActivity a = izinliAc();
		ViewFlipper vf = a.findViewById(R.id.details);
		// From the pages seen here, SolOn and SagOn move to page 1, and SagArka and SolArka move
		// back to page 0.
		a.findViewById(R.id.btnSolOn).performClick();
		assertEquals(1, vf.getDisplayedChild());
		a.findViewById(R.id.btnSagArka).performClick();
		assertEquals(0, vf.getDisplayedChild());
		a.findViewById(R.id.btnSagOn).performClick();
		assertEquals(1, vf.getDisplayedChild());
		a.findViewById(R.id.btnSolArka).performClick();
		assertEquals(0, vf.getDisplayedChild());
		long t = SystemClock.uptimeMillis();
		// A drag 200 px to the right, from x 100 to 300 within 20 ms, also reaches page 1.
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 200, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, 200, 0));
		assertEquals(1, vf.getDisplayedChild());
	}

	@Test
	public void menuKiblePusulasiniAcar() {
		PrayerTimesActivity a = izinliAc();
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(a).clickMenuItem(R.id.action_kible_pusulasi));
		assertEquals(ActivityKiblePusulasi.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void geriTusuKapatir() {
		PrayerTimesActivity a = izinliAc();
		// Back both finishes the activity and kills its process, which ShadowProcess records by
		// pid.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void cihazKimligiBirKezYapilir() {
		Context c = RuntimeEnvironment.getApplication();
		// The ID must be 36 characters long, come back unchanged from a second aDeviceID, and
		// equal the value stored under mDeviceIDw in MyPrefs.
		String kimlik = new aDeviceID().aDeviceID(c);
		assertEquals(36, kimlik.length());
		assertEquals(kimlik, new aDeviceID().aDeviceID(c));
		assertEquals(kimlik, c.getSharedPreferences("MyPrefs", 0).getString("mDeviceIDw", null));
	}
}
