/*
 * Stand-in for the two outside servers that the app asks and that can't be had here: the
 * prayer-times server (/hususi_iphone/androVakitler.php and androVakitlerY.php) and the Hijri
 * calendar server (/hicri.php). Run as: java stubs/Sunucular.java <port>   (listens on 127.0.0.1)
 * The times are computed from arz, tul and tz with the standard solar formulas, the Hijri date by
 * the arithmetic (tabular) Islamic calendar.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

public class Sunucular {
	// name, region, latitude, longitude
	static final Object[][] YERLER = {
			{"İstanbul", "İstanbul", 41.0082, 28.9784},
			{"Ankara", "Ankara", 39.9334, 32.8597},
			{"İzmir", "İzmir", 38.4237, 27.1428},
			{"Konya", "Konya", 37.8746, 32.4932},
			{"Mekke", "Mekke", 21.4225, 39.8262},
			{"Köln", "Nordrhein-Westfalen", 50.9375, 6.9603},
			{"Londra", "İngiltere", 51.5074, -0.1278},
			{"New York", "New York", 40.7128, -74.0060}};
	static final String[] AYLAR_TR = {"Muharrem", "Safer", "Rebiülevvel", "Rebiülahir", "Cemaziyelevvel",
			"Cemaziyelahir", "Recep", "Şaban", "Ramazan", "Şevval", "Zilkade", "Zilhicce"};
	static final String[] AYLAR_EN = {"Muharram", "Safar", "Rabi al-Awwal", "Rabi al-Thani", "Jumada al-Ula",
			"Jumada al-Akhirah", "Rajab", "Shaban", "Ramadan", "Shawwal", "Dhu al-Qadah", "Dhu al-Hijjah"};

	public static void main(String[] args) throws IOException {
		HttpServer sunucu = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		sunucu.createContext("/hususi_iphone/androVakitler.php", Sunucular::vakitler);
		sunucu.createContext("/hususi_iphone/androVakitlerY.php", Sunucular::vakitler);
		sunucu.createContext("/hicri.php", Sunucular::hicri);
		sunucu.start();
		System.out.println("127.0.0.1:" + args[0]);
	}

	static Map<String, String> sorgu(HttpExchange h) {
		Map<String, String> m = new HashMap<>();
		String q = h.getRequestURI().getRawQuery();
		for (String p : q == null ? new String[0] : q.split("&")) {
			int i = p.indexOf('=');
			if (i > 0)
				m.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	static void yanit(HttpExchange h, String tur, String metin) throws IOException {
		byte[] b = metin.getBytes(StandardCharsets.UTF_8);
		h.getResponseHeaders().set("Content-Type", tur + "; charset=UTF-8");
		h.sendResponseHeaders(200, b.length);
		try (OutputStream o = h.getResponseBody()) {
			o.write(b);
		}
	}

	/** Seven lines: times, place, zone, date, today's and tomorrow's offsets from now in seconds. */
	static void vakitler(HttpExchange h) throws IOException {
		Map<String, String> q = sorgu(h);
		double arz = Double.parseDouble(q.get("arz")), tul = Double.parseDouble(q.get("tul"));
		int tz = Integer.parseInt(q.get("tz"));
		long simdi = System.currentTimeMillis() / 1000;
		LocalDate bugun = LocalDate.ofEpochDay(Math.floorDiv(simdi + tz, 86400));
		Object[] yer = YERLER[0];
		for (Object[] y : YERLER)
			if (uzaklik(arz, tul, y) < uzaklik(arz, tul, yer))
				yer = y;
		long[] v1 = gun(bugun, arz, tul), v2 = gun(bugun.plusDays(1), arz, tul), v3 = gun(bugun.plusDays(2), arz, tul);
		StringBuilder s = new StringBuilder();
		s.append(q.get("ts")).append('\t').append(simdi).append('\n');
		s.append(yer[0]).append('\n').append(yer[1]).append('\n');
		s.append(arz).append('\t').append(tul).append('\t').append(q.get("a")).append('\t').append(q.get("n"))
				.append('\t').append(tz).append('\t').append(q.get("e")).append('\t').append(tz / 3600).append('\n');
		s.append(bugun).append('\n');
		satir(s, bugun, v1, v2[0], simdi);
		satir(s, bugun.plusDays(1), v2, v3[0], simdi);
		yanit(h, "text/plain", s.toString());
	}

	/** Central angle in radians between the point and a place of YERLER. */
	static double uzaklik(double arz, double tul, Object[] yer) {
		double f1 = Math.toRadians(arz), f2 = Math.toRadians((Double) yer[2]);
		double c = Math.sin(f1) * Math.sin(f2) + Math.cos(f1) * Math.cos(f2) * Math.cos(Math.toRadians(tul - (Double) yer[3]));
		return Math.acos(Math.max(-1, Math.min(1, c)));
	}

	static void satir(StringBuilder s, LocalDate gun, long[] v, long sonrakiImsak, long simdi) {
		s.append(gun).append('\t').append(gun.getDayOfYear());
		for (long t : v)
			s.append('\t').append(t - simdi);
		s.append('\t').append(sonrakiImsak - simdi).append('\n');
	}

	/**
	 * The 13 times of the day as Unix seconds: imsak, sabah, gunes, israk, kerahet, ogle, ikindi,
	 * asriSani, isfirar, aksam, istibak, yatsi, isaiSani.
	 */
	static long[] gun(LocalDate gun, double arz, double tul) {
		double d = gun.toEpochDay() - 10957 - tul / 360; // days from J2000.0 to local noon
		double g = Math.toRadians(357.529 + 0.98560028 * d);
		double q = 280.459 + 0.98564736 * d;
		double l = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
		double e = Math.toRadians(23.439 - 0.00000036 * d);
		double egim = Math.asin(Math.sin(e) * Math.sin(l));
		double zamanDenklemi = q / 15 - Math.toDegrees(Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l))) / 15;
		zamanDenklemi -= 24 * Math.round(zamanDenklemi / 24);
		double f = Math.toRadians(arz);
		// hours between the transit and the sun at the given altitude
		DoubleUnaryOperator aci = a -> Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
				(Math.sin(Math.toRadians(a)) - Math.sin(f) * Math.sin(egim)) / (Math.cos(f) * Math.cos(egim)))))) / 15;
		// sun altitude where a shadow is t times the object plus its noon shadow
		DoubleUnaryOperator golge = t -> Math.toDegrees(Math.atan(1 / (t + Math.tan(Math.abs(f - egim)))));
		double ogle = 12 - tul / 15 - zamanDenklemi;
		double imsak = ogle - aci.applyAsDouble(-18), gunes = ogle - aci.applyAsDouble(-0.833);
		double[] saatler = {imsak, (imsak + gunes) / 2, gunes, ogle - aci.applyAsDouble(5), ogle - 0.75, ogle,
				ogle + aci.applyAsDouble(golge.applyAsDouble(1)), ogle + aci.applyAsDouble(golge.applyAsDouble(2)),
				ogle + aci.applyAsDouble(5), ogle + aci.applyAsDouble(-0.833), ogle + aci.applyAsDouble(-10),
				ogle + aci.applyAsDouble(-17), ogle + aci.applyAsDouble(-19)};
		long[] v = new long[13];
		for (int i = 0; i < 13; i++)
			v[i] = gun.toEpochDay() * 86400 + Math.round(saatler[i] * 3600);
		return v;
	}

	static void hicri(HttpExchange h) throws IOException {
		Map<String, String> q = sorgu(h);
		long jdn = LocalDate.parse(q.get("tarih")).toEpochDay() + 2440588;
		long yil = (30 * (jdn - 1948440) + 10646) / 10631;
		int ay = (int) Math.min(12, Math.ceil((jdn - 29 - hicriGun(yil, 1)) / 29.5) + 1);
		long gun = jdn - hicriGun(yil, ay) + 1;
		String[] aylar = "tr".equals(q.get("dil")) ? AYLAR_TR : AYLAR_EN;
		yanit(h, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<takvim><hicri>" + gun + " " + aylar[ay - 1]
				+ " " + yil + "</hicri></takvim>\n");
	}

	/** Julian day number of the first day of the month in the tabular Islamic calendar. */
	static long hicriGun(long yil, int ay) {
		return 1 + (long) Math.ceil(29.5 * (ay - 1)) + (yil - 1) * 354 + (3 + 11 * yil) / 30 + 1948439;
	}
}
