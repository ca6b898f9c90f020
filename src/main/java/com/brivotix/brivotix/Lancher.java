/*
 * Decides at launch whether the user sees the intro, the login screen or the main screen, and then
 * finishes itself. A missing database file counts as a first run: it sends an analytics event and
 * starts IntroActivity. Otherwise the database is opened through the db helper into the static
 * database field, temporary data is cleared, and getAccount reads the active user. A non-empty
 * result picks MainActivity over AuthActivity. getAccount depends on that static field, so it
 * works only after the existing-database branch has run.
 */
package com.brivotix.brivotix;

import Classes.GAutils;
import Classes.Utils;
import Classes.db;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Lancher extends Activity {

    public GAutils GAutils;
    /**
     * Request codes passed along with the activities started from onCreate.
     */
    private static final int VIEW_MAIN = 100;
    private static final int VIEW_AUTH = 200;

    public String DB_NAME = "Sendpulsedb.sqlite";
    public static String DB_PATH;

    /**
     * Active account read at startup; an empty map means no active user.
     */
    static Map<String, String> account=new HashMap<>();

    /**
     * Shared open database handle that getAccount queries. It stays null when onCreate takes the
     * first-run branch.
     */
    public static SQLiteDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MultiDex.install(this);

        setContentView(R.layout.activity_lancher);

        // The directory where the app's databases are kept, the one db creates its file in.
        DB_PATH = getDatabasePath(DB_NAME).getParent() + "/";
        String dbFile = DB_PATH  + DB_NAME;
        File d=new File(dbFile);

        // Only the file's existence is tested, not its contents.
        boolean dbexist=false;
        if (d.exists()) dbexist=true;

        if(dbexist==false)
        {
            Log.d("LOG", "intro");

            GAutils = new GAutils(this);
            GAutils.sendEvent("Первый вход в приложение", "First_run", 1L);

            Intent intent = new Intent(this, IntroActivity.class);
            startActivityForResult(intent, VIEW_AUTH);

            // Finishing right after starting the next screen keeps the launcher off the back
            // stack; the other branch does the same.
            finish();

        }else {
            db dbOpenHelper = new db(this, DB_NAME);

            Log.d("LOG", "notintro");

            // Opened before clearTmpData and getAccount, both of which run against this database.
            database=  dbOpenHelper.openDataBase();

            Utils.clearTmpData(Lancher.this);

            account=getAccount();

            // One active user is enough to go to MainActivity; with none, the user has to log in
            // through AuthActivity.
            if(account.size()>0)
            {
                Log.d("LOG", "main");
                Intent intent = new Intent(this, MainActivity.class);
                startActivityForResult(intent, VIEW_MAIN);
            }else {
                Log.d("LOG", "auth");
                Intent intent = new Intent(this, AuthActivity.class);
                startActivityForResult(intent, VIEW_AUTH);
            }

            finish();
        }
    }

    public static Map<String, String> getAccount()
    {
        Map<String, String> re=new HashMap<>();

        // Binds the string "1" as the active flag, and every matching row is read.
        Cursor c = database.rawQuery("SELECT * FROM users WHERE active=? ", new String[] {"1"});

        Log.d("LOG", "SELECT * FROM users WHERE active");
        if (c != null ) {
            if  (c.moveToFirst()) {
                // Each row writes the same keys, so when several users are active the map keeps
                // the last row's values. With no rows it stays empty.
                do {
                    re.put("id", c.getString(c.getColumnIndex("id")));
                    re.put("email", c.getString(c.getColumnIndex("email")));
                    re.put("password", c.getString(c.getColumnIndex("password")));
                    re.put("active", c.getString(c.getColumnIndex("active")));
                    re.put("kpublic", c.getString(c.getColumnIndex("kpublic")));
                    re.put("kprivate",c.getString(c.getColumnIndex("kprivate")));
                    re.put("name",c.getString(c.getColumnIndex("name")));
                    re.put("phone",c.getString(c.getColumnIndex("phone")));
                    re.put("valuta",c.getString(c.getColumnIndex("valuta")));
                    re.put("country",c.getString(c.getColumnIndex("country")));
                    re.put("uid",c.getString(c.getColumnIndex("uid")));
                    re.put("balance",c.getString(c.getColumnIndex("balance")));
                    re.put("tarif",c.getString(c.getColumnIndex("tarif")));
                    re.put("tariff_end_date",c.getString(c.getColumnIndex("tariff_end_date")));
                    re.put("emails_quantity_left",c.getString(c.getColumnIndex("emails_quantity_left")));
                    re.put("emails_quantityproc_left",c.getString(c.getColumnIndex("emails_quantityproc_left")));

                }while(c.moveToNext());
            }
            c.close();
        }

        return re;
    }

}
