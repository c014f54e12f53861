/*
 * Walks the main screen, its second page and the compass, saving a picture and the visible texts
 * of each. The fix is given twice: telefon plants it as the last known one, and simulateLocation
 * hands it to the listeners the main activity registered. The main looper is idled between steps,
 * because results are posted back to it from work running in real time.
 */
package prayer.times;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example, run by the README's start command and left out of the tests: the app on
 * Robolectric, with the phone's part only (the location permission, a GPS fix at -Denlem/-Dboylam,
 * a heading of -Dyon degrees). Writes a PNG of each screen under target/ and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "tr-w360dp-h760dp")
public class Baslat {

	@Test
	public void baslat() throws Exception {
		Location konum = new Location(LocationManager.GPS_PROVIDER);
		konum.setLatitude(Double.parseDouble(System.getProperty("enlem", "41.0082")));
		konum.setLongitude(Double.parseDouble(System.getProperty("boylam", "28.9784")));
		konum.setAccuracy(10);
		Sensor yon = ActivityKiblePusulasiTest.telefon(konum);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);

		PrayerTimesActivity a = Robolectric.buildActivity(PrayerTimesActivity.class).setup().get();
		shadowOf(lm).simulateLocation(konum);
		// Three rounds of a one-second sleep followed by idling give the fetch up to about three
		// seconds of real time to post its results.
		for (int i = 0; i < 3; i++) {
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idle();
		}
		yaz(a, "ana");
		// btnSolOn moves the flipper to its second page, as PrayerTimesActivityTest checks.
		a.findViewById(R.id.btnSolOn).performClick();
		// Runs whatever the main looper had scheduled for up to one second ahead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		yaz(a, "detay");

		// clickMenuItem only records the intent, so the compass activity is built from it here.
		shadowOf(a).clickMenuItem(R.id.action_kible_pusulasi);
		ActivityKiblePusulasi k = Robolectric.buildActivity(ActivityKiblePusulasi.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		// Sent after setup, since the compass registers for the sensor in onResume.
		ActivityKiblePusulasiTest.yonVer(yon, Float.parseFloat(System.getProperty("yon", "0")));
		yaz(k, "kible");
	}

	static void yaz(Activity a, String ad) throws IOException {
		View kok = a.getWindow().getDecorView();
		// The decor view has a size only because setup has laid it out under the configured
		// 360×760 dp qualifiers.
		Bitmap resim = Bitmap.createBitmap(kok.getWidth(), kok.getHeight(), Bitmap.Config.ARGB_8888);
		kok.draw(new Canvas(resim));
		// The target folder must already exist, or FileOutputStream throws.
		try (FileOutputStream o = new FileOutputStream("target/" + ad + ".png")) {
			resim.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("== " + ad + " (target/" + ad + ".png)");
		yazilar(kok);
	}

	static void yazilar(View v) {
		// isShown is false when the view or any ancestor is not visible, so whole hidden subtrees
		// are skipped.
		if (!v.isShown())
			return;
		// Buttons are TextViews too, so their labels are printed along with the other texts.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				yazilar(((ViewGroup) v).getChildAt(i));
	}
}
