/*
 * Defines the app's local SQLite schema of four tables, which SQLiteOpenHelper creates through
 * onCreate the first time database.db is opened.
 */
package beltanix.kencana.madani.investama.driver.modul.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "database.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which is empty, so a changed
     * schema here only reaches fresh installs.
     */
    private static final int DATABASE_VERSION = 1;
    private String SQL = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The four statements run in order, and each table has a text primary key, so inserting a
        // duplicate key fails.
        SQL = "CREATE TABLE `account` (`id` VARCHAR(50) PRIMARY KEY, `email` TEXT, `security` TEXT, `category` VARCHAR(50))";
        db.execSQL(SQL);

        SQL = "CREATE TABLE `activity` (`java` VARCHAR(255) PRIMARY KEY, `id` VARCHAR(50))";
        db.execSQL(SQL);

        SQL = "CREATE TABLE `activity_driver` (`status` VARCHAR(255) PRIMARY KEY)";
        db.execSQL(SQL);

        SQL = "CREATE TABLE `driver_working` (`type` VARCHAR(255) PRIMARY KEY)";
        db.execSQL(SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
