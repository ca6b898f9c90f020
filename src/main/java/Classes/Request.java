/*
 * Builds and sends form POST requests to a remote email-campaign API and returns the parsed JSON
 * reply. Most API methods put their non-empty arguments into a map and pass it to makeControlSum.
 * That method hashes the sorted values together with the account keys held in the static fields
 * kpub and kpriv. The caller then adds the sum and the public key and hands the map to PostData or
 * PostDataArray. Those two build a new HTTP client from getNewHttpClient, post the fields to the
 * base URL plus the API method name, read the whole body and parse it as a JSON object or array.
 * The signed methods read the keys the constructor stored, so a Request must be built first;
 * getaccount and getaccountconfirmcodebyemail send Base64-encoded JSON and no sum.
 */
package Classes;

import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeSet;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only addstat is an instance method; every other API call is static and works from the shared
 * static keys.
 */
public class Request {
	/**
	 * Base URL for requests: PostData and PostDataArray append the API method name straight after
	 * it, so it must end with a slash.
	 */
	public static String requesturlapiv3sendpulse = "https://login.brivotix.com/api/email/3.0/";

	static Utils utils = new Utils();
	/**
	 * The keys are static, so every instance and static method shares them, and each constructor
	 * call replaces them with the latest account's values.
	 */
	static String kpub = "";
	static String kpriv = "";

	public SQLiteDatabase database;
	public static final String DB_NAME = "Sendpulsedb.sqlite";
	final String LOG_TAG = "Request";
	JsonHelper jsonhelper = new JsonHelper();

	/**
	 * Account settings passed in by the caller; only the kpublic and kprivate entries are read.
	 */
	Map<String, String> account = new HashMap<String, String>();

	/**
	 * Copies the account's kpublic and kprivate entries into the static key fields. A missing
	 * entry makes Map.get return null, and String.concat then throws NullPointerException when
	 * makeControlSum reaches that key.
	 */
	public Request(Map<String, String> uaccount) {
		this.account = uaccount;
		kpub = account.get("kpublic");
		kpriv = account.get("kprivate");

	}

	// --------------ADDITIONAL-------------------------
	/**
	 * Add statistic for mobile application
	 * 
	 * @param client
	 *            - android / iphone / other
	 */
	public void addstat(String client) throws ClientProtocolException, JSONException, IOException {

		// Unlike the other calls this is an instance method and discards the reply; the hashed
		// fields are client plus the version, action and key fields that makeControlSum adds
		// itself.
		String method = "addstat";
		Map<String, String> items = new HashMap<String, String>();

		items.put("client", client);
		// The sum is computed before sum and key are added, so neither is hashed as an item; key
		// still enters the hash through makeControlSum's own fields.
		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		// An empty URL argument makes PostData fall back to the default base URL.
		PostData(method, items, "");
	}

	/**
	 * Get confirm code for registration
	 * 
	 * @param login
	 * @param password
	 * @return JSONObject
	 */

	public static JSONObject getaccountconfirmcodebyemail(String login, String password) throws ClientProtocolException, JSONException,
			IOException {

		// Unsigned call: login and password go into a JSON object that is Base64-encoded and sent
		// as the single form field params. It never reads kpub or kpriv.
		String method = "getaccountconfirmcodebyemail";
		Map<String, String> items = new HashMap<String, String>();
		Map<String, String> params = new HashMap<String, String>();

		params.put("login", login);
		params.put("password", password);

		JSONObject jo = new JSONObject(params);
		String jsonString = jo.toString();

		// Base64.DEFAULT wraps long output with line breaks and ends it with one; those characters
		// are sent as part of the params value.
		String encoded = Base64.encodeToString(jsonString.getBytes(), Base64.DEFAULT);

		items.put("params", encoded);

		return PostData(method, items, "");
	}

	/**
	 * Get user account by login and password
	 * 
	 * @return JSONObject
	 */
	public static JSONObject getaccount(String login, String password) throws ClientProtocolException, JSONException, IOException {

		String method = "getaccount";
		Map<String, String> items = new HashMap<String, String>();
		Map<String, String> params = new HashMap<String, String>();

		params.put("login", login);
		params.put("password", password);

		// The default locale's language code, such as "en", is sent along with the credentials
		// inside the encoded JSON.
		String lang = Locale.getDefault().getLanguage();
		params.put("lang", lang);

		JSONObject jo = new JSONObject(params);
		String jsonString = jo.toString();

		String encoded = Base64.encodeToString(jsonString.getBytes(), Base64.DEFAULT);

		items.put("params", encoded);

		// Passing the base URL explicitly has the same effect as the empty string the other calls
		// pass.
		return PostData(method, items, requesturlapiv3sendpulse);
	}

	/**
	 * Get user balance
	 * 
	 * @return JSONObject
	 */
	public static JSONObject getUserBalance(String currency) throws ClientProtocolException, JSONException, IOException {

		String method = "getUserBalance";
		Map<String, String> items = new HashMap<String, String>();

		// Currency is put even when empty, unlike the optional fields elsewhere, so it is always
		// both sent and hashed.
		items.put("currency", currency);

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	/**
	 * Edit user account
	 * 
	 * @return JSONObject
	 */
	public static JSONObject editaccount(String country, String currency, String name) throws ClientProtocolException, JSONException,
			IOException {

		String method = "editaccount";
		Map<String, String> items = new HashMap<String, String>();

		// Each field is sent only when non-empty, so an empty argument leaves it out of both the
		// form and the control sum. A null argument throws NullPointerException at length().
		if (currency.length() > 0) {
			items.put("currency", currency);
		}
		if (country.length() > 0) {
			items.put("country", country);
		}
		if (name.length() > 0) {
			items.put("name", name);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	/**
	 * Method add's new address book
	 * 
	 * @param name
	 * 
	 * @return JSONObject
	 */
	public static JSONObject addAddressbook(String name) throws ClientProtocolException, JSONException, IOException {

		String method = "addAddressbook";
		Map<String, String> items = new HashMap<String, String>();

		// With an empty name nothing but the fixed fields is hashed and sent.
		if (name.length() > 0) {
			items.put("name", name);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	/**
	 * Delete address book
	 * 
	 * @param id
	 *            book
	 * @return JSONObject
	 */
	public static JSONObject delAddressbook(String id) throws ClientProtocolException, JSONException, IOException {

		String method = "delAddressbook";
		Map<String, String> items = new HashMap<String, String>();

		if (id.length() > 0) {
			items.put("id", id);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	/**
	 * Edit address book (only name can be edited)
	 * 
	 * @param id
	 *            book
	 * @param name
	 * @return JSONObject
	 */
	public static JSONObject editAddressbook(String id, String name) throws ClientProtocolException, JSONException, IOException {

		String method = "editAddressbook";
		Map<String, String> items = new HashMap<String, String>();

		if (id.length() > 0) {
			items.put("id", id);
		}
		if (name.length() > 0) {
			// The new name goes under the key new_name, and that key, not name, decides its place
			// in the sorted sum.
			items.put("new_name", name);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	/**
	 * Return address book
	 * 
	 * @param id
	 *            book
	 * @return JSONObject
	 */
	public static JSONObject getAddressbook(String id) throws ClientProtocolException, JSONException, IOException {

		String method = "getAddressbook";
		Map<String, String> items = new HashMap<String, String>();

		if (id.length() > 0) {
			items.put("id", id);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	/**
	 * Return addresses of address book
	 * 
	 * @param id
	 *            book
	 * @param start
	 *            - position to start listing addresses from
	 * @param offset
	 *            - limit of addresses to return
	 * @param status
	 *            - one or several statuses listed in one string
	 * @param email
	 *            - search param by email
	 * @return JSONObject
	 */
	public static JSONObject getAddresses(String id, String start, String offset, String status, String email) throws ClientProtocolException,
			JSONException, IOException {

		String method = "getAddresses";
		Map<String, String> items = new HashMap<String, String>();

		// start and offset are passed through as strings; this class does no numeric checks.
		if (id.length() > 0) {
			items.put("id", id);
		}
		if (start.length() > 0) {
			items.put("start", start);
		}
		if (offset.length() > 0) {
			items.put("offset", offset);
		}
		if (status.length() > 0) {
			items.put("status", status);
		}
		// Logs the items and the raw email at debug level before email is added and before
		// signing.
		Log.d("LOG", "items " + items + " email " + email);

		// Of all the arguments only email is null-checked, so a null email is left out instead of
		// throwing.
		if (email != null) {
			if (email.length() > 0) {
				items.put("email", email);
			}
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	/**
	 * Add's emails in chosen address book
	 * 
	 * @param id_list
	 *            id of chosen address book
	 * @param emails
	 *            - ArrayList with emails
	 * @return JSONObject
	 */
	public static JSONObject addAddresses(String id_list, ArrayList<String> emails, String v) throws ClientProtocolException, JSONException, IOException {

		String method = "addAddresses";
		Map<String, String> items = new HashMap<String, String>();

		// The form uses indexed keys id_list[0] and email[0], email[1] and so on. makeControlSum
		// recognises these for this method and hashes the word Array in place of their values.
		if (id_list.length() > 0) {
			items.put("id_list[0]", id_list);
		}
		if (emails.size() > 0) {

			// Indices follow list order, and duplicate addresses in the list are sent as separate
			// entries. An empty list adds no email keys, so the emails add no Array to the sum.
			for (int i = 0; i < emails.size(); i++) {
				String email = emails.get(i);

				items.put("email[" + i + "]", email);
			}
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	/**
	 * @param id
	 * @param description
	 * @return JSONObject
	 */
	public static JSONObject activateEmails(String id, String description) throws ClientProtocolException, JSONException, IOException {

		String method = "activateEmails";
		Map<String, String> items = new HashMap<String, String>();

		if (id.length() > 0) {
			items.put("id", id);
		}
		if (description.length() > 0) {
			items.put("description", description);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	/**
	 * @param id
	 * @param email
	 * @return JSONObject
	 */
	public static JSONObject changeEmailStatus(String id, String email) throws ClientProtocolException, JSONException, IOException {

		String method = "changeEmailStatus";
		Map<String, String> items = new HashMap<String, String>();

		// id and email are each optional here; the server receives only the non-empty ones.
		if (id.length() > 0) {
			items.put("id", id);
		}
		if (email.length() > 0) {
			items.put("email", email);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	/**
	 * @param id
	 * @param email
	 * @return JSONObject
	 */
	public static JSONObject delEmail(String id, String email) throws ClientProtocolException, JSONException, IOException {

		String method = "delEmail";
		Map<String, String> items = new HashMap<String, String>();

		if (id.length() > 0) {
			items.put("id", id);
		}
		if (email.length() > 0) {
			items.put("email", email);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	/**
	 * @param email
	 * @return JSONObject
	 */
	public static JSONObject delEmailFromAllABooks(String email) throws ClientProtocolException, JSONException, IOException {

		String method = "delEmailFromAllABooks";
		Map<String, String> items = new HashMap<String, String>();

		if (email.length() > 0) {
			items.put("email", email);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	/**
	 * @param abook_id
	 * @param email
	 * @param var_name
	 * @param var_value
	 * @return JSONObject
	 */
	public static JSONObject editVariableValue(String abook_id, String email, String var_name, String var_value) throws ClientProtocolException,
			JSONException, IOException {

		String method = "editVariableValue";
		Map<String, String> items = new HashMap<String, String>();

		// An empty var_value is dropped like the other fields, so this method never sends an empty
		// value.
		if (abook_id.length() > 0) {
			items.put("abook_id", abook_id);
		}
		if (email.length() > 0) {
			items.put("email", email);
		}
		if (var_name.length() > 0) {
			items.put("var_name", var_name);
		}
		if (var_value.length() > 0) {
			items.put("var_value", var_value);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	/**
	 * Create new email campaign.
	 * 
	 * @param name
	 *            of campaign
	 * @param sender
	 *            sender_name
	 * @param sender_email
	 *            email which is specified as from email
	 * @param subject
	 *            of the email
	 * @param body
	 *            html of the message
	 * @param list_id
	 *            id of address book
	 * @param send_date
	 *            The day when we should start campaign sending
	 * @param labels
	 *            labels of the campaign
	 * @return JSONObject
	 */
	public static JSONObject createCampaign(String name, String sender, String sender_email, String subject, String body, String list_id,
			String send_date, String labels) throws ClientProtocolException, JSONException, IOException {

		String method = "createCampaign";
		Map<String, String> items = new HashMap<String, String>();

		if (name.length() > 0) {
			items.put("name", name);
		}
		if (sender.length() > 0) {
			// The sender argument is sent under the key sender_name, which is also the name used
			// for sorting in the sum.
			items.put("sender_name", sender);
		}
		if (sender_email.length() > 0) {
			items.put("sender_email", sender_email);
		}
		if (subject.length() > 0) {
			items.put("subject", subject);
		}
		// The body is the campaign HTML, so a large body makes both the hashed string and the form
		// entity large.
		if (body.length() > 0) {
			items.put("body", body);
		}
		if (list_id.length() > 0) {
			items.put("list_id", list_id);
		}
		if (send_date.length() > 0) {
			items.put("send_date", send_date);
		}
		if (labels.length() > 0) {
			items.put("labels", labels);
		}
		// appsource is fixed and put before the sum is made, so it is signed. userapp, which
		// PostData adds later, is not.
		items.put("appsource", "androidapp");

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		if (body.length() > 0) {
			items.put("body", body);
		}

		return PostData(method, items, "");
	}

	public static JSONObject getCampaign(String start, String offset, String name) throws ClientProtocolException, JSONException, IOException {

		// The API action is getCampaigns, plural, although the Java method is getCampaign; the
		// action string is what goes into both the URL and the signature.
		String method = "getCampaigns";
		Map<String, String> items = new HashMap<String, String>();

		if (start.length() > 0) {
			items.put("start", start);
		}
		if (offset.length() > 0) {
			items.put("offset", offset);
		}
		if (name.length() > 0) {
			items.put("name", name);
		}
		// The fixed order value 1 is always sent and hashed.
		items.put("order", "1");

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	/**
	 * Same pattern as getCampaign but without an order field, and the reply is a JSON array.
	 */
	public static JSONArray getTemplates(String start, String offset, String name) throws ClientProtocolException, JSONException, IOException {

		String method = "getTemplates";
		Map<String, String> items = new HashMap<String, String>();

		if (start.length() > 0) {
			items.put("start", start);
		}
		if (offset.length() > 0) {
			items.put("offset", offset);
		}
		if (name.length() > 0) {
			items.put("name", name);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		// PostDataArray parses the body as a JSON array and takes no URL argument.
		return PostDataArray(method, items);
	}

	public static JSONObject getCampaignCost(String abook_id) throws ClientProtocolException, JSONException, IOException {

		String method = "getCampaignCost";
		Map<String, String> items = new HashMap<String, String>();

		if (abook_id.length() > 0) {
			items.put("abook_id", abook_id);
		}

		// The language code is hashed like any other item because it is put before the sum is
		// made.
		String lang = Locale.getDefault().getLanguage();
		items.put("lang", lang);

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	public static JSONObject cancelCampaign(String task_id) throws ClientProtocolException, JSONException, IOException {

		String method = "cancelCampaign";
		Map<String, String> items = new HashMap<String, String>();

		if (task_id.length() > 0) {
			// The task id travels under the plain key id, as in the other campaign calls below.
			items.put("id", task_id);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	public static JSONObject getCampaignStats(String task_id) throws ClientProtocolException, JSONException, IOException {

		String method = "getCampaignStats";
		Map<String, String> items = new HashMap<String, String>();

		if (task_id.length() > 0) {
			items.put("id", task_id);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	public static JSONObject getCampaignStatsByCountries(String task_id) throws ClientProtocolException, JSONException, IOException {

		String method = "getCampaignStatsByCountries";
		Map<String, String> items = new HashMap<String, String>();

		if (task_id.length() > 0) {
			items.put("id", task_id);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	public static JSONObject getCampaignStatsByReferrals(String task_id) throws ClientProtocolException, JSONException, IOException {

		String method = "getCampaignStatsByReferrals";
		Map<String, String> items = new HashMap<String, String>();

		if (task_id.length() > 0) {
			items.put("id", task_id);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	public static JSONObject getEmailSentInfo(String email) throws ClientProtocolException, JSONException, IOException {

		String method = "getEmailSentInfo";
		Map<String, String> items = new HashMap<String, String>();

		if (email.length() > 0) {
			items.put("email", email);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	/**
	 * Get sent information for the email
	 * 
	 * @param email
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public static JSONArray getEmailSentInfoByTasks(String email) throws ClientProtocolException, JSONException, IOException {

		String method = "getEmailSentInfoByTasks";
		Map<String, String> items = new HashMap<String, String>();

		if (email.length() > 0) {
			items.put("email", email);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostDataArray(method, items);
	}

	/**
	 * 
	 * @param cid
	 * @param status
	 *            "-1" means any status
	 * @param country
	 * @param start
	 * @param offset
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public static JSONObject getCampaignDeliveryStats(String cid, String status, String country, String start, String offset)
			throws ClientProtocolException, JSONException, IOException {

		String method = "getCampaignDeliveryStats";
		Map<String, String> items = new HashMap<String, String>();
		// The sentinel "-1" is turned into an empty string so the length check below omits status.
		// For example, "-1" sends no status field, while any other non-empty value is sent as
		// given.
		if (status.equals("-1")) {
			status = "";
		}

		// The campaign id is sent under the key id, not cid.
		if (cid.length() > 0) {
			items.put("id", cid);
		}
		if (country.length() > 0) {
			items.put("country", country);
		}
		if (status.length() > 0) {
			items.put("status", status);
		}
		if (start.length() > 0) {
			items.put("start", start);
		}
		if (offset.length() > 0) {
			items.put("offset", offset);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	public static JSONObject getSender(String start, String offset) throws ClientProtocolException, JSONException, IOException {
		/*
		 * getSender Getting senders' account list : start - position to start listing from, offset - limit of entries to return
		 */
		String method = "getSender";
		Map<String, String> items = new HashMap<String, String>();

		if (start.length() > 0) {
			items.put("start", start);
		}
		if (offset.length() > 0) {
			items.put("offset", offset);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	public static JSONObject getCampaignStatByPeriod(String days) throws ClientProtocolException, JSONException, IOException {
		/*
		 * getCampaignStatByPeriod Getting campaign statistics : days - period in days
		 */
		String method = "getCampaignStatByPeriod";
		Map<String, String> items = new HashMap<String, String>();

		// days is put unconditionally, so an empty string is still sent and hashed.
		items.put("days", days);

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	public static JSONObject getSenderInfo(String start, String offset) throws ClientProtocolException, JSONException, IOException {
		/*
		 * getSenderInfo Getting information about the senders account list: start - position to start listing from, offset - limit of entries to return
		 */
		String method = "getSenderInfo";
		Map<String, String> items = new HashMap<String, String>();

		if (start.length() > 0) {
			items.put("start", start);
		}
		if (offset.length() > 0) {
			items.put("offset", offset);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	public static JSONObject addSender(String sender_name, String sender_email) throws ClientProtocolException, JSONException, IOException {
		/*
		 * 
		 * addSender Adding senders account mail : sender_name - Parameter which is added to get name sender_email - Parameter using which you can apply
		 * to email sender
		 */
		String method = "addSender";
		Map<String, String> items = new HashMap<String, String>();

		if (sender_name.length() > 0) {
			items.put("sender_name", sender_name);
		}

		if (sender_email.length() > 0) {
			items.put("sender_email", sender_email);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	public static JSONObject getSenderActivateCode(String sender_email) throws ClientProtocolException, JSONException, IOException {
		/*
		 * 
		 * getSenderActivateCode Getting activation code : sender_email - Parameter which defines the mail you what you want to add.
		 */
		String method = "getSenderActivateCode";
		Map<String, String> items = new HashMap<String, String>();

		if (sender_email.length() > 0) {
			items.put("sender_email", sender_email);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	public static JSONObject activateSender(String code, String sender_email) throws ClientProtocolException, JSONException, IOException {
		/*
		 * 
		 * activateSender Active subscriber sender : code - subscriber sender activating code, sender_email - subscriber mail which is added to subscriber senders
		 */
		String method = "activateSender";
		Map<String, String> items = new HashMap<String, String>();

		// Both the activation code and the sender address are optional here; with both empty only
		// the fixed fields are signed.
		if (code.length() > 0) {
			items.put("code", code);
		}
		if (sender_email.length() > 0) {
			items.put("sender_email", sender_email);
		}
		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	public static JSONObject delSender(String sender_email) throws ClientProtocolException, JSONException, IOException {
		/*
		 * 
		 * delSender Removing email from the senders list : sender_email - email of the sender which should be removed
		 */
		String method = "delSender";
		Map<String, String> items = new HashMap<String, String>();

		if (sender_email.length() > 0) {
			items.put("sender_email", sender_email);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	public static JSONObject getBlackList(String start, String offset) throws ClientProtocolException, JSONException, IOException {
		/*
		 * getBlackList Getting restricted email list: start - position to start listing from, offset - limit of entries to return
		 */
		String method = "getBlackList";
		Map<String, String> items = new HashMap<String, String>();

		if (start.length() > 0) {
			items.put("start", start);
		}
		if (offset.length() > 0) {
			items.put("offset", offset);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	public static JSONObject addBlackList(String email) throws ClientProtocolException, JSONException, IOException {
		/*
		 * 
		 * addBlackList Adding mail to the restricted list: email - Email which we need to add to the restricted list
		 */
		String method = "addBlackList";
		Map<String, String> items = new HashMap<String, String>();

		if (email.length() > 0) {
			items.put("email", email);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	public static JSONObject delBlackList(String email) throws ClientProtocolException, JSONException, IOException {
		/*
		 * 
		 * delBlackList Deleting email from restricted list : email - Email which is added to the restricted list.
		 */
		String method = "delBlackList";
		Map<String, String> items = new HashMap<String, String>();

		if (email.length() > 0) {
			items.put("email", email);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	public static JSONObject getEmailInfoFromABook(String email, String abook_id) throws ClientProtocolException, JSONException, IOException {
		/*
		 * 
		 * getEmailInfoFromABook Getting information about email from the address book getEmailInfoFromABook : email - Email. abook_id - Address book ID.
		 */
		String method = "getEmailInfoFromABook";
		Map<String, String> items = new HashMap<String, String>();

		if (email.length() > 0) {
			items.put("email", email);
		}
		if (abook_id.length() > 0) {
			items.put("abook_id", abook_id);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	public static JSONObject addGoogleAppApiKey(String google_api_key) throws ClientProtocolException, JSONException, IOException {
		/*
		 * 
		 * addGoogleAppApiKey Add Google API Key : google_api_key - Google API Key.
		 */
		String method = "addGoogleAppApiKey";
		Map<String, String> items = new HashMap<String, String>();

		// The key is sent as an ordinary form value and is also part of the hashed string.
		if (google_api_key.length() > 0) {
			items.put("google_api_key", google_api_key);
		}

		String sum = makeControlSum(items, method);
		items.put("sum", sum);
		items.put("key", kpub);

		return PostData(method, items, "");
	}

	// -----------------------------------------------

	/**
	 * Make a control sum for a request
	 * 
	 * @param items
	 *            Array parameters
	 * @param method
	 *            Method name
	 * 
	 * @return control sum
	 */
	private static String makeControlSum(Map<String, String> items, String method) {

		// Starts from the fixed fields version 3.0, action and the public key, then copies the
		// items over them, so an item named version, action or key replaces the fixed value.
		Map<String, String> params = new HashMap<String, String>();
		params.put("version", "3.0");
		params.put("action", method);
		params.put("key", kpub);

		Iterator<Entry<String, String>> it = items.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<String, String> pairs = it.next();
			String value = pairs.getValue();
			String key = pairs.getKey();
			params.put(key, value);
		}

		StringBuilder hexString = new StringBuilder();
		// TreeSet sorts the keys in natural String order, so the sum does not depend on HashMap
		// order. For getSender with start and offset, the keys run action, key, offset, start,
		// version, giving getSender, then kpub, offset, start, "3.0" and kpriv joined.
		TreeSet<String> keys = new TreeSet<String>(params.keySet());

		String sumValue = new String();
		Iterator<String> it2 = keys.iterator();

		// Ensures that all email[i] keys together add the word Array only once.
		boolean emailadded = false;

		while (it2.hasNext()) {

			String key = it2.next();
			String value = params.get(key);

			// array parameters of addAddresses are summed as the word "Array", emails only once
			if (method.equals("addAddresses")) {

				// Trace for addAddresses with two emails and a list id: the sorted keys action,
				// email[0], email[1], id_list[0], key, version give the method name, Array,
				// nothing for email[1], Array, kpub and "3.0".
				if (key.toLowerCase().contains("email") || key.toLowerCase().contains("id_list")) {

					if (key.toLowerCase().contains("email") && emailadded) {
						continue;
					}

					if (key.toLowerCase().contains("email")) {
						emailadded = true;
					}
					sumValue = sumValue.concat("Array");
					continue;
				}
			}

			// Values are joined with no separator, and the key names themselves are never hashed.
			sumValue = sumValue.concat(value);
		}

		// The private key is appended after every value, so the sum depends on it without the key
		// being sent.
		sumValue = sumValue.concat(kpriv);

		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII values are hashed in that
			// encoding.
			byte[] thedigest = md.digest(sumValue.getBytes());

			for (int i = 0; i < thedigest.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) keeps the last two, so a
				// byte 0x0a becomes 266, then "10a", then "0a". The result is 32 lowercase hex
				// characters.
				hexString.append(Integer.toString((thedigest[i] & 0xff) + 0x100, 16).substring(1));
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			return e.toString();

		}
	}

	/**
	 * --------------------SYSTEM FUNCTIONS------------------------
	 */
	/**
	 * General post requests with form parameters and returning JSONObject
	 * 
	 * @param method
	 *            Method name
	 * @param items
	 *            Array items
	 * @return JSONObject
	 */
	private static JSONObject PostData(String method, Map<String, String> items, String apiurl) throws JSONException, ClientProtocolException, IOException {

		// This verifier is installed as the process-wide default for HttpsURLConnection; the
		// HttpClient built below sets its own verifier in getNewHttpClient.
		HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		HttpClient httpClient = getNewHttpClient();
		// Waits up to 10 seconds for a pooled connection and 50 seconds each to connect and to
		// read from the socket.
		ConnManagerParams.setTimeout(httpClient.getParams(), 10000);
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 50000);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 50000);
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
		// An empty apiurl selects the default base URL; a non-empty one is used as given, so it
		// must end with a slash.
		if (apiurl.length() == 0) {
			apiurl = requesturlapiv3sendpulse;
		}

		// userapp is put into the caller's map after signing, so it is sent but not hashed, and
		// the caller's map is changed.
		items.put("userapp", "mobileapp");

		// The endpoint is the base plus the method name, for example the base followed by
		// getSender.
		HttpPost httppost = new HttpPost(apiurl + method);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		Iterator<Entry<String, String>> it = items.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> pairs = it.next();
			String key = pairs.getKey();
			String value = pairs.getValue();
			nameValuePairs.add(new BasicNameValuePair(key, value));
		}

		// Fields are form-encoded as UTF-8, in the map's iteration order.
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

		Log.d("LOG:", "url: " + apiurl + method);
		HttpResponse response = httpClient.execute(httppost);
		HttpEntity entity = response.getEntity();
		InputStream data = entity.getContent();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// Reads the whole body in 512-byte chunks until read returns -1, then parses it all at
		// once.
		byte[] sBuffer = new byte[512];
		while (true) {
			int readBytes = data.read(sBuffer);
			if (readBytes == -1) {
				break;
			}
			content.write(sBuffer, 0, readBytes);
		}
		data.close();
		// Each call builds its own client and shuts its connection manager down once the body has
		// been read.
		httpClient.getConnectionManager().shutdown();
		// The bytes are decoded with the platform default charset.
		String dataAsString = new String(content.toByteArray());
		// The status code is not checked; a body that is not a JSON object makes this throw
		// JSONException.
		JSONObject jsonObject = new JSONObject(dataAsString);

		return jsonObject;
	}

	/**
	 * General post requests with form parameters and returning JSONArray
	 * 
	 * @param method
	 *            Method name
	 * @param items
	 *            Array items
	 * @return JSONArray
	 */
	private static JSONArray PostDataArray(String method, Map<String, String> items) throws JSONException, ClientProtocolException, IOException {

		// PostDataArray always uses the default base URL and has no apiurl parameter.
		items.put("userapp", "mobileapp");
		// Same client setup and timeouts as PostData, but the caller's map already has userapp
		// added before the client is made.
		HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		HttpClient httpClient = getNewHttpClient();
		ConnManagerParams.setTimeout(httpClient.getParams(), 10000);
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 50000);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 50000);
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

		HttpPost httppost = new HttpPost(requesturlapiv3sendpulse + method);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		Iterator<Entry<String, String>> it = items.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> pairs = it.next();
			String key = pairs.getKey();
			String value = pairs.getValue();
			nameValuePairs.add(new BasicNameValuePair(key, value));
		}

		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

		Log.d("LOG:", "url: " + requesturlapiv3sendpulse + method);
		HttpResponse response = httpClient.execute(httppost);
		HttpEntity entity = response.getEntity();
		InputStream data = entity.getContent();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] sBuffer = new byte[512];
		while (true) {
			int readBytes = data.read(sBuffer);
			if (readBytes == -1) {
				break;
			}
			content.write(sBuffer, 0, readBytes);
		}
		data.close();
		httpClient.getConnectionManager().shutdown();
		String dataAsString = new String(content.toByteArray());
		// The body must be a JSON array; otherwise JSONException is thrown before the body is
		// logged.
		JSONArray jsonObject = new JSONArray(dataAsString);
		Log.d("LOG:", "datastring: " + dataAsString);

		return jsonObject;
	}

	/**
	 * For https posts requests
	 * 
	 * @return HttpClient returns https client
	 */
	public static HttpClient getNewHttpClient() {
		try {
			// Takes the library's default SSL socket factory and sets the browser-compatible
			// hostname verifier on it.
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			// Requests use HTTP/1.1 with UTF-8 as the content charset.
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			// Registers plain http on port 80 and the SSL factory for https on 443, so both URL
			// schemes resolve.
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			// A thread-safe connection manager lets the client be shared across threads, although
			// PostData and PostDataArray each shut theirs down after one request.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// Any exception during setup falls back to a default client without these parameters
			// or schemes.
			return new DefaultHttpClient();
		}
	}

}
