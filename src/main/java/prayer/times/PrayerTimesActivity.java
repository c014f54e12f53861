/*
 * Shows the day's prayer times for the device's position and counts down to the next one. The
 * position comes from preferences saved on an earlier run or from the location listener's first
 * fix. getVakitler then reads a tab-separated reply from the server on a worker thread: its first
 * seven lines give the server clock, city, state, time-zone code and time offsets, and timeSplit
 * and imsakSplit turn these into HH:mm fields and derive four further times. Once every line has
 * parsed, setup fills both tables on the UI thread and starts a one-second Timer. Its Timer_Tick
 * redraws the clock, highlights the current row and advances arti when a period ends.
 */
package prayer.times;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PrayerTimesActivity extends AppCompatActivity{
	LinearLayout lay;
	ViewFlipper vf;
	Button bTekrarDene;
	ImageButton btnSolArka, btnSagArka, btnSolOn, btnSagOn;
	/**
	 * systemError is set by the worker's error runnable before serverError shows the message.
	 * intstate is set once getVakitler finds a network connection. durum and adurum are set by
	 * timeSplit.
	 */
	boolean bak=true, systemError=false, intstate, ayar, adurum=false, locState;
	boolean durum;
	/**
	 * Device time-zone offset in seconds at the moment of the request, sent as the tz parameter.
	 */
	int TimeZoneSecond;
	int YazSaatiSecond;
	AlertDialog alert;
	String imsak, sabah, gunes, ogle, ikindi, aksam, yatsi, teheccud,
			seher, sonrakiImsak, israk, isfirar, istibak, isaiSani, kerahet,
			geceYarisi, dahve, asriSani;
	Animation animFlipInForeward, animFlipOutForeward, animFlipInBackward, animFlipOutBackward;
	/**
	 * Server time in whole seconds, parsed from the second tab field of the reply's first line.
	 */
	long atomic;
	String  atomicTime, atomicTime2, day, day2, cityName, stateName, dayNumber, hicri, rTime;
	/**
	 * arti is the index, 0 to 12, of the first time still ahead in the times line; whichtime maps
	 * it to one of seven periods. trTimeZone comes from the reply's fourth line: 3 or 4 makes
	 * every formatter use GMT+3 or GMT+4, and any other value leaves the device's default zone.
	 */
	int sayac=0, trTimeZone, timeZone, arti, guncelDay, monthNumber;
	int atomic1;
	byte pNow;
	LocationManager locationManager, lm;
	Location tmpLocation;
	double latitude, longitude, height, accuracy, arz, tul;
	LocationListener locationListener;
	Date timeNow, phoneTimeNow, avImsak, avGunes, avOglen, avIkindi, avAksam, avYatsi;
	long tzz;
	Date atomicVakit;
	String inputLine=null, timezone_name, deviceID;
	TextView vTime, vDate, vAksam, vYatsi, vIkindi, vOglen, vSabah, vImsak,
			vHicri, vDate_d, vTime_d, remainingTime, vGunes, vHata,
			vImsakT, vSabahT, vGunesT, vOglenT, vIkindiT, vAksamT, vYatsiT,
			tvMesaj, tvKonum, remainingTimeText,
			dv_imsak, dv_sabah, dv_gunes, dv_dahve, dv_ogle, dv_ikindi, dv_aksam, dv_yatsi, dv_imsakT, dv_sabahT, dv_gunesT,
			dv_dahveT, dv_ogleT, dv_ikindiT, dv_aksamT, dv_yatsiT,
			dv_seher, dv_seherT, dv_israk,
			dv_isaiSaniT, dv_isfirarT, dv_israkT, dv_istibakT, dv_asriSaniT, dv_kerahetT, dv_teheccutT,
			dv_geceYarisiT, dv_isfirar, dv_isaiSani, dv_geceYarisi, dv_teheccut, dv_asriSani, dv_kerahet, dv_istibak,
			txCityName, txStateName;
	Format formatter;
	Dialog dialog;
	/**
	 * saat is the displayed instant in milliseconds; it starts as the server time and Timer_Tick
	 * rebuilds it every second. milisecondDifference is device time minus server time, both
	 * truncated to whole seconds.
	 */
	long saat, milisecondDifference;
	TimeZone current;
	/**
	 * Created once by setup and cancelled in onDestroy; later fetches reuse it.
	 */
	Timer timer;
	TableRow vtr1, vtr2, vtr3, vtr4, vtr5, vtr6, vtr7, dvtr1, dvtr2, dvtr3, dvtr4, dvtr5, dvtr6,
			dvtr7, dvtr8, dvtr9, dvtr10, dvtr11, dvtr12, dvtr13, dvtr14, dvtr15, dvtr16, dvtr17;
	TableLayout vtl, dvtl;
	double sLongitude, qAngle, yukseklik, dofAngle;
	int timezone;
	float downXValue, accuracyOfHeight;
	double hata;
	float timeStamp;
	String timeZoneName;

	/**
	 * Returns false only on API 23 and later when neither fine nor coarse location is granted.
	 * Below API 23 permissions are granted at install, so it returns true.
	 */
	public static boolean locationPermission(Context context) {
		//checks for permission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				context.checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
				context.checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		return true;
	}

	/**
	 * Requests both location permissions with code 123, the code onRequestPermissionsResult
	 * matches. Nothing is asked when either one is already held.
	 */
	private void showPermissionAlert() {
		//asking permission
		if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				&& (ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED)) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 123);
		}
	}

	/**
	 * Only asks for permission when neither location permission is held; it reads no location
	 * itself, since updates are requested in onResume.
	 */
	private void fetchLastLocation() {
		if (!locationPermission(getApplicationContext()))
			showPermissionAlert();
	}

	/**
	 * When both permissions are granted, fetchLastLocation finds them held and asks nothing.
	 * Location updates begin in onResume, which runs again once the permission dialog has closed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 123:
				// A dismissed dialog gives no results. A denial is not asked again here, so the
				// dialog can't come back in a loop; the next start asks again.
				if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
					break;
				} else if (ActivityCompat.checkSelfPermission( getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION )
						== PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission( getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED) {
					fetchLastLocation();
				}
				break;
		}
	}

	/**
	 * Builds the screen, wires the buttons, creates or loads the stored device ID, prepares the
	 * one-shot location listener and restores the last saved position. A saved accuracy other than
	 * -1 marks a stored fix, so times are fetched from it at once; otherwise nothing is fetched
	 * until the listener's first fix.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		fetchLastLocation();
		super.onCreate(savedInstanceState);
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		setContentView(R.layout.main);
		lay = (LinearLayout) findViewById(R.id.layout);
		// The layout's own padding is captured once, so each inset pass adds the insets to it
		// rather than to padding a previous pass already raised.
		final int initialLeftPadding = lay.getPaddingLeft();
		final int initialTopPadding = lay.getPaddingTop();
		final int initialRightPadding = lay.getPaddingRight();
		final int initialBottomPadding = lay.getPaddingBottom();

		// API 20 and later receive window insets. Older versions instead read the top of the
		// visible display frame once, after the first layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			ViewCompat.setOnApplyWindowInsetsListener(lay,
				new OnApplyWindowInsetsListener() {
					@Override
					public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
						// apply the left, top and right system insets as padding to the view
						view.setPadding(initialLeftPadding + insets.getSystemWindowInsetLeft(),
								initialTopPadding + insets.getSystemWindowInsetTop(),
								initialRightPadding + insets.getSystemWindowInsetRight(),
								initialBottomPadding);
						// Consuming the insets stops child views from applying them again.
						return insets.consumeSystemWindowInsets();
					}
				});
			// Asks for a fresh inset pass, so the listener runs even if insets were dispatched
			// before it was set.
			ViewCompat.requestApplyInsets(lay);
		} else {
			lay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					Rect rect = new Rect();
					lay.getWindowVisibleDisplayFrame(rect);
					lay.setPadding(initialLeftPadding,initialTopPadding + rect.top,initialRightPadding,initialBottomPadding);                      // Setting padding like this deletes the last padding instead of adding up to it
					// Removed after the first call, so the top padding is set only once.
					lay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
		}
		vf = (ViewFlipper) findViewById(R.id.details);
		animFlipInForeward = AnimationUtils.loadAnimation(this, R.anim.in_next);
		animFlipOutForeward = AnimationUtils.loadAnimation(this, R.anim.out_next);
		animFlipInBackward = AnimationUtils.loadAnimation(this, R.anim.in_previous);
		animFlipOutBackward = AnimationUtils.loadAnimation(this, R.anim.out_previous);
		// show over the lock screen, turn the screen on and keep it on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		btnSolOn = (ImageButton) findViewById(R.id.btnSolOn);
		btnSagOn = (ImageButton) findViewById(R.id.btnSagOn);
		btnSolArka = (ImageButton) findViewById(R.id.btnSolArka);
		btnSagArka = (ImageButton) findViewById(R.id.btnSagArka);

		// Both left buttons step to the next view and both right buttons to the previous one.
		btnSolOn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SwipeLeft();
			}
		});
		btnSagOn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SwipeRight();
			}
		});
		btnSolArka.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SwipeLeft();
			}
		});
		btnSagArka.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SwipeRight();
			}
		});
		tvMesaj=(TextView)findViewById(R.id.tvMesaj);
		tvKonum=(TextView)findViewById(R.id.tvKonum);
		bTekrarDene=(Button)findViewById(R.id.bTekrarDene);
		// Hides the message and the button before fetching. A failed fetch shows them again,
		// through serverError or through the no-network branch.
		bTekrarDene.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tvMesaj.setVisibility(View.GONE);
				bTekrarDene.setVisibility(View.GONE);
				getVakitler();
			}
		});
		// Unique ID
		final String PREFS_FILE = "prayer.times";
		final String PREFS_DEVICE_ID = "prayer.times.devID";
		// The ID is made once as a UUID without dashes (32 hex characters), kept in the
		// prayer.times file and sent with each request after a q prefix.
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		deviceID = prefs.getString(PREFS_DEVICE_ID, null);
		if (deviceID == null) {
			deviceID = UUID.randomUUID().toString().replace("-", "");
			// commit writes synchronously, so the ID is stored before the first request uses it.
			prefs.edit().putString(PREFS_DEVICE_ID, deviceID).commit();
		}
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		// Takes only the first fix: once tmpLocation is set, later fixes are ignored and onResume
		// stops registering. The fix is saved as floats in this activity's own preferences so the
		// next start can fetch at once; then the times are fetched and the waiting notice is
		// hidden.
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location){
				if(tmpLocation==null){
					tmpLocation = location;
					latitude=tmpLocation.getLatitude();
					longitude=tmpLocation.getLongitude();
					height=tmpLocation.getAltitude();
					accuracy=tmpLocation.getAccuracy();

					SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
					editor.putFloat("latitude", (float) latitude);
					editor.putFloat("longitude", (float) longitude);
					editor.putFloat("height", (float) height);
					editor.putFloat("accuracy", (float) accuracy);
					editor.commit();

					getVakitler();
					tvKonum.setVisibility(View.INVISIBLE);
				}
			}
			@Override
			public void onProviderDisabled(String provider){
			}
			@Override
			public void onProviderEnabled(String provider){
			}
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras){
			}
		};

		// Without saved values the defaults are used for latitude and longitude, 0 for height and
		// -1 for accuracy; the -1 is the marker tested below.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		float f = preferences.getFloat("latitude", 41.016667f);
		latitude = f;
		f = preferences.getFloat("longitude", 28.966667f);
		longitude = f;
		f = preferences.getFloat("height", 0.0f);
		height = f;
		f = preferences.getFloat("accuracy", -1.0f);
		accuracy = f;
		// -1.0f widens to exactly -1.0, so the stored marker compares equal here.
		if(accuracy!=-1.0) {
			getVakitler();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Registers both the GPS and network providers with no minimum time or distance, but only
	 * while there is no fix and a location permission is held. tvKonum stays visible until the
	 * listener's first fix hides it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (tmpLocation == null) {
			if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
				return;
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0,locationListener);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0,locationListener);
			tvKonum.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A recreated activity starts its own timer, so this one's ends with it.
		if (timer != null)
			timer.cancel();
	}

	/**
	 * Stops updates while the activity is not in front; onResume registers again if no fix arrived
	 * meanwhile.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		locationManager.removeUpdates(locationListener);
	}
	
	/**
	 * Back finishes the activity and then ends the process, which also stops the timer thread.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());    //destroys the application completely
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Shows the next child with the forward animations; ViewFlipper wraps from the last child to
	 * the first.
	 */
	private void SwipeLeft() {
		vf.setInAnimation(animFlipInForeward);
		vf.setOutAnimation(animFlipOutForeward);
		vf.showNext();
	}
	private void SwipeRight() {
		vf.setInAnimation(animFlipInBackward);
		vf.setOutAnimation(animFlipOutBackward);
		vf.showPrevious();
	}
	/**
	 * Touches that reach the activity, those no child view consumed, go to the gesture detector.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent touchevent) {
		return gestureDetector.onTouchEvent(touchevent);
	}

	/**
	 * A fling with the finger moving left by more than 50 px calls SwipeRight, and one moving
	 * right calls SwipeLeft. For example, a start x of 300 and an end x of 200 differ by 100 and
	 * show the previous view. Every fling is reported as handled.
	 */
	GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener(){
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
			if(e1.getX() - e2.getX() > 50){
				SwipeRight();
			}else if (e2.getX() - e1.getX() > 50){
				SwipeLeft();
			}
			return true;
		}
	};
	/**
	 * Field initializers run in textual order, so simpleOnGestureListener is already set when this
	 * detector is built, before onCreate.
	 */
	GestureDetector gestureDetector = new GestureDetector(simpleOnGestureListener);
	/**
	 * Without an active or connecting network, it only shows the no-internet message and the retry
	 * button. Otherwise it builds the request from the position, device clock, time zone and ID,
	 * and reads the reply on a new thread. Each call starts another thread; the retry button and
	 * the 00:01:00 tick both call it.
	 */
	public void getVakitler(){
		ConnectivityManager cn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nf = cn.getActiveNetworkInfo();
		if(nf != null && nf.isConnectedOrConnecting()){
			intstate = true;
			current=TimeZone.getDefault();
			long millis = System.currentTimeMillis();
			long saniye=millis/1000;
			// The milliseconds part, 0 to 999, is raised to 1000 to 1999 so that its last three
			// digits keep their leading zeros; dropping the leading 1 leaves them. For example,
			// 5042 ms gives 5 s and 42, then 1042, then 042, and the stamp 5.042.
			long milisaniye=millis-saniye*1000;
			milisaniye+=1000;
			String milisaniyeYazisi=""+milisaniye;
			milisaniyeYazisi=milisaniyeYazisi.substring(1,4);
			// current time in seconds with three decimals
			String zamanDamgasi=saniye+"."+milisaniyeYazisi;
			// getOffset includes daylight saving at that instant and is in milliseconds; dividing
			// turns 10800000 into 10800.
			TimeZoneSecond = current.getOffset(millis);
			TimeZoneSecond/=1000;
			timezone_name = current.getID();

			Locale lang = Locale.getDefault();
			// The server base comes from the vakit.sunucu system property, falling back to the
			// built-in address. A Turkish device language picks one script, and every other
			// language picks the other.
			String linkim = System.getProperty("vakit.sunucu", "https://iphone.prayer-api.example");
			if(lang.getLanguage().equals("tr")) {
				linkim += "/hususi_iphone/androVakitler.php?";
			}else{
				linkim += "/hususi_iphone/androVakitlerY.php?";
			}
			linkim+="arz="+latitude+"&tul="+longitude+"&ua=androNV&uav=16&ts="+zamanDamgasi+"&tz="+TimeZoneSecond+"&u=q"+deviceID+"&n="+timezone_name+"&a="+height+"&ae=-1&m=8&e="+accuracy;
			Log.i("linkim",linkim);
			final String link = linkim;
			// The request runs on a thread of its own, so a slow or stalled server can't hold up
			// the UI thread; what touches the views goes back to it.
			new Thread(new Runnable() {
				public void run() {
					// Shows the system error. It touches views, so it runs only on the UI thread,
					// either posted there or called inside a UI runnable.
					final Runnable hata = new Runnable() {
						public void run() {
							systemError = true;
							serverError();
						}
					};
					// Each line read is also stored in the inputLine field, as the same string as
					// line.
					inputLine = "";
					String line;
					int satir = 0;
					try {
						// The policy is relaxed for this thread, which reads from the network.
						StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
						StrictMode.setThreadPolicy(policy);
						URL url = new URL(link);
						BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));

						try {
							// satir numbers the reply's lines from 1; the fifth line and any after
							// the seventh are read and ignored.
							while ((line = inputLine = in.readLine()) != null) {
								satir++;
								if (satir == 1) {
									// The first line's second tab field is the server time in
									// seconds. A line without a tab, or with a non-numeric field,
									// throws, and the catch below shows the system error.
									line=line.split("\t")[1].trim();
									atomic=Long.parseLong(line);
									saat=atomic*1000;

									// cihazSaati is the device time truncated to whole seconds, in
									// milliseconds. The stored difference is device minus server, and
									// Timer_Tick subtracts it on every tick.
									long cihazSaati=System.currentTimeMillis()/1000*1000;
									//Tum zamanlar saniye cinsinden karsilastirilip farklari milisecondDifference degiskenine aktariliyor.
									milisecondDifference=cihazSaati-saat;
								} else if (satir == 2) {
									cityName = line;
								} else if (satir == 3) {
									stateName = line;
								} else if (satir == 4) {
									// The fourth line's seventh tab field is the time-zone code.
									// It must be set before the sixth line is parsed, because
									// imsakSplit and timeSplit format with it.
									trTimeZone = Integer.parseInt(line.split("\t")[6].trim());
									timeNow=new Date(atomic*1000);
									phoneTimeNow=new Date(5);
									SimpleDateFormat szToday = new SimpleDateFormat("HH:mm:ss");
									if (trTimeZone == 3)
										szToday.setTimeZone(TimeZone.getTimeZone("GMT+3"));
									else if (trTimeZone==4)
										szToday.setTimeZone(TimeZone.getTimeZone("GMT+4"));
									// The clock and day texts are formatted from the server time
									// in the chosen zone; day uses the device locale's month and
									// weekday names.
									atomicTime=szToday.format(timeNow);
									SimpleDateFormat tarihFormati=new SimpleDateFormat("dd MMMM EEEE");
									if (trTimeZone == 3)
										tarihFormati.setTimeZone(TimeZone.getTimeZone("GMT+3"));
									else if (trTimeZone==4)
										tarihFormati.setTimeZone(TimeZone.getTimeZone("GMT+4"));
									day=tarihFormati.format(timeNow);
									//hicri
									SimpleDateFormat currentdate = new SimpleDateFormat("yyyy-MM-dd");
									// day2 is formatted without setting a zone, so it uses the
									// device default. HicriXml runs on this worker thread, so
									// reading further lines waits until its request ends.
									day2=currentdate.format(timeNow);
									HicriXml(System.getProperty("hicri.sunucu", "https://www.hijri-calendar.example") + "/hicri.php?tarih=" + day2 + "&dil=" + Locale.getDefault().getLanguage());
								} else if (satir == 6) {
									// imsakSplit must run first, because timeSplit reads
									// sonrakiImsak, which is still null on a first fetch. Here it
									// takes the sixth line's imsak; the seventh line then
									// overwrites it, and Timer_Tick later counts toward that
									// value.
									imsakSplit(line);
									timeSplit(inputLine);
								} else if (satir == 7) {
									imsakSplit(line);
								}
							}
							// setup runs, on the UI thread, only when every line parsed. Any exception in
							// the loop or in setup shows the system error and the retry button instead.
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										setup();
									} catch (Exception ex) {
										hata.run();
									}
								}
							});
						} catch (Exception ex) {
							runOnUiThread(hata);
						} finally {
							// The reader is closed even when parsing throws. An IOException from
							// closing reaches the outer catch and also shows the system error.
							in.close();
						}
					} catch (IOException e) {
						runOnUiThread(hata);
					}
				}
			}).start();
		}else{
			// No request is made; the retry button calls getVakitler again.
			tvMesaj.setText(R.string.eInternet);
			tvMesaj.setVisibility(View.VISIBLE);
			bTekrarDene.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads an XML document from the given address and stores the text of each element named hicri
	 * in the hicri field, the last one winning. Parse and I/O errors are only printed, so hicri
	 * keeps its earlier value (null on a first fetch) and the prayer times still load.
	 */
	public void HicriXml(String URL){
		String tag=null;
		InputStream istream=null;
		XmlPullParser parser ;
		try {
			URL url=new URL(URL);
			istream=url.openStream();
			try {
				parser=XmlPullParserFactory.newInstance().newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(istream, null);
				int event=parser.getEventType();
				while(event!=XmlPullParser.END_DOCUMENT){
					tag=parser.getName();
					// nextText moves the parser to the element's end tag, and the following call
					// to next moves past it.
					if(tag!=null)
						if(tag.equals("hicri"))
							hicri=parser.nextText();
					event = parser.next();
				}

			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} finally {
				istream.close();
			}

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1){
			e1.printStackTrace();
		}
	}
	/**
	 * Formats the device's current time in its default zone as yyyy-MM-dd HH:mm:ss.
	 */
	public static String now() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(cal.getTime());
	}

	/**
	 * Fields 2 to 14 of the tab-separated line are offsets in seconds from the server time saat;
	 * each becomes an HH:mm string in the chosen zone. The loop also finds the first offset above
	 * zero, the first time still ahead, and stores its position less 2 in arti; when none is
	 * positive, arti keeps its value. From aksam and the imsak strings it then derives dahve,
	 * geceYarisi, teheccud and seher.
	 */
	private boolean timeSplit(String vakitString) {
		durum = false;
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		if (trTimeZone == 3)
			formatter.setTimeZone(TimeZone.getTimeZone("GMT+3"));
		else if (trTimeZone == 4)
			formatter.setTimeZone(TimeZone.getTimeZone("GMT+4"));

		String[] vakitStr = vakitString.split("\t");

		// the first time still ahead (positive offset) decides the current period
		for (int i = 2; i < 16; i++) {

			// An unreadable field counts as -1 and so as not ahead. A missing field throws, and
			// the exception reaches the caller's catch.
			long tmp 	= -1;
			try {
				tmp = Long.parseLong(vakitStr[i].trim());
			} catch (NumberFormatException eNFE) {
			}

			durum = true;
			adurum = true;

			// The thirteen times are formatted once, on the first pass; unlike tmp, a non-numeric
			// field among them throws.
			if(i == 2) {
				imsak 	= (formatter.format( new Date( saat + (Long.parseLong(vakitStr[2].trim()) * 1000) ) ) );
				sabah 	= (formatter.format( new Date( saat + (Long.parseLong(vakitStr[3].trim()) * 1000) ) ) );
				gunes 	= (formatter.format( new Date( saat + (Long.parseLong(vakitStr[4].trim()) * 1000) ) ) );
				israk 	= (formatter.format( new Date( saat + (Long.parseLong(vakitStr[5].trim()) * 1000) ) ) );
				kerahet	= (formatter.format( new Date( saat + (Long.parseLong(vakitStr[6].trim()) * 1000) ) ) );
				ogle 	= (formatter.format( new Date( saat + (Long.parseLong(vakitStr[7].trim()) * 1000) ) ) );
				ikindi 	= (formatter.format( new Date( saat + (Long.parseLong(vakitStr[8].trim()) * 1000) ) ) );
				asriSani= (formatter.format( new Date( saat + (Long.parseLong(vakitStr[9].trim()) * 1000) ) ) );
				isfirar	= (formatter.format( new Date( saat + (Long.parseLong(vakitStr[10].trim()) * 1000) ) ) );
				aksam 	= (formatter.format( new Date( saat + (Long.parseLong(vakitStr[11].trim()) * 1000) ) ) );
				istibak	= (formatter.format( new Date( saat + (Long.parseLong(vakitStr[12].trim()) * 1000) ) ) );
				yatsi 	= (formatter.format( new Date( saat + (Long.parseLong(vakitStr[13].trim()) * 1000) ) ) );
				isaiSani= (formatter.format( new Date( saat + (Long.parseLong(vakitStr[14].trim()) * 1000) ) ) );
			}

			// Example: offsets -5000, -200 and 1200 in fields 2, 3 and 4 stop the loop at i = 4,
			// so arti = 2, which whichtime maps to period 6, counting down to gunes.
			if (tmp > 0) {
				arti = i - 2;
				break;
			}
		}

		// dipnot vakitlerin ortasını bulmak ve ekrana basmak için
		String s1 = aksam.substring(0, 2);
		String s2 = aksam.substring(3, 5);

		// clock1 and min1 are the hour and minute of aksam, taken from the HH:mm text at
		// characters 0-1 and 3-4.
		int clock1 = Integer.parseInt(s1);
		int min1 = Integer.parseInt(s2);

		String str1 = null;
		String str2 = null;
		String str3 = null;
		String str4 = null;
		String str5 = null;
		String str6 = null;

		if (imsak.length() == 4) {
			str1 = imsak.substring(0, 1);	//saat
			str2 = imsak.substring(2, 4);	//dakika
		}
		else if (imsak.length() == 5) {
			str3 = imsak.substring(0, 2); //saat
			str4 = imsak.substring(3, 5);	//dakika
		}

		if (sonrakiImsak.length() == 4) {
			str5 = sonrakiImsak.substring(0, 1);  //saat
			str6 = sonrakiImsak.substring(2, 4);  //dakika
		}
		else if (sonrakiImsak.length() == 5) {
			str5 = sonrakiImsak.substring(0, 2);  //saat
			str6 = sonrakiImsak.substring(3, 5);  //dakika
		}

		int clock2=0;
		int min2=0;
		if(str1==null){
			clock2 = Integer.parseInt(str3);
			min2 = Integer.parseInt(str4);
		}
		else{
			clock2 = Integer.parseInt(str1);
			min2 = Integer.parseInt(str2);
		}

		// dahve is the mean of aksam and today's imsak in minutes, truncated. Example: aksam 19:30
		// is 1170 and imsak 04:30 is 270, so (1170 + 270) / 2 = 720, giving 12:00.
		int val1=(60*clock1)+min1;
		int val2=(60*clock2)+min2;
		int val3=(val1+val2)/2;

		int hour3 = val3/60;
		int dkk3 = val3-(hour3*60);

		String dahveHour = Integer.toString(hour3);
		String dahveDkk = Integer.toString(dkk3);
		if (dahveHour.length() == 1)
			dahveHour = "0" + dahveHour;
		if (dahveDkk.length() == 1)
			dahveDkk = "0" + dahveDkk;

		dahve = dahveHour + ":" + dahveDkk;

		// From here clock2 and min2 hold the next imsak, sonrakiImsak.
		clock2 = Integer.parseInt(str5);
		min2 = Integer.parseInt(str6);

		// val1: aksam, val2: length of the night up to the next imsak
		val2=(60*clock2)+min2+(1440-val1);
		// Example: aksam 19:30 (1170) and next imsak 04:30 (270) make val2 = 270 + 270 = 540.
		// geceYarisi is then 270 + 1170 = 1440, hour 24, shown as 00:00.
		val3 = (val2/2) + val1;

		hour3 = val3 / 60;
		dkk3 = val3 - (hour3 * 60);
		if (hour3 == 24)
			hour3 = 0;

		String geceHour = Integer.toString(hour3);
		String geceDkk = Integer.toString(dkk3);

		if (geceHour.length() == 1)
			geceHour = "0" + geceHour;
		if (geceDkk.length() == 1)
			geceDkk = "0" + geceDkk;

		geceYarisi = geceHour + ":" + geceDkk;

		// teheccud lies two thirds into the night: with the numbers above, 360 + 1170 = 1530, less
		// 1440 is 90, so 01:30.
		val3 = ((val2*2)/3) + val1;

		if (val3 > 1440)
			val3 -= 1440;

		hour3 = val3 / 60;
		dkk3 = val3 - (hour3 * 60);

		String thhHour = Integer.toString(hour3);
		String thhdkk = Integer.toString(dkk3);

		if (thhHour.length() == 1)
			thhHour = "0" + thhHour;
		if (thhdkk.length() == 1)
			thhdkk = "0" + thhdkk;
		teheccud = thhHour + ":" + thhdkk;

		// seher lies five sixths into the night: 450 + 1170 = 1620, less 1440 is 180, so 03:00.
		val3 = val1 + ((val2*5)/6);

		if (val3 > 1440)
			val3 -= 1440;

		hour3 = val3 / 60;
		dkk3 = val3 - (hour3 * 60);

		String seHour = Integer.toString(hour3);
		String dkkSe = Integer.toString(dkk3);

		if (seHour.length() == 1)
			seHour = "0" + seHour;
		if (dkkSe.length() == 1)
			dkkSe = "0" + dkkSe;

		seher = seHour + ":" + dkkSe;

		return durum;
	}

	/**
	 * Sets sonrakiImsak from the line's third tab field, an offset in seconds from saat, formatted
	 * in the chosen zone. saat must already hold the server time from the first line.
	 */
	private void imsakSplit(String imsakString) {
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		if (trTimeZone == 3)
			formatter.setTimeZone(TimeZone.getTimeZone("GMT+3"));
		else if (trTimeZone == 4)
			formatter.setTimeZone(TimeZone.getTimeZone("GMT+4"));

		String[] vakitStr = imsakString.split("\t");
		sonrakiImsak	= (formatter.format( new Date( saat + (Long.parseLong(vakitStr[2].trim()) * 1000) ) ) );
	}

	/**
	 * Touches views, so callers run it on the UI thread.
	 */
	public void serverError() {
		tvMesaj.setText(R.string.eSystem);
		tvMesaj.setVisibility(View.VISIBLE);
		bTekrarDene.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs on the UI thread after every reply line has parsed. It reveals and fills the main table
	 * and the seventeen-row detail table from the parsed fields, then starts the one-second timer
	 * on the first call only. Later fetches refresh the texts, and the running timer picks up the
	 * new fields.
	 */
	public void setup() {
		Log.i("setup", "setup");
		remainingTimeText = (TextView) findViewById(R.id.kalan_zaman_yazisi);
		remainingTimeText.setVisibility(View.VISIBLE);
		remainingTime = (TextView) findViewById(R.id.kalan_zaman);
		remainingTime.setVisibility(View.VISIBLE);
		// vakitDegis writes to remainingTimeText, so it must come after that view is looked up.
		vakitDegis();
		vtl = (TableLayout) findViewById(R.id.tl1);
		vtl.setVisibility(View.VISIBLE);
		vtr1 = (TableRow) findViewById(R.id.tr1);
		vtr1.setVisibility(View.VISIBLE);
		vtr2 = (TableRow) findViewById(R.id.tr2);
		vtr2.setVisibility(View.VISIBLE);
		vtr3 = (TableRow) findViewById(R.id.tr3);
		vtr3.setVisibility(View.VISIBLE);
		vtr4 = (TableRow) findViewById(R.id.tr4);
		vtr4.setVisibility(View.VISIBLE);
		vtr5 = (TableRow) findViewById(R.id.tr5);
		vtr5.setVisibility(View.VISIBLE);
		vtr6 = (TableRow) findViewById(R.id.tr6);
		vtr6.setVisibility(View.VISIBLE);
		vtr7 = (TableRow) findViewById(R.id.tr7);
		vtr7.setVisibility(View.VISIBLE);

		txCityName = (TextView) findViewById(R.id.city_name);
		txCityName.setVisibility(View.VISIBLE);
		txCityName.setText(cityName);
		txStateName = (TextView) findViewById(R.id.state_name);
		txStateName.setVisibility(View.VISIBLE);
		// A state equal to the city is hidden, and any other is prefixed with a slash: city X with
		// state Y shows "/ Y". A null stateName throws here, and the caller then shows the system
		// error.
		if (stateName.equals(cityName))
			stateName = "";
		if (stateName.length() > 0)
			stateName = "/ " + stateName;
		txStateName.setText(stateName);

		vTime = (TextView) findViewById(R.id.saat);
		vDate = (TextView) findViewById(R.id.tarih);
		vHicri = (TextView) findViewById(R.id.hicriTarih);
		vDate_d = (TextView) findViewById(R.id.tarih_d);
		vImsak = (TextView) findViewById(R.id.v1);
		vSabah = (TextView) findViewById(R.id.v7);
		vGunes = (TextView) findViewById(R.id.v2);
		vOglen = (TextView) findViewById(R.id.v3);
		vIkindi = (TextView) findViewById(R.id.v4);
		vAksam = (TextView) findViewById(R.id.v5);
		vYatsi = (TextView) findViewById(R.id.v6);
		vImsakT = (TextView) findViewById(R.id.vy1);
		vSabahT = (TextView) findViewById(R.id.vy7);
		vGunesT = (TextView) findViewById(R.id.vy2);
		vOglenT = (TextView) findViewById(R.id.vy3);
		vIkindiT = (TextView) findViewById(R.id.vy4);
		vAksamT = (TextView) findViewById(R.id.vy5);
		vYatsiT = (TextView) findViewById(R.id.vy6);

		vImsak.setText(imsak);
		vSabah.setText(sabah);
		vGunes.setText(gunes);
		vOglen.setText(ogle);
		vIkindi.setText(ikindi);
		vAksam.setText(aksam);
		vYatsi.setText(yatsi);
		vTime.setText(atomicTime);
		vDate.setText(day);
		vHicri.setText(hicri);
		vDate_d.setText(day);

		dvtl = (TableLayout) findViewById(R.id.dtl1);
		dvtl.setVisibility(View.VISIBLE);
		dvtr1 = (TableRow) findViewById(R.id.dtr1);
		dvtr1.setVisibility(View.VISIBLE);
		dvtr2 = (TableRow) findViewById(R.id.dtr2);
		dvtr2.setVisibility(View.VISIBLE);
		dvtr3 = (TableRow) findViewById(R.id.dtr3);
		dvtr3.setVisibility(View.VISIBLE);
		dvtr4 = (TableRow) findViewById(R.id.dtr4);
		dvtr4.setVisibility(View.VISIBLE);
		dvtr5 = (TableRow) findViewById(R.id.dtr5);
		dvtr5.setVisibility(View.VISIBLE);
		dvtr6 = (TableRow) findViewById(R.id.dtr6);
		dvtr6.setVisibility(View.VISIBLE);
		dvtr7 = (TableRow) findViewById(R.id.dtr7);
		dvtr7.setVisibility(View.VISIBLE);
		dvtr8 = (TableRow) findViewById(R.id.dtr8);
		dvtr8.setVisibility(View.VISIBLE);
		dvtr9 = (TableRow) findViewById(R.id.dtr9);
		dvtr9.setVisibility(View.VISIBLE);
		dvtr10 = (TableRow) findViewById(R.id.dtr10);
		dvtr10.setVisibility(View.VISIBLE);
		dvtr11 = (TableRow) findViewById(R.id.dtr11);
		dvtr11.setVisibility(View.VISIBLE);
		dvtr12 = (TableRow) findViewById(R.id.dtr12);
		dvtr12.setVisibility(View.VISIBLE);
		dvtr13 = (TableRow) findViewById(R.id.dtr13);
		dvtr13.setVisibility(View.VISIBLE);
		dvtr14 = (TableRow) findViewById(R.id.dtr14);
		dvtr14.setVisibility(View.VISIBLE);
		dvtr15 = (TableRow) findViewById(R.id.dtr15);
		dvtr15.setVisibility(View.VISIBLE);
		dvtr16 = (TableRow) findViewById(R.id.dtr16);
		dvtr16.setVisibility(View.VISIBLE);
		dvtr17 = (TableRow) findViewById(R.id.dtr17);
		dvtr17.setVisibility(View.VISIBLE);

		dv_imsak = (TextView) findViewById(R.id.dv1);
		dv_sabah = (TextView) findViewById(R.id.dv2);
		dv_gunes = (TextView) findViewById(R.id.dv3);
		dv_israk = (TextView) findViewById(R.id.dv4);
		dv_kerahet = (TextView) findViewById(R.id.dv5);
		dv_ogle = (TextView) findViewById(R.id.dv6);
		dv_ikindi = (TextView) findViewById(R.id.dv7);
		dv_asriSani = (TextView) findViewById(R.id.dv8);
		dv_isfirar = (TextView) findViewById(R.id.dv9);
		dv_aksam = (TextView) findViewById(R.id.dv10);
		dv_istibak = (TextView) findViewById(R.id.dv11);
		dv_yatsi = (TextView) findViewById(R.id.dv12);
		dv_isaiSani = (TextView) findViewById(R.id.dv13);
		dv_dahve = (TextView) findViewById(R.id.dv14);
		dv_teheccut = (TextView) findViewById(R.id.dv15);
		dv_seher = (TextView) findViewById(R.id.dv16);
		dv_geceYarisi =(TextView) findViewById(R.id.dv18);

		dv_imsakT = (TextView) findViewById(R.id.dvy1);
		dv_sabahT = (TextView) findViewById(R.id.dvy2);
		dv_gunesT = (TextView) findViewById(R.id.dvy3);
		dv_israkT = (TextView) findViewById(R.id.dvy4);
		dv_kerahetT= (TextView) findViewById(R.id.dvy5);
		dv_ogleT = (TextView) findViewById(R.id.dvy6);
		dv_ikindiT = (TextView) findViewById(R.id.dvy7);
		dv_asriSaniT = (TextView) findViewById(R.id.dvy8);
		dv_isfirarT = (TextView) findViewById(R.id.dvy9);
		dv_aksamT = (TextView) findViewById(R.id.dvy10);
		dv_istibakT = (TextView) findViewById(R.id.dvy11);
		dv_yatsiT = (TextView) findViewById(R.id.dvy12);
		dv_isaiSaniT = (TextView) findViewById(R.id.dvy13);
		dv_dahveT = (TextView) findViewById(R.id.dvy14);
		dv_teheccutT= (TextView) findViewById(R.id.dvy15);
		dv_seherT = (TextView) findViewById(R.id.dvy16);
		dv_geceYarisiT =(TextView) findViewById(R.id.dvy18);

		dv_imsak.setText(imsak);
		dv_sabah.setText(sabah);
		dv_gunes.setText(gunes);
		dv_israk.setText(israk);
		dv_kerahet.setText(kerahet);
		dv_ogle.setText(ogle);
		dv_ikindi.setText(ikindi);
		dv_asriSani.setText(asriSani);
		dv_isfirar.setText(isfirar);
		dv_aksam.setText(aksam);
		dv_istibak.setText(istibak);
		dv_yatsi.setText(yatsi);
		dv_isaiSani.setText(isaiSani);
		dv_dahve.setText(dahve);

		dv_teheccut.setText(teheccud);
		dv_geceYarisi.setText(geceYarisi);
		dv_seher.setText(seher);
		// The timer's first run is immediate, then every 1000 ms on the timer's own thread, which
		// TimerMethod hands to the UI thread.
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					TimerMethod();
				}
			}, 0, 1000);
		}
	}
	/**
	 * Shows s as a long toast.
	 */
	public void mesaj(String s){
		Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
	}
	/**
	 * Maps arti through whichtime to a period, then sets the flipper's background and the label of
	 * the time being counted toward. Period 0, from after yatsi until imsak, counts toward imsak.
	 */
	public void vakitDegis() {
		int uTime = whichtime(arti);
		switch(uTime) {
			case 0:
				vf.setBackgroundDrawable(getResources().getDrawable(R.drawable.yatsi));
				remainingTimeText.setText(R.string.kImsak);
				break;
			case 1:
				vf.setBackgroundDrawable(getResources().getDrawable(R.drawable.imsak));
				remainingTimeText.setText(R.string.kSabah);
				break;
			case 2:
				vf.setBackgroundDrawable(getResources().getDrawable(R.drawable.gunes));
				remainingTimeText.setText(R.string.kOglen);
				break;
			case 3:
				vf.setBackgroundDrawable(getResources().getDrawable(R.drawable.ogle));
				remainingTimeText.setText(R.string.kIkindi);
				break;
			case 4:
				vf.setBackgroundDrawable(getResources().getDrawable(R.drawable.ikindi));
				remainingTimeText.setText(R.string.kAksam);
				break;
			case 5:
				vf.setBackgroundDrawable(getResources().getDrawable(R.drawable.aksam));
				remainingTimeText.setText(R.string.kYatsi);
				break;
			case 6:
				vf.setBackgroundDrawable(getResources().getDrawable(R.drawable.imsak));
				remainingTimeText.setText(R.string.kGunes);
				break;
		}
	}

	/**
	 * The Timer calls this on its own thread; views may only be changed on the UI thread, so the
	 * tick is posted there.
	 */
	public void TimerMethod() {
		this.runOnUiThread(Timer_Tick);
	}

	private Runnable Timer_Tick = new Runnable()  {
		public void run() {
			long cihazSaati=System.currentTimeMillis()/1000*1000;
			long fark=cihazSaati-saat;
			// Each tick rebuilds the clock from the device clock instead of counting up. fark is
			// the device time minus saat, so saat becomes the device time, truncated to the
			// second, minus milisecondDifference plus 1000. Example: a device time of 1005 s and a
			// difference of 10000 ms give saat = 1005000 - 10000 + 1000 = 996000.
			saat+=fark-milisecondDifference+1000;
			Date dNow = new Date(saat);
			SimpleDateFormat ft2 = new SimpleDateFormat("ss");
			if (trTimeZone == 3)
				ft2.setTimeZone(TimeZone.getTimeZone("GMT+3"));
			else if (trTimeZone == 4)
				ft2.setTimeZone(TimeZone.getTimeZone("GMT+4"));
			// The seconds of the displayed time decide below whether a one-minute countdown has
			// reached its end.
			int saniye = Integer.parseInt(ft2.format(dNow));
			SimpleDateFormat ft = new SimpleDateFormat ("HH:mm:ss");
			if (trTimeZone == 3)
				ft.setTimeZone(TimeZone.getTimeZone("GMT+3"));
			else if (trTimeZone == 4)
				ft.setTimeZone(TimeZone.getTimeZone("GMT+4"));
			vDate.setText(day + "\n" + ft.format(dNow));
			vTime.setText(ft.format(dNow));
			SimpleDateFormat ftk = new SimpleDateFormat("HH:mm");
			if (trTimeZone == 3)
				ftk.setTimeZone(TimeZone.getTimeZone("GMT+3"));
			else if (trTimeZone == 4)
				ftk.setTimeZone(TimeZone.getTimeZone("GMT+4"));
			// All seven rows are cleared on each tick, so only the current period's row keeps a
			// highlight.
			vtr1.setBackgroundDrawable(null);
			vtr2.setBackgroundDrawable(null);
			vtr3.setBackgroundDrawable(null);
			vtr4.setBackgroundDrawable(null);
			vtr5.setBackgroundDrawable(null);
			vtr6.setBackgroundDrawable(null);
			vtr7.setBackgroundDrawable(null);
			// Any exception from here to the end of the tick, such as from an unparseable time
			// string, is dropped, and the next tick tries again.
			try {
				int uTime = whichtime(arti);
				int kalanSure = 0;
				switch (uTime) {
					case 0:
						vtr6.setBackgroundDrawable(getResources().getDrawable(R.drawable.buton_yatsi));
						vAksam.setTextColor(Color.parseColor("#cccccc"));
						vAksamT.setTextColor(Color.parseColor("#cccccc"));
						vYatsi.setTextColor(Color.WHITE);
						vYatsiT.setTextColor(Color.WHITE);
						int simdikiSaat = hourtomin(ftk.format(dNow));
						int ilkSaat = hourtomin(yatsi);
						// Before midnight the wait runs to 23:59 and on to the next imsak: at
						// 22:00 with next imsak 04:30 it is 1439 - 1320 + 270 = 389 minutes. After
						// midnight it is counted to imsak.
						if (simdikiSaat >= ilkSaat){
							int gunSonu = hourtomin("23:59") - hourtomin(ftk.format(dNow));
							int yeniGun = hourtomin(sonrakiImsak);
							kalanSure = gunSonu + yeniGun;
						}else{
							if (sonrakiImsak != null)
								kalanSure = hourtomin(imsak) - (hourtomin(ftk.format(dNow)));
							else
								kalanSure = hourtomin(sonrakiImsak) - (hourtomin(ftk.format(dNow)));
						}
						break;
					case 1:
						vtr1.setBackgroundDrawable(getResources().getDrawable(R.drawable.buton_imsak));
						vYatsi.setTextColor(Color.parseColor("#cccccc"));
						vYatsiT.setTextColor(Color.parseColor("#cccccc"));
						vImsak.setTextColor(Color.WHITE);
						vImsakT.setTextColor(Color.WHITE);
						kalanSure = hourtomin(sabah)-(hourtomin(ftk.format(dNow)));
						break;
					case 2:
						vtr2.setBackgroundDrawable(getResources().getDrawable(R.drawable.buton_gunes));
						vSabah.setTextColor(Color.parseColor("#cccccc"));
						vSabahT.setTextColor(Color.parseColor("#cccccc"));
						vGunes.setTextColor(Color.WHITE);
						vGunesT.setTextColor(Color.WHITE);
						kalanSure = hourtomin(ogle)-(hourtomin(ftk.format(dNow)));
						break;
					case 3:
						vtr3.setBackgroundDrawable(getResources().getDrawable(R.drawable.buton_oglen));
						vGunes.setTextColor(Color.parseColor("#cccccc"));
						vGunesT.setTextColor(Color.parseColor("#cccccc"));
						vOglen.setTextColor(Color.WHITE);
						vOglenT.setTextColor(Color.WHITE);
						kalanSure = hourtomin(ikindi)-(hourtomin(ftk.format(dNow)));
						break;
					case 4:
						vtr4.setBackgroundDrawable(getResources().getDrawable(R.drawable.buton_ikindi));
						vOglen.setTextColor(Color.parseColor("#cccccc"));
						vOglenT.setTextColor(Color.parseColor("#cccccc"));
						vIkindi.setTextColor(Color.WHITE);
						vIkindiT.setTextColor(Color.WHITE);
						kalanSure = hourtomin(aksam)-(hourtomin(ftk.format(dNow)));
						break;
					case 5:
						vtr5.setBackgroundDrawable(getResources().getDrawable(R.drawable.buton_aksam));
						vIkindi.setTextColor(Color.parseColor("#cccccc"));
						vIkindiT.setTextColor(Color.parseColor("#cccccc"));
						vAksam.setTextColor(Color.WHITE);
						vAksamT.setTextColor(Color.WHITE);
						kalanSure = hourtomin(yatsi)-(hourtomin(ftk.format(dNow)));
						break;
					case 6:
						vtr7.setBackgroundDrawable(getResources().getDrawable(R.drawable.buton_imsak));
						vImsak.setTextColor(Color.parseColor("#cccccc"));
						vImsakT.setTextColor(Color.parseColor("#cccccc"));
						vSabah.setTextColor(Color.WHITE);
						vSabahT.setTextColor(Color.WHITE);
						kalanSure = hourtomin(gunes)-(hourtomin(ftk.format(dNow)));
						break;
				}
				// Waits of 2 to 59 minutes show in minutes. A wait of 1 shows as one minute until
				// second 59, when the period ends; a negative wait ends it too. From 60 to 119 the
				// singular hour word is used, so 75 shows 1 hour 15 minutes; 120 or more uses the
				// plural, so 135 shows 2 hours 15 minutes.
				if (kalanSure > 0 && kalanSure < 60 && !(kalanSure == 1)) {
					String dakikaKelimesi = getString(R.string.minutes);
					remainingTime.setText(kalanSure + " " + dakikaKelimesi);
				} else if (kalanSure == 1 && saniye == 59 || kalanSure < 0) {
					// arti wraps from 12 to 0. Several indexes share one period, so a step can
					// leave the period unchanged: with ogle passed at arti 3, the wait stays
					// negative through 4 and 5, and at 6 the period turns to 3, one step per tick.
					if (arti==12)
						arti=0;
					else
						arti++;
					vakitDegis();
				} else if (kalanSure == 1 && saniye != 59) {
					remainingTime.setText(getString(R.string.oneMinute));
				} else if ((kalanSure / 60) < 2) {
					String kalanSaat = Integer.toString(kalanSure / 60);
					String remainingMin = Integer.toString(kalanSure - (kalanSure / 60) * 60);
					String saatKelimesi = getString(R.string.hour);
					String dakikaKelimesi = getString(R.string.minutes);
					remainingTime.setText(kalanSaat + " " + saatKelimesi + " " + remainingMin + " " + dakikaKelimesi);
				} else {
					String kalanSaat = Integer.toString(kalanSure / 60);
					String remainingMin = Integer.toString(kalanSure - (kalanSure / 60) * 60);
					String saatKelimesi = getString(R.string.hours);
					String dakikaKelimesi = getString(R.string.minutes);
					remainingTime.setText(kalanSaat + " " + saatKelimesi + " " + remainingMin + " " + dakikaKelimesi);
				}
				SimpleDateFormat cfi = new SimpleDateFormat ("HH:mm:ss");
				if (trTimeZone == 3)
					cfi.setTimeZone(TimeZone.getTimeZone("GMT+3"));
				else if (trTimeZone == 4)
					cfi.setTimeZone(TimeZone.getTimeZone("GMT+4"));
				String cfis= cfi.format(dNow);
				// At 00:01:00 in the display zone, the times are fetched again for the new day,
				// and the running timer is kept.
				if("00:01:00".equals(cfis)){
					getVakitler();
				}
			}
			catch (Exception e) {}
		}
	};
	/**
	 * Turns an H:mm or HH:mm string into minutes after midnight, for example 04:30 into 270. null,
	 * or a string without a colon, throws.
	 */
	public int hourtomin(String strSaat ){
		int startHour = Integer.parseInt(strSaat.split(":")[0]);
		int startMinute = Integer.parseInt(strSaat.split(":")[1]);
		int toplam= (startHour*60)+startMinute;
		return toplam;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_activity_main, menu);
		return true;
	}
	/**
	 * The action_kible_pusulasi item opens ActivityKiblePusulasi; any other item goes to the
	 * default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id){
			case R.id.action_kible_pusulasi:
				Intent i2 = new Intent(PrayerTimesActivity.this, ActivityKiblePusulasi.class);
				startActivity(i2);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Maps arti, the index of the next time among the thirteen timeSplit formats (imsak, sabah,
	 * gunes, israk, kerahet, ogle, ikindi, asriSani, isfirar, aksam, istibak, yatsi, isaiSani), to
	 * the period shown: 0 counts to imsak, 1 to sabah, 6 to gunes, 2 to ogle, 3 to ikindi, 4 to
	 * aksam and 5 to yatsi. The extra times fold into their neighbours: arti 3 to 5 all give 2,
	 * and 12 or any unknown index gives 0.
	 */
	public int whichtime (int x){
		switch 	(x){
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
				return 6;
			case 3:
			case 4:
			case 5:
				return 2;
			case 6:
				return 3;
			case 7:
			case 8:
			case 9:
				return 4;
			case 10:
			case 11:
				return 5;
			case 12:
				return 0;
		}
		return 0;
	}
}
