// Stand-in for the weather services the apps call (WorldWeatherOnline's weather.ashx and a
// conditions/astronomy/hourly/forecast document service): a loopback HTTP server whose answers are
// computed from the point and time asked (solar formula, latitude/season/hour temperatures, a
// condition varying by place and day, the nearest known city's name).
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class WeatherServer {
	/** Path of the conditions/astronomy/hourly/forecast document, ending in q/LAT,LON.json. */
	static final Pattern DOC = Pattern.compile("/api/conditions/astronomy/hourly/forecast10day/q/([^/]+)\\.json");
	static final Pattern IMG = Pattern.compile("/images/(\\w+)\\.png");
	static final String[] ICON = { "clear", "partlycloudy", "mostlycloudy", "cloudy", "chancerain", "rain", "fog",
			"hazy", "chancetstorms", "tstorms", "snow", "sleet" };
	static final String[] DESC = { "Clear", "Partly Cloudy", "Mostly Cloudy", "Overcast", "Chance of Rain", "Rain",
			"Fog", "Haze", "Chance of a Thunderstorm", "Thunderstorm", "Snow", "Sleet" };
	static final int[] CODE = { 113, 116, 119, 122, 176, 302, 248, 143, 200, 389, 326, 317 };
	static final Object[][] CITIES = { { "New York City", "New York", "US", 40.7128, -74.006 },
			{ "Los Angeles", "California", "US", 34.0522, -118.2437 }, { "Toronto", "Ontario", "CA", 43.6532, -79.3832 },
			{ "Mexico City", "Distrito Federal", "MX", 19.4326, -99.1332 }, { "Sao Paulo", "Sao Paulo", "BR", -23.5505, -46.6333 },
			{ "Buenos Aires", "Buenos Aires", "AR", -34.6037, -58.3816 }, { "London", "England", "GB", 51.5074, -0.1278 },
			{ "Paris", "Ile-de-France", "FR", 48.8566, 2.3522 }, { "Berlin", "Berlin", "DE", 52.52, 13.405 },
			{ "Madrid", "Madrid", "ES", 40.4168, -3.7038 }, { "Istanbul", "Istanbul", "TR", 41.0082, 28.9784 },
			{ "Moscow", "Moscow", "RU", 55.7558, 37.6173 }, { "Cairo", "Cairo", "EG", 30.0444, 31.2357 },
			{ "Mumbai", "Maharashtra", "IN", 19.076, 72.8777 }, { "Tokyo", "Tokyo", "JP", 35.6762, 139.6503 },
			{ "Sydney", "New South Wales", "AU", -33.8688, 151.2093 } };
	private static WeatherServer shared;
	private final HttpServer http;

	private WeatherServer(HttpServer http) {
		this.http = http;
	}

	public static WeatherServer start(int port) {
		try {
			HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			WeatherServer s = new WeatherServer(h);
			h.createContext("/", s::handle);
			h.start();
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		http.stop(0);
	}

	/** Starts the server on the port of skyweather.weather.url unless something already serves there. */
	public static synchronized void ensureStarted() {
		if (shared != null)
			return;
		try {
			shared = start(URI.create(System.getProperty("skyweather.weather.url", "http://127.0.0.1:18765")).getPort());
		} catch (UncheckedIOException e) {
			if (!(e.getCause() instanceof BindException))
				throw e;
		}
	}

	private void handle(HttpExchange x) throws IOException {
		int status = 200;
		String type = "application/json";
		byte[] body;
		try {
			URI uri = x.getRequestURI();
			Map<String, String> q = params(uri.getRawQuery());
			long now = System.currentTimeMillis();
			Matcher m;
			if (uri.getPath().matches("/(free|premium)/v1/weather\\.ashx")) {
				// Any non-empty key is accepted and only JSON is served, while the real
				// weather.ashx checks the key against an account and can also answer in XML.
				if (q.get("key") == null || q.get("key").isEmpty() || !"json".equals(q.getOrDefault("format", "json")))
					throw new IllegalArgumentException("missing key or unsupported format");
				// Both plans are clamped to one to five days here; the premium service allows
				// longer forecasts.
				int days = Integer.parseInt(q.getOrDefault("num_of_days", "1"));
				// Only a lat,lng query works here; the real service also takes place names,
				// postcodes and IP addresses.
				double[] p = point(q.get("q"));
				body = wwo(p[0], p[1], now, uri.getPath().startsWith("/premium"), Math.max(1, Math.min(5, days)),
						"http://" + x.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
			} else if ((m = DOC.matcher(uri.getPath())).matches()) {
				double[] p = point(m.group(1));
				body = doc(p[0], p[1], now).getBytes(StandardCharsets.UTF_8);
			} else if ((m = IMG.matcher(uri.getPath())).matches()) {
				// placeholder icon: one solid colour per icon name
				BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
				int rgb = Color.HSBtoRGB((m.group(1).hashCode() & 255) / 256f, 0.6f, 0.9f);
				for (int i = 0; i < 32 * 32; i++)
					img.setRGB(i % 32, i / 32, rgb);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(img, "png", png);
				body = png.toByteArray();
				type = "image/png";
			} else {
				status = 404;
				body = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			// Errors go out as HTTP 400 with a top-level error field, whereas the real
			// weather.ashx reports them inside data.error.
			status = 400;
			body = o("error", String.valueOf(e.getMessage())).toString().getBytes(StandardCharsets.UTF_8);
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> params(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				try {
					m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
							i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		return m;
	}

	/** "lat,lng" (spaces allowed) to {lat, lng}; anything else is a bad request. */
	static double[] point(String s) {
		String[] a = s == null ? new String[0] : s.split(",");
		if (a.length != 2)
			throw new IllegalArgumentException("q must be lat,lng");
		double lat = Double.parseDouble(a[0].trim()), lon = Double.parseDouble(a[1].trim());
		if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180))
			throw new IllegalArgumentException("coordinates out of range");
		return new double[] { lat, lon };
	}

	// ---- the weather model ----

	static int tz(double lon) {
		// Zones come from longitude alone in whole hours, with no political boundaries or daylight
		// saving, so local times and offsets can differ by hours from a real service's.
		return (int) Math.round(lon / 15);
	}

	/** Local sunrise and sunset hours from day of year and coordinates (declination and hour angle). */
	static double[] sun(double lat, double lon, int doy) {
		double decl = Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (doy + 10) / 365));
		double w = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, -Math.tan(Math.toRadians(lat)) * Math.tan(decl)))));
		double noon = 12 + tz(lon) - lon / 15;
		return new double[] { Math.max(0, noon - w / 15), Math.min(23.98, noon + w / 15) };
	}

	static int mix(Object... parts) {
		int h = java.util.Arrays.deepHashCode(parts);
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;
		return h ^ h >>> 16;
	}

	/** Celsius from latitude, season, local hour, and a place/day variation of +-3. */
	static double temp(double lat, double lon, LocalDate date, double hour) {
		double season = Math.cos(2 * Math.PI * (date.getDayOfYear() - 200) / 365) * (lat >= 0 ? 1 : -1);
		double a = Math.abs(lat);
		return 27 - 0.4 * a + 0.25 * a * season + 5 * Math.cos(2 * Math.PI * (hour - 15) / 24)
				+ Math.floorMod(mix(Math.round(lat * 10), Math.round(lon * 10), date.toEpochDay()), 7) - 3;
	}

	/** Condition index for a place, day and six-hour block; wet conditions turn to snow/sleet below 1C. */
	static int cond(double lat, double lon, LocalDate date, int block, double t) {
		int c = Math.floorMod(mix(Math.round(lat * 10), Math.round(lon * 10), date.toEpochDay(), block), 10);
		return t >= 1 ? c : c == 4 || c == 5 ? 10 : c >= 8 ? 11 : c;
	}

	static long f(double c) {
		return Math.round(c * 9 / 5 + 32);
	}

	static double r1(double v) {
		return Math.round(v * 10) / 10.0;
	}

	static Object[] place(double lat, double lon) {
		Object[] best = null;
		double bestKm = 150;
		for (Object[] c : CITIES) {
			double la1 = Math.toRadians(lat), la2 = Math.toRadians((Double) c[3]);
			double d = 6371 * Math.acos(Math.min(1, Math.sin(la1) * Math.sin(la2)
					+ Math.cos(la1) * Math.cos(la2) * Math.cos(Math.toRadians(lon - (Double) c[4]))));
			if (d < bestKm) {
				bestKm = d;
				best = c;
			}
		}
		// Only the listed cities within 150 km get a name; anywhere else the location is its
		// coordinates to two decimals with empty state and country, where a real service would
		// name a nearby place.
		return best != null ? best : new Object[] { String.format(Locale.US, "%.2f,%.2f", lat, lon), "", "" };
	}

	static Raw hm(double hour) {
		int m = Math.max(0, Math.min(1439, (int) Math.round(hour * 60)));
		return o("hour", m / 60, "minute", m % 60);
	}

	static String hm12(double hour) {
		int m = Math.max(0, Math.min(1439, (int) Math.round(hour * 60))), h = m / 60 % 12;
		return String.format(Locale.US, "%02d:%02d %s", h == 0 ? 12 : h, m % 60, m < 720 ? "AM" : "PM");
	}

	/** The conditions, astronomy, hourly and 10-day forecast document. */
	static String doc(double lat, double lon, long now) {
		int tz = tz(lon);
		OffsetDateTime z = Instant.ofEpochMilli(now).atOffset(ZoneOffset.ofHours(tz));
		LocalDate today = z.toLocalDate();
		double hour = z.getHour() + z.getMinute() / 60.0;
		double t = temp(lat, lon, today, hour);
		int c = cond(lat, lon, today, z.getHour() / 6, t);
		int hum = Math.min(100, 35 + Math.floorMod(mix(lat, lon, today.toEpochDay()), 30) + (c >= 4 && c != 7 ? 25 : 0));
		int wind = 3 + Math.floorMod(mix(lon, lat, today.toEpochDay()), 25) + (c == 8 || c == 9 ? 15 : 0);
		double[] sun = sun(lat, lon, today.getDayOfYear());
		double decl = -23.44 * Math.cos(2 * Math.PI * (today.getDayOfYear() + 10) / 365);
		int uv = hour < sun[0] || hour > sun[1] ? 0
				: (int) Math.round(11 * Math.pow(Math.max(0, Math.cos(Math.toRadians(lat - decl))), 2) * (c <= 1 ? 1 : 0.5));
		double feel = t < 10 ? t - wind / 8.0 : t > 26 ? t + (hum - 40) / 10.0 : t;
		Object[] p = place(lat, lon);
		String tzShort = "GMT" + (tz < 0 ? "" : "+") + tz;
		Raw obs = o("display_location", o("full", p[1].equals("") ? p[0] : p[0] + ", " + p[1], "city", p[0], "state_name", p[1],
				"country", p[2], "latitude", lat, "longitude", lon), "local_epoch", now / 1000, "local_tz_short", tzShort,
				"local_tz_long", tzShort, "local_tz_offset", String.format(Locale.US, "%+03d00", tz), "weather", DESC[c],
				"icon", ICON[c], "temp_c", r1(t), "temp_f", r1(t * 9 / 5 + 32), "feelslike_c", String.valueOf(Math.round(feel)),
				"feelslike_f", String.valueOf(f(feel)), "relative_humidity", hum + "%", "wind_kph", wind,
				"visibility_mi", c == 6 ? "0.5" : c == 7 ? "3.0" : c >= 4 ? "5.0" : "10.0", "UV", String.valueOf(uv));
		double age = ((now - 947182440000L) / 86400000.0 % 29.530589 + 29.530589) % 29.530589;
		Raw moon = o("percentIlluminated", Math.round(50 * (1 - Math.cos(2 * Math.PI * age / 29.530589))), "ageOfMoon",
				(int) age, "current_time", hm(hour), "sunrise", hm(sun[0]), "sunset", hm(sun[1]));
		List<Object> hourly = new ArrayList<>(), simple = new ArrayList<>(), txt = new ArrayList<>();
		for (int i = 1; i <= 24; i++) {
			OffsetDateTime zt = z.plusHours(i).withMinute(0).withSecond(0).withNano(0);
			int h = zt.getHour(), h12 = h % 12 == 0 ? 12 : h % 12;
			double ti = temp(lat, lon, zt.toLocalDate(), h);
			int ci = cond(lat, lon, zt.toLocalDate(), h / 6, ti);
			hourly.add(o("FCTTIME", o("hour", String.valueOf(h12), "hour_padded", String.format("%02d", h), "ampm",
					h < 12 ? "AM" : "PM", "epoch", String.valueOf(zt.toEpochSecond())), "temp",
					o("english", String.valueOf(f(ti)), "metric", String.valueOf(Math.round(ti))), "condition", DESC[ci],
					"icon", ICON[ci]));
		}
		for (int d = 0; d < 10; d++) {
			LocalDate date = today.plusDays(d);
			double hi = temp(lat, lon, date, 15), lo = temp(lat, lon, date, 3);
			int cd = cond(lat, lon, date, 2, (hi + lo) / 2);
			String day = date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US);
			simple.add(o("date", o("epoch", String.valueOf(date.atTime(12, 0).toEpochSecond(ZoneOffset.ofHours(tz))),
					"day", date.getDayOfMonth(), "month", date.getMonthValue(), "year", date.getYear(), "weekday", day),
					"period", d + 1, "high", o("fahrenheit", String.valueOf(f(hi)), "celsius", String.valueOf(Math.round(hi))),
					"low", o("fahrenheit", String.valueOf(f(lo)), "celsius", String.valueOf(Math.round(lo))),
					"conditions", DESC[cd], "icon", ICON[cd]));
			txt.add(o("period", d, "icon", ICON[cd], "title", day,
					"fcttext", DESC[cd] + ". High of " + f(hi) + "F. Low of " + f(lo) + "F.",
					"fcttext_metric", DESC[cd] + ". High of " + Math.round(hi) + "C. Low of " + Math.round(lo) + "C."));
		}
		return o("response", o("version", "0.1"), "current_observation", obs, "moon_phase", moon, "sun_phase",
				o("sunrise", hm(sun[0]), "sunset", hm(sun[1])), "hourly_forecast", a(hourly), "forecast",
				o("txt_forecast", o("forecastday", a(txt)), "simpleforecast", o("forecastday", a(simple)))).toString();
	}

	/** The WorldWeatherOnline weather.ashx reply (free or premium field names). */
	static String wwo(double lat, double lon, long now, boolean premium, int days, String host) {
		int tz = tz(lon);
		OffsetDateTime z = Instant.ofEpochMilli(now).atOffset(ZoneOffset.ofHours(tz));
		double t = temp(lat, lon, z.toLocalDate(), z.getHour() + z.getMinute() / 60.0);
		int c = cond(lat, lon, z.toLocalDate(), z.getHour() / 6, t);
		int kph = 3 + Math.floorMod(mix(lon, lat, z.toLocalDate().toEpochDay()), 25) + (c == 8 || c == 9 ? 15 : 0);
		Raw cur = o("observation_time", z.withOffsetSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("hh:mm a", Locale.US)),
				"temp_C", String.valueOf(Math.round(t)), "temp_F", String.valueOf(f(t)), "weatherCode", String.valueOf(CODE[c]),
				"weatherIconUrl", a(o("value", host + "/images/" + ICON[c] + ".png")), "weatherDesc", a(o("value", DESC[c])),
				"windspeedMiles", String.valueOf(Math.round(kph / 1.609)), "windspeedKmph", String.valueOf(kph));
		List<Object> weather = new ArrayList<>();
		for (int d = 0; d < days; d++) {
			LocalDate date = z.toLocalDate().plusDays(d);
			double hi = temp(lat, lon, date, 15), lo = temp(lat, lon, date, 3);
			int cd = cond(lat, lon, date, 2, (hi + lo) / 2);
			double[] sun = sun(lat, lon, date.getDayOfYear());
			weather.add(o("date", date.toString(), premium ? "maxtempC" : "tempMaxC", String.valueOf(Math.round(hi)),
					premium ? "maxtempF" : "tempMaxF", String.valueOf(f(hi)), premium ? "mintempC" : "tempMinC",
					String.valueOf(Math.round(lo)), premium ? "mintempF" : "tempMinF", String.valueOf(f(lo)),
					"weatherCode", String.valueOf(CODE[cd]), "weatherDesc", a(o("value", DESC[cd])),
					"astronomy", a(o("sunrise", hm12(sun[0]), "sunset", hm12(sun[1])))));
		}
		Raw req = a(o("type", "LatLon", "query", String.format(Locale.US, "Lat %.2f and Lon %.2f", lat, lon)));
		Raw data = premium ? o("request", req, "current_condition", a(cur), "time_zone", a(o("localtime",
				z.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")), "utcOffset", tz + ".0")), "weather", a(weather))
				: o("request", req, "current_condition", a(cur), "weather", a(weather));
		return o("data", data).toString();
	}

	// ---- minimal JSON writing ----

	static final class Raw {
		final String s;

		Raw(String s) {
			this.s = s;
		}

		@Override
		public String toString() {
			return s;
		}
	}

	static String v(Object x) {
		return x instanceof String ? '"' + ((String) x).replace("\\", "\\\\").replace("\"", "\\\"") + '"' : String.valueOf(x);
	}

	static Raw o(Object... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2)
			b.append(i > 0 ? "," : "").append(v(kv[i])).append(':').append(v(kv[i + 1]));
		return new Raw(b.append('}').toString());
	}

	static Raw a(Object... xs) {
		if (xs.length == 1 && xs[0] instanceof List)
			xs = ((List<?>) xs[0]).toArray();
		StringBuilder b = new StringBuilder("[");
		for (int i = 0; i < xs.length; i++)
			b.append(i > 0 ? "," : "").append(v(xs[i]));
		return new Raw(b.append(']').toString());
	}
}
