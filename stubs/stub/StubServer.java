/*
 * A stand-in for the two servers the app calls; it is not the real server, only a small replacement
 * for tests on this machine. It stands in for:
 * - the tracking service at http://www.tracker.example/AppService.asmx/<Method>, its /Upload.aspx
 *   (device photos) and the files it hands out (/img/<deviceId>/<n>.jpg, /voice/<voiceId>.wav);
 * - the SIM service at https://pay.tracker.example/PayService.asmx/GetSIMInfo;
 * - the devices themselves: a plain stand-in device that takes a command on the first GetResponse
 *   query and answers it on the next.
 * The seed data is the JSON file named by the system property stub.data (default stubs/data.json);
 * every call reads or changes that state in memory for the run. HTTP listens on 127.0.0.1:80, HTTPS
 * on 127.0.0.1:443 with the PKCS12 key store named by stub.keystore (password "changeit");
 * stubs/hosts maps both host names to 127.0.0.1 for the test JVM.
 */
package stub;

import static java.nio.charset.StandardCharsets.*;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;
import org.json.*;

public final class StubServer {

	private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final String WWW = "http://www.tracker.example";
	private static final String TEXT = "text/plain; charset=utf-8";
	private static final Object LOCK = new Object();

	private static boolean started;
	/** The seed as read; its types, simDefaults and places are used as they are. */
	private static JSONObject seed;
	private static final List<JSONObject> users = new ArrayList<>(), devices = new ArrayList<>(),
			warns = new ArrayList<>(), voices = new ArrayList<>(), cmds = new ArrayList<>();
	private static final Map<String, byte[]> images = new HashMap<>();
	private static final Map<String, Integer> imageVersions = new HashMap<>();
	private static int nextWarn = 1, nextVoice = 1, nextCmd = 1, uploads;
	/**
	 * The voice calls carry no TimeZones; their times use the offset last sent with any call (UTC
	 * until one arrives). The app sends the phone's own offset everywhere.
	 */
	private static double lastTz;

	private StubServer() {
	}

	/** A reply: status code, content type and body. */
	private record Reply(int code, String type, byte[] body) {
		Reply(int code, String text) {
			this(code, TEXT, text.getBytes(UTF_8));
		}
	}

	/**
	 * Loads the seed and starts both servers, once. Each Robolectric sandbox loads its own copy of
	 * this class; when an earlier copy holds the ports, this one returns quietly and that copy (with
	 * its state) serves.
	 */
	public static synchronized void start() {
		if (started) return;
		try {
			String file = System.getProperty("stub.data", "stubs/data.json");
			load(new String(Files.readAllBytes(Paths.get(file)), UTF_8));
			InetAddress lo = InetAddress.getByName("127.0.0.1");
			HttpServer http;
			try {
				http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
			} catch (BindException e) {
				started = true;
				return;
			}
			ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			});
			http.createContext("/", StubServer::handle);
			http.setExecutor(pool);
			String ks = System.getProperty("stub.keystore");
			if (ks != null) {
				char[] pw = "changeit".toCharArray();
				KeyStore store = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(ks)) {
					store.load(in, pw);
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(store, pw);
				// Conscrypt, not SunJSSE: Robolectric makes Conscrypt provider #1, and a SunJSSE server
				// then resets every connection.
				SSLContext ctx = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
				ctx.init(kmf.getKeyManagers(), null, null);
				HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
				https.setHttpsConfigurator(new HttpsConfigurator(ctx));
				https.createContext("/", StubServer::handle);
				https.setExecutor(pool);
				https.start();
			} else {
				System.err.println("StubServer: stub.keystore not set, so no HTTPS (pay.tracker.example)");
			}
			http.start();
			started = true;
		} catch (Exception e) {
			throw new RuntimeException("StubServer failed to start", e);
		}
	}

	// ---------------------------------------------------------------- seed

	private static void load(String text) throws Exception {
		seed = new JSONObject(text);
		long now = now();
		JSONArray a = seed.getJSONArray("users");
		for (int i = 0; i < a.length(); i++)
			users.add(a.getJSONObject(i));
		a = seed.getJSONArray("devices");
		for (int i = 0; i < a.length(); i++) {
			JSONObject d = a.getJSONObject(i);
			d.put("t", now - d.getLong("ago") * 60000);
			if (d.has("hire")) // given in UTC
				d.put("hireT", LocalDateTime.parse(d.getString("hire"), FMT).toInstant(ZoneOffset.UTC).toEpochMilli());
			devices.add(d);
		}
		// Warnings and voices come from a compact spec: count items, "every" minutes apart, the
		// newest "every" minutes ago, cycling through the texts or lengths.
		// There is one warnings spec per device that has warnings.
		JSONArray list;
		int n;
		for (int s = 0; s < seed.getJSONArray("warnings").length(); s++) {
			JSONObject w = seed.getJSONArray("warnings").getJSONObject(s);
			list = w.getJSONArray("texts");
			n = w.getInt("count");
			for (int i = 0; i < n; i++) {
				long t = now - (n - i) * w.getLong("every") * 60000;
				warns.add(new JSONObject().put("id", nextWarn++).put("device", w.getInt("device")).put("t", t)
						.put("dt", t - 20000).put("warn", list.getString(i % list.length())));
			}
		}
		JSONObject v = seed.getJSONObject("voices");
		list = v.getJSONArray("lengths");
		n = v.getInt("count");
		for (int i = 0; i < n; i++)
			addVoice(find(devices, v.getInt("device")), list.getInt(i % list.length()), i % 2 == 0 ? "0" : "1",
					now - (n - i) * v.getLong("every") * 60000);
		a = seed.getJSONArray("commands");
		for (int i = 0; i < a.length(); i++) {
			JSONObject c = a.getJSONObject(i);
			// An optional "count" repeats the command, one minute apart, the last one "ago" minutes ago.
			for (int k = c.optInt("count", 1) - 1; k >= 0; k--) {
				long t = now - (c.getLong("ago") + k) * 60000;
				JSONObject cmd = newCommand(c.getInt("device"), c.getString("type"), c.getString("param"), t);
				cmd.put("sent", c.getInt("sent"));
				if (c.getInt("answered") == 1)
					cmd.put("answered", 1).put("rt", t + 60000).put("text", c.getString("type") + " OK");
			}
		}
	}

	private static long now() {
		return System.currentTimeMillis() / 1000 * 1000;
	}

	private static void addVoice(JSONObject d, int length, String source, long t) throws Exception {
		voices.add(new JSONObject().put("id", nextVoice++).put("device", d.getInt("id")).put("len", length)
				.put("src", source).put("t", t).put("addr", address(d.getDouble("lat"), d.getDouble("lng"))));
	}

	private static JSONObject newCommand(int device, String type, String param, long t) throws Exception {
		JSONObject c = new JSONObject().put("id", nextCmd++).put("device", device).put("type", type)
				.put("param", param).put("t", t).put("sent", 0).put("answered", 0);
		cmds.add(c);
		return c;
	}

	// ---------------------------------------------------------------- HTTP

	private static void handle(HttpExchange ex) {
		try {
			Reply r;
			try {
				r = route(ex);
			} catch (Exception e) {
				r = new Reply(500, String.valueOf(e));
			}
			ex.getResponseHeaders().set("Content-Type", r.type());
			ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
			if (r.body().length > 0)
				try (OutputStream out = ex.getResponseBody()) {
					out.write(r.body());
				}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private static Reply route(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = form(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		synchronized (LOCK) {
			if (path.equalsIgnoreCase("/Upload.aspx"))
				return upload(p, ex.getRequestHeaders().getFirst("Content-Type"), body);
			if (path.startsWith("/img/") || path.startsWith("/voice/")) return file(path);
			boolean app = path.contains("/AppService.asmx/"), pay = path.contains("/PayService.asmx/");
			String method = path.substring(path.lastIndexOf('/') + 1);
			p.putAll(form(new String(body, UTF_8)));
			Object r = app ? call(method, p) : pay && method.equals("GetSIMInfo") ? simInfo(p) : null;
			if (r == null) return new Reply(404, "Not found");
			return r instanceof String ? new Reply(200, (String) r)
					: new Reply(200, "application/json; charset=utf-8", r.toString().getBytes(UTF_8));
		}
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null && !s.isEmpty())
			for (String pair : s.split("&")) {
				String[] kv = pair.split("=", 2);
				m.put(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
			}
		return m;
	}

	private static JSONObject st(int state) throws Exception {
		return new JSONObject().put("state", state);
	}

	// ---------------------------------------------------------------- the tracking service

	/** One AppService method: a JSONObject for JSON replies, a String for plain ones, null if unknown. */
	private static Object call(String m, Map<String, String> p) throws Exception {
		double tz = tz(p);
		JSONObject d = find(devices, num(p, "DeviceID")), u, r;
		List<JSONObject> all, list;
		JSONArray arr = new JSONArray();
		switch (m) {
		case "Login":
			if ((u = login(str(p, "LoginName").trim(), str(p, "Password"))) == null) return st(1001);
			r = st(0).put("userId", u.getInt("id")).put("userType", u.getInt("userType"))
					.put("loginType", u.getInt("loginType")).put("userName", u.getString("name"));
			if (u.getInt("loginType") == 1) {
				d = find(devices, u.getJSONArray("devices").getInt(0));
				r.put("deviceId", d.getInt("id")).put("deviceName", d.getString("name")).put("model", d.getInt("model"))
						.put("sn", d.getString("sn"));
			}
			return r;
		case "GetDeviceList":
			u = find(users, num(p, "ID"));
			if (u == null || (list = page(devicesOf(u), p)).isEmpty()) return st(2002);
			for (JSONObject x : list)
				arr.put(new JSONObject().put("id", x.getInt("id")).put("name", x.getString("name"))
						.put("sn", x.getString("sn")).put("status", x.getString("status")).put("model", x.getInt("model"))
						.put("sendCommand", offline(x) ? "0" : "1").put("isXm", 0));
			return st(0).put("arr", arr);
		case "GetTracking":
			if (d == null) return st(2002);
			r = st(0).put("positionTime", fmt(d.getLong("t"), tz)).put("lat", d.getString("lat"))
					.put("lng", d.getString("lng")).put("speed", d.getString("speed"))
					.put("course", String.valueOf(d.getInt("course"))).put("isStop", d.getInt("stm") > 0 ? 1 : 0)
					.put("stm", String.valueOf(d.getInt("stm"))).put("isGPS", d.getInt("gps"))
					.put("status", d.getString("status"));
			if (d.has("battery")) r.put("battery", d.getInt("battery"));
			if (d.has("sim")) r.put("iccid", d.getJSONObject("sim").getString("iccid"));
			return r;
		case "GetAddressByLatlng":
			try {
				return address(Double.parseDouble(str(p, "Lat")), Double.parseDouble(str(p, "Lng")));
			} catch (NumberFormatException e) {
				return "";
			}
		case "SendCommandByAPP": {
			for (JSONObject x : devices)
				if (d == null && x.getString("sn").equals(str(p, "SN"))) d = x;
			if (d == null) return "-1";
			if (offline(d)) return "-2";
			String type = str(p, "CommandType").trim();
			if (type.isEmpty()) return "-4";
			JSONObject c = newCommand(d.getInt("id"), type, str(p, "Paramter"), now());
			// The app sends SREC on a path that only shows a toast and never asks GetResponse
			// (Audio.sendCommand, TYPE_COMMAND_SENDING), so the stand-in device takes and answers
			// an SREC at once, and its recording shows up in the voice list.
			if (type.equals("SREC")) answer(c.put("sent", 1));
			return String.valueOf(c.getInt("id"));
		}
		case "GetResponse": {
			JSONObject c = find(cmds, num(p, "CommandID"));
			if (c == null) return st(2002);
			if (c.getInt("sent") == 0) c.put("sent", 1);
			else if (c.getInt("answered") == 0) answer(c);
			return st(0).put("isResponse", c.getInt("answered"));
		}
		case "GetCommandList":
			if (d == null || (list = page(all = of(cmds, d, false), p)).isEmpty()) return st(2002);
			for (JSONObject c : list) {
				boolean done = c.getInt("answered") == 1;
				String par = c.getString("param");
				arr.put(new JSONObject().put("commandName", c.getString("type") + (par.isEmpty() ? "" : " " + par))
						.put("sendDate", fmt(c.getLong("t"), tz)).put("responseDate", done ? fmt(c.getLong("rt"), tz) : "")
						.put("isSend", c.getInt("sent")).put("isResponse", c.getInt("answered"))
						.put("responseText", done ? c.getString("text") : ""));
			}
			return st(0).put("resSize", all.size()).put("commandArr", arr);
		case "GetWarnList":
			// A device the server does not know is a bad request (state 2001), not an empty list.
			if ((d = find(devices, num(p, "ID"))) == null) return st(2001);
			if ((list = page(all = of(warns, d, false), p)).isEmpty()) return st(2002);
			for (JSONObject w : list)
				arr.put(new JSONObject().put("id", w.getInt("id")).put("createDate", fmt(w.getLong("t"), tz))
						.put("deviceDate", fmt(w.getLong("dt"), tz)).put("name", d.getString("name"))
						.put("warn", w.getString("warn")));
			return st(0).put("resSize", all.size()).put("arr", arr);
		case "ClearExceptionMessageByID": {
			// ID is the user (TypeID 0, account login) or the device (TypeID 1); the warning must
			// belong to it.
			JSONObject w = find(warns, num(p, "ExceptionID"));
			u = find(users, num(p, "ID"));
			if (w == null || (num(p, "TypeID") == 0 ? u == null || !devicesOf(u).contains(find(devices, w.getInt("device")))
					: w.getInt("device") != num(p, "ID")))
				return st(2002);
			warns.remove(w);
			return st(0);
		}
		case "GetUserInfoWZZX": {
			if ((u = find(users, num(p, "UserID"))) == null) return st(2002);
			int today = 0;
			for (JSONObject x : list = devicesOf(u))
				if (day(x.getLong("t"), tz).equals(day(now(), tz))) today++;
			return st(0).put("name", u.getString("name")).put("loginName", u.getString("login"))
					.put("contact", u.getString("contact")).put("phone", u.getString("phone"))
					.put("email", u.getString("email")).put("address", u.getString("address"))
					.put("deviceCount", list.size()).put("todayDeviceCount", today);
		}
		case "GetDeviceDetail": {
			if (d == null) return st(2002);
			String model = String.valueOf(d.getInt("model"));
			r = st(0).put("sn", d.getString("sn")).put("name", d.getString("name"))
					.put("hireExpireTime", d.has("hireT") ? fmt(d.getLong("hireT"), tz) : "")
					.put("carNum", d.getString("carNum"))
					.put("type", seed.getJSONObject("types").optString(model, "Model " + model))
					.put("phone", d.getString("phone")).put("userName", d.getString("user"))
					.put("cellPhone", d.getString("cell"));
			if (d.has("sim")) r.put("iccid", d.getJSONObject("sim").getString("iccid"));
			if (d.has("desc")) r.put("desc", d.getString("desc"));
			return r;
		}
		case "UpdateDevice":
		case "UpdateDevice2": {
			if (d == null) return st(2002);
			String car = str(p, "CarNum").trim();
			for (JSONObject x : devices)
				if (x != d && !car.isEmpty() && x.getString("carNum").equalsIgnoreCase(car)) return st(2003);
			String[] fields = { "DeviceName", "name", "CarNum", "carNum", "PhoneNumbe", "phone", "CarUserName", "user",
					"CellPhone", "cell", "Desc", "desc" };
			for (int i = 0; i < fields.length; i += 2)
				if (p.containsKey(fields[i]) && (m.equals("UpdateDevice2") || i < 10)) // Desc: UpdateDevice2 only
					d.put(fields[i + 1], p.get(fields[i]).trim());
			return st(2005);
		}
		case "GetDeviceAnzhuangImg":
			if (d == null) return st(2002);
			r = st(0);
			for (int i = 1; i <= 4; i++) {
				String key = d.getInt("id") + "/" + i;
				// The version makes each upload a new URL, so an image cache shows the new picture.
				r.put("img" + i, images.containsKey(key) ? WWW + "/img/" + key + ".jpg?v=" + imageVersions.get(key) : "");
			}
			return r;
		case "GetVoiceList":
			if (d == null || (list = page(of(voices, d, false), p)).isEmpty()) return st(2002);
			return st(0).put("arr", voiceArray(list));
		case "GetVoiceNew":
			if (d == null) return st(2002);
			list = new ArrayList<>();
			for (JSONObject v : of(voices, d, true))
				if (v.getInt("id") > num(p, "VoiceId")) list.add(v);
			return list.isEmpty() ? st(2002) : st(0).put("arr", voiceArray(list));
		case "DelDeviceVoice":
			return voices.remove(find(voices, num(p, "VoiceID"))) ? "1" : "0";
		case "DelDeviceAllVoice":
			if (d == null) return "0";
			voices.removeAll(of(voices, d, true));
			return "1";
		case "GetDeviceSetInfo":
			return d == null ? st(2002) : st(0).put("VOX", d.optInt("vox", 0)).put("AMIC", d.optInt("amic", 0));
		default:
			return null;
		}
	}

	/**
	 * The stand-in device answers a command: a record command with a non-zero length (30 s when none
	 * is given) adds a voice of that length; VOX and AMIC set that setting to the parameter.
	 */
	private static void answer(JSONObject c) throws Exception {
		long t = now();
		String type = c.getString("type"), par = c.getString("param").trim();
		c.put("answered", 1).put("rt", t).put("text", type + " OK");
		JSONObject d = find(devices, c.getInt("device"));
		if (Arrays.asList("REC", "SREC", "HANDREC", "SLXKVOICE").contains(type)) {
			int len = par.isEmpty() ? 30 : toInt(par, 30);
			if (len > 0) addVoice(d, len, "0", t);
		} else if (type.equals("VOX") || type.equals("AMIC")) {
			d.put(type.toLowerCase(Locale.ROOT), toInt(par, 0));
		}
	}

	private static JSONArray voiceArray(List<JSONObject> list) throws Exception {
		JSONArray arr = new JSONArray();
		for (JSONObject v : list)
			arr.put(new JSONObject().put("VoiceId", String.valueOf(v.getInt("id")))
					.put("Path", WWW + "/voice/" + v.getInt("id") + ".wav").put("CreateTime", fmt(v.getLong("t"), lastTz))
					.put("Length", String.valueOf(v.getInt("len"))).put("Source", v.getString("src"))
					.put("Address", v.getString("addr")));
		return arr;
	}

	/** Upload.aspx?ID=<sn>&Img=<1-4>: the multipart part "pic" becomes that device's image. */
	private static Reply upload(Map<String, String> q, String contentType, byte[] body) throws Exception {
		JSONObject d = null;
		for (JSONObject x : devices)
			if (x.getString("sn").equals(q.get("ID"))) d = x;
		if (d == null) return new Reply(404, "Unknown device");
		int slot = toInt(q.get("Img"), 0);
		byte[] pic = contentType == null ? null : part(body, contentType, "pic");
		if (slot < 1 || slot > 4 || pic == null) return new Reply(400, "Bad request");
		String key = d.getInt("id") + "/" + slot;
		images.put(key, pic);
		imageVersions.put(key, ++uploads);
		return new Reply(200, "OK");
	}

	/** The bytes of the named part of a multipart/form-data body, or null. */
	private static byte[] part(byte[] body, String contentType, String name) {
		int b = contentType.indexOf("boundary=");
		if (b < 0) return null;
		String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
		byte[] delim = ("--" + boundary).getBytes(ISO_8859_1), next = ("\r\n--" + boundary).getBytes(ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(ISO_8859_1);
		for (int pos = indexOf(body, delim, 0); pos >= 0;) {
			int start = pos + delim.length, headEnd = indexOf(body, blank, start);
			if (headEnd < 0 || body[start] == '-')
				return null; // the closing delimiter, or no header end
			int end = indexOf(body, next, headEnd + 4);
			if (end < 0) return null;
			if (new String(body, start, headEnd - start, UTF_8).contains("name=\"" + name + "\""))
				return Arrays.copyOfRange(body, headEnd + 4, end);
			pos = end + 2;
		}
		return null;
	}

	private static int indexOf(byte[] a, byte[] x, int from) {
		outer: for (int i = from; i <= a.length - x.length; i++) {
			for (int j = 0; j < x.length; j++)
				if (a[i + j] != x[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** GET of an uploaded image as stored, or of a voice file. */
	private static Reply file(String path) throws Exception {
		if (path.startsWith("/img/") && path.endsWith(".jpg")) {
			byte[] b = images.get(path.substring(5, path.length() - 4));
			if (b != null) return new Reply(200, "image/jpeg", b);
		} else if (path.endsWith(".wav")) {
			JSONObject v = find(voices, toInt(path.substring(7, path.length() - 4), -1));
			if (v != null) return new Reply(200, "audio/wav", wav(v.getInt("len")));
		}
		return new Reply(404, "Not found");
	}

	/** A silent WAV file (8 kHz, mono, 16-bit PCM) of the given length. */
	private static byte[] wav(int seconds) {
		int data = seconds * 8000 * 2;
		ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(US_ASCII)).putInt(36 + data).put("WAVEfmt ".getBytes(US_ASCII)).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
				.putShort((short) 16).put("data".getBytes(US_ASCII)).putInt(data);
		return b.array();
	}

	// ---------------------------------------------------------------- the SIM service

	private static JSONObject simInfo(Map<String, String> p) throws Exception {
		JSONObject u = login(str(p, "loginName"), str(p, "password")), d = find(devices, num(p, "DeviceID"));
		JSONObject r = new JSONObject().put("msg", "OK");
		if (u == null) return r.put("code", 40001).put("msg", "Wrong login name or password");
		if (d == null || !devicesOf(u).contains(d))
			return r.put("code", 40002).put("msg", "No such device for this user");
		if (!d.has("sim"))
			return r.put("code", 40004).put("msg", "No SIM card is registered for this device");
		JSONObject data = new JSONObject(seed.getJSONObject("simDefaults").toString()), sim = d.getJSONObject("sim");
		for (Iterator<String> it = sim.keys(); it.hasNext();) {
			String k = it.next();
			data.put(k, sim.get(k));
		}
		if (!data.has("imei")) data.put("imei", d.getString("sn"));
		data.put("rFlow", Math.round((data.getDouble("tFlow") - data.getDouble("uFlow")) * 100) / 100.0);
		return r.put("code", 10000).put("data", data);
	}

	// ---------------------------------------------------------------- helpers

	private static String str(Map<String, String> p, String k) {
		String v = p.get(k);
		return v == null ? "" : v;
	}

	private static int num(Map<String, String> p, String k) {
		return toInt(p.get(k), -1);
	}

	private static int toInt(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	/** The TimeZones parameter: hours as text, e.g. "8" or "-3.5"; kept for the voice calls. */
	private static double tz(Map<String, String> p) {
		try {
			double h = Double.parseDouble(str(p, "TimeZones").trim());
			if (Math.abs(h) <= 18) lastTz = h;
		} catch (NumberFormatException e) {
			// none or unreadable: the last offset
		}
		return lastTz;
	}

	private static String fmt(long t, double tz) {
		return Instant.ofEpochMilli(t).atOffset(ZoneOffset.ofTotalSeconds((int) Math.round(tz * 3600))).format(FMT);
	}

	private static String day(long t, double tz) {
		return fmt(t, tz).substring(0, 10);
	}

	private static boolean offline(JSONObject d) throws Exception {
		return d.getString("status").startsWith("3");
	}

	/** The item with that id (a user, device, warning, voice or command), or null. */
	private static JSONObject find(List<JSONObject> list, int id) throws Exception {
		for (JSONObject x : list)
			if (x.getInt("id") == id) return x;
		return null;
	}

	private static JSONObject login(String name, String password) throws Exception {
		for (JSONObject u : users)
			if (u.getString("login").equals(name) && u.getString("pass").equals(password)) return u;
		return null;
	}

	private static List<JSONObject> devicesOf(JSONObject u) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		JSONArray ids = u.getJSONArray("devices");
		for (int i = 0; i < ids.length(); i++)
			if (find(devices, ids.getInt(i)) != null) list.add(find(devices, ids.getInt(i)));
		return list;
	}

	/** The items of one device by time, oldest or newest first. */
	private static List<JSONObject> of(List<JSONObject> all, JSONObject d, boolean oldestFirst) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject x : all)
			if (x.getInt("device") == d.getInt("id")) list.add(x);
		Comparator<JSONObject> c = Comparator.comparingLong(x -> x.optLong("t"));
		c = c.thenComparingInt(x -> x.optInt("id"));
		list.sort(oldestFirst ? c : c.reversed());
		return list;
	}

	/** Page PageNo (from 1) of PageCount items; all items when no page size is given. */
	private static List<JSONObject> page(List<JSONObject> all, Map<String, String> p) {
		int no = Math.max(1, toInt(p.get("PageNo"), 1)), size = toInt(p.get("PageCount"), 0);
		if (size <= 0) return all;
		long from = (long) (no - 1) * size;
		if (from >= all.size()) return new ArrayList<>();
		return new ArrayList<>(all.subList((int) from, (int) Math.min(all.size(), from + size)));
	}

	/** The nearest named place within 5 km: "Name (120 m)" or "Name (1.6 km)"; "" when none. */
	private static String address(double lat, double lng) throws Exception {
		JSONArray places = seed.getJSONArray("places");
		String best = "";
		double bestD = 5000;
		for (int i = 0; i < places.length(); i++) {
			JSONObject pl = places.getJSONObject(i);
			double la = Math.toRadians(pl.getDouble("lat")), lb = Math.toRadians(lat);
			double h = Math.pow(Math.sin((la - lb) / 2), 2) + Math.cos(la) * Math.cos(lb)
					* Math.pow(Math.sin(Math.toRadians(pl.getDouble("lng") - lng) / 2), 2);
			double dist = 6371000 * 2 * Math.asin(Math.sqrt(h)); // haversine, metres
			if (dist <= bestD) {
				bestD = dist;
				best = pl.getString("name");
			}
		}
		if (best.isEmpty()) return "";
		long m = Math.round(bestD);
		return best + " (" + (m < 1000 ? m + " m" : String.format(Locale.ROOT, "%.1f km", bestD / 1000)) + ")";
	}
}
