/*
 * SQLiteOpenHelper subclass that creates all five tables from the TABLES statements on first open
 * and runs the same statements again on upgrade. Because every statement uses IF NOT EXISTS, an
 * upgrade adds missing tables but leaves existing ones and their columns as they are. query runs
 * raw SQL on the writable database and returns the cursor to the caller, who must close it.
 */
package app.support;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local SQLite database: chats (chts), their messages (msgs) and users (chatusrs),
 * known aliases (usralias) and stored payment accounts (st_acc). Dates are TEXT in
 * "yyyy-MM-dd HH:mm:ss.SSS", flags are INTEGER 0/1.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "worldmessage.db";
    /**
     * Raising this makes onUpgrade run on existing installs, which by itself changes no existing
     * table.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String[] TABLES = {
            "CREATE TABLE IF NOT EXISTS chts (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread TEXT, identity TEXT, title TEXT, mod TEXT, realm TEXT, sms INTEGER DEFAULT 0, crdt TEXT, crlc INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS msgs (_id INTEGER PRIMARY KEY AUTOINCREMENT, chid INTEGER, msg TEXT, mt TEXT, mtguid TEXT, mu TEXT, dir TEXT, frmusr TEXT, rcdt TEXT, stdt TEXT, rd INTEGER DEFAULT 0, sms INTEGER DEFAULT 0, uls3 INTEGER DEFAULT 0, noti INTEGER DEFAULT 0, dcnt INTEGER DEFAULT 0, rcnt INTEGER DEFAULT 0, crlc INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS chatusrs (_id INTEGER PRIMARY KEY AUTOINCREMENT, chid INTEGER, phone TEXT, alias TEXT, xppd TEXT)",
            "CREATE TABLE IF NOT EXISTS usralias (_id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT, alias TEXT, xppd TEXT)",
            "CREATE TABLE IF NOT EXISTS st_acc (_id INTEGER PRIMARY KEY AUTOINCREMENT, tkn TEXT, typ TEXT, exp TEXT, ident TEXT)"
    };

    public DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The statements run in array order; none depends on another, since no foreign keys are
        // declared.
        for (String sql : TABLES) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    public Cursor query(String sql) {
        // No selection arguments are bound, so any values must already be in the SQL text.
        return getDatabase().rawQuery(sql, null);
    }
}
