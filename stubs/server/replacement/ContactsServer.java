/*
 * Serves Atom group and contact feeds over the JDK HTTP server on a loopback port, from groups and
 * contacts added in memory as string arrays tagged with their account. A request needs a Bearer
 * token that GoogleAuthUtil.accountForToken maps to an account, and a path
 * /m8/feeds/kind/user/full whose user is "default" or that account; otherwise it gets 401 or 404
 * in plain text. The first instance in a JVM installs an https URL handler that sends the feed
 * host over plain HTTP to the port in a system property, which each constructor sets and stop
 * clears.
 */
package replacement;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Replacement of Google's contacts feeds (https://www.google.com/m8/feeds/...), which
 * ImportGmailContactsActivity (the group feed) and GoogleContacts (the contact feed, all or one
 * group's) read with the gdata library; those feeds were switched off, so they can't be had. It runs
 * on the JDK's HTTP server on 127.0.0.1, a free port, and answers in the Atom form that gdata's
 * ContactGroupFeed and ContactFeed parse, from the groups and contacts a run or test adds. It
 * answers only requests carrying "Authorization: Bearer" with a token that the sign-in stand-in
 * (GoogleAuthUtil) issued, and gives each account only its own groups and contacts.
 * The app's feed URLs stay as they are: the first ContactsServer in a JVM installs a URL handler
 * for https that sends the feed host to the ContactsServer currently running.
 */
public class ContactsServer {

	/** The fixed host of the feed URLs in the app. */
	public static final String FEED_HOST = "www.google.com";
	/** System properties (shared by every class loader in the JVM): running server's port, handler installed. */
	private static final String PORT = "replacement.contacts.port", MAPPED = "replacement.contacts.mapped";

	private final HttpServer http;
	private final List<String[]> groups = new ArrayList<>(); // account, id, title
	private final List<String[]> contacts = new ArrayList<>(); // account, name, email, group ids...

	public ContactsServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::handle);
		http.start();
		mapFeedHost();
		System.setProperty(PORT, Integer.toString(http.getAddress().getPort()));
	}

	public void stop() {
		System.clearProperty(PORT);
		http.stop(0);
	}

	/** Adds a contact group to a Google account; gives the group's id (its Atom id). */
	public synchronized String addGroup(String account, String title) {
		String id = "http://www.google.com/m8/feeds/groups/" + encode(account) + "/base/" + (groups.size() + 1);
		groups.add(new String[] {account, id, title});
		return id;
	}

	/** Adds a contact (full name may be empty) to a Google account, as a member of the given groups. */
	public synchronized void addContact(String account, String fullName, String email, String... groupIds) {
		List<String> c = new ArrayList<>(Arrays.asList(account, fullName, email));
		c.addAll(Arrays.asList(groupIds));
		contacts.add(c.toArray(new String[0]));
	}

	// ---------------- HTTP ----------------

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String out;
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String account = auth == null || !auth.startsWith("Bearer ") ? null : GoogleAuthUtil.accountForToken(auth.substring(7));
		String[] path = ex.getRequestURI().getRawPath().split("/"); // "", m8, feeds, kind, user, full
		String user = path.length == 6 ? URLDecoder.decode(path[4], "UTF-8") : "";
		if (account == null) {
			code = 401;
			out = "Token invalid";
		} else if (path.length != 6 || !path[5].equals("full") || !(user.equals("default") || user.equals(account))) {
			// Only the "full" projection is served here, while the Google feeds also offered
			// "thin" and property projections; those paths get 404 from this server.
			code = 404;
			out = "No such feed";
		} else if (path[3].equals("groups")) {
			out = groupFeed(account);
		} else if (path[3].equals("contacts")) {
			// Only the "group" parameter is read, so every matching contact comes in one feed;
			// start-index and max-results, which the Google feed used for paging, are ignored
			// here.
			out = contactFeed(account, parameter(ex.getRequestURI().getRawQuery(), "group"));
		} else {
			code = 404;
			out = "No such feed";
		}
		byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", code == 200 ? "application/atom+xml; charset=UTF-8" : "text/plain");
		ex.getResponseHeaders().set("GData-Version", "2.0");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	/** A query parameter, decoded; the rest of the query after "name=" (group ids hold unencoded URLs). */
	private static String parameter(String query, String name) throws IOException {
		int at = query == null ? -1 : ("&" + query).indexOf("&" + name + "=");
		return at < 0 ? null : URLDecoder.decode(query.substring(at + name.length() + 1).split("&")[0], "UTF-8");
	}

	private synchronized String groupFeed(String account) throws IOException {
		StringBuilder x = feed(account, "group");
		for (String[] g : groups) {
			if (g[0].equals(account)) {
				x.append("<entry>").append(el("id", g[1])).append(el("updated", now())).append(kind("group"))
						.append("<title type='text'>").append(esc(g[2])).append("</title>")
						.append("<link rel='self' type='application/atom+xml' href='")
						.append(esc(g[1].replace("http:", "https:").replace("/base/", "/full/"))).append("'/></entry>");
			}
		}
		return x.append("</feed>").toString();
	}

	private synchronized String contactFeed(String account, String group) throws IOException {
		StringBuilder x = feed(account, "contact");
		int n = 0;
		for (String[] c : contacts) {
			n++;
			boolean member = group == null;
			for (int i = 3; i < c.length && !member; i++) {
				member = URLDecoder.decode(c[i], "UTF-8").equals(group);
			}
			if (!c[0].equals(account) || !member) {
				continue;
			}
			x.append("<entry>").append(el("id", "http://www.google.com/m8/feeds/contacts/" + encode(account) + "/base/" + n))
					.append(el("updated", now())).append(kind("contact"))
					.append("<title type='text'>").append(esc(c[1])).append("</title>");
			if (!c[1].isEmpty()) {
				x.append("<gd:name>").append(el("gd:fullName", c[1])).append("</gd:name>");
			}
			x.append("<gd:email rel='http://schemas.google.com/g/2005#other' primary='true' address='").append(esc(c[2])).append("'/>");
			for (int i = 3; i < c.length; i++) {
				x.append("<gContact:groupMembershipInfo deleted='false' href='").append(esc(c[i])).append("'/>");
			}
			x.append("</entry>");
		}
		return x.append("</feed>").toString();
	}

	private static StringBuilder feed(String account, String kind) {
		return new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>")
				.append("<feed xmlns='http://www.w3.org/2005/Atom' xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/'")
				.append(" xmlns:gContact='http://schemas.google.com/contact/2008' xmlns:gd='http://schemas.google.com/g/2005'>")
				.append(el("id", account)).append(el("updated", now())).append(kind(kind))
				.append("<title type='text'>").append(esc(account)).append("'s ").append(kind).append("s</title>");
	}

	private static String kind(String kind) {
		return "<category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/contact/2008#" + kind + "'/>";
	}

	private static String el(String name, String text) {
		return "<" + name + ">" + esc(text) + "</" + name + ">";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String now() {
		return ApiServer.utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date());
	}

	// ---------------- the feed host mapped to the running server ----------------

	/** Installs, once per JVM, the https handler that sends the feed host to the running server. */
	private static void mapFeedHost() {
		synchronized (System.class) {
			if (System.getProperty(MAPPED) == null) {
				URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new FeedHostHandler() : null);
				System.setProperty(MAPPED, "1");
			}
		}
	}

	/** https for the feed host only: the request goes over plain HTTP to the running ContactsServer. */
	private static class FeedHostHandler extends URLStreamHandler {
		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			if (!FEED_HOST.equalsIgnoreCase(u.getHost())) {
				throw new IOException("https is served here only for the contacts feed host, not " + u.getHost());
			}
			String port = System.getProperty(PORT);
			if (port == null) {
				throw new ConnectException("no contacts replacement is running");
			}
			return new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile()).openConnection();
		}

		@Override
		protected int getDefaultPort() {
			return 443;
		}
	}
}
