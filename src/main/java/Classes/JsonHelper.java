/*
 * Copies a parsed JSON object's top-level entries into a fresh map keyed by the same names,
 * converting each value with toString.
 */
package Classes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns API replies into the string maps the adapters and screens work with.
 */
public class JsonHelper {

	/**
	 * Every top-level key of the object with its value as a string: numbers and booleans as
	 * written, nested objects and arrays as their JSON text. The map is a HashMap, so it can go
	 * into intent extras and the object cache.
	 */
	public static Map<String, String> toStringMap(JSONObject object) throws JSONException {
		Map<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Keys come from the object's own iterator, so get cannot miss; a JSON null becomes
			// the string "null".
			map.put(key, object.get(key).toString());
		}
		return map;
	}
}
