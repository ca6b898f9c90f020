/*
 * Checks the database that db opens under DB_NAME. The file must exist and open writable, with an
 * empty users table in a fixed column order. Its countryes table must map codes, English names and
 * Russian names to one another one to one.
 */
package Classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbTest {

	static final String DB_NAME = "Sendpulsedb.sqlite";

	Context context;
	SQLiteDatabase database;

	@Before
	public void open() {
		context = RuntimeEnvironment.getApplication();
		// Opened before each test and closed after it.
		database = new db(context, DB_NAME).openDataBase();
	}

	@After
	public void close() {
		database.close();
	}

	/**
	 * Returns the first column of the first row as a string, or null when the query finds no row;
	 * the cursor is closed in either case.
	 */
	private String one(String sql, String... args) {
		Cursor c = database.rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void createsTheFileWhereTheLauncherLooksWithBothTables() {
		assertTrue(context.getDatabasePath(DB_NAME).exists());
		assertTrue(database.isOpen() && !database.isReadOnly());

		List<String> columns = new ArrayList<String>();
		Cursor c = database.rawQuery("PRAGMA table_info(users)", null);
		while (c.moveToNext()) {
			columns.add(c.getString(c.getColumnIndex("name")));
		}
		c.close();
		assertEquals(Arrays.asList("id", "email", "password", "active", "kpublic", "kprivate", "name",
				"phone", "valuta", "country", "uid", "balance", "tarif", "tariff_end_date",
				"emails_quantity_left", "emails_quantityproc_left"), columns);
		// The users table starts with no rows.
		assertEquals("0", one("SELECT COUNT(*) FROM users"));

		// sqlite_master returns the name only when a table of that name exists, so a missing table
		// gives null and fails.
		assertEquals("countryes", one("SELECT name FROM sqlite_master WHERE type='table' AND name=?", "countryes"));
	}

	@Test
	public void countriesTheContactScreenMovesToTheTopCarryItsNames() {
		String[][] expected = {
				{ "UA", "Ukraine", "Украина" },
				{ "RU", "Russian Federation", "Россия" },
				{ "KZ", "Kazakhstan", "Казахстан" },
				{ "MD", "Moldavia", "Молдова" } };
		for (String[] country : expected) {
			// Each of the four countries is found both by its English name and by its Russian
			// name.
			assertEquals(country[0], one("SELECT ctrShortName FROM countryes WHERE ctrName=?", country[1]));
			assertEquals(country[0], one("SELECT ctrShortName FROM countryes WHERE ctrRuName=?", country[2]));
		}
	}

	@Test
	public void countriesAreFoundByCodeAndEachNameMapsBackToOneCode() {
		assertEquals("Germany", one("SELECT ctrName FROM countryes WHERE ctrShortName=?", "DE"));
		assertEquals("Германия", one("SELECT ctrRuName FROM countryes WHERE ctrShortName=?", "DE"));

		// More than 240 rows, and equal total and distinct counts, show that no code, English name
		// or Russian name occurs twice.
		assertTrue(Integer.parseInt(one("SELECT COUNT(*) FROM countryes")) > 240);
		assertEquals(one("SELECT COUNT(*) FROM countryes"), one("SELECT COUNT(DISTINCT ctrShortName) FROM countryes"));
		assertEquals(one("SELECT COUNT(*) FROM countryes"), one("SELECT COUNT(DISTINCT ctrName) FROM countryes"));
		assertEquals(one("SELECT COUNT(*) FROM countryes"), one("SELECT COUNT(DISTINCT ctrRuName) FROM countryes"));
	}
}
