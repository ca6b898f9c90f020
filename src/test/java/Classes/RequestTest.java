/*
 * Calls the static methods of Classes.Request against an ApiServer started for each test. It
 * covers sign-in replies, sign-in error codes together with account confirmation, and calls signed
 * with the account's keys.
 */
package Classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import replacement.ApiServer;

/** Classes.Request as the app calls it, against the replacement email API. */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {

	ApiServer server;
	ApiServer.Account account;

	@Before
	public void start() throws Exception {
		server = new ApiServer();
		// Points Request's static base URL at this server, so every call below reaches it.
		Request.requesturlapiv3sendpulse = server.base();
		// The server creates the account's id and keys; the tests read them back from account.
		account = server.addAccount("ann@example.com", "secret", "Ann");
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void signInReturnsTheAccountsFields() throws Exception {
		JSONObject reply = Request.getaccount("ann@example.com", "secret");
		assertFalse(reply.has("error"));
		assertEquals(account.id, reply.getString("id"));
		assertEquals(account.kpub, reply.getString("api_key_public"));
		assertEquals(account.kpriv, reply.getString("api_key_private"));
		assertEquals("Ann", reply.getString("firstName"));
		assertEquals("2500", reply.getString("emails_quantity_left"));
	}

	@Test
	public void signInErrors() throws Exception {
		// As the server answers: 105 for a wrong password, 106 while the account is unconfirmed,
		// no error when a confirmation code is requested, and 109 once the code has been used.
		assertEquals("105", Request.getaccount("ann@example.com", "wrong").getString("error"));
		account.confirmed = false;
		assertEquals("106", Request.getaccount("ann@example.com", "secret").getString("error"));
		assertEquals("", Request.getaccountconfirmcodebyemail("ann@example.com", "secret").optString("error"));
		assertEquals(true, server.confirm("ann@example.com", account.confirmCode));
		assertEquals("109", Request.getaccountconfirmcodebyemail("ann@example.com", "secret").getString("error"));
	}

	@Test
	public void signedCallsNeedTheAccountsPrivateKey() throws Exception {
		Map<String, String> keys = new HashMap<>();
		keys.put("kpublic", account.kpub);
		keys.put("kprivate", account.kpriv);
		// Only the constructor's effect matters: the later static calls use the keys it was given,
		// so a wrong private key turns the same call into a 401 error.
		new Request(keys);
		assertEquals("{}", Request.getAddressbook("").getJSONObject("result").toString());

		keys.put("kprivate", "not-the-key");
		new Request(keys);
		assertEquals("401", Request.getAddressbook("").getString("error"));
	}
}
