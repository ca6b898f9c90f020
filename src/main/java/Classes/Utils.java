/*
 * Stateless static helpers that each take the context they need; nothing is kept between calls.
 * The cache helpers store one serialized object per private file named by its key, and clearCaches
 * removes the fixed set of those files. The settings helpers edit named keys of one preferences
 * file and commit each change before returning, and getPhoneContacts reads e-mail rows from the
 * contacts provider and returns them sorted by name.
 */
package Classes;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Patterns;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers shared by the screens: toasts and alerts, checks and formatting, the object cache
 * in the app's private files, the temporary flags kept in the "Sendpulsesettings" preferences, and
 * the phone's contacts.
 */
public class Utils {

	/**
	 * Shared with Notifications, so both read and write the same preferences file.
	 */
	static final String APP_PREFERENCES = "Sendpulsesettings";

	// Files written by writeObject, one per cached list.
	static final String[] CACHE_FILES = { "templatesList", "addressbooksList", "historydata",
			"historyGraphdata", "sendernamesList" };

	// Flags that screens raise to tell each other what changed. They only mean something while the
	// app runs, so they are dropped at every start and at logout.
	static final String[] TMP_KEYS = { "curr_page", "returntomain", "historychanged", "abchanged",
			"abchosedforsend", "recipiantchanged", "accountchanged", "senderschanged",
			"abrecipiantschanged", "contactchanged" };

	// The campaign being composed in SendCampaign: address book, sender, subject and send date.
	static final String[] SENDING_KEYS = { "choosedabname", "choosedabrecipiants", "choosedabid",
			"choosedabvariables", "sendername", "senderemail", "smstext" };

	// Per-user notification choice ("1" on, "0" off), stored under this prefix plus the e-mail.
	static final String NOTIFI_STATUS_KEY = "notifistatus_";

	// ------------------------ UI ------------------------

	public static void showToast(String text, Context ctx) {
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows an information dialog with an OK button. An empty title or message is left out rather
	 * than shown blank. The context must be an Activity.
	 */
	public static void showAlert(Context ctx, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		if (title != null && title.length() > 0) {
			builder.setTitle(title);
		}
		if (message != null && message.length() > 0) {
			builder.setMessage(message);
		}
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	// ------------------------ CHECKS AND FORMATTING ------------------------

	public static boolean isValidEmail(String email) {
		// A null address is invalid rather than an error; otherwise the whole string must match
		// the platform's e-mail pattern, so surrounding spaces make it fail.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * MD5 of the string's UTF-8 bytes as 32 lowercase hex characters, the same form as
	 * Request.makeControlSum.
	 */
	public static String MD5(String s) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] digest = md.digest(s.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < digest.length; i++) {
			// Adding 0x100 forces three hex digits and substring(1) drops the first, so each byte
			// gives exactly two: byte 0x0a gives 266, "10a", then "0a".
			hex.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
		}
		return hex.toString();
	}

	/**
	 * Rounds half up to the given number of decimal places. NaN and the infinities (a zero total
	 * in the callers' percentages) are returned as they are.
	 */
	public static float roundFloattodecimap(float value, int places) {
		// NaN and the infinities would make the BigDecimal constructor below throw.
		if (Float.isNaN(value) || Float.isInfinite(value)) {
			return value;
		}
		// Going through Float.toString rounds the decimal the float prints as, not its binary
		// value: 2.345f with 2 places becomes "2.345" and then 2.35.
		return new BigDecimal(Float.toString(value)).setScale(places, RoundingMode.HALF_UP).floatValue();
	}

	/** A copy of the list without null and blank entries. */
	public static ArrayList<String> removeemptyimtes(ArrayList<String> list) {
		ArrayList<String> out = new ArrayList<String>();
		for (String item : list) {
			// Kept entries are added untrimmed, in their original order; a null list throws.
			if (item != null && item.trim().length() > 0) {
				out.add(item);
			}
		}
		return out;
	}

	// ------------------------ OBJECT CACHE ------------------------

	/**
	 * Reads the object saved under key by writeObject. A key never written throws
	 * FileNotFoundException.
	 */
	public static Object readObject(Context ctx, String key) throws IOException, ClassNotFoundException {
		// Closing the file stream in finally releases the file even when the header or the object
		// cannot be read.
		FileInputStream fis = ctx.openFileInput(key);
		try {
			ObjectInputStream ois = new ObjectInputStream(fis);
			// Returns whatever type was saved; the caller must cast it to the type it wrote.
			return ois.readObject();
		} finally {
			fis.close();
		}
	}

	/** Saves a Serializable object in the app's private files under key, replacing any earlier one. */
	public static void writeObject(Context ctx, String key, Object object) throws IOException {
		// Opening with MODE_PRIVATE and no append flag starts the file empty, which is how the
		// earlier object is replaced.
		FileOutputStream fos = ctx.openFileOutput(key, Context.MODE_PRIVATE);
		try {
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			// The object and everything it references must be Serializable, or
			// NotSerializableException, an IOException, is thrown.
			oos.writeObject(object);
			oos.flush();
		} finally {
			fos.close();
		}
	}

	/** Deletes the cached lists, so the next account does not see the previous one's. */
	public static void clearCaches(Context ctx) throws IOException {
		String failed = "";
		for (String name : CACHE_FILES) {
			// Files that do not exist count as cleared; every name is tried before any failure is
			// reported.
			if (ctx.getFileStreamPath(name).exists() && !ctx.deleteFile(name)) {
				failed = failed + " " + name;
			}
		}
		if (failed.length() > 0) {
			// Example: if only historydata cannot be deleted, the message ends with "
			// historydata", each failed name preceded by a space.
			throw new IOException("Could not delete cache files:" + failed);
		}
	}

	// ------------------------ SETTINGS ------------------------

	public static void clearTmpData(Context ctx) {
		SharedPreferences.Editor editor = ctx.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit();
		for (String key : TMP_KEYS) {
			editor.remove(key);
		}
		// commit writes synchronously, so the flags are gone before the next screen reads them.
		editor.commit();
	}

	/** Forgets the campaign draft, including a picked send date (0 means send now). */
	public static void clearSendingTmpData(Context ctx) {
		SharedPreferences.Editor editor = ctx.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit();
		for (String key : SENDING_KEYS) {
			editor.remove(key);
		}
		// The date is set to 0 rather than removed, so a later read with any default still sees 0.
		editor.putLong("sendeddate", 0);
		editor.commit();
	}

	/**
	 * The user's notification choice: "1" on, "0" off, "" when never asked. Never null.
	 */
	public static String getuserNotifistatus(Context ctx, String email) {
		SharedPreferences settings = ctx.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		// The key is the prefix plus the address exactly as given, so differently cased addresses
		// are separate entries.
		return settings.getString(NOTIFI_STATUS_KEY + email, "");
	}

	public static void setUserNotifistatus(Context ctx, String status, String email) {
		SharedPreferences.Editor editor = ctx.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putString(NOTIFI_STATUS_KEY + email, status);
		editor.commit();
	}

	/**
	 * True when the user rated the app ("rated" = "1"), or chose "later" today ("rated" = "0" with
	 * today's "rateday"): a postponed prompt comes back the next day.
	 */
	public static boolean isAppRated(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		String rated = settings.getString("rated", "");
		if (rated.equals("1")) {
			return true;
		}
		if (rated.equals("0")) {
			// Dates are compared as yyyy-MM-dd text in the default time zone, so a postponed
			// prompt returns once the local day changes; any other "rated" value, including none,
			// means not rated.
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			return today.equals(settings.getString("rateday", ""));
		}
		return false;
	}

	// ------------------------ CONTACTS ------------------------

	/**
	 * One row per e-mail address of the phone's contacts, sorted by name. Each row holds "name",
	 * "phone" (the e-mail address), "letter" (upper-case first letter of the name) and "checked"
	 * ("0"). A contact without a name is listed under its address.
	 */
	public static ArrayList<Map<String, String>> getPhoneContacts(ContentResolver cr) {
		ArrayList<Map<String, String>> contacts = new ArrayList<Map<String, String>>();
		Cursor c = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Email.DATA },
				null, null, null);
		// A null cursor gives an empty list.
		if (c == null) {
			return contacts;
		}
		try {
			int nameIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
			int emailIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
			while (c.moveToNext()) {
				String email = c.getString(emailIndex);
				// Rows without an address are skipped, so every row keeps a non-empty, trimmed
				// address.
				if (email == null || email.trim().length() == 0) {
					continue;
				}
				email = email.trim();
				String name = c.getString(nameIndex);
				// The name falls back to the trimmed address, so it is never empty and
				// substring(0, 1) below always has a character.
				if (name == null || name.trim().length() == 0) {
					name = email;
				}
				name = name.trim();
				Map<String, String> contact = new HashMap<String, String>();
				contact.put("name", name);
				contact.put("phone", email);
				// A contact with two addresses yields two rows with the same name and letter.
				contact.put("letter", name.substring(0, 1).toUpperCase(Locale.getDefault()));
				contact.put("checked", "0");
				contacts.add(contact);
			}
		} finally {
			c.close();
		}
		// Sorted on the upper-cased name, so rows with the same letter are adjacent.
		Collections.sort(contacts, new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> a, Map<String, String> b) {
				// Upper-casing makes "anna" and "Anna" equal here; equal names keep their query
				// order because Collections.sort is stable.
				return a.get("name").toUpperCase(Locale.getDefault())
						.compareTo(b.get("name").toUpperCase(Locale.getDefault()));
			}
		});
		return contacts;
	}
}
