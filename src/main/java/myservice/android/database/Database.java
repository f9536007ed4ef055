package myservice.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.Random;

import myservice.android.Global;

// We will need an instance of SQLiteOpenHelper to access the database
public class Database {
    /**
     * context must be assigned before openConnection, the backup methods or checkDatabaseBackup
     * run; database is the one shared handle that execSQL and select use.
     */
    public static DatabaseHelper databaseHelper;
    public static SQLiteDatabase database;
    public static Context context;

    // Open the connection to the database
    public static void openConnection() {
        Log.i("MYSERVICE","Opening the database...");
        // Each open builds a new helper; getWritableDatabase runs onCreate or onUpgrade first when
        // the file is missing or its version is older.
        databaseHelper = new DatabaseHelper(context);
        database = databaseHelper.getWritableDatabase();
    }

    // Close the connection to the database
    public static void closeConnection() {
        Log.i("MYSERVICE", "Closing the database...");
        // After this, the database field still holds the closed handle, so execSQL and select must
        // wait until openConnection runs again.
        databaseHelper.close();
    }

    // Execute a SQL update statement
    public static void execSQL(String sql) {
        Log.d("MYSERVICE", sql);
        database.execSQL(sql);
    }

    // Execute a select cursor
    public static Cursor select(String sql) {
        Log.d("MYSERVICE", sql);
        return database.rawQuery(sql, null);
    }

    // Erase the database
    public static void deleteDatabase(Context context) {
        Log.i("MYSERVICE", "Deleting the database...");
        if (context.deleteDatabase(Global.databaseName) == false) {
            Log.i("MYSERVICE", "Failure!");
        } else {
            Log.i("MYSERVICE", "Success!");
        }
    }

    // Delete an interested person
    public static void deleteInterestedPerson(long personId) {
        // A timestamp of 9999999999999 marks a row as deleted while it stays in the table; the
        // later statements skip rows that already carry it.
        execSQL("UPDATE persons SET timestamp=9999999999999 WHERE personid=" + personId);
        // This must run before the next statement: calls tied only to this person, with no
        // territory, are marked deleted here, and the timestamp test then keeps the next update
        // off them.
        execSQL("UPDATE calls SET timestamp=9999999999999" +
                " WHERE personid=" + personId + " AND territoryid=0 AND timestamp<>9999999999999");
        // Calls that also have a territory are kept but detached, with personid 0 and a fresh
        // timestamp.
        execSQL("UPDATE calls SET personid=0, timestamp=" + Global.getTimeStamp() +
                " WHERE personid=" + personId + " AND timestamp<>9999999999999");
    }

    // Delete a call
    public static void deleteCall(long callId) {
        execSQL("UPDATE calls SET timestamp=9999999999999 WHERE callid=" + callId);
    }

    // Delete a territory element
    public static void deleteTerritoryElement(long territoryId) {
        execSQL("UPDATE territories SET timestamp=9999999999999 WHERE territoryid=" + territoryId);
        // Calls in this territory are detached and restamped, not deleted; calls already marked
        // deleted keep their marker.
        execSQL("UPDATE calls SET territoryid=0, timestamp=" + Global.getTimeStamp() +
                " WHERE territoryid=" + territoryId + " AND timestamp<>9999999999999");
        // Every child territory gets the same treatment, recursively; each level holds its cursor
        // open until its children finish.
        Cursor cursor = Database.select("SELECT territoryid FROM territories WHERE parent=" + territoryId);
        while (cursor.moveToNext()) {
            Database.deleteTerritoryElement(cursor.getInt(cursor.getColumnIndex("territoryid")));
        }
        cursor.close();
    }

    // Delete a publication
    public static void deletePublication(long publicationId) {
        execSQL("UPDATE publications SET timestamp=9999999999999 WHERE publicationid=" + publicationId);
        execSQL("UPDATE placedpublications SET timestamp=9999999999999 WHERE publicationid=" + publicationId);
    }

    // Find a unique id for a database element
    public static int getUniqueRowId(String tablename) {
        // Create a random number generator
        Random random = new Random();

        // Repeat until you find a unique id
        while (true) {
            // Get a random number between 1 and 2000000000
            int id = random.nextInt(2000000000) + 1;

            // Count how many rows we have with this id for the appropriate table
            Cursor cursor;
            // Any name other than the three tested here falls through to publications.
            if (tablename.equals("persons")) {
                cursor = Database.select("SELECT COUNT(*) AS c FROM persons WHERE personid=" + id);
            } else if (tablename.equals("calls")) {
                cursor = Database.select("SELECT COUNT(*) AS c FROM calls WHERE callid=" + id);
            } else if (tablename.equals("territories")) {
                cursor = Database.select("SELECT COUNT(*) AS c FROM territories WHERE territoryid=" + id);
            } else {
                cursor = Database.select("SELECT COUNT(*) AS c FROM publications WHERE publicationid=" + id);
            }

            // Grab the count for this id
            cursor.moveToNext();
            // COUNT(*) always returns exactly one row, so the moveToNext result needs no check.
            int count = cursor.getInt(cursor.getColumnIndex("c"));
            cursor.close();

            // If the count for the id is zero, than the id is unique and we can return it
            if (count == 0) {
                // The id lies in 1..2000000000, so it never equals 0, the value calls use for no
                // person or no territory.
                return (id);
            }
        }
    }

    // Backup the database
    public static boolean backUpDatabase() {
        Log.i("MYSERVICE", "Backing up the database...");

        // We need to close the connection to be able to operate with the file
        closeConnection();

        // Copy the database file into the backup file
        File data = context.getDatabasePath(Global.databaseName);
        File backup = new File(data.getParent(), "backup.db");
        // The file is copied only while the connection is closed; openConnection runs whatever the
        // copy result is.
        boolean result = Global.copyFile(data.getPath(), backup.getPath());

        // Reopen the connection to the database
        openConnection();

        // Return the result
        return result;
    }

    // Restore the database from a backup
    public static boolean restoreDatabaseFromBackup() {
        Log.i("MYSERVICE", "Restoring database from the backup...");

        // We need to close the connection to be able to operate with the file
        closeConnection();

        // Copy the backup file into the database file
        File data = context.getDatabasePath(Global.databaseName);
        File backup = new File(data.getParent(), "backup.db");
        // If the backup has an older schema version, reopening runs onUpgrade on it.
        boolean result = Global.copyFile(backup.getPath(), data.getPath());

        // Reopen the connection to the database
        openConnection();

        // Return the result
        return result;
    }

    // Check if it's time to automatically make a backup of the database
    public static boolean checkDatabaseBackup() {
        Log.i("MYSERVICE", "Checking last autobackup date...");

        // Get the current timestamp
        long currentTimestamp = Global.getTimeStamp();

        // Read the date of the last back up from the database
        Cursor cursor = Database.select("SELECT value FROM settings WHERE name='lastbackup'");
        cursor.moveToNext();
        // lastbackup is stored as text holding a millisecond timestamp; a missing row or a
        // non-numeric value makes this line throw.
        long lastTimestamp = Long.parseLong(cursor.getString(cursor.getColumnIndex("value")));
        cursor.close();

        // If more than a week (in milliseconds) has passed than perform the database backup
        if (currentTimestamp - lastTimestamp > 604800000L) {
            // Reached only when more than 604800000 ms (7 × 24 × 3600 × 1000) have passed; exactly
            // one week does not count.
            Log.i("MYSERVICE", "Automatic backup the database...");

            // Store the new last backup date into the database
            Database.execSQL("UPDATE settings SET value='" + currentTimestamp + "' WHERE name='lastbackup'");

            // Close the connection to the database
            Database.closeConnection();

            // Copy the database into the MyService folder
            File internalPath = context.getDatabasePath(Global.databaseName);
            // The new lastbackup value was written before closing, so the copied file already
            // carries it.
            boolean result = Global.copyFile(internalPath.getPath(), Global.rootMyServiceFolder + "/MyService_backup.db");

            // Reopen the database connection
            Database.openConnection();

            // A failed copy keeps the old date, so the next start tries again
            if (!result)
                Database.execSQL("UPDATE settings SET value='" + lastTimestamp + "' WHERE name='lastbackup'");

            // true only when a backup was due and the copy succeeded; false also covers not due.
            return result;
        } else {
            return false;
        }
    }
}
