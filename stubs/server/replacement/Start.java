package replacement;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in its host (see Host) from its launcher, with the replacement API
 * and the replacement contacts feeds running, and follows each screen it opens until none opens
 * for ten seconds.
 * Run it with: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		Host host = new Host();
		ContactsServer contacts = new ContactsServer();
		System.out.println("[start] replacement email API at " + host.api.base() + ", demo account "
				+ host.api.accounts.keySet());
		host.launch();
		for (Intent next; (next = host.nextStarted()) != null; ) {
			if (next.getComponent() == null) {
				System.out.println("[intent] " + next);
			} else {
				host.open(next);
			}
		}
		host.stop();
		contacts.stop();
	}
}
