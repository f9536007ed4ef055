/*
 * Robolectric tests for moving data between the app database and the MyService.db file in the
 * MyService folder: the settings screen's export and import buttons, the weekly backup, and the
 * schema upgrade run when the home screen starts. Export writes the file, and tests then open it
 * directly with SQLiteDatabase to act as a second device before the import button merges it back.
 * Import runs through an AsyncTask, so every import click goes through importFile to finish before
 * the assertions. The inherited helpers click, next, toast, query and answer drive the screens and
 * read the database.
 */
package myservice.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import myservice.android.activities.CalendarActivity;
import myservice.android.activities.SettingsActivity;
import myservice.android.database.Database;

public class DataTransferTest extends AppTestCase {

    /**
     * Taps the home screen's settings button and returns the activity that tap started, ready for
     * export or import clicks.
     */
    private SettingsActivity openSettings() {
        click(home, R.id.settingsButton);
        return next(home);
    }

    /**
     * Export writes to and import reads from this one path, so a test can edit the exported file
     * between the two.
     */
    private File exported() {
        return new File(Global.rootMyServiceFolder, "MyService.db");
    }

    private void importFile(SettingsActivity settings) {
        // Running paused AsyncTasks inline on the caller makes the import finish inside click, so
        // the toast, dialog and rows checked next already exist; the override has to come before
        // the click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        click(settings, R.id.importDataButton);
    }

    @Test
    public void exportCopiesTheDatabaseIntoTheMyServiceFolder() throws Exception {
        Database.execSQL("INSERT INTO persons (personid, name, timestamp) VALUES (7, 'Anna', 1)");
        click(openSettings(), R.id.exportDataButton);

        assertEquals(string(R.string.message_data_exported), toast());
        // Opened read-only so the check cannot change the file it inspects.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(exported().getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, file.rawQuery("SELECT * FROM persons WHERE name='Anna'", null).getCount());
        file.close();
    }

    @Test
    public void importMergesNewerRowsAndDeletionsOfTheSecondDatabase() {
        // All three persons and the ministry day start at timestamp 100, older than every change
        // made to the file below.
        Database.execSQL("INSERT INTO persons (personid, name, timestamp) VALUES (1, 'Old in file', 100)");
        Database.execSQL("INSERT INTO persons (personid, name, timestamp) VALUES (2, 'Newer here', 100)");
        Database.execSQL("INSERT INTO persons (personid, name, timestamp) VALUES (3, 'Deleted there', 100)");
        Database.execSQL("INSERT INTO ministry (date, month, year, hours, minutes, timestamp) VALUES (5, 1, 2026, 1, 0, 100)");
        SettingsActivity settings = openSettings();
        click(settings, R.id.exportDataButton);

        // the second device changes its copy
        SQLiteDatabase file = SQLiteDatabase.openDatabase(exported().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Timestamp 200 beats the local 100, so the import must take this name.
        file.execSQL("UPDATE persons SET name='Changed there', timestamp=200 WHERE personid=1");
        // Timestamp 150 beats 100, but the local update below raises person 2 to 300, so the local
        // name must survive.
        file.execSQL("UPDATE persons SET name='Older there', timestamp=150 WHERE personid=2");
        // A deletion is carried as a timestamp value on a row that still exists, and that value
        // must reach the local row.
        file.execSQL("UPDATE persons SET timestamp=" + Global.TIMESTAMP_DELETED + " WHERE personid=3");
        file.execSQL("INSERT INTO persons (personid, name, timestamp) VALUES (4, 'New there', 200)");
        file.execSQL("UPDATE ministry SET hours=3, timestamp=200");
        file.execSQL("INSERT INTO placedpublications VALUES (9, 4, 1, 200)");
        file.close();
        // Made after the export, so only the local database holds this newer row.
        Database.execSQL("UPDATE persons SET name='Newer here', timestamp=300 WHERE personid=2");

        importFile(settings);

        assertEquals(string(R.string.message_db_importing_success), toast());
        assertEquals("Changed there", query("SELECT name FROM persons WHERE personid=1"));
        assertEquals("Newer here", query("SELECT name FROM persons WHERE personid=2"));
        assertEquals(String.valueOf(Global.TIMESTAMP_DELETED), query("SELECT timestamp FROM persons WHERE personid=3"));
        assertEquals("New there", query("SELECT name FROM persons WHERE personid=4"));
        // Four rows: persons 1 to 3 merged in place, person 4 added, and the deleted person kept
        // with its marker rather than removed.
        assertEquals("4", query("SELECT COUNT(*) FROM persons"));
        assertEquals("3", query("SELECT hours FROM ministry WHERE date=5 AND month=1 AND year=2026"));
        // One ministry row means the file's day 5/1/2026 replaced the local row with the same date
        // instead of adding a second.
        assertEquals("1", query("SELECT COUNT(*) FROM ministry"));
        assertEquals("1", query("SELECT placed FROM placedpublications WHERE publicationid=9 AND personid=4"));
    }

    @Test
    public void anotherSyncIdAsksFirstAndNoLeavesOurDataAsItWas() {
        SettingsActivity settings = openSettings();
        click(settings, R.id.exportDataButton);
        SQLiteDatabase file = SQLiteDatabase.openDatabase(exported().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Only the syncid differs from the local database, which makes import ask before merging.
        file.execSQL("UPDATE settings SET value='other' WHERE name='syncid'");
        file.execSQL("INSERT INTO persons (personid, name, timestamp) VALUES (4, 'New there', 200)");
        file.close();

        importFile(settings);
        assertEquals(string(R.string.message_syncid_mismatch),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Declining must leave the database as it was: no local persons existed, so a count of 0
        // shows person 4 was not merged, and the local syncid was not overwritten.
        answer(false);

        assertEquals("0", query("SELECT COUNT(*) FROM persons"));
        assertNotEquals("other", query("SELECT value FROM settings WHERE name='syncid'"));
    }

    @Test
    public void aFileThatIsNoDatabaseCannotBeOpened() throws Exception {
        Database.execSQL("INSERT INTO persons (personid, name, timestamp) VALUES (1, 'Anna', 1)");
        // Plain text at the import path makes opening it as SQLite fail.
        Files.write(exported().toPath(), "no database".getBytes());

        importFile(openSettings());

        assertEquals(string(R.string.message_cannot_open_db), toast());
        // The failure is reported with a toast before any syncid question is asked.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Anna", query("SELECT name FROM persons"));
    }

    @Test
    public void homeScreenBacksUpTheDatabaseOnceAWeek() throws Exception {
        File backup = new File(Global.rootMyServiceFolder, "MyService_backup.db");
        assertFalse(backup.exists());
        // 8 days ago, 8 × 24 × 3600 × 1000 = 691,200,000 ms, so the last backup is more than a
        // week old.
        long weekAgo = System.currentTimeMillis() - 8L * 24 * 3600 * 1000;
        Database.execSQL("UPDATE settings SET value='" + weekAgo + "' WHERE name='lastbackup'");
        Database.closeConnection();

        Robolectric.buildActivity(CalendarActivity.class).setup();

        assertEquals(string(R.string.message_data_backed_up), toast());
        // Backing up records the current time, which is later than the value written above.
        assertTrue(Long.parseLong(query("SELECT value FROM settings WHERE name='lastbackup'")) > weekAgo);
        // The backup is a byte-for-byte copy of the live database file.
        assertArrayEquals(Files.readAllBytes(home.getDatabasePath(Global.databaseName).toPath()), Files.readAllBytes(backup.toPath()));

        // within the week: no new copy
        assertTrue(backup.delete());
        // Now lastbackup is recent, so a second start must not write the file again.
        Database.closeConnection();
        Robolectric.buildActivity(CalendarActivity.class).setup();
        assertFalse(backup.exists());
    }

    @Test
    public void upgradesAVersion5DatabaseTo6() {
        // Replaces the app database with a hand-built version 5 schema: settings rows, a ministry
        // table without videoshowings or distance columns, and calls.
        Database.closeConnection();
        home.deleteDatabase(Global.databaseName);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(home.getDatabasePath(Global.databaseName), null);
        old.execSQL("CREATE TABLE settings (name TEXT, value TEXT)");
        old.execSQL("INSERT INTO settings VALUES ('databaseversion','5')");
        old.execSQL("INSERT INTO settings VALUES ('lastbackup','" + System.currentTimeMillis() + "')");
        old.execSQL("INSERT INTO settings VALUES ('timerstart','0')");
        old.execSQL("CREATE TABLE ministry (date INTEGER, month INTEGER, year INTEGER, hours INTEGER, minutes INTEGER, chours INTEGER, cminutes INTEGER, magazines INTEGER, brochures INTEGER, books INTEGER, returncalls INTEGER, comments TEXT, timestamp INTEGER, tracts INTEGER DEFAULT 0, videos INTEGER DEFAULT 0)");
        old.execSQL("INSERT INTO ministry (date, month, year, hours) VALUES (1, 0, 2020, 2)");
        old.execSQL("CREATE TABLE calls (callid INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, month INTEGER, year INTEGER, personid INTEGER, territoryid INTEGER, comments TEXT, biblestudy INTEGER, timestamp INTEGER)");
        // Sets SQLite's user_version to 5, matching the databaseversion setting inserted above.
        old.setVersion(5);
        old.close();

        Robolectric.buildActivity(CalendarActivity.class).setup();

        assertEquals("6", query("SELECT value FROM settings WHERE name='databaseversion'"));
        // Adding the two new columns gives 0 for the old 2020 row; if either column were missing
        // the query would fail, and if either were NULL the sum would be NULL rather than 0.
        assertEquals("0", query("SELECT videoshowings + distance FROM ministry WHERE year=2020"));
        // Each setting the upgrade adds must exist exactly once.
        for (String name : new String[] {"trackdistance", "showvideoshowingsgraph", "showplacementsgraph", "showdistancegraph"}) {
            assertEquals(1, Integer.parseInt(query("SELECT COUNT(*) FROM settings WHERE name='" + name + "'")));
        }
    }
}
