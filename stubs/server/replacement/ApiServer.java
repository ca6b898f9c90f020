/*
 * Serves the email API over the JDK HTTP server on a loopback port, with all state in memory; the
 * constructor loads templates and one account from the seed file. The two login calls decode a
 * Base64 JSON "params" field and check login and password. Every other call must carry an
 * account's public key and a "sum" equal to the hex MD5 of the sorted field values, with version,
 * action and key set, followed by the private key; accepted calls go to Api.call, and a null reply
 * becomes error 404. Replies always have HTTP status 200 and close the connection.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Replacement of the remote email API that Classes.Request talks to (the server at
 * Request.requesturlapiv3sendpulse), which can't be had here. It runs on the JDK's HTTP server,
 * bound to 127.0.0.1 on a free port, and keeps its state in memory. It answers POST base+method
 * with the form fields Request sends, checks "key" and "sum" of every signed call the way
 * Request.makeControlSum computes them, and replies {"error":"code"} or a non-empty success object.
 * The templates and the demo account come from seed.json beside this file.
 */
public class ApiServer {

	public static final String SEED = "stubs/server/replacement/seed.json";
	/** Delivery statuses that count as sending errors (the app's errors pie). */
	static final int[] ERRORS = {6, 7, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};

	private final HttpServer http;
	private final Random random = new Random();
	private int nextId = 100;
	final Map<String, Account> accounts = new LinkedHashMap<>();
	final List<Map<String, String>> templates = new ArrayList<>();
	private final Map<String, Integer> asked = new HashMap<>();

	public static class Account {
		public String login, password, id, kpub, kpriv, firstName, country, currency, tariffName, tariffEnd, confirmCode;
		public boolean confirmed, invited;
		public float balance;
		public int lettersLeft, lettersAll;
		public final List<String> stats = new ArrayList<>();
		final Map<String, Sender> senders = new LinkedHashMap<>();
		final Map<String, Book> books = new LinkedHashMap<>();
		final List<Campaign> campaigns = new ArrayList<>();
		final TreeSet<String> blacklist = new TreeSet<>();
	}

	static class Sender {
		String id, name, email, code;
		boolean active;
	}

	public static class Book {
		public String id, name, created;
		final Map<String, Address> addresses = new LinkedHashMap<>();
		final Map<String, String> types = new TreeMap<>();
	}

	static class Address {
		String email, status = "1", added;
		final Map<String, String> variables = new TreeMap<>();
	}

	public static class Campaign {
		public String id, publicId, name, subject, senderName, senderEmail, body, listId, listName, status, created, sendDate;
		final List<Delivery> deliveries = new ArrayList<>();
	}

	public static class Delivery {
		public String email, country = "", date, openDate, variables;
		public int status;
		public final List<String> clicks = new ArrayList<>();
	}

	public ApiServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::handle);
		http.start();
		try {
			JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
			JSONArray list = seed.getJSONArray("templates");
			for (int i = 0; i < list.length(); i++) {
				JSONObject t = list.getJSONObject(i);
				addTemplate(t.getString("name"), t.getString("body"), t.getString("color"));
			}
			JSONObject a = seed.getJSONObject("account");
			addAccount(a.getString("login"), a.getString("password"), a.getString("firstName"));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** The base URL to put in Request.requesturlapiv3sendpulse. */
	public String base() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	// ---------------- what a run or test sets up ----------------

	/** A confirmed account with a fixed key pair, a 2500-letter tariff and a balance of 10. */
	public synchronized Account addAccount(String login, String password, String firstName) {
		Account a = new Account();
		a.login = login;
		a.password = password;
		a.firstName = firstName;
		a.id = Integer.toString(nextId++);
		a.kpub = hex(16);
		a.kpriv = hex(16);
		a.country = "UA";
		a.currency = "USD";
		a.balance = 10;
		a.tariffName = "Standard 2500";
		a.tariffEnd = day(new Date(System.currentTimeMillis() + 30L * 86400000L));
		a.lettersAll = 2500;
		a.lettersLeft = 2500;
		a.confirmed = true;
		accounts.put(login, a);
		return a;
	}

	/** A template, with a preview image in the given colour (RRGGBB). */
	public synchronized void addTemplate(String name, String body, String color) {
		Map<String, String> m = new HashMap<>();
		m.put("id", Integer.toString(templates.size() + 1));
		m.put("template_name", name);
		m.put("body", body);
		m.put("color", color);
		templates.add(m);
	}

	public synchronized Account account(String login) {
		return accounts.get(login);
	}

	/** Confirms an account with the code getaccountconfirmcodebyemail made, as the mailed link would. */
	public synchronized boolean confirm(String login, String code) {
		Account a = accounts.get(login);
		if (a == null || a.confirmCode == null || !a.confirmCode.equals(code)) {
			return false;
		}
		a.confirmed = true;
		a.confirmCode = null;
		return true;
	}

	/** Gives an account a sender, activated or not, as addSender (and activateSender) would. */
	public synchronized void addSender(String login, String name, String email, boolean active) {
		Sender x = new Sender();
		x.id = newId();
		x.name = name;
		x.email = email;
		x.active = active;
		accounts.get(login).senders.put(email, x);
	}

	/**
	 * Runs one signed method as the account, with the form fields given as name, value pairs, as
	 * the app would call it; gives the reply.
	 */
	public synchronized String call(String login, String method, String... fields) throws Exception {
		Map<String, String> form = new HashMap<>();
		for (int i = 0; i + 1 < fields.length; i += 2) {
			form.put(fields[i], fields[i + 1]);
		}
		return String.valueOf(Api.call(this, accounts.get(login), method, form));
	}

	/** The delivery of a campaign to one address, where a run or test records what happened to it. */
	public synchronized Delivery delivery(String login, String campaignId, String email) {
		for (Campaign c : accounts.get(login).campaigns) {
			for (Delivery d : c.deliveries) {
				if (c.id.equals(campaignId) && d.email.equals(email)) {
					return d;
				}
			}
		}
		return null;
	}

	/** An address book of the account, where a test can set its creation date. */
	public synchronized Book book(String login, String id) {
		return accounts.get(login).books.get(id);
	}

	/** The activation code getSenderActivateCode last made for a sender, as the mail to it carries it; null if none. */
	public synchronized String senderCode(String login, String email) {
		Sender x = accounts.get(login).senders.get(email);
		return x == null ? null : x.code;
	}

	/** How many times the app has called the method. */
	public synchronized int asked(String method) {
		return asked.getOrDefault(method, 0);
	}

	// ---------------- HTTP ----------------

	private void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestURI().getPath().substring(1);
		byte[] out;
		String type = "application/json; charset=utf-8";
		try {
			if (method.startsWith("preview/")) {
				out = preview(method);
				type = "image/png";
			} else {
				Map<String, String> form = parseForm(readAll(ex.getRequestBody()));
				out = answer(method, form).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = "{\"error\":\"500\"}".getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		// One request a connection: the app's pooled client must not reuse one the server has dropped.
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0; ) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}

	static Map<String, String> parseForm(byte[] body) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
		return form;
	}

	/** Answers one API call: unsigned account calls first, then the signed ones. */
	synchronized String answer(String method, Map<String, String> form) throws Exception {
		asked.merge(method, 1, Integer::sum);
		if (method.equals("getaccount") || method.equals("getaccountconfirmcodebyemail")) {
			JSONObject params = new JSONObject(new String(Base64.getMimeDecoder().decode(form.get("params")), StandardCharsets.UTF_8));
			Account a = accounts.get(params.getString("login"));
			if (a == null || !a.password.equals(params.getString("password"))) {
				return error("105");
			}
			if (method.equals("getaccount")) {
				return getaccount(a);
			}
			if (a.confirmed) {
				return error("109");
			}
			a.confirmCode = hex(4);
			System.out.println("[replacement] confirm code for " + a.login + ": " + a.confirmCode);
			return ok();
		}
		Account a = null;
		for (Account each : accounts.values()) {
			if (each.kpub.equals(form.get("key"))) {
				a = each;
			}
		}
		if (a == null || !expectedSum(method, form, a.kpub, a.kpriv).equals(form.get("sum"))) {
			return error("401");
		}
		Object reply = Api.call(this, a, method, form);
		return reply == null ? error("404") : reply.toString();
	}

	private String getaccount(Account a) throws JSONException {
		if (a.invited) {
			return error("111");
		}
		if (!a.confirmed) {
			return error("106");
		}
		return new JSONObject()
				.put("id", a.id)
				.put("api_key_public", a.kpub)
				.put("api_key_private", a.kpriv)
				.put("firstName", a.firstName)
				.put("country", a.country)
				.put("currency", a.currency)
				.put("balance", money(a.balance))
				.put("tariff_name", a.tariffName)
				.put("tariff_end_date", a.tariffEnd)
				.put("emails_quantity_all", Integer.toString(a.lettersAll))
				.put("emails_quantity_left", Integer.toString(a.lettersLeft))
				.toString();
	}

	/** The control sum of Request.makeControlSum, rebuilt from the received form. */
	static String expectedSum(String method, Map<String, String> form, String kpub, String kpriv) throws Exception {
		TreeMap<String, String> params = new TreeMap<>(form);
		params.remove("sum");
		params.remove("userapp");
		params.put("version", "3.0");
		params.put("action", method);
		params.put("key", kpub);
		StringBuilder pre = new StringBuilder();
		boolean emailAdded = false;
		for (Map.Entry<String, String> e : params.entrySet()) {
			String k = e.getKey().toLowerCase(Locale.ROOT);
			if (method.equals("addAddresses") && (k.contains("email") || k.contains("id_list"))) {
				if (k.contains("email")) {
					if (emailAdded) {
						continue;
					}
					emailAdded = true;
				}
				pre.append("Array");
				continue;
			}
			pre.append(e.getValue());
		}
		pre.append(kpriv);
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(pre.toString().getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	// ---------------- small shared helpers ----------------

	static String error(String code) {
		return "{\"error\":\"" + code + "\"}";
	}

	static String ok() {
		return "{\"result\":\"1\"}";
	}

	synchronized String newId() {
		return Integer.toString(nextId++);
	}

	String hex(int bytes) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < bytes; i++) {
			s.append(String.format("%02x", random.nextInt(256)));
		}
		return s.toString();
	}

	static SimpleDateFormat utc(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	static String now() {
		return utc("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String day(Date d) {
		return utc("yyyy-MM-dd").format(d);
	}

	static String money(float f) {
		return String.format(Locale.US, "%.2f", f);
	}

	/** A solid 64x64 PNG in the template's colour: the template's preview image. */
	private byte[] preview(String path) throws IOException {
		int n = Integer.parseInt(path.replaceAll("\\D", ""));
		return Png.solid(64, 64, Integer.parseInt(templates.get(n - 1).get("color"), 16));
	}
}
