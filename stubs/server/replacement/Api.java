/*
 * Answers the email API's signed methods from the calling account's in-memory state instead of a
 * real mail service. call picks the handler by method name, and each handler reads its form fields
 * through get, which turns a missing field into an empty string. The handler then changes the
 * account's books, senders, blacklist or campaigns and returns a JSON string. Nothing is mailed:
 * campaigns only record one delivery per active recipient, and the statistics methods count those
 * deliveries.
 */
package replacement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import replacement.ApiServer.Account;
import replacement.ApiServer.Address;
import replacement.ApiServer.Book;
import replacement.ApiServer.Campaign;
import replacement.ApiServer.Delivery;
import replacement.ApiServer.Sender;

/**
 * The signed methods of the replacement email API (see ApiServer), each working on the calling
 * account's in-memory state. Scalars go out as JSON strings, as the app reads them.
 */
final class Api {

	private final ApiServer s;
	private final Account a;
	private final Map<String, String> f;

	private Api(ApiServer s, Account a, Map<String, String> f) {
		this.s = s;
		this.a = a;
		this.f = f;
	}

	/** The reply of one method, or null when the replacement has no such method. */
	static Object call(ApiServer s, Account a, String method, Map<String, String> form) throws Exception {
		Api api = new Api(s, a, form);
		switch (method) {
			case "addstat": a.stats.add(api.get("client")); return ApiServer.ok();
			case "editaccount": return api.editaccount();
			case "addAddressbook": return api.addAddressbook();
			case "delAddressbook": return a.books.remove(api.get("id")) == null ? ApiServer.error("No addressbook") : ApiServer.ok();
			case "editAddressbook": return api.editAddressbook();
			case "getAddressbook": return api.getAddressbook();
			case "getAddresses": return api.getAddresses();
			case "addAddresses": return api.addAddresses();
			case "delEmail": return api.delEmail();
			case "delEmailFromAllABooks": return api.delEmailFromAllABooks();
			case "editVariableValue": return api.editVariableValue();
			case "getEmailInfoFromABook": return api.getEmailInfoFromABook();
			case "getEmailSentInfo": return api.getEmailSentInfo();
			case "getEmailSentInfoByTasks": return api.getEmailSentInfoByTasks();
			case "addBlackList": a.blacklist.add(api.get("email")); return ApiServer.ok();
			case "delBlackList": a.blacklist.remove(api.get("email")); return ApiServer.ok();
			case "getTemplates": return api.getTemplates();
			case "getCampaignCost": return api.getCampaignCost();
			case "createCampaign": return api.createCampaign();
			case "getCampaigns": return api.getCampaigns();
			case "cancelCampaign": return api.cancelCampaign();
			case "getCampaignStats": return api.getCampaignStats();
			case "getCampaignStatsByCountries": return api.countByKey(true);
			case "getCampaignStatsByReferrals": return api.countByKey(false);
			case "getCampaignDeliveryStats": return api.getCampaignDeliveryStats();
			case "getCampaignStatByPeriod": return api.getCampaignStatByPeriod();
			case "getSenderInfo": return api.getSenderInfo();
			case "addSender": return api.addSender();
			case "getSenderActivateCode": return api.getSenderActivateCode();
			case "activateSender": return api.activateSender();
			case "delSender": return a.senders.remove(api.get("sender_email")) == null ? ApiServer.error("1204") : ApiServer.ok();
			default: return null;
		}
	}

	private String get(String field) {
		String v = f.get(field);
		return v == null ? "" : v;
	}

	private int number(String field, int fallback) {
		try {
			return Integer.parseInt(get(field));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	// ---------------- account ----------------

	private String editaccount() {
		if (!get("country").isEmpty()) a.country = get("country");
		if (!get("currency").isEmpty()) a.currency = get("currency");
		if (!get("name").isEmpty()) a.firstName = get("name");
		return ApiServer.ok();
	}

	// ---------------- address books ----------------

	private String addAddressbook() throws Exception {
		String name = get("name").trim();
		for (Book b : a.books.values()) {
			if (b.name.equals(name)) {
				return ApiServer.error("203");
			}
		}
		Book b = new Book();
		b.id = s.newId();
		b.name = name;
		b.created = ApiServer.now();
		// Books made in the same second get the next free second, so the list's newest-first order is fixed.
		for (long t = System.currentTimeMillis(); taken(b.created); ) {
			t += 1000;
			b.created = ApiServer.utc("yyyy-MM-dd HH:mm:ss").format(new Date(t));
		}
		a.books.put(b.id, b);
		return new JSONObject().put("result", new JSONObject().put("addressbook_id", b.id)).toString();
	}

	private boolean taken(String created) {
		for (Book b : a.books.values()) {
			if (b.created.equals(created)) return true;
		}
		return false;
	}

	private String editAddressbook() {
		Book b = a.books.get(get("id"));
		if (b == null) return ApiServer.error("No addressbook");
		b.name = get("new_name");
		return ApiServer.ok();
	}

	private boolean active(Address ad) {
		return ad.status.equals("1") && !a.blacklist.contains(ad.email);
	}

	private JSONObject book(Book b) throws Exception {
		int active = 0;
		TreeMap<String, String> names = new TreeMap<>(b.types);
		for (Address ad : b.addresses.values()) {
			if (active(ad)) active++;
			for (String n : ad.variables.keySet()) names.put(n, "");
		}
		return new JSONObject()
				.put("id", b.id)
				.put("name", b.name)
				.put("creationdate", b.created)
				.put("all_email_qty", Integer.toString(b.addresses.size()))
				.put("active_email_qty", Integer.toString(active))
				.put("inactive_email_qty", Integer.toString(b.addresses.size() - active))
				.put("variables", new JSONArray(names.keySet()));
	}

	private String getAddressbook() throws Exception {
		if (get("id").isEmpty()) {
			JSONObject all = new JSONObject();
			for (Book b : a.books.values()) all.put(b.id, book(b));
			return new JSONObject().put("result", all).toString();
		}
		Book b = a.books.get(get("id"));
		return b == null ? ApiServer.error("No addressbook") : new JSONObject().put("result", book(b)).toString();
	}

	private static Object variables(Map<String, String> vars) {
		return vars.isEmpty() ? new JSONArray() : new JSONObject(vars);
	}

	private String getAddresses() throws Exception {
		Book b = a.books.get(get("id"));
		if (b == null) return ApiServer.error("No addressbook");
		List<Address> found = new ArrayList<>();
		for (Address ad : b.addresses.values()) {
			String status = a.blacklist.contains(ad.email) ? "4" : ad.status;
			if ((get("status").isEmpty() || get("status").equals(status)) && ad.email.contains(get("email"))) found.add(ad);
		}
		JSONArray rows = new JSONArray();
		int start = number("start", 0);
		for (int i = start; i < found.size() && i < start + number("offset", found.size()); i++) {
			Address ad = found.get(i);
			rows.put(new JSONObject().put("email", ad.email)
					.put("status", a.blacklist.contains(ad.email) ? "4" : ad.status)
					.put("add_date", ad.added)
					.put("variables", variables(ad.variables)));
		}
		return new JSONObject().put("total", Integer.toString(found.size())).put("result", rows).toString();
	}

	private String addAddresses() {
		Book b = a.books.get(get("id_list[0]"));
		if (b == null) return ApiServer.error("No addressbook");
		for (int i = 0; f.containsKey("email[" + i + "]"); i++) {
			String email = get("email[" + i + "]").trim();
			if (email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") && !b.addresses.containsKey(email)) {
				Address ad = new Address();
				ad.email = email;
				ad.added = ApiServer.now();
				b.addresses.put(email, ad);
			}
		}
		return ApiServer.ok();
	}

	private String delEmail() {
		Book b = a.books.get(get("id"));
		return b == null || b.addresses.remove(get("email")) == null ? ApiServer.error("502") : ApiServer.ok();
	}

	private String delEmailFromAllABooks() {
		for (Book b : a.books.values()) b.addresses.remove(get("email"));
		return ApiServer.ok();
	}

	private Address address(String bookId) {
		Book b = a.books.get(bookId);
		return b == null ? null : b.addresses.get(get("email"));
	}

	private String editVariableValue() {
		Address ad = address(get("abook_id"));
		if (ad == null) return ApiServer.error("530");
		ad.variables.put(get("var_name"), get("var_value"));
		return ApiServer.ok();
	}

	private String getEmailInfoFromABook() throws Exception {
		Address ad = address(get("abook_id"));
		if (ad == null) return ApiServer.error("502");
		JSONObject types = new JSONObject();
		Book b = a.books.get(get("abook_id"));
		for (String n : ad.variables.keySet()) types.put(n, b.types.containsKey(n) ? b.types.get(n) : "string");
		return new JSONObject().put("add_date", ad.added)
				.put("status", ad.status)
				.put("variables_type", types)
				.put("variables", new JSONObject(ad.variables)).toString();
	}

	// ---------------- one subscriber across books and campaigns ----------------

	private String getEmailSentInfo() throws Exception {
		String email = get("email");
		JSONArray books = new JSONArray();
		String added = null;
		for (Book b : a.books.values()) {
			Address ad = b.addresses.get(email);
			if (ad != null) {
				books.put(new JSONObject().put("id", b.id).put("abook_name", b.name).put("variables", variables(ad.variables)));
				if (added == null || ad.added.compareTo(added) < 0) added = ad.added;
			}
		}
		if (added == null) return ApiServer.error("514");
		int sent = 0, open = 0, link = 0;
		for (Campaign c : a.campaigns) {
			for (Delivery d : c.deliveries) {
				if (d.email.equals(email) && d.status != 0) {
					sent++;
					if (d.openDate != null) open++;
					if (!d.clicks.isEmpty()) link++;
				}
			}
		}
		return new JSONObject().put("blacklist", a.blacklist.contains(email) ? "1" : "0")
				.put("statistics", new JSONObject().put("sent", "" + sent).put("open", "" + open).put("link", "" + link))
				.put("add_date", added)
				.put("adressbooks", books).toString();
	}

	private String getEmailSentInfoByTasks() throws Exception {
		JSONArray rows = new JSONArray();
		for (Campaign c : a.campaigns) {
			for (Delivery d : c.deliveries) {
				if (d.email.equals(get("email"))) {
					rows.put(new JSONObject().put("task_name", c.name).put("sent_status", "" + d.status).put("date", d.date));
				}
			}
		}
		return rows.toString();
	}

	// ---------------- templates and sending ----------------

	private String getTemplates() throws Exception {
		JSONArray rows = new JSONArray();
		String name = get("name").toLowerCase(Locale.ROOT);
		int start = number("start", 0), seen = 0;
		for (Map<String, String> t : s.templates) {
			if (!t.get("template_name").toLowerCase(Locale.ROOT).contains(name)) continue;
			if (seen++ < start || rows.length() >= number("offset", s.templates.size())) continue;
			String image = s.base() + "preview/" + t.get("id") + ".png";
			rows.put(new JSONObject().put("id", t.get("id"))
					.put("template_name", t.get("template_name"))
					.put("body", t.get("body"))
					.put("full_preview_path", image)
					.put("thumbnail_preview_path", image));
		}
		return rows.toString();
	}

	private List<Address> recipients(Book b) {
		List<Address> list = new ArrayList<>();
		for (Address ad : b.addresses.values()) {
			if (active(ad)) list.add(ad);
		}
		return list;
	}

	/** Letters beyond the tariff's are paid from the balance at this price each. */
	static final float LETTER_PRICE = 0.01f;

	private float overdraft(int letters) {
		return Math.max(0, letters - a.lettersLeft) * LETTER_PRICE;
	}

	private String getCampaignCost() throws Exception {
		Book b = a.books.get(get("abook_id"));
		if (b == null || recipients(b).isEmpty()) return ApiServer.error("708");
		int n = recipients(b).size();
		float cost = overdraft(n);
		String message = n + " letters: " + Math.min(n, a.lettersLeft) + " from the tariff"
				+ (cost > 0 ? ", " + ApiServer.money(cost) + " " + a.currency + " from the balance" : "");
		return new JSONObject().put("result", cost <= a.balance ? "1" : "0").put("message", message).toString();
	}

	private String createCampaign() throws Exception {
		Book b = a.books.get(get("list_id"));
		if (b == null || get("body").isEmpty() || get("subject").isEmpty()) return ApiServer.error("701");
		Sender sender = a.senders.get(get("sender_email"));
		if (sender == null || !sender.active) return ApiServer.error("704");
		List<Address> to = recipients(b);
		if (to.isEmpty()) return ApiServer.error("708");
		float cost = overdraft(to.size());
		if (cost > a.balance) return ApiServer.error("710");
		a.balance -= cost;
		a.lettersLeft = Math.max(0, a.lettersLeft - to.size());
		Campaign c = new Campaign();
		c.id = s.newId();
		c.publicId = s.hex(8);
		c.name = get("name");
		c.subject = get("subject");
		c.senderName = get("sender_name");
		c.senderEmail = get("sender_email");
		c.body = get("body");
		c.listId = b.id;
		c.listName = b.name;
		c.created = ApiServer.now();
		c.sendDate = get("send_date").isEmpty() ? c.created : get("send_date") + ":00";
		boolean planned = c.sendDate.compareTo(c.created) > 0;
		c.status = planned ? "2" : "3";
		// Nothing is mailed here, unlike the real service. Each active recipient only gets a
		// recorded delivery, with status 0 when the campaign is planned and 2 otherwise, and the
		// statistics methods count these deliveries.
		for (Address ad : to) {
			Delivery d = new Delivery();
			d.email = ad.email;
			d.status = planned ? 0 : 2;
			d.date = c.sendDate;
			d.variables = new JSONObject(ad.variables).toString();
			c.deliveries.add(d);
		}
		a.campaigns.add(c);
		return new JSONObject().put("id", c.id).toString();
	}

	// ---------------- campaigns and their statistics ----------------

	private Campaign campaign() {
		for (Campaign c : a.campaigns) {
			if (c.id.equals(get("id"))) return c;
		}
		return null;
	}

	private static boolean isError(int status) {
		for (int e : ApiServer.ERRORS) {
			if (e == status) return true;
		}
		return false;
	}

	private JSONObject statistics(Campaign c) throws Exception {
		int sent = 0, delivered = 0, open = 0, link = 0, unsubscribe = 0, error = 0, complaint = 0;
		for (Delivery d : c.deliveries) {
			if (d.status == 0) continue;
			sent++;
			if (isError(d.status)) error++; else delivered++;
			if (d.openDate != null) open++;
			if (!d.clicks.isEmpty()) link++;
			if (d.status == 5) unsubscribe++;
			if (d.status == 11) complaint++;
		}
		return new JSONObject().put("sent", "" + sent).put("delivered", "" + delivered).put("open", "" + open)
				.put("link", "" + link).put("unsubscribe", "" + unsubscribe).put("error", "" + error).put("complaint", "" + complaint);
	}

	private String getCampaigns() throws Exception {
		JSONArray rows = new JSONArray();
		String name = get("name").toLowerCase(Locale.ROOT);
		int start = number("start", 0), seen = 0;
		for (int i = a.campaigns.size() - 1; i >= 0; i--) {
			Campaign c = a.campaigns.get(i);
			if (!c.name.toLowerCase(Locale.ROOT).contains(name)) continue;
			if (seen++ < start || rows.length() >= number("offset", a.campaigns.size())) continue;
			rows.put(new JSONObject().put("id", c.id).put("public_id", c.publicId).put("name", c.name)
					.put("message", new JSONObject()
							.put("body", java.util.Base64.getEncoder().encodeToString(c.body.getBytes("UTF-8")))
							.put("sender_name", c.senderName).put("sender_email", c.senderEmail)
							.put("subject", c.subject).put("list_id", c.listId).put("list_name", c.listName))
					.put("statistics", statistics(c))
					.put("status", c.status)
					.put("count", "" + c.deliveries.size())
					.put("tariff_email_qty", "" + c.deliveries.size())
					.put("paid_email_qty", "0")
					.put("overdraft_price", "0")
					.put("ovedraft_currency", a.currency)
					.put("send_date", new JSONObject().put("date", c.sendDate))
					.put("date_created", new JSONObject().put("date", c.created)));
		}
		// The app reads "no more campaigns" (past the last page, or no match) only as 602.
		if (rows.length() == 0) return ApiServer.error("602");
		return new JSONObject().put("result", rows).toString();
	}

	/** Cancelled campaigns get status 5. */
	static final String CANCELLED = "5";

	private String cancelCampaign() {
		Campaign c = campaign();
		if (c == null) return ApiServer.error("751");
		if (!c.status.equals("1") && !c.status.equals("2") && !c.status.equals("22")) return ApiServer.error("750");
		c.status = CANCELLED;
		return ApiServer.ok();
	}

	private String getCampaignStats() throws Exception {
		Campaign c = campaign();
		if (c == null) return ApiServer.error("801");
		TreeMap<Integer, Integer> errors = new TreeMap<>();
		for (Delivery d : c.deliveries) {
			if (isError(d.status)) errors.put(d.status, errors.getOrDefault(d.status, 0) + 1);
		}
		JSONObject list = new JSONObject();
		for (Map.Entry<Integer, Integer> e : errors.entrySet()) list.put("" + e.getKey(), "" + e.getValue());
		return new JSONObject().put("result", new JSONObject().put("statistics", statistics(c).put("errors_list", list))).toString();
	}

	/** Opens per country, or clicks per link. */
	private String countByKey(boolean countries) throws Exception {
		Campaign c = campaign();
		if (c == null) return ApiServer.error("801");
		TreeMap<String, Integer> counts = new TreeMap<>();
		for (Delivery d : c.deliveries) {
			if (countries && d.openDate != null && !d.country.isEmpty()) counts.put(d.country, counts.getOrDefault(d.country, 0) + 1);
			if (!countries) for (String url : d.clicks) counts.put(url, counts.getOrDefault(url, 0) + 1);
		}
		JSONArray rows = new JSONArray();
		for (Map.Entry<String, Integer> e : counts.entrySet()) rows.put(new JSONArray().put(e.getKey()).put("" + e.getValue()));
		return new JSONObject().put("result", rows).toString();
	}

	private String getCampaignDeliveryStats() throws Exception {
		Campaign c = campaign();
		if (c == null) return ApiServer.error("801");
		List<Delivery> found = new ArrayList<>();
		for (Delivery d : c.deliveries) {
			boolean country = get("country").isEmpty() || (d.openDate != null && d.country.equals(get("country")));
			if (country && (get("status").isEmpty() || get("status").equals("" + d.status))) found.add(d);
		}
		if (found.isEmpty()) return ApiServer.error("803");
		JSONArray rows = new JSONArray();
		int start = number("start", 0);
		for (int i = start; i < found.size() && i < start + number("offset", found.size()); i++) {
			Delivery d = found.get(i);
			rows.put(new JSONObject().put("0", d.email).put("1", "" + d.status).put("2", d.date).put("variables", d.variables));
		}
		return new JSONObject().put("count", "" + found.size()).put("result", rows).toString();
	}

	private String getCampaignStatByPeriod() throws Exception {
		TreeMap<String, int[]> days = new TreeMap<>();
		long today = System.currentTimeMillis();
		// Today and the given number of days before it: the app sums 7 days, then 6 a point, up to index days.
		for (int i = 0; i <= number("days", 0); i++) {
			days.put(ApiServer.day(new Date(today - i * 86400000L)), new int[2]);
		}
		for (Campaign c : a.campaigns) {
			for (Delivery d : c.deliveries) {
				int[] sent = d.status == 0 ? null : days.get(d.date.substring(0, 10));
				if (sent != null) sent[0]++;
				int[] open = d.openDate == null ? null : days.get(d.openDate.substring(0, 10));
				if (open != null) open[1]++;
			}
		}
		JSONObject reply = new JSONObject();
		for (Map.Entry<String, int[]> e : days.entrySet()) {
			reply.put(e.getKey(), new JSONObject().put("sent", "" + e.getValue()[0]).put("open", "" + e.getValue()[1]));
		}
		return reply.toString();
	}

	// ---------------- senders ----------------

	private String getSenderInfo() throws Exception {
		if (a.senders.isEmpty()) return ApiServer.error("1901");
		JSONObject all = new JSONObject();
		for (Sender x : a.senders.values()) {
			all.put(x.email, new JSONObject().put("id", x.id).put("active", x.active ? "1" : "0").put("name", x.name));
		}
		return new JSONObject().put("result", all).toString();
	}

	/** At most this many senders per account. */
	static final int MAX_SENDERS = 10;

	private String addSender() {
		if (a.senders.containsKey(get("sender_email"))) return ApiServer.error("906");
		if (a.senders.size() >= MAX_SENDERS) return ApiServer.error("905");
		Sender x = new Sender();
		x.id = s.newId();
		x.name = get("sender_name");
		x.email = get("sender_email");
		a.senders.put(x.email, x);
		return ApiServer.ok();
	}

	private String getSenderActivateCode() {
		Sender x = a.senders.get(get("sender_email"));
		if (x == null) return ApiServer.error("1001");
		// The code is only printed to standard output, whereas the real service mails it to the
		// sender address for use in activateSender.
		x.code = s.hex(3);
		System.out.println("[replacement] activation code for sender " + x.email + ": " + x.code);
		return ApiServer.ok();
	}

	private String activateSender() {
		Sender x = a.senders.get(get("sender_email"));
		if (x == null || x.code == null || !x.code.equals(get("code"))) return ApiServer.error("1104");
		x.active = true;
		x.code = null;
		return ApiServer.ok();
	}
}
