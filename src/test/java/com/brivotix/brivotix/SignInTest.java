/*
 * Robolectric tests of the sign-in screen against Host's fake API server. Each test sets the
 * account's flags (invited, confirmed) to choose the server's reply. It then types into the login
 * form, presses the button, and reads the alerts the app shows, the activity it starts, or the
 * users table it writes. alertAfter skips progress dialogs, so a request's spinner is never taken
 * for its answer.
 */
package com.brivotix.brivotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import Classes.db;
import replacement.ApiServer;
import replacement.Host;

/** Sign-in: the checks of the form, the server's refusals, and an account not yet confirmed. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	Host host;
	ApiServer.Account ann;
	AuthActivity auth;

	@Before
	public void start() throws Exception {
		host = new Host();
		ann = host.api.addAccount("ann@example.com", "secret", "Ann");
		auth = host.open(new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class));
	}

	@After
	public void stop() {
		host.stop();
	}

	void login(String login, String password) {
		((EditText) auth.findViewById(R.id.logininput)).setText(login);
		((EditText) auth.findViewById(R.id.passwordinput)).setText(password);
		auth.findViewById(R.id.loginbtn).performClick();
	}

	/** The next alert shown after the given one (the progress of a request is not one). */
	static AlertDialog alertAfter(AlertDialog before) throws Exception {
		// Compares by identity with the alert shown before, and null accepts the first alert.
		// ProgressDialog extends AlertDialog, so it has to be excluded explicitly.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog alert) {
		return shadowOf(alert).getMessage().toString();
	}

	@Test
	public void signingInKeepsTheAccountAndOpensTheMainScreen() throws Exception {
		// The spaces around the address must be trimmed, since the stored email has none.
		login(" ann@example.com ", "secret");
		assertEquals(MainActivity.class.getName(), host.nextStarted().getComponent().getClassName());
		assertTrue(auth.isFinishing());

		// Read back from the app's own SQLite file: exactly one users row, marked active, holding
		// the server's id and key pair.
		Cursor row = new db(auth, "Sendpulsedb.sqlite").openDataBase().rawQuery("SELECT * FROM users", null);
		assertEquals(1, row.getCount());
		row.moveToFirst();
		assertEquals("1", row.getString(row.getColumnIndex("active")));
		assertEquals("ann@example.com", row.getString(row.getColumnIndex("email")));
		assertEquals(ann.id, row.getString(row.getColumnIndex("uid")));
		assertEquals(ann.kpub, row.getString(row.getColumnIndex("kpublic")));
		assertEquals(ann.kpriv, row.getString(row.getColumnIndex("kprivate")));
		assertEquals("Ann", row.getString(row.getColumnIndex("name")));
		// The column is compared as text, so the percentage appears as the string 100.0.
		assertEquals("100.0", row.getString(row.getColumnIndex("emails_quantityproc_left")));
	}

	@Test
	public void emptyFieldsDoNothingAndAMalformedAddressIsRefused() throws Exception {
		// An empty login and a password of only spaces are both dropped before any request. No
		// alert is shown and no screen is started.
		login("", "secret");
		login("ann@example.com", "  ");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// An address without an at sign gets the format alert.
		login("ann.example.com", "secret");
		assertEquals(auth.getString(R.string.emailformatwrong), message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void aWrongPasswordAndAnInvitedAccountGetTheirAlerts() throws Exception {
		login("ann@example.com", "wrong");
		// null lets the first alert count. That alert is then passed on, so the invited case waits
		// for a new one.
		AlertDialog alert = alertAfter(null);
		assertEquals(auth.getString(R.string.notexistuser), message(alert));

		// Changing the fake account between attempts makes the same correct password get the
		// invitation refusal instead, and no screen is started.
		ann.invited = true;
		login("ann@example.com", "secret");
		assertEquals(auth.getString(R.string.errorauthinviteuser), message(alertAfter(alert)));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void anUnconfirmedAccountCanHaveItsCodeSentAgain() throws Exception {
		ann.confirmed = false;
		login("ann@example.com", "secret");
		AlertDialog dialog = alertAfter(null);
		assertEquals(auth.getString(R.string.foractivateemail), message(dialog));

		// The positive button asks for the code to be mailed again. The fake server records that
		// code in confirmCode.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog sent = alertAfter(dialog);
		assertEquals(auth.getString(R.string.confirmcodesended), message(sent));
		assertNotNull(ann.confirmCode);

		// The user follows the mailed link while the dialog is open again.
		login("ann@example.com", "secret");
		dialog = alertAfter(sent);
		assertTrue(host.api.confirm("ann@example.com", ann.confirmCode));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(auth.getString(R.string.emailalreadyconfirmed), message(alertAfter(dialog)));
	}
}
