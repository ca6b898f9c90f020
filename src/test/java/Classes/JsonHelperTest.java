/*
 * Checks that JsonHelper.toStringMap copies every top-level key of a JSON object into a
 * Serializable map of strings.
 */
package Classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonHelperTest {

	@Test
	public void everyTopLevelValueBecomesAStringInASerializableMap() throws Exception {
		JSONObject o = new JSONObject("{\"template_name\":\"News\",\"id\":42,\"rate\":1.5,"
				+ "\"statistics\":{\"sent\":3},\"tags\":[\"a\"]}");
		Map<String, String> map = JsonHelper.toStringMap(o);

		// Numbers keep their JSON text ("42", "1.5"), and a nested object or array stays as its
		// JSON string rather than being flattened. Being Serializable lets such a map go into a
		// Bundle.
		assertEquals(5, map.size());
		assertEquals("News", map.get("template_name"));
		assertEquals("42", map.get("id"));
		assertEquals("1.5", map.get("rate"));
		assertEquals("{\"sent\":3}", map.get("statistics"));
		assertEquals("[\"a\"]", map.get("tags"));
		assertTrue(map instanceof Serializable);
	}
}
