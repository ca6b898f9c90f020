/*
 * SQLiteOpenHelper decides when the database file is created; on that first open onCreate replays
 * the raw SQL script statement by statement, and later opens reuse the file as it is.
 */
package Classes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivotix.brivotix.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Opens the app's database, creating it on first use from res/raw/sendpulsedb.sql: the empty
 * users table and the countryes table with its rows.
 */
public class db extends SQLiteOpenHelper {

	/**
	 * Raising it makes the helper call onUpgrade for existing files, which leaves their schema
	 * unchanged.
	 */
	static final int DB_VERSION = 1;

	private Context context;

	public db(Context context, String dbName) {
		super(context, dbName, null, DB_VERSION);
		// Only the application context is kept; onCreate needs it to read the script from the
		// resources.
		this.context = context.getApplicationContext();
	}

	/** The database, writable; created first when the file does not exist. */
	public SQLiteDatabase openDataBase() {
		return getWritableDatabase();
	}

	/**
	 * Runs the statements of the SQL file in order. A statement ends with ";" at the end of a line;
	 * lines starting with "--" are comments.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getResources().openRawResource(R.raw.sendpulsedb), Charset.forName("UTF-8")));
		try {
			StringBuilder statement = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				String trimmed = line.trim();
				if (trimmed.length() == 0 || trimmed.startsWith("--")) {
					continue;
				}
				// The original line, not the trimmed one, is added with a newline, so multi-line
				// statements keep their layout.
				statement.append(line).append('\n');
				// A statement is run only when a line ends with ";"; text after the last such line
				// is never executed.
				if (trimmed.endsWith(";")) {
					database.execSQL(statement.toString());
					statement.setLength(0);
				}
			}
		} catch (IOException e) {
			// A read failure stops creation with an unchecked exception, since onCreate cannot
			// throw IOException.
			throw new RuntimeException("Could not read the database script", e);
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// There is only the first version so far.
	}
}
