/*
 * Defines the SQLite schema and default settings for the app's single database, and migrates older
 * files forward. Android's SQLiteOpenHelper calls onCreate when no database file exists and
 * onUpgrade when the stored schema version is below the version passed to the constructor.
 * onCreate writes every settings row, then creates six tables: persons, ministry, calls,
 * publications, placedpublications and territories. onUpgrade's version checks are separate ifs,
 * not else-ifs, so an older file passes through every later step in order. For example, a
 * version-3 file runs the <4, <5 and <6 steps and then has its stored version set to '6'.
 */
package myservice.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;

import myservice.android.Global;
import myservice.android.R;

// The helper class to create/update the database
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * The database version compared here decides between onCreate and onUpgrade, and
     * Database.openConnection builds a new helper on each open. The null factory argument means
     * the default cursors are used.
     */
    public DatabaseHelper(Context context) {
        super(context, Global.databaseName, null, Global.databaseVersion);
    }

    // Creates a new database
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("MYSERVICE", "Creating the database...");

        // Create the "settings" table
        db.execSQL("CREATE TABLE settings (name TEXT, value TEXT)");
        // The settings table has no unique key on name, so inserting a name twice leaves two rows.
        // This '6' matches the value onUpgrade writes at its end, so new and upgraded files record
        // the same version.
        db.execSQL("INSERT INTO settings VALUES ('databaseversion','6')");
        db.execSQL("INSERT INTO settings VALUES ('firstdayofweek','0')");
        db.execSQL("INSERT INTO settings VALUES ('showinactives','false')");
        db.execSQL("INSERT INTO settings VALUES ('showvideos','false')");
        db.execSQL("INSERT INTO settings VALUES ('trackcredittime','false')");
        db.execSQL("INSERT INTO settings VALUES ('autoincrementreturncalls','true')");
        db.execSQL("INSERT INTO settings VALUES ('rounddowntimer','true')");
        db.execSQL("INSERT INTO settings VALUES ('autobackup','true')");
        // Database.checkDatabaseBackup reads this value with Long.parseLong and backs up once more
        // than 604800000 ms (one week) have passed. A fresh database therefore waits a week before
        // its first automatic backup.
        db.execSQL("INSERT INTO settings VALUES ('lastbackup','" + Global.getTimeStamp() + "')");
        db.execSQL("INSERT INTO settings VALUES ('dateformat','0')");
        db.execSQL("INSERT INTO settings VALUES ('addressformat','0')");
        db.execSQL("INSERT INTO settings VALUES ('yearrange','0')");
        db.execSQL("INSERT INTO settings VALUES ('timerstart','0')");
        // The template comes from an app string resource, so Global.res must already be set when
        // the database is first created.
        db.execSQL("INSERT INTO settings VALUES ('smstemplate','" + Global.res.getString(R.string.message_default_sms_template) + "')");
        db.execSQL("INSERT INTO settings VALUES ('showtotaltimegraph','true')");
        db.execSQL("INSERT INTO settings VALUES ('showministrytimegraph','false')");
        db.execSQL("INSERT INTO settings VALUES ('showcredittimegraph','false')");
        db.execSQL("INSERT INTO settings VALUES ('showmagazinesgraph','false')");
        db.execSQL("INSERT INTO settings VALUES ('showbrochuresgraph','false')");
        db.execSQL("INSERT INTO settings VALUES ('showtractsgraph','false')");
        db.execSQL("INSERT INTO settings VALUES ('showbooksgraph','false')");
        db.execSQL("INSERT INTO settings VALUES ('showreturncallsgraph','true')");
        db.execSQL("INSERT INTO settings VALUES ('showbiblestudentsgraph','true')");
        db.execSQL("INSERT INTO settings VALUES ('showvideosgraph','false')");
        db.execSQL("INSERT INTO settings VALUES ('showplacementsgraph','true')");
        db.execSQL("INSERT INTO settings VALUES ('showvideoshowingsgraph','true')");
        db.execSQL("INSERT INTO settings VALUES ('showdistancegraph','false')");
        // Each new database gets its own sync id from Global.getRandomSyncId, stored as text like
        // every other setting.
        db.execSQL("INSERT INTO settings VALUES ('syncid','" + Global.getRandomSyncId() + "')");
        db.execSQL("INSERT INTO settings VALUES ('syncexportfolder','')");
        db.execSQL("INSERT INTO settings VALUES ('syncimportfolder','')");
        db.execSQL("INSERT INTO settings VALUES ('trackdistance','false')");
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so January is 0. Created in March of year Y, the graphs
        // range runs from month 2 of Y-1 to month 2 of Y, which covers one year back.
        db.execSQL("INSERT INTO settings VALUES ('graphsfrommonth','" + calendar.get(Calendar.MONTH) + "')");
        db.execSQL("INSERT INTO settings VALUES ('graphstomonth','" + calendar.get(Calendar.MONTH) + "')");
        db.execSQL("INSERT INTO settings VALUES ('graphsfromyear','" + (calendar.get(Calendar.YEAR) - 1) + "')");
        db.execSQL("INSERT INTO settings VALUES ('graphstoyear','" + calendar.get(Calendar.YEAR) + "')");

        // Create the "persons" table
        db.execSQL("CREATE TABLE persons (personid INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, status INTEGER, comments TEXT, street TEXT, houseapartment TEXT, townregion TEXT, telephone TEXT, timestamp INTEGER, archived INTEGER)");

        // Create the "ministry" table
        db.execSQL("CREATE TABLE ministry (date INTEGER, month INTEGER, year INTEGER, hours INTEGER, minutes INTEGER, chours INTEGER, cminutes INTEGER, magazines INTEGER, brochures INTEGER, books INTEGER, tracts INTEGER, videos INTEGER, videoshowings INTEGER, distance INTEGER, returncalls INTEGER, comments TEXT, timestamp INTEGER)");

        // Create the "calls" table
        db.execSQL("CREATE TABLE calls (callid INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, month INTEGER, year INTEGER, personid INTEGER, territoryid INTEGER, comments TEXT, biblestudy INTEGER, timestamp INTEGER)");

        // Create the "publications" table
        db.execSQL("CREATE TABLE publications (publicationid INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, type INTEGER, timestamp INTEGER, archived INTEGER)");

        // Create the "placedpublications" table
        db.execSQL("CREATE TABLE placedpublications (publicationid INTEGER, personid INTEGER, placed INTEGER, timestamp INTEGER)");

        // Create the "territories" table
        db.execSQL("CREATE TABLE territories (territoryid INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, parent INTEGER, name TEXT, comments TEXT, completed INTEGER, timestamp INTEGER, archived INTEGER)");
    }

    // Upgrades a database if not up to date
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step below runs only when oldVersion is below its threshold. The steps add their
        // own settings rows, because an older file lacks the names that onCreate would insert.
        Log.i("MYSERVICE", "Upgrading the database from version " + oldVersion + " to version " + newVersion + "...");

        // Add the autobackup capability
        if (oldVersion < 2) {
            // The version-2 step also adds autoincrementreturncalls alongside the two backup
            // settings.
            db.execSQL("INSERT INTO settings VALUES ('autoincrementreturncalls','true')");
            db.execSQL("INSERT INTO settings VALUES ('autobackup','true')");
            db.execSQL("INSERT INTO settings VALUES ('lastbackup','" + Global.getTimeStamp() + "')");
        }

        // Add the tracts ministry and the rounding down of minutes timers
        if (oldVersion < 3) {
            // ALTER TABLE ADD with DEFAULT 0 gives every existing ministry row a tract count of 0.
            db.execSQL("ALTER TABLE ministry ADD tracts INTEGER DEFAULT 0");
            db.execSQL("INSERT INTO settings VALUES ('showtractsgraph','false')");
            // Unlike the other inserts, rounddowntimer is added only when no row with that name
            // exists yet. moveToNext returns false on an empty result.
            Cursor cursor = db.rawQuery("SELECT * FROM settings WHERE name='rounddowntimer'", null);
            if (cursor.moveToNext() == false) {
                db.execSQL("INSERT INTO settings VALUES ('rounddowntimer','true')");
            }
            cursor.close();
        }

        // Add the videos ministry
        if (oldVersion < 4) {
            // Existing ministry rows get 0 videos. The showvideos setting and the showvideosgraph
            // setting both start as 'false'.
            db.execSQL("ALTER TABLE ministry ADD videos INTEGER DEFAULT 0");
            db.execSQL("INSERT INTO settings VALUES ('showvideos','false')");
            db.execSQL("INSERT INTO settings VALUES ('showvideosgraph','false')");
        }

        // Add the ability to archive interested people, publications and territories
        if (oldVersion < 5) {
            // Add the archived columns for interested people, publications and territories
            db.execSQL("ALTER TABLE persons ADD archived INTEGER DEFAULT 0");
            // After these columns are added, persons with status 0 are marked archived=1. Every
            // status above 0 is then lowered by one, so 3 becomes 2, while archived persons keep
            // status 0.
            db.execSQL("ALTER TABLE publications ADD archived INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE territories ADD archived INTEGER DEFAULT 0");

            // Move all the inactive interested people to the archive
            db.execSQL("UPDATE persons SET archived=1 WHERE status=0");

            // Update the interested people not archived
            db.execSQL("UPDATE persons SET status=status-1 WHERE status>0");
        }

        // Add the videos showings, track distance and track placements features.
        if (oldVersion < 6) {
            // The version-6 step adds four settings rows and two ministry columns that default to
            // 0 for rows already stored.
            db.execSQL("INSERT INTO settings VALUES ('trackdistance','false')");
            db.execSQL("INSERT INTO settings VALUES ('showvideoshowingsgraph','true')");
            db.execSQL("INSERT INTO settings VALUES ('showplacementsgraph','true')");
            db.execSQL("INSERT INTO settings VALUES ('showdistancegraph','false')");
            db.execSQL("ALTER TABLE ministry ADD videoshowings INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE ministry ADD distance INTEGER DEFAULT 0");
        }

        // Update the version on the database itself
        db.execSQL("UPDATE settings SET value='6' WHERE name='databaseversion'");
    }
}
